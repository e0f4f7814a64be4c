/*
 * Lists a ZIP archive's entries through commons-compress and copies one entry's data on request.
 * The constructor opens the archive and registers each non-directory entry under its position in
 * zipEntries. Unless keepOpen is set, it then closes the file again. copyEntry reopens it through
 * open, which rereads the entry list so the stored indexes find the same entries.
 */
package app.archive;

import org.apache.commons.compress.archivers.zip.UnicodePathExtraField;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.List;

/**
 * ZIP through commons-compress, for archives zip4j refuses (Deflate64, BZip2, implode, shrink
 * ...). Names without the UTF-8 flag or a Unicode path field are decoded with the charset they
 * are found to be written in (CP949, Shift_JIS ...). It cannot decrypt: encrypted entries fail.
 */
public class ZipFallbackArchive extends EntryArchive {
    private ZipFile zipFile;
    private List<ZipArchiveEntry> zipEntries;

    public ZipFallbackArchive(String path, boolean immediate) throws IOException {
        super(path, immediate);
        open();
        for (int i = 0; i < zipEntries.size(); i++) {
            ZipArchiveEntry entry = zipEntries.get(i);
            if (entry.isDirectory()) {
                continue;
            }
            boolean encrypted = entry.getGeneralPurposeBit().usesEncryption();
            // Flagged or Unicode-path names are passed already decoded; any other name is passed
            // as raw bytes for the base class to decode.
            if (entry.getGeneralPurposeBit().usesUTF8ForNames()
                    || entry.getExtraField(UnicodePathExtraField.UPATH_ID) != null) {
                addEntry(entry.getName(), null, i, entry.getSize(), encrypted);
            } else {
                addEntry(null, entry.getRawName(), i, entry.getSize(), encrypted);
            }
        }
        finishEntries();
        if (!keepOpen) {
            resetState();
        }
    }

    private void open() throws IOException {
        if (zipFile != null) {
            return;
        }
        RandomAccessFile file = new RandomAccessFile(archivePath, "r");
        try {
            zipFile = ZipFile.builder().setSeekableByteChannel(file.getChannel()).get();
        } catch (IOException | RuntimeException e) {
            file.close();
            throw e;
        }
        zipEntries = Collections.list(zipFile.getEntries());
    }

    @Override
    protected void copyEntry(Entry entry, OutputStream out) throws Exception {
        open();
        ZipArchiveEntry zipEntry = zipEntries.get(entry.index);
        // This is false for encrypted entries and unsupported methods, giving a named error before
        // any bytes reach out.
        if (!zipFile.canReadEntryData(zipEntry)) {
            throw new IOException("cannot read " + zipEntry.getName());
        }
        try (InputStream in = zipFile.getInputStream(zipEntry)) {
            copy(in, out);
        }
    }

    @Override
    public void resetState() {
        super.resetState();
        // Setting null lets the next open build a fresh ZipFile instead of returning early.
        ZipFile.closeQuietly(zipFile);
        zipFile = null;
    }
}
