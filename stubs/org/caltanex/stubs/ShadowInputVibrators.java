package org.caltanex.stubs;

import android.hardware.input.InputManagerGlobal;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.view.InputDevice;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the input service's controller motors, which Robolectric lacks: an input device
 * built with a vibrator has one motor, and each motor keeps the effect it plays until it is
 * cancelled.
 */
@Implements(InputManagerGlobal.class)
public class ShadowInputVibrators extends ShadowInputManagerGlobal {
	/** The effect that each device's motor plays, by device id. */
	public static final Map<Integer, VibrationEffect> playing = new HashMap<>();

	@Implementation
	protected int[] getVibratorIds(int deviceId) {
		InputDevice device = InputDevice.getDevice(deviceId);
		return device != null && ReflectionHelpers.<Boolean>getField(device, "mHasVibrator")
				? new int[] { 0 } : new int[0];
	}

	@Implementation
	protected void vibrate(int deviceId, VibrationEffect effect, IBinder token) {
		playing.put(deviceId, effect);
	}

	@Implementation
	protected void cancelVibrate(int deviceId, IBinder token) {
		playing.remove(deviceId);
	}
}
