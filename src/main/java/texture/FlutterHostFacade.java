/*
 * Static pass-through: every method forwards its arguments to the object returned by a_2.b().a()
 * and returns that result unchanged, keeping no state of its own.
 */
package texture;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import k.b.a_2;

public class FlutterHostFacade {

    public static void initialize(@NonNull Context context, @Nullable String[] host) {
        a_2.b().a().b(context,host);
    }

    @NonNull
    public static String getToken() {
        return a_2.b().a().c();
    }

    public static @NonNull
    String lookupKey(@NonNull String asset) {
        return a_2.b().a().e(asset);
    }

    public static @NonNull
    String resolveKey(@NonNull String asset,
                            @NonNull String packageName) {
        return a_2.b().a().f(asset,packageName);
    }



}
