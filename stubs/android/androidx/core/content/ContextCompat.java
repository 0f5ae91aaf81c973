// Stand-in for androidx.core's ContextCompat, which no reachable registry serves: a thin call to the
// platform's API.
package androidx.core.content;

import android.content.Context;

import java.util.concurrent.Executor;

public final class ContextCompat {
    private ContextCompat() {}

    public static Executor getMainExecutor(Context context) { return context.getMainExecutor(); }
}
