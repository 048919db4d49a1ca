package org.caltanex.stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The host's screen for the start commands: draws an activity's windows, where the window manager
 * places them and in the order they were added, into a PNG under target/.
 */
final class Screenshot {
	static void save(Activity activity, String name) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
			WindowManager.LayoutParams placement = (WindowManager.LayoutParams) window.getLayoutParams();
			Rect at = new Rect();
			Gravity.apply(placement.gravity, window.getWidth(), window.getHeight(),
					new Rect(0, 0, shot.getWidth(), shot.getHeight()), placement.x, placement.y, at);
			canvas.save();
			canvas.translate(at.left, at.top);
			window.draw(canvas);
			canvas.restore();
		}
		String file = "target/" + name + ".png";
		try (FileOutputStream output = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, output);
		}
		System.out.println("saved " + file);
	}
}
