/*
 * Represents one step of a rule-driven derivation: a phonetic string plus a list of attribute
 * spans over it, numbered from a static counter shared by all steps. The three apply methods take
 * a triggering rule and a per-character match array and group the matched characters into
 * segments. They then add attributes over those segments, delete the matched characters and
 * re-index the surviving attributes, reassign accent attributes over the vowels, or attach negated
 * and complementary conditions. Each returns a new step object; except after a deletion, that step
 * receives this step's own attribute list rather than a copy, so myclone is the way to keep an
 * earlier state. format and toString render a step, and format also marks its attributes as
 * displayed.
 */
package org.torneren.panini;

import java.util.ArrayList;

public class PrakriyA{
	
	Panini p;
	String phonetic = "";
	AttList attribs = new AttList();
	public int number;
	/**
	 * pnum is shared by every instance and counts the steps built with incrementNumber true;
	 * number takes its value at construction, so numbered steps run 1, 2, 3 in creation order.
	 */
	public static int pnum = 0;

	PrakriyA(Panini p, String d, AttList att){
		// Every step made through this constructor takes the next number from pnum.
		this(p, d, att, true);
	}

	PrakriyA(Panini p, String d, AttList att, boolean incrementNumber){
		this.p = p;
		this.phonetic = d;
		this.attribs = att;
		if (incrementNumber)
			PrakriyA.pnum++;
		// With incrementNumber false, number equals the current pnum, the same value as the most
		// recently numbered step.
		this.number = PrakriyA.pnum;
	}

	/**
	 * The copy keeps this step's number and does not advance pnum, and holds copies of the
	 * attributes, so that removing one leaves this step as it was. The loop sees every entry while
	 * setIterateAll is true; the flag is reset afterwards so later loops use the default
	 * iteration.
	 */
	PrakriyA myclone(){
		String phone_here = phonetic;
		AttList attribsCopy = new AttList();
		attribs.setIterateAll(true);
		for (AttStr att : attribs)
			attribsCopy.add(new AttStr(att));
		attribs.setIterateAll(false);
		PrakriyA pk = new PrakriyA(p, phone_here, attribsCopy, false);
		pk.number = this.number;
		return pk;
	}

