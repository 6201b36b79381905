/*
 * Callback interface; onEvent receives one of the EVT_ codes below together with a params object
 * whose content depends on the event.
 */
package com.velrelor.mazec.util;

public interface ViewEventListener {

	public static final int EVT_VIEW_STARTING		= 0x0001;
	public static final int EVT_VIEW_REPLACING		= 0x0002;
	public static final int EVT_VIEW_CLOSING		= 0x0003;
	public static final int EVT_BUTTON_CLICKED		= 0x0004;
	public static final int EVT_CONFIG_CHANGED		= 0x0005;
	public static final int EVT_INPUT_MODE_CHANGED	= 0x0006;
	public static final int EVT_SET_IN_REEDIT		= 0x0007;

	public void onEvent(int evt, Object params);
}
