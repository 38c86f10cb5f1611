package com.UI.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for the menu icons, which the command asset gives as plain characters.
 */
public class FontelloTextView extends TextView {
	public FontelloTextView(Context context) {
		super(context);
	}

	public FontelloTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FontelloTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
