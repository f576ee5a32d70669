/*
 * Shows and edits the settings of one group chat, whose id arrives in the launch intent. initData
 * fills the screen from the local database (the group record, its members and the new-message
 * notify flag); it runs on create, on resume and after some events. Changes go two ways: local
 * tables are edited directly, and socket messages are sent through SendOutMessageManager. Group
 * events arrive through listeners registered with SocketReceiveTools in initListener and removed
 * in onDestroy. For member additions and rename acks, the full group list is fetched again over
 * HTTP, written to the database on a worker thread, then redisplayed.
 */
package com.torvano.im.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torvano.im.R;
import com.torvano.im.adapter.GroupSettingGridViewAdapter;
import com.torvano.im.data.GroupItemDatabaseBean;
import com.torvano.im.database.GroupMemberDatabaseBean;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.dialog.BaseDialog;
import com.torvano.im.http.BasicInfo;
import com.torvano.im.http.GetAllGroupListInfo;
import com.torvano.im.http.HttpLoader;
import com.torvano.im.http.HttpRunnable;
import com.torvano.im.http.bean.DefaultMessageBean;
import com.torvano.im.http.bean.GroupMemberItemBean;
import com.torvano.im.socket.OnAddMemberListener;
import com.torvano.im.socket.OnExitGroupListener;
import com.torvano.im.socket.OnModifyGroupNameListener;
import com.torvano.im.socket.OnOperBackListener;
import com.torvano.im.socket.OnRemoveGroupListener;
import com.torvano.im.socket.SendOutMessageManager;
import com.torvano.im.socket.SocketReceiveTools;
import com.torvano.im.utils.MyLog;
import com.torvano.im.widget.GridViewNoScroll;
import com.torvano.im.widget.SwitchButton;

import java.util.ArrayList;
import java.util.List;

public class ChatSettingsGroupActivity extends Activity implements View.OnClickListener {

    private GroupSettingGridViewAdapter mAdapter;
    private GridViewNoScroll mGridView;
    private EditText mRenameGroupName;
    private List<GroupMemberDatabaseBean> mGroupMemberList = new ArrayList<GroupMemberDatabaseBean>();
    private String mGroupId;
    private GroupItemDatabaseBean mGroupItemInfor;
    private boolean mIsGroupHost;
    private static String KEY_GROUP_ID = "groupId";
    private TextView mTitle;
    private TextView mGroupName;
    private SwitchButton mSwitchButtong;
    /**
     * Holds the uuid returned by the last rename request sent from this screen. The operation-ack
     * listener compares incoming acks against it.
     */
    String mModifyGroupNameMsgUUID;
    /**
     * The five listener fields keep the exact instances registered in initListener, so onDestroy
     * can unregister those same objects.
     */
    private OnAddMemberListener mAddMemberListener;
    private OnExitGroupListener mExitGroupListener;
    private OnRemoveGroupListener mRemoveGroupListener;
    private OnModifyGroupNameListener mModifyGroupNameListener;
    private OnOperBackListener mOperBackListener;

    public static void start (Context context, String groupId) {
        Intent i = new Intent();
        i.setClass(context, ChatSettingsGroupActivity.class);
        Bundle b = new Bundle();
        b.putString(KEY_GROUP_ID, groupId);
        i.putExtras(b);
        context.startActivity(i);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_group_setting);

        Intent i = getIntent();
        Bundle b = i.getExtras();
        // The group id is read before initView, because the grid adapter is built with it.
        mGroupId = b.getString(KEY_GROUP_ID);


