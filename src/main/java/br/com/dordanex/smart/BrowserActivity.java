/*
 * Creates a full-screen WebView with JavaScript enabled and loads the URL from the "BROWSER_URL"
 * extra. The plain WebViewClient keeps followed links inside the view instead of handing them to
 * another app.
 */
package br.com.dordanex.smart;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page given in "BROWSER_URL"; links open inside it.
 */
public class BrowserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        setContentView(web);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(getIntent().getStringExtra("BROWSER_URL"));
    }
}
