/*
 * Brings up and maintains one VPN session. It builds the tun interface, launches the awg engine
 * process, passes it the tun descriptor over a socket file, then configures it with UAPI text and
 * searches for a route that handshakes. When wanted and available, the FEC route is tried first:
 * awg is pointed at a local speeder process that relays to the server's FEC port. If that route is
 * off or silent, the direct UDP ports from directPorts() are tried in order. start must run before
 * the other methods because it sets cfg and tun; heal and restartEngine repeat the route search,
 * and stop removes everything.
 */
package com.zenrivo.app;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Map;

/**
 * جلسهٔ یک تونل: amneziawg + (در صورت نیاز) speeder.
 *
 * اولویت با FEC است؛ اگر از آن مسیر هندشیک نیامد، پورت‌های UDP مستقیم
 * به‌ترتیب امتحان می‌شوند تا اولین پورتی که جواب بدهد.
 */
final class Tunnel {

    /** بستهٔ بازی — در حالت «game» فقط ترافیک این بسته داخل تونل می‌رود. */
    static final String GAME_PACKAGE = "jp.konami.pesam";

    private final VpnTunnelService svc;
    /**
     * Control socket file in the app's files directory; every Native call that talks to the engine
     * goes through it, and stop deletes it.
     */
    private final File sock;

    private TunnelConfig cfg;
    private ParcelFileDescriptor tun;
    private Native.Proc awg;
    private Native.Proc speeder;
    private int speederLocal;

    // مسیر فعلی تونل
    boolean fec;
    /**
     * Server port of the working route: fecPort under FEC, otherwise the direct port that
     * handshook.
     */
    int port;
    /**
     * Wall-clock millis set when start succeeds; heal and restartEngine leave it unchanged.
     */
    long since;

    Tunnel(VpnTunnelService svc) {
        this.svc = svc;
        this.sock = new File(svc.getFilesDir(), "awg.sock");
    }

    TunnelConfig config() {
        return cfg;
    }

    void start(TunnelConfig cfg, boolean wantFec) throws Exception {
        this.cfg = cfg;
        // The order is required: the tun must exist before its descriptor can be sent to the
        // engine, and the engine must run before any UAPI call.
        establish();
        startEngine();

        // FEC is attempted only if requested, the config has a usable key and port, and the
        // speeder binary is present; a speeder launch failure is logged and falls through to
        // direct ports.
        boolean tryFec = wantFec && cfg.hasFec() && Native.hasSpeeder(svc);
        boolean fecUp = false;
        if (tryFec) {
            try {
                startSpeeder();
                fecUp = true;
            } catch (IOException e) {
                Log.w("FEC: " + e.getMessage());
            }
        }

        // The full configuration is written once with the first endpoint; every later attempt only
        // swaps the endpoint through setEndpoint.
        configure(fecUp ? speederEndpoint() : cfg.host + ":" + cfg.awgPort);
        // readyInSeconds is added only to the first attempt, because hs is zeroed after a failure.
        // Example: readyInSeconds 10 with FEC silent waits 18 s on FEC, then 12 s on awgPort and 8
        // s on each alternate port.
        int hs = cfg.readyInSeconds;
        if (fecUp) {
            if (waitHandshake(hs + 8)) {
                fec = true;
                port = cfg.fecPort;
            } else {
                Log.w("از مسیر FEC (UDP " + cfg.fecPort + ") جوابی نیامد؛ AmneziaWG مستقیم امتحان می\u200cشود");
                stopSpeeder();
                hs = 0;
            }
        }
        if (!fec) {
            boolean ok = false;
            for (int p : cfg.directPorts()) {
                setEndpoint(cfg.host + ":" + p);
                if (waitHandshake(hs + (p == cfg.awgPort ? 12 : 8))) {
                    ok = true;
                    port = p;
                    break;
                }
                hs = 0;
            }
            // If no port handshakes, the exception leaves the tun and engine up for the caller to
            // stop.
            if (!ok)
                throw new IOException("سرور از هیچ پورتی جواب نداد (UDP " + joinPorts(cfg.directPorts()) + ")");
            if (port != cfg.awgPort)
                Log.w("UDP " + cfg.awgPort + " جواب نداد؛ وصل شد از پورت جایگزین UDP " + port);
        }
        since = System.currentTimeMillis();
    }

    private static String joinPorts(int[] ps) {
        StringBuilder sb = new StringBuilder();
        // Joins with " / " for the error text, e.g. {27016, 3478, 40000} gives "27016 / 3478 /
        // 40000".
        for (int p : ps) sb.append(sb.length() == 0 ? "" : " / ").append(p);
        return sb.toString();
    }

