package app.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A growable char buffer. The first count chars of chars hold the text; the array may be longer.
 * chars and data are the same array under two names, and callers may read and write it (and
 * count) directly. Positions are absolute; the (start, count) pairs of getText/substring/append/
 * copyFrom are a start index and a length. Byte input (constructors, setBytes) is UTF-8, with or
 * without a BOM.
 */
public class TextBuffer {
    public char[] chars;
    public char[] data;
    public int count = 0;

    public TextBuffer() {
        setArray(new char[64]);
    }

    public TextBuffer(String text) {
        this();
        setText(text);
    }

    public TextBuffer(char[] text) {
        this();
        if (text != null) {
            assign(text, text.length);
        }
    }

    public TextBuffer(byte[] utf8) {
        this(utf8, (utf8 == null) ? 0 : utf8.length);
    }

    public TextBuffer(byte[] utf8, int length) {
        this();
        setBytes(utf8, length);
    }

    //------------------------------------------------------------------
    // Storage
    //------------------------------------------------------------------
    private void setArray(char[] array) {
        chars = array;
        data = array;
    }

    private void ensureCapacity(int size) {
        if (chars == null || data != chars) {
            // a caller replaced one of the two names: the one still matching count wins
            setArray(chars != null ? chars : (data != null ? data : new char[64]));
        }
        if (size > chars.length) {
            setArray(Arrays.copyOf(chars, Math.max(size, chars.length * 2 + 16)));
        }
    }

    private int clampStart(int start) {
        return Math.max(0, Math.min(start, count));
    }

    public int length() {
        return count;
    }

    public boolean isEmpty() {
        return count <= 0;
    }

    public void clear() {
        count = 0;
    }

    public void clearText() {
        clear();
    }

    /**
     * Drops trailing NUL characters and blanks, as left by fixed-size records.
     */
    public void reset() {
        while (count > 0 && (chars[count - 1] == '\0' || chars[count - 1] == ' ')) {
            count--;
        }
    }

    /**
     * Empties the buffer and gives back its memory.
     */
    public void release() {
        setArray(new char[64]);
        count = 0;
    }

    public char[] getBuffer() {
        return chars;
    }

    public void truncate(int length) {
        if (length >= 0 && length < count) {
            count = length;
        }
    }

    //------------------------------------------------------------------
    // Appending and setting
    //------------------------------------------------------------------
    public TextBuffer append(char c) {
        ensureCapacity(count + 1);
        chars[count++] = c;
        return this;
    }

    public TextBuffer append(String s) {
        if (s != null) {
            ensureCapacity(count + s.length());
            s.getChars(0, s.length(), chars, count);
            count += s.length();
        }
        return this;
    }

    public TextBuffer append(char[] src, int start, int length) {
        if (src == null || length <= 0 || start < 0) {
            return this;
        }
        length = Math.min(length, src.length - start);
        if (length <= 0) {
            return this;
        }
        ensureCapacity(count + length);
        System.arraycopy(src, start, chars, count, length);
        count += length;
        return this;
    }

    public TextBuffer appendChar(char c) {
        return append(c);
    }

    public TextBuffer appendChars(char[] src, int length) {
        return append(src, 0, length);
    }

    public TextBuffer appendChars(char[] src, int start, int length) {
        return append(src, start, length);
    }

    public void assign(TextBuffer other) {
        if (other == null) {
            clear();
        } else if (other != this) {
            assign(other.chars, other.count);
        }
    }

    public void assign(char[] src, int length) {
        copyFrom(src, 0, length);
    }

    public void copyFrom(TextBuffer other) {
        assign(other);
    }

    public void copyFrom(char[] src, int length) {
        copyFrom(src, 0, length);
    }

    public void copyFrom(char[] src, int start, int length) {
        if (src == chars) {
            // copying a part of itself
            char[] part = (src == null || length <= 0) ? new char[0]
                    : Arrays.copyOfRange(src, Math.max(0, start), Math.min(src.length, start + length));
            count = 0;
            append(part, 0, part.length);
            return;
        }
        count = 0;
        append(src, start, length);
    }

