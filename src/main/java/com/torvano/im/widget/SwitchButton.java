/*
 * Gives CompoundButton defaults from its constructor. Being clickable lets a click toggle the
 * checked state, and the state-list background is applied only when the layout set no background
 * of its own.
 */
package com.torvano.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.torvano.im.R;

/**
 * An on/off switch: a CompoundButton that toggles on click and shows its state through the
 * state-list background switch_btn (switch_btn_on / switch_btn_off).
 */
public class SwitchButton extends CompoundButton {

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		if (getBackground() == null) {
			setBackgroundResource(R.drawable.switch_btn);
		}
	}
}
