package com.lanvalix.cust.util.scrambler;

/**
 * Scrambles text over an alphabet with a password. Scrambling is its own inverse: encoding the scrambled
 * text gives back the original. Each character of the alphabet is swapped with a partner chosen by the
 * password (one character maps to itself when the alphabet has an odd length), then the positions are
 * shuffled by {@link ReorderType#CUT_DECK} and {@link ReorderType#REVERSE_PAIRS}.
 */
public class Scrambler {

	/**
	 * Ways to reorder the characters of a text. Each one is its own inverse.
	 */
	public enum ReorderType {
		/**
		 * Swaps the first and the last half; the middle character of an odd length stays.
		 */
		CUT_DECK {
			@Override
			public void reorder(char[] source, char[] target) {
				int n = source.length;
				int half = n / 2;
				for (int i = 0; i < n; i++) {
					if (i < half) {
						target[i] = source[n - half + i];
					} else if (i >= n - half) {
						target[i] = source[i - (n - half)];
					} else {
						target[i] = source[i];
					}
				}
			}
		},

		/**
		 * Swaps the characters of each pair: 0 with 1, 2 with 3 and so on; the last character of an odd
		 * length stays.
		 */
		REVERSE_PAIRS {
			@Override
			public void reorder(char[] source, char[] target) {
				int n = source.length;
				for (int i = 0; i + 1 < n; i += 2) {
					target[i] = source[i + 1];
					target[i + 1] = source[i];
				}
				if (n % 2 == 1) {
					target[n - 1] = source[n - 1];
				}
			}
		};

		/**
		 * Writes the characters of source, reordered, into target.
		 *
		 * @param source the characters
		 * @param target where they are written; as long as source and not the same array
		 */
		public abstract void reorder(char[] source, char[] target);
	}

	protected String m_alphabet;
	/* m_partners[i] is the index in the alphabet of the partner of the alphabet's character i */
	protected int[] m_partners;

	/**
	 * @param password the password; null is the same as the empty password
	 * @param alphabet the characters that can be scrambled, each once
	 */
	public Scrambler(String password, String alphabet) {
		m_alphabet = alphabet;
		m_partners = new int[alphabet.length()];

		KeyedRandom random = new KeyedRandom(password);
		StringBuilder unpaired = new StringBuilder(alphabet);
		while (unpaired.length() > 0) {
			int i = random.nextInt(unpaired.length());
			int index1 = alphabet.indexOf(unpaired.charAt(i));
			unpaired.deleteCharAt(i);

			int index2 = index1;
			if (unpaired.length() > 0) {
				i = random.nextInt(unpaired.length());
				index2 = alphabet.indexOf(unpaired.charAt(i));
				unpaired.deleteCharAt(i);
			}
			m_partners[index1] = index2;
			m_partners[index2] = index1;
		}
	}

	/**
	 * Scrambles a text, or unscrambles a scrambled one.
	 *
	 * @param string text made of characters of the alphabet
	 * @return the scrambled text, as long as the text and made of characters of the alphabet
	 * @throws MissingCharacterException if the text has a character that is not in the alphabet
	 */
	public String encode(String string) {
		char[] chars = new char[string.length()];
		for (int i = 0; i < chars.length; i++) {
			int index = m_alphabet.indexOf(string.charAt(i));
			if (index == -1) {
				throw new MissingCharacterException("'" + string.charAt(i) + "' is not in the alphabet \""
						+ m_alphabet + "\"");
			}
			chars[i] = m_alphabet.charAt(m_partners[index]);
		}

		char[] reordered = new char[chars.length];
		ReorderType.CUT_DECK.reorder(chars, reordered);
		ReorderType.REVERSE_PAIRS.reorder(reordered, chars);
		ReorderType.CUT_DECK.reorder(chars, reordered);
		return new String(reordered);
	}
}