    public void copyRange(char[] src, int start, int length) {
        copyFrom(src, start, length);
    }

    public void setContent(char[] src, int length) {
        copyFrom(src, 0, length);
    }

    public void copyTo(TextBuffer dst) {
        if (dst != null) {
            dst.assign(this);
        }
    }

    public void setText(String text) {
        count = 0;
        append(text);
    }

    /**
     * Sets the text from UTF-8 bytes (a BOM is skipped); invalid bytes become U+FFFD.
     */
    public void setBytes(byte[] utf8, int length) {
        count = 0;
        if (utf8 == null || length <= 0) {
            return;
        }
        length = Math.min(length, utf8.length);
        int offset = (length >= 3 && (utf8[0] & 0xff) == 0xEF && (utf8[1] & 0xff) == 0xBB && (utf8[2] & 0xff) == 0xBF) ? 3 : 0;
        append(new String(utf8, offset, length - offset, StandardCharsets.UTF_8));
    }

    public void setUtf16Le(byte[] bytes, int offset, int length) {
        setUtf16(bytes, offset, length, false);
    }

    public void setUtf16Be(byte[] bytes, int offset, int length) {
        setUtf16(bytes, offset, length, true);
    }

    /** An odd trailing byte is dropped. */
    private void setUtf16(byte[] bytes, int offset, int length, boolean bigEndian) {
        count = 0;
        if (bytes == null || offset < 0) {
            return;
        }
        length = Math.min(length, bytes.length - offset) / 2;
        if (length <= 0) {
            return;
        }
        ensureCapacity(length);
        for (int i = 0; i < length; i++) {
            int a = bytes[offset + i * 2] & 0xff;
            int b = bytes[offset + i * 2 + 1] & 0xff;
            chars[i] = (char) (bigEndian ? (a << 8 | b) : (b << 8 | a));
        }
        count = length;
    }

    //------------------------------------------------------------------
    // Reading
    //------------------------------------------------------------------
    @Override
    public String toString() {
        return new String(chars, 0, count);
    }

    public String asString() {
        return toString();
    }

    public String text() {
        return toString();
    }

    public String toText() {
        return toString();
    }

    public String getText() {
        return toString();
    }

    public String getText(int start, int length) {
        return substring(start, length);
    }

    /**
     * length chars from start, cut at the end of the text.
     */
    public String substring(int start, int length) {
        start = clampStart(start);
        length = Math.max(0, Math.min(length, count - start));
        return new String(chars, start, length);
    }

    public char[] toCharArray() {
        return Arrays.copyOf(chars, count);
    }

    /**
     * The text as UTF-8 bytes.
     */
    public byte[] toBytes() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    public static char[] toChars(String text) {
        return (text == null) ? new char[0] : text.toCharArray();
    }

    /**
     * The length chars at offset in data (limited to its first size chars), trimmed when asked.
     * "" when out of range.
     */
    public static String readTagValue(char[] data, int size, int offset, int length, boolean trim) {
        if (data == null || offset < 0 || length <= 0) {
            return "";
        }
        int end = Math.min(Math.min(size, data.length), offset + length);
        if (end <= offset) {
            return "";
        }
        String s = new String(data, offset, end - offset);
        return trim ? s.trim() : s;
    }

    /** The start of the last line: the position after the last line break before the end. */
    public int getLastLineIndex() {
        int i = count - 1;
        while (i >= 0 && (chars[i] == '\n' || chars[i] == '\r')) {
            i--;
        }
        while (i >= 0 && chars[i] != '\n') {
            i--;
        }
        return i + 1;
    }

    /**
     * About maxLength chars of text around index, starting up to before chars earlier but not
     * before the start of its line; markup tags are left out and line breaks become spaces.
     */
    public String getSnippet(int index, int before, int maxLength) {
        if (index < 0 || index >= count) {
            return "";
        }
        int start = index;
        while (start > 0 && index - start < before && chars[start - 1] != '\n') {
            start--;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < count && sb.length() < maxLength; i++) {
            if (isTagAt(i)) {
                i += TAG_LENGTH - 1;
                continue;
            }
            char c = chars[i];
            sb.append(c == '\n' || c == '\r' || c == '\t' ? ' ' : c);
        }
        return sb.toString().trim();
    }

