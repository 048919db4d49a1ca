package org.caltanex.stubs;

import java.util.ArrayList;
import java.util.List;

import org.caltanex.originalengine.VeilActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native engine behind VeilActivity's native methods. It renders nothing: it
 * reports the screen that a run sets in its static fields, and records what the activity sends
 * it, in order. It also makes the engine's calls into the activity, by reflection as JNI does.
 */
@Implements(VeilActivity.class)
public class ShadowVeilActivity extends ShadowNativeActivity {
	/** What the engine reports: the screen mode, the title screen flag and a finisher marker. */
	public static volatile int mode = 1, titleVisible, finisherPosition;
	/** What the engine received: "input" and its nine values, "menu" and its slot, "finisher", "mash". */
	public static final List<String> received = new ArrayList<>();

	@RealObject
	private VeilActivity activity;

	/** Robolectric does not reset a configured shadow's state, so each run starts with this. */
	public static void reset() {
		mode = 1;
		titleVisible = 0;
		finisherPosition = 0;
		synchronized (received) {
			received.clear();
		}
	}

	private static int record(String call) {
		synchronized (received) {
			received.add(call);
		}
		return 0;
	}

	@Implementation
	protected static int aspect() {
		return 17778;
	}

	@Implementation
	protected static int input(int enabled, int buttons, int left, int right, int cast, int moveX,
			int moveY, int lookX, int lookY) {
		return record("input " + enabled + " " + buttons + " " + left + " " + right + " " + cast
				+ " " + moveX + " " + moveY + " " + lookX + " " + lookY);
	}

	@Implementation
	protected static int menu(int slot) {
		return record("menu " + slot);
	}

	@Implementation
	protected static int finisher() {
		return record("finisher");
	}

	@Implementation
	protected static int mash() {
		return record("mash");
	}

	@Implementation
	protected static int mode() {
		return mode;
	}

	@Implementation
	protected static int titleVisible() {
		return titleVisible;
	}

	@Implementation
	protected static int finisherPosition() {
		return finisherPosition;
	}

	/** The engine asks for every display mode's size. */
	public int[] callGameDisplaySizes() {
		return ReflectionHelpers.callInstanceMethod(activity, "gameDisplaySizes");
	}

	/** The engine asks for the window size, width in the high 32 bits. */
	public long callGameWindowSize() {
		return ReflectionHelpers.callInstanceMethod(activity, "gameWindowSize");
	}

	/** The engine sets a controller's rumble, each motor 0..65535. */
	public void callRumbleController(int controllerId, int large, int small) {
		ReflectionHelpers.callInstanceMethod(activity, "rumbleController",
				ClassParameter.from(int.class, controllerId), ClassParameter.from(int.class, large),
				ClassParameter.from(int.class, small));
	}
}
