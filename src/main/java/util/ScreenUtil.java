package util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.WindowManager;

public final class ScreenUtil {

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen's vertical extent in pixels as it is held now (the layout code's "width" runs
     * along the sensor's long side): 1920 in portrait and 1080 in landscape on a 1080×1920 screen.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The screen's horizontal extent in pixels as it is held now: 1080 in portrait on 1080×1920. */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The window's brightness, 0 to 1, or a negative value for the system's own. */
    public static float getBrightness(Activity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    public static void setBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = brightness;
        activity.getWindow().setAttributes(params);
    }
}
