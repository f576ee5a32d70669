// Stand-in for the slide-expandable list library (com.tjerkw.slideexpandable.library), written
// from the app's calls: wraps a ListAdapter; in each row a toggle view opens or closes the row's
// expandable (action) view, and at most one row is open at a time.
package com.tjerkw.slideexpandable.library;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

public abstract class AbstractSlideExpandableListAdapter implements WrapperListAdapter {
	protected ListAdapter mWrapped;
	private OnBottomViewClickListener mOnBottomViewClickListener;
	private ExpandListener mExpandListener;
	/** Position of the open row in the wrapped adapter, or -1. */
	private int mOpenPosition = -1;
	private View mOpenView;
	/** The list this adapter is set on, if it is an ActionSlideExpandableListView. */
	ActionSlideExpandableListView mActionListView;

	/**
	 * Told when a row's action view is shown: its position, the position open before (or -1)
	 * and the toggle that was clicked.
	 */
	public interface OnBottomViewClickListener {
		void onButtonViewIsShow(int position, int lastPosition, View button);
	}

	protected AbstractSlideExpandableListAdapter(ListAdapter wrapped,
			OnBottomViewClickListener listener) {
		mWrapped = wrapped;
		mOnBottomViewClickListener = listener;
	}

	/** The view in a row that opens and closes it, or null. */
	protected abstract View getExpandToggleButton(View parent);

	/** The view in a row that is shown when it is open, or null. */
	protected abstract View getExpandableView(View parent);

	public void setExpandListener(ExpandListener listener) {
		mExpandListener = listener;
	}

	/** Closes the open row, if any. */
	void collapse() {
		if (mOpenPosition == -1) {
			return;
		}
		if (mOpenView != null) {
			mOpenView.setVisibility(View.GONE);
		}
		mOpenPosition = -1;
		mOpenView = null;
		if (mExpandListener != null) {
			mExpandListener.onExpandClose();
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = mWrapped.getView(position, convertView, parent);
		if (mActionListView != null) {
			mActionListView.bindActions(view, position, this);
		}
		final View toggle = getExpandToggleButton(view);
		final View target = getExpandableView(view);
		if (toggle == null || target == null) {
			return view;
		}
		if (position == mOpenPosition) {
			target.setVisibility(View.VISIBLE);
			mOpenView = target;
		} else {
			target.setVisibility(View.GONE);
		}
		toggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (position == mOpenPosition) {
					collapse();
					return;
				}
				int lastPosition = mOpenPosition;
				if (mOpenView != null) {
					mOpenView.setVisibility(View.GONE);
				}
				mOpenPosition = position;
				mOpenView = target;
				if (mExpandListener != null) {
					mExpandListener.onExpandStart(target, position);
				}
				// The row opens at once by a visibility change. The library's adapter instead
				// animates the expandable view sliding open and closed.
				target.setVisibility(View.VISIBLE);
				if (mOnBottomViewClickListener != null) {
					mOnBottomViewClickListener.onButtonViewIsShow(position, lastPosition, toggle);
				}
				if (mExpandListener != null) {
					mExpandListener.onExpandEnd(target, position);
				}
			}
		});
		return view;
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return mWrapped;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mWrapped.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return mWrapped.isEnabled(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mWrapped.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mWrapped.unregisterDataSetObserver(observer);
	}

	@Override
	public int getCount() {
		return mWrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mWrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mWrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mWrapped.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return mWrapped.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return mWrapped.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return mWrapped.isEmpty();
	}
}
