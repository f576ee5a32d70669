/*
 * Shows pending friend requests as list rows, each with accept and decline buttons. The list is
 * read from SocketReceiveTools when the adapter is built and again whenever its add-friend or
 * match-contact callback fires. Each entry that has no user info starts an HTTP lookup, and a
 * successful lookup writes the info into every entry with that user id and then redraws. A button
 * tap becomes an onSure or onCancel call carrying the row position, which getView stored in the
 * button's tag.
 */
package com.torvano.im.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvano.im.R;
import com.torvano.im.data.AskAddFriendData;
import com.torvano.im.http.BasicInfo;
import com.torvano.im.http.HttpLoader;
import com.torvano.im.http.HttpRunnable;
import com.torvano.im.http.bean.DefaultMessageBean;
import com.torvano.im.http.bean.UserInfoBean;
import com.torvano.im.http.getUserInfo;
import com.torvano.im.socket.AddFriendMsgListener;
import com.torvano.im.socket.MatchContactListener;
import com.torvano.im.socket.SocketReceiveTools;
import com.torvano.im.utils.FaceUtils;
import com.torvano.im.utils.Utils;

import java.util.ArrayList;

public class AddFriendMsgAdapter extends BaseAdapter implements View.OnClickListener {
	private Activity mContext;
	private LayoutInflater mInflater;
	private ArrayList<AskAddFriendData> mAddFriendDataList;

	private AddFriendMsgListener mAddFriendMsgListener = null;
	private MatchContactListener mMatchContactListener = null;

	/**
	 * The socket callbacks are registered before the first refreshData, so the list loads once
	 * right away and then reloads on each later event.
	 */
	public AddFriendMsgAdapter(Activity context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		initAddFriendListener();
		refreshData();
	}

	/**
	 * Both callbacks ignore their payload and only call refreshData, so the rows always reflect
	 * the list SocketReceiveTools returns at that moment.
	 */
	private void initAddFriendListener() {// 好友的有关监听
		// 添加好友的请求
		mAddFriendMsgListener = new AddFriendMsgListener() {

			@Override
			public void onAddFriendMsg(AskAddFriendData data) {
				refreshData();
			}
		};
		SocketReceiveTools.getInstance(mContext).setOnAddFriendListener(
				mAddFriendMsgListener);
		// 同意添加好友的消息
		mMatchContactListener = new MatchContactListener() {

			@Override
			public void onMatchContactResult(DefaultMessageBean matchMessageBean) {
				refreshData();
			}
		};
		SocketReceiveTools.getInstance(mContext).setOnMatchContactListener(
				mMatchContactListener);
	}

	/**
	 * 刷新数据
	 */
	public void refreshData() {
		mAddFriendDataList = SocketReceiveTools.getInstance(mContext)
				.getAddFriendDataList();
		// Each entry without info gets its own request, so two requests from one user start two
		// lookups. An entry whose lookup is still pending, or has failed, is requested again on
		// the next refresh.
		for (int i = 0; i < mAddFriendDataList.size(); i++) {
			AskAddFriendData addFriendData = mAddFriendDataList.get(i);
			if (null == addFriendData.getmUserInfoBean()) {// 没有加载数据，从服务器上加载
				String userId = addFriendData.getmUserId();
				getFriendInfo(userId);
			}
		}
		// This redraw runs before any lookup returns, so new rows first show the raw user id as
		// their name until updateUserInfo fills in the details.
		notifyDataSetChanged();
	}

	/**
	 * 从显示View和数据集合中都删除position位置的数据
	 * 
	 * @param position
	 */
	public void removeItemFromList(int position) {
		// Positions at or past the end are ignored. For example, with size 3, position 3 gives 3 <
		// 4 and returns with no change.
		if (mAddFriendDataList == null
				|| mAddFriendDataList.size() < position + 1) {
			return;
		}

		mAddFriendDataList.remove(position);

		notifyDataSetChanged();
	}

	/**
	 * 获取用户的UserInfoBean
	 * 
	 * @param userId
	 */
	private void getFriendInfo(final String userId) {
		// An empty or null id sends no request, so that row keeps showing its id. onError does
		// nothing, so a failed lookup is only retried by a later refreshData.
		if (!TextUtils.isEmpty(userId)) {
			getUserInfo userInfo = new getUserInfo(userId);
			HttpRunnable<UserInfoBean> userInfoRunnable = new HttpRunnable<UserInfoBean>(
					mContext, userInfo) {
				@Override
				protected void onSucceed(BasicInfo info) {
					// The cast holds because this runnable was built with the getUserInfo request
					// created just above.
					getUserInfo ui = (getUserInfo) info;
					updateUserInfo(userId, ui.mUserInfoBean);
				}

				@Override
				protected void onError(BasicInfo info) {
				}
			};
			HttpLoader.getInstance().submit(userInfoRunnable);
		}
	}

