// Stand-in for the slide-expandable list library (com.tjerkw.slideexpandable.library), written
// from the app's calls: a ListView whose rows carry action buttons. A click on one of them goes
// to the OnActionClickListener with the row's position in the adapter (list headers not
// counted), and then the open row closes.
package com.tjerkw.slideexpandable.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ActionSlideExpandableListView extends ListView {
	private OnActionClickListener mListener;
	private int[] mButtonIds;

	public interface OnActionClickListener {
		void onClick(View itemView, View clickedView, int position, boolean isOpened);
	}

	public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItemActionListener(OnActionClickListener listener, int... buttonIds) {
		mListener = listener;
		mButtonIds = buttonIds;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof AbstractSlideExpandableListAdapter) {
			((AbstractSlideExpandableListAdapter) adapter).mActionListView = this;
		}
		super.setAdapter(adapter);
	}

	/**
	 * Called by the adapter for each row it hands out.
	 */
	void bindActions(final View itemView, final int position,
			final AbstractSlideExpandableListAdapter adapter) {
		if (mButtonIds == null) {
			return;
		}
		for (int id : mButtonIds) {
			View button = itemView.findViewById(id);
			if (button == null) {
				continue;
			}
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onClick(itemView, v, position, true);
					}
					adapter.collapse();
				}
			});
		}
	}
}
