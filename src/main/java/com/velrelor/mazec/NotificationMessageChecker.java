/*
 * Runs a background thread that checks a remote message list at most once every CHECK_TIME_SPAN.
 * For each entry newer than the last seen id, it posts a status-bar notification that opens the
 * entry's URL. startChecking and stopChecking share instance_ under the class lock: startChecking
 * creates and starts a thread only when none is alive, the span has passed and a network
 * connection is up. A running thread discards its result if stopChecking or a newer thread has
 * replaced it. Otherwise the thread saves the highest shown id and the check time, then clears
 * instance_ itself so the next startChecking can run.
 */
package com.velrelor.mazec;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrelor.mazec.util.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * プッシュ型通知・受け取り・表示オブジェクト
 */
public class NotificationMessageChecker extends Thread {

	/**
	 * Equals 7 × 24 × 3600 × 1000 = 604,800,000 ms. The product fits in int before it is widened
	 * to long.
	 */
	public static final long CHECK_TIME_SPAN = 7 * 24 * 3600 * 1000; //7日間
	private static final int CONNECT_TIMEOUT = 3000;
	private static final int SOCKET_TIMEOUT = 3000;
	private static final String RESPONSE_CHAR_SET = "UTF-8";
	private static final String KEY_SEQ = "id";
	private static final String KEY_MSG = "msg";
	private static final String KEY_URL = "url";
	private static final String KEY_TITLE = "title";
	private static final String NOTIFY_TAG = "mazec-msg";

	/**
	 * Guarded by the class lock. It is non-null only from thread creation until stopChecking, or
	 * until the thread's own finally block, clears it.
	 */
	private static NotificationMessageChecker instance_ = null;

	public static void startChecking() {
		synchronized (NotificationMessageChecker.class) {
			// A dead thread that was never cleared is treated like none, so a new check can begin.
			if (instance_ == null || !instance_.isAlive()) {
				instance_ = null;
				Context ctx = MazecIms.getInstance();

				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
				long lastCheck = pref.getLong(MazecConfig.PREF_KEY_LAST_NOTIFICATION_CHECK_TIME, -1);
				long curTime = System.currentTimeMillis();
				// A stored value of -1 means no previous check, so the check proceeds. For
				// example, with lastCheck = 1,000, any curTime below 604,801,000 returns here
				// without a thread.
				if (lastCheck > 0 && curTime < lastCheck + CHECK_TIME_SPAN) {
					return;
				}

				// ネットワーク接続チェック
				ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();
				// Without an active connection, nothing is started and no time is stored, so the
				// next call tries again.
				if (ni != null && ni.isConnected()) {
					instance_ = new NotificationMessageChecker();
			        instance_.start();
				}
			}
		}
	}

	public static void stopChecking() {
		synchronized (NotificationMessageChecker.class) {
			instance_ = null;
		}
	}

	/**
	 * 通知受け取りスレッド
	 */
	@Override
	public void run() {
		// Fetched outside the lock so that startChecking and stopChecking are not blocked by
		// network time. The system property "mazec.uri_message_fountain" points the address at
		// another server (stubs/messages); MazecConfig.URI_MESSAGE_FOUNTAIN is the default.
		String result = HttpUtil.get(System.getProperty("mazec.uri_message_fountain", MazecConfig.URI_MESSAGE_FOUNTAIN),
				CONNECT_TIMEOUT, SOCKET_TIMEOUT, RESPONSE_CHAR_SET);

		synchronized (NotificationMessageChecker.class) {
			// If stopChecking ran during the fetch, or another thread replaced this one, the
			// fetched data is ignored and no preferences are written.
			if (instance_ != this) {
				return;
			}
		}

		Context ctx = MazecIms.getInstance();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		int lastId = pref.getInt(MazecConfig.PREF_KEY_LAST_NOTIFICATION_CHECK_ID, -1);
		// Starts at lastId so that the id is rewritten only when a newer message was shown.
		int maxId = lastId;
		try {
			if (result != null) {
				try {
					JSONArray jarr = new JSONArray(result);
					int n = jarr.length();
					if (n > 0) {
						NotificationManager notifyMng = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
						for (int i = 0; i < n; i++) {
							JSONObject obj = jarr.getJSONObject(i);
							// optInt yields 0 for a missing id. With the default lastId of -1,
							// such an entry still passes the check below once.
							int id = obj.optInt(KEY_SEQ);
							if (id > lastId) {
								String title = obj.optString(KEY_TITLE);
								String body = obj.optString(KEY_MSG);
								String urlStr = obj.optString(KEY_URL);
								// 通知設定
								Notification notify = new Notification(RHelper.getResource("drawable.mazec_android_72"),
										title, System.currentTimeMillis());
								// Removes the notification when the user taps it.
								notify.flags = Notification.FLAG_AUTO_CANCEL;
								// 通知時の処理の設定
								Intent actIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
								PendingIntent actPendingIntent = PendingIntent.getActivity(ctx, 0, actIntent, 0);
								// 通知ステータスに表示されるテキスト情報
								notify.setLatestEventInfo(ctx, title, body, actPendingIntent);
								// 通知
								notifyMng.notify(NOTIFY_TAG, id, notify);
								// Tracks the largest shown id. For example, ids 4, 7, 5 with
								// lastId 3 leave maxId at 7.
								if (maxId < id) {
									maxId = id;
								}
							}
						}
					}
				} catch (Exception e) {
					// A parse or notification error ends the loop. Ids already shown before it
					// still count toward maxId.
					Log.e("Mazec", "error: message notification", e);
				}
			}
		} finally {
			SharedPreferences.Editor ed = pref.edit();
			// The stored id only ever increases.
			if (lastId < maxId) {
				ed.putInt(MazecConfig.PREF_KEY_LAST_NOTIFICATION_CHECK_ID, maxId);
			}
			// The time is saved even after a failed fetch or parse, so the next attempt waits a
			// full CHECK_TIME_SPAN.
			ed.putLong(MazecConfig.PREF_KEY_LAST_NOTIFICATION_CHECK_TIME, System.currentTimeMillis());
			ed.commit();
			// Clears instance_ so that a later startChecking can create a fresh thread.
			stopChecking();
		}
	}

}
