/*
 * Checks that launching the app switches AppCompat to light mode and registers both plugins under
 * the names the web layer uses, by making one call to each.
 */
package com.valbetix.app;

import static com.valbetix.app.Calls.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatDelegate;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startForcesLightModeAndRegistersBothPluginsByName() throws Exception {
        // Starts from follow-system, so the light-mode assertion shows that the launch changed the
        // setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        Bridge bridge = Start.launch().get().getBridge();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertTrue(resolved(Start.send(bridge, "AndroidSettings.getAuthLinkStatus")).getBoolean("supported"));
        assertFalse(resolved(Start.send(bridge, "OfflineRecording.getNetworkStatus")).getBoolean("connected"));
    }
}
