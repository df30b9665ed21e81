/*
 * Loads two rule catalogues into tables keyed by a rule number in the form "a-b-c" when the class
 * initializes, and writes an error report joining them. Single lines of files/rules.txt fill
 * rules_txt and multi-line blocks of files/rules.xml fill rules_xml. Messages placed in errors are
 * read by dumpErrors.
 */
package org.torneren.panini;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import org.torneren.IOAssistance;
import org.torneren.Regex;

public class Debug {

	public static final Hashtable<String,String> rules_txt = new Hashtable();
	public static final Hashtable<String,String> rules_xml = new Hashtable();
	/**
	 * Messages per rule number; dumpErrors reports only numbers that are also keys of rules_txt.
	 */
	public static Hashtable<String,ArrayList<String>> errors = new Hashtable();

	static {
		// Both patterns capture the same three parts, so "rule_number=1-2-3a" and <rule n="1.2.3a"
		// give the same key, 1-2-3a.
		final Regex reTxt = new Regex("", "rule_number=(\\d+)-(\\d+)-(\\d+[abcd]?)");
		final Regex reXML = new Regex("", "^\\s*<rule n=\"(\\d+)\\.(\\d+)\\.(\\d+[abcd]?)\"");

		try {
			String txt = IOAssistance.readEntireFile("files/rules.txt");
			String [] lines = txt.split("\n");
			
			for (String line : lines) {
				reTxt.reset(line);
				if (reTxt.find())
					rules_txt.put(String.format("%s-%s-%s", reTxt.getGroup(1), reTxt.getGroup(2), reTxt.getGroup(3)), line);
			}
			
			String xml = IOAssistance.readEntireFile("files/rules.xml");
			lines = xml.split("\n");
			StringBuilder sb = new StringBuilder();
			String ruleNumber = null;			
			// Lines up to and including the first one containing <rules> are skipped.
			boolean start = false;
			
			for (String line : lines) {
				if (!start) {
					if (line.contains("<rules>"))
						start = true;
					continue;
				}
				
				if (line.contains("</rule>")) {
					sb.append(line);
					// Each block runs from the line after the previous </rule> through this one,
					// and is stored under the last rule number seen.
					rules_xml.put(ruleNumber, sb.toString());
					sb.setLength(0);
					continue;
				}
				
				reXML.reset(line);
				if (reXML.find())
					ruleNumber = String.format("%s-%s-%s", reXML.getGroup(1), reXML.getGroup(2), reXML.getGroup(3));
				
				sb.append(line);
				sb.append("\n");
			}
			
		} catch (Exception ex) {
			// A read failure is only printed, so the tables keep whatever was loaded before it.
			System.out.format("In Debug static constructor: %s\n", ex.toString());
		}
	}
	
	public static void dumpErrors() {
		try {
			BufferedWriter bw = IOAssistance.openWriter("errorReport.txt");
			Enumeration<String> en = rules_txt.keys();
			ArrayList<String> ruleNumbers = new ArrayList();
			
			while (en.hasMoreElements())
				ruleNumbers.add(en.nextElement());
			
			// This is a string sort, so 1-10-1 comes before 1-2-1.
			Collections.sort(ruleNumbers);
			
			for (String ruleNumber : ruleNumbers) {
				ArrayList<String> msgs = Debug.errors.get(ruleNumber);
				if (msgs != null) {
					for (String msg : msgs) {
						bw.write(msg);
						bw.write("\n");
					}
					String txt = rules_txt.get(ruleNumber);
					if (txt != null)
						bw.write(" " + txt);
					else
						bw.write(String.format("%s not in rules.txt", ruleNumber));
					bw.write("\n\n");
					String xml = rules_xml.get(ruleNumber);
					if (xml != null)
						bw.write(xml);
					else
						bw.write(String.format("%s not in rules.xml", ruleNumber));
					bw.write("\n\n");
				}
			}
			bw.close();
		} catch (Exception ex) {
			System.out.format("In dumpErrors: %s\n", ex.toString());
		}
	}
}
