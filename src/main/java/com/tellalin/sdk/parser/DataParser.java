package com.tellalin.sdk.parser;

import com.tellalin.sdk.debugging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns the JSON text that the ad server sends into plain collections.
 */
public final class DataParser {
    private DataParser() {}

    /**
     * The string values of a JSON object, by key, in a map the caller may change. Values of other
     * types are left out; text that is not a JSON object gives an empty map.
     */
    public static Map<String, String> parseStringMap(String json) {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.get(key);
                if (value instanceof String) {
                    map.put(key, (String) value);
                }
            }
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        }
        return map;
    }
}
