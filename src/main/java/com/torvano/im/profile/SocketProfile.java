/*
 * Holds socket-layer constants, namely broadcast actions with their extra keys, timing values and
 * a host name. It also provides a lazily created shared instance that keeps the last heartbeat
 * time and a lost-connection flag in memory. getPhotoCachePath additionally makes sure the photo
 * folder exists before handing out its path.
 */
package com.torvano.im.profile;

import com.torvano.im.utils.Config;

import java.io.File;

public class SocketProfile {

	public static final String PARAMS_CONNECT = "isConnected";
	public static final String PARAMS_LOGIN = "isLoginIn";

	public static final String ACTION_BROAD_CAST_SOCKET_LOGIN = "torvaNoBrocastLogin";
	public static final String ACTION_BROAD_CAST_CONNECT = "torvaNoBrocastConnect";
	
	// 为清空状态设置
	public static final String ACTION_BROAD_CAST_LOGIN_OUT = "loginOutBroadCast";
	
	public static int TIME_SEND_MESSAGE_DESTANCE = 500;
	
	private static SocketProfile mProfile;

	/**
	 * Kept as a String and starts at a fixed value until setLastHeardBeatTime replaces it.
	 */
	private String lastHeardBeatTime = "1409218773438";
	private boolean isLost = false;

	private static final String HOST_NAME = "示例主机";

	/**
	 * 60 * 1000 = 60000. The field is public and not final, so getHeardBeatOutOfTime returns
	 * whatever value other code has last assigned.
	 */
	public static int heardBeatOutOfTime = 60 * 1000;

	/* 单例模式 */
	public static SocketProfile getInstance() {
		if (mProfile == null) {
			mProfile = new SocketProfile();
		}

		return mProfile;
	}

	public boolean isLost() {
		return isLost;
	}

	public void setLost(boolean isLost) {
		this.isLost = isLost;
	}

	public String getLastHeardBeatTime() {
		return lastHeardBeatTime;
	}

	public void setLastHeardBeatTime(String lastHeardBeatTime) {
		this.lastHeardBeatTime = lastHeardBeatTime;
	}

	public static String getHostName() {
		return HOST_NAME;
	}

	public static int getHeardBeatOutOfTime() {
		return heardBeatOutOfTime;
	}

	public static String getPhotoCachePath() {
		File folder = new File(Config.PATH_PHOTO);
		// mkdirs also creates missing parent folders. Its result is not checked, so
		// Config.PATH_PHOTO is returned whether or not the folder could be created.
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return Config.PATH_PHOTO;
	}
}
