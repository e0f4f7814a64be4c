/*
 * Shows image pages in a zoomable view and loads each one through Glide with a transformation
 * chain built from the crop, rotation and effect settings. Opening a file runs openPage, then
 * loadFile, which puts the page path into primaryState, then saveState, which records progress and
 * queues loadTarget on the view handler. Glide's callbacks reach onBitmapLoaded or
 * onDrawableLoaded, and then showBitmap or showDrawable, which set the scale, the zoom limits and
 * the scroll. In two-page mode both page states load separately and are drawn into the two halves
 * of one shared spread bitmap. Setters nest beginUpdate and endUpdate, and the outermost endUpdate
 * reloads through onScrollStopped.
 */
package com.alvario.easyview.ezview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.alvario.easyview.dialog.SaveImageDialog;
import com.alvario.easyview.image.R;
import com.alvario.easyview.other.ListHelper;
import com.alvario.easyview.other.BaseView;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.wasabeef.glide.transformations.BitmapTransformation;
import jp.wasabeef.glide.transformations.gpu.GPUFilterTransformation;
import imagetransform.CropType;
import imagetransform.EzImageCrop;
import imagetransform.EzImageGray;
import imagetransform.EzImageRotate;
import imagetransform.ImageQualityManager;
import app.queue.QueueType;
import app.queue.ScreenUtil;
import app.settings.AppSettings;
import app.settings.DisplayType;
import app.settings.OpenAction;
import app.settings.StorageHelper;
import app.settings.StoragePaths;
import app.settings.TabRefresher;
import app.util.BookNavigator;
import app.util.CatalogEntry;
import app.util.Document;
import app.util.FileExtensions;
import app.util.FileSearch;
import app.util.FileType;
import app.util.FileUtils;
import app.util.ShuffledListCache;
import app.util.SplitDirection;
import app.util.SwipeDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimerTask;

/** ImageView 확장 기반 이미지 표시 위젯. Glide로 이미지를 로드하고 확대/축소·분할·2페이지 합성을 처리한다. */
public class TEzViewImage extends ReaderView {

    /** 파일 타입 */
    private static final FileType imageType = FileType.IMAGE;

    /** 보기 상태 */
    public static class ImageState {
        /** 보기 상태: 현재 확대배율 */
        public float zoom = 1f;
        /** 보기 상태: 스크롤 위치 */
        public PointF zoomFocus;
        /** 보기 상태: 스크롤 방향 */
        public SplitDirection mode = SplitDirection.NONE;
        /** 보기 상태: 현재 경로 */
        private String path = "";

        public boolean hasPath() {
            return path != null && !path.isEmpty();
        }

        public void clearPath() {
            path = "";
        }

        public SplitDirection getMode() {
            return mode;
        }

        public String getPath() {
            return path;
        }

        public void setMode(SplitDirection mode) {
            this.mode = mode;
        }

        public void setPath(String val) {
            this.path = val;
            setMode(SplitDirection.NONE);
        }
    }

    /** 예약된 이미지 로딩 요청 */
    static class PendingLoad {
        /**
         * The state to load when the queued message runs; loadTargetDeferred stores it here and
         * handleMessage passes it to loadTarget.
         */
        ImageState state;
        /**
         * Holds the loadNow argument that is handed to loadTarget, which is true when the partner
         * page of a spread is being loaded.
         */
        boolean animate;
        /**
         * Third loadTarget argument, forwarded unchanged to the Glide callbacks.
         */
        boolean deferred;
    }

    /** 두 번째 페이지로 로드된 경로 */
    private String secondFileName;
    /** 제스처 감지기 */
    private GestureDetector gestureDetector;
    /** 현재 표시 중인 이미지 상태 */
    private final ImageState primaryState = new ImageState();
    /** 2페이지 보기에서 두 번째 페이지 상태 */
    private final ImageState secondaryState = new ImageState();
    /** 같은 폴더의 이미지/아카이브 목록 */
    private final List<String> archiveEntries = new ArrayList<>();
    /** 예약 로딩 요청 */
    private final PendingLoad pendingLoad = new PendingLoad();
    /** 이미지 보기 옵션 */
    private final ViewSettings options = new ViewSettings();

    /** 1 이하이면 단순 표시에서 높이를 뷰 높이에 맞춘다 */
    public int displayMode = 0;
    /** 현재 로드된 경로 */
    private String currentPath = "";
    /** 목록 캐시의 기준 경로 */
    private String archiveKey = "";
    /** 합성 비트맵 표시 예약 시각 */
    private long lastRenderTime = 0;
    /** 2페이지 합성 폭 */
    private float renderWidth = 0;
    /** 2페이지 합성 높이 */
    private float renderHeight = 0;
    /** 맞춤 보기 표시 폭 */
    private float fitWidth = 0;
    /** 맞춤 보기 표시 높이 */
    private float fitHeight = 0;

    /** 아카이브 내부 페이지 목록 */
    private List<String> pageFiles = null;

    /** 현재 이미지 페이지 인덱스 */
    private int pageIndex = 0;

    /** 업데이트 중첩 호출 카운터 */
    private int updateDepth = 0;
    /** 다음 갱신 때 다시 로딩할지 여부 */
    private boolean loading2 = false;

    /** Zip 페이지 쌍 역순 */
    private boolean zipReverse = false;
    /** 분할 보기 고정 여부 */
    private boolean spreadLocked = false;

    /** 분할 번호 */
    private int splitIndex = 0;
    /** 두 페이지 동시 보기 */
    private boolean twoPageFlag = false;
    /** 확대 한도 상향 */
    private boolean highZoom = false;

    /** 첫 GIF 로딩 여부 */
    private boolean firstLoad = true;

    /** 전체 페이지 수 */
    private volatile int pageTotal = 0;
    /** 현재 페이지 */
    private volatile int pageCursor = 0;

    /** 목록 캐시 기준 현재 페이지 */
    private volatile int archivePage = 0;
    /** 목록 캐시 기준 페이지 수 */
    private volatile int archivePageMax = 0;

    /** 기준 확대배율 */
    private volatile float baseZoom = 1;

    /**
     * Drawing surface over spreadBitmap. onBitmapLoaded creates it lazily and sets it to null
     * whenever the spread bitmap is recreated or dropped, so it is always rebuilt for the current
     * bitmap.
     */
    private Canvas canvas = null;
    /**
     * Paint whose colour is set to the background before a half of the spread is cleared; it is
     * rebuilt together with canvas.
     */
    private Paint paint = null;
    /** 합성 결과 비트맵 */
    private Bitmap spreadBitmap = null;
    /** 합성된 페이지 수 */
    private int spreadCount = 0;

    /** 자동 넘김 간격, 남은 시간, 대기 시간 (ms) */
    protected int autoScrollTime = 0;
    /**
     * Both are set to autoScrollTime by resetAutoScroll, which sets the remaining time to zero
     * when its flag is false.
     */
    protected int autoScrollRemain = 0;
    protected int autoScrollDelay = 0;
    /** 배경색 값 */
    protected int backColorValue = 0;
    /** The viewer came back to the front (actViewImage.onResume). */
    public boolean resumed = false;

    /** 기본 생성자 */
    public TEzViewImage(Context context, AttributeSet attrs) {
        // viewType is set before initView, which reads customOpen to decide whether the gesture
        // listener, the touch listener and the double-tap handling are installed.
        super(context, attrs);
        viewType = FileType.IMAGE;
        this.initView();
    }

    /**
     * 비트맵을 현재 맞춤 설정에 따라 표시하고 보기 상태를 저장한다. 실패하면 오류 이미지를 표시한다.
     */
    private void showBitmap(Bitmap result) {
        // failed collects errors from the display steps and from the saving in finally. Either
        // kind ends with the error icon, which is shown only after the zoom state has been saved.
        boolean failed = false;
        try {
            stopAnimation();

            // A null bitmap shows the error icon at once. The return still passes through finally,
            // which saves the view and sends root message 2500.
            if (result == null) {
                showErrorImage();
                return;
            }

            // 단순 표시 모드에서는 이미지 비율에 맞춰 뷰 높이를 조정한다
            if (customOpen) {
                // The view height follows the image aspect ratio at the current client width,
                // using integer division. A width of 1080 and an 800 by 1200 image give 1080 *
                // 1200 / 800 = 1620. Sizes below 1 are raised to 1, so the division never sees
                // zero.
                try {
                    int w = result.getWidth();
                    int h = result.getHeight();

                    if (w < 1) {
                        w = 1;
                    }
                    if (h < 1) {
                        h = 1;
                    }

                    if (clientWidth < 1) {
                        clientWidth = 1;
                    }

                    int targetH = (int) (clientWidth * h) / w;

                    if (getLayoutParams().height != targetH) {
                        // layoutLocked is cleared only while the new height is written and is set
                        // again right after.
                        layoutLocked = false;
                        getLayoutParams().height = targetH;
                        layoutLocked = true;
                    }
                } catch (Exception ignored) {
                }
            }

            int width = result.getWidth();
            int height = result.getHeight();

            // The zoom of the previous image is read before zoomTo resets it, so it can be carried
            // over to this image when AppSettings.isKeepZoom() is on.
            float temp = getCurrentZoom();

            // There are three layouts. Any crop type other than fit width or fit height centres
            // the whole image. Fit width or fit height with a positive zoom width percentage sizes
            // the image to the screen. In the remaining case, fit types without that percentage
            // fall back to centring.
            CropType cropType = EzImageCrop.getCurrentCropType();
            if (cropType != CropType.FIT_WIDTH && EzImageCrop.getCurrentCropType() != CropType.FIT_HEIGHT) {
                ScaleType type = ScaleType.FIT_CENTER;
                setScaleType(getStretch() ? ScaleType.FIT_XY : type);
                try {
                    setImageBitmap(result);
                } catch (Exception ignored) {
                }

                layoutLocked = true;

                // Zoom goes back to 1 before the limits are set. The upper limit is 10 when
                // highZoom is on, which loadFile and openFileOverride both set, and 4 otherwise.
                zoomTo(1, 0.5f, 0.5f);
                setMinZoom(1.f);
                if (highZoom) {
                    setMaxZoom(10);
                } else {
                    setMaxZoom(4);
                }

                // A zoom of 1.05 or less counts as unzoomed. Above that, with keep-zoom on, the
                // old zoom is applied around the centre; otherwise restoreZoom(true) reapplies
                // primaryState.zoom and its scroll focus.
                if (temp > 1.05f && AppSettings.isKeepZoom()) {
                    zoomTo(temp, 0.5f, 0.5f);
                    alignScroll();
                } else {
                    restoreZoom(true);
                }

                baseZoom = 1;
            } else if (AppSettings.getZoomWidthPct(getRootActivity()) > 0) {
                float pct1 = AppSettings.getZoomWidthPct(getRootActivity()) * 980f;

                pct1 = pct1 / width / 1000f;
                float pct2 = AppSettings.getZoomHeightPct(getRootActivity()) * 999f / height / 1000f;

                if (pct1 > pct2) {
                    pct1 = pct2;
                }

                int w2 = (int) (width * pct1);
                int h2 = (int) (height * pct1);
                // pct1 is then computed again against the scaled width, so fitWidth comes out at
                // 98% of the zoom width value and fitHeight keeps the aspect ratio. Continuing the
                // example, that gives 980 by about 3924. scrollOrTurn later uses these sizes for
                // its scroll steps.
                pct1 = AppSettings.getZoomWidthPct(getRootActivity()) * 980f;

                pct1 = pct1 / w2 / 1000f;

                float zoom = 0.1f;
                float zoom2 = 30f;

                // These limits are replaced after zoomTo below, where the minimum becomes 1 and
                // the maximum 8 or 10.
                setMinZoom(zoom);
                setMaxZoom(zoom2);

                fitWidth = w2 * pct1;
                fitHeight = h2 * pct1;

                setMaxZoom(pct1 * 2);

                // 맞춤 방향으로 화면을 넘으면 시작 위치에 붙인다
                ScaleType type = ScaleType.FIT_CENTER;

                if (EzImageCrop.getCurrentCropType() == CropType.FIT_WIDTH) {
                    // (int)((fitHeight + 5) / maxHeight) is at least 1 exactly when fitHeight + 5
                    // reaches the view height. So FIT_START is picked for any image taller than
                    // the view height minus 5 pixels: a fitHeight of 3924 in a 2000 high view
                    // starts at the top, while 1500 stays centred. The fit-height branch applies
                    // the same test to the width.
                    if ((int) ((fitHeight + 5f) / getViewMaxHeight()) * getViewMaxHeight() >= getViewMaxHeight()) {
                        type = ScaleType.FIT_START;
                    }
                } else {
                    if ((int) ((fitWidth + 5f) / getViewMaxWidth()) * getViewMaxWidth() >= getViewMaxWidth()) {
                        type = ScaleType.FIT_START;
                    }
                }

                setScaleType(getStretch() ? ScaleType.FIT_XY : type);

                try {
                    setImageBitmap(result);
                } catch (Exception ignored) {
                }

                layoutLocked = true;

                if (!customOpen && EzImageCrop.getCurrentCropType() == CropType.FIT_WIDTH) {
                    zoomTo(1, 0.5f, 0.5f);
                } else {
                    zoomTo(1, 0.5f, 0.5f);
                }

                setMinZoom(1.f);

                if (highZoom) {
                    setMaxZoom(10);
                } else {
                    setMaxZoom(8);
                }

                // For fit height with the direction reversed (invertColors, set by setViewDirect),
                // the image starts scrolled to its right end.
                if (EzImageCrop.getCurrentCropType() == CropType.FIT_HEIGHT) {
                    if (getOption().invertColors) {
                        scrollToFraction(1.f, 0.0f);
                    }
                }

                // alignScroll records in primaryState whether the image scrolls vertically,
                // horizontally or both, and moves to the matching start position.
                alignScroll();

                // Keep-zoom focuses on primaryState.zoomFocus when it is set. scrollOrTurn stores
                // x 0 or 1 there when a horizontal scroll reaches an edge, so the next image opens
                // on the matching side.
                if (temp > 1.05f && AppSettings.isKeepZoom()) {
                    if (primaryState.zoomFocus != null) {
                        zoomTo(temp, primaryState.zoomFocus.x, primaryState.zoomFocus.y);
                    } else {
                        zoomTo(temp, 0.5f, 0.5f);
                    }
                    alignScroll();
                } else {
                    // restoreZoom(false) leaves the zoom at 1 and only returns to the saved scroll
                    // focus.
                    restoreZoom(false);
                }

                baseZoom = 1;
            } else {
                ScaleType type = ScaleType.FIT_CENTER;
                setScaleType(getStretch() ? ScaleType.FIT_XY : type);
                try {
                    setImageBitmap(result);
                } catch (Exception ignored) {
                }

                layoutLocked = true;

                zoomTo(1, 0.5f, 0.5f);
                setMinZoom(1.f);
                if (highZoom) {
                    setMaxZoom(10);
                } else {
                    setMaxZoom(4);
                }

                if (temp > 1.05f && AppSettings.isKeepZoom()) {
                    zoomTo(temp, 0.5f, 0.5f);
                    alignScroll();
                } else {
                    restoreZoom(true);
                }

                baseZoom = 1;
            }
        } catch (Exception ignored) {
            failed = true;
        } finally {
            // saveView runs even after an error, so primaryState always holds the zoom and scroll
            // of what is now on screen.
            try {
                saveView();

                sendRootMessage(2500);
            } catch (Exception ignored) {
                failed = true;
            }

            if (failed) {
                showErrorImage();
            }
        }
    }

    /**
     * 자동 넘김 대기 시간을 초기화한다.
     */
    private void resetAutoScroll(boolean visibilityCheck) {
        // The interval is copied into both the remaining time and the delay. setAutoScrollTime
        // passes false, so after a new interval the remaining time is 0.
        autoScrollRemain = autoScrollTime;
        autoScrollDelay = autoScrollTime;

        if (!visibilityCheck) {
            autoScrollRemain = 0;
        }

        if (isScrolling()) {
            System.currentTimeMillis();
        }
    }

    /**
     * Drawable을 현재 맞춤 설정에 따라 표시한다. 프레임이 하나뿐이면 비트맵 표시 경로로 넘긴다.
     */
    private void showDrawable(Drawable result) {
        // Failure handling is the same as in showBitmap: failed collects errors from display and
        // saving, and the error icon appears only after finally has saved the view.
        boolean failed = false;
        try {
            stopAnimation();

            Bitmap first = null;

            int frameCount = 0;

            GifDrawable gif;

            // A drawable that is not a GifDrawable throws ClassCastException here. The exception
            // is swallowed, leaving first null and frameCount 0 for the bitmap fallback below.
            try {
                gif = (GifDrawable) result;

                first = gif.getFirstFrame();
                frameCount = gif.getFrameCount();
            } catch (Exception ignored) {
            }

            try {
                // A still image delivered as a BitmapDrawable supplies its bitmap as the first
                // frame. Any other drawable without a frame ends in the error icon.
                if (first == null) {
                    if (result instanceof BitmapDrawable) {
                        BitmapDrawable bitmap = (BitmapDrawable) result;

                        first = bitmap.getBitmap();
                    }
                }
            } catch (Exception ignored) {
            }

            if (first == null) {
                showErrorImage();
                return;
            } else {
                // One frame or none is handled as a still image. The extracted bitmap, not the
                // drawable, goes through showBitmap, which also covers the custom-open height and
                // the fit layouts.
                if (frameCount <= 1) {
                    stopAnimation();
                    showBitmap(first);
                    return;
                }
            }

            // Custom-open views only resize their height to the first frame's aspect ratio, with
            // the same clamps and integer division as showBitmap; other views start the animation.
            if (customOpen) {
                try {
                    stopAnimation();

                    int imageWidth = first.getWidth();
                    int imageHeight = first.getHeight();

                    if (imageWidth < 1) {
                        imageWidth = 1;
                    }
                    if (imageHeight < 1) {
                        imageHeight = 1;
                    }

                    if (clientWidth < 1) {
                        clientWidth = 1;
                    }

                    int targetH = (int) (clientWidth * imageHeight) / imageWidth;

                    if (getLayoutParams().height != targetH) {
                        layoutLocked = false;
                        getLayoutParams().height = targetH;
                        layoutLocked = true;
                    }
                } catch (Exception ignored) {
                }
            } else {
                startAnimation();
            }

            int width = first.getWidth();
            int height = first.getHeight();

            float temp = getCurrentZoom();

            // The fit-size calculation matches showBitmap but uses the first frame's size.
            // fitWidth ends at 98% of the zoom width value and fitHeight keeps the frame's aspect
            // ratio.
            if (EzImageCrop.getCurrentCropType() == CropType.FIT_WIDTH || EzImageCrop.getCurrentCropType() == CropType.FIT_HEIGHT) {
                if (AppSettings.getZoomWidthPct(getRootActivity()) > 0) {
                    float pct1 = AppSettings.getZoomWidthPct(getRootActivity()) * 980f;

                    pct1 = pct1 / width / 1000f;
                    float pct2 = AppSettings.getZoomHeightPct(getRootActivity()) * 999f / height / 1000f;

                    if (pct1 > pct2) {
                        pct1 = pct2;
                    }

                    int w2 = (int) (width * pct1);
                    int h2 = (int) (height * pct1);
                    pct1 = AppSettings.getZoomWidthPct(getRootActivity()) * 980f;

                    pct1 = pct1 / w2 / 1000f;

                    float zoom = 0.1f;
                    float zoom2 = 30f;

                    setMinZoom(zoom);
                    setMaxZoom(zoom2);

                    fitWidth = w2 * pct1;
                    fitHeight = h2 * pct1;

                    setMaxZoom(pct1 * 2);

                    // 맞춤 방향으로 화면을 넘으면 시작 위치에 붙인다
                    ScaleType type = ScaleType.FIT_CENTER;

                    if (EzImageCrop.getCurrentCropType() == CropType.FIT_WIDTH) {
                        if ((int) ((fitHeight + 5f) / getViewMaxHeight()) * getViewMaxHeight() >= getViewMaxHeight()) {
                            type = ScaleType.FIT_START;
                        }
                    } else {
                        if ((int) ((fitWidth + 5f) / getViewMaxWidth()) * getViewMaxWidth() >= getViewMaxWidth()) {
                            type = ScaleType.FIT_START;
                        }
                    }

                    setScaleType(getStretch() ? ScaleType.FIT_XY : type);

                    try {
                        setImageDrawable(result);
                    } catch (Exception ignored) {
                    }

                    layoutLocked = true;

                    // Unlike showBitmap, the zoom reset here is focused on the top-left corner.
                    zoomTo(1, 0.0f, 0.0f);

                    setMinZoom(1.f);

                    if (highZoom) {
                        setMaxZoom(10);
                    } else {
                        setMaxZoom(8);
                    }

                    if (EzImageCrop.getCurrentCropType() == CropType.FIT_HEIGHT) {
                        if (getOption().invertColors) {
                            scrollToFraction(1.f, 0.0f);
                        }
                    }

                    alignScroll();

                    // Keep-zoom and restore work as in showBitmap. An old zoom above 1.05 is
                    // reapplied around primaryState.zoomFocus or the centre; otherwise only the
                    // saved scroll focus is restored.
                    if (temp > 1.05f && AppSettings.isKeepZoom()) {
                        if (primaryState.zoomFocus != null) {
                            zoomTo(temp, primaryState.zoomFocus.x, primaryState.zoomFocus.y);
                        } else {
                            zoomTo(temp, 0.5f, 0.5f);
                        }
                        alignScroll();
                    } else {
                        restoreZoom(false);
                    }

                    baseZoom = 1;
                }
            } else {
                // Non-fit crop types centre the drawable, or stretch it with FIT_XY, with zoom
                // limits from 1 to 4 or 10 as in showBitmap.
                ScaleType type = ScaleType.FIT_CENTER;
                setScaleType(getStretch() ? ScaleType.FIT_XY : type);
                try {
                    setImageDrawable(result);
                } catch (Exception ignored) {
                }

                layoutLocked = true;

                zoomTo(1, 0.5f, 0.5f);
                setMinZoom(1.f);
                if (highZoom) {
                    setMaxZoom(10);
                } else {
                    setMaxZoom(4);
                }

                if (temp > 1.05f && AppSettings.isKeepZoom()) {
                    zoomTo(temp, 0.5f, 0.5f);
                    alignScroll();
                } else {
                    restoreZoom(true);
                }

                baseZoom = 1;
            }
        } catch (Exception ignored) {
            failed = true;
        } finally {
            try {
                saveView();

                sendRootMessage(2500);
            } catch (Exception ignored) {
                failed = true;
            }

            if (failed) {
                showErrorImage();
            }
        }
    }

