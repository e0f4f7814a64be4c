package app.archive;

import app.util.ByteBuf;
import app.util.FileNameNormalizer;

import charset.CharsetDetector;
import encoding.TextEncoding;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/**
 * The part the per-format readers share: the entry table, lookup by name, and extraction to a
 * file, a ByteBuf or a byte array, all through the one copyEntry each format writes.
 * A reader lists its archive with addEntry and then calls finishEntries: fileNames keeps the
 * archive's own order (directories left out), entries is sorted by normalized name for
 * binarySearchName.
 */
abstract class EntryArchive extends ArchiveHandler {

    /** One file of the archive; index is its position in the format's own list or stream. */
    protected static class Entry extends ArchiveEntry {
        public int index;
        public long size;
        public boolean encrypted;
        byte[] rawName;
    }

    protected final String archivePath;
    /**
     * Set by ArchiveReader.open (true), where page after page is read next: readers that hold the
     * file open keep it open. Otherwise (a quick look from openWithPassword) they let it go after
     * listing and open it again when an entry is asked for.
     */
    protected final boolean keepOpen;
    /** The names themselves are locked: nothing is listed until a password opens them. */
    protected boolean headersEncrypted = false;
    /** The password in use; "" for none. */
    protected String password = "";

    EntryArchive(String path, boolean immediate) throws IOException {
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        archivePath = path;
        keepOpen = immediate;
    }

    /** Writes the whole data of entry to out; throws on any failure (wrong password too). */
    protected abstract void copyEntry(Entry entry, OutputStream out) throws Exception;

    /**
     * Makes password the one used from now on. Readers whose names are locked list them here, and
     * throw when the password does not unlock them.
     */
    protected void usePassword(String password) throws Exception {
        this.password = password;
    }

    // ---------------------------------------------------------------------
    // Listing
    // ---------------------------------------------------------------------

    /**
     * Adds a file. rawName, when given, is the name's bytes in an unknown charset: finishEntries
     * decodes all such names with the charset they are found to be written in, and name is not used.
     */
    protected void addEntry(String name, byte[] rawName, int index, long size, boolean encrypted) {
        Entry entry = new Entry();
        entry.path = name;
        entry.rawName = rawName;
        entry.index = index;
        entry.size = size;
        entry.encrypted = encrypted;
        entries.add(entry);
    }

