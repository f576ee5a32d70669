/*
 * The bar lookup works only after setContentView. Called earlier, findViewById returns null and
 * only the window title changes.
 */
package com.torvano.im.activity;

import android.app.Activity;
import android.widget.TextView;

import com.torvano.im.R;

/**
 * Base of the screens that draw their own title bar: a title set with setTitle also goes into the
 * bar's title_text_tv when the layout has one.
 */
public class BaseActivity extends Activity {

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		TextView titleText = (TextView) findViewById(R.id.title_text_tv);
		if (titleText != null) {
			titleText.setText(title);
		}
	}
}
