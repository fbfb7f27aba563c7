/*
 * startWebActivity passes the address as the "url" extra, and onCreate loads it into a WebView
 * built in code with JavaScript and DOM storage on; a missing extra leaves the page blank.
 */
package xyz.britetra.space.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows one page of the space's web app (help, guide, local access, questionnaires). Links stay
 * inside the screen, and Back walks the page history before closing it.
 */
public class BritetraWebViewActivity extends AppCompatActivity {
    private WebView webView;

    public static void startWebActivity(Context context, String url) {
        Intent intent = new Intent(context, BritetraWebViewActivity.class);
        intent.putExtra("url", url);
        // A context that is not an Activity, such as an application context, needs
        // FLAG_ACTIVITY_NEW_TASK or startActivity throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient makes clicked links load in this WebView instead of being handed
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView's resources when the screen ends.
        webView.destroy();
        super.onDestroy();
    }
}
