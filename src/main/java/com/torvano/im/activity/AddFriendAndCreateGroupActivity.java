/*
 * Lets the user pick friends either to create a new group or to add members to an existing one,
 * depending on which start overload opened the screen. Friends are read from the local database on
 * a worker thread and reach the vertical checkbox list through mHandler; any ids passed in are
 * then checked and mirrored into a horizontal strip of chosen avatars, whose size the confirm
 * label shows. Confirming either sends an add-member socket message holding only the ids that were
 * not in the original selection, or posts a create-group request. A successful creation, like an
 * add-member notice for this group, refetches all groups and writes them to the database on a
 * separate thread.
 */
package com.torvano.im.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvano.im.R;
import com.torvano.im.adapter.AddGroupTopListAdapter;
import com.torvano.im.adapter.AddGroupVerticalListAdapter;
import com.torvano.im.database.FriendDatabaseBean;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.http.BasicInfo;
import com.torvano.im.http.CreateGroupInfo;
import com.torvano.im.http.GetAllGroupListInfo;
import com.torvano.im.http.HttpLoader;
import com.torvano.im.http.HttpRunnable;
import com.torvano.im.http.bean.CreateGroupHttpBean;
import com.torvano.im.http.bean.DefaultMessageBean;
import com.torvano.im.http.bean.GroupMemberItemBean;
import com.torvano.im.socket.OnAddMemberListener;
import com.torvano.im.socket.SendOutMessageManager;
import com.torvano.im.socket.SocketReceiveTools;
import com.torvano.im.utils.MyLog;
import com.torvano.im.widget.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

public class AddFriendAndCreateGroupActivity extends Activity implements View.OnClickListener {
    private HorizontalListView mHorizontalListView;
    private ListView mVListView;

    /**
     * Current group members when opened for an existing group; the bundle value replaces this
     * initial list and is null when the one-argument start was used.
     */
    public ArrayList<String> mSelectedIdList = new ArrayList<String>();
    private ArrayList<String> mNewAddIdList = new ArrayList<String>();

    private static final String KEY_SELECTED_ID_LIST = "selectedIdList";
    private static final String KEY_IS_HAVE_GROUP = "isHaveGroup";
    private static final String KEY_GROUP_ID = "groupId";
    private boolean mIsHaveGroup; //是否调用了发起群聊
    private String mGroupId;
    private String mAddMemberUUID;

    private AddGroupTopListAdapter mAddGroupTopListAdapter;
    private AddGroupVerticalListAdapter mVListAdapter;

    /**
     * Message code under which the worker thread hands the database friend list to mHandler.
     */
    private static final int WHAT_UPDATE_NORMAL_FRIEND_LIST = 2;

    /**
     * Create-group mode: the bundle carries no group id and no preselected ids.
     */
    public static void start(Context context) {
        Intent i = new Intent();
        i.setClass(context, AddFriendAndCreateGroupActivity.class);
        Bundle b = new Bundle();
        b.putBoolean(KEY_IS_HAVE_GROUP, false);
        i.putExtras(b);
        context.startActivity(i);
    }

