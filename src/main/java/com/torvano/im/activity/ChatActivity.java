/*
 * Runs one chat screen, either one-to-one with a friend or with a group, depending on a flag in
 * the "bundle" extra. onCreate marks the conversation as current and read in IMDatabaseManager. It
 * then wires the views, loads the first page of stored messages into ChatMsgViewAdapter, registers
 * socket callbacks for incoming messages, send acknowledgements and group events, and starts a
 * background loop that re-checks send states. Outgoing text, voice and image messages go through
 * SendOutMessageManager and are appended to the adapter only from its success callback. Voice uses
 * a press-and-hold MediaRecorder and one shared MediaPlayer whose audio mode follows the stored
 * play type and the proximity sensor.
 */
package com.torvano.im.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvano.im.IMApplication;
import com.torvano.im.R;
import com.torvano.im.adapter.ChatMsgViewAdapter;
import com.torvano.im.adapter.FaceViewPageAdapter;
import com.torvano.im.data.GroupItemDatabaseBean;
import com.torvano.im.database.FriendDatabaseBean;
import com.torvano.im.database.GroupMemberDatabaseBean;
import com.torvano.im.database.IMDatabaseManager;
import com.torvano.im.dialog.PhotoSelectDialog;
import com.torvano.im.http.HttpConst;
import com.torvano.im.http.bean.DefaultMessageBean;
import com.torvano.im.profile.Profile;
import com.torvano.im.profile.SocketProfile;
import com.torvano.im.socket.HeadBean;
import com.torvano.im.socket.HeadString;
import com.torvano.im.socket.MySocketBase;
import com.torvano.im.socket.OnAddMemberListener;
import com.torvano.im.socket.OnExitGroupListener;
import com.torvano.im.socket.OnModifyGroupNameListener;
import com.torvano.im.socket.ReceiveListener;
import com.torvano.im.socket.SendOutListener;
import com.torvano.im.socket.SendOutMessageManager;
import com.torvano.im.socket.SendOutMessageService;
import com.torvano.im.socket.SocketReceiveTools;
import com.torvano.im.utils.Config;
import com.torvano.im.utils.FaceUtils;
import com.torvano.im.utils.RZNotificationManager;
import com.torvano.im.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Serves as the click listener for the toolbar and input buttons. It is also the proximity sensor
 * listener, registered in onResume and removed in onPause.
 */
public class ChatActivity extends Activity implements View.OnClickListener,SensorEventListener {
	
	private ListView mListView;
	private Button mBtnSend;
	private ImageView mBtnOpenRecordView;
	private EditText mEditTextContent;
	private ChatMsgViewAdapter mAdapter;	//内容适配
	private ViewPager mFaceViewPage;
	private View mHeadViewAddMore;    	//最上方加载更多
	/**
	 * Starts as true, but onCreate overwrites it from the launch bundle. Almost every method
	 * branches on it to choose between the group fields and mFriendBean.
	 */
	public boolean mIsGroupChat = true;
	/**
	 * Stays empty for friend chats. The group event callbacks compare incoming target ids against
	 * it.
	 */
	public String mGroupId = "";
	/**
	 * Loaded only for group chats with a non-empty id. The group branches read it without a null
	 * check, so it must exist in the database before the screen opens.
	 */
	private GroupItemDatabaseBean mGroupItemInforMation;
	private List<GroupMemberDatabaseBean> mGroupMemberList;
	private FriendDatabaseBean mFriendBean;
	private ImageView mBtnRecording;	//录音按钮
	private MediaRecorder mMediaRecorder;		 //录音
	private FaceViewPageAdapter mFaceAdapter;			//表情适配
	/**
	 * This flag and mIsShowingRecord are kept mutually exclusive: opening one panel closes the
	 * other first.
	 */
	private boolean mIsShowingFace;      //是否正在显示表情
	private boolean mIsShowingRecord;      //是否正在显示录音
	/**
	 * The directory prefix for camera output. It is joined with mCamearFileName both when
	 * launching the camera and when reading the result back.
	 */
	private String mCamearPath = SocketProfile.getPhotoCachePath();	//摄像头保存路径
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTOZOOM = 2; // 缩放
	public static final int PHOTORESOULT = 3;// 结果
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Compared against resultCode in onActivityResult; it equals Activity.RESULT_CANCELED, which
	 * is 0.
	 */
	public static final int NONE = 0;
	private File myRecAudioDir;		//录音文件资源
	private File myRecAudioFile;
	private boolean sdCardExists;		//判断SD卡是否存在
	private String mRecordPath;		//录音文件全路径
	/**
	 * True while no recording is running. startRecord clears it only after the recorder has
	 * started, and stopRecord sets it again; onStop relies on it to decide whether to stop the
	 * recorder.
	 */
	private boolean isStopRecord = true;		//判定是否当前来自停止录音
	private LinearLayout mLayoutPointViewGroup;		//九宫格底部点布局
	private ArrayList<ImageView> mPointViews;		//九宫格底部小点
	private Sensor mSensor;		//临近感应器
	private SensorManager mSensorManager;		//临近感应器管理器
	private TextView title;		//聊天标题
	private AudioManager mAudioManager;		//播放音乐管理器
	/**
	 * Set when playMusic begins and cleared in the completion listener. The proximity sensor acts
	 * only while it is set, and playMusic switches the audio mode only while it is clear.
	 */
	private boolean mIsDoingPlay;		//标记和 临近感应器结合
	private boolean mIsPlayByCall;
	private String mCurrentName;		//当前播放的语音路径
	private Chronometer mChronometer;
	private AnimationDrawable mAnimDrawableLift,mAnimDrawableRight;
	/**
	 * A fixed name, so every camera shot overwrites the previous temporary photo.
	 */
	private String mCamearFileName = "torvano_temp.jpg";
	/**
	 * Prefix passed to File.createTempFile, which appends a random part and the ".amr" suffix for
	 * each voice clip.
	 */
	private String tempFilePrefix = "torvano_";
	/**
	 * Keeps the load-more scroll handler from starting a second page fetch while one is running.
	 */
	private boolean mLoading;
	private SendOutMessageManager mSendOutMessageManager;		//发送服务管理
	private Thread mCheckSendTimeOutThread;		//检测超时状态
	/**
	 * The polling loop in startRefreshMsgSendState runs while this is true. onDestroy clears it,
	 * and the loop ends after its current sleep.
	 */
	private boolean mCheckSendTimeOutThreadTag = true;		// 检测发送状态开关
	private PhotoSelectDialog mPhotoSelectDialog;
	AlertDialog mSavePhotoDialog;
	ProgressDialog mProgressDialog;

	
	public static final String TAG_IS_GROUP = "isGroup";		//判定是否群聊
	public static final String TAG_GROUP_ID = "group_id";		//传递群聊ID
	public static final String TAG_USER_ID = "user_id";
	public static final String TAG_DATA = "friendBean";	
	/**
	 * Values of Message.what that mHandler dispatches on. The first comes back from the photo-save
	 * utility; the second comes from the send-state polling thread.
	 */
	public static final int HANDLER_WHAT_SAVE_PHOTO = 0;
	public static final int HANDLER_WHAT_UPDATE_SEND_STATE = 1;
	/**
	 * Values stored through Profile.setPlayRecordType. NORMAL plays with AudioManager.MODE_NORMAL,
	 * and CALL plays with MODE_IN_CALL through the earpiece path.
	 */
	public static final int PLAY_RECORD_TYPE_NORMAL = 0;
	public static final int PLAY_RECORD_TYPE_CALL = 1;
	private String mSendHeadImagePath;
	/**
	 * Guid of the voice message last started. playMusic compares against it to tell "tap the same
	 * message again" (stop) from "tap another one" (switch).
	 */
	private String mCurrentPlayMessageGuid = "";		//当前播放的guid
	private ImageView mBtnBack;
	private ImageView mTitleRightPlayType;		//标题栏右边声音类型
	
