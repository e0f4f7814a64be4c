/*
 * Lists and extracts tar archives through TarFile, which reads the whole entry list when it opens.
 * Each listed entry keeps its position in that list as its index. The constructor closes the file
 * unless keepOpen is set, and copyEntry reopens it on demand.
 */
package app.archive;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.apache.commons.compress.archivers.tar.TarFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * tar through commons-compress TarFile, which reads any entry directly. Plain ustar names are
 * decoded with the charset they are found to be written in; PAX names are UTF-8.
 */
public class TarArchive extends EntryArchive {
    private TarFile tarFile;
    private List<TarArchiveEntry> tarEntries;

    public TarArchive(String path, boolean immediate) throws IOException {
        super(path, immediate);
        open();
        // Only regular files are listed, but i counts every entry, so indexes match tarEntries.
        for (int i = 0; i < tarEntries.size(); i++) {
            TarArchiveEntry entry = tarEntries.get(i);
            if (entry.isFile()) {
                addLatin1Entry(entry.getName(), i, entry.getSize(), false);
            }
        }
        finishEntries();
        if (!keepOpen) {
            resetState();
        }
    }

    private void open() throws IOException {
        if (tarFile != null) {
            return;
        }
        RandomAccessFile file = new RandomAccessFile(archivePath, "r");
        try {
            // ISO-8859-1 keeps each name's bytes for addLatin1Entry. false turns lenient parsing
            // off, so malformed header fields throw.
            tarFile = new TarFile(file.getChannel(), TarConstants.DEFAULT_BLKSIZE, TarConstants.DEFAULT_RCDSIZE,
                    "ISO-8859-1", false);
        } catch (IOException | RuntimeException e) {
            file.close();
            throw e;
        }
        // Built again on each reopen; the indexes stay valid as long as the file is unchanged.
        tarEntries = tarFile.getEntries();
    }

    @Override
    protected void copyEntry(Entry entry, OutputStream out) throws Exception {
        open();
        try (InputStream in = tarFile.getInputStream(tarEntries.get(entry.index))) {
            copy(in, out);
        }
    }

    @Override
    public void resetState() {
        super.resetState();
        if (tarFile != null) {
            try {
                tarFile.close();
            } catch (IOException ignored) {
            }
            // Set to null so that open reads the file again.
            tarFile = null;
        }
    }
}
