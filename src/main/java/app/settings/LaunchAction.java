/*
 * Five launch action constants; the int argument of each is not stored in any field.
 */
package app.settings;

public enum LaunchAction {
        APP_EXIT(0),
        VIEW_EXIT(1),
        OPEN_LAST(2),
        OPEN_NEXT(3),
        OPEN_TEXT_SELECT(4)
        ;
LaunchAction(int value) {
        }
}
