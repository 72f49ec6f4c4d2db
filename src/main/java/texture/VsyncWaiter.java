package texture;

import android.view.Choreographer;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterJNI;

/**
 * 垂直同步等待者
 */
public class VsyncWaiter {

    @NonNull
    public final WindowManager windowManager;

    public VsyncWaiter(@NonNull WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    // Answers each vsync request on the next frame, with the frame time and the end of its refresh period.
    @NonNull
    public final FlutterJNI.b_2 vsyncCallback =
            (cookie) -> Choreographer.getInstance().postFrameCallback(
                    new Choreographer.FrameCallback() {
                        @Override
                        public void doFrame(long frameTimeNanos) {
                            // The rate is read on every frame, so a changed display rate applies
                            // from the next vsync.
                            float fps = windowManager.getDefaultDisplay().getRefreshRate();
                            // At 60 fps the period is 1_000_000_000 / 60 ≈ 16_666_666 ns; the cast
                            // truncates the fraction.
                            long refreshPeriodNanos = (long) (1000000000.0 / fps);
                            FlutterJNI.nativeOnVsync(frameTimeNanos, frameTimeNanos + refreshPeriodNanos, cookie);
                        }
                    });

    public static VsyncWaiter instance;

    /**
     * 获取实例
     */
    @NonNull
    public static VsyncWaiter getInstance(@NonNull WindowManager windowManager) {
        // Later calls return the first instance and ignore their windowManager argument.
        if (instance == null) {
            instance = new VsyncWaiter(windowManager);
        }
        return instance;
    }

    // Registers the vsync callback and the display refresh rate with the engine.
    public void start() {
        FlutterJNI.setAsyncWaitForVsyncDelegate(vsyncCallback);
        FlutterJNI.setRefreshRateFPS(windowManager.getDefaultDisplay().getRefreshRate());
    }

}
