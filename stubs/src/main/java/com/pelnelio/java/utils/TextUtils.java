/* Stand-in for the IDE platform: text helpers. */
package com.pelnelio.java.utils;

public final class TextUtils {

	private TextUtils() {
	}

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** False for null, empty and whitespace-only text. */
	public static boolean hasContent(String s) {
		return s != null && !s.isBlank();
	}

	/** Wraps the text at word boundaries into lines of at most maxLineLen characters, each ending in "\n". */
	public static String breakIntoLinesWithNewLineEnding(String text, int maxLineLen) {
		if (text == null) {
			return null;
		}
		int max = maxLineLen > 0 ? maxLineLen : Integer.MAX_VALUE;
		StringBuilder out = new StringBuilder();
		for (String paragraph : text.strip().split("\\R")) {
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.strip().split("\\s+")) {
				if (line.length() > 0 && line.length() + 1 + word.length() > max) {
					out.append(line).append('\n');
					line.setLength(0);
				}
				for (; word.length() > max; word = word.substring(max)) {
					out.append(word, 0, max).append('\n');
				}
				line.append(line.length() > 0 ? " " : "").append(word);
			}
			out.append(line).append('\n');
		}
		return out.toString();
	}

	/** Puts a backslash before every c in s. */
	public static String escape(String s, char c) {
		return s == null ? null : s.replace(String.valueOf(c), "\\" + c);
	}
}
