/*
 * Works the touch layout editor through the overlay: it is opened by a tap or by the engine in
 * mode 2, the sword control is dragged, resized, reset and shrunk, and Done or Back closes it.
 * Each test reads what reached the "veil-touch" preferences, and a wider screen checks that old
 * positions move into the 16:9 area only once.
 */
package org.caltanex.originalengine;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.caltanex.stubs.ShadowVeilActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * On a 640x360 screen the editor's footer buttons sit 343 pixels down: - at x 393, + at 445,
 * the controls toggle at 499, Reset at 558 and Done at 606.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class LayoutEditorTest {
	/**
	 * The footer row's height as a fraction of the screen: 343 / 360, about 0.953.
	 */
	private static final float FOOTER = 343 / 360f;
	private final SharedPreferences saved =
			RuntimeEnvironment.getApplication().getSharedPreferences("veil-touch", 0);

	@Test
	public void editLayoutDragsResizesAndDoneSaves() {
		GameScreen screen = new GameScreen(1);
		// This spot near the top opens the editor.
		screen.tap(.646f, .15f);
		// The drag starts on the sword control and ends at .625, .5, where the saved position
		// lands.
		screen.touch(ACTION_DOWN, .921f, .65f);
		screen.touch(ACTION_MOVE, .625f, .5f);
		screen.touch(ACTION_UP, .625f, .5f);
		// One press of + leaves the sword at the size .132 saved below.
		screen.tap(445 / 640f, FOOTER);
		// The toggle turns gameplay controls off, so the input sent is all zeros, the enabled flag
		// included.
		screen.tap(499 / 640f, FOOTER);
		assertEquals("0 0 0 0 0 0 0 0 0", GameScreen.lastInput());
		screen.tap(606 / 640f, FOOTER);
		// Done stores the dragged position, the new size, the disabled controls and the
		// full-display-layout flag.
		assertTrue(saved.getBoolean("full-display-layout", false));
		assertFalse(saved.getBoolean("enabled", true));
		assertEquals(.625f, saved.getFloat("sword.x", 0), 1e-4f);
		assertEquals(.5f, saved.getFloat("sword.y", 0), 1e-4f);
		assertEquals(.132f, saved.getFloat("sword.size", 0), 1e-4f);
	}

	@Test
	public void resetAndMinusThenBackClosesTheEngineOpenedEditor() {
		GameScreen screen = new GameScreen(2);
		screen.touch(ACTION_DOWN, .921f, .65f);
		screen.touch(ACTION_MOVE, .625f, .5f);
		screen.touch(ACTION_UP, .625f, .5f);
		// Reset returns the sword to .921 despite the drag; the tap on that spot then selects it
		// and minus shrinks it to the saved .114.
		screen.tap(558 / 640f, FOOTER);
		screen.tap(.921f, .65f);
		screen.tap(393 / 640f, FOOTER);
		// Back to mode 1 before Back, so the engine no longer holds the editor open; afterwards a
		// touch on the sword presses button 16384 again.
		ShadowVeilActivity.mode = 1;
		screen.pulse(100);
		screen.activity.onBackPressed();
		assertEquals(.921f, saved.getFloat("sword.x", 0), 1e-4f);
		assertEquals(.114f, saved.getFloat("sword.size", 0), 1e-4f);
		screen.touch(ACTION_DOWN, .921f, .65f);
		assertEquals("1 16384 0 0 0 0 0 0 0", GameScreen.lastInput());
	}

	@Test
	@Config(qualifiers = "w800dp-h360dp-land")
	public void legacyPositionsAreConvertedOnce() {
		// Old-style values put Move at the screen's left edge, half way down.
		saved.edit().putFloat("move.x", 0).putFloat("move.y", .5f).commit();
		// The 16:9 area is 640 pixels wide with 80 on each side, so Edit Layout moves to x .6168.
		GameScreen screen = new GameScreen(1);
		screen.tap(.6168f, .15f);
		screen.tap(776 / 800f, FOOTER);
		// 0.1 of 800 is 80 pixels, the left edge of the 16:9 area, so the old x 0 now maps into
		// that area.
		assertEquals(.1f, saved.getFloat("move.x", 0), 1e-4f);
		// Destroying and starting again shows the stored .1 is not converted a second time: a
		// finger at x .1 still lands on Move.
		screen.controller.pause().stop().destroy();
		// Move stays at x 80 pixels, where a finger lands on it and pushes it fully right.
		screen = new GameScreen(1);
		screen.touch(ACTION_DOWN, .1f, .5f);
		screen.touch(ACTION_MOVE, .25f, .5f);
		// Moving from .1 to .25 of 800 pixels is 120 pixels right, enough for the full 32767 move
		// x.
		assertEquals("1 0 0 0 0 32767 0 0 0", GameScreen.lastInput());
	}
}
