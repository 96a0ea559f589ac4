/*
 * Builds a keyed character substitution over ASCII letters and digits. Encoding substitutes each
 * character and then reorders the result.
 */
package com.lanvalix.cust.util.scrambler;

import java.util.HashMap;
import java.util.Map;

public class SimpleScrambler {
	Map<Character, Character > charMap = new HashMap<>();
	
	/**
	 * Each round removes two characters picked by the keyed random source and maps them to each
	 * other. The 62 characters end up as 31 swapped pairs, so applying the map twice gives back
	 * the original character.
	 */
	public SimpleScrambler ( String key ) {
		KeyedRandom random = new KeyedRandom(key);
		
		StringBuilder sb = new StringBuilder("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
		
		while ( sb.length ( ) > 1 ) {
			int i = random.nextInt(sb.length());
			char ch1 = sb.charAt(i);
			
			sb.deleteCharAt(i);
			
			i = random.nextInt(sb.length());
			char ch2 = sb.charAt(i);
			
			sb.deleteCharAt(i);
			
			charMap.put(ch1, ch2 );
			charMap.put(ch2, ch1);
			
		}
	}
	
	public String encode ( String string ) {
		char [] chars = string.toCharArray();
		
		// do the translation
		char [] mapped = new char[chars.length];
		
        for ( int index = 0; index < chars.length; index++ ) {
		
			char ch = chars[index];
			
			Character mappedChar = charMap.get(Character.valueOf(ch));
			
			
			// Characters outside the alphabet, such as spaces or punctuation, are copied
			// unchanged.
			if ( mappedChar == null ) {
				mapped[index] = ch;
			} else {
				mapped[index] = mappedChar.charValue();
			}
		}
        
        // cut the deck
		Scrambler.ReorderType.CUT_DECK.reorder(mapped, chars);
		Scrambler.ReorderType.REVERSE_PAIRS.reorder(chars, mapped);
		Scrambler.ReorderType.CUT_DECK.reorder(mapped, chars);
        
        return new String(chars);
	}

}
