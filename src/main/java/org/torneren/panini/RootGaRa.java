package org.torneren.panini;

public class RootGaRa
	{
	public String root;
	public String gaRa;
	public String newG;
	
	/**
	 * Expects "root gaRa newGaRa"; newGaRa is a gaRa, "none", or alternatives such as "a|b".
	 */
	public RootGaRa(String line)
		{
		String data[]=line.trim().split("\\s+");
		root=data[0];
		gaRa=data[1];
		newG=data[2];
		}
	
	public boolean matches(String morph_val, String morph_gaRa)
		{
		return root.equals(morph_val) && gaRa.equals(morph_gaRa);
		}
	}
