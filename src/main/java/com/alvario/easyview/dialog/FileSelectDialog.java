/*
 * Shows a file or folder picker dialog over the storage manager's asynchronous listings, with an
 * optional image-background menu. The constructor derives an extension filter, start path and mode
 * flags from the FileFilter, then configure wires the views, builds the tree list controller and
 * the AlertDialog, and opens the first folder. navigateTo resolves a path and asks the storage
 * manager to list it, and the result comes back through messageHandler on the main looper.
 * refreshFileList then sorts that listing into the tree, records lastPath and scrolls back to the
 * previous selection. Folder rows, device shortcuts and path buttons lead back into navigateTo,
 * while file choices, image settings, confirm and cancel go to the FileSelectListener.
 */
package com.alvario.easyview.dialog;

import app.browse.DeviceListAdapter;
import app.browse.DeviceListAdapter2;
import app.browse.FileData;

import app.settings.AppSettings;
import app.settings.StorageHelper;
import app.settings.StoragePaths;
import app.settings.ThemeHelper;

import app.util.CatalogEntry;
import app.util.FileExtensions;
import app.util.FileUtils;
import app.util.ServerInfo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.image.R;
import com.alvario.easyview.ezview.BackgroundFit;
import com.alvario.easyview.other.ListHelper;
import com.alvario.easyview.other.SortMode;
import com.alvario.easyview.recyclerview.FileListAdapter;
import com.alvario.easyview.recyclerview.TreeSelectionController;

import theme.ThemeColor;

import treeview.ItemCallbacks;
import treeview.ListEntry;

import activity.BaseActivity;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Picker dialog whose behaviour depends on the FileFilter given at construction: folder mode adds
 * OK/Cancel buttons and hides files, and image mode adds the background menu. It forces a black
 * activity theme while open and restores the saved theme on dismiss.
 */
public class FileSelectDialog extends BaseDialog {

    /**
     * Passed to the base dialog constructor.
     */
    private static final DialogTheme THEME = DialogTheme.DARK_FULL;

    /**
     * Fixed at construction, and later read by initMainDevices to decide whether the device list
     * is shown.
     */
    public final FileFilter fileType;
    /**
     * Lower-cased, trimmed extension filter handed to every listPath call. It stays empty for
     * folder and all-files modes, and is ".ezvcfg" for config mode.
     */
    public String extFilter = "";
    /**
     * Start folder worked out in configure, without a trailing slash. navigateTo falls back to it
     * when both the requested path and lastPath are empty.
     */
    public String currentPath = "";
    /**
     * Folder of the most recent listing that reached refreshFileList. Reload and parent navigation
     * start from it.
     */
    public String lastPath = "";
    /**
     * Raw catalog string of the entry to highlight after a listing. It is set to the start path in
     * the constructor and to the tapped entry in openEntry.
     */
    public String selectedFile = "";
    /**
     * Last folder requested by navigateTo, or the formatted value of a tapped folder. This is what
     * onOkClick reports as the confirmed result.
     */
    public String resultPath = "";
    /**
     * True only for the ffFolder filter. It turns on the title and OK/Cancel bar, makes file taps
     * do nothing, and strips file entries from listings.
     */
    public boolean showButtons = false;
    /**
     * True only for the ffImage filter; it shows the scale, alpha, black-and-white and background
     * controls.
     */
    public boolean showImageMenu = false;
    public BackgroundFit imageScale = BackgroundFit.STRETCH;
    /**
     * Image opacity value. It is seeded from settings in image mode and afterwards from the number
     * parsed out of the chosen alpha spinner item.
     */
    public int alpha = 100;
    public boolean blackWhite = false;
    /**
     * Receives every user action. Each call site checks for null, so a null listener just makes
     * those actions silent.
     */
    private FileSelectListener selectListener;
    /**
     * Tree list controller for the file rows. It is created in configure before the first
     * navigateTo, which relies on it being non-null.
     */
    private TreeSelectionController fileAdapter = null;
    /**
     * Main-looper handler that delivers storage-manager listing messages to handleMessage. It must
     * exist before the first listPath call.
     */
    private Handler messageHandler = null;
    /**
     * Theme that was active before the constructor forced black; the onDismiss callback reapplies
     * it.
     */
    private final ThemeColor savedColor;
    /**
     * Stays null unless the filter is folder, all or config, so refreshDevices does nothing for
     * font and image pickers.
     */
    private DeviceListAdapter deviceAdapter = null;

    /**
     * Starts from the configured start path. Image mode ignores this path and uses the saved image
     * path instead.
     */
    public FileSelectDialog(BaseActivity activity, FileFilter filter, FileSelectListener listener) {
        this(activity, filter, AppSettings.getStartPath(), listener);
    }

