/*
 * Tests how the IME deals with editor apps through private IME options, private commands in both
 * directions, and mushroom plug-ins. Each test starts MazecIms on an editor through ImeHost. The
 * editor's InputConnection is wrapped so that every performPrivateCommand is logged with its
 * bundle after a Parcel round trip. Commands from the app go in through onAppPrivateCommand, and
 * panel views are tapped by resource name. The tests then assert on the logged commands, the
 * visible views, the editor text, or the panel's model, which is read by reflection.
 */
package com.velrelor.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.ImageView;

import com.velrelor.common.MMJPrivateCommandConstants;
import com.velrelor.common.stroke.MMJHandwriteStroke;
import com.velrelor.common.stroke.MMJHandwriteStrokes;
import com.velrelor.mazec.ui.HwStrokeAndTextModel;
import com.velrelor.mazec.ui.MazecView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Editor apps that talk to the IME: options in EditorInfo.privateImeOptions, commands from the app
 * (onAppPrivateCommand) and commands to it (InputConnection.performPrivateCommand), and mushroom
 * plug-ins.
 */
@RunWith(MazecTestRunner.class)
public class EditorAppTest {
	/**
	 * Replaced on each start call; every helper below works on the latest host.
	 */
	private ImeHost host;
	/** Actions of the private commands the editor received, in order, and their data as the app reads it. */
	private final List<String> actions = new ArrayList<String>();
	/**
	 * Runs in parallel with actions: index i holds the bundle of command i, or null when it had
	 * none.
	 */
	private final List<Bundle> data = new ArrayList<Bundle>();

	/** Starts the IME on an editor with the given options whose InputConnection records private commands. */
	private void start(String options) {
		host = new ImeHost();
		// The command is logged before it is passed on, so the editor's own connection still
		// receives it.
		host.start(options, ic -> new InputConnectionWrapper(ic, true) {
			@Override
			public boolean performPrivateCommand(String action, Bundle bundle) {
				actions.add(action);
				// Logging the parcelled copy means the test sees only what survives the trip
				// between processes, not the IME's live bundle.
				data.add(acrossProcesses(bundle));
				return super.performPrivateCommand(action, bundle);
			}
		});
	}

	/** The bundle as the other process reads it. */
	private static Bundle acrossProcesses(Bundle bundle) {
		// Commands without data are logged as null rather than as an empty bundle.
		if (bundle == null) {
			return null;
		}
		Parcel p = Parcel.obtain();
		p.writeBundle(bundle);
		// Rewinds the parcel so reading starts at the bundle just written.
		p.setDataPosition(0);
		// The test's class loader lets parcelable values such as MMJHandwriteStrokes be rebuilt
		// from the parcel.
		Bundle read = p.readBundle(EditorAppTest.class.getClassLoader());
		p.recycle();
		return read;
	}

	/** Data of the last command with this action the editor received. */
	private Bundle received(String action) {
		// lastIndexOf picks the newest command when one is sent more than once, so the assertion
		// sees the latest state.
		int i = actions.lastIndexOf(action);
		// On failure the message lists every logged action, which shows what arrived instead.
		assertTrue(action + " in " + actions, i >= 0);
		return data.get(i);
	}

	/**
	 * After this, received can only match commands sent later, and not ones left over from earlier
	 * steps.
	 */
	private void forget() {
		actions.clear();
		data.clear();
	}

	/** The app sends a command with an int as its data. */
	private void fromApp(String action, int value) {
		Bundle b = new Bundle();
		// The value goes under the bundle key that the IME reads command data from.
		b.putInt(MMJPrivateCommandConstants.BUNDLE_DATA_NAME, value);
		host.ims.onAppPrivateCommand(action, acrossProcesses(b));
		// Lets both queues run so the command's effects are in place for the next assertion.
		host.idle();
	}

	private View find(String id) {
		// Looks up the id by name through RHelper; callers give the bare name, without the id.
		// prefix.
		return host.ims.getInputView().findViewById(RHelper.getResource("id." + id));
	}

	private void tap(String id) {
		// Touch events would still reach a hidden view, so this asserts that a user could actually
		// see it to tap it.
		assertTrue(id, find(id).isShown());
		host.tap(find(id), 5, 5);
	}

