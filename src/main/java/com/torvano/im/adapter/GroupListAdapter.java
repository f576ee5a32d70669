/*
 * Backs the group list: setData copies the given beans into a fresh list and asks the view to
 * redraw, and getView then binds one bean per row. Each row is inflated once and reuses a
 * ViewHolder stored as the view's tag. The last message is shown through
 * FaceUtils.readFaceToTextView rather than plain setText. The unread badge appears only for counts
 * above zero.
 */
package com.torvano.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvano.im.R;
import com.torvano.im.data.GroupItemDatabaseBean;
import com.torvano.im.utils.FaceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per group: its name, its last message and its unread count.
 */
public class GroupListAdapter extends BaseAdapter {

	private Context mContext;

	private LayoutInflater mInflater;

	private List<GroupItemDatabaseBean> mGroupList = new ArrayList<GroupItemDatabaseBean>();

	public GroupListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	public void setData(List<GroupItemDatabaseBean> groupList) {
		// A new list each time, so later changes to the caller's list don't reach the adapter;
		// null clears all rows.
		mGroupList = new ArrayList<GroupItemDatabaseBean>();
		if (groupList != null) {
			mGroupList.addAll(groupList);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mGroupList.size();
	}

	@Override
	public GroupItemDatabaseBean getItem(int position) {
		return mGroupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position itself, so ids follow the order of the current list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_group_manager, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries the holder set in the branch above.
			holder = (ViewHolder) convertView.getTag();
		}
		GroupItemDatabaseBean bean = mGroupList.get(position);
		holder.mName.setText(bean.getmGroupName());
		// A null last message becomes empty text, so a recycled row never keeps the previous
		// group's message.
		FaceUtils.readFaceToTextView(mContext, holder.mMessage,
				bean.getmLastMsgContent() == null ? "" : bean.getmLastMsgContent());
		// Example: a count of 3 shows "3"; 0 or less hides the badge with GONE, so it takes no
		// space.
		if (bean.getmNoReadCount() > 0) {
			holder.mCount.setVisibility(View.VISIBLE);
			holder.mCount.setText("" + bean.getmNoReadCount());
		} else {
			holder.mCount.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Looks up the three text views once per inflated row.
	 */
	private class ViewHolder {
		TextView mName;
		TextView mMessage;
		TextView mCount;

		public ViewHolder(View view) {
			mName = (TextView) view.findViewById(R.id.group_name);
			mMessage = (TextView) view.findViewById(R.id.group_message);
			mCount = (TextView) view.findViewById(R.id.group_no_read_count);
		}
	}
}
