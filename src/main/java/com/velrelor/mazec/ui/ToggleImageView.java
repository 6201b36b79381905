/*
 * An image view that flips between an unchecked and a checked state on each tap and shows the
 * state as the drawable's image level: 0 or 1 at rest, and 2 or 3 while a finger is down. init()
 * chooses the input path once. When the build option names a particular device vendor, it handles
 * raw touch events, showing the pressed level on down, restoring it on cancel and toggling on up.
 * Otherwise it toggles on click. Both paths notify the change listener before refreshing the
 * image.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.velrelor.common.BuildOption;

public class ToggleImageView extends ImageView {
	public static final int UNCHECKED = 0; /* not checked; default */
	public static final int CHECKED = 1; /* checked */
	public static final int PRESS_UNCHECKED = 2; /* pressed; unchecked */
	public static final int PRESS_CHECKED = 3; /* pressed; checked */

	/**
	 * Only ever UNCHECKED or CHECKED; the pressed levels are derived by adding 2 and are never
	 * stored here.
	 */
	private int mCheckState;

	private OnChangeListener mOnChangeListener = null;


	public interface OnChangeListener {
		public void onChange(ToggleImageView v);
	}

	public ToggleImageView(Context context) {
		super(context);
		init();
	}

	public ToggleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Both constructors call this; calling it again resets the state to unchecked and installs a
	 * new internal listener through super, bypassing the no-op override below.
	 */
	public void init() {
		mCheckState = UNCHECKED;
		setImageLevel(mCheckState);
		if (BuildOption.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
			super.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						// Shows the pressed variant of the current state, e.g. checked 1 + 2 gives
						// PRESS_CHECKED 3.
						case MotionEvent.ACTION_DOWN:
							((ImageView) v).setImageLevel(mCheckState + 2);
							break;
						case MotionEvent.ACTION_CANCEL:
							((ImageView) v).setImageLevel(mCheckState);
							break;
						// XOR with 1 flips 0 to 1 and 1 to 0, so the listener already sees the new
						// value through isChecked().
						case MotionEvent.ACTION_UP:
							// Change state
							mCheckState ^= 0x1;
							// Notify listener
							if (mOnChangeListener != null) {
								mOnChangeListener.onChange(ToggleImageView.this);
							}
							((ImageView) v).setImageLevel(mCheckState);
							break;
						default:
							break;
					}
					// Consuming every event keeps ACTION_UP arriving and stops the view's own
					// click handling from also running.
					return true;
				}
			});
		} else {
			super.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Change state (default: unchecked -> checked)
					mCheckState ^= 0x1;

					// Notify listener
					if (mOnChangeListener != null) {
						mOnChangeListener.onChange(ToggleImageView.this);
					}

					setImageLevel(mCheckState);
				}
			});
		}
	}

	/**
	 * Sets the state and image without notifying the change listener.
	 */
	public void setChecked(boolean checked) {
		mCheckState = (checked) ? CHECKED : UNCHECKED;
		setImageLevel(mCheckState);
	}

	public boolean isChecked() {
		return (mCheckState == CHECKED);
	}

	// Click handling is internal; external click listeners are ignored.
	@Override
	public void setOnClickListener(android.view.View.OnClickListener l) {
	}

	/**
	 * Holds a single listener; a later call replaces it and null stops notifications.
	 */
	public void setOnChangeListener(OnChangeListener l) {
		mOnChangeListener = l;
	}
}