	private HwStrokeAndTextModel model() throws Exception {
		// mViewData is private in MazecView; reading it gives the panel's strokes and top
		// recognition candidate.
		Field f = MazecView.class.getDeclaredField("mViewData");
		f.setAccessible(true);
		return (HwStrokeAndTextModel) f.get(host.ims.getInputView());
	}

	@Test
	public void fullSupportAppInStrokeModeReceivesTheWrittenStrokes() {
		// input_mode=1 together with the app's version entry asks for stroke mode, and acs_delay
		// sets the auto-commit wait used at the end.
		start("com.velrelor.mazec=0.8&input_mode=1&acs=1&acs_delay=3000");
		received(MMJPrivateCommandConstants.ACTION_MAZEC_START);
		// Two strokes: one running 100 right, then one running 100 down, placed apart from the
		// first.
		host.stroke(100, 100, 200, 100);
		host.stroke(400, 60, 400, 160);
		host.idle();
		received(MMJPrivateCommandConstants.ACTION_HANDWRITING_BEGAN);
		received(MMJPrivateCommandConstants.ACTION_HANDWRITING_ENDED);
		// Written strokes are handed to the app only when the enter button is tapped.
		tap("enter_stroke");
		List<MMJHandwriteStroke> strokes = new ArrayList<MMJHandwriteStroke>();
		// The strokes may come split into several blocks; flattening them checks both strokes in
		// writing order.
		for (MMJHandwriteStrokes block : received(MMJPrivateCommandConstants.ACTION_COMMIT_STROKES)
				.<MMJHandwriteStrokes>getParcelableArrayList("data")) {
			strokes.addAll(block.getStrokes());
		}
		assertEquals(2, strokes.size());
		// Only the extents are compared, because the app gets the strokes in its own coordinates
		// and not in the view's.
		assertStroke(100, 0, strokes.get(0));
		assertStroke(0, 100, strokes.get(1));

		// auto commit (acs) hands the next stroke on by itself after acs_delay
		forget();
		host.stroke(100, 100, 100, 180);
		// Each idle moves the main looper clock on, so repeated calls let the delayed auto commit
		// come due.
		host.idle();
		host.idle();
		host.idle();
		List<MMJHandwriteStrokes> blocks = received(MMJPrivateCommandConstants.ACTION_COMMIT_STROKES).getParcelableArrayList("data");
		assertStroke(0, 80, blocks.get(0).strokeAtIndex(0));
	}

	/** The stroke runs (dx, dy) from its first to its last point. */
	private static void assertStroke(float dx, float dy, MMJHandwriteStroke stroke) {
		// Only the end points count, so points resampled or added in between do not matter; 0.01
		// allows for float rounding.
		PointF first = stroke.points().get(0);
		PointF last = stroke.points().get(stroke.points().size() - 1);
		assertEquals(dx, last.x - first.x, 0.01f);
		assertEquals(dy, last.y - first.y, 0.01f);
	}

	@Test
	public void imageInputAsksTheImageSizeAndCommitsAnImageOfTheStrokes() {
		// In image mode the IME first asks the app for the size of the image to draw.
		start("input_mode=4");
		received(MMJPrivateCommandConstants.ACTION_QUERY_IMAGE_SIZE);
		Bundle size = new Bundle();
		size.putInt(MMJPrivateCommandConstants.BUNDLE_WIDTH_NAME, 300);
		size.putInt(MMJPrivateCommandConstants.BUNDLE_HEIGHT_NAME, 100);
		// The reply sets a 300 x 100 image, which the committed bitmap must match.
		host.ims.onAppPrivateCommand(MMJPrivateCommandConstants.ACTION_REPLY_IMAGE_SIZE, acrossProcesses(size));
		host.stroke(100, 100, 200, 100);
		host.idle();
		tap("enter_stroke");
		Bitmap image = received(MMJPrivateCommandConstants.ACTION_COMMIT_IMAGE).getParcelable(MMJPrivateCommandConstants.BUNDLE_BITMAP_NAME);
		assertEquals(300, image.getWidth());
		assertEquals(100, image.getHeight());
		// the stroke crosses the middle of the image, fitted to its width
		assertNotEquals(0, Color.alpha(image.getPixel(150, 50)));
		// (150, 5) lies well above the stroke, so its pixel must stay fully transparent.
		assertEquals(0, Color.alpha(image.getPixel(150, 5)));
	}

