/*
 * Holds the wire constants for socket framing, head types, methods, status codes and timings, and
 * assembles outgoing frames. A message frame is a 4-byte length followed by a fixed 100-byte head
 * block, and the body is sent separately but counted in that length. A heartbeat frame is the same
 * prefix followed by a 21-byte body. getCurrentTime supplies the timestamp that the HeadBean
 * constructor stores.
 */
package com.torvano.im.socket;

import com.torvano.im.profile.Profile;
import com.torvano.im.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HeadString 
{
	/**
	 * Frame sizes in bytes: 4 for the length prefix, 21 for a heartbeat body and 100 for a message
	 * head. Shorter content is padded with zero bytes.
	 */
	public static final int LENGTH_LENGTH_BUFFER 								= 4;
	public static final int LENGTH_HEART										= 21;
	public static final int LENGTH_NORMAL 										= 100;
	
	/**
	 * Timings in milliseconds: 10 000 for the heartbeat, 10 000 for a send failure, and 20 000,
	 * twice that, for the failure check.
	 */
	public static final int TIME_HEART			 								= 10 * 1000;
	public static final long TIME_SEND_FAILED_LONG 								= 10 * 1000;
	public static final long TIME_CHECK_SEND_FAILED_LONG 						= 2 * TIME_SEND_FAILED_LONG;
	
	//发送时候的默认消息编号
	public static final int CODE_SEND_SUCCESS 									= 0;
	public static final int CODE_RECEIVE_SUCCESS 								= 1;
	public static final int CODE_SEND_FAILED 									= 10;
	public static final int CODE_RECEIVE_FAILED 								= 11;
	public static final int CODE_ADD_FRIEND 									= 200;
	public static final int CODE_RECEIVE_HEARTBEAT_SUCCESS				 		= 80;
	
	public class HeadMessageType
	{
		/**
		 * Numeric data types carried in the third head field and read back with Integer.parseInt.
		 */
		public static final int TYPE_MESSAGE_TEXT 								= 1;
		public static final int TYPE_MESSAGE_IMAGE 								= 2;
		public static final int TYPE_MESSAGE_RECORD 							= 3;
	}
	
	public class MessageType
	{
		//普通消息
		public static final String MESSAGE_TYPE_NORMAL 							= "normal";
		//心跳
		public static final String MESSAGE_TYPE_HEART 							= "heart";
		//系统
		public static final String MESSAGE_TYPE_SYSTEM							= "sys";
		//好友
		public static final String MESSAGE_TYPE_FRIEND							= "friend";
		//联系人
		public static final String MESSAGE_TYPE_CONTACT 						= "contact";
		//群组管理
		public static final String MESSAGE_TYPE_GROUP							= "group";
		
	}
	
	/**
	 * These method strings fill the second head field. Heartbeats use "msg", placed in their own
	 * shorter format.
	 */
	public class HeadMethod
	{
		//login方法
		public static final String METHOD_LOGIN 								= "login";
		//发送消息
		public static final String METHOD_SEND_MESSAGE 							= "sendMsg";
		//接收消息
		public static final String METHOD_RECE_MESSAGE							= "receMsg";
		//发送后的回执
		public static final String METHOD_SEND_BACK								= "sendBack";
		//接收到的回执
		public static final String METHOD_RECE_BACK 							= "receBack";
		//已经处理掉的操作回执
		public static final String METHOD_OPERATE_BACK 							= "oprBack";
		//心跳方法
		public static final String METHOD_HEART 								= "msg";
		//离线消息
		public static final String METHOD_OFFLINE_MESSAGE 						= "offlineMsg";
		//添加好友
		public static final String METHOD_ADD_FRIEND 							= "addFriend";
		//添加好友结果
		public static final String METHOD_ADD_SURE 								= "addSure";
		//添加好友取消
		public static final String METHOD_ADD_CANCEL							= "addCancel";
		//添加好友的失败
		public static final String METHOD_ADD_ERROR								= "addError";
		//已经添加过此好友
		public static final String METHOD_ADD_EXIST 							= "exist";
		//添加好友成功
		public static final String METHOD_ADD_SUCCESS 							= "addSuccess";
		//push方法
		public static final String METHOD_SYSTEM_PUSH 							= "push";
		//被强制离线
		public static final String METHOD_SYSTEM_OFFLINE_USER 					= "offlineUser";
		//上传通讯录
		public static final String METHOD_ADD_PHONE							    = "addPhone";
		//匹配通讯录
		public static final String METHOD_MATCH_PHONE							= "matchPhone";
		//匹配回执
		public static final String METHOD_MATCH_BACK							= "matchSure";
		//添加好友方法有问题，用户不存在
		public static final String METHOD_ADD_BACK								= "addBack";
		/**
		 * 群组相关
		 */
		//添加群组
		public static final String METHOD_ADD_GROUP							    = "addGroup";
		//群组加成员
		public static final String METHOD_ADD_MEMBER							= "addMember";
		//群组踢出
		public static final String METHOD_REMOVE_GROUP 							= "removeGroup";
		//群组退出
		public static final String METHOD_EXIT_GROUP							= "exitGroup";
		//群组修改名称
		public static final String METHOD_MODIFY_GROUP_NAME						= "modGroupName";
	}
	
	class HeadType
	{
		//login或者逻辑消息
		public static final int TYPE_LOGIN                                      = 1;
		//消息转发
		public static final int TYPE_SEND                                       = 2;
	}
	
	public class MessageSendState
	{
		public static final int MESSAGE_SEND_STATE_SUCCESS 						= 1;
		public static final int MESSAGE_SEND_STATE_ING 							= 0;
		public static final int MESSAGE_SEND_STATE_FAILED 						= -1;
	}
	
	//默认消息的播放
	public static final int DEFAULT_MESSAGE_STATE_NO_PLAY 						= 0;
	public static final int DEFAULT_MESSAGE_STATE_PLAYED 						= 1;
	
	public static final String DEFAULT_MSG_SEND_TIME 							= "-1";
	
	/**
	 * Uses the same UID-plus-milliseconds form as the HeadBean constructor's uuid, so two calls in
	 * the same millisecond return the same value.
	 */
	public static String getMessageUUID() {
		return "" + Profile.getUID() + System.currentTimeMillis();
	}
	
	public static String getCurrentTime()
	{
		// Creates a new SimpleDateFormat on each call with the default time zone and locale. The
		// output contains no '|', so it never splits a head.
		String dateFormat = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		return sdf.format(new Date());
	}
	
	public static String getHeartBeatString()
	{
		// The heartbeat text is "msg|" plus the UID, so the UID may take at most 17 bytes to fit
		// LENGTH_HEART. HeartBeatBean.toString adds a leading type field that this form lacks.
		return HeadString.HeadMethod.METHOD_HEART + "|" + Profile.getUID();
	}
	
	/**
	 * 只生成长度和头部的字节，包体另行发送
	 * @param hb 消息的head
	 * @param messageLength 包体长度
	 * @return 长度加头部的字节
	 */
	public static byte[] getOnlyHeadBytes(HeadBean hb, int messageLength)
	{
		String head = hb.toString();
		
		byte[] bufferHeadBody = head.getBytes();
		byte[] bufferHead = new byte[HeadString.LENGTH_NORMAL];
		
		// The head text must encode to at most 100 bytes or arraycopy throws, and shorter text
		// keeps zero padding.
		System.arraycopy(bufferHeadBody, 0, bufferHead, 0, bufferHeadBody.length);
		
		// The length covers the head block plus the body but not the prefix itself. A 50-byte body
		// gives 150, while the returned array is 104 bytes.
		byte[] bufferLength = Utils.int2byte(HeadString.LENGTH_NORMAL + messageLength);
		byte[] headBytes = new byte[HeadString.LENGTH_NORMAL + HeadString.LENGTH_LENGTH_BUFFER];
		
		System.arraycopy(bufferLength, 0, headBytes, 0, bufferLength.length);
		System.arraycopy(bufferHead, 0, headBytes, HeadString.LENGTH_LENGTH_BUFFER, bufferHead.length);
		
		return headBytes;
	}
	
	/**
	 * 只生成长度和头部的字节，包体另行发送
	 * @param head 消息的head
	 * @param messageLength 包体长度
	 * @return 长度加头部的字节
	 */
	public static byte[] getOnlyHeadBytes(String head, int messageLength)
	{
		// Uses the same framing as the HeadBean overload, for head text the caller has already
		// built.
		byte[] bufferHeadBody = head.getBytes();
		byte[] bufferHead = new byte[HeadString.LENGTH_NORMAL];
		
		System.arraycopy(bufferHeadBody, 0, bufferHead, 0, bufferHeadBody.length);
		
		byte[] bufferLength = Utils.int2byte(HeadString.LENGTH_NORMAL + messageLength);
		byte[] headBytes = new byte[HeadString.LENGTH_NORMAL + HeadString.LENGTH_LENGTH_BUFFER];
		
		System.arraycopy(bufferLength, 0, headBytes, 0, bufferLength.length);
		System.arraycopy(bufferHead, 0, headBytes, HeadString.LENGTH_LENGTH_BUFFER, bufferHead.length);
		
		return headBytes;
	}
	
	public static byte[] getHeartBeatToBytes()
	{
		String head = getHeartBeatString();
		
		byte[] bufferHead = new byte[HeadString.LENGTH_HEART];
		byte[] bufferLength = new byte[HeadString.LENGTH_LENGTH_BUFFER];
		
		// Here the prefix counts only the 21-byte body, and the result is 25 bytes.
		int totalSize =  bufferHead.length;
		byte[] bufferTotalSize = Utils.int2byte(totalSize);
		byte[] sendBytes = new byte[bufferLength.length + totalSize];
		
		byte[] headBuffer = head.getBytes();
		System.arraycopy(headBuffer, 0, bufferHead, 0, head.getBytes().length);
		
		System.arraycopy(bufferTotalSize, 0, sendBytes, 0, bufferTotalSize.length);
		System.arraycopy(bufferHead, 0, sendBytes, HeadString.LENGTH_LENGTH_BUFFER, bufferHead.length);
		
		return sendBytes;
	}
}
