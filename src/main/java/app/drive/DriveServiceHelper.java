package app.drive;

import android.content.Context;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The Drive v3 calls GDriveCache makes, over one signed-in Drive client.
 */
public class DriveServiceHelper {
    /** Every field GDriveCache reads from a listed file. */
    private static final String LIST_FIELDS =
            "nextPageToken, files(id, name, mimeType, size, modifiedTime, isAppAuthorized)";

    private final Drive drive;

    public DriveServiceHelper(Drive drive) {
        this.drive = drive;
    }

    public Drive getDrive() {
        return drive;
    }

    /**
     * The children of a folder ("root" for the top) that are not in the trash, all pages joined
     * into one list.
     */
    public FileList listFiles(Context context, String folderId) throws IOException {
        String parent = folderId.replace("\\", "\\\\").replace("'", "\\'");
        List<File> files = new ArrayList<>();
        String pageToken = null;
        do {
            FileList page = drive.files().list()
                    .setQ("'" + parent + "' in parents and trashed = false")
                    .setFields(LIST_FIELDS)
                    .setPageSize(1000)
                    .setSupportsAllDrives(true)
                    .setIncludeItemsFromAllDrives(true)
                    .setPageToken(pageToken)
                    .execute();
            if (page.getFiles() != null) {
                files.addAll(page.getFiles());
            }
            pageToken = page.getNextPageToken();
        } while (pageToken != null && !pageToken.isEmpty());
        return new FileList().setFiles(files);
    }

    /**
     * The rename slot of GDriveCache: gives the file the last segment of name as its new name.
     */
    public boolean downloadFile(Context context, String fileId, String name) throws IOException {
        String newName = name;
        int slash = newName.lastIndexOf('/');
        if (slash >= 0) {
            newName = newName.substring(slash + 1);
        }
        if (newName.isEmpty()) {
            return false;
        }
        File renamed = drive.files().update(fileId, new File().setName(newName))
                .setSupportsAllDrives(true)
                .setFields("id, name")
                .execute();
        return renamed != null && newName.equals(renamed.getName());
    }

    /** Deletes the file or folder for good (not to the trash). */
    public boolean deleteFile(Context context, String fileId) throws IOException {
        drive.files().delete(fileId).setSupportsAllDrives(true).execute();
        return true;
    }

    /** Uploads a local file under the given name; returns the new file's id. */
    public String uploadFile(Context context, String name, String localPath) throws IOException {
        String mimeType = URLConnection.guessContentTypeFromName(name);
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        File created = drive.files().create(new File().setName(name),
                        new FileContent(mimeType, new java.io.File(localPath)))
                .setSupportsAllDrives(true)
                .setFields("id")
                .execute();
        return created == null ? null : created.getId();
    }
}
