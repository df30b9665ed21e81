package org.torneren.panini;

/**
 * Groups a container object with the name of one of its fields.
 */
public class ElementMatchInfo 
	{
	Object container;
	String field;
	}
