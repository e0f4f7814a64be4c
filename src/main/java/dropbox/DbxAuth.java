package dropbox;

import com.dropbox.core.v2.users.FullAccount;

/**
 * The outcome of a Dropbox sign-in, as FolderRows reports it.
 */
public class DbxAuth {
    public interface Callback {
        /** The session works: the account it belongs to. */
        void onAccount(FullAccount info);

        /** The session could not be used (no credential, a refused token, no network ...). */
        void onError(Exception ex);
    }
}
