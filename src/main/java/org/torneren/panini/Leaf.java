/*
 * Condition node testing whether variable name holds the string value.
 */
package org.torneren.panini;

public class Leaf extends Node {
    public String name;
    public String value;

    public Leaf(String name, String value) {
	type = LEAF;
	this.name = name;
	this.value = value;
    }

}
