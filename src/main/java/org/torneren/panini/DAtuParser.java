/*
 * Streams an XML root list with SAX and builds one DAtuNode per entry element. The adapter's push,
 * pop and buildPath track the element path, and text is gathered per path in buffers, so
 * characters fills a buffer before the matching endElement reads and clears it. Attribute values
 * are stored when an element starts and text values when it ends. When an entry starts, extra
 * gaRas are found from the shared Panini.dAtus ranges; when a morpheme ends, p.rootGaRas is
 * consulted and homonyms are marked.
 */
package org.torneren.panini;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.SAXParserAdapter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DAtuParser extends SAXParserAdapter
	{
	Panini p;
	String filename;
	ArrayList<DAtuNode> nodes;

	/**
	 * Entry being filled; every child element assumes that an entry element has already started.
	 */
	DAtuNode currentNode;	
	PhoneInfo currentPhone;

	/**
	 * morph_val strings already given hom_val "1"; a later equal root gets "2".
	 */
	private ArrayList<String> doneDAtus;
	
	public DAtuParser(Panini panini, String file)
    	{
    	p=panini;
    	filename=file;
    	
    	nodes = new ArrayList();
    	
    	doneDAtus=new ArrayList();
    	}

    public void parse() throws Exception 
    	{
    	SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		try
			{
			saxParser.parse(new File(filename), this);
			}
		catch (Exception ex)
			{
			throw ex;
			}
		}
	
	public ArrayList<DAtuNode> getNodes()
		{
		return nodes;
		}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException 
		{
        // push comes before buildPath so that the path includes this element, e.g.
        // "DAtupAWa.entry.morpheme".
        push(qName, atts);
		String path=buildPath();
		
		if (path.equals("DAtupAWa.entry"))
			{
			currentNode = new DAtuNode(p);
			nodes.add(currentNode);
			// The sid must contain a dot, because find_extra_gaRa splits it there.
			currentNode.sid_here = atts.getValue("sid");
			
			currentNode.extra_gaRas=find_extra_gaRa(currentNode.sid_here);
			currentNode.entry_page = atts.getValue("page");
			}
		else if (path.equals("DAtupAWa.entry.morpheme"))
			{
			currentNode.morph_type = atts.getValue("type");
			currentNode.morph_gaRa = atts.getValue("gaRa");
			}
		else if (path.equals("DAtupAWa.entry.sense"))
			{
			currentNode.senses = atts.getValue("senses");
			
			// Senses "go, move" give sense_st "|sense=go|sense=move"; getAttributes later drops
			// the leading pipe.
			String allSenses[] = currentNode.senses.split(",");
			currentNode.sense_st="";
			for (int i=0; i<allSenses.length; i++)
				{
				currentNode.sense_st+="|sense="+allSenses[i].trim();
				}
			}
		else if (path.equals("DAtupAWa.entry.phones"))
			{
			currentNode.phones = new ArrayList<PhoneInfo>();
			}
		else if (path.equals("DAtupAWa.entry.phones.phone"))
			{
			// Each phone keeps its svara attribute now; its text is set at its end tag.
			currentPhone = new PhoneInfo(atts.getValue("svara"));
			currentNode.phones.add(currentPhone);
			}
		}

        public void endElement(String uri, String localName, String qName) throws SAXException 
		{
		// Built before pop, so the path still ends with the element being closed.
		String path=buildPath();
		StringBuilder buffer;
            
            buffer=buffers.get(path);
		String value=null;
	
		if (buffer!=null)
			{
			value=buffer.toString();
			// Clearing lets a later element with the same path start from an empty buffer.
			buffer.setLength(0);
			}
		else 
			{
			value="";
			}
		
		if (path.equals("DAtupAWa.entry.slp1"))
			{
			currentNode.entry_slp=value;
			}
		else if (path.equals("DAtupAWa.entry.morpheme"))
			{
			currentNode.morph_val=value;
			// Relies on morph_gaRa having been set when this element started.
			String gaRa_info=find_gaRa_info(currentNode.morph_val, currentNode.morph_gaRa);
            currentNode.hom_val="";
            // An empty or "none" result leaves hom_val empty; a result with a pipe replaces
            // morph_gaRa and sets no hom_val; otherwise the first such root gets "1" and repeats
            // get "2".
            if ( gaRa_info.length()>0 && !gaRa_info.equals("none")  )
            	{
            	if (gaRa_info.indexOf("|")!=-1)
            		{
					currentNode.morph_gaRa=gaRa_info;
            		}
            	else if (doneDAtus.contains(currentNode.morph_val))
            		{
            		currentNode.hom_val="2";
					}
            	else
            		{
            		currentNode.hom_val="1";
					doneDAtus.add(currentNode.morph_val);
					}
				}
			}
		else if (path.equals("DAtupAWa.entry.phones.phone"))
			{
			currentPhone.value=value;
			}
		else if (path.equals("DAtupAWa.entry.sense.senseTerm"))
			{
			currentNode.sense_term=value;
			}

    	pop();
    	}

    /**
     * The third argument is the number of characters, which is how new String uses it.
     */
    public void characters(char ch[], int start, int end) 
    	{
    	String path=buildPath();
    	StringBuilder buffer;
 
		// SAX may split one text node over several calls, so text is appended to the buffer for
		// its path.
		buffer=buffers.get(path);

		if (buffer==null)
			{
			buffer=new StringBuilder();
			buffers.put(path, buffer);
			}			
		buffer.append(new String(ch, start, end));
		}

	/**
	 * Joins with pipes every dAtu gaRa whose range in the same gaRa covers this entry's number,
	 * after the letters a and b are removed. E.g. sid "1.12a" gives gaRa part "1" and number 12,
	 * which a dAtu sid "1.10-20" covers.
	 */
	private String find_extra_gaRa(String sid_here)
		{
		String gaHere=sid_here.substring(0, sid_here.indexOf("."));
		String output="";
		int number=Integer.parseInt(sid_here.substring(sid_here.indexOf(".")+1).replace("a","").replace("b",""));
		for (DAtu dAtu : Panini.dAtus)
			{
			String gaRaInd=dAtu.sid.substring(0, dAtu.sid.indexOf("."));
			if (gaRaInd.equals(gaHere))
				{
				int start = Integer.parseInt(dAtu.sid.substring(dAtu.sid.indexOf(".")+1, dAtu.sid.indexOf("-")).replace("a","").replace("b",""));
				int end = Integer.parseInt(dAtu.sid.substring(dAtu.sid.indexOf("-")+1).replace("a","").replace("b",""));
				
				if ((number>=start)&&(number<=end))
					{
					if (output.length()>0)
						output += "|"+dAtu.dAtugaRa;
					else
						output = dAtu.dAtugaRa;
					}
				}
			}
		return output;
		}
		
	/**
	 * Returns newG of the first rootGaRas entry that matches both values, or an empty string when
	 * none does.
	 */
	private String find_gaRa_info(String morph_val, String morph_gaRa)
		{
		for (RootGaRa rootGaRa : p.rootGaRas)
    		{
    		if (rootGaRa.matches(morph_val, morph_gaRa))
    			{
    			return rootGaRa.newG;
    			}
			}
		return "";
		}
	}
