/*
 * Runs the flow for adding the expansion: show opens a folder picker, the picked tree comes back
 * through importFrom, and a worker thread copies and verifies the files while a dialog shows
 * progress. The importing flag blocks another picker or import until the worker's result is
 * handled on the UI thread, which then reports the error or offers to close the app.
 */
package org.caltanex.originalengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.util.Locale;

final class GameFileActions {
	/**
	 * Request code for the picker; the activity receives the chosen tree under this code.
	 */
	static final int SELECT_FATESWORN = 14;
	private final Activity activity;
	private boolean importing;

	GameFileActions(Activity activity) {
		this.activity = activity;
	}

	void show() {
		if (importing) {
			return;
		}
		boolean installed = GameFiles.hasFatesworn(activity,
				activity.getExternalFilesDir(null));
		new AlertDialog.Builder(activity).setTitle("Game Files")
				.setMessage(installed ? "Fatesworn is installed." :
						"Choose your updated Re-Reckoning folder to add Fatesworn.")
				.setNegativeButton("Back", null)
				.setPositiveButton(installed ? "Replace Fatesworn" : "Add Fatesworn",
						(dialog, which) -> {
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					// Lets the app read the chosen tree.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					activity.startActivityForResult(intent, SELECT_FATESWORN);
				}).show();
	}

	void importFrom(Uri selected) {
		if (importing || selected == null) {
			return;
		}
		// Set before the worker starts so repeated calls return early.
		importing = true;
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Adding Fatesworn")
				.setMessage("Checking game files\u2026").setCancelable(false).show();
		new Thread(() -> {
			String error = null;
			try {
				// Progress uses long math so large byte counts don't overflow; 512 of 2,048 bytes
				// shows 25%.
				new GameFiles(activity.getApplicationContext(), selected,
						(stage, copied, total) -> activity.runOnUiThread(() -> dialog.setMessage(
								String.format(Locale.ROOT, "Copying and verifying Fatesworn (%d%%)",
										copied * 100L / total)))).addFatesworn();
			} catch (IOException | IllegalArgumentException | SecurityException exception) {
				error = exception.getMessage();
				// An exception without a message still yields readable text.
				if (error == null) {
					error = "Android could not read the selected game files.";
				}
			}
			String message = error;
			activity.runOnUiThread(() -> {
				// Cleared before the finishing check so a later import is never blocked.
				importing = false;
				if (activity.isFinishing() || activity.isDestroyed()) {
					return;
				}
				dialog.dismiss();
				if (message != null) {
					new AlertDialog.Builder(activity).setTitle("Could not add Fatesworn")
							.setMessage(message).setPositiveButton("OK", null).show();
				} else {
					// The message tells the user to reopen the game to load the expansion.
					restartDialog("Fatesworn added",
							"Close and reopen Open Amalur to load the expansion.");
				}
			});
		}, "fatesworn-import").start();
	}

	private void restartDialog(String title, String message) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setNegativeButton("Later", null).setPositiveButton("Close game",
						(dialog, which) -> {
					activity.finishAndRemoveTask();
					// Finishing alone can leave the process alive; killing it makes the next
					// launch start fresh.
					android.os.Process.killProcess(android.os.Process.myPid());
				}).show();
	}
}
