package detect;

import face.liveness.FaceLiveListener;

/**
 * The session screen's view of the detector: the engine's four callbacks, on the main thread.
 */
public interface DetectorListener extends FaceLiveListener {
}
