package app.reader;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.PowerManager;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.alvario.easyview.ezview.BackgroundFit;
import com.alvario.easyview.ezview.ViewAction;
import com.alvario.easyview.image.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import activity.BaseActivity;
import app.util.CatalogEntry;
import app.util.FileType;
import app.util.FileUtils;
import app.util.BookNavigator;

import encoding.TextEncoding;
import java.util.ArrayList;
import java.util.List;

import app.settings.AppSettings;
import app.settings.ItemViews;
import app.settings.LaunchAction;
import app.settings.Corner;
import app.settings.StorageHelper;
import app.settings.ThemeHelper;

public class ReaderActivity extends BaseActivity {
    private final BaseActivity activity = this;
    private final List<View> viewList = new ArrayList<>();
    private final SpeechController actionHandler = new SpeechController(this);
    public int findIndex = 0;
    private PowerManager.WakeLock wakeLock = null;
    private CoordinatorLayout coordinatorLayout = null;
    private Handler handler = null;
    private long lastBackPressTime = 0L;
    private String currentPath = "";
    private Typeface typeface = null;
    private LaunchAction exitAction = LaunchAction.VIEW_EXIT;
    private int autoMode = TextEncoding.ttAuto.getValue();
    private boolean paused = false;

    private static boolean ready;
    /**
     * Static, so it reflects the last update by any instance of this activity.
     */
    public static boolean isTtsPlaying() {
        return ready;
    }

    private boolean isOptionLayerShown() {
        return FileUtils.isViewVisible(findViewById(R.id.layerTextViewOption));
    }

    /**
     * Returns true for every action once a text viewer exists, including the shuffle no-op and
     * actions not listed. Returns false for NONE, a missing viewer, or an exception.
     */
    private boolean handleMenuAction(ViewAction switchAction) {
        try {
            if (getTextViewer() != null) {
                if (switchAction == ViewAction.NONE) {
                    return false;
                } else if (switchAction == ViewAction.PAGE_PREV) {
                    getTextViewer().movePage(false);
                } else if (switchAction == ViewAction.PAGE_NEXT) {
                    getTextViewer().movePage(true);
                } else if (switchAction == ViewAction.VIEW_OPTION) {
                    sendHandlerMessage(2409);
                } else if (switchAction == ViewAction.OPTION) {
                    sendHandlerMessage(2404);
                } else if (switchAction == ViewAction.TTS_PLAY_PAUSE) {
                    sendHandlerMessage(2408);
                } else if (switchAction == ViewAction.FILE_DELETE) {
                    sendHandlerMessage(2403);
                } else if (switchAction == ViewAction.APP_EXIT) {
                    sendHandlerMessage(2402);
                }  else if (switchAction == ViewAction.FILE_PREV) {
                    getTextViewer().moveFile(false);
                } else if (switchAction == ViewAction.FILE_NEXT) {
                    getTextViewer().moveFile(true);
                } else if (switchAction == ViewAction.AUTO_SCROLL) {
                    sendHandlerMessage(2410);
                } else if (switchAction == ViewAction.SHUFFLE_ON_OFF) {
                    // no action for shuffle in the text viewer
                } else if (switchAction == ViewAction.TOC_LIST) {
                    onFileListClick(getTextView());
                } else if (switchAction == ViewAction.FOLDER_LIST) {
                    onFolderListClick(getTextView());
                } else if (switchAction == ViewAction.BOOKMARK) {
                    onBookmark_ListClick(getTextView());
                } else if (switchAction == ViewAction.HISTORY) {
                    onHistory_ListClick(getTextView());
                } else if (switchAction == ViewAction.VIEW_CLOSE) {
                    showSettingsDialog();
                }
                return true;
            }
            return false;
        } catch (Exception e) {
        }
        return false;
    }

