package com.galbetix.whocall.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galbetix.whocall.R;

/**
 * Shows the web search for a phone number, passed in the "phone" extra. Links open inside the
 * screen.
 */
public class WebViewActivity extends InAppActivity {

    private WebView mWebView;

    /**
     * Opens the web search for the given number.
     */
    public static void startWebActivity(Context context, String phone) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("phone", phone);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setupActionBar();
        mWebView = (WebView) findViewById(R.id.webView);
        // A plain client makes the WebView load clicked links itself instead of handing them to
        // the browser.
        mWebView.setWebViewClient(new WebViewClient());
        // The same search the caller popup of IncomingCallService opens.
        mWebView.loadUrl("http://www.google.com/search?q=" + Uri.encode(getIntent().getStringExtra("phone")));
    }
}
