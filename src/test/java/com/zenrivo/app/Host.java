package com.zenrivo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host: supplies the device parts Robolectric lacks (key store, the engines' folder, the game
 * package, the system clock, VPN consent, the services Android would start) and drives the app's
 * screens as a user does. Used by the start (Start) and by the tests.
 */
final class Host {
    private Host() {}

    static MainActivity activity;
    private static ActivityController<MainActivity> controller;
    private static ServiceController<VpnTunnelService> service;
    private static int startId;

    /** Fresh device state: call first, before the app's screens are launched. */
    static void setUp() throws Exception {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new HostKeyStore());
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/native").getAbsolutePath();
        PackageInfo game = new PackageInfo();
        game.packageName = Tunnel.GAME_PACKAGE;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = Tunnel.GAME_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(game);
        // The device clock reads real time; instrumented code otherwise starts at 1970.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        forget();
        ShadowVpnBuilder.calls.clear();
        service = null;
        activity = null;
    }

    /** Process-wide state of the app that outlives one launch but not its process. */
    private static void forget() throws Exception {
        setStatic(App.class, "store", null);
        setStatic(MainActivity.class, "updateChecked", false);
        setStatic(MainActivity.class, "latest", null);
        TunnelState.phase = TunnelState.Phase.OFF;
        TunnelState.busy = "";
        TunnelState.routing = "game";
        TunnelState.error = null;
        TunnelState.errorCode = null;
        TunnelState.reset();
    }

    /**
     * The person closes the app and opens it again: the app leaves the screen, its process ends
     * with the tunnel, its threads and what it kept in memory; what it saved stays. Then App and
     * MainActivity are created again.
     */
    static void restart() throws Exception {
        controller.pause().stop();
        tearDown();
        if (service != null) service.destroy();
        service = null;
        controller.destroy();
        ShadowDialog.reset();
        forget();
        Log.clear();
        RuntimeEnvironment.getApplication().onCreate();
        launch();
    }

    /** Ends a tunnel the test left running, as the system would when the app goes away. */
    static void tearDown() {
        if (service != null && !shadowOf(service.get()).isStoppedBySelf()) {
            service.withIntent(new Intent(VpnTunnelService.DISCONNECT)).startCommand(0, ++startId);
            await("service stopped", 10, () -> shadowOf(service.get()).isStoppedBySelf());
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        pump();
        return activity;
    }

    /**
     * Starts the services the app asked for, answers the VPN consent with "allow" (the user's tap)
     * and runs what is due on the main thread.
     */
    static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null) service.destroy();
                service = Robolectric.buildService(VpnTunnelService.class).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (activity != null) {
            ShadowActivity.IntentForResult asked = shadowOf(activity).peekNextStartedActivityForResult();
            Intent consent = VpnService.prepare(activity);
            if (asked != null && consent != null && asked.intent.filterEquals(consent)) {
                shadowOf(activity).getNextStartedActivityForResult();
                org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
                shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass, real and on the device clock together, until done says yes. */
    static void await(String what, int seconds, BooleanSupplier done) {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (true) {
            pump();
            if (done.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("not reached: " + what + "\n" + screen());
            pass(100);
        }
    }

    static void pass(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // ---- what a user sees and touches ----

    private static List<View> visible() {
        List<View> out = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), out);
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static String label(View v) {
        if (v instanceof EditText) return String.valueOf(((EditText) v).getHint());
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        return v.getContentDescription() == null ? "" : v.getContentDescription().toString();
    }

    /** The visible texts, one a line. */
    static String screen() {
        StringBuilder sb = new StringBuilder();
        for (View v : visible()) {
            String text = v instanceof EditText ? ((EditText) v).getText() + " [" + label(v) + "]"
                    : v instanceof CompoundButton ? "[switch " + (((CompoundButton) v).isChecked() ? "on" : "off")
                            + (v.isEnabled() ? "]" : ", disabled]")
                    : v instanceof TextView ? label(v)
                    : v.getContentDescription() != null ? "(" + label(v) + ")" : "";
            if (!text.trim().isEmpty()) sb.append(text).append('\n');
        }
        return sb.toString();
    }

    /** The first visible view of the type. */
    static <T extends View> T first(Class<T> type) {
        for (View v : visible()) if (type.isInstance(v)) return type.cast(v);
        throw new AssertionError("no " + type.getSimpleName() + " on screen:\n" + screen());
    }

    /** Whether the picture described as description has its image. */
    static boolean imageShown(String description) {
        for (View v : visible()) {
            if (v instanceof ImageView && description.equals(String.valueOf(v.getContentDescription())))
                return ((ImageView) v).getDrawable() != null;
        }
        return false;
    }

    static boolean shows(String text) {
        return screen().contains(text);
    }

    /** The view whose text, hint or description is exactly label, else the first that holds it. */
    static View find(String label) {
        View partial = null;
        for (View v : visible()) {
            String l = label(v);
            if (l.equals(label)) return v;
            if (partial == null && !l.isEmpty() && l.contains(label)) partial = v;
        }
        if (partial == null) throw new AssertionError("no \"" + label + "\" on screen:\n" + screen());
        return partial;
    }

    /**
     * Taps the view with label, or the row around it that takes the tap; in a row that holds a
     * switch, the tap flips the switch. A disabled control takes no tap.
     */
    static void tap(String label) {
        View v = find(label);
        while (!v.hasOnClickListeners() && !(v instanceof CompoundButton)) {
            CompoundButton control = null;
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                if (((ViewGroup) v).getChildAt(i) instanceof CompoundButton) control = (CompoundButton) ((ViewGroup) v).getChildAt(i);
            }
            if (control != null) v = control;
            else if (v.getParent() instanceof View) v = (View) v.getParent();
            else throw new AssertionError("nothing takes a tap on \"" + label + "\":\n" + screen());
        }
        if (v.isEnabled()) v.performClick();
        pump();
    }

    /** The back button: cancels a showing dialog, else the activity goes back. */
    static void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
        else activity.onBackPressed();
        pump();
    }

    /** Types into the field whose hint is label, or else the first field below the text label. */
    static void type(String label, String text) {
        field(label).setText(text);
    }

    static EditText field(String label) {
        View target = find(label);
        List<View> views = visible();
        for (int i = views.indexOf(target); !(target instanceof EditText); i++) target = views.get(i);
        return (EditText) target;
    }

    static void copy(String text) {
        ClipboardManager cm = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        cm.setPrimaryClip(ClipData.newPlainText("", text));
    }

    /** Answers the open file picker with the file's content, as the system's picker would. */
    static void pick(byte[] content) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked == null || !Intent.ACTION_OPEN_DOCUMENT.equals(asked.intent.getAction()))
            throw new AssertionError("no file picker open");
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/picked");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        pump();
    }

    // ---- stand-ins ----

    /** Starts the site's API stand-in once per run and trusts its certificate; its address. */
    static String api() throws Exception {
        String base = System.getProperty("zenrivo.api");
        if (base == null) {
            Process p = new ProcessBuilder("python3", "stubs/api_server.py", "--port", "0",
                    "--state", "target/stub-api").redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            String[] ready = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))
                    .readLine().split(" ");
            base = ready[1];
            System.setProperty("zenrivo.api", base);
            System.setProperty("zenrivo.api.cert", ready[2]);
        }
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        try (FileInputStream in = new FileInputStream(System.getProperty("zenrivo.api.cert"))) {
            trust.setCertificateEntry("stub-api", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HostHttps.install();
        return base;
    }

    /** A UDP peer stand-in answering on the given ports, ended when the run ends. */
    static void peer(int... ports) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("python3", "stubs/udp_peer.py"));
        for (int port : ports) cmd.add(String.valueOf(port));
        Process p = new ProcessBuilder(cmd).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }

    static int freePort() throws Exception {
        try (java.net.DatagramSocket s = new java.net.DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Saves a config as the import screen does, for tests that start on HOME. */
    static Store imported(String conf) {
        Store store = App.store(RuntimeEnvironment.getApplication());
        store.setImportedConf(conf);
        store.setMode(Store.MODE_IMPORTED);
        return store;
    }

    /** Points the app at the API stand-in (as the Settings field does) and launches it. */
    static Store online() throws Exception {
        Store store = App.store(RuntimeEnvironment.getApplication());
        store.setApiOverride(api());
        launch();
        return store;
    }

    /** Signs in on LOGIN and waits for HOME with the server list. */
    static void signIn(String identifier, String password) {
        type("ایمیل یا شماره موبایل", identifier);
        type("رمز عبور", password);
        tap("ورود");
        await("HOME", 20, () -> shows("حجم ترافیک") && shows("استانبول ۱"));
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
