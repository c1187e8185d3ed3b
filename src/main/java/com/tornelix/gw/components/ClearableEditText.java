package com.tornelix.gw.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text field used for typed codes; it behaves as a plain EditText and can be built in code or
 * inflated from a layout.
 */
public class ClearableEditText extends EditText {

	public ClearableEditText(Context context) {
		super(context);
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
