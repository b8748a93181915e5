// Stand-in for Capacitor's Plugin: base class of a plugin, with its bridge, listeners, permissions and activity results.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Plugin {
    // Set by the Bridge when it registers the plugin.
    Bridge bridge;
    Map<String, String[]> permissions;

    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retainedEvents = new HashMap<>();
    private final Set<String> deniedAliases = new HashSet<>();

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public AppCompatActivity getActivity() {
        return (AppCompatActivity) bridge.getActivity();
    }

    public void load() {
    }

    protected void handleOnDestroy() {
    }

    protected void handleOnNewIntent(Intent intent) {
    }

    public void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    /** Sends an event to the page's listeners for it; a retained event waits for the first listener when there is none. */
    public void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<PluginCall> calls;
        synchronized (this) {
            List<PluginCall> current = listeners.get(eventName);
            if (current == null || current.isEmpty()) {
                if (retainUntilConsumed) {
                    retainedEvents.computeIfAbsent(eventName, k -> new ArrayList<>()).add(data);
                }
                return;
            }
            calls = new ArrayList<>(current);
        }
        for (PluginCall call : calls) {
            sendEvent(call, eventName, data);
        }
    }

    /** From the page: options {eventName}; the call stays open and receives each event. */
    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        List<JSObject> retained;
        synchronized (this) {
            listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(call);
            retained = retainedEvents.remove(eventName);
        }
        if (retained != null) {
            for (JSObject data : retained) {
                sendEvent(call, eventName, data);
            }
        }
    }

    /** From the page: options {eventName, callbackId} of the addListener call to drop. */
    @PluginMethod
    public void removeListener(PluginCall call) {
        String eventName = call.getString("eventName");
        String callbackId = call.getString("callbackId");
        synchronized (this) {
            List<PluginCall> current = listeners.get(eventName);
            if (current != null) {
                current.removeIf(listener -> listener.getCallbackId().equals(callbackId));
            }
        }
        call.resolve();
    }

    private void sendEvent(PluginCall listener, String eventName, JSObject data) {
        JSObject message = listener.message(true);
        message.put("eventName", eventName);
        message.put("data", data == null ? new JSObject() : data);
        bridge.sendToPage(message);
    }

    /**
     * Here a missing permission gives DENIED only when this object's own last request for the
     * alias was refused, and PROMPT otherwise; Capacitor also reports PROMPT_WITH_RATIONALE.
     */
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissions.get(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return deniedAliases.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Asks Android for the alias's permissions, then calls the @PermissionCallback method with the call. */
    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(permissions.get(alias), grantResults -> {
            boolean granted = true;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                deniedAliases.remove(alias);
            } else {
                deniedAliases.add(alias);
            }
            runCallback(PermissionCallback.class, callbackName, call);
        });
    }

    /** Starts the intent for a result, then calls the @ActivityCallback method with the call and the ActivityResult. */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startForResult(intent, result -> runCallback(ActivityCallback.class, callbackName, call, result));
    }

    private void runCallback(Class<? extends Annotation> annotation, String name, Object... args) {
        for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(annotation)) {
                    method.setAccessible(true);
                    try {
                        method.invoke(this, args);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    }
                    return;
                }
            }
        }
        throw new IllegalArgumentException("No @" + annotation.getSimpleName() + " method " + name);
    }
}
