/*
 * Persists the signed-in user's profile and a few app settings in the private "profile"
 * SharedPreferences file. Each value has a static getter and setter pair that opens the file
 * through IMApplication and writes it with a synchronous commit(). saveLoginBean copies a login
 * response into these keys, and clearLogin blanks them again. Both depend on call order, because
 * the nickname setter reads the stored user name and the phone-number key is built from the stored
 * user id. Getters return "" when a key is absent, except getPassword and getGroupLastMsg, which
 * return null. GROUP_MANAGER_MSG_CONTENT is held only in memory and is never written to the file.
 */
package com.torvano.im.profile;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torvano.im.IMApplication;
import com.torvano.im.R;
import com.torvano.im.http.bean.UserLoginBean;

public class Profile {
	
    public static final String PROFILE_PREFS = "profile"; 
	public static String USERKEY_DEBUG="test";
	public static String USERKEY_FORMAL="ts_androidv3";
    
    public static String TAG_IS_FIRST="isFirst"; 
    
    public static String TAG_SIGN="sign";
	/**
	 * Same key string as TAG_USER_NAME, so both constants address the one stored user name.
	 */
	public static String TAG_USERNAME="userName";
	public static String TAG_PASSWORD="password";
	public static String TAG_UPLOADURL="uploadUrl";
	
	
	private static String TAG_USERID="userId";
	private static String TAG_USER_NAME="userName";
	private static String TAG_PETNAME="petName";
	private static String TAG_SEX="sex";
	private static String TAG_SIGNATURE="signature";
	private static String TAG_PICTURE="picture";
	private static String TAG_PICTURE_URL="pictureUrl";
	private static String TAG_PICTURE_URL_BIG="pictureUrlBig";
	private static String TAG_IP="ip";
	private static String TAG_PORT="port";
	
	private static String TAG_CONTRACTS_IS_CHANGED = "contractsIsChanged";
	
	
	private static String TAG_PLAY_RECORD_TYPE = "play_record_type";
	
	/**
	 * Never used as a key on its own: it is appended to the current user id, so each account keeps
	 * its own number.
	 */
	private static String TAG_PHONE_NUMBER = "phoneNumber";
	
	/**
	 * Writes only the static field below, so the value is lost when the process ends. It is
	 * separate from the persisted group_last_msg key.
	 */
	public static void setGroupManagerLastMsgContent(String msgContent){
		
		GROUP_MANAGER_MSG_CONTENT = msgContent;
	}
	
	private static String TAG_GROUP_LAST_MSG_CONTENT = "group_last_msg";
	
	public static String GROUP_MANAGER_MSG_CONTENT = "";
	
	
	 /**
     * 读取应用程序当前版本号
     */ 
        public static String getVersionName(){  
            // Taken from the config_version_name string resource, not from the installed package
            // info.
            return IMApplication.getInstance().getResources().getString(R.string.config_version_name);
        }
        
        
        /**
         * Defaults to true, so a fresh install or a cleared file reports a change until
         * setContractsIsChanged(false) is stored.
         */
        public static boolean getContractsIsChanged(){
        	// Mode 0 is MODE_PRIVATE, the same file and mode every accessor here uses.
        	SharedPreferences sp = IMApplication.getInstance().getSharedPreferences(PROFILE_PREFS ,0);
    		return sp.getBoolean(TAG_CONTRACTS_IS_CHANGED,true);
        }
     
        public static void setContractsIsChanged(boolean isChanged){
        	SharedPreferences sp = IMApplication.getInstance().getSharedPreferences(PROFILE_PREFS, 0);
    	    // commit() writes to disk on the calling thread before returning, and its boolean
    	    // result is ignored.
    	    sp.edit().putBoolean(TAG_CONTRACTS_IS_CHANGED,isChanged).commit();
        }
        
	
	
	public static String getUID() {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		return sp.getString(TAG_USERID, "");
	}

	public static void setUID(String id) {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		sp.edit().putString(TAG_USERID, id).commit();
	}

	public static String getUserName() {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		return sp.getString(TAG_USER_NAME, "");
	}

	public static void setUserName(String name) {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		sp.edit().putString(TAG_USER_NAME, name).commit();
	}	

	public static String getPassword() {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		// Defaults to null rather than "", so a password that was never stored can be told apart
		// from one blanked by clearLogin.
		return sp.getString(TAG_PASSWORD, null);
	}

	public static void setPassword(String password) {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		sp.edit().putString(TAG_PASSWORD,password).commit();
	}

	

	public static String getNickName() {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		// When no nickname is stored, the user name is returned instead; for example, petName ""
		// and userName "alice" gives "alice".
		String name = sp.getString(TAG_PETNAME, "");
		if (TextUtils.isEmpty(name)) {
			name = getUserName();
		}
		return name;
	}

