/*
 * Unwraps a call's answer through Start.answer. resolved casts it to JSObject, so a rejected call
 * fails the test with ClassCastException.
 */
package com.valbetix.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.concurrent.CompletableFuture;

final class Calls {
    private Calls() {}

    static JSObject resolved(CompletableFuture<JSObject> call) throws Exception {
        return (JSObject) Start.answer(call);
    }

    /** The rejection's code; a resolved call fails the cast. */
    static String rejected(CompletableFuture<JSObject> call) throws Exception {
        return ((PluginCall.Rejection) Start.answer(call)).code;
    }
}
