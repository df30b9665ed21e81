package org.torneren.panini;

public class RootMap
	{
	private String root;
	private String preVerbalStem;
	
	/**
	 * Expects "root TAB preverbs", the preverbs separated by spaces.
	 */
	public RootMap(String line)
		{
		String data[]=line.trim().split("\\t");
		root=data[0];
		preVerbalStem=data[1];
		}
	
	public String getRoot()
		{
		return root;
		}
	
	public String getPreVerbalStem()
		{
		return preVerbalStem;
		}
	}
