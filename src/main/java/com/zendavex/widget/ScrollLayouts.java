package com.zendavex.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Same widget as {@link ScrollLayout} under a second name; it also inherits
 * {@link ScrollLayout.OnViewChangeListener}, so ScrollLayouts.OnViewChangeListener works too.
 */
public class ScrollLayouts extends ScrollLayout {

	public ScrollLayouts(Context context) {
		super(context);
	}

	public ScrollLayouts(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
