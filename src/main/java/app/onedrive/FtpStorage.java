/*
 * Gives the app access to an FTP server's files through the FileCache base class. One FTPClient
 * session is opened, reused and torn down here. Directories are listed into catalog entry strings
 * and cached, remote files are downloaded to local paths with retries, local files are uploaded,
 * and server entries are renamed or deleted. Most operations first go through connect, directly or
 * via listFilesFiltered, which reuses the session while the settings key stored at login still
 * matches; isReady is the teardown that logs out and disconnects. GlobalState holds a status code
 * that each step sets to a nonzero value before it works and to 0 on success, and connect's
 * cleanup reads it to decide whether to drop the session.
 */
package app.onedrive;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import activity.BaseActivity;

import app.util.CatalogEntry;
import app.util.FileExtensions;
import app.util.FileUtils;
import app.util.GlobalState;
import app.util.ServerInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import app.settings.AppSettings;
import app.settings.ConflictPolicy;
import app.settings.StorageHelper;
import app.settings.StoragePaths;
import charset.CharsetDetector;

/**
 * Uses base-class fields kind, cacheType, cacheName, cacheDir, dirty and settingsKey, plus the
 * shared byte counters, display name and cancel flag that the transfer loops update.
 */
public class FtpStorage extends FileCache {
    /**
     * One control connection shared by every method; isReady and onReset close it, and connect
     * reopens it.
     */
    private final FTPClient client = new FTPClient();

    /**
     * Marks this cache as FTP, derives cacheName from cacheType, and gives the settings object the
     * same protocol.
     */
    public FtpStorage() {
        kind = ServerInfo.Protocol.FTP;
        cacheType = "FTP";
        cacheName = "easyview.ftp.cache." + cacheType;
        getSettings().setProtocol(kind);
    }

