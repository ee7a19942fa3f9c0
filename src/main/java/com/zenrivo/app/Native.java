/*
 * Starts and talks to the two bundled native executables found in the app's native library
 * directory. genkey runs libawg.so once and reads a JSON key pair. startAwg launches the
 * long-running daemon and waits until it prints READY; sendTun, uapi and stopAwg then reach it
 * through the filesystem Unix socket passed as -sock, one short connection per call, so they need
 * the daemon to be up first. Each engine is wrapped in a Proc, whose background thread reads the
 * merged stdout/stderr, watches for READY and logs the other lines, and whose stop closes stdin
 * before escalating to kill.
 */
package com.zenrivo.app;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the two native engines:
 *  - {@code libawg.so}    — AmneziaWG key gen + the tunnel daemon, driven
 *                           over a control socket.
 *  - {@code libspeeder.so} — UDPspeeder FEC booster.
 *
 * Both ship as executables in the APK's {@code nativeLibraryDir}.
 */
public final class Native {
    private Native() {}

    /* ---- paths ---- */

    /** A native binary packaged as lib/<abi>/name.so. */
    public static File exe(Context ctx, String soName) {
        // Only builds the path; existence and permissions are not checked here.
        return new File(ctx.getApplicationInfo().nativeLibraryDir, soName);
    }

    public static boolean hasSpeeder(Context ctx) {
        // canExecute is false when the file is absent, so this also covers builds that lack the
        // binary.
        return exe(ctx, "libspeeder.so").canExecute();
    }

    /* ---- keys (AmneziaWG libawg.so genkey) ---- */

    public static String[] genkey(Context ctx) throws IOException {
        // stderr is merged into stdout, so any diagnostic text printed there makes the JSON parse
        // below fail with "bad output".
        Process p = new ProcessBuilder(exe(ctx, "libawg.so").getAbsolutePath(), "genkey")
                .redirectErrorStream(true).start();
        try {
            // Reads to end of stream before waiting, so a full output pipe cannot block the child
            // while we wait for it to exit.
            String out = readAll(p.getInputStream()).trim();
            // Exceeding 10 seconds or a non-zero exit code both count as failure; the finally
            // block then kills the process.
            if (!p.waitFor(10, TimeUnit.SECONDS) || p.exitValue() != 0)
                throw new IOException("genkey failed");
            JSONObject j = new JSONObject(out);
            String priv = j.getString("private"), pub = j.getString("public");
            // Both keys are checked with Keys.isKey before use. The array is {private, public}, in
            // that order.
            if (!Keys.isKey(priv) || !Keys.isKey(pub)) throw new IOException("genkey: bad key");
            return new String[]{priv, pub};
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted");
        } catch (JSONException e) {
            throw new IOException("genkey: bad output");
        } finally {
            // Runs on every path, including success, so no child process is left behind.
            p.destroy();
        }
    }

