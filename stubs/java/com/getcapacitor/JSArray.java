package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Capacitor's JSArray: a JSONArray that can be read back as a list of its elements.
 */
public class JSArray extends JSONArray {

    // Elements keep their JSON types: integers come back as Integer, strings as String.
    public List<Object> toList() throws JSONException {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < length(); i++) {
            items.add(get(i));
        }
        return items;
    }
}
