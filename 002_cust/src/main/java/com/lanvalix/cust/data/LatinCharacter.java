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
 *	This class provides utility methods for Latin Unicode characters.
 * 
 */
public class LatinCharacter
{
	private static final Map<Short, String> characterNameMap = initializeNameMap();

	private static Map<Short, String> initializeNameMap()
	{
		Map<Short, String> returnValue = new HashMap<>();

		URL url = LatinCharacter.class.getResource("resources/latinUnicodeChars.zip");
		try (InputStream urlIn = url.openStream();
             ZipInputStream zipIn = new ZipInputStream(urlIn)) {

		    zipIn.getNextEntry(); // Gets first file from ZIP

		    try (CsvRowImporter importer = new CsvRowImporter(zipIn)) {
				List<String> row = new ArrayList<>(2);
				while (importer.nextRow(row)) {
					String hex = row.get(0).substring(2);
					Short key = Short.valueOf(hex, 16);
					returnValue.put(key, row.get(1));
				}
		    }
		}
		catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return returnValue;
	}
	
	public static String getName(char ch)
	{
		Short key = (short) ch;
		String fullname = characterNameMap.get(key);
		return fullname;
	}
	
	/**
	 *	Compares the two strings interpreting accent variations
	 *	as comparable.  If both of the provided strings are
	 *	the same accent variations, true will be returned.
	 *	Note that null-null comparison will return true.
	 */
	public static boolean isVariation(String first, String second)
	{
		if (first == null && second == null) return true;
		if (first == null || second == null) return false;

		first = removeAccents(first);
		second = removeAccents(second);

		return first.equalsIgnoreCase(second);
	}
	
	/**
	 *	Given a string, accent variations will be changed into their
	 *	non-accented variations.
	 */
	public static String removeAccents(String s)
	{
		StringBuffer sb = new StringBuffer(s.length());

		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			Character converted = getBaseCharacter(ch);
			if (converted != null) {
				sb.append(converted.charValue());
			}
			else {
				sb.append(ch);
			}
		}

		return sb.toString();
	}
	
	/**
	 *	Given a modifed character (e.g. E-with-accent), this will find the
	 *	same-case nonmodified character (e.g. E-without-accent).
	 */
	public static Character getBaseCharacter(char ch)
	{
		String fullname = getName(ch);
		if (fullname == null) return null;
		
		String split[] = fullname.split(" ");
		
		//	Only process variants of CAPITAL LETTER or SMALL LETTER
		if (!split[0].equals("LATIN")) return null;
		if (!split[2].equals("LETTER")) return null;
		if (split[3].length() != 1) return null;

		String basename = split[0] + ' ' + split[1] + ' ' + split[2] + ' ' + split[3];

		Short hexCode = getKeyForValue(basename);
		if (hexCode != null && split.length > 4) return (char) hexCode.shortValue();
		
		return ch;
	}

	/*
	 * Linear search for the key mapped to the given name.
	 */

	private static Short getKeyForValue(String value)
	{
	    for (Short key : characterNameMap.keySet()) {
	        String name = characterNameMap.get(key);
	    	if (name.equals(value)) return key;
	    }
	    return null;
	}
}
