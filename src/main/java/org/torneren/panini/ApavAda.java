/*
 * Parses a line of two space-separated tokens, an exception case and a rule number, and reports
 * whether a given pair equals both exactly.
 */
package org.torneren.panini;

public class ApavAda 
	{
	private String exception;
	private String rule;
	
	public ApavAda (String line)
		{
		line=line.trim();
		String dat[]=line.split(" ");
		exception=dat[0];
		rule=dat[1];
		}
		
	public boolean matches(String exception_case, String no)
		{
		boolean exception_case_ok = exception_case.equals(exception);
		boolean rule_no_ok =no.equals(rule);
		return exception_case_ok && rule_no_ok;
		}
	}
