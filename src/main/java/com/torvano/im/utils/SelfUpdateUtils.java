/*
 * Helpers for self-update: they find and validate a downloaded update APK on external or internal
 * storage, choose where to store it by free space, and keep state in the "selfupdate"
 * SharedPreferences. An APK counts as ready only if it parses, has this app's package name and
 * carries the same signature set as the installed app. Stored version names and URLs are compared
 * with stringSame to decide when a cached download is stale, and removeCache then deletes both
 * candidate files and stops SelfUpdateService. A cancel counter and an ignore timestamp with a
 * 72-hour window are stored alongside.
 */
package com.torvano.im.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.torvano.im.R;
import com.torvano.im.service.SelfUpdateService;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class SelfUpdateUtils
{
	public static enum PREFERED_STORAGE
	{
		NONE, EXTERNAL, INTERNAL
	};

	/**
	 * Returns false when the archive cannot be parsed, which includes a missing file, or when it
	 * names another package.
	 */
	public static boolean checkPackageValidity(Context context,
			String apkPath)
	{
		PackageManager pm = context.getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath,
				PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || !context.getPackageName().equals(archiveInfo.packageName))
			return false;
		try
		{
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			return sameSignatures(installed.signatures, archiveInfo.signatures);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Compares as sets, so order does not matter and duplicates collapse: {A,A,B} equals {B,A}. A
	 * null or empty array on either side fails.
	 */
	private static boolean sameSignatures(Signature[] a, Signature[] b)
	{
		if (a == null || b == null || a.length == 0 || b.length == 0)
			return false;
		return new HashSet<Signature>(Arrays.asList(a))
				.equals(new HashSet<Signature>(Arrays.asList(b)));
	}

	/**
	 * The external copy wins when both copies are valid; NONE means neither path holds a valid
	 * APK.
	 */
	public static PREFERED_STORAGE isUpdateFileAlreadyExists(Context context)
	{
		PREFERED_STORAGE ps = PREFERED_STORAGE.NONE;
		// 找下是否存在外存上的就绪文件
		String updateFilePathExternal = getSelfUpdateStoragePathExternal(context);
		if (checkPackageValidity(context, updateFilePathExternal))
			ps = PREFERED_STORAGE.EXTERNAL;
		else
		{
			// 找下是否存在存内存上的就绪文件
			String updateFilePathInternal = getSelfUpdateStoragePathInternal(context);
			if (checkPackageValidity(context, updateFilePathInternal))
				ps = PREFERED_STORAGE.INTERNAL;
		}
		return ps;
	}

	public static String getSelfUpdateStorageDirectoryInternal(Context context)
	{
		// Yields the files directory followed by "/", and the internal APK path appends
		// <package>.apk to it.
		return new StringBuilder().append(context.getFilesDir().getAbsolutePath())
				.append("/").toString();
	}

	public static String getSelfUpdateStoragePathInternal(Context context)
	{
		return new StringBuilder()
				.append(getSelfUpdateStorageDirectoryInternal(context))
				.append(context.getPackageName()).append(Config.SELF_UPDATE_FILE_SUFFIX).toString();
	}

	public static String getSelfUpdateStoragePathExternal(Context context)
	{
		// EXT_UPDATE_FILE_PATH ends in "/update/", so this yields that folder plus <package>.apk.
		return new StringBuilder().append(Config.EXT_UPDATE_FILE_PATH)
				.append(context.getPackageName()).append(Config.SELF_UPDATE_FILE_SUFFIX).toString();
	}

	/**
	 * Returns true only when external storage is mounted and the update folder exists as a
	 * directory afterwards. A plain file at that path is deleted and replaced by the folder.
	 */
	public static boolean ensureSelfUpdateExtFolder()
	{
		boolean ok = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
		{
			File updatePathFile = new File(Config.EXT_UPDATE_FILE_PATH);
			if (!updatePathFile.exists())
			{
				ok = updatePathFile.mkdirs();
			}
			else if (!updatePathFile.isDirectory())
			{
				updatePathFile.delete();
				ok = updatePathFile.mkdirs();
			}
			else
				ok = true;
		}
		return ok;
	}

	private static final String SELFUPDATE_PREF = "selfupdate";
	private static final String BACKUP_VERSION_NAME = "backupVersionName";

	public static String getBackupVersionName(Context context)
	{
		return context.getSharedPreferences(SELFUPDATE_PREF,
				Context.MODE_PRIVATE).getString(BACKUP_VERSION_NAME, null);
	}

	public static void setBackupVersionName(Context context, String verName)
	{
		SharedPreferences sp = context.getSharedPreferences(SELFUPDATE_PREF,
				Context.MODE_PRIVATE);
		sp.edit().putString(BACKUP_VERSION_NAME, verName).commit();
	}

	private static final String BACKUP_PROMPT_VERSION_NAME = "backupPromptVersionName";

	public static String getBackupPromptVersionName(Context context)
	{
		return context.getSharedPreferences(SELFUPDATE_PREF,
				Context.MODE_PRIVATE).getString(BACKUP_PROMPT_VERSION_NAME,
				null);
	}

	public static void setBackupPromptVersionName(Context context, String verName)
	{
		SharedPreferences sp = context.getSharedPreferences(SELFUPDATE_PREF,
				Context.MODE_PRIVATE);
		sp.edit().putString(BACKUP_PROMPT_VERSION_NAME, verName).commit();
	}

	private static final String BACKUP_VERSION_URL = "backupVersionUrl";

	public static String getBackupPromptVersionUrl(Context context)
	{
		return context.getSharedPreferences(SELFUPDATE_PREF,
				Context.MODE_PRIVATE).getString(BACKUP_VERSION_URL, null);
	}

	public static void setBackupPromptVersionUrl(Context context, String verUrl)
	{
		SharedPreferences sp = context.getSharedPreferences(SELFUPDATE_PREF,
				Context.MODE_PRIVATE);
		sp.edit().putString(BACKUP_VERSION_URL, verUrl).commit();
	}

	/**
	 * Compares the version name stored last time with the running build's config_version_name.
	 * When they differ, as after an update or on first run, leftover APKs are removed and the new
	 * name is recorded.
	 */
	public static void deleteBackupFileIfJustUpdated(Context context)
	{
		String oldVerName = getBackupVersionName(context);
		String newVerName = context.getString(R.string.config_version_name);
		if (!stringSame(oldVerName, newVerName))
		{
			removeCache(context);
			setBackupVersionName(context, newVerName);
		}
	}

	public static void deleteBackupFileIfNewVersionComes(Context context,
			String newVerName, String newVerUrl)
	{
		// An empty URL means no update is offered, so nothing is compared or cleared.
		if (!TextUtils.isEmpty(newVerUrl))
		{
			boolean isNewVer = false;
			String oldVerName = getBackupPromptVersionName(context);
			// A changed name or a changed URL marks the offer as new. The cached APK belongs to
			// the old offer, so it is dropped before both new values are saved.
			if (!stringSame(oldVerName, newVerName))
				isNewVer = true;
			String oldVerUrl = getBackupPromptVersionUrl(context);
			if (!stringSame(oldVerUrl, newVerUrl))
				isNewVer = true;
			if (isNewVer)
			{
				removeCache(context);
				setBackupPromptVersionName(context, newVerName);
				setBackupPromptVersionUrl(context, newVerUrl);
			}
		}
	}
	
	/**
	 * Deletes the external and then the internal APK whether or not either exists, then stops
	 * SelfUpdateService.
	 */
	public static void removeCache(Context context)
	{
		String downloadDstPath = getSelfUpdateStoragePathExternal(context);
		if (downloadDstPath != null)
		{
			File dstFile = new File(downloadDstPath);
			dstFile.delete();
		}
		downloadDstPath = getSelfUpdateStoragePathInternal(context);
		if (downloadDstPath != null)
		{
			File dstFile = new File(downloadDstPath);
			dstFile.delete();
		}
		Intent i = new Intent();
		i.setClass(context, SelfUpdateService.class);
		context.stopService(i);
	}

	private static final String BACKUP_CANCEL_TIMES = "cancelTimes";

	/**
	 * Defaults to 0 when no count has been stored.
	 */
	public static int getCancelTimes(Context context)
	{
		return context.getSharedPreferences(SELFUPDATE_PREF,
				Context.MODE_PRIVATE).getInt(BACKUP_CANCEL_TIMES, 0);
	}

	public static void setCancelTimes(Context context, int times)
	{
		SharedPreferences sp = context.getSharedPreferences(SELFUPDATE_PREF,
				Context.MODE_PRIVATE);
		sp.edit().putInt(BACKUP_CANCEL_TIMES, times).commit();
	}

	private static final String IGNAORE_TIME_LAST = "ignaore_time_set";

	private static long getIgnaoreTimeLast(Context context)
	{
		return context.getSharedPreferences(SELFUPDATE_PREF,
				Context.MODE_PRIVATE).getLong(IGNAORE_TIME_LAST, 0);
	}

	public static void setIgnaoreTimeLast(Context context)
	{
		long currTick = System.currentTimeMillis();
		SharedPreferences sp = context.getSharedPreferences(SELFUPDATE_PREF,
				Context.MODE_PRIVATE);
		sp.edit().putLong(IGNAORE_TIME_LAST, currTick).commit();
	}

	/**
	 * 72 hours in milliseconds: 72*60*60*1000 = 259,200,000.
	 */
	private static final long IGNORE_TIME_INTERVAL = 72 * 60 * 60 * 1000L;

	public static boolean isInIgnaoredInterval(Context context)
	{
		long currTick = System.currentTimeMillis();
		long lastTick = getIgnaoreTimeLast(context);
		// Math.abs makes a clock set backwards still count as inside the window. With no stored
		// time the last tick is 0, so the result is false once the clock is more than 72 hours
		// past the epoch.
		return Math.abs(currTick - lastTick) < IGNORE_TIME_INTERVAL;
	}

	/**
	 * External storage wins when it has room; internal storage is considered only below
	 * JELLY_BEAN_MR1.
	 */
	public static PREFERED_STORAGE getSelfUpdatePreferedStorage(int spaceNeeded)
	{
		PREFERED_STORAGE ps;
		if (isSDCardSpaceMoreThan(spaceNeeded))
			ps = PREFERED_STORAGE.EXTERNAL;
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
				&& isMemorySpaceMoreThan(spaceNeeded))
			ps = PREFERED_STORAGE.INTERNAL;
		else
			ps = PREFERED_STORAGE.NONE;
		return ps;
	}

	public static boolean stringSame(String a, String b)
	{
		// Null and empty count as the same value: stringSame(null, "") is true and stringSame("a",
		// null) is false.
		return (TextUtils.isEmpty(a) && TextUtils.isEmpty(b))
				|| (!TextUtils.isEmpty(a) && a.equals(b));
	}
	
	public static boolean isSDCardSpaceMoreThan(long sizeLong)
	{
		boolean access = false;
		if (isSDCardMounted())
		{
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// Free bytes are block size times available blocks, computed in long. For example,
			// 4096 × 1280 = 5,242,880, exactly SPACE_NEEDED_FOR_SELFUPDATE, which passes here
			// because the test is >=.
			long availableSize = blockSize * availableBlocks;
			if (availableSize >= sizeLong)
				access = true;
		}
		return access;
	}

	@SuppressWarnings("deprecation")
	public static boolean isMemorySpaceMoreThan(long sizeLong)
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long surplusSize = availableBlocks * blockSize;
		// Uses strict >, so exactly the requested size fails here, unlike the external check.
		return (surplusSize > sizeLong);
	}

	public static boolean isSDCardMounted()
	{
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
}
