/*
 * Login screen that can also sign in on its own. Callers choose with the isToMain extra. When
 * credentials are stored and the extra is false or absent, onCreate fills the fields and submits
 * them at once; when it is true, it only fills the fields and the stored avatar. Every attempt
 * goes through login(userName, password): it checks input and network, starts a twenty-second
 * watchdog that only shows a toast, and submits the HTTP login. Success saves the profile, opens
 * the socket and replaces this screen with MainActivity. Outside taps hide the keyboard, and Back
 * closes every activity registered with ActivityManager.
 */
package com.torvano.im.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvano.im.R;
import com.torvano.im.dialog.ProgressDialog;
import com.torvano.im.http.BasicInfo;
import com.torvano.im.http.HttpConst;
import com.torvano.im.http.HttpLoader;
import com.torvano.im.http.HttpRunnable;
import com.torvano.im.http.UserLoginInfo;
import com.torvano.im.http.bean.UserLoginBean;
import com.torvano.im.profile.Profile;
import com.torvano.im.socket.MySocketBase;
import com.torvano.im.socket.ReceiveMessageService;
import com.torvano.im.socket.SendOutMessageManager;
import com.torvano.im.socket.SocketReceiveTools;
import com.torvano.im.utils.Utils;
import com.torvano.im.widget.ClearEditText;

public class LoginActivity extends Activity implements View.OnClickListener {

    private TextView mLoginBtn;
    private ImageView mHeadImage;
    private ProgressDialog mProgressDialog;
    private ClearEditText mUserName;
    private ClearEditText mPassword;
    private boolean mIsToMainActivity;
    /**
     * Created at field initialisation on the main thread. The watchdog's message 1 only shows a
     * toast; it does not cancel the request or the progress dialog.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                Toast.makeText(getApplicationContext(), R.string.connect_service_time_out, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Shared between the watchdog thread and the HTTP callbacks, and reset at each attempt.
     */
    boolean mIsTimeOut = false;
    boolean mIsLoadOver = false;
    int timeOutLong = 20 * 1000;


