package com.dravelin.live.vl.sdk;

/** Stand-in for the vendor detection library's face box structure (see THIDLiveDetectLibrary). */
public class THIDFaceRect {
    public float x;
    public float y;
    public float width;
    public float height;
}
