/*
 * Extends ExpandableListView with fading open and close for groups. It opens a group at once, and
 * the adapter fades in that group's rows as it builds them. Closing fades out the group's visible
 * rows first and collapses the group only after the fade. The view and its adapter share one
 * value, mAnimGroup, the group being opened.
 */
package com.daltenix.Vertex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose groups open and close with a short fade of their rows.
 */
public class AnimatedExpandableListView extends ExpandableListView {
	private static final int C_AnimTime = 150;
	/**
	 * Set only when the adapter given is an AnimatedExpandableListAdapter. The animated open needs
	 * it.
	 */
	private AnimatedExpandableListAdapter mAdapter;

	public AnimatedExpandableListView(Context context) {
		super(context);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof AnimatedExpandableListAdapter) {
			mAdapter = (AnimatedExpandableListAdapter) adapter;
		}
	}

	/**
	 * Opens the group; its rows fade in as they are drawn.
	 */
	public boolean expandGroupWithAnimation(final int groupPos) {
		mAdapter.mAnimGroup = groupPos;
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// The value is cleared only if no later call has claimed another group within the
				// 150 ms.
				if (mAdapter.mAnimGroup == groupPos) mAdapter.mAnimGroup = -1;
			}
		}, C_AnimTime);
		return expandGroup(groupPos);
	}

	/**
	 * Fades the group's visible rows out, then closes it.
	 */
	public boolean collapseGroupWithAnimation(final int groupPos) {
		if (!isGroupExpanded(groupPos)) return false;
		for (int i = 0; i < getChildCount(); i++) {
			// Maps the i-th on-screen row to its packed group/child position.
			long pos = getExpandableListPosition(getFirstVisiblePosition() + i);
			if ((getPackedPositionType(pos) == PACKED_POSITION_TYPE_CHILD) && (getPackedPositionGroup(pos) == groupPos)) {
				getChildAt(i).animate().alpha(0).setDuration(C_AnimTime);
			}
		}
		// The collapse waits until the 150 ms fade has run. It then resets the alpha of all
		// visible rows, because recycled views would otherwise stay transparent.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				collapseGroup(groupPos);
				for (int i = 0; i < getChildCount(); i++) {
					getChildAt(i).setAlpha(1);
				}
			}
		}, C_AnimTime);
		return true;
	}

	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
		/**
		 * -1 means no group is opening, so each row is drawn fully opaque.
		 */
		private int mAnimGroup = -1;

		public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPosition);

		@Override
		public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			// A recycled view may still be running a fade from earlier. Cancelling it stops that
			// fade from overriding the alpha set next.
			view.animate().cancel();
			if (groupPosition == mAnimGroup) {
				view.setAlpha(0);
				view.animate().alpha(1).setDuration(C_AnimTime);
			} else {
				view.setAlpha(1);
			}
			return view;
		}

		@Override
		public final int getChildrenCount(int groupPosition) {
			return getRealChildrenCount(groupPosition);
		}
	}
}
