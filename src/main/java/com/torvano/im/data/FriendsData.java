/*
 * Plain public holder for a contact's id, name, avatar URL, display type and position, all
 * unchecked.
 */
package com.torvano.im.data;

public class FriendsData {
	public static final int SHOW_TYPE_COMMON = 0;		// 普通联系人
	public static final int SHOW_TYPE_GRID = 1;			// 宫格
	public static final int SHOW_TYPE_TOP = 2;			// 置顶
	
	public String id;
	
	public String name;
	
	public String headUrl;
	
	public int showType;
	public int showPos;
}
