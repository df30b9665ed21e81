/*
 * Records whether a rule's condition holds at one phone and which expression last set it. create
 * fills a row, or a rows-by-n table, with one starting flag, and the combining setMatched
 * overloads AND an earlier result with another before storing it.
 */
package org.torneren.panini;

/**
 * Whether one phone matches a rule's condition, and the last expression that set it.
 */
public class MatchInfo
	{
	private boolean matched;
	private String expression;
	
	MatchInfo(boolean flag)
		{
		matched=flag;
		}
	
	public static MatchInfo[] create(int n, boolean flag)
		{
		MatchInfo[] row = new MatchInfo[n];
		for (int i=0; i<n; i++)
			{
			// Each cell gets its own object, so changing one cell never changes another.
			row[i] = new MatchInfo(flag);
			}
		return row;
		}
	
	public static MatchInfo[][] create(int rows, int n, boolean flag)
		{
		MatchInfo[][] table = new MatchInfo[rows][];
		for (int i=0; i<rows; i++)
			{
			table[i] = create(n, flag);
			}
		return table;
		}
	
	public void setMatched(boolean flag, String expression)
		{
		matched=flag;
		this.expression=expression;
		}
	
	/**
	 * Matched only when both are.
	 */
	public void setMatched(MatchInfo m1, MatchInfo m2, String expression)
		{
		setMatched(m1.matched && m2.matched, expression);
		}
	
	public void setMatched(MatchInfo m1, boolean flag2, String expression)
		{
		setMatched(m1.matched && flag2, expression);
		}
	
	public boolean getMatched()
		{
		return matched;
		}
	}