	/**
	 * Applies a triggered rule at the positions flagged in match, which needs at least one entry
	 * per character of phonetic. With no flagged position or an empty action, the result is a
	 * newly numbered step holding the same string and list. sem_attach controls whether the rule's
	 * semantic conditions and the '+'-separated parts of new_cond are attached to the matched
	 * segments.
	 */
	PrakriyA apply(RulePawan triggered, MatchInfo[] match, boolean sem_attach, String new_cond){
			if (matchExists(match)){
				String action = triggered.getAction();
				String rule_number = triggered.getRuleNumber();
				String sem_cond = triggered.getSemCond(triggered.getIndAction());
				int attLen = attribs.size();
				if (action.length() > 0){
					int len = phonetic.length();
					int[] inds = new int[len];
					int[] lens = new int[len];
					int counter = 0;
					boolean last = false;
					// Groups matched positions into segments stored in inds and lens. A matched
					// run extends the current segment only while some attribute starting at the
					// segment's start is longer than the segment so far; otherwise each matched
					// character starts its own segment. Example: with positions 2 and 3 matched
					// and an attribute at start 2 of length 2, the result is one segment (2,2);
					// without that attribute it is (2,1) and (3,1).
					for (int count = 0; count < len; count++){
						if (match[count].getMatched()){
							if (last){
								boolean isCond = false;
								for (AttStr att : attribs){
									if (att.getStInd() == inds[counter] && att.getLength() > lens[counter])
										isCond = true;
								}
								if (isCond)
									lens[counter] = lens[counter] + 1;
								else {
									counter++;
									inds[counter] = count;
									lens[counter] = 1;
								}
							} else {
								inds[counter] = count;
								lens[counter] = 1;
								last = true;
							}
						} else {
							if (last){
								counter++;
								last = false;
							}
						}
					}
					// counter ends as the number of segments; a run still open at the end of the
					// string is closed here.
					if (last)
						counter++;
					// pratizeDa changes neither the string nor any span; it only attaches
					// conditions, and it returns before the shared attaching block below, so they
					// are added once.
					if (action.equals("pratizeDa")){
						if (sem_attach){
							if (sem_cond.length() > 0){
								String[] temp = sem_cond.split("[+]");
								for (int ii = 0; ii < temp.length; ii++){
									boolean been_used = false;
									// A key=value condition counts as used in one of two ways. If
									// searchExhCases reports the key as existing, any attribute
									// starting with "key=" blocks it, whatever its value.
									// Otherwise only an attribute equal to the condition, or to
									// its negation, blocks it.
									if (temp[ii].indexOf("=") != -1){
										String case_here = temp[ii].substring(0, temp[ii].indexOf("="));
										String out = p.searchExhCases(case_here, "exists");
										if (out.length() > 0){
											for (AttStr att : attribs)
												if (att.getData().indexOf(case_here + "=") == 0)
													been_used = true;
										} else {
											for (AttStr att : attribs)
												if (has_been_used(att.getData(), temp[ii]))
													been_used = true;
										}
									} else 
										for (AttStr att : attribs)
											if (has_been_used(att.getData(), temp[ii]))
												been_used = true;
									// An unused condition is attached once per segment; the
									// new_cond parts below get no used-check and are attached for
									// every segment.
									if (! been_used){
										for (int i = 0; i < counter; i++)
											attribs.add(new AttStr(inds[i], lens[i], temp[ii], triggered, "sem_attached"));
									}
								}
							}
							if (new_cond.length() > 0){
								String[] temp = new_cond.split("[+]");
								for (int ii = 0; ii < temp.length; ii++)
									for (int i = 0; i < counter; i++)
										attribs.add(new AttStr(inds[i], lens[i], temp[ii], triggered, "new_cond.length() > 0"));
							}
						}
						return new PrakriyA(p, phonetic, attribs);
					} else if (action.equals("lopa")){
						// One entry per attribute whose span equals a deleted segment exactly and
						// whose data begins with one of the prefixes below, so at most one per
						// attribute and segment.
						String[] new_atts = new String[attLen*counter];
						int newC = 0;
						// to_delete is the text of the segment being removed and becomes the value
						// of the derived attribute; e.g. "saYjYA=k" over a deleted "x" yields
						// "k=x".
						for (int i = 0; i < counter; i++){
							String to_delete = phonetic.substring(inds[i], inds[i] + lens[i]);
							for (AttStr att : attribs){
								if (att.getStInd() == inds[i] && att.getLength() == lens[i]){
									String cor_att = att.getData();
									if (cor_att.indexOf("saYjYA") == 0){
										new_atts[newC] = cor_att.substring(cor_att.indexOf("=") + 1) + "=" + to_delete;
										newC++;
									} else if (cor_att.indexOf("uccAraRArTa") == 0){
										new_atts[newC] = "uccAraRArTa" + "=" + to_delete;
										newC++;
									} else if (cor_att.indexOf("svara=svarita") == 0){
										new_atts[newC] = "it=svarita";
										newC++;
									} else if (cor_att.indexOf("svara=udAtta") == 0){
										new_atts[newC] = "it=udAtta";
										newC++;
									} else if (cor_att.indexOf("svara=anudAtta") == 0){
										new_atts[newC] = "it=anudAtta";
										newC++;
									}
								}
							}
						}
						// Re-indexes surviving attributes onto the shortened string. Example: for
						// "abcd" with only "b" matched, span (0,3) keeps start 0 and becomes
						// length 2, and span (2,2) moves to start 1: its first unmatched index 2
						// minus one deleted character before it.
						AttList mod_attribs = new AttList();
						for (AttStr att : attribs){
							int new_start = find_first(match, att.getStInd(), att.getStInd() + att.getLength());
							int prev = find_true(match, 0, new_start);
							int betw = find_true(match, att.getStInd(), att.getStInd() + att.getLength());
							// An attribute whose whole span was deleted is dropped; type=upadeSa
							// survives only under the rule number "trivial".
							if (betw < att.getLength()){
								if (new_start < 0)
									System.out.println("Error here...89");
								if (! att.getData().equals("type=upadeSa"))
									mod_attribs.add(new AttStr(new_start - prev, att.getLength() - betw, att.getData(), triggered, "type=upadeSa"));
								else {
									if (rule_number.equals("trivial"))
										mod_attribs.add(new AttStr(new_start - prev, att.getLength() - betw, att.getData(), triggered, "rule_number=trivial"));
								}
							}
						}
						// The new string keeps the unmatched characters in their order.
						String mod_phonetic = "";
						for (int it = 0; it < len; it++)
							if (! match[it].getMatched())
								mod_phonetic = mod_phonetic + phonetic.charAt(it);
						int new_len = mod_phonetic.length();
						// Attributes derived from deleted segments are laid over the whole
						// shortened string, from 0 to its new length.
						for (int it = 0; it < newC; it++)
							mod_attribs.add(new AttStr(0, new_len, new_atts[it], triggered, "new attribs"));
						return (new PrakriyA(p, mod_phonetic, mod_attribs));
					} else if (action.equals("AdyudAtta") || action.equals("antyudAtta") || action.equals("anudAtta")){
						// Accent actions first mark every live svara attribute as removed, then
						// assign fresh accents one vowel at a time over the unchanged string.
						boolean[] to_remove = new boolean[attLen];
						String upadeSasvara = "";
						for (int n = 0; n < attLen; n++){
							AttStr att = attribs.get(n);
							// Every "svara=" entry not yet removed is marked for removal;
							// upadeSasvara keeps the value of the last one seen and is reattached
							// only for antyudAtta.
							if (! att.getRemoved() && att.getData().indexOf("svara=") == 0){
								to_remove[n] = true;
								upadeSasvara = att.getData().substring(att.getData().indexOf("=") + 1);
							}
						}
						for (int it = attLen - 1; it >= 0; it--)
							if (to_remove[it])
								attribs.get(it).remove("removing svara per", triggered);
						// Vowel positions come from the characters listed in vowels. A string with
						// none gets no new accent, while its old svara attributes stay marked as
						// removed.
						int numV = 0;
						int[] vInd = new int[len];
						String vowels = "aAiIuUfFxXeEoO";
						for (int it = 0; it < len; it++){
							if (vowels.indexOf(phonetic.charAt(it)) != -1){
								vInd[numV] = it;
								numV++;
							}
						}
						// Example: with vowels at 1 and 3, AdyudAtta puts udAtta at 1 and anudAtta
						// at 3. antyudAtta does the reverse and adds upadeSasvara over the whole
						// string when a svara attribute was removed. anudAtta marks both vowels
						// anudAtta.
						if (numV > 0){
							if (action.equals("anudAtta")){
								for (int it = 0; it < numV; it++)
									attribs.add(new AttStr(vInd[it], 1, "svara=anudAtta", triggered, "anudAtta"));
							} else if (action.equals("AdyudAtta")){
								attribs.add(new AttStr(vInd[0], 1, "svara=udAtta", triggered, "AdyudAtta"));
								if (numV > 1)
									for (int it = 1; it < numV; it++)
										attribs.add(new AttStr(vInd[it], 1, "svara=anudAtta", triggered, "AdyudAtta, numV>1"));
							} else {
								attribs.add(new AttStr(vInd[numV - 1], 1, "svara=udAtta", triggered, "antyudAtta"));
								if (numV > 1)
									for (int it = 0; it < numV - 1; it++)
										attribs.add(new AttStr(vInd[it], 1, "svara=anudAtta", triggered, "antyudAtta, numV>1"));
								if (upadeSasvara.length() > 0)
									attribs.add(new AttStr(0, len, "upadeSasvara=" + upadeSasvara, triggered, "antyudAtta, upadeSasvara.length()>0"));
							}
						}
					} else {
						// Any other action string is itself attached as an attribute over each
						// segment.
						for (int i = 0; i < counter; i++)
							attribs.add(new AttStr(inds[i], lens[i], action, triggered, triggered.getAction()));
					}
					
					// Reached after the accent and plain-action branches, which do not return
					// early, so conditions are attached after the action, with the same used-check
					// as the pratizeDa branch.
					if (sem_attach){
						if (sem_cond.length() > 0){
							String[] temp = sem_cond.split("[+]");
							for (int ii = 0; ii < temp.length; ii++){
								boolean been_used = false;
								if (temp[ii].indexOf("=") != -1){
									String case_here = temp[ii].substring(0, temp[ii].indexOf("="));
									String out = p.searchExhCases(case_here, "exists");
									if (out.length() > 0){
										for (AttStr att : attribs)
											if (att.getData().indexOf(case_here + "=") == 0)
												been_used = true;
									} else {
										for (AttStr att : attribs)
											if (has_been_used(att.getData(), temp[ii]))
												been_used = true;
									}
								} else {
									for (AttStr att : attribs)
										if (has_been_used(att.getData(), temp[ii]))
											been_used = true;
								}
								if (! been_used){
									for (int i = 0; i < counter; i++)
										attribs.add(new AttStr(inds[i], lens[i], temp[ii], triggered, "sem_attach"));
								}
							}
						}
						if (new_cond.length() > 0){
							String[] temp = new_cond.split("[+]");
							for (int ii = 0; ii < temp.length; ii++)
								for (int i = 0; i < counter; i++)
									attribs.add(new AttStr(inds[i], lens[i], temp[ii], triggered, "sem_attach, new_cond.length()>0"));
						}
					}
				}
			}
			// Also reached with no flagged position or an empty action; a new number is still
			// taken from pnum.
			return (new PrakriyA(p, phonetic, attribs));
	}

