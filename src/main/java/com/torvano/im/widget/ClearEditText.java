/*
 * Keeps the right compound drawable in step with the text. A TextWatcher shows the clear icon
 * whenever the field is not empty. onTouchEvent treats an ACTION_UP within the icon's horizontal
 * band as a clear tap, and setting empty text there fires the watcher, which hides the icon again.
 */
package com.torvano.im.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.torvano.im.R;

/**
 * An EditText with a clear icon (edit_delete) at its right end while it holds text. Tapping the
 * icon empties the field and tells the OnClearEditTextClickListener.
 */
public class ClearEditText extends EditText {
	private Drawable mClearDrawable;
	private OnClearEditTextClickListener mOnClearEditTextClickListener;

	public interface OnClearEditTextClickListener {
		void onClickDelClicked();
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mClearDrawable = getResources().getDrawable(R.drawable.edit_delete);
		// setCompoundDrawables draws a drawable at its own bounds, so without these bounds the
		// icon would not show.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
				mClearDrawable.getIntrinsicHeight());
		addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showClearIcon(s.length() > 0);
			}
		});
		// Text set from the layout arrived before the watcher was added, so the icon is checked
		// once here.
		showClearIcon(length() > 0);
	}

	public void setOnClearEditTextClickListener(OnClearEditTextClickListener listener) {
		mOnClearEditTextClickListener = listener;
	}

	private void showClearIcon(boolean show) {
		Drawable[] drawables = getCompoundDrawables();
		// Only the right slot changes; the left, top and bottom drawables from the layout are
		// kept.
		setCompoundDrawables(drawables[0], drawables[1], show ? mClearDrawable : null,
				drawables[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			float x = event.getX();
			// The band runs from the total right padding, which includes the icon, to the plain
			// padding, so it covers exactly the icon's column.
			if (x >= getWidth() - getTotalPaddingRight() && x <= getWidth() - getPaddingRight()) {
				setText("");
				if (mOnClearEditTextClickListener != null) {
					mOnClearEditTextClickListener.onClickDelClicked();
				}
			}
		}
		// The touch still goes to EditText so that focus and cursor handling keep working.
		return super.onTouchEvent(event);
	}
}
