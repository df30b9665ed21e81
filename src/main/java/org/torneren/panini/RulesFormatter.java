/*
 * Merges a sutra XML file with lines from a rules text file into a merged XML file, and also
 * writes a JavaScript array of rule entries. parse opens both writers and groups the rules lines
 * by rule number. It then runs a SAX parse with this class as handler. startDocument and
 * endDocument write the wrapping <rules> tags and close the writers. Each closing rule tag writes
 * one merged rule from the attributes pushed on the path stack when that tag opened. Character
 * data is appended to a buffer kept per element path.
 */
package org.torneren.panini;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.IOAssistance;
import org.torneren.Regex;
import org.torneren.SAXParserAdapter;
import org.torneren.StackEntry;
import org.torneren.webservice.WebServices;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RulesFormatter extends SAXParserAdapter
{
	Panini p;
	boolean  doTranscode = true;
	
	
	String sutraFile;
	String rulesFile;
	String mergedFile;
	String jsFile;
	BufferedWriter bw;
	BufferedWriter js;
				
	
	/**
	 * Maps a rule key a.b.c to every rules-file line for it, in file order; it is filled before
	 * parsing starts.
	 */
	Hashtable<String,ArrayList<String>> 
							childElementHash = new Hashtable<String,ArrayList<String>>();
	
	Hashtable<String,Boolean> 
							macroHash	= new Hashtable<String,Boolean>();
	
	static final 
	Hashtable<String,MacroInfo> 
							legalMacros = 
								new Hashtable<String,MacroInfo>();
		
	/**
	 * Each macro maps to an escaped regex for its literal text and the letters it expands to. No
	 * expansion contains @, $ or a backslash, so replacing one macro never creates another and
	 * needs no quoting.
	 */
	static
	{
		legalMacros.put("@(hal)" 	,new MacroInfo("@\\(hal\\)" ,"kKgGNcCjJYwWqQRtTdDnpPbBmyrlvSzsh"));
		legalMacros.put("@(ac)" 	,new MacroInfo("@\\(ac\\)" ,"aAiIuUfFxXeEoO"));
		legalMacros.put("@(wu)" 	,new MacroInfo("@\\(wu\\)" ,"wWqQR"));
		legalMacros.put("@(tu)" 	,new MacroInfo("@\\(tu\\)" ,"tTdDn"));
		legalMacros.put("@(cu)" 	,new MacroInfo("@\\(cu\\)" ,"cCjJY"));
		legalMacros.put("@(al)" 	,new MacroInfo("@\\(al\\)" ,"aAiIuUfFxXeEoOkKgGNcCjJYwWqQRtTdDnpPbBmyrlvSzsh"));
		legalMacros.put("@(ku)" 	,new MacroInfo("@\\(ku\\)" ,"kKgGN"));
	}
	
	public RulesFormatter(Panini p, String sutraFile, String rulesFile, String jsFile, String mergedFile)
	{
		this.p					= p;
		this.sutraFile 			= sutraFile;
		this.rulesFile 			= rulesFile;
		this.mergedFile 		= mergedFile;
		this.jsFile				= jsFile;
	}
	
	public void setTranscoded(boolean b){doTranscode=b;}
	
	
	public void parse()
		throws Exception
	{
		this.bw = IOAssistance.openWriter(mergedFile);
		this.js	= IOAssistance.openWriter(jsFile);
		js.write("P.suSL = [\n");
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		try
		{	
			initializeRulesHash();
			saxParser.parse(new File(sutraFile),this);
		}
		catch(Exception ex)
		{
			// endDocument, which closes both writers, is not reached.
			bw.close();
			js.close();
			throw ex;
		}
	}
	
	static class MacroInfo
	{
		String re;
		String expansion;
		MacroInfo(String re, String expansion)
		{
			this.re = re;
			this.expansion = expansion;
		}
	}
	
	/**
	 * Replaces each known macro with its letters, so x@(ku) becomes xkKgGN; unknown macros stay as
	 * written.
	 */
	public static String resolveMacros(String s)
	{
		Enumeration<String> en = legalMacros.keys();
		while(en.hasMoreElements())
		{
			String macro = en.nextElement();
			MacroInfo mi = legalMacros.get(macro);
			s = s.replaceAll(mi.re,mi.expansion);
		}
		return s;
	}
	
	private void initializeRulesHash()
		throws Exception
	{
		// Only the first comma field is matched: rule_number=1-1-1 gives key 1.1.1 with an empty
		// group 4, while rule_number=1-1-1b leaves b in group 4.
		Regex re = new Regex("","rule_number=(\\d+)-(\\d+)-(\\d+)(.*)");
		Regex remacro = new Regex("","@\\([^)]+\\)");
		
		String text =  IOAssistance.readEntireFile(rulesFile);
		String rules[] = text.split("\n");
		
		for (String rule : rules)
		{
			String parts[] = rule.split(",");
			remacro.reset(rule);
			while(remacro.find())
			{
				MacroInfo mi = legalMacros.get(remacro.getGroup(0));
				if(mi==null)
				{
					System.out.format("Unknown macro:%s\n",remacro.getGroup(0));
				}
			}
			re.reset(parts[0]);
			if(re.find())
			{
				String key = String.format("%s.%s.%s", re.getGroup(1),re.getGroup(2),re.getGroup(3));
				boolean singleVersion = re.getGroup(4).length()==0;
			
				ArrayList<String> a = childElementHash.get(key);
				if(a!=null)
				{
					// A repeated key is flagged only when the new line has nothing after the third
					// number; the line is kept in either case.
					if(singleVersion) System.out.format("Please check %s\n",rule);
				}
				else 
				{
					a = new ArrayList<String>();
					childElementHash.put(key, a);
				}
				a.add(rule);
			}
			else
			{
				// Lines without a rule number, blank lines included, are reported and dropped.
				System.out.format("Not matched: %s\n",parts[0]);
			}
		}
	}

	@Override
	public void startDocument() 
		throws SAXException
	{
		try
		{
			bw.write("<rules>\n");
		}
		catch(Exception ex){throw new SAXException(ex);}
	}
	
	@Override
	public void endDocument()
		throws SAXException
	{
		try
		{
			bw.write("</rules>\n");
			bw.close();
			js.write("];\n");
			js.close();
		}
		catch(Exception ex){throw new SAXException(ex);}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
		throws SAXException
	{
		push(qName,atts);
	}
	
	private String transcode(String s)
		throws Exception
	{
		if(doTranscode)
		{
			return WebServices.transformString(s, "slp1", "roman", Panini.transcoderDirectory);
		}
		return s;
	}
	
	private void writeRuleElement()
		throws Exception
	{
		// endElement calls this before pop, so the top of the stack is still the rule being
		// closed.
		StackEntry se = pathStack.get(pathStack.size()-1);
		bw.write(String.format("\t<%s",se.qName));
		String ruleNumber = se.atthash.get("n");
		boolean writeSL = true;
		if(ruleNumber!=null)
		{
			bw.write(String.format(" n=\"%s\"",ruleNumber));
			// Only numbers ending in a digit or a, such as 1.1.1 or 1.1.1a, get a JS entry; 1.1.1b
			// does not.
			char ch = ruleNumber.charAt(ruleNumber.length()-1);
			writeSL = Character.isDigit(ch) || (ch=='a');
			if(writeSL)
			{
				js.write(String.format("\"%s ",ruleNumber));
			}
		}
		String type = se.atthash.get("type");
		if(type!=null)
		{
			// The type is transcoded for both outputs, while s goes raw to the XML and transcoded
			// only to the JS.
			type = transcode(type);
			bw.write(String.format(" type=\"%s\"",type));
		}
		String text = se.atthash.get("s");
		if(text!=null)
		{
			bw.write(String.format(" s=\"%s\"",text));
			if(writeSL)
			{
				text = transcode(text);
				js.write(text);
				js.write(" ");
			}
		}
		if(writeSL)
		{
			if(type!=null)
			{
				js.write(String.format(" [%s]",type));
			}
			js.write("\",\n");
		}
		// The remaining attributes follow Hashtable enumeration order, not source order.
		Enumeration<String> en = se.atthash.keys();
		while(en.hasMoreElements())
		{
			String name = en.nextElement();
			if(name.equals("n")||name.equals("type")||name.equals("s"))
			{
				continue;
			}
			String value = se.atthash.get(name);
			bw.write(String.format(" %s=\"%s\"", name,value));
			if(name.equals("n"))
			{
				ruleNumber = value;
			}
		}
		bw.write(">\n");
		// The lookup uses n as written, so a rule gets child lines only when n has the dotted form
		// of the keys, such as 1.1.1.
		ArrayList<String> childElements = childElementHash.get(ruleNumber);
		if(childElements != null)
		{
			for(String childElement:childElements)
			{
				// The first comma field, the rule number, is skipped; each later field becomes its
				// own line, indented by two tabs.
				String parts [] = childElement.split(",");
				boolean first = true;
				for(String part:parts)
				{
					if(!first)
					{
						bw.write(String.format("\t\t%s\n",part));
					}
					else
					{
						first = false;
					}
				}
			}
		}
		bw.write(String.format("\t</%s>\n",se.qName));
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)  
		throws SAXException
	{
		try
		{
			if(qName.equals("rule"))
			{
				writeRuleElement();
			}
		}
		catch(Exception ex){throw new SAXException(ex);}
		pop();
	}
	
	@Override
	public void characters(char[] ch, int start, int end) 
	{
		String path = buildPath();
		StringBuilder buffer = buffers.get(path);
		if(buffer==null)
		{
			buffer = new StringBuilder();
			buffers.put(path, buffer);
		}
		// SAX passes a length as the third argument, which is what this String constructor
		// expects.
		buffer.append(new String(ch,start,end));
	}
}
