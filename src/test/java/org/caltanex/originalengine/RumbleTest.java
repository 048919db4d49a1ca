package org.caltanex.originalengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.VibrationEffect;
import android.view.InputDevice;

import org.caltanex.stubs.ShadowInputVibrators;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RumbleTest {
	private final GameScreen screen = new GameScreen(1);

	private void connect(int id, String name, boolean vibrator) {
		// Clearing first means only effects started after this device connects are seen.
		ShadowInputVibrators.playing.clear();
		shadowOf(screen.activity.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
				.setId(id).setName(name).setVendorId(1).setProductId(2).setHasVibrator(vibrator).build());
	}

	private static VibrationEffect repeating(int amplitude) {
		// One 100 ms step repeated from index 0, so it plays until stopped.
		return VibrationEffect.createWaveform(new long[] { 100 }, new int[] { amplitude }, 0);
	}

	@Test
	public void rumbleRepeatsAtTheScaledAmplitudeUntilStrengthZero() {
		connect(7, "Pad", true);
		// A second strength of 32768 gives amplitude 128, and 65535 in the first gives the full
		// 255.
		screen.engine.callRumbleController(7, 100, 32768);
		assertEquals(repeating(128), ShadowInputVibrators.playing.get(7));
		screen.engine.callRumbleController(7, 65535, 0);
		assertEquals(repeating(255), ShadowInputVibrators.playing.get(7));
		// Both strengths at zero stop the vibration, leaving nothing playing.
		screen.engine.callRumbleController(7, 0, 0);
		assertTrue(ShadowInputVibrators.playing.isEmpty());
	}

	@Test
	public void aControllerWithoutAMotorUsesItsOneRumbleCompanion() {
		connect(7, "Pad", false);
		// Device 7 has no motor, so its rumble plays on device 8, and a strength of 1 still gives
		// amplitude 1 rather than 0.
		connect(8, "Pad (rumble)", true);
		screen.engine.callRumbleController(7, 1, 0);
		assertEquals(repeating(1), ShadowInputVibrators.playing.get(8));
		screen.engine.callRumbleController(7, 0, 0);
		// With a second rumble device connected the motorless pad's rumble plays nowhere.
		connect(9, "Other (rumble)", true);
		screen.engine.callRumbleController(7, 1, 0);
		assertTrue(ShadowInputVibrators.playing.isEmpty());
	}
}
