/*
 * Tree node for boolean conditions, tagged by an integer type; print renders a tree as infix text.
 */
package org.torneren.panini;

import java.util.ArrayList;

public class Node {
    public static final int ROOT = 0;
    public static final int AND  = 1;
    public static final int OR   = 2;
    public static final int NOT  = 3;
    public static final int LEAF = 4;
    
    ArrayList<Node> children = new ArrayList();
    int type;
    
    public Node() {}
    
    public Node(int type) {
	this.type = type;
    }

    /**
     * Writes the separator before every child after the first, and only for AND and OR.
     */
    private static void printOperator(Node node, int n, StringBuilder sb) {
	if (node.type != NOT) {
	    if (n != 0) {
		if (node.type == AND)
		    sb.append(" and ");
		else if (node.type == OR)
		    sb.append(" or ");
	    }
	}
    }
    
    public static void print(Node node, StringBuilder sb) {
	int n = 0;
	boolean paren = false;
	
	// Only nodes with two or more children get parentheses, so an AND of a=1 and b=2 prints "(a=1
	// and b=2)".
	if (node.type != NOT && node.type != ROOT && node.children.size() > 1) {
	    sb.append("(");
	    paren = true;
	}
	
	if (node.type == NOT)
	    sb.append(" not ");
	
	for (Node kid : node.children) {
	    printOperator(node, n, sb);

	    if (kid.type == LEAF) {
		Leaf leaf = (Leaf)kid;
		sb.append(String.format("%s=%s", leaf.name, leaf.value));
	    }
	    else
		print(kid, sb);
	    
	    ++n;
	}
	
	if (paren)
	    sb.append(")");	    
    }
}
