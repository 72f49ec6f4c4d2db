/*
 * Checks two glue pieces under Robolectric. FlutterHostFacade must store the context and arguments
 * it is given on the loader returned by a_2.b().a(), and return that loader's c, e and f answers.
 * VsyncWaiter is a singleton that installs its callback and the display's refresh rate on
 * FlutterJNI. It answers a vsync request only after the main looper advances, with the frame
 * start, the frame end and the request's value.
 */
package texture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;


import io.flutter.embedding.engine.FlutterJNI;
import java.time.Duration;
import k.b.a_2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextureGlueTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void facadeForwardsToTheLoaderAndReturnsItsAnswers() {
        String[] args = {"--trace-startup"};
        FlutterHostFacade.initialize(context, args);
        a_2.Loader loader = a_2.b().a();
        assertSame(context, loader.context);
        assertSame(args, loader.args);
        assertEquals(loader.c(), FlutterHostFacade.getToken());
        assertEquals(loader.e("img/logo.png"), FlutterHostFacade.lookupKey("img/logo.png"));
        assertEquals(loader.f("img/logo.png", "shared"), FlutterHostFacade.resolveKey("img/logo.png", "shared"));
    }

    @Test
    public void vsyncRequestsAreAnsweredOnTheNextFrameWithTheRefreshPeriod() {
        // Clears the static singleton and the recorded vsyncs, so state left by another test
        // cannot leak into this one.
        VsyncWaiter.instance = null;
        FlutterJNI.vsyncs.clear();
        WindowManager windowManager = context.getSystemService(WindowManager.class);
        VsyncWaiter waiter = VsyncWaiter.getInstance(windowManager);
        // Once the instance exists, it is returned even for a null window manager.
        assertSame(waiter, VsyncWaiter.getInstance(null));

        waiter.start();
        assertSame(waiter.vsyncCallback, FlutterJNI.asyncWaitForVsyncDelegate);
        float fps = windowManager.getDefaultDisplay().getRefreshRate();
        assertEquals(fps, FlutterJNI.refreshRateFPS, 0f);

        FlutterJNI.asyncWaitForVsyncDelegate.a(42L);
        // The request is not answered synchronously. Advancing the main looper by 20 ms delivers
        // it.
        assertEquals(0, FlutterJNI.vsyncs.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(1, FlutterJNI.vsyncs.size());
        long[] answer = FlutterJNI.vsyncs.get(0);
        // At 60 fps the period is (long) 16666666.67, which is 16666666 ns.
        assertArrayEquals(new long[] {answer[0], answer[0] + (long) (1000000000.0 / fps), 42L}, answer);
    }
}
