/*
 * Lists and extracts 7z archives. open builds a SevenZFile over the file's channel and collects
 * every entry into sevenZEntries; list turns the entries that have data into the shared entry
 * table. The constructor closes the file again unless keepOpen is set, and copyEntry reopens it on
 * demand. usePassword closes the file and opens it again with the new password; when the names
 * were locked, it also lists the archive then.
 */
package app.archive;

import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * 7z through commons-compress (LZMA/LZMA2 need xz). The file is read through a FileChannel, which
 * older Android versions have too. An archive whose names are encrypted opens with nothing listed
 * and isEncrypted true; testPassword then lists it.
 */
public class SevenZipArchive extends EntryArchive {
    /**
     * Null while closed; open builds it again from archivePath and password.
     */
    private SevenZFile sevenZFile;
    /**
     * An entry's index is its position in this list.
     */
    private final List<SevenZArchiveEntry> sevenZEntries = new ArrayList<>();

    public SevenZipArchive(String path, boolean immediate) throws IOException {
        super(path, immediate);
        try {
            open();
            list();
        } catch (PasswordRequiredException e) {
            headersEncrypted = true;
        }
        if (!keepOpen) {
            resetState();
        }
    }

    private void open() throws IOException {
        // Already open: nothing is rebuilt, so the open file keeps the password it was opened
        // with.
        if (sevenZFile != null) {
            return;
        }
        RandomAccessFile file = new RandomAccessFile(archivePath, "r");
        try {
            SevenZFile.Builder builder = SevenZFile.builder().setSeekableByteChannel(file.getChannel());
            // An empty password means none is given to the library.
            if (!password.isEmpty()) {
                builder.setPassword(password.toCharArray());
            }
            sevenZFile = builder.get();
        } catch (IOException | RuntimeException e) {
            // The channel belongs to this file, so it is closed when building the reader fails.
            file.close();
            throw e;
        }
        // Cleared so that reopening after resetState does not add the entries a second time.
        sevenZEntries.clear();
        // Walking the entries fills in their content methods, which tell encryption; nothing is
        // unpacked until an entry is read.
        SevenZArchiveEntry entry;
        while ((entry = sevenZFile.getNextEntry()) != null) {
            sevenZEntries.add(entry);
        }
    }

    private void list() {
        entries.clear();
        for (int i = 0; i < sevenZEntries.size(); i++) {
            SevenZArchiveEntry entry = sevenZEntries.get(i);
            // Directories and entries without a data stream, such as empty files, are not listed,
            // but i still counts them.
            if (entry.isDirectory() || !entry.hasStream()) {
                continue;
            }
            addEntry(entry.getName(), null, i, entry.getSize(), isLocked(entry));
        }
        finishEntries();
        headersEncrypted = false;
    }

    private static boolean isLocked(SevenZArchiveEntry entry) {
        Iterable<? extends SevenZMethodConfiguration> methods = entry.getContentMethods();
        if (methods != null) {
            for (SevenZMethodConfiguration method : methods) {
                // Only the AES-256/SHA-256 method marks an entry as locked.
                if (method.getMethod() == SevenZMethod.AES256SHA256) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void usePassword(String password) throws Exception {
        super.usePassword(password);
        resetState();
        open();
        // list only runs when the names were locked. If open throws, headersEncrypted keeps its
        // value.
        if (headersEncrypted) {
            list();
        }
    }

    @Override
    protected void copyEntry(Entry entry, OutputStream out) throws Exception {
        open();
        // The 7z reader opens a stream for the entry at its position in the archive, not by
        // reading forward from the current point.
        try (InputStream in = sevenZFile.getInputStream(sevenZEntries.get(entry.index))) {
            copy(in, out);
        }
    }

    @Override
    public void resetState() {
        super.resetState();
        if (sevenZFile != null) {
            try {
                sevenZFile.close();
            } catch (IOException ignored) {
            }
            // Set to null so that the next open builds a new reader.
            sevenZFile = null;
        }
    }
}
