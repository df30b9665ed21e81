/*
 * Reads an XML file with SAX, collecting variable assignments and a boolean expression tree, then
 * prints whether the expression holds when the document ends. A set element inside a state element
 * stores a value under the key "state.name". The expression element starts a tree whose and, or
 * and not elements nest through nodeStack. A leaf element is recognised only if its tag already
 * matches a stored key, so assignments must come before the expression that tests them.
 */
package org.torneren.panini;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.SAXParserAdapter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ExpressionParser extends SAXParserAdapter {
	private String filename;
	private Hashtable<String, String> symtab = new Hashtable();
	private Node expression;
	private ArrayList<Node> nodeStack = new ArrayList();
	private String currentState;

	public ExpressionParser(String filename) {
		this.filename = filename;
	}

	public void parse() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();

		try {
			saxParser.parse(new File(filename), this);
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Attaches a new operator node to the node on top of the stack and pushes it, so later
	 * elements nest inside it. An expression element must already be open, since otherwise the
	 * stack is empty.
	 */
	private void addNode(int type) {
		int top = nodeStack.size() - 1;
		Node node = new Node(type);
		Node parent = nodeStack.get(top);
		parent.children.add(node);
		nodeStack.add(node);
	}
	
	/**
	 * AND stops at the first false child and OR at the first true child; ROOT and NOT look only at
	 * their first child.
	 */
	private boolean evaluate(Node node) {
		switch (node.type) {
			case Node.ROOT:
				return evaluate(node.children.get(0));
			case Node.AND:
				for (Node child : node.children) {
					if (!evaluate(child))
						return false;
				}
				return true;
			case Node.OR:
				for (Node child : node.children) {
					if (evaluate(child))
						return true;
				}
				return false;
			case Node.NOT:
				return !evaluate(node.children.get(0));
			case Node.LEAF:
				Leaf leaf = (Leaf) node;
				String value = symtab.get(leaf.name);
				// An unassigned variable makes the test false, and so does an unknown node type.
				if (value == null)
					return false;
				return value.equals(leaf.value);

		}
		return false;
	}
	
	@Override
	public void endDocument() throws SAXException {
		System.out.format("Result = %s\n", evaluate(expression) ? "true" : "false");
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
		throws SAXException
	{
		push(qName, atts);
		
		if (qName.equals("state"))
			currentState = atts.getValue("name");
		else if (qName.equals("set")) {
			String name  = atts.getValue("name");
			String value = atts.getValue("value");
			// For example, <state name="s1"><set name="voiced" value="true"/> stores s1.voiced =
			// true, which a later <s1.voiced value="true"/> leaf tests.
			symtab.put(String.format("%s.%s", currentState, name), value);
		}
		else if (qName.equals("expression")) {
			expression = new Node(Node.ROOT);
			nodeStack.add(expression);
		}
		else if (qName.equals("and"))
			addNode(Node.AND);
		else if (qName.equals("or"))
			addNode(Node.OR);
		else if (qName.equals("not"))
			addNode(Node.NOT);
		else if (symtab.get(qName) != null) {
			Leaf leaf = new Leaf(qName, atts.getValue("value"));
			int top = nodeStack.size() - 1;
			Node parent = nodeStack.get(top);
			// Leaves are not pushed, so their end tags leave nodeStack unchanged.
			parent.children.add(leaf);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (	  qName.equals("expression") ||
			  qName.equals("and") ||
			  qName.equals("or") ||
			  qName.equals("not"))
		{
			nodeStack.remove(nodeStack.size() - 1);
		}
		
		pop();
	}
	
	/**
	* Record characters defined by an xml element. 
	*/
	@Override
	public void characters(char ch[], int start, int end) {
		String path  = buildPath();
		StringBuilder buffer = buffers.get(path);
		
		if (buffer == null) {
			buffer = new StringBuilder();
			buffers.put(path, buffer);
		}
		// The third argument is used as a character count from start.
		buffer.append(new String(ch, start, end));
	}
}
