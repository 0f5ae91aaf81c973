/*
 * Capacitor host activity that registers the native plugin and switches the status and navigation
 * bar icons to the light style meant for dark bars.
 */
package id.elvanor.play;

import android.os.Bundle;

import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge created there includes the plugin.
        registerPlugin(PlayNativePlugin.class);
        super.onCreate(savedInstanceState);
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        bars.setAppearanceLightStatusBars(false);
        bars.setAppearanceLightNavigationBars(false);
    }
}
