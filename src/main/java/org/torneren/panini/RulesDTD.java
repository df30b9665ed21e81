/*
 * Checks an XML rules file against the attribute declarations of a DTD, and writes a reordered
 * copy when attributes appear out of DTD order. parse must run first. It collects each element's
 * declared attribute names from <!ATTLIST lines, compares them with the map serialized in
 * rules.bin in the working directory, rewrites rules.bin when they differ or it is absent, and
 * then runs the order check. Only when that check fails does fixupXML rewrite the XML, using the
 * same map. The outcome is read afterwards through isCurrent, isReordered, isUnparseable and
 * getFixedup.
 */
package org.torneren.panini;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;

import org.torneren.IOAssistance;
import org.torneren.Regex;

public class RulesDTD 
{
	private 	Panini 						p;
	private  	String 						dtdFilename;
	private 	String 						xmlFilename;
	/**
	 * Maps an element name to its attribute names in DTD declaration order; a name declared twice
	 * is listed twice. It is filled only by parse and is read by both the order check and the
	 * rewrite.
	 */
	private 	Hashtable<String,ArrayList<String>> 
											attributeHash 	= new Hashtable<String,ArrayList<String>>();
	/**
	 * Takes the element and attribute names from the first <!ATTLIST on a line, so a declaration
	 * is seen only when both names share that line.
	 */
	private		Regex						reAttribute 	= new Regex("","<!ATTLIST\\s+([^\\s]+)\\s+([^\\s]+)");
	
	/**
	 * True when rules.bin was absent or matched the DTD.
	 */
	private 	boolean						inSynch 		= false;
	private 	boolean						reordered 		= false;
	private 	boolean						fixedup			= false;
	/**
	 * Set when any XML line could not be rewritten and was copied as read.
	 */
	private 	boolean						unparseable		= false;

	
	public RulesDTD(Panini p, String dtdFilename, String xmlFilename)
	{
		this.p 				= p;
		this.dtdFilename 	= dtdFilename;
		this.xmlFilename 	= xmlFilename;
	}

	public boolean  isCurrent(){return inSynch;}
	public boolean 	isReordered(){return reordered;}
	public boolean  isUnparseable(){return unparseable;}
	
	@SuppressWarnings("unchecked")
	public void 	parse() 			
		throws Exception
	{
		BufferedReader br	= IOAssistance.openReader(dtdFilename);
		String line = null;
		while((line = br.readLine())!=null)
		{
			reAttribute.reset(line);
			if(reAttribute.find())
			{
				String elName 	= reAttribute.getGroup(1);
				String attName 	= reAttribute.getGroup(2);

				ArrayList<String> a = attributeHash.get(elName);
				if(a==null) {a = new ArrayList<String>(); attributeHash.put(elName, a);};
				a.add(attName);
			}
		}
		br.close();
		
		boolean saveAttributes = false;
		if(new File("rules.bin").exists())
		{
			FileInputStream fis = new FileInputStream("rules.bin");
			ObjectInputStream ois 
				= new ObjectInputStream(fis);
			Hashtable<String,ArrayList<String>> h 
				= (Hashtable<String,ArrayList<String>>)ois.readObject();
			ois.close();
			
			// Only elements present in the DTD are compared, and attributes are compared by
			// membership. A change of declaration order alone therefore still counts as in sync,
			// and an element found only in rules.bin is not reported.
			Enumeration<String> en = attributeHash.keys();
			while(en.hasMoreElements())
			{
				String elName = en.nextElement();
				ArrayList<String> adtd = attributeHash.get(elName);
				ArrayList<String> aobj =  h.get(elName);
				if(aobj!=null)
				{
					for(String s:adtd)
					{
						if(!aobj.contains(s))
						{
							System.out.format("%s.%s is in rules.dtd but not in rules.bin\n",elName,s);
							saveAttributes = true;
						}
					}
					for(String s:aobj)
					{
						if(!adtd.contains(s))
						{
							System.out.format("%s.%s is in rules.bin but not in rules.dtd\n",elName,s);
							saveAttributes = true;
						}
					}
				}
				else
				{
					System.out.format("%s is in rules.dtd but not in rules.bin\n",elName);
					saveAttributes = true;
				}
			}
			inSynch = !saveAttributes;
		}
		else
		{
			// With no earlier map there is nothing to disagree with, so the state counts as in
			// sync and the map is saved for the next run.
			saveAttributes = true;
			inSynch = true;
		}

		if(saveAttributes)
		{
			FileOutputStream fos = new FileOutputStream("rules.bin");
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(attributeHash);
			oos.close();
		}
		
		// The order check uses the map just built, so it must follow the DTD scan.
		if(!validateAttributeOrder()) fixupXML();
	}


	public boolean getFixedup()
	{
		return fixedup;
	}

