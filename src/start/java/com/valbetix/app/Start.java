/*
 * Drives MainActivity in Robolectric from the command line. main hands this class to JUnit, whose
 * one test launches the app once. It passes each input line to device, or, when device does not
 * know the line, through send to the bridge as a plugin call. After each line the main looper is
 * drained and the started activities are printed. The test classes reuse launch, send, device and
 * answer, so they take the same path.
 */
package com.valbetix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsService;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.valbetix.device.AndroidKeyStoreStandIn;
import com.valbetix.device.DomainVerificationStandIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The start: launches MainActivity under Robolectric, runs each line of standard input as a
 * web-layer call or a device line, and prints what each answered and started.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // Must be set before JUnit starts the Robolectric runner; false makes Robolectric
        // instrument the Android framework jars itself.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Sets up the device's services as at boot, then starts the app. */
    static ActivityController<MainActivity> launch() {
        // Both are installed before setup, which takes the activity through create, start and
        // resume, so the app finds both services from its first lifecycle call; install also
        // empties the keystore, so each launch starts with no keys.
        AndroidKeyStoreStandIn.install();
        DomainVerificationStandIn.install();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Sends "Plugin.method {json}" through the bridge as the web layer does. */
    static CompletableFuture<JSObject> send(Bridge bridge, String line) throws Exception {
        // Splitting at the first space only keeps spaces inside the JSON intact;
        // "AndroidSettings.openAuthUrl {...}" then gives plugin AndroidSettings and method
        // openAuthUrl, and a name without a dot gets an empty method name.
        String[] parts = line.split(" ", 2);
        String[] name = parts[0].split("\\.", 2);
        // No options means an empty object; invalid JSON throws here, out of send, rather than
        // becoming a rejection.
        JSObject options = new JSObject(parts.length > 1 ? parts[1] : "{}");
        return bridge.call(name[0], name.length > 1 ? name[1] : "", options);
    }

    /** Runs a device line; false for any other line. */
    static boolean device(MainActivity activity, String line) throws Exception {
        String[] words = line.split(" ");
        switch (words[0]) {
            case "browser": // browser PACKAGE: installs a browser that offers Auth Tab
                // "browser com.android.chrome" registers
                // com.android.chrome/com.android.chrome.AuthTabService with the Custom Tabs
                // connection action and the Auth Tab category; browsers added earlier stay
                // registered.
                ComponentName service = new ComponentName(words[1], words[1] + ".AuthTabService");
                IntentFilter filter = new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
                filter.addCategory(CustomTabsService.CATEGORY_AUTH_TAB);
                shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
                shadowOf(activity.getPackageManager()).addIntentFilterForService(service, filter);
                return true;
            case "authResult": // authResult CODE [URI]: the browser answers the waiting tab
                // Takes the oldest activity started for a result, so an authResult line needs an
                // opened tab before it; with none pending, request is null and the next line
                // throws.
                ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
                Intent data = words.length > 2 ? new Intent().setData(Uri.parse(words[2])) : null;
                // -1 is RESULT_OK and 0 is RESULT_CANCELED; without a URI word the result carries
                // no data intent.
                shadowOf(activity).receiveResult(request.intent, Integer.parseInt(words[1]), data);
                return true;
            case "domain": // domain HOST NONE|SELECTED|VERIFIED
                // The state word picks a constant by name, so "verified" gives
                // DOMAIN_STATE_VERIFIED; an unknown word throws NoSuchFieldException.
                DomainVerificationStandIn.setState(words[1],
                    DomainVerificationUserState.class.getField("DOMAIN_STATE_" + words[2].toUpperCase()).getInt(null));
                return true;
            case "network": // network [CAPABILITY...]: the active network's capabilities
                // Starts with no capabilities, so a bare network line leaves none. Each further
                // word adds one by the same lookup by name, so "internet" gives
                // NET_CAPABILITY_INTERNET, and the new set replaces the active network's previous
                // one.
                NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
                for (int i = 1; i < words.length; i++) {
                    shadowOf(capabilities).addCapability(
                        NetworkCapabilities.class.getField("NET_CAPABILITY_" + words[i].toUpperCase()).getInt(null));
                }
                ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
                shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
                return true;
            default:
                return false;
        }
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> app = launch();
        MainActivity activity = app.get();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            if (!device(activity, line)) {
                print(answer(send(activity.getBridge(), line)));
            }
            // Runs the tasks waiting on the main thread, so any activities they start are recorded
            // before the loop below prints them.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("started " + started.getAction() + " " + started.toUri(0));
            }
        }
        app.pause().stop().destroy();
        System.out.println("destroyed");
    }

    /** Waits for a call's answer: the JSObject it resolved, or the Rejection it was rejected with. */
    static Object answer(CompletableFuture<JSObject> call) throws Exception {
        try {
            // A call still open after 10 seconds throws TimeoutException out of answer instead of
            // returning.
            return call.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException error) {
            return error.getCause();
        }
    }

    private static void print(Object answer) {
        if (answer instanceof PluginCall.Rejection) {
            PluginCall.Rejection rejection = (PluginCall.Rejection) answer;
            // Prints, for example, "rejected INVALID_URL: message"; a null code drops the code
            // part, and a cause is added in parentheses.
            System.out.println("rejected " + (rejection.code == null ? "" : rejection.code + ": ") + rejection.getMessage()
                + (rejection.getCause() == null ? "" : " (" + rejection.getCause() + ")"));
        } else {
            System.out.println("resolved " + answer);
        }
    }
}