    private void bindViewControls() {
        try {
            LinearLayout v = getViewMenuLayout();
            if (v != null) {
                FileUtils.showView(v.findViewById(R.id.btnTTS));
                FileUtils.hideView(v.findViewById(R.id.btnTTS_Stop));
                FileUtils.hideView(v.findViewById(R.id.btnShortcut));
                FileUtils.hideView(v.findViewById(R.id.btnFileSave));
                FileUtils.showView(v.findViewById(R.id.btnFind_Text));
                // The list buttons start disabled. updateListButtons() enables them when there is
                // more than one entry.
                FileUtils.setViewEnabled(v.findViewById(R.id.btnFileList), false);
                FileUtils.setViewEnabled(v.findViewById(R.id.btnFolderList), false);

                ImageButton tb = v.findViewById(R.id.btnTTS);
                if (tb != null) tb.setOnClickListener(this::onTTSClick);

                tb = v.findViewById(R.id.btnAutoScroll);
                if (tb != null) tb.setOnClickListener(this::onAutoScrollClick);

                tb = v.findViewById(R.id.btnFind_Text);
                if (tb != null) tb.setOnClickListener(this::btnFind_TextClick);

                tb = v.findViewById(R.id.btnFileList);
                if (tb != null) tb.setOnClickListener(this::onFileListClick);

                tb = v.findViewById(R.id.btnFolderList);
                if (tb != null) tb.setOnClickListener(this::onFolderListClick);

                tb = v.findViewById(R.id.btnBookmark);
                if (tb != null) tb.setOnClickListener(this::onBookmark_ListClick);

                tb = v.findViewById(R.id.btnBookmark_Add);
                if (tb != null) tb.setOnClickListener(this::onBookmark_AddClick);

                tb = v.findViewById(R.id.btnScreenRotate);
                if (tb != null) tb.setOnClickListener(this::onScreenRotateClick);

                ItemViews.bindItem(findViewById(R.id.layerTextViewOption_Split));
                ItemViews.bindItem(findViewById(R.id.layerTextViewOption_Margin));
                ItemViews.bindItem(findViewById(R.id.layerTextViewOption_Font));
                ItemViews.bindItem(findViewById(R.id.layerTextViewOption_Color));
                ItemViews.bindItem(findViewById(R.id.layerTextViewOption_Etc));
                ItemViews.setItemExpanded(findViewById(R.id.layerTextViewOption_Split), true);
                ItemViews.setItemExpanded(findViewById(R.id.layerTextViewOption_Margin), true);
                ItemViews.setItemExpanded(findViewById(R.id.layerTextViewOption_Font), true);
                ItemViews.setItemExpanded(findViewById(R.id.layerTextViewOption_Color), true);
                ItemViews.setItemExpanded(findViewById(R.id.layerTextViewOption_Etc), true);
                setMenuVisible(false);
                TextView tv = findViewById(R.id.btnOptionApp);
                if (tv != null) tv.setOnClickListener(this::btnOptionClick);

                tb = v.findViewById(R.id.btnOptionMore);
                if (tb != null) tb.setOnClickListener(this::onOptionMoreClick);

                SeekBar sb = v.findViewById(R.id.seekPageMove);
                if (sb != null) sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        try {
                            // Only user drags move the page, so setting progress from code does
                            // not call setPage again.
                            if (fromUser && getTextViewer() != null) {
                                getTextViewer().setPage(progress);
                            }
                        } catch (Exception ex) {
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                tv = v.findViewById(R.id.txtPageMax);
                if (tv != null) tv.setOnClickListener(this::showPageJump);

                tb = v.findViewById(R.id.btnPagePrev);
                if (tb != null) tb.setOnClickListener(this::clearPageFlag);

                tb = v.findViewById(R.id.btnPageNext);
                if (tb != null) tb.setOnClickListener(this::setPageFlag);
            }
        } catch (Exception e) {
        }
    }

    private void sendHandlerMessage(int idx) {
        FileUtils.sendMessage(handler, idx);
    }

    private void sendHandlerMessageArgs(int idx, int arg) {
        FileUtils.sendMessageDelayed(handler, idx, arg);
    }

    private void onSettingsResult(ActivityResult result) {
        try {
            // Result code 1011 from the settings screen is passed on as this activity's result.
            if (result.getResultCode() == 1011) setResult(1011);
            AppSettings.refresh(activity);
            AppSettings.applyTextSettings(activity, wakeLock, coordinatorLayout, FileType.TEXT, true);
            AppSettings.updateLayout(activity);
            AppSettings.setBackColor(activity, Color.parseColor(AppSettings.getBackColorName()));
            AppSettings.setTtsTimestamp(activity, actionHandler.ttsTimestamp);
            updateOptionFabs(true);
            actionHandler.applyVoice();
            if (getTextViewer() != null) {
                showSelectionPanel();
                initSwipeListener();
                getTextViewer().getTextInfo();
                getTextViewer().setPagePrevLine(AppSettings.getPagePrevLine());
                getTextViewer().setScrollSmooth(AppSettings.isScrollSmooth());
                getTextViewer().redraw();
            }
        } catch (Exception e) {
        }
    }

    private void onEncodingSelected(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The dialog position is stored directly as the encoding value. The item order must match
        // the TextEncoding values.
        autoMode = which;
        // Needs a non-null text viewer. There is no null check in this method.
        CatalogEntry entry = CatalogEntry.parse(getTextViewer().getFileName());
        // a file saved with automatic detection keeps the chosen encoding in its name
        if (entry != null && entry.getEncoding() == TextEncoding.ttAuto) {
            getTextViewer().fileEncoding = TextEncoding.ttUTF8;
            entry.setEncoding(autoMode);
            getTextViewer().setFileName(entry.toString());
        }
        getTextViewer().setEncodeType(TextEncoding.fromValue(autoMode));
        reloadText();
    }

    private void applyBackImageFile(String path) {
        // A null or empty path is allowed without the pro check, so clearing the image always
        // works.
        if (!AppSettings.isPro() && path != null && !path.isEmpty()) {
            FileUtils.showToast(this, R.string.msg_app_pro_support_only);
            return;
        }
        try {
            // Paired with endUpdate in finally, so the viewer leaves update mode even if a step
            // throws.
            getTextViewer().beginUpdate();
            getTextViewer().setBackImageAlpha(AppSettings.getBackImageAlpha());
            getTextViewer().setBackImageBW(AppSettings.getBackImageBW());
            getTextViewer().setBackImageRes(AppSettings.getBackImageRes());
            getTextViewer().setBackImageFile(path);
            // The settings are read back from the viewer, so they hold what the viewer kept, not
            // the raw argument.
            AppSettings.setBackImageFile(getTextViewer().getBackImageFile());
            AppSettings.setBackImageRes(getTextViewer().getBackImageRes());
            AppSettings.refresh(activity);
            getTextViewer().updateBackImage();
            updateBackgroundPreview();
        } catch (Exception e) {
        } finally {
            getTextViewer().endUpdate();
        }
    }

    private void onFileActionConfirmed(String path, DialogInterface dialog, int which) {
        StorageHelper.getInstance().execute(activity, handler, path);
    }

    private void applyThemeBackground(int resId, boolean dark) {
        // Colors are reset before the dark or light pair is applied. The two pairs are each
        // other's reverse.
        applyColors("", "");
        getTextViewer().setBackImageMode(BackgroundFit.STRETCH);
        if (dark) {
            applyColors("#FF000000", "#FFFFFFFF");
        } else {
            applyColors("#FFFFFFFF", "#FF000000");
        }
        applyBackImageRes(resId);
    }

    private void applyBackImageRes(int resId) {
        try {
            getTextViewer().beginUpdate();
            getTextViewer().setBackImageAlpha(AppSettings.getBackImageAlpha());
            getTextViewer().setBackImageBW(AppSettings.getBackImageBW());
            // A resource image and a file image exclude each other: the file is cleared whenever a
            // resource is set.
            getTextViewer().setBackImageRes(resId);
            getTextViewer().setBackImageFile("");
            AppSettings.setBackImageFile(getTextViewer().getBackImageFile());
            AppSettings.setBackImageRes(getTextViewer().getBackImageRes());
            AppSettings.refresh(activity);
            getTextViewer().updateBackImage();
            updateBackgroundPreview();
        } catch (Exception e) {
        } finally {
            getTextViewer().endUpdate();
        }
    }

    /**
     * Synchronized so the overlay stack is not reordered by two callers at once. The list is kept
     * newest first, and an existing entry for v is moved to the front rather than added again.
     */
    private synchronized void showOverlayView(View v, boolean redraw) {
        try {
            FileUtils.hideKeyboardFor(this);
            if (v == null) return;
            // The back-key handling runs before v is pushed, so it acts on the previous top
            // overlay, not on v.
            if (redraw) handleBackKey(false);
            for (int i = viewList.size() - 1; i >= 0; i--) {
                if (viewList.get(i) == v) {
                    viewList.remove(i);
                    break;
                }
            }
            if (getTextViewer() != null) {
                // The option layer lets the viewer stop skipping, while the menu layout sets
                // skipping. Other overlays leave the flag as it is.
                if (v == findViewById(R.id.layerTextViewOption)) {
                    getTextViewer().setSkip(false);
                }
                else if (v == getViewMenuLayout()) {
                    getTextViewer().setSkip(true);
                }
            }

            if (viewList.size() == 0) {
                viewList.add(v);
            }
            else {
                viewList.add(0, v);
            }
            updateOptionFabs(false);
            FileUtils.showView(v);
        } catch (Exception e) {
        }
    }

    private WindowInsets onApplyInsets(View view, WindowInsets insets) {
        DisplayCutout cutout = insets.getDisplayCutout();
        // Layout and text metrics are recomputed only when a cutout is reported. The insets are
        // returned unchanged either way.
        if (cutout != null) {
            FileUtils.setDisplayCutout(cutout);
            AppSettings.updateLayout(this);
            try {
                if (getTextViewer() != null) {
                    getTextViewer().getTextInfo();
                    getTextViewer().redraw();
                }
            } catch (Exception e) {
            }
        }
        return insets;
    }

    private void clearBackImage() {
        AppSettings.setBackImageFile("");
        AppSettings.setBackImageRes(0);
        AppSettings.refresh(activity);
        getTextViewer().setBackImageFile("");
        getTextViewer().setBackImageRes(0);
        getTextViewer().updateBackImage();
        try {
            View v = findViewById(R.id.layoutViewText);
            if (v != null) {
                // The previous drawable is dropped so only the plain back color stays.
                v.setBackground(null);
                v.setBackgroundColor(Color.parseColor(getTextViewer().getBackColor()));
            }
        } catch (Exception e) {
        }
    }

    private void updateAutoScrollIcons(boolean active) {
        LinearLayout linearLayout = getViewMenuLayout();
        // If any of the four views is missing, neither icon changes, so the two stay in step.
        if (linearLayout == null) return;
        LinearLayout quickMenu = findViewById(R.id.layerTextView_QuickMenu);
        if (quickMenu == null) return;
        ImageView imageView = linearLayout.findViewById(R.id.btnAutoScroll);
        if (imageView == null) return;
        ImageView imageButton = quickMenu.findViewById(R.id.btnTextView_Side_AutoScroll);
        if (imageButton == null) return;
        int imageIndex = R.drawable.ic_media_play;
        if (active) {
            imageIndex = R.drawable.ic_media_pause;
        }
        imageView.setImageResource(imageIndex);
        imageButton.setImageResource(imageIndex);
    }

    /**
     * Runs until the buffer end is passed, no further match is found, or paused becomes true. Only
     * the first two end with onFindFinished(). Every match is added to the find list.
     */
    private void searchText(boolean forward, char[] pattern, int origin) {
        int start = findIndex;
        while (!paused) {
            if (findIndex >= getTextViewer().getFileBufLen() || !forward && findIndex <= 0) {
                onFindFinished();
                return;
            }
            int found;
            if (forward) {
                // Forward example: with a 5-char pattern found at 1000, the next search starts at
                // 5 + 1000 + 200 = 1205, so matches within 200 chars of each other are skipped.
                found = getTextViewer().findNext(findIndex, pattern, true);
            } else {
                // Backward search starts pattern.length + 1 before findIndex, then jumps 200 chars
                // before each match.
                found = getTextViewer().findPrev(findIndex - pattern.length - 1, pattern, true);
            }
            if (found < 0) {
                onFindFinished();
                return;
            }
            int distance;
            if (forward) {
                distance = pattern.length + found - start;
                findIndex = pattern.length + found + 200;
            } else {
                distance = origin - found - start;
                findIndex = found - 200;
            }
            getFindList().addFound(found, false);
            // refresh the screen after every 1 MB searched
            if (distance >= 1048576) {
                start = findIndex;
                activity.runOnUiThread(() -> requestRedraw());
            }
        }
    }

    private void updateTtsIcons(boolean active) {
        // The icon follows the speaking state alone. The pause button and the stored flag also
        // need the caller's active flag.
        boolean speaking = actionHandler.isActive();
        active = (active && speaking);
        LinearLayout linearLayout = getViewMenuLayout();
        if (linearLayout == null) return;
        LinearLayout quickMenu = findViewById(R.id.layerTextView_QuickMenu);
        if (quickMenu == null) return;
        ImageView imageView = linearLayout.findViewById(R.id.btnTTS);
        if (imageView == null) return;
        ImageView imageButton = quickMenu.findViewById(R.id.btnTextView_Side_TTS);
        if (imageButton == null) return;
        int imageIndex = R.drawable.ic_btn_speak_on;
        if (speaking) {
            imageIndex = R.drawable.ic_btn_speak_off;
        }
        imageView.setImageResource(imageIndex);
        imageButton.setImageResource(imageIndex);
        updateTtsPauseButton(active, !speaking);
        AppSettings.setTtsActive(this, speaking && active);
    }

    private void saveReadingState() {
        AppSettings.saveReading(activity, wakeLock, coordinatorLayout);
    }

    private void updateTtsPauseButton(boolean active, boolean hide) {
        LinearLayout quickMenu = findViewById(R.id.layerTextView_QuickMenu);
        if (quickMenu == null) return;
        ImageView imageButton = quickMenu.findViewById(R.id.btnTextView_Side_TTS_Pause);
        if (imageButton == null) return;
        imageButton.setImageResource((active ? R.drawable.ic_media_pause : R.drawable.ic_media_play));
        if (hide) FileUtils.hideView(imageButton);
        else FileUtils.showView(imageButton);
        // This static value is what isTtsPlaying() reports. It is left as it was if the quick menu
        // or its button is missing.
        ready = active;
        showSelectionMenu();
    }

    private void requestRedraw() {
        sendHandlerMessage(2522);
    }

    private void applyLayoutBackground(String color) {
        try {
            View v = findViewById(R.id.layoutViewText);
            if (v != null) {
                // The color is set first so it remains if no drawable could be made from the page
                // bitmap.
                v.setBackgroundColor(Color.parseColor(color));

                Bitmap bm = getTextViewer().createPageBitmap(v.getWidth(), v.getHeight());
                Drawable d = FileUtils.toDrawable(activity, bm);
                if (d != null) v.setBackground(d);
            }
        } catch (Exception ex) {
        }
    }

    private void updateOptionFabs(boolean visible) {
        try {
            FloatingActionButton TR = findViewById(R.id.fabTextViewOption_TopR);
            FloatingActionButton BL = findViewById(R.id.fabTextViewOption_BottomL);
            FloatingActionButton BR = findViewById(R.id.fabTextViewOption_BottomR);
            FloatingActionButton TL = findViewById(R.id.fabTextViewOption_TopL);
            ThemeHelper.setAlphaByLevel(TR);
            ThemeHelper.setAlphaByLevel(TL);
            ThemeHelper.setAlphaByLevel(BL);
            ThemeHelper.setAlphaByLevel(BR);

            // All four buttons are hidden first, so at most one is ever shown.
            FileUtils.hideView(TR);
            FileUtils.hideView(BL);
            FileUtils.hideView(BR);
            FileUtils.hideView(TL);

            if (visible) {
                Corner corner = AppSettings.getCorner();
                if (corner == Corner.TOP_LEFT) {
                    FileUtils.showView(TL);
                } else if (corner == Corner.BOTTOM_LEFT) {
                    FileUtils.showView(BL);
                } else if (corner == Corner.BOTTOM_RIGHT) {
                    FileUtils.showView(BR);
                } else {
                    FileUtils.showView(TR);
                }
            }
        } catch (Exception e) {
        }
    }

    private void toggleCheckedOption(CheckedTextView v, View view) {
        // Flipped before saving, so the stored value is the new state.
        v.setChecked(!v.isChecked());
        AppSettings.setOptionChecked(view.getContext(), v.isChecked());
        AppSettings.refresh(activity);
        AppSettings.saveOptions(view.getContext());
    }

    private void updateListButtons() {
        try {
            if (getTextViewer() == null) return;
            LinearLayout linearLayout = getViewMenuLayout();
            if (linearLayout == null) return;
            // The TOC button needs a zip list and more than one TOC entry. The folder button needs
            // more than one folder entry.
            if (getTextViewer().getZipList() != null && getTextViewer().getTocList().size() > 1) {
                FileUtils.showView(linearLayout.findViewById(R.id.btnFileList));
                FileUtils.setViewEnabled(linearLayout.findViewById(R.id.btnFileList), true);
            } else {
                FileUtils.hideView(linearLayout.findViewById(R.id.btnFileList));
                FileUtils.setViewEnabled(linearLayout.findViewById(R.id.btnFileList), false);
            }

            if (getTextViewer().getFolderListLast() != null && getTextViewer().getFolderListLast().size() > 1) {
                FileUtils.showView(linearLayout.findViewById(R.id.btnFolderList));
                FileUtils.setViewEnabled(linearLayout.findViewById(R.id.btnFolderList), true);
            } else {
                FileUtils.hideView(linearLayout.findViewById(R.id.btnFolderList));
                FileUtils.setViewEnabled(linearLayout.findViewById(R.id.btnFolderList), false);
            }
        } catch (Exception e) {
        }
    }

    private void applyFontSettings() {
        try {
            // If the last book is reopened successfully, the font is not applied here.
            if (AppSettings.isReopenLastBook() && !BookNavigator.getCurrentPath().isEmpty() && loadBook(BookNavigator.getCurrentPath())) {
                    return;
            }

            int fontIdx = AppSettings.getFontKind();
            final int fontStyle = (AppSettings.isBold() ? 1 : 0);
            // The cache key is font#bold#shadow, e.g. "1#0#1" for font 1, not bold, shadow on. It
            // is compared case-insensitively against the last applied key.
            String path = fontIdx + "#" + fontStyle + "#" + (AppSettings.isFontShadow() ? 1 : 0);

            // The user font adds its name to the key
            if (fontIdx == 3) {
                path += "#" + AppSettings.getUserFontName();
            }

            if (currentPath != null && !currentPath.isEmpty() && currentPath.equalsIgnoreCase(path))
                return;

            // Load the selected typeface
            switch (fontIdx) {
                case 1:
                    typeface = Typeface.createFromAsset(getAssets(), "fonts/iropkebatangm.otf");
                    break;
                case 2:
                    typeface = Typeface.createFromAsset(getAssets(), "fonts/nixgonfonts.otf");
                    break;
                case 3:
                    typeface = loadTypeface(AppSettings.getUserFontName());
                    break;
                default:
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                    break;
            }

            if (getTextViewer() != null && typeface != null) {
                getTextViewer().resetFont();
                getTextViewer().setTextView(findViewById(R.id.txtPreview));
                if (getTextViewer().setFontStyle(typeface, fontStyle)) {
                    // The key is only stored when the style was applied, so a failed load is tried
                    // again on the next call.
                    currentPath = path;
                }
                getTextViewer().setFontShadow(AppSettings.isFontShadow());
                getTextViewer().invalidateView();
            }
        } catch (Exception e) {
        }
    }

    private void onBackAction() {
        int mode = AppSettings.getBackKeyMode();
        long now = System.currentTimeMillis();
        // Mode 0 opens settings and mode 1 exits. Mode 2 needs two presses. Any other mode ignores
        // the key.
        if (mode == 0) {
            showSettingsDialog();
        } else if (mode == 1) {
            runAction(LaunchAction.VIEW_EXIT);
        } else if (mode == 2) {
            // a second press within 300 ms is needed
            if (now - lastBackPressTime < 300L) {
                // Reset to 0 so a third quick press starts a new pair instead of opening settings
                // again.
                lastBackPressTime = 0L;
                showSettingsDialog();
            } else {
                lastBackPressTime = now;
            }
        }
    }

    private void onMenuKeyClick(View view) {
        // While the keep-menu setting is on, the menu key does nothing.
        if (!AppSettings.isKeepMenu()) handleStartRead();
    }

    private void onOptionMoreClick(View v) {
        hideMenuBar();
    }

}
