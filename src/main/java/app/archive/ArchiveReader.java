/*
 * Wraps one ArchiveHandler per opened file. openArchive detects the format from the extension,
 * builds the matching subclass and stores it in handler. Every other method forwards to that
 * handler, or returns null, -1 or false when none is open. Switching to a different format first
 * clears and drops the previous handler, and the per-format fields only track the current
 * instance. The enabled flag is pushed to the handler before each extraction or read.
 */
package app.archive;

import app.util.ByteBuf;

import java.util.List;

/**
 * Stable facade for reading archive contents.
 */
public class ArchiveReader {
    private ArchiveHandler handler = null;
    private ArchiveHandler.ArchiveFormat format = ArchiveHandler.ArchiveFormat.AUTO;

    private ZipFallbackArchive zipFallbackArchive = null;
    private ZipArchive zipArchive = null;
    private SevenZipArchive sevenZipArchive = null;
    private RarArchive rarArchive = null;
    private ArjArchive arjArchive = null;
    private TarArchive tarArchive = null;
    private GzArchive gzArchive = null;
    private boolean enabled = true;

    public void reset() {
        if (handler != null) {
            handler.clearEntries();
        }
    }

    /**
     * An exception from resetState is swallowed, so it cannot stop the references below from being
     * cleared.
     */
    public void close() {
        try {
            if (handler != null) {
                handler.resetState();
            }
        } catch (Exception ignored) {
        }
        handler = null;
        zipFallbackArchive = null;
        zipArchive = null;
        sevenZipArchive = null;
        rarArchive = null;
        arjArchive = null;
        tarArchive = null;
        gzArchive = null;
    }

    public void release() {
        // The order matters: reset needs the handler that close then discards.
        reset();
        close();
    }

    public String password = "";

    public List<String> getFileNames() {
        // Null, not an empty list, when no archive is open.
        return handler != null ? handler.getFileNames() : null;
    }

    public List<String> getFilteredFileNames() {
        return handler != null ? handler.getFilteredFileNames() : null;
    }

    public long getFileSize(String path) {
        if (handler != null) {
            return handler.getFileSize(path);
        }
        return -1;
    }

    public ArchiveHandler.ArchiveFormat getFormat() {
        return format;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean open(String path) {
        return openArchive(path, true);
    }

    /**
     * Opens without the immediate flag, and returns false if opening fails. Without a password the
     * result is whether the archive is encrypted, not whether it opened. With a password the
     * result is that of testPassword.
     */
    public boolean openWithPassword(String path, String password, int timeoutMs) {
        boolean opened = openArchive(path, false);
        if (!opened) {
            return false;
        }

        // Bez hesla jen kontrola šifrovaného archivu
        if (password == null || password.isEmpty()) {
            return isEncrypted();
        }

        // S heslem - kontrola hesla
        return testPassword(password, timeoutMs);
    }

    /**
     * If the detected format equals the previous one, release is skipped, and the old handler is
     * dropped without clearEntries or resetState. format is updated before construction, so it
     * stays set even when opening fails. BZIP2 and AUTO have no branch and return false.
     */
    public boolean openArchive(String path, boolean immediate) {
        if (path == null || path.isEmpty()) {
            return false;
        }

        ArchiveHandler.ArchiveFormat detected = ArchiveHandler.detectFormat(path);

        if (detected != getFormat()) {
            // Close current format
            release();
        }

        // Start new format
        format = detected;
        handler = null;

        // An exception from the ZipArchive constructor falls through to ZipFallbackArchive. False
        // is returned only if both constructors throw.
        if (getFormat() == ArchiveHandler.ArchiveFormat.ZIP) {
            try {
                zipArchive = null;
                zipArchive =  new ZipArchive(path, immediate);
                handler = zipArchive;
                return true;
            } catch (Exception ex) {
                zipArchive = null;
            }
            try {
                zipFallbackArchive = null;
                zipFallbackArchive = new ZipFallbackArchive(path, immediate);
                handler = zipFallbackArchive;
                return true;
            } catch (Exception ex) {
                zipFallbackArchive = null;
            }
            return false;

        } else if ((getFormat() == ArchiveHandler.ArchiveFormat.GZ ) || (getFormat() == ArchiveHandler.ArchiveFormat.TGZ)) {
            try {
                gzArchive = null;
                gzArchive = new GzArchive(path, immediate);
                handler = gzArchive;
                return true;
            } catch (Exception ex) {
                zipFallbackArchive = null;
            }
            return false;
        } else if (getFormat() == ArchiveHandler.ArchiveFormat.SEVEN_ZIP) {

            try {
                sevenZipArchive = null;
                sevenZipArchive = new SevenZipArchive(path, immediate);
                handler = sevenZipArchive;
                return true;
            } catch (Exception ex) {
                sevenZipArchive = null;
            }
            return false;
        } else if (getFormat() == ArchiveHandler.ArchiveFormat.RAR) {
            try {
                rarArchive = null;
                rarArchive = new RarArchive(path, immediate);
                handler = rarArchive;
                return true;
            } catch (Exception ex) {
                rarArchive = null;
            }
            return false;
        } else if (getFormat() == ArchiveHandler.ArchiveFormat.ARJ) {
            try {
                arjArchive = null;
                arjArchive = new ArjArchive(path, immediate);
                handler = arjArchive;
                return true;
            } catch (Exception ex) {
                arjArchive = null;
            }
            return false;
        } else if (getFormat() == ArchiveHandler.ArchiveFormat.TAR) {
            try {
                tarArchive = null;
                tarArchive = new TarArchive(path, immediate);
                handler = tarArchive;
                return true;
            } catch (Exception ex) {
                tarArchive = null;
            }
            return false;
        }
        return false;
    }

    public boolean isEncrypted() {
        return handler != null ? handler.isEncrypted() : false;
    }

    public boolean testPassword(String password, int timeoutMs) {
        return handler != null ? handler.testPassword(password, timeoutMs) : false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean extractFile(String outputPath, String entryPath) {
        if (handler != null) {
            // The enabled flag is sent on every call, so a setEnabled made between extractions
            // reaches the handler.
            handler.setEnabled(isEnabled());
            return handler.extractFile(outputPath, entryPath);
        }
        return false;
    }

    public boolean extractToStream(ByteBuf out, String entryPath) {
        if (handler != null) {
            handler.setEnabled(isEnabled());
            return handler.extractToStream(out, entryPath);
        }
        return false;
    }

    public byte[] readEntry(String entryPath) {
        if (handler != null) {
            handler.setEnabled(isEnabled());
            return handler.readEntry(entryPath);
        }
        return null;
    }
}
