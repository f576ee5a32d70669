/*
 * Downloads an update package on a worker thread, shows its progress in a foreground notification,
 * and installs the package when the user taps that notification. onStartCommand either reuses an
 * already downloaded file or picks a storage location and starts the download. The worker reports
 * through mHandler, which runs on the main thread and handles all toasts, notification updates and
 * stopSelf. Tapping the notification sends a CANCEL or INSTALL broadcast to mOnClickReceiver,
 * which ends in stop(). mIsDownloading, guarded by mLock, is the shared flag: clearing it makes
 * the download loop exit, and its value decides whether a failure toast is shown.
 */
package com.torvano.im.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.torvano.im.R;
import com.torvano.im.utils.Config;
import com.torvano.im.utils.SelfUpdateUtils;
import com.torvano.im.utils.SelfUpdateUtils.PREFERED_STORAGE;
import com.torvano.im.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 前台下载更新包并在下载完成后提供安装的服务
public class SelfUpdateService extends Service{

	/**
	 * One id serves the notification and both PendingIntent request codes, so each startForeground
	 * call replaces the same notification.
	 */
	private static final int NOTIFICATION_ID = R.id.notif_selfupdate;
	
	private static final String BROADCAST_CANCEL = SelfUpdateService.class.getSimpleName() + ".CANCEL";
	private static final String BROADCAST_INSTALL = SelfUpdateService.class.getSimpleName() + ".INSTALL";

	private static final int WHAT_FINISH = 1;
	private static final int WHAT_UPDATE = 2;
	private static final int WHAT_STOP = 3;
	private static final int WHAT_DOWNLOAD_FINISH = 4;

	private static final int ERRCODE_NONE = 0;
	private static final int ERRCODE_DOWNLOAD_ERROR = 1;
	private static final int ERRCODE_NO_SPACE = 2;

	
	/**
	 * Progress scale for the notification bar; a progress of MAX switches the notification to its
	 * install form.
	 */
	private static final int MAX = 100;
	
	private Handler mHandler;

	private Object mLock = new Object();
	private boolean mIsDownloading;
	private BroadcastReceiver mOnClickReceiver;
	private String mPath;

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate without a Looper argument, so it is bound to the main thread. The
		// download thread reaches the UI only through these messages.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case WHAT_FINISH: 
				case WHAT_DOWNLOAD_FINISH:
					
					mIsDownloading = false;
					updateNotification(MAX);
					
					Toast.makeText(SelfUpdateService.this,
							getString(R.string.update_downloaded_available_check_notif), Toast.LENGTH_SHORT).show();
					break;

