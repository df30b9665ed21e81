package org.torneren;

import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps the stack of open elements, so that a handler can name the current element by its path,
 * e.g. "DAtupAWa.entry.morpheme", and collect text per path.
 */
public class SAXParserAdapter extends DefaultHandler
{
	protected ArrayList<StackEntry> pathStack = new ArrayList<StackEntry>();
	protected Hashtable<String,StringBuilder> buffers = new Hashtable<String,StringBuilder>();

	protected void push(String qName, Attributes atts)
	{
		StackEntry se = new StackEntry();
		se.qName = qName;
		for(int i=0;i<atts.getLength();i++)
		{
			se.atthash.put(atts.getQName(i), atts.getValue(i));
		}
		pathStack.add(se);
	}

	protected void pop()
	{
		pathStack.remove(pathStack.size()-1);
	}

	protected String buildPath()
	{
		StringBuilder sb = new StringBuilder();
		String delim = "";
		for(StackEntry se:pathStack)
		{
			sb.append(delim);
			sb.append(se.qName);
			delim = ".";
		}
		return sb.toString();
	}
}
