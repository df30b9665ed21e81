package org.torneren;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A compiled pattern and its matcher over the current input.
 */
public class Regex
{
	private Matcher matcher;

	public Regex(String input, String pattern)
	{
		matcher = Pattern.compile(pattern).matcher(input);
	}

	public void reset(String input)
	{
		matcher.reset(input);
	}

	public boolean find()
	{
		return matcher.find();
	}

	public String getGroup(int n)
	{
		return matcher.group(n);
	}
}