    /**
     * Works out per-filter defaults into locals, sizes the content for bottom-sheet modes, derives
     * the folder to open, and hands everything to configure.
     */
    public FileSelectDialog(BaseActivity activity, FileFilter filter, String path, FileSelectListener listener) {
        super(activity, R.layout.dialog_file_select, R.id.layoutBannerMain, THEME, false);
        fileType = filter;
        // The current theme has to be read before setTheme replaces it, or onDismiss would restore
        // black instead of the user's theme.
        savedColor = ThemeHelper.getThemeMode(activity);
        ThemeHelper.setTheme(activity, ThemeColor.BLACK);

        boolean buttons = false;
        boolean imageMenu = false;
        String ext = "";
        String parent = path;
        BackgroundFit scale = BackgroundFit.CENTER;
        // Field initialisers have already run at this point, so alpha starts as 100 and bw as
        // false unless image mode overrides them from settings.
        int alpha = this.alpha;
        boolean bw = this.blackWhite;
        // ffAll takes the final else branch: no extension filter, no buttons, no image menu.
        if (filter == FileFilter.ffFolder) {
            buttons = true;
        } else if (filter == FileFilter.ffFont) {
            ext = FileExtensions.getFontExtensions();
        } else if (filter == FileFilter.ffImage) {
            ext = FileExtensions.getImageExtensions();
            // Image mode opens at the stored image location rather than the path argument, and
            // loads the stored scale, alpha and black-and-white choices.
            parent = AppSettings.getImagePath();
            scale = AppSettings.getImageScale();
            alpha = AppSettings.getImageAlpha();
            bw = AppSettings.isImageBlackWhite();
            imageMenu = true;
        } else if (filter == FileFilter.ffConfig) {
            ext = ".ezvcfg";
        } else {
            buttons = false;
            imageMenu = false;
        }

        // selectedFile keeps the raw start string, so the first listing can scroll to it.
        selectedFile = parent;

        // Without the button bar the dialog fills the visible display frame. In a clearly portrait
        // frame, where height is more than 1.2 times width, a navigation bar spacer is applied:
        // for example 1080x2400 passes because 2400 > 1296.
        if (!buttons) {
            Window w = activity.getWindow();
            if (w != null) {
                android.graphics.Rect rect = new android.graphics.Rect();
                w.getDecorView().getWindowVisibleDisplayFrame(rect);
                contentView.setMinimumWidth(rect.width());
                contentView.setMinimumHeight(rect.height());
                int width = rect.width();
                float height = rect.height();
                if (height > width * 1.2f) {
                    android.widget.Space space = contentView.findViewById(R.id.spaceNaviBar);
                    AppSettings.applyNavigationSpacer(activity, space, false);
                }
            }
        }

        // In folder mode the parsed entry's own name is the folder to open; otherwise its parent
        // directory is used, so a picked file reopens next to itself. If parsing fails, savedPath
        // is empty and configure's fallback chain takes over.
        CatalogEntry e = CatalogEntry.parse(parent);
        String savedPath;
        if (e != null) {
            savedPath = buttons ? e.getName() : FileUtils.getParentDir(e.getName());
        } else {
            savedPath = "";
        }
        configure(activity, parent, savedPath, ext, buttons, imageMenu, scale, alpha, bw, listener);
    }