	public static void setNickName(String name) {
		String nickName = name;
		// An empty nickname is replaced by the user name stored at the time of the call, so the
		// user name must already be saved for the fallback to be correct.
		if (TextUtils.isEmpty(name)) {
			nickName = getUserName();
		}
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		sp.edit().putString(TAG_PETNAME, nickName).commit();
	}

	public static String getUploadUrl() {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		return sp.getString(TAG_UPLOADURL, "");
	}

	public static void setUploadUrl(String uploadUrl) {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		sp.edit().putString(TAG_UPLOADURL, uploadUrl).commit();
	}

	public static String getSex() {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		return sp.getString(TAG_SEX, "");
	}

	public static void setSex(String sex) {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		sp.edit().putString(TAG_SEX, sex).commit();
	}

	public static String getSignature() {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		return sp.getString(TAG_SIGNATURE, "");
	}

	public static void setSignature(String signature) {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		sp.edit().putString(TAG_SIGNATURE, signature).commit();
	}

	public static String getPictureUrl() {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		return sp.getString(TAG_PICTURE_URL, "");
	}

	public static void setPictureUrl(String pictureUrl) {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		sp.edit().putString(TAG_PICTURE_URL, pictureUrl).commit();
	}

	public static String getPictureUrlBig() {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		return sp.getString(TAG_PICTURE_URL_BIG, "");
	}

	public static void setPictureUrlBig(String pictureUrlBig) {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		sp.edit().putString(TAG_PICTURE_URL_BIG, pictureUrlBig).commit();
	}

	public static String getIP() {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		return sp.getString(TAG_IP, "");
	}

	public static void setIP(String ip) {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		sp.edit().putString(TAG_IP, ip).commit();
	}

	public static String getPort() {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		return sp.getString(TAG_PORT, "");
	}

	public static void setPort(String port) {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		sp.edit().putString(TAG_PORT, port).commit();
	}
	
	
	public static int getPlayRecordType() {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		// Returns 0 until a type has been stored.
		return sp.getInt(TAG_PLAY_RECORD_TYPE, 0);
	}

	public static void setPlayRecordType(int playRecordType) {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		sp.edit().putInt(TAG_PLAY_RECORD_TYPE, playRecordType).commit();
	}
	
	
	public static String getPhoneNumber () {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		// The key is the current user id followed by "phoneNumber"; for example, id "42" reads
		// "42phoneNumber". With no id stored, the key is plain "phoneNumber".
		return sp.getString(getUID() + TAG_PHONE_NUMBER, "");
	}

	public static void setPhoneNumber (String phoneNumber) {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		// Writes under whatever id is stored now, so the id must be set before the number when
		// switching accounts.
		sp.edit().putString(getUID() + TAG_PHONE_NUMBER, phoneNumber).commit();
	}
	
	
	public static String getGroupLastMsg() {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		// Returns null only before the first write; after clearLogin stores "", it returns "".
		return sp.getString(TAG_GROUP_LAST_MSG_CONTENT, null);
	}
	
	public static void setGroupLastMsg(String lastMsg) {
		SharedPreferences sp = IMApplication.getInstance()
				.getSharedPreferences(PROFILE_PREFS, 0);
		sp.edit().putString(TAG_GROUP_LAST_MSG_CONTENT, lastMsg).commit();
	}
	
	public static void saveLoginBean(UserLoginBean bean) {
		setIP(bean.getIp());
		setUserName(bean.getUserName()); // 先存用户名, 空昵称才取本人的用户名
		setNickName(bean.getPetName());
		setPictureUrl(bean.getPictureUrl());
		setPort(bean.getPort());
		setSex(bean.getSex());
		setSignature(bean.getSignature());
		// The id is stored before setPhoneNumber below, so the phone number lands under the new
		// account's key rather than the previous one.
		setUID(bean.getId());
		setUploadUrl(bean.getImgServerUrl());
		setPhoneNumber(bean.getPhone());
	}
	
	
	/**
	 * Leaves contractsIsChanged, playRecordType and the in-memory group manager text unchanged.
	 * Only the current id's phone key is blanked, so numbers stored under other ids remain.
	 */
	public static void clearLogin(){
		
		setIP("");
		setUserName(""); // 先清用户名, 否则空昵称又存回旧用户名
		setNickName("");
		setPassword("");
		setPictureUrl("");
		setPort("");
		setSex("");
		setSignature("");
		setPhoneNumber(""); // 手机号的键含用户 id, 须在清 id 之前
		setUID("");
		setUploadUrl("");
		setGroupLastMsg("");
	}
	
}
