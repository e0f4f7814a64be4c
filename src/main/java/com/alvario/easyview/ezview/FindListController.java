/*
 * Keeps a RecyclerView list of search hits, each an Integer position into the view text, and shows
 * each hit as a snippet with its page number. attach must run first: it finds the list view,
 * creates the inner adapter and sets up the layout manager. Until then, or if the view is missing,
 * the adding and clearing methods do nothing and the count is 0. Callers add results through
 * addResult and refresh with notifyChanged. The accel string stored here is passed to every row
 * and sets the length of the selection made when a row is tapped.
 */
package com.alvario.easyview.ezview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.image.R;
import com.alvario.ezlib.text.EzTextView;

import activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

// 검색 결과 목록(RecyclerView)을 관리
public class FindListController {
  private BaseActivity host = null;
  private TEzViewText viewText = null;
  private RecyclerView recyclerView = null;
  private FindListAdapter adapter = null;
  /**
   * Holds a LinearLayoutManager orientation constant, not a row, and setScrollPosition compares
   * against it so the orientation is reapplied only when it changes.
   */
  private int scrollPosition =
      LinearLayoutManager.VERTICAL; // 현재 목록 방향
  protected LinearLayoutManager layoutManager;
  private String accelString = "";

  public FindListController(BaseActivity host) {
    this.host = host;
  }

  /**
   * bSort reaches the adapter as its update flag: with false a new item is stored without
   * notifying the list, so notifyChanged must follow.
   */
  public void addResult(Integer i, boolean bSort) {
    if (this.adapter == null) return;
    this.adapter.addItem(i, bSort);
  }

  public void clearResults() {
    if (this.adapter == null) return;
    this.adapter.clearItems();
  }

  public BaseActivity getHost() {
    return this.host;
  }

  public String getAccelString() {
    return accelString;
  }

  public TEzViewText getViewText() {
    return this.viewText;
  }

  public void attach(BaseActivity host) {
    try {
      recyclerView = getHost().findViewById(R.id.lvFindList);
      if (recyclerView == null) return;
      layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
      adapter = new FindListAdapter(host, R.layout.lv_find_list);
      recyclerView.setClipToPadding(false);
      recyclerView.setAdapter(adapter);
      // Passing the current value does not change orientation; it only makes sure a layout manager
      // exists and keeps the first visible row.
      setScrollPosition(scrollPosition);
    } catch (Exception e) {
    }
  }

  public void notifyChanged() {
    try {
      if (adapter != null) adapter.notifyDataSetChanged();
    } catch (Exception e) {
    }
  }

  public void invalidateView() {
    if (recyclerView != null) recyclerView.postInvalidate();
  }

  public void setAccelString(String str) {
    this.accelString = str;
  }

  public void setScrollPosition(int orientation) {
    if (recyclerView == null) return;
    // 방향을 바꿔도 현재 첫 표시 위치를 유지
    int first = 0;
    if (recyclerView.getLayoutManager() != null)
      first = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
    // With no layout manager installed, a new default (vertical) one is created and set, and first
    // stays 0.
    layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    if (layoutManager == null) {
      layoutManager = new LinearLayoutManager(recyclerView.getContext());
      recyclerView.setLayoutManager(layoutManager);
    }
    if (scrollPosition != orientation) {
      scrollPosition = orientation;
      layoutManager.setOrientation(orientation);
    }
    recyclerView.scrollToPosition(first);
  }

  /**
   * Ignores rows outside 0 to itemCount-1; for example, with 5 results only rows 0 to 4 scroll.
   * With no adapter, only the lower bound is checked.
   */
  public void scrollToRow(int nDisplay) {
    if (recyclerView == null) return;
    if (nDisplay < 0) return;
    if (adapter != null && nDisplay >= adapter.getItemCount()) return;
    recyclerView.smoothScrollToPosition(nDisplay);
  }

  public void setViewText(TEzViewText viewText) {
    this.viewText = viewText;
  }

