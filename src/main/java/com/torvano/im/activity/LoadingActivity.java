/*
 * Splash screen that waits three seconds, then runs a version check under a twenty-second watchdog
 * and decides where the user goes next. The check either shows the update dialog or goes straight
 * to login(). The watchdog thread sets mIsTimeOut if no check result has arrived in time and posts
 * WHAT_SERVICE_LOST to mHandler, which also calls login(). login() either opens LoginActivity or
 * signs in with the stored credentials and, on success, opens the socket and MainActivity. Several
 * paths can reach login(), so each exit point checks isFinishing() first.
 */
package com.torvano.im.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.torvano.im.R;
import com.torvano.im.dialog.UpdateDialog;
import com.torvano.im.http.BasicInfo;
import com.torvano.im.http.CheckVersionInfo;
import com.torvano.im.http.HttpConst;
import com.torvano.im.http.HttpLoader;
import com.torvano.im.http.HttpRunnable;
import com.torvano.im.http.UserLoginInfo;
import com.torvano.im.http.bean.CheckVersionBean;
import com.torvano.im.http.bean.UserLoginBean;
import com.torvano.im.profile.Profile;
import com.torvano.im.service.SelfUpdateService;
import com.torvano.im.socket.MySocketBase;
import com.torvano.im.socket.ReceiveMessageService;
import com.torvano.im.socket.SendOutMessageManager;
import com.torvano.im.socket.SocketReceiveTools;
import com.torvano.im.utils.MyLog;
import com.torvano.im.utils.SelfUpdateUtils;
import com.torvano.im.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

public class LoadingActivity extends Activity {

