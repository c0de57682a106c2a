package com.naver.glink.android.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * EditText that hands key events to a listener before the IME sees them, so back can be handled
 * while the keyboard is up.
 */
public class PreImeKeyListeningEditText extends EditText {

	private View.OnKeyListener onKeyPreImeListener;

	public PreImeKeyListeningEditText(Context context) {
		super(context);
	}

	public PreImeKeyListeningEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PreImeKeyListeningEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnKeyPreImeListener(View.OnKeyListener listener) {
		this.onKeyPreImeListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (onKeyPreImeListener != null && onKeyPreImeListener.onKey(this, keyCode, event)) {
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
