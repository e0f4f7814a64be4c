/*
 * A vertical LinearLayoutManager whose smoothScrollToPosition starts its own LinearSmoothScroller
 * toward the target and logs each step. The inner scroller takes its direction from the enclosing
 * manager's computeScrollVectorForPosition and snaps horizontal scrolls to the start edge.
 */
package com.alvario.easyview.recyclerview;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

//-----------------------------------------------------------------------------
public class LinearLayoutManager_Smooth extends LinearLayoutManager
{
	//-----------------------------------------------------------------------------
	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position)
	{
		Log.d("EzQQQ", "smooth.smoothScrollToPosition #1");
		// The base smooth scroll starts first. startSmoothScroll then stops it and runs the custom
		// scroller for the same position.
		super.smoothScrollToPosition(recyclerView, state, position);
		ScrollToPositionScroller scroller = new ScrollToPositionScroller(recyclerView.getContext());
		Log.d("EzQQQ", "smooth.smoothScrollToPosition #2");
		scroller.setTargetPosition(position);
		startSmoothScroll(scroller);
		Log.d("EzQQQ", "smooth.smoothScrollToPosition #3");
	}

	//-----------------------------------------------------------------------------
	protected LinearLayoutManager_Smooth()
	{
		// A null Context is passed. LinearLayoutManager's Context constructor sets up a vertical,
		// non-reversed layout.
		super(null);
	}

	//-----------------------------------------------------------------------------
	private class ScrollToPositionScroller extends LinearSmoothScroller
	{
		//-----------------------------------------------------------------------------
		public ScrollToPositionScroller(Context context)
		{
			super(context);
		}

		//-----------------------------------------------------------------------------
		@Override
		public PointF computeScrollVectorForPosition(int targetPosition)
		{
			// Delegates to the enclosing manager, so the direction follows that manager's
			// orientation and layout direction.
			return LinearLayoutManager_Smooth.this.computeScrollVectorForPosition(targetPosition);
		}

		//-----------------------------------------------------------------------------
		@Override
		protected int getHorizontalSnapPreference()
		{
			// A horizontal scroll ends with the target's start edge aligned to the list's start;
			// vertical snapping keeps the base behaviour.
			return SNAP_TO_START;
		}
	}
}
