package com.telvalia.V.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A marquee only runs in a focused TextView, so this one always reports focus. The layout still
 * sets ellipsize="marquee" and singleLine.
 */
public class AlwaysMarqueeTextView extends TextView {

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