	/**
	 * 获取用户信息成功,更新数据集合
	 * 
	 * @param userInfoBean
	 *            用户个人信息
	 */
	public void updateUserInfo(String userId, UserInfoBean userInfoBean) {

		if (mAddFriendDataList != null && mAddFriendDataList.size() > 0) {
			// Every entry with a matching id gets the same bean, so repeated requests from one
			// user all show the fetched name and avatar.
			for (int i = 0; i < mAddFriendDataList.size(); i++) {
				AskAddFriendData addFriendData = mAddFriendDataList.get(i);
				if (TextUtils.equals(userId, addFriendData.getmUserId())) {
					mAddFriendDataList.get(i).setmUserInfoBean(userInfoBean);
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mAddFriendDataList.size();
	}

	@Override
	public AskAddFriendData getItem(int position) {
		return mAddFriendDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is never reused, so the holder is
		// rebuilt for each row.
		convertView = mInflater
				.inflate(R.layout.expandable_list_item_3_add_friend, null);
		AddFriendViewHodler viewHolder = new AddFriendViewHodler(convertView);

		final AskAddFriendData data = getItem(position);
		UserInfoBean userInfoBean = data.getmUserInfoBean();
		// Without fetched info, a placeholder bean uses the user id as the name. Unless that bean
		// supplies a picture url, the default head image is shown.
		if (null == userInfoBean) {
			userInfoBean = new UserInfoBean();
			userInfoBean.setPetName(data.getmUserId());
		}
		viewHolder.mNameTv.setText(userInfoBean.getPetName());
		viewHolder.mNewMessageCount.setVisibility(View.GONE);

		// The request text goes through FaceUtils so that any emoticon codes in it are rendered
		// into the TextView.
		if (!TextUtils.isEmpty(data.getmAddFriendInformation())) {
			FaceUtils.readFaceToTextView(mContext, viewHolder.mNewMessage,
					data.getmAddFriendInformation());
		} else
			viewHolder.mNewMessage.setText("");

		if (!TextUtils.isEmpty(userInfoBean.getPictureUrl()))
			ImageLoader.getInstance().displayImage(userInfoBean.getPictureUrl(),
					viewHolder.mHeadIv, Utils.getImageOptions());// 加载头像
		else {
			ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_listview_no_head, viewHolder.mHeadIv, Utils.getImageOptions());
		}
		// Both buttons carry the row position as their tag. onClick reads it back as an Integer
		// and uses the view id to choose the callback.
		viewHolder.mSureAdd.setTag(position);
		viewHolder.mCancelAdd.setTag(position);
		viewHolder.mCancelAdd.setOnClickListener(this);
		viewHolder.mSureAdd.setOnClickListener(this);
		return convertView;
	}

	private class AddFriendViewHodler {

		TextView mNameTv;
		ImageView mHeadIv;
		TextView mNewMessageCount;
		TextView mNewMessage;
		TextView mNewMessageTime;
		TextView mSureAdd;
		TextView mCancelAdd;

		public AddFriendViewHodler(View convertView) {
			mNameTv = (TextView) convertView.findViewById(R.id.friend_name_tv);
			mHeadIv = (ImageView) convertView
					.findViewById(R.id.friend_head_iv);
			mNewMessage = (TextView) convertView
					.findViewById(R.id.friend_news_tv);
			mNewMessageTime = (TextView) convertView
					.findViewById(R.id.friend_news_time);
			mNewMessageCount = (TextView) convertView
					.findViewById(R.id.friend_news_count);
			mCancelAdd = (TextView) convertView
					.findViewById(R.id.friend_add_cancel);
			mSureAdd = (TextView) convertView.findViewById(R.id.friend_add_sure);

		}
	}

	// listener
	private onAddFriendBtnListener mBtnListener;

	/**
	 * Receives the tapped row position. If no listener is set, taps on either button do nothing.
	 */
	public interface onAddFriendBtnListener {
		void onSure(int position);

		void onCancel(int position);
	}

	public void setOnAddFriendBtnListener(onAddFriendBtnListener listener) {
		this.mBtnListener = listener;
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		int vId = v.getId();
		switch (vId) {
		case R.id.friend_add_cancel:
			if (mBtnListener != null) {
				mBtnListener.onCancel(position);
			}
			break;
		case R.id.friend_add_sure:
			if (mBtnListener != null) {
				mBtnListener.onSure(position);
			}
			break;

		default:
			break;
		}

	}

}
