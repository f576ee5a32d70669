// Stand-in for the umeng analytics SDK (com.umeng.analytics.MobclickAgent). The served jar lacks
// updateOnlineConfig and its onResume/onPause fail at run time without umeng's common SDK; the app
// sends no analytics here, so every call does nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
