/*
 * Data holder of string fields, several sense variants among them, with one nested _cooccur list
 * that Element's reflective match and equals descend into.
 */
package org.torneren.panini;

import java.util.ArrayList;

public class A_rUpa extends Element
	{
	public String content;
	public String saYjYA;
	public String sense_aBiprAya;
	public String sense;
	public String sense_kAraka;
	public String sense_kAla;
	public ArrayList <A_cooccur> _cooccur = new ArrayList();
	public A_rUpa() {}
	public String prayoga;
	public String sense_dya;
	public String gaRa;
	public String state;
	}
