/*
 * Runs the sign-up screen. It reads the user name, nickname, password and confirmation, checks
 * them locally, and sends a registration request. On success it logs in with the same credentials
 * and saves the returned login record. It then sets up the socket, starts the receive service,
 * opens the main screen and closes itself. A press outside the focused text field also hides the
 * soft keyboard.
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
import android.widget.TextView;
import android.widget.Toast;

import com.torvano.im.R;
import com.torvano.im.dialog.ProgressDialog;
import com.torvano.im.http.BasicInfo;
import com.torvano.im.http.HttpLoader;
import com.torvano.im.http.HttpRunnable;
import com.torvano.im.http.RegeditInfo;
import com.torvano.im.http.UserLoginInfo;
import com.torvano.im.http.bean.RegeditBean;
import com.torvano.im.http.bean.UserLoginBean;
import com.torvano.im.profile.Profile;
import com.torvano.im.socket.ReceiveMessageService;
import com.torvano.im.socket.SendOutMessageManager;
import com.torvano.im.socket.SocketReceiveTools;

public class RegeditActivity extends Activity implements View.OnClickListener {

    private EditText mUserName , mPetName , mPassword , mPasswordAgain;
    // 用户名 昵称 密码 重复密码
    private String mUserNameStr , mPetNameStr,  mPasswordStr , mPasswordAgainStr;
    private ProgressDialog mProgressDialog;

    /**
     * Both user name bounds are inclusive: a 5-character name is rejected, and names of 6 to 11
     * characters pass.
     */
    private int USERNAME_LENGTH_MAX =11;
    private int USERNAME_LENGTH_MIN =6;

    /**
     * Password bounds are inclusive too, so 6 to 18 characters pass.
     */
    private int PASSWORD_LENGTH_MIN =6;
    private int PASSWORD_LENGTH_MAX =18;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity, such as the application
     * context, start this screen.
     */
    public static void start(Context ctx){
        Intent intent = new Intent();
        intent.setClass(ctx , RegeditActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regedit);
        // One dialog is reused for every attempt. It is shown before the registration request and
        // cancelled in both the success and the error callback.
        mProgressDialog = new ProgressDialog(this);
        initView();
    }

    private void initView() {
        TextView titleTv = (TextView) findViewById(R.id.title_text_tv);
        titleTv.setText(getString(R.string.quick_regedit));
        // option_iv triggers registration; back_iv just closes the screen.
        findViewById(R.id.option_iv).setOnClickListener(this);
        findViewById(R.id.back_iv).setOnClickListener(this);
        mUserName  = (EditText)findViewById(R.id.username);
        mPetName = (EditText)findViewById(R.id.nickname);
        mPassword = (EditText)findViewById(R.id.password);
        mPasswordAgain = (EditText)findViewById(R.id.confirm);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_iv:
                finish();
                break;
            case R.id.option_iv:
                regeditAccount();
                break;
            default:
                break;
        }
    }

    /**
     * The checks run in order, and the first failure shows one toast and stops. For example,
     * password "abc123" with confirmation "abc124" reports the mismatch even if the name is empty.
     * Two empty passwords count as equal, so they fall through to the empty-field check.
     */
    private void regeditAccount(){
        mUserNameStr = mUserName.getText().toString();
        mPetNameStr = mPetName.getText().toString();
        mPasswordStr = mPassword.getText().toString();
        mPasswordAgainStr = mPasswordAgain.getText().toString();

        if(!TextUtils.equals(mPasswordStr , mPasswordAgainStr)){
            Toast.makeText(this, R.string.password_no_same, Toast.LENGTH_LONG).show();
        }else if(TextUtils.isEmpty(mUserNameStr)||TextUtils.isEmpty(mPasswordStr)
                ||TextUtils.isEmpty(mPetNameStr)){
            Toast.makeText(this, R.string.username_or_password_is_null, Toast.LENGTH_LONG).show();
        }else if(!((mUserNameStr.length()>=USERNAME_LENGTH_MIN)&&(mUserNameStr.length()<=USERNAME_LENGTH_MAX))){
            Toast.makeText(this, R.string.user_name_length_desc, Toast.LENGTH_LONG).show();
        }else if(!((mPasswordStr.length()>=PASSWORD_LENGTH_MIN)&&(mPasswordStr.length()<=PASSWORD_LENGTH_MAX))){
            Toast.makeText(this, R.string.pass_word_length_desc, Toast.LENGTH_LONG).show();
        }else{
            mProgressDialog.show();
            // The request carries name, password and nickname; the result comes back through the
            // overridden callbacks below.
            HttpLoader.getInstance().submit(new HttpRunnable<RegeditBean>(this , new RegeditInfo(mUserNameStr, mPasswordStr , mPetNameStr)) {
                @Override
                protected void onSucceed(BasicInfo info) {
                    RegeditInfo regeditInfo  = (RegeditInfo) info;
                    // The server's status text is shown and the login request is submitted. The
                    // dialog is cancelled right after that submit, not when login finishes.
                    Toast.makeText(RegeditActivity.this,regeditInfo.mStatus.getDescription(),Toast.LENGTH_LONG).show();
                    login();
                    if(mProgressDialog!=null){
                        mProgressDialog.cancel();
                    }
                }
                @Override
                protected void onError(BasicInfo info) {
                    //注册失败
                    RegeditInfo regeditInfo  = (RegeditInfo) info;
                    if(mProgressDialog!=null){
                        mProgressDialog.cancel();
                    }
                    // On failure mStatus can be absent, so the generic failure string is shown
                    // instead.
                    if(regeditInfo.mStatus!=null){
                        Toast.makeText(RegeditActivity.this, regeditInfo.mStatus.getDescription(),Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(RegeditActivity.this, R.string.regedit_failed,Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * 登录
     */
    private void login(){
        // When reached from a successful registration, validation has already made both values
        // non-empty.
        if(!TextUtils.isEmpty(mUserNameStr)&&!TextUtils.isEmpty(mPasswordStr)){

            HttpLoader.getInstance().submit(new HttpRunnable<UserLoginBean>(this, new UserLoginInfo(mUserNameStr, mPasswordStr)) {
                @Override
                protected void onError(BasicInfo info) {
                    UserLoginInfo userloginInfo = (UserLoginInfo)info;
                    Toast.makeText(RegeditActivity.this, userloginInfo.mRespDescription,Toast.LENGTH_LONG).show();
                }

                @Override
                protected void onSucceed(BasicInfo info) {
                    UserLoginInfo userloginInfo = (UserLoginInfo)info;
                    // The first entry of the returned list is stored as the logged-in user before
                    // initSocket runs.
                    UserLoginBean loginBean = userloginInfo.mUserBeanList.get(0);
                    Profile.saveLoginBean(loginBean);
                    initSocket();
                }
            });
        }
    }

    /**
     * 初始化Socket
     */
    private void initSocket(){
        // Order: set up the socket, start the receive service, send the login through the send
        // manager, then open the main screen. finish() closes this screen once the main screen has
        // been started.
        SocketReceiveTools.getInstance(this).initSocket();
        ReceiveMessageService.startReceiveService(this);
        SendOutMessageManager.getInstance().login();
        MainActivity.start(this, false);
        Toast.makeText(RegeditActivity.this, "登录成功",Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * 关闭软件盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean dispatchTouchEvent;
        // Only a press (ACTION_DOWN) checks the focused view. The keyboard is hidden first, then
        // the event is passed on normally, so the tapped view still gets it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            dispatchTouchEvent = super.dispatchTouchEvent(ev);
        } else {
            // For other actions this repeats Activity's usual path: the window's views get the
            // event first, and onTouchEvent only sees it if none consumed it.
            if (getWindow().superDispatchTouchEvent(ev)) {
                dispatchTouchEvent = true;
            } else {
                dispatchTouchEvent = onTouchEvent(ev);
            }
        }
        return dispatchTouchEvent;
    }

    /**
     * Returns true only when the focused view is an EditText and the touch falls outside its
     * window rectangle. The tests are strict, so a touch exactly on an edge counts as outside.
     * Example: a field at (40,200) sized 300x50 spans x 40..340 and y 200..250, so a touch at
     * (100,260) returns true. A null or non-EditText view returns false.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = new int[]{0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }
}
