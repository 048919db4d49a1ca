package org.caltanex.originalengine;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;

final class LocalEngine {
	/**
	 * The engine library; the manifest's android.app.lib_name gives the same name.
	 */
	private static final String LIBRARY = "veil";

	/**
	 * Prepares the offline profile, then loads the engine. The profile must exist before the
	 * engine starts.
	 */
	static void load(Activity activity) throws IOException {
		GameFiles.prepareLocalProfile(activity.getExternalFilesDir(null));
		System.loadLibrary(LIBRARY);
	}

	/**
	 * True only when the build bundles local-build/compiler-download starting with '1'.
	 */
	static boolean downloadEnabled(Context context) {
		return GameFiles.localBuildFlag(context, "compiler-download");
	}
}
