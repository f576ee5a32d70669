package com.torvano.im.utils;

import com.torvano.im.IMApplication;

import java.io.File;

/**
 * 系统参数
 */
public class Config
{
	public static String pakageFilePath = File.separator
			+ "Android"
			+ File.separator
			+ "data"
			+ File.separator
			+ IMApplication.getInstance().getApplicationContext()
					.getPackageName();
	/**
	 * Built once when the class loads: the volume path, then Android/data/<package>, then torvano,
	 * so every path below ends with a separator.
	 */
	public static String PATH_BASE = Utils
			.getVolumePath(IMApplication.getInstance()
					.getApplicationContext())
			+ pakageFilePath
			+ File.separator + "torvano" + File.separator;
	public static String PATH_CACHE = PATH_BASE + "cache" + File.separator;
	public static String PATH_PHOTO = PATH_BASE + "photo" + File.separator;

	/**
	 * False makes every MyLog call log nothing.
	 */
	public static final boolean DEBUG = false;
	public static final String TAG_DEBUG = "Debug";
	public static final String SELF_UPDATE_FILE_SUFFIX = ".apk";
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes.
	 */
	public static final int SPACE_NEEDED_FOR_SELFUPDATE = 5 * 1024 * 1024;
	public static final String EXT_UPDATE_FILE_PATH = new StringBuilder(
			PATH_BASE).append("/update/").toString();
}
