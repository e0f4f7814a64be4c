package app.util;

import android.content.Context;

/**
 * A char buffer searched for a pattern, and the short excerpt around a match (search results).
 */
public class SnippetExtractor {
	public char[] chars = new char[0];
	private int count = 0;

	public SnippetExtractor() {
	}

	public SnippetExtractor(String text) {
		if (text != null) {
			chars = text.toCharArray();
			count = chars.length;
		}
	}

	public int length() {
		return count;
	}

	public void setText(char[] text) {
		chars = text == null ? new char[0] : text;
		count = chars.length;
	}

	/**
	 * Finds the first pattern[0..patternLength) at or after start that ends before end (-1: the end
	 * of the text). Returns its index, or -1.
	 */
	public int indexOf(int start, int end, char[] pattern, int patternLength, boolean ignoreCase) {
		if (pattern == null || patternLength <= 0 || patternLength > pattern.length) return -1;
		int limit = (end < 0 || end > count) ? count : end;
		if (start < 0) start = 0;
		for (int i = start; i + patternLength <= limit; i++) {
			int j = 0;
			while (j < patternLength && same(chars[i + j], pattern[j], ignoreCase)) j++;
			if (j == patternLength) return i;
		}
		return -1;
	}

	private static boolean same(char a, char b, boolean ignoreCase) {
		if (a == b) return true;
		return ignoreCase && Character.toLowerCase(a) == Character.toLowerCase(b);
	}

	/**
	 * The text from before chars ahead of index to after chars past it, on one line: line breaks
	 * and tabs become spaces. "..." marks a cut at either end.
	 */
	public String getSnippet(Context context, int index, int before, int after) {
		if (index < 0 || index >= count) return "";
		int from = Math.max(0, index - before);
		int to = Math.min(count, index + after);
		StringBuilder sb = new StringBuilder();
		if (from > 0) sb.append("...");
		for (int i = from; i < to; i++) {
			char c = chars[i];
			sb.append(c == '\r' || c == '\n' || c == '\t' ? ' ' : c);
		}
		if (to < count) sb.append("...");
		return sb.toString().trim();
	}
}