	/**
	 * Opens a one-to-one chat and returns silently when the bean or its id is missing.
	 * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context such as a service start the screen. The
	 * data travels inside a nested Bundle under the "bundle" key, which onCreate reads back.
	 */
	public static void start(Context ctx,FriendDatabaseBean friendBean){
		if(friendBean == null || TextUtils.isEmpty(friendBean.getId())) return;
		Intent intent = new Intent();
		intent.setClass(ctx, ChatActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle b = new Bundle();
		b.putParcelable(TAG_DATA, friendBean);			//传递 人的实体
		b.putBoolean(TAG_IS_GROUP, false);
		intent.putExtra("bundle",b);
		ctx.startActivity(intent);
	}
	
	/**
	 * Opens a group chat from the group id alone; the group details are looked up from the
	 * database in onCreate.
	 */
	public static void start(Context ctx,String groupId){
		if(TextUtils.isEmpty(groupId)) return;
		Intent intent = new Intent();
		intent.setClass(ctx, ChatActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle b = new Bundle();
		b.putString(TAG_GROUP_ID, groupId);
		b.putBoolean(TAG_IS_GROUP, true);
		intent.putExtra("bundle",b);
		ctx.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		
		// Keeps the soft keyboard closed on entry, so the message list is visible first.
		getWindow().setSoftInputMode(WindowManager.LayoutParams. SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Intent i = getIntent();
		if(i != null){
			Bundle b = i.getBundleExtra("bundle");
			// The group flag decides which of the two keys is read next: a group id string or a
			// parcelled FriendDatabaseBean.
			mIsGroupChat = b.getBoolean(TAG_IS_GROUP);	//是否是 聊天 或 群聊
			if(b != null){
				if(mIsGroupChat){
					mGroupId = b.getString(TAG_GROUP_ID);		//群聊ID
				}else{
					mFriendBean = b.getParcelable(TAG_DATA);
				}
			}
		}
		// The conversation id is the group id or the friend id. It keys the notification and the
		// database read/unread updates below.
		String id;
		if(mIsGroupChat){
			id = mGroupId;
		}else{
			id = mFriendBean.getId();
		}
		// The notification id is the conversation id parsed as an int, so ids must be decimal
		// digits; any other text throws NumberFormatException here.
		RZNotificationManager.getInstance().clearNotify(Integer.parseInt(id));
		// Records this conversation as the one on screen. onPause clears it and onResume sets it
		// again, so it is set only while the screen is in front.
		IMDatabaseManager.getInstance().setmCurrentTalkingId(id);
		// Marks the stored messages as read, zeroes the unread counter on the friend row, then
		// asks the friend list to refresh so its badge updates.
		IMDatabaseManager.getInstance().updateMessageReaded(id,mIsGroupChat);
		IMDatabaseManager.getInstance().updateFriendTableNoReadCount(id,mIsGroupChat);
		IMDatabaseManager.getInstance().handlerNotifyDBFriendListUpdate();
		
		//设置登录广播
        IntentFilter loginOutFilter = new IntentFilter(
				"loginOutBroadCast");
		// Paired with unregisterReceiver in onDestroy; registering twice without that would leak
		// the receiver.
		registerReceiver(mLoginOutBroadcastReceive, loginOutFilter);
		// Order matters here. Group info must load before initView, which sets the title, and
		// before initData, which reads the group id. initFaceGridView must run before Init_Point,
		// which sizes the dots from mFaceAdapter.getCount().
		initGroupInforIfNeed();
		initView();
		initSendManager();
		initData();
		initReceiveMessage();
		initSendOutMessageListener();
		initRecordResource();
		initFaceGridView();
		Init_Point();
		// Settles the send states once right away, then leaves later changes to the polling thread
		// started next.
		initSendMsgState();
		startRefreshMsgSendState();
	}
	

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the send-state polling loop; the thread finishes after its current sleep rather
		// than at once.
		mCheckSendTimeOutThreadTag = false;
		IMDatabaseManager.getInstance().setmCurrentTalkingId(null);
		unregisterReceiver(mLoginOutBroadcastReceive);
		// Frees the shared player's native resources. Nulling it makes any later playMusic call
		// build a fresh player.
		if(mMediaPlayer != null){
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The proximity sensor is watched only while the screen is in the foreground. mSensor is
		// null on devices without one.
		if(mSensorManager != null && mSensor != null){	
			mSensorManager.registerListener(this, mSensor,SensorManager.SENSOR_DELAY_NORMAL);
		}
		String receiveId;
		if(mIsGroupChat){
			receiveId = mGroupItemInforMation.getmGroupId();
		}else{
			receiveId = mFriendBean.getId();
		}
		IMDatabaseManager.getInstance().setmCurrentTalkingId(receiveId);
		// initData also runs in onCreate, so on first launch the adapter is built twice. Each call
		// replaces the adapter and reloads the first page from the database, so messages stored
		// while paused appear on return.
		initData();
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(mSensorManager != null && mSensor != null){	
			mSensorManager.unregisterListener(this);
		}
		IMDatabaseManager.getInstance().setmCurrentTalkingId(null);
		
	}
	
	/**
	 * 初始化视图
	 */
	public void initView() {
		mLayoutPointViewGroup = ((LinearLayout)findViewById(R.id.chat_face_page_index_indicator));
		mFaceViewPage = (ViewPager)findViewById(R.id.chat_viewpage);
		mHeadViewAddMore = findViewById(R.id.top_add_more);
		mListView = (ListView) findViewById(R.id.chat_listview);
		mBtnSend = (Button) findViewById(R.id.chat_btn_send);
		mBtnOpenRecordView = (ImageView) findViewById(R.id.chat_btn_record);
		mBtnRecording = (ImageView)findViewById(R.id.chat_btn_start_record);
		mBtnRecording.setOnClickListener(this);
		mBtnSend.setOnClickListener(this);
		mBtnOpenRecordView.setOnClickListener(this);
		mBtnBack = (ImageView) findViewById(R.id.back_iv);
		mBtnBack.setOnClickListener(this);
		mChronometer = (Chronometer)findViewById(R.id.time);
	
		mEditTextContent = (EditText) findViewById(R.id.chat_edit_text_message);
		title = (TextView)findViewById(R.id.title_text_tv);
		// The title shows the group name, falls back to the generic chat_group string when the
		// name is empty, or shows the friend's pet name.
		if(mIsGroupChat && mGroupItemInforMation != null){
			if(!TextUtils.isEmpty(mGroupItemInforMation.getmGroupName())) {
				title.setText(mGroupItemInforMation.getmGroupName());
			}else{
				title.setText(R.string.chat_group);
			}
		}else if(mFriendBean != null){
			title.setText(mFriendBean.getPetName());
		}
		mTitleRightPlayType = (ImageView)findViewById(R.id.title_text_tv_right_image);
		ImageView rightBtn = (ImageView)findViewById(R.id.option_iv);
		// The same option button opens group settings or friend settings, so only its image
		// differs by chat type.
		if(mIsGroupChat){
			rightBtn.setImageResource(R.drawable.btn_chat_group_right_click);
		}else{
			rightBtn.setImageResource(R.drawable.btn_list_item_percen);
		}
		rightBtn.setOnClickListener(this);
		findViewById(R.id.chat_btn_face_or_image).setOnClickListener(this);
		findViewById(R.id.chat_btn_select_image).setOnClickListener(this);
		findViewById(R.id.chat_btn_select_camera).setOnClickListener(this);
		
		ImageView liftAnima = (ImageView)findViewById(R.id.chat_animation_lift);
		ImageView rightAnima = (ImageView)findViewById(R.id.chat_animation_right);
		// The casts require the layout's two animation images to use AnimationDrawable sources, or
		// a ClassCastException is thrown here.
		mAnimDrawableLift = (AnimationDrawable) liftAnima.getDrawable();
		mAnimDrawableRight = (AnimationDrawable) rightAnima.getDrawable();
	
		// Touching the text box closes both bottom panels. Returning false lets the EditText still
		// take focus and place the cursor.
		mEditTextContent.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				cancelFaceView();
				cancelRecordView();
				return false;
			}
		});
		mEditTextContent.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any non-empty text shows the send button in place of the voice button. Clearing
				// the text swaps them back, so only one of the two is ever visible.
				String content = mEditTextContent.getText().toString();
				if (!TextUtils.isEmpty(content)) {
					mBtnSend.setVisibility(View.VISIBLE);
					mBtnOpenRecordView.setVisibility(View.GONE);
				}else{
					mBtnSend.setVisibility(View.GONE);
					mBtnOpenRecordView.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});			//处理发送按钮是否显示
		// Press-and-hold recording: the down event starts a clip, the up event sends it if it is
		// long enough, and cancel drops it without sending.
		mBtnRecording.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				
				case MotionEvent.ACTION_DOWN:
					setTalkBtnBackground(true);
					findViewById(R.id.chat_bottom_record_touch_to_record).setVisibility(View.INVISIBLE);
					findViewById(R.id.chat_bottom_record_anim_lay).setVisibility(View.VISIBLE);
					vibrator();
					startRecord();
					// Resetting the chronometer base to now makes elapsedRealtime() minus
					// getBase() the clip length, which the up handler and the 60 s tick both
					// measure.
					mChronometer.setBase(SystemClock.elapsedRealtime());
					mChronometer.start();
					startRecordAnima();
					break;
					
