package app.onedrive;

import android.content.Context;
import android.os.Handler;

import activity.BaseActivity;

import app.settings.StoragePaths;
import app.util.FileExtensions;
import app.util.ServerInfo;

import java.util.List;

/**
 * SMB2 backend in which every transfer returns false and listing returns null.
 */
public class Smb2Cache extends FileCache {
    public Smb2Cache() {
        this.kind = ServerInfo.Protocol.SMB2;
        this.cacheType = "SMB2";
        // Gives "easyview.ftp.cache.SMB2".
        this.cacheName = "easyview.ftp.cache." + cacheType;
        getSettings().setProtocol(this.kind);
    }

    @Override
    public boolean downloadWithSize(BaseActivity baseActivity,Handler handler,String cachePath,String targetPath,long length,boolean flag) {
        return downloadWithHash(baseActivity, handler, cachePath, targetPath, length, StoragePaths.resolvePath(baseActivity, targetPath), flag);
    }

    @Override
    public boolean downloadFiles(BaseActivity baseActivity, Handler handler, String... strArr) {
        return false;
    }

    @Override
    public boolean downloadWithHash(BaseActivity baseActivity, Handler handler, String str, String str2, long j, String str3, boolean z) {
        return false;
    }

    @Override
    public boolean downloadByUrl(BaseActivity baseActivity, Handler handler, String str, String str2, String str3) {
        return false;
    }

    @Override
    public boolean downloadChunk(BaseActivity baseActivity, Handler handler, String str, String str2, long j) {
        return false;
    }

    @Override
    public List<String> listFiles(BaseActivity activity, Handler handler, String str) {
        return listFilesFiltered(activity, handler, str, FileExtensions.getAllExtensions());
    }

    @Override
    public List<String> listFilesFiltered(BaseActivity baseActivity, Handler handler, String str, String str2) {
        return null;
    }

    @Override
    public boolean connect(BaseActivity baseActivity, Handler handler) {
        // Always reports CONNECT_ERROR and fails.
        onConnectResult(ConnectState.CONNECT_ERROR);
        return false;
    }

    @Override
    public boolean isReady(Context context) {
        // Always true, so readiness checks pass even though connect always fails.
        return true;
    }
}
