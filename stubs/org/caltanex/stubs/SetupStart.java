package org.caltanex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Host start, not a test: starts the manifest's launcher activity under Robolectric as Android
 * would, and plays the user: it answers the folder picker with -Dfolder and the file picker with
 * -Dcompiler through the documents stand-in, prints each dialog as it comes, and saves the last
 * screen to target/setup.png. It stops where the user would have to decide, or when the game starts.
 * Run: mvn -B test -Dtest=SetupStart -Dfolder=/path/to/game [-Dcompiler=/path/to/file]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupStart {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(
				launch.getComponent().getClassName()), launch).setup().get();
		String folder = System.getProperty("folder"), compiler = System.getProperty("compiler");
		String shown = null;
		for (long waited = 0; waited < 600_000; waited += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(activity).peekNextStartedActivity();
			if (started != null && started.getComponent() != null) {
				System.out.println("started " + started.getComponent().getClassName());
				break;
			}
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			if (dialog == null || !dialog.isShowing()) continue;
			ShadowAlertDialog shadow = shadowOf(dialog);
			String text = shadow.getTitle() + ": " + shadow.getMessage();
			if (!text.equals(shown)) System.out.println(shown = text);
			Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (button == null || button.getVisibility() != Button.VISIBLE) continue;
			boolean forFolder = button.getText().equals("Choose folder");
			String answer = forFolder ? folder : button.getText().equals("Choose file") ? compiler : null;
			if (answer == null) break;
			button.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
			Uri picked = forFolder ? LocalDocuments.tree(new File(answer))
					: LocalDocuments.document(new File(answer));
			System.out.println("picked " + answer);
			if (forFolder) folder = null; else compiler = null;
			shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
		}
		Screenshot.save(activity, "setup");
	}
}
