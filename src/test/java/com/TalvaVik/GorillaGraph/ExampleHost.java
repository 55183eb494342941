/*
 * Builds the example host activity under Robolectric, lets the main looper run what its onCreate
 * queued, then prints what the host was left with: the permission result, the bundle path, the URL
 * the web view last loaded, whether the progress spinner is up, and the home and session status.
 * Only the permission result is asserted.
 */
package com.TalvaVik.GorillaGraph;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the example host under Robolectric and prints what came of it.
 * mvn -B test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	@Test
	public void run() {
		ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
		// Idling runs the work home() posted, so the loaded URL and spinner state are in place
		// before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		GorillaGraph gg = host.gorillaGraph;
		System.out.println("Required permissions granted: " + host.hasPermissions);
		System.out.println("UI bundle found at: " + gg.mBundleBasePath);
		System.out.println("Web view loads: " + shadowOf(gg.mWebViewDialog.mWebViewClient.mWebView).getLastLoadedUrl());
		System.out.println("Spinner showing: " + (ShadowDialog.getLatestDialog() instanceof GorillaGraphProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing()));
		System.out.println("Home status: " + gg.getHomeStatus() + ", session status: " + gg.sessionStatus());
		assertTrue(host.hasPermissions);
	}
}
