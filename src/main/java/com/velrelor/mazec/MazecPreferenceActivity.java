/*
 * Settings screen built from a preference XML resource that RHelper looks up by name, with click
 * handlers on three entries. Clearing the learning dictionary first asks for confirmation, then
 * opens a converter for the default language, clears its learned words and closes it. The license
 * entry shows license information, and the version entry's summary is filled with the installed
 * package's versionName.
 */
package com.velrelor.mazec;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.velrelor.common.LicenseChecker;
import com.velrelor.mazec.converter.ConvertEngine;

/**
 * 設定画面 (xml/mazec_preference)。
 * 設定値は各Preferenceが保存し、次の入力開始時に MazecIms.restorePrefs が読み込む。
 */
public class MazecPreferenceActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keys used by findPreference below must exist in this XML; findPreference returns
		// null for an absent key.
		addPreferencesFromResource(RHelper.getResource("xml.mazec_preference"));

		// 学習辞書の消去: 確認後に消去する
		findPreference("clear_learn_dictionary").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new AlertDialog.Builder(MazecPreferenceActivity.this)
					.setMessage(RHelper.getResource("string.msg_confirm_clear_learn_dictionary"))
					.setPositiveButton(RHelper.getResource("string.dialog_button_ok"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A converter is opened just for this action and closed right after
							// clearing, so it is not held beyond the click.
							ConvertEngine converter = ConvertEngine.getConverterForPreference(MazecConfig.DEFAULT_LANG);
							converter.clearLearnWords();
							converter.close();
						}
					})
					.setNegativeButton(RHelper.getResource("string.dialog_button_cancel"), null)
					.show();
				// Returning true tells the framework the click was handled.
				return true;
			}
		});

		// ライセンス情報
		findPreference("license_info").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				LicenseChecker.showLicenseInfo(MazecPreferenceActivity.this, true);
				return true;
			}
		});

		// バージョン
		try {
			// Flag 0 asks for no extra package details; only versionName is used.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// The summary resource is a format string that takes the version name as its argument.
			findPreference("version").setSummary(getString(RHelper.getResource("string.pref_summary_version"), version));
		} catch (PackageManager.NameNotFoundException e) {
			// 自身のパッケージは常に見つかる
		}
	}
}
