package com.velrelor.mazec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.inputmethod.ImeTracker;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.internal.infra.AndroidFuture;
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;
import com.velrelor.mazec.ui.HandWritingView;
import com.velrelor.mazec.ui.MazecView;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

/**
 * Plays the Android host's part for the IME: creates MazecIms, binds it to an editor (an EditText
 * in an activity), shows the input window and runs the main and background message queues.
 */
public class ImeHost {
	public final MazecIms ims;
	public final Activity editorActivity;
	public final EditText editor;
	public EditorInfo editorInfo;
	public InputConnection inputConnection;
	/** Wraps the editor's InputConnection on each start (null: the editor's own), e.g. to record private commands. */
	private UnaryOperator<InputConnection> connectionWrapper;
	/** The host whose editor's selection changes reach its IME: the one made last. */
	private static ImeHost bound;
	/** The editor's selection and composing region as last handed to the IME, as the input method manager keeps them. */
	private int selStart, selEnd, candidatesStart, candidatesEnd;

	public ImeHost() {
		ims = Robolectric.buildService(MazecIms.class).create().get();
		try {
			// what InputMethodImpl.attachToken does, without a display area
			Field window = InputMethodService.class.getDeclaredField("mWindow");
			window.setAccessible(true);
			Object softInputWindow = window.get(ims);
			Method setToken = softInputWindow.getClass().getDeclaredMethod("setToken", IBinder.class);
			setToken.setAccessible(true);
			setToken.invoke(softInputWindow, new Binder());
			// the system hides the window of an IME that asks to hide itself (requestHideSelf)
			Field privOps = InputMethodService.class.getDeclaredField("mPrivOps");
			privOps.setAccessible(true);
			((InputMethodPrivilegedOperations) privOps.get(ims)).set(new IInputMethodPrivilegedOperations.Default() {
				@Override
				public void hideMySoftInput(ImeTracker.Token token, int flags, int reason, AndroidFuture future) {
					hide();
					future.complete(null);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		idle();
		editorActivity = Robolectric.buildActivity(Activity.class).setup().get();
		editor = new EditText(editorActivity);
		editorActivity.setContentView(editor);
		editor.requestFocus();
		bound = this;
		// the window manager gives the editor's window focus, so the key events the IME sends reach it
		editorActivity.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
	}

	/** Hides the IME window as the system does: hideWindow, then the window manager makes it invisible. */
	public void hide() {
		ims.hideWindow();
		((ViewRootImpl) ims.getWindow().getWindow().getDecorView().getParent()).dispatchAppVisibility(false);
	}

	/** Starts input on the editor with the given app options (null for a plain app) and shows the IME. */
	public MazecView start(String privateImeOptions) {
		editorInfo = new EditorInfo();
		editorInfo.inputType = InputType.TYPE_CLASS_TEXT;
		editorInfo.packageName = editorActivity.getPackageName();
		inputConnection = editor.onCreateInputConnection(editorInfo);
		if (connectionWrapper != null) {
			inputConnection = connectionWrapper.apply(inputConnection);
		}
		editorInfo.privateImeOptions = privateImeOptions;
		try {
			Method m = InputMethodService.class.getDeclaredMethod("doStartInput", InputConnection.class, EditorInfo.class, boolean.class);
			m.setAccessible(true);
			m.invoke(ims, inputConnection, editorInfo, false);
			selStart = editorInfo.initialSelStart;
			selEnd = editorInfo.initialSelEnd;
			candidatesStart = -1;
			candidatesEnd = -1;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		ims.showWindow(true);
		// the window manager makes the shown input method window visible
		((ViewRootImpl) ims.getWindow().getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
		idle();
		return (MazecView) ims.getInputView();
	}

	/** Like start(String), with the editor's InputConnection wrapped by the given factory on this and later starts. */
	public MazecView start(String privateImeOptions, UnaryOperator<InputConnection> wrapper) {
		connectionWrapper = wrapper;
		return start(privateImeOptions);
	}

	/**
	 * The input method manager's part in selection changes: the editor reports each change of its
	 * selection or composing region (after a batch edit, or a selection set outside one), and the
	 * manager hands it on to the bound IME's onUpdateSelection, on the IME's own thread, when it
	 * differs from the last one handed on.
	 */
	@Implements(InputMethodManager.class)
	public static class SelectionReporter extends ShadowInputMethodManager {
		@Implementation
		protected void updateSelection(View view, int selStart, int selEnd, int candidatesStart, int candidatesEnd) {
			ImeHost host = bound;
			if (host == null || view != host.editor || host.inputConnection == null
					|| (selStart == host.selStart && selEnd == host.selEnd
					&& candidatesStart == host.candidatesStart && candidatesEnd == host.candidatesEnd)) {
				return;
			}
			final int oldSelStart = host.selStart;
			final int oldSelEnd = host.selEnd;
			host.selStart = selStart;
			host.selEnd = selEnd;
			host.candidatesStart = candidatesStart;
			host.candidatesEnd = candidatesEnd;
			new Handler(Looper.getMainLooper()).post(() -> host.ims.onUpdateSelection(oldSelStart, oldSelEnd, selStart, selEnd, candidatesStart, candidatesEnd));
		}
	}

	/** Runs both message queues until the background handler has nothing left and the main looper is idle. */
	public void idle() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (!waitForBackground()) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the background handler has run what was sent to it so far; false when there is no handler. */
	public boolean waitForBackground() {
		final CountDownLatch done = new CountDownLatch(1);
		BackgroundTaskHandler bk = BackgroundTaskHandler.getHandler();
		if (bk == null) {
			return false;
		}
		bk.post(new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		});
		try {
			done.await(20, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	/** Writes one stroke on the handwriting view as touch events. */
	public void stroke(float... xy) {
		HandWritingView v = (HandWritingView) ims.getInputView().findViewById(RHelper.getResource("id.handwriting_view"));
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
	}

	/** Taps a view at (x, y) in its own coordinates. */
	public void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Taps the first cell of the conversion result strip. */
	public void tapFirstConversionCandidate() {
		View cnv = ims.getInputView().findViewById(RHelper.getResource("id.cnv_result_view"));
		tap(cnv, 10, cnv.getHeight() / 2f);
	}

	public String text() {
		return editor.getText().toString();
	}
}
