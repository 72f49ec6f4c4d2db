package com.dravelin.live.vl.sdk;

/** Stand-in for the vendor detection library's face landmarks (see THIDLiveDetectLibrary). */
public class THIDFacePoint {
    public THIDPoint left_eye = new THIDPoint(0, 0);
    public THIDPoint right_eye = new THIDPoint(0, 0);
    public THIDPoint nose_tip = new THIDPoint(0, 0);
    public THIDPoint left_mouth = new THIDPoint(0, 0);
    public THIDPoint right_mouth = new THIDPoint(0, 0);
    public THIDPoint top_mouth = new THIDPoint(0, 0);
    public THIDPoint bottom_mouth = new THIDPoint(0, 0);
}
