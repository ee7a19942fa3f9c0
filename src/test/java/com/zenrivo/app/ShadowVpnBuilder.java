/*
 * Shadows VpnService.Builder so each address, route, DNS server and app choice is appended to a
 * static list in call order. Each call returns the real builder, so chained calls go on. Nothing
 * here clears the list. establish() gives back a read-write file in the cache directory.
 */
package com.zenrivo.app;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host setup: the system's VPN interface. Records what the app asks of VpnService.Builder and
 * hands out a file as the tun descriptor from establish().
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** Every call, as "address 10.66.0.2/32", "route 0.0.0.0/0", "allowed PACKAGE" and so on. */
    static final List<String> calls = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        calls.add("address " + address + "/" + prefix);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        calls.add("route " + address + "/" + prefix);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        calls.add("dns " + address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String pkg) throws PackageManager.NameNotFoundException {
        // Looking the package up first makes an unknown package throw NameNotFoundException, as on
        // a device, and keeps it out of calls.
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(pkg, 0);
        calls.add("allowed " + pkg);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String pkg) {
        calls.add("disallowed " + pkg);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // The file is created on first use and reused after that; whatever the app writes to the
        // descriptor lands in it.
        File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun");
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}
