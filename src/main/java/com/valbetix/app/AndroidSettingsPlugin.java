/*
 * Exposes a Capacitor plugin to the web layer with three jobs: it opens the sign-in page on one
 * fixed host, reports whether the app handles links for that host, and opens three per-app system
 * settings screens. Opening the sign-in page is handed to MainActivity.launchAuthTab, so that path
 * works only when this activity hosts the plugin. Each opener resolves with opened=true through
 * resolveOpened right after it starts the screen. If starting fails, the opener rejects with the
 * exception message. The status method always resolves.
 */
package com.valbetix.app;

import android.content.Intent;
import android.content.pm.verify.domain.DomainVerificationManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AndroidSettings")
public class AndroidSettingsPlugin extends Plugin {
    /**
     * Used both by the URL check in openAuthUrl and by the link-state lookup in getAuthLinkStatus.
     */
    private static final String AUTH_HOST = "app.example";

    @PluginMethod
    public void openAuthUrl(PluginCall call) {
        String url = call.getString("url");
        if (url == null || !url.startsWith("https://" + AUTH_HOST + "/")) {
            call.reject("INVALID_URL", "Only the configured Base44 HTTPS host can be opened");
            return;
        }
        try {
            // Only MainActivity has launchAuthTab, so any other host activity, or no activity at
            // all, ends in a rejection instead of a cast error.
            if (!(getActivity() instanceof MainActivity)) {
                call.reject("OPEN_AUTH_FAILED", "Native activity is unavailable");
                return;
            }
            ((MainActivity) getActivity()).launchAuthTab(url);
            // Resolves once the tab has started, not when sign-in finishes.
            resolveOpened(call);
        } catch (Exception error) {
            call.reject("OPEN_AUTH_FAILED", error.getMessage(), error);
        }
    }

    @PluginMethod
    public void getAuthLinkStatus(PluginCall call) {
        JSObject result = new JSObject();
        // DomainVerificationManager needs API 31 (S); on older devices supported and enabled both
        // stay false.
        boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        boolean enabled = false;
        if (supported) {
            try {
                DomainVerificationManager manager = getContext().getSystemService(DomainVerificationManager.class);
                DomainVerificationUserState userState = manager == null ? null : manager.getDomainVerificationUserState(getContext().getPackageName());
                if (userState != null) {
                    // A host missing from the map gives null and counts as not enabled; only the
                    // verified and user-selected states count as enabled.
                    Integer hostState = userState.getHostToStateMap().get(AUTH_HOST);
                    enabled = hostState != null && (
                        hostState == DomainVerificationUserState.DOMAIN_STATE_VERIFIED
                        || hostState == DomainVerificationUserState.DOMAIN_STATE_SELECTED
                    );
                }
            } catch (Exception ignored) {
                // Any failure in the lookup reports enabled=false instead of rejecting, so the
                // caller always gets both flags.
                enabled = false;
            }
        }
        result.put("supported", supported);
        result.put("enabled", enabled);
        call.resolve(result);
    }

    @PluginMethod
    public void openSupportedLinksSettings(PluginCall call) {
        try {
            // If no activity handles this intent, startActivity throws and the call is rejected
            // with OPEN_SETTINGS_FAILED.
            Intent intent = new Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            getActivity().startActivity(intent);
            resolveOpened(call);
        } catch (Exception error) {
            call.reject("OPEN_SETTINGS_FAILED", error.getMessage(), error);
        }
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // This screen takes the package as an extra rather than as a package: data URI, unlike
            // the other two screens here.
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            getActivity().startActivity(intent);
            resolveOpened(call);
        } catch (Exception error) {
            call.reject("OPEN_SETTINGS_FAILED", error.getMessage(), error);
        }
    }

    @PluginMethod
    public void openExactAlarmSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            getActivity().startActivity(intent);
            resolveOpened(call);
        } catch (Exception error) {
            call.reject("OPEN_SETTINGS_FAILED", error.getMessage(), error);
        }
    }

    private void resolveOpened(PluginCall call) {
        JSObject result = new JSObject();
        result.put("opened", true);
        call.resolve(result);
    }
}