				case MotionEvent.ACTION_UP:
					setTalkBtnBackground(false);
					findViewById(R.id.chat_bottom_record_touch_to_record).setVisibility(View.VISIBLE);
					findViewById(R.id.chat_bottom_record_anim_lay).setVisibility(View.INVISIBLE);
					
					stopRecord();
					stopRecordAnima();
					// Example: releasing after 800 ms gives 800 < 1000, so only the toast is
					// shown. The recorder was already stopped above, so the short file stays on
					// disk unsent.
					if(SystemClock.elapsedRealtime() - mChronometer.getBase() < 1000){		//小于1s之返回 但会生成录音文件
						Toast.makeText(ChatActivity.this,R.string.record_time_smailer,Toast.LENGTH_SHORT).show();
						
					}else {
						if(!sdCardExists){
							Toast.makeText(ChatActivity.this, "请插入SD Card",Toast.LENGTH_LONG).show();
						}else{
							// Closes the record panel before sending so the new message is visible
							// in the list.
							cancelRecordView();		//发送语音时让聊天框收起
							sendRecordMessage(mRecordPath);		//发送语音消息
						}
					}
					// Stops the chronometer and resets it to zero so the next press starts
					// counting from a clean base.
					mChronometer.stop();
					mChronometer.setBase(SystemClock.elapsedRealtime());
					break;
				// Fires when the gesture is taken away, for example by the list scrolling. The
				// recorder is stopped and the panel closed, but nothing is sent.
				case MotionEvent.ACTION_CANCEL:
					setTalkBtnBackground(false);
					findViewById(R.id.chat_bottom_record_touch_to_record).setVisibility(View.VISIBLE);
					findViewById(R.id.chat_bottom_record_anim_lay).setVisibility(View.INVISIBLE);
					
