// Stand-in for Capacitor's BridgeActivity: onCreate builds the bridge from the plugins registered
// before it, and destroying the activity tells each plugin.
package com.getcapacitor;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends ComponentActivity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            bridge = new Bridge(this, pluginClasses);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    @Override
    public void onDestroy() {
        bridge.destroy();
        super.onDestroy();
    }
}
