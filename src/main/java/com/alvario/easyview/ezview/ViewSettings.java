package com.alvario.easyview.ezview;

/**
 * Plain holder of view options. All fields are public and mutable with no synchronization.
 */
public class ViewSettings {

    public final ViewFlags viewState = new ViewFlags();

    public ViewMode rotationMode = ViewMode.AUTO;

    public boolean invertColors = false;
    public ColorMode background = ColorMode.BLACK;

    public boolean fullScreen;
    public boolean keepScreenOn;
    public ViewMode rotation = ViewMode.AUTO;

    public int marginLeft = 0;
    public int marginTop = 0;
    public int marginRight = 0;
    public int zoomPercent = 50;

    public boolean grayscale = false;

    /** The image rotation in degrees. */
    public int rotateAngle = 0;

    /**
     * The image effects. These flags have no modifier, so only code in this package can read them.
     */
    public static class ViewFlags {

        boolean invert;
        boolean gray;
        boolean sepia;
        boolean sharp;
        boolean bold;
        boolean boldMore;
        boolean dark;
        boolean darkMore;
        boolean gamma;
    }
}
