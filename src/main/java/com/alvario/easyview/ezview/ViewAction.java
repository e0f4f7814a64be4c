/*
 * Enumerates viewer commands, from page turns to app exit, and binds each to a distinct integer
 * code. A command can then travel as a plain number and be turned back into its constant with
 * fromCode.
 */
package com.alvario.easyview.ezview;

//==========================================
// 페이지 넘김 명령
// - 플래그가 아닌 단순 Enum으로 주고 받음
//==========================================
public enum ViewAction {
    NONE(0),
    PAGE_PREV(1),
    PAGE_NEXT(2),
    VIEW_OPTION(3),
    OPTION(4),
    ZOOM(5),
    ROTATE_LEFT(6),
    ROTATE_RIGHT(7),
    TTS_PLAY_PAUSE(8),
    FILE_DELETE(9),
    APP_EXIT(10),
    FILE_PREV(11),
    FILE_NEXT(12),
    AUTO_SCROLL(13),
    SHUFFLE_ON_OFF(14),
    TOC_LIST(15),
    FOLDER_LIST(16),
    BOOKMARK(17),
    HISTORY(18),
    VIEW_CLOSE(19);

    private int code = 0;

    ViewAction(int code){
        this.code = code;
    }

    public static ViewAction fromCode(int code) {
        for (ViewAction action : ViewAction.values()) {
            if (action.code == code) {
                return action;
            }
        }
        // Any code outside 0 to 19 resolves to NONE instead of null, so an unrecognised number
        // becomes a no-op command.
        return NONE;
    }

    public int getCode() {
        return code;
    }
}
