// Stand-in for Capacitor's Plugin base class: what a plugin reaches of its host through the bridge.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
    Bridge bridge;

    public Activity getActivity() {
        return bridge.activity;
    }

    public Context getContext() {
        return bridge.activity;
    }

    /** Runs when the host activity is destroyed. */
    protected void handleOnDestroy() {}
}
