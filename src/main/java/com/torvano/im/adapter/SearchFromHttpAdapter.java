/*
 * Backs a list view of users returned by a server search, one row per SearchResultBean. Results
 * are added with addData, dropped with clearData, and a row's user id is read with getUserId.
 * getView recycles rows through a ViewHolder stored as the view tag. It sets the pet name and
 * loads the avatar URL through ImageLoader, or a bundled default drawable with round options when
 * the URL is empty. The shared friends row layout is used, with its badge, more and bar views
 * hidden.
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
import com.torvano.im.http.bean.SearchResultBean;
import com.torvano.im.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SearchFromHttpAdapter extends BaseAdapter{
	
	private LayoutInflater mInflater;
	
	private DisplayImageOptions mOptions;
	
	private List<SearchResultBean> mSearchResultList = new ArrayList<SearchResultBean>();
	
	public SearchFromHttpAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		// Used only for the default drawable: disc and memory caching, radius 1000 for a round
		// image, and a reset so a reused ImageView is cleared before the new image arrives.
		mOptions = new DisplayImageOptions.Builder().cacheOnDisc().cacheInMemory()
				.displayer(new RoundedBitmapDisplayer(1000)).resetViewBeforeLoading().build();
	}
	
	public void addData(List<SearchResultBean> searchResultList){
		if (mSearchResultList == null) {
			mSearchResultList = new ArrayList<SearchResultBean>();
		}
		// Results accumulate across calls until clearData runs; passing null throws
		// NullPointerException from addAll.
		mSearchResultList.addAll(searchResultList);
		this.notifyDataSetChanged();
	}
	
	public void clearData(){
		mSearchResultList.clear();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Valid positions run from 0 to getCount() - 1; anything else throws
	 * IndexOutOfBoundsException.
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
		// Ids equal positions and are not tied to the user, so they change after a clear and
		// refill.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		SearchResultBean bean = mSearchResultList.get(position);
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
		// Search rows carry no unread messages, so the badge is hidden on each bind.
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
			view.findViewById(R.id.item_more).setVisibility(View.GONE);
			// Done only when the row is first inflated, so both views stay hidden for every later
			// reuse of that row.
			view.findViewById(R.id.lift_v_bar).setVisibility(View.GONE);
		}
	}

}
