/*
 * e registers a WebViewFactory under plugins.flutter.io/webview and builds a b_2 on the same
 * messenger; h calls its b() and clears it.
 */
package webview;

import k.b.d.b.g.a_2;

public class WebViewPlugin implements a_2 {

    public k.b.f.j.b_2 factoryPlugin;

    @Override
    public void e(a_2.b_2 flutterPluginBinding) {
        k.b.e.a.c_2 messenger = flutterPluginBinding.b();
        flutterPluginBinding
                .d()
                .a("plugins.flutter.io/webview", new WebViewFactory(messenger, null));
        factoryPlugin = new k.b.f.j.b_2(messenger);
    }

    @Override
    public void h(a_2.b_2 binding) {
        // The field is set to null after b(), so a second h call does nothing.
        if (factoryPlugin == null) {
            return;
        }
        factoryPlugin.b();
        factoryPlugin = null;
    }
}
