/*
 * Backs a fixed nine-cell grid with an array that always holds nine beans, either real friends or
 * placeholders whose id is empty. setDBData rebuilds the array from the database list, first
 * honouring each friend's stored location and then filling the gaps. getView draws either the
 * placeholder picture or the friend's name, unread badge and head. The delete badge state, a flag
 * plus one cell index, is set by the caller; a badge tap is only reported back through the
 * listener, which decides what removal means.
 */
package com.torvano.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvano.im.R;
import com.torvano.im.database.FriendDatabaseBean;
import com.torvano.im.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The nine-cell grid of favourite friends. Each friend sits in the cell given by its location;
 * an empty cell holds a bean with an empty id, so getItem never returns null. A long press shows
 * a delete badge on that cell, which takes the friend off the grid.
 */
public class DragAdapter extends BaseAdapter {

	/**
	 * Fixed cell count; getCount always returns it, so the grid always draws nine cells.
	 */
	private static final int GRID_COUNT = 9;

	private LayoutInflater mInflater;

	/**
	 * Indexed by cell position; after construction no slot is ever null.
	 */
	private FriendDatabaseBean[] mFriends = new FriendDatabaseBean[GRID_COUNT];

	private boolean mIsShowDelete = false;

	/**
	 * -1 means no cell; the value matters only while mIsShowDelete is true.
	 */
	private int mShowDeletePosition = -1;

	private OnClickDeleteItemListenerMy mOnClickDeleteItemListenerMy;

	public interface OnClickDeleteItemListenerMy {
		void onDelete(DragAdapter adapter, int position);
	}

	public DragAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		clearFriends();
	}

	/**
	 * Fills every cell with a new placeholder object each time, so a bean already handed to a
	 * caller is never refilled in place.
	 */
	private void clearFriends() {
		for (int i = 0; i < GRID_COUNT; i++) {
			FriendDatabaseBean empty = new FriendDatabaseBean();
			empty.setId("");
			mFriends[i] = empty;
		}
	}

	/**
	 * A null or empty id marks a free cell.
	 */
	private static boolean isEmptySlot(FriendDatabaseBean bean) {
		return TextUtils.isEmpty(bean.getId());
	}

	/**
	 * Lays the grid friends out by location. A friend whose location is outside the grid or
	 * already taken goes into the first free cell.
	 */
	public void setDBData(List<FriendDatabaseBean> friendList) {
		// Rebuilds from scratch, so friends missing from the new list leave the grid.
		clearFriends();
		if (friendList != null) {
			List<FriendDatabaseBean> misplaced = new ArrayList<FriendDatabaseBean>();
			for (FriendDatabaseBean bean : friendList) {
				int location = bean.getLocation();
				// Example: friends with locations 2, 2 and 11 put the first one in cell 2. The
				// second (cell taken) and the third (out of range) wait in misplaced and then land
				// in cells 0 and 1.
				if (location >= 0 && location < GRID_COUNT && isEmptySlot(mFriends[location])) {
					mFriends[location] = bean;
				} else {
					misplaced.add(bean);
				}
			}
			// Misplaced friends are placed in a second pass so that friends at valid locations
			// keep their cells even when they come later in the list. Once the grid is full,
			// getNullLocation returns -1 and the remaining friends are left off.
			for (FriendDatabaseBean bean : misplaced) {
				int location = getNullLocation();
				if (location > -1) {
					mFriends[location] = bean;
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * @return the first free cell, or -1 when the grid is full
	 */
	public int getNullLocation() {
		// Scans from cell 0, so the lowest free index is chosen.
		for (int i = 0; i < GRID_COUNT; i++) {
			if (isEmptySlot(mFriends[i])) {
				return i;
			}
		}
		return -1;
	}

	public boolean getIsShowDelete() {
		return mIsShowDelete;
	}

	/**
	 * (true, position) shows the delete badge on that cell; (false, -1) hides it.
	 */
	public void setIsShowDeleteBtn(boolean isShow, int position) {
		// There is no range check: a position outside the grid never matches a cell, so no badge
		// shows.
		mIsShowDelete = isShow;
		mShowDeletePosition = position;
		notifyDataSetChanged();
	}

	public void setOnClickDeleteItemListenerMy(OnClickDeleteItemListenerMy listener) {
		mOnClickDeleteItemListenerMy = listener;
	}

	@Override
	public int getCount() {
		return GRID_COUNT;
	}

	@Override
	public FriendDatabaseBean getItem(int position) {
		// Never null; an empty cell returns its placeholder, so callers must test the id rather
		// than null.
		return mFriends[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.friends_grid_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FriendDatabaseBean bean = mFriends[position];
		if (isEmptySlot(bean)) {
			holder.mName.setText("");
			holder.mCount.setVisibility(View.GONE);
			ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_gridview_no_friend,
					holder.mHead, Utils.getImageOptions());
		} else {
			holder.mName.setText(bean.getPetName());
			// A count of zero or less hides the badge.
			if (bean.getNoReadMessageCount() > 0) {
				holder.mCount.setVisibility(View.VISIBLE);
				// Concatenating with an empty string turns the count into text; setText(int) would
				// treat the number as a resource id.
				holder.mCount.setText("" + bean.getNoReadMessageCount());
			} else {
				holder.mCount.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(bean.getPictureUrl())) {
				ImageLoader.getInstance().displayImage(bean.getPictureUrl(), holder.mHead,
						Utils.getImageOptions());
			} else {
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_gridview_no_head,
						holder.mHead, Utils.getImageOptions());
			}
		}
		// Only a cell holding a friend shows the badge, since an empty cell has nothing to remove.
		if (mIsShowDelete && position == mShowDeletePosition && !isEmptySlot(bean)) {
			holder.mDelete.setVisibility(View.VISIBLE);
		} else {
			holder.mDelete.setVisibility(View.GONE);
		}
		// Set on every bind and replaces the listener of a recycled view, so the captured position
		// always matches the cell now shown.
		holder.mDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a listener the tap does nothing.
				if (mOnClickDeleteItemListenerMy != null) {
					mOnClickDeleteItemListenerMy.onDelete(DragAdapter.this, position);
				}
			}
		});
		return convertView;
	}

	private class ViewHolder {
		ImageView mHead;
		TextView mName;
		TextView mCount;
		ImageView mDelete;

		public ViewHolder(View view) {
			mHead = (ImageView) view.findViewById(R.id.item_head_iv);
			mName = (TextView) view.findViewById(R.id.item_name_tv);
			mCount = (TextView) view.findViewById(R.id.friend_news_count);
			mDelete = (ImageView) view.findViewById(R.id.item_delete);
		}
	}
}
