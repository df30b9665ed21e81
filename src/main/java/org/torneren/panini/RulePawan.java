/*
 * Represents one rule read from a rule text file: a phone-condition regex, per-node attribute
 * conditions, optional semantic and 'co' conditions, and an action aimed at one node. The
 * constructor looks up the matching sutra in p.unifiedRules, and the getters double as validators
 * that compare the text form with that sutra and log each kind of mismatch once per rule through
 * reportError. The static analyze pass feeds every rule's conditions into shared name/value
 * indexes and prints them and their mapping to the rule paths held by the unified rules. At run
 * time, condition combines attribute, semantic and phone matches into per-node position masks and
 * returns the mask for the action node.
 */
package org.torneren.panini;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.torneren.IOAssistance;
import org.torneren.Regex;

public final class RulePawan
	{
	/**
	 * Passed as setAll to setMatches: true marks the positions covered by a matching attribute,
	 * false marks every position outside it.
	 */
	static final private boolean SET_ALL = true;
	/**
	 * Passed as setValue to setMatches; this is the value written into each marked MatchInfo.
	 */
	static final private boolean SET_VALUE_TRUE = true;
	
	/**
	 * Shared by every instance and filled by collect during dump; the key is "type_name" (for
	 * example "att_x") and the list holds each distinct value seen, with "*" for a bare name that
	 * has no value.
	 */
	public static Hashtable<String,ArrayList<String>> summary = new Hashtable<String,ArrayList<String>>();
		
		//General information
		String _rule_number;

		// Conditions
		String phone_cond_original;
		/**
		 * Regex form of the phone condition, used by condition; its capture groups 1..n line up
		 * with the nodes. The text form in phone_cond_original is what gets compared against the
		 * sutra.
		 */
		String _phone_cond;
		/**
		 * One entry per node, from the space-separated condition text; its length sets the node
		 * count that condition, partial_match and the default sem/co arrays all rely on.
		 */
		String[] _att_cond;
		
		// Action
		String _action;
		/**
		 * Parsed from a single-digit prefix such as "2:" on the action text; condition returns the
		 * row of this index.
		 */
		int _ind_action; // Which of the attributes is acted on

		// Semantic conditions
		boolean _hasSemCond;
		/**
		 * When no semantic text is given, this is filled with one empty string per attribute node,
		 * so getSemCond(i) can be read for each node index.
		 */
		String[] _sem_cond;
		
		// 'co' conditions
		boolean _hasCoCond;
		/**
		 * When no 'co' text is given, this is filled with one empty string per attribute node, the
		 * same way as the semantic conditions.
		 */
		String[] _co_cond;

		// Is the rule optional
		boolean _optional;
		
		/**
		 * Entry from the unified rule set for this rule number; when it is null every validating
		 * getter skips its checks.
		 */
		A_rule sutra;
		Panini p;		
		
		/**
		 * 
			<rule number="8-2-64">
			<uddeSya content="Ti">
			</uddeSya>
			<anuvartya s="8-2-43">
			gas
			</anuvartya>
			<anuvartya reject="8-2-23">
			saMyogAdiH
			</anuvartya>
			<apodita>
			<yogavibhAga>
			sarnpasAraRaM
			</yogavibhAga>
			<query>goH</query>
			</apodita>
			<dRzya p="gosu">
			</dRzya>
			<saMjYA s="3-1-4">
			aGgam
			</saMjYA>
			<tasya/>
			<vidhi name="lopaH">
			(ca)
			</vidhi>
			<yathAsaMKyam/>
			</rule>
	     *
		 */
				
		private static Hashtable<String,ArrayList<String>> nameToValue = new Hashtable<String,ArrayList<String>>();
		/**
		 * Inverse of nameToValue, built by createValueToName: each value points to the "type.name"
		 * keys that use it, each key listed at most once.
		 */
		private static Hashtable<String,ArrayList<String>> valueToName = new Hashtable<String,ArrayList<String>>();
		/**
		 * Each value maps to the rule numbers in which buildKey saw it.
		 */
		private static Hashtable<String,ArrayList<String>> valueToRuleNumberPawan = new Hashtable<String,ArrayList<String>>();
		/**
		 * Used as a set: each key is a "path->name" relationship string produced by doMapping, so
		 * a repeated relationship is stored once.
		 */
		private static Hashtable<String,Boolean> mappings = new Hashtable<String,Boolean>();
		/**
		 * Shared across all rules; a "type.ruleNumber" key is added the first time it is reported
		 * and suppresses every later report under that key.
		 */
		private static Hashtable<String,Boolean> reportedErrors = new Hashtable<String,Boolean>();
		
		/**
		 * The dedup key holds only type and rule number, so a second problem of the same type in
		 * the same rule is dropped even when path and name differ; getters reached again at run
		 * time therefore do not repeat their errors.
		 */
		void reportError(String type,String path,String name)
			{
			if (_rule_number.equals("1-3-49")) _rule_number = "1-3-49";
			String key = String.format("%s.%s",type,_rule_number);
			if (reportedErrors.get(key) == null)
				{
				reportedErrors.put(key,Boolean.TRUE);
				// Each written line is prefixed with the global debug count so it can be tied to
				// the console trace.
				p.writeError(String.format("%d. %s %s -> %s",Panini.getDebugCount(),_rule_number,path,name));
				}
			}
			

		// The constructor populates the data structures
		RulePawan(Panini p,String r,String regOriginal,String reg,String cond,String act,String sem,String co,boolean opt)
			{
			// p must be set before anything else, because dump at the end of the constructor calls
			// the validating getters, which read p and sutra.
			this.p = p;
			
			// We will validate against the contents of rules.xml
			sutra = p.unifiedRules.getSutra(r);
			// A missing sutra is only printed; the rule is still built and simply goes
			// unvalidated.
			if (sutra == null)
				{
				System.out.format("Rule constructor: Rule %s not in rules.xml\n",r);
				}
				
			// Set the rule number
			setRuleNumber(r);

			// Set the phoneme condition
			phone_cond_original = regOriginal;
			// reg is the regex form used for matching, while regOriginal is kept for comparison
			// with the sutra's uddeSya content.
			setPhoneCond(reg);

			// Set the 'and/or' conditions
			setAttCond(cond.split(" ")); 	
			
			// Set the action
			// The general form is 'index:action'
			if (act.indexOf(":") == 1)
				{
				// Only a single leading digit is recognised: "2:x=y" gives index 2 and action
				// "x=y", while "12:x=y" has its colon at position 2 and is kept whole as the
				// action with index 0.
				setIndAction(Integer.parseInt(act.substring(0,1)));
				setAction(act.substring(2));				
				}
			else
				{
				// Without an index prefix the action applies to the first node.
				setIndAction(0);
				setAction(act);
				}
			
			// Set the semantic conditions.
			// A rule may include a single semantic condition or a set.
			if (sem.length() > 0)
				{
				// Several semantic conditions are separated by spaces, one per node.
				setHasSemCond(true);
				setSemCond(sem.split(" "));	
				}
			else
				{
				// Sized from the attribute conditions, so the attribute conditions must be set
				// before this point.
				int len = getAttCond().length;
				setSemCond(new String[len]);
				for (int i=0 ; i < len ; i++)
					{
					setSemCond(i,"");
					}
				}
			
			// Set the 'co' conditions.
			if (co.length() > 0)
				{
				// Several 'co' conditions are separated by spaces, one per node.
				setHasCoCond(true);
				setCoCond(co.split(" "));	
				}
			else
				{
				// Sized from the attribute conditions, as for the semantic defaults.
				int len = getAttCond().length;
				setCoCond(new String[len]);
				for (int i=0 ; i < len ; i++)
					{
					setCoCond(i,"");
					}
				}

			// Is this sutra optional?
			setOptional(opt);
			
			// Dump the rule
			dump();
			}
		
		// --------------
		// Rule number
		// --------------		

		void setRuleNumber(String ruleNumber)	{ _rule_number = ruleNumber; }

		/**
		 * Converts the sutra's dotted number to dashes (for example "8.2.64" becomes "8-2-64") and
		 * compares it; a mismatch is only reported and the stored number is still returned.
		 */
		String getRuleNumber()
			{
			// Validation
			if (sutra != null) 
				{
				String rn = sutra.n.replaceAll("\\.","-");
				if (!rn.equals(_rule_number))
					{
					reportError("getRuleNumber","rule.n="+sutra.n,"rule_number="+_rule_number);
					}
				}
				
			return _rule_number;
			}
		
		// ---------------------------------------
		// Condition expression related to phones
		// ---------------------------------------

		void setPhoneCondOriginal(String phoneCondOriginal) { phone_cond_original = phoneCondOriginal; }

		String getPhoneCondOriginal() { return phone_cond_original; }
		
		void setPhoneCond(String phoneCond) { _phone_cond = phoneCond; }
		
		/**
		 * Compares the first uddeSya's content with the text form of the condition. It reports
		 * when they differ, or when the content or the whole uddeSya is missing while this rule
		 * has a non-empty condition. The regex form is always returned unchanged.
		 */
		String getPhoneCond()
			{
			String pc;

			// Validation
			if (sutra != null) 
				{
				if (sutra._uddeSya.size() > 0)
					{
					pc = sutra._uddeSya.get(0).content;
					if ((pc != null) && (!pc.equals(phone_cond_original)))
						{
						reportError("getPhoneCond","uddeSya.content="+pc,"phone_cond="+phone_cond_original);
						}
					else if (pc == null)
						{
						// A null content with an empty phone condition counts as consistent, so
						// nothing is reported.
						if (_phone_cond.length() > 0)
							{
							reportError("getPhoneCond","missing uddeSya.content",phone_cond_original);
							}
						}
					}
				else if (_phone_cond.length() > 0)
					{
					reportError("getPhoneCond","missing uddeSya",phone_cond_original);
					}
					
				}
				
			return _phone_cond; 
			}		
		
		// ---------------------------------------
		// Attribute conditions
		// ---------------------------------------
		
		void setAttCond(String[] attCond) { _att_cond = attCond; }
		void setAttCond(int n, String attCond) { _att_cond[n] = attCond; }
		String[] getAttCond()	{ return _att_cond; }		
		
		/**
		 * Splits "name=value" into two parts, turning a leading "!" into a negative lookahead:
		 * "!x=y" gives ["x","(?!y)"]. "a=b|a=c" has three '=' parts and becomes ["a","b|c"], and
		 * "!a=b|a=c" becomes ["a","(?!b|c)"]. An or-list naming different attributes, or any other
		 * form with several '=', gives null. A bare word comes back as one element, and then its
		 * "!" is dropped. The argument must be non-empty because the first character is read.
		 */
		private String[] splitField(String s)
			{
			// Detect the negation
			String prefix = "";
			boolean isNegative = false;
			if (s.charAt(0) == '!')
				{
				prefix = "!";
				isNegative = true;
				s = s.substring(1);
				}
				
			// Split the expression into name and value
			String[] ops = s.split("[=]");
			// Here at most one '=' was present, so the plain split already has the required shape.
			if (ops.length <= 2)
				{
				if (prefix.equals("!") && ops.length == 2)
					{
					ops[1] = String.format("(?!%s)",ops[1]);
					}
				return ops;
				}
			else	// We may have an issue with 'or'
				{
				// If we have multiple 'or' terms we deal with them if
				// they all have with the same property name.
				if (s.contains("|"))
					{
					// We deal with multiple 'or' terms.
					// All must deal with the same property name
					String lastName = null;
					ops = s.split("[|]");
					StringBuilder sb = new StringBuilder();
					if (isNegative)
						{
						sb.append("(?");
						}
					String delim = "";
					for (String assignment : ops)
						{
						String[] vars = assignment.split("[=]");
						if (lastName == null) { lastName = vars[0]; }
						else if (!lastName.equals(vars[0])) { return null; }
						sb.append(String.format("%s%s%s",delim,prefix,vars[1]));
						// Only the first alternative receives the "!", so the lookahead wraps the
						// whole alternation rather than each term.
						prefix = "";
						delim = "|";
						}
					if (isNegative)
						{
						sb.append(")");
						}
					return new String[]{lastName,sb.toString()};
					}
				else // Something we do not know about
					{
					return null;
					}
				}
			}
		
		/**
		 * Collects candidate matches for the value through sutra.match, starting from an empty
		 * path; with no sutra the list stays empty. Callers treat zero results as unknown and more
		 * than one as ambiguous.
		 */
		ArrayList<String> getValueMatches(String value)
			{
			ArrayList<String> matches = new ArrayList<String>();
			if (sutra != null)
				{
				sutra.match(new ArrayList<String>(),value,matches);
				}
			
			return matches;
			}		


		//-----------------------------
		// Remove all accents
		//-----------------------------
		public static String removeAccents(String s)
			{
			// Each pattern is a regex, so ^, the backslash, $, the parentheses and ? are escaped;
			// "\\\\" in source is the regex for a single backslash.
			s = s.replaceAll("\\^","");	// Svarita Anudatta
			s = s.replaceAll("/","");	// Anudatta dotted
			s = s.replaceAll("\\\\","");// Dirgha
			s = s.replaceAll("~","");	// Anunasika
			s = s.replaceAll("\\$","");	// Svarita independent
			s = s.replaceAll("\\(","");
			s = s.replaceAll("\\)","");
			s = s.replaceAll("\\?","");
			s = s.replaceAll(":","");
			
			return s;
			}


		/**
		 * For the value "x" and the matches [a, b] the result is "Following all equal x: a b "
		 * with a trailing space.
		 */
		String buildMessage(ArrayList<String> matches,String value)
			{
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("Following all equal %s: ",value));	
			for (String match : matches)
				{
				sb.append(match);
				sb.append(" ");
				}
				
			return sb.toString();
			}

		/**
		 * A validating getter: each '+' part is parsed with splitField and its value is looked up
		 * in the sutra. Unknown or ambiguous values are reported, and a single match is printed to
		 * the console on every call. Whatever it finds, the raw condition text is returned.
		 */
		String getAttCond(int n)
			{
			if (_rule_number.equals("3-1-3")) _rule_number = "3-1-3";
	
			// First check for conjunction
			String[] fields = _att_cond[n].split("[+]");
			
			if (sutra != null)
				{
				// Check each component
				for (String field : fields)
					{
					Panini.debug();	
					// A rule with only a phone_cond has an empty att_cond; splitField needs at
					// least one character.
					if (field.trim().length() == 0) { continue; }
					
					// Split the field into components
					String[] ops = splitField(field);
					// splitField returns null for or-lists that mix attribute names and for other
					// multi-'=' forms.
					if (ops == null)
						{
						reportError("?"+_rule_number,"",String.format("att_cond: do not know how to parse %s",field));
						}
					else if (ops.length == 2)
						{
						// Default values
						int count = 0;
						String delim = "";
						String msg = "";
						String exp = "";
						
						String newValue = null;
						
						// Get the name and value
						String name = ops[0];
						String value = ops[1];
						
						// Construct a message
						exp = String.format("att_cond.%s=%s",name,value);
						
						// Attempt to refine our search
						ArrayList<String> matches = getValueMatches(value);
							
						// Do we have a match ?
						String key = String.format("getAttCond.%s",name);
						// The key includes the attribute name, so reportError files it under
						// "getAttCond.name.rule".
						if (matches.isEmpty())
							{
							reportError(key,"unknown",exp);
							}
						else if (matches.size() == 1) 
							{
							System.out.format("[[%d. %s: attCond.%s/%s==%s\n",Panini.getDebugCount(),_rule_number,name,matches.get(0),value);
							}
						else if (matches.size() > 1)
							{
							reportError(key,buildMessage(matches,value),exp);								
							}
						}
					// Otherwise we assume that we have a boolean value of anunAsika
					else if (ops[0].equals("anunAsika"))
						{
						if (sutra._uddeSya.isEmpty() || sutra._uddeSya.get(0).anunAsika == null)
							{
							reportError("getAttCond","unknown","att_cond.anunAsika");
							}
						else if (!sutra._uddeSya.get(0).anunAsika.equals("yes"))
							{
							String msg = "uddeSya.anunAskia="+sutra._uddeSya.get(0).anunAsika;
							reportError("getAttCond",msg,"att_cond.anunAsika");
							}
						}
					}
				}
			else
				{
				Panini.debug();
				// With no sutra the whole rule is reported once, under a single key.
				reportError("getAttCond.*","unknown","att_cond.rule_number="+_rule_number);
				}
				
			return _att_cond[n];
			}
	
		// ---------------------------------------
		// Action on phoneme attribute
		// ---------------------------------------	

		void setAction(String action) { _action = action; }		
		/**
		 * When the action has exactly one '=', only the part after it is looked up ("x=y" checks
		 * "y"); otherwise the whole text is checked. The stored action is returned unchanged.
		 */
		String getAction()
			{
			String value = _action;
			String[] fields = _action.split("=");
			if (fields.length == 2)
				{
				value = fields[1];
				}

			ArrayList<String> matches = getValueMatches(value);
			if (matches.isEmpty())
				{
				reportError("action"+_rule_number,"unknown",String.format("action=%s",value));
				}
			else if (matches.size() > 1)
				{
				reportError("action"+_rule_number,"multiple",String.format("action=%s",value));					
				}
				
			return _action; 
			}
		
		void setIndAction(int indAction) { _ind_action = indAction; }
		int getIndAction() { return _ind_action; }
		
		
		// ---------------------------------------
		// Semantic conditions
		// ---------------------------------------		
		

		void setHasSemCond(boolean hasSemCond) { _hasSemCond = hasSemCond; }
		boolean getHasSemCond() { return _hasSemCond; }
		void setSemCond(String[] semCond) { _sem_cond = semCond; }
		void setSemCond(int n,String semCond) { _sem_cond[n] = semCond; }
		String[] getSemCond() { return _sem_cond; }		
		/**
		 * Validates like getAttCond(n), but bare words and unparseable fields are skipped without
		 * the anunAsika check. It returns the raw text.
		 */
		String getSemCond(int n)
			{ 
			String[] fields = _sem_cond[n].split("[+]");
			
			if (sutra != null)
				{
				for (String field : fields)
					{
					Panini.debug();	
					if (field.trim().length() == 0) { continue; }
	
					String[] ops = splitField(field);
					if (ops == null)
						{
						reportError("?"+_rule_number,"",String.format("Do not know how to parse %s",field));
						}
					else if (ops.length == 2)
						{		
						// Default values
						String msg = "";
						String exp = "";
						
						String name = ops[0];
						String value = ops[1];
						exp = String.format("sem_cond.%s=%s",name,value);
						
						ArrayList<String> matches = getValueMatches(value);
							
						// Do we have a match ?
						String key = String.format("getSemCond.%s",name);
						if (matches.isEmpty())
							{
							reportError(key,"unknown",exp);
							}
						else if (matches.size() == 1) 
							{
							System.out.format("[[%d. %s: semCond.%s/%s==%s\n",Panini.getDebugCount(),_rule_number,name,matches.get(0),value);
							}
						else if (matches.size() > 1)
							{
							reportError(key,buildMessage(matches,value),exp);								
							}
						}
					}
				}
				
			return _sem_cond[n]; 
			}		

		// ---------------------------------------
		//  'co' conditions
		// ---------------------------------------

		void setHasCoCond(boolean hasCoCond) { _hasCoCond = hasCoCond; }
		boolean getHasCoCond() { return _hasCoCond; }
		void setCoCond(String[] coCond) { _co_cond = coCond; }
		void setCoCond(int n,String coCond) { _co_cond[n] = coCond; }
		String[] getCoCond() { return _co_cond; }
		/**
		 * The 'co' conditions are returned as stored, with no validation.
		 */
		String getCoCond(int n) { return _co_cond[n]; }		
		
		// ---------------------------------------
		//  Optional sutra
		// ---------------------------------------

		void setOptional(boolean optional) { _optional = optional; }
		boolean getOptional() { return _optional; }
		
		// ---------------------------------------
		//  Compilation
		// ---------------------------------------
		
		public static Hashtable<String,Integer> getRuleNumbers(String file) throws Exception
			{
			// Counts how many times each rule number occurs, one per line: the first match of the
			// pattern is the key, so a line starting "3-1-4a" counts under "3-1-4a". A repeat is
			// printed and its count raised, and a line with no rule number is printed and skipped.
			Hashtable<String,Integer> h = new Hashtable<String,Integer>();
			
			Regex re = new Regex("","(\\d+-\\d+-\\d+[abcd]?)");
			String data = IOAssistance.readEntireFile(file);
			String[] rules = data.split("\n");
			int lineCount = 0;
			for (String rule : rules)
				{
				lineCount++;
				re.reset(rule);
				if (re.find())
					{
					String key = re.getGroup(1);
					Integer cnt = h.get(key);
					if (cnt == null)
						{
						// The zero is raised to 1 just below, so a first occurrence is stored as
						// 1.
						cnt = new Integer(0);
						h.put(key,cnt);
						}
					else
						{
						System.out.format("!!!%s occurs more than once\n",key);
						}
					cnt = new Integer(cnt.intValue()+1);
					h.put(key,cnt);
					}
				else
					{
					System.out.format("%s does not match the r.e.\n",rule);
					}
				}
			
			return h;
			}
		
		
		
		
		//-----------------------------------
		// Displaying the contents of the dictionary
		//-----------------------------------
		
		// Build the value-to-name index from nameToValue
		private static void createValueToName()
			{
			String key;
			ArrayList<String> values;
			ArrayList<String> names;
			Enumeration<String> en = nameToValue.keys();
			while (en.hasMoreElements())
				{
				// Get the name
				key = en.nextElement();
				
				// Get the list of contributed values
				values = nameToValue.get(key);
				
				// For each value, inherit the key
				for (String s : values)
					{
					// Get the names for this value
					names = valueToName.get(s);
					if (names == null)
						{
						names = new ArrayList<String>();
						valueToName.put(s,names);
						}
						
					// Inherit the current key
					if (!names.contains(key))
						{
						names.add(key);
						}
					}
				}
			}
		
		// Display all names (in alphabetical order)
		private static void displayAllNames()
			{
			// The names listed are the "type.name" keys, such as "att_cond.x".
			ArrayList<String> names = new ArrayList<String>();
			Enumeration<String> en = nameToValue.keys();
			while (en.hasMoreElements())
				{
				names.add(en.nextElement());
				}
				
			Collections.sort(names);
			System.out.println("********************\nAll names in rules.txt\n********************\n");
			for (String name : names)
				{
				System.out.println(name);
				}
			}
			
		// Display the contents of nameToValue
		private static void displayNameToValue()
			{
			ArrayList<String> keys = new ArrayList<String>();
			Enumeration<String> en = nameToValue.keys();
			while (en.hasMoreElements())
				{
				keys.add(en.nextElement());
				}
				
			Collections.sort(keys);
			System.out.println("****************\nrules.txt name-->value\n******************\n");
			for (String key : keys)
				{
				ArrayList<String> values = nameToValue.get(key);
				// Sorts the stored list in place, so the index itself stays sorted afterwards.
				Collections.sort(values);
				for (String value : values)
					{
					System.out.format("%s = %s\n",key,value);
					}
				}
			}
			
		// Display the contents of valueToName
		private static void displayValueToName()
			{
			System.out.println("****************\nrules.txt value-->name\n******************\n");
			ArrayList<String> keys = new ArrayList<String>();
			Enumeration<String> en = valueToName.keys();
			while (en.hasMoreElements())
				{
				keys.add(en.nextElement());
				}
				
			Collections.sort(keys);
			for (String key : keys)
				{
				ArrayList<String> values = valueToName.get(key);
				Collections.sort(values);
				if (values.size() > 1)
					{
					// Marks a value that is used by more than one name.
					System.out.print("***");
					}
				for (String value : values)
					{
					System.out.format("%s = %s\n",key,value);
					}
				}
			}

		//-----------------------------------
		// Comparison between dictionaries
		//-----------------------------------

		// Check rules.txt against rules.xml
		private static void doComparison(Rules unifiedRules)
			{
			System.out.println("******************\nComparison\n******************\n");
			String value;
			ArrayList<String> path;
			ArrayList<String> name;

			// Get valueToPath and valueToRuleNumber from Rules
			Hashtable<String,ArrayList<String>> valueToPath = unifiedRules.getValueToPath();
			Hashtable<String,ArrayList<String>> valueToRuleNumber = unifiedRules.getValueToRuleNumber();
			Enumeration<String> en = valueToPath.keys();
			while (en.hasMoreElements())
				{
				value = en.nextElement();
				path = valueToPath.get(value); // attribute path
				name = valueToName.get(value); // attribute name
				
				// Check consistency
				if (name == null)
					{
					if (!path.contains("rule.apodita") && !path.contains("rule.n") && !path.contains("rule.s"))
						{
						System.out.format("%s=%s in rules.xml (%s) not in rules.txt\n",path,value,getRules(value,valueToRuleNumber));
						}
					}
				else if ((path.size() > 1) && (name.size() == 1))
					{
					System.out.format("Ambiguous. %s.%s maps to ",name,value);
					String delim = "";
					for (String s : path)
						{
						System.out.format("%s%s",delim,s);
						delim = " and ";
						}
					System.out.println();
					}
				}
				
			// Check consistency the other way around
			en = valueToName.keys();
			while (en.hasMoreElements())
				{
				value = en.nextElement();
				path = valueToPath.get(value); // Attribute path
				if (path == null)
					{
					System.out.format("%s=%s (%s) in rules.txt not in rules.xml\n",valueToName.get(value),value,valueToRuleNumberPawan.get(value));
					}
				}
			}

		// Construct the mapping between unifiedRules and Pawan
		private static void doMapping(Rules unifiedRules)
			{
			String relationship;
			
			Hashtable<String,ArrayList<String>> valueToPath = unifiedRules.getValueToPath();
			Enumeration<String> en = valueToPath.keys();
			while (en.hasMoreElements())
				{
				String value = en.nextElement();
				ArrayList<String> name = valueToName.get(value);
				ArrayList<String> path = valueToPath.get(value);
				
				if (name != null)
					{
					// Map the first path to the first name
					relationship = String.format("%s->%s",path.get(0),name.get(0));
					mappings.put(relationship,Boolean.TRUE);
					
					// Further names for the first path are marked with [nn]
					int len = name.size();
					for (int i=1 ; i < len ; i++)
						{
						relationship = String.format("[nn]%s->%s",path.get(0),name.get(i));
						mappings.put(relationship,Boolean.TRUE);
						}
						
					// Further paths for the first name are marked with [pp]
					len = path.size();
					for (int i=1 ; i < len ; i++)
						{
						relationship = String.format("[pp]%s->%s",path.get(i),name.get(0));
						mappings.put(relationship,Boolean.TRUE);
						}
					}
				}
				
			// Output the hash-table in sorted order
			ArrayList<String> relationships = new ArrayList<String>();
			en = mappings.keys();
			while (en.hasMoreElements())
				{
				relationships.add(en.nextElement());
				}
				
			Collections.sort(relationships);
			System.out.println("\n*********************\nMapping\n*********************\n");
			for (String s : relationships)
				{
				System.out.println(s);
				}
			System.out.println("\n*********************\nEnd of mapping\n*********************\n");
			}
	
		
		/**
		 * Calling the getters here also runs their validation, so reports can appear during
		 * analysis. The phone condition is recorded under the name "value", giving the key
		 * "phone_cond.value"; the action is wrapped in a one-element array so it follows the same
		 * path as the condition arrays.
		 */
		public static void analyze(ArrayList<RulePawan> rules,Rules unifiedRules)
			{
			// Process rules.txt to extract values
			for (RulePawan rule : rules)
				{
				processProperty("att_cond",rule.getAttCond(),rule.getRuleNumber());
				processProperty("sem_cond",rule.getSemCond(),rule.getRuleNumber());
				processProperty("co_cond",rule.getCoCond(),rule.getRuleNumber());
				processProperty("action",new String[]{rule.getAction()},rule.getRuleNumber());
				processProperty("phone_cond",new String[]{String.format("value=%s",rule.phone_cond_original)},rule.getRuleNumber());
				}
				
			// The order matters: the name index is complete only after the loop, and
			// createValueToName must run before the value index is printed or used in doMapping.
			displayAllNames();
			createValueToName();
			displayValueToName();
			
			unifiedRules.displayValueToPath();

			// Determine the attribute-name to attribute-value mapping
			doMapping(unifiedRules);
			}
		
		/**
		 * Joins the rule numbers recorded for the value with ", ".
		 */
		private static String getRules(String value,Hashtable<String,ArrayList<String>> valueToRuleNumber)
			{
			StringBuilder sb = new StringBuilder();
			ArrayList<String> ruleNumbers = valueToRuleNumber.get(value);
			String delim = "";
			for (String ruleNumber : ruleNumbers)
				{
				sb.append(String.format("%s%s",delim,ruleNumber));
				delim = ", ";
				}
				
			return sb.toString();
			}
		
		// Split a disjunction into groups sharing a name and record each group
		private static void buildOrClause(String type,String disjunction,String ruleNumber)
			{
			StringBuilder sb = new StringBuilder();
			String[] fields = disjunction.split("\\|");
			String lastName = "*";
			String delim = "";
			
			for (String field : fields)
				{
				if (field.contains("="))
					{
					String[] components = field.split("=");
					if (!lastName.equals(components[0]))
						{
						if (sb.length() > 0)
							{
							buildKey(type,lastName,sb.toString(),ruleNumber);
							}
						sb.setLength(0);
						lastName = components[0];
						sb.append(String.format("%s=",lastName));
						delim = "";
						}
					sb.append(String.format("%s%s",delim,components[1]));
					delim = "|";
					}
				else
					{
					sb.append(String.format("%s%s",delim,field));
					delim = "|";
					}
				}
				
			buildKey(type,lastName,sb.toString(),ruleNumber);
			}
		
		/**
		 * Strips a leading "name=" from the value when it starts with the name; without '=' the
		 * value is unchanged, because indexOf gives -1 and substring(0) is taken. A leading "!"
		 * moves from the name into a lookahead on the value. The name must be non-empty.
		 */
		private static void buildKey(String type,String name,String value,String ruleNumber)
			{
			if (value.startsWith(name)) { value = value.substring(value.indexOf("=")+1); }
				
			if (name.charAt(0) == '!')
				{
				name = name.substring(1);
				value = String.format("(?!%s)",value);
				}
			
			// Save the key for nameToValue
			String key = String.format("%s.%s",type,name);
			ArrayList<String> list = nameToValue.get(key);
			if (list == null)
				{
				list = new ArrayList<String>();
				nameToValue.put(key,list);
				}
			if (!list.contains(value))
				{
				list.add(value);
				}
				
			// Save the key for valueToRuleNumberPawan
			list = valueToRuleNumberPawan.get(value);
			if (list == null)
				{
				list = new ArrayList<String>();
				valueToRuleNumberPawan.put(value,list);
				}
			if (!list.contains(ruleNumber))
				{
				list.add(ruleNumber);
				}				
			}
		
		/**
		 * Empty entries are skipped, '+' separates AND terms and '|' marks an OR term handled by
		 * buildOrClause. A bare name is stored with the value "true": "a=x+b" records (a, x) and
		 * (b, true).
		 */
		private static void processProperty(String name,String[] properties,String ruleNumber)
			{
			for (String property : properties)
				{
				if (property.length() == 0) { continue; }
				
				// 1. '+' separated terms imply AND
				String[] fields = property.split("\\+");
				for (String field : fields)
					{
					// 2.	'|' separated terms imply OR
					if (field.contains("|"))
						{
						buildOrClause(name,field,ruleNumber);
						}
					else
						{
						String[] components = field.split("=");
						String value = "true";
						if (components.length == 2)
							{
							value = components[1];
							}
							
						buildKey(name,components[0],value,ruleNumber);
						}
					}
				}
			}
		
		/**
		 * Leaves every field at its default, so p, sutra and all condition arrays stay null.
		 */
		RulePawan()	{}
		
		// ---------------------------------------
		//  Debugging
		// ---------------------------------------
		
		private void dump()
			{
			int dbug = 0;
			try
				{
				Panini.debug();
				StringBuilder sb = new StringBuilder();
				if (getOptional())
					{
					// A leading "*" marks an optional sutra.
					sb.append("*");
					}
				sb.append(String.format("Sutra: %s\n",getRuleNumber()));
				if (getPhoneCond().trim().length() > 0)
					{
					// Calling getPhoneCond a second time repeats its check, but reportError
					// suppresses a duplicate report.
					sb.append(String.format("phone_cond: %s\n",getPhoneCond()));
					}
				int n=1;
				for (String s : getAttCond())
					{
					dbug++;
					// collect receives the condition before '+' and '|' are rewritten, since it
					// splits on those characters.
					collect(s,"att");
					s = s.replace("+"," and ");
					s = s.replace("|"," or ");
					sb.append(String.format("att_cond%d: %s\n",n++,s));
					}
				
				if (getIndAction() != 0)
					{
					sb.append(String.format("ind_action: %d\n",getIndAction()));
					}
				
				sb.append(String.format("action: %s\n",getAction()));
				
				// Semantic and 'co' conditions are listed only when they were given, not when they
				// were filled with defaults.
				if (getHasSemCond())
					{
					n=1;
					for (String s : getSemCond())
						{
						dbug++;
						collect(s,"sem");
						s = s.replace("+"," and ");
						s = s.replace("|"," or ");
						sb.append(String.format("sem_cond%d: %s\n",n++,s));
						}
					}
				if (getHasCoCond())
					{
					n=1;
					for (String s : getCoCond())
						{
						dbug++;
						collect(s,"co");
						s = s.replace("+"," and ");
						s = s.replace("|"," or ");
						sb.append(String.format("co_cond%d: %s\n",n++,s));
						}
					}

				sb.append(String.format("\n"));
				p.formattedRules.write(sb.toString());
				}
			catch (Exception ex)
				{
				System.out.format("%d. Write to formattedRules.txt failed with %s\n",Panini.getDebugCount(),ex.toString());
				}
			}
			
		/**
		 * Splits on both '+' and '|' and records each name/value pair in summary under
		 * "type_name". For type "att", "a=x|y+b" yields att_a:x, att_y:* and att_b:*, so a bare
		 * alternative after '|' counts as its own name. An empty condition records key "att_" with
		 * "*".
		 */
		private void collect(String s,String type)
			{
			s= s.replace("+","\n");
			s= s.replace("|","\n");
			
			String[] fields = s.split("\n");
			String key,value;
			
			for (String f : fields)
				{
				if (f.contains("="))
					{
					String[] nv = f.split("=");
					key = String.format("%s_%s",type,nv[0]);
					value = nv[1];
					}
				else
					{
					key = String.format("%s_%s",type,f);
					value = "*";
					}
					
				ArrayList<String> list = summary.get(key);
				if (list == null)
					{
					list = new ArrayList<String>();
					summary.put(key,list);
					}
				if (!list.contains(value)) { list.add(value); }
				}
			}
		
		// ---------------------------------------
		//  Run time
		// ---------------------------------------

		private void collectMatches(int n, String expression,PrakriyA current,MatchInfo[][] matching)
			{
			// Builds a one-row mask for a single AND term and then merges it into row n of
			// matching with MatchInfo.setMatched(m1, m2, expression).
			int lenPhones = current.phonetic.length();
			MatchInfo[] match_or = MatchInfo.create(lenPhones,false);
			// Negated term. First it looks for attributes stored with the literal "!" and marks
			// their spans. Failing that, without '|' it marks everything outside the attributes
			// holding the positive term, and if there are none the negation holds at every
			// position. With '|' it marks every position and then clears the spans of each
			// alternative.
			if (expression.indexOf("!") == 0) 
				{
				if (!setMatches(expression, match_or, current, SET_ALL, SET_VALUE_TRUE))
					{
					if (expression.indexOf("|") == -1)
						{
						if (!setMatches(expression.substring(1), match_or, current, !SET_ALL, SET_VALUE_TRUE))
							{
							for (int it = 0; it < lenPhones; it++)
								{
								match_or[it].setMatched(true,expression);
								}
							}
						}
					else
						{
						// substring(1) removes the "!" before splitting, so "!a|b" clears the
						// spans of both "a" and "b".
						String[] terms = expression.substring(1).split("[|]");
						for (int k = 0; k < lenPhones; k++)
							{
							match_or[k].setMatched(true,expression); 
							}
						for (int k = 0; k < terms.length; k++)
							{
							setMatches(terms[k], match_or, current, SET_ALL, !SET_VALUE_TRUE);
							}
						}
					}
				}
			else
				{
				// Positive term. If some attribute holds its negation, everything outside those
				// attributes is marked; otherwise the spans of the attributes holding each '|'
				// alternative are marked.
				ArrayList<Integer> neg_inds = contains_neg_ind(current.attribs,expression);
				if (!neg_inds.isEmpty())
					{
					setMatches(expression, neg_inds, match_or, current, !SET_ALL, SET_VALUE_TRUE);
					}
				else
					{
					String[] terms = expression.split("[|]");			
					for (int k = 0; k < terms.length; k++)
						{
						setMatches(terms[k], match_or, current, SET_ALL, SET_VALUE_TRUE);
						}
					}
				}
			for (int i = 0; i < lenPhones; i++)
				{
				MatchInfo m1 = matching[n][i];
				MatchInfo m2 = match_or[i];
				matching[n][i].setMatched(m1, m2, expression); 
				}
			}
		
		/**
		 * Starts with one row per node, all created with true, and merges in each '+' term of the
		 * node's attribute condition. A semantic term is merged only when a live attribute uses
		 * it. When every row still has a match and a phone regex exists, regex group i+1 restricts
		 * row i. The row at the action index is returned.
		 */
		MatchInfo[] condition(PrakriyA current) 
			{
			int lenPhones = current.phonetic.length();
			int numAttConds = getAttCond().length;
			MatchInfo[][] matching = MatchInfo.create(numAttConds,lenPhones, true);
			boolean been_used;
			int k;
			String case_here,out;
			int j;
			for (int i = 0; i < numAttConds; i++) 
				{
				if (getAttCond(i).length() > 0)
					{
					String[] expressions = getAttCond(i).split("[+]");
					for (j = 0; j < expressions.length; j++)
						{
						collectMatches(i,expressions[j], current, matching);
						}
					} // if getAttCond
				if (getSemCond(i).length() > 0)
					{
					
					String[] expressions = getSemCond(i).split("[+]");
					for (j = 0; j < expressions.length; j++)
						{
						been_used = false;
						// For "case=value" terms, a non-empty result from p.searchExhCases(case,
						// "exists") means any live attribute starting with "case=" counts as use;
						// otherwise the term must equal an attribute exactly or up to a leading
						// "!".
						if (expressions[j].indexOf("=") != -1) 
							{
							case_here = expressions[j].substring(0, expressions[j].indexOf("="));
							out = p.searchExhCases(case_here, "exists");
							if (out.length() > 0) 
								{
								for (k = 0; k < current.attribs.size(); k++) 
									{
									if (!current.attribs.get(k).getRemoved() && current.attribs.get(k).getData().indexOf(case_here + "=") == 0) 
										{
										been_used = true;
										break;
										}
									}
								} 
							else 
								{
								for (k = 0; k < current.attribs.size(); k++)
									{
									if (!current.attribs.get(k).getRemoved() && has_been_used(current.attribs.get(k) .getData(), expressions[j])) 
										{
										been_used = true;
										break;
										}
									}
								}
							}
						else 
							{
							for (k = 0; k < current.attribs.size(); k++) 
								{
								if (!current.attribs.get(k).getRemoved() && has_been_used(current.attribs.get(k).getData(), expressions[j]))
									{
									been_used = true;
									break;
									}
								}
							}
						if (been_used)
							{
							collectMatches(i,expressions[j], current, matching);
							}
						}

					}
				}
			// If some row has no matched position the rule cannot apply, so the phone step is
			// skipped and the unfiltered row is returned.
			if (is_some_match(matching))
				{
				if (getPhoneCond().length() > 0)
					{
					boolean[][] match_phone = new boolean[numAttConds][lenPhones];
					// This local Pattern hides the field p for the rest of the block. The regex
					// needs at least one capture group per node, because group i+1 is read for
					// node i.
					Pattern p = Pattern.compile(getPhoneCond());
					Matcher m = p.matcher(current.phonetic);
					int start_ind = 0;
					// Each find restarts at the end of the previous match's last group and stops
					// once a group reaches the end of the string. For "abcd" with "(a)(b)",
					// positions 0 and 1 go to nodes 0 and 1, the next search starts at 2 and finds
					// nothing.
					while (m.find(start_ind))
						{
						int i = 0;
						// Set when a group reaches the end of the phonetic string
						boolean atEnd = false;
						while (i < numAttConds)
							{
							int stInd = m.start(i + 1);
							int stEnd = m.end(i + 1);
							for (j = stInd; j < stEnd; j++)
								{
								match_phone[i][j] = true;
								}
							if (stEnd < lenPhones)
								{
								start_ind = stEnd;
								i++;
								}
							else
								{
								atEnd = true;
								break;
								}
							}
						if (atEnd)
							break;
						}
					for (int i = 0; i < numAttConds; i++) 
						{
						for (j = 0; j < lenPhones; j++)
							{
							MatchInfo m1 = matching[i][j];
							boolean m2 = match_phone[i][j];
							// Positions outside the node's group are combined with false, under
							// the label "phone".
							matching[i][j].setMatched(m1, m2,"phone"); 
							}
						}
					}
				}
			return matching[getIndAction()];
			}
		
		/**
		 * Returns true only when at least one live attribute holds the expression, which lets the
		 * caller choose a fallback.
		 */
		private boolean setMatches(String expression,MatchInfo[] match_or,PrakriyA current,boolean setAll,boolean setValue)
			{
			boolean matched = false;
				{
				ArrayList<Integer> inds = contains_ind(current.attribs,expression);

				if (!inds.isEmpty())
					{
					setMatches(expression, inds, match_or, current,setAll,setValue);
					matched = true;
					} 
				}
			return matched;
			}
		
		/**
		 * For a phonetic string of length 5 and an attribute starting at 1 with length 2, setAll
		 * marks positions 1 and 2, and otherwise marks 0, 3 and 4.
		 */
		private void setMatches(String expression,ArrayList<Integer> inds,MatchInfo[] match_or,PrakriyA current,boolean setAll,boolean setValue)
			{
			int it;
			for (Integer ind : inds) 
				{
				int req_ind = current.attribs.get(ind).getStInd();
				int req_len = current.attribs.get(ind).getLength();

				if (setAll)
					{
					for (it = req_ind; it < req_ind + req_len; it++)
						{
						match_or[it].setMatched(setValue,expression);
						}
					}
				else
					{
					for (it = 0; it < req_ind; it++) 
						{
						match_or[it].setMatched(setValue,expression);
						}
					for (it = req_ind + req_len; it < current.phonetic.length(); it++)
						{
						match_or[it].setMatched(setValue,expression);
						}
					}
				}
			}


		/**
		 * Returns true when some positive alternative of an attribute or semantic condition term
		 * appears as one '|' alternative inside an attribute, while no attribute holds the whole
		 * term as a set. Alternatives containing "!" are never tried.
		 */
		boolean partial_match(PrakriyA current)
			{
			String chars = current.phonetic;
			int i, j;
			int len = chars.length();
			int numNode = getAttCond().length;
			for (int ii = 0; ii < numNode; ii++) 
				{
				if (getAttCond(ii).length() > 0)
					{
					String[] temp = getAttCond(ii).split("[+]");
					for (i = 0; i < temp.length; i++)
						{
						if (!contains_ind_full(current.attribs,temp[i]))
							{
							String[] temp1 = temp[i].split("[|]");
							boolean[] match_or = new boolean[len];
							for (j = 0; j < temp1.length; j++)
								{
								if (temp1[j].indexOf("!") == -1)
									{
									if (has_partial_match(current.attribs,temp1[j]))
										{
										return true;
										}
									}
								}
							}
						}
					}
				}
			int numNode2 = getSemCond().length;
			for (int ii = 0; ii < numNode2; ii++) 
				{
				if (getSemCond(ii).length() > 0)
					{
					boolean match = false;
					String[] temp = getSemCond(ii).split("[+]");
					for (i = 0; i < temp.length; i++)
						{
						if (!contains_ind_full(current.attribs,temp[i]))
							{
							String[] temp1 = temp[i].split("[|]");
							boolean[] match_or = new boolean[len];
							for (j = 0; j < temp1.length; j++)
								{
								if (temp1[j].indexOf("!") == -1)
									{
									if (has_partial_match(current.attribs,temp1[j]))
										{
										return true;
										}
									}
								}

							}
						}
					}
				}
			return false;
			}
		
		/**
		 * Only attributes whose data contains '|' are examined, and the removed flag is not
		 * consulted.
		 */
		boolean has_partial_match(AttList atts,String search)
			{
			for (AttStr att : atts)
				{
				if (att.getData().indexOf("|") != -1)
					{
					String[] temp1 = att.getData().split("[|]");
					for (int j = 0; j < temp1.length; j++)
						{
						if (temp1[j].equals(search))
							{
							return true;
							}
						}
					}
				}
			return false;
			}

		
		/**
		 * True when an attribute's data has the same length as the search and contains every '|'
		 * alternative of it: "b|a" satisfies "a|b". The removed flag is not consulted here.
		 */
		boolean contains_ind_full(AttList atts, String search) 
			{
			String[] temp2;
			Panini p = this.p;
			Panini.debug();
			String[] temp1 = search.split("[|]");
			for (AttStr att : atts) 
				{
				if (att.getData().length() == search.length())
					{
					boolean[] contains = new boolean[temp1.length];
					temp2 = att.getData().split("[|]");
					for (int j = 0; j < temp2.length; j++) 
						{
						for (int k = 0; k < temp1.length; k++) 
							{
							if (temp2[j].equals(temp1[k])) 
								{
								contains[k] = true;
								}
							}
						}
					boolean output = true;
					for (int k = 0; k < temp1.length; k++) 
						{
						if (!contains[k])
							output = false;
						}
					if (output)
						return true;
					}
				}
			return false;
			}
		
		/**
		 * Returns the indexes of live attributes whose data equals the search or has it as one '|'
		 * alternative: for the search "y", data "x|y" is included and data "!y" is skipped.
		 */
		ArrayList<Integer> contains_ind(AttList atts,String search)
			{
			Panini p = this.p;
			Panini.debug();
			ArrayList<Integer> inds = new ArrayList<Integer>();
			for (int i = 0; i < atts.size(); i++) 
				{
				AttStr att = atts.get(i);
				if (att.getRemoved())
					continue;
				if (att.getData().equals(search)) 
					{
					inds.add(i);
					} 
				else 
					{
					// Negations of the search term are not matches
					if (att.getData().equals("!" + search)) 
						continue;

					if (("!" + att.getData()).equals(search)) 
						continue;

					String[] aa = att.getData().split("[|]");

					for (String s : aa)
						{
						if (s.equals(search)) 
							{
							inds.add(i);
							break;
							}
						}
					}
				}
			return inds;
			}

	/**
	 * Returns the indexes of live attributes whose data differs from the search only by a leading
	 * "!", in either direction.
	 */
	ArrayList<Integer> contains_neg_ind(AttList atts,String search) 
		{
		Panini.debug();
		ArrayList<Integer> inds = new ArrayList<Integer>();
		for (int i = 0; i < atts.size(); i++) 
			{
			AttStr att = atts.get(i);
			if (att.getRemoved())
				continue;
			if (att.getData().equals("!" + search)) 
				{
				inds.add(i);
				} 
			else if (("!" + att.getData()).equals(search))
				{
				inds.add(i);
				}
			}
		return inds;
		}
	
		/**
		 * True when every row has at least one matched position; with zero rows it returns true.
		 * Every row is assumed to have the length of the first row.
		 */
		boolean is_some_match(MatchInfo[][] matching) 
			{
			boolean out = true;
			for (int i = 0; i < matching.length; i++) 
				{
				boolean outH = false;
				for (int j = 0; j < matching[0].length; j++) 
					{
					if (matching[i][j].getMatched()) 
						{
						outH = true;
						break;
						}
					}
				if (!outH)
					{
					out = false;
					break;
					}
				}
			return out;
			}
	
		/**
		 * True when the two strings are equal or differ only by one leading "!"; unlike
		 * contains_ind, '|' alternatives are not split.
		 */
		boolean has_been_used(String att1, String att2) 
			{
			if (att1.equals(att2)) 
				{
				return true;
				}

			if (att1.equals("!" + att2)) 
				{
				return true;
				}

			if (("!" + att1).equals(att2)) 
				{
				return true;
				}
			return false;
			}
	

		/**
		 * Returns the last character as a string; s must be non-empty.
		 */
		String anwyam(String s) 
			{
			return s.substring(s.length() - 1, s.length());
			}

		/**
		 * Upper- and lower-case forms of each listed vowel map to the same result; any other
		 * character gives "".
		 */
		String vqxXi(char c) 
			{
			String output = "";
			switch (c) 
				{
				case 'I':
				case 'E':
				case 'i':
				case 'e':
					output = "E";
					break;
				case 'U':
				case 'O':
				case 'u':
				case 'o':
					output = "O";
					break;
				case 'L':
					output = "Al";
					break;
				case 'A':
				case 'a':
					output = "A";
					break;
				case 'Q':
				case 'q':
					output = "Ar";
					break;
				default:
					break;
				}
			return output;
			}

		/**
		 * Same table shape as vqxXi but with lower-case results; unlisted characters give "".
		 */
		String guNa(char c)
			{
			String output = "";
			switch (c) 
				{
				case 'I':
				case 'E':
				case 'i':
				case 'e':
					output = "e";
					break;
				case 'O':
				case 'U':
				case 'o':
				case 'u':
					output = "o";
					break;
				case 'A':
				case 'a':
					output = "a";
					break;
				case 'L':
					output = "al";
					break;
				case 'Q':
				case 'q':
					output = "ar";
					break;
				default:
					break;
				}
			return output;
			}
		
		/**
		 * Splits the rule number on '-' into three arguments for showRule, so "3-1-4" gives
		 * showRule(3, 1, 4, "s7") when the counter is at 7. A null label uses "no rule" with zeros
		 * but still shows this rule's number as the link text.
		 */
		public String getLink(String label)
			{
			String[] field;
			
			// Deal with a null label
			if (label == null)
				{
				label = "no rule";
				field = new String[]{"0","0","0"};
				}
			else
				field = getRuleNumber().split("-");
			
			// Use a global counter
			Panini.spanNumber++;			
			// The shared counter is bumped first, so the anchor argument and the span id use the
			// same new number and are unique for each link.
			return String.format("<a href='javascript:showRule(%s, %s, %s, \"s%d\")'>%s</a> %s <span class='sutra' id='s%d'></span>",field[0],field[1],field[2],Panini.spanNumber,getRuleNumber(),label,Panini.spanNumber);
			}
	
		@Override
		public String toString()
			{
			StringBuilder sb = new StringBuilder();
			
			// A single node is prefixed with "*"; with several nodes, the one at the action index
			// is starred. The getters used here run their validation too.
			sb.append(String.format("rule: %s\n",getRuleNumber()));
			sb.append(String.format("cond_phone: %s\n",getPhoneCond()));
			if (getAttCond().length == 1)
				{
				sb.append(String.format("*cond_att: %s\n",getAttCond(0)));
				}
			else
				{
				sb.append("cond_att:\n");
				int n=0;
				for (String cond : getAttCond())
					{
					String flag = "";
					if (n == getIndAction())
						{
						flag= "*";
						}
					sb.append(String.format("\t%s%s\n",flag,cond));
					n++;
					}
				}
			sb.append(String.format("action: %s\n",getAction()));
			if (getHasSemCond())
				{
				if (getSemCond().length == 1)
					{
					sb.append(String.format("cond_sem: %s\n",getSemCond(0)));
					}
				else
					{
					sb.append("cond_sem:\n");
					for (String cond : getSemCond())
						{
						sb.append(String.format("\t%s\n",cond));
						}
					}
				}
			if (getHasCoCond())
				{
				if (getCoCond().length == 1)
					{
					sb.append(String.format("cond_co: %s\n",getCoCond(0)));
					}
				else
					{
					sb.append("cond_co:\n");
					for (String cond : getCoCond())
						{
						sb.append(String.format("\t%s\n",cond));
						}
					}
				}
			
			return sb.toString();
			}
	
	}
