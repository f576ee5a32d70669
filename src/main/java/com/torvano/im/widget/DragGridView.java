/*
 * Changes only how tall the grid measures itself; layout and cell handling stay GridView's own.
 */
package com.torvano.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The nine-cell grid of favourite friends on the main screen (layout friends_grid). Cells are
 * added and removed through its DragAdapter. It is the friend list's header, where it is
 * measured without a height limit and would show one row only, so it takes the full height of
 * all its rows.
 */
public class DragGridView extends GridView {

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can carry. With AT_MOST, the
		// grid reports the height of every row.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
