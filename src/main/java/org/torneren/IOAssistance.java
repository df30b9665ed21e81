package org.torneren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * UTF-8 file helpers; each throws when the file cannot be read or written.
 */
public class IOAssistance
{
	public static String readEntireFile(String name)
		throws Exception
	{
		return new String(Files.readAllBytes(Paths.get(name)), StandardCharsets.UTF_8);
	}

	public static BufferedReader openReader(String name)
		throws Exception
	{
		return Files.newBufferedReader(Paths.get(name), StandardCharsets.UTF_8);
	}

	/**
	 * Creates the file, or overwrites it when it exists.
	 */
	public static BufferedWriter openWriter(String name)
		throws Exception
	{
		return Files.newBufferedWriter(Paths.get(name), StandardCharsets.UTF_8);
	}
}
