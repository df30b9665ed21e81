/*
 * Data holder of three string fields read reflectively by Element's match and equals.
 */
package org.torneren.panini;

public class A_para extends Element
	{
	public String content;
	public String saYjYA;
	public String it;
	public A_para() {}
	}
