package org.caltanex.originalengine;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.List;

import org.caltanex.stubs.ShadowVeilActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * On a 640x360 screen the game view fills it, and a control's radius is size * 180 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class TouchControlsTest {
	@Test
	public void aTapHoldsItsButtonFor72Milliseconds() {
		GameScreen screen = new GameScreen(1);
		// The sword tap presses 16384 at once; it is still held after 60 ms and released by 100
		// ms.
		screen.tap(.921f, .65f);
		assertEquals("1 16384 0 0 0 0 0 0 0", GameScreen.lastInput());
		screen.pulse(60);
		assertEquals("1 16384 0 0 0 0 0 0 0", GameScreen.lastInput());
		screen.pulse(40);
		assertEquals("1 0 0 0 0 0 0 0 0", GameScreen.lastInput());
	}

	@Test
	public void blockAbilitiesAndReckoningDriveTheTriggers() {
		GameScreen screen = new GameScreen(1);
		// Holding this control puts the left trigger at 255.
		screen.touch(ACTION_DOWN, .824f, .61f);
		assertEquals("1 0 255 0 0 0 0 0 0", GameScreen.lastInput());
		screen.touch(ACTION_UP, .824f, .61f);
		// 80 ms passes between presses so the previous release has settled before the next touch.
		screen.pulse(80);
		// This control drives the right trigger.
		screen.touch(ACTION_DOWN, .735f, .83f);
		assertEquals("1 0 0 255 0 0 0 0 0", GameScreen.lastInput());
		screen.touch(ACTION_UP, .735f, .83f);
		screen.pulse(80);
		// This control sets both triggers together.
		screen.touch(ACTION_DOWN, .832f, .49f);
		assertEquals("1 0 255 255 0 0 0 0 0", GameScreen.lastInput());
	}

	@Test
	public void theTriggerLessonTakesOnlyTheTriggers() {
		// In mode 6 the sword touch sends nothing, while the trigger control still works.
		GameScreen screen = new GameScreen(6);
		screen.touch(ACTION_DOWN, .921f, .65f);
		assertEquals("1 0 0 0 0 0 0 0 0", GameScreen.lastInput());
		screen.touch(ACTION_UP, .921f, .65f);
		screen.touch(ACTION_DOWN, .824f, .61f);
		assertEquals("1 0 255 0 0 0 0 0 0", GameScreen.lastInput());
	}

	@Test
	public void theSticksHaveADeadZoneAndRescale() {
		GameScreen screen = new GameScreen(1);
		// The Move circle sits at 92.8, 280.8 with a radius of 35.1 pixels.
		screen.touch(ACTION_DOWN, (92.8f + 35.1f * .1f) / 640, .78f);
		assertEquals("1 0 0 0 0 0 0 0 0", GameScreen.lastInput());
		// At 56% of the radius move x is 16383, half of full scale rather than 56%, so the dead
		// zone is taken out of the range before scaling.
		screen.touch(ACTION_MOVE, (92.8f + 35.1f * .56f) / 640, .78f);
		assertEquals("1 0 0 0 0 16383 0 0 0", GameScreen.lastInput());
		// Lifting the finger returns the stick to zero.
		screen.touch(ACTION_UP, (92.8f + 35.1f * .56f) / 640, .78f);
		assertEquals("1 0 0 0 0 0 0 0 0", GameScreen.lastInput());
		// An empty spot in the right half becomes a camera stick centred where the finger lands.
		screen.touch(ACTION_DOWN, .6f, .5f);
		// 0.2 of 640 is 128 pixels right of where the finger landed, which gives full look x
		// within 1 while look y stays 0.
		screen.touch(ACTION_MOVE, .8f, .5f);
		String[] look = GameScreen.lastInput().split(" ");
		assertEquals(32767, Integer.parseInt(look[7]), 1);
		assertEquals("0", look[8]);
	}

	@Test
	public void menusFireOnlyWhenLiftedOverTheirControl() {
		GameScreen screen = new GameScreen(1);
		// The first tap fires menu 2; the second touch starts on a control but lifts at
		// mid-screen, so it fires nothing.
		screen.tap(.475f, .15f);
		screen.touch(ACTION_DOWN, .532f, .15f);
		screen.touch(ACTION_UP, .532f, .5f);
		// Ability slot 2 sits 263 game units left of the slot origin, 30 above the bottom.
		screen.tap((320 + 10 - 263 * .5f) / 640, (360 - 15) / 360f);
		assertEquals(Arrays.asList("menu 2", "menu 12"), GameScreen.calls());
	}

	@Test
	public void aFinisherStartsFromInteractOrItsMarker() {
		GameScreen screen = new GameScreen(1);
		ShadowVeilActivity.finisherPosition = 461801;
		screen.pulse(100);
		screen.tap(.922f, .49f);
		screen.tap(.5f, .5f);
		assertEquals(Arrays.asList("finisher", "finisher"), GameScreen.calls());
		assertEquals("1 0 0 0 0 0 0 0 0", GameScreen.lastInput());
	}

	@Test
	public void withGameplayControlsOffOnlyTheGameMenuWorks() {
		// Controls are stored as off before start: the sword touch is refused and input is all
		// zeros, yet the game menu spot still calls menu 1.
		RuntimeEnvironment.getApplication().getSharedPreferences("veil-touch", 0).edit()
				.putBoolean("enabled", false).commit();
		GameScreen screen = new GameScreen(1);
		assertFalse(screen.touch(ACTION_DOWN, .921f, .65f));
		screen.tap(.418f, .15f);
		assertEquals("0 0 0 0 0 0 0 0 0", GameScreen.lastInput());
		assertEquals(Arrays.asList("menu 1"), GameScreen.calls());
	}

	@Test
	public void mashAndTutorialButtonsSendMash() {
		// The three taps across modes 4 and 5 yield exactly two mash calls.
		GameScreen screen = new GameScreen(4);
		screen.tap(577 / 640f, 310 / 360f);
		screen.tap(.5f, .5f);
		ShadowVeilActivity.mode = 5;
		screen.pulse(100);
		screen.tap(.5f, 205 / 360f);
		assertEquals(Arrays.asList("mash", "mash"), GameScreen.calls());
	}

	@Test
	public void losingFocusSendsTheNeutralState() {
		GameScreen screen = new GameScreen(1);
		screen.touch(ACTION_DOWN, .921f, .65f);
		// Losing focus while the sword is held makes the last call the enabled neutral input, so
		// no button stays pressed.
		screen.controller.windowFocusChanged(false);
		List<String> received = ShadowVeilActivity.received;
		assertEquals("input 1 0 0 0 0 0 0 0 0", received.get(received.size() - 1));
	}
}
