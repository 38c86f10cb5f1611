package com.daltenix.Vertex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame around each CEC button of a list row.
 */
public class MaterialRippleLayout extends FrameLayout {
	public MaterialRippleLayout(Context context) {
		super(context);
	}

	public MaterialRippleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
