/*
 * Checks how DiagnosticsListActivity.createMailChooser builds a chooser around a plain-text send
 * intent. When apps resolve a mailto SENDTO intent, the first app's copy of the send intent
 * becomes the chooser's main intent, and each other app's copy goes in as an initial intent. With
 * no such app, the unchanged send intent is offered with no package.
 */
package com.lenovo.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MailChooserTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final Intent target = new Intent(Intent.ACTION_SEND).setType("text/plain");

	@Test
	public void chooserOffersOnlyMailApps() {
		// Both apps register for one mailto SENDTO intent, and the assertions expect them in this
		// order, one before two.
		for (String pkg : new String[] {"org.mail.one", "org.mail.two"}) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = pkg;
			info.activityInfo.name = pkg + ".Send";
			shadowOf(context.getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@domain.com", null)), info);
		}

		Intent chooser = DiagnosticsListActivity.createMailChooser(context, target, "Send");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The main intent is pinned to the first app, and the second app comes back as the only
		// initial intent.
		Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("org.mail.one", first.getPackage());
		Parcelable[] rest = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(1, rest.length);
		assertEquals("org.mail.two", ((Intent) rest[0]).getPackage());
	}

	@Test
	public void chooserIsUnrestrictedWithoutMailApp() {
		Intent chooser = DiagnosticsListActivity.createMailChooser(context, target, "Send");
		Intent only = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Nothing resolves mailto here, so the target keeps its send action and gets no package
		// and no initial intents.
		assertNull(only.getPackage());
		assertEquals(Intent.ACTION_SEND, only.getAction());
		assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
	}
}
