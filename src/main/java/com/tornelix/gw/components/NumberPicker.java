package com.tornelix.gw.components;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * A value picker made of an increment button, the current value and a decrement button. Stepping
 * past either end of the range wraps around to the other end, and holding a button keeps stepping
 * once every "speed" milliseconds.
 */
public class NumberPicker extends LinearLayout {

	public interface OnChangeListener {
		void onChange(NumberPicker picker, int oldVal, int newVal);
	}

	public interface Formatter {
		String toString(int value);
	}

	/**
	 * Pads values below ten with a zero, so 7 shows as "07".
	 */
	public static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
		public String toString(int value) {
			return String.format(Locale.US, "%02d", value);
		}
	};

	private final TextView valueText;
	private final Handler handler = new Handler();
	private int start = 0;
	private int end = 0;
	private int current = 0;
	private String[] labels = null;
	private Formatter formatter = null;
	private long speed = 300;
	private OnChangeListener listener = null;
	// +1 or -1 while a button is held down, otherwise 0.
	private int heldStep = 0;

	private final Runnable repeater = new Runnable() {
		public void run() {
			if (heldStep != 0) {
				changeCurrent(current + heldStep);
				handler.postDelayed(this, speed);
			}
		}
	};

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		addView(createButton("+", 1));
		valueText = new TextView(context);
		valueText.setGravity(Gravity.CENTER);
		addView(valueText);
		addView(createButton("-", -1));
	}

	private Button createButton(String label, final int step) {
		Button button = new Button(getContext());
		button.setText(label);
		button.setOnClickListener(v -> changeCurrent(current + step));
		button.setOnLongClickListener(v -> {
			heldStep = step;
			handler.post(repeater);
			return true;
		});
		button.setOnTouchListener((View v, MotionEvent event) -> {
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				heldStep = 0;
			return false;
		});
		return button;
	}

	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
		updateView();
	}

	public void setSpeed(long speed) {
		this.speed = speed;
	}

	/**
	 * Sets the range and moves the value to its start.
	 */
	public void setRange(int start, int end) {
		setRangeWithLabels(start, end, null);
	}

	/**
	 * Like setRange, but each value is shown as labels[value - start].
	 */
	public void setRangeWithLabels(int start, int end, String[] labels) {
		this.start = start;
		this.end = end;
		this.labels = labels;
		current = start;
		updateView();
	}

	/**
	 * Sets the value without notifying the listener.
	 */
	public void setCurrent(int current) {
		this.current = current;
		updateView();
	}

	public int getCurrent() {
		return current;
	}

	public void setOnChangeListener(OnChangeListener listener) {
		this.listener = listener;
	}

	private void changeCurrent(int value) {
		if (value > end) value = start;
		else if (value < start) value = end;
		int old = current;
		current = value;
		updateView();
		if (listener != null && old != value)
			listener.onChange(this, old, value);
	}

	private void updateView() {
		if (labels != null && current - start >= 0 && current - start < labels.length)
			valueText.setText(labels[current - start]);
		else
			valueText.setText(formatter != null ? formatter.toString(current) : String.valueOf(current));
	}
}
