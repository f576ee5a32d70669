/*
 * Holds the people chosen for a new group and shows them as avatar items. Items are appended
 * through addData and dropped by position or by user id. removeData never removes position 0 and
 * never removes the current user (Profile.getUID). getData returns the adapter's own list, so
 * changes made through it need a separate notifyDataSetChanged.
 */
package com.torvano.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvano.im.R;
import com.torvano.im.database.FriendDatabaseBean;
import com.torvano.im.profile.Profile;
import com.torvano.im.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AddGroupTopListAdapter extends BaseAdapter {
	private Context mContext;
	private List<FriendDatabaseBean> mDataList;
	
	public AddGroupTopListAdapter(Context context) {
		mContext = context;
		mDataList = new ArrayList<FriendDatabaseBean>();
	}
	
	public void addData(List<FriendDatabaseBean> mFriendList){
		mDataList.addAll(mFriendList);
		notifyDataSetChanged();
	}
	
	public void addData(FriendDatabaseBean mFriend){
		mDataList.add(mFriend);
		notifyDataSetChanged();
	}
	public void removeData(int position){
		// Position 0 is always kept, so removeData(0) changes nothing. Positions at or past the
		// size are ignored as well.
		if(position == 0){
			return;
		}
		
		if(position < mDataList.size()){
			mDataList.remove(position);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * 删除列表中与userId相同的用户(当前用户除外)
	 * @param userId
	 */
	public void removeData(String userId){
		
		if (TextUtils.equals(userId, Profile.getUID())) {
			return;
		}
		// Only the first match is removed. The method returns right after the removal, so the loop
		// never continues over the changed list.
		for (FriendDatabaseBean bean : mDataList) {
			if (TextUtils.equals(bean.getId(), userId)) {
				mDataList.remove(bean);
				notifyDataSetChanged();
				return;
			}
		}
	}
	
	public List<FriendDatabaseBean> getData(){
		return mDataList;
	}
	
	public int getPosition(String userId) {
		
		// A null list, an empty id or no match all return 0, which is the same result as a match
		// in the first slot.
		if (mDataList == null || TextUtils.isEmpty(userId)) {
			return 0;
		}
		for (int i = 0; i < mDataList.size(); i++) {
			FriendDatabaseBean mFriendDatabaseBean =  mDataList.get(i);
			if (TextUtils.equals(userId, mFriendDatabaseBean.getId())) {
				return i;
			}
		}
		
		return 0;
	}
	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position returns null instead of throwing.
		return position < mDataList.size() ? mDataList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.add_group_top_list_top_item_view, null);
		
		ImageView image = (ImageView)v.findViewById(R.id.add_group_top_list_item_image);
		// The default head is set first, and ImageLoader then replaces it with the avatar or the
		// default drawable.
		image.setImageResource(R.drawable.default_gridview_no_head);
		
		FriendDatabaseBean mFriendDatabaseBean = mDataList.get(position);
		if(!TextUtils.isEmpty(mFriendDatabaseBean.getPictureUrl())){
			ImageLoader.getInstance().displayImage(mFriendDatabaseBean.getPictureUrl(), image,
					Utils.getImageOptions());// 加载头像
		}else {
			ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_listview_no_head, image, Utils.getImageOptions());
		}
		return v;
	}

}
