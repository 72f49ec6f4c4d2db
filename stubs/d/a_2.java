package d;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * Stand-in for the progress HUD library the session screen shows while it uploads (no registry
 * serves it): g(context) creates one, h(style), i(cancellable) and f(animation speed) set it up,
 * d() shows it and j() hides it.
 */
public class a_2 {

    public enum c_2 {
        SPIN_INDETERMINATE
    }

    public final Dialog dialog;
    public c_2 style;
    public int animationSpeed;

    public a_2(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(new ProgressBar(context));
    }

    public static a_2 g(Context context) {
        return new a_2(context);
    }

    public a_2 h(c_2 style) {
        this.style = style;
        return this;
    }

    public a_2 i(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    public a_2 f(int speed) {
        animationSpeed = speed;
        return this;
    }

    public a_2 d() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public void j() {
        dialog.dismiss();
    }
}
