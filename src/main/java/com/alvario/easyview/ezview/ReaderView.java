package com.alvario.easyview.ezview;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import activity.BaseActivity;
import com.alvario.easyview.other.BaseView;
import app.queue.ScreenUtil;
import app.settings.AppSettings;
import app.settings.StorageHelper;
import app.settings.TransitionType;
import app.util.CatalogEntry;
import app.util.FileType;
import app.util.FileUtils;
import app.util.SplitDirection;
import app.util.SwipeDetector;
import app.util.SimpleTask;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for document viewers. Provides common functionality for
 * file opening, scrolling, touch handling, messaging and view lifecycle.
 */
public abstract class ReaderView extends BaseView implements Closeable {

    protected final ReaderView self = this;
    protected final List<String> emptyList = new ArrayList<>();

    /**
     * Field initialisers run after the super constructor, so the context is already available
     * here.
     */
    protected final SwipeDetector horzSwipe = new SwipeDetector(super.getContext());
    protected final SwipeDetector vertSwipe = new SwipeDetector(super.getContext());

    protected final PointF eventDown = new PointF(0, 0);
    /**
     * -1 marks a point that has not been set by a touch yet.
     */
    protected final PointF eventStart = new PointF(-1, -1);
    protected final PointF eventLast = new PointF(-1, -1);

    public boolean dragEnabled = false;
    public boolean customOpen = false;
    public boolean multiTouch = false;

    /**
     * A negative base means no pinch baseline yet, so the next two-finger sample becomes the
     * baseline.
     */
    protected float pinchBase = -1f;
    protected float pinchCurrent = -1f;
    /**
     * 0.5 doubles as the "no previous sample" marker checked in handleMultiTouch.
     */
    protected float pinchRatio = 0.5f;

    protected FileType viewType = FileType.IMAGE;
    protected float clientWidth = 0;
    protected float clientHeight = 0;
    protected float viewMaxWidth = 0;
    protected float viewMaxHeight = 0;

    protected String backColor = "#FF000000";
    protected int layoutMode = 0;

    protected MoveUnit scrollType = MoveUnit.NONE;
    protected MoveUnit autoScrollType = MoveUnit.PAGE;

    protected int loadTimeoutMs = 60000;
    protected volatile boolean closing = false;
    protected volatile int pendingCount = 0;
    protected volatile int pendingEvents = 0;

    protected ColorChangeListener colorListener;
    protected FileOpenListener fileOpenListener = null;
    protected TouchListener touchUserListener = null;
    protected int fingerCount = 1;

    protected SimpleTask touchUpdateListener = null;

    private BaseActivity rootActivity = null;
    private String fileName = "";
    private String fileNameOld = "";
    private boolean loading = false;
    public boolean inProgress = false;
    private long lastInvalidateTime = 0;
    private Handler rootHandler = null;
    private Handler viewHandler = null;
    private boolean skip = false;
    private ViewController appFile = null;

    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // =====================================================================
    // Event listener interfaces
    // =====================================================================

    /** Called when document colors change (e.g., background/text color). */
    public interface ColorChangeListener {
        /** Called when the document's colors have changed. */
        void onColorChange(String color);
    }

    /** Called when a file is opened or closed. */
    public interface FileOpenListener {
        void onFileOpened(String path);
        void onFileClosed(String path);
    }

    /** Called for touch interactions overlaid on the document. */
    public interface TouchListener {
        /** Called on a page tap/swipe gesture; return true to consume the event. */
        boolean onPageTouch(ViewAction action);
        /** Called when a touch zone corner is tapped; return true to consume. */
        boolean onZoneTouch(ScreenCorner corner);
        /** Called on touch-down; return true to consume. */
        boolean onTouchDown(MotionEvent event, ViewAction action);
        /** Called on touch-up; return true to consume. */
        boolean onTouchUp(MotionEvent event, ViewAction action);
        /** Called on a long press with its configured action; return true to consume. */
        default boolean onLongPress(MotionEvent event, ViewAction action) { return false; }
        /** Called on a double tap with its configured action; return true to consume. */
        default boolean onDoubleTap(MotionEvent event, ViewAction action) { return false; }
    }

