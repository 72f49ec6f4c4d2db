package k.b.e.e;

import android.view.View;

/**
 * Stand-in for the Flutter engine's platform view (a host program, not rebuilt here): the engine
 * shows getView() and calls dispose() when the Dart widget goes away.
 */
public interface f_2 {

    View getView();

    void dispose();
}
