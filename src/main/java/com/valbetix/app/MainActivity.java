/*
 * Hosts the Capacitor web bridge, registers the two app plugins and runs the sign-in browser flow
 * that AndroidSettingsPlugin requests. launchAuthTab looks for a browser that supports Auth Tab
 * and falls back to a plain Custom Tab when none does. Only the Auth Tab path reports back,
 * through authTabLauncher to handleAuthResult, which passes the redirect URI back to this activity
 * as a VIEW intent.
 */
package com.valbetix.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.browser.auth.AuthTabIntent;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import com.getcapacitor.BridgeActivity;

import java.util.List;

public class MainActivity extends BridgeActivity {
    private static final String AUTH_REDIRECT_HOST = "app.example";
    private static final String AUTH_REDIRECT_PATH = "/";
    /**
     * Registered when the activity is constructed, because result launchers must be registered
     * before the activity starts.
     */
    private final ActivityResultLauncher<Intent> authTabLauncher =
        AuthTabIntent.registerActivityResultLauncher(this, this::handleAuthResult);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // Plugins are registered before super.onCreate so that the bridge built there includes
        // them.
        registerPlugin(AndroidSettingsPlugin.class);
        registerPlugin(OfflineRecordingPlugin.class);
        super.onCreate(savedInstanceState);
    }

    public void launchAuthTab(String url) {
        String provider = findAuthTabProvider();
        if (provider == null) {
            // With no Auth Tab provider, a Custom Tab with NO_HISTORY opens instead, and its
            // outcome never reaches handleAuthResult.
            CustomTabsIntent fallbackTab = new CustomTabsIntent.Builder()
                .setShowTitle(false)
                .setUrlBarHidingEnabled(true)
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setColorScheme(CustomTabsIntent.COLOR_SCHEME_LIGHT)
                .build();
            fallbackTab.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            fallbackTab.launchUrl(this, Uri.parse(url));
            return;
        }

        AuthTabIntent authTab = new AuthTabIntent.Builder()
            .setColorScheme(CustomTabsIntent.COLOR_SCHEME_LIGHT)
            .build();
        authTab.intent.setPackage(provider);
        // The tab closes and returns its result once it navigates to the https redirect host and
        // path given here.
        authTab.launch(authTabLauncher, Uri.parse(url), AUTH_REDIRECT_HOST, AUTH_REDIRECT_PATH);
    }

    private String findAuthTabProvider() {
        String[] preferredProviders = {
            "com.android.chrome",
            "com.chrome.beta",
            "com.chrome.dev",
            "com.chrome.canary",
        };
        // The listed packages are tried in order first, then any installed service that advertises
        // the Auth Tab category; the first that supports it wins, and null means none does.
        for (String provider : preferredProviders) {
            if (CustomTabsClient.isAuthTabSupported(this, provider)) {
                return provider;
            }
        }

        Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        serviceIntent.addCategory(CustomTabsService.CATEGORY_AUTH_TAB);
        List<ResolveInfo> services = getPackageManager().queryIntentServices(serviceIntent, 0);
        for (ResolveInfo service : services) {
            if (service.serviceInfo != null
                && CustomTabsClient.isAuthTabSupported(this, service.serviceInfo.packageName)) {
                return service.serviceInfo.packageName;
            }
        }
        return null;
    }

    private void handleAuthResult(AuthTabIntent.AuthResult result) {
        // A cancelled sign-in or a result without a URI is dropped silently.
        if (result.resultCode != Activity.RESULT_OK || result.resultUri == null) {
            return;
        }
        Intent callbackIntent = new Intent(this, MainActivity.class);
        callbackIntent.setAction(Intent.ACTION_VIEW);
        callbackIntent.setData(result.resultUri);
        // CLEAR_TOP with SINGLE_TOP delivers the URI to the running instance as a new intent
        // instead of stacking another copy.
        callbackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(callbackIntent);
    }
}
