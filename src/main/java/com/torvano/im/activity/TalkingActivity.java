/*
 * Runs a chat screen that sends text, image and voice messages to an account typed into a field.
 * Sent and received messages are shown in one list. Voice is recorded as AMR into the cache
 * directory; tapping a voice row plays its file. An image file can be uploaded on a background
 * thread, with progress posted back through a Handler. Each click refreshes the recipient and text
 * fields, and stopRecord sets the path that sendRecordMessage sends. The receive listener is
 * registered in initView and removed in onDestroy.
 */
package com.torvano.im.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvano.im.IMApplication;
import com.torvano.im.R;
import com.torvano.im.http.UploadToolHttpClient;
import com.torvano.im.http.bean.DefaultMessageBean;
import com.torvano.im.profile.Profile;
import com.torvano.im.socket.HeadBean;
import com.torvano.im.socket.HeadString;
import com.torvano.im.socket.ReceiveListener;
import com.torvano.im.socket.SendOutMessageManager;
import com.torvano.im.socket.SocketReceiveTools;
import com.torvano.im.utils.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class TalkingActivity extends Activity implements View.OnClickListener{
    private ListView mListView;
    private EditText mInputText , mSendToAccount;
    private Button  mRecordBtn , mStopBtn,  mSendRecordBtn , mSendImageBtn , mSendTextBtn ,mUploadBtn;
    /**
     * Holds every sent and received message in memory for the life of the screen, in arrival
     * order.
     */
    private MessageListViewAdapter mMessageListViewAdapter;

    private SendOutMessageManager mSendOutMessageManager;
    /**
     * Kept so the exact instance registered with SocketReceiveTools can be unregistered in
     * onDestroy.
     */
    private ReceiveListener mReceiveListener;


    public static void start(Context context){
        Intent i = new Intent(context , TalkingActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talking);
        // Views and the receive listener come first; then the recording directory is prepared and
        // the send manager fetched.
        initView();
        initRecordResource();
        initSendManager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering the same instance passed in initView stops incoming messages reaching this
        // adapter after the screen is gone.
        SocketReceiveTools.getInstance(this).setUnOnReceiveListener(mReceiveListener);
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.listView);
        mInputText = (EditText) findViewById(R.id.input_text);
        mSendToAccount = (EditText) findViewById(R.id.send_to);
        mRecordBtn = (Button) findViewById(R.id.record);
        mStopBtn = (Button) findViewById(R.id.stop);
        mSendRecordBtn = (Button) findViewById(R.id.sendRecord);
        mSendImageBtn = (Button) findViewById(R.id.button_image);
        mSendTextBtn = (Button) findViewById(R.id.button_text);
        mUploadBtn = (Button) findViewById(R.id.upload);

        mUploadBtn.setOnClickListener(this);
        mRecordBtn.setOnClickListener(this);
        mStopBtn.setOnClickListener(this);
        mSendRecordBtn.setOnClickListener(this);
        mSendImageBtn.setOnClickListener(this);
        mSendTextBtn.setOnClickListener(this);

        mMessageListViewAdapter = new MessageListViewAdapter(this);
        mListView.setAdapter(mMessageListViewAdapter);


        // The listener is stored in mReceiveListener inside this call. Incoming messages are
        // appended to the list, and receive failures only show a toast.
        SocketReceiveTools.getInstance(this).setOnReceiveListener(mReceiveListener = new ReceiveListener(this ,
                null , new ReceiveListener.OnReceiveListener() {
            @Override
            public void onSuccess(int code , DefaultMessageBean receiveServiceMessage) {
                mMessageListViewAdapter.addMessageData(receiveServiceMessage);
            }
            @Override
            public void onFailed(int code , HeadBean hb) {
                Toast.makeText(TalkingActivity.this, "接收消息异常", Toast.LENGTH_LONG).show();
            }
        }));

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Only voice rows react to taps. For them, the path returned by getmImagePath is
                // handed to playFile.
                DefaultMessageBean  message = (DefaultMessageBean)mMessageListViewAdapter.getItem(position);
                // 3 为语音消息
                if(message.getmHeadBean().getmDataType()==HeadString.HeadMessageType.TYPE_MESSAGE_RECORD)
                    playFile(message.getmImagePath());
            }
        });
    }

    private void initSendManager(){
        // Send methods check this for null before use.
        mSendOutMessageManager = SendOutMessageManager.getInstance();
    }

    //在SDCard上创建文件
    private File myRecAudioFile;
    private File myRecAudioDir;
    private boolean sdCardExists ;

    private void initRecordResource(){
        // Storage state is checked once, in onCreate. If it is not mounted, myRecAudioDir stays
        // null and startRecord only shows a toast.
        sdCardExists= Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        if (sdCardExists)
        {
            myRecAudioDir = new File(Config.PATH_CACHE);
            if(!myRecAudioDir.exists()){
                myRecAudioDir.mkdirs();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int btnId = v.getId();
        // Both fields are read before the switch, so every send uses the values shown at the
        // moment of the click.
        mSendToUserIdStr = mSendToAccount.getText().toString();
        mSendTextMessageStr = mInputText.getText().toString();

        switch (btnId) {
            case R.id.record:
                startRecord();
                break;
            case R.id.stop:
                stopRecord();
                break;
            case R.id.sendRecord:
                sendRecordMessage();
                break;
            case R.id.upload:
                uploadFile();
                break;
            case R.id.button_text:
                sendTextMessage();
                break;
            case R.id.button_image:
                sendImageMessage();
                break;
        }
    }

    /**
     * Sends whatever mRecordPath holds, which only stopRecord sets. Only a successful send adds a
     * row; a failed one leaves the list unchanged.
     */
    private void sendRecordMessage(){
        if(mSendOutMessageManager!=null){
            mSendOutMessageManager.sendRecordMessage(TalkingActivity.this, false, mRecordPath, mSendToUserIdStr, new SendOutMessageManager.OnSendMessageListener() {
                @Override
                public void onSendSuccess(DefaultMessageBean message) {
                    mMessageListViewAdapter.addMessageData(message);
                }

                @Override
                public void onSendFailed(DefaultMessageBean message) {
                }
            });
        }
    }

    /**
     * Sends the text captured in onClick to the captured recipient; success appends the returned
     * message to the list.
     */
    private void sendTextMessage(){
        if(mSendOutMessageManager!=null){
            mSendOutMessageManager.sendTextMessage(TalkingActivity.this, false, mSendTextMessageStr, mSendToUserIdStr, new SendOutMessageManager.OnSendMessageListener() {
                @Override
                public void onSendSuccess(DefaultMessageBean message) {
                    mMessageListViewAdapter.addMessageData(message);
                }

                @Override
                public void onSendFailed(DefaultMessageBean message) {
                }
            });
        }
    }

    /**
     * One fixed file, "1.jpg" at the root of external storage, is used by both sendImageMessage
     * and uploadFile.
     */
    String imagePath =  Environment.getExternalStorageDirectory().getPath()+ File.separator+"1.jpg";
    private void sendImageMessage(){
        if(mSendOutMessageManager!=null){
            // Like the other senders, only the success callback touches the list.
            mSendOutMessageManager.sendImageMessage(TalkingActivity.this, false, imagePath, mSendToUserIdStr, new SendOutMessageManager.OnSendMessageListener() {
                @Override
                public void onSendSuccess(DefaultMessageBean message) {
                    mMessageListViewAdapter.addMessageData(message);
                }

                @Override
                public void onSendFailed(DefaultMessageBean message) {
                }
            });
        }
    }

    private MediaRecorder mMediaRecorder;//开始录制
    private String tempFilePrefix = "torvano_";
    /**
     * False while a recording runs and true after stopRecord; onStop uses it to decide whether a
     * recording must still be ended.
     */
    private boolean isStopRecord ;

    private void startRecord(){
        try
        {
            if (!sdCardExists)
            {
                Toast.makeText(this, "请插入SD Card", Toast.LENGTH_LONG).show();
            }
            else{
                //创建临时文件,注意这里的格式为.amr
                myRecAudioFile = File.createTempFile(tempFilePrefix, ".amr", myRecAudioDir);
                // createTempFile adds a unique middle part to the "torvano_" prefix, so each
                // recording goes to a new .amr file. The MediaRecorder calls must run in this
                // order: source, format, encoder, output file, prepare, start. Calls out of order
                // throw IllegalStateException.
                mMediaRecorder = new MediaRecorder();
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                mMediaRecorder.setOutputFile(myRecAudioFile.getAbsolutePath());
                mMediaRecorder.prepare();
                mMediaRecorder.start();
                mRecordBtn.setText("录音中");
                // Record stays disabled while recording and Stop is enabled, until stopRecord
                // (or onStop) swaps them back.
                mRecordBtn.setClickable(false);
                mStopBtn.setClickable(true);
                isStopRecord = false;
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Path of the last recording that stopRecord finished; it is what sendRecordMessage sends.
     */
    private String mRecordPath;
    private void stopRecord(){
        // Runs only after a first recording has created a file.
        if (myRecAudioFile != null)
        {
            try {
                mMediaRecorder.stop();// 录音太短时没有数据，stop 会抛出异常
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // release runs whether or not stop threw, so the recorder is freed either way. Setting
            // it to null keeps onStop from stopping it again.
            mMediaRecorder.release();
            mMediaRecorder = null;
            mRecordBtn.setText("录音");
            // The path is published only after the recorder is stopped, so sendRecordMessage gets
            // a closed file.
            mRecordPath = myRecAudioFile.getAbsolutePath();
            mRecordBtn.setClickable(true);
            mStopBtn.setClickable(false);
            isStopRecord = true;
        }
    }

    @Override
    protected void onStop() {
        // A recording still running when the screen stops is ended so the microphone is freed.
        // mRecordPath is left unchanged, so that partial file is never sent. The buttons go back
        // to Record, since Stop has no recorder left to stop.
        if(mMediaRecorder!=null&&!isStopRecord){
            try {
                mMediaRecorder.stop();// 刚开始录音就离开时没有数据，stop 会抛出异常
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
            mRecordBtn.setText("录音");
            mRecordBtn.setClickable(true);
            mStopBtn.setClickable(false);
        }
        super.onStop();
    }

    /**
     * Both start empty and are overwritten on every click in onClick.
     */
    private String mSendToUserIdStr ="";
    private String mSendTextMessageStr = "";

    /** 播放音频 */
    private void playFile(String path) {
        // A null or empty path shows a toast through the application context and plays nothing.
        if(TextUtils.isEmpty(path)){
            Toast.makeText(IMApplication.getInstance().getApplicationContext(), "找不到存储卡或者该语言数据丢失", Toast.LENGTH_LONG).show();
            return;
        }
        // A new player is made on each call and it never plays yet, so prepare and start always
        // run. It is released when it has played to the end, or at once when it fails; errors are
        // only printed.
        MediaPlayer mp = new MediaPlayer();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        try {
            mp.setDataSource(path);
            if (!mp.isPlaying()) {
                mp.prepare();
                mp.start();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mp.release();
        } catch (SecurityException e) {
            e.printStackTrace();
            mp.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mp.release();
        } catch (IOException e) {
            e.printStackTrace();
            mp.release();
        }
    }

    //上传
    private void uploadFile(){
        // Runs on a new thread because the upload is network work. The handler built on this
        // screen's thread receives progress messages.
        Thread uploadThread = new Thread(new Runnable() {

            @Override
            public void run() {
                UploadToolHttpClient uploadClient = new UploadToolHttpClient();
                uploadClient.UploadTool_httpClient(TalkingActivity.this ,handler, 1, imagePath);
            }
        });
        uploadThread.start();
    }

    /**
     * Created without a Looper, this Handler binds to the thread that builds the activity, so
     * handleMessage can update mUploadBtn.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == UploadToolHttpClient.WHAT_UPLOAD_DOING) {

                // Only messages with arg1 equal to 1 change the button. arg2 is shown as text, and
                // once it reaches 1 or more the label goes back to "上传". Example: arg2 0 shows
                // "0", and arg2 1 shows "上传".
                switch (msg.arg1) {
                    case 1:
                        // 上传进度
                        mUploadBtn.setText(msg.arg2 + "");
                        if (msg.arg2 >= 1) {
                            mUploadBtn.setText("上传");
                        }
                        break;
                }
            }
            super.handleMessage(msg);
        };
    };


    class MessageListViewAdapter extends BaseAdapter {
        Context context;
        ArrayList<DefaultMessageBean> msgList = new ArrayList<DefaultMessageBean>();

        public MessageListViewAdapter(Context context)
        {
            this.context = context;
        }

        /**
         * Appends and then calls notifyDataSetChanged so the ListView redraws. Like any ListView
         * adapter change, this has to happen on the main thread.
         */
        public void addMessageData(DefaultMessageBean message){
            msgList.add(message);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return msgList.size();
        }

        @Override
        public Object getItem(int position) {
            return msgList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just its position in msgList.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(context);
            Holder holder;
            // New row views are inflated only when there is none to recycle. The Holder stored in
            // the tag avoids repeating findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_item_message, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            }else{
                holder = (Holder)convertView.getTag();
            }
            DefaultMessageBean message = msgList.get(position);
            // Rows whose sender id matches Profile.getUID() are drawn black; all other senders are
            // blue.
            if(TextUtils.equals(message.getmHeadBean().getmFromUserId(), Profile.getUID())){
                holder.mUserName.setTextColor(Color.BLACK);
                holder.mMessageText.setTextColor(Color.BLACK);
            }else{
                holder.mUserName.setTextColor(Color.BLUE);
                holder.mMessageText.setTextColor(Color.BLUE);
            }
            holder.mUserName.setText(message.getmHeadBean().getmFromUserId()+"说：");
            // 1 文本，2 图片，3 语音
            if(message.getmHeadBean().getmDataType()== HeadString.HeadMessageType.TYPE_MESSAGE_TEXT){
                holder.mMessageText.setText(message.getmSendMessage());
                holder.mMessageImage.setImageBitmap(null);
            }else if(message.getmHeadBean().getmDataType()==HeadString.HeadMessageType.TYPE_MESSAGE_IMAGE){
                holder.mMessageText.setText("");
                // BitmapFactory.decodeFile returns null when the file is missing or unreadable,
                // which leaves the image view empty.
                Bitmap bitmap = BitmapFactory.decodeFile(message.getmImagePath());
                holder.mMessageImage.setImageBitmap(bitmap);
            }else if(message.getmHeadBean().getmDataType()==HeadString.HeadMessageType.TYPE_MESSAGE_RECORD){
                holder.mMessageText.setText("这是一条语音消息，单击收听");
                holder.mMessageImage.setImageBitmap(null);
            }

            return convertView;
        }

        /**
         * Caches the three child views of one row so getView can fill them directly.
         */
        class Holder{
            public TextView mUserName , mMessageText;
            public ImageView mMessageImage;

            public Holder( View convertView){
                mUserName  = (TextView)convertView.findViewById(R.id.userName);
                mMessageText  = (TextView)convertView.findViewById(R.id.message_text_value);
                mMessageImage  = (ImageView)convertView.findViewById(R.id.message_image_value);
            }
        }
    }
}
