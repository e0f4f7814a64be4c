// Stand-in for the old OneDrive Android SDK (com.onedrive.sdk, not on Maven Central): only the members this app calls.
package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.http.IBaseCollectionPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The client, a small working replacement of the OneDrive service: the sign-in (a sign-in service,
 * not rebuilt) signs in one local account without a network, and the drive's request builders list,
 * download, upload, rename and delete items in a local folder, the signed-in account's drive. The
 * folder is the one the setting "onedrive.folder" (a system property) names when the account signs
 * in, else "onedrive" in the app's files. An item's id is its path in that folder, "root" the folder
 * itself.
 */
public class OneDriveClient implements IOneDriveClient {
    private final File drive;
    private final IAuthenticator authenticator;

    private OneDriveClient(File defaultFolder, IAuthenticator authenticator) {
        String setting = System.getProperty("onedrive.folder");
        this.drive = setting != null ? new File(setting) : defaultFolder;
        this.authenticator = authenticator;
    }

    public static class Builder {
        private IClientConfig config;

        public Builder fromConfig(IClientConfig config) {
            this.config = config;
            return this;
        }

        /**
         * No sign-in screen is shown: success is called at once, before this returns, and failure
         * never; the real SDK signs in first and calls back later.
         */
        public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> callback) {
            if (callback != null) {
                callback.success(new OneDriveClient(new File(activity.getFilesDir(), "onedrive"),
                        config == null ? null : config.getAuthenticator()));
            }
        }
    }

    @Override
    public IAuthenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public IDriveRequestBuilder getDrive() {
        return this::item;
    }

    /** The drive's folder. */
    private File folder() {
        drive.mkdirs();
        return drive;
    }

    private File file(String id) {
        return id.equals("root") ? folder() : new File(folder(), id);
    }

    private Item describe(File file) {
        Item item = new Item();
        item.id = folder().toPath().relativize(file.toPath()).toString().replace('\\', '/');
        item.name = file.getName();
        item.size = file.isDirectory() ? 0L : file.length();
        if (file.isDirectory()) {
            item.folder = new Folder();
            String[] children = file.list();
            item.folder.childCount = children == null ? 0 : children.length;
        }
        item.lastModifiedDateTime = Calendar.getInstance();
        item.lastModifiedDateTime.setTimeInMillis(file.lastModified());
        return item;
    }

    private static ClientException missing(File file) {
        return new ClientException("itemNotFound: " + file.getName(), null);
    }

    private IItemRequestBuilder item(final String id) {
        final File file = file(id);
        return new IItemRequestBuilder() {
            @Override
            public IItemRequest buildRequest() {
                return new IItemRequest() {
                    @Override
                    public Item patch(Item change) {
                        if (!file.exists()) throw missing(file);
                        File renamed = new File(file.getParentFile(), change.name);
                        if (renamed.exists() || !file.renameTo(renamed)) {
                            throw new ClientException("nameAlreadyExists: " + change.name, null);
                        }
                        return describe(renamed);
                    }

                    @Override
                    public void delete() {
                        if (!file.exists() || !deleteTree(file)) throw missing(file);
                    }
                };
            }

            @Override
            public IItemCollectionRequestBuilder getChildren() {
                return new IItemCollectionRequestBuilder() {
                    @Override
                    public IItemCollectionRequest buildRequest() {
                        return () -> {
                            File[] children = file.listFiles();
                            if (children == null) throw missing(file);
                            final List<Item> items = new ArrayList<>();
                            for (File child : children) {
                                items.add(describe(child));
                            }
                            return new IBaseCollectionPage<Item, IItemCollectionRequestBuilder>() {
                                @Override
                                public List<Item> getCurrentPage() {
                                    return items;
                                }

                                @Override
                                public IItemCollectionRequestBuilder getNextPage() {
                                    // All children come in one page, so this is always null and a
                                    // paging loop ends after one call.
                                    return null;
                                }
                            };
                        };
                    }

                    @Override
                    public IItemRequestBuilder byId(String childId) {
                        return item(id.equals("root") ? childId : id + "/" + childId);
                    }
                };
            }

            @Override
            public IItemStreamRequestBuilder getContent() {
                return () -> new IItemStreamRequest() {
                    @Override
                    public InputStream get() {
                        try {
                            return new FileInputStream(file);
                        } catch (IOException ex) {
                            throw missing(file);
                        }
                    }

                    @Override
                    public Item put(byte[] content) {
                        try {
                            Files.write(file.toPath(), content);
                        } catch (IOException ex) {
                            throw new ClientException("upload failed: " + file.getName(), ex);
                        }
                        return describe(file);
                    }
                };
            }
        };
    }

    /**
     * Removes a folder with all its contents, children first, since File.delete only removes empty
     * folders.
     */
    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete();
    }
}
