package com.getcapacitor;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Capacitor's Bridge, which joins the web layer and the native plug-ins. It loads
 * each plug-in from its @NativePlugin, plays the web layer's side (calling a @PluginMethod by
 * plug-in and method name, and listening to the events a plug-in sends), and routes activity and
 * permission results to the plug-in whose requestCodes hold the code.
 *
 * <pre>
 * PluginCall call = activity.getBridge().callPluginMethod("WeldaNia", "ideaRGB", new JSObject().put("color", "255,0,0"));
 * call.getResult();       // JSObject once resolved, else null
 * call.getErrorMessage(); // message once rejected, else null
 * activity.getBridge().addListener("WeldaNia", "RGBWithLibrary", data -> { ... });
 * </pre>
 */
public class Bridge {

    /** Receives the data of one event sent by a plug-in's notifyListeners. */
    public interface EventListener {
        void onEvent(JSObject data);
    }

    private final AppCompatActivity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, List<EventListener>> listeners = new LinkedHashMap<>();

    public Bridge(AppCompatActivity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.put(pluginClass.getAnnotation(NativePlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load plugin " + pluginClass.getName(), e);
            }
        }
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    /**
     * Calls the @PluginMethod methodName of the plug-in registered as pluginName with data, on the
     * calling thread, and returns the call: its result or error is there once the plug-in settles
     * it, now or on a later activity or permission result.
     */
    public PluginCall callPluginMethod(String pluginName, String methodName, JSObject data) {
        Plugin plugin = plugins.get(pluginName);
        PluginCall call = new PluginCall(data);
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new IllegalArgumentException(methodName + " is not a @PluginMethod");
            }
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot call " + pluginName + "." + methodName, e);
        }
        return call;
    }

    /** Listens to the events that the plug-in registered as pluginName sends as eventName. */
    public void addListener(String pluginName, String eventName, EventListener listener) {
        String key = pluginName + "." + eventName;
        if (!listeners.containsKey(key)) {
            listeners.put(key, new ArrayList<>());
        }
        listeners.get(key).add(listener);
    }

    void notifyListeners(Plugin plugin, String eventName, JSObject data) {
        List<EventListener> eventListeners = listeners.get(plugin.getClass().getAnnotation(NativePlugin.class).name() + "." + eventName);
        if (eventListeners != null) {
            for (EventListener listener : eventListeners) {
                listener.onEvent(data);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Plugin plugin = pluginFor(requestCode);
        if (plugin != null) {
            plugin.handleOnActivityResult(requestCode, resultCode, data);
        }
    }

    // Only handleRequestPermissionsResult is called: it holds the plug-in's permission logic.
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Plugin plugin = pluginFor(requestCode);
        if (plugin != null) {
            plugin.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }

    private Plugin pluginFor(int requestCode) {
        for (Plugin plugin : plugins.values()) {
            for (int code : plugin.getClass().getAnnotation(NativePlugin.class).requestCodes()) {
                if (code == requestCode) {
                    return plugin;
                }
            }
        }
        return null;
    }
}
