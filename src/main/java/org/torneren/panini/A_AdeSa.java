/*
 * Plain data holder of public string fields, read by Element's reflective match and equals.
 */
package org.torneren.panini;

public class A_AdeSa extends Element
	{
	public String content;
	public String svara;
	public String saYjYA;
	public String pada;
	}
