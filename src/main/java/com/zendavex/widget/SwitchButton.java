/*
 * A CheckBox with only its two constructors, which pass context and attributes straight up;
 * checked means on.
 */
package com.zendavex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * 开关按钮：一个普通的可勾选控件，选中即“开”。
 */
public class SwitchButton extends CheckBox {

	public SwitchButton(Context context) {
		super(context);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
