/*
 * Checks the AndroidSettings plugin through the same path as Start. Each test launches a fresh
 * MainActivity and sets up browsers, domain states or auth results with Start.device lines. It
 * sends calls with Start.send and inspects the answer and the intents Robolectric recorded as
 * started. Device lines within one test add up, so later steps see the browsers and states set
 * before them.
 */
package com.valbetix.app;

import static com.valbetix.app.Calls.rejected;
import static com.valbetix.app.Calls.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.browser.auth.AuthTabIntent;
import androidx.browser.customtabs.CustomTabsIntent;

import com.getcapacitor.BridgeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidSettingsPluginTest {
    /**
     * An https URL on app.example, which the tests below expect openAuthUrl to accept.
     */
    private static final String OPEN_LOGIN = "AndroidSettings.openAuthUrl {\"url\":\"https://app.example/login\"}";
    private MainActivity activity;

    @Before
    public void start() {
        activity = Start.launch().get();
    }

    /** Sends a call, checks it resolved {opened:true}, and returns the one activity it started. */
    private Intent opened(String line) throws Exception {
        assertTrue(resolved(Start.send(activity.getBridge(), line)).getBoolean("opened"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNull(shadowOf(activity).getNextStartedActivity());
        return started;
    }

    @Test
    public void authUrlOpensLightCustomTabWhenNoBrowserOffersAuthTab() throws Exception {
        // With no browser line, no package offers Auth Tab, so the plugin falls back to a Custom
        // Tab with no package set, leaving the choice of browser to the system.
        Intent tab = opened(OPEN_LOGIN);
        assertEquals("https://app.example/login", tab.getDataString());
        assertNull(tab.getPackage());
        assertTrue((tab.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        assertEquals(CustomTabsIntent.NO_TITLE, tab.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, -1));
        assertTrue(tab.getBooleanExtra(CustomTabsIntent.EXTRA_ENABLE_URLBAR_HIDING, false));
        assertEquals(CustomTabsIntent.SHARE_STATE_OFF, tab.getIntExtra(CustomTabsIntent.EXTRA_SHARE_STATE, -1));
        assertEquals(CustomTabsIntent.COLOR_SCHEME_LIGHT, tab.getIntExtra(CustomTabsIntent.EXTRA_COLOR_SCHEME, -1));
    }

    @Test
    public void authTabIsPinnedToChromeChannelsInOrderThenAnyAuthTabBrowser() throws Exception {
        // Browsers accumulate. With only org.other.browser installed it is picked; adding
        // com.chrome.beta takes over, and adding com.android.chrome takes over again. This gives
        // the preference order of stable Chrome, then Chrome Beta, then any other Auth Tab
        // browser.
        Start.device(activity, "browser org.other.browser");
        Intent tab = opened(OPEN_LOGIN);
        assertEquals("org.other.browser", tab.getPackage());
        assertTrue(tab.getBooleanExtra(AuthTabIntent.EXTRA_LAUNCH_AUTH_TAB, false));
        Start.device(activity, "browser com.chrome.beta");
        assertEquals("com.chrome.beta", opened(OPEN_LOGIN).getPackage());
        Start.device(activity, "browser com.android.chrome");
        assertEquals("com.android.chrome", opened(OPEN_LOGIN).getPackage());
    }

    @Test
    public void authUrlOutsideTheHttpsAuthHostIsRejected() throws Exception {
        // The rejected cases are plain http, a host that only begins with app.example, a URL whose
        // host is evil.test with app.example as user info, and no url at all.
        for (String options : new String[] {
            "{\"url\":\"http://app.example/\"}", "{\"url\":\"https://app.example.evil/\"}",
            "{\"url\":\"https://app.example@evil.test/\"}", "{}",
        }) {
            // The options string is the assertion message, so a failure names its case.
            assertEquals(options, "INVALID_URL", rejected(Start.send(activity.getBridge(), "AndroidSettings.openAuthUrl " + options)));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A host activity other than MainActivity cannot launch the tab. */
    public static class OtherHost extends BridgeActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Registration has to come before super.onCreate, since the bridge is built there from
            // the plugins registered so far; registered after it, the plugin would not be found by
            // calls.
            registerPlugin(AndroidSettingsPlugin.class);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void authUrlFailsOutsideMainActivity() throws Exception {
        OtherHost host = Robolectric.buildActivity(OtherHost.class).setup().get();
        assertEquals("OPEN_AUTH_FAILED", rejected(Start.send(host.getBridge(), OPEN_LOGIN)));
    }

    @Test
    public void okAuthResultWithUriReopensMainActivityAndOthersDoNothing() throws Exception {
        Start.device(activity, "browser com.android.chrome");
        opened(OPEN_LOGIN);
        // -1 is RESULT_OK. With a URI it must start MainActivity with ACTION_VIEW, that URI and
        // exactly CLEAR_TOP plus SINGLE_TOP, since the flags are compared as a whole.
        Start.device(activity, "authResult -1 https://app.example/?code=1");
        Intent callback = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), callback.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, callback.getAction());
        assertEquals("https://app.example/?code=1", callback.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, callback.getFlags());
        for (String answer : new String[] {"authResult 0 https://app.example/?code=1", "authResult -1"}) {
            // Each case opens a new tab first, because every authResult line consumes the pending
            // request; a cancelled result with a URI and an OK result without one both start
            // nothing.
            opened(OPEN_LOGIN);
            Start.device(activity, answer);
            assertNull(answer, shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void authLinkIsEnabledOnlyWhenTheAuthHostIsVerifiedOrSelected() throws Exception {
        // The cases run in order on one activity. The empty line is no device command and leaves
        // the starting state. The other.example case is false because app.example was last set to
        // none.
        String[][] cases = {
            {"", "false"}, {"domain app.example verified", "true"}, {"domain app.example selected", "true"},
            {"domain app.example none", "false"}, {"domain other.example verified", "false"},
        };
        for (String[] state : cases) {
            Start.device(activity, state[0]);
            boolean enabled = resolved(Start.send(activity.getBridge(), "AndroidSettings.getAuthLinkStatus")).getBoolean("enabled");
            assertEquals(state[0], Boolean.parseBoolean(state[1]), enabled);
        }
    }

    @Test
    public void settingsCallsStartTheirScreensForThisApp() throws Exception {
        // The supported-links and exact-alarm screens get the app through a package: URI, while
        // the notification screen gets it as the EXTRA_APP_PACKAGE extra.
        Intent links = opened("AndroidSettings.openSupportedLinksSettings");
        assertEquals(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, links.getAction());
        assertEquals("package:com.valbetix.app", links.getDataString());
        Intent notifications = opened("AndroidSettings.openNotificationSettings");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("com.valbetix.app", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        Intent alarms = opened("AndroidSettings.openExactAlarmSettings");
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, alarms.getAction());
        assertEquals("package:com.valbetix.app", alarms.getDataString());
    }
}
