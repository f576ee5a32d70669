/*
 * Holds one chat message and its header, and turns it into the byte frame sent on the socket.
 * getBytes chooses the body by the header's data type and puts it after a fixed-size header
 * region. It then prefixes the combined length. The same fields move between Android components
 * through Parcelable, where writeToParcel and the Parcel constructor must keep one field order.
 */
package com.torvano.im.http.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.torvano.im.socket.HeadBean;
import com.torvano.im.socket.HeadString;
import com.torvano.im.utils.Utils;

public class DefaultMessageBean implements Parcelable{

	public static final String MODIFY_GROUP_NAME = "$r$n";
	private int mSendState;
	private HeadBean mHeadBean;
	private String mSendMessage;
	private String mImagePath;
	private String mId;
	
	/*
	 *mIsPlayed语音是否被播放过
	 */
	private int mIsPlayed;
	
	private String mSendTime;
	
	
	

	public int getmSendState() {
		return mSendState;
	}

	public void setmSendState(int mSendState) {
		this.mSendState = mSendState;
	}

	public String getmSendTime() {
		return mSendTime;
	}

	public void setmSendTime(String mSendTime) {
		this.mSendTime = mSendTime;
	}

	public DefaultMessageBean(){
		
	}
	
	/**
	 * Copies every field into a new bean. The HeadBean reference is shared, not cloned, so
	 * changing the header through either copy affects both.
	 */
	public static DefaultMessageBean copyFromDefaultMessageBean(DefaultMessageBean dmb){
		DefaultMessageBean dmbNew = new DefaultMessageBean();
		
		dmbNew.setmId(dmb.getmId());
		dmbNew.setmHeadBean(dmb.getmHeadBean());
		dmbNew.setmImagePath(dmb.getmImagePath());
		dmbNew.setmSendMessage(dmb.getmSendMessage());
		dmbNew.setmIsPlayed(dmb.getmIsPlayed());
		dmbNew.setmSendState(dmb.getmSendState());
		dmbNew.setmSendTime(dmb.getmSendTime());
		
		return dmbNew;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeValue(mHeadBean);
		dest.writeString(mSendMessage);
		dest.writeString(mImagePath);
		dest.writeInt(mIsPlayed);
		dest.writeInt(mSendState);
		dest.writeString(mSendTime);
	}
	
	 public static final Parcelable.Creator<DefaultMessageBean> CREATOR = new Parcelable.Creator<DefaultMessageBean>()
	   {
	    @Override
	    public DefaultMessageBean createFromParcel(Parcel in)
	    {
	     return new DefaultMessageBean(in);
	    }

	    @Override
	    public DefaultMessageBean[] newArray(int size)
	    {
	     return new DefaultMessageBean[size];
	    }
	   };
	//重写一个序列化的构造函数，否则会报错。
	   public DefaultMessageBean(Parcel in)
	   {
		   mId = in.readString();
	       mHeadBean =(HeadBean) in.readValue(HeadBean.class.getClassLoader());
	       mSendMessage = in.readString();
	       mImagePath = in.readString();
	       mIsPlayed = in.readInt();
	       mSendState = in.readInt();
	       mSendTime = in.readString();
	   }
	   
	public String getmId() {
		return mId;
	}

	public void setmId(String mId) {
		this.mId = mId;
	}
	
	public HeadBean getmHeadBean() {
		return mHeadBean;
	}

	public void setmHeadBean(HeadBean mHeadBean) {
		this.mHeadBean = mHeadBean;
	}

	public String getmSendMessage() {
		return mSendMessage;
	}

	public void setmSendMessage(String mSendMessage) {
		this.mSendMessage = mSendMessage;
	}

	public String getmImagePath() {
		return mImagePath;
	}

	public void setmImagePath(String mImagePath) {
		this.mImagePath = mImagePath;
	}

	public int getmIsPlayed() {
		return mIsPlayed;
	}

	public void setmIsPlayed(int mIsPlayed) {
		this.mIsPlayed = mIsPlayed;
	}

	/**
	 * Requires mHeadBean to be set. Image and record types both read their body from the file at
	 * mImagePath, and text uses the default-charset bytes of the message. Any other type, or empty
	 * text, sends only the header.
	 */
	public byte[] getBytes() {
		byte[] messageBodyBytes = new byte[0];
		if (mHeadBean.getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_IMAGE) {
			messageBodyBytes = Utils.getBytesFromFile(mImagePath);
		} else if (mHeadBean.getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_TEXT) {
			if (!TextUtils.isEmpty(mSendMessage))
				messageBodyBytes = mSendMessage.getBytes();
		} else if (mHeadBean.getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_RECORD) {
			messageBodyBytes = Utils.getBytesFromFile(mImagePath);
		}

		// Result layout is length prefix, then a LENGTH_NORMAL-byte header region, then body. For
		// example, a 2-byte text yields LENGTH_LENGTH_BUFFER + LENGTH_NORMAL + 2 bytes.
		byte[] bufferEndMessageBodyBytes = AddHeadBody(mHeadBean,
				messageBodyBytes);
		bufferEndMessageBodyBytes = AddLengthBody(bufferEndMessageBodyBytes);
		return bufferEndMessageBodyBytes;
	}
	private byte[] AddHeadBody(HeadBean headBean, byte[] sendMessageBytes) {
		int messageLength = 0;
		// A null body is treated as empty, so the frame carries only the header.
		if (sendMessageBytes != null)
			messageLength = sendMessageBytes.length;
		// 头部固定占前100个字节，消息内容紧随其后
		int messageBodyLength = HeadString.LENGTH_NORMAL + messageLength;
		byte[] messageBody = new byte[messageBodyLength];
		// The header text must encode to at most LENGTH_NORMAL bytes, since the body is written at
		// that offset. A shorter header leaves zero bytes as padding before the body.
		byte[] headBytes = headBean.toString().getBytes();
		System.arraycopy(headBytes, 0, messageBody, 0, headBytes.length);
		if (sendMessageBytes != null && sendMessageBytes.length >= 0)
			System.arraycopy(sendMessageBytes, 0, messageBody,
					HeadString.LENGTH_NORMAL, sendMessageBytes.length);

		return messageBody;
	}

	private byte[] AddLengthBody(byte[] messageBodyBytes) {
		int allLength = HeadString.LENGTH_LENGTH_BUFFER + messageBodyBytes.length;
		byte[] bufferEndMessageBodyBytes = new byte[allLength];
		// The prefix holds only the header-plus-body length, not its own size. The array is sized
		// with LENGTH_LENGTH_BUFFER while the body is placed after bufferLength.length bytes, so
		// int2byte must return exactly that many bytes.
		byte bufferLength[] = Utils.int2byte(messageBodyBytes.length);
		System.arraycopy(bufferLength, 0, bufferEndMessageBodyBytes, 0,
				bufferLength.length);
		System.arraycopy(messageBodyBytes, 0, bufferEndMessageBodyBytes,
				bufferLength.length, messageBodyBytes.length);

		return bufferEndMessageBodyBytes;
	}
}
