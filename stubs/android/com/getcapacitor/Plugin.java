// Stand-in for Capacitor's Plugin, which no reachable registry serves: the members PlayNativePlugin
// uses, with events sent with retain kept until a listener comes.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Events go to plain Java listeners, called at once on the sending thread while the plugin's lock
 * is held; Capacitor instead resolves the web layer's saved listener calls.
 */
public class Plugin {
    public interface Listener { void onEvent(JSObject data); }

    Activity activity;
    private final Map<String, List<Listener>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();

    public void load() {}

    public Context getContext() { return activity; }

    public Activity getActivity() { return activity; }

    protected void notifyListeners(String event, JSObject data) { notifyListeners(event, data, false); }

    protected synchronized void notifyListeners(String event, JSObject data, boolean retainUntilConsumed) {
        List<Listener> targets = listeners.get(event);
        if (targets != null) for (Listener listener : targets) listener.onEvent(data);
        else if (retainUntilConsumed) retained.computeIfAbsent(event, key -> new ArrayList<>()).add(data);
    }

    synchronized void addListener(String event, Listener listener) {
        listeners.computeIfAbsent(event, key -> new ArrayList<>()).add(listener);
        List<JSObject> kept = retained.remove(event);
        if (kept != null) for (JSObject data : kept) listener.onEvent(data);
    }

    protected void handleOnNewIntent(Intent intent) {}
    protected void handleOnPause() {}
    protected void handleOnResume() {}
    protected void handleOnDestroy() {}
}