	private void fixupXML()
		throws Exception
	{
		// A file already named .fixed.xml is not rewritten again.
		if(xmlFilename.endsWith(".fixed.xml")) return;
		// Needs whitespace before a tag that opens with a letter; a line without it is copied
		// unchanged.
		Regex reElement 	= new Regex("","(\\s+)<(?=[a-zA-Z])([^\\s]+)\\s+(.*)");
		Regex reAttributes 	= new Regex("","([^=\\s]+)[=\\s\"]+([^\"]+)\"");
		Regex reEndLine1 	= new Regex("","(>[^<]*)(</.*>)$");
		Regex reEndLine2 	= new Regex("","/>$");
		Regex reEndLine3 	= new Regex("",">$");
		Regex reEndLine4 	= new Regex("", "(>.*)$"); //figure out what to do here
		
		BufferedReader br	= IOAssistance.openReader(xmlFilename);
		// For rules.xml this gives "rules." plus "fixed.xml", that is rules.fixed.xml.
		String xmlfileFixup = xmlFilename.substring(0,xmlFilename.length()-3) + "fixed.xml";
		BufferedWriter bw	= IOAssistance.openWriter(xmlfileFixup);
		
		String line = null;
		int lineNumber = 0;
		while((line = br.readLine())!=null)
		{
			try
			{
				if(++lineNumber==1820) lineNumber=1820;
				reElement.reset(line);

				if(reElement.find())
				{
					String indent 		= reElement.getGroup(1);
					String elName 		= reElement.getGroup(2);
					String attributes 	= reElement.getGroup(3);
					
					// A '<' after the element name is accepted only as the start of a closing tag.
					// Any other tag on the line makes it unparseable, and it is copied as read. A
					// '<' as the last character throws, and the catch copies the line instead.
					int idx = attributes.indexOf("<"); // no nested elements!
					boolean bad = elName.contains("<");
					if((idx!=-1)||bad)
					{
						if(bad || (attributes.charAt(idx+1)!='/'))
						{
							unparseable = true;
							System.out.format("!!!Cannot parse line %d: %s\n",lineNumber,line);
							bw.write(line);bw.write("\n");
							continue;
						}
					}
	
					reAttributes.reset(attributes);
					Hashtable<String,String> atts = new Hashtable<String,String>();
					while(reAttributes.find())
					{
						String name			= reAttributes.getGroup(1);
						String value 	= reAttributes.getGroup(2);
						atts.put(name, value);
					}
				
					// Attributes are written in DTD declaration order, and any attribute not
					// declared for this element is dropped. An element absent from the DTD gives
					// null here and ends in the catch before any of its line is written.
					ArrayList<String> correctOrder = Objects.requireNonNull(attributeHash.get(elName));

					bw.write(indent);
		
					bw.write(String.format("<%s",elName));
					
					for(String s:correctOrder)
					{
						String value = atts.get(s);
						if(value!=null)
						{
							bw.write(String.format(" %s=\"%s\"",s,value));
						}
					}
					// The line ending is tried in this order: text, maybe none, plus closing tag,
					// then "/>", then ">", then everything from the first ">".
					line 	= line.trim();
					// For <Ag type="x">Agama</Ag>, group 1 is >Agama and group 2 is </Ag>, so the
					// text and the closing tag follow the reordered attributes.
					reEndLine1.reset(line);
					if(reEndLine1.find())
					{
						bw.write(reEndLine1.getGroup(1));
						bw.write(reEndLine1.getGroup(2));
					}
					else
					{
						reEndLine2.reset(line);
						if(reEndLine2.find())
						{
							bw.write("/>");
						}
						else
						{
							reEndLine3.reset(line);
							if(reEndLine3.find())
							{
								bw.write(">");
							}
							else
							{
								reEndLine4.reset(line); //# got a line that ends
								if(reEndLine4.find()) //# with <Ag type="vibhAga">Agama</
								{
									bw.write(reEndLine4.getGroup(1));
								}								
								else
								{
									System.out.format("!!!Cannot parse line %d: %s\n",
										lineNumber,line);
									unparseable = true;
								}
							}
						}
					}
				}
				else
				{
					bw.write(line);
				}
				bw.write("\n");
			}
			catch(Exception ex)
			{
				// Any failure on a line, including an element missing from the DTD, copies the
				// original line, so the output keeps one line per input line.
				bw.write(line);
				bw.write("\n");
				unparseable = true;
				System.out.format("!!!Cannot parse line %d: %s.\n",
					lineNumber,line);
			}
		}
		br.close();
		bw.close();
		reordered = true;
		fixedup = true;
	}
		
	/**
	 * Reports whether the attributes on each line follow their element's DTD order, printing each
	 * offending attribute with its line number. n walks forward through the declared list. A match
	 * moves nextAttribute past it, while a miss reports the attribute and rewinds n. With the
	 * declared order id, type, s, a line with type then id finds type at index 1, searches for id
	 * from index 2, misses, and reports id.
	 */
	private boolean validateAttributeOrder()
		throws Exception
	{
		boolean inOrder = true;
		Regex reElement 	= new Regex("","<(?=[a-zA-Z])([^\\s]+)\\s+(.*)");
		Regex reAttributes 	= new Regex("","([^=\\s]+)[=\\s\"]+([^\"])+\"");
		BufferedReader br	= IOAssistance.openReader(xmlFilename);
		String line = null;
		int lineNumber = 0;
		while((line = br.readLine())!=null)
		{
			lineNumber++;
			reElement.reset(line);
			if(reElement.find())
			{
				String elName 		= reElement.getGroup(1);
				String attributes 	= reElement.getGroup(2);
				reAttributes.reset(attributes);
				int nextAttribute = 0;
				@SuppressWarnings("rawtypes")
				ArrayList a = attributeHash.get(elName);
				// Elements not declared in the DTD are not checked.
				if(a==null) continue;
				
				if(lineNumber==7952) lineNumber=7952;
				int n = nextAttribute;
				while(reAttributes.find())
				{
					String attribute 	= reAttributes.getGroup(1);
					boolean found = false;
					for(int 	i=n;i<a.size();i++)
					{
						if(a.get(n++).equals(attribute))
						{
							found = true;
							break;
						}
					}
					if(!found)
					{
						System.out.format("%d. %s.%s out of order\n",lineNumber,elName,attribute);
						inOrder = false;
						n = nextAttribute;
					}
					else
					{
						nextAttribute = n;
					}
				}
			}
		}
		br.close();
		return inOrder;
	}
}
