/*
 * Turns a RecyclerView and an ImageListAdapter into a vertically scrolling image gallery. The
 * constructor hands the RecyclerView to the adapter, then installs a LinearLayoutManager through
 * setOrientation. Most accessors delegate to the adapter and fall back to "", 0 or null when it is
 * missing. scrollPage moves by 90% of the view height, either at once or through SmoothScroller, a
 * Runnable that reposts itself each animation frame with a shrinking step. scrollTo records the
 * target on the adapter before asking the layout manager to jump.
 */
package app.browse;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.ezview.TEzViewImage;

import java.util.List;

import app.settings.AppSettings;
import app.util.FileUtils;

public class GalleryController {

    /**
     * 1 is LinearLayoutManager.VERTICAL.
     */
    private int orientation = 1;
    protected LinearLayoutManager layoutManager;
    protected final ImageListAdapter adapter;
    protected final RecyclerView recyclerView;

    /**
     * position counts the pixels scrolled so far from start, and each run scrolls only the
     * difference from the previous frame.
     */
    private class SmoothScroller implements Runnable {

        private int start = 0;
        private int target = 0;
        private int position = 0;
        private boolean finished = false;
        private int step = 100;

        public SmoothScroller(int start, int target, boolean wide) {
            this.start = start;
            this.target = target;
            position = start;
            // The first step is 1/16 of the distance, or 1/10 on wide screens, with a floor of 1,
            // and is negated for upward scrolls. For example, 0 to 900 gives 56, or 90 when wide.
            step = Math.abs(start - target) / 16;
            if (wide) {
                step = Math.abs(this.start - this.target) / 10;
            }
            if (step <= 0) {
                step = 1;
            }
            // No view, zero distance or a negative start marks the scroller finished, so run does
            // nothing.
            if (getRecyclerView() == null || this.start == this.target || this.start < 0) {
                finished = true;
            }
            if (this.start > this.target) {
                step = -step;
            }
        }

        @Override
        public void run() {
            if (finished || step == 0) {
                return;
            }
            try {
                if (getRecyclerView() == null) {
                    finished = true;
                } else if (position == target) {
                    finished = true;
                } else {
                    int previous = position;
                    position += step;
                    // An overshoot is clamped so the last frame lands exactly on the target.
                    if (step > 0 && position > target) {
                        position = target;
                        finished = true;
                    } else if (step < 0 && position < target) {
                        position = target;
                        finished = true;
                    }
                    getRecyclerView().scrollBy(0, position - previous);
                    // Each frame scrolls 95% of the previous step
                    step = (step * 95) / 100;
                    // The runnable reposts even after clamping; the next run sees finished and
                    // stops the chain.
                    postOnAnim(this);
                }
            } catch (Exception unused) {
            }
        }
    }

    public GalleryController(Context context, RecyclerView recyclerView, ImageListAdapter imageListAdapter) {
        // layoutManager may stay null here; setOrientation later creates one if the view has none.
        if (recyclerView != null) {
            layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        }
        adapter = imageListAdapter;
        // The adapter needs this reference to find its layout manager for visible-position
        // queries.
        adapter.recyclerView = recyclerView;
        this.recyclerView = recyclerView;
        recyclerView.setHasFixedSize(false);
        recyclerView.setItemViewCacheSize(5);
        recyclerView.setClipToPadding(false);
        recyclerView.setAdapter(imageListAdapter);
        // This installs or reuses a LinearLayoutManager and applies the vertical orientation.
        setOrientation(orientation);
    }

    @TargetApi(16)
    private void postOnAnim(Runnable runnable) {
        try {
            View view = getRecyclerView();
            if (view == null) {
                return;
            }
            // postOnAnimation runs the runnable on the next frame and needs API 16, hence the
            // TargetApi annotation.
            view.postOnAnimation(runnable);
        } catch (Exception unused) {
        }
    }

    public void clearItems() {
        ImageListAdapter imageListAdapter = adapter;
        if (imageListAdapter == null) {
            return;
        }
        imageListAdapter.clear();
    }

    public String getCurrentPath() {
        ImageListAdapter imageListAdapter = adapter;
        if (imageListAdapter == null) {
            return "";
        }
        return imageListAdapter.getCurrentPath();
    }

    public String getFirstPath() {
        ImageListAdapter imageListAdapter = adapter;
        if (imageListAdapter == null) {
            return "";
        }
        return imageListAdapter.getFirstPath();
    }

    public String getLastPath() {
        ImageListAdapter imageListAdapter = adapter;
        if (imageListAdapter == null) {
            return "";
        }
        return imageListAdapter.getLastPath();
    }

    public int getCurrentPosition() {
        ImageListAdapter imageListAdapter = adapter;
        if (imageListAdapter == null) {
            return 0;
        }
        return imageListAdapter.getCurrentPosition();
    }

    public int getItemCount() {
        ImageListAdapter imageListAdapter = adapter;
        if (imageListAdapter == null) {
            return 0;
        }
        return imageListAdapter.getCount();
    }

    public int getFirstVisibleIndex() {
        try {
            ImageListAdapter imageListAdapter = adapter;
            if (imageListAdapter == null) {
                return 0;
            }
            return imageListAdapter.getFirstVisiblePosition();
        } catch (Exception unused) {
            return 0;
        }
    }

