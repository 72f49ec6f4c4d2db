package k.b;

import android.content.Context;

/**
 * Stand-in for the Flutter engine's injector (a host program, not rebuilt here): b() gives the
 * single instance and a() its loader, which records what it is handed and answers asset lookup
 * keys under the app bundle "flutter_assets".
 */
public final class a_2 {

    public static final a_2 instance = new a_2();

    public final Loader loader = new Loader();

    public static a_2 b() {
        return instance;
    }

    public Loader a() {
        return loader;
    }

    public static final class Loader {
        public Context context;
        public String[] args;

        public void b(Context context, String[] args) {
            this.context = context;
            this.args = args;
        }

        public String c() {
            return "flutter_assets";
        }

        public String e(String asset) {
            return c() + "/" + asset;
        }

        public String f(String asset, String packageName) {
            return e("packages/" + packageName + "/" + asset);
        }
    }
}
