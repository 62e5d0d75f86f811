/*
 * Stand-in for the Capacitor bridge (com.getcapacitor). The real one needs AppCompat's resources
 * and a WebView running the web app, which the Android host here (Robolectric) does not run.
 */
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Joins the web app and the plugins: it creates each registered plugin, calls its methods by name
 * with JSON data, hands what they notify to the web app's listeners, and hands a permission result
 * to the plugin whose @NativePlugin declares its request code.
 */
public class Bridge {

    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugin.pluginId = pluginClass.getAnnotation(CapacitorPlugin.class).name();
                plugins.put(plugin.pluginId, plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Plugin getPlugin(String pluginId) {
        return plugins.get(pluginId);
    }

    /**
     * Calls the plugin's @PluginMethod as the web app does and returns what the call resolved (null
     * when it did not); a missing method or an exception in it rejects the call with an exception.
     */
    public JSObject callPluginMethod(String pluginId, String methodName, JSObject data) {
        // Unlike Capacitor's bridge, which queues the call on its own thread and returns nothing,
        // this stub runs the method at once on the caller's thread and returns what it resolved.
        Plugin plugin = plugins.get(pluginId);
        if (plugin == null) {
            throw new IllegalArgumentException("No plugin " + pluginId);
        }
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException(methodName + " is no @PluginMethod");
            }
            PluginCall call = new PluginCall(data);
            method.invoke(plugin, call);
            return call.resolved;
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause().toString(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No method " + pluginId + "." + methodName, e);
        }
    }

    /** Adds a web app listener for eventName on the plugin. */
    public void addListener(String pluginId, String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(pluginId + "." + eventName, k -> new ArrayList<>()).add(listener);
    }

    void notifyListeners(String pluginId, String eventName, JSObject data) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(pluginId + "." + eventName, List.of())) {
            listener.accept(data);
        }
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Plugin plugin : plugins.values()) {
            NativePlugin declared = plugin.getClass().getAnnotation(NativePlugin.class);
            if (declared == null) {
                continue;
            }
            for (int code : declared.requestCodes()) {
                if (code == requestCode) {
                    plugin.handleRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }
}
