package org.torneren;

import java.util.Hashtable;

/**
 * One open element: its name and its attributes by name.
 */
public class StackEntry
{
	public String qName;
	public Hashtable<String,String> atthash = new Hashtable<String,String>();
}
