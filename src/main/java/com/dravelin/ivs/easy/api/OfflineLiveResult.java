package com.dravelin.ivs.easy.api;

public class OfflineLiveResult {
    public boolean success;
    public String message;
    // the encoded result image of a pass
    public byte[] signImage;
}
