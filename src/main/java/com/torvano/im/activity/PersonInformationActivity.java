/*
 * Shows one user's profile and lets the viewer send a friend request or open a chat with them. The
 * launch extras (user id, optional phone, friend flag) are read first and decide which buttons
 * appear. A socket listener is then registered, and the profile is fetched over HTTP to fill the
 * fields once it arrives. The send button pushes the request over the socket together with the
 * confirmation text, and the listener answers an "exist" reply with a toast. onDestroy unregisters
 * the listener, and a tap outside a focused EditText hides the keyboard.
 */
package com.torvano.im.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.torvano.im.R;
import com.torvano.im.database.FriendDatabaseBean;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.http.AddFriendInfo;
import com.torvano.im.http.BasicInfo;
import com.torvano.im.http.HttpLoader;
import com.torvano.im.http.HttpRunnable;
import com.torvano.im.http.Httpbean;
import com.torvano.im.http.bean.AddFriendBean;
import com.torvano.im.http.bean.DefaultMessageBean;
import com.torvano.im.http.bean.UserInfoBean;
import com.torvano.im.http.getUserInfo;
import com.torvano.im.socket.HeadBean;
import com.torvano.im.socket.HeadString;
import com.torvano.im.socket.ReceiveListener;
import com.torvano.im.socket.SendOutMessageManager;
import com.torvano.im.socket.SocketReceiveTools;

public class PersonInformationActivity extends Activity implements View.OnClickListener {

    private TextView mUserName;

    private TextView mNickName;

    private TextView mSignature;

    private TextView mPhone;

    private View mPhoneViewLay;

    private ImageView mHeadImage;

    private DisplayImageOptions mOptions;

    private TextView mSend;

    private TextView mToChatBtn;

    private String mUserId;

    private String mPhoneNumber;

    private TextView mTitle;

    private EditText mConfirmationEditText;

    private boolean mIsMyFriend;

    private ReceiveListener mReceiveListener;

