/*
 * Dialog that hosts the UI WebView and sends the back key to its web view client instead of
 * dismissing.
 */
package com.TalvaVik.GorillaGraph;

import android.app.Dialog;
import android.content.Context;

public class GorillaGraphDialog extends Dialog {

    protected GorillaGraph.GorillaGraphWebViewClient mWebViewClient;

    public GorillaGraphDialog(GorillaGraph.GorillaGraphWebViewClient wvClient, Context context) {
        super(context);
        mWebViewClient = wvClient;
    }

    public GorillaGraphDialog(GorillaGraph.GorillaGraphWebViewClient wvClient, Context context, int theme) {
        super(context, theme);
        mWebViewClient = wvClient;
    }

    /**
     * The client decides whether back runs page code, follows a link or closes.
     */
    @Override
    public void onBackPressed() {
        mWebViewClient.onBackPressed();
    }

}
