// Stand-in for Capacitor's BridgeActivity, which no reachable registry serves: a plain Activity whose
// bridge creates the registered plugins in onCreate and passes lifecycle callbacks on to them. It
// builds no WebView; the web layer reaches the plugins through getBridge().
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> plugins = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> plugin) { plugins.add(plugin); }

    public Bridge getBridge() { return bridge; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, plugins);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (Plugin plugin : bridge.plugins.values()) plugin.handleOnNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (Plugin plugin : bridge.plugins.values()) plugin.handleOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (Plugin plugin : bridge.plugins.values()) plugin.handleOnResume();
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : bridge.plugins.values()) plugin.handleOnDestroy();
        super.onDestroy();
    }
}
