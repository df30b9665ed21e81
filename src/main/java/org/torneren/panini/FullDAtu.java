/*
 * Parses a tab-separated line: the first column, stripped of spaces and parentheses, is matched
 * exactly by matches; the second is rootNoMarker.
 */
package org.torneren.panini;

public class FullDAtu
	{
	public String fullDAtu;
	public String rootNoMarker;
	
	public FullDAtu(String line)
		{
		String data[]=line.trim().split("\\t");
		fullDAtu=data[0].replace(" ","").replace("(","").replace(")","");
		rootNoMarker=data[1];
		}
	
	public boolean matches(String morph_val)
		{
		return (fullDAtu.equals(morph_val));
		}
	}
