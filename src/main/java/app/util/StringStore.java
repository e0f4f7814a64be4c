/*
 * Keeps string settings as key/value pairs in two parallel lists, sorted by String.compareTo on
 * the key, so binarySearch can find a key and insertionIndex can place a new one. put trims the
 * key and removes the entry when the value is empty; otherwise it replaces the value or inserts
 * the pair in order. The typed getters read through lookup, which gives "" for a missing key.
 * toBytes and parseBytes write and read the same layout: key, assign byte, value, line byte.
 * toString and loadBytes use bytes 2 and 1 for these.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class StringStore {
    /**
     * Index i of keys pairs with index i of values, so every change must touch both lists at the
     * same index and keep keys sorted.
     */
    private final List<String> keys, values;
    /**
     * 0 means no cap. A positive value makes put drop the entry at index 0, the smallest key,
     * before the key is searched, so this also happens when put only replaces a value.
     */
    private int limit = 0;

    /**
     * A null key throws on trim; the failure is swallowed and the store stays unchanged. With
     * trim, put(" a ", " 1 ", true) stores "a" = "1", and a value of only spaces trims to empty
     * and so removes the key.
     */
    public StringStore put(String k, String v, boolean trim)
    {
        try {
            k = k.trim();
            if (trim && v != null && !v.isEmpty())
                v = v.trim();
            // 빈값은 저장하지 않고 해당 key 삭제
            if (v == null || v.isEmpty()) {
                remove(k); // 삭제
            }
            else {
                if (getLimit() > 0 && count() >= getLimit()) {
                    removeAt(0);
                }

                int idx = binarySearch(keys, k);
                if (idx >= 0) {
                    keys.set(idx, k);
                    values.set(idx, v);
                } else {
                    idx = insertionIndex(keys, k);
                    // insertionIndex gives -1 for an empty list and for a key above the last one,
                    // e.g. "d" into [a, c], so the pair is appended.
                    if (idx < 0) {
                        keys.add(k);
                        values.add(v);
                    } else {
                        keys.add(idx, k);
                        values.add(idx, v);
                    }
                }
            }
        }
        catch(Exception e){}
        return this;
    }

    public StringStore putString(String k, String v) {
        return put(k, v);
    }
    public StringStore put(String k, String v) {
        return put(k, v, false);
    }
    public StringStore putInt(String k, int v) {
        return put(k, String.valueOf(v), false);
    }

    /**
     * Binary search that, once the range is down to one or two slots, checks the neighbour of mid
     * to find the first key greater than the new one. For [a, c] and "b": mid 0 holds a, a < b and
     * the next key c > b, so it returns 1.
     */
    private int insertionIndex(List<String> keys, String key) {
        int result = -1;
        int size = keys.size();
        if (size <= 0) {
            return result;
        }
        int start = 0;
        int end = size - 1;
        while (end >= start) {
            int mid = (start + end) / 2;
            String value = keys.get(mid);
            int cmp = value.compareTo(key);
            if (cmp == 0) {
                // found
                return mid;
            }
            if (end - start <= 1) {
                // 추가 위치 파악
                if (cmp < 0) {
                    if (mid == size - 1) {
                        // 마지막에 등록
                        return -1;
                    }
                    String next = keys.get(mid + 1);
                    if (key.compareTo(next) < 0) {
                        // 추가 위치 확인
                        return mid+1;
                    }
                }
                else {
                    if (mid == 0) {
                        return mid;
                    }
                    String prev = keys.get(mid-1);
                    if (prev.compareTo(key) < 0) {
                        return mid;
                    }
                }
            }

            if (value.compareTo(key) < 0) {
                start = mid + 1;
            }
            else {
                end = mid - 1;
            }
        }
        return -1;
    }
    /**
     * A null or empty key gives -1, so lookup, remove and indexOfKey never match the empty key.
     */
    private int binarySearch(List<String> keys, String key) {
        if (keys == null) return -1;
        if (key == null || key.isEmpty()) return -1;
        int result = -1;
        int size = keys.size();
        if (size <= 0) {
            return result;
        }
        int start = 0;
        int end = size - 1;
        while (end >= start) {
            int mid = (start + end) / 2;
            String value = keys.get(mid);
            int cmp = key.compareTo(value);
            if (cmp == 0) {
                // found
                return mid;
            }
            if (cmp < 0) {
                end = mid - 1;
            }
            else {
                start = mid + 1;
            }
        }
        return -1;
    }


    public StringStore() {
        keys = new ArrayList<>();
        values = new ArrayList<>();
    }
    public int size() {
        return keys.size();
    }
    /**
     * Uses the same default-charset getBytes as toBytes, so the two sizes agree: key "a" with
     * value "12" counts 1+1+2+1 = 5 bytes.
     */
    private int byteLength() {
        int result = 0;
        try {
            for(int i = 0; i < keys.size(); i++) {
                result += keys.get(i).getBytes().length + 1; // +sperator
                result += values.get(i).getBytes().length + 1; // +last
            }
        }
        catch(Exception e) {}
        return result;
    }
    /**
     * Pairs come out in key order; {a=12} with toString's bytes gives "a", 2, "12", 1. Any failure
     * yields an empty array.
     */
    public byte[] toBytes(byte last, byte seperator) {
        try {
            byte[] bytes = new byte[byteLength()];
            int index = 0;
            for(int i = 0; i < keys.size(); i++) {
                byte[] k = keys.get(i).getBytes();
                byte[] v = values.get(i).getBytes();
                System.arraycopy(k, 0, bytes, index, k.length);
                index += k.length;
                bytes[index] = seperator;
                ++index;
                System.arraycopy(v, 0, bytes, index, v.length);
                index += v.length;
                bytes[index] = last;
                ++index;
            }
            return bytes;
        }
        catch(Exception e){}
        return new byte[0];
    }
    public String toText(byte last, byte seperator) {
        try {
            byte[] bytes = toBytes(last, seperator);
            return new String(bytes);
        }
        catch(Exception e){}
        return "";
    }

    /**
     * Merges through put, so a key in both stores takes the source's value. A failure part way
     * leaves the earlier pairs merged and returns false.
     */
    public boolean putAll(StringStore strstore) {
        if (strstore == null)
            return false;

        try {
            for (int i = 0; i < strstore.count(); i++) {
                put(strstore.keys.get(i), strstore.values.get(i));
            }
            return true;
        }
        catch(Exception e){}
        return false;
    }

    public void clear()
    {
        keys.clear();
        values.clear();
    }
    public int count()
    {
        return size();
    }

    public String getValueAt(int i) {
        try {
            if (i >=0 && i < values.size()) {
                return values.get(i);
            }
        }
        catch(Exception ignored){}
        return "";
    }
    public String getString(String key) {
        return lookup(key);
    }

    /**
     * An empty store gives null, not an empty array; each line already ends in a newline, e.g.
     * "a=12\n".
     */
    public String[] toLines() {
        try {
            int sz = keys.size();
            if (sz <= 0) return null;
            String[] lines = new String[sz];
            for (int i = 0; i < sz; i++) {
                lines[i] = keys.get(i) + "=" + values.get(i) + "\n";
            }
            return lines;
        }
        catch(Exception e){}
        return null;
    }
    @Override
    protected void finalize()
    {
        clear();
    }

    /**
     * Missing values read as "0"; any other text, "false" included, reads as true.
     */
    public boolean getBoolean(String key) {
        try {
            String v = lookup(key);
            if (v == null || v.isEmpty()) v = "0";
            return !v.equals("0");
        }
        catch(Exception e){}
        return false;
    }

    /**
     * Missing values give 0, and text that is not an int, e.g. "1.5", also gives 0 through the
     * catch.
     */
    public int getInt(String key) {
        try {
            String v = lookup(key);
            if (v == null || v.isEmpty()) v = "0";
            return Integer.parseInt(v);
        }
        catch(Exception e){}
        return 0;
    }

    public long getLong(String key) {
        try {
            String v = lookup(key);
            if (v == null || v.isEmpty()) v = "0";
            return Long.parseLong(v);
        }
        catch(Exception e){}
        return 0;
    }

    public int getLimit() { return limit; }
    public String getKeyAt(int i) {
        try {
            if (i >= 0 && i < keys.size()) {
                return keys.get(i);
            }
        }
        catch(Exception ignored){}
        return "";
    }

    public List<String> keys() { return keys; }
    // index 기반 value 구하기
    public String valueAtIndex(int i) {
        // key 와 동일한 index에 value 가 할당되므로
        try {
            if (i >= 0 && i < values.size()) {
                return values.get(i);
            }
        }
        catch(Exception ignored) {}
        return "";
    }
    public List<String> values() { return values; }

    // key로 value 찾기
    public String lookup(String key)
    {
        String value = "";
        try {
            int idx = binarySearch(keys, key);
            if (idx >= 0) value = values.get(idx);
            if (value == null || value.isEmpty()) value = "";
        }
        catch(Exception e){}
        return value;
    }
    public int indexOfKey(String key)
    {
        return binarySearch(keys(), key);
    }

    public void removeAt(int i) {
        try {
            if (i >= 0 && i < keys.size()) {
                keys.remove(i);
                values.remove(i);
            }
        }
        catch(Exception ignored) {}
    }
    public void remove(String key) {
        try {
            if (key == null || key.isEmpty()) return;
            int idx = binarySearch(keys, key);
            if (idx >= 0) {
                keys.remove(idx);
                values.remove(idx);
            }
        }
        catch(Exception ignored) {}
    }

    // byte[] 로 부터 로딩
    public int loadBytes(byte[] in) {
        // Clears first, so the store holds only what parses from in; returns the entry count.
        clear();
        return parseBytes(in, (byte)1, (byte)2);
    }

    @Override
    public String toString() {
        return toText((byte)1, (byte)2);
    }

    /**
     * Does not clear, so parsed pairs merge into the current entries. Rows lie between line bytes,
     * and empty rows are skipped. Each row is split at its first assign byte and stored through
     * put with trim on. The bytes "a", 2, "12", 1 give the row "a", 2, "12" and the pair a=12.
     */
    public int parseBytes(byte[] raw, byte line, byte assign) {
        try {
            int i, j;
            Vector<byte[]> rows = new Vector<byte[]>();

            for(i = 0, j = 0; i < raw.length; i = j+1) {
                j = FileUtils.indexOfByte(raw, i, line);
                if (j < 0) {
                    // 구분자가 더 없으면 남은 구간(마지막 바이트 제외)을 마지막 행으로 추가
                    int sz = raw.length - i - 1;
                    if (sz > 0) {
                        byte[] buf = new byte[sz];
                        System.arraycopy(raw, i, buf, 0, buf.length);
                        rows.addElement(buf);
                    }
                    break;
                }
                else {
                    int sz = j-i;
                    if (sz > 0) {
                        byte[] buf = new byte[sz];
                        System.arraycopy(raw, i, buf, 0, buf.length);
                        rows.addElement(buf);
                    }
                }
            }

            for(i = 0; i < rows.size(); i++) {
                byte[] row = rows.get(i);
                j = FileUtils.indexOfByte(row, 0, assign);
                // A row with no assign byte, or one at position 0, ends parsing, and every later
                // row is dropped.
                if (j <= 0) break;

                byte[] k = new byte[j];
                System.arraycopy(row, 0, k, 0, k.length);
                j = j+1;
                int sz = row.length - j;
                // An empty value is skipped here, not passed to put, so it does not remove an
                // existing key.
                if (sz > 0) {
                    byte[] v = new byte[sz];
                    System.arraycopy(row, j, v, 0, v.length);

                    this.put(new String(k), new String(v), true);
                }
            }
        }
        catch(Exception e) {}
        // Also reached after a failure such as a null raw, returning whatever count the store has.
        return size();
    }
}