    /**
     * Add-member mode: selectedList holds the current members, which start checked and are treated
     * as old ids when the new members are worked out.
     */
    public static void start(Context context, String groupId, ArrayList<String> selectedList) {
        Intent i = new Intent();
        i.setClass(context, AddFriendAndCreateGroupActivity.class);
        Bundle b = new Bundle();
        b.putStringArrayList(KEY_SELECTED_ID_LIST, selectedList);
        b.putBoolean(KEY_IS_HAVE_GROUP, true);
        b.putString(KEY_GROUP_ID, groupId);
        i.putExtras(b);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_group_select_friend);
        Intent i = getIntent();
        Bundle b = i.getExtras();
        if (b != null) {
            mSelectedIdList = b.getStringArrayList(KEY_SELECTED_ID_LIST);
            mIsHaveGroup = b.getBoolean(KEY_IS_HAVE_GROUP);
            mGroupId = b.getString(KEY_GROUP_ID);
        }
        // Views and adapters are set up before the database load starts, because the handler fills
        // mVListAdapter when the worker thread posts its list.
        initView();
        initListener();
        getFriendListFromDB();
    }

    private void initView() {
        findViewById(R.id.back_iv).setOnClickListener(this);
        findViewById(R.id.chat_group_select_top_sure).setOnClickListener(this);
        mHorizontalListView = (HorizontalListView) findViewById(R.id.chat_group_select_top_listview);
        mVListView = (ListView) findViewById(R.id.chat_group_select_v_listview);

        mAddGroupTopListAdapter = new AddGroupTopListAdapter(this);
        mHorizontalListView.setAdapter(mAddGroupTopListAdapter);

        mVListAdapter = new AddGroupVerticalListAdapter(this);
        mVListView.setAdapter(mVListAdapter);

        mVListAdapter.setOnMyCheckBoxChangedListener(new AddGroupVerticalListAdapter.OnMyCheckBoxCheckedChangedListener() {
            @Override
            public void onCheckedChanged(int position, boolean isChecked) {
                if (mAddGroupTopListAdapter != null) {
                    int scrollToPosition;
                    AddGroupVerticalListAdapter.AddGroupFriendBean groupFriendBean = (AddGroupVerticalListAdapter.AddGroupFriendBean) mVListAdapter.getItem(position);
                    // Checking appends the friend to the strip and scrolls to the new last index;
                    // unchecking first looks up the friend's strip index and then removes it, so
                    // removing the third of five avatars scrolls to index 2.
                    if (isChecked) {
                        mVListAdapter.addSelectedData(position);
                        mAddGroupTopListAdapter.addData(groupFriendBean.friendDatabaseBean);
                        //默认滚动到数据的最后
                        scrollToPosition = mAddGroupTopListAdapter.getCount() - 1;
                    } else {
                        mVListAdapter.removeSelectedData(position);
                        scrollToPosition = mAddGroupTopListAdapter.getPosition(groupFriendBean.friendDatabaseBean.getId());
                        mAddGroupTopListAdapter.removeData(groupFriendBean.friendDatabaseBean.getId());
                    }
                    handlerListViewScrollToPosition(scrollToPosition);
                    initTopSelectCount();
                }
            }
        });
        // Tapping an avatar in the top strip unchecks that friend in both lists. The bean is read
        // before removeData(position), because removal shifts the positions.
        mHorizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mAddGroupTopListAdapter != null) {

                    FriendDatabaseBean friendBean = (FriendDatabaseBean) mAddGroupTopListAdapter.getItem(position);
                    mVListAdapter.removeSelectedData(friendBean.getId());
                    mAddGroupTopListAdapter.removeData(position);
                }
                initTopSelectCount();
            }
        });
    }

    private OnAddMemberListener mAddMemberListener;

    private void initListener() {
        // Only add-member notices addressed to this group's id trigger a reload of the full group
        // list. The listener is removed again in onDestroy.
        SocketReceiveTools.getInstance(this).setOnAddMemberListener(mAddMemberListener = new OnAddMemberListener() {

            @Override
            public void onAddMember(DefaultMessageBean msg) {
                if (TextUtils.equals(mGroupId, msg.getmHeadBean().getmSendToUserId())) {
                    getGroupListAll();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters the same listener instance stored in initListener.
        SocketReceiveTools.getInstance(this).setUnOnAddMemberLisener(mAddMemberListener);
        super.onDestroy();
    }

    /**
     * Zero selections show only the sure string; otherwise the count is appended in parentheses,
     * capped as 50+, so 3 gives sure(3) and 51 gives sure(50+).
     */
    private void initTopSelectCount() {
        TextView countText = (TextView) findViewById(R.id.chat_group_select_top_sure);
        if (mAddGroupTopListAdapter != null) {
            int count = mAddGroupTopListAdapter.getCount();
            String countStr = count + "";
            if (count > 50) {
                countStr = "50+";
            }
            if (count <= 0) {
                countText.setText(getString(R.string.sure));
            } else {
                countText.setText(getString(R.string.sure) + "(" + countStr + ")");
            }
        }
    }

    private void getFriendListFromDB() {
        // The database query runs off the main thread, and the result travels through mHandler so
        // that the adapter is filled on the thread that created the handler.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                List<FriendDatabaseBean> dbFriendBeanList = IMDatabaseManager
                        .getInstance().getAllFriendListOrderByFirstEN();
                // A null list posts nothing, so the list stays empty and no preselection is
                // applied.
                if (dbFriendBeanList != null) {
                    handlerNotifyNormalFriendListUpdate(dbFriendBeanList);
                }
            }
        });
        t.start();
    }

    private void handlerNotifyNormalFriendListUpdate(
            List<FriendDatabaseBean> normalFriendList) {
        Message msg = new Message();
        msg.obj = normalFriendList;
        msg.what = WHAT_UPDATE_NORMAL_FRIEND_LIST;
        mHandler.sendMessage(msg);
    }

    private void handlerListViewScrollToPosition(int position) {
        if (mHorizontalListView != null && mAddGroupTopListAdapter != null) {
            mHorizontalListView.scrollToPosition(position);
        }
    }

    /**
     * Created as the activity is constructed, so its messages are handled on that thread and can
     * update the adapters.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {

                case WHAT_UPDATE_NORMAL_FRIEND_LIST:
                    List<FriendDatabaseBean> normalFriendList = (List<FriendDatabaseBean>) msg.obj;
                    if (mVListAdapter != null) {
                        mVListAdapter.addData(normalFriendList);
                    }
                    addSelectedFriendIdList();
                    break;

                default:
                    break;
            }
        }
    };

    private void addSelectedFriendIdList() {
        // Does nothing in create-group mode, where mSelectedIdList is null.
        if (mSelectedIdList != null && mVListAdapter != null) {
            mVListAdapter.addSelectedData(mSelectedIdList);
            //VListAdapter 数据加载完成后 再添加 TopList.
            if (mAddGroupTopListAdapter != null) {
                mAddGroupTopListAdapter.addData(mVListAdapter.getSelectedFriendBeanData(mSelectedIdList));
            }
        }
    }

    /**
     * 获取新添加的群成员Id
     */
    private List<String> getNewAddIds() {
        // Keeps each strip friend whose id is not in mSelectedIdList, in strip order; with old ids
        // [a, b] and strip [a, c, d] the result is [c, d].
        List<String> newIdsList = new ArrayList<String>();
        boolean isExisting;
        List<FriendDatabaseBean> friendList = mAddGroupTopListAdapter.getData();
        for (FriendDatabaseBean friendSelected : friendList) {
            isExisting = false;
            for (String oldId : mSelectedIdList) {
                if (TextUtils.equals(oldId, friendSelected.getId())) {
                    isExisting = true;
                    break;
                }
            }
            if (!isExisting) {
                newIdsList.add(friendSelected.getId());
            }
        }
        return newIdsList;
    }


    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.chat_group_select_top_sure:
                if (mAddGroupTopListAdapter != null) {
                    // Add-member mode: only the friends who were not already members are sent.
                    if (mIsHaveGroup) {
                        List<String> idListNew = getNewAddIds();
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < idListNew.size(); i++) {
                            sb.append(idListNew.get(i));
                            if (i < idListNew.size() - 1) {
                                sb.append(",");
                            }
                        }
                        // The message goes out only when there are new ids and a group id, but the
                        // screen closes either way, even when nothing was sent.
                        if (idListNew.size() > 0 && !TextUtils.isEmpty(mGroupId)) {
                            mAddMemberUUID = SendOutMessageManager.getInstance().sendAddGroupMemberMessage(mGroupId, idListNew);
                        }
                        finish();
                    } else {
                        // Create mode sends every id in the strip, in strip order, and leaves the
                        // screen open; an empty strip does nothing.
                        if (mAddGroupTopListAdapter != null) {
                            List<FriendDatabaseBean> dataList = mAddGroupTopListAdapter.getData();
                            if (dataList != null && dataList.size() > 0) {
                                int count = dataList.size();
                                String[] ids = new String[count];
                                for (int i = 0; i < count; i++) {
                                    FriendDatabaseBean dataBean = dataList.get(i);
                                    ids[i] = dataBean.getId();
                                }
                                commitCreateGroup(ids);
                            }
                        }
                    }
                }
            default:
                break;
        }


    }

    private void commitCreateGroup(String[] ids) {
        // An empty id array sends no request.
        if (ids.length > 0) {
            HttpLoader
                    .getInstance()
                    .submit(new HttpRunnable<CreateGroupHttpBean>(
                            AddFriendAndCreateGroupActivity.this,
                            new CreateGroupInfo(ids)) {
                        // Failures are ignored, so the user gets no feedback when creation fails.
                        @Override
                        protected void onError(BasicInfo info) {

                        }

                        @Override
                        protected void onSucceed(BasicInfo info) {
                            // After a successful creation the full group list is fetched again
                            // rather than the new group being inserted directly.
                            getGroupListAll();
                        }
                    });
        }
    }

    /**
     * Reached both after creating a group and on an add-member notice for mGroupId; the result
     * replaces the local copy through updateLocalGroupList.
     */
    private void getGroupListAll() {
        HttpLoader.getInstance().submit(new HttpRunnable<GroupMemberItemBean>(this, new GetAllGroupListInfo()) {

            @Override
            protected void onError(BasicInfo info) {

            }

            @Override
            protected void onSucceed(BasicInfo info) {
                GetAllGroupListInfo allGroupListInfo = (GetAllGroupListInfo) info;
                MyLog.e("结果 = ", allGroupListInfo.mGroupList.toString());
                updateLocalGroupList(allGroupListInfo);
            }
        });
    }

    private void updateLocalGroupList(final GetAllGroupListInfo allGroupListInfo) {
        // The insert runs on a new thread so the response callback does not wait for the database
        // write; the final parameter lets the runnable use the response.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                IMDatabaseManager.getInstance().insertGroupListInFirst(allGroupListInfo.mGroupList);
            }
        });
        t.start();
    }
}
