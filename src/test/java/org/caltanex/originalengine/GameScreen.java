package org.caltanex.originalengine;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.caltanex.stubs.ShadowVeilActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts VeilActivity as Android does, with the engine stand-in in the given mode, and touches
 * its overlay at fractions of the screen.
 */
final class GameScreen {
	final ActivityController<VeilActivity> controller;
	final VeilActivity activity;
	final ShadowVeilActivity engine;
	final View overlay;

	GameScreen(int mode) {
		ShadowVeilActivity.reset();
		ShadowVeilActivity.mode = mode;
		controller = Robolectric.buildActivity(VeilActivity.class).setup().windowFocusChanged(true);
		activity = controller.get();
		engine = Shadow.extract(activity);
		shadowOf(Looper.getMainLooper()).idle();
		overlay = windows().get(1);
		pulse(100);
	}

	List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
	}

	/** Lets the engine's pulse run, then draws the overlay as the screen would. */
	void pulse(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		overlay.draw(new Canvas(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888)));
	}

	boolean touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
				x * overlay.getWidth(), y * overlay.getHeight(), 0));
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Runs the UI thread's work until a dialog whose title starts so shows, as a background job ends. */
	static AlertDialog awaitDialog(String title) throws InterruptedException {
		for (int waited = 0; waited < 10_000; waited += 10) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing() && shadowOf(dialog).getTitle().toString().startsWith(title)) return dialog;
			Thread.sleep(10);
		}
		throw new AssertionError("No dialog " + title);
	}

	/** The engine calls other than input, in order. */
	static List<String> calls() {
		List<String> calls = new ArrayList<>();
		for (String call : ShadowVeilActivity.received) if (!call.startsWith("input")) calls.add(call);
		return calls;
	}

	/** The last input's values: enabled, buttons, left, right, cast, move x, y, look x, y. */
	static String lastInput() {
		List<String> received = ShadowVeilActivity.received;
		for (int i = received.size() - 1; ; i--) {
			if (received.get(i).startsWith("input ")) return received.get(i).substring(6);
		}
	}
}