    /**
     * 현재 파일의 분할 번호를 앞뒤로 이동한다. 성공하면 새 분할 위치를 다시 열도록 true를 반환한다.
     */
    private boolean advanceSplitPart(boolean forward) {
        // Only steps between the split parts of one image; returning false tells turnPage to
        // change page instead. Parts run from 0 to getSplitPartCount() - 1. The new part is
        // written into the file name's rank, which reopen reads back.
        try {
            CatalogEntry entry = CatalogEntry.parse(getFileName());
            if (entry == null) {
                return false;
            }

            // With 2 parts, forward from 0 gives part 1 and true. Forward from 1 resets to 0 and
            // returns false, so the next page starts at its first part. Backward from 1 gives 0
            // and true. Backward from 0 sets 1 and returns false, so the previous page opens at
            // its second part. A count of 1 or less never splits.
            if (AppSettings.getSplitPartCount() > 1) {
                if (!forward) {
                    if (splitIndex > 0) {
                        splitIndex--;

                        entry.setRank(splitIndex);

                        setFileName(entry.toString());

                        return true;
                    } else {
                        splitIndex = 1;
                    }
                } else {
                    if (splitIndex < AppSettings.getSplitPartCount() - 1) {
                        splitIndex++;

                        entry.setRank(splitIndex);

                        setFileName(entry.toString());

                        return true;
                    } else {
                        splitIndex = 0;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * 배경색 정책에 따라 비트맵 기준 배경색을 반환한다. 그 밖의 모드면 기존 배경색을 유지한다.
     */
    private String pickBackColor(Bitmap first, boolean visibilityCheck) {
        // Starts from the current background, so modes other than the four handled below keep it.
        // Any theme mode above 0 forces white before the colour mode is checked.
        String res = backColor;

        if (AppSettings.getThemeMode() > 0) {
            res = "#FFFFFFFF";
            return res;
        }

        switch (getBackColorMode()) {
            case BLACK:
                res = "#FF000000";
                break;

            case WHITE:
                res = "#FFFFFFFF";
                break;

            case AUTO:
            case AUTO_2:
                // The automatic modes sample the colour from the bitmap; AUTO_2 passes true as the
                // second argument of FileUtils.getBitmapColorHex.
                res = FileUtils.getBitmapColorHex(first, getBackColorMode() == ColorMode.AUTO_2);
                break;
        }

        return res;
    }

    /**
     * 배경색 정책에 따라 Drawable 기준 배경색을 반환한다. 그 밖의 모드면 기존 배경색을 유지한다.
     */
    private String pickDrawableBackColor(Drawable first, boolean visibilityCheck) {
        // The rules are those of pickBackColor, but the automatic modes sample the drawable
        // through FileUtils.getDrawableColorHex.
        String res = backColor;

        if (AppSettings.getThemeMode() > 0) {
            res = "#FFFFFFFF";
            return res;
        }

        switch (getBackColorMode()) {
            case BLACK:
                res = "#FF000000";
                break;

            case WHITE:
                res = "#FFFFFFFF";
                break;

            case AUTO:
            case AUTO_2:
                res = FileUtils.getDrawableColorHex(first, getBackColorMode() == ColorMode.AUTO_2);
                break;
        }

        return res;
    }

    /**
     * 아카이브 내부 목록 또는 폴더 트리 기준으로 다음/이전 항목을 계산한다.
     */
    private CatalogEntry getAdjacentFile(Context context, boolean forward) {
        // Works in two stages. With a page list of more than one entry it steps pageIndex inside
        // the list. Otherwise, or when a step runs past either end, it moves to the neighbouring
        // node of the folder tree. pageIndex changes as a side effect even when the method then
        // falls through to the tree.
        try {
            String filePath = getFileName();
            if (filePath == null || filePath.isEmpty()) {
                return null;
            }

            CatalogEntry entry = CatalogEntry.parse(filePath);
            if (entry == null) {
                return null;
            }

            // page keeps the index from before the step, so the extra two-page step is judged by
            // the starting page.
            int page = pageIndex;

            if (pageFiles != null && pageFiles.size() > 1) {
                // When the opened path is itself an image, its last value is replaced by the list
                // entry, so the returned entry names the new page file.
                boolean isImage = FileUtils.hasExtension(filePath, FileExtensions.getImageOnlyExtensions());

                if (forward) {
                    if (pageIndex < pageFiles.size() - 1) {
                        pageIndex++;

                        entry.setPage(pageIndex);

                        if (isImage && pageIndex >= 0) {
                            entry.replaceLastValue(pageFiles.get(pageIndex));
                        }

                        // 2페이지 보기는 한 장 더 넘긴다
                        if (getOption().rotationMode == ViewMode.TWO_PAGE && (!AppSettings.isSinglePageFirst() || page >= 1)) {
                            // With 10 pages, pageIndex 3, two-page mode and no single first page,
                            // the index goes to 4, then 5, and the entry points at 5. With the
                            // single-first setting and start page 0 only one step is taken, so the
                            // first page stays alone.
                            pageIndex++;

                            if (pageIndex < 0) {
                                pageIndex = 0;
                            }

                            // If the second step goes past the last page, no entry is returned
                            // here and the search continues in the folder tree.
                            if (pageIndex <= pageFiles.size() - 1) {
                                entry.setPage(pageIndex);

                                if (isImage && pageIndex >= 0) {
                                    entry.replaceLastValue(pageFiles.get(pageIndex));
                                }

                                return entry;
                            }
                        } else {
                            return entry;
                        }
                    }
                } else {
                    if (pageIndex > 0) {
                        pageIndex--;

                        entry.setPage(pageIndex);

                        if (isImage && pageIndex >= 0) {
                            entry.replaceLastValue(pageFiles.get(pageIndex));
                        }

                        // 2페이지 보기는 한 장 더 넘긴다
                        if (getOption().rotationMode == ViewMode.TWO_PAGE && (!AppSettings.isSinglePageFirst() || page >= 1)) {
                            pageIndex--;

                            if (pageIndex < 0) {
                                pageIndex = 0;
                            }

                            // Backward two-page steps are clamped into 0 .. size - 1. From index 1
                            // the steps give 0 and then -1, which becomes 0.
                            if (pageIndex >= pageFiles.size() - 1) {
                                pageIndex = pageFiles.size() - 1;
                            }

                            if (pageIndex >= 0) {
                                if (isImage) {
                                    entry.replaceLastValue(pageFiles.get(pageIndex));
                                }

                                entry.setPage(pageIndex);
                                return entry;
                            }
                        } else {
                            return entry;
                        }
                    }
                }
            }

            // Tree stage: the next or previous node after the current one is taken and marked as
            // selected in the root node.
            Document parent = null;
            Document temp = StorageHelper.getSettings().getCurrentNode();

            if (temp != null) {
                if (forward) {
                    parent = StorageHelper.getSettings().nextNode(temp);
                } else {
                    parent = StorageHelper.getSettings().previousNode(temp);
                }
            }

            if (parent == null) {
                return null;
            }

            if (StorageHelper.getSettings().getRootNode() != null) {
                StorageHelper.getSettings().getRootNode().setSelected(parent);
            }

            // In two-page mode, for a node that is not a zip, the node after (or before) the
            // current one is taken instead when its info differs from the first choice, and that
            // node is then selected.
            if (getOption().rotationMode == ViewMode.TWO_PAGE) {
                if (FileType.fromFileName(parent.getPath()) != FileType.ZIP) {
                    Document parent2;

                    if (forward) {
                        parent2 = StorageHelper.getSettings().nextOfCurrent();
                    } else {
                        parent2 = StorageHelper.getSettings().previousOfCurrent();
                    }

                    if (parent2 != null) {
                        if (!parent2.getInfo(getContext(), parent2).equals(parent.getInfo(getContext(), parent))) {
                            parent = parent2;
                        }

                        if (StorageHelper.getSettings().getRootNode() != null) {
                            StorageHelper.getSettings().getRootNode().setSelected(parent);
                        }
                    }
                }
            }

            // The stored progress of the chosen node is returned with page -2 when moving forward
            // or -3 when moving back. openAdjacentFile marks its fallback entries the same way.
            CatalogEntry res = StorageHelper.getSettings().getProgressOf(getContext(), parent);
            if (res != null && !res.isBlank()) {
                if (forward) {
                    res.setPage(-2);
                } else {
                    res.setPage(-3);
                }

                return res;
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * 회전/효과/분할 보기 상태를 변환 체인으로 만들고 2페이지 활성 여부를 반환한다.
     */
    private boolean addViewFilters(List<BitmapTransformation> transformList, boolean visibilityCheck) {
        // twoPage starts as isImageMode() and is turned off for any two-page layout. loadTarget
        // uses the returned value as the first condition for loading an animated drawable.
        try {
            boolean twoPage = isImageMode();

            // Java's % keeps the sign: 450 becomes 90, and -90 stays -90.
            getOption().rotateAngle = getOption().rotateAngle % 360;

            float angle = getOption().rotateAngle;
            boolean invert = getViewEffect_Invert();
            boolean gray = getViewEffect_Gray();
            boolean sepia = getViewEffect_Sepia();
            boolean sharp = getViewEffect_Sharp();
            boolean bold = getViewEffect_Bold();
            boolean boldMore = getViewEffect_BoldMore();
            boolean dark = getViewEffect_Dark();
            boolean darkMore = getViewEffect_DarkMore();
            boolean gamma = getViewEffect_Gamma();

            // 세피아가 켜져 있으면 흑백은 적용하지 않는다
            if (sepia) {
                gray = false;
            }

            CropType type = CropType.NONE;

            boolean reverse = AppSettings.isRightToLeft();
            boolean reverse2 = false;

            // Maps the chosen layout onto a crop type. AUTO_TWO_PAGE first recomputes rotationMode
            // from the screen size; if that gives two pages, cropping is dropped altogether.
            if (getOption().rotation == ViewMode.AUTO) {
                type = CropType.AUTO;
            } else if (getOption().rotation == ViewMode.HALF) {
                type = CropType.HALF;
            } else if (getOption().rotation == ViewMode.FIT_WIDTH) {
                type = CropType.FIT_WIDTH;
            } else if (getOption().rotation == ViewMode.FIT_HEIGHT) {
                type = CropType.FIT_HEIGHT;
            } else if (getOption().rotation == ViewMode.TWO_PAGE) {
                twoPage = false;
            } else if (getOption().rotation == ViewMode.AUTO_ROTATE_LEFT) {
                type = CropType.AUTO_ROTATE_LEFT;
            } else if (getOption().rotation == ViewMode.AUTO_ROTATE_RIGHT) {
                type = CropType.AUTO_ROTATE_RIGHT;
            } else if (getOption().rotation == ViewMode.AUTO_TWO_PAGE) {
                type = CropType.AUTO;

                updateTwoPageMode();

                if (getOption().rotationMode == ViewMode.TWO_PAGE) {
                    type = CropType.NONE;

                    twoPage = false;
                }
            }

            // Only primary loads (visibilityCheck false, which is loadTarget's loadNow) record
            // twoPage in spreadLocked, and the checks below can still clear it. While spreadLocked
            // is set, loadTarget refuses partner loads.
            if (!visibilityCheck) {
                spreadLocked = twoPage;
            }

            if (!isImageMode()) {
                spreadLocked = false;
            }

            if (getOption().rotationMode == ViewMode.TWO_PAGE) {
                spreadLocked = false;

                twoPage = false;
            }

            // In the non-animated case, the crop step gets the view size, crop type, reading
            // direction, current split part, page count and cut settings.
            if (!twoPage) {
                transformList.add(
                    new EzImageCrop(
                        (int) getViewMaxWidth(),
                        (int) getViewMaxHeight(),
                        type,
                        reverse,
                        splitIndex,
                        getFileCount(),
                        getCutLeft(),
                        getCutRight(),
                        getCutCenter(),
                        getCutSpaceSize()));
            } else {
                // 애니메이션 보기에서는 자동 회전 외의 분할을 끈다
                if (type == CropType.AUTO_ROTATE_LEFT || type == CropType.AUTO_ROTATE_RIGHT) {
                } else {
                    // For an animated load only the auto-rotate types are kept. The crop step then
                    // gets no reversal, part 0, no side cuts and a centre of 50.
                    type = CropType.NONE;
                }

                transformList.add(
                    new EzImageCrop(
                        (int) getViewMaxWidth(),
                        (int) getViewMaxHeight(),
                        type,
                        reverse2,
                        0,
                        getFileCount(),
                        0,
                        0,
                        50,
                        getCutSpaceSize()));
            }

            // A turned view adds a rotation step.
            if (angle != 0) {
                // Auto-rotate crop types get the rotation after the crop. Other types insert it at
                // index 0, so the image is turned before it is cropped.
                if (type == CropType.AUTO_ROTATE_LEFT || type == CropType.AUTO_ROTATE_RIGHT) {
                    transformList.add(new EzImageRotate(angle));
                } else {
                    transformList.add(0, new EzImageRotate(angle));
                }
            }

            // Effects run in list order: gray, sepia, sharpen, contrast, brightness and finally
            // invert, which therefore inverts the already adjusted colours. When bold and
            // bold-more are both set, both contrast steps apply one after the other; the same
            // holds for dark and dark-more.
            if (gray) {
                transformList.add(new EzImageGray(true));
            }

            if (sepia) {
                transformList.add(new GPUFilterTransformation(new GPUImageSepiaToneFilter()));
            }

            if (sharp) {
                transformList.add(new GPUFilterTransformation(new GPUImageSharpenFilter(0.4f)));
            }

            if (bold) {
                transformList.add(new GPUFilterTransformation(new GPUImageContrastFilter(1.5f)));
            }

            if (boldMore) {
                transformList.add(new GPUFilterTransformation(new GPUImageContrastFilter(1.8f)));
            }

            if (dark) {
                transformList.add(new GPUFilterTransformation(new GPUImageBrightnessFilter(-0.2f)));
            }

            if (darkMore) {
                transformList.add(new GPUFilterTransformation(new GPUImageBrightnessFilter(-0.5f)));
            }

            if (gamma) {
                transformList.add(new GPUFilterTransformation(new GPUImageBrightnessFilter(0.2f)));
            }

            if (invert) {
                transformList.add(new GPUFilterTransformation(new GPUImageColorInvertFilter()));
            }

            return twoPage;
        } catch (Exception ignored) {
        }

        // On an exception false is returned, and the list may already hold some steps.
        return false;
    }

    /**
     * 터치 동작 종류와 좌표로 실행할 입력 동작을 구한다.
     *
     * @param ratio 터치 동작 종류
     * @param event 입력 이벤트
     * @return 입력 동작
     */
    private ViewAction getTouchAction(TapGesture ratio, MotionEvent event) {
        return getTouchAction(imageType, ratio, event);
    }

    /**
     * 인접 이미지/문서를 연다.
     */
    private void openAdjacentFile(boolean loadNow) {
        // OpenAction.NONE disables moving to other files entirely. tabHandle is 0 for OPEN_NOW and
        // 1 for any other action. It is only read in the fallback path at the end, where 1 sends
        // root message 2012 instead of opening.
        try {
            if (AppSettings.nextOpenAction() == OpenAction.NONE) {
                return;
            }

            int tabHandle = 0;
            if (AppSettings.nextOpenAction() == OpenAction.OPEN_NOW) {
                tabHandle = 0;
            } else {
                tabHandle = 1;
            }

            String filePath = getFileName();
            // loadNow here means forward: true asks for the next entry, false for the previous
            // one.
            CatalogEntry entry = getAdjacentFile(getContext(), loadNow);

            if (entry != null) {
                // Going back starts at split part 1 and going forward at part 0, which matches the
                // wrap-around in advanceSplitPart.
                if (!loadNow) {
                    splitIndex = 1;
                } else {
                    splitIndex = 0;
                }

                int pages = -1;
                // The condition reduces to getPageInfo_Image(). When the folder list is active,
                // the part index is -999, which makes loadFile restore the split index it had on
                // entry. The value set just above therefore survives, even for another file.
                if (!loadNow && getPageInfo_Image() || loadNow && getPageInfo_Image()) {
                    pages = -999;
                }

                openFileSafe(entry.toString(), entry.getPage(), pages);
            } else {
                // URI-based files are handed to the storage manager, which opens the neighbour
                // itself.
                if (StoragePaths.isUri(getContext(), getFileName())) {
                    StorageHelper.getManager().openNeighborFile(getRootActivity(), getRootHandler(), AppSettings.getDefaultOpenPath(), getFileName(), loadNow, AppSettings.isShuffle());

                    return;
                }

                if (loadNow) {
                    filePath = AppSettings.getNextFilePath(getContext(), filePath, AppSettings.isShuffle());
                } else {
                    filePath = AppSettings.getPrevFilePath(getContext(), filePath, AppSettings.isShuffle());
                }

                // An empty path means there is no neighbour: a toast names the first or last file
                // and nothing opens.
                if (filePath.isEmpty()) {
                    if (!loadNow) {
                        FileUtils.showToastResource(getRootActivity(), R.string.msg_file_open_first);
                    } else {
                        FileUtils.showToastResource(getRootActivity(), R.string.msg_file_open_last);
                    }

                    return;
                }

                entry = CatalogEntry.parse(filePath);
                if (entry == null) {
                    return;
                }

                int page = -3;
                if (loadNow) {
                    page = -2;
                }
                entry.setPage(page);

                // lastOpenedPath is written in both branches, so the root can open it after
                // message 2012.
                AppSettings.lastOpenedPath = entry.toString();

                if (tabHandle != 0) {
                    sendRootMessage(2012);
                } else {
                    openFileSafe(entry.toString(), page, -1);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 터치 넘김 방향을 보기 방향에 맞춰 뒤집어야 하는지 확인한다.
     *
     * @return 뒤집기 여부
     */
    private boolean isReverseTouch() {
        return AppSettings.isTouchPageEnabled() && getViewDirect();
    }

    /**
     * 이미지 실행 앱을 연다.
     *
     * @param entry 표시 항목
     */
    private void openExternal(CatalogEntry entry) {
        try {
            if (entry != null) {
                // The context is cast to Activity. Any other context throws, and the exception is
                // swallowed.
                AppSettings.openExternal((Activity) getContext(), entry.toKey());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 현재 이미지를 단순 로딩으로 다시 불러온다.
     */
    private void reloadCurrent() {
        try {
            loadTargetSimple(primaryState);
        } catch (Exception ignored) {
        }
    }

    /** 뷰 핸들러 메시지를 처리한다. */
    private boolean handleMessage(Message msg) {
        // Runs on the main-looper handler created in initView. Unknown codes return false, so the
        // handler reports them as unhandled.
        switch (msg.what) {
            // 합성된 2페이지 비트맵 표시
            case 38317:
                try {
                    // lastRenderTime goes back to 0, so onBitmapLoaded knows no delayed display is
                    // pending and sends the next one immediately. A bitmap without a positive size
                    // is not shown.
                    lastRenderTime = 0;

                    if (spreadBitmap != null) {
                        if (spreadBitmap.getWidth() > 0 && spreadBitmap.getHeight() > 0) {
                            showBitmap(spreadBitmap);
                        }
                    }
                } catch (Exception ignored) {
                }
                return true;

            // 예약된 로딩 실행
            case 38318:
                // The pending fields are read when the message runs, so a later loadTargetDeferred
                // call that overwrites them first wins. getPageInfo_Image() runs beforehand to
                // refresh the folder-list position.
                if (pendingLoad != null) {
                    try {
                        getPageInfo_Image();

                        loadTarget(pendingLoad.state, pendingLoad.animate, pendingLoad.deferred);

                        // In two-page mode, the partner page is looked up and loaded after the
                        // primary request has been started.
                        if (getOption().rotationMode == ViewMode.TWO_PAGE) {
                            openNextSpread(getFileName());
                        }

                        sendRootMessage(2500);
                    } catch (Exception ignored) {
                    }
                }

                return true;

            // Stops automatic scrolling if it is running, then forwards the same code to the root.
            case 900097:
                try {
                    if (isScrolling()) {
                        stopAutoScroll();
                    }
                } catch (Exception ignored) {
                }

                sendRootMessage(900097);
                return true;

            case 900101:
                // A forward page turn requested through the handler.
                turnPage(true);
                System.currentTimeMillis();
                return true;

            case 900200:
                // Ends the loading state, sends root message 2114 and reloads through
                // onScrollStopped.
                setLoading(false);

                try {
                    sendRootMessage(2114);
                } catch (Exception ignored) {
                }

                onScrollStopped();
                return true;

            default:
                return false;
        }
    }

    /**
     * 로드된 비트맵을 표시한다. 2페이지 보기에서는 좌우 절반에 그려 한 장으로 합성한다.
     */
    private void onBitmapLoaded(Bitmap resource, Transition<? super Bitmap> transition, boolean visibilityCheck, boolean deferred) {
        // A null resource returns without clearing the loading state.
        stopAnimation();
        if (resource == null) {
            return;
        }

        try {
            setLoading(false);

            // In the automatic colour modes, the background is taken from this bitmap and applied
            // only when it differs, because setBackColor redraws and notifies the colour listener.
            if (getBackColorMode() == ColorMode.AUTO
                    || getBackColorMode() == ColorMode.AUTO_2) {
                boolean reverseFlag = getBackColorMode() == ColorMode.AUTO_2;

                String temp = pickBackColor(resource, reverseFlag);
                if (temp != null && !temp.isEmpty() && !temp.equals(backColor)) {
                    setBackColor(temp);
                }
            }

            // Records the part value that EzImageCrop holds after the crop step into the settings.
            AppSettings.setViewPart(EzImageCrop.getPart());

            boolean invert = false;

            if (getOption().rotationMode == ViewMode.TWO_PAGE) {
                // spreadCount counts the halves drawn since the last display. invert picks the
                // half: without invertColors, the primary page (visibilityCheck false) goes left
                // and the partner goes right; invertColors swaps the sides.
                spreadCount++;

                if (getOption().invertColors) {
                    invert = !visibilityCheck;
                } else {
                    invert = visibilityCheck;
                }

                // renderWidth and renderHeight are twice the view size, or the view size once that
                // reaches 8000, set in onSizeChanged. Zero or negative values become 1 so
                // createBitmap gets a valid size.
                int width = (int) (renderWidth);
                int height = (int) (renderHeight);

                if (width <= 0) {
                    width = 1;
                }

                if (height <= 0) {
                    height = 1;
                }

                // The spread bitmap is reused while its size matches the render size and recreated
                // otherwise, which also drops the cached canvas and paint. Each failed allocation
                // lowers renderWidth and renderHeight for later calls, first to twice the view
                // size and then to the view size.
                if (spreadBitmap == null || spreadBitmap.getWidth() != width || spreadBitmap.getHeight() != height) {
                    try {
                        spreadBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    } catch (Exception ignored) {
                        spreadBitmap = null;
                    }

                    if (spreadBitmap == null) {
                        renderWidth = viewMaxWidth * 2;
                        renderHeight = viewMaxHeight * 2;

                        try {
                            spreadBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        } catch (Exception ignored) {
                            spreadBitmap = null;
                        }
                    }

                    if (spreadBitmap == null) {
                        renderWidth = viewMaxWidth;
                        renderHeight = viewMaxHeight;

                        try {
                            spreadBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        } catch (Exception ignored) {
                            spreadBitmap = null;
                        }
                    }

                    canvas = null;
                    paint = null;
                }

                // Without a spread bitmap the page is shown alone and all compositing state is
                // cleared.
                if (spreadBitmap == null) {
                    lastRenderTime = 0;

                    canvas = null;
                    paint = null;

                    spreadBitmap = null;

                    showBitmap(resource);
                    return;
                }

                if (canvas == null) {
                    canvas = new Canvas(spreadBitmap);
                }

                if (paint == null) {
                    paint = new Paint();
                }

                // The paint colour is the background colour, used to clear the half before
                // drawing. A colour string that cannot be parsed throws, and the outer catch ends
                // the draw.
                String path = getBackColor();

                if (path != null) {
                    paint.setColor(Color.parseColor(path));
                }

                int w = resource.getWidth();
                int h = resource.getHeight();

                // Source sizes below 1 become 1, so the scale divisions never see zero.
                float srcW = (w > 0) ? w : 1;
                float srcH = (h > 0) ? h : 1;

                // 절반 폭과 전체 높이에 맞는 비율
                float pct1 = (width) / 2f / srcW;
                float pct2 = height / srcH;

                // With a 2160 by 1920 render size, a 1000 by 1500 page gives pct1 = 1.08 and pct2
                // = 1.28, so it is drawn at 1080 by 1620. An 800 by 1600 page gives 1.35 and 1.2,
                // so it is drawn at 960 by 1920.
                if (pct1 > pct2) {
                    pct1 = pct2;
                }

                int w2 = (int) (srcW * pct1);
                int h2 = (int) (pct1 * srcH);

                // Stretch ignores the aspect ratio and fills the whole half.
                if (getStretch()) {
                    w2 = (width) / 2;
                    h2 = height;
                }

                // By default the left page is pushed against the middle: with width 2160 and a 960
                // wide page, l = 120. With twoPageFlag on it is centred in its half instead, l =
                // (1080 - 960) / 2 = 60. top centres the page vertically: (1920 - 1620) / 2 = 150.
                int l = width / 2 - w2;
                int top = (height - h2) / 2;

                if (getTwoPageMode()) {
                    l = (width / 2 - w2) / 2;
                }

                Rect right = new Rect(l, top, l + w2, top + h2);

                // 오른쪽 절반에 그린다
                if (invert) {
                    // The right page starts at the middle, 1080, or with twoPageFlag at 1080 + 60
                    // so that it is centred in its half.
                    int left = width / 2;

                    if (getTwoPageMode()) {
                        left = width / 2 + (width / 2 - w2) / 2;
                    }

                    right.left = left;
                    right.right = left + w2;

                    // Only the half being drawn is cleared, so the page drawn earlier in the other
                    // half stays.
                    canvas.drawRect(
                            width / 2f, 0, width, height, paint);
                } else {
                    canvas.drawRect(0, 0, width / 2f, height, paint);
                }

                try {
                    // A failed scaled copy leaves the cleared half empty but still counts toward
                    // the display below.
                    Bitmap source = Bitmap.createScaledBitmap(resource, w2, h2, true);

                    canvas.drawBitmap(source, right.left, right.top, paint);
                } catch (Exception ignored) {
                }

                // 두 장이 모두 그려지면 바로, 아니면 잠시 뒤에 표시한다
                if (getViewHandler() != null) {
                    // When the first half arrives, spreadCount becomes 1, a display is scheduled
                    // 100 ms ahead and lastRenderTime becomes non-zero. If the second half arrives
                    // before then, spreadCount reaches 2, no extra message is sent and the
                    // scheduled one shows both halves. If it arrives later, lastRenderTime is 0
                    // again and the display is sent at once.
                    if (spreadCount >= 2) {
                        if (lastRenderTime == 0) {
                            sendViewMessage(38317);
                        }

                        lastRenderTime = 0;
                        spreadCount = 0;
                    } else {
                        lastRenderTime = System.currentTimeMillis() + 100 - 5;

                        sendViewMessageDelayed(38317, 100);
                    }
                } else {
                    // Without a handler, the spread is shown directly after every half.
                    showBitmap(spreadBitmap);
                }
            } else {
                // Single-page layouts drop the spread bitmap and its canvas, so the next spread
                // starts afresh.
                lastRenderTime = 0;

                canvas = null;
                paint = null;

                spreadBitmap = null;

                showBitmap(resource);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * GIF/Drawable 로딩 완료 후 배경색을 맞추고 화면에 표시한다.
     */
    private void onDrawableLoaded(Drawable resource, boolean visibilityCheck) {
        // Works like onBitmapLoaded but without compositing: animated drawables are never drawn
        // into the spread bitmap.
        stopAnimation();
        if (resource == null) {
            return;
        }

        try {
            setLoading(false);

            if (getBackColorMode() == ColorMode.AUTO
                    || getBackColorMode() == ColorMode.AUTO_2) {
                boolean reverseFlag = getBackColorMode() == ColorMode.AUTO_2 ? true : false;

                String temp = pickDrawableBackColor(resource, reverseFlag);
                if (temp != null && !temp.isEmpty() && !temp.equals(backColor)) {
                    setBackColor(temp);
                }
            }

            AppSettings.setViewPart(EzImageCrop.getPart());

            showDrawable(resource);
        } catch (Exception ignored) {
        }
    }

    /**
     * 단일 터치를 터치 모드에 따라 페이지 넘김 또는 사용자 동작으로 처리한다.
     */
    private boolean handleTouchGesture(MotionEvent event) {
        // Returns true when the tap is consumed. That includes the turning types that do nothing
        // here and the case of an exception. false lets the gesture detector carry on.
        try {
            if (event.getPointerCount() != 1) {
                return false;
            }

            // While zoomed away from baseZoom, a tap turns pages only when
            // AppSettings.isZoomLocked() is on; otherwise the touch is left for panning.
            boolean visibilityCheck = getCurrentZoom() != baseZoom;

            // 확대 중에는 설정이 허용할 때만 넘긴다
            if (visibilityCheck && !AppSettings.isZoomLocked()) {
                return false;
            }

            ScreenCorner area = null;

            area = getTouchZone(event);

            // A tap in a screen corner zone goes to the user listener first, and its answer is
            // returned. Without a listener the tap falls through to the page rules.
            if (area != ScreenCorner.NONE) {
                if (touchUserListener != null) {
                    if (event.getPointerCount() == 1) {
                        return touchUserListener.onZoneTouch(area);
                    }
                }
            }

            PageAnimation type = PageAnimation.fromCode(AppSettings.getTouchMode());

            // Reversed touch swaps each layout for its mirror, so the top/bottom and left/right
            // zones trade next and previous.
            if (isReverseTouch()) {
                if (type == PageAnimation.TOP_BOTTOM) {
                    type = PageAnimation.TOP_BOTTOM_REVERSE;
                } else {
                    if (type == PageAnimation.TOP_BOTTOM_REVERSE) {
                        type = PageAnimation.TOP_BOTTOM;
                    } else {
                        if (type == PageAnimation.LEFT_RIGHT) {
                            type = PageAnimation.LEFT_RIGHT_REVERSE;
                        } else if (type == PageAnimation.LEFT_RIGHT_REVERSE) {
                            type = PageAnimation.LEFT_RIGHT;
                        }
                    }
                }
            }

            if (type == PageAnimation.TOP_BOTTOM) {
                // A horizontal movement of at least horzMaxDeviation is treated as a swipe rather
                // than a tap and is left to the swipe handling in TouchListener.
                if (horzSwipe.getDistance() >= SwipeDetector.horzMaxDeviation) {
                    return false;
                }

                if (isInTopZone(event)) {
                    turnPage(false);
                } else {
                    if (isInBottomZone(event)) {
                        turnPage(true);
                    } else {
                        return false;
                    }
                }
            } else {
                if (type == PageAnimation.TOP_BOTTOM_REVERSE) {
                    if (horzSwipe.getDistance() >= SwipeDetector.horzMaxDeviation) {
                        return false;
                    }

                    if (isInTopZone(event)) {
                        turnPage(true);
                    } else {
                        if (isInBottomZone(event)) {
                            turnPage(false);
                        } else {
                            return false;
                        }
                    }
                } else {
                    if (type == PageAnimation.LEFT_RIGHT) {
                        if (horzSwipe.getDistance() >= SwipeDetector.horzMaxDeviation) {
                            return false;
                        }

                        if (isInLeftZone(event)) {
                            turnPage(false);
                        } else {
                            if (isInRightZone(event)) {
                                turnPage(true);
                            } else {
                                return false;
                            }
                        }
                    } else {
                        if (type == PageAnimation.LEFT_RIGHT_REVERSE) {
                            if (horzSwipe.getDistance() >= SwipeDetector.horzMaxDeviation) {
                                return false;
                            }

                            if (isInLeftZone(event)) {
                                turnPage(true);
                            } else {
                                if (isInRightZone(event)) {
                                    turnPage(false);
                                } else {
                                    return false;
                                }
                            }
                        } else {
                            // NEXT_PAGE turns forward from any zone. The drag types do nothing
                            // here, and the tap still counts as consumed.
                            if (type == PageAnimation.NEXT_PAGE) {
                                turnPage(true);
                            } else {
                                if (type == PageAnimation.DRAG_VERT) {

                                } else if (type == PageAnimation.DRAG_HORZ) {

                                } else if (type == PageAnimation.USER_TOUCH) {
                                    // In user mode the tap is mapped to an action, and reversed
                                    // touch swaps previous and next. The listener then decides;
                                    // without a listener the tap is not consumed.
                                    ViewAction viewAction = getTouchAction(
                                            TapGesture.SINGLE_TAP, event);

                                    if (isReverseTouch()) {
                                        if (viewAction == ViewAction.PAGE_PREV) {
                                            viewAction = ViewAction.PAGE_NEXT;
                                        } else if (viewAction == ViewAction.PAGE_NEXT) {
                                            viewAction = ViewAction.PAGE_PREV;
                                        }
                                    }

                                    if (touchUserListener != null) {
                                        return touchUserListener.onPageTouch(viewAction);
                                    } else {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return true;
    }

    /**
     * 확대 한도와 터치/제스처 리스너, 메시지 핸들러를 초기화한다.
     */
    private void initView() {
        // Wide starting limits; showBitmap, showDrawable and showErrorImage narrow them for each
        // image.
        setMinZoom(0.1f);
        setMaxZoom(30);

        setState(BaseView.State.NONE);

        // Custom-open views get no gesture detector, no touch listener and no double-tap handling.
        if (!customOpen) {
            gestureDetector = new GestureDetector(
                    getContext(), new TEzViewImage.GestureListener());

            setOnTouchListener(new TEzViewImage.TouchListener());

            setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

                /**
                 * 기본 배율에서 넘김 영역을 두 번 누르면 확대하지 않도록 소비한다.
                 */
                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    // At base zoom, a double tap inside a page-turn zone is consumed so it cannot
                    // zoom. With touch mode code 7, the tap is mapped through getTouchAction and
                    // consumed unless it maps to ZOOM. Once zoomed, double taps are always left to
                    // the zoom handling.
                    if (getCurrentZoom() == baseZoom) {
                        if (AppSettings.getTouchMode() == 7) {
                            ViewAction viewAction = getTouchAction(
                                    TapGesture.SINGLE_TAP, event);

                            return viewAction == ViewAction.ZOOM ? false : true;
                        } else {
                            if (isInTopZone(event)) {
                                return true;
                            } else {
                                if (isInBottomZone(event)) {
                                    return true;
                                } else if (isInLeftZone(event)) {
                                    return true;
                                } else {
                                    return isInRightZone(event);
                                }
                            }
                        }
                    } else {
                        return false;
                    }
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent arg0) {
                    // The remaining events of a double tap are also consumed at base zoom.
                    if (getCurrentZoom() == baseZoom) {
                        return true;
                    }

                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent arg0) {
                    return false;
                }
            });
        }

        // Created only once, on the main looper; every handler message goes through handleMessage.
        if (getViewHandler() == null) {
            setViewHandler(new Handler(Looper.getMainLooper(), msg -> {
                return handleMessage(msg);
            }));
        }
    }

    /**
     * 이미지 로딩 실패 시 오류 아이콘을 표시한다.
     */
    private void showErrorImage() {
        try {
            // Sets view part 1 and shows the error icon unscaled, with minimum and maximum zoom
            // both at 1 so it cannot be zoomed.
            AppSettings.setViewPart(1);

            setScaleType(ScaleType.CENTER);

            setImageResource(R.drawable.ic_error_img);

            zoomTo(1, 0.5f, 0.5f);
            setMinZoom(1.f);
            layoutLocked = true;
            setMaxZoom(1.f);

            sendRootMessage(2500);
        } catch (Exception ignored) {
        }
    }

    /**
     * 지정 상태의 이미지를 바로 로딩한다.
     */
    private boolean loadState(TEzViewImage.ImageState state, boolean loadNow) {
        // Loads immediately with the deferred flag off. loadNow is true when the state is the
        // partner page of a spread.
        return loadTarget(state, loadNow, false);
    }

    /**
     * 스크롤 가능한 방향에 맞춰 시작 위치로 스크롤한다.
     */
    public void alignScroll() {
        // Checks for scroll room in both directions on each axis. The result is stored as the mode
        // in primaryState, which scrollOrTurn and the keep-zoom logic read later.
        boolean top = hasVerticalScroll();
        boolean middle = hasHorizontalScroll();

        float center = 0;

        // Room on both axes: start at the top-left corner.
        if (top && middle) {
            primaryState.setMode(SplitDirection.ALL);
            scrollToFraction(0, 0);
        } else if (top) {
            // Vertical room only: start at the top, centred horizontally.
            primaryState.setMode(SplitDirection.VERT);
            scrollToFraction(0.5f, 0);
        } else if (middle) {
            // Horizontal room only: start at the left edge, or at the right edge when invertColors
            // reverses the direction, centred vertically. With no scroll room the mode is left
            // unchanged.
            primaryState.setMode(SplitDirection.HORZ);
            float temp = center;

            if (getOption().invertColors) {
                temp = 1.f;
            }

            scrollToFraction(temp, 0.5f);
        }
    }

    /**
     * 2페이지 보기면 두 번째 페이지를, 아니면 현재 페이지를 로딩한다.
     */
    public boolean navigatePage(boolean scroll) {
        // scroll true loads the partner page, but only in two-page mode without a spread lock.
        // scroll false reloads the primary page. Any other case returns false.
        if (!spreadLocked) {
            if (scroll) {
                if (getOption().rotationMode == ViewMode.TWO_PAGE) {
                    return loadState(secondaryState, true);
                }
            }
        }

        if (!scroll) {
            return loadState(primaryState, false);
        }

        return false;
    }

    /**
     * 설정 변경 묶음을 시작한다.
     */
    public void beginUpdate() {
        // Each call must be matched by endUpdate. Setters nest these calls, so only the outermost
        // endUpdate reloads.
        updateDepth++;
    }

    /**
     * 현재 화면 크기로 자동 2페이지 보기 여부를 갱신한다.
     */
    public void updateTwoPageMode() {
        try {
            updateAutoTwoPage(getScreenWidth(), getScreenHeight());
        } catch (Exception ignored) {
        }
    }

    /**
     * 변환 체인과 캐시 옵션을 조합해 Glide 로딩을 시작한다.
     */
    public boolean loadTarget(TEzViewImage.ImageState state, boolean loadNow, boolean deferred) {
        // Custom-open views always take the simple path, whatever loadNow says.
        if (customOpen) {
            return loadTargetSimple(state);
        }

        // Nothing loads before the view has a size. onSizeChanged sets the size and calls
        // fitPages, which loads at that point.
        if (viewMaxWidth == 0 || viewMaxHeight == 0) {
            return false;
        }

        // A primary load (loadNow false) releases the spread lock. A partner load (loadNow true)
        // is refused while the lock is held.
        if (!loadNow) {
            spreadLocked = false;
        }

        if (state == null || !state.hasPath()) {
            return false;
        }

        if (spreadLocked) {
            if (loadNow) {
                return false;
            }
        }

        try {
            // The quality level is saved and then set from the cache level before the request is
            // built.
            ImageQualityManager.saveLevel();

            ImageQualityManager.setQualityLevel(this, AppSettings.getCacheLevel());

            stopAnimation();

            if (!loadNow) {
                spreadLocked = false;
            }

            // The blank marker is compared before path resolution. It becomes a filled bitmap
            // instead of a Glide request.
            boolean blank = state.getPath().equals("_$#_blank_#$_");

            final String path = StoragePaths.resolvePath(getContext(), state.getPath());

            List<BitmapTransformation> list = new ArrayList<>();

            // The transform chain is built here, and its return value is the first condition for
            // an animated load.
            boolean add = addViewFilters(list, loadNow);

            // GIF 파일만 애니메이션으로 로딩한다
            if (!blank) {
                // An animated drawable is loaded only when addViewFilters allowed it, the path is
                // not blank, isImageMode() is true, the name ends in .gif and the file exists.
                // Two-page layouts therefore always load bitmaps.
                if (!isImageMode()) {
                    add = false;
                } else {
                    if (!FileUtils.hasExtension(path, ".gif")) {
                        add = false;
                    }
                }
            } else {
                add = false;
            }

            if (add) {
                if (!new File(path).exists()) {
                    add = false;
                }

                if (firstLoad) {
                    firstLoad = false;
                }
            }

            final boolean scroll = add;
            // Both caches are off, so every load decodes the file again and applies the current
            // transformations.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true);

            if (list.size() > 0) {
                options = options.transform(new MultiTransformation(
                    list));
            }

            // Bitmaps load without animation; drawables are downsampled to fit inside the target.
            if (!scroll) {
                options = options.dontAnimate();
            } else {
                options = options.downsample(DownsampleStrategy.FIT_CENTER);
            }

            if (scroll) {
                // Glide.with(getRootActivity()) ties the request to the activity's lifecycle.
                // Returning true from the listener's onLoadFailed stops Glide from calling the
                // target's onLoadFailed, so the error icon comes from the listener.
                Glide.with(getRootActivity())
                        .asDrawable()
                        .load(path)
                        .error(R.drawable.ic_error_img)
                        .apply(options)
                        .listener(
                                new RequestListener<Drawable>() {

                                    /**
                                     * Drawable 로딩 실패 시 오류 아이콘을 표시한다.
                                     */
                                    @Override
                                    public boolean onLoadFailed(
                                            final GlideException error,
                                            final Object obj,
                                            final Target<Drawable> target,
                                            final boolean isFirst) {
                                        showErrorImage();

                                        return true;
                                    }

                                    @Override
                                    public boolean onResourceReady(
                                            final Drawable resource,
                                            final Object obj,
                                            final Target<Drawable> target,
                                            final DataSource dataSource,
                                            final boolean isFirst) {
                                        return false;
                                    }
                                })
                        .into(
                                new ImageViewTarget<Drawable>(this) {

                                    /** Drawable 로딩 완료 후 최종 표시 단계로 전달한다. */
                                    @Override
                                    public void onResourceReady(
                                            final Drawable resource,
                                            final Transition<? super Drawable> transition) {
                                        // ImageViewTarget passes the resource to setResource,
                                        // which is empty below. The view receives the drawable
                                        // only through onDrawableLoaded and showDrawable.
                                        super.onResourceReady(resource, transition);

                                        try {
                                            if (AppSettings.isProgressVisible()) {
                                                sendRootMessage(2114);
                                            }
                                        } catch (Exception ignored) {
                                        }

                                        try {
                                            // Animated loads are single-page only, so the partner
                                            // path is cleared.
                                            currentPath = path;
                                            secondFileName = "";

                                            onDrawableLoaded(resource, deferred);
                                        } catch (Exception ignored) {
                                        }
                                    }

                                    /**
                                     * Drawable 로딩 실패 시 경로를 비우고 오류 아이콘을 표시한다.
                                     */
                                    @Override
                                    public void onLoadFailed(final Drawable errorDrawable) {
                                        super.onLoadFailed(errorDrawable);

                                        try {
                                            currentPath = "";
                                            secondFileName = "";

                                            if (AppSettings.isProgressVisible()) {
                                                sendRootMessage(2114);
                                            }
                                        } catch (Exception ignored) {
                                        }

                                        showErrorImage();
                                    }

                                    @Override
                                    protected void setResource(final Drawable resource) {
                                    }
                                });
            } else {
                if (blank) {
                    // 빈 페이지는 배경색 비트맵으로 대신한다
                    currentPath = "";

                    // A 20 by 20 bitmap is filled white when the background theme code is 3 and
                    // black otherwise. It goes through onBitmapLoaded, so in a spread it fills its
                    // half like a page.
                    Bitmap bm =
                            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(bm);
                    canvas.drawColor(
                            AppSettings.getBackgroundTheme() == 3 ? Color.WHITE : Color.BLACK);

                    onBitmapLoaded(bm, null, loadNow, deferred);
                } else {
                    // The no-argument CustomTarget requests the original size, so only the
                    // transformations shape the bitmap.
                    Glide.with(getRootActivity())
                            .asBitmap()
                            .load(path)
                            .apply(options)
                            .into(
                                    new CustomTarget<Bitmap>() {

                                        /** 비트맵 로딩 완료 후 최종 표시 단계로 전달한다. */
                                        @Override
                                        public void onResourceReady(
                                                Bitmap resource,
                                                Transition<? super Bitmap> transition) {
                                            try {
                                                if (AppSettings.isProgressVisible()) {
                                                    sendRootMessage(2114);
                                                }
                                            } catch (Exception ignored) {
                                            }

                                            try {
                                                // A primary result records currentPath; a partner
                                                // result records secondFileName.
                                                if (!loadNow) {
                                                    currentPath = path;
                                                } else {
                                                    secondFileName = path;
                                                }

                                                onBitmapLoaded(
                                                        resource, transition, loadNow, deferred);
                                            } catch (Exception ignored) {
                                            }
                                        }

                                        /**
                                         * 비트맵 로딩 실패 시 투명 배경을 표시하고 경로를 비운다.
                                         */
                                        @Override
                                        public void onLoadFailed(
                                                final Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);

                                            try {
                                                if (AppSettings.isProgressVisible()) {
                                                    sendRootMessage(2114);
                                                }
                                            } catch (Exception ignored) {
                                            }

                                            // The transparent placeholder is shown only when the
                                            // failed path is not the one already displayed, so a
                                            // failed reload of the same file keeps the current
                                            // image. The placeholder goes through onBitmapLoaded
                                            // with deferred false.
                                            if (!currentPath.equalsIgnoreCase(path)) {
                                                try {
                                                    Bitmap bm =
                                                            BitmapFactory
                                                                    .decodeResource(
                                                                            getContext().getResources(),
                                                                            R.drawable.bg_trans);

                                                    onBitmapLoaded(bm, null, loadNow, false);
                                                } catch (Exception ignored) {
                                                }
                                            }

                                            // The path of the side that failed is cleared.
                                            if (!loadNow) {
                                                currentPath = "";
                                            } else {
                                                secondFileName = "";
                                            }
                                        }

                                        @Override
                                        public void onLoadCleared(
                                                final Drawable placeholder) {}
                                    });
                }
            }

            // true means the request was started, not that the image has loaded.
            return true;
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * AUTO_TWO_PAGE 모드에서 가로가 세로의 1.2배를 넘으면 실제 적용 모드를 TWO_PAGE로 바꾼다.
     */
    public void updateAutoTwoPage(int screenWidth, int screenHeight) {
        try {
            // rotationMode is reset to the chosen layout on every call. It becomes TWO_PAGE only
            // for AUTO_TWO_PAGE on a screen wider than 1.2 times its height: 1920 by 1080 passes
            // because 1920 > 1296, while 1200 by 1080 does not. Non-positive sizes keep the chosen
            // layout.
            getOption().rotationMode = getOption().rotation;

            if (getOption().rotation == ViewMode.AUTO_TWO_PAGE) {
                if (screenWidth > 0 && screenHeight > 0) {
                    if (((float) screenWidth) > screenHeight * 1.2f) {
                        getOption().rotationMode = ViewMode.TWO_PAGE;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** Drops the image load queued on the view handler. */
    public void stopLoading() {
        if (getViewHandler() != null) {
            // Only the queued message is removed; a Glide request that loadTarget has already
            // started keeps running.
            getViewHandler().removeMessages(38318);
        }
    }

    /**
     * 핸들러가 있으면 이미지 로딩을 메시지로 예약하고, 없으면 즉시 로딩한다.
     */
    public boolean loadTargetDeferred(TEzViewImage.ImageState state, boolean loadNow, boolean deferred) {
        // The request is stored in the single pendingLoad and a message is posted, so loading
        // happens on the main thread after the current event. Every call made before the message
        // runs loads whatever was stored last.
        if (getViewHandler() != null) {
            pendingLoad.state = state;
            pendingLoad.animate = loadNow;
            pendingLoad.deferred = deferred;

            sendViewMessage(38318);
            return true;
        } else {
            return loadTarget(state, loadNow, deferred);
        }
    }

    /**
     * 수평 스크롤이 가능하면 true를 반환한다.
     *
     * @return 부울 값
     */
    public boolean hasHorizontalScroll() {
        return canScrollHorizontally(-1) || canScrollHorizontally(1);
    }

    /**
     * 비트맵을 그대로 표시하고 뷰 높이와 스케일 모드만 조정한다.
     */
    public void showBitmapSimple(Bitmap temp) {
        if (temp == null) {
            return;
        }

        try {
            // Sizes below 1 become 1, so the division cannot fail.
            float width = (float) temp.getWidth();
            float height = (float) temp.getHeight();

            if (width < 1) {
                width = 1;
            }

            if (height < 1) {
                height = 1;
            }

            if (clientWidth < 1) {
                clientWidth = 1;
            }

            // The fitted height is rounded up: a client width of 1080 and a 1000 by 1501 image
            // give 1621.08, so 1622. Images no larger than 80 by 80 get a fixed height of 100.
            float temp2 = clientWidth / width * height;
            int targetH = (int) temp2;
            if (temp2 != targetH) {
                targetH++;
            }

            if (width <= 80 && height <= 80) {
                targetH = 100;
            }

            // A displayMode of 1 or less uses the client height and centres the image. Higher
            // values use the computed height and align the image to the top.
            if (displayMode <= 1) {
                try {
                    int newH = (int) clientHeight;

                    if (getLayoutParams().height != newH) {
                        getLayoutParams().height = newH;
                    }
                } catch (Exception ignored) {
                }

                setScaleType(ScaleType.FIT_CENTER);
            } else {
                try {
                    if (getLayoutParams().height != targetH) {
                        getLayoutParams().height = targetH;
                    }
                } catch (Exception ignored) {
                }

                setScaleType(ScaleType.FIT_START);
            }

            setImageBitmap(temp);
        } catch (Exception ignored) {
        }
    }

    /**
     * 수직 스크롤이 가능하면 true를 반환한다.
     *
     * @return 부울 값
     */
    public boolean hasVerticalScroll() {
        return canScrollVertically(-1) || canScrollVertically(1);
    }

    /**
     * 품질을 낮추고 애니메이션 없이 단순 표시용으로 이미지를 로딩한다.
     */
    public boolean loadTargetSimple(TEzViewImage.ImageState state) {
        // Unlike loadTarget, it does not check customOpen or the spread lock. It always loads a
        // bitmap without animation and applies the transformations as for a primary load.
        if (viewMaxWidth == 0 || viewMaxHeight == 0) {
            return false;
        }

        spreadLocked = false;

        if (state == null || !state.hasPath()) {
            return false;
        }

        try {
            ImageQualityManager.saveLevel();

            ImageQualityManager.setQualityLevel(this, AppSettings.getCacheLevel());

            // Quality is lowered one step after the cache level has been applied.
            ImageQualityManager.decreaseQuality();

            stopAnimation();

            boolean blank = state.getPath().equals("_$#_blank_#$_");

            final String path = StoragePaths.resolvePath(getContext(), state.getPath());

            List<BitmapTransformation> list = new ArrayList<>();

            addViewFilters(list, false);

            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true);

            if (list.size() > 0) {
                options = options.transform(new MultiTransformation(
                                list));
            }

            options = options.dontAnimate();

            if (blank) {
                currentPath = "";

                Bitmap bm = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bm);
                canvas.drawColor(AppSettings.getBackgroundTheme() == 3 ? Color.WHITE : Color.BLACK);

                showBitmapSimple(bm);
            } else {
                // Glide.with(this) ties the request to this view rather than to the activity.
                Glide.with(this)
                        .asBitmap()
                        .load(path)
                        .apply(options)
                        .into(
                                new CustomTarget<Bitmap>() {

                                    /**
                                     * 비트맵 로딩 실패 시 투명 배경을 표시하고 경로를 비운다.
                                     */
                                    @Override
                                    public void onLoadFailed(
                                            final Drawable errorDrawable) {
                                        super.onLoadFailed(errorDrawable);

                                        try {
                                            if (AppSettings.isProgressVisible()) {
                                                sendRootMessage(2114);
                                            }
                                        } catch (Exception ignored) {
                                        }

                                        // As in loadTarget, the placeholder appears only when the
                                        // failed path is not the one already shown; afterwards
                                        // both paths are cleared.
                                        if (!currentPath.equalsIgnoreCase(path)) {
                                            try {
                                                Bitmap bm =
                                                        BitmapFactory
                                                                .decodeResource(
                                                                        getContext().getResources(),
                                                                        R.drawable.bg_trans);

                                                showBitmapSimple(bm);
                                            } catch (Exception ignored) {
                                            }
                                        }

                                        currentPath = "";
                                        secondFileName = "";
                                    }

                                    /** 비트맵 로딩 완료 후 단순 표시한다. */
                                    @Override
                                    public void onResourceReady(
                                            Bitmap resource,
                                            Transition<? super Bitmap> transition) {
                                        try {
                                            if (AppSettings.isProgressVisible()) {
                                                sendRootMessage(2114);
                                            }
                                        } catch (Exception ignored) {
                                        }

                                        try {
                                            currentPath = path;
                                            showBitmapSimple(resource);
                                        } catch (Exception ignored) {
                                        }
                                    }

                                    @Override
                                    public void onLoadCleared(final Drawable resource) {}
                                });
            }

            return true;
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * GIF 애니메이션 재생을 시작한다. 애니메이션 사용이 꺼져 있으면 정지한다.
     */
    public void startAnimation() {
        try {
            // With isImageMode() off, any running animation is stopped. Two-page layouts return
            // without starting anything. Otherwise the view's current drawable is started if it is
            // Animatable, which GifDrawable is.
            if (!isImageMode()) {
                stopAnimation();
                return;
            }

            if (getOption().rotationMode == ViewMode.TWO_PAGE) {
                return;
            }

            Drawable d = getDrawable();

            if (d instanceof Animatable) {
                Animatable sticker = (Animatable) d;

                sticker.start();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 파일 이름을 백업하고 두 페이지의 경로를 비운다.
     */
    @Override
    public void backupFileName() {
        // The base class backs up the name first. Both page paths are then cleared, so no later
        // reload uses them until new paths are set.
        super.backupFileName();

        primaryState.clearPath();
        secondaryState.clearPath();
    }

    /**
     * 저장된 확대배율을 기본값으로 되돌린다.
     */
    public void resetZoom() {
        if (primaryState != null) {
            primaryState.zoom = 1;
        }
    }

    /**
     * GIF 애니메이션을 정지한다.
     */
    public void stopAnimation() {
        try {
            Drawable d = getDrawable();

            if (d instanceof Animatable) {
                Animatable sticker = (Animatable) d;

                sticker.stop();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 현재 페이지 경로를 비운다.
     */
    @Override
    protected void onLoadFailed() {
        if (primaryState != null) {
            primaryState.clearPath();
        }
    }

    /**
     * 설정 변경 묶음을 끝내고, 가장 바깥 묶음이면 화면을 갱신한다.
     */
    public void endUpdate() {
        try {
            // Nesting example: after beginUpdate twice, the first endUpdate leaves the depth at 1
            // and returns. The second reaches 0, stops automatic scrolling and reloads through
            // onScrollStopped. An endUpdate without a matching beginUpdate resets the depth to 0
            // and does not reload.
            updateDepth--;

            if (updateDepth > 0) {
                return;
            }

            if (updateDepth < 0) {
                updateDepth = 0;
                return;
            }

            stopAutoScrollInternal(false);
            onScrollStopped();
        } catch (Exception ignored) {
        }
    }

    /**
     * Zip 역순 설정이면 페이지 쌍의 순서를 바꾼 인덱스를 반환한다.
     */
    public int mirrorIndex(int idx) {
        // Swaps each index with its pair partner: 0 and 1, 2 and 3, and 5 becomes 4. With an odd
        // count the last index maps one past the end, for example 4 to 5 with 5 pages, and setPage
        // clamps it back to 4. Negative input gives -1.
        if (!getZipReverse()) {
            return idx;
        }

        if (idx < 0) {
            return -1;
        }

        if (idx % 2 == 0) {
            idx++;
        } else {
            idx--;
        }

        return idx;
    }

    /**
     * 목록 캐시에서 인덱스에 해당하는 경로를 반환한다. 범위를 벗어나면 빈 문자열을 반환한다.
     */
    public String getPageFileAt(int idx) {
        try {
            // getPageInfo_Image() refreshes archiveEntries and the archive fields before the
            // lookup.
            if (!getPageInfo_Image()) {
                return "";
            }

            CatalogEntry f = CatalogEntry.parse(getFileName());

            if (f == null) {
                return "";
            }

            if (idx < 0 || idx >= archiveEntries.size()) {
                return "";
            }

            List<String> list = archiveEntries;

            // With shuffle on, the list is reordered through ShuffledListCache for the parent
            // folder and the index is replaced by a random one, so idx is only range-checked.
            if (AppSettings.isShuffle()) {
                list = ShuffledListCache.shuffleStrings(FileUtils.getParentDir(f.getPath()), list);
            }

            if (AppSettings.isShuffle()) {
                idx = new Random().nextInt(list.size());
            }

            // archivePage and archivePageMax follow the returned entry, so getPage and getPageMax
            // report it.
            archivePageMax = list.size();
            archivePage = idx;

            return list.get(idx);
        } catch (Exception ignored) {
        }

        return "";
    }

    /**
     * 페이지를 이미지로 저장할 경로를 만든다.
     */
    public String makeImagePath(String filePath, int index) {
        try {
            CatalogEntry f = CatalogEntry.parse(filePath);

            if (f == null) {
                return "";
            }

            String name = f.joinWith("_");
            // The page is copied unchanged, so an image keeps its extension; rendered pages
            // (PDF, TIFF) are JPEG.
            String ext = FileUtils.hasExtension(name, FileExtensions.getImageOnlyExtensions())
                    ? name.substring(name.lastIndexOf(".")) : ".jpg";
            // The last extension is removed only when the dot is not the first character; a name
            // without a dot stays whole.
            int idx = name.lastIndexOf(".");

            if (idx > 0) {
                name = name.substring(0, idx);
            }

            // Example: base a_b and index 0 give a_b_0001_ followed by the timestamp and the
            // extension. The number is index + 1, padded to four digits.
            name = String.format(
                Locale.getDefault(), "%s_%04d_%s%s", name,
                (index + 1), FileUtils.formatDate(System.currentTimeMillis(),
                                                  "yyyyMMdd_HHmmss"), ext);

            // FileUtils.ensureDirectory is called on the picture folder, and the file name is
            // appended directly to that folder path.
            String destDir = StoragePaths.getPicDir(getContext());

            FileUtils.ensureDirectory(destDir);

            return destDir + name;
        } catch (Exception ignored) {
        }

        return "";
    }

    /**
     * 페이지들을 묶어 저장할 zip 경로를 만든다.
     */
    public String makeZipPath(String filePath) {
        try {
            CatalogEntry f = CatalogEntry.parse(filePath);

            if (f == null) {
                return "";
            }

            // The base name follows the rule in makeImagePath. A base of a_b gives a_b_ followed
            // by the yyyyMMdd_HHmmss timestamp and .zip, with no page number.
            String name = f.joinWith("_");
            int idx = name.lastIndexOf(".");

            if (idx > 0) {
                name = name.substring(0, idx);
            }

            name = String.format(
                Locale.getDefault(), "%s_%s.zip", name,
                FileUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss"));

            String destDir = StoragePaths.getPicDir(getContext());

            FileUtils.ensureDirectory(destDir);

            return destDir + name;
        } catch (Exception ignored) {
        }

        return "";
    }

    /**
     * 같은 폴더의 다음/이전 파일을 바로 연다.
     */
    public void openAdjacentDirect(boolean loadNow) {
        try {
            // Unlike openAdjacentFile, this ignores OpenAction.NONE and any page list, goes
            // straight to the neighbouring file and opens it at page -1.
            int tabHandle = 0;
            if (AppSettings.nextOpenAction() == OpenAction.OPEN_NOW) {
                tabHandle = 0;
            } else {
                tabHandle = 1;
            }

            if (StoragePaths.isUri(getContext(), getFileName())) {
                StorageHelper.getManager().openNeighborFile(getRootActivity(), getRootHandler(), AppSettings.getDefaultOpenPath(), getFileName(), loadNow, AppSettings.isShuffle());

                return;
            }

            String filePath = getFileName();

            if (loadNow) {
                filePath = AppSettings.getNextFilePath(getContext(), filePath, AppSettings.isShuffle());
            } else {
                filePath = AppSettings.getPrevFilePath(getContext(), filePath, AppSettings.isShuffle());
            }

            if (filePath.isEmpty()) {
                if (!loadNow) {
                    FileUtils.showToastResource(getRootActivity(), R.string.msg_file_open_first);
                } else {
                    FileUtils.showToastResource(getRootActivity(), R.string.msg_file_open_last);
                }

                return;
            }

            CatalogEntry f = CatalogEntry.parse(filePath);
            if (f == null) {
                return;
            }

            AppSettings.lastOpenedPath = f.toString();

            if (tabHandle != 0) {
                sendRootMessage(2012);
            } else {
                openFileSafe(f.toString(), -1, -1);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 스크롤, 분할, 페이지, 인접 파일 순서로 다음/이전 위치로 넘긴다.
     */
    public boolean turnPage(boolean loadNow) {
        try {
            // The order is: scroll within the current image, then step to the next split part,
            // then change page, then open a neighbouring file. true means the view only scrolled
            // or changed page. The split-part path reopens the file and returns false.
            if (scrollOrTurn(loadNow)) {
                return true;
            }

            if (advanceSplitPart(loadNow)) {
                flipAnimation(loadNow);

                reopen(getFileName());
                return false;
            }

            // Archive page lists are stepped through by openAdjacentFile, which moves within the
            // list first.
            if (pageFiles != null && pageFiles.size() > 0) {
                openAdjacentFile(loadNow);
            } else {
                int toPage = getPage() - 1;
                if (loadNow) {
                    toPage = getPage() + 1;
                }

                // With the folder list active, a target below 0 opens the previous file and a
                // target at or past getPageMax() opens the next one; otherwise setPage moves to
                // it.
                if (getPageInfo_Image()) {
                    if (toPage < 0) {
                        openAdjacentFile(false);
                    } else {
                        if (toPage < getPageMax()) {
                            flipAnimation(loadNow);

                            // 2페이지 보기는 한 장 더 넘긴다
                            if (getOption().rotationMode == ViewMode.TWO_PAGE && (!AppSettings.isSinglePageFirst() || getPage() >= 1)) {
                                // In two-page mode without a single first page, at page 4, forward
                                // goes to 5 and then 6, and backward to 3 and then 2. Results are
                                // clamped into 0 .. getPageMax() - 1, and setPage then rounds to
                                // the first page of the pair.
                                if (!loadNow) {
                                    toPage--;
                                } else {
                                    toPage++;
                                }

                                if (toPage < 0) {
                                    toPage = 0;
                                }

                                if (toPage >= getPageMax()) {
                                    toPage = getPageMax() - 1;
                                }
                            }

                            setPage(toPage);
                            return true;
                        } else {
                            openAdjacentFile(true);
                        }
                    }
                } else {
                    if (toPage < 0) {
                        openAdjacentFile(false);
                    } else {
                        // Without the folder list, the upper bound comes from the settings' page
                        // count, while the two-page clamp below uses getPageMax().
                        if (toPage < StorageHelper.getSettings().getPageCount()) {
                            flipAnimation(loadNow);

                            // 2페이지 보기는 한 장 더 넘긴다
                            if (getOption().rotationMode == ViewMode.TWO_PAGE && (!AppSettings.isSinglePageFirst() || getPage() >= 1)) {
                                if (!loadNow) {
                                    toPage--;
                                } else {
                                    toPage++;
                                }

                                if (toPage < 0) {
                                    toPage = 0;
                                }

                                if (toPage >= getPageMax()) {
                                    toPage = getPageMax() - 1;
                                }
                            }

                            setPage(toPage);
                            return true;
                        } else {
                            openAdjacentFile(true);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * GIF 애니메이션 재생 허용 여부를 설정에서 조회한다.
     */
    public boolean isImageMode() {
        return AppSettings.isEffectEnabled();
    }

    /**
     * 아카이브 내부 페이지 목록이 있는지 확인한다.
     */
    public boolean hasPageList() {
        return pageFiles != null && pageFiles.size() > 0;
    }

    /**
     * 단순 표시 모드에서 파일의 첫 이미지를 찾아 표시 경로로 지정한다.
     */
    @Override
    public boolean openFileOverride(String filePath) {
        // Resets the spread state and puts the blank marker into both pages, so a failed lookup
        // shows a blank rather than the previous image.
        spreadLocked = false;

        lastRenderTime = 0;
        spreadCount = 0;

        highZoom = true;

        primaryState.setPath("_$#_blank_#$_");
        secondaryState.setPath("_$#_blank_#$_");

        try {
            // loadBookAt positions the settings on the file. The current node's path, joined with
            // '/', is parsed into an entry, and the display name replaces it when the named file
            // fails FileUtils.isFileFresh.
            if (StorageHelper.getSettings().loadBookAt(getRootActivity(), filePath, -1)) {
                String temp = StorageHelper.getSettings().getPathStringWith(getContext(), StorageHelper.getSettings().getCurrentNode(), "/", true);
                CatalogEntry f = CatalogEntry.parse(temp);

                if (f != null) {
                    String name = f.getName();
                    if (!FileUtils.isFileFresh(StoragePaths.resolvePath(getContext(), name), 0)) {
                        temp = StorageHelper.getSettings().getDisplayName(getContext());
                    }
                }

                f = CatalogEntry.parse(temp);
                if (f == null) {
                    return false;
                }

                temp = f.getName();

                // A name that exists with FileExtensions.getEzimgExtensions() appended is refused
                // unless a page list is loaded.
                if (FileUtils.isFileFresh(temp + FileExtensions.getEzimgExtensions(), 0)) {
                    if (pageFiles != null && pageFiles.size() > 0) {
                    } else {
                        return false;
                    }
                }

                // Only an image type becomes the primary path, and only then is the manager status
                // set to 0.
                if (FileType.fromFileName(temp) == FileType.IMAGE) {
                    primaryState.setPath(temp);

                    setFileName(filePath);

                    StorageHelper.getManager().setStatus(0);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } finally {
            // Always runs: sends root message 2114, posts reloadCurrent to the UI thread, and
            // clears the primary path when the manager status is not 0.
            try {
                sendRootMessage(2114);
            } catch (Exception ignored) {
            }

            try {
                if (getRootActivity() != null) {
                    getRootActivity().runOnUiThread(
                        () -> {
                            reloadCurrent();
                        });
                }
            } catch (Exception ignored) {
            }

            if (StorageHelper.getManager().getStatus() != 0) {
                primaryState.clearPath();
            }
        }

        return true;
    }

    /**
     * 설정 변경이 끝나면 현재 이미지를 다시 로딩한다. 다시 로딩하지 못하면 파일을 다시 연다.
     */
    @Override
    public boolean onScrollStopped() {
        // Acts only when no update batch is open. Custom-open views reload the primary image
        // through the simple path when its file passes isFileFresh. Other views reload with
        // fitPages and reopen the whole file when that fails or is skipped.
        if (updateDepth == 0) {
            try {
                if (customOpen) {
                    if (!loading2) {
                        if (primaryState != null) {
                            if (!primaryState.getPath().isEmpty()) {
                                if (FileUtils
                                        .isFileFresh(
                                                primaryState.getPath(), 0)) {

                                    loadTargetSimple(primaryState);
                                }
                            }
                        }
                    }
                } else {
                    boolean result = false;

                    // loading2, set by setSplitMode and setViewRotateAngle, skips fitPages, so the
                    // file is reopened from scratch.
                    if (!loading2) {
                        if (primaryState != null) {
                            if (!primaryState.getPath().isEmpty()) {
                                if (FileUtils
                                        .isFileFresh(
                                                primaryState.getPath(), 0)) {

                                    result = fitPages();
                                }
                            }
                        }
                    }

                    if (!result) {
                        reopen(getFileName());
                    }
                }
            } finally {
                // loading2 is cleared and message 2500 is sent even when the reload throws.
                loading2 = false;

                sendRootMessage(2500);
            }
        }

        return true;
    }

    @Override
    public void close() {
        stopAutoScroll();

        super.close();
    }

    /**
     * 예외 없이 파일 열기를 시도한다.
     */
    public boolean tryOpenFile(String filePath, int pageNo, int partIndex) {
        try {
            return openPage(filePath, pageNo, partIndex);
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * 파일을 열고 성공하면 보기 상태를 저장한다.
     */
    public boolean openPage(String filePath, int pageNo, int partIndex) {
        // Refused while loading. After a successful loadFile, saveState records progress and
        // starts the image load. onFileLoaded runs in every outcome, and root message 5005 is sent
        // when loadFile or onFileLoaded throws.
        if (isLoading()) {
            return false;
        }

        if (customOpen) {
            return openFileOverride(filePath);
        }

        boolean result = false;

        try {
            result = loadFile(filePath, pageNo, partIndex);

            if (result) {
                saveState(filePath, pageNo, partIndex);
            }
        } catch (Exception ignored) {
            try {
                onFileLoaded();
            } catch (Exception ignored2) {
            }

            sendRootMessage(5005);
            return false;
        }

        try {
            onFileLoaded();
            return result;
        } catch (Exception ignored) {
        }

        sendRootMessage(5005);
        return false;
    }

    /**
     * 문서를 열고 페이지 목록, 분할 위치, 표시 경로를 준비한다.
     */
    public boolean loadFile(String filePath, int pageNo, int partIndex) {
        // Refused while another open is in progress or the view is loading.
        if (inProgress) {
            return false;
        }

        if (isLoading()) {
            return false;
        }

        AppSettings.pendingStatus = "";

        spreadLocked = false;

        lastRenderTime = 0;
        spreadCount = 0;

        highZoom = true;

        AppSettings.setViewPart(1);

        // The split index on entry is kept for the -999 part-index case at the end.
        int oldSplit = splitIndex;

        CatalogEntry f = CatalogEntry.parse(StoragePaths.resolvePath(getContext(), filePath));

        if (f == null || f.getValueCount() <= 0) {
            return false;
        }

        // Page -1 with the start-at-last-page setting re-parses the entry from its name alone and
        // uses page 0.
        if (pageNo == -1 && AppSettings.isStartAtLastPage()) {
            f = CatalogEntry.parse(f.getName());

            if (f == null || f.getValueCount() <= 0) {
                return false;
            }

            pageNo = 0;
        }

        // An empty joinWithHash result ends the open with status -3, the no-file message and root
        // message 2503.
        if (FileUtils.joinWithHash(f.getPath()).isEmpty()) {
            StorageHelper.getManager().setStatus(-3);
            AppSettings.showNoFileError(getRootActivity());

            sendRootMessage(2503);
            return false;
        }

        this.pageIndex = pageNo;

        if (partIndex >= 0) {
            splitIndex = partIndex;
        }

        // When a previous file name exists, it is recorded in the history together with the new
        // path.
        String old = getFileNameOld();

        if (!old.isEmpty()) {
            getAppFile().recordHistory(getRootActivity(), old, filePath, false);
        }

        CatalogEntry oldEntry = CatalogEntry.parse(getFileNameOld());

        // 다른 파일이면 분할 위치와 확대배율을 초기화한다
        if (oldEntry == null || !f.getName().equalsIgnoreCase(oldEntry.getName())) {
            splitIndex = 0;

            resetZoom();
        }

        // Any difference in the entry's values resets baseZoom, both page paths, the view part and
        // the saved zoom.
        if (oldEntry == null || !f.getValues().toString().equalsIgnoreCase(oldEntry.getValues().toString())) {
            baseZoom = 1;

            primaryState.clearPath();
            secondaryState.clearPath();

            AppSettings.setViewPart(1);

            resetZoom();
        }

        String temp = f.getPath();

        if (temp == null || temp.isEmpty()) {
            return false;
        }

        // newSplit captures the split index after the resets above and after the partIndex
        // override.
        int newSplit = splitIndex;

        try {
            // From here the open counts as in progress. The manager status stays -5 until it
            // succeeds, and the file name is empty while the app file opens.
            inProgress = true;

            stopAnimation();

            StorageHelper.getManager().setStatus(-5);

            pageTotal = 0;
            pageCursor = 0;
            multiTouch = false;

            setFileName("");

            secondaryState.clearPath();

            if (fileOpenListener != null) {
                fileOpenListener.onFileOpened(filePath);
            }

            initAppFile();

            final CatalogEntry target = f;

            // openExternal for this entry is queued through AppSettings.runAfterLoad.
            AppSettings.runAfterLoad(() -> {
                openExternal(target);
            });

            sendRootMessage(2113);

            // The app file opens with the two-page and single-first settings. The entry is then
            // refilled from its current file and becomes the file name.
            if (!getAppFile().openFile(getRootActivity(), filePath, pageNo, getOption().rotationMode == ViewMode.TWO_PAGE, AppSettings.isSinglePageFirst())) {
                return false;
            }

            f.loadFrom(getAppFile().getCurrentFile());
            setFileName(f.toString());

            int page = f.getPage();

            this.pageIndex = page;

            String path = getAppFile().getPreviousFile();

            if (pageFiles == null) {
                pageFiles = new ArrayList<>();
            }

            // loadTextLines fills pageFiles from the previous-file path. An empty result leaves
            // pageFiles null and hasList false.
            boolean hasList = getAppFile().loadTextLines(getRootActivity(), path, pageFiles);
            if (pageFiles.size() <= 0) {
                pageFiles = null;
                hasList = false;
            }

            boolean isEzimg = FileUtils.isFileFresh(path + FileExtensions.getEzimgExtensions(), 0);

            // The page is clamped into the list: with 5 entries, 7 becomes 4 and -2 becomes 0.
            if (pageFiles != null) {
                if (page >= pageFiles.size()) {
                    page = pageFiles.size() - 1;
                }

                if (page < 0) {
                    page = 0;
                }

                if (page >= 0 && page < pageFiles.size()) {
                    String temp2 = StorageHelper.getSettings()
                            .getPathStringWith(
                                    getContext(),
                                    StorageHelper.getSettings()
                                            .getCurrentNode(),
                                    "/",
                                    false);

                    // The entry is appended to the current node path. Replacing '//' twice
                    // collapses runs of up to four slashes, because each pass halves them:
                    // 'a////b' becomes 'a//b' and then 'a/b'. The joined path is then mapped into
                    // the cache folder.
                    temp2 = temp2 + "/" + pageFiles.get(page);

                    temp2 = temp2.replace("//", "/");
                    temp2 = temp2.replace("//", "/");

                    path = FileUtils.getCachePath(getContext(), temp2);
                }
            }

            FileType type = FileType.fromFileName(path);

            // Files without a page list that are not an image, PDF, TIFF or document end the open
            // here with root message 2503.
            if (!hasList
                    && type != FileType.IMAGE
                    && type != FileType.PDF
                    && type != FileType.TIFF
                    && type != FileType.DOC) {
                try {
                    sendRootMessage(2114);
                } catch (Exception ignored) {
                }

                if (new File(path).exists()) {
                    // 지원하지 않는 파일은 설정에 따라 다른 뷰어로 넘긴다
                    // (the archive itself, when no entry could be taken out of it, is no text)
                    if (!isEzimg && type != FileType.ZIP && AppSettings.isAutoAdvanceEnabled()) {
                        AppSettings.clearAutoAdvanceState();
                        AppSettings.resetPendingAdvance();

                        StorageHelper.getManager().setStatus(0);
                        AppSettings.lastOpenedPath = f.toString();

                        AppSettings.sendDelayedMessage(2023, 50);
                    } else {
                        StorageHelper.getManager().setStatus(-13);
                        AppSettings.showNoFileError(getRootActivity());
                    }

                    sendRootMessage(2503);
                    return false;
                }

                // A missing file gives status -3 and the no-file message.
                StorageHelper.getManager().setStatus(-3);
                AppSettings.showNoFileError(getRootActivity());

                sendRootMessage(2503);
                return false;
            }

            if (page < 0) {
                page = 0;
            }

            // The page position and count come from the page list when there is one, otherwise
            // from the settings' current page and page count.
            if (pageFiles != null) {
                pageCursor = page;
                pageTotal = pageFiles.size();
            } else {
                page = StorageHelper.getSettings().getCurrentPageIndex();
                pageCursor = page;
                pageTotal = StorageHelper.getSettings().getPageCount();
            }

            this.pageIndex = page;

            // With part index -999 the split index from entry is restored. Any other value keeps
            // newSplit, which already includes a non-negative partIndex and the reset for a new
            // file.
            splitIndex = partIndex > -999 ? newSplit : oldSplit;

            // Only the path is stored here; saveState loads the image.
            primaryState.setPath(path);

            StorageHelper.getManager().setStatus(0);

            setLoading(false);

            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    protected void finalize() {
        onViewReady();
        stopAutoScroll();
    }

    /**
     * 현재 진행 정보를 저장하고 최근 파일 목록을 갱신한 뒤 이미지를 로딩한다.
     */
    public synchronized boolean saveState(String path, int page, int part) {
        // Refused while loading.
        if (isLoading()) {
            return false;
        }

        try {
            CatalogEntry f = StorageHelper.getSettings().getProgress(getContext());

            // The saved progress carries pageIndex, pageTotal, the split index and the current
            // time. With the folder list active, the entry is then changed to the folder position
            // and count before it becomes the file name, and that change is not saved.
            if (f != null && !f.isBlank()) {
                f.setPage(pageIndex)
                        .setPageCount(pageTotal)
                        .setRank(splitIndex)
                        .setCreatedTime(System.currentTimeMillis());

                AppSettings.saveCatalogEntry(getRootActivity(), f);

                if (getPageInfo_Image()) {
                    f.setPage(getPage()).setPageCount(getPageMax());
                }

                setFileName(f.toString());

                // The old name is set to the new one, so the next loadFile compares against this
                // file.
                setFileNameOld(getFileName());
            }

            AppSettings.lastFilePath = getFileName();
            AppSettings.lastFileUri = getFileName();

            AppSettings.recordFileOpen(getContext(), getFileName(), true, true);

            AppSettings.updateRecentFile(getContext(), getFileName());
            TabRefresher.refreshAllTabs();

            // Custom-open views load at once; others queue the primary load through the view
            // handler.
            if (customOpen) {
                loadTarget(primaryState, false, false);
            } else {
                loadTargetDeferred(primaryState, false, false);
            }

            StorageHelper.getManager().setStatus(0);

            return true;
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * 자동 넘김 간격.
     */
    public int getAutoScrollTime() {
        return autoScrollTime;
    }

    /**
     * 배경색 모드.
     */
    public ColorMode getBackColorMode() {
        return getOption().background;
    }

    /**
     * 분할 중앙 위치를 조회한다.
     */
    public int getCutCenter() {
        // Custom-open views use a fixed centre of 50. Otherwise the value comes from
        // options.zoomPercent, which setCutCenter writes.
        if (customOpen) {
            return 50;
        }

        return getOption().zoomPercent;
    }

    /**
     * 왼쪽 잘라내기 값을 조회한다.
     */
    public int getCutLeft() {
        // Read from options.marginTop, which setCutLeft writes; 0 for custom-open views.
        if (customOpen) {
            return 0;
        }

        return getOption().marginTop;
    }

    /**
     * 오른쪽 잘라내기 값을 조회한다.
     */
    public int getCutRight() {
        // Read from options.marginRight, which setCutRight writes; 0 for custom-open views.
        if (customOpen) {
            return 0;
        }

        return getOption().marginRight;
    }

    /**
     * 여백 잘라내기 설정을 조회한다.
     */
    public boolean getCutSpace() {
        // Read from options.grayscale, which setCutSpace writes; always false for custom-open
        // views.
        if (customOpen) {
            return false;
        }

        return getOption().grayscale;
    }

    /**
     * 여백 잘라내기 크기를 반환한다.
     */
    public int getCutSpaceSize() {
        // The crop step gets 3 when margin trimming is on and 0 when it is off.
        if (getCutSpace()) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * 분할 계산에 쓸 파일(페이지) 수를 조회한다. 여러 페이지 문서는 최소 2를 반환한다.
     */
    public int getFileCount() {
        try {
            // A page list counts its entries, but at least 2: one entry gives 2, seven give 7.
            // Without a list, PDF, TIFF, zip and EPUB files count getPageMax(), again at least 2.
            // Anything else, an unparsable name or an exception counts 1.
            if (pageFiles != null && pageFiles.size() > 0) {
                if (pageFiles.size() >= 2) {
                    return pageFiles.size();
                } else {
                    return 2;
                }
            } else {
                CatalogEntry f = CatalogEntry.parse(getFileName());

                if (f == null) {
                    return 1;
                }

                FileType type = FileExtensions.getFileType(f.getName());

                if (type == FileType.PDF
                        || type == FileType.TIFF
                        || type == FileType.ZIP
                        || type == FileType.EPUB) {
                    int pageMax = getPageMax();

                    if (pageMax >= 2) {
                        return pageMax;
                    } else {
                        return 2;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return 1;
    }

    /**
     * 뷰 옵션.
     */
    public ViewSettings getOption() {
        return options;
    }

    /**
     * 현재 페이지를 조회한다.
     */
    public int getPage() {
        // With the folder list active, the position in that list is returned, otherwise
        // pageCursor. Each call runs getPageInfo_Image(), which may list the folder again.
        if (getPageInfo_Image()) {
            return archivePage;
        }

        return getPage_Func();
    }

    /**
     * 같은 폴더의 이미지/아카이브 목록에서 현재 위치와 개수를 구한다. 목록을 쓸 수 있으면 true를 반환한다.
     */
    @Override
    protected boolean getPageInfo_Image() {
        // 목록을 쓸 수 없을 때 파일 기준 페이지 정보로 되돌릴지 여부
        boolean reset = true;

        try {
            // An unparsable name returns false with reset still true, so the finally block falls
            // back to the file's own page values.
            CatalogEntry f = CatalogEntry.parse(getFileName());

            if (f == null) {
                return false;
            }

            String filePath = StoragePaths.normalizeRelative(getContext(), f.getPath());
            String path = FileUtils.getParentDir(filePath);

            // For URIs, the cache key is the file path itself and a cache hit only refreshes the
            // count; failures never reset the archive fields. Non-image URIs are refused.
            if (StoragePaths.isUri(getContext(), filePath)) {
                reset = false;

                if (!FileUtils.hasExtension(
                        filePath, FileExtensions.getImageOnlyExtensions())) {
                    return false;
                }

                if (!archiveKey.isEmpty() && archiveKey.equals(filePath)) {
                    archivePageMax = archiveEntries.size();
                    return true;
                }

                archiveEntries.clear();

                List<String> list = StorageHelper.getManager().listDir(getRootActivity(), path);
                if (list == null || list.size() == 0) {
                    return false;
                }

                // The position is taken from the full listing, while only non-deleted entries are
                // kept in archiveEntries.
                int seek =
                        StorageHelper.getManager()
                                .findEntry(
                                        getRootActivity(),
                                        list,
                                        filePath);
                if (seek >= 0) {
                    archivePage = seek;
                    archiveKey = filePath;

                    archiveEntries.clear();

                    for (String temp : list) {
                        CatalogEntry ctmp = CatalogEntry.parse(temp);

                        if (ctmp == null || ctmp.isDeleted()) {
                            continue;
                        }

                        archiveEntries.add(temp);
                    }

                    ListHelper.prepareList(archiveEntries, false);

                    archivePageMax = archiveEntries.size();

                    return true;
                }

                return false;
            }

            // For local paths, the cache key is the normalized parent folder. A cached folder is
            // reused for any image file in it; otherwise the folder is listed again.
            reset = false;

            String entryPath = f.getPath();
            String key = StoragePaths.normalizePath(getContext(), FileUtils.getParentDir(entryPath));

            if (!archiveKey.isEmpty() && archiveKey.equals(key)) {
                if (!FileUtils.hasExtension(
                        entryPath, FileExtensions.getImageOnlyExtensions())) {
                    return false;
                }
            } else {
                archiveKey = "";
                archiveEntries.clear();

                // A non-image file, a failed listing, or a folder with one entry or none resets to
                // the file's own page values and reports that no list is available.
                if (!FileUtils.hasExtension(
                        entryPath, FileExtensions.getImageOnlyExtensions())) {
                    reset = true;
                    return false;
                }

                FileSearch search = new FileSearch();

                search.setShowHidden(AppSettings.getShowHidden());

                if (!search.listDirectoryWithFilter(getContext(), key, FileExtensions.getExtensions(true, false, false))) {
                    reset = true;
                    return false;
                }

                List<String> list = search.getValidResults();
                search.clearResults();

                if (list.size() <= 1) {
                    reset = true;
                    return false;
                }

                archiveEntries.clear();
                archiveEntries.addAll(list);

                ListHelper.prepareList(archiveEntries, false);

                archiveKey = key;
            }

            int seek = -1;

            // The position is found by a case-insensitive path comparison. A file missing from the
            // cached list returns false without a reset.
            for (int i = 0; i < archiveEntries.size(); i++) {
                CatalogEntry ctmp = CatalogEntry.parse(archiveEntries.get(i));

                if (ctmp != null
                        && ctmp.getPath().equalsIgnoreCase(filePath)) {

                    seek = i;
                    break;
                }
            }

            if (seek < 0) {
                return false;
            }

            archivePage = seek;

            archivePageMax = archiveEntries.size();

            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            // The fallback copies pageCursor and the file's page count into the archive fields and
            // drops the cache.
            if (reset) {
                try {
                    archivePage = getPage_Func();
                    archivePageMax = getPageMax_Func();

                    archiveKey = "";
                    archiveEntries.clear();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * 전체 페이지 수를 조회한다.
     */
    public int getPageMax() {
        // Uses the same source as getPage: the folder list count when available, otherwise the
        // file-based count.
        if (getPageInfo_Image()) {
            return archivePageMax;
        }

        return getPageMax_Func();
    }

    /**
     * 파일 기준 전체 페이지 수.
     */
    public int getPageMax_Func() {
        // A page list counts its entries; otherwise the settings' page count is used.
        if (pageFiles != null) {
            return pageFiles.size();
        }

        return StorageHelper.getSettings().getPageCount();
    }

    /**
     * 파일 기준 현재 페이지.
     */
    public int getPage_Func() {
        return pageCursor;
    }

    /**
     * 분할 보기 선택값을 조회한다.
     */
    public ViewMode getSplitMode() {
        return getOption().rotation;
    }

    /**
     * 분할 번호를 조회한다.
     */
    public int getSplitPage() {
        return splitIndex;
    }

    /**
     * 꽉 채워 보기 설정을 조회한다.
     */
    public boolean getStretch() {
        return AppSettings.isStretch();
    }

    /**
     * 두 페이지 동시 보기 설정을 조회한다.
     */
    public boolean getTwoPageMode() {
        return twoPageFlag;
    }

    /**
     * 보기 방향을 조회한다.
     */
    public boolean getViewDirect() {
        return AppSettings.isRightToLeft();
    }

    /**
     * 이미지 보기 효과 상태를 조회한다.
     *
     * @return 부울 값
     */
    public boolean getViewEffect_Bold() {
        return AppSettings.isEffectBold();
    }

    /**
     * 이미지 보기 효과 상태를 조회한다.
     *
     * @return 부울 값
     */
    public boolean getViewEffect_BoldMore() {
        return AppSettings.isEffectBoldMore();
    }

    /**
     * 이미지 보기 효과 상태를 조회한다.
     *
     * @return 부울 값
     */
    public boolean getViewEffect_Dark() {
        return AppSettings.isEffectDark();
    }

    /**
     * 이미지 보기 효과 상태를 조회한다.
     *
     * @return 부울 값
     */
    public boolean getViewEffect_DarkMore() {
        return AppSettings.isEffectDarkMore();
    }

    /**
     * 이미지 보기 효과 상태를 조회한다.
     *
     * @return 부울 값
     */
    public boolean getViewEffect_Gamma() {
        return AppSettings.isEffectGamma();
    }

    /**
     * 이미지 보기 효과 상태를 조회한다.
     *
     * @return 부울 값
     */
    public boolean getViewEffect_Gray() {
        return AppSettings.isEffectGray();
    }

    /**
     * 이미지 보기 효과 상태를 조회한다.
     *
     * @return 부울 값
     */
    public boolean getViewEffect_Invert() {
        return AppSettings.isEffectInvert();
    }

    /**
     * 이미지 보기 효과 상태를 조회한다.
     *
     * @return 부울 값
     */
    public boolean getViewEffect_Sepia() {
        return AppSettings.isEffectSepia();
    }

    /**
     * 이미지 보기 효과 상태를 조회한다.
     *
     * @return 부울 값
     */
    public boolean getViewEffect_Sharp() {
        return AppSettings.isEffectSharp();
    }

    /**
     * Zip 페이지 쌍 역순 설정.
     */
    public boolean getZipReverse() {
        return zipReverse;
    }

    /**
     * 경로에 저장된 페이지와 분할 위치로 다시 연다.
     */
    public void reopen(String filePath) {
        // The page and rank stored in the name become the page and split part, which is how the
        // new rank from advanceSplitPart reaches loadFile.
        CatalogEntry f = CatalogEntry.parse(filePath);
        if (f == null) {
            return;
        }

        openFileSafe(f.toString(), f.getPage(), f.getRank());
    }

    /**
     * 파일이 없으면 상위에 열기를 요청하고, 있으면 직접 연다.
     */
    public void openFileSafe(String filePath, int pageNo, int partIndex) {
        try {
            // Custom-open views take their own open path.
            if (customOpen) {
                openFileOverride(filePath);
                return;
            }

            CatalogEntry f = CatalogEntry.parse(filePath);
            if (f == null) {
                return;
            }

            // A missing local file goes to the root, with its page and split part stored in
            // pendingFile.
            File file = new File(f.getPath());

            if (!file.exists()) {
                f.setPage(pageNo);

                // The rank is overwritten only by a non-negative part index.
                if (partIndex >= 0) {
                    f.setRank(partIndex);
                }

                AppSettings.pendingFile = f.toString();

                sendRootMessage(2022);
            } else {
                openPage(filePath, pageNo, partIndex);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 2페이지 보기의 두 번째 페이지를 찾아 로딩한다. 찾은 뒤에는 트리 선택 상태를 원래대로 되돌린다.
     */
    public boolean openNextSpread(String filePath) {
        // Works only in two-page mode without a spread lock.
        if (getOption().rotationMode != ViewMode.TWO_PAGE) {
            return false;
        }

        if (spreadLocked) {
            return false;
        }

        // The partner starts as the blank marker, so every early return below still loads a blank
        // page through the finally block.
        secondaryState.setPath("_$#_blank_#$_");

        // 첫 페이지 단독 표시이면 빈 페이지를 둔다
        if (AppSettings.isSinglePageFirst() && getPage() == 0) {
            // This branch returns before the try, so the finally block does not run for it and it
            // loads the blank page itself.
            try {
                sendRootMessage(2114);
            } catch (Exception ignored) {
            }

            loadState(secondaryState, true);

            StorageHelper.getManager().setStatus(0);
            return true;
        }

        // The partner is the page after pageIndex.
        int toPage = pageIndex + 1;

        Document allNode = null;
        Document selectedNode = null;
        Document allParentNode = null;

        try {
            // The tree's selected node and parent are saved before lookups that may move them, and
            // restored in finally.
            allNode = StorageHelper.getSettings().getRootNode();

            if (allNode != null) {
                selectedNode = StorageHelper.getSettings().getRootNode().getSelected();
                allParentNode = StorageHelper.getSettings().getRootNode().getParent();
            }

            CatalogEntry f = CatalogEntry.parse(StoragePaths.resolvePath(getContext(), filePath));

            if (f == null || f.getValueCount() <= 0) {
                return false;
            }

            String temp = f.getPath();

            if (temp == null || temp.isEmpty()) {
                return false;
            }

            String temp2;

            // Inside a page list, the partner path is built as in loadFile: node path plus list
            // entry, with doubled slashes collapsed and the result mapped into the cache folder.
            if (pageFiles != null && pageFiles.size() > 0 && toPage >= 0 && toPage < pageFiles.size()) {
                String temp3 = StorageHelper.getSettings()
                        .getPathStringWith(
                                getContext(),
                                StorageHelper.getSettings()
                                        .getCurrentNode(),
                                "/",
                                false);

                temp3 = temp3 + "/" + pageFiles.get(toPage);

                temp3 = temp3.replace("//", "/");
                temp3 = temp3.replace("//", "/");

                temp2 = FileUtils.getCachePath(getContext(), temp3);
            } else {
                temp2 = "";
            }

            String parentName = StorageHelper.getSettings().getPathName(getContext());
            FileType typeParent = FileExtensions.getFileType(parentName);

            CatalogEntry f2 = CatalogEntry.parse(parentName);

            if (f2 != null) {
                FileType type = FileExtensions.getFileType(f2.getName());

                // The settings' file type can force PDF or TIFF. For those, a partner past
                // getPageMax() ends the lookup with a blank partner.
                if (StorageHelper.getSettings().getFileTypeFor(true)
                        == FileType.PDF) {
                    typeParent = FileType.PDF;
                } else if (StorageHelper.getSettings()
                        .getFileTypeFor(true)
                        == FileType.TIFF) {
                    typeParent = FileType.TIFF;
                } else {
                    typeParent = type;
                }

                if (typeParent == FileType.PDF && toPage >= getPageMax()) {
                    return false;
                }

                if (typeParent == FileType.TIFF && toPage >= getPageMax()) {
                    return false;
                }

                // With a page list and a pageMax of 1 or less, the bound switches to the settings'
                // page count and the next index to the current index + 1.
                if (hasPageList()) {
                    int pageMax = getPageMax();
                    int next;

                    if (pageMax <= 1) {
                        next = StorageHelper.getSettings().getCurrentPageIndex() + 1;
                        pageMax = StorageHelper.getSettings().getPageCount();
                    } else {
                        next = toPage;
                    }

                    if (next >= pageMax) {
                        return false;
                    }
                }
            }

            // 목록에서 찾지 못하면 트리에서 다음 항목을 연다
            if (temp2.isEmpty()) {
                // Outside a list, files other than images and zips step from the entry's own page,
                // and a zip at its last page ends here. openChild opens the partner inside the
                // current book. If it fails, the next file is found and loaded instead, so the
                // last page can pair with the next file.
                if (typeParent != FileType.IMAGE
                        && typeParent != FileType.ZIP) {
                    toPage = f.getPage() + 1;
                } else if (typeParent == FileType.ZIP
                        && toPage >= getPageMax()) {
                    return false;
                }

                if (!StorageHelper.getSettings().openChild(
                        getContext(), toPage, AppSettings.isShuffle())) {
                    CatalogEntry entry = AppSettings.findAdjacentFile(getContext(), true,
                            "", AppSettings.isShuffle());
                    if (entry == null) {
                        return false;
                    }

                    if (!StorageHelper.getSettings().loadBookAt(getContext(), entry.toString(), -1)) {
                        return false;
                    }

                    temp2 = entry.toString();
                } else {
                    // After a successful openChild, the first list entry under the current node
                    // becomes the partner path.
                    if (pageFiles != null && pageFiles.size() > 0 && pageFiles.size() > 0) {
                        String temp3 = StorageHelper.getSettings().getPathStringWith(
                                getContext(),
                                StorageHelper.getSettings().getCurrentNode(),
                                "/", false);

                        temp3 = temp3 + "/" + pageFiles.get(0);

                        temp3 = temp3.replace("//", "/");
                        temp3 = temp3.replace("//", "/");

                        temp2 = FileUtils.getCachePath(getContext(), temp3);
                    }
                }

                // Without a path so far, the navigator's current path is used, and the display
                // name replaces it when that file fails isFileFresh.
                if (temp2.isEmpty()) {
                    temp2 = BookNavigator.getCurrentPath();
                }

                CatalogEntry f3 = CatalogEntry.parse(temp2);
                if (f3 != null) {
                    if (!FileUtils
                            .isFileFresh(
                                    StoragePaths
                                            .resolvePath(getContext(), f3.getName()), 0)) {

                        temp2 = StorageHelper.getSettings().getDisplayName(getContext());
                    }
                }
            }

            CatalogEntry f4 = CatalogEntry.parse(temp2);
            if (f4 == null) {
                return false;
            }

            temp = f4.getName();

            // A name that exists with FileExtensions.getEzimgExtensions() appended is refused
            // without a page list, and so is any non-image result.
            if (FileUtils.isFileFresh(temp + FileExtensions.getEzimgExtensions(), 0)) {
                if (pageFiles == null || pageFiles.size() <= 0) {
                    return false;
                }
            }

            if (FileType.fromFileName(temp) != FileType.IMAGE) {
                return false;
            }

            secondaryState.setPath(temp);

            StorageHelper.getManager().setStatus(0);

            return true;
        } finally {
            // Always runs: sends 2114, loads secondaryState (blank when the lookup ended early),
            // restores the tree selection and clears the partner path when the status is not 0.
            // The load has already resolved its path by then.
            try {
                sendRootMessage(2114);
            } catch (Exception ignored) {
            }

            loadState(secondaryState, true);

            try {
                StorageHelper.getSettings().setCurrentNode(allNode);

                if (allNode != null) {
                    StorageHelper.getSettings().getRootNode().setSelected(selectedNode);
                    StorageHelper.getSettings().getRootNode().setParent(allParentNode);
                }
            } catch (Exception ignored) {
            }

            if (StorageHelper.getManager().getStatus() != 0) {
                secondaryState.clearPath();
            }
        }
    }

    /**
     * 공백 페이지를 두 번째 페이지로 연다.
     *
     * @return 작업 성공 여부
     */
    public boolean openBlankSpread() {
        if (getOption().rotationMode != ViewMode.TWO_PAGE) {
            return false;
        }

        if (spreadLocked) {
            return false;
        }

        // The blank partner uses the same marker as openNextSpread.
        secondaryState.setPath("_$#_blank_#$_");

        loadState(secondaryState, true);
        return true;
    }

    /**
     * 지정한 경로를 두 번째 페이지로 연다.
     */
    public boolean openSpreadFile(String filePath) {
        if (getOption().rotationMode != ViewMode.TWO_PAGE) {
            return false;
        }

        if (spreadLocked) {
            return false;
        }

        CatalogEntry f = CatalogEntry.parse(filePath);
        if (f == null) {
            return false;
        }

        // Only the entry's path is used; any page or rank in the name is dropped.
        secondaryState.setPath(f.getPath());

        loadState(secondaryState, true);
        return true;
    }

    /**
     * 스크롤할 여지가 있으면 화면의 90%만큼 스크롤하고 true를 반환한다.
     */
    public boolean scrollOrTurn(boolean loadNow) {
        boolean temp = false;
        PointF scroll;

        try {
            // With zoom lock on and the view zoomed, scrolling is skipped, so turnPage changes
            // page at once.
            if (AppSettings.isZoomLocked()) {
                if (getCurrentZoom() != baseZoom) {
                    primaryState.setMode(SplitDirection.NONE);
                    return temp;
                }
            }

            scroll = getScrollPosition();

            if (scroll == null) {
                return temp;
            }

            // Vertical room takes precedence over horizontal room. The step is 90% of the view
            // height divided by fitHeight: a 2000 high view with a fitHeight of 4000 gives 0.45,
            // so forward from 0.2 goes to 0.65. The result is clamped to 0 .. 1, and the x
            // fraction is set to 0.
            if (canScrollVertically(-1) || canScrollVertically(+1)) {
                primaryState.setMode(SplitDirection.VERT);

                float temp2 = fitHeight;
                if (temp2 <= 0)
                    temp2 = 1;

                if (viewMaxHeight <= 0)
                    viewMaxHeight = 1;

                float step = scroll.y;
                float step2 = viewMaxHeight * 90f / 100f / temp2;

                if (!loadNow) {
                    step = scroll.y - step2;
                } else {
                    step = scroll.y + step2;
                }

                if (step < 0) {
                    step = 0;
                }

                if (step > 1) {
                    step = 1;
                }

                scrollToFraction(0, step);

                PointF scrolled = getScrollPosition();

                if (scrolled == null) {
                    return temp;
                }

                // Positions are compared to three decimals. No change means the edge was already
                // reached, and the method goes on to report that nothing scrolled.
                if ((int) (scrolled.y * 1000) != (int) (scroll.y * 1000)) {
                    temp = true;
                    return temp;
                }
            } else if (canScrollHorizontally(-1) || canScrollHorizontally(+1)) {
                primaryState.setMode(SplitDirection.HORZ);

                float temp2 = fitWidth;
                if (temp2 <= 0)
                    temp2 = 1;

                if (viewMaxWidth <= 0)
                    viewMaxWidth = 1;

                float step = scroll.x;
                float step2 = viewMaxWidth * 90f / 100f / temp2;

                // 보기 방향이 반대이면 스크롤 방향도 뒤집는다
                boolean forward;

                // invertColors reverses the horizontal direction.
                if (getOption().invertColors) {
                    forward = !loadNow;
                } else {
                    forward = loadNow;
                }

                if (!forward) {
                    step = scroll.x - step2;
                } else {
                    step = scroll.x + step2;
                }

                if (step < 0) {
                    step = 0;
                }

                if (step > 1) {
                    step = 1;
                }

                boolean left = canScrollHorizontally(-1);

                // Without room on the side of the move, nothing scrolls and the page turns.
                if (forward) {
                    if (!canScrollHorizontally(+1)) {
                        return temp;
                    }
                } else {
                    if (!left) {
                        return temp;
                    }
                }

                scrollToFraction(step, 0);
                PointF scrolled = getScrollPosition();

                if (scrolled == null) {
                    return temp;
                }

                if ((int) (scrolled.x * 1000) != (int) (scroll.x * 1000)) {
                    temp = true;
                    return temp;
                }
            }

            // 다음 이미지에서 이어 볼 가로 위치를 기억한다
            if (primaryState.getMode() == SplitDirection.HORZ) {
                // Forward stores x 1 and backward x 0 as the focus, and showBitmap and restoreZoom
                // scroll the next image there. Any other mode clears the focus.
                if (primaryState.zoomFocus == null) {
                    primaryState.zoomFocus = new PointF();
                }

                if (!loadNow) {
                    primaryState.zoomFocus.x = 0;
                } else {
                    primaryState.zoomFocus.x = 1;
                }
            } else {
                primaryState.zoomFocus = null;
            }
        } catch (Exception ignored) {
        }

        return temp;
    }

    /**
     * 합성 비트맵을 회수한다.
     */
    public void recycleBitmap() {
        try {
            // A null bitmap throws here, and the exception is swallowed. On its next two-page
            // draw, onBitmapLoaded allocates a new spread bitmap with a fresh canvas.
            spreadBitmap.recycle();

            spreadBitmap = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * 문서의 한 페이지를 이미지 파일로 저장하고 저장 경로를 반환한다. 실패하면 빈 문자열을 반환한다.
     */
    public String exportPage(BookNavigator manager, String filePath, int index) {
        if (manager == null || filePath == null) {
            return "";
        }

        try {
            // The page is loaded through the given manager rather than through StorageHelper's
            // settings.
            CatalogEntry f = CatalogEntry.parse(filePath);

            if (f == null) {
                return "";
            }

            String temp = f.getName();
            FileType type = FileType.fromFileName(temp);

            // The entry is pointed at the page: its page and last value become the index, and its
            // first value is resolved to a full path.
            f.setPage(index);
            f.replaceLastValue("" + index);

            f.setValue(0, StoragePaths.resolvePath(getContext(), f.getValue(0)));

            if (!manager.loadBookAt(getContext(), f.toString(), index)) {
                return "";
            }

            String path = BookNavigator.getCurrentPath();

            // When the navigator's current path fails isFileFresh, the display name is tried. For
            // images and text, the source file is copied into the cache path as a last resort.
            if (!FileUtils.isFileFresh(path, 0)) {
                path = manager.getDisplayName(getContext());
            }

            if ((type == FileType.IMAGE || type == FileType.TEXT) && !FileUtils.isFileFresh(path, 0)) {
                path = FileUtils.getCachePath(getContext(), temp);
                FileUtils.copyFile(path, temp);
            }

            if (!FileUtils.isFileFresh(path, 0)) {
                return "";
            }

            // The destination is named from the view's current file name and the page index. The
            // intermediate file is deleted whether or not the copy succeeds, and the destination
            // is also deleted on failure.
            String dest = makeImagePath(getFileName(), index);

            if (!FileUtils.copyFile(dest, path)) {
                FileUtils.deleteFile(path);
                FileUtils.deleteFile(dest);
                return "";
            }

            FileUtils.deleteFile(path);
            return dest;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * 설정 변경 묶음 카운터를 초기화한다.
     */
    public void resetSplit() {
        updateDepth = 0;
    }

    /**
     * 크기가 바뀌면 표시/합성 크기를 갱신하고 다시 로딩한다.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // While the page dialog is shown, size changes are ignored entirely, including by the base
        // class.
        if (PageMoveDialog.isPageDialogShown()) {
            return;
        }

        super.onSizeChanged(w, h, oldw, oldh);

        if (w <= 0 || h <= 0) {
            return;
        }

        // An unchanged size does nothing, so repeated layouts do not reload.
        if (clientWidth == w) {
            if (clientHeight == h) {
                return;
            }
        }

        clientWidth = w;
        clientHeight = h;
        viewMaxWidth = w;
        viewMaxHeight = h;

        // The render size for spreads is twice the view size unless either side reaches 8000. 1080
        // by 1920 gives 2160 by 3840, while 4200 by 2000 stays at 4200 by 2000.
        renderWidth = w * 2;
        renderHeight = h * 2;

        if (renderWidth < 8000 && renderHeight < 8000) {
        } else {
            renderWidth = w;
            renderHeight = h;
        }

        // The old spread bitmap is dropped only when no load is running; the view may still show
        // it until the reload, so it is left to be freed once no longer referenced.
        if (!isLoading()) {
            spreadBitmap = null;
            spreadLocked = false;
        }

        // Reloads the current page or pair at the new size.
        fitPages();
    }

    /**
     * 저장된 확대배율과 스크롤 위치를 복원한다.
     */
    public void restoreZoom(boolean secondary) {
        if (primaryState != null) {
            // secondary true also reapplies the saved zoom. In both cases the scroll focus is
            // restored when one was saved and it differs from the current position.
            if (secondary) {
                float temp = getCurrentZoom();

                if (primaryState.zoom != temp) {
                    setZoom(primaryState.zoom);
                }
            }

            if (primaryState.zoomFocus != null) {
                PointF scroll = getScrollPosition();

                if (scroll != null) {
                    float pct = scroll.x;
                    float pct2 = primaryState.zoomFocus.x;

                    if (pct != pct2 || scroll.y != primaryState.zoomFocus.y) {
                        scrollToFraction(pct2, primaryState.zoomFocus.y);
                    }
                }
            }
        }
    }

    @Override
    public boolean performClick() {
        try {
            return super.performClick();
        } catch (Exception e) {
        }

        return false;
    }

    /** 파일을 이미지로 저장한다. PDF/TIFF는 저장 방식을 묻는 대화상자를 띄운다. */
    public void showFile(String filePath) {
        try {
            CatalogEntry f = CatalogEntry.parse(filePath);

            if (f == null) {
                return;
            }

            // The type comes from the entry's formatted values. For PDF and TIFF, SaveImageDialog
            // asks for the range, archive type and priority; other files export the current page
            // as a single image.
            FileType type = FileType.fromFileName(f.getFormattedValues());

            if (type == FileType.PDF) {
                new SaveImageDialog(
                        getRootActivity(),
                        new SaveImageDialog.SaveListener() {
                            @Override
                            public void onSave(
                                    SaveImageDialog dialog,
                                    PageScope part,
                                    ArchiveType archive,
                                    Priority save) {
                                exportFile(filePath, part, archive, save);
                            }

                            @Override
                            public void onCancel(SaveImageDialog dialog) {}
                        })
                        .show();
            } else if (type == FileType.TIFF) {
                new SaveImageDialog(
                        getRootActivity(),
                        new SaveImageDialog.SaveListener() {
                            @Override
                            public void onSave(
                                    SaveImageDialog dialog,
                                    PageScope part,
                                    ArchiveType archive,
                                    Priority save) {
                                exportFile(filePath, part, archive, save);
                            }

                            @Override
                            public void onCancel(SaveImageDialog dialog) {}
                        })
                        .show();
            } else {
                exportFile(filePath, PageScope.PAGE_CUR, ArchiveType.IMAGE, Priority.NORMAL);
            }
        } catch (Exception e) {
        }
    }

    /** 선택한 범위의 페이지를 백그라운드에서 이미지 또는 zip으로 저장한다. */
    public void exportFile(String filePath, PageScope part, ArchiveType archive, Priority save) {
        try {
            CatalogEntry f = CatalogEntry.parse(filePath);

            if (f == null) {
                return;
            }

            final BookNavigator manager = new BookNavigator();

            String temp = f.getFormattedValues();
            FileType type = FileType.fromFileName(temp);

            // PAGE_CUR exports only the current page, [page, page + 1); other scopes start at 0
            // and run to getPageMax(). A 12-page PDF at page 4 exports index 4 alone, or 0 to 11.
            int max = getPageMax();
            int chk = getPage();

            if (part == PageScope.PAGE_CUR) {
                max = chk + 1;
            } else {
                chk = 0;
            }

            // Image files that are not saved into a zip export one page only, starting from the
            // range start.
            if (type != FileType.IMAGE || archive == ArchiveType.ZIP) {
            } else {
                max = chk + 1;
            }

            final int posit = chk;
            final int count = max;

            // The working message is shown through root message 2112 before the task is queued.
            AppSettings.workingMessage = FileUtils.getStringRes(getContext(), R.string.msg_alarm_working);

            sendRootMessage(2112);

            // The task is queued, and run() executes later on the
            // OPEN queue.

            ScreenUtil.schedule(
                    QueueType.OPEN,
                    new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                // A zip target needs openZip first; without it, failure is
                                // reported.
                                if (archive != ArchiveType.ZIP
                                        || FileUtils.openZip(makeZipPath(filePath), false)) {
                                    int temp = 0;

                                    // All pages share one navigator. An empty export or a failed
                                    // zip add sends 2121 and stops; 2120 follows the last page.
                                    // Each page updates the working message with a running counter
                                    // and sends 2112.
                                    for (int index = posit; index < count; index++) {
                                        temp++;

                                        String path = exportPage(manager, filePath, index);

                                        if (path.isEmpty()) {
                                            sendRootMessage(2121);
                                            return;
                                        }

                                        if (archive == ArchiveType.ZIP) {
                                            if (!FileUtils.addToZip(path)) {
                                                FileUtils.deleteFile(path);

                                                sendRootMessage(2121);
                                                return;
                                            }

                                            FileUtils.deleteFile(path);
                                        }

                                        String temp2 = FileUtils.getStringRes(getContext(), R.string.msg_alarm_working);

                                        AppSettings.workingMessage = String.format(Locale.getDefault(), "%s (%d/%d)", temp2, temp, count);

                                        sendRootMessage(2112);
                                    }

                                    sendRootMessage(2120);
                                    return;
                                }

                                sendRootMessage(2121);
                            } catch (Exception e) {
                                sendRootMessage(2121);
                                return;
                            } finally {
                                // Root message 2114 follows 100 ms after the task in every
                                // outcome.
                                sendRootMessageDelayed(2114, 100);
                            }
                        }
                    });

            ScreenUtil.runNext();
        } catch (Exception e) {
        }
    }

    /** 현재 확대배율과 스크롤 위치를 저장한다. */
    public void saveView() {
        if (primaryState != null) {
            primaryState.zoom = getCurrentZoom();
            primaryState.zoomFocus = getScrollPosition();
        }
    }

    /** 자동 넘김 대기 시간(밀리초)을 설정한다. 1초~1시간 범위만 받는다. */
    public void setAutoScrollTime(int ms) {

        if (ms < 1000) {
            return;
        }

        if (ms > 3600000) {
            return;
        }

        if (autoScrollTime == ms) {
            return;
        }

        autoScrollTime = ms;

        // resetAutoScroll(false) makes the new interval the delay and sets the remaining time to
        // 0.
        resetAutoScroll(false);
    }

    /**
     * 배경색을 적용한다. 빈 값이면 테마 기본색을, 고정 모드면 해당 색을 쓴다.
     */
    public void setBackColor(String value) {
        try {
            // An empty value falls back to white for theme modes above 0 and to black otherwise.
            // The fixed black and white modes override any value. The view is then redrawn and the
            // colour listener told.
            if (value.isEmpty()) {
                if (AppSettings.getThemeMode() > 0) {
                    value = "#FFFFFFFF";
                } else {
                    value = "#FF000000";
                }
            }

            backColor = value;

            if (getBackColorMode() == ColorMode.BLACK) {
                backColor = "#FF000000";
            } else if (getBackColorMode() == ColorMode.WHITE) {
                backColor = "#FFFFFFFF";
            }

            backColorValue = Color.parseColor(backColor);

            invalidateView();

            if (colorListener != null) {
                colorListener.onColorChange(backColor);
            }
        } catch (Exception e) {
        }
    }

    /** 배경색 모드를 적용한다. */
    public void setBackColorMode(ColorMode value) {
        getOption().background = value;

        // Reapplies the current colour so a fixed mode takes effect at once. An automatic mode
        // keeps the current colour until the next load samples a new one.
        setBackColor(backColor);
    }

    /** 분할 중앙 위치(10~90)를 설정한다. */
    public void setCutCenter(int value) {
        if (customOpen) {
            return;
        }

        // Values outside 10 .. 90 are ignored. The update batch reloads the image when it is the
        // outermost one.
        if (value < 10) {
            return;
        }

        if (value > 90) {
            return;
        }

        beginUpdate();
        getOption().zoomPercent = value;

        endUpdate();
    }

    /** 왼쪽 잘라내기 값을 설정한다. 좌우 합이 90을 넘지 않아야 한다. */
    public void setCutLeft(int value) {
        if (customOpen) {
            return;
        }

        if (value < 0) {
            return;
        }

        // The left and right cuts together may not exceed 90, so a left cut of 50 with a right cut
        // of 45 is ignored.
        if (value + getOption().marginRight > 90) {
            return;
        }

        beginUpdate();
        getOption().marginTop = value;

        endUpdate();
    }

    /** 오른쪽 잘라내기 값을 설정한다. 좌우 합이 90을 넘지 않아야 한다. */
    public void setCutRight(int value) {
        if (customOpen) {
            return;
        }

        if (value < 0) {
            return;
        }

        if (value + getOption().marginTop > 90) {
            return;
        }

        beginUpdate();
        getOption().marginRight = value;

        endUpdate();
    }

    /**
     * 좌우 여백을 설정한다.
     */
    public void setMarginWidth(int value) {
        try {
            if (customOpen) {
                value = 0;
            }

            // The left and right margins get the value, clamped at 0 and forced to 0 for
            // custom-open views, inside an update batch that reloads the image.
            ViewGroup.MarginLayoutParams vg =
                    (ViewGroup.MarginLayoutParams) getLayoutParams();

            if (value < 0) {
                value = 0;
            }

            beginUpdate();
            vg.setMargins(value, vg.topMargin, value, vg.topMargin);
            setLayoutParams(vg);

            endUpdate();
        } catch (Exception e) {
        }
    }

    /** 지정 페이지로 이동한다. */
    public synchronized void setPage(int value) {
        try {
            // 2페이지 보기에서는 쌍의 첫 페이지로 맞춘다
            if (getOption().rotationMode == ViewMode.TWO_PAGE) {
                // Without a single first page, 5 becomes 4 and 4 stays 4. With it, 0 stays 0 and
                // 1, 2, 3, 4 become 1, 3, 3, 5, so pairs start at odd pages.
                if (!AppSettings.isSinglePageFirst()) {
                    value = (value / 2) * 2;
                } else {
                    if (value > 0) {
                        value = (value / 2) * 2 + 1;
                    }
                }
            }

            // Mirroring and clamping apply only when the folder list is not in use and the file
            // does not have a page list with exactly one page. The mirrored value is clamped into
            // 0 .. pageTotal - 1, and an unchanged page does nothing.
            if ((!hasPageList() || pageTotal != 1) && !getPageInfo_Image()) {
                value = mirrorIndex(value);

                if (value >= pageTotal) {
                    value = pageTotal - 1;
                }

                if (value < 0) {
                    value = 0;
                }

                if (value == pageCursor) {
                    return;
                }
            }

            pageCursor = value;

            CatalogEntry f = CatalogEntry.parse(getFileName());
            if (f == null) {
                return;
            }

            // With a page list of more than one entry, the page is opened through openPage, at a
            // random index when shuffle is on.
            if (hasPageList()
                    && pageCursor >= 0
                    && pageCursor < pageFiles.size()
                    && pageFiles.size() > 1) {

                if (AppSettings.isShuffle()) {
                    pageCursor = new Random().nextInt(pageFiles.size());
                }

                f.setPage(pageCursor);
                f.setPage(pageCursor);

                f.setPage(pageCursor);

                openPage(f.toString(), pageCursor, -1);
            } else {
                String temp = f.getPath();

                temp = StoragePaths.normalizeRelative(getContext(), temp);

                String temp2 = FileUtils.getParentDir(temp);

                // For URIs to images, the page is opened through the storage manager from the
                // folder listing.
                if (StoragePaths.isUri(getContext(), temp)) {
                    try {
                        if (FileUtils.hasExtension(
                                temp, FileExtensions.getImageOnlyExtensions())) {

                            List<String> list =
                                    StorageHelper.getManager().listDir(getRootActivity(), temp2);

                            if (list != null && list.size() > 0) {
                                if (archiveEntries != null && archiveEntries.size() > 0) {
                                    if (pageCursor >= 0 && pageCursor < list.size()) {
                                        if (AppSettings.isShuffle()) {
                                            pageCursor = new Random().nextInt(archiveEntries.size());
                                        }

                                        temp = list.get(pageCursor);

                                        StorageHelper.getManager()
                                            .openWithMode(
                                                getRootActivity(), getRootHandler(),
                                                temp, DisplayType.AUTO, false);

                                        return;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // Otherwise the folder-list entry is opened with part index -999, which keeps the
                // current split index.
                temp = getPageFileAt(value);

                if (!temp.isEmpty()) {
                    f = CatalogEntry.parse(temp);

                    if (f == null) {
                    } else {
                        f.setPage(pageCursor);
                        f.setRank(splitIndex);

                        setFileName(f.toString());

                        openPage(f.toString(), pageCursor, -999);
                        return;
                    }
                }

                // As a last fallback, the settings open the child at this index and its progress
                // entry is opened.
                if (!StorageHelper.getSettings()
                        .openChild(getContext(), value, AppSettings.isShuffle())) {
                    return;
                }

                f = StorageHelper.getSettings().getProgress(getContext());

                if (f == null || f.isBlank()) {
                    return;
                }

                f.setPage(pageCursor);

                setFileName(f.toString());
                openPage(f.toString(), pageCursor, -1);
            }
        } catch (Exception e) {
        }
    }

    /** 무작위 보기를 설정하고 저장한다. */
    public void setShuffle(boolean value) {
        // The setting is saved and also copied into options.fullScreen.
        AppSettings.setShuffleEnabled(value);

        AppSettings.saveSettings(getContext());

        getOption().fullScreen = value;
    }

    /** 분할 보기 모드를 설정하고 열린 파일이 있으면 다시 로딩한다. */
    public void setSplitMode(ViewMode value) {
        // rotationMode is reset to the choice and then recomputed for AUTO_TWO_PAGE. With a file
        // open, loading2 set inside the update batch makes onScrollStopped reopen the file instead
        // of only reloading the image.
        getOption().rotation = value;
        getOption().rotationMode = getOption().rotation;
        updateTwoPageMode();

        baseZoom = 1;

        if (getFileName() == null || getFileName().isEmpty()) {
        } else {
            beginUpdate();

            loading2 = true;
            endUpdate();
        }
    }

    /** 꽉 채워 보기를 설정한다. */
    public void setStretch(boolean value) {
        beginUpdate();

        // Stores the flag in options.keepScreenOn inside an update batch, which reloads the image.
        getOption().keepScreenOn = value;
        endUpdate();
    }

    /** 두 페이지 동시 보기를 설정한다. */
    public void setTwoPageMode(boolean twopage) {
        beginUpdate();
        // twoPageFlag makes onBitmapLoaded centre each page inside its half instead of pushing it
        // against the middle.
        twoPageFlag = twopage;
        endUpdate();
    }

    /** 보기 방향을 설정하고 분할 번호를 초기화한다. */
    public void setViewDirect(boolean value) {
        beginUpdate();

        // invertColors decides which half the primary page uses in a spread, the horizontal start
        // side in alignScroll and the horizontal scroll direction in scrollOrTurn. The split part
        // restarts at 0.
        getOption().invertColors = value;

        splitIndex = 0;

        endUpdate();
    }

    /** 이미지 보기 효과를 설정한다. */
    public void setViewEffect_Bold(boolean enabled) {
        // Each effect setter wraps its assignment in beginUpdate and endUpdate. Outside an open
        // batch the image reloads at once; inside one, the reload waits for the outermost
        // endUpdate.
        beginUpdate();
        getOption().viewState.bold = enabled;
        endUpdate();
    }

    /** 이미지 보기 효과를 설정한다. */
    public void setViewEffect_BoldMore(boolean enabled) {
        beginUpdate();
        getOption().viewState.boldMore = enabled;
        endUpdate();
    }

    /** 이미지 보기 효과를 설정한다. */
    public void setViewEffect_Dark(boolean enabled) {
        beginUpdate();
        getOption().viewState.dark = enabled;
        endUpdate();
    }

    /** 이미지 보기 효과를 설정한다. */
    public void setViewEffect_DarkMore(boolean enabled) {
        beginUpdate();
        getOption().viewState.darkMore = enabled;
        endUpdate();
    }

    /** 이미지 보기 효과를 설정한다. */
    public void setViewEffect_Gamma(boolean enabled) {
        beginUpdate();
        getOption().viewState.gamma = enabled;
        endUpdate();
    }

    /** 이미지 보기 효과를 설정한다. */
    public void setViewEffect_Gray(boolean enabled) {
        beginUpdate();
        getOption().viewState.gray = enabled;
        endUpdate();
    }

    /** 이미지 보기 효과를 설정한다. */
    public void setViewEffect_Invert(boolean enabled) {
        beginUpdate();
        getOption().viewState.invert = enabled;
        endUpdate();
    }

    /** 이미지 보기 효과를 설정한다. */
    public void setViewEffect_Sepia(boolean enabled) {
        beginUpdate();
        getOption().viewState.sepia = enabled;
        endUpdate();
    }

    /** 이미지 보기 효과를 설정한다. */
    public void setViewEffect_Sharp(boolean enabled) {
        beginUpdate();
        getOption().viewState.sharp = enabled;
        endUpdate();
    }

    /** 회전 각도를 설정하고 열린 파일이 있으면 다시 로딩한다. */
    public void setViewRotateAngle(int degree) {

        // 450 is stored as 90. With a file open, the file is reopened through loading2, as in
        // setSplitMode.
        getOption().rotateAngle = degree % 360;
        baseZoom = 1;

        if (getFileName() == null || getFileName().isEmpty()) {
        } else {
            beginUpdate();

            loading2 = true;
            endUpdate();
        }
    }

    /** Zip 페이지 쌍 역순을 설정한다. */
    public void setZipReverse(boolean value) {
        beginUpdate();
        // mirrorIndex reads this flag when setPage maps a page number.
        zipReverse = value;

        endUpdate();
    }

    /** 여백 잘라내기를 설정한다. 단순 표시 모드면 false를 반환한다. */
    public boolean setCutSpace(boolean value) {
        // Stored without an update batch, so nothing reloads here. getCutSpace ignores the value
        // in custom-open views.
        getOption().grayscale = value;

        if (customOpen) {
            return false;
        } else {
            return true;
        }
    }

    /** 위아래 여백을 설정한다. */
    public void setVerticalMargins(int top, int bottom) {
        try {
            if (customOpen) {
                // The top and bottom margins are clamped at 0 and forced to 0 for custom-open
                // views, inside an update batch that reloads.
                top = bottom = 0;
            }

            ViewGroup.MarginLayoutParams vg =
                    (ViewGroup.MarginLayoutParams) getLayoutParams();

            if (top < 0) {
                top = 0;
            }

            if (bottom < 0) {
                bottom = 0;
            }

            beginUpdate();
            vg.setMargins(vg.leftMargin, top, vg.leftMargin, bottom);

            setLayoutParams(vg);

            endUpdate();
        } catch (Exception e) {
        }
    }

    /**
     * 보기 효과 설정을 초기화하고 모든 효과를 끈다.
     */
    public void resetViewEffects() {
        // Resets and saves the display defaults, then clears all nine option flags inside one
        // batch, so only one reload happens.
        AppSettings.resetDisplayDefaults();
        AppSettings.saveSettings(getContext());

        beginUpdate();

        getOption().viewState.invert = false;
        getOption().viewState.gray = false;
        getOption().viewState.sepia = false;
        getOption().viewState.sharp = false;
        getOption().viewState.bold = false;
        getOption().viewState.boldMore = false;
        getOption().viewState.dark = false;
        getOption().viewState.darkMore = false;
        getOption().viewState.gamma = false;

        endUpdate();
    }

    /**
     * 현재 페이지(2페이지 보기면 두 페이지 모두)를 다시 로딩한다.
     */
    public boolean fitPages() {
        // A held spread lock returns false, which makes onScrollStopped reopen the file. In
        // two-page mode the partner loads first and then the primary page; true requires both
        // requests to start.
        if (spreadLocked) {
            return false;
        }

        if (getOption().rotationMode == ViewMode.TWO_PAGE) {
            boolean first = false;
            boolean second = false;

            try {
                first = loadState(secondaryState, true);
            } catch (Exception e) {
            }

            try {
                second = loadState(primaryState, false);
            } catch (Exception e) {
            }

            return first && second;
        } else {
            return loadState(primaryState, false);
        }
    }

    /** 설정된 페이지 넘김 애니메이션을 적용한다. */
    public void flipAnimation(boolean loadNow) {
        applyAnimation(AppSettings.getPageAnimationSetting(), loadNow);
    }

    /** 코드값으로 배경색 모드를 적용한다. */
    public void setBackColorMode(int colormode) {
        setBackColorMode(ColorMode.fromCode(colormode));
    }

    public void onViewReady() {
    }

    public void setAniGif(boolean enabled) {
    }

    /**
     * 이미지 뷰 제스처 처리.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Custom-open views swallow double taps, and double taps with more than one finger are
            // not treated as double taps.
            if (customOpen) {
                return true;
            } else {
                setFingerCount(event);

                if (getFingerCount() != 1) {
                    return false;
                } else {
                    return super.onDoubleTap(event);
                }
            }
        }

        /** 두 번 누르기를 페이지 넘김 또는 사용자 동작으로 처리한다. */
        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            if (customOpen) {
                return true;
            } else {
                setFingerCount(event);

                if (getFingerCount() != 1) {
                    return false;
                } else {
                    // A tap that is neither part of a handled gesture nor a swipe first tries the
                    // page rules. multiTouch then marks the gesture as handled, so later callbacks
                    // skip it.
                    if (!multiTouch
                            && !horzSwipe.isSwipe(SplitDirection.HORZ)
                            && !horzSwipe.isSwipe(SplitDirection.VERT)) {

                        if (handleTouchGesture(event)) {
                            multiTouch = true;
                            return true;
                        }
                    }

                    // Otherwise the user listener receives the double-tap action.
                    if (touchUserListener != null) {
                        ViewAction viewAction =
                                getTouchAction(TapGesture.DOUBLE_TAP, event);

                        return touchUserListener.onTouchDown(event, viewAction);
                    } else {
                        return super.onDoubleTapEvent(event);
                    }
                }
            }
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Each gesture starts with a reset finger count and multiTouch flag. The start and
            // down points feed the swipe logic in TouchListener.
            resetFingerCount();

            multiTouch = false;

            eventStart.set(event.getX(), event.getY());

            eventDown.set(event.getX(), event.getY());

            if (customOpen) {
                return false;
            } else {
                return super.onDown(event);
            }
        }

        /** 기본 배율에서 길게 누르면 사용자 동작으로 전달한다. */
        @Override
        public void onLongPress(MotionEvent event) {

            if (customOpen) {
                return;
            } else {
                setFingerCount(event);

                if (getFingerCount() != 1) {
                    return;
                }

                boolean temp = false;

                // When zoomed, a long press keeps the default behaviour; at base zoom it goes to
                // the user listener.
                if (getCurrentZoom() == baseZoom) {
                } else {
                    temp = true;
                }

                if (temp) {
                    super.onLongPress(event);
                    return;
                }

                if (touchUserListener != null) {
                    ViewAction viewAction =
                            getTouchAction(TapGesture.LONG_PRESS, event);

                    touchUserListener.onTouchDown(event, viewAction);
                } else {
                    super.onLongPress(event);
                }
            }
        }

        @Override
        public boolean onScroll(
                MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            setFingerCount(e2);

            // Multi-finger scrolling is handled by handleMultiTouch; otherwise the default scroll
            // applies.
            if (handleMultiTouch(e2, false)) {
                return true;
            } else {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        }

        @Override
        public void onShowPress(MotionEvent event) {
            setFingerCount(event);

            if (getFingerCount() != 1) {
                return;
            } else {
                super.onShowPress(event);
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (customOpen) {
                return false;
            } else {
                setFingerCount(event);

                if (getFingerCount() != 1) {
                    return false;
                } else {
                    return super.onSingleTapConfirmed(event);
                }
            }
        }

        /** 한 번 누르기를 페이지 넘김 또는 사용자 동작으로 처리한다. */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (customOpen) {
                return false;
            } else {
                setFingerCount(event);

                if (getFingerCount() != 1) {
                    return false;
                }

                // A single tap turns pages through handleTouchGesture unless this gesture has
                // already been handled.
                if (!multiTouch && handleTouchGesture(event)) {
                    multiTouch = true;
                    return true;
                } else {
                    return super.onSingleTapUp(event);
                }
            }
        }
    }

    /**
     * 터치 이벤트를 제스처 감지기로 넘기고, 손을 뗄 때 스와이프로 페이지를 넘긴다.
     */
    private class TouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            try {
                // Custom-open views pass every touch on.
                if (customOpen) {
                    return false;
                } else {
                    // touchUpdateListener runs at the start of every touch.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (touchUpdateListener != null) {
                            touchUpdateListener.run();
                        }
                    }

                    eventLast.set(event.getX(), event.getY());

                    // On lift, the movement from the down point is computed before the detector
                    // runs, so handleTouchGesture sees this gesture's horizontal distance.
                    if ((event.getAction() & MotionEvent.ACTION_MASK)
                            == MotionEvent.ACTION_UP) {

                        horzSwipe.computeMotionFromPoints(eventLast, eventDown);
                    }

                    gestureDetector.onTouchEvent(event);

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            // Swipe turning applies only to single-finger lifts that were not
                            // already handled as taps, and not while zoomed unless zoom lock is
                            // on.
                            if (event.getPointerCount() > 1) {
                                return false;
                            }

                            if (!multiTouch && !isInProgressTouch()) {
                                boolean temp = false;

                                if (getCurrentZoom() == baseZoom) {
                                } else {
                                    temp = true;
                                }

                                if (temp && !AppSettings.isZoomLocked()) {
                                    return false;
                                }

                                horzSwipe.computeMotionFromPoints(eventLast, eventStart);

                                double ang = FileUtils.angleOfAbs(eventStart.x - event.getX(), eventStart.y - event.getY());

                                float scrollY = eventStart.y - event.getY();

                                // 각도로 가로/세로 스와이프를 구분한다
                                PageAnimation motion = PageAnimation.NONE;

                                // The angle separates swipes: 30 or less is horizontal, more than
                                // 60 is vertical, and anything in between is ignored.
                                if (ang <= 30) {
                                    motion = PageAnimation.DRAG_HORZ;
                                }

                                if (ang > 60) {
                                    motion = PageAnimation.DRAG_VERT;
                                }

                                int horz = AppSettings.getHorzSwipeMode();

                                boolean next;
                                int scrollH = -1;

                                // An upward vertical swipe (positive scrollY) turns forward and
                                // checks for downward scroll room; a downward one turns back.
                                // Non-horizontal swipes without vertical swiping enabled, and
                                // every swipe when the horizontal mode is 0, are ignored.
                                if (motion == PageAnimation.DRAG_VERT && AppSettings.isVerticalSwipeEnabled()) {
                                    if (scrollY < 0) {
                                        next = false;
                                    } else {
                                        next = true;
                                        scrollH = 1;
                                    }
                                } else if (motion != PageAnimation.DRAG_HORZ || horz == 0) {
                                    motion = PageAnimation.NONE;
                                    next = true;
                                    scrollH = 1;
                                } else {
                                    // scrollY now holds the x distance, positive for a swipe to
                                    // the left. Mode 1 follows the right-to-left setting, mode 3
                                    // always reverses and other modes never do. Without reversal,
                                    // a left swipe turns forward.
                                    scrollY = eventStart.x - event.getX();

                                    // 스와이프 방향을 뒤집을지 여부
                                    boolean flag;

                                    if (horz == 1) {
                                        flag = AppSettings.isRightToLeft();
                                    } else {
                                        flag = horz == 3;
                                    }

                                    if (flag) {
                                        if (scrollY < 0) {
                                            next = true;
                                        } else {
                                            next = false;
                                            scrollH = 1;
                                        }
                                    } else {
                                        if (scrollY < 0) {
                                            next = false;
                                        } else {
                                            next = true;
                                            scrollH = 1;
                                        }
                                    }
                                }

                                if (motion == PageAnimation.NONE) {
                                    return false;
                                }

                                int distance = motion == PageAnimation.DRAG_HORZ
                                        ? SwipeDetector.horzMinDistance
                                        : SwipeDetector.vertMinDistance;

                                // Example: mode 2, start x 800 and end x 500 give 300 and a
                                // forward turn, provided 300 reaches horzMinDistance and the image
                                // cannot scroll further in that direction.
                                if (Math.abs(scrollY) < distance) {
                                    return false;
                                }

                                // 아직 스크롤할 수 있으면 넘기지 않는다
                                if (motion == PageAnimation.DRAG_HORZ) {
                                    // While the image can still scroll toward the swipe, the swipe
                                    // pans instead of turning the page.
                                    if (canScrollHorizontally(scrollH)) {
                                        return false;
                                    }
                                } else if (canScrollVertically(scrollH)) {
                                    return false;
                                }

                                turnPage(next);
                                return true;
                            }

                            break;

                        case MotionEvent.ACTION_MOVE:
                            setFingerCount(event);

                            // Moves with several fingers go to handleMultiTouch.
                            handleMultiTouch(event, true);
                            break;

                        default:
                            break;
                    }
                }
            } catch (Exception e) {
            }

            // Returning false lets the view's own touch handling, including zoom and pan, see the
            // event; only a swipe that turned the page returns true.
            return false;
        }
    }
}
