package org.caltanex.originalengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;

import java.io.File;

import org.caltanex.stubs.LocalDocuments;
import org.caltanex.stubs.ShadowVeilActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class GameFilesMenuTest {
	/**
	 * The picked tree is src/test, which holds no installed game, so the import ends in the
	 * failure dialog.
	 */
	private final Intent picked = new Intent().setData(LocalDocuments.tree(new File("src/test")));

	private static GameScreen titleScreen() {
		GameScreen screen = new GameScreen(0);
		ShadowVeilActivity.titleVisible = 1;
		screen.pulse(100);
		return screen;
	}

	@Test
	public void theTitleBadgeOpensTheMenuWhosePickerImports() throws InterruptedException {
		GameScreen screen = titleScreen();
		// The badge is the third window, after the activity's own and the overlay at index 1.
		Button badge = (Button) screen.windows().get(2);
		assertEquals("Game Files", badge.getText());
		badge.performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Game Files", shadowOf(menu).getTitle());
		menu.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// pulse(0) runs pending UI work without moving the clock, so the picker started by the
		// menu button is recorded before it is read.
		screen.pulse(0);
		IntentForResult picker = shadowOf(screen.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		assertEquals(14, picker.requestCode);
		shadowOf(screen.activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);
		// The progress dialog shows its first message before the background thread has finished.
		assertEquals("Checking game files\u2026", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		AlertDialog failed = GameScreen.awaitDialog("Could not add");
		assertTrue(shadowOf(failed).getMessage().toString().endsWith("could not find the installed game."));
	}

	@Test
	public void theBadgeGoesOnPauseAndASecondImportIsIgnored() {
		GameScreen screen = titleScreen();
		screen.controller.pause();
		// Pausing takes the badge window down, leaving the activity's window and the overlay.
		assertEquals(2, screen.windows().size());
		screen.controller.resume();
		screen.pulse(100);
		GameFileActions actions = ReflectionHelpers.getField(screen.activity, "gameFileActions");
		int shown = ShadowAlertDialog.getShownDialogs().size();
		// Both imports and the show() call together add exactly one dialog, so neither the
		// repeated import nor the menu call while it runs opens another.
		actions.importFrom(picked.getData());
		actions.importFrom(picked.getData());
		actions.show();
		assertEquals(shown + 1, ShadowAlertDialog.getShownDialogs().size());
	}
}
