/*
 * Subclass of g_2 built with s_2.a; it keeps one messenger and one container view and passes both
 * to every k.b.f.j.c_2 it creates.
 */
package webview;

import android.content.Context;
import android.view.View;

import java.util.Map;

import k.b.e.a.s_2;
import k.b.e.e.f_2;
import k.b.e.e.g_2;

public final class WebViewFactory extends g_2 {

    public final k.b.e.a.c_2 messenger;

    public final View containerView;

    public WebViewFactory(
            k.b.e.a.c_2 messenger, View containerView) {
        super(s_2.a);
        this.messenger = messenger;
        this.containerView = containerView;
    }

    @Override
    public f_2 a(Context context, int id, Object args) {
        // The creation arguments are cast to a map without a check; a non-map throws
        // ClassCastException, and null passes through.
        Map<String, Object> params = (Map<String, Object>) args;
        return new k.b.f.j.c_2(context, messenger, id, params, containerView);
    }
}
