// Stand-in for androidx.core's WindowInsetsCompat, which no reachable registry serves: the inset
// types come from the platform.
package androidx.core.view;

import android.view.WindowInsets;

public final class WindowInsetsCompat {
    private WindowInsetsCompat() {}

    public static final class Type {
        private Type() {}

        public static int systemBars() { return WindowInsets.Type.systemBars(); }
    }
}
