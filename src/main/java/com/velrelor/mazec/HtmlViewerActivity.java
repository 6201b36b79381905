/*
 * Shows a web page in a WebView, taking an optional "title" and "url" from the starting intent's
 * extras.
 */
package com.velrelor.mazec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class HtmlViewerActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(RHelper.getResource("layout.html_viewer"));

        String title = null;
        String url = null;
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras, the default title stays and no page loads.
        if (bundle != null) {
            title = bundle.getString("title");
            url = bundle.getString("url");
        }

        if (title != null) {
            this.setTitle(title);
        }

        if (url != null) {
            // A missing view id leaves the screen empty instead of throwing.
            WebView web = (WebView) findViewById(RHelper.getResource("id.webView"));
            if (web != null) {
                web.loadUrl(url);
            }
        }
    }
}
