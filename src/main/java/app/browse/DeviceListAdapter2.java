/*
 * Shows a list of device entry strings, each parsed by ServerInfo into a host name, a protocol
 * icon and theme colors. Clicks and long clicks on an item's main layout go to two optional
 * ItemActionListener fields, which receive the position and the entry string. Entries live in the
 * public devices list; addDevice, retainOnly and clear change it, and clear is just
 * retainOnly(-1). For APP entries the icon comes from a file cache and is rebuilt from the app
 * itself once the cached file is no longer fresh.
 */
package app.browse;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.image.R;

import imagetransform.IconCache;
import app.settings.AppSettings;
import app.settings.ThemeHelper;
import app.util.FileUtils;
import app.util.ServerInfo;
import app.util.ThemeColors;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter2 extends RecyclerView.Adapter<DeviceListAdapter2.DeviceViewHolder> {

    /**
     * Backing list for the adapter; it is public, so code that edits it directly must call
     * notifyDataSetChanged itself.
     */
    public final List<String> devices = new ArrayList<>();
    public ItemActionListener clickListener;
    public ItemActionListener longClickListener;

    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        private final ImageView icon;
        private final LinearLayout layer;
        private final LinearLayout mainLayer;
        private final TextView nameText;

        public DeviceViewHolder(View view) {
            super(view);
            layer = view.findViewById(R.id.layer_Device);
            mainLayer = view.findViewById(R.id.layerDeviceMain);
            nameText = view.findViewById(R.id.txtDevice_Name);
            icon = view.findViewById(R.id.imgDevice);
            // Listeners sit on mainLayer rather than on the whole item view, so only taps on that
            // inner layout count.
            mainLayer.setOnClickListener(view1 -> DeviceViewHolder.this.handleClick(view1));
            mainLayer.setOnLongClickListener(view1 -> DeviceViewHolder.this.handleLongClick(view1));
        }

        private void handleClick(View view) {
            if (clickListener != null) {
                // The binding position can be -1 once the item has been removed; getDevice then
                // yields "" instead of throwing.
                int p = getBindingAdapterPosition();
                clickListener.onItemAction(view, p, getDevice(p));
            }
        }

        private boolean handleLongClick(View view) {
            if (longClickListener != null) {
                int p = getBindingAdapterPosition();
                // The listener's result is handed back to Android, so returning true consumes the
                // long click; with no listener the long click is not consumed.
                return longClickListener.onItemAction(view, p, getDevice(p));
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

        public TextView getNameText() {
            return nameText;
        }
    }

    public DeviceListAdapter2() {
        devices.clear();
    }

    /**
     * Passing notify as false lets a caller add many entries and refresh the list once at the end.
     */
    public void addDevice(String str, boolean notify) {
        devices.add(str);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public void clear() {
        retainOnly(-1);
    }

    public String getDevice(int i) {
        // Any out-of-range index, including -1, gives "" rather than an exception.
        return (i < 0 || i >= devices.size()) ? "" : devices.get(i);
    }

    /**
     * Walks from the end so each removal cannot shift an index still to be visited. For example,
     * with size 4 and i=2 it removes 3, 1 and 0, leaving the old element 2 at index 0. Any index
     * out of range empties the list, and the list is always notified.
     */
    public void retainOnly(int i) {
        if (i >= 0 && i < devices.size()) {
            for (int m = devices.size() - 1; m >= 0; m--) {
                if (m != i) {
                    devices.remove(m);
                }
            }
        } else {
            devices.clear();
        }
        notifyDataSetChanged();
    }

    public void setClickListener(ItemActionListener itemActionListener) {
        clickListener = itemActionListener;
    }

    public void setLongClickListener(ItemActionListener itemActionListener) {
        longClickListener = itemActionListener;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder deviceViewHolder, int position) {
        LinearLayout layer = deviceViewHolder.getLayer();
        // Views missing from the layout leave the holder unbound.
        if (layer == null
                || deviceViewHolder.getMainLayer() == null
                || deviceViewHolder.getNameText() == null
                || deviceViewHolder.getIcon() == null) {
            return;
        }
        ServerInfo parse = ServerInfo.parse(devices.get(position));
        // An unparseable entry returns early, so a recycled holder keeps whatever it showed
        // before.
        if (parse == null) {
            return;
        }
        deviceViewHolder.getNameText().setText(parse.getHost());

        ThemeHelper.setViewsBackgroundAndText(layer.getContext(), "btn_rect_trans_device", false, deviceViewHolder.getMainLayer());

        ServerInfo.Protocol protocol = parse.getProtocol();
        if (protocol == ServerInfo.Protocol.APP) {
            boolean loaded = true;
            // The key is the app URL plus a fixed suffix, so each app gets its own cached bitmap
            // file.
            String key = parse.getUrl() + "_app_icon.bmp";
            String iconPath = IconCache.getCachePath(deviceViewHolder.getLayer().getContext(), key, 0, false);
            try {
                // Cached icon is reused for one day
                if (FileUtils.isFileFresh(iconPath, 86400000L)) {
                    deviceViewHolder.getIcon().setImageURI(Uri.fromFile(new File(iconPath)));
                } else {
                    loaded = false;
                }
            } catch (Exception unused) {
                loaded = false;
            }
            // A stale, missing or unreadable cache falls through to here. The icon is fetched from
            // the app, saved for the next bind, and shown directly. Any failure clears the image
            // so a recycled holder does not keep another entry's icon.
            if (!loaded) {
                try {
                    Drawable appIcon = FileUtils.getAppIcon(deviceViewHolder.getLayer().getContext(), parse.getUrl());
                    Bitmap ico = FileUtils.drawableToBitmap(appIcon);
                    if (ico != null) {
                        IconCache.saveBitmap(deviceViewHolder.getLayer().getContext(), iconPath, ico, true);
                    }
                    deviceViewHolder.getIcon().setImageDrawable(appIcon);
                } catch (Exception ignored) {
                    deviceViewHolder.getIcon().setImageDrawable(null);
                }
            }
        } else {
            // Non-app protocols use a themed drawable resource chosen by the protocol's icon name.
            deviceViewHolder.getIcon().setImageResource(ThemeHelper.getDrawableId(deviceViewHolder.getLayer().getContext(), AppSettings.getProtocolIconName(protocol)));
        }

        ThemeColors tc = ThemeHelper.activeColors;
        // sColorBk holds the theme's text color and sColorFn holds the background color; below
        // they are applied as text color and background respectively.
        String sColorBk = tc.textColor;
        String sColorFn = tc.backColor;

        try {
            // Mode 1 swaps the text color for a contrast color and mode 2 turns both colors gray;
            // other modes keep the theme colors. If a conversion throws, the values already
            // computed stay as they are.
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
            // Color.parseColor throws on a malformed string, which leaves the previous colors on
            // the holder.
            int backgroundColor = Color.parseColor(sColorFn);
            int textColor = Color.parseColor(sColorBk);
            deviceViewHolder.getLayer().setBackgroundColor(backgroundColor);
            deviceViewHolder.getNameText().setTextColor(textColor);
        } catch (Exception ignored) {
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new DeviceViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lv_device, viewGroup, false));
    }
}