    private void establish() throws Exception {
        VpnService.Builder b = svc.newBuilder();
        b.setSession("ZenriVo");
        b.setMtu(cfg.mtu);
        b.addAddress(cfg.address, 32);
        b.addDnsServer(cfg.dns);
        // The default route sends all IPv4 into the tun; the allowed or disallowed app list below
        // limits which apps use it.
        b.addRoute("0.0.0.0", 0);
        // In game mode only GAME_PACKAGE is routed; otherwise every app except this app's own
        // package is routed.
        if ("game".equals(cfg.routing)) {
            try {
                b.addAllowedApplication(GAME_PACKAGE);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IOException("eFootball روی این گوشی نصب نیست");
            }
        } else {
            b.addDisallowedApplication(svc.getPackageName());
        }
        // setMetered exists only from API 29 (Q), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) b.setMetered(false);
        b.setConfigureIntent(svc.openAppIntent());
        // establish returns null when VPN permission has not been granted to the app.
        tun = b.establish();
        if (tun == null)
            throw new IOException("اجازه\u200cی VPN داده نشده؛ دوباره دکمه را بزن و «تأیید» را انتخاب کن");
        svc.foregroundNow("در حال اتصال به " + cfg.name + "…");
    }

    private void startEngine() throws IOException {
        // Stops any leftover engine on the same socket before launching a new one; the log shows
        // whatever sendTun returns.
        Native.stopAwg(sock);
        awg = Native.startAwg(svc, sock);
        Log.w("کارت شبکه\u200cی تونل آماده شد (" + Native.sendTun(sock, tun.getFileDescriptor()) + ")");
    }

    private void startSpeeder() throws IOException {
        // A new loopback port is chosen on each call, so heal's restart gives the speeder a fresh
        // port.
        speederLocal = freeUdpPort();
        speeder = Native.startSpeeder(svc, speederLocal, cfg.host, cfg.fecPort, cfg.fecKey);
    }

    private String speederEndpoint() {
        return "127.0.0.1:" + speederLocal;
    }

    private void stopSpeeder() {
        if (speeder != null) {
            speeder.stop();
            speeder = null;
        }
    }

    /** پورت UDP آزاد روی loopback. */
    private static int freeUdpPort() throws IOException {
        // Binding port 0 lets the OS pick a free port; the socket closes on return, releasing that
        // number for the speeder.
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /** پیکربندی کامل دستگاه و peer از طریق UAPI. */
    private void configure(String endpoint) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("set=1\n");
        sb.append("private_key=").append(Keys.hex(cfg.privateKey)).append('\n');
        // replace_peers and replace_allowed_ips drop earlier peers and allowed IPs, so
        // reconfiguring does not pile up state.
        sb.append("replace_peers=true\n");
        // awg parameters go in map insertion order with lowercase keys, before public_key, so they
        // belong to the device section and not to the peer.
        for (Map.Entry<String, String> e : cfg.awg.entrySet())
            sb.append(e.getKey().toLowerCase(Locale.ROOT)).append('=').append(e.getValue()).append('\n');
        sb.append("public_key=").append(Keys.hex(cfg.serverPublicKey)).append('\n');
        if (cfg.presharedKey != null)
            sb.append("preshared_key=").append(Keys.hex(cfg.presharedKey)).append('\n');
        sb.append("endpoint=").append(endpoint).append('\n');
        sb.append("persistent_keepalive_interval=25\n");
        sb.append("replace_allowed_ips=true\n");
        // The blank line ends the UAPI request.
        sb.append("allowed_ip=0.0.0.0/0\n\n");
        Native.uapi(sock, sb.toString());
    }

    /** جابه‌جایی مقصد بدون قطع تونل. */
    void setEndpoint(String endpoint) throws IOException {
        // update_only changes the existing peer without recreating it; the keepalive is cycled 0
        // then 25 in the same request, as in kick.
        String s = "set=1\n"
                + "public_key=" + Keys.hex(cfg.serverPublicKey) + "\n"
                + "update_only=true\n"
                + "endpoint=" + endpoint + "\n"
                + "persistent_keepalive_interval=0\n"
                + "persistent_keepalive_interval=25\n\n";
        Native.uapi(sock, s);
    }

    /** keepalive را صفر و دوباره ۲۵ می‌کند. */
    void kick() {
        // Failures are ignored, so calling kick with a stopped engine has no effect.
        try {
            Native.uapi(sock, "set=1\n"
                    + "public_key=" + Keys.hex(cfg.serverPublicKey) + "\n"
                    + "update_only=true\n"
                    + "persistent_keepalive_interval=0\n"
                    + "persistent_keepalive_interval=25\n\n");
        } catch (IOException ignored) {}
    }

