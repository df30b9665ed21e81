/*
 * Data holder of string fields plus one nested _rUpa list that Element's reflective match and
 * equals walk.
 */
package org.torneren.panini;

import java.util.ArrayList;

public class A_uddeSya extends Element
	{
	public String content;
	public String saYjYA;
	public String it;
	public ArrayList <A_rUpa> _rUpa = new ArrayList();
	public A_uddeSya() {}
	public String varga;
	public String anunAsika;
	public String gaRa;
	public String state;
	}
