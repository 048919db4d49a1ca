/*
 * On launch, checks whether the game files in external storage are ready: if they are, it updates
 * Veil and opens VeilActivity; otherwise it asks for the game folder through the system tree
 * picker. Each picker answer returns through onActivityResult under its request code and triggers
 * an import. Each import or update runs on a background thread under a progress dialog, and its
 * outcome picks the next step. Success starts the game, CompilerRequired asks for a file, and any
 * other failure asks for the folder again.
 */
package org.caltanex.originalengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * The launcher: imports the game from a folder the user picks, updates Veil and starts the game.
 */
public final class SetupActivity extends Activity {
	/**
	 * Request codes that tell onActivityResult which picker answered.
	 */
	private static final int SELECT_GAME = 1;
	private static final int SELECT_COMPILER = 2;
	private static final String CHOOSE_FOLDER = "Choose the game folder, the one that contains data.";
	/**
	 * Kept after a folder pick so that a later compiler pick imports from the same folder.
	 */
	private Uri folder;
	/**
	 * The dialog whose button started the picker; a canceled picker shows it again.
	 */
	private AlertDialog prompt;

	private interface Work {
		void run(GameFiles.Progress progress) throws IOException;
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		File external = getExternalFilesDir(null);
		if (GameFiles.ready(this, external)) {
			start();
		} else {
			ask("Import the game", GameFiles.needsTitleRepair(this, external) ? CHOOSE_FOLDER
					+ "\nOnly the title video is missing; the same folder restores it." : CHOOSE_FOLDER,
					"Choose folder", new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), SELECT_GAME);
		}
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// A canceled picker or an empty result both give null here.
		Uri picked = result == RESULT_OK && data != null ? data.getData() : null;
		if (picked == null) {
			// Pickers start only from a button in ask, so prompt is already set whenever a result
			// arrives.
			prompt.show();
		} else if (request == SELECT_GAME) {
			folder = picked;
			install(null);
		} else if (request == SELECT_COMPILER) {
			install(picked);
		}
	}

	private void ask(String title, String message, String button, Intent picker, int request) {
		// Asks the picker to grant read access to the URI it returns, which GameFiles then reads.
		picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Not cancelable, so the only way forward is through the picker.
		prompt = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setCancelable(false).setPositiveButton(button,
						(dialog, which) -> startActivityForResult(picker, request)).show();
	}

	/**
	 * Updates Veil in the installed game, then starts it.
	 */
	private void start() {
		inBackground("Preparing the game", progress -> GameFiles.updateInstalledVeil(this,
				getExternalFilesDir(null), progress), failure -> {
			if (failure == null) {
				startActivity(new Intent(this, VeilActivity.class));
				// Finishing removes the launcher, so going back leaves the game instead of
				// returning here.
				finish();
			} else {
				new AlertDialog.Builder(this).setTitle("Could not start the game")
						.setMessage(message(failure)).setCancelable(false)
						.setPositiveButton("Retry", (dialog, which) -> start()).show();
			}
		});
	}

	private void install(Uri compiler) {
		inBackground("Importing the game", progress -> new GameFiles(getApplicationContext(),
				folder, progress).install(compiler), failure -> {
			if (failure == null) {
				start();
			} else if (failure instanceof GameFiles.CompilerRequired) {
				ask("Shader compiler needed", failure.getMessage(), "Choose file",
						new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
								.setType("*/*"), SELECT_COMPILER);
			} else {
				ask("Could not import the game", message(failure), "Choose folder",
						new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), SELECT_GAME);
			}
		});
	}

	/**
	 * Runs work off the UI thread under a progress dialog, then hands its failure, or null, to
	 * done on the UI thread.
	 */
	private void inBackground(String title, Work work, Consumer<Exception> done) {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title)
				.setMessage("Checking game files\u2026").setCancelable(false).show();
		new Thread(() -> {
			Exception error = null;
			// For example, 512 of 2048 bytes shows "stage (25%)"; multiplying by 100L keeps large
			// byte counts from overflowing an int.
			try {
				// The stage name alone when the total is unknown (0 or -1).
				work.run((stage, copied, total) -> runOnUiThread(() -> dialog.setMessage(total > 0
						? String.format(Locale.ROOT, "%s (%d%%)", stage, copied * 100L / total)
						: stage)));
			} catch (IOException | IllegalArgumentException | SecurityException exception) {
				// Only these three kinds reach done; any other exception ends the thread without
				// calling it.
				error = exception;
			}
			// The catch assigns error, so a final copy is needed for the lambda.
			Exception failure = error;
			runOnUiThread(() -> {
				// If the activity is gone, the result is dropped, and neither dismiss nor done
				// runs.
				if (isFinishing() || isDestroyed()) {
					return;
				}
				dialog.dismiss();
				done.accept(failure);
			});
		}, "game-setup").start();
	}

	private static String message(Exception failure) {
		String message = failure.getMessage();
		// Used when the exception carries no message of its own.
		return message != null ? message : "Android could not read the selected game files.";
	}
}
