package app.settings;

import app.util.FileUtils;
import app.util.ServerInfo;

import java.util.List;

/**
 * The device list as StoragePaths reads it: the same list as AppSettings.devices().
 */
public final class ReaderConfig {
    public static List<ServerInfo> getServerList() {
        return AppSettings.devices();
    }

    /**
     * Null when i is out of range.
     */
    public static ServerInfo getServer(int i) {
        List<ServerInfo> list = getServerList();
        if (i < 0 || i >= list.size()) {
            return null;
        }
        return list.get(i);
    }

    /**
     * The server's name (its id, also its folder under the FTP cache root), or "" when i is out
     * of range.
     */
    public static String getServerName(int i) {
        ServerInfo info = getServer(i);
        return (info == null) ? "" : info.getName();
    }

    /**
     * The custom cache root when one is set, otherwise "".
     */
    public static String getCachePath() {
        return (FileUtils.customCacheRoot == null) ? "" : FileUtils.customCacheRoot;
    }
}