    /**
     * Delay in ms before init() runs. With timeOutLong at 20000, a missing version result raises
     * the watchdog message about 23 s after onCreate.
     */
    private final int INTRO_DELAY = 3000;
    /**
     * Set in onDestroy. The update dialog's show and dismiss paths return early once it is set.
     */
    private boolean mDestroyed;
    /**
     * True when a downloaded update package was found. The dialog buttons then record its path for
     * installing instead of starting a download.
     */
    private boolean mUpdateStored;
    /**
     * Filled by a dialog button and read in onDismiss. Reset to null before each showing.
     */
    private String mInstallPath;
    /**
     * True only after the confirm button. It decides in onDismiss whether to install and whether
     * to record the ignore time.
     */
    private boolean mUpdateClicked;
    private UpdateDialog mUpdateDialog;
    private Handler mHandler;
    private Runnable mRunnable;
    public static final int WHAT_SERVICE_LOST = 1;
    /**
     * mIsTimeOut and mIsLoadOver are shared between the watchdog thread and the HTTP callbacks.
     * The watchdog sets mIsTimeOut only if mIsLoadOver is still false after timeOutLong ms. Once
     * mIsTimeOut is true, login() always goes to LoginActivity instead of signing in here.
     */
    boolean mIsTimeOut = false;
    boolean mIsLoadOver = false;
    int timeOutLong = 20 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        MobclickAgent.updateOnlineConfig(LoadingActivity.this);
        // Created on the main thread in onCreate, so the watchdog's message is handled on the UI
        // thread, where the toast and activity start are allowed.
        mHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                if (msg.what == WHAT_SERVICE_LOST && !isFinishing()) {
                    Toast.makeText(getApplicationContext(), R.string.connect_service_time_out, Toast.LENGTH_SHORT).show();
                    login();
                }
            }
        };
        mRunnable = new Runnable() {

            @Override
            public void run() {
                init();
            }
        };
        // init runs only after INTRO_DELAY. stopCountDown removes this runnable so a pending init
        // cannot fire after a forced-update exit.
        mHandler.postDelayed(mRunnable, INTRO_DELAY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
    }
    private void init(){
        if (isFinishing()) {
            return;
        }

        // The watchdog starts before the request so the 20 s window covers the whole version
        // check.
        httpLoadTimeOut();
        checkVersion();
    }
     public void httpLoadTimeOut() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // Sleeps the full timeout and is never cancelled. An earlier result only stops
                    // the flag from being set.
                    Thread.sleep(timeOutLong);
                    if (!mIsLoadOver) {
                        mIsTimeOut = true;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Example: the check answers after 25 s. At 20 s the flag is set and this message
                // runs login(), which opens LoginActivity and finishes. The late callback's
                // login() then returns because the activity is already finishing.
                if (mIsTimeOut) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = WHAT_SERVICE_LOST;
                    mHandler.sendMessage(msg);
                }
            };
        });
        t.start();
    }
    /**
     * 检查版本
     */
    private void checkVersion() {
        HttpLoader.getInstance().submit(new HttpRunnable<CheckVersionBean>(LoadingActivity.this, new CheckVersionInfo()) {
            @Override
            protected void onError(BasicInfo info) {
                // Any failure skips the update check and continues to login. Setting mIsLoadOver
                // first keeps the watchdog from firing as well.
                mIsLoadOver = true;
                login();
            }
            @Override
            protected void onSucceed(BasicInfo info) {
                mIsLoadOver = true;
                CheckVersionInfo checkVersion = (CheckVersionInfo) info;
                if (checkVersion.mVersionBean != null) {
                    // The field is a string, and parseInt throws NumberFormatException unless it
                    // is a decimal integer. Only 1 opens the dialog; any other number goes on to
                    // login.
                    int isUpdate = Integer.parseInt(checkVersion.mVersionBean.getIsUpdate());
                    if (isUpdate == 1) {
                        showUpdateDialog(checkVersion.mVersionBean);
                        int isMustUpdate = Integer.parseInt(checkVersion.mVersionBean.getIsMustUpdate());
                    } else {
                        login();
                    }
                } else {
                    login();
                }
            }
        });
    }
    private void onPrepared(int nextBtn) {

    }
     private void login() {
        // 超时和版本检查都会走到这里, 已经离开(或已跳转)的闪屏不再打开下一个界面
        if (isFinishing()) {
            return;
        }
        // Credentials come from Profile. setmIsExit(false) is called before either branch leaves
        // the splash.
        String userName = Profile.getUserName();
        String passWord = Profile.getPassword();
        MySocketBase.getInstance().setmIsExit(false);
        // An empty stored name or password, or a watchdog timeout, opens LoginActivity without the
        // isToMain extra. LoginActivity reads that as false and, if credentials are stored,
        // retries them in the background.
        if( TextUtils.isEmpty(userName) ||  TextUtils.isEmpty(passWord) || mIsTimeOut){
             LoginActivity.start(LoadingActivity.this);
             finish();
         }else{
             login(userName, passWord);
         }
     }
    private void login(String userName, String password) {
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            HttpLoader.getInstance().submit(new HttpRunnable<UserLoginBean>(LoadingActivity.this, new UserLoginInfo(userName, password)) {

                @Override
                protected void onError(BasicInfo info) {
                            if (isFinishing()) {
                                return;
                            }
                            // isToMain false makes LoginActivity fill in the stored credentials
                            // and submit them again itself.
                            LoginActivity.start(LoadingActivity.this,false);
                            Toast.makeText(LoadingActivity.this,R.string.login_failed,Toast.LENGTH_LONG).show();
                            finish();
                }
                @Override
                protected void onSucceed(BasicInfo info) {
                    if (isFinishing()) {
                        return;
                    }
                    UserLoginInfo userloginInfo = (UserLoginInfo) info;
                    // Success needs both the success status and a non-empty id on the first bean.
                    // Either failure is routed to onError, so the user lands on the login screen.
                    if (userloginInfo.mStatus.code == HttpConst.HTTP_RESPONSE_STATE_SUCCESS) {
                        // The first bean is read without a size check, so a success status is
                        // expected to carry at least one entry.
                        UserLoginBean loginBean = userloginInfo.mUserBeanList.get(0);
                        if (!TextUtils.isEmpty(loginBean.getId())) {
                            Profile.saveLoginBean(loginBean);
                            initSocket();
                        } else {
                            onError(info);
                        }
                    } else {
                        onError(info);
                    }
                }
            });
        } else {
            Toast.makeText(LoadingActivity.this, R.string.username_or_password_is_null, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Initialises the socket receiver, starts the receive service, sends the socket login, then
     * opens MainActivity. The splash finishes so Back does not return to it.
     */
    private void initSocket() {
        SocketReceiveTools.getInstance(LoadingActivity.this).initSocket();
        ReceiveMessageService.startReceiveService(LoadingActivity.this);
        SendOutMessageManager.getInstance().login();
        MainActivity.start(this, false);
        finish();
    }
    /**
     * 展示升级对话框
     */
    private void showUpdateDialog(final CheckVersionBean versionBean) {
        if (mDestroyed) {
            return;
        }
        SelfUpdateUtils.deleteBackupFileIfNewVersionComes(this, versionBean.getVersion(), versionBean.getUrl());
        mUpdateDialog = new UpdateDialog(this, versionBean);
        final String path;
        String path1 = null;
        // Reports which storage holds a downloaded package. EXTERNAL and INTERNAL map to their
        // directories; any other result leaves the path null, meaning nothing is stored. The value
        // is copied into the final path so the click listener can capture it.
        SelfUpdateUtils.PREFERED_STORAGE storage = SelfUpdateUtils.isUpdateFileAlreadyExists(this);
        if (storage == SelfUpdateUtils.PREFERED_STORAGE.EXTERNAL) {
            path1 = SelfUpdateUtils.getSelfUpdateStoragePathExternal(this);
        } else if (storage == SelfUpdateUtils.PREFERED_STORAGE.INTERNAL) {
            path1 = SelfUpdateUtils.getSelfUpdateStoragePathInternal(this);
        }
        path = path1;
        if (!TextUtils.isEmpty(path)) {
            getString(R.string.install);
            mUpdateStored = true;
        } else {
            getString(R.string.update);
            mUpdateStored = false;
        }
        if(Integer.parseInt(versionBean.getIsMustUpdate()) == 1){
            getString(R.string.update);
            getString(R.string.exit_app);
        }else if(Integer.parseInt(versionBean.getIsMustUpdate()) == 2){
            getString(R.string.update);
            getString(R.string.cancel);
        }else{
            getString(R.string.update);
            getString(R.string.cancel);
        }
        // Reset for each showing so values from an earlier dialog do not carry over.
        mInstallPath = null;
        mUpdateClicked = false;
        mUpdateDialog.setButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // Confirm with a stored package only records its path. Otherwise it starts the
                    // download service when the URL is non-empty. Install, login or exit all
                    // happen in the dismiss listener below, not here.
                    case R.id.button_sure:
                        mUpdateClicked = true;
                        if (mUpdateStored) {
                            mInstallPath = path;
                        } else {
                            String url = versionBean.getUrl();
                            if (!TextUtils.isEmpty(url)) {
                                startServiceToUpdate(versionBean);
                            }
                        }
                        mUpdateDialog.superDismiss();
                        break;
                    // Cancel also records the path, but onDismiss installs only when
                    // mUpdateClicked is true, so cancel never installs.
                    case R.id.button_cancel:
                        mUpdateClicked = false;
                        if (mUpdateStored) {
                            mInstallPath = path;
                        }
                        mUpdateDialog.superDismiss();
                        break;

                    default:
                        break;
                }
            }
        });
        mUpdateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mDestroyed) {
                    return;
                }
                // Any dismissal without confirm records the ignore time through SelfUpdateUtils.
                if (!mUpdateClicked) {
                    SelfUpdateUtils.setIgnaoreTimeLast(LoadingActivity.this);
                    MyLog.d("Debug", "cancelled:" + new Date().toString());
                }
                // When isMustUpdate is 1, the activity finishes whichever button was pressed and
                // login() is never called. Example: cancel records the ignore time, stops the
                // countdown and finishes, leaving the splash without signing in.
                if(Integer.parseInt(versionBean.getIsMustUpdate()) == 1){
                    if(mUpdateClicked){
                        if (!TextUtils.isEmpty(mInstallPath)) {
                            Utils.installWithView(LoadingActivity.this, mInstallPath);
                        }
                        stopCountDown();
                        LoadingActivity.this.finish();
                    }else{
                        stopCountDown();
                        LoadingActivity.this.finish();
                    }
                }else{
                    // For any other value, it installs only after confirm with a stored package,
                    // then continues to login either way.
                    if (!TextUtils.isEmpty(mInstallPath) && mUpdateClicked) {
                        Utils.installWithView(LoadingActivity.this, mInstallPath);
                    }
                    login();
                }
            }
        });
        // Not shown once the activity is finishing, for example when the watchdog has already
        // moved on.
        if (!isFinishing()) {
            mUpdateDialog.show();
        }
    }

    /**
     * Passes the download URL to SelfUpdateService as the "url" extra.
     */
    private void startServiceToUpdate(CheckVersionBean versionBean) {
        String url = versionBean.getUrl();
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putString("url", url);
        i.putExtras(b);
        i.setClass(LoadingActivity.this, SelfUpdateService.class);
        LoadingActivity.this.startService(i);
    }
    /**
     * Removes the pending init and nulls both fields. A second call finds them null and does
     * nothing more.
     */
    private void stopCountDown() {
        if (mHandler != null) {
            if (mRunnable != null) {
                mHandler.removeCallbacks(mRunnable);
            }
        }
        mHandler = null;
        mRunnable = null;
    }
}