    public int getLastVisibleIndex() {
        try {
            ImageListAdapter imageListAdapter = adapter;
            if (imageListAdapter == null) {
                return 0;
            }
            return imageListAdapter.getLastVisiblePosition();
        } catch (Exception unused) {
            return 0;
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public TEzViewImage getViewImage() {
        ImageListAdapter imageListAdapter = adapter;
        if (imageListAdapter == null) {
            return null;
        }
        return imageListAdapter.getCurrentImage();
    }

    public boolean scrollPage(boolean down) {
        RecyclerView view = getRecyclerView();
        if (view == null) {
            return false;
        }
        // One page is 90% of the view height, so 1000px scrolls by 900, or by -900 when going up.
        int height = (view.getHeight() * 9) / 10;
        int direction = 1;
        if (!down) {
            height = -height;
            direction = -1;
        }
        boolean wideScreen = false;
        try {
            Point screenSize = FileUtils.getRealDisplaySize(view.getContext());
            // A screen counts as wide when its width exceeds 1.5 times its height; for example
            // 2400x1080 gives 2400 > 1620, which means larger scroll steps.
            if (screenSize.x > (screenSize.y * 3) / 2) {
                wideScreen = true;
            }
        } catch (Exception unused) {
            wideScreen = false;
        }
        try {
            // Returns false when nothing is left to scroll in that direction.
            if (!view.canScrollVertically(direction)) {
                return false;
            }
            if (AppSettings.isInstantScroll()) {
                view.scrollBy(0, height);
                return true;
            }
            // The scroller counts relative pixels from 0 to the page height rather than absolute
            // offsets.
            postOnAnim(new SmoothScroller(0, height, wideScreen));
            return true;
        } catch (Exception unused) {
            // Any failure falls back to an instant scroll, and the method still reports success.
            view.scrollBy(0, height);
            return true;
        }
    }

    public void refresh() {
        if (getRecyclerView() == null) {
            return;
        }
        getRecyclerView().invalidate();
    }

    public void notifyDataChanged() {
        RecyclerView.Adapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
    }

    public void setPaths(List<String> list, boolean notify) {
        ImageListAdapter imageListAdapter = adapter;
        if (imageListAdapter == null) {
            return;
        }
        try {
            imageListAdapter.setPaths(list, notify);
        } catch (Exception unused) {
        }
    }

    public void setScrollEnabled(boolean enabled) {
        if (getRecyclerView() == null) {
            return;
        }
        try {
            getRecyclerView().setEnabled(enabled);
        } catch (Exception unused) {
        }
    }

    public void setOrientation(int i) {
        RecyclerView view = recyclerView;
        if (view == null) {
            return;
        }
        int firstPosition = 0;
        if (view.getLayoutManager() != null) {
            // The first fully visible item is captured so the view returns to it after the layout
            // manager is reapplied.
            firstPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        // The existing manager is reused and cast to LinearLayoutManager.
        layoutManager = (LinearLayoutManager) view.getLayoutManager();
        if (layoutManager == null) {
            layoutManager = new LinearLayoutManager(view.getContext());
        }
        orientation = i;
        layoutManager.setOrientation(i);
        view.setLayoutManager(layoutManager);
        view.scrollToPosition(firstPosition);
    }

    public void scrollTo(int position, boolean animate) {
        try {
            if (adapter == null) {
                return;
            }
            // Out-of-range positions are ignored, including any position in an empty list.
            if (position >= 0 && position < getItemCount()) {
                // The target position and the pending flag are stored on the adapter before the
                // scroll is requested.
                adapter.targetPosition = position;
                adapter.pendingScroll = true;
                try {
                    ImageListAdapter adapter = this.adapter;
                    LinearLayoutManager layoutManager = adapter.getLayoutManager2();
                    layoutManager.scrollToPosition(position);
                } catch (Exception ex) {
                    // Reached when the adapter has no layout manager, since getLayoutManager2 then
                    // returns null.
                    getRecyclerView().scrollToPosition(position);
                }
            }
        } catch (Exception unused) {
        }
    }

    public void updateVisible() {
        updateItems(false);
    }

    /**
     * With all set to true every item is rebound; otherwise only the visible range is.
     */
    public void updateItems(boolean all) {
        RecyclerView.Adapter adapter2 = adapter;
        if (adapter2 == null) {
            return;
        }
        try {
            if (all) {
                adapter2.notifyItemRangeChanged(0, getItemCount());
                return;
            }
            int firstVisibleIndex = getFirstVisibleIndex();
            int lastVisibleIndex = getLastVisibleIndex();
            // Visible indexes are -1 when nothing is laid out, and the clamps then widen the range
            // to the whole list. In an empty list first is 0 and last is -1, so count is 0 and the
            // full refresh below is used.
            if (firstVisibleIndex < 0) {
                firstVisibleIndex = 0;
            }
            if (lastVisibleIndex < 0) {
                lastVisibleIndex = getItemCount() - 1;
            }
            int count = (lastVisibleIndex - firstVisibleIndex) + 1;
            if (count > 0) {
                adapter2.notifyItemRangeChanged(firstVisibleIndex, count);
            } else {
                adapter2.notifyDataSetChanged();
            }
        } catch (Exception unused) {
        }
    }
}