  public int getResultCount() {
    if (this.adapter == null) return 0;
    return this.adapter.getItemCount();
  }

  /**
   * Stores hit positions in insertion order without duplicates, and a hit's index in the list is
   * the row it is shown on.
   */
  public class FindListAdapter
      extends RecyclerView.Adapter<FindListController.FindListAdapter.FindViewHolder> {
    private final List<Integer> results = new ArrayList<>();
    private int itemLayoutId = 0;

    public FindListAdapter(Context context, int itemLayoutId) {
      this.itemLayoutId = itemLayoutId;
    }

    /**
     * A position already present is not added again. With update true, the list scrolls to its
     * existing row instead: adding 120 when it sits at row 3 scrolls to row 3.
     */
    public void addItem(Integer index, boolean update) {
      int idx = indexOfItem(index);
      if (idx >= 0) {
        if (update) scrollToRow(idx);
        return;
      }
      results.add(index);
      if (update) notifyDataSetChanged();
    }

    public void clearItems() {
      if (results.size() > 0) {
        results.clear();
        notifyDataSetChanged();
      }
    }

    /**
     * Returns -1 for a row out of range, and onBindViewHolder then binds nothing for that row.
     */
    public Integer getItem(int index) {
      try {
        if (index < 0 || index >= results.size()) return -1;
        return results.get(index);
      } catch (Exception e) {
        return -1;
      }
    }

    public int indexOfItem(Integer index) {
      return results.indexOf(index);
    }

    @Override
    public void onBindViewHolder(FindViewHolder holder, int position) {
      try {
        EzTextView memoView = holder.getMemoView();
        TextView rowView = holder.getRowView();
        if (memoView == null || rowView == null) return;

        int index = getItem(position);
        if (index >= 0) {
          holder.setRowIndex(index);
          String ln_str = getViewText().textBuffer.getSnippet(index, 16, 40);
          memoView.setMaxLine(4);
          memoView.setIgnoreCase(false);
          // Every row gets the same accel string from the controller, and any exception during
          // binding leaves the row as it was.
          memoView.setAccelString(getAccelString());
          memoView.setText(ln_str);
          // 행 위치로부터 페이지 번호를 계산
          int nPage = getViewText().getPageLine();
          // A page size of 0 or less is treated as 1, so the division below never divides by zero.
          if (nPage <= 0) nPage = 1;
          // Pages are shown from 1: line 25 with 10 lines per page is on page 25 / 10 + 1 = 3.
          rowView.setText(
              String.valueOf(getViewText().getLineIndex(index) / nPage + 1));
        }
      } catch (Exception e) {
      }
    }

    @Override
    public FindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View view = inflater.inflate(itemLayoutId, parent, false);
      return new FindViewHolder(view);
    }

    @Override
    public int getItemCount() {
      return results.size();
    }

    /**
     * Remembers the hit position bound last, so the click handler acts on the hit currently shown;
     * rowIndex is 0 until a bind sets it.
     */
    public class FindViewHolder extends RecyclerView.ViewHolder {
      private final EzTextView memoView;
      private final TextView rowView;
      private int rowIndex;

      public FindViewHolder(View itemView) {
        super(itemView);
        this.memoView = itemView.findViewById(R.id.txtFindMemo);
        this.rowView = itemView.findViewById(R.id.txtFindRow);
        this.memoView.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Tapping selects from the hit over the accel string's length (hit 200 with a
                // 5-character term selects 200 to 205), then moves the view to that hit's line.
                int nPage = getViewText().getLineIndex(getRowIndex());
                getViewText().setBlock(getRowIndex(), getRowIndex() + getAccelString().length(), false);
                getViewText().setRow(nPage);
              }
            });
      }

      public int getRowIndex() {
        return this.rowIndex;
      }

      public EzTextView getMemoView() {
        return this.memoView;
      }

      public TextView getRowView() {
        return this.rowView;
      }

      public void setRowIndex(int index) {
        this.rowIndex = index;
      }
    }
  }
}
