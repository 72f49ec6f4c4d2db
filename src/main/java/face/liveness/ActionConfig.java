package face.liveness;

/**
 * 动作配置: the action, the pause before it starts (ms) and the time allowed for it (ms).
 */
public class ActionConfig {
    public LiveAction action;
    public int delay;
    public int timeout;
}
