package app.archive;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * ZIP (also cbz, jar ...) through zip4j, which reads ZipCrypto and AES entries once a password is
 * in use. zip4j opens the file for each read, so nothing is held open. It refuses archives with
 * compression methods other than store and deflate; ArchiveReader then tries ZipFallbackArchive.
 */
public class ZipArchive extends EntryArchive {
    private final ZipFile zipFile;
    private final List<FileHeader> headers;

    public ZipArchive(String path, boolean immediate) throws IOException {
        super(path, immediate);
        zipFile = new ZipFile(path);
        // ISO-8859-1 keeps each name's bytes as they are; finishEntries decodes them.
        zipFile.setCharset(StandardCharsets.ISO_8859_1);
        headers = zipFile.getFileHeaders();
        for (int i = 0; i < headers.size(); i++) {
            FileHeader header = headers.get(i);
            if (header.isDirectory()) {
                continue;
            }
            byte[] raw = header.getFileName().getBytes(StandardCharsets.ISO_8859_1);
            if (header.isFileNameUTF8Encoded()) {
                addEntry(new String(raw, StandardCharsets.UTF_8), null, i, header.getUncompressedSize(), header.isEncrypted());
            } else {
                addEntry(null, raw, i, header.getUncompressedSize(), header.isEncrypted());
            }
        }
        finishEntries();
    }

    @Override
    protected void usePassword(String password) throws Exception {
        super.usePassword(password);
        zipFile.setPassword(password.isEmpty() ? null : password.toCharArray());
    }

    @Override
    protected void copyEntry(Entry entry, OutputStream out) throws Exception {
        // A wrong password fails here: at the ZipCrypto header check, the AES password check, or the CRC.
        try (ZipInputStream in = zipFile.getInputStream(headers.get(entry.index))) {
            copy(in, out);
        }
    }
}
