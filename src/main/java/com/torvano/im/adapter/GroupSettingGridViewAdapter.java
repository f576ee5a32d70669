/*
 * Cells 0 to n-1 show the n members not marked deleted, cell n is add and cell n+1 is remove.
 * getView sets both the content and the click handling of every cell. Every change of state ends
 * in notifyDataSetChanged, which is overridden to reload the members from IMDatabaseManager first,
 * so each redraw reads the database on the calling thread. The real add and delete work belongs to
 * the listener; without one, clicks only toggle the mode and reload.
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
import com.torvano.im.database.GroupMemberDatabaseBean;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The member grid of the group settings. It reads the group's members from the database itself,
 * and ends with an "add" cell and a "remove" cell. The remove cell switches a remove badge on
 * every member; a badge reports that member, after which the grid is read again.
 */
public class GroupSettingGridViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private String mGroupId;

	private List<GroupMemberDatabaseBean> mMemberList = new ArrayList<GroupMemberDatabaseBean>();

	/**
	 * True while remove badges show; the remove cell flips it and the add cell clears it.
	 */
	private boolean mIsRemoveMode = false;

	private OnAddFriendToGroupListener mOnAddFriendToGroupListener;

	public interface OnAddFriendToGroupListener {
		void onAddFriendListener();

		void onRemoveFriendListener(int position);
	}

	public GroupSettingGridViewAdapter(Context context, String groupId) {
		mInflater = LayoutInflater.from(context);
		mGroupId = groupId;
		// Members are read here, so getCount is right before the first draw.
		loadMembers();
	}

	private void loadMembers() {
		// Starts empty on every load; a null result leaves the grid with only the add and remove
		// cells.
		mMemberList = new ArrayList<GroupMemberDatabaseBean>();
		List<GroupMemberDatabaseBean> list = IMDatabaseManager.getInstance().getGroupMembersListDatabase(mGroupId);
		if (list != null) {
			for (GroupMemberDatabaseBean member : list) {
				// Rows flagged IS_DELETE_YES are skipped, so positions count only live members.
				if (member.getIsDelete() != GroupMemberDatabaseBean.IS_DELETE_YES) {
					mMemberList.add(member);
				}
			}
		}
	}

	/**
	 * Reads the members from the database again before the grid is redrawn.
	 */
	@Override
	public void notifyDataSetChanged() {
		loadMembers();
		super.notifyDataSetChanged();
	}

	public void setOnAddFriendToGroupListener(OnAddFriendToGroupListener listener) {
		mOnAddFriendToGroupListener = listener;
	}

	/**
	 * Ids of the loaded members in grid order; rows marked deleted are not included.
	 */
	public ArrayList<String> getAlreadyInGroupFriendIdList() {
		ArrayList<String> idList = new ArrayList<String>();
		for (GroupMemberDatabaseBean member : mMemberList) {
			idList.add(member.getUserID());
		}
		return idList;
	}

	/**
	 * Valid only for positions 0 to size-1; the two action cells have no user.
	 */
	public String getUserId(int position) {
		return mMemberList.get(position).getUserID();
	}

	@Override
	public int getCount() {
		// Two extra cells: with 3 members the count is 5, with add at position 3 and remove at 4.
		return mMemberList.size() + 2;
	}

	@Override
	public Object getItem(int position) {
		return position < mMemberList.size() ? mMemberList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// No holder is used: the views are found on every bind, and a recycled cell may come from
		// either branch, so each branch sets every view it uses.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.group_setting_gridview_item, null);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.gridView_item_image);
		TextView name = (TextView) convertView.findViewById(R.id.gridView_item_name);
		View remove = convertView.findViewById(R.id.gridView_item_del);
		if (position < mMemberList.size()) {
			GroupMemberDatabaseBean member = mMemberList.get(position);
			name.setText(member.getPetName());
			// A null or empty URL loads the bundled default head through the same loader and
			// options.
			if (!TextUtils.isEmpty(member.getPictureUrl())) {
				ImageLoader.getInstance().displayImage(member.getPictureUrl(), image, Utils.getImageOptions());
			} else {
				ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_gridview_no_head,
						image, Utils.getImageOptions());
			}
			remove.setVisibility(mIsRemoveMode ? View.VISIBLE : View.GONE);
			// position is the member index at bind time; the listener gets it before the reload,
			// so it must resolve the user (for example with getUserId) before the list changes.
			remove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mOnAddFriendToGroupListener != null) {
						mOnAddFriendToGroupListener.onRemoveFriendListener(position);
					}
					// Reloads from the database, so the removal shows only if the listener has
					// already written it.
					notifyDataSetChanged();
				}
			});
			// Member cells take no click themselves; this clears a handler a recycled action cell
			// may still carry.
			convertView.setOnClickListener(null);
			convertView.setClickable(false);
		} else {
			// True at position n (add), false at n+1 (remove).
			final boolean isAdd = position == mMemberList.size();
			// Stops a member image still loading into this recycled view, which would otherwise
			// replace the icon.
			ImageLoader.getInstance().cancelDisplayTask(image);
			image.setImageResource(isAdd ? R.drawable.chat_setting_btn_add : R.drawable.chat_setting_btn_remove);
			name.setText(isAdd ? R.string.add : R.string.remove);
			remove.setVisibility(View.GONE);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isAdd) {
						// Remove mode is switched off before adding, so no badges show when the
						// grid returns.
						mIsRemoveMode = false;
						if (mOnAddFriendToGroupListener != null) {
							mOnAddFriendToGroupListener.onAddFriendListener();
						}
					} else {
						// Each tap on the remove cell toggles the badges.
						mIsRemoveMode = !mIsRemoveMode;
					}
					notifyDataSetChanged();
				}
			});
		}
		return convertView;
	}
}
