/*
 * A plain Dialog with no layout or behaviour of its own; the constructor only passes the context
 * on.
 */
package com.torvano.im.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Camera / gallery choice for a chat photo. Only its type is used (a field of ChatActivity); the
 * chat screen offers the two sources with its own buttons.
 */
public class PhotoSelectDialog extends Dialog {

	public PhotoSelectDialog(Context context) {
		super(context);
	}
}
