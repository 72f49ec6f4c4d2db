/*
 * Holds plain settings with public fields and no logic of its own. Every field starts at zero or
 * false except qualityThresh, which starts at 0.65, so a config built with new still carries that
 * threshold.
 */
package face.liveness;

/**
 * 活体检测配置, read by FaceLiveDetector.applyConfig; zero margins and eye distances keep the
 * detector's defaults.
 */
public class LiveConfig {
    public int minEyeDist;
    public int maxEyeDist;
    public int roiLeft;
    public int roiRight;
    public int roiTop;
    public int roiBottom;
    public boolean forbidMask;
    public boolean forbidOcclusion;
    public boolean forbidMouthOpen;
    public boolean forbidManyFace;
    public boolean forbidGlasses;
    public boolean lightGuardHook;
    public float qualityThresh = 0.65f;
    public boolean flash;
    public boolean lightCheck;
    public int lightCount;
    public int actionTimeout;
    public boolean debugLog;
    public boolean qualityCheck;
    public boolean poseCheck;
    public boolean saveFrames;
    public boolean actionMutex;
}
