/*
 * Data holder whose _rUpa list Element.match walks into; its other public fields are plain strings
 * compared directly.
 */
package org.torneren.panini;

import java.util.ArrayList;

public class A_cooccur extends Element
	{
	public String content;
	public String saYjYA;
	public ArrayList <A_rUpa> _rUpa = new ArrayList();
	public A_cooccur() {}
	public String pada;
	public String sense;
	public String sense_kAraka;
	public String state;
	}
