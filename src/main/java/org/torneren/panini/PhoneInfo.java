package org.torneren.panini;

/**
 * One phone element of dhatus.xml: its svara attribute and its text.
 */
public class PhoneInfo
	{
	public String svara;
	public String value;
	
	public PhoneInfo(String svara)
		{
		this.svara=svara;
		}
	}
