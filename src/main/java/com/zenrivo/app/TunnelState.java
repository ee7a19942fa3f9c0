/*
 * Static volatile fields publish the live tunnel status so the UI thread sees updates from other
 * threads without locking. reset clears the server and connection details but leaves phase, busy,
 * error, errorCode and routing as they are.
 */
package com.zenrivo.app;

/** وضعیت زندهٔ تونل برای UI. */
public final class TunnelState {

    public enum Phase { OFF, CONNECTING, ON, DISCONNECTING }

    public static volatile Phase phase = Phase.OFF;

    public static volatile String busy = "";

    public static volatile String serverName = "";
    public static volatile String serverHost = "";
    public static volatile String serverId;
    /** الان چه مسیری استفاده می‌شود. */
    public static volatile boolean fec;
    public static volatile int port;
    /** زمان بالا آمدن تونل (millis). */
    public static volatile long since;
    /**
     * -1 means no handshake yet, the same convention as Tunnel.stats.
     */
    public static volatile long handshakeAge = -1;
    public static volatile long rx, tx;
    public static volatile String error;
    public static volatile String errorCode;
    /** game یا all */
    public static volatile String routing = "game";

    private TunnelState() {}

    static void reset() {
        serverName = "";
        serverHost = "";
        serverId = null;
        since = 0;
        fec = false;
        port = 0;
        handshakeAge = -1;
        rx = 0;
        tx = 0;
    }
}
