/*
 * Process-wide registry of screens: each screen adds itself, every add prunes entries that were
 * collected or are finishing, and FinishAllActivity closes the rest at once.
 */
package com.torvano.im.activity;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the screens that register themselves so they can all be closed at once. Entries are held
 * weakly and finished ones are dropped, because nothing removes them.
 */
public class ActivityManager {

	private static ActivityManager sInstance;

	private List<WeakReference<Activity>> mActivityList = new ArrayList<WeakReference<Activity>>();

	/**
	 * Created on first use under the class lock, so concurrent first calls share one instance.
	 */
	public static synchronized ActivityManager getInstance() {
		if (sInstance == null) {
			sInstance = new ActivityManager();
		}
		return sInstance;
	}

	public synchronized void addActivity(Activity activity) {
		// Walks backwards so that removing by index never skips the next element.
		for (int i = mActivityList.size() - 1; i >= 0; i--) {
			Activity tracked = mActivityList.get(i).get();
			if (tracked == null || tracked.isFinishing()) {
				mActivityList.remove(i);
			}
		}
		mActivityList.add(new WeakReference<Activity>(activity));
	}

	public synchronized void FinishAllActivity() {
		for (WeakReference<Activity> ref : mActivityList) {
			Activity tracked = ref.get();
			if (tracked != null && !tracked.isFinishing()) {
				tracked.finish();
			}
		}
		// Emptied afterwards so that later screens start a fresh list.
		mActivityList.clear();
	}
}
