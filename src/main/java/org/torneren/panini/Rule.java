/*
 * Turns a RulePawan's condition strings into a condition tree, a ROOT over a single AND node, and
 * keeps the rule number and one action. buildTree adds children to that AND for each "+"-separated
 * term, so every term must hold for the rule to match.
 */
package org.torneren.panini;

import java.util.ArrayList;

public class Rule {
	public String     ruleNumber;
	public Node        conditions;
	public ArrayList<String>  actions;

	public Rule(Panini panini, RulePawan rule) {
		actions = new ArrayList();
		conditions = new Node(Node.ROOT);

		if (rule._phone_cond.length() > 0)
			System.out.format("%s. phone_cond=%s\n", rule._rule_number, rule._phone_cond);
		
		System.out.format("%s. att_cond: %s\n", rule._rule_number, rule._att_cond[0]);
		System.out.format("%s. sem_cond: %s\n", rule._rule_number, rule._sem_cond[0]);

		this.ruleNumber = rule._rule_number;
		actions.add(rule._action);

		Node and = new Node(Node.AND);
		conditions.children.add(and);

		if (rule._phone_cond.length() > 0)
			buildTree("phone_cond=" + rule._phone_cond, and, false);
		
		buildTree(rule._att_cond[0], and, true);
		buildTree(rule._sem_cond[0], and, true);
	}

	
	private void buildTree(String cond, Node and, boolean testDisjunction) {
		// Empty terms, such as those from a leading, trailing or doubled "+", are skipped.
		String [] terms = cond.split("\\+");
		
		for (String term : terms) {
			if (term.length() == 0)
				continue;
			
			if (testDisjunction && term.contains("|")) {
				Node parent = null;
				
				// A leading "!" puts the factors under NOT over an OR: none of them may hold.
				if (term.charAt(0) == '!') {
					Node n = new Node(Node.NOT);
					and.children.add(n);
					parent = new Node(Node.OR);
					n.children.add(parent);
					term = term.substring(1);
				}
				else {
					parent = new Node(Node.OR);
					and.children.add(parent);
				}

				// A factor without "=" reuses the previous name, so "case=nom|acc" gives case=nom
				// or case=acc. With no previous name, the factor becomes a boolean set to true.
				String [] factors = term.split("\\|");
				String   prevName = null;

				for (String factor : factors) {
					if (factor.contains("=")) {
						String fields[] = factor.split("=");
						String name     = fields[0];
						String value    = fields[1];
						parent.children.add(new Leaf(name, value));
						prevName = name;
					}
					else {
						if (prevName == null)
							parent.children.add(new Leaf(factor, "true"));
						else
							parent.children.add(new Leaf(prevName, factor));
					}
				}
			}
			else if (term.contains("=")) {
				String fields[] = term.split("=");
				String name     = fields[0];
				String value    = fields[1];

				// A "!" before the name negates a single test, so "!num=pl" becomes NOT over
				// num=pl.
				if (name.charAt(0) == '!') {
					Node not = new Node(Node.NOT);
					and.children.add(not);
					not.children.add(new Leaf(name.substring(1), value));
				}
				else
					and.children.add(new Leaf(name, value));
			}
			else if (term.charAt(0) == '!') {
				// A boolean variable named by <term> without its exclamation point, set to false.
				and.children.add(new Leaf(term.substring(1), "false"));
			}
			else {
				// A boolean variable named by <term> set to true.
				and.children.add(new Leaf(term, "true"));
			}
		}
	}
}
