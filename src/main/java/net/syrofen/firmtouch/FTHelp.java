/*
 * Shows the bundled HTML help from the app assets in a full-screen WebView. It picks index.ru.html
 * when the default locale's ISO 639-2 language is "rus" and index.html otherwise. Links open
 * inside the same WebView, and Back steps through the page history before closing the activity.
 */
package net.syrofen.firmtouch;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import java.util.Locale;

public class FTHelp extends Activity {
    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is called below.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mWebView = new WebView(this);
        String selector;
        Locale defaultLocale = Locale.getDefault();
        String language = defaultLocale.getISO3Language();
        if (language.equals("rus")) {
            selector = "index.ru.html";
        } else {
            selector = "index.html";
        }
        mWebView.loadUrl("file:///android_asset/help/" + selector);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every link inside this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        setContentView(mWebView);
    }
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back is consumed only when there is page history. On the first page, and for any other
        // key, the default handling runs, so Back closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
