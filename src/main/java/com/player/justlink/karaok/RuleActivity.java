package com.player.justlink.karaok;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

// Shows the user agreement or, with the "privacyRule" extra, the privacy policy at the "url" extra.
public class RuleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getBooleanExtra("privacyRule", false) ? "隐私政策" : "用户协议");
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
