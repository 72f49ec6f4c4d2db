package face.liveness;

/**
 * 活体检测结果回调, called on the main thread by FaceLiveDetector.
 */
public interface FaceLiveListener {

    void onLiveResult(LiveResult result, LiveStatus status);

    void onActionChanged(LiveAction nextAction);

    void onActionState(LiveAction action, ActionState state);

    void onLightColor(LightColor lightColor);
}