    /**
     * Stores the mode flags, resolves the start folder, wires every control and the list, builds
     * the AlertDialog and the show/dismiss listener, then starts the first listing. It must run
     * after the constructor has set fileType and savedColor.
     */
    @SuppressLint("InflateParams")
    private void configure(BaseActivity activity, String path, String savedPath, String ext, boolean buttons, boolean imageMenu, BackgroundFit scale, int alpha, boolean bw, FileSelectListener listener) {
        selectListener = listener;
        showButtons = buttons;
        showImageMenu = imageMenu;
        imageScale = scale;
        this.alpha = alpha;
        blackWhite = bw;
        // Normalising here means later listings always receive a lower-case, trimmed filter, even
        // when a caller passes mixed case.
        extFilter = ext.toLowerCase().trim();
        currentPath = savedPath != null ? savedPath.trim() : "";

        // Fallback chain for an empty start folder: default path, SD path, saved path, then the
        // fallback path. A candidate equal to "/" or recognised as a URI is rejected, so the next
        // source is tried.
        if (currentPath.isEmpty()) {
            currentPath = AppSettings.defaultPath;
            if (currentPath.equals("/") || StoragePaths.isUri(activity, currentPath))
                currentPath = "";
        }
        if (currentPath.isEmpty()) {
            currentPath = AppSettings.sdPath;
            if (currentPath.equals("/") || StoragePaths.isUri(activity, currentPath))
                currentPath = "";
        }
        if (currentPath.isEmpty()) {
            currentPath = AppSettings.getSavedPath(activity);
            if (currentPath.equals("/") || StoragePaths.isUri(activity, currentPath))
                currentPath = "";
        }
        if (currentPath.isEmpty()) {
            currentPath = AppSettings.getFallbackPath();
            if (currentPath.equals("/") || StoragePaths.isUri(activity, currentPath))
                currentPath = "";
        }
        // Last resort: whatever the #SD token resolves to, with no further checks.
        if (currentPath.isEmpty())
            currentPath = FileUtils.resolveStoragePath(activity, "#SD");

        // The result is resolved and normalised, then stored without a trailing slash. navigateTo
        // adds the slash back before listing.
        currentPath = StoragePaths.resolvePath(activity, currentPath);
        currentPath = StoragePaths.normalizeRelative(activity, currentPath);
        currentPath = FileUtils.stripTrailingSlash(currentPath);

        // Bound to the main looper, so listing results update the views on the UI thread whichever
        // thread posts them.
        messageHandler = new Handler(Looper.getMainLooper(), msg -> handleMessage(msg));

        // Image menu
        LinearLayout menu = contentView.findViewById(R.id.layoutImageMenu);
        if (showImageMenu) {
            FileUtils.showView(menu);
        } else {
            FileUtils.hideView(menu);
        }

        // Path buttons
        Button reload = contentView.findViewById(R.id.btnFile_PathReload);
        if (reload != null) reload.setOnClickListener(v -> onReloadClick(activity, v));
        Button prev = contentView.findViewById(R.id.btnFile_PathPrev);
        if (prev != null) prev.setOnClickListener(v -> onPrevClick(activity, v));

        String extSd = FileUtils.resolveStoragePath(activity, "#EXT_SD");
        Button sd = contentView.findViewById(R.id.btnFile_Path_SD);
        Button extSdBtn = contentView.findViewById(R.id.btnFile_Path_ExtSD);
        // Both storage switch buttons are hidden when no external SD path resolves. They only
        // appear when there is a second volume to switch to.
        if (extSd.isEmpty()) {
            FileUtils.hideView(sd);
            FileUtils.hideView(extSdBtn);
        }
        if (sd != null) sd.setOnClickListener(v -> onSdClick(activity, v));
        if (extSdBtn != null) extSdBtn.setOnClickListener(v -> onExtSdClick(activity, v));

        // Background buttons
        ImageButton b1 = contentView.findViewById(R.id.btnBackImage01);
        // Each background button reports a fixed drawable. The first reports isGrid false and the
        // other three report true.
        if (b1 != null) b1.setOnClickListener(this::onBackImage01Click);
        ImageButton b2 = contentView.findViewById(R.id.btnBackImage02);
        if (b2 != null) b2.setOnClickListener(this::onBackImage02Click);
        ImageButton b3 = contentView.findViewById(R.id.btnBackImage03);
        if (b3 != null) b3.setOnClickListener(this::onBackImage03Click);
        ImageButton b4 = contentView.findViewById(R.id.btnBackImage04);
        if (b4 != null) b4.setOnClickListener(this::onBackImage04Click);
        // Lets the listener know no background image should be used.
        Button noUse = contentView.findViewById(R.id.btnFile_NoUse);
        if (noUse != null) noUse.setOnClickListener(this::onNoUseClick);

        // Scale spinner
        Spinner modeSpinner = contentView.findViewById(R.id.spinImageMode);
        if (modeSpinner != null) {
            try {
                int mode = imageScale.getCode();
                // An out-of-range scale code falls back to item 0. Any exception is swallowed,
                // which leaves the spinner on its default item.
                if (mode < 0 || mode >= modeSpinner.getCount()) mode = 0;
                modeSpinner.setSelection(mode);
            } catch (Exception ignored) {
            }
            modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The chosen position is treated as a BackgroundFit code, so the spinner's
                    // item order has to match those codes.
                    BackgroundFit fit = BackgroundFit.fromCode(i);
                    imageScale = fit;
                    if (selectListener != null) selectListener.onScaleModeChanged(FileSelectDialog.this, fit);
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        // Alpha spinner
        Spinner alphaSpinner = contentView.findViewById(R.id.spinImageAlpha);
        if (alphaSpinner != null) {
            // Preselects the item whose text matches the current alpha value.
            FileUtils.selectSpinnerItem(alphaSpinner, String.valueOf(alpha));
            alphaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // Takes the digits from the item text and parses them. If parsing fails,
                        // alpha keeps its old value and the listener is not called.
                        String val = FileUtils.extractNumber((String) alphaSpinner.getItemAtPosition(i));
                        FileSelectDialog.this.alpha = Integer.parseInt(val);
                        if (selectListener != null) selectListener.onAlphaChanged(FileSelectDialog.this, FileSelectDialog.this.alpha);
                    } catch (Exception ignored) {
                    }
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        // B&W checkbox
        CheckBox bwCheck = contentView.findViewById(R.id.chkImageBW);
        if (bwCheck != null) {
            // The initial checked state comes from AppSettings, not from the blackWhite field.
            bwCheck.setChecked(AppSettings.isImageBlackWhite());
            bwCheck.setOnCheckedChangeListener(this::onBlackWhiteChanged);
        }

        // File list
        RecyclerView list = contentView.findViewById(R.id.lvFile_File);
        ItemCallbacks.ClickCallbacks fileCallbacks = new ItemCallbacks.ClickCallbacks() {
            @Override
            public void onBindItem(RecyclerView.ViewHolder holder, int position, ListEntry item) {
                // Wires the expand arrow and fills the row through ListHelper. Any failure, such
                // as a holder of another type or non-FileData item data, leaves the row unbound
                // instead of throwing.
                if (holder == null) return;
                try {
                    FileListAdapter.FileViewHolder h = (FileListAdapter.FileViewHolder) holder;
                    // Only non-leaf rows react. addRootItem toggles the node through the
                    // controller, and the arrow is then set to 180 degrees when expanded or 0 when
                    // collapsed.
                    h.getTreeIcon().setOnClickListener(v -> {
                        if (!item.isLeaf()) {
                            fileAdapter.addRootItem(item);
                            ImageView iv = ((FileListAdapter.FileViewHolder) holder).getTreeIcon();
                            float angle = item.isExpanded() ? 180 : 0;
                            iv.setRotation(angle);
                            iv.animate().rotation(angle).start();
                        }
                    });

                    FileData fd = (FileData) item.getData();
                    CatalogEntry entry = CatalogEntry.parse(fd.path);
                    boolean isChecked = item.isChecked();
                    LinearLayout layout = h.getFileLine();
                    ListHelper.bindItemRow(activity, true, fileAdapter, layout, position, isChecked, entry, "");
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onExpandChanged(boolean expanded, RecyclerView.ViewHolder holder) {
                ((FileListAdapter.FileViewHolder) holder).getTreeIcon().setRotation(expanded ? 180 : 0);
            }

            // A row tap clears AppSettings.clickedPath and hands the raw entry string to
            // openEntry. An unparsable entry or any exception reports the click as not handled.
            @Override
            public boolean onItemClick(View v, ListEntry item, RecyclerView.ViewHolder holder) {
                try {
                    FileListAdapter.FileViewHolder h = (FileListAdapter.FileViewHolder) holder;
                    FileData fd = (FileData) item.getData();
                    String entryStr = fd.path;
                    CatalogEntry entry = CatalogEntry.parse(entryStr);
                    if (entry == null) return false;
                    AppSettings.clickedPath = "";
                    return openEntry(activity, fileAdapter, entryStr);
                } catch (Exception e) {
                    return false;
                }
            }

            // Long press is never handled here.
            @Override
            public boolean onItemLongClick(View v, ListEntry item, RecyclerView.ViewHolder holder) {
                return false;
            }
        };

        // The controller uses a single FileListAdapter with the small row layout, and
        // fileCallbacks binds and handles every row.
        fileAdapter = new TreeSelectionController(null, list, R.layout.lv_list_base_small,
                Collections.singletonList(new FileListAdapter(R.layout.lv_list_base_small)), fileCallbacks);
        // Together with setCheckable(false), which is called before each listing, this turns off
        // row selection; taps navigate or choose instead.
        fileAdapter.setSelectionLimit(0);
        fileAdapter.setPendingPath(themeName);

        initMainDevices(activity);

        AlertDialog.Builder builder = getBuilder();
        // Cancelling with back or an outside touch reports onCancelled, the same as the Cancel
        // button.
        builder.setOnCancelListener(dialogInterface -> onDismissed(dialogInterface));
        // OK/Cancel buttons
        LinearLayout buttonLayout = contentView.findViewById(R.id.layoutButtonMenu);
        // In folder mode the title and OK/Cancel bar are shown. In the other modes both are hidden
        // and choosing a file ends the interaction.
        if (showButtons) {
            FileUtils.showView(contentView.findViewById(R.id.txtTitle));
            FileUtils.showView(buttonLayout);
            if (buttonLayout != null) {
                Button okButton = contentView.findViewById(R.id.btnOk);
                if (okButton != null) okButton.setOnClickListener(this::onOkClick);
                Button cancelButton = contentView.findViewById(R.id.btnCancel);
                if (cancelButton != null) cancelButton.setOnClickListener(this::onCancelClick);
            }
        } else {
            FileUtils.hideView(buttonLayout);
            FileUtils.hideView(contentView.findViewById(R.id.txtTitle));
        }

        // The dialog is created here, but sizing is done in onShow, once the window and its
        // visible frame exist.
        dialog = builder.create();
        dialog.setView(contentView);
        // onShow sizes the window when it appears; onDismiss restores the theme saved in the
        // constructor.
        this.listener = new DialogListener() {
            @Override
            public void onShow(BaseDialog dialog) {
                try {
                    AlertDialog d = getDialog();
                    if (d == null) return;
                    Window window = d.getWindow();
                    if (window == null) return;
                    // With buttons, the dialog stays centred and the main layout takes the full
                    // visible height.
                    if (showButtons) {
                        LinearLayout mainLayout = contentView.findViewById(R.id.layerDialog_FileSelect);
                        if (mainLayout != null) {
                            mainLayout.setGravity(Gravity.CENTER);
                            Rect rect2 = new Rect();
                            window.getDecorView().getWindowVisibleDisplayFrame(rect2);
                            ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
                            params.height = rect2.height();
                        }
                    } else {
                        // Without buttons the dialog is a bottom sheet anchored at the bottom end.
                        // setLayout(-1, h) uses -1 (MATCH_PARENT) so the width fills the screen.
                        window.setGravity(Gravity.BOTTOM | Gravity.END);
                        Rect rect2 = new Rect();
                        window.getDecorView().getWindowVisibleDisplayFrame(rect2);
                        contentView.setMinimumWidth(rect2.width());
                        contentView.setMinimumHeight(rect2.height());
                        float width = rect2.width();
                        float height = rect2.height();
                        LinearLayout mainLayout = contentView.findViewById(R.id.layerDialog_FileSelect);
                        if (mainLayout != null) {
                            // Landscape, where width is more than 1.2 times height, gets 4/5 of
                            // the height: for a 2400x1080 frame, h = 864. Any other frame gets
                            // 5/7: for a 1080x2400 frame, h = 1714.
                            if (width > height * 1.2f) {
                                int h = (int) ((height * 4 / 5));
                                window.setLayout(-1, h);
                                mainLayout.getLayoutParams().height = h;
                            } else if (height > width * 1.2f) {
                                int h = (int) ((height * 5 / 7));
                                window.setLayout(-1, h);
                                mainLayout.getLayoutParams().height = h;
                            } else {
                                int h = (int) ((height * 5 / 7));
                                window.setLayout(-1, h);
                                mainLayout.getLayoutParams().height = h;
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            // Runs for every dismissal, including OK, Cancel and back, so the theme is always
            // restored.
            @Override
            public void onDismiss(BaseDialog dialog) {
                ThemeHelper.setTheme(activity, savedColor);
            }
        };
        // The first listing may come from the listing cache; later navigation lists afresh.
        openPath(activity, currentPath);
    }

    /**
     * Sets up the storage shortcuts, themes their backgrounds and icons, and shortens the SD label
     * to 12 width units. The server device list is built only for folder, all and config pickers.
     */
    private void initMainDevices(BaseActivity activity) {
        try {
            initDeviceLayers(activity);
            ThemeHelper.setBackgroundsByIds(contentView.getContext(), "btn_rect_trans_device", true, R.id.layerMainDevice_SD, R.id.layerMainDevice_ExtSD, R.id.layerMainDevice_USB, R.id.btnMainDevice_Add);
            ThemeHelper.setImageByViewId(contentView.getContext(), R.id.imgMainDevice_SD, "ic_device_sd");
            ThemeHelper.setImageByViewId(contentView.getContext(), R.id.imgMainDevice_USB, "ic_device_usb");

            TextView txt = contentView.findViewById(R.id.txtMainDevice_SD);
            if (txt != null)
                txt.setText(FileUtils.truncateByWidth(txt.getText().toString(), 12));

            if (fileType == FileFilter.ffFolder || fileType == FileFilter.ffAll || fileType == FileFilter.ffConfig) {
                initDeviceList(activity);
                refreshDevices();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the device RecyclerView and routes taps to onDeviceSelected. Any failure leaves
     * deviceAdapter null, so refreshDevices skips it.
     */
    private void initDeviceList(BaseActivity activity) {
        try {
            RecyclerView deviceList = contentView.findViewById(R.id.lvDevice);
            FileUtils.showView(deviceList);
            DeviceListAdapter2 adapter = new DeviceListAdapter2();
            deviceAdapter = new DeviceListAdapter(contentView.getContext(), deviceList, adapter);
            deviceAdapter.setItemClickListener((v, i, path) -> onDeviceSelected(activity, v, i, path));
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the external SD and USB shortcuts only when their paths resolve and differ from the
     * internal SD. Each shortcut opens its storage root.
     */
    private void initDeviceLayers(BaseActivity activity) {
        try {
            // Storage paths are refreshed first, so the #SD, #EXT_SD and #USB tokens below resolve
            // against the volumes mounted now.
            FileUtils.refreshStoragePaths(activity, true);
            String sdPath = FileUtils.resolveStoragePath(contentView.getContext(), "#SD");
            String extSdPath = FileUtils.resolveStoragePath(contentView.getContext(), "#EXT_SD");
            String usbPath = FileUtils.resolveStoragePath(contentView.getContext(), "#USB");

            // A path that matches the internal SD path, ignoring case, is cleared so the same
            // volume is not offered twice.
            if (!extSdPath.isEmpty() && extSdPath.equalsIgnoreCase(sdPath)) extSdPath = "";
            if (!usbPath.isEmpty() && usbPath.equalsIgnoreCase(sdPath)) usbPath = "";

            // Resolved paths are written to AppSettings only when the setting is empty, so a value
            // that is already stored is kept.
            if (!extSdPath.isEmpty() && AppSettings.extSdPath.isEmpty()) AppSettings.extSdPath = extSdPath;
            if (!usbPath.isEmpty() && AppSettings.usbPath.isEmpty()) AppSettings.usbPath = usbPath;

            LinearLayout sd = contentView.findViewById(R.id.layerMainDevice_SD);
            if (sd != null) sd.setOnClickListener(v -> onSdLayerClick(activity, v));

            LinearLayout extSdLayer = contentView.findViewById(R.id.layerMainDevice_ExtSD);
            if (!extSdPath.isEmpty()) {
                FileUtils.showView(extSdLayer);
                if (extSdLayer != null) {
                    extSdLayer.setOnClickListener(v -> onExtSdLayerClick(activity, v));
                }
            } else {
                FileUtils.hideView(extSdLayer);
            }

            LinearLayout usbLayer = contentView.findViewById(R.id.layerMainDevice_USB);
            if (!usbPath.isEmpty()) {
                FileUtils.showView(usbLayer);
                if (usbLayer != null) {
                    usbLayer.setOnClickListener(v -> onUsbLayerClick(activity, v));
                }
            } else {
                FileUtils.hideView(usbLayer);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true for the two listing messages refreshFileList recognises, and false for anything
     * else.
     */
    private boolean handleMessage(Message msg) {
        return refreshFileList(msg.what);
    }

    private void onReloadClick(BaseActivity activity, View v) {
        navigateToLast(activity);
    }

    private void onBlackWhiteChanged(CompoundButton button, boolean checked) {
        try {
            blackWhite = checked;
            if (selectListener != null) selectListener.onBlackWhiteToggled(this, checked);
        } catch (Exception ignored) {
        }
    }

    private void onDismissed(DialogInterface dialogInterface) {
        try {
            if (selectListener != null) selectListener.onCancelled(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reports resultPath, the last folder navigated to or tapped, then dismisses. That dismissal
     * runs onDismiss and restores the theme.
     */
    private void onOkClick(View v) {
        try {
            if (selectListener != null) selectListener.onConfirmed(this, resultPath);
            getDialog().dismiss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reports the cancel before dismissing.
     */
    private void onCancelClick(View v) {
        try {
            if (selectListener != null) selectListener.onCancelled(this);
            getDialog().dismiss();
        } catch (Exception ignored) {
        }
    }

    private void onPrevClick(BaseActivity activity, View v) {
        goToParent(activity);
    }

    private void onSdClick(BaseActivity activity, View v) {
        openPath(activity, FileUtils.resolveStoragePath(activity, "#SD"));
    }

    private void onExtSdClick(BaseActivity activity, View v) {
        openPath(activity, FileUtils.resolveStoragePath(activity, "#EXT_SD"));
    }

    /**
     * Background choices leave the dialog open; the listener decides whether anything else
     * happens.
     */
    private void onBackImage01Click(View v) {
        if (selectListener != null)
            selectListener.onBackgroundChanged(this, R.drawable.back_paper01, false);
    }

    private void onBackImage02Click(View v) {
        if (selectListener != null)
            selectListener.onBackgroundChanged(this, R.drawable.back_paper02, true);
    }

    private void onBackImage03Click(View v) {
        if (selectListener != null)
            selectListener.onBackgroundChanged(this, R.drawable.back_paper03, true);
    }

    private void onBackImage04Click(View v) {
        if (selectListener != null)
            selectListener.onBackgroundChanged(this, R.drawable.back_paper04, true);
    }

    /**
     * Reports that no background should be used; the dialog stays open.
     */
    private void onNoUseClick(View v) {
        if (selectListener != null) selectListener.onNoUse(this);
    }

    /**
     * Opens a stored server entry. APP entries launch an app and return true. Any other entry
     * switches the storage manager to that server and navigates to a path built from it; those
     * paths and all failures return false.
     */
    private boolean onDeviceSelected(BaseActivity activity, View v, int i, String device) {
        try {
            ServerInfo server = ServerInfo.parse(device);
            if (server == null) return false;
            StorageHelper.init(contentView.getContext());
            // APP entries are launched through their URL and are never listed.
            if (server.getProtocol() == ServerInfo.Protocol.APP) {
                FileUtils.launchApp(contentView.getContext(), server.getUrl());
                return true;
            }
            StorageHelper.getManager().switchToEntry(activity, server);
            String path = FileUtils.joinPath(server.getName(), server.getPath());
            // For SMB and SMB2 only the server name is used, without the configured sub-path.
            if (server.getProtocol() == ServerInfo.Protocol.SMB || server.getProtocol() == ServerInfo.Protocol.SMB2)
                path = server.getName();
            String serverPath = StorageHelper.getManager().getListPath();
            // If the manager's current list path already lies under this server, the listing
            // continues from there.
            if (!serverPath.isEmpty() && serverPath.startsWith(server.getName() + "/"))
                path = serverPath;
            navigateTo(activity, path, true);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Prefers the stored SD path and falls back to resolving #SD when that path is empty or a URI.
     * The external SD and USB handlers below use the same rule.
     */
    private void onSdLayerClick(BaseActivity activity, View v) {
        try {
            String path = AppSettings.sdPath;
            if (path.isEmpty() || StoragePaths.isUri(activity, path))
                path = FileUtils.resolveStoragePath(activity, "#SD");
            navigateTo(activity, path, true);
        } catch (Exception ignored) {
        }
    }

    private void onExtSdLayerClick(BaseActivity activity, View v) {
        try {
            String path = AppSettings.extSdPath;
            if (path.isEmpty() || StoragePaths.isUri(activity, path))
                path = FileUtils.resolveStoragePath(activity, "#EXT_SD");
            navigateTo(activity, path, true);
        } catch (Exception ignored) {
        }
    }

    private void onUsbLayerClick(BaseActivity activity, View v) {
        try {
            String path = AppSettings.usbPath;
            if (path.isEmpty() || StoragePaths.isUri(activity, path))
                path = FileUtils.resolveStoragePath(activity, "#USB");
            navigateTo(activity, path, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Decides between choosing a file and entering a folder. The return value tells the list
     * whether the tap was handled.
     */
    private boolean openEntry(BaseActivity activity, TreeSelectionController fileAdapter, String s) {
        try {
            CatalogEntry entry = CatalogEntry.parse(s);
            if (entry == null) return false;
            // The name is checked on the local file system. A non-directory counts as a file only
            // if the entry is active; an inactive entry is opened as a folder through its
            // formatted values.
            boolean isDir = new File(entry.getName()).isDirectory();
            boolean isFile = !isDir;
            if (isFile) isFile = entry.isActive();
            String path = entry.getFormattedValues();
            if (isFile) {
                // Folder mode ignores file taps and reports them as not handled.
                if (showButtons) return false;
                selectedFile = s;
                if (selectListener != null) return selectListener.onFileChosen(this, s);
            } else {
                // Entering a folder also makes it the result that OK will report.
                resultPath = path;
                navigateTo(activity, path, true);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Resolves lastPath first, so storage tokens in it become real paths before the parent is
     * taken.
     */
    private void goToParent(BaseActivity activity) {
        navigateTo(activity, FileUtils.getParentPath(FileUtils.resolveStoragePath(activity, lastPath)), true);
    }

    private void navigateToLast(BaseActivity activity) {
        navigateTo(activity, lastPath, true);
    }

    /**
     * Rebuilds the device list from the saved server list each time, adding each entry's string
     * form with the flag set to false.
     */
    private void refreshDevices() {
        if (deviceAdapter != null) {
            deviceAdapter.clear();
            for (int i = 0; i < AppSettings.getServerList().size(); i++)
                deviceAdapter.addDevice(AppSettings.getServerList().get(i).toString(), false);
            deviceAdapter.refresh();
        }
    }

    /**
     * Shows the display form of path without a trailing slash, and only touches the label when the
     * text changes. Errors leave the old label.
     */
    private void updatePathLabel(String path) {
        try {
            String display = StoragePaths.toDisplayPath(dialog.getContext(), path);
            display = FileUtils.stripTrailingSlash(display);
            TextView label = contentView.findViewById(R.id.txtFilePath);
            FileUtils.setTextIfChanged(label, display);
        } catch (Exception ignored) {
        }
    }

    /**
     * Lists the folder without the saveInHistory flag. configure uses this for the first listing;
     * every user navigation calls navigateTo with true.
     */
    public void openPath(BaseActivity activity, String path) {
        navigateTo(activity, path, false);
    }

    // Messages posted by the storage manager's list loader: 5010 delivers a listing, 5019 is only acknowledged
    private boolean refreshFileList(int what) {
        // Reads the folder and entry strings that the manager stored under its file_list keys, and
        // loads them into the tree.
        if (what == 5010) {
            try {
                String path = StorageHelper.getManager().getString("file_list_path");
                List<String> files = StorageHelper.getManager().getStringList("file_list");
                if (files != null) {
                    // In folder mode, entries that fail to parse or are active are removed, going
                    // from the end so removals do not shift unvisited indexes. This is the same
                    // active flag openEntry uses for files.
                    if (showButtons) {
                        for (int i = files.size() - 1; i >= 0; i--) {
                            CatalogEntry e = CatalogEntry.parse(files.get(i));
                            if (e == null || e.isActive())
                                files.remove(i);
                        }
                    }

                    fileAdapter.setCheckable(false);
                    fileAdapter.setSelectChildren(false);
                    SortMode sort = SortMode.SORT_NAME;
                    // Paths recognised as URIs use SortMode.SORT; all others sort by name.
                    if (StoragePaths.isUri(dialog.getContext(), path)) sort = SortMode.SORT;
                    ListHelper.sortEntries(dialog.getContext(), fileAdapter, files, sort);
                    updatePathLabel(path);
                    lastPath = path;
                    // Scroll target search, stopping at the first hit: the selected entry's name
                    // without a trailing slash, then its parent folder with one, then lastPath
                    // with one, then that folder's parent.
                    String lookupPath = selectedFile;
                    int pendingIndex = -1;
                    CatalogEntry pendingEntry = CatalogEntry.parse(lookupPath);
                    if (pendingEntry != null) {
                        lookupPath = FileUtils.stripTrailingSlash(pendingEntry.getName());
                        pendingIndex = fileAdapter.findPosition(lookupPath);
                        if (pendingIndex < 0) {
                            lookupPath = FileUtils.addTrailingSlash(FileUtils.getParentDir(pendingEntry.getName()));
                            pendingIndex = fileAdapter.findPosition(lookupPath);
                        }
                    }
                    if (pendingIndex < 0) {
                        lookupPath = FileUtils.addTrailingSlash(lastPath);
                        pendingIndex = fileAdapter.findPosition(lookupPath);
                    }
                    if (pendingIndex < 0) {
                        lookupPath = FileUtils.addTrailingSlash(FileUtils.getParentPath(lookupPath));
                        pendingIndex = fileAdapter.findPosition(lookupPath);
                    }
                    // The index is still -1 if nothing matched; it goes to jumpTo as it is.
                    fileAdapter.jumpTo(pendingIndex);
                }
                // A listing message counts as handled even when the file list is null. If an
                // exception occurs, the method falls through and returns false.
                return true;
            } catch (Exception ignored) {
            }
        }
        if (what == 5019) return true;
        return false;
    }


    /**
     * Resolves path, or a fallback when it is empty, selects the matching file system, records
     * resultPath and starts an asynchronous listing. Every step is wrapped, so a failure leaves
     * the current listing shown.
     */
    public void navigateTo(BaseActivity activity, String path, boolean saveInHistory) {
        try {
            fileAdapter.setCheckable(false);
            fileAdapter.setSelectChildren(false);
            // An empty request re-lists the last folder. When there is none yet, the fallback
            // chain below applies.
            if (path.isEmpty()) path = lastPath;
            // Tries the start folder, the selected entry's parent, the default, SD, saved and
            // fallback paths in turn, rejecting "/" and URIs each time, and ends with #SD.
            if (path.isEmpty()) {
                String candidate = currentPath;
                if (candidate.equals("/") || StoragePaths.isUri(activity, candidate))
                    candidate = "";
                if (candidate.isEmpty()) {
                    candidate = FileUtils.getParentDir(selectedFile);
                    if (candidate.equals("/") || StoragePaths.isUri(activity, candidate))
                        candidate = "";
                }
                if (candidate.isEmpty()) {
                    candidate = FileUtils.getParentDir(selectedFile);
                    if (candidate.equals("/") || StoragePaths.isUri(activity, candidate))
                        candidate = "";
                }
                if (candidate.isEmpty()) {
                    candidate = AppSettings.defaultPath;
                    if (candidate.equals("/") || StoragePaths.isUri(activity, candidate))
                        candidate = "";
                }
                if (candidate.isEmpty()) {
                    candidate = AppSettings.sdPath;
                    if (candidate.equals("/") || StoragePaths.isUri(activity, candidate))
                        candidate = "";
                }
                if (candidate.isEmpty()) {
                    candidate = AppSettings.getSavedPath(activity);
                    if (candidate.equals("/") || StoragePaths.isUri(activity, candidate))
                        candidate = "";
                }
                if (candidate.isEmpty()) {
                    candidate = AppSettings.getFallbackPath();
                    if (candidate.equals("/") || StoragePaths.isUri(activity, candidate))
                        candidate = "";
                }
                if (candidate.isEmpty()) candidate = FileUtils.resolveStoragePath(activity, "#SD");
                path = candidate;
            }
            // Storage tokens and relative forms are turned into a concrete path. If that yields
            // nothing, #SD is used.
            path = StoragePaths.resolvePath(activity, path);
            path = StoragePaths.normalizeRelative(activity, path);
            if (path.isEmpty()) path = FileUtils.resolveStoragePath(activity, "#SD");
            // A path that is still "/" is never listed, so the current view stays.
            if (!path.isEmpty() && !path.equals("/")) {
                path = FileUtils.addTrailingSlash(path);
                StorageHelper.getManager().selectFs(activity, path);
                resultPath = path;
                // The listing comes back asynchronously through messageHandler and is applied in
                // refreshFileList. With saveInHistory the folder is listed afresh, not from cache.
                StorageHelper.getManager().listPath(activity, messageHandler, path, extFilter, saveInHistory);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Chooses the picker mode in the constructor: folder selection, any file, fonts, images or
     * config files.
     */
    public enum FileFilter {ffFolder, ffAll, ffFont, ffImage, ffConfig}

    /**
     * Callbacks for the dialog's user actions. Only the onFileChosen result is used here: it
     * becomes the row's click-handled value.
     */
    public interface FileSelectListener {
        /**
         * Called for a tapped file in every mode except folder mode; the dialog does not dismiss
         * itself.
         */
        boolean onFileChosen(FileSelectDialog dlg, String path);

        boolean onScaleModeChanged(FileSelectDialog dlg, BackgroundFit scale);

        boolean onAlphaChanged(FileSelectDialog dlg, int alpha);

        boolean onBlackWhiteToggled(FileSelectDialog dlg, boolean blackWhite);

        /**
         * Receives a drawable resource id and whether it is one of the grid backgrounds.
         */
        boolean onBackgroundChanged(FileSelectDialog dlg, int imageResourceId, boolean isGrid);

        boolean onNoUse(FileSelectDialog dlg);

        /**
         * Called from both the Cancel button and a dialog cancel.
         */
        void onCancelled(FileSelectDialog dlg);

        /**
         * Called only from the OK button, which exists only in folder mode.
         */
        boolean onConfirmed(FileSelectDialog dlg, String result);
    }
}
