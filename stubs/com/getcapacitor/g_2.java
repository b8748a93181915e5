// Stand-in for Capacitor's BridgeActivity (minified g_2): builds the Bridge with a WebView and passes lifecycle events on.
package com.getcapacitor;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class g_2 extends g.j_2 {
    /** The plugin classes to register; add to F.c before onCreate. */
    protected Bridge.Builder F = new Bridge.Builder();
    /** The Bridge, made in onCreate; C.k is its WebView. */
    protected Bridge C;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        C = new Bridge(this, webView, F.c);
    }

    public Bridge getBridge() {
        return C;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        C.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        C.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        C.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onDestroy() {
        C.onDestroy();
        super.onDestroy();
    }
}
