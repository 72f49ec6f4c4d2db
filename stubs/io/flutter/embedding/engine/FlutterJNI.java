package io.flutter.embedding.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Flutter engine's native bridge (a host program, not rebuilt here): records the
 * vsync delegate, the refresh rate and each vsync answer it is handed.
 */
public final class FlutterJNI {

    public static b_2 asyncWaitForVsyncDelegate;
    public static float refreshRateFPS;
    public static final List<long[]> vsyncs = new ArrayList<>();

    public static void setAsyncWaitForVsyncDelegate(b_2 delegate) {
        asyncWaitForVsyncDelegate = delegate;
    }

    public static void setRefreshRateFPS(float fps) {
        refreshRateFPS = fps;
    }

    public static void nativeOnVsync(long frameTimeNanos, long frameTargetTimeNanos, long cookie) {
        vsyncs.add(new long[] {frameTimeNanos, frameTargetTimeNanos, cookie});
    }

    /** The engine's request for the next vsync, with the cookie to answer it with. */
    public interface b_2 {
        void a(long cookie);
    }
}
