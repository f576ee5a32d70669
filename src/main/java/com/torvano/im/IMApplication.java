/*
 * Application object created before any screen. onCreate publishes the instance, then creates a
 * main-thread Handler, the Handler the socket receive code posts to, and the image loader's
 * default setup. All getters return null if read before onCreate has run.
 */
package com.torvano.im;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.torvano.im.socket.ReceiveMessageService;

public class IMApplication extends Application {
	private static IMApplication mInstance;

	private Handler mHandler;
	private Handler mReceiveMessageHandler;

	public static IMApplication getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		// set first: Config's static initialiser and the Profile helpers read it
		mInstance = this;
		super.onCreate();
		// Bound to the main looper explicitly, so posting to it works from any thread.
		mHandler = new Handler(Looper.getMainLooper());
		// built here on the main thread, so the socket receive thread posts its results to the UI thread
		mReceiveMessageHandler = new ReceiveMessageService.ReceiveMessageHandler();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/**
	 * 主线程Handler
	 */
	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * 接收socket消息后在主线程处理的Handler
	 */
	public Handler getReceiveMessageHandler() {
		return mReceiveMessageHandler;
	}
}