    /**
     * Returns the remote size only when listing the path yields exactly one regular file. A
     * directory, a missing path, several matches or any exception gives -1, which downloadWithHash
     * then replaces with the caller's length.
     */
    private long getFileSize(BaseActivity activity, final String path) {
        long ret = -1;

        try {
            GlobalState.setCurrent(-1);
            GlobalState.setCurrent(-1);
            FTPFile[] files = this.client.listFiles(path);
            if (files != null && files.length == 1 && files[0].isFile()) {
                GlobalState.setCurrent(0);
                return files[0].getSize();
            }
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Changes the server working directory and records the path as current through setCurrentPath
     * only when the server accepts. On refusal or an exception the status stays nonzero and false
     * is returned, so listFilesFiltered can try its fallbacks.
     */
    private boolean changeDirectory(final String path) {
        try {
            GlobalState.setCurrent(-1004);
            if (this.client.changeWorkingDirectory(path)) {
                GlobalState.setCurrent(0);
                setCurrentPath(path);
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * True on API level 14 or later.
     */
    public static boolean isModernAndroid() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Acts as the session teardown. It resets the current path to root and, if the settings are
     * marked dirty or the client is connected, logs out and disconnects. It always returns true.
     */
    @Override
    public boolean isReady(Context context) {
        boolean ret = true;

        setCurrentPath("/");

        // Logout and disconnect each sit in their own try, so a failed logout on a broken link
        // still lets disconnect close the socket.
        if (dirty || this.client.isConnected()) {
            try {
                this.client.logout();
            } catch (Exception e) {
            }
            try {
                this.client.disconnect();
            } catch (Exception e) {
            }
        }

        return ret;
    }

    /**
     * Passes its string arguments as a list to deleteFileList and returns that result; any
     * exception gives false.
     */
    @Override
    public boolean downloadFiles(BaseActivity activity, Handler handler, String... params) {
        try {
            return deleteFileList(activity, handler, new ArrayList<String>(Arrays.asList(params)));
        } catch (Exception e) {
        }
        return false;
    }

	/**
	 * Downloads the remote file smb_url to dest_path and returns true when the local copy ends up
	 * with the expected length. Before any network use it drops a stale local copy whose size
	 * disagrees with the cached listing, and it returns at once when the local file already has
	 * the caller's length. Otherwise it checks that the file appears in the cached directory
	 * listing and makes up to five transfer attempts.
	 */
	@Override
	public boolean downloadWithHash(BaseActivity activity, Handler handler, String smb_path, String smb_url, long length, String dest_path, boolean overwrite) {
        boolean ret = false;

        GlobalState.setCurrent(-1010);
        FileCache.setCancelled(false);
        // dest_path must parse as a catalog entry; if it does not, nothing is done and false is
        // returned.
        CatalogEntry entry = CatalogEntry.parse(dest_path);
		if (entry == null) {
			return false;
		}
		// A local copy whose size differs from the length recorded in the cached parent listing is
		// deleted so it is fetched again. For example, a 900-byte file against a listed 1000 is
		// removed, while a missing listing or entry leaves the file alone.
		final java.io.File file = new java.io.File(dest_path);
		if (file.exists() && file.isFile()) {
			try {
				final long fileSize = file.length();
				final String relativePath = StoragePaths.normalizeRelative(activity, entry.getName());
				final List<String> listing = getCachedList(activity, FileUtils.stripTrailingSlash(FileUtils.getParentDir(relativePath)));
				if (listing != null) {
					int idx = indexOfPath(activity, listing, relativePath);
					if (idx >= 0) {
						entry = CatalogEntry.parse(listing.get(idx));
						if (entry != null && fileSize != entry.getLength()) {
							file.delete();
						}
					}
				}
			} catch (final java.lang.Exception e2) {
			}
		}
		// A nonempty local file that already has the caller's length is kept: its modification
		// time is set to now and no transfer happens. A length of 0 never matches here because of
		// the length > 0 test.
		final java.io.File oFile = new java.io.File(dest_path);
		if (oFile.exists() && oFile.isFile() && oFile.length() > 0 && oFile.length() == length) {
			oFile.setLastModified(System.currentTimeMillis());
			return true;
		}        
        try {
            GlobalState.setCurrent(-1010);
            FileCache.setCancelled(false);
            setDisplayName(smb_url);
            
            // dirname is the parent of the remote name and is used for the cache lookup; filePath
            // is the server path that is actually retrieved.
            String dirname = FileUtils.getParentDir(FileUtils.stripTrailingSlash(smb_url));
            String filePath = resolvePath(activity, smb_url);
            FileUtils.getParentDir(FileUtils.stripTrailingSlash(filePath));

            GlobalState.setCurrent(-1010);
            
            // The server's size is preferred; -1 from getFileSize, such as for a directory or a
            // failed listing, falls back to the caller's length.
            setExpectedLength(getFileSize(activity, filePath));
            if (getExpectedLength() < 0) 
                setExpectedLength(length);

			try {
				final java.io.File dstFile = new java.io.File(dest_path);
				// An existing destination already of the expected size counts as done when
				// overwrite is set or the conflict policy value is 0.
				if (dstFile.exists() && dstFile.length() == getExpectedLength()) {
					if (overwrite || AppSettings.getConflictPolicy() == 0) {
						GlobalState.setCurrent(0);
						FileCache.setCancelled(false);
						return true;
					}
				}
			} catch (final java.lang.Exception e) {
			}

			// The file must appear in the cached listing of its directory. The directory is listed
			// once on a cache miss, and a listing that is still missing or an absent entry ends
			// with false before any transfer.
			java.util.List<String> cached_paths = getCachedPaths(activity, dirname);
			if (cached_paths == null) {
				listFiles(activity, handler, dirname);
				cached_paths = getCachedPaths(activity, dirname);
			}
			if (cached_paths == null) {
				GlobalState.setCurrent(-1005);
				FileCache.setCancelled(false);
				return false;
			}
			final int index = indexOfPath(activity, cached_paths, smb_url);
			if (index < 0) {
				GlobalState.setCurrent(-3);
				FileCache.setCancelled(false);
				return false;
			}
			
			// Retry the transfer up to five times
			for (int tries = 0; tries < 5; tries++) {
                // Counters restart on each attempt, so bytes from a failed attempt never count
                // toward the expected length.
                setBytesRead(0);
				// The local parent folder is created before the output stream is opened.
				FileUtils.ensureDirectory(FileUtils.getParentDir(dest_path));

                try {
                    // Binary type keeps the bytes unchanged; errors here are ignored and the
                    // transfer still runs.
                    this.client.setFileType(FTP.BINARY_FILE_TYPE);
                } catch (final java.lang.Exception e) {
                }

				try {
					this.client.setFileTransferMode(FTP.BINARY_FILE_TYPE);
                } catch (final java.lang.Exception e) {
                }

                try {
                    // A 20-second data timeout is set before the data connection is opened.
                    this.client.setDataTimeout(20 * 1000);
                }
                catch (Exception e){
                }

                InputStream inStream = null;
                OutputStream outStream = null;
                // ok is set just before each successful return, so the finally block keeps the
                // file; every other exit deletes the partial destination.
                boolean ok = false;

                try {
                    // With the SKIP conflict policy, an existing file of the expected size ends
                    // the call as a success without downloading.
                    if (AppSettings.getConflictPolicy() == ConflictPolicy.SKIP.getValue()) {
                        java.io.File dstFile = new java.io.File(dest_path);
                        if (dstFile.exists() && dstFile.length() == getExpectedLength()) {
                            GlobalState.setCurrent(0);
                            ok = true;
                            return true;
                        }
                    }

                    setBytesRead(0);

                    // A null output stream ends the whole call with false, not just this attempt,
                    // and the finally block still runs.
                    inStream = this.client.retrieveFileStream(filePath);
                    outStream = StorageHelper.openOutputStream2(activity, dest_path);

                    if (outStream == null) {
                        GlobalState.setCurrent(-1010);
                        return false;
                    }

                    FileUtils.sendMessage(handler, 5041);

                    byte[] buffer = new byte[65536];
                    long bufstartTime = 0;
                    int n = 0;
                    long total = 0;
                    int numNoReadCycles = 0;

                    while (true) {
                        // Cancel and skip are checked before every read; each ends the whole call
                        // with false, so the partial file gets deleted.
                        if (isCancelled()) {
                            GlobalState.setCurrent(-1011);
                            return false;
                        } else if (isSkipped(activity, this)) {
                            GlobalState.setCurrent(-1);
                            return false;
                        }    

                        // The loop stops once the expected byte count is reached, so it never asks
                        // for bytes past the expected length.
                        final long remaining = getExpectedLength() - getBytesRead();
                        if (remaining <= 0) {
                            break;
                        }
                        
                        // Read smaller pieces near the end of the file
                        long readSize = buffer.length;
                        // Within the last buffer the request is halved each time. With 100 bytes
                        // left it asks for 50, 25, 12, 6, 3, 2, 1 and 1; above 65536 bytes
                        // remaining the full buffer is used.
                        if (remaining <= buffer.length) {
                            readSize = (remaining / 2) <= 1 ? 1 : (remaining / 2);
                        }
                        
                        n = inStream.read(buffer, 0, (int)readSize);
                        
                        if (n >= 0) {
                            // Zero-byte reads are counted and the counter is never reset. After
                            // more than 100000 of them in this attempt the loop stops, and the
                            // attempt is judged by its byte count.
                            if (n == 0) {
                                ++numNoReadCycles;
                                if (numNoReadCycles > 100000) {
                                    break;
                                }
                            } else {
                                outStream.write(buffer, 0, n);
                            }  
                            
                            setBytesRead(getBytesRead() + n);

                            // bufstartTime holds the byte count at the last progress post. After
                            // reads totalling 40000 a post is sent, and the next one comes at
                            // 72768 bytes or later.
                            if (getBytesRead() - bufstartTime >= 32768) {
                                bufstartTime = getBytesRead();
                                FileUtils.sendMessage(handler, 5043);
                            }
                            
                            total += n;
                            // total tracks the same bytes as the shared counter; reaching the
                            // expected length ends the loop.
                            if (total >= getExpectedLength())
                                break;

                            try {
                                // Once data has arrived, the data timeout is lowered to 5 seconds.
                                this.client.setDataTimeout(5 * 1000);
                            } catch (Exception e) {
                            }
                        }
                        else {
                            // End of stream before the expected length leaves the loop, and the
                            // byte-count check below then fails the attempt.
                            break;
                        }
                    }
                    
                    // The streams are closed and nulled here so the finally block does not close
                    // them a second time.
                    inStream.close();
                    inStream = null;
                    outStream.close();
                    outStream = null;

                    // Only an exact match with the expected length is success. A short transfer
                    // waits 200 ms, the finally block deletes the partial file, and the loop tries
                    // again.
                    if (getBytesRead() == getExpectedLength())
                    {
                        GlobalState.setCurrent(0);
                        ok = true;
                        return true;
					}
					try {
						Thread.sleep(200);
					} catch (Exception e) {
					}
				} finally {
					if (inStream != null) {
						inStream.close();
					}
					if (outStream != null) {
						outStream.close();
					}
					if (!ok) {
						java.io.File dstFile = new java.io.File(dest_path);
						if (dstFile.exists()) {
							dstFile.delete();
						}
					}
					try {
						// completePendingCommand reads the server's final reply for the retrieve,
						// which commons-net requires after retrieveFileStream before the next
						// command on the client.
						this.client.completePendingCommand();
					} catch (final java.lang.Exception e3) {
                    }
                    try {
                        // Restores the 20-second data timeout for the next attempt or call.
                        this.client.setDataTimeout(20 * 1000);
                    } catch (final java.lang.Exception e3) {
                    }
                }
            }
            // Reached after five failed attempts; ret is still false and the session is left open.
            return ret;
		} catch (final java.lang.Exception e) {
        } finally {
            FileCache.setCancelled(false);
        }
        // Only an exception reaches here; isReady tears the session down and false is returned.
        isReady(activity);
		return ret;
	}

	/**
	 * Only normalizes the path and makes it current; no server command is sent.
	 */
	@Override
	public void findCacheDir(BaseActivity activity, String path) {
		path = StoragePaths.normalizeRelative(activity, path);
		setCurrentPath(path);  
	}

    /**
     * The local destination is derived from url via StoragePaths.resolvePath; the other arguments
     * pass through unchanged.
     */
    @Override
    public boolean downloadWithSize(BaseActivity activity, Handler handler, String path, String url, long length, boolean overwrite) {
        return downloadWithHash(activity, handler, path, url, length, StoragePaths.resolvePath(activity, url), overwrite);
    }

    /**
     * Renames src_key to dst_key on the server after resolving each to a server path. Only a
     * rename the server accepts gives true and status 0. No connect is made here, so it relies on
     * a session already opened.
     */
    @Override
    public boolean downloadByUrl(BaseActivity activity, Handler handler, String src_url, String src_key, String dst_key) {
        boolean ret = false;

        GlobalState.setCurrent(-1);
        GlobalState.setCurrent(-1000);

        try {
            GlobalState.setCurrent(-1006);

            String src_path = resolvePath(activity, src_key);
            String dst_path = resolvePath(activity, dst_key);

            if (this.client.rename(src_path, dst_path)) {
                ret = true;
                GlobalState.setCurrent(0);
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Deletes a remote directory's contents depth-first, then the path itself. For directories,
     * path must end with a slash, because child paths are built by plain concatenation: path "/a/"
     * and child "b" give "/a/b". Each subdirectory is emptied, removed and then also passed to
     * deleteFile, with all errors ignored. Every path the server reports deleted goes to
     * addFailedFile, and true is returned in every case.
     */
    public boolean deleteRecursive(BaseActivity activity, Handler handler, String path, FTPFile file) {
        boolean ret = true;

        // countSkip runs once for this path and again for each child below.
        countSkip();

        if (file.isDirectory()) {
            try {
                FTPFile[] files = this.client.listFiles(path);
                if (files != null) {
                    for (FTPFile f : files) {
                        // Child names are re-decoded with the configured encoding before the child
                        // path is built.
                        String filePath = path + decodeName(activity, f.getName());
                        if (f.isDirectory()) {
                            deleteRecursive(activity, handler, filePath + "/", f);
                            try {
                                this.client.removeDirectory(filePath);
                            } catch (Exception e) {
                            }
                        }
                        try {
                            countSkip();
                            setDisplayName(filePath);
                            FileUtils.sendMessage(handler, 5033);
                            if (this.client.deleteFile(filePath)) {
                                addFailedFile(filePath);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        try {
            // Only a file path updates the display name before the final delete; deleteFile is
            // still tried on a directory path.
            if (!file.isDirectory()) {
                setDisplayName(path);
                FileUtils.sendMessage(handler, 5033);
            }
            if (this.client.deleteFile(path)) {
                addFailedFile(path);
            }
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Opens or reuses the FTP session for the current settings and can also change into path. It
     * returns false with no network traffic when the settings key, server, port, user or password
     * is empty. It reuses the session when isSessionActive holds; otherwise it tears down, applies
     * timeouts, connects, checks the greeting, logs in and stores the new key. Each failure
     * reports CONNECT_ERROR through onConnectResult.
     */
    public boolean connect(BaseActivity activity, Handler handler, String path) {
        boolean ret = true;

        if (getSettingsKey().isEmpty()) {
            onConnectResult(ConnectState.CONNECT_ERROR);
            return false;
        }
        
        try {
            try {
                GlobalState.setCurrent(-1000);

                String server = getSettings().getUrl();
                int    port   = getSettings().getPort();
                String user   = getSettings().getAccount();
                String pass   = getSettings().getLabel();
                // The passive flag is read from isEnabled and the anonymous flag from
                // isPassiveMode.
                boolean passive = getSettings().isEnabled();
                boolean anonymous = getSettings().isPassiveMode();

                if (server.isEmpty() || port <= 0) {
                    onConnectResult(ConnectState.CONNECT_ERROR);
                    return false;
                }

                // Anonymous login replaces the stored account and password with fixed values, so
                // the empty checks below pass.
                if (anonymous) {
                    user = "anonymous";
                    pass = "anonymous@guest.example";
                }

                if (user.isEmpty()) {
                    GlobalState.setCurrent(-1002);
                    onConnectResult(ConnectState.CONNECT_ERROR);
                    return false;
                }
                
                if (pass.isEmpty()) {
                    GlobalState.setCurrent(-1003);
                    onConnectResult(ConnectState.CONNECT_ERROR);
                    return false;
                }

                // A dirty flag or a key different from the one stored at the last login closes the
                // old session first.
                final String key = buildKey(getSettings());

                if (dirty || getSettingsKey().isEmpty() || !key.equals(getSettingsKey())) {
                    isReady(activity);
                }
                
                // dirty is cleared whether or not the new connection succeeds.
                dirty = false;

                GlobalState.setCurrent(-1000);
                // Reuse needs the stored key to still equal the current settings key and the
                // socket to still be connected.
                if (isSessionActive()) {
                    GlobalState.setCurrent(0);    
                    onConnectResult(ConnectState.CONNECT_OK);
                    return true;
                }
                     
                // A fresh connection always starts from a closed client.
                isReady(activity);

                GlobalState.setCurrent(-1000);

                // The encoding is set before connect so commands and replies use it for the whole
                // session.
                this.client.setControlEncoding(getSettings().getEncodingName());

                // Timeouts are 20 seconds default and socket, 10 seconds to connect and 20 seconds
                // for data, plus a keep-alive every 10 minutes during transfers with 10 seconds to
                // answer.
                try {
                    this.client.setDefaultTimeout(20 * 1000);
                } catch (Exception e) {
                }

                try {
                    this.client.setSoTimeout(20 * 1000);
                } catch (Exception e) {
                }

                try {
                    this.client.setConnectTimeout(10 * 1000);
                } catch (Exception e) {
                }

                try {
                    this.client.setDataTimeout(20 * 1000);
                } catch (Exception e) {
                }
                
                try {
                    this.client.setControlKeepAliveTimeout(10 * 60 * 1000);
                    this.client.setControlKeepAliveReplyTimeout(10 * 1000);
                } catch (Exception e) {
                }

                this.client.connect(server, port);

                // Any 1xx, 2xx or 3xx greeting passes, 125 included; anything else, such as 421,
                // fails before login.
                int reply = this.client.getReplyCode();
        
                if(!FTPReply.isPositiveCompletion(reply) && !FTPReply.isPositiveIntermediate(reply) &&
                   !FTPReply.isPositivePreliminary(reply) && reply != 125)
                {
                    onConnectResult(ConnectState.CONNECT_ERROR);
                    return false;
                }

                GlobalState.setCurrent(-1001);
                // A rejected login tears the session down at once.
                if (!this.client.login(user, pass)) {
                    isReady(activity);
                    onConnectResult(ConnectState.CONNECT_ERROR);
                    return false;
                }

                // Passive mode is entered after login and applies to later data connections.
                if (passive) {
                    try {
                        this.client.enterLocalPassiveMode();
                    }
                    catch (Exception e) {
                    }
                }          

                // The key is stored only after a successful login, which is what lets
                // isSessionActive treat this session as reusable.
                settingsKey = key;
                
                // A failed directory change is not a connect failure; the session stays open in
                // the server's starting directory.
                if (path != null && !path.isEmpty()) {
                    try {
                        changeDirectory(path);
                    } catch (Exception e) {
                    }
                }

                GlobalState.setCurrent(0);
                onConnectResult(ConnectState.CONNECT_OK);
            } finally {
                // Drop the session unless the last step succeeded
                try {
                    // This also runs on the early returns above, whose status is still nonzero, so
                    // an empty server name, for example, leaves the client disconnected.
                    if (GlobalState.getCurrent() != 0) {
                        isReady(activity);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            // Exceptions from connect or login land here after the finally block has already torn
            // the session down.
            ret = false;
            onConnectResult(ConnectState.CONNECT_ERROR);
        }
        return ret;
    }

    /**
     * Deletes each catalog entry in list from the server. Entries with the deleted flag set, which
     * listFilesFiltered sets for directories, have their contents removed first: files directly,
     * subdirectories through deleteRecursive and then removeDirectory. Then the entry's own path
     * is tried with deleteFile and, if that returns false, with removeDirectory. Paths that
     * deleteFile reports deleted go to addFailedFile, and true is returned only when
     * getFailCount() is above zero after the run; a null or empty list gives false.
     */
    public boolean deleteFileList(BaseActivity activity, Handler handler, List<String> list) {
        try {

            FileCache.setCancelled(false);
            resetFailures();

            GlobalState.setCurrent(-1030);
            if (list == null || list.size() == 0) 
                return false;

            GlobalState.setCurrent(-1000);

            FileUtils.sendMessage(handler, 5031);
            
            GlobalState.setCurrent(-1030);
            for (String s : list) {
                CatalogEntry entry = CatalogEntry.parse(s);
                // Strings that do not parse as entries are skipped.
                if (entry == null) continue;
                boolean deleted = entry.isDeleted();
                String path = StoragePaths.toRelativePath(activity, entry.getName());
                if (deleted) {

                    String folder = StoragePaths.toRelativePath(activity, entry.getName());
                    FTPFile[] files = this.client.listFiles(path);
                    if (files != null) {
                        for (FTPFile f : files) {
                            // Child paths are joined from the relative folder and the raw server
                            // name, with no decodeName step.
                            String p = FileUtils.joinPath(folder, f.getName());
                            if (f.isDirectory()) {
                                deleteRecursive(activity, handler, p + "/", f);
                                try {
                                    this.client.removeDirectory(p);
                                } catch (Exception e2) {
                                }
                                // Subdirectories skip the file-delete step below.
                                continue;
                            }
                            try {
                                setDisplayName(getSettingsName() + "/" + p);
                                FileUtils.sendMessage(handler, 5033);
                            } catch (Exception e) {
                            }
                            try {
                                if (this.client.deleteFile(p)) {
                                    addFailedFile(p);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                try {
                    setDisplayName(path);
                    FileUtils.sendMessage(handler, 5033);
                    // deleteFile is tried first; when it returns false the path is treated as a
                    // directory and removeDirectory is attempted, with its result ignored.
                    if (this.client.deleteFile(path)) {
                        addFailedFile(path);
                    }
                    else {
                        this.client.removeDirectory(path);
                    }
                } catch (Exception e) {
                }
            }

            if (getFailCount() > 0) {
                GlobalState.setCurrent(0);
                return true;
            }

            return false;
        } catch (Exception ex) {
        }
        
        return false;
    }

    /**
     * Re-decodes a server name for the configured encoding. For EUC_KR the name is encoded to
     * EUC-KR bytes, passed through CharsetDetector.decodeBytes and rebuilt with the platform
     * default charset. For UNICODE, UNICODE_BE and ISO_8859_1, the default-charset bytes are
     * reread as UTF-16, UTF-16BE or ISO-8859-1. UTF8 and any other setting return the name
     * unchanged, as does any exception.
     */
    public String decodeName(BaseActivity activity, String s) {
        try {
            byte[] bytes;

            if (getSettings().getEncoding() == ServerInfo.Encoding.EUC_KR) {  
                bytes = s.getBytes("euc-kr");
            }
            else {
                bytes = s.getBytes();
            }

            if (getSettings().getEncoding() == ServerInfo.Encoding.EUC_KR) {            
                byte[] bytes2 = CharsetDetector.decodeBytes(activity, bytes, -1);
                return new String(bytes2);
            }
            else if (getSettings().getEncoding()  == ServerInfo.Encoding.UNICODE) {
                // StandardCharsets needs API 19; older devices look the charset up by name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    return new String(bytes, StandardCharsets.UTF_16);
                } else {
                    return new String(bytes, Charset.forName("UTF_16"));
                }
            }
            else if (getSettings().getEncoding()  == ServerInfo.Encoding.UNICODE_BE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    return new String(bytes, StandardCharsets.UTF_16BE);
                } else {
                    return new String(bytes, Charset.forName("UTF_16BE"));
                }
            }
            else if (getSettings().getEncoding() == ServerInfo.Encoding.ISO_8859_1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    return new String(bytes, StandardCharsets.ISO_8859_1);
                } else {
                    return new String(bytes, Charset.forName("ISO_8859_1"));
                }
            }
            else if (getSettings().getEncoding() == ServerInfo.Encoding.UTF8) {
                // UTF-8 names are used as they are
            }

            return s;
        } catch (Exception e) {
        }

        return s;
    }

    /**
     * True only when getSettingsKey() is nonempty, equals the settingsKey field that connect
     * stores after login, and the client is connected; any exception gives false.
     */
    public boolean isSessionActive() {
        boolean ret = false;

        try {
            if (getSettingsKey().isEmpty()) {
                ret = false;
            } else if (settingsKey.isEmpty() || !getSettingsKey().equals(settingsKey)) {
                ret = false;
            } else if (this.client.isConnected()) {
                ret = true;
            }
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Builds cacheDir from the settings name and path only when it is unset. setCurrentPath
     * overwrites it, so after that this returns the current directory.
     */
    @Override
    public String getCacheDir() { 
        if (cacheDir == null || cacheDir.isEmpty()) {
            cacheDir = FileUtils.joinPath(getSettingsName(), getSettings().getPath());
        }

        return cacheDir;
    }

	/**
	 * Sets cacheDir to the settings name joined with the server-relative form of path, calling
	 * resolvePath with a null activity. listFilesFiltered builds every entry path from this value.
	 */
	public void setCurrentPath(String path) { 
        final String base = getSettings().getName();
		String relative = resolvePath(null, path);
        cacheDir = FileUtils.joinPath(base, relative);
    }

    /**
     * Returns cacheDir as last set, whatever value parent has.
     */
    @Override
    public String getCacheDirFor(boolean parent) { 
        return cacheDir;
    }
    
    /**
     * Lists with every known extension accepted.
     */
    @Override
    public java.util.List<String> listFiles(BaseActivity activity, Handler handler, String path) {
		return listFilesFiltered(activity, handler, path, FileExtensions.getAllExtensions());
    }

    /**
     * Lists a remote directory, returns catalog entry strings and stores them in the cache under
     * that directory. It connects on demand, changes into the directory with fallbacks, skips .
     * and .., drops files whose extension is not in exts when exts is nonempty, and marks
     * directories with a trailing slash and the deleted flag. It returns null on connect failure,
     * a null listing or any exception.
     */
    @Override
    public java.util.List<String> listFilesFiltered(BaseActivity activity, Handler handler, String path, String exts) {
        try {
            String dirname;
            
            GlobalState.setCurrent(-1005);

			path = StoragePaths.normalizeRelative(activity, path);
            dirname = StoragePaths.toRelativePath(activity, path);

            if (dirname == null) {
                dirname = "";
            }
           
            // An empty relative name means the server root.
            if (dirname.isEmpty()) {
                dirname = "/";
            }

            GlobalState.setCurrent(-1000);   
            if (!isSessionActive()) {
                if (!connect(activity, handler, "")) {
                    return null;
                }
            }
            FileUtils.sendMessage(handler, 5003);
            GlobalState.setCurrent(-1004);

            String parent = FileUtils.getParentPath(FileUtils.stripTrailingSlash(dirname));

            // Fall back to the parent, a fresh session and finally the root
            boolean cd = changeDirectory(dirname);
            if (!cd) {
                cd = changeDirectory(parent);
            }
            if (!cd) {
                isReady(activity);
                connect(activity, handler, "");
                cd = changeDirectory(dirname);
            }
            // On this last step, a successful change to the parent leaves cd false and dirname
            // unchanged. A refused parent moves to the root and lists "/" instead.
            if (!cd) {
                cd = changeDirectory(parent) ? false : true;
                if (cd) {
                    changeDirectory("/");
                    dirname = "/";
                }
            }

            this.client.setDataTimeout(20 * 1000);
            GlobalState.setCurrent(-1005);
            this.client.setAutodetectUTF8(true);
            FTPFile[] files = this.client.listFiles(dirname);
            if (files == null) {
                return null;
            }

            // The current path is set before the loop so getCacheDir gives the listed directory as
            // the prefix of each entry path.
            setCurrentPath(dirname);

            java.util.List<String> ret = new ArrayList<>();
            for (FTPFile file : files) {
                if (file.getName().equals(".") || file.getName().equals("..")) {
                    continue;
                }
                String name = decodeName(activity, file.getName());                    
                path = FileUtils.joinPath(getCacheDir(), name);

                if (file.isFile()) {
                    if (!exts.isEmpty()) {
                        if (!FileUtils.hasExtension(path, exts)) {
                            continue;
                        }
                    }
                }
                else {
                    // Folder paths get a trailing slash, so a folder named b ends in "b/".
                    path = path + "/";
                }

                // The size goes into both start offset and length, the deleted flag marks anything
                // that is not a file, and the server timestamp fills both the created and modified
                // times.
                CatalogEntry entry = new CatalogEntry();
                entry.setValue(0, path);
                entry.setStartOffset(file.getSize());
                entry.setLength(file.getSize());
                entry.setDeleted(file.isFile() ? false : true);
                entry.setModifiedTime(file.getTimestamp().getTimeInMillis());
                entry.setCreatedTime(file.getTimestamp().getTimeInMillis());
                ret.add(entry.toString());
            }

            setCurrentPath(dirname);

            // Stores the list in the cache under the current directory.
            putListAndReset(activity, getCacheDir(), ret);

            GlobalState.setCurrent(0);
            FileUtils.sendMessage(handler, 5001);
            return ret;
        } catch (Exception e) {
        } finally {
            // Every exit leaves a one-hour data timeout; downloadWithHash sets its own before each
            // attempt.
            this.client.setDataTimeout(3600 * 1000);
        }

        return null;
    }

    /**
     * Uploads the local file src_path into the remote folder named by the catalog entry smb_path,
     * or the root when that is null or empty, keeping the local file name: the target is the
     * folder with a trailing slash plus that name. It returns true when exactly the local file's
     * length is sent, or under SKIP when the remote file can already be opened.
     */
    @Override
    public boolean downloadChunk(BaseActivity activity, Handler handler, String smb_path, String src_path, long length) {
        GlobalState.setCurrent(-1020);

        FileCache.setCancelled(false);

        CatalogEntry entry = CatalogEntry.parse((smb_path == null || smb_path.isEmpty()) ? "/" : smb_path);
        if (entry == null) {
            return false;
        }
        String folder = FileUtils.addTrailingSlash(StoragePaths.toRelativePath(activity, entry.getName()));
        String name = FileUtils.getFileName(src_path);

        String path = folder + name;

        java.io.File src = new java.io.File(src_path);
        
        // A missing local file fails before any network use.
        if (!src.exists()) {
            GlobalState.setCurrent(-3);
            FileCache.setCancelled(false);
            return false;
        }

        OutputStream outStream = null;
        InputStream inStream = null;
        boolean ok = false;
        setDisplayName(src_path);

        try {
            GlobalState.setCurrent(-1020);

            FileCache.setCancelled(false);

            // Connecting also changes into the target folder when the server allows it.
            if (!connect(activity, handler, folder)) {
                return false;
            }

            try {
                // makeDirectory errors are ignored, so an existing folder does not stop the
                // upload.
                this.client.makeDirectory(folder);
            } catch (Exception e) {
            }

            setExpectedLength(src.length());

            try {
                setBytesRead(0);
                setDisplayName(src_path);	

				this.client.setFileType(FTP.BINARY_FILE_TYPE);
				this.client.setFileTransferMode(FTP.BINARY_FILE_TYPE);

				FileUtils.sendMessage(handler, 5051);

				FileCache.setCancelled(false);

				// Under SKIP, a remote file that opens for reading counts as already uploaded and
				// nothing is sent; the finally block then completes that pending retrieve.
				if (AppSettings.getConflictPolicy() == ConflictPolicy.SKIP.getValue()) {
                    InputStream is_conflict = null;
                    try {
                        is_conflict = this.client.retrieveFileStream(path);
                    }
                    catch(Exception e) {
                    }
                    if (is_conflict != null) {
						try {
                            is_conflict.close();
                        }
						catch(Exception e) {
                        }
						GlobalState.setCurrent(0);
						ok = true;
						return true;
                    }
                }
                
                // A null local stream or a null server upload stream ends with false, and the
                // finally block still runs.
                inStream = StorageHelper.openInputStream(activity, src.getAbsolutePath());
            
                if (inStream == null) {
                    return false;
                }

                outStream = this.client.storeFileStream(path);
                if (outStream == null) {
                    return false;
                }

                long bufstartTime = 0;
                byte[] buffer = new byte[65536];
                int n = 0;
                long total = 0;

                int numNoReadCycles = 0;
                while (true) {
                    if (isCancelled()) {
                        GlobalState.setCurrent(-1021);
                        return false;
                    } else if (isSkipped(activity, this)) {
                        GlobalState.setCurrent(-1);
                        return false;
                    } 

                    final long remaining = getExpectedLength() - getBytesRead();
                    if (remaining <= 0) {
                        break;
                    }
                    
                    // Read small pieces near the end of the file
                    long readSize = buffer.length;
                    // Within the last 65536 bytes, reads are capped at 16 bytes: 40 bytes
                    // remaining take reads of 16, 16 and 8.
                    if (remaining <= buffer.length) {
                        readSize = 16;
                    }
                    
                    n = inStream.read(buffer, 0, (int)readSize);
                    if (n >= 0) {
                        // More than 100 zero-byte reads in total stop the loop, and the length
                        // check below then fails.
                        if (n == 0) {
                            ++numNoReadCycles;
                            if (numNoReadCycles > 100) {
                                break;
                            }
                        } else {
                            outStream.write(buffer, 0, n);
                        }  
                        
                        setBytesRead(getBytesRead() + n);

                        if (getBytesRead() - bufstartTime >= 32768) {
                            bufstartTime = getBytesRead();
                            FileUtils.sendMessage(handler, 5053);
                        }
                        
                        total += n;
                        if (total >= getExpectedLength())
                            break;
                    }
                    else {
                        // End of the local stream before the expected length fails the upload at
                        // once.
                        return false;
                    }
                }
                
                inStream.close();
                inStream = null;
                outStream.close();
                outStream = null;

                // A short count arrives here only after the zero-read limit; anything other than
                // the exact length fails.
                if (getBytesRead() != getExpectedLength())
                {
                    return false;
                }
                
                GlobalState.setCurrent(0);
                ok = true;
                return true;
            }
            finally
			{
                if (inStream != null) {
                    inStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }

                try {
                    // Reads the server's final reply for the store, or for the SKIP check's
                    // retrieve, before any further command such as the cleanup below.
                    this.client.completePendingCommand();
                } catch (Exception e2) {
                }

                // Remove a partly uploaded file
                if (!ok) {
                    // The remote file is deleted only when a listing of it comes back non-null.
                    if (this.client.listFiles(path) != null) {
                        this.client.deleteFile(path);
                    }
                }
            }
        } catch (Exception e) {
            // An exception drops the session, so the next call reconnects.
            isReady(activity);
        } finally {
            FileCache.setCancelled(false);
        }
        
        return false;
    } 

    /**
     * After the base reset, aborts any transfer and disconnects. The second check disconnects
     * again if abort threw before disconnect ran.
     */
    @Override
    public void onReset() {
        super.onReset();
        
        try {
            if (this.client.isConnected()) {
                this.client.abort();
                this.client.disconnect();
            }
        } catch (Exception e) {
        }
        try {
            if (this.client.isConnected()) {
                this.client.disconnect();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Connects and changes into the path stored in the settings.
     */
    @Override
    public boolean connect(BaseActivity activity, Handler handler) {
        return connect(activity, handler, getSettings().getPath());
    }
}
