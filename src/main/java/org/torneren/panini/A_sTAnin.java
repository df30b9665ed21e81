/*
 * Data holder of four string fields compared reflectively by Element's match and equals.
 */
package org.torneren.panini;

public class A_sTAnin extends Element
	{
	public String content;
	public String saYjYA;
	public String sense;
	public String sense_kAraka;
	}
