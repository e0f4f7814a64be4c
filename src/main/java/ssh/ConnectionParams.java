package ssh;

import com.jcraft.jsch.UserInfo;

/**
 * The address and credentials of one SSH login. As the session's UserInfo it answers JSch's
 * password prompt with the stored password; it has no passphrase and declines any yes/no question.
 */
public class ConnectionParams implements UserInfo {
    private final String host;
    private final int port;
    private final String username;
    private final String password;

    public ConnectionParams(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getPassphrase() {
        return null;
    }

    @Override
    public boolean promptPassword(String message) {
        return password != null;
    }

    @Override
    public boolean promptPassphrase(String message) {
        return false;
    }

    @Override
    public boolean promptYesNo(String message) {
        return false;
    }

    @Override
    public void showMessage(String message) {
    }
}