	@Test
	public void reeditPutsTheAppsStrokesOnThePanelAndSkipGoesBack() throws Exception {
		start("com.velrelor.mazec=0.8");
		forget();
		// The query carries no data; the answer arrives as a command with a boolean under "data".
		host.ims.onAppPrivateCommand(MMJPrivateCommandConstants.ACTION_IS_REEDIT_SUPPORTED, null);
		assertTrue(received(MMJPrivateCommandConstants.ACTION_REEDIT_SUPPORTED).getBoolean("data"));
		host.ims.onAppPrivateCommand(MMJPrivateCommandConstants.ACTION_START_REEDIT, null);

		// the app's strokes of 一, as commit_strokes gave them: left-justified, baseline-based
		MMJHandwriteStroke stroke = new MMJHandwriteStroke(Color.BLACK, MMJHandwriteStroke.LineWidthType.NORMAL,
				MMJHandwriteStroke.StrokePointsGranularityType.FDI_HIGH);
		// Five points from x 20 to 120, all at y -60, which is 60 above the baseline at 0 and
		// inside the block's 150-high box.
		for (int x = 20; x <= 120; x += 25) {
			stroke.points().add(new PointF(x, -60));
		}
		stroke.bounds().set(20, -60, 120, -60);
		MMJHandwriteStrokes block = new MMJHandwriteStrokes(-150, 0);
		block.getStrokes().add(stroke);
		block.bounds().set(0, -150, 140, 0);
		ArrayList<MMJHandwriteStrokes> blocks = new ArrayList<MMJHandwriteStrokes>();
		blocks.add(block);
		Bundle b = new Bundle();
		b.putParcelableArrayList("data", blocks);
		// Sent through a parcel, as the app's bundle would arrive.
		host.ims.onAppPrivateCommand(MMJPrivateCommandConstants.ACTION_SET_STROKES, acrossProcesses(b));
		host.idle();
		assertEquals(1, received(MMJPrivateCommandConstants.ACTION_RESULT_OF_SET_STROKES).getInt("data"));
		// The strokes were put on the panel and recognised, so the flat line reads as 一.
		assertEquals("一", model().getTopHwrCandidate());

		// Skip sends SKIP_REEDIT to the app and clears the panel, as the stroke count of 0 shows.
		tap("skip_reedit");
		received(MMJPrivateCommandConstants.ACTION_SKIP_REEDIT);
		assertEquals(0, model().getHwStrokes().strokeCount());
		host.ims.onAppPrivateCommand(MMJPrivateCommandConstants.ACTION_END_REEDIT, null);
		// Ending the reedit hides the skip button again.
		assertFalse(find("skip_reedit").isShown());
	}

	@Test
	public void appSetsInputModeAndFilter() throws Exception {
		// With null options the app is a plain one, yet its mode and filter commands still take
		// effect.
		start(null);
		fromApp(MMJPrivateCommandConstants.ACTION_SET_INPUT_MODE, MMJPrivateCommandConstants.INPUT_MODE_KEYBOARD);
		// Keyboard mode shows the keyboard view, and text mode hides it again.
		assertTrue(find("keyboard").isShown());
		fromApp(MMJPrivateCommandConstants.ACTION_SET_INPUT_MODE, MMJPrivateCommandConstants.INPUT_MODE_TEXT);
		assertFalse(find("keyboard").isShown());

		// the app's filter 7 is the Japanese symbols filter (5), shown by the palette at level 6
		fromApp(MMJPrivateCommandConstants.ACTION_SET_FILTER, 7);
		assertEquals(6, ((ImageView) ((ViewGroup) find("select_filter_view")).getChildAt(0)).getDrawable().getLevel());
		host.stroke(100, 100, 200, 100);
		host.idle();
		// With the symbols filter on, the same flat stroke no longer gives 一 as the top candidate.
		assertNotEquals("一", model().getTopHwrCandidate());
	}

