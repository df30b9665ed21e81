/*
 * Splits a line on spaces into a gaRa name and its sid range.
 */
package org.torneren.panini;

public class DAtu
	{
	public String dAtugaRa;
	public String sid;
	
	public DAtu(String line)
		{
		line=line.trim();
		String[] data=line.split(" ");
		dAtugaRa=data[0];
		sid=data[1];
		}
	}
