/*
 * Supplies one row type for the tree list. It reports the layout id given at construction.
 * createViewHolder wraps each row view in a FileViewHolder that looks up its child views once, and
 * bind receives that holder type through the generic parameter. bind styles the tree icon to match
 * the entry's expanded state.
 */
package com.alvario.easyview.recyclerview;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvario.easyview.image.R;

import app.settings.ThemeHelper;
import app.util.FileUtils;

import treeview.ListEntry;

//-----------------------------------------------------------------------------
public class FileListAdapter extends treeview.ItemExtension<FileListAdapter.FileViewHolder>
{
	//-----------------------------------------------------------------------------
	public FileListAdapter(int layoutId)
	{
		// Kept unchanged and returned by getLayoutId.
		this.layoutId = layoutId;
	}

	//-----------------------------------------------------------------------------
	public static class FileViewHolder extends treeview.ItemExtension.ItemViewHolder
	{
		/**
		 * Child views are looked up once per row, so binding does not repeat findViewById; an id
		 * that is absent from the row's layout leaves that field null.
		 */
		public FileViewHolder(View itemView)
		{
			super(itemView);

			fileLineLayout = itemView.findViewById(R.id.layerFileLine);
			treeIcon = itemView.findViewById(R.id.imgTree);
			menuIcon = itemView.findViewById(R.id.imgFileMenu);

			TextView fileNameText = itemView.findViewById(R.id.txtFileName);
			sizeText = itemView.findViewById(R.id.txtFileSize);
			percentText = itemView.findViewById(R.id.txtFilePer);
			checkedText = itemView.findViewById(R.id.checkedTextView);
		}

		public ImageView getTreeIcon()
		{
			return treeIcon;
		}

		public CheckedTextView getCheckedText()
		{
			return checkedText;
		}

		public LinearLayout getFileLine()
		{
			return fileLineLayout;
		}

		public ImageView getMenuIcon()
		{
			return menuIcon;
		}

		public TextView getPercentText()
		{
			return percentText;
		}

		public TextView getSizeText()
		{
			return sizeText;
		}

		/**
		 * Fields are final and set only in the constructor, so a holder stays tied to the views of
		 * one row for its whole life.
		 */
		private final LinearLayout fileLineLayout;
		private final ImageView treeIcon;
		private final CheckedTextView checkedText;
		private final ImageView menuIcon;
		private final TextView percentText;
		private final TextView sizeText;
	}

	//-----------------------------------------------------------------------------
	@Override
	public int getLayoutId()
	{
		return layoutId;
	}

	//-----------------------------------------------------------------------------
	@Override
	public FileViewHolder createViewHolder(View view)
	{
		return new FileViewHolder(view);
	}

	//-----------------------------------------------------------------------------
	@Override
	public void bind(FileViewHolder holder, int position, ListEntry entry)
	{
		// Any failure while styling the icon is swallowed, so one bad row does not abort the bind.
		try
		{
			// Rotation is reset before the drawable is swapped, so a recycled row that last showed
			// an expanded entry does not carry its turn over.
			holder.getTreeIcon().setRotation(0);

			// The drawable id is resolved by name through ThemeHelper against the row's own
			// context, so the icon follows the current theme.
			int id = ThemeHelper.getDrawableIdCurrent(holder.itemView.getContext(), "ic_list_open", true);
			holder.getTreeIcon().setImageResource(id);
			// Expanded entries turn the icon 180 degrees and collapsed ones leave it at 0.
			int angle = entry.isExpanded() ? 180 : 0;
			holder.getTreeIcon().setRotation(angle);
			FileUtils.hideView(holder.getTreeIcon());
		}
		catch (Exception e)
		{
			// it is ok
		}
	}

	//-----------------------------------------------------------------------------
	private final int layoutId;
}
