package com.TalvaVik.GorillaGraph;

import static com.TalvaVik.GorillaGraph.GorillaGraphTest.logged;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The bundle page's requests, sent to the web view client that home() sets up, as the page
 * sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class GorillaGraphPageTest {
	private Activity activity;
	private GorillaGraph gg;
	private WebView wv;
	/**
	 * JUnit makes a new instance per test, so ids restart at 1; initRespondsWithInitData relies on
	 * init being request 1.
	 */
	private int nextId = 1;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		gg = GorillaGraphTest.session(activity);
		gg.home();
		// Idling first lets home() load the bundle page and show its spinner before the web view
		// is taken from the client.
		shadowOf(Looper.getMainLooper()).idle();
		wv = gg.mWebViewDialog.mWebViewClient.mWebView;
	}

	private String lastUrl() {
		return shadowOf(wv).getLastLoadedUrl();
	}

	/** Sends a request as the page does; returns its id. */
	private int rpc(String name, String opts) throws Exception {
		int id = nextId++;
		// opts goes in as a JSON string inside the envelope, not as a nested object; the envelope
		// is URL-encoded after the rpc prefix, and the client must claim the URL by returning
		// true.
		String json = new JSONObject().put("id", id).put("name", name).put("opts", opts).toString();
		assertTrue(wv.getWebViewClient().shouldOverrideUrlLoading(wv, "gg-local://rpc/?" + URLEncoder.encode(json, "UTF-8")));
		shadowOf(Looper.getMainLooper()).idle();
		return id;
	}

	private void navigate(String json) throws Exception {
		// No idle here: the navigation checks read the loaded URL straight after the call.
		assertTrue(wv.getWebViewClient().shouldOverrideUrlLoading(wv, "gg-local://navigate/?" + URLEncoder.encode(json, "UTF-8")));
	}

	private void init() throws Exception {
		// Registers four pages: one whose back action is code, one whose back href is a gg-local
		// navigate to a.html, one whose back href leads outside the bundle, and one with no back
		// action.
		rpc("init", "{\"pages\": {\"code\": {\"back\": {\"text\": \"Back\", \"code\": \"goBack()\"}},"
				+ " \"href\": {\"back\": {\"text\": \"Back\", \"href\": \"gg-local://navigate/?%7B%22path%22%3A%22a.html%22%7D\"}},"
				+ " \"link\": {\"back\": {\"text\": \"Back\", \"href\": \"file:///elsewhere.html\"}},"
				+ " \"plain\": {\"text\": \"Plain\"}}}");
	}

	@Test
	public void homeShowsSpinnerUntilReady() throws Exception {
		// Right after home() the bundle page is loading, the spinner shows, the web view dialog is
		// still hidden and home status is 0.
		assertEquals("file://" + gg.mBundleBasePath + "/bundle.html", lastUrl());
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner instanceof GorillaGraphProgressDialog && spinner.isShowing());
		assertFalse(gg.mWebViewDialog.isShowing());
		assertEquals(0, gg.getHomeStatus());

		int id = rpc("ready", "{}");
		// The ready reply ends with ";", and it flips home status to 1 and dismisses the spinner.
		assertEquals("javascript:gg.nativeMessenger.respond(" + id + ");", lastUrl());
		assertEquals(1, gg.getHomeStatus());
		assertFalse(spinner.isShowing());

		rpc("close", "{}");
		assertEquals(0, gg.getHomeStatus());
	}

	@Test
	public void initRespondsWithInitData() throws Exception {
		init();
		String prefix = "javascript:gg.nativeMessenger.respond(1, ";
		assertTrue(lastUrl().startsWith(prefix));
		// The init reply ends with ");", so two characters are cut: "…respond(1, {…});" leaves
		// just the JSON object.
		JSONObject data = new JSONObject(lastUrl().substring(prefix.length(), lastUrl().length() - 2));
		// setUp signed out, so status is 0; the network is reported as connected under
		// Robolectric's default.
		assertEquals(0, data.getInt("sessionStatus"));
		assertTrue(data.getBoolean("hasNetworkConnection"));
		assertTrue(gg.mWebViewDialog.mWebViewClient.mPageMap.containsKey("plain"));
	}

	private JSONObject login(String opts) throws Exception {
		String prefix = "javascript:gg.nativeMessenger.respond(" + rpc("login", opts) + ", ";
		// Login is answered later, so this polls up to 500 times at 10 ms, idling each time, until
		// a reply carrying this request's id appears. That reply ends in ")" alone, so one
		// character is cut.
		for(int i = 0; i < 500 && !lastUrl().startsWith(prefix); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return new JSONObject(lastUrl().substring(prefix.length(), lastUrl().length() - 1));
	}

	@Test
	public void loginAnswersBySessionAndLogoutSignsOut() throws Exception {
		init();
		JSONObject anonymous = login("{\"anonymous\": true}");
		assertEquals(0, anonymous.getInt("success"));
		assertNotEquals("", anonymous.getString("sessionKey"));
		assertEquals(GorillaGraph.Status.Anonymous, gg.sessionStatus());

		// A named sign-in with persist succeeds, and its key and id match what getJSONInitData
		// reports.
		JSONObject named = login("{\"anonymous\": false, \"username\": \"page dora\", \"password\": \"pw\", \"persist\": true}");
		assertEquals(1, named.getInt("success"));
		JSONObject init = new JSONObject(gg.getJSONInitData(10, true));
		assertEquals(init.getString("sessionKey"), named.getString("sessionKey"));
		assertEquals(init.getString("sessionId"), named.getString("sessionId"));

		int id = rpc("logout", "{}");
		assertEquals("javascript:gg.nativeMessenger.respond(" + id + ")", lastUrl());
		assertEquals(GorillaGraph.Status.Pending, gg.sessionStatus());

		// A null password fails and leaves the session Pending.
		assertEquals(0, login("{\"anonymous\": false, \"username\": \"page dora\", \"password\": null}").getInt("success"));
		assertEquals(GorillaGraph.Status.Pending, gg.sessionStatus());

		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		init();
		// With no active network, page eve is refused with -1, while page dora, signed in earlier
		// with persist, gets 1 and the session goes Offline.
		assertEquals(-1, login("{\"anonymous\": false, \"username\": \"page eve\", \"password\": \"pw\"}").getInt("success"));
		assertEquals(1, login("{\"anonymous\": false, \"username\": \"page dora\", \"password\": \"pw\"}").getInt("success"));
		assertEquals(GorillaGraph.Status.Offline, gg.sessionStatus());
	}

	@Test
	public void backKeyRunsCodeThenHrefThenCloses() throws Exception {
		init();
		// ready must come first so the web view dialog is showing when back is pressed.
		rpc("ready", "{}");
		rpc("updatePage", "{\"page\": \"code\"}");
		gg.mWebViewDialog.onBackPressed();
		assertEquals("javascript:goBack()", lastUrl());

		rpc("updatePage", "{\"page\": \"href\"}");
		gg.mWebViewDialog.onBackPressed();
		// A gg-local back href resolves inside the bundle; with no fragment, "#" is still
		// appended, and the dialog stays open.
		assertEquals("file://" + gg.mBundleBasePath + "/a.html#", lastUrl());
		assertTrue(gg.mWebViewDialog.isShowing());

		rpc("updatePage", "{\"page\": \"link\"}");
		gg.mWebViewDialog.onBackPressed();
		assertEquals("file:///elsewhere.html", lastUrl());

		rpc("updatePage", "{\"page\": \"plain\"}");
		// A page with no back action closes the dialog.
		gg.mWebViewDialog.onBackPressed();
		assertFalse(gg.mWebViewDialog.isShowing());
	}

	@Test
	public void alertButtonsAnswerTheirIndex() throws Exception {
		String opts = "{\"title\": \"Sign-in\", \"message\": \"Failed\", \"cancelButton\": \"No\", \"buttons\": [\"OK\", \"Info\"]}";
		// The expected index is i - 1: the cancel button (negative) answers -1, OK (positive) 0
		// and Info (neutral) 1.
		int[] buttons = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL};
		for(int i = 0; i < buttons.length; i++) {
			int id = rpc("alert", opts);
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Failed", shadowOf(alert).getMessage().toString());
			alert.getButton(buttons[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("javascript:gg.nativeMessenger.respond(" + id + ", {buttonIndex:" + (i - 1) + "})", lastUrl());
			assertFalse(alert.isShowing());
		}
		// Without a cancelButton the alert cannot be cancelled.
		rpc("alert", "{\"title\": \"Note\", \"buttons\": [\"OK\"]}");
		assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
	}

	@Test
	public void progressIndicatorShowsAndHides() throws Exception {
		rpc("progressIndicator", "{\"visible\": true, \"title\": \"Signing in\"}");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Hiding dismisses the same dialog and answers with the id alone.
		int id = rpc("progressIndicator", "{\"visible\": false}");
		assertFalse(progress.isShowing());
		assertEquals("javascript:gg.nativeMessenger.respond(" + id + ")", lastUrl());
	}

	@Test
	public void navigationBarIsAnswered() throws Exception {
		int id = rpc("navigationBar", "{}");
		assertEquals("javascript:gg.nativeMessenger.respond(" + id + ")", lastUrl());
	}

	@Test
	public void navigationStaysInsideTheBundle() throws Exception {
		// The path is joined under the bundle base and the fragment is added after "#".
		navigate("{\"path\": \"sub/page.html\", \"fragment\": \"top\"}");
		assertEquals("file://" + gg.mBundleBasePath + "/sub/page.html#top", lastUrl());
		// The target is a sibling directory whose name begins with the bundle folder's name, so it
		// must be refused despite the shared prefix. The last URL stays put and the refusal is
		// logged.
		navigate("{\"path\": \"../gorillagraph2/page.html\"}");
		assertEquals("file://" + gg.mBundleBasePath + "/sub/page.html#top", lastUrl());
		assertTrue(logged("Navigation path outside of UI bundle: ../gorillagraph2/page.html"));
	}

	@Test
	public void malformedJsonAnswersTheError() throws Exception {
		// An envelope that won't parse gets a null id in the error reply.
		assertTrue(wv.getWebViewClient().shouldOverrideUrlLoading(wv, "gg-local://rpc/?%7Bnot"));
		assertEquals("javascript:gg.nativeMessenger.respond(null, {\"error\":\"Invalid JSON\"})", lastUrl());
		assertTrue(logged("Error parsing RPC JSON"));
		// A valid envelope with opts that are not JSON still gets its own id back with the error.
		int id = rpc("updatePage", "not json");
		assertEquals("javascript:gg.nativeMessenger.respond(" + id + ", {\"error\":\"Invalid JSON\"})", lastUrl());
		// URLs outside the gg-local scheme are left for the web view to load.
		assertFalse(wv.getWebViewClient().shouldOverrideUrlLoading(wv, "https://example.invalid/"));
	}

	@Test
	public void pageLogReachesLogcat() throws Exception {
		// The bridge is registered as "ggnative"; log carries @JavascriptInterface, so the page
		// can reach it, and its text lands under the GorillaGraph tag with a "<JS> " prefix.
		Object bridge = shadowOf(wv).getJavascriptInterface("ggnative");
		assertTrue(bridge.getClass().getMethod("log", String.class).isAnnotationPresent(JavascriptInterface.class));
		((GorillaGraph.GorillaGraphJSInterface) bridge).log("hello page");
		assertTrue(logged("<JS> hello page"));
	}
}
