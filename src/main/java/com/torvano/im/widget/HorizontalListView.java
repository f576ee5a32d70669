/*
 * Three fields carry all the state: mDataChanged, mScrollX and mScrollToPosition. The data
 * observer, setAdapter, the drag gestures and scrollToPosition only change these fields and call
 * requestLayout. All real work happens in onLayout, which rebuilds the children when needed,
 * measures them, applies any pending scroll target, clamps the offset and places the children side
 * by side. Because every adapter item is a child, in order, a child's index is also its adapter
 * position, which the tap handler relies on.
 */
package com.torvano.im.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list laid out from left to right, scrolled by dragging. All items are built when the data
 * changes (the lists it shows are short); a tap on an item goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/**
	 * Set by the observer and by setAdapter; cleared by onLayout once it has rebuilt the children.
	 */
	private boolean mDataChanged;
	/**
	 * Pixels by which the content is shifted left. onLayout clamps it to between 0 and the content
	 * width minus the visible width.
	 */
	private int mScrollX;
	/**
	 * -1 means no pending request. onLayout consumes the value, so each request is applied once.
	 */
	private int mScrollToPosition = -1;
	private GestureDetector mGestureDetector;

	private DataSetObserver mDataObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event is what makes the detector report the scroll and tap
				// that follow.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, so the offset grows and the
				// items move left with the finger.
				mScrollX += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						// The child index is passed as the position; this holds because onLayout
						// adds every item in adapter order.
						performItemClick(child, i, mAdapter.getItemId(i));
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			// Stops the old adapter from triggering layouts of this view.
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		// A new adapter always starts at the left end.
		mScrollX = 0;
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		scrollToPosition(position);
	}

	/**
	 * Scrolls just far enough that the item at position is fully visible.
	 */
	public void scrollToPosition(int position) {
		mScrollToPosition = position;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
			// The height comes from the first item only. Before the first layout, a view is built
			// just for this measurement.
			View child = getChildCount() > 0 ? getChildAt(0) : mAdapter.getView(0, null, this);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			if (heightMode == MeasureSpec.AT_MOST) {
				// Example: a 120 px item plus 10 px padding in an AT_MOST 100 spec gives a height
				// of 100.
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			removeAllViewsInLayout();
			return;
		}
		int height = bottom - top - getPaddingTop() - getPaddingBottom();
		// A count mismatch also forces a rebuild, which covers data that changed without notify
		// being called.
		if (mDataChanged || getChildCount() != mAdapter.getCount()) {
			mDataChanged = false;
			removeAllViewsInLayout();
			for (int i = 0; i < mAdapter.getCount(); i++) {
				// No convertView is passed, so every rebuild creates fresh item views.
				View child = mAdapter.getView(i, null, this);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
			}
		}
		int totalWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			// A fixed width is used exactly; otherwise the item takes its natural width.
			int widthSpec = params.width > 0
					? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			// A fixed height is exact, MATCH_PARENT is exactly the row height, and WRAP_CONTENT is
			// capped at the row height.
			int heightSpec = params.height > 0
					? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(height, params.height == ViewGroup.LayoutParams.MATCH_PARENT
							? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
			child.measure(widthSpec, heightSpec);
			if (i == mScrollToPosition) {
				int visibleWidth = getWidth() - getPaddingLeft() - getPaddingRight();
				// Example: visible width 300, items 100 wide, offset 0, target position 4.
				// totalWidth is 400, and 400 + 100 > 300, so the offset becomes 200 and the item's
				// right edge lands at 300.
				if (totalWidth < mScrollX) {
					mScrollX = totalWidth;
				} else if (totalWidth + child.getMeasuredWidth() > mScrollX + visibleWidth) {
					mScrollX = totalWidth + child.getMeasuredWidth() - visibleWidth;
				}
			}
			totalWidth += child.getMeasuredWidth();
		}
		mScrollToPosition = -1;
		int maxScrollX = Math.max(0, totalWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
		// Content narrower than the view gives a maxScrollX of 0, which pins the items to the
		// left.
		mScrollX = Math.max(0, Math.min(mScrollX, maxScrollX));
		int childLeft = getPaddingLeft() - mScrollX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(childLeft, getPaddingTop(), childLeft + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
			childLeft += child.getMeasuredWidth();
		}
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every touch is taken from the children, so items never see their own clicks; taps reach
		// them only through onSingleTapUp.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}
}
