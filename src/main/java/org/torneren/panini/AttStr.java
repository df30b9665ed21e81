/*
 * Holds one attribute: a text value placed over a span of phones by start index and length, with
 * the rule that added it, a status note and the rule that removed it, if any. An attribute counts
 * as removed exactly when a delete rule is set. format renders it as an HTML span with a link that
 * calls showRule, taking each span's id from the shared Panini.spanNumber counter.
 */
package org.torneren.panini;

public class AttStr
	{
	private int stInd = -2;
	private int length =1;
	private String data="";
	private RulePawan rule;
	private String status;
	private boolean displayed = false;
	/**
	 * Debug counter value taken at creation by the two building constructors, shown after the @ in
	 * format.
	 */
	int timestamp = 0;
	private RulePawan deleteRule;
	
	AttStr(int st, int len, String text, RulePawan r, String s)
		{
		Panini.debug();
		stInd = st;
		length = len;
		data = text;
		rule=r;
		status=s;
		
		timestamp = Panini.getDebugCount();
		}
	
	/**
	 * Takes position and length from att but uses a new text, rule and status; att itself is not
	 * changed.
	 */
	AttStr(AttStr att, String text, RulePawan r, String s)
		{
		Panini.debug();
		stInd = att.stInd;
		length = att.length;
		data = text;
		rule=r;
		status=s;
		
		timestamp = Panini.getDebugCount();
		}
	/**
	 * A copy with every field kept, so that removing the copy leaves att as it was.
	 */
	AttStr(AttStr att)
		{
		stInd = att.stInd;
		length = att.length;
		data = att.data;
		rule = att.rule;
		status = att.status;
		displayed = att.displayed;
		timestamp = att.timestamp;
		deleteRule = att.deleteRule;
		}
	public void setStInd(int s)
		{
		stInd=s;
		}
		
	public int getStInd()
		{
		return stInd;
		}
		
	public void setLength(int len)
		{
		length=len;
		}
	public int getLength()
		{
		return length;
		}
		
	public void setData(String val)
		{
		data=val;
		}
	public String getData()
		{
		return data;
		}
	
	public void setDisplayed(boolean displayed)
		{
		this.displayed=displayed;
		}
	public boolean getDisplayed()
		{
		return displayed;
		}
		
	public boolean getRemoved()
		{
		return deleteRule != null;
		}
	/**
	 * Appends the reason after a slash, e.g. status "hard-coded" and reason "x" give
	 * "hard-coded/x"; getRemoved becomes true only if rule is not null.
	 */
	public void remove(String reason, RulePawan rule)
		{
		status=String.format("%s/%s", status, reason);
		deleteRule=rule;
		}
		
	public String format(String klass)
		{
		String ruleNum=null;
		int ch=0;
		int pa=0;
		int su=0;
		if (rule!=null)
			{
			ruleNum = rule.getRuleNumber();
			// The rule number must be three dash-separated integers, e.g. "1-2-3" passes 1, 2 and
			// 3 to showRule; without a rule all three are zero.
			String ar[] = ruleNum.split("-");
			ch=Integer.parseInt(ar[0]);
			pa=Integer.parseInt(ar[1]);
			su=Integer.parseInt(ar[2]);
			}
		else
			{
			ruleNum="no rule";
			}
			
		// Pre-increment gives each rendered attribute a fresh id, shared by the link and the empty
		// sutra span it targets.
		int span2 = ++Panini.spanNumber;
		
		String s; 
		if (deleteRule==null)
			{
			s =String.format("<span class='%s'>%d %d %s // <a href='javascript:showRule(%d, %d, %d, \"s%d\")'>%s</a> %s @%d</span> <span class='sutra' id='s%d'></span>",
									klass,
									stInd,
									length,
									data,
									ch, pa, su, span2,
									ruleNum,
									status,
									timestamp,
									span2);
			}
		else
			{
			// Removed attributes get a leading tilde, no timestamp inside the span, and the
			// deleting rule's link after it.
			s =String.format("<span class='%s'>~%d %d %s // <a href='javascript:showRule(%d, %d, %d, \"s%d\")'>%s</a> %s</span> <span class='sutra' id='s%d'></span>%s @%d",
						klass,
						stInd,
						length,
						data,
						ch, pa, su, span2,
						ruleNum,
						status,
						span2,
						deleteRule.getLink("(lopa)  "),
						timestamp);
			}
			
		return s;
		}
	
	public String toString()
		{
		return String.format("%s %d %s", stInd, length, data);
		}
	}
