// Stand-in for the slide-expandable list library (com.tjerkw.slideexpandable.library), written
// from the app's calls: the adapter that finds a row's toggle and action views by the ids
// expandable_toggle_button and expandable (defined in the row layout).
package com.tjerkw.slideexpandable.library;

import android.view.View;
import android.widget.ListAdapter;

import com.torvano.im.R;

public class SlideExpandableListAdapter extends AbstractSlideExpandableListAdapter {

	public SlideExpandableListAdapter(ListAdapter wrapped, OnBottomViewClickListener listener) {
		super(wrapped, listener);
	}

	@Override
	protected View getExpandToggleButton(View parent) {
		return parent.findViewById(R.id.expandable_toggle_button);
	}

	@Override
	protected View getExpandableView(View parent) {
		return parent.findViewById(R.id.expandable);
	}
}
