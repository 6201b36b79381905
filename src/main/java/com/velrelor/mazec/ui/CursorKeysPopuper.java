/*
 * Abstract PopupWindow base for the cursor-key popup: popup places it at an anchor, touch maps
 * screen points to keys, and getKeyType reports the key.
 */
package com.velrelor.mazec.ui;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

abstract class CursorKeysPopuper extends PopupWindow {
	public CursorKeysPopuper(Context context) {
		super(context);
	}

	abstract int touch(int x, int y);

	abstract int getKeyType();

	abstract void popup(View parent, int anchorScreenX, int anchorScreenY, int anchorPopupX, int anchorPopupY, int anchorWidth, int anchorHeight);
}
