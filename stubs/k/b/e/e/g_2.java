package k.b.e.e;

import android.content.Context;

import k.b.e.a.s_2;

/**
 * Stand-in for the Flutter engine's platform-view factory base class (a host program, not rebuilt
 * here): keeps the codec the engine decodes creation arguments with, and builds a view per id.
 */
public abstract class g_2 {

    public final s_2 codec;

    public g_2(s_2 codec) {
        this.codec = codec;
    }

    public abstract f_2 a(Context context, int id, Object args);
}
