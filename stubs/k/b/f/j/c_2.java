package k.b.f.j;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import java.util.Map;

import k.b.e.e.f_2;

/**
 * Stand-in for the Flutter web-view plug-in's own platform view, which can't be had: a real
 * android.webkit.WebView built from the creation params ("initialUrl", "userAgent" and
 * "settings" with "jsMode" 1 for unrestricted JavaScript).
 */
public class c_2 implements f_2 {

    public final int id;
    public final WebView webView;

    public c_2(Context context, k.b.e.a.c_2 messenger, int id, Map<String, Object> params, View containerView) {
        this.id = id;
        this.webView = new WebView(context);
        if (params == null) {
            return;
        }
        Object settings = params.get("settings");
        if (settings instanceof Map) {
            Object jsMode = ((Map<?, ?>) settings).get("jsMode");
            webView.getSettings().setJavaScriptEnabled(Integer.valueOf(1).equals(jsMode));
        }
        if (params.get("userAgent") instanceof String) {
            webView.getSettings().setUserAgentString((String) params.get("userAgent"));
        }
        if (params.get("initialUrl") instanceof String) {
            webView.loadUrl((String) params.get("initialUrl"));
        }
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void dispose() {
        webView.destroy();
    }
}
