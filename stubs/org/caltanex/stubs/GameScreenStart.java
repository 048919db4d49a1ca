package org.caltanex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.caltanex.originalengine.VeilActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Host start, not a test: starts VeilActivity under Robolectric as Android would, with the engine
 * stand-in on the screen that -Dscreen names, prints what the engine received and saves the screen
 * to target/game-screen-SCREEN.png. Run: mvn -B test -Dtest=GameScreenStart -Dscreen=title
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h432dp-land-xhdpi")
public class GameScreenStart {
	/** The engine's modes by name; "title" is the title screen, where no mode is set. */
	private static final List<String> SCREENS =
			Arrays.asList("none", "gameplay", "editor", "controls", "mash", "tutorial", "trigger");

	@Test
	public void start() throws IOException {
		String screen = System.getProperty("screen", "gameplay");
		ShadowVeilActivity.titleVisible = screen.equals("title") ? 1 : 0;
		ShadowVeilActivity.mode = screen.equals("title") ? 0 : SCREENS.indexOf(screen);
		if (ShadowVeilActivity.mode < 0) throw new IllegalArgumentException("Screens: title, " + SCREENS);
		ActivityController<VeilActivity> controller =
				Robolectric.buildActivity(VeilActivity.class).setup().windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		String last = null;
		for (String call : ShadowVeilActivity.received) {
			if (!call.equals(last)) System.out.println("engine received: " + call);
			last = call;
		}
		Screenshot.save(controller.get(), "game-screen-" + screen);
	}
}
