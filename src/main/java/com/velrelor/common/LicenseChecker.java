/*
 * Decides when to show the license status, caching the last expiry check in static fields shared
 * by all callers. checkLicense skips the check if a valid or warning status was recorded earlier
 * on the same calendar day. Otherwise showLicenseInfo checks through LicenseUtil, records the date
 * and status, and passes the result to LicenseKeyInputProxyActivity for display.
 */
package com.velrelor.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

import com.velrelor.mazec.LicenseKeyInputProxyActivity;
import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.RHelper;

import java.util.Date;

public class LicenseChecker {
	/**
	 * Null until the first successful check; it is only read once mLastStatus is Valid or a
	 * warning, and both are set together.
	 */
	protected static Date mLastCheckedDate = null;
	protected static LicenseUtil.ExpirationStatus mLastStatus = LicenseUtil.ExpirationStatus.Error;

	public static boolean checkLicense(Context context) {
		boolean show = true;

		// Starting at Error forces a check on the first call; Error and any other status are
		// rechecked on every call.
		if (LicenseUtil.ExpirationStatus.Valid == mLastStatus ||
			LicenseUtil.ExpirationStatus.ExpiredWarning == mLastStatus ||
			LicenseUtil.ExpirationStatus.UpdateWarning == mLastStatus) {

			Date now = new Date();
			// Compares local calendar days, so a Valid result from 23:59 is checked again after
			// midnight.
			if (now.getYear() == mLastCheckedDate.getYear() &&
				now.getMonth() == mLastCheckedDate.getMonth() &&
				now.getDate() == mLastCheckedDate.getDate()) {
				show = false;
			}
		}

		if (show) {
			showLicenseInfo(MazecIms.getInstance(), false);
		}

		return true;		// 常に起動オプション指定
	}

	public static void showLicenseInfo(Context context, boolean isCalledByPreference) {
		LicenseUtil util = new LicenseUtil(context);
		LicenseUtil.ExpirationStatus status = LicenseUtil.ExpirationStatus.Error;

		try {
			status = util.checkExpirationDate(context);
		} catch (Exception e) {
			// The cache is left unchanged, so the next checkLicense call tries again.
			showAlertDialog(context, "license_msg_unknown_err");
			return;
		}

		mLastCheckedDate = new Date();
		mLastStatus = status;

		LicenseKeyInputProxyActivity.showLicenseInfo(context, util, status, isCalledByPreference);
	}

	private static void showAlertDialog(Context context, String messageId) {
		MazecIms im = null;
		if (context instanceof MazecIms) {
			im = (MazecIms)context;
		}
		// The message is looked up as "string." plus messageId; OK only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(RHelper.getResource("string." + messageId)).setPositiveButton(
				RHelper.getResource("string.dialog_button_ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		if (im != null) {
			builder.setNeutralButton(RHelper.getResource("string.dialog_button_switch_ime"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					MazecIms im = MazecIms.getInstance();
					if (im != null) {
						im.switchInputMethod();
					}
				}
			});
		}

		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// sometimes after dialog was closed, IME is not closed.
				MazecIms im = MazecIms.getInstance();
				if (im != null) {
					// workaround
					im.requestHideSelf(0);
					// Hides at once, then looks again after 300 ms and hides a second time if the
					// input view is still shown.
					im.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							MazecIms im = MazecIms.getInstance();
							if (im != null) {
								if (im.isInputViewShown()) {
									im.requestHideSelf(0);
								}
							}
						}
					}, 300);
				}
			}
		});
		// An input method service has no activity window, so the dialog uses the input view's
		// window token as an attached dialog; getInputView() must be non-null here.
		if (im != null) {
			Window window = dialog.getWindow();
			WindowManager.LayoutParams layoutParam = window.getAttributes();
			layoutParam.token = im.getInputView().getWindowToken();
			layoutParam.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			window.setAttributes(layoutParam);
			window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
		dialog.show();
	}
}
