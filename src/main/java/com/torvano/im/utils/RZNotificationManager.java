/*
 * Posts and cancels status-bar notifications for incoming chat messages through one lazily created
 * instance. getInstance refreshes the shared application Context on each call, and the
 * NotificationManager is fetched when first needed. notifyTo builds the title, the body and the
 * tap target from the message and friend beans, then posts under the sender's numeric user id, so
 * clearNotify(int) with that id removes it; clearNotify() cancels only R.id.notify_message.
 */
package com.torvano.im.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.torvano.im.IMApplication;
import com.torvano.im.R;
import com.torvano.im.activity.ChatActivity;
import com.torvano.im.activity.MainActivity;
import com.torvano.im.database.FriendDatabaseBean;
import com.torvano.im.http.bean.DefaultMessageBean;
import com.torvano.im.socket.HeadString;

/**
 * 处理通知栏信息
 * 
 * 
 * 
 */
public class RZNotificationManager {
    private static RZNotificationManager mRZNotificationManager;
    private static Context mContext;
    private NotificationManager mNotificationManager;

    public static RZNotificationManager getInstance() {
        if (mRZNotificationManager == null) {
            mRZNotificationManager = new RZNotificationManager();
        }
        mContext = IMApplication.getInstance().getApplicationContext();
        return mRZNotificationManager;
    }

    private RZNotificationManager() {
    }

    public void clearNotify() {
        if (mNotificationManager == null) {
            mNotificationManager = (android.app.NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotificationManager.cancel(R.id.notify_message);
    }
    
    public void clearNotify(int notifyId){
    	if (mNotificationManager == null) {
            mNotificationManager = (android.app.NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotificationManager.cancel(notifyId);
    }

	public void notifyTo(DefaultMessageBean dmb,
			FriendDatabaseBean fdb) {
		if (dmb != null) {
			// Title precedence, where later overrides earlier: the default string, then the
			// friend's pet name, then the add-friend text for an "addFriend" method, then the
			// friend-request title when the message type is "friend".
			String tickerText = mContext.getString(R.string.im_notification);
			if (fdb != null)
				tickerText = fdb.getPetName();
			if (TextUtils.equals(dmb.getmHeadBean().getmMethod(), "addFriend"))
				tickerText = mContext.getString(R.string.add_friend_msg);
			if (TextUtils.equals(dmb.getmHeadBean().getmMessageType(), "friend"))
				tickerText = mContext.getResources().getString(
						R.string.add_friend_notify_title_msg);
			mNotificationManager = (android.app.NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// FLAG_AUTO_CANCEL removes the notification when it is tapped, and sound and vibration
			// use the system defaults.
			Notification notification = new Notification(R.drawable.logo,
					tickerText, System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			PendingIntent contentIntent = null;
			// Only a "normal" message from a known friend opens the chat; anything else opens
			// MainActivity with request code 0.
			if (fdb == null
					|| !TextUtils.equals(dmb.getmHeadBean().getmMessageType(),
							"normal")) {
				Intent notificationIntent = new Intent(mContext,
						MainActivity.class);
				contentIntent = PendingIntent.getActivity(mContext, 0,
						notificationIntent, 0);
			} else {
				Intent notificationIntent = new Intent(mContext,
						ChatActivity.class);
				// 设置PendingIntent
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle bundle = new Bundle();
				// ChatActivity receives the friend bean under "friendBean", inside a Bundle stored
				// as the "bundle" extra.
				bundle.putParcelable("friendBean", fdb);
				notificationIntent.putExtra("bundle", bundle);
				// The friend's id, parsed as an int, is the request code, so each friend gets a
				// separate PendingIntent and the extras for different friends do not overwrite
				// each other. A non-numeric id throws NumberFormatException.
				contentIntent = PendingIntent.getActivity(mContext,
						Integer.parseInt(fdb.getId()), notificationIntent,
						Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			// The body stays empty for data types other than text, image or record.
			String notifyMessage = "";
			if (dmb.getmHeadBean().getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_TEXT) {
				notifyMessage = dmb.getmSendMessage();
			} else if (dmb.getmHeadBean().getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_IMAGE) {
				notifyMessage = mContext.getResources().getString(
						R.string.message_photo);
			} else if (dmb.getmHeadBean().getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_RECORD) {
				notifyMessage = mContext.getResources().getString(
						R.string.message_record);
			}
	        notification.setLatestEventInfo(mContext, tickerText, notifyMessage,
					contentIntent);
			// The sender's user id is the notification id, so a newer message from the same sender
			// replaces the earlier one. A non-numeric id throws NumberFormatException.
			int notifyId = Integer.parseInt(dmb.getmHeadBean().getmFromUserId());
			mNotificationManager.notify(notifyId, notification);
		}
	}
}
