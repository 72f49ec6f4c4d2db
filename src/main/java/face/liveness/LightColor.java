/*
 * Lists the light colours the detector can report to listeners.
 */
package face.liveness;

public enum LightColor {
    LightNone, LightWhite, LightRed, LightGreen, LightBlue, LightPurple
}
