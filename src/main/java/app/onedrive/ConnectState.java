package app.onedrive;

/**
 * The result of a storage's connect step. FileCache.onConnectResult posts getCode() to the
 * FileTransferManager handler, which reads it back with TaskAction.fromCode, so the two CONNECT_*
 * codes here must equal TaskAction's.
 */
public enum ConnectState {
    CONNECT_OK(6002),
    CONNECT_ERROR(6003);

    private final int code;

    ConnectState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
