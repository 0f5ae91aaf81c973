// Stand-in for Capacitor's PluginCall, which no reachable registry serves: typed reads of the call's
// data as Capacitor does them, and resolve or reject back to the web layer's callback.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
    /** The web layer's side: resolved with data, or rejected with {message, code}. */
    public interface Callback { void settle(boolean resolved, JSObject data); }

    private final JSObject data;
    private final Callback callback;

    PluginCall(JSObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public String getString(String name) { return getString(name, null); }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Float getFloat(String name, Float defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? (Float) ((Number) value).floatValue() : defaultValue;
    }

    public Double getDouble(String name) { return getDouble(name, null); }

    public Double getDouble(String name, Double defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? (Double) ((Number) value).doubleValue() : defaultValue;
    }

    public JSObject getObject(String name) {
        Object value = data.opt(name);
        try { return value instanceof JSONObject ? new JSObject(value.toString()) : null; } catch (JSONException error) { return null; }
    }

    public JSArray getArray(String name) {
        Object value = data.opt(name);
        try { return value instanceof JSONArray ? new JSArray(value.toString()) : null; } catch (JSONException error) { return null; }
    }

    public void resolve() { resolve(new JSObject()); }

    /**
     * Capacitor hands results to the bridge's message handler, which forwards them to the page;
     * here both resolve and reject go straight to the Callback given when the call was built.
     */
    public void resolve(JSObject data) { callback.settle(true, data); }

    public void reject(String message) { reject(message, null); }

    public void reject(String message, String code) {
        callback.settle(false, new JSObject().put("message", message).put("code", code));
    }
}
