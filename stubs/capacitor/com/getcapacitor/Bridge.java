// Stand-in for Capacitor's Bridge: holds the registered plugins by name and runs the web layer's
// calls on them.
package com.getcapacitor;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Bridge {
    final BridgeActivity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(BridgeActivity activity, List<Class<? extends Plugin>> pluginClasses) throws ReflectiveOperationException {
        this.activity = activity;
        for (Class<? extends Plugin> type : pluginClasses) {
            Plugin plugin = type.getDeclaredConstructor().newInstance();
            plugin.bridge = this;
            plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
        }
    }

    /** Runs pluginName.methodName with the options; the future completes with its answer. */
    public CompletableFuture<JSObject> call(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        Plugin plugin = plugins.get(pluginName);
        try {
            Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
            if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException();
            }
            // This stub invokes the plugin method on the calling thread, unlike Capacitor, which
            // runs plugin calls on its own background handler thread.
            method.invoke(plugin, call);
        } catch (NoSuchMethodException | IllegalAccessException error) {
            call.reject("UNIMPLEMENTED", pluginName + "." + methodName + " is not available");
        } catch (InvocationTargetException error) {
            // A method that throws rejects its call.
            Throwable cause = error.getCause();
            call.answer.completeExceptionally(new PluginCall.Rejection(null, cause.toString(), cause));
        }
        return call.answer;
    }

    void destroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }
}
