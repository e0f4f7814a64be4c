package app.archive;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * RAR (also cbr) through junrar, which reads RAR 2.x-4.x, not RAR5. In a solid archive each file
 * continues the unpacker state of the one before, so files are unpacked in order: a file before the
 * last one unpacked reopens the archive and starts again from the first.
 */
public class RarArchive extends EntryArchive {
    private Archive archive;
    private List<FileHeader> headers;
    /** Position in headers after the last file unpacked from the open archive. */
    private int nextIndex = 0;
    private boolean solid = false;

    public RarArchive(String path, boolean immediate) throws IOException {
        super(path, immediate);
        open();
        list();
        if (!keepOpen) {
            resetState();
        }
    }

    private void open() throws IOException {
        if (archive != null) {
            return;
        }
        try {
            archive = new Archive(new File(archivePath), password.isEmpty() ? null : password);
        } catch (RarException e) {
            throw new IOException(e);
        }
        // junrar logs and swallows most header errors: no main header means no RAR archive.
        if (archive.getMainHeader() == null) {
            resetState();
            throw new IOException("not a RAR archive: " + archivePath);
        }
        headers = archive.getFileHeaders();
        nextIndex = 0;
    }

    private void list() throws IOException {
        entries.clear();
        solid = false;
        for (int i = 0; i < headers.size(); i++) {
            FileHeader header = headers.get(i);
            solid |= header.isSolid();
            if (header.isDirectory()) {
                continue;
            }
            if (header.isUnicode()) {
                addEntry(header.getFileName(), null, i, header.getFullUnpackSize(), header.isEncrypted());
            } else {
                addEntry(null, header.getFileNameByteArray(), i, header.getFullUnpackSize(), header.isEncrypted());
            }
        }
        finishEntries();
        try {
            // With encrypted names, junrar lists nothing until the password opens them.
            headersEncrypted = archive.isEncrypted() && headers.isEmpty();
        } catch (RarException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void usePassword(String password) throws Exception {
        super.usePassword(password);
        resetState();
        open();
        if (headersEncrypted) {
            list();
            if (headersEncrypted) {
                throw new IOException("wrong password");
            }
        }
    }

    @Override
    protected void copyEntry(Entry entry, OutputStream out) throws Exception {
        if (solid && archive != null && entry.index < nextIndex) {
            resetState();
        }
        open();
        try {
            if (solid) {
                OutputStream skip = new OutputStream() {
                    @Override
                    public void write(int b) {
                    }

                    @Override
                    public void write(byte[] b, int off, int len) {
                    }
                };
                for (int i = nextIndex; i < entry.index; i++) {
                    if (!headers.get(i).isDirectory()) {
                        archive.extractFile(headers.get(i), skip);
                    }
                }
            }
            archive.extractFile(headers.get(entry.index), out);
            nextIndex = entry.index + 1;
        } catch (Exception e) {
            // The unpacker state is unknown now.
            resetState();
            throw e;
        }
    }

    @Override
    public void resetState() {
        super.resetState();
        if (archive != null) {
            try {
                archive.close();
            } catch (IOException ignored) {
            }
            archive = null;
        }
    }
}
