/*
 * Reads the phone numbers of device and SIM contacts into ContactBaseBean objects. It keeps only
 * numbers that pass Utils.isMobileNO and differ from the user's own number. getPhoneNumberList
 * queries the contacts provider first and then the SIM provider, passing each cursor row through
 * createContactBaseBean.
 */
package com.torvano.im.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.torvano.im.data.ContactBaseBean;
import com.torvano.im.profile.Profile;
import com.torvano.im.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PhoneNumberManager {

	/**
	 * Both queries request these columns. createContactBaseBean looks each one up by name and
	 * falls back when the name or sort key column is absent.
	 */
	private static final String[] PHONES_PROJECTION = new String[] {
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY};

	/**
	 * Shared result list, cleared and refilled on every getPhoneNumberList call. Callers receive
	 * this same object, so earlier references see the new contents.
	 */
	private List<ContactBaseBean> mPhoneNumberBeanList = new ArrayList<ContactBaseBean>();

	public static PhoneNumberManager mInstance;

	public static PhoneNumberManager getInstance() {
		if (mInstance == null) {
			mInstance = new PhoneNumberManager();
		}
		return mInstance;
	}

	public List<ContactBaseBean> getPhoneNumberList(Context context) {
		// Device contacts come first, sorted by SORT_KEY_PRIMARY, followed by SIM entries in
		// provider order.
		mPhoneNumberBeanList.clear();
		// 得到手机通讯录联系人信息
		mPhoneNumberBeanList.addAll(getPhoneContacts(context));
		// 得到手机SIM卡联系人信息
		mPhoneNumberBeanList.addAll(getSimContacts(context));

		return mPhoneNumberBeanList;
	}

	/**
	 * 得到手机通讯录联系人信息
	 **/
	private static List<ContactBaseBean> getPhoneContacts(Context context) {

		List<ContactBaseBean> phoneNumberList = new ArrayList<ContactBaseBean>();

		ContentResolver resolver = context.getContentResolver();

		// 获取手机联系人
		Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONES_PROJECTION, null,
				null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);

		// A null cursor yields an empty list rather than an error.
		if (null != phoneCursor) {
			while (phoneCursor.moveToNext()) {
				ContactBaseBean contactBaseBean = createContactBaseBean(phoneCursor);
				if (contactBaseBean != null) {
					phoneNumberList.add(contactBaseBean);
				}
			}
			phoneCursor.close();
		} else {
			return phoneNumberList;
		}

		return phoneNumberList;
	}

	/**
	 * 得到手机SIM卡联系人信息
	 **/
	private static List<ContactBaseBean> getSimContacts(Context context) {

		List<ContactBaseBean> phoneNumberList = new ArrayList<ContactBaseBean>();

		ContentResolver resolver = context.getContentResolver();

		// 获取Sims卡联系人
		Uri uri = Uri.parse("content://sim/adn");
		Cursor phoneCursor = resolver.query(uri, PHONES_PROJECTION, null, null, null);

		if (null != phoneCursor) {
			while (phoneCursor.moveToNext()) {
				ContactBaseBean bean = createContactBaseBean(phoneCursor);
				if (bean != null) {
					phoneNumberList.add(bean);
				}
			}
			phoneCursor.close();
		} else {
			return phoneNumberList;
		}

		return phoneNumberList;

	}

	private static ContactBaseBean createContactBaseBean(Cursor phoneCursor) {
		ContactBaseBean bean = null;
		// 得到手机号码
		int phoneNumberIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

		if (phoneNumberIndex != -1) {
			// Hyphens are removed before any comparison, so "12-34" becomes "1234". Spaces and
			// other separators are kept.
			String phoneNumber = phoneCursor.getString(phoneNumberIndex).replace("-", "");

			// 得到联系人名称
			int nameIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			// Without a name column the number doubles as the name. Without a sort key the display
			// string is empty.
			String contactName = nameIndex == -1 ? phoneNumber : phoneCursor.getString(nameIndex);

			// 拼音
			int sortKeyIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
			String displayStr = sortKeyIndex == -1 ? "" : phoneCursor.getString(sortKeyIndex);

			// Empty numbers, the user's own number and numbers failing Utils.isMobileNO yield
			// null, which both callers skip.
			if (!TextUtils.isEmpty(phoneNumber)
					&& !TextUtils.equals(phoneNumber, Profile.getPhoneNumber())) {
				if (Utils.isMobileNO(phoneNumber)) {
					bean = new ContactBaseBean(contactName, phoneNumber, displayStr);
				}
			}
		}

		return bean;
	}
}
