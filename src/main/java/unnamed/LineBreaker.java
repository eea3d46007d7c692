package unnamed;

import java.util.Vector;

/**
 * Provides line breaking/wrapping functions for Japanese text.
 */
public final class LineBreaker {
	/** For each font id, a table from chars to triples of width values */
	private static CellIndex[] WIDTH_TABLES = null;

	// Builds the width tables from the font data.
	public static void initWidthTables() {
		// Slots 0 to 5 are the font ids that measureWidth and indentColumns index directly. They
		// are built from fontMetrics entries 1, 3, 5, 7, 9 and 11. This must run before any
		// wrapping.
		WIDTH_TABLES = new CellIndex[6];
		WIDTH_TABLES[5] = buildWidthTable(GameData.intTables[11]);
		WIDTH_TABLES[4] = buildWidthTable(GameData.intTables[9]);
		WIDTH_TABLES[3] = buildWidthTable(GameData.intTables[7]);
		WIDTH_TABLES[2] = buildWidthTable(GameData.intTables[5]);
		WIDTH_TABLES[1] = buildWidthTable(GameData.intTables[3]);
		WIDTH_TABLES[0] = buildWidthTable(GameData.intTables[1]);
	}

	/**
	 * Splits a string into pieces at any of the given break characters.
	 * Consecutive break characters give the empty string between them.
	 * 
	 * @param string
	 *            the string to split
	 * @param breaks
	 *            an array of break characters (no string delimiters)
	 * @return the pieces of the string
	 */
	public static Vector splitLines(String string, char[] breaks) {
		// Every break char ends a piece. A trailing break gives a final empty piece, and an empty
		// string gives one empty piece, so the result is never empty.
		int pos = indexOfAny(string, 0, breaks);
		Vector result = new Vector();
		int prev = 0;

		while (pos != -1) {
			result.addElement(string.substring(prev, pos));

			prev = pos + 1;
			pos = indexOfAny(string, prev, breaks);
		}

		result.addElement(string.substring(prev, string.length()));

		return result;
	}

	/**
	 * Finds the first occurrence of any of a series of characters within a
	 * string from a specified position.
	 * 
	 * @param string
	 *            the string to search
	 * @param from
	 *            the position to start searching from
	 * @param chars
	 *            the characters to search for
	 * @return the lowest index of any of the above characters; if none of the
	 *         characters occur, -1
	 */
	public static int indexOfAny(String string, int from, char[] chars) {
		// MAX_VALUE means no match yet. With an empty chars array, or no hit, it becomes -1.
		int result = Integer.MAX_VALUE;

		for (int i = 0; i < chars.length; i++) {
			int index = string.indexOf(chars[i], from);

			if (index < result && index != -1) {
				result = index;
			}
		}

		if (result == Integer.MAX_VALUE) {
			result = -1;
		}
		return result;
	}

	/**
	 * Translates "\r\n" sequences in a string to '\n'.
	 * 
	 * @param str
	 *            the string to examine
	 * @return the normalized string
	 */
	public static final String normalizeNewlines(String str) {
		// Nothing to translate without "\r\n":
		if (str.indexOf("\r\n") == -1) {
			return str;
		} else {
			// Find all "\r\n" and translate them to '\n'.
			StringBuffer buf = new StringBuffer();
			int prev = 0;

			// Each "\r\n" pair becomes one '\n', so "a\r\nb" gives "a\nb". A lone '\r' is left as
			// it is, and splitLines later breaks on it.
			for (int pos = str.indexOf("\r\n"); pos != -1; pos =
					str.indexOf("\r\n", prev)) {
				if (prev < pos) {
					buf.append(str.substring(prev, pos));
				}
				buf.append('\n');
				prev = pos + 2;
			}
			if (prev < str.length()) {
				buf.append(str.substring(prev));
			}

			return buf.toString();
		}
	}

	/** The cache is cleared once it holds this many entries */
	private static final int MAX_CACHE_SIZE = 50;

	/**
	 * A map from hashcodes of (string, size, and font id) to their wrapped
	 * forms
	 */
	private static final CellIndex CACHE = new CellIndex();

