/*
 * Holds the shared settings of the HTTP layer: the server address, the method names sent under
 * KEY_METHOD, and the paging defaults that request classes read. HOST and USERPWD are each
 * computed once from DEBUG, when their field is initialized. HOST can instead come from the
 * im.host system property, which wins over both built-in addresses.
 */
package com.torvano.im.http;

public class HttpConst {
	public static final String HOST_TEST = "http://192.168.1.100:100/do.aspx";// 测试服务器
	public static final String HOST_ON_LINE = "http://im.example/do.aspx";// 正式服务器

	/**
	 * Not final, but assigning it later changes neither HOST nor USERPWD, because both were
	 * already computed from it.
	 */
	public static boolean DEBUG = false;

	/**
	 * With the property unset and DEBUG false, HOST is HOST_ON_LINE.
	 */
	public static final String HOST = System.getProperty("im.host", DEBUG ? HOST_TEST : HOST_ON_LINE);
	public static final int VALUE_ANDROID = 1;// 标记安卓手机

	public static int FORMAT_XML_INT = 1;
	public static int FORMAT_JSON_INT = 2;

	public static String USERPWD_DEBUG = "DEBUG_PASSWORD_PLACEHOLDER";// 测试服务器密码
	public static String USERPWD_FORMAL = "FORMAL_PASSWORD_PLACEHOLDER";// 正式服务器密码
	public static String USERPWD = DEBUG ? USERPWD_DEBUG : USERPWD_FORMAL;
	public static String FORMAT_XML = ".xml";
	public static String FORMAT_JSON = ".json";

	public static String KEY_METHOD = "method";
	public static String KEY_PHONE_TYPE = "phoneType";

	/**
	 * Used by request classes built without an explicit page size, such as the one-argument
	 * GetNormalFriendListInfo constructor.
	 */
	public static int PAGE_SIZE_NORMAL = 20;// 默认的 page size
	public static int PAGE_START_PAGE = 1;// 默认的起始页

	public static int HTTP_RESPONSE_STATE_SUCCESS = 0;// 返回状态为0
	public static String TAB_STRING = "$r$n";// MSG处理方式为会话中添加

	public static String TAB_LOCATION_STRING = "\n";// MSG处理方式为会话中添加

	/** API 方法名 */
	public class Method {
		public static final String METHOD_CHECK_VERSION = "getVersionInfo";

		public static final String METHOD_LOGIN = "userLogin";// 登录
		public static final String METHOD_UPDATE_USER_INFO = "updateUser";// 更新个人资料
		public static final String METHOD_GET_USER_INFO = "getUserInfo";// 获取个人信息
		public static final String METHOD_ADDUSER = "addUser";// 注册

		public static final String METHOD_SEARCH = "searchUser";// 搜索页面查询好友条件
		/**
		 * GetNormalFriendListInfo sends this value under KEY_METHOD. Every name in Method is read
		 * as HttpConst.Method.X without needing an instance.
		 */
		public static final String METHOD_GET_FRIEND_LIST_NORMAL = "friendListNormal";// 好友列表
		public static final String METHOD_DELETE_FRIEND = "delFriend";// 删除好友
		public static final String METHOD_UPDATE_FRIEND = "updateFriend";// 更新好友资料
		public static final String METHOD_ADD_FRIEND = "addFriend";// 添加好友

		public static final String METHOD_ADD_GROUP = "addGroup";// 创建群组
		public static final String METHOD_FRIENDLISTNINE = "friendListNine";
		public static final String METHOD_UPDATE_CONTACT = "uploadContact";// 上传联系人
		public static final String METHOD_GET_GROUP_LIST = "getGroupList";// 得到群列表
		public static final String METHOD_GET_GROUP_INFO = "getGroupInfo";// 获取群聊信息

	}
}
