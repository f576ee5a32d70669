/*
 * Represents a heartbeat as three '|'-separated fields: message type heart, method msg and the
 * sender UID. getBytes frames it as a 4-byte length plus a 21-byte zero-padded body, and
 * getHeartBeatBeanByBytes splits received bytes back into a bean. Parcelable support lets it cross
 * Android components.
 */
package com.torvano.im.socket;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvano.im.profile.Profile;
import com.torvano.im.utils.Utils;

/**
 * Description：心跳的封装类
 *
 */
public class HeartBeatBean implements Parcelable
{

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the reads in the Parcel constructor.
		dest.writeString(mMessageType);
		dest.writeString(mMethod);
		dest.writeString(mFromMessage);
	}

	public HeartBeatBean() 
	{
		// Each new bean starts as heart/msg from the local UID, so parsing and copying only
		// replace these defaults.
		this.mMessageType = HeadString.MessageType.MESSAGE_TYPE_HEART;
		this.mMethod = HeadString.HeadMethod.METHOD_HEART;
		this.mFromMessage = Profile.getUID();
	}
	
	public HeartBeatBean(Parcel in)
	{
		this.mMessageType = in.readString();
		this.mMethod = in.readString();
		this.mFromMessage = in.readString();
	}
	
	//=================================
	private String mMessageType;
	private String mMethod;
	private String mFromMessage;

	public String getmMessageType() {
		return mMessageType;
	}

	public void setmMessageType(String mMessageType) {
		this.mMessageType = mMessageType;
	}

	public String getmMethod() {
		return mMethod;
	}

	public void setmMethod(String mMethod) {
		this.mMethod = mMethod;
	}

	public String getmFromMessage() {
		return mFromMessage;
	}

	public void setmFromMessage(String mFromMessage) {
		this.mFromMessage = mFromMessage;
	}

	public static HeartBeatBean copyFromHeartBeatBean(HeartBeatBean hbb)
	{
		// The new bean takes message type heart from the constructor, and the constructor's UID is
		// then replaced by the source's sender value.
		HeartBeatBean hbbNew = new HeartBeatBean();
		hbbNew.setmMethod(hbb.getmMethod());
		hbbNew.setmFromMessage(hbb.getmFromMessage());
		return hbbNew;
	}
	
	@Override
	public String toString()
	{
		String stringHead = "";
		stringHead += (mMessageType + "|");
		stringHead += (mMethod + "|");
		stringHead += (mFromMessage);
		return stringHead;
	}
	
	public byte[] getBytes()
	{
		byte[] heartBeatByte = new byte[HeadString.LENGTH_HEART];
		byte[] heartBeatSendOut = new byte[HeadString.LENGTH_LENGTH_BUFFER + HeadString.LENGTH_HEART];
		// Builds from a fresh default bean, so the frame carries the current UID rather than this
		// instance's fields. "heart|msg|" is 10 bytes, which leaves 11 bytes for the UID within
		// LENGTH_HEART before arraycopy throws.
		HeartBeatBean hbb = new HeartBeatBean();
		byte[] hbbBytes = hbb.toString().getBytes();
		System.arraycopy(hbbBytes, 0, heartBeatByte, 0, hbbBytes.length);
		
		// The prefix counts only the 21-byte body, so the frame is 25 bytes.
		byte[] lengthByte = Utils.int2byte(heartBeatByte.length);
		
		System.arraycopy(lengthByte, 0, heartBeatSendOut, 0, lengthByte.length);
		System.arraycopy(heartBeatByte, 0, heartBeatSendOut, HeadString.LENGTH_LENGTH_BUFFER, heartBeatByte.length);
		
		return heartBeatSendOut;
	}
	
	public static HeartBeatBean getHeartBeatBeanByBytes(byte[] headBytes)
	{
		String headStr = new String(headBytes);
		// Needs at least three pieces or the indexing throws, and all three pieces replace the
		// constructor defaults.
		String[] headStrList = headStr.split("\\|");
		HeartBeatBean hbb = new HeartBeatBean();
		hbb.setmMessageType(headStrList[0]);
		hbb.setmMethod(headStrList[1]);
		hbb.setmFromMessage(headStrList[2]);
		return hbb;
	}
	
	public static final Parcelable.Creator<HeartBeatBean> CREATOR = new Creator<HeartBeatBean>() {
		
		@Override
		public HeartBeatBean[] newArray(int size) {
			return new HeartBeatBean[size];
		}
		
		@Override
		public HeartBeatBean createFromParcel(Parcel in) {
			return new HeartBeatBean(in);
		}
	};
}
