/*
 * Shows a help page in a WebView, loading the address string that createIntent puts into the
 * intent. Clicked links open in the same WebView. The Back key steps back through the WebView's
 * history until none is left; only then does default back handling run.
 */
package com.telnelia.datalock.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telnelia.datalock.R;

public class HelpActivity extends Activity {

    private static final String HTML_FILE_NAME = "HTML_FILE_NAME";

    public static Intent createIntent(Context context, String htmlFileName) {
        // The extra set here is the one onCreate reads; the string is passed unchanged to
        // WebView.loadUrl.
        return new Intent().setClass(context, HelpActivity.class).putExtra(HTML_FILE_NAME, htmlFileName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ly_activity_help);

        String fileName = getIntent().getExtras().getString(HTML_FILE_NAME);
        WebView webview = (WebView) findViewById(R.id.help_text);
        // The custom client keeps every clicked link inside this WebView.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                // event is handled, no need to allow other service receive it
                return true;
            }
        });
        webview.loadUrl(fileName);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        WebView webview = (WebView) findViewById(R.id.help_text);
        boolean handled;
        // Back returns to the previous page while history exists; otherwise default key handling
        // applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
            webview.goBack();
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, msg);
        }
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        WebView webview = (WebView) findViewById(R.id.help_text);
        // Back key-down is consumed whenever history exists, so default handling does not start;
        // the page change itself happens in onKeyUp.
        if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
            // event is handled, no need to allow other service receive it
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }



}
