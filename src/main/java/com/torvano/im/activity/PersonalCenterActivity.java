/*
 * Profile screen opened with a user id in the intent; that id decides whether it shows the
 * signed-in user or someone else. Another user's data is fetched once through HttpLoader and
 * written into the views; the own profile is drawn from Profile, and its views become clickable.
 * Every edit, whether from a text dialog, the sex dialog or the picture picker, ends in
 * updateUserInfo, and only a server success writes the value into Profile and redraws from it. A
 * new avatar goes from picker to compression to file, then to the upload thread and the upload
 * handler, and finally to updateUserInfo with the returned URL.
 */
package com.torvano.im.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvano.im.R;
import com.torvano.im.dialog.ProgressDialog;
import com.torvano.im.http.BasicInfo;
import com.torvano.im.http.HttpLoader;
import com.torvano.im.http.HttpRunnable;
import com.torvano.im.http.UpdateUserInfo;
import com.torvano.im.http.UploadToolHttpClient;
import com.torvano.im.http.bean.UpdateUserInfoBean;
import com.torvano.im.http.bean.UserInfoBean;
import com.torvano.im.http.getUserInfo;
import com.torvano.im.profile.Profile;
import com.torvano.im.socket.MySocketBase;
import com.torvano.im.socket.SendOutMessageService;
import com.torvano.im.utils.Utils;

/**
 * A user's profile. Someone else's is read from the server and only shown. One's own comes from
 * Profile and can be edited: nickname, sex, signature and avatar are saved on the server with
 * updateUser and then kept in Profile; the exit button signs out.
 */
public class PersonalCenterActivity extends Activity implements View.OnClickListener {

	/**
	 * Intent extra naming the user to show; start is the way to fill it.
	 */
	private static final String KEY_USER_ID = "userId";
	/**
	 * Request code that ties the gallery pick to its answer in onActivityResult.
	 */
	private static final int REQUEST_PICK_IMAGE = 1;

	/**
	 * The values stored in Profile and sent to the server; getSexText turns them into display
	 * strings.
	 */
	private static final String SEX_MAN = "男";
	private static final String SEX_WOMEN = "女";

	private String mUserId;
	/**
	 * Set in onCreate before initView, which reads it. It decides whether editing is allowed,
	 * whether the exit button shows, and where the data comes from.
	 */
	private boolean mIsMe;

	private ImageView mHeadImage;
	private TextView mNickName;
	private TextView mUserName;
	private TextView mSex;
	private TextView mSignature;

	private ProgressDialog mProgressDialog;

