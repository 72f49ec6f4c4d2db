/*
 * Tests the web view plugin under Robolectric. After plugin.e(binding), a WebViewFactory holding
 * the binding's messenger must be registered under "plugins.flutter.io/webview", and the views it
 * creates must load their initialUrl. After plugin.h(binding), cookies must be gone and
 * factoryPlugin null, and a second h must change nothing. A second test checks that creation
 * params must be a Map or null.
 */
package webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.CookieManager;


import java.util.Collections;

import k.b.d.b.g.a_2;
import k.b.e.a.c_2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * CookieManager is process-wide, so the cookies set here are the ones detaching is expected to
     * remove.
     */
    private final CookieManager cookies = CookieManager.getInstance();

    @Test
    public void attachRegistersTheFactoryAndDetachDisposesTheCookieManagerOnce() {
        c_2 messenger = new c_2();
        a_2.b_2 binding = new a_2.b_2(messenger);
        WebViewPlugin plugin = new WebViewPlugin();

        plugin.e(binding);
        WebViewFactory factory = (WebViewFactory) binding.d().factories.get("plugins.flutter.io/webview");
        assertSame(messenger, factory.messenger);
        assertSame(messenger, plugin.factoryPlugin.messenger);
        // Creation params are a Map. Its initialUrl is loaded into the new web view, whose id is
        // the 7 passed here.
        k.b.f.j.c_2 view = (k.b.f.j.c_2) factory.a(context, 7,
                Collections.singletonMap("initialUrl", "https://example.org/page"));
        assertEquals(7, view.id);
        assertEquals("https://example.org/page", shadowOf(view.webView).getLastLoadedUrl());

        cookies.setCookie("https://example.org", "session=1");
        plugin.h(binding);
        assertNull(cookies.getCookie("https://example.org"));
        assertNull(plugin.factoryPlugin);

        // a second detach finds nothing to dispose
        cookies.setCookie("https://example.org", "session=2");
        // factoryPlugin is already null, so the session=2 cookie must survive this detach.
        plugin.h(binding);
        assertEquals("session=2", cookies.getCookie("https://example.org"));
    }

    @Test
    public void factoryArgumentsMustBeAMapOrNull() {
        WebViewFactory factory = new WebViewFactory(new c_2(), null);
        try {
            // A bare String as creation params must fail with ClassCastException.
            factory.a(context, 1, "https://example.org");
            throw new AssertionError("a non-Map argument was accepted");
        } catch (ClassCastException expected) {
            // as the factory's comment says
        }
        // null params are accepted and load no URL.
        k.b.f.j.c_2 view = (k.b.f.j.c_2) factory.a(context, 2, null);
        assertNull(shadowOf(view.webView).getLastLoadedUrl());
        assertTrue(view.getView() == view.webView);
    }
}
