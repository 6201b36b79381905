/*
 * Gates the settings screen behind the password stored in preferences, while the activity itself
 * stays invisible. With no password set, it opens settings through MazecIms.showSettingsCore and
 * finishes immediately. Otherwise it shows a password dialog. A matching entry opens settings and
 * dismisses the dialog. A wrong entry shows an error message and leaves the password dialog open
 * for another try. Every dismissal of the password dialog, whether by OK, Cancel or back, reaches
 * onDismiss, which finishes this activity.
 */
package com.velrelor.mazec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * 設定画面用 パスワード認証Acitivity
 */
public class PreferencePasswordProxyActivity extends Activity implements DialogInterface.OnDismissListener {
	/**
	 * Kept as a field so the OK click handler can read the typed text.
	 */
	EditText mPasswordEdit;
	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVisible(false);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		final String password = sp.getString(MazecConfig.PREF_KEY_MAZEC_SETTING_PASSWORD, "");

		// Only a non-empty stored password triggers the prompt.
		if (password != null && password.length() > 0) {
			LayoutInflater factory = getLayoutInflater();
			final View v = factory.inflate(RHelper.getResource("layout.preference_password_dialog"), null);

			Resources res = getResources();
			mPasswordEdit = (EditText)v.findViewById(RHelper.getResource("id.edit_text_password"));

			final AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle(res.getString(RHelper.getResource("string.pref_title_mazec_setting_password")))
				.setView(v)
				.setPositiveButton(res.getString(RHelper.getResource("string.dialog_button_ok")), null)
				.setNegativeButton(res.getString(RHelper.getResource("string.dialog_button_cancel")), null)
				.create();
			// Any dismissal ends the activity, so the invisible activity is not left behind.
			dlg.setOnDismissListener(this);
			dlg.show();

			// The button exists only after show(). Replacing its listener stops AlertDialog from
			// closing itself on every click, which lets a wrong password keep the dialog open.
			Button buttonOK = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
			buttonOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String pswd = mPasswordEdit.getText().toString();
					if (pswd.equals(password)) {
						MazecIms.showSettingsCore(PreferencePasswordProxyActivity.this);
						dlg.dismiss();
					} else {
						Resources res = getResources();
						AlertDialog dlg2 = new AlertDialog.Builder(PreferencePasswordProxyActivity.this)
							.setMessage(res.getString(RHelper.getResource("string.pref_message_incorrect_password")))
							.setNeutralButton(RHelper.getResource("string.dialog_button_ok"), null)
							.create();
						// The password dialog stays open behind this message for another attempt.
						dlg2.show();
					}
				}
			});
		} else {
			MazecIms.showSettingsCore(this);
			finish();
		}
	}

	/* (非 Javadoc)
	 * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Reached from Cancel, back, or a successful OK, because each of them dismisses the
		// dialog.
		finish();
	}
}
