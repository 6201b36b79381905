/*
 * Drives the licence notice that the IME launches when its input view shows, and the key-input
 * dialog the notice leads to. The notice intent is taken from the application's started activities
 * and replayed into LicenseKeyInputProxyActivity. Dialog buttons are then clicked through the
 * latest dialog that ShadowAlertDialog tracks. Key entry fills the five segment fields and returns
 * the message of the dialog that follows.
 */
package com.velrelor.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrelor.common.LicenseChecker;
import com.velrelor.common.LicenseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * The licence notice and key input, with no key registered and no licence server reachable.
 */
@RunWith(MazecTestRunner.class)
public class LicenseKeyInputProxyActivityTest {

	private static Intent startedNotice() {
		// The notice is started from the application context, so it is read from the application's
		// shadow and not from an activity's.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(LicenseKeyInputProxyActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String string(String name) {
		// Looks up a string resource by name, so expected messages follow the app's resources.
		return RuntimeEnvironment.getApplication().getString(RHelper.getResource("string." + name));
	}

	@Test
	public void noticeEachTimeInputViewShowsAndClosingItHidesIme() throws Exception {
		ImeHost host = new ImeHost();
		host.start(null);
		Intent notice = startedNotice();
		// NoRegistryKey: no key has been stored on the device.
		assertEquals(LicenseUtil.ExpirationStatus.NoRegistryKey, notice.getSerializableExtra("ExpirationStatus"));
		// One showing starts one notice and nothing else.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Hiding and then starting again counts as a new showing, so a second notice follows.
		host.hide();
		host.idle();
		host.start(null);
		notice = startedNotice();

		// setup runs the proxy's lifecycle, which puts up the notice dialog.
		Robolectric.buildActivity(LicenseKeyInputProxyActivity.class, notice).setup();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// With no key stored, the first message is hidden and the third offers a new purchase.
		assertEquals(View.GONE, dialog.findViewById(RHelper.getResource("id.message1")).getVisibility());
		assertEquals(string("dialog_msg_input_licensekey_purchase_new"),
				((TextView) dialog.findViewById(RHelper.getResource("id.message3"))).getText().toString());
		// The negative button closes the notice, and after the queues run the IME has hidden its
		// input view.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.idle();
		assertFalse(host.ims.isInputViewShown());
	}

	/** Opens the key input from the notice, enters the key and returns the message shown. */
	private static String enterKey(String... segments) {
		Context app = RuntimeEnvironment.getApplication();
		// Starts the notice without an IME, so each key test begins from the same dialog.
		LicenseChecker.showLicenseInfo(app, false);
		Robolectric.buildActivity(LicenseKeyInputProxyActivity.class, startedNotice()).setup();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the dialog opened by the positive button exists before it is
		// fetched as the latest one.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog input = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		for (int i = 0; i < 5; i++) {
			// Fields licensekey_seg1 to licensekey_seg5 take the first five segments, so callers
			// must pass at least five.
			EditText field = (EditText) input.findViewById(RHelper.getResource("id.licensekey_seg" + (i + 1)));
			field.setText(segments[i]);
			// each field shows its whole segment, and the dialog fits the display
			assertTrue(field.getWidth() - field.getTotalPaddingLeft() - field.getTotalPaddingRight() >= field.getPaint().measureText(segments[i]));
		}
		assertTrue(input.getWindow().getDecorView().getWidth() <= app.getResources().getDisplayMetrics().widthPixels);
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The newest dialog shows the outcome of checking the key.
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void malformedKeyShowsInvalidKeyMessage() {
		// This key fails the format check, before any server would be asked.
		assertEquals(string("licensekey_err_invalid_key"), enterKey("MAXXX", "XXXXX", "XXXXX", "XXXXX", "XXXXX"));
	}

	@Test
	public void wellFormedOnlineKeyIsRefusedWithoutLicenceServer() {
		// passes the key's format check (online type, empty payload); only the server could accept it
		assertEquals(string("licensekey_err_network"), enterKey("MADFB", "GHJKB", "MPQRB", "TVWXB", "Y234B"));
		// The refused key is not stored, so the status is still NoRegistryKey.
		assertEquals(LicenseUtil.ExpirationStatus.NoRegistryKey,
				new LicenseUtil(RuntimeEnvironment.getApplication()).checkExpirationDate(RuntimeEnvironment.getApplication()));
	}
}
