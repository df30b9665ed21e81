/*
 * Data holder with two nested lists, _rUpa and _cooccur, that Element.match descends into; its
 * content field alone has accents stripped before it is compared.
 */
package org.torneren.panini;

import java.util.ArrayList;

public class A_pUrva extends Element
	{
	public String content;
	public String saYjYA;
	public String it;
	public ArrayList <A_rUpa> _rUpa = new ArrayList();
	public A_pUrva() {}
	public ArrayList <A_cooccur> _cooccur = new ArrayList();
	public String gaRa;
	public String sense;
	public String state;
	public String aBiprAya;
	public String prayoga;
	public String upasarga;
	}
