// Stand-in for the Sanskrit Library's transcoder web service, which cannot be had here.
// It transliterates SLP1 to roman (IAST) with its own table; other encodings are not served.
package org.torneren.webservice;

import java.util.HashMap;

public class WebServices
{
	private static final HashMap<Character,String> slp1ToRoman = new HashMap<Character,String>();

	static
	{
		String slp1 = "aAiIuUfFxXeEoOMHkKgGNcCjJYwWqQRtTdDnpPbBmyrlvSzshL'";
		String[] roman = {"a","ā","i","ī","u","ū","ṛ","ṝ","ḷ","ḹ","e","ai","o","au","ṃ","ḥ",
			"k","kh","g","gh","ṅ","c","ch","j","jh","ñ","ṭ","ṭh","ḍ","ḍh","ṇ",
			"t","th","d","dh","n","p","ph","b","bh","m","y","r","l","v","ś","ṣ","s","h","ḻ","'"};
		for(int i=0;i<roman.length;i++)
		{
			slp1ToRoman.put(slp1.charAt(i), roman[i]);
		}
	}

	/**
	 * Characters outside the SLP1 table, such as spaces and punctuation, are kept as they are;
	 * the directory is not used.
	 */
	public static String transformString(String s, String from, String to, String directory)
		throws Exception
	{
		if(!from.equals("slp1") || !to.equals("roman"))
		{
			throw new Exception(String.format("transcoding %s to %s is not available", from, to));
		}
		StringBuilder sb = new StringBuilder();
		for(char ch:s.toCharArray())
		{
			String r = slp1ToRoman.get(ch);
			sb.append(r == null ? String.valueOf(ch) : r);
		}
		return sb.toString();
	}
}
