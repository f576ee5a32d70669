/*
 * Turns received socket bytes into objects: heartbeat heads become HeartBeatBean, 100-byte message
 * heads become HeadBean, and payload bytes become a DefaultMessageBean paired with a head parsed
 * earlier. The head has to be parsed first, because the payload methods take its HeadBean and, for
 * media, branch on its data type.
 */
package com.torvano.im.socket;

import com.torvano.im.http.bean.DefaultMessageBean;
import com.torvano.im.profile.SocketProfile;
import com.torvano.im.utils.Utils;

/**
 * Description：消息解析类
 *
 */
public class AnalysisTool 
{
	//解析心跳的头部为对象
	public static HeartBeatBean analysisHeartBeatHead(byte[] headArray)
	{
		// Each parse also stores the current millisecond time in SocketProfile as the last
		// heartbeat time, whatever the bytes contain.
		HeartBeatBean hb = HeartBeatBean.getHeartBeatBeanByBytes(headArray);
		SocketProfile.getInstance().setLastHeardBeatTime("" + System.currentTimeMillis());
		return hb;
	}
	
	//解析普通message信息的头部为对象
	public static HeadBean analysisMessageHead(byte[] headAndMessage)
	{
		HeadBean hb = null;
		// Only the first LENGTH_NORMAL (100) bytes form the head, and the input must be at least
		// that long or arraycopy throws.
		byte[] head = new byte[HeadString.LENGTH_NORMAL];
		System.arraycopy(headAndMessage, 0, head, 0, head.length);
		
		if(head != null && head.length > 0)
		{
			String headStr = new String(head);
			hb = new HeadBean();
			// The pieces follow HeadBean.toString order. Fewer than seven pieces throws
			// ArrayIndexOutOfBoundsException, and a non-numeric third piece makes parseInt throw
			// NumberFormatException.
			String[] headStrList = headStr.split("\\|");
			hb.setmMessageType(headStrList[0]);
			hb.setmMethod(headStrList[1]);
			hb.setmDataType(Integer.parseInt(headStrList[2]));
			hb.setmFromUserId(headStrList[3]);
			hb.setmSendToUserId(headStrList[4]);
			hb.setmMessageTime(headStrList[5]);
			hb.setmUuid(headStrList[6]);
		}
		
		return hb;
	}
	
	
	
	public static DefaultMessageBean analysisTextMessageByteArrayList(HeadBean hb, byte[] messageArray)
	{
		// The text is decoded with the platform default charset.
		String messageStr = new String(messageArray);
		DefaultMessageBean rsm = new DefaultMessageBean();
		rsm.setmSendMessage(messageStr);
		rsm.setmHeadBean(hb);
		return rsm;
	}
	
	public static DefaultMessageBean analysisImageMessageByteArrayList(HeadBean hb, byte[] messageArray)
	{
		DefaultMessageBean rsm = new DefaultMessageBean();
		rsm.setmHeadBean(hb);
		rsm.setmIsPlayed(HeadString.DEFAULT_MESSAGE_STATE_NO_PLAY);
		rsm.setmSendMessage("");

		// Record payloads (data type 3) are saved as a recording file, and every other data type,
		// text included, goes to the image saver.
		if(hb.getmDataType() == HeadString.HeadMessageType.TYPE_MESSAGE_RECORD)
		{
			rsm.setmImagePath(Utils.saveRecodeBytesToFile(messageArray));
		}
		else
		{
			rsm.setmImagePath(Utils.saveImageBytesToFile(messageArray));
		}
		
		return rsm;
	}
}