    // =====================================================================
    // Overridable hooks and defaults
    // =====================================================================

    /** Stop any automatic scrolling and notify the scroll-stopped hook. */
    public void stopAutoScroll() {
        stopAutoScrollInternal(true);
    }

    /** Internal scroll-stopped callback; subclasses override to update state.
     *  @return true by default.
     */
    public boolean onScrollStopped() { return true; }

    /**
     * Get the display name for the currently-opened file.
     * @return The file name, prefixed with its folder for image pages or
     *  suffixed with the chapter number for EPUB files.
     */
    public String getDisplayName() {
        CatalogEntry current = CatalogEntry.parse(getFileName());
        String name = current != null ? FileUtils.getFileName(current.getLastValue()) : "";
        if (getPageInfo_Image()) {
            CatalogEntry entry = CatalogEntry.parse(getFileName());
            if (entry != null) {
                // For image pages, the name gets the entry's parent folder name and a slash in
                // front of it.
                name = FileUtils.getFileName(FileUtils.stripTrailingSlash(FileUtils.getParentPath(entry.getPath()))) + "/" + name;
            }
        } else if (FileType.fromName(name) == FileType.EPUB) {
            int chapter = StorageHelper.getSettings().getCurrentPageIndex();
            // A negative chapter index means no suffix. The stored index is 0-based and shown
            // 1-based, so index 2 gives "name#3".
            if (chapter >= 0) {
                chapter++;
                name = name + "#" + chapter;
            }
        }
        return name;
    }

    protected void onZoomIn  (float scale) {}
    protected void onZoomOut (float scale) {}

    /** Called when a file could not be opened; subclasses override to clean up. */
    protected void onLoadFailed() {}

    /** No-op; subclasses report text information. */
    public void getTextInfo() {}

    /** @return this view. */
    public ReaderView getView() { return this; }

    // =====================================================================
    // Zone detection stubs
    // =====================================================================

    /**
     * Determine which screen zone a touch event falls in for skip-navigation.
     *
     * @param event The motion event to evaluate.
     * @return The screen corner/zone, or NONE.
     */
    protected ScreenCorner getTouchZone(MotionEvent event) {
        return ScreenCorner.NONE;
    }

    /** Resolve the view action for a touch event from the user settings. */
    protected ViewAction getTouchAction(FileType fileType, TapGesture touchMode, MotionEvent event) {
        return AppSettings.getTouchAction(fileType, touchMode, (int) getClientWidth(), (int) getClientHeight(), event);
    }

    /** True when the touch event is inside the bottom action zone. */
    protected boolean isInBottomZone(MotionEvent event) {
        // Float math, so height 1000 gives a bottom zone of y > 600 and a top zone of y < 400. The
        // band between belongs to neither, and the left and right zones split the width the same
        // way.
        return event.getY() > getClientHeight() * 3/5;
    }

    /** True when the touch event is inside the upper action zone. */
    protected boolean isInTopZone(MotionEvent event) {
        return event.getY() < getClientHeight() * 2/5;
    }

    /** True when the touch event is inside the left action zone. */
    protected boolean isInLeftZone(MotionEvent event) {
        return event.getX() < getClientWidth() * 2/5;
    }

    /** True when the touch event is inside the right action zone. */
    protected boolean isInRightZone(MotionEvent event) {
        return event.getX() > getClientWidth() * 3/5;
    }

    // =====================================================================
    // Multi-touch handling
    // =====================================================================

