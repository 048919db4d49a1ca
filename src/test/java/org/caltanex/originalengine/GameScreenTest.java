package org.caltanex.originalengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.caltanex.stubs.ShadowVeilActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	@Test
	public void startsThroughTheStandIns() {
		ActivityController<VeilActivity> controller = Robolectric.buildActivity(VeilActivity.class).setup();
		VeilActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		File external = activity.getExternalFilesDir(null);
		assertTrue(new File(external, "offline-saves/working").isDirectory());
		assertTrue(new File(external, "offline-profile.bin").isFile());
		assertTrue(new File(external, "render-scale").isFile());
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		System.out.println(views);
		for (View v : views) System.out.println(v + " " + v.getWidth() + "x" + v.getHeight() + " " + v.getLayoutParams());
		System.out.println(ShadowVeilActivity.received.subList(0, Math.min(5, ShadowVeilActivity.received.size())));
		System.out.println(activity.hasWindowFocus());
	}
}
