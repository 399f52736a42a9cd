/*
 * Stand-in for the APK expansion zip library, which no registry serves: it opens the expansion
 * files where the platform keeps them, <obb dir>/main.<version>.<package>.obb and
 * patch.<version>.<package>.obb.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {
	/** A version of 0 means no such file. */
	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
		ZipResourceFile expansionFile = new ZipResourceFile();
		if (mainVersion > 0) {
			// A missing file throws here; the library adds only files that exist.
			expansionFile.addFile(new File(ctx.getObbDir(), "main." + mainVersion + "." + ctx.getPackageName() + ".obb"));
		}
		if (patchVersion > 0) {
			expansionFile.addFile(new File(ctx.getObbDir(), "patch." + patchVersion + "." + ctx.getPackageName() + ".obb"));
		}
		return expansionFile;
	}
}
