// Stand-in for Capacitor's Bridge: hosts the plugins and carries messages between the page and them.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/**
 * Host side, for tests and the start runner:
 * - {@link #postMessage(String)} sends a message as the page does (the page reaches it as
 *   {@code androidBridge.postMessage(json)}): {@code {"callbackId","pluginId","methodName","options":{...}}}.
 *   The plugin method runs on the calling thread; an unknown plugin or method is rejected (code UNIMPLEMENTED).
 *   Page listeners: methodName "addListener" with options {eventName}, "removeListener" with {eventName, callbackId}.
 * - {@link #sentToPage()} holds every JSON string sent back to the page, in order (each is also handed to the
 *   WebView as {@code window.Capacitor.fromNative(json)} on the main thread):
 *   resolve {callbackId, pluginId, methodName, success:true, data};
 *   reject {callbackId, pluginId, methodName, success:false, error:{message, code, data}};
 *   event {callbackId of the addListener call, pluginId, methodName:"addListener", success:true, eventName, data}.
 */
public class Bridge {
    /** BridgeActivity's field F: the plugin classes to register when the Bridge is made. */
    public static class Builder {
        /**
         * Only the plugin list exists here, while Capacitor's Bridge.Builder also takes other
         * settings and makes the Bridge through create().
         */
        public final List<Class<? extends Plugin>> plugins = new ArrayList<>();
    }

    public final WebView webView;
    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCall> savedCalls = new HashMap<>();
    private final Map<Integer, Consumer<ActivityResult>> pendingResults = new HashMap<>();
    private final Map<Integer, Consumer<int[]>> pendingPermissions = new HashMap<>();
    private final LinkedBlockingQueue<String> sentToPage = new LinkedBlockingQueue<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int lastRequestCode;

    public Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "androidBridge");
        for (Class<? extends Plugin> type : pluginClasses) {
            registerPlugin(type);
        }
    }

    private void registerPlugin(Class<? extends Plugin> type) {
        CapacitorPlugin info = type.getAnnotation(CapacitorPlugin.class);
        Plugin plugin;
        try {
            plugin = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create plugin " + type.getName(), e);
        }
        plugin.bridge = this;
        plugin.permissions = new HashMap<>();
        for (Permission permission : info.permissions()) {
            plugin.permissions.put(permission.alias(), permission.strings());
        }
        // The annotation's name is used even when it is empty, while Capacitor falls back to the
        // class's simple name.
        plugins.put(info.name(), plugin);
        plugin.load();
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    /** A message from the page: dispatched to the @PluginMethod of that name on the named plugin. */
    @JavascriptInterface
    public void postMessage(String json) {
        JSONObject message;
        JSObject options;
        try {
            message = new JSONObject(json);
            JSONObject given = message.optJSONObject("options");
            options = given == null ? new JSObject() : JSObject.fromJSONObject(given);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a bridge message: " + json, e);
        }
        String pluginId = message.optString("pluginId");
        String methodName = message.optString("methodName");
        PluginCall call = new PluginCall(this, pluginId, message.optString("callbackId"), methodName, options);
        Plugin plugin = plugins.get(pluginId);
        if (plugin == null) {
            call.reject("No plugin " + pluginId, "UNIMPLEMENTED");
            return;
        }
        Method method = null;
        for (Method candidate : plugin.getClass().getMethods()) {
            if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(PluginMethod.class)
                    && candidate.getParameterCount() == 1 && candidate.getParameterTypes()[0] == PluginCall.class) {
                method = candidate;
            }
        }
        if (method == null) {
            call.reject("No method " + methodName + " on plugin " + pluginId, "UNIMPLEMENTED");
            return;
        }
        try {
            // The method is invoked directly here, while Capacitor's Bridge posts plugin methods
            // to its own plugin thread, so that postMessage returns at once.
            method.invoke(plugin, call);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /** Every JSON string sent to the page so far (taken in order by the host). */
    public LinkedBlockingQueue<String> sentToPage() {
        return sentToPage;
    }

    void sendToPage(JSObject message) {
        String json = message.toString();
        sentToPage.add(json);
        mainHandler.post(() -> webView.evaluateJavascript("window.Capacitor.fromNative(" + json + ")", null));
    }

    public void saveCall(PluginCall call) {
        synchronized (savedCalls) {
            savedCalls.put(call.getCallbackId(), call);
        }
    }

    public PluginCall getSavedCall(String callbackId) {
        synchronized (savedCalls) {
            return savedCalls.get(callbackId);
        }
    }

    public void releaseCall(PluginCall call) {
        synchronized (savedCalls) {
            savedCalls.remove(call.getCallbackId());
        }
    }

    public <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                startForResult(contract.createIntent(activity, input),
                        result -> callback.onActivityResult(contract.parseResult(result.getResultCode(), result.getData())));
            }
        };
    }

    synchronized void startForResult(Intent intent, Consumer<ActivityResult> onResult) {
        int requestCode = ++lastRequestCode;
        pendingResults.put(requestCode, onResult);
        activity.startActivityForResult(intent, requestCode);
    }

    synchronized void requestPermissions(String[] permissions, Consumer<int[]> onResult) {
        int requestCode = ++lastRequestCode;
        pendingPermissions.put(requestCode, onResult);
        activity.requestPermissions(permissions, requestCode);
    }

    /** From the activity's onActivityResult: hands the result to whoever started that request. */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        Consumer<ActivityResult> onResult;
        synchronized (this) {
            onResult = pendingResults.remove(requestCode);
        }
        if (onResult != null) onResult.accept(new ActivityResult(resultCode, data));
    }

    /** From the activity's onRequestPermissionsResult. */
    void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        Consumer<int[]> onResult;
        synchronized (this) {
            onResult = pendingPermissions.remove(requestCode);
        }
        if (onResult != null) onResult.accept(grantResults);
    }

    void onNewIntent(Intent intent) {
        for (Plugin plugin : plugins.values()) plugin.handleOnNewIntent(intent);
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }
}
