/*
 * Three view kinds; the int argument of each is not stored in any field.
 */
package app.settings;

public enum ViewType {
        MAIN(0),
        TEXT(1),
        IMAGE(2);
ViewType(int value) {
        }
}
