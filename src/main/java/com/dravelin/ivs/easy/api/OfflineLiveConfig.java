package com.dravelin.ivs.easy.api;

import java.io.Serializable;

/**
 * Settings of an offline session, handed to the session screen in its intent.
 */
public class OfflineLiveConfig implements Serializable {
    // 开启闪光活体
    public boolean openLightLive;
    public boolean useEnglish;
    // 授权密钥, encrypts the result image when it is not the default key
    public String signKey;
    // 录像文件路径, null for no recording
    public String videoPath;
    // 闪光颜色个数
    public int lightCount;
    // JSON array of action names, e.g. ["NodHead","BlinkEye"]
    public String actionList;
    // seconds, 3 to 30
    public int actionTimeout;
    // seconds; negative means 30
    public int waitTimeout;
}
