/*
 * Builds a rounded "Game Files" button and shows it as its own panel window in the activity's
 * top-right corner, running the given tap action on each click. The shown flag pairs every add
 * with one remove, so the same view is never added twice or removed while absent.
 */
package org.caltanex.originalengine;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;

/**
 * The title screen's Game Files button, a small panel window over the game.
 */
final class UpdateBadge {
	/**
	 * The touch overlay's panel and label colours.
	 */
	private static final int PANEL = 0xef111819, IVORY = 0xffece5d3;
	private final Activity activity;
	private final Button button;
	private boolean shown;

	/**
	 * The button is built here but stays off screen until show(true) adds it.
	 */
	UpdateBadge(Activity activity, Runnable tap) {
		this.activity = activity;
		button = new Button(activity);
		button.setText("Game Files");
		button.setAllCaps(false);
		button.setTextColor(IVORY);
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(PANEL);
		// The corner radius is 8 density-independent pixels, for example 16 pixels at density 2.
		shape.setCornerRadius(8 * activity.getResources().getDisplayMetrics().density);
		button.setBackground(shape);
		button.setOnClickListener(view -> tap.run());
	}

	/**
	 * Adds or removes the button; a repeated call with the same value does nothing.
	 */
	void show(boolean visible) {
		if (visible == shown) {
			return;
		}
		shown = visible;
		if (!visible) {
			activity.getWindowManager().removeViewImmediate(button);
			return;
		}
		float density = activity.getResources().getDisplayMetrics().density;
		WindowManager.LayoutParams placement = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		placement.gravity = Gravity.TOP | Gravity.END;
		// With top-end gravity these offsets count in from the top and right edges: 16 dp each, so
		// at density 2.625 they are round(42.0) = 42 pixels.
		placement.x = placement.y = Math.round(16 * density);
		// The token comes from the activity's decor view, so the badge can only be added once the
		// activity window is attached.
		placement.token = activity.getWindow().getDecorView().getWindowToken();
		placement.setTitle("Game Files badge");
		activity.getWindowManager().addView(button, placement);
	}
}