    /**
     * Handle multi-touch motion events: two-finger pinch zoom and three-finger
     * brightness gestures. Returns false for single-finger touches.
     *
     * @param event The raw motion event.
     * @param zoomEnabled True when gestures should be processed.
     * @return true if the touch was consumed.
     */
    protected boolean handleMultiTouch(MotionEvent event, boolean zoomEnabled) {
        try {
            // Single-finger touches are left to the regular touch handling
            if (getFingerCount() == 1) return false;

            // multiTouch is raised before the zoomEnabled check, so even a disabled gesture marks
            // the touch as multi-finger.
            multiTouch = true;

            // Gestures disabled: consume the event without acting on it
            if (!zoomEnabled) return true;

            // Disable all functions from 4 fingers
            if (getFingerCount() < 2 || getFingerCount() > 3) return true;

            // fingerCount is the most pointers seen in the gesture, while getPointerCount is the
            // current count. A gesture that peaked at 3 fingers still pinches once down to 2.
            if (event.getPointerCount() == 2) {
                float dx = event.getX(0) - event.getX(1);   // dx = coordinate deviation of left and right fingers
                float dy = event.getY(0) - event.getY(1);   // dy = deviation between high and low fingers
                pinchCurrent = (float)Math.sqrt(dx * dx + dy * dy);
                if (pinchBase < 0) pinchBase = pinchCurrent;
                float factor = pinchCurrent / pinchBase;

                // Cancel if relative zoom ratio less than limit to avoid conflict with similar gesture
                if (Math.abs(factor - 1) < 0.05f) return true;
                // ratio = |dy/dx|. For example, dx = 100 and dy = 20 gives 0.2, which goes to the
                // zoom-out branch. Fingers stacked vertically (dx = 0) count as 0.5, which goes to
                // the zoom-in branch.
                float ratio = (dx != 0.0f) ? Math.abs(dy / dx) : 0.5f;

                // A pinchRatio of 0.5 means no earlier two-finger sample, because 0.5 is both its
                // starting value and the fallback when dx is zero. Only a real previous sample
                // below 0.3 followed by one at or above 0.3 triggers the rebase.
                if (pinchRatio != 0.5f && pinchRatio < 0.3f && ratio >= 0.3f) {
                    // After two fingers are initially touched, the translation may cause the ratio to change to more than 0.3
                    // Do not allow zoom on change
                    pinchRatio = ratio;
                    pinchBase = pinchCurrent;
                    return true;
                }
                pinchRatio = ratio;

                // The hook is chosen by how steep the line between the fingers is, not by whether
                // factor is above or below 1. Both hooks get the raw factor, so onZoomIn can
                // receive a factor below 1.
                if (ratio >= 0.3f) {
                    if (AppSettings.isPinchZoomInEnabled() && factor != 1.0f) onZoomIn(factor);
                } else {
                    if (AppSettings.isPinchZoomOutEnabled() && factor != 1.0f) onZoomOut(factor);
                }
                multiTouch = true;
                // The baseline moves to every applied sample, so each factor is relative to the
                // last step. For example, 200 to 220 to 242 px gives 1.1 twice.
                pinchBase = pinchCurrent;
            } else if (event.getPointerCount() >= 3) {
                multiTouch = true;
                if (AppSettings.isGestureBrightnessEnabled()) {
                    vertSwipe.computeMotionFromPoints(eventLast, eventStart);
                    // The horizontal threshold is a quarter of the width, at least 100 px. For
                    // example, width 1080 gives 270 and width 300 gives 100. A horizontal swipe
                    // only switches custom brightness off. It returns before the vertical check,
                    // so one move is never counted both ways.
                    if (vertSwipe.isSwipe(SplitDirection.HORZ, Math.max((int)(clientWidth / 4), 100))) {
                        eventStart.x = eventLast.x;
                        eventStart.y = eventLast.y;
                        if (AppSettings.isBrightnessCustom()) {
                            AppSettings.setBrightnessCustom(super.getContext(), false);
                            AppSettings.applyBrightness(super.getContext());
                            sendRootMessage(2510);
                        }
                        return true;
                    }
                    // The threshold is a tenth of the height, at least 100 px. For example, height
                    // 2000 gives 200.
                    int minLength = Math.max((int)(clientHeight / 10), 100);
                    if (vertSwipe.isSwipe(SplitDirection.VERT, minLength)) {
                        // Upward movement (start.y above last.y) gives a positive step. Integer
                        // division truncates toward zero. For example, 450 px up with minLength
                        // 200 gives 2, then 6 after the ×3. 250 px down gives -1, then -3.
                        int multiplier = (int)((eventStart.y - eventLast.y) / minLength);
                        // The start point is reset even when multiplier is 0, so any remainder
                        // below one minLength is dropped.
                        eventStart.x = eventLast.x;
                        eventStart.y = eventLast.y;
                        if (multiplier != 0) {
                            multiplier *= 3;    // Handle 3 levels of increase and decrease at a time
                            // Custom brightness is switched on before the value is written, so the
                            // new level is the one applied.
                            if (!AppSettings.isBrightnessCustom()) AppSettings.setBrightnessCustom(super.getContext(), true);
                            int value = AppSettings.getBrightness(super.getContext()) + multiplier;
                            // Brightness stays within 0..100 whatever the step size.
                            if (value > 100) value = 100;
                            if (value < 0) value = 0;
                            AppSettings.setBrightness(super.getContext(), value);
                            AppSettings.applyBrightness(super.getContext());
                            sendRootMessage(2510);
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // =====================================================================
    // File operations
    // =====================================================================

    /**
     * Save current file name to old and clear. Used before opening a new file.
     */
    public void backupFileName() {
        fileNameOld = fileName;
        fileName = "";
    }

    /** Create the ViewController app-file manager once and clear its last path. */
    public void initAppFile() {
        // setRootActivity calls this every time, but the controller is created, and the last path
        // cleared, only once.
        if (appFile == null) {
            appFile = new ViewController();
            ViewController.clearLastPath();
        }
    }

    /** Record the currently-opened file in the app-file manager. */
    public void openAppFile() {
        try {
            // History errors are swallowed so a failed record never interrupts opening.
            if (getAppFile() != null) getAppFile().recordHistory(getRootActivity(), "", getFileName(), true);
        } catch (Exception e) {}
    }

    /**
     * Reset the gesture finger count to a single finger.
     */
    protected void resetFingerCount() {
        fingerCount = 1;
    }

    /** @return true while auto-scrolling is in progress. */
    public boolean isScrolling() {
        return scrollType != MoveUnit.NONE;
    }

    /**
     * True while a file-load operation is running.
     */
    public boolean isLoading() { return loading; }

    /**
     * Whether to skip the current document.
     *
     * @return true if the current entry should be skipped.
     */
    public boolean isSkip() { return skip; }

    /**
     * Invalidate the view, posting when called off the UI thread.
     * Suppresses rapid successive calls (< 10 ms) to save CPU.
     */
    public void invalidateView() {
        try {
            // Skip calls within 10 ms of the previous one
            if (lastInvalidateTime >= System.currentTimeMillis() - 10) return;
            lastInvalidateTime = System.currentTimeMillis();
            // invalidate() must run on the UI thread, so background callers post instead.
            if (ScreenUtil.isBackgroundThread()) postInvalidate();
            else invalidate();
        } catch (Exception e) {}
    }

    /** Post an invalidate request (guard rapid calls). */
    public void postInvalidateView() {
        try {
            // Skip calls within 10 ms of the previous one
            if (lastInvalidateTime >= System.currentTimeMillis() - 10) return;
            lastInvalidateTime = System.currentTimeMillis();
            postInvalidate();
        } catch (Exception e) {}
    }

    /**
     * Invoked when the file has been fully loaded in the UI.
     */
    public void onFileLoaded() {
        try {
            setLoading(false);
            try {
                // This has its own catch so a failed send cannot stop the listener or history
                // steps below.
                sendRootMessage(2114);
            } catch (Exception err) {}
            if (fileOpenListener != null) fileOpenListener.onFileOpened(getFileName());
            // A load error of 0 is the only path that records lastFileName, plays the page
            // animation and saves history.
            if (StorageHelper.getManager().getStatus() == 0) {
                AppSettings.lastFileName = getFileName();
                sendViewMessageDelayed(900201, 0);
                applyPageAnimation(true);
                AppSettings.addHistoryFile(getRootActivity(), getFileName(), true, false);
            } else {
                onLoadFailed();
                sendRootMessage(5005);
                // 2504 goes 10 ms after 5005, so the root handles 5005 first.
                sendRootMessageDelayed(2504, 10);
            }
        } finally {
            // These run even if a listener or message throws, which keeps ScreenUtil.finishLoad
            // paired with the startLoad in prepareRender.
            inProgress = false;
            ScreenUtil.finishLoad();
        }
    }

    /**
     * Open a document file.
     *
     * @param path The file path or entry key to open.
     * @return true if the request was accepted (actual load is async).
     */
    public boolean openFile(String path) {
        // -1 and 0 are the values used when no page or match count is given.
        return openFileWithOptions(path, -1, 0);
    }

    /**
     * Open a file at a specific page/index.
     *
     * @param path The document path or entry key.
     * @param indexAfter Page or entry index to open.
     * @return true if the request was accepted.
     */
    public boolean openFileAtPage(String path, int indexAfter) {
        return openFileWithOptions(path, indexAfter, 0);
    }

    /**
     * Open a file with additional options.
     *
     * @param path The file path or entry key.
     * @param selectedIndex Selected index to apply after load.
     * @param matchCount Match count to apply after load.
     * @return true if the request was accepted.
     */
    public boolean openFileWithOptions(String path, int selectedIndex, int matchCount) {
        try {
            // The custom path ignores selectedIndex and matchCount and sends no root message.
            if (customOpen) return openFileOverride(path);
            // Store the request and let the root handler open it
            ViewState.searchText = path;
            ViewState.selectedIndex = selectedIndex;
            ViewState.matchCount = matchCount;
            sendRootMessage(2028);
            // true only means the request was queued. Load success is reported later through
            // onFileLoaded.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Fallback open path; can be overridden by subclasses for custom handling. */
    public boolean openFileOverride(String path) {
        return false;
    }

    /** Send a message to the root Handler. */
    public void sendRootMessage(int what) {
        FileUtils.sendMessage(getRootHandler(), what);
    }

    /** Send a root message with a custom delay in milliseconds. */
    public void sendRootMessageDelayed(int what, long delayMs) {
        FileUtils.sendMessageDelayed(getRootHandler(), what, delayMs);
    }

    @Override
    public void close() {
        // Auto scroll stops first so its stop message reaches the root before the view's looper
        // ends.
        stopAutoScroll();
        try {
            // After quit, messages sent through sendViewMessage are no longer delivered. The main
            // looper is not quit (a device refuses it).
            if (viewHandler != null && viewHandler.getLooper() != android.os.Looper.getMainLooper()) viewHandler.getLooper().quit();
        } catch (Exception e) {}
    }

    /** Send a message to the view's own Handler. */
    public void sendViewMessage(int what) {
        FileUtils.sendMessage(getViewHandler(), what);
    }

    /** Send a delayed message to the view's own Handler. */
    public void sendViewMessageDelayed(int what, long delayMs) {
        FileUtils.sendMessageDelayed(getViewHandler(), what, delayMs);
    }

    /** Stop automatic scrolling and notify the root handler. */
    public void stopAutoScrollInternal(boolean drainPending) {
        // This is a no-op when not scrolling, so calling it from close and setAutoScrollType is
        // harmless.
        if (scrollType == MoveUnit.NONE) return;
        try {
            closing = true;
            scrollType = MoveUnit.NONE;
            // drainPending only gates the onScrollStopped hook. The root handler gets 900097
            // either way.
            if (drainPending) onScrollStopped();
            FileUtils.sendMessage(getRootHandler(), 900097);
        } catch (Exception e) {}
    }

    // =====================================================================
    // File type & animation
    // =====================================================================

    protected boolean getPageInfo_Image() { return false; }

    /**
     * Set the animation on this view according to the given transition type.
     *
     * @param transitionType The type of animation to apply.
     * @param slideFade Unused here.
     */
    public void applyAnimation(TransitionType transitionType, boolean slideFade) {
        try {
            if (transitionType == TransitionType.NONE) return;
            int resId = 0;
            // Only ROTATE and SLIDE_FADE have an animation. Any other type leaves resId at 0 and
            // does nothing.
            if (transitionType == TransitionType.ROTATE) resId = com.alvario.easyview.image.R.anim.anim_scale_rotate_fast;
            else if (transitionType == TransitionType.SLIDE_FADE) resId = com.alvario.easyview.image.R.anim.slide_fade_in_left;
            if (resId == 0) return;
            AppSettings.startAnimation(this, resId);
        } catch (Exception e) {}
    }

    /**
     * Apply the page-transition animation based on user settings.
     * Uses no animation unless the app-file manager reports a change.
     *
     * @param slideFade Passed on to {@link #applyAnimation}.
     */
    public void applyPageAnimation(boolean slideFade) {
        try {
            TransitionType transitionType = AppSettings.getPageTransition();
            // Without a change reported by ViewController, NONE is passed, and applyAnimation
            // returns at once.
            applyAnimation(ViewController.isDirty() ? transitionType : TransitionType.NONE, slideFade);
        } catch (Exception e) {}
    }

    // =====================================================================
    // Getters / setters
    // =====================================================================

    /** @return the app-file manager for this view, or null if not initialised. */
    public ViewController getAppFile() { return appFile; }

    /** @return the auto-scroll move unit. */
    public MoveUnit getAutoScrollType() { return autoScrollType; }

    /** @return the background colour string. */
    public String getBackColor() {
        return this.backColor;
    }

    /** @return the usable content height in pixels. */
    public float getClientHeight() {
        return this.clientHeight;
    }

    /** @return the usable content width in pixels. */
    public float getClientWidth() {
        return this.clientWidth;
    }

    /** @return the touch-down coordinates (eventDown). */
    public PointF getEventDown() { return eventDown; }

    /** @return the last intercepted touch coordinates (eventLast). */
    public PointF getEventLast() { return eventLast; }

    /** Get the name of the currently-opened file. */
    public String getFileName() { return this.fileName; }

    /** Get the previously-opened file name saved by {@link #backupFileName()}. */
    public String getFileNameOld() { return this.fileNameOld; }

    /** @return the current file type. */
    public FileType getFileType() { return StorageHelper.getSettings().getFileType(); }

    /** @return the previous file type before the last file open. */
    public FileType getFileTypeLast() { return StorageHelper.getSettings().getFileTypeFor(true); }

    /** @return current number of fingers in a gesture. */
    protected int getFingerCount() { return fingerCount; }

    /** @return the current document folder-list for navigation, or empty list. */
    public List<String> getFolderListAll() {
        try {
            List<String> result = StorageHelper.getSettings().getAllEntries(getContext());
            if (result == null) return emptyList;
            // A list whose first element is an empty string is treated as no list. Every empty
            // result is the same shared emptyList instance, so callers must not add to it.
            if (result.size() > 0 && result.get(0).isEmpty()) return emptyList;
            return result;
        } catch (Exception e) {
            return emptyList;
        }
    }

    /** @return the folder-list before the last document change, or empty list. */
    public List<String> getFolderListLast() {
        try {
            List<String> result = StorageHelper.getSettings().getAllEntriesFlat(getContext());
            if (result == null) return emptyList;
            if (result.size() > 0 && result.get(0).isEmpty()) return emptyList;
            return result;
        } catch (Exception e) {
            return emptyList;
        }
    }

    /** @return the Activity that hosts this view, or null. */
    public BaseActivity getRootActivity() { return rootActivity; }

    /** @return root Activity's Handler for delayed messages. */
    public Handler getRootHandler() { return rootHandler; }

    /**
     * @return the width of the window's decor view, or clientWidth when unavailable.
     */
    public int getScreenWidth() {
        try {
            // A context that is not an Activity throws here and falls back to the client width. A
            // decor view that is not laid out yet returns 0, not the fallback.
            return ((Activity)getContext()).getWindow().getDecorView().getWidth();
        } catch (Exception e) {
            return (int)this.getClientWidth();
        }
    }

    /**
     * @return the height of the window's decor view, or clientHeight when unavailable.
     */
    public int getScreenHeight() {
        try {
            // A context that is not an Activity falls back to the client height. A decor view that
            // is not laid out yet returns 0.
            return ((Activity)getContext()).getWindow().getDecorView().getHeight();
        } catch (Exception e) {
            return (int)this.getClientHeight();
        }
    }

    /** @return the current document table-of-contents list, or empty list. */
    public List<String> getTocList() {
        try {
            List<String> result = StorageHelper.getSettings().getEpubChapters(getContext());
            if (result == null) return emptyList;
            if (result.size() > 0 && result.get(0).isEmpty()) return emptyList;
            return result;
        } catch (Exception e) {
            return emptyList;
        }
    }

    /** @return the table-of-contents list, or empty list. */
    public List<String> getTocListLast() {
        try {
            List<String> result = StorageHelper.getSettings().getEpubChapters(getContext());
            if (result == null) return emptyList;
            if (result.size() > 0 && result.get(0).isEmpty()) return emptyList;
            return result;
        } catch (Exception e) {
            return emptyList;
        }
    }

    /** @return the view's own Handler. */
    public Handler getViewHandler() { return viewHandler; }

    /** @return the maximum viewport height in pixels. */
    public float getViewMaxHeight() { return viewMaxHeight; }

    /**
     * @return the maximum viewport width in pixels.
     */
    public float getViewMaxWidth() { return viewMaxWidth; }

    /** @return the current view type. */
    public FileType getViewType() {
        return viewType;
    }

    /** @return the current document's entry list, or empty list. */
    public List<String> getZipList() {
        try {
            List<String> result = StorageHelper.getSettings().getChapterNames(getContext());
            if (result == null) return emptyList;
            if (result.size() > 0 && result.get(0).isEmpty()) return emptyList;
            return result;
        } catch (Exception e) {
            return emptyList;
        }
    }

    /** @return the entry list, or empty list. */
    public List<String> getZipListLast() {
        try {
            List<String> result = StorageHelper.getSettings().getChapterNames(getContext());
            if (result == null) return emptyList;
            if (result.size() > 0 && result.get(0).isEmpty()) return emptyList;
            return result;
        } catch (Exception e) {
            return emptyList;
        }
    }

    /** Prepare the renderer before a document load; always returns true. */
    public boolean prepareRender() {
        // This must be balanced by onFileLoaded, which calls ScreenUtil.finishLoad.
        ScreenUtil.startLoad();
        return true;
    }

    public void setAutoScrollType(MoveUnit type) {
        // Any running auto scroll stops even when the type is unchanged.
        stopAutoScroll();
        if (autoScrollType == type) return;
        autoScrollType = type;
    }

    /** Name of the currently-opened file. */
    public void setFileName(String path) { this.fileName = path; }

    /** Name of the previously-opened file. */
    public void setFileNameOld(String path) { this.fileNameOld = path; }

    /** Raise the finger count to the event's pointer count for multi-gesture detection. */
    protected void setFingerCount(MotionEvent event) {
        // The count only rises, and stays at the peak until resetFingerCount. For example, 1, then
        // 3, then 2 fingers stays at 3. A gesture that ever reached 4 fingers stays disabled until
        // the reset.
        if (fingerCount < event.getPointerCount()) fingerCount = event.getPointerCount();
    }

    /** Set the loading state flag. */
    public void setLoading(boolean loading) { this.loading = loading; }

    /** Register a colour-change listener. */
    public void setOnColorChange(ColorChangeListener colorListener) { this.colorListener = colorListener; }

    /** Register a file-open listener. */
    public void setOnFileOpen(FileOpenListener listener) { this.fileOpenListener = listener; }

    /** Register a touch-update listener. */
    public void setOnTouchUpdate(SimpleTask listener) { touchUpdateListener = listener; }

    /** Register a touch-listener for intercepting swipes/gestures. */
    public void setOnTouchUser(TouchListener listener) { this.touchUserListener = listener; }

    /**
     * Set the root activity and initialise appFile.
     *
     * @param rootActivity The hosting Activity.
     */
    public void setRootActivity(BaseActivity rootActivity) {
        this.rootActivity = rootActivity;
        initAppFile();
    }

    /** Root Activity's Handler for posting delayed messages. */
    public void setRootHandler(Handler handler) { this.rootHandler = handler; }

    /**
     * Control whether the current document should be skipped.
     *
     * @param skip true to skip the current entry.
     */
    public void setSkip(boolean skip) { this.skip = skip; }

    /** Set the view's own Handler. */
    public void setViewHandler(Handler handler) { this.viewHandler = handler; }

    /** Set the maximum viewport height in pixels. */
    public void setViewMaxHeight(float viewMaxHeight) { this.viewMaxHeight = viewMaxHeight; }

    /** Set the maximum viewport width in pixels. */
    public void setViewMaxWidth(float viewMaxWidth) { this.viewMaxWidth = viewMaxWidth; }
}
