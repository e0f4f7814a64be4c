package app.archive;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.arj.ArjArchiveEntry;
import org.apache.commons.compress.archivers.arj.ArjArchiveInputStream;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ARJ through commons-compress, which reads the archive as a stream: each entry is found by
 * reading from the start. The library unpacks stored entries only; compressed or garbled
 * (encrypted) ones are listed but fail to extract.
 */
public class ArjArchive extends EntryArchive {

    public ArjArchive(String path, boolean immediate) throws IOException {
        super(path, immediate);
        try (ArjArchiveInputStream in = open()) {
            ArjArchiveEntry entry;
            for (int i = 0; (entry = in.getNextEntry()) != null; i++) {
                if (!entry.isDirectory()) {
                    addLatin1Entry(entry.getName(), i, entry.getSize(), false);
                }
            }
        }
        finishEntries();
    }

    /** Names come as ISO-8859-1, which keeps their bytes for finishEntries. */
    private ArjArchiveInputStream open() throws IOException {
        InputStream file = new BufferedInputStream(new FileInputStream(archivePath));
        try {
            return new ArjArchiveInputStream(file, "ISO-8859-1");
        } catch (ArchiveException | RuntimeException e) {
            file.close();
            throw new IOException(e);
        }
    }

    @Override
    protected void copyEntry(Entry entry, OutputStream out) throws Exception {
        try (ArjArchiveInputStream in = open()) {
            ArjArchiveEntry arjEntry = null;
            for (int i = 0; i <= entry.index; i++) {
                arjEntry = in.getNextEntry();
                if (arjEntry == null) {
                    throw new IOException("entry not found: " + entry.path);
                }
            }
            if (!in.canReadEntryData(arjEntry)) {
                throw new IOException("unsupported ARJ method: " + entry.path);
            }
            copy(in, out);
        }
    }
}