					cancelRecordView();
					stopRecord();
					stopRecordAnima();
					mChronometer.stop();
					mChronometer.setBase(SystemClock.elapsedRealtime());
					break;
				default:
					break;
				}
				// Returning false lets the view's normal touch handling continue after the
				// recording logic.
				return false;
			}
		}); 			//处理发送语音
		
		// The chronometer ticks about once a second. When 60000 ms or more have passed, the
		// current clip is closed and sent, a new clip starts, and the base resets. For example,
		// holding for 130 s sends clips at about 60 s and 120 s, and the last 10 s go on release.
		mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			
			@Override
			public void onChronometerTick(Chronometer chronometer) {
				if(SystemClock.elapsedRealtime() - chronometer.getBase() >= 60000){		//已录60s
					stopRecord();
					sendRecordMessage(mRecordPath);
					startRecord();
					mChronometer.setBase(SystemClock.elapsedRealtime());
				}
			}
		});
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Returns null when the device has no proximity sensor; onResume and onPause check for
		// that before registering.
		mSensor =  mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// The small title icon marks that voice plays in call (earpiece) mode; showPlayStyleDialog
		// toggles it later.
		if(Profile.getPlayRecordType() == PLAY_RECORD_TYPE_CALL){
			mTitleRightPlayType.setVisibility(View.VISIBLE);
		}else{
			mTitleRightPlayType.setVisibility(View.GONE);
		}
	}
	
	private void initSendManager(){
		// Must run before any send: the send methods do nothing while mSendOutMessageManager is
		// null.
		mSendOutMessageManager = SendOutMessageManager.getInstance();
	}
	
	/**
	 * 初始化聊天内容数据
	 */
	public void initData() {
		// Builds a fresh adapter each call. Group chats pass the member list so the adapter can
		// show senders, and both paths load only the first stored page, HttpConst.PAGE_START_PAGE.
		if(mIsGroupChat){
			mAdapter = new ChatMsgViewAdapter(this, mGroupId, mGroupMemberList);
			mListView.setAdapter(mAdapter);
			String groupId = mGroupItemInforMation.getmGroupId();
			List<DefaultMessageBean> messsageList = IMDatabaseManager.getInstance().getUserMessages(groupId, HttpConst.PAGE_START_PAGE, mIsGroupChat);
			if(messsageList != null){
				mAdapter.addMessageData(messsageList);
			}
		}else{
			mAdapter = new ChatMsgViewAdapter(this, mFriendBean);
			mListView.setAdapter(mAdapter);
			List<DefaultMessageBean>  messsageList = IMDatabaseManager.getInstance().getUserMessages(mFriendBean.getId(), HttpConst.PAGE_START_PAGE,mIsGroupChat);
			if(messsageList != null){
				mAdapter.addMessageData(messsageList);
			}
		}
		// Older pages load through this scroll listener when the user reaches the top of the list.
		mListView.setOnScrollListener(mLoadMoreScroller);		//加载更多
		scrollToBottom();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
			}
		});		
		
		// Listeners go on the new adapter, since initData replaces mAdapter each time it runs.
		mAdapter.setOnClickItemListener(new ChatMsgViewAdapter.OnClickItemListener() {
			
			@Override
			public void onClickHead(int position) {
				if(mAdapter != null){
					String userId = mAdapter.getUserId(position);
					PersonalCenterActivity.start(ChatActivity.this, userId);
				}
			}
			
			@Override
			public void onClickContent(int position) {
				if(mAdapter != null){
					DefaultMessageBean message = mAdapter.getItem(position);
					int messageType = message.getmHeadBean().getmDataType();
					switch (messageType){
					case HeadString.HeadMessageType.TYPE_MESSAGE_IMAGE:		//图片
						// getmImagePath holds the local file path for both image and voice
						// messages; an empty path ignores the tap.
						if(!TextUtils.isEmpty(message.getmImagePath())){
							showPhoto(message.getmImagePath());
						}
						break;
						
					case HeadString.HeadMessageType.TYPE_MESSAGE_RECORD:		//语音
						if(!TextUtils.isEmpty(message.getmImagePath())){
							// Marks the voice message as played in the database before starting
							// playback.
							IMDatabaseManager.getInstance().updateMessagePlayed(message);
							playMusic(message.getmImagePath(),message.getmHeadBean().getmUuid());
							
						}
						break;
					default:
						break;
					}
				}
			}
			
			@Override
			public void onRepeatSend(int position) {
				showRepeatSendDialog(ChatActivity.this,position);
			}
		});
		// A long press offers an action chosen by message type: save an image, switch the voice
		// play style, or copy text.
		mAdapter.setOnLongClickItemListener(new ChatMsgViewAdapter.OnLongClickItemListener() {
			
			@Override
			public void onLongClickContent(int position,View v) {
				if(mAdapter != null){
					DefaultMessageBean message = mAdapter.getItem(position);
					if(message != null){
						int messageType = message.getmHeadBean().getmDataType();
						switch (messageType){
						case HeadString.HeadMessageType.TYPE_MESSAGE_IMAGE:		//图片
							if(!TextUtils.isEmpty(message.getmImagePath())){
								showSaveImageDialog(message.getmImagePath());
								
							}
							break;
						case HeadString.HeadMessageType.TYPE_MESSAGE_RECORD:		//语音
							showPlayStyleDialog();
							break;
						case HeadString.HeadMessageType.TYPE_MESSAGE_TEXT:		//文本
							showCopyTextDialog(ChatActivity.this,message.getmSendMessage());
							break;
						default:
							break;
						}
					}
				}
			}
		});
		
	}
	

	/**
	 * Also called from the add-member and rename callbacks, where it reloads the group row and
	 * member list from the database.
	 */
	private void initGroupInforIfNeed(){
		if(mIsGroupChat && !TextUtils.isEmpty(mGroupId)){
			mGroupItemInforMation = IMDatabaseManager.getInstance().getGroupInforDatabase(mGroupId);
			mGroupMemberList = IMDatabaseManager.getInstance().getGroupMembersListDatabase(mGroupId);
		}
	}

	private void initReceiveMessage(){
		String receiveId;
		if(mIsGroupChat){
			receiveId = mGroupItemInforMation.getmGroupId();
		}else{
			receiveId = mFriendBean.getId();
		}
		
		SocketReceiveTools.getInstance(this).initSocket();
		// Incoming messages reach this screen through a ReceiveListener built with this
		// conversation's id; each one is appended and the list scrolled down.
		SocketReceiveTools.getInstance(this).setOnReceiveListener(new ReceiveListener(this,receiveId, new ReceiveListener.OnReceiveListener() {
			
			@Override
			public void onSuccess(int code, DefaultMessageBean receiveServiceMessage) {
				mAdapter.addMessageData(receiveServiceMessage);
				scrollToBottom();
				
			}
			
			@Override
			public void onFailed(int code, HeadBean hb) {
			}
		}));
		
		SocketReceiveTools.getInstance(this).setOnExitGroupListener(new OnExitGroupListener() {
			
			@Override
			public void onExitGroupListener(DefaultMessageBean msg) {
				// Group events are applied only when their target id equals this screen's group
				// id, so events for other groups are ignored.
				if(TextUtils.equals(msg.getmHeadBean().getmSendToUserId(), mGroupId)){
					mAdapter.addMessageData(msg);
					scrollToBottom();
				}
			}
		});
		SocketReceiveTools.getInstance(this).setOnAddMemberListener(new OnAddMemberListener() {
			
			@Override
			public void onAddMember(DefaultMessageBean msg) {
				if(TextUtils.equals(msg.getmHeadBean().getmSendToUserId(), mGroupId)){
					// Reloads group info and members from the database before showing the join
					// notice.
					initGroupInforIfNeed();//初始化群成员信息
					mAdapter.addMessageData(msg);
					scrollToBottom();
				}
			}
		});
		SocketReceiveTools.getInstance(this).setOnModifyGroupNameListener(new OnModifyGroupNameListener() {
			
			@Override
			public void onModifyGroupNameListener(DefaultMessageBean msg) {
				if(TextUtils.equals(msg.getmHeadBean().getmSendToUserId(), mGroupId)){
					initGroupInforIfNeed();//初始化群成员信息
					// The new title is read from the group row just reloaded, so the rename must
					// already be stored in the database when this callback runs.
					title.setText(mGroupItemInforMation.getmGroupName());
					mAdapter.addMessageData(msg);
					scrollToBottom();
				}
				
			}
		});
	}

	private void initSendOutMessageListener(){
		String receiveId;
		if(mIsGroupChat){
			receiveId = mGroupItemInforMation.getmGroupId();
		}else{
			receiveId = mFriendBean.getId();
		}
		
		SocketReceiveTools.getInstance(this).initSocket();
		// Server acknowledgements for this conversation mark the matching message sent in the
		// adapter, matched by its HeadBean.
		SocketReceiveTools.getInstance(this).setOnSendOutListener(new SendOutListener(this,receiveId, new SendOutListener.OnSendOutListener() {
			
			@Override
			public void onSuccess(int code, HeadBean hb) {
				mAdapter.updateMessageSendSuccess(hb);
			}
			
			@Override
			public void onFailed(int code, HeadBean hb) {
			}
		}));
	}
	
	/**
	 * The adapter reports whether any message's send state changed; only then are the states for
	 * this conversation persisted. The list is redrawn either way.
	 */
	private void initSendMsgState(){
		String receiveId;
		if(mIsGroupChat){
			receiveId = mGroupItemInforMation.getmGroupId();
		}else{
			receiveId = mFriendBean.getId();
		}
		boolean  adapterIsRefreshed = false;
		if(mAdapter != null) adapterIsRefreshed = mAdapter.refreshMsgSendState();
		if(adapterIsRefreshed){
			IMDatabaseManager.getInstance().refreshMessageSendState(receiveId,mIsGroupChat);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Replaces any earlier polling thread with a new one. Every
	 * HeadString.TIME_CHECK_SEND_FAILED_LONG milliseconds it re-checks send states, persists
	 * changes, and posts a redraw.
	 */
	private void startRefreshMsgSendState(){
		if(mCheckSendTimeOutThread != null){
			mCheckSendTimeOutThreadTag = false;
			mCheckSendTimeOutThread.stop();
		}
		mCheckSendTimeOutThreadTag = true;
		mCheckSendTimeOutThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while(mCheckSendTimeOutThreadTag){
					boolean  adapterIsRefreshed = false;
					// The check runs on the background thread; the redraw is posted to mHandler
					// because list updates must happen on the main thread.
					if(mAdapter != null) adapterIsRefreshed = mAdapter.refreshMsgSendState();
					if(adapterIsRefreshed){
						String receiveId;
						if(mIsGroupChat){
							receiveId = mGroupItemInforMation.getmGroupId();
						}else{
							receiveId = mFriendBean.getId();
						}
						IMDatabaseManager.getInstance().refreshMessageSendState(receiveId,mIsGroupChat);
						Message handMsg = new Message();
						handMsg.what = HANDLER_WHAT_UPDATE_SEND_STATE;
						mHandler.sendMessage(handMsg);
					}
					try {
						Thread.sleep(HeadString.TIME_CHECK_SEND_FAILED_LONG);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}
			}
		}); 
		mCheckSendTimeOutThread.start();
	}
	/**
	 * 点击事件响应
	 */
	@Override
	public void onClick(View v) {

		// The text is read before the switch, so the send case uses what was typed at the moment
		// of the click.
		String contString =  mEditTextContent.getText().toString();
		switch (v.getId()) {
		case R.id.back_iv:
			finish();
			break;
		case R.id.option_iv:
			if(mIsGroupChat){
				ChatSettingsGroupActivity.start(ChatActivity.this,mGroupItemInforMation.getmGroupId());		//会话设置
			}else{
				if(mFriendBean != null && !TextUtils.isEmpty(mFriendBean.getId())){
					ChatSettingsActivity.start(ChatActivity.this,mFriendBean);		//会话设置
				}
			}
			break;
		case R.id.chat_btn_face_or_image:
			cancelInput();
			showFaceView();
			break;
		case R.id.chat_btn_send: 
			sendTextMessage(contString);
			// Clearing the box fires the text watcher, which hides the send button and brings back
			// the voice button.
			mEditTextContent.setText("");
			break;
		case R.id.chat_btn_record:{
			cancelInput();
			showRecordView();
			break;
		}
		case R.id.chat_btn_select_camera:
			cancelFaceView();
			startCamera();
			break;
		case R.id.chat_btn_select_image:
			cancelFaceView();
			startPhoto();
			break;
		default:
			break;
		}
	}
	// 获取当前时间
	private String getDate() {
		Calendar c = Calendar.getInstance();

		String year = String.valueOf(c.get(Calendar.YEAR));
		String month = String.valueOf(c.get(Calendar.MONTH));
		String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH) + 1);
		String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		String mins = String.valueOf(c.get(Calendar.MINUTE));

		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(year + "-" + month + "-" + day + " " + hour + ":"
				+ mins);

		return sbBuffer.toString();
	}
	
	//发送录音消息
	private void sendRecordMessage(String recordPath){
		if(mSendOutMessageManager != null){
			String receiveId;
			if(mIsGroupChat){
				receiveId = HeadBean.getLocalGroupIdFromGroupId(mGroupItemInforMation.getmGroupId());
			}else{
				receiveId = mFriendBean.getId();
			}
			mSendOutMessageManager.sendRecordMessage(this,mIsGroupChat, recordPath, receiveId,new SendOutMessageManager.OnSendMessageListener() {
				
				@Override
				public void onSendSuccess(DefaultMessageBean message) {
					mAdapter.addMessageData(message);
					scrollToBottom();
				}
				
				@Override
				public void onSendFailed(DefaultMessageBean message) {
				}
			});
		}
	}
	
	//发送文本消息
	private void sendTextMessage(String text){
		if(mSendOutMessageManager != null){
			String receiveId;
			if(mIsGroupChat){
				receiveId = HeadBean.getLocalGroupIdFromGroupId(mGroupItemInforMation.getmGroupId());
			}else{
				receiveId = mFriendBean.getId();
			}
			// Text goes out by the same path as voice: the group id is converted, and the message
			// is appended only on success.
			mSendOutMessageManager.sendTextMessage(this,mIsGroupChat, text, receiveId,new SendOutMessageManager.OnSendMessageListener() {
				
				@Override
				public void onSendSuccess(DefaultMessageBean message) {
					mAdapter.addMessageData(message);
					scrollToBottom();
				}
				
				@Override
				public void onSendFailed(DefaultMessageBean message) {
				}
			});
		}
	}
	
	//发送图片消息
	private void sendImageMessage(String imagePath) {
		// An empty path returns before any send, which covers a failed save in onActivityResult.
		if(TextUtils.isEmpty(imagePath)) return;
		if(mSendOutMessageManager != null){
			String receiveId;
			if(mIsGroupChat){
				receiveId = HeadBean.getLocalGroupIdFromGroupId(mGroupItemInforMation.getmGroupId());
			}else{
				receiveId = mFriendBean.getId();
			}
			mSendOutMessageManager.sendImageMessage(this,mIsGroupChat, imagePath, receiveId,new SendOutMessageManager.OnSendMessageListener() {
				
				@Override
				public void onSendSuccess(DefaultMessageBean message) {
					mAdapter.addMessageData(message);
					scrollToBottom();
				}
				
				@Override
				public void onSendFailed(DefaultMessageBean message) {
				}
			});
		}
	}
	
	/**
	 * Sends the compressed copy most recently saved by onActivityResult.
	 */
	private void sendImageMessage() {
		sendImageMessage(mSendHeadImagePath);
	}

	// 点击头像响应的函数
	public void head_xiaohei(View v) {
		
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 拍摄照片后的回调（取消拍照时不发送上次留下的照片）
		if(requestCode == PHOTOHRAPH && NONE != resultCode){
			// The camera wrote its photo to this fixed path because startCamera passed it as
			// EXTRA_OUTPUT. It is decoded, compressed and saved as a new file, and that file is
			// sent. If decoding returns null, nothing is sent.
			String filePath =  (mCamearPath + mCamearFileName);
			Bitmap resultBitmap =BitmapFactory.decodeFile(filePath);
			if(resultBitmap != null){
				mSendHeadImagePath = Utils.saveBitmap(Utils.compressBmpFromBmp(resultBitmap));
				sendImageMessage();
			}
			
		}else if(requestCode == PHOTOZOOM){
			//返回后的回调
			// 从相册返回的数据
			if (data == null || NONE == resultCode) {
				return;
			} else {

				ContentResolver resolver = getContentResolver();
				try {
					// 根据uri获得图片
					Bitmap bm = MediaStore.Images.Media.getBitmap(resolver,
							data.getData());
					
					mSendHeadImagePath = Utils.saveBitmap(Utils.compressBmpFromBmp(bm));
					sendImageMessage();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// 调用system当前的照相机
	private void startCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// 下面这句指定调用相机拍照后的照片存储的路径
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(mCamearPath + mCamearFileName)));
		startActivityForResult(intent, PHOTOHRAPH);
	}

	// 调用手机相册的函数
	private void startPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				IMAGE_UNSPECIFIED);
		startActivityForResult(intent, PHOTOZOOM);
	}
	
	public void setTalkBtnBackground(boolean isTalk) {
		if (isTalk) {
			// The pressed and released backgrounds give visual feedback during press-and-hold
			// recording.
			mBtnRecording.setBackgroundResource(R.drawable.record_btn_normal);
		} else {
			mBtnRecording.setBackgroundResource(R.drawable.record_btn_smail);
		}
	}
	/**
	 * 显示表情面板
	 */
	private void showFaceView() {
		// Acts as a toggle. When opening, the panel gets 30% of the display height, for example
		// 576 px on a 1920 px screen. Hiding sets the height to 0 instead of changing visibility.
		if(mIsShowingFace) {
			cancelFaceView();		//如果已经显示就返回
		}else{
			if(mIsShowingRecord){			//如果已显示录音弹出框，就关闭
				cancelRecordView();
			}
			Display display = getWindowManager().getDefaultDisplay();
			View faceView = findViewById(R.id.chat_bottom_face_content_lay);
			Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
			faceView.setAnimation(slideInAnimation);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (display.getHeight() * 0.3));
			faceView.setLayoutParams(params);
			mIsShowingFace = true;
			// Rebinds the pager adapter and returns to the first face page each time the panel
			// opens.
			initFaceGridView();		//初始化表情图
		}
	}

	/**
	 * 影藏表情面板
	 */
	private void cancelFaceView() {
		View faceView = findViewById(R.id.chat_bottom_face_content_lay);
		// A height of 0 hides the panel while keeping it in the layout, which is the state
		// showFaceView expands from.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
		faceView.setLayoutParams(params);
		mIsShowingFace = false;
	}

	/**
	 * 显示语音面板
	 */
	private void showRecordView() {
		// Same toggle and 30% height as the face panel. The voice button shows a keyboard icon
		// while the panel is open, so tapping it again goes back to typing.
		if(mIsShowingRecord) {
			cancelRecordView();		//如果已经显示就返回
		}else{
			if(mIsShowingFace){
				cancelFaceView();		//如果已显示面板，就关闭
			}
			Display display = getWindowManager().getDefaultDisplay();
			View recordView = findViewById(R.id.chat_bottom_record_content_lay);
			Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
			recordView.setAnimation(slideInAnimation);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (display.getHeight() * 0.3));
			recordView.setLayoutParams(params);
			mIsShowingRecord = true;
			mBtnOpenRecordView.setBackgroundResource(R.drawable.btn_to_keybord);
		}
	}
	
	/**
	 * 影藏语音面板
	 */
	private void cancelRecordView() {
		
		// Restores the voice icon on the button; the panel collapses by height rather than by
		// visibility.
		View recordView = findViewById(R.id.chat_bottom_record_content_lay);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
		recordView.setLayoutParams(params);
		mIsShowingRecord = false;
		mBtnOpenRecordView.setBackgroundResource(R.drawable.btn_to_record_click);
	}
	
	/**
	 * 显示大图
	 */
	private void showPhoto(String filePath) {
		ImageDetailsActivity.startByPath(this,filePath);
	}
	
	private void playRecordFile(String path){
		// An empty path only shows a toast. Otherwise the shared player is created if needed and
		// started unless it is already playing, and every failure is only logged.
		if(TextUtils.isEmpty(path)) {
			Toast.makeText(
					IMApplication.getInstance().getApplicationContext(),
					"找不到存储卡或者该语言数据丢失", Toast.LENGTH_LONG).show();
		}else{
				if(mMediaPlayer == null){
					mMediaPlayer = new MediaPlayer();
				}
				try {
					mMediaPlayer.setDataSource(path);
					if(!mMediaPlayer.isPlaying()){
						mMediaPlayer.prepare();
						mMediaPlayer.start();
					}else{
						
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * One player is shared by all voice messages. It is created on first use and released in
	 * onDestroy.
	 */
	MediaPlayer mMediaPlayer = null;
	/**
	 * isRePlay forces a restart even when guid matches the message already playing; the sensor
	 * path uses it. The audio mode is chosen only when no playback is in progress, so a switch in
	 * the middle of a clip keeps the current mode.
	 */
	private void playMusic(String name,String guid,boolean isRePlay) {
		
		if(mAudioManager != null && !mIsDoingPlay){
			if(Profile.getPlayRecordType() == PLAY_RECORD_TYPE_CALL){
				mAudioManager.setMode(AudioManager.MODE_IN_CALL);
			}else{
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
			}
		}
		mIsDoingPlay = true;
		mCurrentName = name;
		try {
			if(TextUtils.isEmpty(name)) {
				Toast.makeText(
						IMApplication.getInstance().getApplicationContext(),
						"找不到存储卡或者该语言数据丢失", Toast.LENGTH_LONG).show();
			}else{
				if(mMediaPlayer == null){
					mMediaPlayer = new MediaPlayer();
				}
				// Tapping the message that is already playing stops it and its animation. Tapping
				// a different message stops the current one and falls through to start the new
				// one.
				if(mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
					if(!TextUtils.equals(guid, mCurrentPlayMessageGuid) || isRePlay){
						
					}else{
						if(mAdapter != null){
							mAdapter.stopPlayAnimStart();
						}
						return;
					}
				}
				// reset returns the player to its idle state so a new data source can be set on
				// the reused instance.
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(name);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				// Recorded only after start succeeds, so a failed prepare leaves the previous guid
				// in place.
				mCurrentPlayMessageGuid = guid;
				// On natural completion the animation stops and the playing flag clears, so the
				// proximity sensor stops reacting. The audio mode is also set back from the stored
				// play type.
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						if(mAdapter != null){
							mAdapter.stopPlayAnimStart();
						}
						mIsDoingPlay = false;
						if(mAudioManager != null){
							if(Profile.getPlayRecordType() == PLAY_RECORD_TYPE_CALL){
								mAudioManager.setMode(AudioManager.MODE_IN_CALL);
							}else{
								mAudioManager.setMode(AudioManager.MODE_NORMAL);
							}
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	private void playMusic(String name,String guid) {
		playMusic(name, guid, false);
	}
	/**
	 * Replays the last message from the start; it needs both the path and the guid of an earlier
	 * playMusic call.
	 */
	private void rePlay(){
		if(!TextUtils.isEmpty(mCurrentName) && !TextUtils.isEmpty(mCurrentPlayMessageGuid)){
			playMusic(mCurrentName,mCurrentPlayMessageGuid, true);
		}
	}
	
	/**
	 * Both side animations run only while the finger is down on the record button.
	 */
	private void startRecordAnima(){
		mAnimDrawableLift.start();
		mAnimDrawableRight.start();
	}
	
	private void stopRecordAnima(){
		mAnimDrawableLift.stop();
		mAnimDrawableRight.stop();
	}
	
	
	private void startRecord() {
		// If a clip is still recording, it is finished first and the hint view restored, so two
		// recordings never overlap.
		if(!isStopRecord){
			findViewById(R.id.chat_bottom_record_touch_to_record).setVisibility(View.VISIBLE);
			findViewById(R.id.chat_bottom_record_anim_lay).setVisibility(View.INVISIBLE);
			stopRecord();
		}
		try {
			if (!sdCardExists) {
				Toast.makeText(ChatActivity.this, "请插入SD Card", Toast.LENGTH_LONG)
						.show();
			} else {
				// Each clip gets a unique file named from tempFilePrefix plus a random part and
				// ".amr" in the cache directory. An IOException here is only logged, and nothing
				// is recorded.
				myRecAudioFile = File.createTempFile(tempFilePrefix, ".amr",myRecAudioDir);
				if (mMediaRecorder == null){
					mMediaRecorder = new MediaRecorder();
				}
				// MediaRecorder requires this order: source, format, encoder, output file,
				// prepare, start. Changing the order throws IllegalStateException.
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);    //设置录音来源
				mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);    //录音格式
				mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);    //设置录音编码
				mMediaRecorder.setOutputFile(myRecAudioFile.getAbsolutePath());
				mMediaRecorder.prepare();    //准备好了后启动
				mMediaRecorder.start();
				// The path is stored only after start succeeds. The up handler and the 60 s tick
				// send whatever mRecordPath holds.
				mRecordPath = myRecAudioFile.getAbsolutePath();
				isStopRecord = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	private void stopRecord(){
		// Releasing and nulling the recorder makes the next startRecord build a fresh one.
		// mRecordPath keeps the finished file for sending.
		if(myRecAudioFile != null &&  mMediaRecorder != null){
			try {
				mMediaRecorder.stop();	//录音太短时没有数据，stop 会抛出异常
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mMediaRecorder.release();  
			mMediaRecorder = null;
			mRecordPath = myRecAudioFile.getAbsolutePath();
			isStopRecord = true;
		}
	}
	
	@Override
	protected void onStop() {
		// Leaving the screen while recording frees the microphone; the partial clip is kept on
		// disk but not sent.
		if(mMediaRecorder != null && !isStopRecord){
			try {
				mMediaRecorder.stop();	//刚开始录音就离开时没有数据，stop 会抛出异常
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mMediaRecorder.release();  
			mMediaRecorder = null;
		}
		super.onStop();
	}
	
	private void initRecordResource(){
		// Voice recording needs mounted external storage. The cache directory is created once
		// here, and sdCardExists is checked before every record or send.
		sdCardExists = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExists) {
			myRecAudioDir = new File(Config.PATH_CACHE);
			if(!myRecAudioDir.exists()){
				myRecAudioDir.mkdirs();
			}
		}
	}
	
	
	 private void cancelInput() {
		  // Hides the keyboard using the window token of the focused view.
		  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		  imm.hideSoftInputFromWindow(this.getCurrentFocus()
		    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		 }
		 @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	  // On a touch down outside the focused text box, the keyboard is hidden first. The event is
	  // still dispatched normally, so the touched view also gets it.
	  if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	   View v = getCurrentFocus();  
	   if (isShouldHideInput(v, ev)) {
	    
	      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	      if(imm != null){
	      imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	      }
	    }
	    return super.dispatchTouchEvent(ev);
	 }
	 
	  // Events other than ACTION_DOWN go to the window first, then to onTouchEvent when the window
	  // does not consume them.
	  return getWindow().superDispatchTouchEvent(ev) ||   onTouchEvent(ev);
	  }
	 /**
	  * Returns true only when the focused view is an EditText and the touch lies outside its
	  * on-screen box. Example: a box at left 0, top 1700, size 1080 by 120 and a touch at y 500
	  * gives true. A touch exactly on an edge also counts as outside, because the comparisons are
	  * strict.
	  */
	 public boolean isShouldHideInput(View v, MotionEvent event) {
	  if (v != null && (v instanceof EditText)) {
	    int[] leftTop = { 0, 0 };
	      
	    v.getLocationInWindow(leftTop);
	    int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left+ v.getWidth();
	    if (event.getX() > left && event.getX() < right  && event.getY() > top && event.getY() < bottom) {
	     return false;
	    } else {
	     return true;
	    }
	   }
	  return false;}
	 private void vibrator() {

			Vibrator vibrator = (Vibrator) this
					.getSystemService(VIBRATOR_SERVICE);
			// The pattern waits 1 ms and then vibrates for 50 ms. A repeat index of -1 plays it
			// once, giving a short tick when recording starts.
			long[] pattern = { 1, 50 };
			vibrator.vibrate(pattern, -1);

		}
	private AbsListView.OnScrollListener mLoadMoreScroller = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Runs when the scroll state changes while the first row is visible, meaning the user
			// has reached the top. The adapter fetches the next page only when getIsCanScroll
			// allows it.
			if (view.getFirstVisiblePosition() == 0) {
				if (!mLoading) {
					mLoading = true;
					if (mAdapter != null && mAdapter.getIsCanScroll()) {
						showHeadView();
						// getNextPageData runs synchronously here, so the header shows and hides
						// within the same call, and mLoading is cleared before returning.
						mAdapter.getNextPageData();
						mLoading = false;
						cancelHeadView();
					} else {
						cancelHeadView();
						mLoading = false;
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			lastItem = firstVisibleItem;
		}

	};
	
	private void showHeadView(){
		if(mAdapter != null &&  mHeadViewAddMore != null){
			mHeadViewAddMore.setVisibility(View.VISIBLE);
		}
	}
	
	private void cancelHeadView(){
		if(mAdapter != null  && mHeadViewAddMore != null){
			mHeadViewAddMore.setVisibility(View.GONE);
		}
	}
	
	private int lastItem = 0;
	
	private void scrollToBottom() {
		if(mListView != null){
			// Posted so the selection runs after the list has laid out the rows just added.
			mListView.post(new Runnable() {
				
				@Override
				public void run() {
					mListView.setSelection(mListView.getBottom());
				}
			});
		}
	}

	
	private void initFaceGridView(){
		// The adapter and its listeners are built once; later calls only rebind it to the pager
		// and reset the page.
		if(mFaceAdapter == null){
			mFaceAdapter = new FaceViewPageAdapter(this);
			mFaceAdapter.setOnFaceItemClickListener(new FaceViewPageAdapter.OnFaceItemClickedListener() {
				
				@Override
				public void onFaceItemSelectionPosition(int position,int currentFacePageIndex ) {
					FaceUtils.addFace(ChatActivity.this, mEditTextContent, position);
				}

				@Override
				public void onDeleteItemClicked() {
					// Delete works backward from the cursor. If the character before it is "]" and
					// a "[" exists earlier, the whole bracketed token is removed. Example:
					// "hi[smile]" with the cursor at 9 finds "[" at 2 and deletes 2..9, leaving
					// "hi". With the cursor at 0, nothing happens.
					int selection = mEditTextContent.getSelectionStart();
					String text = mEditTextContent.getText().toString();
					if (selection > 0) {
						String lastChar = text.substring(selection - 1, selection);
						if ("]".equals(lastChar) && text.lastIndexOf("[", selection - 1) >= 0) {
							int start = text.lastIndexOf("[", selection - 1);
							int end = selection;
							mEditTextContent.getText().delete(start, end);
							return;
						}
						mEditTextContent.getText().delete(selection - 1, selection);
					}
				}
			});
		}
		mFaceViewPage.setAdapter(mFaceAdapter);
		// Keeps the adapter's current page index and the indicator dots in step with the page the
		// user swipes to.
		mFaceViewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				if(mFaceAdapter != null){			//选择表情时
					mFaceAdapter.setCurrentPageIndex(position);		
					ShowSelectionPoint( position);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Always returns to the first face page, matching Init_Point, which marks the first dot as
		// selected.
		mFaceViewPage.setCurrentItem(0);
	}
	
	/**
	 * Adds one dot per face page, with the first one selected. Sizes and margins are raw pixels,
	 * and it must run after initFaceGridView has created mFaceAdapter.
	 */
	private void Init_Point() {
		mPointViews = new ArrayList<ImageView>();
		ImageView imageView;
		for(int i = 0;i<mFaceAdapter.getCount();i++){
			imageView = (ImageView)LayoutInflater.from(this).inflate(R.layout.circle_imageview, null);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			layoutParams.width = 8;
			layoutParams.height = 8;
			mLayoutPointViewGroup.addView(imageView,layoutParams);
			if (i == 0) {
				imageView.setBackgroundResource(R.drawable.page_index_circle_point_selected);
	        } else {
	        	imageView.setBackgroundResource(R.drawable.page_index_circle_point);
	        }
			mPointViews.add(imageView);
		}
	}
	
	/**
	 * Highlights the dot whose index equals position and clears the rest; it does nothing before
	 * Init_Point has filled the list.
	 */
	private void ShowSelectionPoint(int position) {
		if(mPointViews == null || mPointViews.size() <= 0) return;
		ImageView imageView;
        for(int i = 0; i< mPointViews.size();i++) {
        	imageView = mPointViews.get(i);
            if (position == i) {
            	imageView.setBackgroundResource(R.drawable.page_index_circle_point_selected);  
            }else{  
            	imageView.setBackgroundResource(R.drawable.page_index_circle_point); 	 
            } 
        }
    }

	
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Proximity sensors usually report their maximum range when nothing is near and a smaller
		// value when something is close. With a 5.0 maximum, 5.0 selects speaker mode and 0.0
		// selects earpiece mode.
		float range = event.values[0];
		// Reacts only during playback with the normal play type. In call mode the earpiece is
		// already in use, so the sensor is ignored.
		if(mIsDoingPlay && Profile.getPlayRecordType() == PLAY_RECORD_TYPE_NORMAL){		//正在播放且设置正常模式
			if(range >= mSensor.getMaximumRange()){
				Toast.makeText(this, "正常模式", Toast.LENGTH_LONG).show();
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
			}else{
				Toast.makeText(this, "听筒模式", Toast.LENGTH_LONG).show();
				mAudioManager.setMode(AudioManager.MODE_IN_CALL);
				// Moving the phone to the ear restarts the current message in earpiece mode so the
				// listener hears it from the beginning.
				rePlay();
			}
		}
	}
	
	private void showSaveImageDialog(String path){
		mProgressDialog = new ProgressDialog(ChatActivity.this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_save_photo, null);
		TextView tv = (TextView) v.findViewById(R.id.textView1);
		tv.setText(R.string.save_photo);
		tv.findViewById(R.id.textView1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mProgressDialog.show();
				// mHandler is handed to the save utility. Its HANDLER_WHAT_SAVE_PHOTO branch shows
				// the success toast and dismisses this progress dialog.
				Utils.saveToSystemCameraPath(ChatActivity.this,path,mHandler);
				mSavePhotoDialog.dismiss();
			}
		});

		builder.setView(v);
		mSavePhotoDialog = builder.create();
		mSavePhotoDialog.show();

	}
	
	AlertDialog mCopyTextDialog;
	private void showCopyTextDialog(final Context context,final String content){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_save_photo, null);
		TextView tv = (TextView) v.findViewById(R.id.textView1);
		tv.setText(R.string.copy_text);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressLint("NewApi") 
			public void onClick(View v) {
				
				// Before Honeycomb only the android.text ClipboardManager exists. Newer versions
				// use android.content.ClipboardManager, and both receive the trimmed text.
				if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB) {  
		             //3.0以前版本
					ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
					cmb.setText(content.trim());  
		        } else {  
		        	android.content.ClipboardManager cmb = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);  
		        	cmb.setText(content.trim());
		        }  
				mCopyTextDialog.dismiss();
			}
		});

		builder.setView(v);
		mCopyTextDialog = builder.create();
		mCopyTextDialog.setCanceledOnTouchOutside(true);
		mCopyTextDialog.show();
	}

	AlertDialog mPlayStyleDialog;
	private void showPlayStyleDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_save_photo, null);
		TextView tv = (TextView) v.findViewById(R.id.textView1);
		String text;
		// The label offers the mode the user would switch to, not the current one.
		if(Profile.getPlayRecordType() == PLAY_RECORD_TYPE_NORMAL){
			text = getResources().getString(R.string.headphone_style);
		}else{
			text = getResources().getString(R.string.loudspeaker_style);
		}
		tv.setText(text);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the stored play type and the title icon. The new mode takes effect the
				// next time playMusic chooses an audio mode.
				if(Profile.getPlayRecordType() == PLAY_RECORD_TYPE_NORMAL){
					Profile.setPlayRecordType(PLAY_RECORD_TYPE_CALL);
					mTitleRightPlayType.setVisibility(View.VISIBLE);
				}else{
					Profile.setPlayRecordType(PLAY_RECORD_TYPE_NORMAL);
					mTitleRightPlayType.setVisibility(View.GONE);
				}
				mPlayStyleDialog.dismiss();
			}
		});

		builder.setView(v);
		mPlayStyleDialog = builder.create();
		mPlayStyleDialog.setCanceledOnTouchOutside(true);
		mPlayStyleDialog.show();
	}



	AlertDialog mRepeatSendDialog;
	private void showRepeatSendDialog(Context context,final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_save_photo, null);
		TextView tv = (TextView) v.findViewById(R.id.textView1);
		tv.setText(R.string.repeat_send);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {

				if(mAdapter != null) {
					DefaultMessageBean msg = mAdapter.getItem(position);
					if(msg != null) {
						// The failed message is removed from both the list and the database, then
						// sent again as a new message of the same type. It reappears in the list
						// only when that send succeeds.
						mAdapter.removeMessage(msg.getmHeadBean().getmUuid());
						IMDatabaseManager.getInstance().removeMessage(msg);
						if(msg.getmHeadBean().getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_IMAGE){		//图片
							sendImageMessage(msg.getmImagePath());
						}else if(msg.getmHeadBean().getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_RECORD){		//语音
							sendRecordMessage(msg.getmImagePath());
						}else{
							sendTextMessage(msg.getmSendMessage());
						}
					}
				}
				mRepeatSendDialog.dismiss();
			}
		});

		builder.setView(v);
		mRepeatSendDialog = builder.create();
		mRepeatSendDialog.setCanceledOnTouchOutside(true);
		mRepeatSendDialog.show();
	}

	/**
	 * Created on the main thread, so its messages, including those from the polling thread, run on
	 * the UI thread.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == HANDLER_WHAT_SAVE_PHOTO){
				Toast
						.makeText(ChatActivity.this, getString(R.string.save_to_system_success), Toast.LENGTH_LONG)
						.show();
				mProgressDialog.dismiss();
			}else if(msg.what == HANDLER_WHAT_UPDATE_SEND_STATE){
				if(mAdapter != null) mAdapter.notifyDataSetChanged();
			}
		}
	};
	
	BroadcastReceiver mLoginOutBroadcastReceive = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On logout the socket, the login data and the send service are cleared before
			// MainActivity is opened.
			if ("loginOutBroadCast".equals(action)) {
				MySocketBase.getInstance().clearSocket();
				Profile.clearLogin();
				SendOutMessageService.stopService(ChatActivity.this);
				MainActivity.start(ChatActivity.this, false);
			}
		}
	};
	
}
