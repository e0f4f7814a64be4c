/*
 * Turns an item view into a collapsible section: a click on its title or its close button toggles
 * its main layout. setItemExpanded applies a state, showing or hiding the main layout and rotating
 * the button to 0 degrees when open and 180 when collapsed. toggleItem reads the layout's current
 * visibility and applies the opposite.
 */
package app.settings;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvario.easyview.image.R;

import app.util.FileUtils;

public class ItemViews
{

	/**
	 * Both clickable views share one listener that toggles the whole item, not the view that was
	 * clicked; a missing view is skipped.
	 */
	public static void bindItem(View viewItem)
	{
		if (viewItem == null)
			return;

		try
		{
			View.OnClickListener toggleHideShow = view -> onItemClicked(viewItem, view);

			TextView txtTitle = viewItem.findViewById(R.id.txtItemTitle);

			if (txtTitle != null)
				txtTitle.setOnClickListener(toggleHideShow);

			ImageButton btnCollapse = viewItem.findViewById(R.id.btnItemClose);

			if (btnCollapse != null)
				btnCollapse.setOnClickListener(toggleHideShow);
		}
		catch (Exception ignored) { }
	}

	/**
	 * Without a main layout it returns before touching the button.
	 */
	public static void setItemExpanded(View viewItem, boolean open)
	{
		if (viewItem == null)
			return;

		try
		{
			LinearLayout layItemMain = viewItem.findViewById(R.id.layerItemMain);

			if (layItemMain == null)
				return;

			if (open)
				FileUtils.showView(layItemMain);
			else
				FileUtils.hideView(layItemMain);

			ImageButton btnAction = viewItem.findViewById(R.id.btnItemClose);

			if (btnAction != null)
			{
				if (open)
					btnAction.setRotation(0.0f);
				else
					btnAction.setRotation(180.0f);
			}
		}
		catch (Exception ignored) { }
	}

	public static void toggleItem(View viewItem)
	{
		if (viewItem == null)
			return;

		try
		{
			LinearLayout layItemMain = viewItem.findViewById(R.id.layerItemMain);

			if (layItemMain == null)
				return;

			// Example: a visible layout collapses and the button turns to 180 degrees.
			boolean visible = FileUtils.isViewVisible(layItemMain);
			setItemExpanded(viewItem, !visible);
		}
		catch (Exception ignored) { }
	}

	private static void onItemClicked(View parentView, View view)
	{
		toggleItem(parentView);
	}
}
