// Stand-in for Capacitor's PluginCall: one call from the page, its options, and its single answer.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
    private final Bridge bridge;
    private final String pluginId;
    private final String callbackId;
    private final String methodName;
    private final JSObject data;
    private boolean settled;

    PluginCall(Bridge bridge, String pluginId, String callbackId, String methodName, JSObject data) {
        this.bridge = bridge;
        this.pluginId = pluginId;
        this.callbackId = callbackId;
        this.methodName = methodName;
        this.data = data;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Double getDouble(String name) {
        return getDouble(name, null);
    }

    public Double getDouble(String name, Double defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : defaultValue;
    }

    public Boolean getBoolean(String name) {
        return getBoolean(name, null);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSObject getObject(String name) {
        return getObject(name, null);
    }

    public JSObject getObject(String name, JSObject defaultValue) {
        Object value = data.opt(name);
        try {
            return value instanceof JSONObject ? JSObject.fromJSONObject((JSONObject) value) : defaultValue;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public JSArray getArray(String name, JSArray defaultValue) {
        Object value = data.opt(name);
        try {
            return value instanceof JSONArray ? new JSArray(value.toString()) : defaultValue;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        JSObject message = answer(true);
        if (message == null) return;
        message.put("data", result == null ? new JSObject() : result);
        bridge.sendToPage(message);
    }

    public void reject(String message) {
        reject(message, null, null, null);
    }

    public void reject(String message, String code) {
        reject(message, code, null, null);
    }

    public void reject(String message, Exception exception) {
        reject(message, null, exception, null);
    }

    public void reject(String message, String code, Exception exception) {
        reject(message, code, exception, null);
    }

    public void reject(String message, String code, Exception exception, JSObject data) {
        JSObject answer = answer(false);
        if (answer == null) return;
        JSObject error = new JSObject();
        error.put("message", message);
        error.put("code", code);
        error.put("data", data == null ? new JSObject() : data);
        answer.put("error", error);
        bridge.sendToPage(answer);
    }

    /** The answer's head, or null when the call was already answered (a call is settled once). */
    private synchronized JSObject answer(boolean success) {
        // Here a second resolve or reject is dropped. Capacitor's PluginCall sends every answer,
        // and keep-alive calls rely on that.
        if (settled) return null;
        settled = true;
        return message(success);
    }

    /** The head of every message for this call: its ids and success flag. */
    JSObject message(boolean success) {
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("success", success);
        return message;
    }
}
