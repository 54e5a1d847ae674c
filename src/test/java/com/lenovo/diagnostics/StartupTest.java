/*
 * Tests the launch path and the licence prompt. StartupActivity shows a splash containing
 * "Diagnostics" and starts DiagnosticsFileMonitorService. It then opens DiagnosticsListActivity
 * only after more than a second and finishes itself. The list screen's EULA dialog shows on each
 * open until it is accepted; cancelling finishes the screen. Accepting sets the "appeula1"
 * preference to true, after which no dialog appears.
 */
package com.lenovo.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.lenovo.diagnostics.data.DiagnosticsFileMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Test
	public void launcherStartShowsSplashStartsMonitorThenOpensList() {
		Activity startup = Robolectric.buildActivity(StartupActivity.class, Host.launcherIntent()).setup().get();
		assertTrue(Host.texts(startup.getWindow().getDecorView()).contains("Diagnostics"));
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DiagnosticsFileMonitorService.class.getName(), service.getComponent().getClassName());

		Host.idle();
		// Even after queued work has run, no activity has started yet, so the move to the list is
		// delayed, not immediate.
		assertNull(shadowOf(startup).getNextStartedActivity());
		long begun = System.currentTimeMillis();
		Activity list = Host.openNext(startup);
		// More than 1000 ms pass around openNext, which shows the splash stays for over a second
		// before the list opens.
		assertTrue(System.currentTimeMillis() - begun > 1000);
		assertTrue(list instanceof DiagnosticsListActivity);
		assertTrue(startup.isFinishing());
	}

	@Test
	public void eulaShowsUntilAccepted() {
		Activity list = Host.start(Host.launcherIntent());
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(eula.isShowing());
		assertEquals("Diagnostics v1.0", ((TextView) eula.findViewById(R.id.title)).getText().toString());
		// The dialog body is a WebView that loads the eula_url string resource.
		assertEquals(list.getString(R.string.eula_url), shadowOf((WebView) eula.findViewById(R.id.content)).getLastLoadedUrl());

		// Cancel closes the screen and stores nothing, so the next start asks again.
		eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertTrue(list.isFinishing());
		// Clears the recorded latest dialog, so the next lookup sees only a dialog made by the
		// reopened screen.
		ShadowAlertDialog.reset();
		Host.open(new Intent(list, DiagnosticsListActivity.class));
		eula = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(eula.isShowing());

		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFalse(eula.isShowing());
		// Accepting writes appeula1 as true to the default shared preferences, and that flag is
		// what keeps the dialog away on the next open.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(list).getBoolean("appeula1", false));
		ShadowAlertDialog.reset();
		Host.open(new Intent(list, DiagnosticsListActivity.class));
		// Null means the reopened list created no dialog at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
