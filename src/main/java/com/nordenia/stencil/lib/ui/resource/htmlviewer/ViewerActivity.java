/*
 * Shows the index page of an HTML package in a full-screen web view, and closes when the back key
 * is pressed.
 */
package com.nordenia.stencil.lib.ui.resource.htmlviewer;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class ViewerActivity extends Activity {

    static final String TAG = ViewerActivity.class.getName();

    private static final String INDEX_FILE = "index.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String uri = getIntent().getDataString();
        // For example, content/book.ziplf becomes content/book_zip, and the next line turns it
        // into content/book_zip/index.html.
        uri = uri.replace(".ziplf", "_zip");
        uri = uri + "/" + INDEX_FILE;

        HTML5WebView mWebView = new HTML5WebView(this);
        mWebView.loadUrl(uri);
        setContentView(mWebView.getLayout());
        mWebView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event is acted on. Back finishes the activity, and every other
                // key returns false, leaving it to the web view.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    HTML5WebView webView = (HTML5WebView) v;
                    switch (keyCode) {

                        case KeyEvent.KEYCODE_BACK:
                            ViewerActivity.this.finish();
                            return true;
                    }
                }
                return false;
            }
        });
    }

}