    /**
     * Adds a file whose name the library decoded as ISO-8859-1, which keeps its bytes: they are
     * decoded like a raw name. A name holding characters above U+00FF was decoded from a
     * charset the format names (a tar PAX header) and is kept as it is.
     */
    protected void addLatin1Entry(String name, int index, long size, boolean encrypted) {
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) > 0xFF) {
                addEntry(name, null, index, size, encrypted);
                return;
            }
        }
        addEntry(null, name.getBytes(StandardCharsets.ISO_8859_1), index, size, encrypted);
    }

    protected void finishEntries() {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (ArchiveEntry e : entries) {
            Entry entry = (Entry) e;
            if (entry.rawName != null) {
                raw.write(entry.rawName, 0, entry.rawName.length);
                raw.write('\n');
            }
        }
        String charsetName = "UTF-8";
        if (raw.size() > 0) {
            TextEncoding encoding = CharsetDetector.detect(raw.toByteArray(), 0);
            if (encoding != TextEncoding.ttAuto && encoding != TextEncoding.ttUNICODE
                    && encoding != TextEncoding.ttUNICODE_BE) {
                charsetName = encoding.getCharsetName();
            }
        }
        fileNames.clear();
        for (ArchiveEntry e : entries) {
            Entry entry = (Entry) e;
            if (entry.rawName != null) {
                char[] text = CharsetDetector.decodeCharset(null, entry.rawName, charsetName);
                entry.path = (text != null) ? new String(text) : new String(entry.rawName, StandardCharsets.ISO_8859_1);
                entry.rawName = null;
            }
            // Names written on Windows may use backslashes.
            entry.path = entry.path.replace('\\', '/');
            entry.name = FileNameNormalizer.normalize(entry.path);
            fileNames.add(entry.path);
        }
        Collections.sort(entries, (a, b) -> a.name.compareTo(b.name));
        filteredNames.clear();
        namesFiltered = false;
    }

    /** The entry with that name: exactly, else ignoring case, backslashes and a leading slash. */
    protected Entry findEntry(String entryPath) {
        int i = binarySearchName(entries, entryPath, false);
        if (i >= 0) {
            return (Entry) entries.get(i);
        }
        if (entryPath == null || entryPath.isEmpty()) {
            return null;
        }
        String wanted = FileNameNormalizer.normalize(entryPath.replace('\\', '/'));
        while (wanted.startsWith("/")) {
            wanted = wanted.substring(1);
        }
        for (ArchiveEntry e : entries) {
            if (e.name.equalsIgnoreCase(wanted)) {
                return (Entry) e;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------
    // ArchiveHandler
    // ---------------------------------------------------------------------

    @Override
    public long getFileSize(String filePath) {
        Entry entry = findEntry(filePath);
        return entry != null ? entry.size : -1;
    }

    @Override
    public boolean isEncrypted() {
        if (headersEncrypted) {
            return true;
        }
        for (ArchiveEntry e : entries) {
            if (((Entry) e).encrypted) {
                return true;
            }
        }
        return false;
    }

    /**
     * An archive with nothing locked takes any password. Otherwise the password is put in use and
     * the smallest locked entry is read with it; reading that lasts longer than timeoutMs (when
     * above 0) without an error counts as a pass. A failed password puts the previous one back.
     */
    @Override
    public synchronized boolean testPassword(String password, int timeoutMs) {
        if (!isEncrypted()) {
            passwordChecked = true;
            return true;
        }
        String previous = this.password;
        try {
            usePassword(password == null ? "" : password);
            Entry probe = null;
            for (ArchiveEntry e : entries) {
                Entry entry = (Entry) e;
                if (entry.encrypted && (probe == null || entry.size < probe.size)) {
                    probe = entry;
                }
            }
            if (probe != null) {
                copyEntry(probe, new Deadline(timeoutMs));
            }
            passwordChecked = true;
            return true;
        } catch (Exception e) {
            // Libraries may wrap the deadline's exception in their own.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof Deadline.Expired) {
                    passwordChecked = true;
                    return true;
                }
            }
            try {
                usePassword(previous);
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    /** The entry goes to outputPath through a ".part" file, so a failure leaves no broken file. */
    @Override
    public synchronized boolean extractFile(String outputPath, String entryPath) {
        Entry entry = findEntry(entryPath);
        if (entry == null || outputPath == null || outputPath.isEmpty()) {
            return false;
        }
        File target = new File(outputPath);
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
            outputDir = parent.getPath();
        }
        File part = new File(outputPath + ".part");
        extracting = true;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(part))) {
            copyEntry(entry, out);
        } catch (Exception e) {
            part.delete();
            return false;
        } finally {
            extracting = false;
        }
        target.delete();
        if (!part.renameTo(target)) {
            part.delete();
            return false;
        }
        return true;
    }

    /** targetStream is emptied first and then holds the entry's data. */
    @Override
    public synchronized boolean extractToStream(ByteBuf targetStream, String entryPath) {
        Entry entry = findEntry(entryPath);
        if (entry == null || targetStream == null) {
            return false;
        }
        targetStream.clear();
        extracting = true;
        try {
            copyEntry(entry, targetStream);
            return true;
        } catch (Exception e) {
            targetStream.clear();
            return false;
        } finally {
            extracting = false;
        }
    }

    @Override
    public byte[] readEntry(String entryPath) {
        ByteBuf buf = new ByteBuf();
        if (!extractToStream(buf, entryPath)) {
            return null;
        }
        return Arrays.copyOf(buf.bytes, buf.length());
    }

    // ---------------------------------------------------------------------
    // Helpers for the readers
    // ---------------------------------------------------------------------

    protected static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /** Swallows what is written, and stops the copy once the time is up. */
    private static class Deadline extends OutputStream {
        static class Expired extends IOException {
        }

        private final long end;

        Deadline(int timeoutMs) {
            end = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : Long.MAX_VALUE;
        }

        @Override
        public void write(int b) throws IOException {
            check();
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            check();
        }

        private void check() throws Expired {
            if (System.currentTimeMillis() > end) {
                throw new Expired();
            }
        }
    }
}
