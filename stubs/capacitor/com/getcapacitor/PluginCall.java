// Stand-in for Capacitor's PluginCall: the options of one call from the web layer, and its one
// answer, which may come from any thread.
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

public class PluginCall {
    private final JSObject options;
    final CompletableFuture<JSObject> answer = new CompletableFuture<>();

    PluginCall(JSObject options) {
        this.options = options;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = options.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = options.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        answer.complete(data);
    }

    public void reject(String code, String message) {
        reject(code, message, null);
    }

    public void reject(String message, Exception cause) {
        reject(null, message, cause);
    }

    public void reject(String code, String message, Exception cause) {
        answer.completeExceptionally(new Rejection(code, message, cause));
    }

    /** What the web layer receives for a rejected call. */
    public static class Rejection extends Exception {
        public final String code;

        Rejection(String code, String message, Throwable cause) {
            super(message, cause);
            this.code = code;
        }
    }
}
