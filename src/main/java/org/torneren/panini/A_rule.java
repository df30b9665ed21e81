/*
 * Root data holder for one rule: string attributes plus seven lists of nested holders, which
 * Element.match walks to report the dotted paths of fields equal to a searched value.
 */
package org.torneren.panini;

import java.util.ArrayList;

public class A_rule extends Element
	{
	public String n;
	public String s;
	public String type;
	public String niyata;
	public String apodita;
	public String pratizedati;
	public String pratizidDa;
	public String vA;
	
	/**
	 * Every field whose name starts with an underscore must stay an ArrayList, because Element
	 * casts such fields to lists.
	 */
	public ArrayList <A_sTAnin> _sTAnin = new ArrayList();
	public A_rule() {}
	public ArrayList <A_cooccur> _cooccur = new ArrayList();
	public ArrayList <A_AdeSa> _AdeSa = new ArrayList();
	public ArrayList <A_pUrva> _pUrva = new ArrayList();
	public ArrayList <A_para> _para = new ArrayList();
	public ArrayList <A_rUpa> _rUpa = new ArrayList();
	public ArrayList <A_uddeSya> _uddeSya = new ArrayList();
	}
