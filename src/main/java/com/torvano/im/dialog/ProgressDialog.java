/*
 * Sets up the whole spinner window in the constructor, so callers just call show() and dismiss().
 * The transparent window background lets the layout's own drawing replace the default dialog
 * frame.
 */
package com.torvano.im.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.torvano.im.R;

/**
 * A modal spinner (layout progress_dialog) shown while a request runs. A touch outside does not
 * close it; the back key does.
 */
public class ProgressDialog extends Dialog {

	public ProgressDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progress_dialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCanceledOnTouchOutside(false);
	}
}
