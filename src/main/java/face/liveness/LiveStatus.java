/*
 * Lists the overall outcomes a detection result can report.
 */
package face.liveness;

public enum LiveStatus {
    Wait, Live, NotLive, FaceBad, FlashBad
}