    /**
     * With no extra, isToMain reads false, so stored credentials cause an automatic login.
     */
    public static void start(Context context) {
        Intent i = new Intent(context, LoginActivity.class);
        context.startActivity(i);
    }
    public static void start(Context context, boolean isToMainActivity) {
        Intent i = new Intent(context, LoginActivity.class);
        i.putExtra("isToMain", isToMainActivity);
        context.startActivity(i);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Registered so that onBackPressed's FinishAllActivity can close this screen together with
        // the others.
        ActivityManager.getInstance().addActivity(LoginActivity.this);
        mProgressDialog = new ProgressDialog(this);
        initView();
        Intent i = getIntent();
        // Both stored values are needed here; otherwise only initView's prefill applies.
        if(!TextUtils.isEmpty(Profile.getUserName()) && !TextUtils.isEmpty(Profile.getPassword())){
            // isToMain true only fills the fields and the avatar, falling back to the default head
            // drawable when there is no picture URL. initView leaves the image untouched in that
            // case.
            if(i.getBooleanExtra("isToMain",false)){
                mUserName.setText(Profile.getUserName());
                mPassword.setText(Profile.getPassword());
                if(!TextUtils.isEmpty(Profile.getPictureUrl())){
                    ImageLoader.getInstance().displayImage(Profile.getPictureUrl(), mHeadImage,
                            Utils.getImageOptions());
                }else{
                    ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_gridview_no_head, mHeadImage,
                            Utils.getImageOptions());
                }
            }else{
                mUserName.setText(Profile.getUserName());
                mPassword.setText(Profile.getPassword());
                // Background sign-in with the stored credentials, the same as the splash does.
                MySocketBase.getInstance().setmIsExit(false);
                login(Profile.getUserName(), Profile.getPassword());
                Toast.makeText(this,R.string.login_background,Toast.LENGTH_LONG).show();
            }
        }
    }

    private void initView() {
        final TextView regeditBtn = (TextView) findViewById(R.id.regedit_btn);
        mLoginBtn = (TextView) findViewById(R.id.login_btn);
        mUserName = (ClearEditText) findViewById(R.id.username);
        mPassword = (ClearEditText) findViewById(R.id.password);
        mHeadImage = (ImageView) findViewById(R.id.login_icon_iv);

        mLoginBtn.setOnClickListener(this);
        regeditBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        regeditBtn.getPaint().setAntiAlias(true);
        regeditBtn.setOnClickListener(this);
        TextView loginBtn = (TextView) findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(this);
        // Each field is prefilled on its own, so a stored name with an empty password still fills
        // the name.
        if (!TextUtils.isEmpty(Profile.getUserName())) {
            mUserName.setText(Profile.getUserName());
        }
        if (!TextUtils.isEmpty(Profile.getPassword())) {
            mPassword.setText(Profile.getPassword());
        }
        if (!TextUtils.isEmpty(Profile.getPictureUrl())) {
            ImageLoader.getInstance().displayImage(Profile.getPictureUrl(), mHeadImage,
                    Utils.getImageOptions());
        }
        // Clearing the name wipes the whole stored identity. Clearing the password only forgets
        // the stored password and keeps the name and avatar.
        mUserName.setOnClearEditTextClickListener(new ClearEditText.OnClearEditTextClickListener() {

            @Override
            public void onClickDelClicked() {
                clearLocalUserInformation();
            }
        });

        mPassword.setOnClearEditTextClickListener(new ClearEditText.OnClearEditTextClickListener() {

            @Override
            public void onClickDelClicked() {
                Profile.setPassword("");
            }
        });
    }

    private void clearLocalUserInformation() {
        Profile.setUserName("");
        Profile.setPassword("");
        Profile.setPictureUrl("");
        mPassword.setText("");
        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_gridview_no_head, mHeadImage,
                Utils.getImageOptions());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                login();
                break;
            case R.id.regedit_btn:
                RegeditActivity.start(this);
                break;
            default:
                break;
        }
    }
    public void httpLoadTimeOut() {
        // 每次登录重新计时
        mIsTimeOut = false;
        mIsLoadOver = false;
        // Each call starts a new thread that is never stopped. Because the flags are shared, an
        // older thread reads the flags of the latest attempt. Example: attempts at 0 s and 15 s;
        // the first thread wakes at 20 s, sees the second attempt still unfinished and shows the
        // toast.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(timeOutLong);
                    if (!mIsLoadOver) {
                        mIsTimeOut = true;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (mIsTimeOut) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                }
            };
        });
        t.start();
    }

    private void login(String userName, String password) {
        if(!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)){
            // The offline check comes before the watchdog and the dialog, so an offline tap shows
            // only the error toast.
            if(Utils.NETWORK_STATE.OFFLINE == Utils.getNetworkState(this)){
                Toast.makeText(this, R.string.http_connect_err, Toast.LENGTH_LONG).show();
                return;
            }
            httpLoadTimeOut();
            // Guarded so a repeated attempt does not show the dialog twice.
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
            HttpLoader.getInstance().submit(new HttpRunnable<UserLoginBean>(LoginActivity.this, new UserLoginInfo(userName,password)) {
                @Override
                protected void onError(BasicInfo info) {
                    mIsLoadOver = true;
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.cancel();
                    }
                    Toast.makeText(LoginActivity.this,R.string.login_failed,Toast.LENGTH_LONG).show();
                }
                @Override
                protected void onSucceed(BasicInfo info) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.cancel();
                    }
                    mIsLoadOver = true;
                    UserLoginInfo userloginInfo = (UserLoginInfo) info;
                    // Same two-part test as the splash. Failures only show a toast, and the user
                    // stays here to retry.
                    if(userloginInfo.mStatus.code == HttpConst.HTTP_RESPONSE_STATE_SUCCESS){
                        UserLoginBean loginBean = userloginInfo.mUserBeanList.get(0);
                            if(!TextUtils.isEmpty(loginBean.getId())){
                                // Stores the field text rather than the argument. In onCreate's
                                // automatic login the field was just set to the stored password,
                                // so the value is the same.
                                Profile.setPassword(mPassword.getText().toString());
                                Profile.saveLoginBean(loginBean);
                                initSocket();
                            }else{
                                Toast.makeText(LoginActivity.this,R.string.login_failed,Toast.LENGTH_LONG).show();
                            }
                    }else{
                        Toast.makeText(LoginActivity.this,R.string.login_failed,Toast.LENGTH_LONG).show();
                    }
                }
            });
        }else{
            Toast.makeText(LoginActivity.this,R.string.username_or_password_is_null,Toast.LENGTH_LONG).show();
        }
    }
    private void login() {
        // Field text is taken as typed. Empty fields end in the null-input toast rather than a
        // request.
        String userName = mUserName.getText().toString();
        String passWord = mPassword.getText().toString();
        login(userName, passWord);
    }
    /**
     * The same three socket steps, in the same order, as the splash uses before MainActivity.
     */
    private void initSocket() {
        SocketReceiveTools.getInstance(LoginActivity.this).initSocket();
        ReceiveMessageService.startReceiveService(LoginActivity.this);
        SendOutMessageManager.getInstance().login();
        MainActivity.start(LoginActivity.this, false);
        finish();
    }
    /**
     * On ACTION_DOWN, hides the keyboard when the touch falls outside the focused EditText, then
     * dispatches normally so the touch still reaches its target.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // Other actions go to the window first and then to onTouchEvent.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }
    /**
     * Compares window coordinates with strict bounds, so a touch exactly on an edge counts as
     * outside. Example: a field at left 40, top 200, size 300×60 contains x in (40,340) and y in
     * (200,260); a touch at (100,300) returns true. A null or non-EditText view returns false.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Default Back finishes this screen, then every registered activity is closed as well.
        super.onBackPressed();
        ActivityManager.getInstance().FinishAllActivity();
    }
}
