/*
 * Defines the SMB2 cache type of FileCache: the constructor sets its protocol, type and a cache
 * name built from the type. Every transfer method returns false, listing returns null, and connect
 * reports CONNECT_ERROR.
 */
package app.onedrive;

import android.content.Context;
import android.os.Handler;

import activity.BaseActivity;

import app.settings.StoragePaths;
import app.util.FileExtensions;
import app.util.ServerInfo;

import java.util.List;

public class Smb2Cache extends FileCache {
    public Smb2Cache() {
        this.kind = ServerInfo.Protocol.SMB2;
        this.cacheType = "SMB2";
        this.cacheName = "easyview.ftp.cache." + cacheType;
        getSettings().setProtocol(this.kind);
    }

    /**
     * Resolves the target path and defers to downloadWithHash, which returns false, so this always
     * fails.
     */
    @Override
    public boolean downloadWithSize(BaseActivity baseActivity,Handler handler,String cachePath,String targetPath,long length,boolean overwrite) {
        return downloadWithHash(baseActivity, handler, cachePath, targetPath, length, StoragePaths.resolvePath(baseActivity, targetPath), overwrite);
    }

    @Override
    public boolean downloadFiles(BaseActivity baseActivity, Handler handler, String... paths) {
        return false;
    }

    @Override
    public boolean downloadWithHash(BaseActivity baseActivity, Handler handler, String path, String uri, long length, String localPath, boolean overwrite) {
        return false;
    }

    @Override
    public boolean downloadByUrl(BaseActivity baseActivity, Handler handler, String url, String sourcePath, String targetPath) {
        return false;
    }

    @Override
    public boolean downloadChunk(BaseActivity baseActivity, Handler handler, String targetDir, String sourcePath, long length) {
        return false;
    }

    /**
     * Delegates to listFilesFiltered with every extension, so the result is null.
     */
    @Override
    public List<String> listFiles(BaseActivity activity, Handler handler, String path) {
        return listFilesFiltered(activity, handler, path, FileExtensions.getAllExtensions());
    }

    @Override
    public List<String> listFilesFiltered(BaseActivity baseActivity, Handler handler, String cachePath, String filterText) {
        return null;
    }

    /**
     * Notifies onConnectResult with CONNECT_ERROR before returning false.
     */
    @Override
    public boolean connect(BaseActivity baseActivity, Handler handler) {
        onConnectResult(ConnectState.CONNECT_ERROR);
        return false;
    }

    /**
     * Returns true without any connection, so a readiness check passes even though connect fails.
     */
    @Override
    public boolean isReady(Context context) {
        return true;
    }
}
