/*
 * Lists and extracts a gzip file as either a tar archive or a single file. The constructor reads
 * the first 512 decompressed bytes, decides between tar and single file, and lists the entries.
 * Every extraction opens the file again and decompresses it from the start. In a tar, the entry
 * index counts every tar entry, including those skipped, so copyEntry can count forward to the
 * same position.
 */
package app.archive;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * gzip through commons-compress. A .tgz, .tar.gz, or any gzip whose content starts like a tar, is
 * read as the tar inside (each entry found by unpacking from the start); any other gzip holds one
 * file, named as its header says or as the archive without ".gz".
 */
public class GzArchive extends EntryArchive {
    /**
     * Set once in the constructor; copyEntry takes its path from this.
     */
    private final boolean tar;

    public GzArchive(String path, boolean immediate) throws IOException {
        super(path, immediate);
        String lower = path.toLowerCase();
        String storedName;
        try (GzipCompressorInputStream in = open()) {
            // 512 bytes is one tar header block. read may return fewer bytes than asked, so the
            // loop keeps reading until the block is full or the stream ends, and n can stay below
            // 512 for a short file.
            byte[] head = new byte[512];
            int n = 0;
            int r;
            while (n < head.length && (r = in.read(head, n, head.length - n)) > 0) {
                n += r;
            }
            tar = lower.endsWith(".tgz") || lower.endsWith(".tar.gz") || TarArchiveInputStream.matches(head, n);
            // The name comes from the gzip header, which the stream has already parsed; it is null
            // or empty when the header holds none.
            storedName = in.getMetaData().getFileName();
        }
        if (tar) {
            // Names are read as ISO-8859-1 so that addLatin1Entry gets their bytes unchanged.
            try (TarArchiveInputStream in = new TarArchiveInputStream(open(), "ISO-8859-1")) {
                TarArchiveEntry entry;
                for (int i = 0; (entry = in.getNextEntry()) != null; i++) {
                    // Directories and links are left out, but i still counts them.
                    if (entry.isFile()) {
                        addLatin1Entry(entry.getName(), i, entry.getSize(), false);
                    }
                }
            }
        } else {
            String name = storedName;
            // Without a stored name, the archive's own name is used: "notes.txt.gz" becomes
            // "notes.txt". The suffix test is done on the lower-cased path, so ".GZ" is cut off as
            // well.
            if (name == null || name.isEmpty()) {
                name = new File(path).getName();
                if (lower.endsWith(".gz")) {
                    name = name.substring(0, name.length() - 3);
                }
            }
            addEntry(name, null, 0, storedSize(), false);
        }
        finishEntries();
    }

    private GzipCompressorInputStream open() throws IOException {
        InputStream file = new BufferedInputStream(new FileInputStream(archivePath));
        try {
            // true makes the stream read every member of a concatenated gzip, not only the first.
            return new GzipCompressorInputStream(file, true);
        } catch (IOException | RuntimeException e) {
            // The stream was never handed back, so the file is closed here.
            file.close();
            throw e;
        }
    }

    /** The size the gzip trailer gives (modulo 4 GiB, last member only); -1 when unreadable. */
    private long storedSize() {
        try (RandomAccessFile file = new RandomAccessFile(archivePath, "r")) {
            // 18 bytes is the smallest possible gzip: a 10-byte header plus an 8-byte trailer.
            if (file.length() < 18) {
                return -1;
            }
            file.seek(file.length() - 4);
            byte[] b = new byte[4];
            file.readFully(b);
            // The four trailer bytes are little-endian: 00 10 00 00 gives 4096.
            return (b[0] & 0xFFL) | (b[1] & 0xFFL) << 8 | (b[2] & 0xFFL) << 16 | (b[3] & 0xFFL) << 24;
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    protected void copyEntry(Entry entry, OutputStream out) throws Exception {
        // The single entry is the whole decompressed stream, so the entry passed in is not
        // consulted.
        if (!tar) {
            try (InputStream in = open()) {
                copy(in, out);
            }
            return;
        }
        try (TarArchiveInputStream in = new TarArchiveInputStream(open(), "ISO-8859-1")) {
            // Calling getNextEntry index+1 times leaves the stream at the start of the wanted
            // entry's data. copy then stops where that entry ends.
            for (int i = 0; i <= entry.index; i++) {
                if (in.getNextEntry() == null) {
                    throw new IOException("entry not found: " + entry.path);
                }
            }
            copy(in, out);
        }
    }
}