	/**
	 * Wraps the text of a string into pieces that will fit on one line at the
	 * given width. Without the wrap flag, the string is only split at line
	 * breaks.
	 * 
	 * @param fontId
	 *            the font id to use
	 * @param str
	 *            the string to reformat
	 * @param maxWidth
	 *            the maximum width, in pixels
	 * @param wrap
	 *            whether to wrap the lines and use and update the cache
	 * @return a Vector containing the lines of output
	 */
	public static Vector wrapText(short fontId, String str, int maxWidth,
			boolean wrap) {
		int key = 0; // dummy initial value

		if (wrap) {
			// Quick check to see if this string has been cached
			key = MathUtil.combine(MathUtil.combine(
					MathUtil.combine(fontId), str.hashCode()), maxWidth);
			// The key mixes the font id, the hash of the string before normalizing, and maxWidth.
			// The same text at another font or width is cached separately.
			if (CACHE.containsKey(key)) {
				// To handle collisions, make sure the cached entry
				// has the same prefix as our string
				Vector v = (Vector) CACHE.get(key);
				// A hit is checked only against the cached first line. The cached Vector itself is
				// returned and stays in the cache, so callers must not modify it.
				if (str.startsWith((String) v.elementAt(0))) {
					return v;
				}
			}
		}

		// Normalize newlines.
		str = normalizeNewlines(str);

		// First split the string into pieces.
		Vector pieces = splitLines(str, new char[]{'\n', '\r'});

		// Without the flag, the cache is neither read nor written, and lines are only split, not
		// wrapped.
		if (!wrap) {
			return pieces;
		} else {
			// Record the results.
			Vector final_result = new Vector(pieces.size());
			Object[] out = new Object[2];

			// Lines wrap at maxWidth less the margin from indentColumns, not at maxWidth itself.
			int wrapWidth = maxWidth - indentColumns(fontId, maxWidth);

			int i;

			// For each remaining line, find the spots to wrap it at.
			for (i = 0; i < pieces.size(); i++) {
				String line = (String) pieces.elementAt(i);

				// Empty pieces stay as blank lines, and findBreak is never called on them.
				if (line.length() == 0) {
					final_result.addElement("");
				} else {
					int pos = 0;
					// findBreak always advances pos by at least one char, which ends this loop.
					do {
						findBreak(line, pos, wrapWidth, fontId, out);
						final_result.addElement(out[0]);
						pos = ((Integer) out[1]).intValue();
					} while (pos < line.length());
				}
			}

			// Cache the result
			if (CACHE.size() >= MAX_CACHE_SIZE) {
				CACHE.clear();
			}
			CACHE.put(key, final_result);

			return final_result;
		}
	}

	/** Letters and other narrow characters; such words get hyphenated when cut */
	private static final int CLASS_OTHER = 0;
	/** Wide (CJK) characters and CJK punctuation */
	private static final int CLASS_IDEOGRAPHIC = 1;
	/** ASCII characters that are not letters */
	private static final int CLASS_SYMBOL = 2;
	/** Spaces and break punctuation */
	private static final int CLASS_PUNCT = 3;