    /** Length of an in-band markup tag (see markup.CharClass, which writes them). */
    private static final int TAG_LENGTH = 7;

    /** Whether a markup tag (markup.CharClass: mark U+FDD0, kind 1..5, 5-char key) starts at i. */
    private boolean isTagAt(int i) {
        return i >= 0 && i + TAG_LENGTH <= count && chars[i] == '\uFDD0' && chars[i + 1] >= '\u0001' && chars[i + 1] <= '\u0005';
    }

    private static boolean isBlank(char c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\u3000' || c == '\0';
    }

    /** The number of chars that are neither blank nor markup. */
    public int contentLength() {
        return visibleCount(0, count);
    }

    /** The first position in [start, end) that is not blank; end when all are. */
    public int skipSpaces(int start, int end) {
        if (start < 0) {
            return -1;
        }
        end = Math.min(end, count);
        int i = start;
        while (i < end && isBlank(chars[i])) {
            i++;
        }
        return i;
    }

    /** The length of [start, end) without its trailing blanks. */
    public int trimmedLength(int start, int end) {
        if (start < 0) {
            return -1;
        }
        end = Math.min(end, count);
        while (end > start && isBlank(chars[end - 1])) {
            end--;
        }
        return Math.max(0, end - start);
    }

    /** The number of chars in [start, end) that are neither blank nor markup. */
    public int visibleCount(int start, int end) {
        if (start < 0) {
            return -1;
        }
        end = Math.min(end, count);
        int n = 0;
        for (int i = start; i < end; i++) {
            if (isTagAt(i)) {
                i += TAG_LENGTH - 1;
                continue;
            }
            if (!isBlank(chars[i])) {
                n++;
            }
        }
        return n;
    }

    //------------------------------------------------------------------
    // Searching and comparing
    //------------------------------------------------------------------
    private static boolean sameChar(char a, char b, boolean ignoreCase) {
        if (a == b) {
            return true;
        }
        return ignoreCase && (Character.toLowerCase(a) == Character.toLowerCase(b)
                || Character.toUpperCase(a) == Character.toUpperCase(b));
    }

    private boolean matchesAt(int pos, String s, boolean ignoreCase) {
        if (pos < 0 || pos + s.length() > count) {
            return false;
        }
        for (int j = 0; j < s.length(); j++) {
            if (!sameChar(chars[pos + j], s.charAt(j), ignoreCase)) {
                return false;
            }
        }
        return true;
    }

