/*
 * Only presets the title on a BaseDialog; button handling, including closing, is left to the
 * listener the caller sets.
 */
package com.torvano.im.dialog;

import android.content.Context;

import com.torvano.im.R;

/**
 * Asks for the user's own phone number before the phone contacts are matched. The input view
 * (dialog_upload_phone_number) is set by the caller with setCustomContent.
 */
public class ContactPhoneNumberDialog extends BaseDialog {

	public ContactPhoneNumberDialog(Context context) {
		super(context);
		setTitle(R.string.contacts_title);
	}
}
