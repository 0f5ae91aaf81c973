// Stand-in for Capacitor's Bridge, which no reachable registry serves: it creates each plugin, hands
// it the activity and calls load(); call and addListener are the web layer's side of the bridge.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> types) {
        for (Class<? extends Plugin> type : types) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.activity = activity;
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /** Runs a plugin's @PluginMethod; the data crosses as JSON text, as it does from a page. */
    public void call(String plugin, String method, JSObject data, PluginCall.Callback callback) throws Exception {
        Plugin target = plugins.get(plugin);
        Method handler = target.getClass().getMethod(method, PluginCall.class);
        if (!handler.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(method);
        handler.invoke(target, new PluginCall(new JSObject(data.toString()), callback));
    }

    public void addListener(String plugin, String event, Plugin.Listener listener) {
        plugins.get(plugin).addListener(event, listener);
    }
}
