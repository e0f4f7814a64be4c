package app.onedrive;

/**
 * The kind of a queued FileTransferManager task, and the codes of the messages its handler gets.
 * CONNECT_OK and CONNECT_ERROR carry the same codes as ConnectState; none of the codes meets the
 * 50xx result codes sent to the screens.
 */
public enum TaskAction {
    NONE(6000),
    CONNECT(6001),
    CONNECT_OK(6002),
    CONNECT_ERROR(6003),
    LIST(6010),
    OPEN(6011),
    OPEN_TWOPAGE(6012),
    DOWN(6013),
    COPY(6014),
    MOVE(6015),
    DELETE(6016),
    RENAME(6017),
    PREV_NEXT(6018);

    private final int code;

    TaskAction(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * NONE for a code that is no task action.
     */
    public static TaskAction fromCode(int code) {
        for (TaskAction action : values()) {
            if (action.code == code) {
                return action;
            }
        }
        return NONE;
    }
}
