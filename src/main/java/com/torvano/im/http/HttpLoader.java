/*
 * Keeps one process-wide loader that holds two IgnitedHttp clients: one built with false that uses
 * gzip and a response cache, and one built with true for posts. It also holds a lazily created
 * thread pool that runs submitted request tasks. A shared pause flag is exposed to the package
 * through getPause. stop discards the pool, so the next submit builds a fresh one.
 */
package com.torvano.im.http;

import com.github.ignition.support.http.IgnitedHttp;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.torvano.im.IMApplication;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 网络访问加载流程的控制
 */
public class HttpLoader {
	private final AtomicBoolean paused = new AtomicBoolean(false);
	private Executor taskExecutor;
	private IgnitedHttp mIgnitedHttp;
	private IgnitedHttp mIgnitedHttpPost;
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built loader.
	 */
	private static volatile HttpLoader instance;

	HttpLoader() {
		mIgnitedHttp = new IgnitedHttp(IMApplication.getInstance(), false);
		/** 节省流量gzip */
		mIgnitedHttp.setGzipEncodingEnabled(true);
		/** 尝试开启 response的缓存机制 */
		mIgnitedHttp.enableResponseCache(IMApplication.getInstance(), 10, 7 * 24 * 60L, 1, 1);

		mIgnitedHttpPost = new IgnitedHttp(IMApplication.getInstance(), true);
		mIgnitedHttpPost.setGzipEncodingEnabled(true);
	}

	public static HttpLoader getInstance() {
		if (instance == null) {
			synchronized (HttpLoader.class) {
				if (instance == null) {
					instance = new HttpLoader();
				}
			}
		}
		return instance;
	}

	public IgnitedHttp getIgnitedHttp() {
		return mIgnitedHttp;
	}

	public IgnitedHttp getIgnitedHttpPost() {
		return mIgnitedHttpPost;
	}

	public void submit(final Runnable task) {
		initExecutorsIfNeed();
		taskExecutor.execute(task);
	}

	private void initExecutorsIfNeed() {
		if (taskExecutor == null) {
			taskExecutor = createTaskExecutor();
		}
	}

	private Executor createTaskExecutor() {
		// Three threads, and LIFO order, so the newest queued task runs first.
		return DefaultConfigurationFactory.createExecutor(3, 5, QueueProcessingType.LIFO);
	}

	public void pause() {
		paused.set(true);
	}

	public void resume() {
		synchronized (paused) {
			paused.set(false);
			// Clearing the flag inside the same lock means a waiter that rechecks it after waking
			// sees false.
			paused.notifyAll();
		}
	}

	public void stop() {
		if (taskExecutor instanceof ExecutorService) {
			((ExecutorService) taskExecutor).shutdown(); // 旧线程池的线程随之结束
		}
		taskExecutor = null;
	}

	AtomicBoolean getPause() {
		return paused;
	}
}
