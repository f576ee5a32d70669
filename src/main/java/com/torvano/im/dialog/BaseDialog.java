/*
 * Builds every confirm dialog from one layout: the constructor inflates it and finds the title,
 * the custom content frame, the message and both buttons. Subclasses fill mMessageView and relabel
 * the buttons. Callers add a body with setCustomContent and wire clicks with
 * setButtonOnClickListener. setTitle and setCustomContent also make their views visible.
 */
package com.torvano.im.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torvano.im.R;

/**
 * The app's confirm dialog (layout dialog_base): a title, a body that takes a custom view, and
 * the buttons button_sure and button_cancel. The buttons do not close the dialog; the caller's
 * listener decides, and calls cancel() itself.
 */
public class BaseDialog extends Dialog {
	private TextView mTitleView;
	private FrameLayout mContentLay;
	protected TextView mMessageView;
	protected TextView mSureButton;
	protected TextView mCancelButton;

	public BaseDialog(Context context) {
		super(context);
		// Has to run before setContentView, because requesting a window feature after content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_base);
		mTitleView = (TextView) findViewById(R.id.dialog_title);
		mContentLay = (FrameLayout) findViewById(R.id.dialog_content);
		mMessageView = (TextView) findViewById(R.id.dialog_message);
		mSureButton = (TextView) findViewById(R.id.button_sure);
		mCancelButton = (TextView) findViewById(R.id.button_cancel);
		// A touch outside does not close it; the back key still does unless a subclass calls
		// setCancelable(false).
		setCanceledOnTouchOutside(false);
	}

	/**
	 * One listener for both buttons; it tells them apart by R.id.button_sure / R.id.button_cancel.
	 */
	public void setButtonOnClickListener(View.OnClickListener listener) {
		mSureButton.setOnClickListener(listener);
		mCancelButton.setOnClickListener(listener);
	}

	public void setCustomContent(View view) {
		// Any earlier custom view is removed first, so only the last view passed stays.
		mContentLay.removeAllViews();
		mContentLay.addView(view, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mContentLay.setVisibility(View.VISIBLE);
	}

	/**
	 * Dialog.setTitle(int) ends here too; the text goes to the layout's own title bar.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTitleView.setText(title);
		mTitleView.setVisibility(View.VISIBLE);
	}
}
