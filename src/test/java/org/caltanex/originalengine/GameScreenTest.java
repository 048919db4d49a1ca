package org.caltanex.originalengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Display;
import android.view.WindowManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class GameScreenTest {
	@Test
	public void startsThroughTheStandIns() {
		GameScreen screen = new GameScreen(1);
		File external = screen.activity.getExternalFilesDir(null);
		assertTrue(new File(external, "offline-saves/working").isDirectory());
		// The same 31-byte profile that OfflineProfileTest expects from prepareLocalProfile.
		assertEquals(31, new File(external, "offline-profile.bin").length());
		assertTrue(new File(external, "render-scale").isFile());
		WindowManager.LayoutParams panel = (WindowManager.LayoutParams) screen.overlay.getLayoutParams();
		assertTrue(screen.overlay.isAttachedToWindow());
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, panel.type);
		assertEquals(screen.activity.getWindow().getDecorView().getWindowToken(), panel.token);
		// Only the enabled flag is 1; every button, trigger and stick value is zero.
		assertEquals("1 0 0 0 0 0 0 0 0", GameScreen.lastInput());
	}

	@Test
	public void displayFactsAndThe120HzMode() {
		ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, 640, 360, 60),
				new Display.Mode(2, 1280, 720, 120), new Display.Mode(3, 640, 360, 120));
		GameScreen screen = new GameScreen(1);
		// Sizes come back as width and height pairs in the order the modes were registered.
		assertArrayEquals(new int[] { 640, 360, 1280, 720, 640, 360 }, screen.engine.callGameDisplaySizes());
		// Width sits in the upper 32 bits and height in the lower 32: 640 << 32 | 360.
		assertEquals(640L << 32 | 360, screen.engine.callGameWindowSize());
		// Mode 3 wins over mode 2: both run at 120 Hz, but only mode 3 matches the 640x360 screen.
		assertEquals(3, screen.activity.getWindow().getAttributes().preferredDisplayModeId);
	}

	@Test
	public void aControllerConnectingKeepsTheGameRunning() {
		GameScreen screen = new GameScreen(1);
		// A game controller or keyboard arriving changes the keyboard and navigation facts.
		RuntimeEnvironment.setQualifiers("+qwerty-dpad");
		// The activity afterwards is the same object, so this change is handled in place and the
		// overlay stays attached instead of being rebuilt.
		screen.controller.configurationChange();
		assertSame(screen.activity, screen.controller.get());
		assertTrue(screen.overlay.isAttachedToWindow());
	}
}
