/*
 * Builds the offer from a CheckVersionBean: the version text becomes the message, and the button
 * labels depend on whether an update file is stored and on isMustUpdate. What each button does is
 * left to the listener set with setButtonOnClickListener.
 */
package com.torvano.im.dialog;

import android.content.Context;
import android.view.View;

import com.torvano.im.R;
import com.torvano.im.http.bean.CheckVersionBean;
import com.torvano.im.utils.SelfUpdateUtils;

/**
 * Offers a new version. The sure button reads "install" when the update file is already stored,
 * else "update"; the cancel button reads "exit" for a forced update (isMustUpdate "1"), else
 * "cancel". dismiss() and cancel() do nothing, so the back key can't skip the offer; the caller
 * closes it with superDismiss(), which also runs its OnDismissListener.
 */
public class UpdateDialog extends BaseDialog {

	public UpdateDialog(Context context, CheckVersionBean versionBean) {
		super(context);
		setTitle(R.string.update_available);
		mMessageView.setText(versionBean.getVersion());
		mMessageView.setVisibility(View.VISIBLE);
		// Any storage result other than NONE counts as already downloaded.
		if (SelfUpdateUtils.isUpdateFileAlreadyExists(context) != SelfUpdateUtils.PREFERED_STORAGE.NONE) {
			mSureButton.setText(R.string.install);
		} else {
			mSureButton.setText(R.string.update);
		}
		// Null or any value other than "1" is treated as optional.
		if ("1".equals(versionBean.getIsMustUpdate())) {
			mCancelButton.setText(R.string.exit_app);
		} else {
			mCancelButton.setText(R.string.cancel);
		}
		setCancelable(false);
	}

	public void superDismiss() {
		super.dismiss();
	}

	@Override
	public void dismiss() {
	}

	@Override
	public void cancel() {
	}
}
