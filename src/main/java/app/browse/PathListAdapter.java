/*
 * Lists path entries parsed by CatalogEntry, each shown as the last segment of its display path. A
 * divider is shown only when the list holds more than one entry. Clicks and long clicks go to two
 * optional ItemActionListener fields; the long-click one is a public field set directly. Colors
 * follow the active theme and color mode, as in the device list.
 */
package app.browse;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.image.R;

import app.settings.StoragePaths;
import app.settings.ThemeHelper;
import app.settings.AppSettings;
import app.util.CatalogEntry;
import app.util.FileUtils;
import app.util.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class PathListAdapter extends RecyclerView.Adapter<PathListAdapter.PathViewHolder> {

    public class PathViewHolder extends RecyclerView.ViewHolder {

        private final ImageView icon;
        private final LinearLayout layer;
        private final LinearLayout mainLayer;
        private final TextView pathText;
        private final TextView dividerText;

        public PathViewHolder(View view) {
            super(view);
            layer = view.findViewById(R.id.layerPath);
            mainLayer = view.findViewById(R.id.layerPathMain);
            pathText = view.findViewById(R.id.txtPath);
            dividerText = view.findViewById(R.id.txtPath_Divider);
            icon = view.findViewById(R.id.imgPath);
            mainLayer.setOnClickListener(view1 -> PathViewHolder.this.handleClick(view1));
            mainLayer.setOnLongClickListener(view1 -> PathViewHolder.this.handleLongClick(view1));
        }

        private void handleClick(View view) {
            if (clickListener != null) {
                int p = getBindingAdapterPosition();
                clickListener.onItemAction(view, p, getPath(p));
            }
        }

        private boolean handleLongClick(View view) {
            if (longClickListener != null) {
                int p = getBindingAdapterPosition();
                return longClickListener.onItemAction(view, p, getPath(p));
            }
            return false;
        }

        public ImageView getIcon() {
            return icon;
        }

        public LinearLayout getLayer() {
            return layer;
        }

        public LinearLayout getMainLayer() {
            return mainLayer;
        }

        public TextView getPathText() {
            return pathText;
        }

        public TextView getDividerText() {
            return dividerText;
        }
    }

    /**
     * Filled by PathListController.setPaths, which also notifies the adapter.
     */
    public final List<String> paths = new ArrayList<>();
    public ItemActionListener clickListener;
    public ItemActionListener longClickListener;

    public PathListAdapter() {
        paths.clear();
    }

    public String getPath(int i) {
        return (i < 0 || i >= paths.size()) ? "" : paths.get(i);
    }

    public void setClickListener(ItemActionListener itemActionListener) {
        clickListener = itemActionListener;
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    @Override
    public void onBindViewHolder(PathViewHolder pathViewHolder, int position) {
        LinearLayout layer = pathViewHolder.getLayer();
        if (layer == null
                || pathViewHolder.getMainLayer() == null
                || pathViewHolder.getPathText() == null
                || pathViewHolder.getDividerText() == null
                || pathViewHolder.getIcon() == null) {
            return;
        }
        // An unparseable entry leaves the holder as it was.
        CatalogEntry parse = CatalogEntry.parse(paths.get(position));
        if (parse == null) {
            return;
        }

        ThemeHelper.setViewsBackgroundAndText(
                layer.getContext(), "btn_rect_gray", false,
                pathViewHolder.getPathText());
        ThemeHelper.setViewsBackgroundAndText(
                layer.getContext(), "btn_rect_trans2", true,
                pathViewHolder.getDividerText());

        String name = parse.getName();
        // The name is converted to a display path and its trailing slash is stripped before
        // getFileName. An empty file name leaves the previous text on a recycled holder.
        String displayPath = StoragePaths.toDisplayPath(layer.getContext(), name);
        String trimmed = FileUtils.stripTrailingSlash(displayPath);
        String fileName = FileUtils.getFileName(trimmed);
        if (!fileName.isEmpty()) {
            String strip = FileUtils.stripTrailingSlash(fileName);
            pathViewHolder.getPathText().setText(strip);
        }
        // A single entry needs no divider.
        if (getItemCount() <= 1) {
            FileUtils.hideView(pathViewHolder.getDividerText());
        } else {
            FileUtils.showView(pathViewHolder.getDividerText());
        }

        ThemeColors tc = ThemeHelper.activeColors;
        // As in the device list, sColorBk is the text color and sColorFn is the background color.
        String sColorBk = tc.textColor;
        String sColorFn = tc.backColor;

        try {
            int colorMode = AppSettings.getColorMode();
            if (colorMode != 1) {
                if (colorMode == 2) {
                    sColorFn = FileUtils.getGrayscaleHex(sColorFn);
                    sColorBk = FileUtils.getGrayscaleHex(sColorBk);
                }
            } else {
                sColorBk = FileUtils.getContrastColor(sColorBk, false);
            }
        } catch (Exception ignored) {
        }

        try {
            int backgroundColor = Color.parseColor(sColorFn);
            int textColor = Color.parseColor(sColorBk);
            pathViewHolder.getLayer().setBackgroundColor(backgroundColor);
            pathViewHolder.getPathText().setTextColor(textColor);
        } catch (Exception ignored) {
        }
    }

    @Override
    public PathViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new PathViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lv_path, viewGroup, false));
    }
}
