/*
 * Maps characters to names read once at class load from a zipped CSV resource, and uses those
 * names to strip accents from Latin letters. getBaseCharacter truncates a name to its first four
 * words and searches the map for that shorter name. removeAccents applies this per character, and
 * isVariation compares the results ignoring case.
 */
package com.lanvalix.cust.data;

import com.lanvalix.cust.io.importer.CsvRowImporter;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

/**
 * Get various kinds of character attributes.
 *
 */
public class LatinCharacter
{
	//
	// Static Properties
	//
	private static final Map<Short, String> characterNameMap = initializeNameMap();



	//
	// Private Methods - Static Initializers
	//

	private static Map<Short, String> initializeNameMap()
	{
		Map<Short, String> returnValue = new HashMap<>();

		// Reads only the first zip entry: column one, minus a two-character prefix, is hex for the
		// key, and column two is the name. Any failure aborts class initialization.
		URL url = LatinCharacter.class.getResource("resources/latinUnicodeChars.zip");
		try (	InputStream urlIn = url.openStream();
				ZipInputStream zipIn = new ZipInputStream(urlIn);
			)
		{
			zipIn.getNextEntry();
			try (	CsvRowImporter importer = new CsvRowImporter(zipIn))
			{
				List<String> row = new ArrayList<>(2);
				while (importer.nextRow(row))
				{
					String hex = row.get(0).substring(2);
					Short key = Short.valueOf(hex, 16);
					returnValue.put(key, row.get(1));
				}
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}

		return returnValue;
	}



	//
	// Public Methods - Static
	//
	public static String getName(char ch)
	{
		// Narrowed to short to match the key type; null means no entry.
		Short key = Short.valueOf((short) ch);
		String fullname = characterNameMap.get(key);
		return fullname;
	}

	public static boolean isVariation(String first, String second)
	{
		if (first == null && second == null)
			return true;

		if (first == null || second == null)
			return false;

		first = removeAccents(first);
		second = removeAccents(second);

		return first.equalsIgnoreCase(second);
	}

	public static String removeAccents(String s)
	{
		StringBuffer sb = new StringBuffer(s.length());
		for (int index = 0; index < s.length(); index++)
		{
			char ch = s.charAt(index);
			Character converted = getBaseCharacter(ch);
			if (converted != null)
				sb.append(converted.charValue());
			else
				sb.append(ch);
		}
		return sb.toString();
	}

	public static Character getBaseCharacter(char ch)
	{
		String fullname = getName(ch);
		if (fullname == null)
			return null;

		String[] words = fullname.split(" ");
		// Example: "LATIN SMALL LETTER E WITH ACUTE" yields the code of "LATIN SMALL LETTER E"; a
		// four-word name, or a base name not in the map, returns ch.
		if (words[0].equals("LATIN") &&
			words[2].equals("LETTER") &&
			words[3].length() == 1)
		{
			String basename = words[0] + ' ' + words[1] + ' ' + words[2] + ' ' + words[3];
			Short hexCode = getKeyForValue(basename);
			if (hexCode == null)
				return ch;
			else if (words.length > 4)
				return Character.valueOf((char) hexCode.shortValue());
			else
				return ch;
		}

		// Other names yield null, which removeAccents treats as keep unchanged.
		return null;
	}

	private static Short getKeyForValue(String value)
	{
		// Linear scan of every entry for each lookup.
		for (Short key : characterNameMap.keySet())
		{
			String name = characterNameMap.get(key);
			if (name.equals(value))
			{
				return key;
			}
		}

		// Key not found in map
		return null;
	}
}
