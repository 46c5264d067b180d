package de.telvono.rocketapp;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Login screen: shows the map's page, which sends the user on to its login. Once the WebView is
 * back on the map and a cookie for it is set, the cookie is handed back as "session".
 */
public class Auth extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        setContentView(web);
        web.getSettings().setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String cookie = CookieManager.getInstance().getCookie(MainActivity.com.mymapurl);
                if (url.equals(MainActivity.com.mymapurl) && cookie != null) {
                    setResult(RESULT_OK, new Intent().putExtra("session", cookie));
                    finish();
                }
            }
        });
        web.loadUrl(MainActivity.com.mymapurl);
    }
}