				case WHAT_UPDATE: { // 更新通知栏的进度条
					int percent = msg.arg1;
					updateNotification(percent);
					
					break;
				}
				case WHAT_STOP: {  //停止下载
					int errCode = msg.arg1;
					
					if (errCode == ERRCODE_DOWNLOAD_ERROR) {
						Toast.makeText(SelfUpdateService.this, R.string.update_download_failed, Toast.LENGTH_SHORT).show();
					} else if (errCode == ERRCODE_NO_SPACE) {
						Toast.makeText(SelfUpdateService.this, R.string.not_enough_space, Toast.LENGTH_SHORT).show();
					}
					
					// The flag is cleared under mLock because the download thread polls it there.
					// stopSelf then leads to onDestroy, which unregisters the receiver.
					synchronized (mLock) {
						mIsDownloading = false;
						stopSelf();
					}
				}
				}
			}
		};
		mOnClickReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BROADCAST_INSTALL.equals(action)) {
					if (!TextUtils.isEmpty(mPath) && 
							SelfUpdateUtils.checkPackageValidity(SelfUpdateService.this, mPath)) {
						Utils.installWithView(SelfUpdateService.this, mPath); // 安装
					}
				} 

				// Runs for both actions, so a tap on either form of the notification stops the
				// service. During a download this clears mIsDownloading, which ends the loop.
				stop(ERRCODE_NONE);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(BROADCAST_CANCEL);
		filter.addAction(BROADCAST_INSTALL);
		registerReceiver(mOnClickReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If a package already exists in either location, the download is skipped entirely and
		// only the install notification is shown.
		PREFERED_STORAGE stored = SelfUpdateUtils.isUpdateFileAlreadyExists(this);
		if (stored != PREFERED_STORAGE.NONE) { // 已有下载好的文件, 记下其路径供安装
			mPath = stored == PREFERED_STORAGE.EXTERNAL ? SelfUpdateUtils.getSelfUpdateStoragePathExternal(this)
					: SelfUpdateUtils.getSelfUpdateStoragePathInternal(this);
			showFinished();
		} else { // 选择存储位置
			String path = null;
			PREFERED_STORAGE storage = SelfUpdateUtils.getSelfUpdatePreferedStorage(Config.SPACE_NEEDED_FOR_SELFUPDATE); // 5MB
			if (storage == PREFERED_STORAGE.EXTERNAL) {
				path = SelfUpdateUtils.getSelfUpdateStoragePathExternal(SelfUpdateService.this);
			} else if (storage == PREFERED_STORAGE.INTERNAL) {
				path = SelfUpdateUtils.getSelfUpdateStoragePathInternal(SelfUpdateService.this);
			}
			if (path == null) {
				// Neither storage location has Config.SPACE_NEEDED_FOR_SELFUPDATE free, so the
				// service stops with the no-space toast.
				stop(ERRCODE_NO_SPACE);
			} else {
				Bundle extras = intent == null ? null : intent.getExtras(); // 系统重启粘性服务时 intent 为 null
				if (extras != null) {
					String url = extras.getString("url");
					if (path != null && !TextUtils.isEmpty(url)) {
						startDownload(url, path, storage);
					}
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void startDownload(final String url, final String path, final PREFERED_STORAGE storage) {
		// Checked on the main thread, so repeated start commands during a download never spawn a
		// second thread.
		if (!mIsDownloading) { // 新线程下载
			Toast.makeText(this, R.string.update_download_started, Toast.LENGTH_SHORT).show();
			mIsDownloading = true;
			mPath = path;
			new Thread(new Runnable() {
				public void run() {
					// Locking on the class object lets only one download run in the process. The
					// existence check inside the lock keeps a waiting thread from downloading
					// again after the first has finished.
					synchronized(SelfUpdateService.class) {
						if (SelfUpdateUtils.isUpdateFileAlreadyExists(SelfUpdateService.this) == PREFERED_STORAGE.NONE) {
							synchronousDownload(url, path, storage);
						} else {
							showFinished();  //   下载过了
						}
					}
				};
			}).start();
		}
	}

	@SuppressLint("WorldReadableFiles")
	private void synchronousDownload(String url, String path, PREFERED_STORAGE storage) {
		HttpURLConnection connection = null;
		InputStream is = null;
		FileOutputStream fos = null;
		int currentStep = 0;
		mHandler.sendMessage(mHandler.obtainMessage(WHAT_UPDATE, currentStep, 0));

		long total = 0;
		int read;
		int percent = 0;
		byte data[] = new byte[4096];
		boolean succeed = false;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setReadTimeout(30 * 1000);
			connection.setConnectTimeout(60 * 1000);
			connection.connect();
			final long length = connection.getContentLength();
			is = connection.getInputStream();

			//下载目标存储空间
			File file = new File(path);
			if (file.exists()) {
				// A directory at the target path is moved aside to the first free name formed by
				// appending a number. For example, update.apk becomes update.apk0, or update.apk1
				// if update.apk0 already exists.
				if (file.isDirectory()) {
					int i = 0;
					File bak = new File(file.getAbsolutePath() + i);
					while (bak.exists()) {
						++i;
						bak = new File(file.getAbsolutePath() + i);
					}
					file.renameTo(bak);
					file = new File(path);
				} else { //删除存在文件
					file.delete();
				}
			}
			if (storage == PREFERED_STORAGE.EXTERNAL) { // 外部存储
				SelfUpdateUtils.ensureSelfUpdateExtFolder();
				file.createNewFile();
				fos = new FileOutputStream(file);
			} else { // 内部存储
				// openFileOutput takes a bare file name, so the internal storage directory prefix
				// is stripped from the full path.
				String pathInternal = path.replace(SelfUpdateUtils.getSelfUpdateStorageDirectoryInternal(this), "");
				fos = this.openFileOutput(pathInternal, MODE_WORLD_READABLE);
			}
			boolean isDownloading;
			int step;
			synchronized (mLock) {
				isDownloading = mIsDownloading;
			}
			while ((read = is.read(data)) != -1 && isDownloading) { //  下载
				fos.write(data, 0, read);
				total += read;
				percent = length > 0 ? (int) (100 * total / length) : 0; // 长度未知时进度停在 0
				// step is the tens digit of the percentage, so a progress message is posted only
				// when a new 10% band begins. For example, with length 5,000,000 and total
				// 1,200,000, percent is 24 and step is 2.
				step = percent * 10 / 100;
				if (step != currentStep) {
					currentStep = step;
					mHandler.sendMessage(mHandler.obtainMessage(WHAT_UPDATE, percent, 0));
				}
				synchronized (mLock) {
					isDownloading = mIsDownloading;
				}
			}
			
			succeed = isDownloading; // 用户取消时不算下载成功
		}  catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (connection != null)
				connection.disconnect();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (succeed) {
				showDownloadFinished();
			} else {
				stop(mIsDownloading ? ERRCODE_DOWNLOAD_ERROR : ERRCODE_NONE); // 取消时不提示失败
				
				// Removes any partial file after a cancel or an error, so no incomplete package
				// stays at the path.
				File file = new File(path);
				if (file != null && file.exists()) {
					file.delete();
				}
			}
		}
	}

	private void showFinished() {
		mHandler.sendEmptyMessage(WHAT_FINISH);
	}
	
	private void showDownloadFinished() {
		mHandler.sendEmptyMessage(WHAT_DOWNLOAD_FINISH);
	}

	@SuppressWarnings("deprecation")
	private void updateNotification(int progress) {
		// A new Notification is built on every call; startForeground with the same id replaces the
		// one already shown.
		Notification notification = new Notification();
		notification.icon = R.drawable.logo;
		notification.when = System.currentTimeMillis();
		notification.tickerText = getResources().getString(R.string.update_download_started);
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

		PendingIntent pendingIntent;
		if (progress >= MAX) {//100
			pendingIntent = PendingIntent.getBroadcast(this, NOTIFICATION_ID, new Intent(BROADCAST_INSTALL),
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(this,
					getString(R.string.update_downloaded_available),
					getString(R.string.update_click_to_install), pendingIntent);
		} else {
			pendingIntent = PendingIntent.getBroadcast(this, NOTIFICATION_ID, new Intent(BROADCAST_CANCEL),
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentView = new RemoteViews(getPackageName(), R.layout.update_notif);
			notification.contentView.setProgressBar(R.id.update_progress, MAX, progress, false);
		}
		notification.contentIntent = pendingIntent;
		startForeground(NOTIFICATION_ID, notification);
	}

	public void onDestroy() {
		unregisterReceiver(mOnClickReceiver);
		super.onDestroy();
	}

	private void stop(int errCode) {
		// Posts to the handler, so toasts and stopSelf always run on the main thread, even when
		// stop is called from the download thread.
		mHandler.sendMessage(mHandler.obtainMessage(WHAT_STOP, errCode, 0));
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
