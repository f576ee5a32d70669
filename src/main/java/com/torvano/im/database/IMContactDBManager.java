/*
 * Keeps a local record of device phone numbers and their server match status, and decides which
 * numbers to send to the server. The constructor reads device contacts through PhoneNumberManager,
 * stores them via IMContactDB and caches the stored match records. getToCommitHttpContactList
 * builds the upload list from numbers that have no record yet, plus records whose number has left
 * the device. addMatchResultLocalPhoneNumberBeanList writes the server's answers back, prunes
 * records, reloads the cache and notifies the listener.
 */
package com.torvano.im.database;

import android.content.Context;
import android.text.TextUtils;

import com.torvano.im.data.ContactBaseBean;
import com.torvano.im.data.PhoneNumberBean;
import com.torvano.im.http.bean.ContactItemBean;
import com.torvano.im.utils.MyLog;
import com.torvano.im.utils.QEncodeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IMContactDBManager {

	/**
	 * Created once by getInstance, so the Context passed on that first call is the one kept.
	 */
	private static IMContactDBManager instance;

	private Context mContext;
	private OnLocalPhoneNumberMatchResultListener mMatchResultListener;

	private static final int HANDLER_NOTIFY_MATCH_RESULT = 100;
	public static final String HASH_MAP_KEY_STATE = "state";
	public static final String HASH_MAP_KEY_IMID = "imid";

	/**
	 * Current device contacts. After construction it holds the list read back from the base table.
	 * Each refresh replaces it with PhoneNumberManager's shared list.
	 */
	private List<ContactBaseBean> mContactBaseBeanList = new ArrayList<ContactBaseBean>();
	/**
	 * Cached match records, reloaded from IMContactDB after writes so that number comparisons see
	 * what is stored.
	 */
	private List<PhoneNumberBean> mAlreadyMatchInLocalPhoneNumberBeanList = new ArrayList<PhoneNumberBean>();
	/**
	 * Reused across calls: it is cleared at the start of getHaveNoMatchList and returned by
	 * reference, so a list obtained earlier changes on the next call.
	 */
	private List<ContactBaseBean> mHaveNoMatchHttpList = new ArrayList<ContactBaseBean>();

	public IMContactDBManager(Context context) {
		this.mContext = context;
		mContactBaseBeanList = PhoneNumberManager.getInstance().getPhoneNumberList(context);
		// Contacts go into the base table before the match records are loaded.
		insertBaseContactDataToDB(mContactBaseBeanList);
		initAlreadyMatchPhoneNumberBeanList();
	}

	/**
	 * 单例
	 * 
	 * @param context
	 * @return IMContactDBManager
	 */
	public static IMContactDBManager getInstance(Context context) {
		// The check and the creation run under the class lock, so concurrent first calls build
		// only one instance.
		synchronized (IMContactDBManager.class) {
			if (instance == null) {
				instance = new IMContactDBManager(context);
			}
			return instance;
		}
	}

	/*****************************/
	/******* 初始化 ***************/
	/*****************************/
	private void initAlreadyMatchPhoneNumberBeanList() {
		mAlreadyMatchInLocalPhoneNumberBeanList = IMContactDB.getInstance().getPhoneNumberHasMatchListFromDB();
	}

	private void insertBaseContactDataToDB(List<ContactBaseBean> contactList) {
		if (contactList != null && contactList.size() > 0) {
			mContactBaseBeanList = contactList;

			IMContactDB.getInstance().insertContactBeanToBase(contactList);
			
			// contactList is the list owned by PhoneNumberManager, so clear() empties that shared
			// list too. The field is then pointed at the copy read back from the base table.
			mContactBaseBeanList.clear();
			mContactBaseBeanList = IMContactDB.getInstance().getContactBaseListFromBase();
		}
	}

	/*****************************/
	/******* 得到未上传服务器的联系人list ***************/
	/*****************************/
	
	/**
	 * 得到未上传服务器的联系人list
	 * 
	 * @return
	 */
	public List<ContactBaseBean> getToCommitHttpContactList() {
		// resultlist is the shared mHaveNoMatchHttpList, so deletion entries are appended to that
		// field as well.
		List<ContactBaseBean> resultlist = getHaveNoMatchList();

		// 将待删除的也加入到提交服务器的list中
		List<PhoneNumberBean> shoudToDelPhoneNumberList = getDelPhoneNumberList();
		
		for (PhoneNumberBean phoneNumberBean : shoudToDelPhoneNumberList) {
			ContactBaseBean contactItem = new ContactBaseBean(phoneNumberBean.getName(),
					phoneNumberBean.getPhoneNumber(), phoneNumberBean.getDisplayName());

			// State 2 marks a number for deletion: a local record exists, but the number is no
			// longer among the device contacts.
			contactItem.setState(2);
			resultlist.add(contactItem);
		}
		return resultlist;
	}

	/**
	 * 未匹配过的
	 * 
	 * @return
	 */
	private List<ContactBaseBean> getHaveNoMatchList() {
		// Re-reads device contacts on every call, so numbers added since construction are picked
		// up.
		mContactBaseBeanList = PhoneNumberManager.getInstance().getPhoneNumberList(mContext);
		mHaveNoMatchHttpList.clear();
		if (mContactBaseBeanList != null && mContactBaseBeanList.size() > 0) {
			// With no stored records every contact is new. Their records get STATE_NO_USED and a
			// null IM id, and the cache is extended in place rather than reloaded.
			if (mAlreadyMatchInLocalPhoneNumberBeanList.size() <= 0) {
				// 本地没有匹配记录，所有的添加到没匹配过的list中
				for (ContactBaseBean contactBaseBean : mContactBaseBeanList) {
					mHaveNoMatchHttpList.add(contactBaseBean);

					PhoneNumberBean phoneNumberBean = new PhoneNumberBean(contactBaseBean.getName(), contactBaseBean.getNumber(),
							PhoneNumberBean.STATE_NO_USED, null, contactBaseBean.getDisplay_name());
					mAlreadyMatchInLocalPhoneNumberBeanList.add(phoneNumberBean);
				}
				IMContactDB.getInstance().insertPhoneNumberBeanToLocal(mAlreadyMatchInLocalPhoneNumberBeanList);
			} else {// 和之前匹配的进行比较，找出没匹配过的手机号
				List<PhoneNumberBean> needInsertLocalDBList = new ArrayList<PhoneNumberBean>();
				for (ContactBaseBean contactBaseBean : mContactBaseBeanList) {
					boolean isHaveMatch = false;
					for (PhoneNumberBean phoneNumberBean : mAlreadyMatchInLocalPhoneNumberBeanList) {
						// Matching uses exact string equality. For example, contacts {A, B, C}
						// against records {A, C} leave B as the only unmatched number, stored with
						// STATE_DEFAULT_NO_MATCH and IM id "0".
						if (TextUtils.equals(contactBaseBean.getNumber(), phoneNumberBean.getPhoneNumber())) {
							isHaveMatch = true;
						}
					}

					if (!isHaveMatch) {
						// 联系人没匹配过
						mHaveNoMatchHttpList.add(contactBaseBean);
						PhoneNumberBean phoneNumberBean = new PhoneNumberBean(contactBaseBean.getName(), contactBaseBean.getNumber(),
								PhoneNumberBean.STATE_DEFAULT_NO_MATCH, "0", contactBaseBean.getDisplay_name());
						needInsertLocalDBList.add(phoneNumberBean);
					}
				}
				IMContactDB.getInstance().insertPhoneNumberBeanToLocal(needInsertLocalDBList);
				initAlreadyMatchPhoneNumberBeanList();
			}
		}

		// With nothing new to send, no server round trip follows, so the listener is told here.
		if (mHaveNoMatchHttpList.size() <= 0) {
			sendMatchOverMessage();
		}

		return mHaveNoMatchHttpList;
	}

	private void sendMatchOverMessage() {
		if (mMatchResultListener != null) {
			mMatchResultListener.onMatchResult(getmPhoneNumberBeanList());
		}
	}

	/*****************************/
	/******* 删除联系人 ***************/
	/*****************************/
	private void delNeedDeletePhoneNumberBeanList() {
		List<PhoneNumberBean> list = getDelPhoneNumberList();

		// 如果正在匹配，在数据库添加一条的手机号，但是没有进行匹配
		List<PhoneNumberBean> noMatchInLocalPhoneNumberList = IMContactDB.getInstance()
				.getPhoneNumberNoMatchListFromLocal();
		// Records still in the no-match state are removed as well. A number still on the device
		// therefore shows up as unmatched again on the next pass.
		if (noMatchInLocalPhoneNumberList.size() > 0) {
			list.addAll(noMatchInLocalPhoneNumberList);
		}

		if (list.size() > 0) {
			IMContactDB.getInstance().delPhoneNumberBeanList(list);
		}
	}

	private List<PhoneNumberBean> getDelPhoneNumberList() {
		List<PhoneNumberBean> delPhoneNumberList = new ArrayList<PhoneNumberBean>();
		if (mAlreadyMatchInLocalPhoneNumberBeanList != null && mAlreadyMatchInLocalPhoneNumberBeanList.size() > 0) {
			for (PhoneNumberBean phoneNumberBean : mAlreadyMatchInLocalPhoneNumberBeanList) {
				// With no device contacts, every stored record is stale. Otherwise, records {A, B}
				// against contacts {A} yield {B}.
				if (mContactBaseBeanList.size() <= 0) {
					delPhoneNumberList.add(phoneNumberBean);
				} else {
					boolean isAdd = false;
					for (ContactBaseBean contactBaseBean : mContactBaseBeanList) {
						if (TextUtils.equals(contactBaseBean.getNumber(), phoneNumberBean.getPhoneNumber())) {
							isAdd = true;
						}
					}

					if (!isAdd) {
						delPhoneNumberList.add(phoneNumberBean);
					}
				}
			}

			return delPhoneNumberList;
		} else {
			return delPhoneNumberList;
		}
	}

	/****************************/
	/******** 匹配操作 ***************/
	/******************************/
	public void updateMatchContactResult(PhoneNumberBean phoneNumberBean) {
		if (phoneNumberBean != null) {
			IMContactDB.getInstance().updatePhoneNumberBeanMatch(phoneNumberBean);
		}
	}

	public void updateMatchContactState(String imId, int state) {
		if (!TextUtils.isEmpty(imId)) {
			IMContactDB.getInstance().updatePhoneNumberBeanMatch(imId, state);
		}
	}

	public void updateMatchContactState(List<HashMap<String, String>> mapList) {
		boolean result = mapList != null && mapList.size() > 0;
		if (result) {
			IMContactDB.getInstance().updatePhoneNumberBeanMatchList(mapList);
		}
	}

	public void addMatchResultLocalPhoneNumberBeanList(List<ContactItemBean> httpMatchList) throws Exception {
		if (httpMatchList != null && httpMatchList.size() > 0) {
			try {
				List<PhoneNumberBean> isToUpdatePhoneNumberBeanList = new ArrayList<PhoneNumberBean>();
				List<PhoneNumberBean> localAllPhoneNumberList = IMContactDB.getInstance()
						.getAllPhoneNumberListFromLocal();
				for (ContactItemBean httpItemBean : httpMatchList) {
					// Server entries carry encrypted numbers, which are decrypted before being
					// compared with every stored record. Each match takes the server's state and
					// IM id.
					String phoneNumber = QEncodeUtil.Decrypt(httpItemBean.getPhone());
					for (PhoneNumberBean phoneNumberBean : localAllPhoneNumberList) {
						if (!TextUtils.isEmpty(phoneNumber)
								&& TextUtils.equals(phoneNumber, phoneNumberBean.getPhoneNumber())) {
							phoneNumberBean.setState(httpItemBean.getState());
							phoneNumberBean.setImUserId(httpItemBean.getId());
							isToUpdatePhoneNumberBeanList.add(phoneNumberBean);
						}
					}
				}

				IMContactDB.getInstance().insertPhoneNumberBeanToLocal(isToUpdatePhoneNumberBeanList);
			} catch (Exception e) {
				MyLog.e("addMatchResultLocalPhoneNumberBeanList Exception", e.toString());
			}
		}

		// Runs even when the server list is empty. Stale records are computed against the cache
		// before the reload, and the reload then drops the deleted rows before the listener is
		// notified.
		delNeedDeletePhoneNumberBeanList();
		initAlreadyMatchPhoneNumberBeanList();
		sendMatchOverMessage();
	}

	public List<ContactBaseBean> getmContactBaseBeanList(Context context) {
		return mContactBaseBeanList;
	}

	/**
	 * 本地数据库中所以没有使用过的和正在使用的
	 * 
	 * @return
	 */
	public List<PhoneNumberBean> getmPhoneNumberBeanList() {
		// The concatenation order is the display order: not-yet-added numbers first, then unused,
		// then already-added.
		List<PhoneNumberBean> sortedPhoneNumberBeanList = new ArrayList<PhoneNumberBean>();
		sortedPhoneNumberBeanList.addAll(IMContactDB.getInstance()
				.getNoAddPhoneNumberBeanListFromLocal());
		sortedPhoneNumberBeanList.addAll(IMContactDB.getInstance()
				.getNoUsedPhoneNumberBeanListFromLocal());
		sortedPhoneNumberBeanList.addAll(IMContactDB.getInstance()
				.getAlreadyAddPhoneNumberBeanListFromLocal());     //已添加的
		
		return sortedPhoneNumberBeanList;
	}
	
	/**
	 * get PhoneNumberBean by phoneNumber 
	 * @param number
	 * @return
	 */
	public PhoneNumberBean getPhoneNumberBeanByPhoneNumber(String number){
		return IMContactDB.getInstance().quaryPhoneNumberBeanByPhoneNumber(number);
	}

	/**
	 * 设置匹配结果的回调监听
	 * 
	 * @param onMatchResultListener
	 */
	public void setOnMatchResultListener(OnLocalPhoneNumberMatchResultListener onMatchResultListener) {
		// Only one listener is kept. A new one replaces the old one, and null stops notifications.
		this.mMatchResultListener = onMatchResultListener;
	}

	public interface OnLocalPhoneNumberMatchResultListener {
		void onMatchResult(List<PhoneNumberBean> phoneNumberBeanList);
	}
}