	/**
	 * Finds a good break point starting at "begin" with width at most
	 * "maxColumns" within the string "str". The result is placed in "output",
	 * with two elements. Note that some spaces are dropped at the end of the
	 * preceding line, especially when those spaces occur because of word
	 * wrapping. The second element of the output contains the index at which
	 * the next section should begin (besides the dropped-space case).
	 * 
	 * @param str
	 *            the string to extract a line of text from
	 * @param begin
	 *            the index of the string to start at; this index must contain
	 *            no newlines
	 * @param maxColumns
	 *            the maximum number of pixels wide to go
	 * @param fontId
	 *            the font id to use for measuring
	 * @param output
	 *            the location to place the result
	 */
	private static final void findBreak(String str, int begin,
			int maxColumns, short fontId, Object[] output) {
		// Early case: if we can already go to the end of the line, do so
		if (measureWidth(fontId, str, begin) <= maxColumns) {
			output[0] = str.substring(begin);
			output[1] = new Integer(str.length());
			return;
		}

		// This loop stops no later than the whole remaining text, whose width already failed the
		// check above.
		int length = 1;

		// Extend the length of the line until it doesn't fit.
		while (measureWidth(fontId, str.substring(begin,
				begin + length), 0) <= maxColumns) {
			length++;
		}

		// Putting out the lone char keeps progress even when one char is wider than maxColumns.
		if (length == 1) {
			// Not even the first char fits; put just that char and advance.
			output[0] = str.substring(begin, begin + 1);
			output[1] = new Integer(begin + 1);
			return;
		}

		// Index of the char that makes the line overflow.
		int overflowIndex = length + (begin - 1);

		// Go through this extra chunk backwards, trying to find a line break.
		// If we get to the beginning, break in some "reasonable" fashion.
		int pos = overflowIndex;
		// Example: begin 4 and length 6 give overflowIndex 9, so chars 4 to 8 fit and char 9 overflows.
		// Each step tests the gap between pos-1 and pos, and the loop stops before pos reaches
		// begin.
		while (pos > begin) {
			int prev_class = charClass(str.charAt(pos - 1));
			int next_class = charClass(str.charAt(pos));

			// Break after punctuation or a space. A space there is dropped from the line, and the
			// next piece starts at pos, after it.
			if (prev_class == CLASS_PUNCT) {
				output[1] = new Integer(pos);
				if (isSpace(str.charAt(pos - 1))) {
					output[0] = str.substring(begin, pos - 1);
				} else {
					output[0] = str.substring(begin, pos);
				}
				return;
			} else if (next_class == CLASS_PUNCT) {
				// A punctuation char at pos stays on this line even when pos is overflowIndex, so it may
				// overhang maxColumns. A space there is dropped and skipped.
				output[1] = new Integer(pos + 1);
				if (isSpace(str.charAt(pos))) {
					output[0] = str.substring(begin, pos);
				} else {
					output[0] = str.substring(begin, pos + 1);
				}
				return;
			}

			// Neither char is punctuation here, so canBreakBetween and breakByClass never receive
			// CLASS_PUNCT. At pos begin+1, a punctuation char at begin would already have returned
			// above.
			if (prev_class != next_class) {
				// Break between two chars of different classes.
				output[0] = str.substring(begin, pos);
				output[1] = new Integer(pos);
				return;
			} else if (canBreakBetween(prev_class, str, pos)) {
				output[0] = str.substring(begin, pos);
				output[1] = new Integer(pos);
				return;
			}

			pos--;
		}

		// When we get here, pos == begin. Try to break within the word.
		breakByClass(charClass(str.charAt(begin)), fontId,
				str.substring(begin), overflowIndex - begin, maxColumns, output);

		// breakByClass works on the substring from begin, with overflowIndex - begin fitting chars. Its
		// index is shifted back to an index in str.
		output[1] = new Integer(((Integer) output[1]).intValue() + begin);
	}

	/**
	 * Decides whether the two characters around pos within str can be broken.
	 * A line may not end after an opening bracket, start with a closing
	 * character, or split a run of dashes and ellipses.
	 * 
	 * @param pair_class
	 *            the character class of both characters
	 * @param str
	 *            the string to examine
	 * @param pos
	 *            the position to check (between pos-1 and pos)
	 * @return whether the characters may be split
	 */
	private static final boolean canBreakBetween(int pair_class,
			String str, int pos) {
		// Only IDEOGRAPHIC pairs may split here. OTHER and SYMBOL runs stay whole and fall to
		// breakByClass.
		switch (pair_class) {
		case CLASS_OTHER:
			return false;
		case CLASS_IDEOGRAPHIC:
			char left = str.charAt(pos - 1);
			char right = str.charAt(pos);
			// Don't split runs of dashes and ellipses.
			if (DASH_AND_ELLIPSIS.indexOf(right) != -1
					&& DASH_AND_ELLIPSIS.indexOf(left) != -1) {
				return false;
			} else if (OPENING_PUNCT.indexOf(left) != -1
					|| CLOSING_PUNCT.indexOf(right) != -1) {
				return false;
			} else {
				return true;
			}
		case CLASS_SYMBOL:
			return false;
		}

		throw new IllegalArgumentException("Unknown char class: "
				+ pair_class);
	}

