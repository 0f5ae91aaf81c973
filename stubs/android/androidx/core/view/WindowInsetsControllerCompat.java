// Stand-in for androidx.core's WindowInsetsControllerCompat, which no reachable registry serves:
// thin calls to the platform's WindowInsetsController.
package androidx.core.view;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowInsetsControllerCompat {
    public static final int BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;

    private final WindowInsetsController controller;

    /**
     * The view is ignored and the window's platform controller is used, so this stub needs API 30
     * or later, while androidx also covers older releases.
     */
    public WindowInsetsControllerCompat(Window window, View view) { controller = window.getInsetsController(); }

    public void setAppearanceLightStatusBars(boolean light) { appearance(light, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS); }

    public void setAppearanceLightNavigationBars(boolean light) { appearance(light, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS); }

    public void setSystemBarsBehavior(int behavior) { controller.setSystemBarsBehavior(behavior); }

    public void hide(int types) { controller.hide(types); }

    public void show(int types) { controller.show(types); }

    private void appearance(boolean light, int flag) { controller.setSystemBarsAppearance(light ? flag : 0, flag); }
}
