// Stand-in for the device's domain verification service: answers the app's verification state
// from a host-to-state map that only its caller sets. Registered before the app starts.
package com.valbetix.device;

import android.content.pm.verify.domain.DomainVerificationUserState;
import android.content.pm.verify.domain.IDomainVerificationManager;
import android.os.Process;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowServiceManager;

public final class DomainVerificationStandIn {
    private static final Map<String, Integer> HOST_STATES = new HashMap<>();

    private DomainVerificationStandIn() {}

    /** Registers the service with no host verified. */
    public static void install() {
        HOST_STATES.clear();
        IDomainVerificationManager service = (IDomainVerificationManager) Proxy.newProxyInstance(
            IDomainVerificationManager.class.getClassLoader(),
            new Class<?>[] {IDomainVerificationManager.class},
            (proxy, method, args) -> method.getName().equals("getDomainVerificationUserState")
                ? new DomainVerificationUserState(UUID.randomUUID(), (String) args[0],
                    Process.myUserHandle(), true, new HashMap<>(HOST_STATES))
                : null);
        ShadowServiceManager.addBinderService("domain_verification", IDomainVerificationManager.class, service);
    }

    /** Sets a host's state, one of DomainVerificationUserState's DOMAIN_STATE_ values. */
    public static void setState(String host, int state) {
        HOST_STATES.put(host, state);
    }
}
