/*
 * Checks the calls a host makes on GorillaGraph directly, without the page: the manifest
 * permission check, reading assets, finding the UI bundle, signing in and out, toast layout and
 * the progress dialog. Each test starts from session(), which the page tests also use, so both
 * suites begin signed out. logged() searches Robolectric's captured log lines under the
 * GorillaGraph tag by substring.
 */
package com.TalvaVik.GorillaGraph;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's calls on GorillaGraph: permissions, assets, the session, sign-in, toasts and the
 * spinner, run on the native stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class GorillaGraphTest {
	private Activity activity;
	private GorillaGraph gg;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		gg = session(activity);
	}

	/** The stand-in keeps one session for the process: each test starts signed out, online. */
	static GorillaGraph session(Activity activity) {
		GorillaGraph gg = new GorillaGraph(activity, 0);
		// Session state outlives a test, so it is signed out first. The init data is thrown away:
		// the call matters only for its effect, and signInFromTheHost passes false before the
		// sign-ins that end Offline.
		gg.signOut();
		gg.getJSONInitData(10, true);
		return gg;
	}

	static boolean logged(String text) {
		return ShadowLog.getLogsForTag("GorillaGraph").stream().anyMatch(item -> item.msg.contains(text));
	}

	@Test
	public void requiredPermissionsComeFromTheManifest() {
		assertEquals("com.TalvaVik.GorillaGraph", activity.getPackageName());
		assertTrue(GorillaGraph.hasRequiredPermissions(activity));
		// Leaves INTERNET as the only requested permission: the missing WRITE_EXTERNAL_STORAGE
		// makes the check fail, and ACCESS_NETWORK_STATE is only logged as a suggestion.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.requestedPermissions = new String[] {Manifest.permission.INTERNET};
		assertFalse(GorillaGraph.hasRequiredPermissions(activity));
		assertTrue(logged("'" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "' not granted"));
		assertTrue(logged("Suggested permission: '" + Manifest.permission.ACCESS_NETWORK_STATE));
	}

	@Test
	public void assetBytesOrNull() {
		assertTrue(new String(GorillaGraph.getAssetFileBytes(activity, "gorillagraph/bundle.html")).contains("gg-local://rpc/?"));
		// A missing asset yields null and an error log line rather than an exception.
		assertNull(GorillaGraph.getAssetFileBytes(activity, "gorillagraph/missing.html"));
		assertTrue(logged("Error reading asset file."));
	}

	@Test
	public void sessionFindsTheBundle() {
		assertTrue(gg.mBundleBasePath.endsWith("/src/main/assets/gorillagraph"));
		assertTrue(logged("GorillaGraph UI bundle found at: " + gg.mBundleBasePath));
	}

	/**
	 * Counts completions, so signIn can check that the callback ran exactly once.
	 */
	private static class Call extends GorillaGraphAsynchCall {
		int completed;

		@Override
		public void onAsynchComplete() {
			completed++;
		}
	}

	private GorillaGraphAsynchCall.Status signIn(String name, String password, boolean persist) {
		Call call = new Call();
		assertEquals(GorillaGraphAsynchCall.Status.Initialized, call.getStatus());
		// signInEx must accept the call and complete it before returning; the status is read at
		// once with no looper idle.
		assertTrue(gg.signInEx(name, password, call, persist, false));
		assertEquals(1, call.completed);
		return call.getStatus();
	}

	@Test
	public void signInFromTheHost() throws Exception {
		assertEquals(GorillaGraph.Status.Pending, gg.sessionStatus());
		// Empty name and password give an anonymous sign-in.
		assertEquals(GorillaGraphAsynchCall.Status.Success, signIn("", "", false));
		assertEquals(GorillaGraph.Status.Anonymous, gg.sessionStatus());

		// The quotes in the name must survive into the cached user and the init JSON, and persist
		// adds the user as the last cached entry.
		assertEquals(GorillaGraphAsynchCall.Status.Success, signIn("host \"ann\"", "pw", true));
		assertEquals(GorillaGraph.Status.Online, gg.sessionStatus());
		JSONObject init = new JSONObject(gg.getJSONInitData(10, true));
		assertEquals(2, init.getInt("sessionStatus"));
		assertNotEquals("", init.getString("sessionKey"));
		GorillaGraphUser[] users = gg.getCachedUsers();
		assertEquals("host \"ann\"", users[users.length - 1].userName);
		assertEquals(users.length, init.getJSONArray("cachedUsers").length());

		// A wrong sign-in while online fails but leaves the existing Online session alone.
		assertEquals(GorillaGraphAsynchCall.Status.Failure, signIn("host bob", "", false));
		assertEquals(GorillaGraph.Status.Online, gg.sessionStatus());

		gg.getJSONInitData(10, false);
		// After init with false, a cached user with a wrong password fails, an unknown user gets
		// ConnectFail, and the right password signs in Offline without adding to the cached users.
		assertEquals(GorillaGraphAsynchCall.Status.Failure, signIn("host \"ann\"", "other", false));
		assertEquals(GorillaGraphAsynchCall.Status.ConnectFail, signIn("host carl", "pw", false));
		assertEquals(GorillaGraphAsynchCall.Status.Success, signIn("host \"ann\"", "pw", false));
		assertEquals(GorillaGraph.Status.Offline, gg.sessionStatus());
		assertEquals(users.length, gg.getCachedUsers().length);

		gg.signOut();
		assertEquals(GorillaGraph.Status.Pending, gg.sessionStatus());
		// Signing out clears the session id to an empty string.
		assertEquals("", new JSONObject(gg.getJSONInitData(10, true)).getString("sessionId"));
	}

	@Test
	public void toastShowsTitleAboveMessage() {
		// The second argument is the bold first label and the first argument sits under it; a last
		// argument of 2 gives top gravity. An image path that does not exist still yields an
		// ImageView.
		gg.displayToast("Welcome back", "Signed in", "/no/such/picture.png", 2);
		Toast toast = ShadowToast.getLatestToast();
		assertEquals(Gravity.TOP | Gravity.CENTER, toast.getGravity());
		LinearLayout view = (LinearLayout) toast.getView();
		assertTrue(view.getChildAt(0) instanceof ImageView);
		LinearLayout labels = (LinearLayout) view.getChildAt(1);
		assertEquals("Signed in", ((TextView) labels.getChildAt(0)).getText().toString());
		assertSame(Typeface.DEFAULT_BOLD, ((TextView) labels.getChildAt(0)).getTypeface());
		assertEquals("Welcome back", ((TextView) labels.getChildAt(1)).getText().toString());

		// With a null image, an empty title and 0, only the label layout remains, holding one text
		// view, and gravity is bottom.
		gg.displayToast("Bye", "", null, 0);
		view = (LinearLayout) ShadowToast.getLatestToast().getView();
		assertEquals(Gravity.BOTTOM | Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
		assertEquals(1, view.getChildCount());
		assertEquals(1, ((LinearLayout) view.getChildAt(0)).getChildCount());
	}

	@Test
	public void progressDialogShowsASpinner() {
		boolean[] cancelled = {false};
		GorillaGraphProgressDialog dialog = GorillaGraphProgressDialog.show(activity, "Wait", null, true, true,
				d -> cancelled[0] = true);
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertTrue(dialog.isShowing());
		assertEquals("Wait", shadowOf(dialog).getTitle().toString());
		assertTrue(((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0) instanceof ProgressBar);
		// The cancel listener fires only once the looper is idled.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cancelled[0]);

		// The three-argument show makes a dialog that cannot be cancelled.
		Dialog plain = GorillaGraphProgressDialog.show(activity, null, null);
		assertFalse(shadowOf(plain).isCancelable());
	}
}