	/**
	 * Splits a word into two pieces; this method is only invoked when words
	 * are too long to fit on a single line. Words of CLASS_OTHER are cut so
	 * that a hyphen fits after them; other classes are cut at the given length.
	 * 
	 * @param cls
	 *            the character class of the word's first character
	 * @param fontId
	 *            the font id of the string
	 * @param word
	 *            the string to break
	 * @param length
	 *            the starting estimate for word breaking
	 * @param maxColumns
	 *            the maximum number of columns to reach
	 * @param output
	 *            the output value (same as in findBreak)
	 */
	private static final void breakByClass(int cls, short fontId,
			String word, int length, int maxColumns, Object[] output) {
		switch (cls) {
		case CLASS_OTHER:
			// The prefix shrinks until it fits with a trailing '-'.
			int prev_end = length;
			String sub = word.substring(0, prev_end);
			// We make space for the hyphen
			while (measureWidth(fontId, sub + '-', 0) > maxColumns
					&& prev_end > 0) {
				prev_end--;
				sub = word.substring(0, prev_end);
			}
			// If not even one char fits with the hyphen, one char is forced anyway so the caller
			// advances. That line then exceeds maxColumns.
			if (prev_end == 0) {
				// Try to put at least one char-ish thing on the line
				prev_end++;
				sub = sub + word.substring(0, prev_end);
			}
			output[0] = sub + '-';
			output[1] = new Integer(prev_end);
			return;
		case CLASS_IDEOGRAPHIC:
		case CLASS_SYMBOL:
			// These are cut at the fitting length with no hyphen.
			output[0] = word.substring(0, length);
			output[1] = new Integer(length);
			return;
		}

		throw new IllegalArgumentException("Unknown char class: "
				+ cls);
	}

	/** Characters which may not start a line. */
	private static final String CLOSING_PUNCT = ")]\uFF5D\u3015\u3009"
			+ "\u300B\u300D\u300F\u3011\u3019\u3017" + "\u301F\u201D\uFF60\u00BB"
			+ "\u30FD\u30FE\u30FC\u30A1\u30A3\u30A5"
			+ "\u30A7\u30A9\u30C3\u30E3\u30E5\u30E7" + "\u30EE\u30F5\u30F6\u3041"
			+ "\u3043\u3045\u3047\u3049\u3063\u3083" + "\u3085\u3087\u308E\u3095"
			+ "\u3096\u31F0\u31F1\u31F2\u31F3\u31F4" + "\u31F5\u31F6\u31F7\u31F8"
			+ "\u31F9\u31FA\u31FB\u31FC\u31FD\u31FE" + "\u31FF\u3005\u303B\u2010"
			+ "\u30A0\u2013\u301C" + "?!\u203C\u2047\u2048\u2049\u30FB" + "\u3001:;,\u3002.";
	/** Characters which may not end a line. */
	private static final String OPENING_PUNCT = "([\uFF5B\u3014\u3008"
			+ "\u300A\u300C\u300E\u3010\u3018\u3016"
			+ "\u301D\u2018\u201C\uFF5F\u00AB";
	private static final String DASH_AND_ELLIPSIS = "\u2014\u2026\u2025"
			+ "\u3033\u3034\u3035";

	private static final String BREAK_SPACE = " \t,-.:;!?";

	/**
	 * Decides whether an input character is a space character.
	 * 
	 * @param c
	 *            the char to check
	 * 
	 * @return true if the character is for spacing in any way
	 */
	private static final boolean isSpace(char c) {
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}

	/**
	 * Decides whether this character can be considered ideographic (somewhat
	 * equivalent to east Asian wide characters).
	 * 
	 * @param c
	 *            the character to examine
	 * @return whether the character is Kanji or Kana
	 */
	private static final boolean isWideChar(char c) {
		return (c >= 0x4E00 && c <= 0x9FFF)
				|| (c >= 0x3400 && c <= 0x4DBF)
				|| (c >= 0xF900 && c <= 0xFAFF)
				|| (c >= 0x2E80 && c <= 0x2FDF)
				|| (c >= 0x31C0 && c <= 0x31EF)
				|| (c >= 0x3040 && c <= 0x30FF)
				|| (c >= 0x31F0 && c <= 0x31FF)
				|| (c >= 0xFF00 && c <= 0xFFEF)
				|| DASH_AND_ELLIPSIS.indexOf(c) != -1
				|| CLOSING_PUNCT.indexOf(c) != -1
				|| OPENING_PUNCT.indexOf(c) != -1;
	}

