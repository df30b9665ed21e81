/*
 * Splits a line at colons; the first two parts become ex and exCase.
 */
package org.torneren.panini;

public class ExhaustiveCase
	{
	public String ex;
	public String exCase;
	
	public ExhaustiveCase(String line)
		{
		line=line.trim();
		String dat[]=line.split(":");
		ex=dat[0];
		exCase=dat[1];
		}
	}