    /** The first position at or after start (before limit) where s begins, or -1. */
    private int find(int start, int limit, String s, boolean ignoreCase) {
        if (s == null || s.isEmpty()) {
            return -1;
        }
        limit = Math.min(limit, count);
        for (int i = Math.max(0, start); i + s.length() <= limit; i++) {
            if (matchesAt(i, s, ignoreCase)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(int start, String s, boolean ignoreCase) {
        return find(start, count, s, ignoreCase);
    }

    public int indexOf(int start, char c, boolean ignoreCase) {
        return indexOfChar(start, c, ignoreCase);
    }

    public int indexOfChar(int start, char c, boolean ignoreCase) {
        for (int i = Math.max(0, start); i < count; i++) {
            if (sameChar(chars[i], c, ignoreCase)) {
                return i;
            }
        }
        return -1;
    }

    /** Like indexOf, but the match must begin within range chars from start. */
    public int indexOfRange(int start, int range, String s, boolean ignoreCase) {
        if (s == null || range <= 0) {
            return -1;
        }
        long limit = (long) Math.max(0, start) + range + s.length() - 1;
        return find(start, (int) Math.min(limit, count), s, ignoreCase);
    }

    public int indexOfRange(int start, int range, char c, boolean ignoreCase) {
        int end = (int) Math.min((long) Math.max(0, start) + range, count);
        for (int i = Math.max(0, start); i < end; i++) {
            if (sameChar(chars[i], c, ignoreCase)) {
                return i;
            }
        }
        return -1;
    }

    public int findInRange(int start, int range, String s, boolean ignoreCase) {
        return indexOfRange(start, range, s, ignoreCase);
    }

    /**
     * Compares the text from start to its end with s, as String.compareTo does.
     */
    public int compareFrom(int start, String s, boolean ignoreCase) {
        start = clampStart(start);
        String other = (s == null) ? "" : s;
        int n = Math.min(count - start, other.length());
        for (int i = 0; i < n; i++) {
            char a = chars[start + i];
            char b = other.charAt(i);
            if (ignoreCase) {
                a = Character.toLowerCase(Character.toUpperCase(a));
                b = Character.toLowerCase(Character.toUpperCase(b));
            }
            if (a != b) {
                return a - b;
            }
        }
        return (count - start) - other.length();
    }

    /**
     * Compares length chars at start with the first length chars of s: 0 when equal.
     */
    public int compareRegion(int start, String s, int length, boolean ignoreCase) {
        if (s == null || start < 0) {
            return -1;
        }
        for (int i = 0; i < length; i++) {
            if (start + i >= count) {
                return -1;
            }
            if (i >= s.length()) {
                return 1;
            }
            char a = chars[start + i];
            char b = s.charAt(i);
            if (!sameChar(a, b, ignoreCase)) {
                return Character.toLowerCase(a) - Character.toLowerCase(b) != 0
                        ? Character.toLowerCase(a) - Character.toLowerCase(b) : a - b;
            }
        }
        return 0;
    }

    /**
     * Finds open at or after start and then close after it, and puts the span from the start of
     * open to the end of close into dst (which may be this buffer). False, with dst unchanged,
     * when either is missing.
     */
    public boolean extractBetween(TextBuffer dst, int start, String open, String close, boolean ignoreCase) {
        if (dst == null || open == null || close == null) {
            return false;
        }
        int from = find(start, count, open, ignoreCase);
        if (from < 0) {
            return false;
        }
        int to = find(from + open.length(), count, close, ignoreCase);
        if (to < 0) {
            return false;
        }
        dst.copyFrom(chars, from, to + close.length() - from);
        return true;
    }

    /**
     * Every span from open to the next close, at or after start, whose element name (the word
     * right after open) is name1 or name2.
     */
    public List<String> findAll(int start, String open, String close, String name1, String name2, boolean ignoreCase) {
        List<String> result = new ArrayList<>();
        int pos = Math.max(0, start);
        while (true) {
            int from = find(pos, count, open, ignoreCase);
            if (from < 0) {
                break;
            }
            int to = find(from + open.length(), count, close, ignoreCase);
            if (to < 0) {
                break;
            }
            int nameStart = from + open.length();
            int nameEnd = nameStart;
            while (nameEnd < to && !isBlank(chars[nameEnd]) && chars[nameEnd] != '/') {
                nameEnd++;
            }
            String name = new String(chars, nameStart, nameEnd - nameStart);
            if ((name1 != null && (ignoreCase ? name.equalsIgnoreCase(name1) : name.equals(name1)))
                    || (name2 != null && (ignoreCase ? name.equalsIgnoreCase(name2) : name.equals(name2)))) {
                result.add(new String(chars, from, to + close.length() - from));
            }
            pos = to + close.length();
        }
        return result;
    }

    //------------------------------------------------------------------
    // Editing
    //------------------------------------------------------------------
    public void insert(int pos, String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        pos = clampStart(pos);
        ensureCapacity(count + s.length());
        System.arraycopy(chars, pos, chars, pos + s.length(), count - pos);
        s.getChars(0, s.length(), chars, pos);
        count += s.length();
    }

    /**
     * Inserts text at pos, followed by separator when one is given (or preceded by it when
     * separatorFirst is set).
     */
    public void insertSpan(int pos, String text, String separator, boolean separatorFirst) {
        String sep = (separator == null) ? "" : separator;
        insert(pos, separatorFirst ? sep + text : text + sep);
    }

    private void replaceRange(int pos, int length, String with) {
        String tail = new String(chars, pos + length, count - pos - length);
        count = pos;
        append(with);
        append(tail);
    }

    /** Replaces every from at or after start; returns how many were replaced. */
    private int replaceStrings(int start, String from, String to, boolean ignoreCase, boolean firstOnly) {
        if (from == null || from.isEmpty()) {
            return 0;
        }
        String with = (to == null) ? "" : to;
        int replaced = 0;
        int pos = find(start, count, from, ignoreCase);
        if (pos < 0) {
            return 0;
        }
        StringBuilder sb = new StringBuilder(count);
        sb.append(chars, 0, pos);
        int i = pos;
        while (i < count) {
            if ((!firstOnly || replaced == 0) && matchesAt(i, from, ignoreCase)) {
                sb.append(with);
                i += from.length();
                replaced++;
            } else {
                sb.append(chars[i++]);
            }
        }
        setText(sb.toString());
        return replaced;
    }

    public void replace(int start, String from, String to, boolean ignoreCase) {
        replaceStrings(start, from, to, ignoreCase, false);
    }

    public void replaceAll(int start, String from, String to, boolean ignoreCase) {
        replaceStrings(start, from, to, ignoreCase, false);
    }

    public void replaceString(int start, String from, String to, boolean ignoreCase) {
        replaceStrings(start, from, to, ignoreCase, false);
    }

    public void replaceFirst(int start, String from, String to, boolean ignoreCase) {
        replaceStrings(start, from, to, ignoreCase, true);
    }

    public void replace(int start, char from, char to, boolean ignoreCase) {
        replaceChars(start, from, to, ignoreCase);
    }

    public void replaceChars(int start, char from, char to, boolean ignoreCase) {
        for (int i = Math.max(0, start); i < count; i++) {
            if (sameChar(chars[i], from, ignoreCase)) {
                chars[i] = to;
            }
        }
    }

    /** Removes every c at or after start. */
    public void replaceChar(int start, char c, boolean ignoreCase) {
        int w = Math.max(0, start);
        for (int i = w; i < count; i++) {
            if (!sameChar(chars[i], c, ignoreCase)) {
                chars[w++] = chars[i];
            }
        }
        if (start < count) {
            count = Math.max(w, 0);
        }
    }

    /** Removes c from both ends of the text after start. */
    public void trimChar(int start, char c, boolean ignoreCase) {
        start = clampStart(start);
        int end = count;
        int from = start;
        while (from < end && sameChar(chars[from], c, ignoreCase)) {
            from++;
        }
        while (end > from && sameChar(chars[end - 1], c, ignoreCase)) {
            end--;
        }
        if (from > start || end < count) {
            replaceRange(start, count - start, new String(chars, from, end - from));
        }
    }

    /** Removes blanks from both ends; returns this buffer. */
    public TextBuffer trim() {
        int from = 0;
        int end = count;
        while (from < end && isBlank(chars[from])) {
            from++;
        }
        while (end > from && isBlank(chars[end - 1])) {
            end--;
        }
        if (from > 0 || end < count) {
            copyFrom(chars, from, end - from);
        }
        return this;
    }

    /**
     * Replaces each span from open to the next close, at or after start, with replacement.
     */
    public void stripTags(int start, String open, String close, String replacement, boolean ignoreCase) {
        if (open == null || close == null || open.isEmpty() || close.isEmpty()) {
            return;
        }
        String with = (replacement == null) ? "" : replacement;
        int pos = Math.max(0, start);
        while (true) {
            int from = find(pos, count, open, ignoreCase);
            if (from < 0) {
                return;
            }
            int to = find(from + open.length(), count, close, ignoreCase);
            if (to < 0) {
                return;
            }
            replaceRange(from, to + close.length() - from, with);
            pos = from + with.length();
        }
    }

    /** Turns CR LF and lone CR into LF and NUL into a space. */
    public void normalize() {
        int w = 0;
        for (int i = 0; i < count; i++) {
            char c = chars[i];
            if (c == '\r') {
                if (i + 1 < count && chars[i + 1] == '\n') {
                    continue;
                }
                c = '\n';
            } else if (c == '\0') {
                c = ' ';
            }
            chars[w++] = c;
        }
        count = w;
    }
}
