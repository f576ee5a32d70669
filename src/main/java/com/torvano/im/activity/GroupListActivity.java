/*
 * Lists the user's chat groups from the local database and opens a chat when a row with a group id
 * is tapped. The list is shown at once from the database, then refreshed from the server on every
 * resume. The server's group list is written into the database on a worker thread, and an empty
 * message to mHandler makes the main thread re-read the database into the adapter. A database
 * update listener also triggers a re-read and is unregistered on destroy.
 */
package com.torvano.im.activity;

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
import com.torvano.im.adapter.GroupListAdapter;
import com.torvano.im.data.GroupItemDatabaseBean;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.http.BasicInfo;
import com.torvano.im.http.GetAllGroupListInfo;
import com.torvano.im.http.HttpLoader;
import com.torvano.im.http.HttpRunnable;
import com.torvano.im.http.bean.GroupMemberItemBean;
import com.torvano.im.utils.MyLog;

import java.util.ArrayList;
import java.util.List;

public class GroupListActivity extends BaseActivity {

    private ListView mListView;
    private GroupListAdapter mAdapter;
    private List<GroupItemDatabaseBean> mGroupItemList = new ArrayList<>();
    private IMDatabaseManager.OnGroupListUpdateListener mGroupListUpdateListener;
    /**
     * Ignores the message contents; any message just re-reads the database into the adapter on the
     * main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateData();
        }
    };

    public static void start(Context context) {
        Intent i = new Intent(context, GroupListActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);
        initView();
        // The listener is registered before initData creates the adapter, and updateData skips the
        // re-read until the adapter exists.
        initListener();
        initData();
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.group_list_listview);
        TextView title = (TextView) findViewById(R.id.title_text_tv);
        title.setText(R.string.chat_group_manager);
        View optionView = findViewById(R.id.option_iv);
        optionView.setVisibility(View.GONE);
        View backView = findViewById(R.id.back_iv);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initListener() {
        IMDatabaseManager.getInstance().setOnGroupListUpdateListener(mGroupListUpdateListener = new IMDatabaseManager.OnGroupListUpdateListener() {
            @Override
            public void groupListUpdate() {
                updateData();
            }
        });
    }

    private void initData() {
        // Read synchronously on the main thread, so the first screen shows whatever the database
        // already holds.
        mGroupItemList = IMDatabaseManager.getInstance().getGroupListDatabase();
        mAdapter = new GroupListAdapter(this);
        mAdapter.setData(mGroupItemList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String groupId = mAdapter.getItem(position).getmGroupId();
                // Rows without a group id are ignored.
                if (!TextUtils.isEmpty(groupId)) {
                    ChatActivity.start(GroupListActivity.this, groupId);
                }
            }
        });
    }

    private void updateData() {
        if (mAdapter != null) {
            mGroupItemList = IMDatabaseManager.getInstance().getGroupListDatabase();
            mAdapter.setData(mGroupItemList);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, including the first one after onCreate, so returning to this screen
        // refreshes the list from the server.
        getGroupListAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager keeps the listener; removing it stops group updates from reaching a
        // destroyed activity.
        IMDatabaseManager.getInstance().UnRegestOnGroupListUpdateListener(mGroupListUpdateListener);
    }

    private void getGroupListAll() {
        HttpLoader.getInstance().submit(new HttpRunnable<GroupMemberItemBean>(this,
                new GetAllGroupListInfo()) {
            // A failed request leaves the list showing the local database contents.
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
        // The database insert runs off the main thread, and the message sent afterward brings the
        // refresh back to the main thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                IMDatabaseManager.getInstance().insertGroupListInFirst(allGroupListInfo.mGroupList);
                Message msg = new Message();
                mHandler.sendMessage(msg);
            }
        });
        t.start();
    }
}