    /**
     * Puts only the user id into the Intent. onCreate then reads a null phone and a false friend
     * flag, so initView hides the phone row and shows the send layout. A null or empty id launches
     * nothing.
     */
    public static void start(Context context, String id){
        if (!TextUtils.isEmpty(id)) {
            Intent i = new Intent(context, PersonInformationActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("userId", id);
            i.putExtras(bundle);
            context.startActivity(i);
        }
    }

    /**
     * Shorthand for start with isFriend false; an empty id is rejected here and again inside
     * start.
     */
    public static void startNoFriend(Context context, String id, String phone){
        if (!TextUtils.isEmpty(id)) {
            start(context, id, phone, false);
        }
    }

    /**
     * Shorthand for start with isFriend true. The chat button still appears only if phone is
     * non-empty (see initView).
     */
    public static void startIsFriend(Context context, String id, String phone){
        if (!TextUtils.isEmpty(id)) {
            start(context, id, phone, true);
        }
    }

    /**
     * Writes all three extras. phone may be null, which initView treats the same as an empty
     * string.
     */
    public static void start(Context context, String id, String phone, boolean isFriend){
        if (!TextUtils.isEmpty(id)) {
            Intent i = new Intent(context, PersonInformationActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("userId", id);
            bundle.putString("phone", phone);
            bundle.putBoolean("isFriend", isFriend);
            i.putExtras(bundle);
            context.startActivity(i);
        }
    }

    /**
     * Order matters here. The extras must be read before initView, which uses mPhoneNumber and
     * mIsMyFriend to choose visibilities. initView must also run before initData, because
     * updateInformation uses mOptions and the views. Missing extras leave mUserId null and
     * mIsMyFriend false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_information);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                mUserId = b.getString("userId");
                mPhoneNumber = b.getString("phone");
                mIsMyFriend = b.getBoolean("isFriend");
            }
        }
        initView();
        initAddFriendListener();
        initData();
    }

    private void initView(){
        // The avatar options cache on disk and in memory and draw with a large corner radius.
        // resetViewBeforeLoading clears the previous bitmap before a new load.
        mOptions = new DisplayImageOptions.Builder().cacheOnDisc().cacheInMemory()
                .displayer(new RoundedBitmapDisplayer(1000)).resetViewBeforeLoading()
                .build();
        mTitle = (TextView) findViewById(R.id.title_text_tv);
        mTitle.setText(R.string.person_information);
        findViewById(R.id.option_iv).setVisibility(View.GONE);
        mNickName = (TextView) findViewById(R.id.person_information_nickName);
        mUserName = (TextView) findViewById(R.id.person_information_userName);
        mSignature = (TextView) findViewById(R.id.person_information_signature);
        mPhoneViewLay = findViewById(R.id.phoneNumber_lay);
        mPhone = (TextView) findViewById(R.id.person_information_phoneNumber);
        mHeadImage = (ImageView) findViewById(R.id.person_information_head_image);
        mSend = (TextView) findViewById(R.id.person_information_send);
        mConfirmationEditText = (EditText) findViewById(R.id.person_information_editText);
        mToChatBtn = (TextView) findViewById(R.id.person_btn_to_chat);
        mSend.setOnClickListener(this);
        findViewById(R.id.back_iv).setOnClickListener(this);
        // Visibility depends on both extras. A phone plus a friend flag shows only the chat
        // button. A phone without the flag shows the request layout. No phone shows the request
        // layout whatever the flag says. For example, startIsFriend(ctx, "42", null) still shows
        // the request layout and no chat button.
        if (!TextUtils.isEmpty(mPhoneNumber)) {
            mPhoneViewLay.setVisibility(View.VISIBLE);
            mPhone.setText(mPhoneNumber);
            if (mIsMyFriend) {
                findViewById(R.id.person_send_lay).setVisibility(View.GONE);
                mToChatBtn.setVisibility(View.VISIBLE);
                mToChatBtn.setOnClickListener(this);
            } else {
                findViewById(R.id.person_send_lay).setVisibility(View.VISIBLE);
                mToChatBtn.setVisibility(View.GONE);
            }
        } else {
            mPhoneViewLay.setVisibility(View.GONE);
            findViewById(R.id.person_send_lay).setVisibility(View.VISIBLE);
            mToChatBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The request runs through HttpLoader. onSucceed casts the result to getUserInfo and fills the
     * views only when its bean is non-null; otherwise, and on error, the fields keep their layout
     * defaults.
     */
    private void initData() {
        HttpLoader.getInstance().submit(new HttpRunnable<UserInfoBean>(this, new getUserInfo(mUserId)) {
            @Override
            protected void onSucceed(BasicInfo info) {
                getUserInfo userInfo = (getUserInfo) info;
                if (userInfo.mUserInfoBean != null) {
                    updateInformation(userInfo.mUserInfoBean);
                }
            }

            @Override
            protected void onError(BasicInfo info) {

            }
        });
    }

    private void addFriend() {
        if (TextUtils.isEmpty(mUserId)) {
            Toast.makeText(this, R.string.add_friend_failed, Toast.LENGTH_LONG).show();
            return;
        }
        HttpLoader.getInstance().submit(new HttpRunnable<AddFriendBean>(this, new AddFriendInfo(mUserId)) {
            @Override
            protected void onSucceed(BasicInfo info) {
                AddFriendInfo addFriendInfo = (AddFriendInfo) info;
                Httpbean.Status status = addFriendInfo.mStatus;
                Toast.makeText(PersonInformationActivity.this, status.getDescription(), Toast.LENGTH_LONG).show();
                IMDatabaseManager.sendBroadCastFriendListChanged();
                finish();
            }

            @Override
            protected void onError(BasicInfo info) {
                AddFriendInfo addFriendInfo = (AddFriendInfo) info;
                Httpbean.Status status = addFriendInfo.mStatus;
                Toast.makeText(PersonInformationActivity.this, status.getDescription(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The server reply is not handled here; it comes back through the listener set up in
     * initAddFriendListener. The confirmation text is passed as typed and may be empty.
     */
    private void addFriendBySocket() {
        if (TextUtils.isEmpty(mUserId)) {
            Toast.makeText(this, R.string.add_friend_failed, Toast.LENGTH_LONG).show();
            return;
        }
        String confirmationStr = mConfirmationEditText.getText().toString();
        SendOutMessageManager.getInstance().addFriend(mUserId, confirmationStr);
    }

    private void updateInformation(UserInfoBean bean) {
        mUserName.setText(bean.getUserName());
        mNickName.setText(bean.getPetName());
        mSignature.setText(bean.getSignature());
        if (!TextUtils.isEmpty(bean.getPictureUrl())) {
            ImageLoader.getInstance().displayImage(bean.getPictureUrl(), mHeadImage, mOptions);
        } else {
            ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_person_center_no_head, mHeadImage, mOptions);
        }
    }

    /**
     * The listener object is created once and reused, but it is handed to SocketReceiveTools on
     * every call. Only replies with code CODE_ADD_FRIEND and method "exist" have a visible effect,
     * a toast; failure callbacks are ignored.
     */
    public void initAddFriendListener(){
        if (mReceiveListener == null) {
            mReceiveListener = new ReceiveListener(this, null,
                    new ReceiveListener.OnReceiveListener() {
                        @Override
                        public void onSuccess(int code, DefaultMessageBean receiveServiceMessage) {
                            if (code == HeadString.CODE_ADD_FRIEND){
                                HeadBean hb = receiveServiceMessage.getmHeadBean();
                                if (TextUtils.equals(hb.getmMethod(), "addSure")) {
                                } else if (TextUtils.equals(hb.getmMethod(), "addFriend")) {
                                } else if (TextUtils.equals(hb.getmMethod(), "exist")) {
                                    Toast.makeText(PersonInformationActivity.this, getString(R.string.friend_exist), Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onFailed(int code, HeadBean hb) {
                        }
                    });
        }
        SocketReceiveTools.getInstance(this).setOnReceiveListener(mReceiveListener);
    }

    /**
     * Removes the listener registered in initAddFriendListener so the socket tools stop calling
     * back into this finished activity. It does nothing if no listener was ever created.
     */
    public void unRegisterReceiveListener() {
        if (mReceiveListener != null) {
            SocketReceiveTools.getInstance(this).setUnOnReceiveListener(mReceiveListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterReceiveListener();
    }

    @Override
    public void onClick(View v) {
        int btnId = v.getId();
        switch (btnId) {
            case R.id.back_iv:
                finish();
                break;
            // The success toast and finish follow right after the request is handed to the socket
            // manager. They do not wait for the server's reply.
            case R.id.person_information_send:
                addFriendBySocket();
                Toast.makeText(PersonInformationActivity.this, R.string.send_add_friend_success, Toast.LENGTH_LONG).show();
                finish();
                break;
            // Chat opens only if the friend is found in the local database by mUserId; otherwise
            // the click has no effect.
            case R.id.person_btn_to_chat:
                FriendDatabaseBean friendDataBean = IMDatabaseManager.getInstance().searchFriendById(mUserId);
                if (friendDataBean != null) {
                    ChatActivity.start(this, friendDataBean);
                }
                break;
        }
    }

    /**
     * On ACTION_DOWN, the keyboard is hidden when the touch lands outside the focused EditText,
     * and the event then goes through normal Activity dispatch. Other actions go straight to the
     * window and fall back to onTouchEvent when the window does not consume them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if(imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * Compares the touch point with the view's bounds in window coordinates, using strict
     * inequalities. Example: an EditText at window position (20, 300) that is 400 wide and 100
     * high spans x 20–420 and y 300–400. A touch at (50, 350) returns false, so the keyboard
     * stays; a touch at (50, 500) or exactly on the edge x = 20 returns true. A null or
     * non-EditText focus always returns false.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                      && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }
}
