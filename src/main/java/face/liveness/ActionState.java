/*
 * Lists the states an action can report during liveness detection.
 */
package face.liveness;

public enum ActionState {
    ActionWait, ActionPass, ActionMutex, ActionTimeout
}
