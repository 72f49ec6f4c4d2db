package com.dravelin.live.vl.sdk;

import com.sun.jna.Pointer;

/**
 * Stand-in for the vendor detection library's result structure (see THIDLiveDetectLibrary). For
 * Live and NotLive in action mode, data points at the chosen frame: width × height × 3 RGB bytes.
 */
public class THIDFaceLiveResult {
    public final FaceInspector faceInspector = new FaceInspector();
    public int liveStatus;
    public float liveScore;
    public Pointer data;
    public int width;
    public int height;

    public static class FaceInspector {
        public int faceType;
        public int faceNum;
        public THIDFaceRect faceRect = new THIDFaceRect();
        public THIDFacePoint facePoint = new THIDFacePoint();
    }
}
