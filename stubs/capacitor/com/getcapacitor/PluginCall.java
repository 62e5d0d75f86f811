/*
 * Stand-in for the Capacitor bridge (com.getcapacitor). The real one needs AppCompat's resources
 * and a WebView running the web app, which the Android host here (Robolectric) does not run.
 */
package com.getcapacitor;

/**
 * One call from the web app: its JSON data and what the plugin resolves.
 */
public class PluginCall {

    private final JSObject data;
    JSObject resolved;

    PluginCall(JSObject data) {
        this.data = data;
    }

    /** The value under name when it is a string, else null. */
    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    /** The value under name when it is a boolean, else null. */
    public Boolean getBoolean(String name) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        this.resolved = data;
    }
}
