package face.liveness;

/**
 * Ordinals are the stage numbers of the detector and the codes of parseActionCodes.
 */
public enum LiveAction {
    Idle, Still, Nod, Shake, Blink, OpenMouth, LookUp, LookDown, LookLeft, LookRight, MoveNear, MoveFar, FaceGuide
}