	/**
	 * Splits a disjunctive attribute, one whose data holds '|'-separated alternatives, before the
	 * rule acts. It keeps the alternatives named by the partial rule's condition, or the remaining
	 * ones when pos is false. Depending on to_app, it then applies the action much as apply does
	 * or attaches complementary conditions. The split is driven by partial's attribute condition,
	 * but the action and semantic conditions come from triggered.
	 */
	PrakriyA apply_partial(RulePawan triggered, MatchInfo[] match, RulePawan partial, boolean pos, int to_app, boolean sem_attach, String new_cond, String com_cond){
		if (matchExists(match)){
			String action = triggered.getAction();
			String rule_number = triggered.getRuleNumber();
			String sem_cond = triggered.getSemCond(triggered.getIndAction());
			String att_cond = partial.getAttCond(triggered.getIndAction());
			int attLen = attribs.size();
			//pos = true:  accept attributes listed here
			//to_app:
			//1: only the partial attribute is split, the action is not applied
			//0: the action is applied
			//otherwise: the complementary semantic conditions are attached
			int partInd = -1;
			String[] match_p = new String[2];
			// The split target is searched in partial's attribute conditions first, and in
			// triggered's semantic conditions only if none qualifies. The first '+' part that is
			// not already present as a whole attribute, and has a non-negated alternative
			// occurring in a live disjunctive attribute, wins.
			if (att_cond.length() > 0){
				String[] temp = att_cond.split("[+]");
				attPart:
				for (int i = 0; i < temp.length; i++){
					if (! contains_ind_full(attribs, temp[i])){
						String[] temp1 = temp[i].split("[|]");
						for (int j = 0; j < temp1.length; j++){
							if (temp1[j].indexOf("!") == -1){
								partInd = get_partInd(attribs, temp1[j]);
								if (partInd != -1){
									match_p = get_partMatch(attribs.get(partInd).getData(), temp[i]);
									break attPart;
								}
							}
						}
					}
				}
			}
			if (partInd == -1){
				String[] temp = sem_cond.split("[+]");
				semPart:
				for (int i = 0; i < temp.length; i++){
					if (! contains_ind_full(attribs, temp[i])){
						String[] temp1 = temp[i].split("[|]");
						for (int j = 0; j < temp1.length; j++){
							if (temp1[j].indexOf("!") == -1){
								partInd = get_partInd(attribs, temp1[j]);//see get_partInd
								if (partInd != -1){
									match_p = get_partMatch(attribs.get(partInd).getData(), temp[i]);
									break semPart;
								}
							}
						}
					}
				}
			}
			att_cond = triggered.getAttCond(triggered.getIndAction()); //get attCond for applied action
			// The split attribute is marked removed and a copy carrying the chosen half of its
			// alternatives is appended. match_p[0] holds the alternatives the condition names and
			// match_p[1] the rest; partInd still reaches the removed entry because get counts
			// removed attributes.
			if (partInd != -1){
				attribs.get(partInd).remove("apply_partial, resumed again", triggered);
				if (pos)
										//see get_partMatch
					attribs.add(new AttStr(attribs.get(partInd), match_p[0], triggered, "apply_partial, pos=true"));
				else
					attribs.add(new AttStr(attribs.get(partInd), match_p[1], triggered, "apply_partial, pos=false"));
			}
			if (to_app == 1)
				return (new PrakriyA(p, phonetic, attribs));
			
			if (action.length() > 0){
				
				//determine subparts of the phonetic rep each att is associated with
				int len = phonetic.length();
				int[] inds = new int[len];
				int[] lens = new int[len];
				int counter = 0;
				boolean last = false;
				// Same segment grouping as in apply.
				for (int count = 0; count < len; count++){
					if (match[count].getMatched()){
						if (last){
							boolean isCond = false;
							for (AttStr att : attribs){
								if (att.getStInd() == inds[counter] && att.getLength() > lens[counter])
									isCond = true;
							}
							if (isCond)
								lens[counter] = lens[counter] + 1;
							else {
								counter++;
								inds[counter] = count;
								lens[counter] = 1;
							}
						} else {
							inds[counter] = count;
							lens[counter] = 1;
							last = true;
						}
					} else {
						if (last){
							counter++;
							last = false;
						}
					}
				}
				if (last)
					counter++;
				
				// In this branch new_cond is not used; only the rule's semantic conditions are
				// attached, and only when sem_attach is set.
				if (to_app == 0){
					if (action.equals("pratizeDa")){
						if (sem_attach){
							if (sem_cond.length() > 0){
								String[] temp = sem_cond.split("[+]");
								for (int ii = 0; ii < temp.length; ii++){
									boolean been_used = false;
									if (temp[ii].indexOf("=") != -1){
										String case_here = temp[ii].substring(0, temp[ii].indexOf("="));
										String out = p.searchExhCases(case_here, "exists");
										if (out.length() > 0){
											for (AttStr att : attribs)
												if (att.getData().indexOf(case_here + "=") == 0)
													been_used = true;
										} else {
											for (AttStr att : attribs)
												if (has_been_used(att.getData(), temp[ii]))
													been_used = true;
										}
									} else
										for (AttStr att : attribs)
											if (has_been_used(att.getData(), temp[ii]))
												been_used = true;
									if (! been_used){
										for (int i = 0; i < counter; i++){
											attribs.add(new AttStr(inds[i], lens[i], temp[ii], triggered, "apply_partial, action:pratizeDa"));
										}
									}
								}
							}
						}
						return (new PrakriyA(p, phonetic, attribs));
					} else if (action.equals("lopa")){
						String[] new_atts = new String[attLen*counter];
						int newC = 0;
						for (int i = 0; i < counter; i++){
							String to_delete = phonetic.substring(inds[i], inds[i] + lens[i]);
							for (AttStr att : attribs){
								if (att.getStInd() == inds[i] && att.getLength() == lens[i]){
									String cor_att = att.getData();
									if (cor_att.indexOf("saYjYA") == 0){
										new_atts[newC] = cor_att.substring(cor_att.indexOf("=") + 1) + "=" + to_delete;
										newC++;
									} else if (cor_att.indexOf("uccAraRArTa") == 0){
										new_atts[newC] = "uccAraRArTa" + "=" + to_delete;
										newC++;
									} else if (cor_att.indexOf("svara=svarita") == 0){
										new_atts[newC] = "it=svarita";
										newC++;
									} else if (cor_att.indexOf("svara=udAtta") == 0){
										new_atts[newC] = "it=udAtta";
										newC++;
									} else if (cor_att.indexOf("svara=anudAtta") == 0){
										new_atts[newC] = "it=anudAtta";
										newC++;
									}
								}
							}
						}
						// Same re-indexing and upadeSa rule as apply's lopa branch.
						AttList mod_attribs = new AttList();
						for (AttStr att : attribs){
							int new_start = find_first(match, att.getStInd(), att.getStInd() + att.getLength());
							int prev = find_true(match, 0, new_start);
							int betw = find_true(match, att.getStInd(), att.getStInd() + att.getLength());
							if (betw < att.getLength()){
								if (new_start < 0)
									System.out.println("Error here...89");
								if (! att.getData().equals("type=upadeSa"))
									mod_attribs.add(new AttStr(new_start - prev, att.getLength() - betw, att.getData(), triggered, "apply_partial, action=lopa, type=upadeSa"));
								else{
									if (rule_number.equals("trivial")) {
										mod_attribs.add(new AttStr(new_start - prev, att.getLength() - betw, att.getData(), triggered, "apply_partial, action=lopa, rule_number=trivial"));
									}
								}
							}
						}
						String mod_phonetic = "";
						for (int it = 0; it < len; it++)
							if (! match[it].getMatched())
								mod_phonetic = mod_phonetic + phonetic.charAt(it);
						int new_len = mod_phonetic.length();
						for (int it = 0; it < newC; it++)
							mod_attribs.add(new AttStr(0, new_len, new_atts[it], triggered, "apply_partial, action=lopa, newC>0"));
						return (new PrakriyA(p, mod_phonetic, mod_attribs));
					} else if (action.equals("AdyudAtta") || action.equals("antyudAtta") || action.equals("anudAtta")){
						boolean[] to_remove = new boolean[attLen];
						String upadeSasvara = "";
						for (int n = 0; n < attLen; n++){
							AttStr att = attribs.get(n);
							if (! att.getRemoved() && att.getData().indexOf("svara=") == 0){
								to_remove[n] = true;
								upadeSasvara = att.getData().substring(att.getData().indexOf("=") + 1);
							}
						}
						for (int it = attLen - 1; it >= 0; it--)
							if (to_remove[it])
								attribs.get(it).remove("xxx", triggered);
						int numV = 0;
						int[] vInd = new int[len];
						String vowels = "aAiIuUfFxXeEoO";
						for (int it = 0; it < len; it++){
							if (vowels.indexOf(phonetic.charAt(it)) != -1){
								vInd[numV] = it;
								numV++;
							}
						}
						if (numV > 0){
							if (action.equals("anudAtta")){
								for (int it = 0; it < numV; it++)
									attribs.add(new AttStr(vInd[it], 1, "svara=anudAtta", triggered, "apply_partial, action=anudAtta"));
							} else if (action.equals("AdyudAtta")){
								attribs.add(new AttStr(vInd[0], 1, "svara=udAtta", triggered, "apply_partial, action=AdyudAtta"));
								if (numV > 1)
									for (int it = 1; it < numV; it++)
										attribs.add(new AttStr(vInd[it], 1, "svara=anudAtta", triggered, "apply_partial, action=AdyudAtta, numV>1"));
							} else {
								// Only antyudAtta reaches this branch, since the enclosing test
								// admits exactly three actions.
								attribs.add(new AttStr(vInd[numV - 1], 1, "svara=udAtta", triggered, "apply_partial, action=" + action));
								if (numV > 1)
									for (int it = 0; it < numV - 1; it++)
										attribs.add(new AttStr(vInd[it], 1, "svara=anudAtta", triggered, "apply_partial, action=" + action));
								if (upadeSasvara.length() > 0)
									attribs.add(new AttStr(0, len, "upadeSasvara=" + upadeSasvara, triggered, "apply_partial, action=" + action + ", upadeSasvara"));
							}
						}
					} else {
						for (int i = 0; i < counter; i++)
							attribs.add(new AttStr(inds[i], lens[i], action, triggered, "apply_partial, action=" + action + " (non-literal)"));
					}
					if (sem_attach){
						if (sem_cond.length() > 0){
							String[] temp = sem_cond.split("[+]");
							for (int ii = 0; ii < temp.length; ii++){
								boolean been_used = false;
								if (temp[ii].indexOf("=") != -1){
									String case_here = temp[ii].substring(0, temp[ii].indexOf("="));
									String out = p.searchExhCases(case_here, "exists");
									if (out.length() > 0){
										for (AttStr att : attribs)
											if (att.getData().indexOf(case_here + "=") == 0)
												been_used = true;
									} else {
										for (AttStr att : attribs)
											if (has_been_used(att.getData(), temp[ii]))
												been_used = true;
									}
								} else
									for (AttStr att : attribs)
										if (has_been_used(att.getData(), temp[ii]))
											been_used = true;
								if (! been_used){
									for (int i = 0; i < counter; i++)
										attribs.add(new AttStr(inds[i], lens[i], temp[ii], triggered, "apply_partial, sem_cond"));
								}
							}
						}
					}
				} else {
					// Any to_app other than 0 and 1, with a non-empty action, attaches the
					// complement of each unused semantic condition over every segment. A negated
					// condition loses its '!'. Otherwise use_compl's result is attached, or the
					// condition prefixed with '!' when use_compl returns an empty string. Example:
					// for "x=a", a use_compl result of "x=b|x=c" is attached as is, and an empty
					// result attaches "!x=a".
					System.out.println("Reached here....to_app = 2");
					if (sem_cond.length() > 0){
						String[] temp = sem_cond.split("[+]");
						for (int ii = 0; ii < temp.length; ii++){
							boolean been_used = false;
							if (temp[ii].indexOf("=") != -1){
								String case_here = temp[ii].substring(0, temp[ii].indexOf("="));
								String out = p.searchExhCases(case_here, "exists");
								if (out.length() > 0){
									for (AttStr att : attribs)
										if (att.getData().indexOf(case_here + "=") == 0)
											been_used = true;
								} else {
									for (AttStr att : attribs){
										if (has_been_used(att.getData(), temp[ii]))
											been_used = true;
									}
								}
							} else
								for (AttStr att : attribs){
									if (has_been_used(att.getData(), temp[ii]))
										been_used = true;
								}
							if (! been_used){
								//without a differing new condition add the complement, otherwise only the common condition
								if (! (new_cond.length() != 0 && ! new_cond.equals(temp[ii]))){
									for (int i = 0; i < counter; i++)
										if (temp[ii].charAt(0) != '!'){
											String compl = use_compl(temp[ii]);
											if (compl.length() == 0)
												attribs.add(new AttStr(inds[i], lens[i], "!" + temp[ii], triggered, "apply_partial, compl1.length()==0"));
											else{
												attribs.add(new AttStr(inds[i], lens[i], compl, triggered, "apply_partial, compl1.length() != 0"));
											}
										}else{
											attribs.add(new AttStr(inds[i], lens[i], temp[ii].substring(1), triggered, "apply_partial, !"));
										}
								} else {
									// With a new condition that differs from this part, only a
									// com_cond equal to the part is attached, unchanged.
									if (com_cond.length() > 0){
										if (com_cond.equals(temp[ii])){
											for (int i = 0; i < counter; i++)
												attribs.add(new AttStr(inds[i], lens[i], temp[ii], triggered, "apply_partial, com_cond.length()>0"));
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return (new PrakriyA(p, phonetic, attribs));
	}
	
	/**
	 * Attaches negations of the rule's semantic conditions to the matched segments instead of
	 * performing the action, which only has to be non-empty. sem_only limits negation to the
	 * condition equal to it, and an empty sem_only means all of them. pos_sem names one condition
	 * that is also attached unnegated. Negation follows the same rules as apply_partial's
	 * complement branch.
	 */
	PrakriyA apply_neg(RulePawan triggered, MatchInfo[] match, String sem_only, String pos_sem){
		if (matchExists(match)){
			String action = triggered.getAction();
			String rule_number = triggered.getRuleNumber();
			String sem_cond = triggered.getSemCond(triggered.getIndAction());
			int attLen = attribs.size();
			if (action.length() > 0){
				int len = phonetic.length();
				int[] inds = new int[len];
				int[] lens = new int[len];
				int counter = 0;
				boolean last = false;
				for (int count = 0; count < len; count++){
					if (match[count].getMatched()){
						if (last){
							boolean isCond = false;
							for (AttStr att : attribs){
								if (att.getStInd() == inds[counter] && att.getLength() > lens[counter])
									isCond = true;
							}
							if (isCond)
								lens[counter] = lens[counter] + 1;
							else {
								counter++;
								inds[counter] = count;
								lens[counter] = 1;
							}
						} else {
							inds[counter] = count;
							lens[counter] = 1;
							last = true;
						}
					} else {
						if (last){
							counter++;
							last = false;
						}
					}
				}
				if (last)
					counter++;
				// Same used-check as in apply: an exhaustive key blocks by key alone, and any
				// other condition is blocked by itself or its negation.
				if (sem_cond.length() > 0){
					String[] temp = sem_cond.split("[+]");
					for (int ii = 0; ii < temp.length; ii++){
						boolean been_used = false;
						if (temp[ii].indexOf("=") != -1){
							String case_here = temp[ii].substring(0, temp[ii].indexOf("="));
							String out = p.searchExhCases(case_here, "exists");
							if (out.length() > 0){
								for (AttStr att : attribs)
									if (att.getData().indexOf(case_here + "=") == 0)
										been_used = true;
							} else 
								for (AttStr att : attribs)
									if (has_been_used(att.getData(), temp[ii]))
										been_used = true;
						} else 
							for (AttStr att : attribs)
								if (has_been_used(att.getData(), temp[ii]))
									been_used = true;
						if (! been_used){
							// Negation and the positive pos_sem attachment are independent, so a
							// condition equal to both sem_only and pos_sem gets both forms.
							if (sem_only.length() == 0 || sem_only.equals(temp[ii]))
								for (int i = 0; i < counter; i++){
									if (temp[ii].charAt(0) != '!'){
										String compl = use_compl(temp[ii]);
										if(compl.length() == 0)
											attribs.add(new AttStr(inds[i], lens[i], "!" + temp[ii], triggered, String.format("added negated semantic condition !%s", temp[ii])));
										else
											attribs.add(new AttStr(inds[i], lens[i], compl, triggered, String.format("added non-negated semantic condition %s", compl)));
									}else{
										attribs.add(new AttStr(inds[i], lens[i], temp[ii].substring(1), triggered, String.format("added negated semantic condition %s (removed !)", temp[ii])));
									}
								}
							if (pos_sem.length() > 0){
								if (pos_sem.equals(temp[ii])){
									for (int i = 0; i < counter; i++){
										attribs.add(new AttStr(inds[i], lens[i], temp[ii], triggered, "apply_neg, pos_sem.length() > 0"));
									}
								}
							}
						}
					}
				}
			}
		}
		return (new PrakriyA(p, phonetic, attribs));
	}

	/**
	 * Only attributes not removed and holding a '|' count, and an alternative must equal search
	 * exactly. The result is an index for attribs.get, which counts removed attributes too.
	 */
	int get_partInd(AttList attribs, String search){
		for (int i = 0; i < attribs.size(); i++){
			AttStr att = attribs.get(i);
			if (! att.getRemoved() && att.getData().indexOf("|") != -1){
				String[] temp1 = att.getData().split("[|]");
				for (int j = 0; j < temp1.length; j++)
					if (temp1[j].equals(search))
						return i;
			}
		}
		return -1;
	}

	/**
	 * Splits the alternatives of att into those also listed in search and the rest, keeping att's
	 * order. For example, att "x=a|x=b|x=c" with search "x=c|x=a" gives {"x=a|x=c", "x=b"}. Either
	 * half is empty when no alternative falls into it.
	 */
	String[] get_partMatch(String att, String search){
		String[] tmp1 = att.trim().split("[|]");
		boolean[] isPres = new boolean[tmp1.length];
		String[] tmp2 = search.trim().split("[|]");
		for (int i = 0; i < tmp2.length; i++)
			for (int j = 0; j < tmp1.length; j++)
				if (tmp1[j].equals(tmp2[i]))
					isPres[j] = true;
		String out1 = "";
		String out2 = "";
		for (int j = 0; j < tmp1.length; j++){
			if (isPres[j])
				out1 = out1 + "|" + tmp1[j];
			else
				out2 = out2 + "|" + tmp1[j];
		}
		// substring(1) drops the leading '|' that the first append added.
		if (out1.length() > 0)
			out1 = out1.substring(1);
		if (out2.length() > 0)
			out2 = out2.substring(1);
		String[] out = {out1, out2};
		return out;
	}

	/**
	 * True when the two conditions are equal or one is the other prefixed by a single '!', e.g.
	 * "x=a" and "!x=a"; "!!x" and "x" do not match.
	 */
	boolean has_been_used(String att1, String att2){
		if (att1.equals(att2))
			return true;
		if (att1.equals("!" + att2))
			return true;
		if (("!" + att1).equals(att2))
			return true;
		return false;
	}

	/**
	 * Compares whole attribute data exactly, over the list's default iteration.
	 */
	boolean contains_ind_full(AttList attribs, String search){
		for (AttStr att : attribs)
			if (att.getData().equals(search))
				return true;
		return false;
	}

	/**
	 * Returns, as strings, the indexes of atts entries that equal search or have search as one '|'
	 * alternative; each index appears at most once, in ascending order.
	 */
	ArrayList<String> contains_ind(String[] atts, String search){
		ArrayList<String> inds = new ArrayList<String>();
		for (int i = 0; i < atts.length; i++){
			//part of an Att
			if (atts[i].equals(search))
				inds.add(i + "");
			else{
				String[] temp1 = atts[i].split("[|]");
				for (int j = 0; j < temp1.length; j++){
					if (temp1[j].equals(search)){
						inds.add(i + "");
						break;
					}
				}
			}
		}
		return inds;
	}
	
	/**
	 * Reports whether a live attribute already carries the key that the rule's action would set.
	 * The action up to '=', or the whole action if it has no '=', is compared with each
	 * attribute's data and with that attribute's own key before '='. Example: action "x=b" matches
	 * an attribute "x=a". An action starting with saYjYA, an empty action or a match with no
	 * flagged position gives false.
	 */
	boolean similarRuleApplies(RulePawan triggered, MatchInfo[] match){
		Panini.debug();
		if (triggered.getAction().indexOf("saYjYA") == 0)
			return false;
		if (matchExists(match)){
			if (triggered.getAction().length() > 0){	
				boolean out = false;
				String search = triggered.getAction();
				if (triggered.getAction().indexOf("=") != -1)
					search = triggered.getAction().substring(0, triggered.getAction().indexOf("="));
				for (int i = 0; i < attribs.size(); i++){
					AttStr att = this.attribs.get(i);
					if (att.getRemoved())
						continue;
					if (att.getData().equals(search)){
						out = true;
					} else if (att.getData().indexOf("=") != -1){
						String m_search = att.getData().substring(0, att.getData().indexOf("="));
						if (m_search.equals(search))
							out = true;
					}
					if (out)
						return true;
				}
			}	
		}
		return false;
	}
	
	/**
	 * Returns the first unmatched index in [start, end), or 0 when every position there is matched
	 * or the range is empty; lopa uses the value only when part of the span survives.
	 */
	int find_first(MatchInfo[] matching, int start, int end){
		int out = 0;
		for (int i = start; i < end; i++){
			if (! matching[i].getMatched()){
				out = i;
				break;
			}
		}
		return out;
	}

	/**
	 * Counts matched positions in [start, end); with start 0 it gives how many characters are
	 * deleted before a position.
	 */
	int find_true(MatchInfo[] matching, int start, int end){
		int out = 0;
		if (start == end)
			return 0;
		for (int i = start; i < end; i++)
			if (matching[i].getMatched())
				out = out + 1;
		return out;
	}

	/**
	 * Checks the whole array, unlike the segment loops, which read only the first
	 * phonetic.length() entries.
	 */
	boolean matchExists(MatchInfo[] matching){
		for (int i = 0; i < matching.length; i++)
			if (matching[i].getMatched())
				return true;
		return false;
	}

	/**
	 * Builds the complement of one disjunctive condition whose alternatives all share a key. For
	 * "x=a|x=b" it passes key x and values "a b" to find_compl. If that returns space-separated
	 * values such as "c d", the result is "x=c|x=d". It returns an empty string for a '+'
	 * conjunction, an alternative without '=', mixed keys, or an empty result from find_compl.
	 */
	String use_compl(String ex){
		String[] tmp = ex.split("[+]");
		if (tmp.length > 1)
			return "";
		String[] tmp1 = ex.split("[|]");
		String[] cases = new String[tmp1.length];
		String used = "";
		System.out.println("ex is " + ex);
		if (ex.indexOf("=") != -1){
			for (int i = 0; i < tmp1.length; i++){
				if (tmp1[i].indexOf("=") == -1)
					return "";
				cases[i] = tmp1[i].substring(0, tmp1[i].indexOf("="));
				used += " " + tmp1[i].substring(tmp1[i].indexOf("=") + 1);
			}
			boolean same = true;
			if (tmp1.length > 1)
				for (int i = 1; i < tmp1.length; i++)
					if (!cases[i].equals(cases[0]))
						same = false;
			if (same){
				String comp = p.find_compl(cases[0], used.trim());
				if (comp.length() > 0){
					return cases[0] + "=" + comp.replace(" ", "|" + cases[0] + "=");
				} else
					return "";
			} else{
				return "";
			}
		}
		return "";
	}
	
	/**
	 * Renders the step as HTML: the number and string in a paragraph, then one line per attribute
	 * with setIterateAll(true) during the loop. An attribute is red the first time it is formatted
	 * and black afterwards, because formatting sets its displayed flag, so a second call on the
	 * same step shows no red.
	 */
	public String format(){
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("<p><b>%d</b>. %s</p>\n", this.number, this.phonetic));
		String klass;
		this.attribs.setIterateAll(true);
		for (AttStr att : this.attribs){
			if (!att.getDisplayed()){
				klass = "red";
				att.setDisplayed(true);
			} else {
				klass = "black";
			}
			sb.append(att.format(klass));
			sb.append("<br/>\n");
		}
		this.attribs.setIterateAll(false);
		return sb.toString();
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("\n%s\n", this.phonetic));
		for (AttStr att : this.attribs){
			sb.append(att.toString());
			sb.append("\n");
		}
		return sb.toString();
	}
}
