/*
 * Stand-in for the CLI framework's JSON utilities, which no registry serves: the methods this
 * project calls, over json-simple.
 */
package org.swift.common.cli;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class JsonUtils {

    public static String getString(JSONObject json, String key) {
        Object value = json == null ? null : json.get(key);
        return value == null ? null : value.toString();
    }

    public static Boolean getBooleanOrNull(JSONObject json, String key) {
        String value = getString(json, key);
        return value == null ? null : Boolean.valueOf(value);
    }

    public static Long getLongOrNull(JSONObject json, String key) {
        String value = getString(json, key);
        return CliUtils.isNumeric(value) ? Long.valueOf(value) : null;
    }

    /**
     * A missing or non-numeric value is 0.
     */
    public static long getLong(JSONObject json, String key) {
        Long value = getLongOrNull(json, key);
        return value == null ? 0 : value;
    }

    public static JSONArray getJsonArray(JSONObject json, String key) {
        Object value = json == null ? null : json.get(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public static JSONObject getJsonOrNull(String text) {
        Object value = text == null ? null : JSONValue.parse(text);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public static JSONObject getJson(String text) throws CliClient.ClientException {
        JSONObject json = getJsonOrNull(text);
        if (json == null) {
            throw new CliClient.ClientException("Expected a JSON object but got: " + text);
        }
        return json;
    }
}
