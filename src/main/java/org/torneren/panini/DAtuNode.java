/*
 * Holds one root entry filled in by DAtuParser and turns it into an attribute list. getAttributes
 * adds, in order, the gaRa attributes, an upasarga list from the root map, any extra gaRas, four
 * fixed attributes, and then the accent and nasal marks of each phone read from entry_slp. The
 * root-map lookup first goes through the shared fullDAtus list to find the key.
 */
package org.torneren.panini;

import java.util.ArrayList;

public class DAtuNode
	{
	Panini p;
	
	public String entry_slp;
	public String entry_page;
	
	public String sid_here;
	public String extra_gaRas;
	
	public String morph_val;
	public String morph_gaRa;
	public String morph_type;
	
	public String hom_val;
	public String senses;
	public String sense_st;
	
	public String sense_term;
	
	public ArrayList<PhoneInfo> phones;
	
	public DAtuNode(Panini panini) 
		{
		p=panini;
		}
	public AttList getAttributes()
		{
		AttList attribs = new AttList();
		int dataLength = morph_val.length();
		
        // A pipe-separated gaRa such as "a|b" becomes "gaRa=a|gaRa=b".
        if ( morph_gaRa.indexOf("|")!=-1 )
        	{
	    	attribs.add(new AttStr(0, dataLength, "gaRa="+morph_gaRa.replace("|","|gaRa="), null,  "morph_gaRa") );
        	}
       	else
        	{
			attribs.add(new AttStr(0, dataLength, "gaRa="+morph_gaRa, null,  "morph_gaRa") );
			}
		
		String root_no_mar = find_root_no_marker(morph_val);		
		RootMap rootMap=p.roots.get(root_no_mar);
		if (rootMap!=null)
			{
			String preverb=rootMap.getPreVerbalStem();
			String attribData="";
			preverb=preverb.trim();
			String data[]=preverb.split(" ");
			// The list always starts with "none", so preverbs "pra ni" give
			// "upasarga=none|upasarga=pra|upasarga=ni".
			attribData="upasarga=none";
			for (int i=0; i<data.length; i++)
				{
				attribData+="|upasarga="+data[i];
				}
			attribs.add(new AttStr(0, dataLength, attribData, null, "from files/uniqPvAlph2PMS.txt"));
			}
		
		// extra_gaRas must not be null; the parser sets it to at least an empty string.
		if (extra_gaRas.length()>0)
			{
			String e[]=extra_gaRas.trim().split("[|]");
			for (int i=0; i<e.length; i++)
				{
				attribs.add(new AttStr(0, dataLength, "gaRa="+e[i], null,  "from files/DAtu_list.txt") );
				}
			}

		attribs.add(new AttStr(0, dataLength, "gaRa=BUvAdi", null,  "hard-coded") );
		attribs.add(new AttStr(0, dataLength, "type=upadeSa", null,  "hard-coded") );
		attribs.add(new AttStr(0, dataLength, "upadeSa="+morph_val, null,  "hard-coded") );
		// substring(1) drops the leading pipe that the parser puts on sense_st, e.g. "|sense=go"
		// becomes "sense=go"; sense_st must not be empty.
		attribs.add(new AttStr(0, dataLength, sense_st.substring(1), null,  "sense_st") );
		
		// phoneInd counts phones, not characters, because marks are consumed with their phone:
		// "a/~k" gives udAtta and anunAsika at phone 0, then k becomes phone 1.
		int phoneInd = 0;
		char current;
		char next;
		char nextplus;
		int increase;
		int length=entry_slp.length();
		for (int i=0; i<length; )
    		{
    		current = entry_slp.charAt(i);
    		
    		increase=1;
    		if (i<length-1)
    			{
				next = entry_slp.charAt(i+1);
				// The literal holds caret, backslash, slash and tilde.
				if ("^\\/~".indexOf(next) != -1)
					{
					attribs.add(new AttStr(phoneInd, 1, getAtt(next), null, "from entry_slp"));
					increase++;
					if (i<length-2)
						{
						nextplus = entry_slp.charAt(i+2);
						// Only a tilde is accepted as a second mark.
						if ("~".indexOf(nextplus) != -1)
							{
							attribs.add(new AttStr(phoneInd, 1, getAtt(nextplus), null, "from entry_slp"));
							increase++;
							}
						}
					}
				}
			i+=increase;
			phoneInd++;
			}
			
		return attribs;	
		}
	public String getGaRa()
		{
		return morph_gaRa;
		}
	/**
	 * Maps one mark to its attribute text; any other character gives an empty string.
	 */
	private String getAtt(char c)
		{
		String s="";
		switch(c)
			{
			case '\\':	s="svara=anudAtta";
						break;
			case '/':	s="svara=udAtta";
						break;
			case '^':	s="svara=svarita";
						break;
			case '~':	s="anunAsika";
						break;
			default:	s="";
						break;
			}
		return s;
		}
	/**
	 * Returns rootNoMarker of the first fullDAtus entry equal to morph_val, or an empty string
	 * when none is equal.
	 */
	private String find_root_no_marker(String morph_val)
		{
		String root_no_marker="";
		for (FullDAtu fullDAtu : p.fullDAtus)
    		{
    		if (fullDAtu.matches(morph_val))
    			{
    			root_no_marker = fullDAtu.rootNoMarker;
    			break;
    			}
			}
		return root_no_marker;
		}
	}
