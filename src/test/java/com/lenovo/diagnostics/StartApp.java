package com.lenovo.diagnostics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Starts the app as a launcher does, or, with -Dtdf=FILE, as a file manager opens a .TDF file, and
 * prints what the screen it reaches shows. Not a test: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		String tdf = System.getProperty("tdf");
		Intent intent = tdf == null || tdf.isEmpty() ? Host.launcherIntent()
				: new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(tdf).getAbsoluteFile()));
		Activity screen = Host.start(intent);
		System.out.println("== " + screen.getClass().getSimpleName() + " ==");
		System.out.print(Host.texts(screen.getWindow().getDecorView()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog ==");
			System.out.print(Host.texts(dialog.getWindow().getDecorView()));
		}
	}
}
