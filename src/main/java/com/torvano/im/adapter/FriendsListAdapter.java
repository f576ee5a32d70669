/*
 * Merges one synthetic group row with the recent-contact list into the rows a ListView draws.
 * buildData rebuilds mDataList from mFriendList whenever new contacts arrive, always with the
 * shared group bean at index 0. updateData refreshes only that bean's unread count and text.
 * getView uses two view types and two layouts, so each row's holder remembers which kind it was
 * built for.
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
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.profile.Profile;
import com.torvano.im.utils.FaceUtils;
import com.torvano.im.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The main list: one group-manager row (type 2) first, then the recent friends (type 1). A friend
 * row has a "more" toggle that opens its action area (add_grid, percent, delete); the group row
 * has none. Positions are the adapter's own, without the list's grid header.
 */
public class FriendsListAdapter extends BaseAdapter {

	/**
	 * The row kinds stored in FriendsAdapterBean; getItemViewType maps them to 1 and 0, because
	 * view types must run from 0 to getViewTypeCount() - 1.
	 */
	public static final int TYPE_FRIEND = 1;
	public static final int TYPE_GROUP_MANAGER = 2;

	private Context mContext;

	private LayoutInflater mInflater;

	/**
	 * The rows as drawn; index 0 is always the group bean.
	 */
	private List<FriendsAdapterBean> mDataList = new ArrayList<FriendsAdapterBean>();

	/**
	 * The adapter's own copy of the last contact list, so a caller changing its list later does
	 * not alter the rows.
	 */
	private List<FriendDatabaseBean> mFriendList = new ArrayList<FriendDatabaseBean>();

	/**
	 * Created once and reused across rebuilds; its empty id marks it as no real friend.
	 */
	private FriendsAdapterBean mGroupManagerBean;

	/**
	 * -1 means no row's action area is open.
	 */
	private int mCurrentOnClickItemPosition = -1;

	private OnClickItemListenerMy mOnClickItemListenerMy;

	public static class FriendsAdapterBean {
		public FriendDatabaseBean mFriendDatabaseBean;
		public int mAdapterDataType;
	}

	public interface OnClickItemListenerMy {
		void onClickOpen(FriendsListAdapter adapter, int position);
	}

	public FriendsListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mGroupManagerBean = new FriendsAdapterBean();
		mGroupManagerBean.mAdapterDataType = TYPE_GROUP_MANAGER;
		mGroupManagerBean.mFriendDatabaseBean = new FriendDatabaseBean();
		mGroupManagerBean.mFriendDatabaseBean.setId("");
		buildData();
	}

	/**
	 * The group row's unread count is the sum over all groups, its text the last group message.
	 */
	private void updateGroupManagerBean() {
		FriendDatabaseBean groupBean = mGroupManagerBean.mFriendDatabaseBean;
		// The total is asked from IMDatabaseManager anew on each refresh rather than kept.
		groupBean.setNoReadMessageCount(IMDatabaseManager.getInstance().getAllGroupNoReadMsgCount());
		// The row text is always Profile.GROUP_MANAGER_MSG_CONTENT.
		groupBean.setLastMessageBody(Profile.GROUP_MANAGER_MSG_CONTENT);
	}

	private void buildData() {
		// Refreshed first, so the row added at index 0 carries current values.
		updateGroupManagerBean();
		mDataList.clear();
		mDataList.add(mGroupManagerBean);
		for (FriendDatabaseBean friend : mFriendList) {
			FriendsAdapterBean bean = new FriendsAdapterBean();
			bean.mFriendDatabaseBean = friend;
			bean.mAdapterDataType = TYPE_FRIEND;
			mDataList.add(bean);
		}
	}

	/**
	 * Replaces the friend rows with the recent contacts read from the database.
	 */
	public void addDBFriendsData(List<FriendDatabaseBean> friendList) {
		// Takes a new list instead of clearing the old one, and null becomes an empty list, which
		// leaves only the group row.
		mFriendList = new ArrayList<FriendDatabaseBean>();
		if (friendList != null) {
			mFriendList.addAll(friendList);
		}
		buildData();
		notifyDataSetChanged();
	}

	/**
	 * Friend rows are not rebuilt; only the group row's values change before the redraw.
	 */
	public void updateData() {
		updateGroupManagerBean();
		notifyDataSetChanged();
	}

	public void setOnClickItemListenerMy(OnClickItemListenerMy listener) {
		mOnClickItemListenerMy = listener;
	}

	/**
	 * Remembers the row whose action area is open.
	 */
	public void setCurrentOnClickItemPosition(int position) {
		// The listener is told at once; no redraw happens here.
		mCurrentOnClickItemPosition = position;
		if (mOnClickItemListenerMy != null) {
			mOnClickItemListenerMy.onClickOpen(this, position);
		}
	}

	public void resetCurrentOnClickItemPosition(int position) {
		// Closes any open row and redraws; the argument is not used.
		mCurrentOnClickItemPosition = -1;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public FriendsAdapterBean getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mDataList.get(position).mAdapterDataType == TYPE_GROUP_MANAGER ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendsAdapterBean adapterBean = mDataList.get(position);
		FriendDatabaseBean bean = adapterBean.mFriendDatabaseBean;
		boolean isGroup = adapterBean.mAdapterDataType == TYPE_GROUP_MANAGER;
		ViewHolder holder = null;
		// A recycled row of the other kind is not reused.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			if (holder.mIsGroup != isGroup) {
				holder = null;
			}
		}
		if (holder == null) {
			convertView = mInflater.inflate(isGroup ? R.layout.group_manager_layout
					: R.layout.expandable_list_item_3, null);
			holder = new ViewHolder(convertView, isGroup);
			convertView.setTag(holder);
		}
		// Both row kinds pass the last message through FaceUtils.readFaceToTextView; a null body
		// becomes empty text.
		FaceUtils.readFaceToTextView(mContext, holder.mMessage,
				bean.getLastMessageBody() == null ? "" : bean.getLastMessageBody());
		if (bean.getNoReadMessageCount() > 0) {
			holder.mCount.setVisibility(View.VISIBLE);
			holder.mCount.setText("" + bean.getNoReadMessageCount());
		} else {
			holder.mCount.setVisibility(View.GONE);
		}
		// A group holder's head and name views stay null, so only friend rows set them.
		if (!isGroup) {
			holder.mName.setText(bean.getPetName());
			if (!TextUtils.isEmpty(bean.getPictureUrl())) {
				ImageLoader.getInstance().displayImage(bean.getPictureUrl(), holder.mHead,
						Utils.getImageOptions());
			} else {
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_listview_no_head,
						holder.mHead, Utils.getImageOptions());
			}
		}
		return convertView;
	}

	private class ViewHolder {
		boolean mIsGroup;
		ImageView mHead;
		TextView mName;
		TextView mMessage;
		TextView mCount;

		public ViewHolder(View view, boolean isGroup) {
			mIsGroup = isGroup;
			if (isGroup) {
				// The group layout has only a message view and a count view.
				mMessage = (TextView) view.findViewById(R.id.group_message);
				mCount = (TextView) view.findViewById(R.id.group_no_read_count);
			} else {
				mHead = (ImageView) view.findViewById(R.id.friend_head_iv);
				mName = (TextView) view.findViewById(R.id.friend_name_tv);
				mMessage = (TextView) view.findViewById(R.id.friend_news_tv);
				mCount = (TextView) view.findViewById(R.id.friend_news_count);
			}
		}
	}
}
