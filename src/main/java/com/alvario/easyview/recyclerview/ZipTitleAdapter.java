/*
 * Supplies the row type that FileListView's onBindItem casts every row to. It reports the layout
 * id given at construction, and ZipTitleViewHolder caches the title layout, close button and
 * folder label. bind shows the entry's formatted FileData name, turns the open icon to match the
 * expanded state, and hides the button on leaves.
 */
package com.alvario.easyview.recyclerview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvario.easyview.image.R;

import app.browse.FileData;
import app.util.FileUtils;

import treeview.ListEntry;

//-----------------------------------------------------------------------------
public class ZipTitleAdapter extends treeview.ItemExtension<ZipTitleAdapter.ZipTitleViewHolder>
{
	//-----------------------------------------------------------------------------
	public ZipTitleAdapter(int layoutId)
	{
		// Kept unchanged and returned by getLayoutId.
		this.layoutId = layoutId;
	}

	//-----------------------------------------------------------------------------
	public static class ZipTitleViewHolder extends treeview.ItemExtension.ItemViewHolder
	{
		/**
		 * An id that is absent from the row's layout leaves that field null, and bind then throws
		 * when it uses the field.
		 */
		public ZipTitleViewHolder(View itemView)
		{
			super(itemView);

			titleLayout = itemView.findViewById(R.id.layerTitleMain);
			closeButton = itemView.findViewById(R.id.btnItemClose);
			folderText = itemView.findViewById(R.id.txtZipFolder);
		}

		public ImageView getCloseButton()
		{
			return closeButton;
		}

		public LinearLayout getTitleLayout()
		{
			return titleLayout;
		}

		public TextView getFolderText()
		{
			return folderText;
		}

		private final LinearLayout titleLayout;
		private final ImageView closeButton;
		private final TextView folderText;
	}

	//-----------------------------------------------------------------------------
	@Override
	public int getLayoutId()
	{
		return layoutId;
	}

	//-----------------------------------------------------------------------------
	@Override
	public ZipTitleViewHolder createViewHolder(View view)
	{
		return new ZipTitleViewHolder(view);
	}

	//-----------------------------------------------------------------------------
	@Override
	public void bind(ZipTitleViewHolder holder, int position, ListEntry entry)
	{
		// Rotation is reset before the image is set, so a recycled row never keeps the previous
		// entry's angle.
		holder.getCloseButton().setRotation(0);
		holder.getCloseButton().setImageResource(R.drawable.ic_list_open);

		// Expanded entries show the icon turned 180 degrees; collapsed ones show it at 0.
		int angle = entry.isExpanded() ? 180 : 0;
		holder.getCloseButton().setRotation(angle);

		// The entry's data must be a FileData. Any other type throws out of bind, since nothing
		// here catches it.
		FileData fileData = (FileData) entry.getData();
		holder.getFolderText().setText(FileData.formatName(fileData.path));

		// Both branches set the button state, so a recycled row never keeps the last entry's
		// visibility.
		if(entry.isLeaf())
		{
			FileUtils.hideView(holder.getCloseButton());
		}
		else
		{
			FileUtils.showView(holder.getCloseButton());
		}
	}

	//-----------------------------------------------------------------------------
	private final int layoutId;
}
