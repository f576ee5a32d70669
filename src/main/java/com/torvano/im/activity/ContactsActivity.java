/*
 * Shows the user's phone contacts matched against IM accounts, after first making sure the user's
 * own phone number is registered. With a stored number it shows the progress dialog and starts
 * loading at once. Without one it asks for a number, sends it over the socket, and starts loading
 * only when the socket listener reports success. Loading reads unsent contacts from the database
 * on a worker thread, uploads them over HTTP when any exist, then hands the HTTP result to the
 * contact database on another thread. The list is filled only when the database's match listener
 * fires, which posts to mHandler so the adapter is updated on the main thread.
 */
package com.torvano.im.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.torvano.im.R;
import com.torvano.im.adapter.ContactAdapter;
import com.torvano.im.data.ContactBaseBean;
import com.torvano.im.data.PhoneNumberBean;
import com.torvano.im.database.IMContactDBManager;
import com.torvano.im.dialog.ContactPhoneNumberDialog;
import com.torvano.im.dialog.ProgressDialog;
import com.torvano.im.http.BasicInfo;
import com.torvano.im.http.HttpLoader;
import com.torvano.im.http.HttpRunnable;
import com.torvano.im.http.UploadContactInfo;
import com.torvano.im.http.bean.ContactItemBean;
import com.torvano.im.http.bean.DefaultMessageBean;
import com.torvano.im.profile.Profile;
import com.torvano.im.socket.ReceiveAddPhoneNumberListener;
import com.torvano.im.socket.SendOutMessageManager;
import com.torvano.im.socket.SocketReceiveTools;
import com.torvano.im.utils.QEncodeUtil;
import com.torvano.im.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ContactsActivity extends BaseActivity implements View.OnClickListener {

    public ListView mListView;

    private ProgressDialog mProgressDialog;

    /**
     * Number typed into the upload dialog, kept so the socket success callback can store it in
     * Profile. It stays null when the activity opens with a number already stored, and that
     * callback then does nothing.
     */
    private String mPhoneNumber;

    private ContactPhoneNumberDialog mUploadPhoneNumberDialog;
    /**
     * Replaced, not appended to, by the worker thread in initData. commitLocalContacts reads it on
     * the main thread only after message 0 is posted, so the handler message hands it over between
     * threads.
     */
    private List<ContactBaseBean> mNoMatchContactBeanList = new ArrayList<>();
    /**
     * Set from the match listener's thread and read in the handler for messages 1 and 2.
     */
    List<PhoneNumberBean> mAlreadyMatchPhoneNumberList = new ArrayList<>();

    private ContactAdapter mAdapter;

    public static void start(Context context) {
        Intent i = new Intent(context, ContactsActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        initView();
        initReceiveAddPhoneNumberListener();

        setTitle(getResources().getString(R.string.contacts_title));
        // An empty stored number means the user has not registered one yet, so loading waits until
        // a number entered in the upload dialog is accepted.
        if (!TextUtils.isEmpty(Profile.getPhoneNumber())) {
            if (mProgressDialog != null) {
                mProgressDialog.show();
            }
            initData();
        } else {
            showUploadDialog();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both listeners are held by singletons; clearing them stops callbacks from reaching this
        // activity after it is destroyed.
        IMContactDBManager.getInstance(this).setOnMatchResultListener(null);
        SocketReceiveTools.getInstance(this).setUnReceiveAddPhoneNumberListener();
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.listView1);
        View backView = findViewById(R.id.back_iv);
        View optionView = findViewById(R.id.option_iv);
        optionView.setVisibility(View.GONE);
        if (backView != null) {
            backView.setOnClickListener(this);
        }
        mProgressDialog = new ProgressDialog(this);
        mAdapter = new ContactAdapter(this);

        mListView.setAdapter(mAdapter);
        initMatchPhoneNumberListener();

        mAdapter.setOnRightButtonClickListener(new ContactAdapter.OnRightButtonClickListener() {
            @Override
            public void onButtonClick(int position) {
                PhoneNumberBean phoneNumber = mAdapter.getItem(position);
                // Rows without an IM user id have no account to open, so the tap is ignored;
                // states other than not-added and already-added are ignored as well.
                if (!TextUtils.isEmpty(phoneNumber.getImUserId())) {
                    if (phoneNumber.getState() ==PhoneNumberBean.STATE_NO_ADD) {
                        PersonInformationActivity.startNoFriend(ContactsActivity.this,phoneNumber.getImUserId(),phoneNumber.getPhoneNumber());
                    } else if (phoneNumber.getState() ==PhoneNumberBean.STATE_ALREAD_ADD) {
                        PersonInformationActivity.startIsFriend(ContactsActivity.this,phoneNumber.getImUserId(),phoneNumber.getPhoneNumber());
                    }
                }
            }
        });
    }

    private void initData() {
        // The database read runs off the main thread, and the result goes back through mHandler
        // message 0 rather than touching views here.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                /**
                 * 读取数据库里需要提交的手机联系人
                 */
                mNoMatchContactBeanList = IMContactDBManager.getInstance(getApplicationContext())
                        .getToCommitHttpContactList();

                if (mNoMatchContactBeanList.size() > 0) {
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                } else {
                    //当本地没有新的通讯录信息，直接从database里取通过http匹配的结果
                    matchHttpResult(null);
                }
            }
        });
        t.start();
    }

    private void initMatchPhoneNumberListener() {
        IMContactDBManager.getInstance(this).setOnMatchResultListener(new IMContactDBManager.OnLocalPhoneNumberMatchResultListener() {
            @Override
            public void onMatchResult(List<PhoneNumberBean> alreadyMatchPhoneNumberList) {
                // May be called on any thread the database manager uses, so the list is only
                // stored here; message 1 moves the adapter update and dialog dismissal to the main
                // thread.
                mAlreadyMatchPhoneNumberList = alreadyMatchPhoneNumberList;
                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        });
    }

    private void initReceiveAddPhoneNumberListener() {
        SocketReceiveTools.getInstance(this).setOnReceiveAddPhoneNumberListener(new ReceiveAddPhoneNumberListener(this, new ReceiveAddPhoneNumberListener.OnReceiveAddPhoneNumberListener() {
            @Override
            public void onSuccess(int code, DefaultMessageBean receiveServiceMessage) {
                // Success only matters after this screen sent a number: it is saved to Profile and
                // loading starts. On failure the screen closes, since contacts are not shown
                // without a registered number.
                if (!TextUtils.isEmpty(mPhoneNumber)) {
                    Profile.setPhoneNumber(mPhoneNumber);
                    initData();
                }
            }

            @Override
            public void onFailed(int code, DefaultMessageBean receiveServiceMessage) {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                }
                finish();
            }
        }));
    }

    private void commitLocalContacts() {
        String contactstr = buildContactUploadParams(mNoMatchContactBeanList);
        // Also empty when every contact fails Utils.isMobileNO, not only when the list itself is
        // empty.
        if (TextUtils.isEmpty(contactstr)) {
            //当没有需要提交的手机联系人时，直接从数据库里查找通过http匹配的列表
            matchHttpResult(null);

            if (mProgressDialog != null) {
                mProgressDialog.cancel();
            }
        } else {
            /**
             * 提交通讯录到远程服务器去匹配
             */
            HttpLoader.getInstance().submit(new HttpRunnable<ContactItemBean>(this,
                    new UploadContactInfo(contactstr)) {
                @Override
                protected void onError(BasicInfo info) {
                    // On HTTP error no match is started, so nothing is added to the list; only the
                    // progress dialog is closed.
                    if (mProgressDialog != null) {
                        mProgressDialog.cancel();
                    }
                }

                @Override
                protected void onSucceed(BasicInfo info) {
                    UploadContactInfo uploadContactInfo = (UploadContactInfo) info;
                    //当本地有新的通讯录信息，查找通过http匹配的结果
                    matchHttpResult(uploadContactInfo.mHttpResponseContactList);
                }
            });
        }
    }

    /**
     * 获取database里http匹配的手机联系人列表
     */
    private void matchHttpResult(final List<ContactItemBean> httpResponseContactList) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread because it writes to the database; a null list is passed
                // when there was nothing to upload. Any exception is printed and dropped, so the
                // match listener is the only path by which a result reaches the screen.
                try {
                    //http匹配后新存入的联系人插入数据库
                    IMContactDBManager.getInstance(ContactsActivity.this).addMatchResultLocalPhoneNumberBeanList(httpResponseContactList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    private void showUploadDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);//创建LayoutInflater对象
        final View view = inflater.inflate(R.layout.dialog_upload_phone_number, null);//找到布局文件
        mUploadPhoneNumberDialog = new ContactPhoneNumberDialog(this);
        mUploadPhoneNumberDialog.setCustomContent(view);
        final EditText editText = (EditText) view.findViewById(R.id.dialog_phonenum_et);
        mUploadPhoneNumberDialog.setButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.button_sure:
                        //确定逻辑
                        mPhoneNumber = editText.getText().toString();
                        // Both checks must pass; empty input or a number rejected by
                        // Utils.isMobileNO shows a toast and leaves the dialog open for another
                        // try.
                        if (!TextUtils.isEmpty(mPhoneNumber) && Utils.isMobileNO(mPhoneNumber)) {
                            // The number goes out over the socket, and the reply comes back
                            // through the listener set in initReceiveAddPhoneNumberListener, which
                            // saves it and starts loading.
                            SendOutMessageManager.getInstance().addPhoneNumber(mPhoneNumber);
                            //上传手机号
                            if (mProgressDialog != null) {
                                mProgressDialog.show();
                            }
                            mUploadPhoneNumberDialog.cancel();
                        } else {
                            Toast.makeText(ContactsActivity.this, getString(R.string.input_num_error), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.button_cancel:
                        //取消逻辑
                        mUploadPhoneNumberDialog.cancel();
                        finish();
                        break;
                    default:
                        break;
                }
            }
        });
        mUploadPhoneNumberDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    finish();
                }
                // Returning false leaves the key unconsumed, so the dialog still handles it in its
                // default way after the activity has been told to finish.
                return false;
            }
        });
        mUploadPhoneNumberDialog.show();
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.back_iv:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Joins the toString of every contact whose number passes Utils.isMobileNO, each followed by a
     * comma. It then removes every hyphen from the whole joined text, drops the final comma and
     * AES-encrypts the result; for two valid entries A and B the text goes A,B, then A,B before
     * encryption. A null or all-invalid list returns an empty string, which callers treat as
     * nothing to upload; if encryption throws, the unencrypted joined text is returned.
     */
    private String buildContactUploadParams(List<ContactBaseBean> phoneNumberBeanList) {
        StringBuffer params = new StringBuffer();
        if (phoneNumberBeanList != null) {
            for (ContactBaseBean numberBean : phoneNumberBeanList) {
                if (Utils.isMobileNO(numberBean.getNumber())) {
                    params.append(numberBean.toString());
                    params.append(",");
                }
            }
        }
        String returnStr = params.toString();
        if (!TextUtils.isEmpty(returnStr)) {
            returnStr = returnStr.replace("-", "");
            returnStr = returnStr.substring(0, returnStr.length() - 1);
            try {
                returnStr = QEncodeUtil.aesEncrypt(returnStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return returnStr;
    }

    /**
     * Created on the main thread with no looper argument, so it runs on the main looper. Message 0
     * starts the upload, 1 fills the adapter and closes the progress dialog, and 2 fills the
     * adapter only.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                commitLocalContacts();
            } else if (msg.what == 1) {
                if (mAdapter != null) {
                    mAdapter.addData(mAlreadyMatchPhoneNumberList);
                    if (mProgressDialog != null) {
                        mProgressDialog.cancel();
                    }

                }
            } else if (msg.what == 2) {
                if (mAdapter != null) {
                    mAdapter.addData(mAlreadyMatchPhoneNumberList);
                }
            }
        }
    };
}
