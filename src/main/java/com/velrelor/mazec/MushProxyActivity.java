/*
 * Runs as an invisible relay between the input method and any installed app that handles the Mush
 * intercept action. It takes the text passed in its own REPLACE_KEY extra and forwards it to the
 * first matching activity for a result. Whatever comes back, or an empty string on cancel, goes to
 * the running MazecIms through setMushResult, and then the activity finishes. hasMushIntents lets
 * callers check with the same action and category before they launch this activity.
 */
package com.velrelor.mazec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;

/**
 * Mush連携プロキシAcitivity
 * 非表示のままMushアプリを呼び出し、結果をMazecImsへ渡す。
 */
public class MushProxyActivity extends Activity {
	public static final int REQUEST_CODE = 0;
	public static final String MUSH_ACTION = "com.adamrocker.android.simeji.ACTION_INTERCEPT";
	public static final String MUSH_CATEGORY = "com.adamrocker.android.simeji.REPLACE";
	public static final String REPLACE_KEY = "replace_key";

	/*
	 * IntentResolverでMushをサポートするアプリケーションが存在するか確認
	 */
	public static boolean hasMushIntents(Context ctx) {
	    Intent intent = new Intent();
	    intent.setAction(MUSH_ACTION);
	    intent.addCategory(MUSH_CATEGORY);
	    List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    // True when at least one activity matches the action and category under
	    // MATCH_DEFAULT_ONLY, the same query onCreate uses before it starts the target.
	    return list.size() > 0;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept hidden so that only the target app's screen appears to the user.
		setVisible(false);
	    String text = getIntent().getStringExtra(REPLACE_KEY);
	    Intent intent = new Intent();
	    intent.setAction(MUSH_ACTION);
	    intent.addCategory(MUSH_CATEGORY);
	    intent.putExtra(REPLACE_KEY, text);

	    List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    // When nothing resolves, no activity is started, and the request ends here as a cancel.
	    if(list.size() > 0){
	        startActivityForResult(intent, REQUEST_CODE);
	    } else {
	        onActivityResult(REQUEST_CODE, RESULT_CANCELED, null);
	    }
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The IMS receives an empty string, not null, when the user cancels, when no target
		// exists, or when the request code differs.
		String resultText = "";

		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
		    resultText = data.getStringExtra(REPLACE_KEY);
		}

		// If no IMS instance exists, the result is dropped, but the activity still finishes.
		MazecIms ims = MazecIms.getInstance();
		if (ims != null) {
			ims.setMushResult(resultText);
		}
		finish();
	}
}