	public static void start(Context context, String userId) {
		Intent i = new Intent(context, PersonalCenterActivity.class);
		i.putExtra(KEY_USER_ID, userId);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_center);
		mUserId = getIntent().getStringExtra(KEY_USER_ID);
		// TextUtils.equals treats two nulls as equal, so a missing extra counts as the own profile
		// while Profile.getUID() is null as well.
		mIsMe = TextUtils.equals(mUserId, Profile.getUID());
		// One dialog is reused for every update and upload; each show is matched by a cancel in
		// the success, error or upload-result path.
		mProgressDialog = new ProgressDialog(this);
		initView();
		if (mIsMe) {
			showMyInformation();
		} else {
			getInformation();
		}
	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.title_text_tv);
		title.setText(mIsMe ? R.string.personal_center : R.string.person_information);
		// The shared title bar's option button has no use on this screen.
		findViewById(R.id.option_iv).setVisibility(View.GONE);
		findViewById(R.id.back_iv).setOnClickListener(this);
		mHeadImage = (ImageView) findViewById(R.id.personal_center_head_image);
		mNickName = (TextView) findViewById(R.id.personal_center_nickname);
		mUserName = (TextView) findViewById(R.id.personal_center_username);
		mSex = (TextView) findViewById(R.id.personal_center_sex);
		mSignature = (TextView) findViewById(R.id.personal_center_signature);
		View exit = findViewById(R.id.personal_center_exit);
		// Only the own profile gets click listeners; on another user's profile the views stay
		// inert and the exit button is hidden.
		if (mIsMe) {
			mHeadImage.setOnClickListener(this);
			mNickName.setOnClickListener(this);
			mSex.setOnClickListener(this);
			mSignature.setOnClickListener(this);
			exit.setOnClickListener(this);
		} else {
			exit.setVisibility(View.GONE);
		}
	}

	private void showMyInformation() {
		mNickName.setText(Profile.getNickName());
		mUserName.setText(Profile.getUserName());
		mSex.setText(getSexText(Profile.getSex()));
		mSignature.setText(Profile.getSignature());
		showHeadImage(Profile.getPictureUrl());
	}

	/**
	 * On error, or when the bean is null, nothing changes, so the views keep whatever the layout
	 * set.
	 */
	private void getInformation() {
		HttpLoader.getInstance().submit(new HttpRunnable<UserInfoBean>(this, new getUserInfo(mUserId)) {

			@Override
			protected void onSucceed(BasicInfo info) {
				// The cast relies on the request passed above being a getUserInfo.
				UserInfoBean bean = ((getUserInfo) info).mUserInfoBean;
				if (bean != null) {
					mNickName.setText(bean.getPetName());
					mUserName.setText(bean.getUserName());
					mSex.setText(getSexText(bean.getSex()));
					mSignature.setText(bean.getSignature());
					showHeadImage(bean.getPictureUrl());
				}
			}

			@Override
			protected void onError(BasicInfo info) {
			}
		});
	}

	private void showHeadImage(String url) {
		if (!TextUtils.isEmpty(url)) {
			ImageLoader.getInstance().displayImage(url, mHeadImage, Utils.getImageOptions());
		} else {
			ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_person_center_no_head,
					mHeadImage, Utils.getImageOptions());
		}
	}

	/**
	 * Sex is stored as the code's own values "男"/"女" and shown through the man/women strings.
	 */
	private String getSexText(String sex) {
		if (SEX_MAN.equals(sex)) {
			return getString(R.string.man);
		} else if (SEX_WOMEN.equals(sex)) {
			return getString(R.string.women);
		}
		// Any other value, including null, is shown as it is.
		return sex;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_iv:
			finish();
			break;
		case R.id.personal_center_head_image:
			// ACTION_PICK on the external image store lets the user choose a gallery picture; the
			// answer arrives in onActivityResult under REQUEST_PICK_IMAGE.
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, REQUEST_PICK_IMAGE);
			break;
		case R.id.personal_center_nickname:
			// Both text dialogs start from the Profile value, not from what the view shows.
			showEditDialog(R.string.nickname, Profile.getNickName(), false);
			break;
		case R.id.personal_center_signature:
			showEditDialog(R.string.signature, Profile.getSignature(), true);
			break;
		case R.id.personal_center_sex:
			showSexDialog();
			break;
		case R.id.personal_center_exit:
			loginOut();
			break;
		default:
			break;
		}
	}

	private void showEditDialog(int titleId, String value, final boolean isSignature) {
		final EditText editText = new EditText(this);
		editText.setText(value);
		new AlertDialog.Builder(this).setTitle(titleId).setView(editText)
				.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is trimmed first. A signature may become empty, which sends the
						// empty text; an empty nickname is dropped with no request and no message.
						String text = editText.getText().toString().trim();
						if (isSignature) {
							updateUserInfo(null, null, null, text);
						} else if (!TextUtils.isEmpty(text)) {
							updateUserInfo(text, null, null, null);
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private void showSexDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.sex);
		dialog.setContentView(R.layout.dialog_sex_select);
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The dialog closes before the request is sent. The tapped view picks the stored
				// value: the man view gives SEX_MAN, and the other view gives SEX_WOMEN.
				updateUserInfo(null, null, v.getId() == R.id.man ? SEX_MAN : SEX_WOMEN, null);
			}
		};
		dialog.findViewById(R.id.man).setOnClickListener(listener);
		dialog.findViewById(R.id.women).setOnClickListener(listener);
		dialog.show();
	}

	/**
	 * Sends only the changed field; the others are null and so left out of the request. Profile
	 * and the screen change once the server accepts it.
	 */
	private void updateUserInfo(final String nickName, final String pictureUrl, final String sex,
			final String signature) {
		mProgressDialog.show();
		HttpLoader.getInstance().submit(new HttpRunnable<UpdateUserInfoBean>(this,
				new UpdateUserInfo(nickName, pictureUrl, sex, signature)) {

			@Override
			protected void onSucceed(BasicInfo info) {
				mProgressDialog.cancel();
				// Each null check mirrors an argument, so a field passed as null keeps its old
				// Profile value; showMyInformation then redraws every view from Profile.
				if (nickName != null) {
					Profile.setNickName(nickName);
				}
				if (pictureUrl != null) {
					Profile.setPictureUrl(pictureUrl);
				}
				if (sex != null) {
					Profile.setSex(sex);
				}
				if (signature != null) {
					Profile.setSignature(signature);
				}
				showMyInformation();
				Toast.makeText(PersonalCenterActivity.this, R.string.commit_success, Toast.LENGTH_SHORT).show();
			}

			@Override
			protected void onError(BasicInfo info) {
				mProgressDialog.cancel();
				Toast.makeText(PersonalCenterActivity.this, R.string.commit_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one with no data, changes nothing.
		if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
			try {
				// The picked picture is shrunk and saved as a local file, as ChatActivity does for
				// a photo, and that file is uploaded.
				Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
				uploadHeadImage(Utils.saveBitmap(Utils.compressBmpFromBmp(bm)));
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.commit_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void uploadHeadImage(final String path) {
		mProgressDialog.show();
		// The upload blocks, so it runs on its own thread. Results come back through
		// mUploadHandler, which is created with the activity and so runs its messages on the main
		// thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String answer = new UploadToolHttpClient().UploadTool_httpClient(
						PersonalCenterActivity.this, mUploadHandler, 0, path);
				// With no answer the client sends no message, so the failure is reported here.
				if (answer == null) {
					mUploadHandler.obtainMessage(UploadToolHttpClient.WHAT_UPLOAD_OVER).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * The upload server answers with the stored file's URL, which becomes the new pictureUrl.
	 */
	private Handler mUploadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The progress dialog closes here on both outcomes, before updateUserInfo shows it
			// again for the profile request.
			if (msg.what == UploadToolHttpClient.WHAT_UPLOAD_OVER) {
				mProgressDialog.cancel();
				// A message with a null obj, as sent by the upload thread when there is no answer,
				// ends in the failure toast. Otherwise obj's text, trimmed, becomes the picture
				// URL.
				String url = msg.obj == null ? null : msg.obj.toString().trim();
				if (!TextUtils.isEmpty(url)) {
					updateUserInfo(null, url, null, null);
				} else {
					Toast.makeText(PersonalCenterActivity.this, R.string.commit_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Signs out the way the forced-offline path does, then closes the tracked screens and opens
	 * the login screen.
	 */
	private void loginOut() {
		// The socket and login data are cleared and the sending service is stopped before any
		// screen closes, so nothing keeps using the old session.
		MySocketBase.getInstance().clearSocket();
		Profile.clearLogin();
		SendOutMessageService.stopService(this);
		ActivityManager.getInstance().FinishAllActivity();
		// The login screen starts only after FinishAllActivity has emptied the list, so it is not
		// among the screens closed; finish then closes this screen whether or not it was tracked.
		LoginActivity.start(this);
		finish();
	}
}
