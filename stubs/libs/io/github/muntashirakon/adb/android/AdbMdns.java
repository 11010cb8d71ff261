// Replacement for libadb-android's AdbMdns (not served by the registries here): a small stand-in. mDNS needs
// multicast on a LAN, which no run here may send, so start() and stop() run, no service is found and the
// listener is never called; LibAdbClient goes on with its TCP probes.
package io.github.muntashirakon.adb.android;

import android.content.Context;

import java.net.InetAddress;

public class AdbMdns {
    public interface OnServiceFoundListener {
        void onServiceFound(InetAddress host, int port);
    }

    public AdbMdns(Context context, String serviceType, OnServiceFoundListener listener) {
    }

    public void start() {
    }

    public void stop() {
    }
}
