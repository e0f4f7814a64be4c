/*
 * Shows one TEzViewImage per file path, configuring each one from AppSettings before it opens its
 * file. Paths sit in a private list that setPaths replaces, and getPath returns "" for
 * out-of-range indexes. Visible-position queries need the public recyclerView field, which
 * GalleryController sets; without it they return 0. currentImage is the image most recently bound,
 * and applyBackColor paints the host's image layout whenever an image reports a color change.
 */
package app.browse;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.ezview.ReaderView;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.ezview.ViewMode;
import com.alvario.easyview.image.R;

import java.util.ArrayList;
import java.util.List;

import activity.BaseActivity;
import app.settings.AppSettings;
import app.util.FileUtils;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ImageViewHolder> {

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        private final TEzViewImage imageView;

        public ImageViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.EzViewImg);
            if (imageView != null) {
                imageView.customOpen = true;
            }
        }

        public TEzViewImage getImage() {
            return imageView;
        }
    }

    /**
     * Written by GalleryController.scrollTo.
     */
    public int targetPosition;
    public boolean pendingScroll;
    private final BaseActivity host;
    private final List<String> paths = new ArrayList<>();
    public RecyclerView recyclerView = null;
    /**
     * The last image passed through onBindViewHolder; this can be an item other than the one on
     * screen.
     */
    private TEzViewImage currentImage = null;

    public ImageListAdapter(BaseActivity baseActivity) {
        host = baseActivity;
    }

    /**
     * The string must be something Color.parseColor accepts; failures leave the background
     * unchanged.
     */
    private void applyBackColor(String str) {
        try {
            View findViewById = getHost().findViewById(R.id.layoutViewImage);
            if (findViewById != null) {
                findViewById.setBackgroundColor(Color.parseColor(str));
            }
        } catch (Exception unused) {
        }
    }

    public void clear() {
        // Does not notify the RecyclerView; the caller must do that.
        currentImage = null;
        paths.clear();
    }

    public BaseActivity getHost() {
        BaseActivity baseActivity = host;
        return baseActivity;
    }

    public String getCurrentPath() {
        return getPath(getCurrentPosition());
    }

    public String getFirstPath() {
        return getPath(0);
    }

    public String getLastPath() {
        try {
            // For an empty list this falls back to getCurrentPath, which also yields "".
            return getCount() > 0 ? getPath(getCount() - 1) : getCurrentPath();
        } catch (Exception unused) {
            return getCurrentPath();
        }
    }

    public LinearLayoutManager getLayoutManager2() {
        try {
            return getRecyclerView() == null ? null : (LinearLayoutManager) getRecyclerView().getLayoutManager();
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * The current item is normally the first visible one, but once the last item is visible the
     * last is used. With 10 items, a visible range of 7..9 gives 9 and a range of 3..4 gives 3.
     */
    public int getCurrentPosition() {
        int firstVisiblePosition = getFirstVisiblePosition();
        int lastVisiblePosition = getLastVisiblePosition();
        return lastVisiblePosition >= getCount() - 1 ? lastVisiblePosition : firstVisiblePosition;
    }

    public int getCount() {
        return paths.size();
    }

    public int getFirstVisiblePosition() {
        try {
            LinearLayoutManager layoutManager2 = getLayoutManager2();
            if (layoutManager2 == null) {
                return 0;
            }
            return layoutManager2.findFirstVisibleItemPosition();
        } catch (Exception ignored) {
            return 0;
        }
    }

    public int getLastVisiblePosition() {
        try {
            LinearLayoutManager layoutManager2 = getLayoutManager2();
            if (layoutManager2 == null) {
                return 0;
            }
            return layoutManager2.findLastVisibleItemPosition();
        } catch (Exception unused) {
            return 0;
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public TEzViewImage getCurrentImage() {
        return currentImage;
    }

    /**
     * The settings are applied between beginUpdate and endUpdate. The finally block runs
     * resetSplit and endUpdate even when a setter throws, so the image never stays in the middle
     * of an update.
     */
    public void setupImage(TEzViewImage tEzViewImage) {
        if (tEzViewImage == null) {
            return;
        }
        try {
            tEzViewImage.customOpen = true;
            tEzViewImage.setRootActivity(getHost());
            tEzViewImage.setOnColorChange(this::applyBackColor);
            tEzViewImage.setOnFileOpen(new ReaderView.FileOpenListener() {
                @Override
                public void onFileOpened(String str) {
                    // Opening a file updates the recent list and lastOpenedFile; closing a file
                    // updates only the recent list.
                    AppSettings.updateRecentFile(getHost(), str);
                    AppSettings.lastOpenedFile = str;
                }

                @Override
                public void onFileClosed(String str) {
                    AppSettings.updateRecentFile(getHost(), str);
                }
            });
            tEzViewImage.customOpen = true;
            tEzViewImage.beginUpdate();
            FileUtils.setPaddingCompat(tEzViewImage, 0, 0, 0, 0);
            // The back color is cleared before the mode from AppSettings is applied.
            tEzViewImage.setBackColor("");
            tEzViewImage.setBackColorMode(AppSettings.getBackColorMode());
            tEzViewImage.setViewRotateAngle(AppSettings.getViewRotateAngle());
            tEzViewImage.setMarginWidth(AppSettings.getImageMarginWidth());
            tEzViewImage.setVerticalMargins(AppSettings.getImageMarginTop(), AppSettings.getImageMarginBottom());
            tEzViewImage.setCutLeft(AppSettings.getCutLeft());
            tEzViewImage.setCutRight(AppSettings.getCutRight());
            tEzViewImage.setCutCenter(AppSettings.getCutCenter());
            tEzViewImage.setCutSpace(AppSettings.getCutSpace());
            tEzViewImage.setViewDirect(AppSettings.getViewDirect());
            tEzViewImage.setViewEffect_Invert(AppSettings.getViewEffectInvert());
            tEzViewImage.setViewEffect_Gray(AppSettings.getViewEffectGray());
            tEzViewImage.setViewEffect_Sepia(AppSettings.getViewEffectSepia());
            tEzViewImage.setViewEffect_Sharp(AppSettings.getViewEffectSharp());
            tEzViewImage.setViewEffect_Bold(AppSettings.getViewEffectBold());
            tEzViewImage.setViewEffect_BoldMore(AppSettings.getViewEffectBoldMore());
            tEzViewImage.setViewEffect_Dark(AppSettings.getViewEffectDark());
            tEzViewImage.setViewEffect_DarkMore(AppSettings.getViewEffectDarkMore());
            tEzViewImage.setViewEffect_Gamma(AppSettings.getViewEffectGamma());
            tEzViewImage.setSplitMode(ViewMode.NONE);
            tEzViewImage.displayMode = getItemCount();
        } catch (Exception ignored) {
        } finally {
            tEzViewImage.resetSplit();
            tEzViewImage.endUpdate();
        }
    }

    @Override
    public void onBindViewHolder(ImageViewHolder imageViewHolder, int position) {
        TEzViewImage image = imageViewHolder.getImage();
        try {
            // This is assigned before the null check, so a holder without an image view sets
            // currentImage to null.
            currentImage = image;
            if (image == null) {
                return;
            }
            setupImage(image);
            // Uses the holder's own adapter position rather than the position argument; a position
            // out of range leaves the image without a file.
            int adapterPosition = imageViewHolder.getAdapterPosition();
            if (adapterPosition >= 0 && adapterPosition < paths.size()) {
                image.openFileOverride(getPath(adapterPosition));
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ImageViewHolder(
                LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lv_view_image, viewGroup, false));
    }

    public String getPath(int i) {
        return (i < 0 || i >= getCount()) ? "" : paths.get(i);
    }

    public void setPaths(List<String> list, boolean notify) {
        try {
            paths.clear();
            // A null list throws in addAll, which is caught and leaves the list empty.
            paths.addAll(list);
            if (notify) {
                notifyDataSetChanged();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }
}
