/*
 * A settings preference whose dialog changes a password stored in the default SharedPreferences
 * under mazec_setting_password. onBindDialogView wires the layout's own OK and Cancel buttons. OK
 * checks the typed current password against the stored one and the two new entries against each
 * other; on either mismatch it shows an alert and leaves the dialog open. Otherwise it saves the
 * new value and dismisses.
 */
package com.velrelor.mazec.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velrelor.mazec.RHelper;

public class MazecSettingPasswordDialogPreference extends DialogPreference {

	private EditText mCurPassword;
	private EditText mNewPassword;
	private EditText mRetypePassword;
	private Button mOkButton;

	public MazecSettingPasswordDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(RHelper.getResource("layout.mazec_setting_password_dialog"));
	}

	public MazecSettingPasswordDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setDialogLayoutResource(RHelper.getResource("layout.mazec_setting_password_dialog"));
	}

	@Override
	protected void onBindDialogView(View view) {
		// The fields are rebound every time the dialog view is bound, so the click handlers always
		// read the current dialog's inputs.
		mCurPassword = (EditText) view.findViewById(RHelper.getResource("id.cur_password"));
		mNewPassword = (EditText) view.findViewById(RHelper.getResource("id.new_password"));
		mRetypePassword = (EditText) view.findViewById(RHelper.getResource("id.retype_password"));
		mOkButton = (Button) view.findViewById(RHelper.getResource("id.dialog_button_ok"));

		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getDialog().getContext();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				String curPassword = mCurPassword.getText().toString();
				String newPassword = mNewPassword.getText().toString();
				String retypePassword = mRetypePassword.getText().toString();

				// The current-password check comes first, so a wrong current password is reported
				// even if the new entries also differ.
				if (!curPassword.equals(prefs.getString("mazec_setting_password", ""))) {
					Resources res = context.getResources();
					AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(
							res.getString(RHelper.getResource("string.pref_message_incorrect_cur_password")))
							.setNeutralButton(RHelper.getResource("string.dialog_button_ok"),
									null).create();
					alertDialog.show();
				} else if (!newPassword.equals(retypePassword)) {
					Resources res = context.getResources();
					AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(
							res.getString(RHelper.getResource("string.pref_message_different_passwords")))
							.setNeutralButton(RHelper.getResource("string.dialog_button_ok"), null).create();
					alertDialog.show();
				} else {
					// commit writes synchronously before the dialog closes.
					prefs.edit().putString("mazec_setting_password", newPassword).commit();
					getDialog().dismiss();
				}
			}
		});
		// Cancel only dismisses; nothing is written.
		final Button cancelButton = (Button) view.findViewById(RHelper.getResource("id.dialog_button_cancel"));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Nothing is saved here; the only write is in the OK handler above.
		super.onDialogClosed(positiveResult);
	}

}
