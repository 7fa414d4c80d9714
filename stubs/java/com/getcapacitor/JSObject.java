package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for Capacitor's JSObject: a JSONObject whose put calls throw no checked exception and
 * return this object for chaining.
 */
public class JSObject extends JSONObject {

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    // A null value removes the key, as in JSONObject.
    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
