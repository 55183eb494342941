/*
 * Bridges a native session library and an HTML interface shown in a WebView dialog. home() builds
 * the WebView over bundle.html behind a spinner. The page then loads gg-local URLs, which
 * GorillaGraphWebViewClient intercepts and turns into RPC calls or in-bundle navigation. Each RPC
 * is acknowledged and later answered through gg.nativeMessenger, and the "ready" call is what
 * finally shows the dialog. Sign-in runs natively and is polled on a worker thread, with the
 * result reported back on the UI thread.
 */
package com.TalvaVik.GorillaGraph;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GorillaGraph {

	public static enum Status {
		Invalid,
		Pending,
		Offline,
		Online,
		Anonymous
	}

	protected long mSessionPtr;
	protected Activity mHostActivity;
	/**
	 * Spinner shown by home() while bundle.html loads; the page's "ready" RPC dismisses it and
	 * sets it to null.
	 */
	protected Dialog mProgressDialog;
	/**
	 * Progress dialog driven by the page's "progressIndicator" RPC, kept apart from the loading
	 * spinner above.
	 */
	protected Dialog mJsonProgressDialog;
	/**
	 * Created by home() but only shown on the "ready" RPC; dismissed by "close", by home() and by
	 * a back press with no back action.
	 */
	protected GorillaGraphDialog mWebViewDialog;
	/**
	 * UI bundle directory reported by native code; bundle.html and navigate targets resolve under
	 * it, and it is empty when the bundle was not found.
	 */
	protected String mBundleBasePath;
	
	private final static String LOG_TAG = "GorillaGraph";

	/**
	 * Injected into the page as ggnative by home(); the annotation is what lets script call log on
	 * current Android versions.
	 */
	protected class GorillaGraphJSInterface {
		@JavascriptInterface
		public void log(String msg) {
			Log.d(LOG_TAG, "<JS> " + msg);
		}
	}

	/**
	 * Intercepts gg-local URLs from the page and dispatches them, and holds the navigation table
	 * that decides what the back key does.
	 */
	protected class GorillaGraphWebViewClient extends WebViewClient {
		protected WebView mWebView;
		/**
		 * Back and forward buttons of one page: back fills the left fields, forward the right
		 * ones; code is script to run, href a URL to open.
		 */
		protected class NavPage {
			public String pageTitle;
			public String leftText;
			public String leftCode;
			public String leftHref;
			public String rightText;
			public String rightCode;
			public String rightHref;
		}
		/**
		 * Page key to navigation, rebuilt on every "init"; it is null until the first "init", so
		 * "updatePage" must come after it.
		 */
		Map<String, NavPage> mPageMap;
		/**
		 * Page named by the latest "updatePage"; null when that name is not in the map, which
		 * makes back close the dialog.
		 */
		NavPage mCurrentPage;

		public GorillaGraphWebViewClient(WebView wv) {
			mWebView = wv;
		}

		/**
		 * A back or forward entry must carry text, since getString throws otherwise, while code
		 * and href default to empty. Pages without such an entry leave those fields null, which
		 * onBackPressed treats like empty.
		 */
		private void buildNavigationFromJson(JSONObject navigation) throws JSONException {
			JSONObject pages = navigation.getJSONObject("pages");
			mPageMap = new HashMap<String, NavPage>();
			for(Iterator<String> iter = pages.keys(); iter.hasNext(); ) {
				String key = iter.next();
				JSONObject page = pages.getJSONObject(key);
				NavPage pageNav = new NavPage();
				pageNav.pageTitle = page.optString("text", "");
				JSONObject back = page.optJSONObject("back");
				if(back != null) {
					pageNav.leftText = back.getString("text");
					pageNav.leftCode = back.optString("code", "");
					pageNav.leftHref = back.optString("href", "");
				}
				JSONObject forward = page.optJSONObject("forward");
				if(forward != null) {
					pageNav.rightText = forward.getString("text");
					pageNav.rightCode = forward.optString("code", "");
					pageNav.rightHref = forward.optString("href", "");
				}
				mPageMap.put(key, pageNav);
			}
		}

		/**
		 * Parses {id, name, opts}, where opts is a string holding more JSON. Known calls
		 * acknowledge the id before working and respond when done; unknown names get neither. A
		 * missing field or bad JSON in opts throws JSONException to shouldOverrideUrlLoading.
		 */
		private void handleRPC(final String jsonString, final WebView wv) throws JSONException {
			JSONObject rpcObj = new JSONObject(jsonString);
			final int rpcId = rpcObj.getInt("id");
			String rpcMessage = rpcObj.getString("name");
			String content = rpcObj.getString("opts");
			if(rpcMessage.equals("init")) {
				wv.loadUrl("javascript:gg.nativeMessenger.ack(" + rpcId + ")");
				// Init data covers 10 chats and whether a network is up; it is a JSON literal
				// spliced straight into the respond script.
				String jsonData = getJSONInitData(10, isNetworkAvailable());
				JSONObject navData = new JSONObject(content);
				buildNavigationFromJson(navData);
				wv.loadUrl("javascript:gg.nativeMessenger.respond(" + rpcId + ", " + jsonData + ");");
			} else if(rpcMessage.equals("ready")) {
				wv.loadUrl("javascript:gg.nativeMessenger.ack(" + rpcId + ")");
				if(mWebViewDialog != null && !mWebViewDialog.isShowing())
					mWebViewDialog.show();
				if(mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				wv.loadUrl("javascript:gg.nativeMessenger.respond(" + rpcId + ");");
			} else if(rpcMessage.equals("login")) {
				JSONObject signinJson = new JSONObject(content);
				wv.loadUrl("javascript:gg.nativeMessenger.ack(" + rpcId + ")");
				final GorillaGraphAsynchCall asynchCall = new GorillaGraphAsynchCall();
				// Anonymous sign-in passes empty credentials; otherwise username is required,
				// persist defaults to false, and a missing or null password becomes empty.
				if(signinJson.getBoolean("anonymous"))
					signInEx("", "", asynchCall, false, false);
				else {
					boolean persist = signinJson.optBoolean("persist", false);
					String name = signinJson.getString("username");
					String password = signinJson.isNull("password") ? "" : signinJson.getString("password");
					signInEx(name, password, asynchCall, persist, false);
				}
				// Polling runs on a worker thread so the UI thread that delivered this call is not
				// blocked; it checks every 10 ms until the asynch call leaves Pending.
				new Thread(new Runnable() {
					public void run() {
						while(asynchCall.getStatus() == GorillaGraphAsynchCall.Status.Pending)
							try{ Thread.sleep(10); } catch(InterruptedException e) {}
						// success is 1 when the session ended Online or Offline, -1 when the call
						// reports ConnectFail, and 0 otherwise, including an Anonymous session.
						int success = 0;
						if(sessionStatus() == Status.Online || sessionStatus() == Status.Offline)
							success = 1;
						else if(asynchCall.getStatus() == GorillaGraphAsynchCall.Status.ConnectFail)
							success = -1;
						final int fSuccess = success;
						// WebView methods must run on the UI thread, so the answer with session
						// key and id is posted back there.
						mHostActivity.runOnUiThread(new Runnable() {
							public void run() {
								wv.loadUrl("javascript:gg.nativeMessenger.respond(" + rpcId + ", {success:" + fSuccess + ", sessionKey:\"" + nativeSessionKey() + "\", sessionId:\"" + nativeSessionId() + "\"})");
							}
						});
					}
				}).start();
			} else if(rpcMessage.equals("logout")) {
				wv.loadUrl("javascript:gg.nativeMessenger.ack(" + rpcId + ")");
				signOut();
				wv.loadUrl("javascript:gg.nativeMessenger.respond(" + rpcId + ")");
			} else if(rpcMessage.equals("updatePage")) {
				JSONObject updatePageJson = new JSONObject(content);
				wv.loadUrl("javascript:gg.nativeMessenger.ack(" + rpcId + ")");
				String page = updatePageJson.getString("page");
				mCurrentPage = mPageMap.get(page);
				wv.loadUrl("javascript:gg.nativeMessenger.respond(" + rpcId + ")");
			} else if(rpcMessage.equals("close")) {
				wv.loadUrl("javascript:gg.nativeMessenger.ack(" + rpcId + ")");
				mWebViewDialog.dismiss();
				wv.loadUrl("javascript:gg.nativeMessenger.respond(" + rpcId + ")");
			} else if(rpcMessage.equals("alert")) {
				JSONObject alert = new JSONObject(content);
				// Alert and progress calls acknowledge and respond inside their UI-thread
				// runnables rather than here.
				createAlertFromJson(alert, wv, rpcId);
			} else if(rpcMessage.equals("progressIndicator")) {
				JSONObject progressIndicator = new JSONObject(content);
				createProgressFromJson(progressIndicator, wv, rpcId);	
			} else if(rpcMessage.equals("navigationBar")) {
				wv.loadUrl("javascript:gg.nativeMessenger.ack(" + rpcId + ")");
				wv.loadUrl("javascript:gg.nativeMessenger.respond(" + rpcId + ")");
			}
		}

		/**
		 * Both paths are resolved canonically before a prefix test that includes a trailing
		 * separator. Example: with base /data/b, path ../b2/x becomes /data/b2/x, which starts
		 * with /data/b but not /data/b/, so it is refused. An empty path equals the base and is
		 * allowed; an IOException refuses.
		 */
		private boolean isInsideBundle(String path) {
			try {
				String base = new File(mBundleBasePath + "/").getCanonicalPath();
				String target = new File(mBundleBasePath + "/" + path).getCanonicalPath();
				if(target.equals(base))
					return true;
				if(!base.endsWith(File.separator))
					base += File.separator;
				return target.startsWith(base);
			} catch(IOException e) {
				return false;
			}
		}

		/**
		 * Script code takes priority over an href. The href goes through shouldOverrideUrlLoading
		 * first, so a gg-local href is handled as RPC or navigation instead of being loaded.
		 */
		public void onBackPressed() {
			if(mCurrentPage != null && mCurrentPage.leftCode != null && !mCurrentPage.leftCode.equals(""))
				mWebView.loadUrl("javascript:" + mCurrentPage.leftCode);
			else if(mCurrentPage != null && mCurrentPage.leftHref != null && !mCurrentPage.leftHref.equals("")) {
				if(!shouldOverrideUrlLoading(mWebView, mCurrentPage.leftHref))
					mWebView.loadUrl(mCurrentPage.leftHref);
			} else
				mWebViewDialog.dismiss();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView wv, String url) {
			boolean shouldOverride = false;
			if(url.startsWith("gg-local")) {
				if(url.startsWith("rpc", 11)) {
					String jsonString = URLDecoder.decode(url.substring(16));
					try {
						handleRPC(jsonString, wv);
					} catch(JSONException e) {
						Log.e(LOG_TAG, "Error parsing RPC JSON");
						// The error answers the page's call when its id can still be read.
						Object rpcId = null;
						try { rpcId = new JSONObject(jsonString).getInt("id"); } catch(JSONException idError) {}
						wv.loadUrl("javascript:gg.nativeMessenger.respond(" + rpcId + ", {\"error\":\"Invalid JSON\"})");
					}
				} else if(url.startsWith("navigate", 11)) {
					String jsonString = URLDecoder.decode(url.substring(21));
					try {
						JSONObject json = new JSONObject(jsonString);
						String fragment = json.optString("fragment", "");
						String path = json.optString("path");
						// Only paths that resolve inside the bundle are loaded; an absent fragment
						// still leaves a trailing #.
						if(isInsideBundle(path))
							wv.loadUrl("file://" + mBundleBasePath + "/" + path + "#" + fragment);
						else
							Log.e(LOG_TAG, "Navigation path outside of UI bundle: " + path);
					} catch(JSONException e) {
						Log.e(LOG_TAG, "Error parsing navigation JSON");
						wv.loadUrl("javascript:({\"error\":\"Invalid JSON\"})");
					}
				}
				wv.setBackgroundColor(Color.TRANSPARENT);
				shouldOverride = true;
			}
			return shouldOverride;
		}
	}

	static {
		// Loads the native library before any native method of this class can be called.
		System.loadLibrary("gorillagraph");
	}

	private native String nativeSessionKey();
	private native String nativeSessionId();
	private native int nativeSessionStatus();
	private native String nativeBundlePath(String bundleType);

	/**
	 * The bundle path is fetched at once; an empty result is only logged, so later loads build
	 * paths from an empty base.
	 */
	protected GorillaGraph(Activity hostActivity, long ptr) {
		mSessionPtr = ptr;
		setActivity(hostActivity);
		mBundleBasePath = nativeBundlePath("gorillagraph");
		if("".equals(mBundleBasePath))
			Log.e(LOG_TAG, "GorillaGraph UI bundle not found.");
		else
			Log.d(LOG_TAG, "GorillaGraph UI bundle found at: " + mBundleBasePath);
	}

	/**
	 * Returns false if INTERNET or WRITE_EXTERNAL_STORAGE is missing, logging each;
	 * ACCESS_NETWORK_STATE is only suggested and never affects the result.
	 */
	public static boolean hasRequiredPermissions(Activity activity) {
		boolean result = true;
		String packageName = activity.getPackageName();
		PackageManager pm = activity.getPackageManager();
		String[] requiredPermissions = {
			Manifest.permission.INTERNET,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
		String[] suggestPermissions = {
			Manifest.permission.ACCESS_NETWORK_STATE
		};
		for(String permission : requiredPermissions) {
			if(pm.checkPermission(permission, packageName) != PackageManager.PERMISSION_GRANTED) {
				Log.e(LOG_TAG, "Required permission: '" + permission + "' not granted. Please add this to AndroidManifest.xml");
				result = false;
			}
		}
		for(String permission : suggestPermissions) {
			if(pm.checkPermission(permission, packageName) != PackageManager.PERMISSION_GRANTED) {
				Log.d(LOG_TAG, "Suggested permission: '" + permission + "' not granted.");
			}
		}
		return result;
	}

	/**
	 * Counts a network as available when an active network exists; without ACCESS_NETWORK_STATE
	 * the lookup throws SecurityException, and a connection is then assumed so sign-in is tried
	 * online.
	 */
	private boolean isNetworkAvailable() {
		boolean hasNetworkConnection;
		try {
			hasNetworkConnection = ((ConnectivityManager) mHostActivity.getSystemService(Activity.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
		} catch(SecurityException e) {
			Log.d(LOG_TAG, "Missing permission 'android.permission.ACCESS_NETWORK_STATE'. Defaulting to attempt online sign-in.");
			hasNetworkConnection = true;
		}
		return hasNetworkConnection;
	}

	public void setActivity(Activity hostActivity) {
		mHostActivity = hostActivity;
		Log.d(LOG_TAG, "Attached to android.app.Activity: " + mHostActivity);
	}

	public int getHomeStatus() {
		return mWebViewDialog != null && mWebViewDialog.isShowing() ? 1 : 0;
	}

	/**
	 * Sizes the buffer from available() and reads once; returns null if the asset cannot be
	 * opened.
	 */
	public static byte[] getAssetFileBytes(Activity hostActivity, String assetPath) {
		byte[] bytes = null;
		try {
			InputStream stream = hostActivity.getAssets().open(assetPath);
			bytes = new byte[stream.available()];
			stream.read(bytes);
			stream.close();
		} catch(Exception e) {
			Log.e(LOG_TAG, "Error reading asset file. " + e);
		}
		return bytes;
	}
	
	/**
	 * Built on the UI thread. It is cancelable only when cancelButton is present and not null;
	 * buttons[0] becomes the positive button and buttons[1] the neutral one. Clicks respond with
	 * buttonIndex -1 for cancel, 0 for the first and 1 for the second.
	 */
	void createAlertFromJson(final JSONObject alert, final WebView webView, final int rpcId) {
		mHostActivity.runOnUiThread(new Runnable(){
			public void run() {
				webView.loadUrl("javascript:gg.nativeMessenger.ack(" + rpcId + ")");
				AlertDialog.Builder builder = new AlertDialog.Builder(mHostActivity);
				builder.setTitle(alert.optString("title")).setMessage(alert.optString("message")).setCancelable(false);
				if(!alert.isNull("cancelButton"))
					builder.setCancelable(true).setNegativeButton(alert.optString("cancelButton"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							webView.loadUrl("javascript:gg.nativeMessenger.respond(" + rpcId + ", {buttonIndex:-1})");
							dialog.cancel();
						}
					});
				JSONArray buttons = alert.optJSONArray("buttons");
				String submit = buttons != null ? buttons.optString(0, null) : null;
				String info = buttons != null ? buttons.optString(1, null) : null;
				if(submit != null)
					builder.setPositiveButton(submit, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							webView.loadUrl("javascript:gg.nativeMessenger.respond(" + rpcId + ", {buttonIndex:0})");
							dialog.dismiss();
						}
					});
				if(info != null)
					builder.setNeutralButton(info, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							webView.loadUrl("javascript:gg.nativeMessenger.respond(" + rpcId + ", {buttonIndex:1})");
							dialog.dismiss();
						}
					});
				
				
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}
	
	/**
	 * Closes any earlier page progress dialog, then opens a new one only if visible is true, so
	 * {visible:false} just hides it.
	 */
	void createProgressFromJson(final JSONObject progressIndicator, final WebView webView, final int rpcId) {
		mHostActivity.runOnUiThread(new Runnable(){
			public void run() {
				webView.loadUrl("javascript:gg.nativeMessenger.ack(" + rpcId + ")");
				if(mJsonProgressDialog != null)
					mJsonProgressDialog.dismiss();
				if(progressIndicator.optBoolean("visible", false))
					mJsonProgressDialog = ProgressDialog.show(mHostActivity, null, progressIndicator.optString("title"), progressIndicator.optBoolean("visible", false));
				webView.loadUrl("javascript:gg.nativeMessenger.respond(" + rpcId + ")");
			}
		});
	}

	/**
	 * Builds a long custom toast on the UI thread: an optional image from a file path, then a bold
	 * title above the message. justify 0 puts it at the bottom, 2 at the top and anything else in
	 * the center; all are combined with CENTER and shifted 50 pixels.
	 */
	protected void displayToast(final String message, final String title, final String imageUri, int justify) {
		int gravity = Gravity.NO_GRAVITY;
		if(justify == 0)
			gravity = Gravity.BOTTOM;
		else if(justify == 2)
			gravity = Gravity.TOP;

		final int gravityConst = gravity;

		mHostActivity.runOnUiThread(new Runnable(){
			public void run() {
				Toast toast = new Toast(mHostActivity);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setGravity(gravityConst | Gravity.CENTER, 0, 50);

				LinearLayout toastView = new LinearLayout(mHostActivity);	
				toastView.setPadding(10,5,10,5);
				toastView.setGravity(Gravity.CENTER);
				GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
						0xFFBBBBBB,
						0xFF999999
				});
				drawable.setCornerRadius(5.0f);
				drawable.setStroke(2, 0xFF777777);
				toastView.setBackgroundDrawable(drawable);

				if(imageUri != null && !imageUri.equals("")) {
					ImageView img = new ImageView(mHostActivity);
					img.setImageBitmap(BitmapFactory.decodeFile(imageUri));
					img.setPadding(2, 5, 2, 5);
					toastView.addView(img);
				}

				LinearLayout labelLayout = new LinearLayout(mHostActivity);
				labelLayout.setOrientation(LinearLayout.VERTICAL);
				labelLayout.setGravity(Gravity.LEFT);
				labelLayout.setPadding(2, 1, 2, 1);
				toastView.addView(labelLayout);

				TextView toastText = new TextView(mHostActivity);
				toastText.setText(message);
				toastText.setTextColor(Color.BLACK);
				labelLayout.addView(toastText);

				if(title != null && !title.equals("")) {
					TextView toastTitle = new TextView(mHostActivity);
					toastTitle.setText(title);
					toastTitle.setTypeface(Typeface.DEFAULT_BOLD);
					toastTitle.setTextColor(Color.BLACK);
					labelLayout.addView(toastTitle, 0);
				}

				toast.setView(toastView);
				toast.show();
			}
		});
	}
	
	public native GorillaGraphUser[] getCachedUsers();
	public native String getJSONInitData(int chatCount, boolean hasNetworkConnection);
	public native boolean signInEx(String name, String password, GorillaGraphAsynchCall onFinish, boolean persist, boolean sendInitJSON);
	public native void signOut();

	/**
	 * Maps native codes 0 Pending, 1 Offline, 2 Online and 3 Anonymous; any other value gives
	 * Invalid.
	 */
	public Status sessionStatus() {
		Status stat = Status.Invalid;
		switch(nativeSessionStatus()) {
		case 0:
			stat = Status.Pending;
			break;
		case 1:
			stat = Status.Offline;
			break;
		case 2:
			stat = Status.Online;
			break;
		case 3:
			stat = Status.Anonymous;
			break;
		}
		return stat;
	}

	@SuppressWarnings("deprecation") // FILL_PARENT
	public void home() {
		if(mWebViewDialog != null && mWebViewDialog.isShowing())
			mWebViewDialog.dismiss();

		mHostActivity.runOnUiThread(new Runnable() {
			public void run() {
				mProgressDialog = GorillaGraphProgressDialog.show(mHostActivity, null, null, true);
				String url = "file://" + mBundleBasePath + "/bundle.html";

				WebView wv = new WebView(mHostActivity);
				wv.loadUrl(url);
				wv.setFocusableInTouchMode(true);
				wv.setVerticalScrollBarEnabled(false);
				wv.setHorizontalScrollBarEnabled(false);
				wv.getSettings().setJavaScriptEnabled(true);
				wv.addJavascriptInterface(new GorillaGraphJSInterface(), "ggnative");

				ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				ScrollView sv = new ScrollView(mHostActivity);
				sv.addView(wv, viewParams);

				GorillaGraphWebViewClient wvc = new GorillaGraphWebViewClient(wv);
				wv.setWebViewClient(wvc);
				mWebViewDialog = new GorillaGraphDialog(wvc, mHostActivity, android.R.style.Theme_NoTitleBar);
				mWebViewDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				mWebViewDialog.setContentView(sv);
			}
		});
	}

}
