/*
 * Both buttons share one click handler: it closes the dialog and finishes every activity through
 * ActivityManager. Only for button2 does it then start LoginActivity from the stored context.
 */
package com.torvano.im.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.torvano.im.R;
import com.torvano.im.activity.ActivityManager;
import com.torvano.im.activity.LoginActivity;

/**
 * Shown when the server has forced this account offline (layout exit_dialog). The login state is
 * already cleared, so it can't be dismissed: "login" closes the open screens and goes back to
 * LoginActivity, "exit" closes them and leaves the app.
 */
public class LoginOutPromptDialog extends Dialog implements View.OnClickListener {
	private Context mContext;

	public LoginOutPromptDialog(Context context) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.exit_dialog);
		findViewById(R.id.exit).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
		// The back key can't close it; only the two buttons leave.
		setCancelable(false);
	}

	@Override
	public void onClick(View v) {
		// Closed before the activities finish, while its window still belongs to a live activity.
		dismiss();
		ActivityManager.getInstance().FinishAllActivity();
		if (v.getId() == R.id.button2) {
			LoginActivity.start(mContext);
		}
	}
}
