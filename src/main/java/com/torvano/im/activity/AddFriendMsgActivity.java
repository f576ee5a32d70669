/*
 * Lists pending friend requests and contact-match notices from AddFriendMsgAdapter and lets the
 * user accept or decline each one. A row's accept or decline callback brings its item to addSure
 * or addCancel. Those methods check the item's type, send the matching socket messages through
 * SendOutMessageManager, then remove the row and update the empty view. For contact matches they
 * also drop the entry from SocketReceiveTools' list.
 */
package com.torvano.im.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvano.im.R;
import com.torvano.im.adapter.AddFriendMsgAdapter;
import com.torvano.im.data.AskAddFriendData;
import com.torvano.im.socket.SendOutMessageManager;
import com.torvano.im.socket.SocketReceiveTools;

public class AddFriendMsgActivity extends Activity implements View.OnClickListener {

    private AddFriendMsgAdapter mAdapter;
    private ListView mListView;

    /**
     * Launches with no extras. The adapter is built from the context alone, so no request data
     * travels in the intent.
     */
    public static void start (Context context) {
        Intent i = new Intent();
        i.setClass(context, AddFriendMsgActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend_msg);

        initView();
        initListener();
    }

    private void initView () {
        ((TextView) findViewById(R.id.title_text_tv)).setText(R.string.add_friend);

        findViewById(R.id.back_iv).setOnClickListener(this);
        findViewById(R.id.option_iv).setVisibility(View.GONE);

        mListView = (ListView) findViewById(R.id.listView);
        // The adapter must exist before initListener runs, because that method attaches its
        // callbacks to this instance.
        mAdapter = new AddFriendMsgAdapter(this);
        mListView.setAdapter(mAdapter);

        // The empty view is shown only when the adapter starts with no rows. Removing a row runs
        // the same check again.
        if (mAdapter.getCount() <= 0) {
            findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.empty_view).setVisibility(View.GONE);
        }
    }

    private void initListener () {

        if (mAdapter != null) {
            // Each callback passes a row position, and the item is read at that position before
            // addSure or addCancel removes the row. Reading it later would give the next row,
            // since removal shifts every position after it.
            mAdapter.setOnAddFriendBtnListener(new AddFriendMsgAdapter.onAddFriendBtnListener() {
                @Override
                public void onSure (int position) {
                    addSure(mAdapter.getItem(position), position);
                }

                @Override
                public void onCancel (int position) {
                    addCancel(mAdapter.getItem(position), position);
                }
            });
        }
    }

    /**
     * 同意加好友
     */
    private void addSure (AskAddFriendData data, int position) {
        // A null item or an empty user id makes the call do nothing: no message is sent and the
        // row stays in the list.
        if (data != null) {
            String userId = data.getmUserId();
            if (!TextUtils.isEmpty(userId)) {
                // TYPE_ADD_FRIEND is a direct friend request. Any other type is handled as a
                // contact-match notice carried in getmMatchContactMsg.
                if (data.getType() == AskAddFriendData.TYPE_ADD_FRIEND) {
                    //发送同意加好友
                    SendOutMessageManager.getInstance().addFriendSure(userId);
                    //发送获取加好友的是否同意的结果
                    SendOutMessageManager.getInstance().getOfflineMessage();
                    //移除被同意状态的加好友的请求
                    if (mAdapter != null) {
                        // The row is removed only after both messages have been handed to
                        // SendOutMessageManager.
                        mAdapter.removeItemFromList(position);
                        if (mAdapter.getCount() <= 0) {
                            findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.empty_view).setVisibility(View.GONE);
                        }
                    }
                } else {
                    //添加我匹配进你通讯录
                    SendOutMessageManager.getInstance().sendMatchPhoneBackMessage(data.getmMatchContactMsg().getmHeadBean());
                    // Accepting a match opens the matched user's profile by id. The row removal
                    // and list cleanup below still run in this activity.
                    PersonInformationActivity.start(this, userId);
                    if (mAdapter != null) {
                        mAdapter.removeItemFromList(position);
                        findViewById(R.id.empty_view).setVisibility(mAdapter.getCount() <= 0 ? View.VISIBLE : View.GONE);
                    }
                    // The match is removed from SocketReceiveTools' list as well as from the
                    // adapter.
                    SocketReceiveTools.getInstance(this).removeMatchContactDataFromList(data.getmMatchContactMsg());
                }
            }
        }

    }

    /**
     * 拒绝加好友
     */
    private void addCancel (AskAddFriendData data, int position) {
        if (data != null) {
            String userId = data.getmUserId();
            if (!TextUtils.isEmpty(userId)) {
                // Declining a friend request follows the accept path, except that addFriendCancel
                // is sent in place of addFriendSure.
                if (data.getType() == AskAddFriendData.TYPE_ADD_FRIEND) {
                    //发送拒绝加好友消息
                    SendOutMessageManager.getInstance().addFriendCancel(userId);
                    //发送获取加好友的是否同意的结果
                    SendOutMessageManager.getInstance().getOfflineMessage();
                    //移除被拒绝的加好友请求
                    if (mAdapter != null) {
                        mAdapter.removeItemFromList(position);
                        if (mAdapter.getCount() <= 0) {
                            findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.empty_view).setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Declining a match sends the same sendMatchPhoneBackMessage as accepting. It
                    // differs only in opening no profile and in requesting offline messages
                    // afterwards.
                    if (mAdapter != null) {
                        mAdapter.removeItemFromList(position);
                        findViewById(R.id.empty_view).setVisibility(mAdapter.getCount() <= 0 ? View.VISIBLE : View.GONE);
                    }
                    SendOutMessageManager.getInstance().sendMatchPhoneBackMessage(data.getmMatchContactMsg().getmHeadBean());
                    SocketReceiveTools.getInstance(this).removeMatchContactDataFromList(data.getmMatchContactMsg());
                    //发送获取加好友的是否拒绝的结果
                    SendOutMessageManager.getInstance().getOfflineMessage();
                }
            }
        }
    }

    @Override
    public void onClick (View v) {
        // Only the back icon is handled. The option icon is hidden in initView, so it never
        // receives clicks.
        int btnId = v.getId();
        switch (btnId) {
            case R.id.back_iv:
                finish();
                break;
            default:
                break;
        }

    }
}
