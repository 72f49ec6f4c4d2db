package com.dravelin.live.vl.sdk;

/** Stand-in for the vendor detection library's point structure (see THIDLiveDetectLibrary). */
public class THIDPoint {
    public float x;
    public float y;

    public THIDPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
