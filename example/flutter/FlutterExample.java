package flutter;

import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import io.flutter.embedding.engine.FlutterJNI;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import k.b.d.b.g.a_2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import texture.FlutterHostFacade;
import texture.VsyncWaiter;
import webview.WebViewPlugin;

/**
 * The Flutter engine's part (played here by the stand-ins in stubs/) for the web-view plug-in and
 * the host glue.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();

        // 1. attach the plug-in, create a web view through its factory, detach
        a_2.b_2 binding = new a_2.b_2(new k.b.e.a.c_2());
        WebViewPlugin plugin = new WebViewPlugin();
        plugin.e(binding);
        System.out.println("webview: registered " + binding.d().factories.keySet());
        Map<String, Object> params = new HashMap<>();
        params.put("initialUrl", "https://example.org/");
        WebView webView = (WebView) binding.d().factories.get("plugins.flutter.io/webview")
                .a(context, 1, params).getView();
        System.out.println("webview: view 1 loaded " + Shadows.shadowOf(webView).getLastLoadedUrl());
        plugin.h(binding);
        System.out.println("webview: detached, cookie manager " + plugin.factoryPlugin);

        // 2. the host glue forwards to the engine's loader
        FlutterHostFacade.initialize(context, new String[0]);
        System.out.println("texture: getToken -> " + FlutterHostFacade.getToken());
        System.out.println("texture: lookupKey(logo.png) -> " + FlutterHostFacade.lookupKey("logo.png"));
        System.out.println("texture: resolveKey(logo.png, shared) -> " + FlutterHostFacade.resolveKey("logo.png", "shared"));

        // 3. vsync: the engine asks with a cookie and is answered on the next frame
        VsyncWaiter.getInstance(context.getSystemService(WindowManager.class)).start();
        System.out.println("texture: refresh rate handed to the engine " + FlutterJNI.refreshRateFPS);
        FlutterJNI.asyncWaitForVsyncDelegate.a(7L);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        long[] vsync = FlutterJNI.vsyncs.get(0);
        System.out.println("texture: vsync answer frame=" + vsync[0] + " target=" + vsync[1] + " cookie=" + vsync[2]);
    }
}
