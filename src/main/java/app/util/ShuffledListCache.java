/*
 * Caches random permutations of string lists and Document lists in one static list of entries
 * keyed by a normalized, case-insensitive key, so repeated calls with the same key return the same
 * order. Both shuffle methods first trim the list to its newest five entries, then look for a
 * non-empty match, and on a miss shuffle a copy and append a new entry. removeEntry drops the
 * first entry with a matching key.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ShuffledListCache {
	/**
	 * Each entry fills only one of its two lists; the other stays empty.
	 */
	public static class CacheEntry {
		public final List<String> strings = new ArrayList<>();
		public final List<Document> items = new ArrayList<>();
		public String key = "";
	}

	private static final List<CacheEntry> entries = new ArrayList<>();

	public static void clear() {
		entries.clear();
	}

	/**
	 * Keys that CatalogEntry.parse rejects are used unchanged; others become the parsed name with
	 * a trailing slash.
	 */
	public static String normalizeKey(String key) {
		CatalogEntry item = CatalogEntry.parse(key);
		if (item == null) return key;
		return FileUtils.addTrailingSlash(item.getName());
	}

	public static List<String> shuffleStrings(String key, List<String> original) {
		key = normalizeKey(key);
		// keep only the most recent entries
		int count = 5;
		// Trimming happens before the append, so after a miss with five entries the list holds six
		// until the next call.
		if (entries.size() > count) {
			while (entries.size() > count) {
				entries.remove(0);
			}
		}

		for (CacheEntry entry : entries) {
			if (entry.key.equalsIgnoreCase(key)) {
				// The cached list itself is returned, so callers that modify it change the cache;
				// an entry with an empty list never matches, so an empty input adds a new entry on
				// each call.
				if (entry.strings.size() > 0) return entry.strings;
			}
		}

		List<String> items = new ArrayList<>(original);
		Random rand = new Random();
		CacheEntry newEntry = new CacheEntry();
		newEntry.key = key;

		// Draws a random remaining element and removes it until the copy is empty, giving every
		// permutation equal chance; nextInt is bounded by the size, so the index is always in
		// range.
		while (items.size() > 0) {
			try {
				int index = rand.nextInt(items.size());
				if (index >= 0) {
					newEntry.strings.add(items.get(index));
					items.remove(index);
				}
			} catch (Exception ignored) {
				break;
			}
		}

		entries.add(newEntry);
		return newEntry.strings;
	}

	public static List<Document> shuffleItems(String key, List<Document> original) {
		key = normalizeKey(key);
		// keep only the most recent entries
		int count = 5;
		if (entries.size() > count) {
			while (entries.size() > count) {
				entries.remove(0);
			}
		}

		for (CacheEntry entry : entries) {
			if (entry.key.equalsIgnoreCase(key)) {
				if (entry.items.size() > 0) return entry.items;
			}
		}

		List<Document> items = new ArrayList<>(original);
		Random rand = new Random();
		CacheEntry newEntry = new CacheEntry();
		newEntry.key = key;

		while (items.size() > 0) {
			int index = rand.nextInt(items.size());
			if (index >= 0) {
				newEntry.items.add(items.get(index));
				items.remove(index);
			}
		}

		entries.add(newEntry);
		return newEntry.items;
	}

	/**
	 * Only the first match is removed, though a string entry and an item entry can share a key.
	 */
	public static void removeEntry(String key) {
		key = normalizeKey(key);
		for (int i = 0; i < entries.size(); i++) {
			CacheEntry entry = entries.get(i);
			if (entry.key.equalsIgnoreCase(key)) {
				entries.remove(i);
				return;
			}
		}
	}
}