	@Test
	public void plainAppsOptionsCannotSwitchOnStrokeMode() {
		// Without the version entry, input_mode=1 is ignored and no stroke-mode button appears.
		start("input_mode=1");
		assertFalse(find("im_stroke").isShown());
		host.stroke(100, 100, 200, 100);
		host.idle();
		// The stroke takes the normal text path: it is recognised, converted and committed as 一.
		host.tapFirstConversionCandidate();
		assertEquals("一", host.text());
		// An app that has not announced support gets no private command at all.
		assertTrue(actions.toString(), actions.isEmpty());
	}

	/** The screen turns: the service restarts input on the same EditorInfo. */
	private void rotate() {
		// Copies the current configuration so that only the orientation changes.
		Configuration config = new Configuration(host.ims.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		host.ims.onConfigurationChanged(config);
		host.idle();
	}

	@Test
	public void plainAppsOptionsStillGiveNoStrokeModeAfterRotation() {
		start("nm");
		rotate();
		// After input restarts on the same EditorInfo, the options are read again and still give
		// no stroke mode.
		assertFalse(find("im_stroke").isShown());
	}

	@Test
	public void imageInputStaysAfterRotation() {
		start("input_mode=4");
		rotate();
		// Image mode taken from the options is still on after the restart.
		assertTrue(host.ims.isImageInputMode());
	}

	@Test
	public void mushroomPluginsResultIsCommittedWhenTheEditorComesBackAndACancelCommitsNothing() {
		// Switches plug-ins on before the IME starts, so the mushroom button is offered; commit
		// writes the value at once.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("is_mushroom_enabled", true).commit();
		ResolveInfo plugin = new ResolveInfo();
		plugin.activityInfo = new ActivityInfo();
		plugin.activityInfo.packageName = "org.example.mushroom";
		plugin.activityInfo.name = "org.example.mushroom.ReplaceActivity";
		// Registers one activity for the plug-in action and category, so the IME finds exactly one
		// plug-in.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(MushProxyActivity.MUSH_ACTION).addCategory(MushProxyActivity.MUSH_CATEGORY), plugin);
		start(null);
		// The cursor sits after abc, so a committed result is appended there.
		host.editor.setText("abc");
		host.editor.setSelection(3);
		// The stroke leaves 一 pending, and that text is handed to the plug-in.
		host.stroke(100, 100, 200, 100);
		host.idle();

		// A cancel commits nothing: the editor keeps abc and the pending 一 is not added.
		runMushroom(Activity.RESULT_CANCELED);
		assertEquals("abc", host.text());
		// A result of OK replaces the pending 一 with the plug-in's 壱, placed after abc.
		runMushroom(Activity.RESULT_OK);
		assertEquals("abc壱", host.text());
	}

	/** Taps the mushroom button; the plug-in gets 一 and answers 壱 with the result code; the editor comes back. */
	private void runMushroom(int resultCode) {
		tap("mushroom");
		Intent proxy = null;
		// Drains every started activity and keeps the last one aimed at MushProxyActivity,
		// skipping any other activity that was started.
		for (Intent it; (it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			if (it.getComponent() != null && MushProxyActivity.class.getName().equals(it.getComponent().getClassName())) {
				proxy = it;
			}
		}
		assertNotNull(proxy);
		// Runs the proxy through its lifecycle with the IME's intent, then takes the plug-in
		// request it started for a result.
		ShadowActivity proxyActivity = shadowOf(Robolectric.buildActivity(MushProxyActivity.class, proxy).setup().get());
		Intent request = proxyActivity.getNextStartedActivityForResult().intent;
		assertEquals("一", request.getStringExtra(MushProxyActivity.REPLACE_KEY));
		// Answers the request with the given code and with 壱 under the same replace key.
		proxyActivity.receiveResult(request, resultCode, new Intent().putExtra(MushProxyActivity.REPLACE_KEY, "壱"));
		// Starting input on the editor again is the point where the IME takes up the stored
		// result.
		host.start(null);
		host.idle();
	}
}
