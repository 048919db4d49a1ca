package org.caltanex.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for Android's native-activity loader. Android's NativeActivity.onCreate loads the
 * engine library through the app's dex class loader, which Robolectric does not have, so this
 * runs Activity.onCreate alone. NativeActivity's other calls into native code do nothing here.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
	@RealObject
	private NativeActivity nativeActivity;

	@Implementation
	protected void onCreate(Bundle state) {
		reflector(ActivityReflector.class, nativeActivity).onCreate(state);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onCreate(Bundle state);
	}
}
