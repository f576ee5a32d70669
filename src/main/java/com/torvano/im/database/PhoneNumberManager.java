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

	private static final String[] PHONES_PROJECTION = new String[] {
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY};

	private List<ContactBaseBean> mPhoneNumberBeanList = new ArrayList<ContactBaseBean>();

	public static PhoneNumberManager mInstance;

	public static PhoneNumberManager getInstance() {
		if (mInstance == null) {
			mInstance = new PhoneNumberManager();
		}
		return mInstance;
	}

	public List<ContactBaseBean> getPhoneNumberList(Context context) {
		// The same list instance is returned on every call and cleared on the next one, so callers
		// holding it see it change.
		mPhoneNumberBeanList.clear();
		// 得到手机通讯录联系人信息
		mPhoneNumberBeanList.addAll(getPhoneContracts(context));
		// 得到手机SIM卡联系人信息
		mPhoneNumberBeanList.addAll(getSimContracts(context));

		return mPhoneNumberBeanList;
	}

	/**
	 * 得到手机通讯录联系人信息
	 **/
	private static List<ContactBaseBean> getPhoneContracts(Context mContext) {

		List<ContactBaseBean> phomeNumberList = new ArrayList<ContactBaseBean>();

		ContentResolver resolver = mContext.getContentResolver();

		// 获取手机联系人
		Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONES_PROJECTION, null,
				null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);

		if (null != phoneCursor) {
			while (phoneCursor.moveToNext()) {
				ContactBaseBean contactBaseBean = createContactBaseBean(phoneCursor);
				if (contactBaseBean != null) {
					phomeNumberList.add(contactBaseBean);
				}
			}
			phoneCursor.close();
		} else {
			return phomeNumberList;
		}

		return phomeNumberList;
	}

	/**
	 * 得到手机SIM卡联系人信息
	 **/
	private static List<ContactBaseBean> getSimContracts(Context mContext) {

		List<ContactBaseBean> phomeNumberList = new ArrayList<ContactBaseBean>();

		ContentResolver resolver = mContext.getContentResolver();

		// 获取Sims卡联系人
		Uri uri = Uri.parse("content://sim/adn");
		Cursor phoneCursor = resolver.query(uri, PHONES_PROJECTION, null, null, null);

		if (null != phoneCursor) {
			while (phoneCursor.moveToNext()) {
				ContactBaseBean bean = createContactBaseBean(phoneCursor);
				if (bean != null) {
					phomeNumberList.add(bean);
				}
			}
			phoneCursor.close();
		} else {
			return phomeNumberList;
		}

		return phomeNumberList;

	}

	private static ContactBaseBean createContactBaseBean(Cursor phoneCursor) {
		ContactBaseBean bean = null;
		// 得到手机号码
		int phoneNumberIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

		if (phoneNumberIndex != -1) {
			// Only dashes are stripped; spaces and a country prefix are kept, so the same number
			// written differently counts as a different number.
			String phoneNumber = phoneCursor.getString(phoneNumberIndex).replace("-", "");

			// 得到联系人名称
			int name = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			// If the name column is absent, the number stands in as the name.
			String contactName = name == -1 ? phoneNumber : phoneCursor.getString(name);

			// 拼音
			int sortKeyPrimary = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
			String displayStr = sortKeyPrimary == -1 ? "" : phoneCursor.getString(sortKeyPrimary);

			// The user's own number is excluded, and only numbers accepted by Utils.isMobileNO are
			// kept. Otherwise the row yields null and is skipped.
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
