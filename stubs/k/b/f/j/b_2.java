package k.b.f.j;

import android.webkit.CookieManager;

/**
 * Stand-in for the Flutter web-view plug-in's cookie manager, which can't be had: created with the
 * engine's messenger; b() disposes it, clearing the web views' cookies on Android's own
 * CookieManager.
 */
public class b_2 {

    public final k.b.e.a.c_2 messenger;

    public b_2(k.b.e.a.c_2 messenger) {
        this.messenger = messenger;
    }

    public void b() {
        CookieManager.getInstance().removeAllCookies(null);
    }
}