	/**
	 * Determines character class of a given char.
	 * 
	 * @param ch
	 *            the Unicode character
	 * @return one of CLASS_OTHER, CLASS_IDEOGRAPHIC, CLASS_SYMBOL, CLASS_PUNCT
	 */
	private static final int charClass(char ch) {
		// BREAK_SPACE is tested first, so ASCII ',' '.' ':' ';' '!' '?' are CLASS_PUNCT even
		// though CLOSING_PUNCT lists them. ASCII brackets in the bracket tables fall through to
		// CLASS_IDEOGRAPHIC.
		if (BREAK_SPACE.indexOf(ch) != -1) {
			return CLASS_PUNCT;
		} else if (isWideChar(ch)) {
			return CLASS_IDEOGRAPHIC;
		} else
		// Anything with a "low" value: letters, digits and symbols
		if (ch < 0x7F) {
			if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
				return CLASS_OTHER;
			} else {
				// Digits and symbols.
				return CLASS_SYMBOL;
			}
		} else {
			// Non-ASCII chars outside the wide ranges, and 0x7F, are CLASS_OTHER and get
			// hyphenated when cut.
			return CLASS_OTHER;
		}
	}

	/**
	 * Measures the width of a string starting at a given index, according to a
	 * given font width table.
	 * 
	 * @param fontId
	 *            the font id to use
	 * @param str
	 *            the string to examine
	 * @param begin
	 *            the index of the string to begin measuring at
	 * @return the number of pixels taken up
	 */
	private static final int measureWidth(short fontId, String str,
			int begin) {
		// fontId must be 0 to 5, and initWidthTables must have run.
		CellIndex table = WIDTH_TABLES[fontId];

		int result = 0;
		int count = str.length() - begin;

		if (count == 0) {
			return 0;
		}

		// The first char adds entry[2]+entry[0], the last adds entry[1]+entry[0], and inner chars
		// add entry[2]. Chars missing from the table add 0. Example: "abc" with every entry
		// {1,2,5} gives 6 + 3 + 5 = 14.
		int[] entry = (int[]) table.get(str.charAt(begin));
		if (entry != null) {
			result += entry[2] + entry[0];
		}
		if (count > 1) {
			entry = (int[]) table.get(str
					.charAt(begin + count - 1));
			if (entry != null) {
				result += entry[1] + entry[0];
			}
		}
		for (int j = begin + 1; j < begin + count - 1; j++) {
			entry = (int[]) table.get(str.charAt(j));
			if (entry != null) {
				result += entry[2];
			}
		}

		return result;
	}

	/**
	 * Computes how much to take off the maximum width, based on the width
	 * values of the character 'i' in the given font.
	 * 
	 * @param fontId
	 *            the font id
	 * @param maxColumns
	 *            the maximum number of pixels to use
	 * @return the amount to subtract from the maximum width
	 */
	private static final int indentColumns(short fontId, int maxColumns) {
		final char INDEX_CHAR = 'i';
		final int LEVEL_0 = 0;
		final int LEVEL_1 = 1;

		// 'i' must be in the table, and its entry[2] must be nonzero for the division below.
		int[] entry = (int[]) WIDTH_TABLES[fontId].get(INDEX_CHAR);
		int result = entry[2] + entry[0];
		if (maxColumns <= result) {
			return LEVEL_0;
		}
		result += entry[1] + entry[0];
		if (maxColumns <= result) {
			return LEVEL_1;
		}

		// Example: entry {1,1,3} and maxColumns 100 pass both checks (4, then 6), so (94/3 + 2 +
		// 1)/2 = 17 is returned.
		result = (maxColumns - result) / entry[2] + 2;
		result += 1;

		return result / 2;
	}

	/**
	 * Builds a table from char codes to their three width values out of rows
	 * of (char, value, value, value).
	 */
	private static final CellIndex buildWidthTable(int[][] data) {
		CellIndex result = new CellIndex();
		for (int i = 0; i < data.length; i++) {
			// Each row holds the char code, then the three values stored as entry[0] to entry[2].
			result.put(data[i][0], new int[]{data[i][1], data[i][2],
					data[i][3]});
		}
		return result;
	}
}
