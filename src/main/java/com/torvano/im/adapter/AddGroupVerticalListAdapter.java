/*
 * Backs a checkable friend list, grouped under letter header rows, for picking group members.
 * addData wraps each friend in an AddGroupFriendBean, and addFriendDataTag then inserts a header
 * row wherever the first-letter value changes. Headers and friends share one list, so every
 * position counts header rows. Selection lives in each bean's isSelected flag and is set or
 * cleared by position or by user id. Checkbox changes are passed, with their row position, to the
 * registered listener.
 */
package com.torvano.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvano.im.R;
import com.torvano.im.database.FriendDatabaseBean;
import com.torvano.im.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AddGroupVerticalListAdapter extends BaseAdapter {
	private Context mContext;
	private List<AddGroupFriendBean> mDataList;
	
	public AddGroupVerticalListAdapter(Context context) {
		mContext = context;
		mDataList = new ArrayList<AddGroupFriendBean>();
	}
	
	public void initData(){
		
	}
	
	public void addData(List<FriendDatabaseBean> mFriendList){
		if (mDataList == null) {
			mDataList = new ArrayList<AddGroupFriendBean>();
		}
		for (FriendDatabaseBean mFriendDatabaseBean : mFriendList) {
			AddGroupFriendBean mAddGroupFriendBean = new AddGroupFriendBean();
			// The new bean is only used as a receiver. createAddGroupFriendBeanFromFriend returns
			// a separate, unselected bean that wraps the friend.
			mDataList.add(mAddGroupFriendBean.createAddGroupFriendBeanFromFriend(mFriendDatabaseBean));
		}
		// Headers are added after the new friends are appended, and headers already in the list
		// are reused as the walk passes them.
		addFriendDataTag();
		notifyDataSetChanged();
	}
	
	public void addSelectedData(int position){
		if(position < mDataList.size()){
			// Only the flag is set, with no notifyDataSetChanged, so the change appears on the
			// next redraw. A position can also point at a header row.
			mDataList.get(position).isSelected = true;
		}
	}
	
	/**
	 * 找到mSelectedIdList中每个成员与本地的mDataList进行比较,找到与之匹配的mFriendDatabaseBean
	 * 找到后就将其isSelected设置为true
	 * @param mSelectedIdList
	 */
	public void addSelectedData(List<String> mSelectedIdList) {
		
		if (mDataList == null) {// mDataLisa本地的邀请进群列表会保存用户
			return;
		}
		// For each id, the inner loop stops at the first matching friend, and header rows are
		// skipped because they have no friendDatabaseBean. Ids with no match are ignored.
		for (String mSelectedId : mSelectedIdList) {
			for (AddGroupFriendBean mAddGroupFriend : mDataList) {
				if (mAddGroupFriend.friendDatabaseBean == null ) {
					continue;
				}
				if (TextUtils.equals(mAddGroupFriend.friendDatabaseBean.getId(), mSelectedId)) {
					mAddGroupFriend.isSelected = true;
					break;
				}
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * 返回本地mDataList中的与mSelectedIdList相匹配的mFriendDatabaseBean
	 * @param mSelectedIdList
	 * @return
	 */
	public ArrayList<FriendDatabaseBean> getSelectedFriendBeanData(List<String> mSelectedIdList) {
		
		if (mDataList == null) {// mDataLisa本地的邀请进群列表会保存用户
			return null;
		}
		
		// Results follow the order of mSelectedIdList, not list order. Each matched friend is also
		// marked selected here without a redraw.
		ArrayList<FriendDatabaseBean> selectBeanList = new ArrayList<FriendDatabaseBean>();
		for (String mSelectedId : mSelectedIdList) {
			for (AddGroupFriendBean mAddGroupFriend : mDataList) {

				if (mAddGroupFriend.friendDatabaseBean == null ) {
					continue;
				}
				if (TextUtils.equals(mAddGroupFriend.friendDatabaseBean.getId(), mSelectedId)) {
					mAddGroupFriend.isSelected = true;
					selectBeanList.add(mAddGroupFriend.friendDatabaseBean);
					break;
				}
			}
		}
		return selectBeanList;
	}
	public void removeSelectedData(int position){
		if(mDataList != null && position < mDataList.size()){
			mDataList.get(position).isSelected = false;
		}
	}
	/**
	 * 取消userId对应用户的选中状态
	 * @param userId
	 */
	public void removeSelectedData(String userId){
		
		if (mDataList == null) {
			return;
		}
		for (AddGroupFriendBean bean : mDataList) {
			// Header rows are skipped, since they carry no friendDatabaseBean.
			if (bean.isTag) {
				continue;
			}
			if (TextUtils.equals(bean.friendDatabaseBean.getId(), userId)) {
				bean.isSelected = false;
				notifyDataSetChanged();
				return;
			}
		}
	}
	public void addFriendDataTag(){
		if(mDataList != null && mDataList.size() >= 0){
			String tagStr = "";
			// tagStr tracks the current letter. For example, friends A, A, B with no headers: at
			// i=0, A differs from "", so header A goes in at 0 and the friend shifts to 1. i=1 and
			// i=2 match A. At i=3, B differs, so header B is inserted. The result is A, friend,
			// friend, B, friend. Grouping relies on the input already being ordered, because an A
			// that follows a B gets a second A header.
			for (int i = 0; i < mDataList.size(); i++) {
				AddGroupFriendBean mAddGroupFriend = mDataList.get(i);
				if (mAddGroupFriend.isTag) {// 上次加入的头行，沿用其字母
					tagStr = mAddGroupFriend.tagStr;
					continue;
				}
				String mFirstEn = mAddGroupFriend.friendDatabaseBean.getFirstEn();
				if (!TextUtils.equals(mFirstEn, tagStr)) {
					AddGroupFriendBean mTagBean = new AddGroupFriendBean();
					mTagBean.isTag = true;
					mTagBean.tagStr = mFirstEn;
					// Inserting at i moves the current friend to i+1, where the next pass finds
					// that it equals the new tagStr and moves on.
					mDataList.add(i, mTagBean);
					tagStr = mFirstEn;
				}
			}
		}
	}
	
	OnMyCheckBoxCheckedChangedListener mCheckBoxChanged;
	
	public void setOnMyCheckBoxChangedListener(OnMyCheckBoxCheckedChangedListener myCheckedChangeListener){
		this.mCheckBoxChanged = myCheckedChangeListener;
	}
	
	public interface OnMyCheckBoxCheckedChangedListener{
		void onCheckedChanged(int position, boolean isChecked);
	}
	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		 final AddGroupFriendBean bean = mDataList.get(position);
		// Header rows and friend rows use separate layouts, and each is inflated fresh on every
		// call.
		if(bean.isTag){
			view = inflater.inflate(R.layout.add_group_v_list_item_view_tag, null);
			TextView tv = (TextView)view.findViewById(R.id.list_item_view_tag_tv);
			
			tv.setText(bean.tagStr);
		}else{
			view = inflater.inflate(R.layout.add_group_v_list_item_view, null);
			ViewHolder holder = new ViewHolder(view);
			view.setTag(holder);
			
			// The checked state is restored while the new checkbox has no listener yet, so
			// restoring it does not fire onCheckedChanged.
			holder.checkBox.setChecked(bean.isSelected);
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Reports the row position, which counts header rows. This needs a listener
					// set through setOnMyCheckBoxChangedListener.
					mCheckBoxChanged.onCheckedChanged(position, isChecked);
				}
				
			});
			holder.userName.setText(bean.friendDatabaseBean.getPetName());
			if (!TextUtils.isEmpty(bean.friendDatabaseBean.getPictureUrl()))
				ImageLoader.getInstance().displayImage(
						bean.friendDatabaseBean.getPictureUrl(), holder.headImage,
						Utils.getImageOptions());
			else {
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_listview_no_head, holder.headImage, Utils.getImageOptions());
			}
		}
		
		return view;
	}
	
	class ViewHolder{
		CheckBox checkBox;
		ImageView headImage;
		TextView userName;
		
		public ViewHolder(View item) {
			checkBox = (CheckBox)item.findViewById(R.id.add_group_v_list_item_checkbox);
			headImage = (ImageView)item.findViewById(R.id.add_group_v_list_item_head_image);
			userName = (TextView)item.findViewById(R.id.add_group_v_list_item_user_name);
		}
	}

	/**
	 * A row is either a header (isTag with tagStr) or a friend (friendDatabaseBean with
	 * isSelected).
	 */
	public class AddGroupFriendBean{
		
		public boolean isTag;
		public boolean isSelected;
		public String tagStr;
		public FriendDatabaseBean friendDatabaseBean;
		/**
		 * 将一个FriendDatabaseBean转化为AddGroupFriendBean
		 * @param friendBean
		 * @return
		 */
		public AddGroupFriendBean createAddGroupFriendBeanFromFriend(FriendDatabaseBean friendBean){
			AddGroupFriendBean bean = new AddGroupFriendBean();
			bean.isTag = false;
			bean.isSelected = false;
			bean.friendDatabaseBean = friendBean;
			
			return bean;
		}
		
		/**
		 * 将一个String转化为AddGroupFriendBean
		 * @param tagStr
		 * @return
		 */
		public AddGroupFriendBean createAddGroupFriendTagFromString(String tagStr){
			// Builds a header bean that has no friend attached.
			AddGroupFriendBean bean = new AddGroupFriendBean();
			
			bean.isTag = true;
			bean.isSelected = false;
			bean.tagStr = tagStr;
			
			return bean;
		}
	}
}
