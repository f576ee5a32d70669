/*
 * Models the seven-field message head sent over the socket and builds a preset head for each kind
 * of request. Every instance starts from the default constructor, which fills sender, time and
 * uuid. The static factories then set message type, method, data type and recipient. toString
 * joins the fields with '|' for sending, HeadString.getOnlyHeadBytes pads that text into a
 * 100-byte block, and AnalysisTool.analysisMessageHead splits it back by position. Parcelable
 * support passes the same seven fields, in the same order, between Android components.
 */
package com.torvano.im.socket;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvano.im.profile.Profile;
import com.torvano.im.utils.Utils;

public class HeadBean implements Parcelable
{
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in HeadBean(Parcel) field for field, or
		// two values of the same kind would silently swap.
		dest.writeString(mMessageType);
		dest.writeString(mMethod);
		dest.writeInt(mDataType);
		dest.writeString(mFromUserId);
		dest.writeString(mSendToUserId);
		dest.writeString(mMessageTime);
		dest.writeString(mUuid);
	}

	/**
	 * Message type, method and recipient stay null and data type stays 0 until a factory or caller
	 * sets them. The uuid is the local UID followed by the millisecond clock, so UID 42 at clock
	 * 123456 gives 42123456.
	 */
	public HeadBean() 
	{
		//构造方法中初始化默认的消息发送者以及时间
		long thisTime = System.currentTimeMillis();
		this.setmMessageTime(HeadString.getCurrentTime());
		this.setmFromUserId(Profile.getUID());
		this.setmUuid("" + Profile.getUID() + thisTime);
	}
	
	/**
	 * Reads all seven fields straight from the parcel and skips the default constructor, so no
	 * fresh time or uuid is generated.
	 */
	public HeadBean(Parcel in)
	{
		this.mMessageType = in.readString();
		this.mMethod = in.readString();
		this.mDataType = in.readInt();
		this.mFromUserId = in.readString();
		this.mSendToUserId = in.readString();
		this.mMessageTime = in.readString();
		this.mUuid = in.readString();
	}
	
	//登录socket的时候发送的头部
	public static HeadBean getLoginHeadBean(String userName)
	{
		HeadBean hb = new HeadBean();
		// The sender is replaced by userName after construction, but the uuid still begins with
		// Profile.getUID().
		hb.setmFromUserId(userName);
		hb.setmMessageType(HeadString.MessageType.MESSAGE_TYPE_NORMAL);
		hb.setmMethod(HeadString.HeadMethod.METHOD_LOGIN);
		hb.setmDataType(HeadString.HeadMessageType.TYPE_MESSAGE_TEXT);
		// Setting the empty string instead of leaving null makes toString write two adjacent
		// separators rather than the text null.
		hb.setmSendToUserId("");
		return hb;
	}
	
	//发送文本的head
	public static HeadBean getTextHeadBean(String toUserId)
	{
		HeadBean hb = new HeadBean();
		hb.setmMessageType(HeadString.MessageType.MESSAGE_TYPE_NORMAL);
		hb.setmMethod(HeadString.HeadMethod.METHOD_SEND_MESSAGE);
		hb.setmDataType(HeadString.HeadMessageType.TYPE_MESSAGE_TEXT);
		hb.setmSendToUserId(toUserId);
		return hb;
	}
	
	//发送图片的head
	public static HeadBean getImageHeadBean(String toUserId)
	{
		HeadBean hb = new HeadBean();
		hb.setmMessageType(HeadString.MessageType.MESSAGE_TYPE_NORMAL);
		hb.setmMethod(HeadString.HeadMethod.METHOD_SEND_MESSAGE);
		hb.setmDataType(HeadString.HeadMessageType.TYPE_MESSAGE_IMAGE);
		hb.setmSendToUserId(toUserId);
		return hb;
	}
	
	//发送语音的head
	public static HeadBean getRecordHeadBean(String toUserId)
	{
		// The text, image and record heads differ only in data type (1, 2, 3), and AnalysisTool
		// uses that value to choose how a payload is saved.
		HeadBean hb = new HeadBean();
		hb.setmMessageType(HeadString.MessageType.MESSAGE_TYPE_NORMAL);
		hb.setmMethod(HeadString.HeadMethod.METHOD_SEND_MESSAGE);
		hb.setmDataType(HeadString.HeadMessageType.TYPE_MESSAGE_RECORD);
		hb.setmSendToUserId(toUserId);
		return hb;
	}
	
	//获取离线消息的head
	public static HeadBean getTakeOfflineMessageHeadBean()
	{
		HeadBean hb = new HeadBean();
		hb.setmMessageType(HeadString.MessageType.MESSAGE_TYPE_NORMAL);
		hb.setmMethod(HeadString.HeadMethod.METHOD_OFFLINE_MESSAGE);
		hb.setmDataType(HeadString.HeadMessageType.TYPE_MESSAGE_TEXT);
		hb.setmSendToUserId("");
		return hb;
	}
	
	
	//添加好友的请求
	public static HeadBean getAddFriendHeadBean(String friendId)
	{
		HeadBean hb = new HeadBean();
		// Friend request, acceptance and refusal heads share message type friend and text data, so
		// only the method tells them apart, and the recipient is the friend id.
		hb.setmMessageType(HeadString.MessageType.MESSAGE_TYPE_FRIEND);
		hb.setmMethod(HeadString.HeadMethod.METHOD_ADD_FRIEND);
		hb.setmDataType(HeadString.HeadMessageType.TYPE_MESSAGE_TEXT);
		hb.setmSendToUserId(friendId);
		return hb;
	}
	
	//添加好友同意
	public static HeadBean getAddFriendSureHeadBean(String friendId)
	{
		HeadBean hb = new HeadBean();
		hb.setmMessageType(HeadString.MessageType.MESSAGE_TYPE_FRIEND);
		hb.setmMethod(HeadString.HeadMethod.METHOD_ADD_SURE);
		hb.setmDataType(HeadString.HeadMessageType.TYPE_MESSAGE_TEXT);
		hb.setmSendToUserId(friendId);
		return hb;
	}
	
	//添加好友拒绝
	public static HeadBean getAddFriendCancelHeadBean(String friendId)
	{
		HeadBean hb = new HeadBean();
		hb.setmMessageType(HeadString.MessageType.MESSAGE_TYPE_FRIEND);
		hb.setmMethod(HeadString.HeadMethod.METHOD_ADD_CANCEL);
		hb.setmDataType(HeadString.HeadMessageType.TYPE_MESSAGE_TEXT);
		hb.setmSendToUserId(friendId);
		return hb;
	}
	
	
	public static HeadBean getAddPhoneHeadBean()
	{
		// The recipient is never set here, so it stays null and toString writes the text null in
		// that slot.
		HeadBean hb = getContactHeadBean();
		hb.setmMethod(HeadString.HeadMethod.METHOD_ADD_PHONE);
		return hb;
	}
	
	public static HeadBean getMatchBackHeadBean(HeadBean matchPhoneHeadBean)
	{
		HeadBean hb = getContactHeadBean();
		// The reply goes back to the sender of the matchPhone head and reuses its uuid, so the
		// answer carries the same id as the request.
		hb.setmSendToUserId(matchPhoneHeadBean.getmFromUserId());
		hb.setmUuid(matchPhoneHeadBean.getmUuid());
		hb.setmMethod(HeadString.HeadMethod.METHOD_MATCH_BACK);
		return hb;
	}
	
	/**
	 * Shared base for contact heads that sets type contact and text data but leaves the method for
	 * the caller to set.
	 */
	private static HeadBean getContactHeadBean()
	{
		HeadBean hb = new HeadBean();
		hb.setmMessageType(HeadString.MessageType.MESSAGE_TYPE_CONTACT);
		hb.setmDataType(HeadString.HeadMessageType.TYPE_MESSAGE_TEXT);
		return hb;
	}
	
	//群组相关=======================================================================================
	public static final String LOCAL_GROUP_ID_BASE = "group";
	
	//添加群组的头
	public static HeadBean getAddGroupHeadBean(String groupId)
	{
		HeadBean hb = new HeadBean();
		// In group heads the recipient slot carries the group id rather than a user id.
		hb.setmSendToUserId(groupId);
		hb.setmMessageType(HeadString.MessageType.MESSAGE_TYPE_GROUP);
		hb.setmMethod(HeadString.HeadMethod.METHOD_ADD_GROUP);
		hb.setmDataType(HeadString.HeadMessageType.TYPE_MESSAGE_TEXT);
		return hb;
	}
	
	//群组加成员
	public static HeadBean getAddGroupMemberHeadBean(String groupId)
	{
		HeadBean hb = new HeadBean();
		hb.setmSendToUserId(groupId);
		hb.setmMessageType(HeadString.MessageType.MESSAGE_TYPE_GROUP);
		hb.setmMethod(HeadString.HeadMethod.METHOD_ADD_MEMBER);
		hb.setmDataType(HeadString.HeadMessageType.TYPE_MESSAGE_TEXT);
		return hb;
	}
	
	//群组移除成员
	public static HeadBean getRemoveGroupMemberHeadBean(String groupId)
	{
		HeadBean hb = new HeadBean();
		hb.setmSendToUserId(groupId);
		hb.setmMessageType(HeadString.MessageType.MESSAGE_TYPE_GROUP);
		hb.setmMethod(HeadString.HeadMethod.METHOD_REMOVE_GROUP);
		hb.setmDataType(HeadString.HeadMessageType.TYPE_MESSAGE_TEXT);
		return hb;
	}
	
	//群组退组
	public static HeadBean getExitGroupHeadBean(String groupId)
	{
		HeadBean hb = new HeadBean();
		hb.setmSendToUserId(groupId);
		hb.setmMessageType(HeadString.MessageType.MESSAGE_TYPE_GROUP);
		hb.setmMethod(HeadString.HeadMethod.METHOD_EXIT_GROUP);
		hb.setmDataType(HeadString.HeadMessageType.TYPE_MESSAGE_TEXT);
		return hb;
	}
	
	//群组修改群组名称
	public static HeadBean getModifyGroupNameHeadBean(String groupId)
	{
		HeadBean hb = new HeadBean();
		hb.setmSendToUserId(groupId);
		hb.setmMessageType(HeadString.MessageType.MESSAGE_TYPE_GROUP);
		hb.setmMethod(HeadString.HeadMethod.METHOD_MODIFY_GROUP_NAME);
		hb.setmDataType(HeadString.HeadMessageType.TYPE_MESSAGE_TEXT);
		return hb;
	}
	//群消息相关=====================================================================================
	//发送文本的head
		public static HeadBean getGroupTextHeadBean(String toUserId)
		{
			HeadBean hb = new HeadBean();
			// Identical to the one-to-one send heads except for message type group, with the group
			// id passed as the recipient.
			hb.setmMessageType(HeadString.MessageType.MESSAGE_TYPE_GROUP);
			hb.setmMethod(HeadString.HeadMethod.METHOD_SEND_MESSAGE);
			hb.setmDataType(HeadString.HeadMessageType.TYPE_MESSAGE_TEXT);
			hb.setmSendToUserId(toUserId);
			return hb;
		}
		
		//发送图片的head
		public static HeadBean getGroupImageHeadBean(String toUserId)
		{
			HeadBean hb = new HeadBean();
			hb.setmMessageType(HeadString.MessageType.MESSAGE_TYPE_GROUP);
			hb.setmMethod(HeadString.HeadMethod.METHOD_SEND_MESSAGE);
			hb.setmDataType(HeadString.HeadMessageType.TYPE_MESSAGE_IMAGE);
			hb.setmSendToUserId(toUserId);
			return hb;
		}
		
		//发送语音的head
		public static HeadBean getGroupRecordHeadBean(String toUserId)
		{
			HeadBean hb = new HeadBean();
			hb.setmMessageType(HeadString.MessageType.MESSAGE_TYPE_GROUP);
			hb.setmMethod(HeadString.HeadMethod.METHOD_SEND_MESSAGE);
			hb.setmDataType(HeadString.HeadMessageType.TYPE_MESSAGE_RECORD);
			hb.setmSendToUserId(toUserId);
			return hb;
		}
		
	//===========================static前缀结束=============================================
	public static HeadBean copyFrom(HeadBean hb)
	{
		// The default constructor first makes a new time and uuid, but all seven fields are then
		// overwritten, so the copy keeps the source's uuid and time. The fields are immutable
		// strings and an int, so sharing them is enough.
		HeadBean copyHb = new HeadBean();
		copyHb.setmMessageType(hb.getmMessageType());
		copyHb.setmMethod(hb.getmMethod());
		copyHb.setmDataType(hb.getmDataType());
		copyHb.setmFromUserId(hb.getmFromUserId());
		copyHb.setmSendToUserId(hb.getmSendToUserId());
		copyHb.setmMessageTime(hb.getmMessageTime());
		copyHb.setmUuid(hb.getmUuid());
		return copyHb;
	}
	
	/**
	 * The field order below matches the order toString joins and AnalysisTool splits.
	 */
	private String mMessageType;
	private String mMethod;
	private int mDataType;
	private String mFromUserId;
	private String mSendToUserId;
	private String mMessageTime;
	private String mUuid;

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

	public int getmDataType() {
		return mDataType;
	}

	public void setmDataType(int mDataType) {
		this.mDataType = mDataType;
	}

	public String getmFromUserId() {
		return mFromUserId;
	}

	public void setmFromUserId(String mFromUserId) {
		this.mFromUserId = mFromUserId;
	}

	public String getmSendToUserId() {
		return mSendToUserId;
	}

	public void setmSendToUserId(String mSendToUserId) {
		this.mSendToUserId = mSendToUserId;
	}

	public String getmMessageTime() {
		return mMessageTime;
	}

	public void setmMessageTime(String mMessageTime) {
		this.mMessageTime = mMessageTime;
	}

	public String getmUuid() {
		return mUuid;
	}

	public void setmUuid(String mUuid) {
		this.mUuid = mUuid;
	}

	/**
	 * 如果新增头文件字段，必须要同时修改头文件的解析
	 */
	@Override
	public String toString()
	{
		// Builds type|method|dataType|from|to|time|uuid, for example
		// normal|sendMsg|1|7|9|<time>|<uuid>. The time format contains no '|', so it adds no extra
		// piece, and a null field appears as the text null.
		String stringHead = "";
		stringHead += (mMessageType + "|");
		stringHead += (mMethod + "|");
		stringHead += (mDataType + "|");
		stringHead += (mFromUserId + "|");
		stringHead += (mSendToUserId + "|");
		stringHead += (mMessageTime + "|");
		stringHead += (mUuid);
		// trim drops only leading and trailing whitespace. The joined text must still fit in
		// LENGTH_NORMAL (100) bytes, or getOnlyHeadBytes throws.
		stringHead = stringHead.trim();
		return stringHead;
	}
	
	
	/**
	 * createFromParcel defers to the Parcel constructor, so reading stays in step with
	 * writeToParcel.
	 */
	public static final Parcelable.Creator<HeadBean> CREATOR = new Creator<HeadBean>() {
		
		@Override
		public HeadBean[] newArray(int size) {
			return new HeadBean[size];
		}
		
		@Override
		public HeadBean createFromParcel(Parcel in) {
			return new HeadBean(in);
		}
	};
	
	/**
	 * 把服务器的群组id转换为本地库的group开头的id
	 */
	public static String getLocalGroupIdFromGroupId(String groupId)
	{
		String localGroupId;
		// Prefixes 'group' only when Utils.checkIsAddBaseGroup returns false. In that case '15'
		// becomes 'group15', while an id the check accepts is returned unchanged.
		if(!Utils.checkIsAddBaseGroup(groupId))
		{
			localGroupId = LOCAL_GROUP_ID_BASE + groupId;
		}
		else
		{
			localGroupId = groupId;
		}
		return localGroupId;
	}
}