        initView();
        initListener();
        initData();

    }


    private void initView () {
        mRenameGroupName = (EditText) findViewById(R.id.chat_setting_group_name);
        mGridView = (GridViewNoScroll) findViewById(R.id.chat_group_setting_gridview);
        mTitle = (TextView) findViewById(R.id.title_text_tv);
        mGroupName = (TextView) findViewById(R.id.title_chat_setting_group_name);
        mSwitchButtong = (SwitchButton) findViewById(R.id.chat_setting_group_switch_btn);

        //设置点击事件
        findViewById(R.id.back_iv).setOnClickListener(this);
        findViewById(R.id.chat_setting_group_new_msg_lay).setOnClickListener(this);
        findViewById(R.id.chat_setting_group_group_name_lay).setOnClickListener(this);
        findViewById(R.id.chat_setting_group_remove_chat_msg_lay).setOnClickListener(this);
        findViewById(R.id.chat_setting_group_exit_group_lay).setOnClickListener(this);
        findViewById(R.id.title_chat_setting_group_name).setOnClickListener(this);

        //初始化适配器
        mAdapter = new GroupSettingGridViewAdapter(this, mGroupId);
        mGridView.setAdapter(mAdapter);


        //设置点击添加成员监听及点击可删除按钮后的监听
        mAdapter.setOnAddFriendToGroupListener(new GroupSettingGridViewAdapter.OnAddFriendToGroupListener() {
            @Override
            public void onAddFriendListener () {
                //点击添加成员
                AddFriendAndCreateGroupActivity.start(ChatSettingsGroupActivity.this, mGroupId, mAdapter.getAlreadyInGroupFriendIdList());
            }

            @Override
            public void onRemoveFriendListener (int position) {
                //移除该成员
                if (!TextUtils.isEmpty(mGroupId)) {
                    // The member is removed locally first, then the socket message is sent. The
                    // local removal does not depend on the outcome of the send.
                    String removeFriendId = mAdapter.getUserId(position);
                    //移除群成员
                    IMDatabaseManager.getInstance().deleteGroupMember(mGroupId, removeFriendId);
                    //发送移除群成员消息
                    SendOutMessageManager.getInstance().sendRemoveGroupMemberMessage(mGroupId, removeFriendId);
                }

            }
        });


        // The initial state is set before the listener is attached, so loading the stored flag
        // does not write it back. After that, each toggle is saved at once.
        mSwitchButtong.setChecked(IMDatabaseManager.getInstance().getIsNotifyNewMsg(mGroupId));
        //设置开关消息的监听
        mSwitchButtong.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                IMDatabaseManager.getInstance().setIsNotifyNewMsg(mGroupId, isChecked);
            }
        });
    }


    private void initData () {
        mGroupItemInfor = IMDatabaseManager.getInstance().getGroupInforDatabase(mGroupId);
        mGroupMemberList = IMDatabaseManager.getInstance().getGroupMembersListDatabase(mGroupId);
        // The stored group name is shown only when getmIsName equals "1". Any other value shows
        // the placeholder "未命名".
        if (TextUtils.equals(mGroupItemInfor.getmIsName(), "1")) {
            mRenameGroupName.setText(mGroupItemInfor.getmGroupName());
        } else {
            mRenameGroupName.setText("未命名");
        }

        // The header always shows the fixed label "群聊". The editable group name goes into
        // mRenameGroupName.
        mGroupName.setText("群聊");
        mAdapter.notifyDataSetChanged();// the member grid reads the members again
    }

    private void initListener () {
        // SocketReceiveTools delivers events for any group. Each listener acts only when
        // getmSendToUserId matches mGroupId. New members are fetched before the grid shows them.
        SocketReceiveTools.getInstance(this).setOnAddMemberListener(mAddMemberListener = new OnAddMemberListener() {
            @Override
            public void onAddMember (DefaultMessageBean msg) {
                // For example, an add-member event for group "g1" triggers an HTTP fetch here only
                // while this screen shows "g1". Events for other groups are ignored.
                if (TextUtils.equals(msg.getmHeadBean().getmSendToUserId(), mGroupId)) {
                    getGroupListAll();
                }
            }
        });
        SocketReceiveTools.getInstance(this).setOnExitGroupListener(mExitGroupListener = new OnExitGroupListener() {
            @Override
            public void onExitGroupListener (DefaultMessageBean msg) {
                // Exit and rename events reload only from the local database. No HTTP fetch is
                // made for them.
                if (TextUtils.equals(msg.getmHeadBean().getmSendToUserId(), mGroupId)) {
                    initData();
                }

            }
        });
        SocketReceiveTools.getInstance(this).setOnRemoveGroupListener(mRemoveGroupListener = new OnRemoveGroupListener() {
            @Override
            public void onRemoveGroupListener (DefaultMessageBean msg) {
                if (TextUtils.equals(msg.getmHeadBean().getmSendToUserId(), mGroupId)) {
                    // The server's message text is shown before the screen closes. Concatenating
                    // with "" turns a null message into the text "null".
                    Toast.makeText(ChatSettingsGroupActivity.this, "" + msg.getmSendMessage(), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
        SocketReceiveTools.getInstance(this).setOnModifyGroupNameListener(mModifyGroupNameListener = new OnModifyGroupNameListener() {
            @Override
            public void onModifyGroupNameListener (DefaultMessageBean msg) {
                if (TextUtils.equals(msg.getmHeadBean().getmSendToUserId(), mGroupId)) {
                    initData();
                }

            }
        });

        SocketReceiveTools.getInstance(this).setOnOperBackGroupListener(mOperBackListener = new OnOperBackListener() {
            @Override
            public void onOperBackListener (DefaultMessageBean msg) {
                if (TextUtils.equals(msg.getmHeadBean().getmSendToUserId(), mGroupId)) {
                    // The name is fetched again only for the ack whose uuid matches this screen's last
                    // rename request (a list fetched on resume may predate it). Acks for other
                    // operations are ignored.
                    if (TextUtils.equals(mModifyGroupNameMsgUUID, msg.getmHeadBean().getmUuid())) {
                        getGroupListAll();
                    }
                }
            }
        });
    }


    @Override
    public void onClick (View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.title_chat_setting_group_name:
                // Tapping the name in the title closes the screen, the same as the back icon.
                finish();
                break;
            case R.id.chat_setting_group_group_name_lay:

                Intent i = new Intent();
                i.setClass(this, ModifyGroupNameActivity.class);
                // Opens the rename screen with request code 0. The result comes back in
                // onActivityResult.
                startActivityForResult(i, 0);

                break;
            case R.id.chat_setting_group_remove_chat_msg_lay:
                //删除当前群消息聊天记录
                showDeleteDialog();
                break;
            case R.id.chat_setting_group_exit_group_lay:

                // Leaving the group sends the exit message, then deletes the group's messages, its
                // member table and its list entry locally. The screen finishes right away, without
                // waiting for a server reply.
                SendOutMessageManager.getInstance().sendExitGroupMessage(mGroupId);
                IMDatabaseManager.getInstance().deleteUserAllMessage(mGroupId, true);
                IMDatabaseManager.getInstance().deleteGroupMemberTable(mGroupId);
                IMDatabaseManager.getInstance().deleteGroupFromGroupList(mGroupId);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume () {
        super.onResume();
        // The HTTP fetch is only submitted here, so initData first shows the stored data. Once the
        // fetch's write finishes, initData runs again.
        getGroupListAll();
        initData();

    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        // Each listener registered in initListener is removed here. Otherwise SocketReceiveTools
        // would go on calling into this finished activity.
        SocketReceiveTools.getInstance(this).setUnOnAddMemberLisener(mAddMemberListener);
        SocketReceiveTools.getInstance(this).setUnOnExitGroupListener(mExitGroupListener);
        SocketReceiveTools.getInstance(this).setUnOnRemoveGroupListener(mRemoveGroupListener);
        SocketReceiveTools.getInstance(this).setUnOnModifyGroupNameListener(mModifyGroupNameListener);
        SocketReceiveTools.getInstance(this).setUnOperBackGroupListener(mOperBackListener);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 0 with a non-empty GROUP_NAME extra sends a rename. The new name is not
        // written locally. It shows up after the server's ack leads to getGroupListAll, then to
        // the database write, then to initData.
        if (resultCode == 0 && data != null) {
            String name = data.getStringExtra("GROUP_NAME");
            if (!TextUtils.isEmpty(name)) {
                mModifyGroupNameMsgUUID = SendOutMessageManager.getInstance().sendModifyGroupNameMessage(mGroupId, name);
            }
        }
    }

    private void showDeleteDialog () {

        if (!TextUtils.isEmpty(mGroupId)) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_delete_friend, null);
            // The delete-friend checkbox row is hidden, so confirming here only clears the group's
            // chat history.
            view.findViewById(R.id.dialog_delete_checkBox_lay).setVisibility(View.GONE);
            final BaseDialog deleteDialog = new BaseDialog(this);
            deleteDialog.setTitle(R.string.prompt);
            deleteDialog.setButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    switch (v.getId()) {
                        case R.id.button_sure:
                            // true is passed with a group id here. The one-to-one settings screen
                            // passes false with a friend id.
                            IMDatabaseManager.getInstance().deleteUserAllMessage(mGroupId, true);
                            deleteDialog.cancel();
                            break;
                        case R.id.button_cancel:
                            deleteDialog.cancel();
                            break;
                        default:
                            break;
                    }

                }
            });
            deleteDialog.setCustomContent(view);
            deleteDialog.show();
        }

    }


    private void getGroupListAll () {
        // Requests every group, not just this one. onError is empty, so after a failed fetch the
        // screen keeps showing the local data.
        HttpLoader.getInstance().submit(new HttpRunnable<GroupMemberItemBean>(this, new GetAllGroupListInfo()) {
            @Override
            protected void onError (BasicInfo info) {

            }

            @Override
            protected void onSucceed (BasicInfo info) {
                GetAllGroupListInfo allGroupListInfo = (GetAllGroupListInfo) info;
                MyLog.e("结果 = ", allGroupListInfo.mGroupList.toString());
                updateLocalGroupList(allGroupListInfo);
            }
        });
    }


    private void updateLocalGroupList (final GetAllGroupListInfo allGroupListInfo) {
        // The list is written on a separate thread, off the thread that called onSucceed. The
        // screen is refreshed on the main thread when the write finishes, unless it is closing
        // (a group that was left is no longer stored).
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run () {
                IMDatabaseManager.getInstance().insertGroupListInFirst(allGroupListInfo.mGroupList);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run () {
                        if (!isFinishing()) {
                            initData();
                        }
                    }
                });
            }
        });
        // Each call starts its own thread, so writes from onResume and from listener callbacks can
        // run at the same time.
        t.start();
    }
}
