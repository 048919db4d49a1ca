package org.caltanex.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Stand-in for Android's rename system call behind android.system.Os.rename, which Robolectric
 * lacks: it renames in one step, replacing what the new path names, as POSIX rename does.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowRename extends ShadowLinux {
	@Implementation
	protected void rename(String oldPath, String newPath) throws ErrnoException {
		try {
			Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException failure) {
			throw new ErrnoException("rename", OsConstants.EIO, failure);
		}
	}
}