    /**
     * Collects raw bytes and decodes UTF-8 once at the end, so a multi-byte character split across
     * two 4096-byte reads is still decoded correctly.
     */
    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] t = new byte[4096];
        int n;
        while ((n = in.read(t)) > 0) buf.write(t, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /* ---- the libawg.so daemon ---- */

    /** `libawg run -sock <sock> -rotate 12-17`; waits for the daemon's READY line. */
    public static Proc startAwg(Context ctx, File sock) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(exe(ctx, "libawg.so").getAbsolutePath());
        cmd.add("run");
        cmd.add("-sock"); cmd.add(sock.getAbsolutePath());
        cmd.add("-rotate"); cmd.add("12-17");
        Proc p = new Proc("awg", cmd);
        try {
            // Fails if READY does not appear within 6 seconds, or if the process has already
            // exited. Either way the process is stopped before the exception is thrown.
            if (!p.awaitReady(6000) || !p.alive()) { p.stop(); throw new IOException("موتور AmneziaWG اجرا نشد"); }
        } catch (InterruptedException e) { p.stop(); Thread.currentThread().interrupt(); throw new IOException("interrupted"); }
        return p;
    }

    /* ---- speeder: local loopback port → remote endpoint, FEC ---- */

    public static Proc startSpeeder(Context ctx, int localPort, String host, int port, String key) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(exe(ctx, "libspeeder.so").getAbsolutePath());
        cmd.add("-c");
        cmd.add("-l127.0.0.1:" + localPort);
        cmd.add("-r" + host + ":" + port);
        cmd.add("--mode"); cmd.add("0");
        cmd.add("-q1");
        cmd.add("-f"); cmd.add("1:2");
        cmd.add("--timeout"); cmd.add("0");
        cmd.add("-k"); cmd.add(key);
        Proc p = new Proc("fec", cmd);
        // Opening the latch here makes awaitReady return true at once for this Proc.
        p.ready.countDown(); // speeder has no READY line; give it a beat to bind
        // An interrupt only cuts the wait short and restores the flag; the liveness check below
        // still runs.
        try { Thread.sleep(400); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        // Detects only an early exit within about 400 ms; a later crash shows up only through
        // alive().
        if (!p.alive()) throw new IOException("UDPspeeder اجرا نشد");
        return p;
    }

    /* ---- command socket client ---- */

    private static LocalSocket connect(File sock) throws IOException {
        LocalSocket ls = new LocalSocket();
        try {
            ls.connect(new LocalSocketAddress(sock.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
        } catch (IOException e) {
            // Closes the socket on a failed connect so it is not leaked, then rethrows the
            // original error.
            ls.close();
            throw e;
        }
        // The 6-second read timeout makes readLine in sendTun and uapi throw rather than hang if
        // the daemon stops answering.
        ls.setSoTimeout(6000);
        return ls;
    }

    /** `tun` — ship the VpnService tun fd over the control socket;
     *  the daemon replies with a line starting "ok". Returns the rest of that line. */
    public static String sendTun(File sock, FileDescriptor tunFd) throws IOException {
        LocalSocket ls = connect(sock);
        try {
            // The descriptor is attached as ancillary data to the next write, so it travels with
            // the "tun" command line below.
            ls.setFileDescriptorsForSend(new FileDescriptor[]{ tunFd });
            OutputStream o = ls.getOutputStream();
            o.write("tun\n".getBytes(StandardCharsets.US_ASCII));
            o.flush();
            BufferedReader r = new BufferedReader(new InputStreamReader(ls.getInputStream(), StandardCharsets.UTF_8));
            String line = r.readLine();
            if (line == null || !line.startsWith("ok")) throw new IOException("libawg: " + (line == null ? "no reply" : line));
            return line.length() > 3 ? line.substring(3).trim() : "";
        } finally { ls.close(); }
    }

    /** A wg UAPI get/set over the command socket. Returns the reply BODY,
     *  stopping at the blank line that ends it; throws unless the daemon
     *  reports errno 0. */
    public static String uapi(File sock, String request) throws IOException {
        LocalSocket ls = connect(sock);
        try {
            OutputStream o = ls.getOutputStream();
            // Written as-is, so the request must already carry whatever ending the daemon needs
            // before it replies.
            o.write(request.getBytes(StandardCharsets.UTF_8));
            o.flush();
            BufferedReader r = new BufferedReader(new InputStreamReader(ls.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Starts at -1, so a reply without an errno line, or with an unparsable one, is
            // treated as failure.
            int errno = -1;
            String line;
            // Stops at the first blank line or end of stream. The returned body includes the errno
            // line itself.
            while ((line = r.readLine()) != null && !line.isEmpty()) {
                if (line.startsWith("errno=")) try { errno = Integer.parseInt(line.substring(6).trim()); } catch (NumberFormatException ignored) {}
                sb.append(line).append('\n');
            }
            if (errno != 0) throw new IOException("AmneziaWG تنظیمات را نپذیرفت (errno " + errno + ")");
            return sb.toString();
        } finally { ls.close(); }
    }

    public static void stopAwg(File sock) {
        // Sends the command and closes without reading any reply. A missing socket or a dead
        // daemon is silently ignored.
        try (LocalSocket ls = connect(sock)) { ls.getOutputStream().write("stop\n".getBytes(StandardCharsets.US_ASCII)); }
        catch (IOException e) { /* best effort */ }
    }

    /* ---- process + READY handshake ---- */

    /** A supervised native engine. Watches stdout for the READY line. */
    public static final class Proc {
        /**
         * Prefixes logged output lines and names the reader thread.
         */
        final String tag;
        final Process process;
        /**
         * Counted down once, either by the reader thread on a READY line or directly by
         * startSpeeder.
         */
        final CountDownLatch ready = new CountDownLatch(1);

        Proc(String tag, List<String> cmd) throws IOException {
            this.tag = tag;
            // Merging stderr lets one reader thread drain both streams, so neither pipe can fill
            // up and stall the engine.
            this.process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // The loop runs until the process closes its output, so the thread ends with the
            // process. Only an exact "READY" line opens the latch; any other non-empty line is
            // passed to Log.w.
            Thread t = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        if (line.equals("READY")) ready.countDown();
                        else if (!line.isEmpty()) Log.w(tag + ": " + line);
                    }
                } catch (IOException e) { /* process ended */ }
            }, tag + "-out");
            // A daemon thread does not keep the JVM alive if the process outlives the app's other
            // threads.
            t.setDaemon(true);
            t.start();
        }

        public boolean alive() { return process.isAlive(); }

        boolean awaitReady(long ms) throws InterruptedException {
            return ready.await(ms, TimeUnit.MILLISECONDS);
        }

        public void stop() {
            // Closing stdin comes first as a gentle signal, before any kill.
            try { process.getOutputStream().close(); } catch (IOException ignored) {}
            try {
                // Escalates in steps: up to 1.5 s to exit on its own, then destroy, then another
                // 1.5 s before destroyForcibly, so stop can block for about 3 seconds.
                if (!process.waitFor(1500, TimeUnit.MILLISECONDS)) process.destroy();
                if (!process.waitFor(1500, TimeUnit.MILLISECONDS)) process.destroyForcibly();
            } catch (InterruptedException e) {
                // When interrupted mid-wait, the process is killed at once and the interrupt flag
                // is restored for the caller.
                process.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }
    }
}
