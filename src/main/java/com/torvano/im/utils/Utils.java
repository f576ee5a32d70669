/*
 * Static helpers that the IM client's screens, socket code and HTTP code share. HTTP parameter
 * maps go through encodeValue and buildSign, and socket frames use int2byte and bytesToInt for
 * their big-endian length fields. Received photo and voice bytes become uniquely named cache files
 * through saveBytesToFile, while outgoing pictures are shrunk by compressBmpFromBmp and written by
 * saveBitmap. Every file helper reads and writes through the private copy and close pair, which
 * keep stream closing and error printing in one place. The only shared state is two statics, the
 * image options and the wifi lock, each created on first use and reused afterwards.
 */
package com.torvano.im.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.torvano.im.IMApplication;
import com.torvano.im.R;
import com.torvano.im.activity.ChatActivity;
import com.torvano.im.http.HttpConst;
import com.torvano.im.profile.Profile;
import com.torvano.im.profile.SocketProfile;
import com.torvano.im.socket.HeadBean;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * 工具类
 */
public class Utils {
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final int MAX_SEND_IMAGE_SIZE = 800;// 发送图片的最长边
	private static final float FACE_SCALE = 0.4f;// 表情默认缩放比例

	/**
	 * Built once by getImageOptions and handed out to every caller.
	 */
	private static DisplayImageOptions mImageOptions;
	/**
	 * Created on the first KeepWifiOn call and kept for the life of the process.
	 */
	private static WifiManager.WifiLock mWifiLock;

	public enum NETWORK_STATE {
		OFFLINE, WIFI, MOBILE
	}

