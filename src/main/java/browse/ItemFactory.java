/*
 * Builds the app rows: create inflates the row layout and keeps its icon and label views in an
 * ItemHolder, and bind fills them from one AppInfo, looking the icon up by package name.
 */
package browse;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.browse.AppInfo;
import com.alvario.easyview.image.R;

/**
 * Makes and fills the rows of a ListAdapter: the app's icon and its label.
 */
public class ItemFactory {
    public static class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;

        ItemHolder(View view) {
            super(view);
            // These lookups stay null when the layout lacks the ids, so bind checks each view
            // before use.
            icon = view.findViewById(R.id.imgAppIcon);
            label = view.findViewById(R.id.txtAppName);
        }
    }

    public ItemHolder create(ViewGroup parent) {
        // attachToRoot is false because the RecyclerView adds the row to itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lv_app_item, parent, false);
        return new ItemHolder(view);
    }

    public void bind(ItemHolder holder, AppInfo entry) {
        if (holder.label != null) {
            holder.label.setText(entry.getLabel());
        }
        if (holder.icon != null) {
            // A package that cannot be found leaves icon null, which clears the image so a reused
            // row drops the previous app's icon.
            Drawable icon = null;
            try {
                icon = holder.itemView.getContext().getPackageManager().getApplicationIcon(entry.getPackage());
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            holder.icon.setImageDrawable(icon);
        }
    }
}
