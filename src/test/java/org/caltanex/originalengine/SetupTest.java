/*
 * Launches the manifest's launcher activity with no installed game, so it asks for a folder, and
 * answers the document-tree picker with temporary folders through the LocalDocuments stub. The
 * import runs on a background thread, so each test waits for its outcome dialog and checks the
 * missing-file message. Other checks are that a canceled picker leaves the prompt up and that
 * rotating keeps the same activity and dialog.
 */
package org.caltanex.originalengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.caltanex.stubs.LocalDocuments;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	@Rule
	public final TemporaryFolder game = new TemporaryFolder();

	/** Starts the manifest's launcher activity; it prompts for the game folder. */
	private static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// The launcher class comes from the package's launch intent, so the test follows whatever
		// activity the manifest names.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<? extends Activity> setup = Robolectric.buildActivity(Class.forName(
				launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		// Fresh test storage holds no game, so the first dialog is always the import prompt.
		assertEquals("Import the game", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		return setup;
	}

	/** Presses the prompt's button and answers the folder picker. */
	private static void pick(Activity setup, int result, File folder) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the button's click start the picker before it is read back.
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult picker = shadowOf(setup).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		// The tree is sent even with RESULT_CANCELED, since SetupActivity reads the data only when
		// the result is RESULT_OK.
		shadowOf(setup).receiveResult(picker.intent, result, new Intent().setData(LocalDocuments.tree(folder)));
	}

	@Test
	public void theLauncherImportsThePickedFolder() throws Exception {
		Activity setup = launch().get();
		// With data/videos present the data check passes, so the first missing name reported is
		// the title video's.
		game.newFolder("data", "videos");
		pick(setup, Activity.RESULT_OK, game.getRoot());
		// The progress dialog appears before the background import ends.
		assertEquals("Importing the game", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		AlertDialog outcome = GameScreen.awaitDialog("Could not import the game");
		// The hidden title video name is the first one missing.
		assertTrue(shadowOf(outcome).getMessage().toString().startsWith("Missing . "));
		// A failed import asks again with the folder picker.
		assertEquals("Choose folder", outcome.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void aFolderWithoutDataFailsAndACanceledPickerKeepsThePrompt() throws Exception {
		Activity setup = launch().get();
		// The bare temporary root has no data folder.
		pick(setup, Activity.RESULT_OK, game.getRoot());
		AlertDialog outcome = GameScreen.awaitDialog("Could not import the game");
		assertTrue(shadowOf(outcome).getMessage().toString().startsWith("Missing data. "));
		// A canceled picker shows the stored prompt again, which here is the failure dialog
		// itself.
		pick(setup, Activity.RESULT_CANCELED, game.getRoot());
		assertTrue(outcome.isShowing());
	}

	@Test
	public void turningThePhoneKeepsTheSetupAndItsPrompt() throws Exception {
		ActivityController<? extends Activity> setup = launch();
		Activity started = setup.get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// Adding land changes orientation; the same activity and the same showing prompt
		// afterwards prove the change is handled without recreating it.
		RuntimeEnvironment.setQualifiers("+land");
		setup.configurationChange();
		assertSame(started, setup.get());
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(prompt.isShowing());
	}
}
