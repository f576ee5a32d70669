/*
 * Backs a list view of friend records found in the local database, one row per FriendDatabaseBean.
 * Callers add results with addData, empty the list with clearData, and read a row's id with
 * getUserId. getView reuses row views through a ViewHolder kept in the view's tag. It shows the
 * pet name and loads the avatar through ImageLoader, falling back to a bundled drawable when the
 * picture URL is empty. Rows reuse the friends list layout, with its unread badge, more button and
 * bar views hidden.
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.torvano.im.R;
import com.torvano.im.database.FriendDatabaseBean;
import com.torvano.im.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SearchFromDBAdapter extends BaseAdapter{
	
	private LayoutInflater mInflater;
	
	private DisplayImageOptions mOptions;
	
	private List<FriendDatabaseBean> mSearchResultList = new ArrayList<FriendDatabaseBean>();
	
	public SearchFromDBAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		// Options for the fallback avatar only: cached on disc and in memory, drawn with a corner
		// radius of 1000 so the image comes out round, and reset before loading so a recycled row
		// does not keep the previous avatar.
		mOptions = new DisplayImageOptions.Builder().cacheOnDisc().cacheInMemory()
				.displayer(new RoundedBitmapDisplayer(1000)).resetViewBeforeLoading().build();
	}
	
	public void addData(List<FriendDatabaseBean> searchResultList){
		if (mSearchResultList == null) {
			mSearchResultList = new ArrayList<FriendDatabaseBean>();
		}
		// Appends rather than replaces, so a new search needs clearData first; a null list makes
		// addAll throw NullPointerException.
		mSearchResultList.addAll(searchResultList);
		this.notifyDataSetChanged();
	}
	
	public void clearData(){
		mSearchResultList.clear();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Position must lie in 0 to getCount() - 1, or get throws IndexOutOfBoundsException.
	 */
	public String getUserId(int position){
		return mSearchResultList.get(position).getId();
	}

	@Override
	public int getCount() {
		return mSearchResultList.size();
	}

	@Override
	public Object getItem(int position) {
		return mSearchResultList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids shift whenever the list is cleared or refilled.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		FriendDatabaseBean bean = mSearchResultList.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.friends_list_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (bean != null) {
			holder.mNameTv.setText(bean.getPetName());
			if (!TextUtils.isEmpty(bean.getPictureUrl())) {
				ImageLoader.getInstance().displayImage(bean.getPictureUrl(), holder.mHeadIv, Utils.getImageOptions());
			}else{
				// no picture: show the bundled default head image
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_listview_no_head, holder.mHeadIv, mOptions);
			}
		}
		// Hidden on every bind, because these rows never show an unread count.
		holder.mNewMessageCount.setVisibility(View.GONE);
		return convertView;
	}
	
	private class ViewHolder{
		TextView mNewMessageCount;
		TextView mNameTv;
		ImageView mHeadIv;
		
		public ViewHolder(View view) {
			mNewMessageCount = (TextView) view.findViewById(R.id.friend_news_count);
			mNameTv = (TextView) view.findViewById(R.id.friend_name_tv);
			mHeadIv = (ImageView) view.findViewById(R.id.friend_head_iv);
			// These views are hidden once, when a fresh row is inflated; reused rows keep them
			// hidden because the holder is only built for new views.
			view.findViewById(R.id.item_more).setVisibility(View.GONE);
			view.findViewById(R.id.lift_v_bar).setVisibility(View.GONE);
		}
	}

}