    /** {ثانیه از آخرین هندشیک، rx, tx} */
    long[] stats() {
        try {
            // Lines without a key before '=' and unparsable numbers are skipped, so missing keys
            // stay 0; a later line with the same key overwrites an earlier one.
            String u = Native.uapi(sock, "get=1\n\n");
            long hs = 0, rx = 0, tx = 0;
            for (String line : u.split("\n")) {
                int eq = line.indexOf('=');
                if (eq <= 0) continue;
                String k = line.substring(0, eq);
                String v = line.substring(eq + 1);
                try {
                    if (k.equals("last_handshake_time_sec")) hs = Long.parseLong(v);
                    else if (k.equals("rx_bytes")) rx = Long.parseLong(v);
                    else if (k.equals("tx_bytes")) tx = Long.parseLong(v);
                } catch (NumberFormatException ignored) {}
            }
            // A handshake time of 0 means none yet and gives -1; otherwise seconds since it,
            // clamped at 0. Example: now 1000 s, handshake at 970 s gives 30.
            long age = hs == 0 ? -1 : Math.max(0, System.currentTimeMillis() / 1000 - hs);
            return new long[]{age, rx, tx};
        } catch (IOException e) {
            // null tells callers the engine could not be queried.
            return null;
        }
    }

    /** آیا ظرف seconds ثانیه یک هندشیک تازه دیده می‌شود؟ */
    boolean waitHandshake(int seconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < deadline) {
            long[] st = stats();
            // A handshake under 30 s old counts as fresh; polling every 300 ms stops early if the
            // engine process has died.
            if (st != null && st[0] >= 0 && st[0] < 30) return true;
            if (awg == null || !awg.alive()) return false;
            Thread.sleep(300);
        }
        return false;
    }

    /** هسته (و speeder اگر هست) هنوز زنده است؟ */
    boolean engineAlive() {
        // A missing speeder counts as alive, so in direct mode only awg matters.
        return awg != null && awg.alive() && (speeder == null || speeder.alive());
    }

    /**
     * اول speeder را از نو راه می‌اندازیم، بعد پورت‌های مستقیم را امتحان می‌کنیم.
     * true یعنی دوباره وصل شدیم.
     */
    boolean heal() throws InterruptedException {
        // A dead engine cannot be healed here; that needs restartEngine.
        if (awg == null || !awg.alive()) return false;
        // Under FEC the speeder is restarted and gets 6 s; if that fails, FEC is dropped and port
        // falls back to awgPort before direct ports are tried.
        if (fec && speeder != null) {
            stopSpeeder();
            try {
                startSpeeder();
                setEndpoint(speederEndpoint());
                if (waitHandshake(6)) return true;
            } catch (IOException e) {
                Log.w("FEC: " + e.getMessage());
            }
            stopSpeeder();
            fec = false;
            port = cfg.awgPort;
            Log.w("FEC موقتاً خاموش شد (AmneziaWG مستقیم)");
        }
        for (int p : cfg.directPorts()) {
            try {
                setEndpoint(cfg.host + ":" + p);
            } catch (IOException e) {
                // A UAPI error means the engine is unreachable, so healing stops at once.
                return false;
            }
            if (waitHandshake(8)) {
                port = p;
                return true;
            }
        }
        return false;
    }

    /** هسته را از نو راه می‌اندازد؛ رابط tun نگه داشته می‌شود. */
    void restartEngine(boolean wantFec) throws Exception {
        // The tun stays open, so the VPN interface and its routes persist while the engine is
        // replaced.
        stopEngineOnly();
        startEngine();
        fec = false;
        // Unlike start, readyInSeconds is not added: FEC gets 8 s, awgPort 12 s and other ports 8
        // s.
        if (wantFec && cfg.hasFec() && Native.hasSpeeder(svc)) {
            try {
                startSpeeder();
                configure(speederEndpoint());
                if (waitHandshake(8)) {
                    fec = true;
                    port = cfg.fecPort;
                    return;
                }
            } catch (IOException e) {
                Log.w("FEC: " + e.getMessage());
            }
            stopSpeeder();
        }
        // The new engine process needs the full configuration again before setEndpoint can update
        // it.
        configure(cfg.host + ":" + cfg.awgPort);
        for (int p : cfg.directPorts()) {
            setEndpoint(cfg.host + ":" + p);
            if (waitHandshake(p == cfg.awgPort ? 12 : 8)) {
                port = p;
                return;
            }
        }
        throw new IOException("سرور جواب نداد");
    }

    private void stopEngineOnly() {
        stopSpeeder();
        if (awg != null) {
            // The engine is first told over the socket to stop, then its process handle is
            // stopped.
            Native.stopAwg(sock);
            awg.stop();
            awg = null;
        }
    }

    /**
     * Every part is null-checked and cleared, so a second call only repeats the file delete.
     */
    void stop() {
        stopEngineOnly();
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException ignored) {}
            tun = null;
        }
        sock.delete();
    }
}
