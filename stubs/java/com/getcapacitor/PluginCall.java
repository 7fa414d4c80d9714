package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for Capacitor's PluginCall: one call from the web layer, holding its JSON data and,
 * once the plug-in settles it, its result or its error message.
 */
public class PluginCall {

    private final JSObject data;
    private JSObject result;
    private String errorMessage;

    PluginCall(JSObject data) {
        this.data = data;
    }

    // Each getter returns null when the key is absent or holds another type.
    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Integer getInt(String name) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : null;
    }

    public Boolean getBoolean(String name) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public JSONObject getObject(String name) {
        return data.optJSONObject(name);
    }

    // A plain JSONArray in the data is copied into a JSArray.
    public JSArray getArray(String name) {
        JSONArray array = data.optJSONArray(name);
        if (array == null || array instanceof JSArray) {
            return (JSArray) array;
        }
        JSArray copy = new JSArray();
        for (int i = 0; i < array.length(); i++) {
            copy.put(array.opt(i));
        }
        return copy;
    }

    public void success() {
        success(new JSObject());
    }

    public void success(JSObject result) {
        this.result = result;
    }

    public void error(String message) {
        this.errorMessage = message;
    }

    /** What the web layer receives on success; null until the call is resolved. */
    public JSObject getResult() {
        return result;
    }

    /** What the web layer receives on failure; null until the call is rejected. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
