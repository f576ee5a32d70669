/*
 * Shows the settings screen for a one-to-one chat with a friend, passed in as a Parcelable
 * FriendDatabaseBean. The friend's nickname and avatar come from that bean. The rows open the
 * add-friend or create-group screen, the friend's personal center, or a dialog that clears the
 * chat history and can also delete the friend. Deleting the friend sends an HTTP request, and the
 * local friend record is removed only when that request succeeds.
 */
package com.torvano.im.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvano.im.R;
import com.torvano.im.database.FriendDatabaseBean;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.dialog.BaseDialog;
import com.torvano.im.http.BasicInfo;
import com.torvano.im.http.DeleteFriendInfo;
import com.torvano.im.http.HttpLoader;
import com.torvano.im.http.HttpRunnable;
import com.torvano.im.http.bean.DeleteFriendBean;
import com.torvano.im.utils.Utils;

public class ChatSettingsActivity extends Activity implements View.OnClickListener {

    private static final String KEY_FRIEND_BEAN = "friendBean";
    private TextView mNickName;
    private ImageView mHeadImage;
    private FriendDatabaseBean mFriendBean;

    /**
     * The screen opens only for a friend with a non-empty id. Otherwise the call does nothing.
     */
    public static void start (Context context, FriendDatabaseBean friendBean) {
        if (!TextUtils.isEmpty(friendBean.getId())) {
            Bundle b = new Bundle();
            b.putParcelable(KEY_FRIEND_BEAN, friendBean);
            Intent i = new Intent();
            i.setClass(context, ChatSettingsActivity.class);
            i.putExtras(b);
            context.startActivity(i);
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_setting);

        // If there are no extras, mFriendBean stays null. initData then leaves the views empty,
        // and the dialog and personal-center rows do nothing.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            mFriendBean = (FriendDatabaseBean) b.get(KEY_FRIEND_BEAN);
        }

        initView();
        initData();
    }

    private void initView () {
        mNickName = (TextView) findViewById(R.id.title_chat_setting_name);
        mHeadImage = (ImageView) findViewById(R.id.chat_setting_head_image);
        findViewById(R.id.back_iv).setOnClickListener(this);

        mHeadImage.setOnClickListener(this);
        findViewById(R.id.chat_setting_head_add).setOnClickListener(this);
        findViewById(R.id.chat_setting_percent_info_lay).setOnClickListener(this);
        findViewById(R.id.chat_setting_remove_msg_lay).setOnClickListener(this);
    }

    private void initData () {
        if (mFriendBean != null) {

            if (!TextUtils.isEmpty(mFriendBean.getPetName())) {
                mNickName.setText(mFriendBean.getPetName());
            } else {
                // The name is cleared explicitly when the nickname is empty, so the layout's
                // default text never shows.
                mNickName.setText("");
            }
            if (!TextUtils.isEmpty(mFriendBean.getPictureUrl())) {
                ImageLoader.getInstance().displayImage(mFriendBean.getPictureUrl(), mHeadImage, Utils.getImageOptions());
            } else {
                ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_person_center_no_head, mHeadImage, Utils.getImageOptions());
            }


        }

    }

    @Override
    public void onClick (View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.chat_setting_head_add:
                // Starts the add-friend or create-group screen with no friend id, so the current
                // friend is not passed along.
                AddFriendAndCreateGroupActivity.start(this);
                break;
            case R.id.chat_setting_percent_info_lay:
                if (mFriendBean != null) {
                    if (!TextUtils.isEmpty(mFriendBean.getId())) {
                        PersonalCenterActivity.start(this, mFriendBean.getId());
                    }
                }
                break;
            case R.id.chat_setting_remove_msg_lay:
                showDeleteDialog();
                break;
            default:
                break;
        }
    }


    private void showDeleteDialog () {
        if (mFriendBean != null) {
            if (!TextUtils.isEmpty(mFriendBean.getId())) {
                final String friendId = mFriendBean.getId();
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_delete_friend, null);
                final CheckBox checkBox = (CheckBox) view.findViewById(R.id.dialog_check_box);
                final BaseDialog deleteDialog = new BaseDialog(this);
                deleteDialog.setTitle(R.string.prompt);
                deleteDialog.setButtonOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View v) {
                        switch (v.getId()) {
                            case R.id.button_sure:
                                // The chat history is deleted as soon as the user confirms,
                                // whether or not the checkbox is ticked. Here false is passed with
                                // a friend id, where the group settings screen passes true with a
                                // group id.
                                IMDatabaseManager.getInstance().deleteUserAllMessage(friendId, false);
                                if (checkBox.isChecked()) {
                                    //删除好友
                                    deleteFriend(friendId);
                                    MainActivity.start(ChatSettingsActivity.this, false);
                                    deleteDialog.cancel();
                                    finish();
                                } else {
                                    deleteDialog.cancel();
                                }
                                break;
                            case R.id.button_cancel:
                                deleteDialog.cancel();
                                break;
                        }

                    }
                });
                deleteDialog.setCustomContent(view);
                deleteDialog.show();
            }
        }
    }

    /**
     * The local friend row is removed only in onSucceed. On error nothing happens, so the friend
     * stays in the local database while the history is already gone.
     */
    private void deleteFriend (final String friendId) {

        if(!TextUtils.isEmpty(friendId)) {

            HttpLoader.getInstance().submit(new HttpRunnable<DeleteFriendBean>(this, new DeleteFriendInfo(friendId)) {
                @Override
                protected void onSucceed (BasicInfo info) {
                    IMDatabaseManager.getInstance().deleteFriend(friendId);
                }

                @Override
                protected void onError (BasicInfo info) {

                }
            });

        }

    }


}