	/**
	 * Any connected network that is not wifi is reported as MOBILE, and a missing network info or
	 * one that is not connected counts as OFFLINE.
	 */
	public static NETWORK_STATE getNetworkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NETWORK_STATE.OFFLINE;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_STATE.WIFI : NETWORK_STATE.MOBILE;
	}

	/**
	 * URL 编码 (UTF-8) 所有参数值, 值为 null 的参数被去掉
	 */
	public static void encodeValue(HashMap<String, String> map) {
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			if (entry.getValue() == null) {
				// Removing through the iterator is the only way to drop an entry during this loop;
				// a map.remove here would throw ConcurrentModificationException.
				it.remove();
			} else {
				try {
					// Each value is replaced in place. If the encoding were missing, the value
					// would be left unencoded and only the trace printed.
					entry.setValue(URLEncoder.encode(entry.getValue(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 签名: md5("k1=v1&k2=v2&..." + HttpConst.USERPWD), key 升序, 原始值, 小写十六进制
	 */
	public static String buildSign(HashMap<String, String> map) {
		StringBuilder sb = new StringBuilder();
		if (map != null) {
			Object[] keys = map.keySet().toArray();
			// Keys are sorted in String order. For example, {b=2, a=1, c=null} gives "a=1&b=2"
			// followed by USERPWD, and a null or empty map signs USERPWD alone.
			Arrays.sort(keys);
			for (Object key : keys) {
				String value = map.get(key);
				if (value != null) {
					if (sb.length() > 0) {
						sb.append("&");
					}
					// Values are signed exactly as they are in the map, so a map already passed
					// through encodeValue is signed on its encoded values.
					sb.append(key).append("=").append(value);
				}
			}
		}
		sb.append(HttpConst.USERPWD);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The & 0xff turns the signed byte into 0..255 before formatting, so each byte
				// becomes exactly two lowercase hex digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * int 转 4 字节 (高位在前)
	 */
	public static byte[] int2byte(int value) {
		// Example: 0x01020304 becomes {1, 2, 3, 4}, and -1 becomes four bytes of 0xff.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/**
	 * 前 4 字节 (高位在前) 转 int
	 */
	public static int bytesToInt(byte[] bytes) {
		// The array must hold at least 4 bytes, or an index exception is thrown. Masking stops
		// sign extension: without it, {0, 0, 0, (byte) 0x80} would give -128 instead of 128.
		return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
	}

	/**
	 * 读取整个文件, 失败返回 null
	 */
	public static byte[] getBytesFromFile(String path) {
		if (path == null) {
			return null;// an ack (receBack) of a photo or voice message carries no file
		}
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and on failure alike, so the file handle is released even when null
			// is returned.
			close(in);
		}
	}

	/**
	 * 保存接收到的图片, 返回文件路径
	 */
	public static String saveImageBytesToFile(byte[] bytes) {
		return saveBytesToFile(bytes, SocketProfile.getPhotoCachePath(), ".jpg");
	}

	/**
	 * 保存接收到的语音, 返回文件路径
	 */
	public static String saveRecodeBytesToFile(byte[] bytes) {
		return saveBytesToFile(bytes, Config.PATH_CACHE, ".amr");
	}

	/**
	 * id 是否已带有本地群组前缀 "group"
	 */
	public static boolean checkIsAddBaseGroup(String id) {
		// A null id gives false.
		return id != null && id.startsWith(HeadBean.LOCAL_GROUP_ID_BASE);
	}

	/**
	 * 存储根目录 (末尾没有分隔符)
	 */
	public static String getVolumePath(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return context.getFilesDir().getAbsolutePath();
	}

	public static Bitmap scaleBitmap(Context context, Bitmap bitmap) {
		return scaleBitmap(context, bitmap, FACE_SCALE);
	}

	/**
	 * @param scale
	 *            相对于原图的比例
	 */
	public static Bitmap scaleBitmap(Context context, Bitmap bitmap, float scale) {
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// Example: at the default FACE_SCALE, a 100×100 face becomes 40×40, and the true flag
		// filters the result for smoother edges.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 从 startMillis 起是否已超过 spanMillis
	 */
	public static boolean isOutofTime(long startMillis, long spanMillis) {
		// The test is strict: with start 1000, span 500 and now 1500 it gives false.
		return System.currentTimeMillis() - startMillis > spanMillis;
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" 转毫秒, 无法解析返回 0
	 */
	public static long dateStringToMillis(String time) {
		try {
			// A new formatter is made for each call because SimpleDateFormat is not thread-safe.
			// The time is read in the device's default time zone.
			return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * 消息的显示时间: 刚刚 / n分钟前 / n小时前 / 月-日 时:分
	 */
	public static String getShortTimeStr(Context context, String time) {
		long millis = dateStringToMillis(time);
		if (millis == 0) {
			// A string that cannot be parsed is shown as it was given.
			return time;
		}
		long span = System.currentTimeMillis() - millis;
		// A time in the future gives a negative span and so also shows as just now.
		if (span < 60 * 1000L) {
			return context.getString(R.string.just);
		} else if (span < 60 * 60 * 1000L) {
			// Whole minutes are rounded down: a span of 150000 ms gives "2" followed by the
			// minute_ago text.
			return span / (60 * 1000L) + context.getString(R.string.minute_ago);
		} else if (span < 24 * 60 * 60 * 1000L) {
			return span / (60 * 60 * 1000L) + context.getString(R.string.hour_ago);
		}
		// From 24 hours on, the date is shown without the year.
		return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(millis);
	}

	/**
	 * 打开安装界面
	 */
	public static void installWithView(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		// Needed because the context may not be an Activity, and starting an activity from any
		// other context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 保持 WIFI 连接 (socket 长连接)
	 */
	public static void KeepWifiOn() {
		if (mWifiLock == null) {
			WifiManager wm = (WifiManager) IMApplication.getInstance().getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, MyLog.LOG_TAG);
		}
		// The lock is acquired only while it is not held, so repeated calls leave it held once.
		if (!mWifiLock.isHeld()) {
			mWifiLock.acquire();
		}
	}

	/**
	 * 是否手机号码 (可带空格, "-" 和 +86)
	 */
	public static boolean isMobileNO(String number) {
		if (number == null) {
			return false;
		}
		// Example: "+86 139-1234-5678" becomes "13912345678", which has 11 digits starting with 1
		// and then 3 to 9, so it matches.
		String n = number.replace(" ", "").replace("-", "");
		if (n.startsWith("+86")) {
			n = n.substring(3);
		}
		return n.matches("1[3-9]\\d{9}");
	}

	/**
	 * 自己的头像地址
	 */
	public static String getMyHeadImageurl() {
		return Profile.getPictureUrl();
	}

	/**
	 * 头像的显示选项: 内存和磁盘缓存, 圆形
	 */
	public static DisplayImageOptions getImageOptions() {
		if (mImageOptions == null) {
			mImageOptions = new DisplayImageOptions.Builder().cacheOnDisc().cacheInMemory()
					.displayer(new RoundedBitmapDisplayer(1000)).resetViewBeforeLoading().build();
		}
		return mImageOptions;
	}

	/**
	 * 发送前缩小图片, 最长边不超过 MAX_SEND_IMAGE_SIZE
	 */
	public static Bitmap compressBmpFromBmp(Bitmap bitmap) {
		int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (max <= MAX_SEND_IMAGE_SIZE) {
			return bitmap;
		}
		// Example: a 1600×1200 picture gives scale 0.5 and becomes 800×600. A 1000×333 picture
		// gives scale 0.8 and becomes 800×266.
		float scale = MAX_SEND_IMAGE_SIZE / (float) max;
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
	}

	/**
	 * 保存为 JPEG, 返回文件路径
	 */
	public static String saveBitmap(Bitmap bitmap) {
		OutputStream out = null;
		try {
			// createTempFile gives each saved picture a unique "img…jpg" name inside the photo
			// cache folder.
			File file = File.createTempFile("img", ".jpg", new File(SocketProfile.getPhotoCachePath()));
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(out);
		}
	}

	/**
	 * 在后台把图片复制到系统相册 (DCIM/Camera), 完成后发送 what = 0
	 */
	public static void saveToSystemCameraPath(final Context context, final String path, final Handler handler) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				InputStream in = null;
				OutputStream out = null;
				try {
					File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
					// Creates DCIM/Camera if it is missing. The copy keeps the source file's name,
					// so saving the same photo again overwrites the earlier copy.
					dir.mkdirs();
					File dest = new File(dir, new File(path).getName());
					in = new FileInputStream(path);
					out = new FileOutputStream(dest);
					copy(in, out);
					// Asks the media scanner to index the new file so the gallery lists it.
					context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)));
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					close(in);
					close(out);
					// Sent from the finally block, so the handler hears back after a failure too
					// and cannot tell the two outcomes apart.
					handler.sendEmptyMessage(ChatActivity.HANDLER_WHAT_SAVE_PHOTO);
				}
			}
		}).start();
	}

	private static String saveBytesToFile(byte[] bytes, String dirPath, String suffix) {
		OutputStream out = null;
		try {
			File dir = new File(dirPath);
			// Creates the cache folder if needed. The "msg" temp name keeps each received photo or
			// voice file from overwriting an earlier one.
			dir.mkdirs();
			File file = File.createTempFile("msg", suffix, dir);
			out = new FileOutputStream(file);
			out.write(bytes);
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			// Callers get null when the folder or the file cannot be written.
			return null;
		} finally {
			close(out);
		}
	}

	/**
	 * Copies until end of stream and leaves both streams open; callers close them.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	/**
	 * Accepts null, so finally blocks can call it before their stream was ever opened.
	 */
	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
