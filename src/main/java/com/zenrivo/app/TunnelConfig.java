/*
 * Holds one tunnel's settings. It is built either from a server API response plus the locally held
 * private key (fromApi) or from previously saved JSON (fromJson), and toJson writes it back. Both
 * builders end with validate, which throws IllegalArgumentException for bad keys, addresses or
 * ports and silently resets a bad DNS, MTU or FEC key. Tunnel reads the public fields directly and
 * uses hasFec and directPorts to plan its connection attempts.
 */
package com.zenrivo.app;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * تنظیمات یک تونل؛ از پاسخ API یا از JSON ذخیره‌شده ساخته می‌شود.
 */
public final class TunnelConfig {

    public String serverId;
    public String name;
    public String host;
    public String serverPublicKey;
    public String presharedKey; // می‌تواند null باشد
    public String privateKey;
    public String address;       // IPv4 داخل تونل
    public String dns = DEFAULT_DNS;
    public int mtu = DEFAULT_MTU;
    public int awgPort = DEFAULT_AWG_PORT;
    /**
     * Cloned so that changing one config's array cannot change the shared default.
     */
    public int[] altPorts = DEFAULT_ALT_PORTS.clone();
    public int fecPort = 27015;
    public String fecKey;        // null یعنی بدون FEC
    /** پارامترهای AmneziaWG. */
    public final LinkedHashMap<String, String> awg = new LinkedHashMap<>();
    /** «game»: فقط eFootball؛ «all»: کل گوشی. */
    public String routing = "game";
    /** زمان اضافه برای انتظار اولین هندشیک (۰ تا ۱۲۰ ثانیه). */
    public int readyInSeconds;

    public static final String DEFAULT_DNS = "10.66.0.1";
    public static final int DEFAULT_MTU = 1160;
    public static final int DEFAULT_AWG_PORT = 27016;
    public static final int[] DEFAULT_ALT_PORTS = {3478, 40000};

    /**
     * Only these keys are copied from an API response; fromJson restores whatever keys were saved.
     */
    public static final String[] AWG_KEYS = {
            "Jc", "Jmin", "Jmax", "S1", "S2", "S3", "S4",
            "H1", "H2", "H3", "H4", "I1", "I2", "I3", "I4", "I5"
    };

    public boolean hasFec() {
        // A null or empty key, or a non-positive port, turns FEC off.
        return fecKey != null && !fecKey.isEmpty() && fecPort > 0;
    }

    /** ترتیب تلاش برای UDP: اول پورت اصلی، بعد پورت‌های جایگزین معتبر و بدون تکرار. */
    public int[] directPorts() {
        int[] p = new int[1 + altPorts.length];
        p[0] = awgPort;
        int n = 1;
        for (int a : altPorts) {
            boolean dup = false;
            for (int i = 0; i < n; i++) if (p[i] == a) dup = true;
            if (!dup && a > 0 && a < 65536) p[n++] = a;
        }
        return Arrays.copyOf(p, n);
    }

    /** پاسخ سرور را به TunnelConfig تبدیل می‌کند (و یکجا اعتبارسنجی). */
    public static TunnelConfig fromApi(JSONObject o, String myPrivateKey) throws JSONException {
        TunnelConfig c = new TunnelConfig();
        c.serverId = o.getString("serverId");
        // Falls back to host for the name; getString makes a missing host throw already here.
        c.name = o.optString("name", o.getString("host"));
        c.host = o.getString("host");
        c.serverPublicKey = o.getString("publicKey");
        // The null default plus emptyToNull turns an absent, blank or literal "null" key into
        // null.
        c.presharedKey = emptyToNull(o.optString("presharedKey", null));
        c.address = o.getString("address");
        c.dns = o.optString("dns", DEFAULT_DNS);
        c.mtu = o.optInt("mtu", DEFAULT_MTU);
        c.awgPort = o.optInt("awgPort", DEFAULT_AWG_PORT);
        JSONArray alt = o.optJSONArray("altPorts");
        if (alt != null) {
            c.altPorts = new int[alt.length()];
            // getInt throws JSONException for an entry that is not numeric.
            for (int i = 0; i < alt.length(); i++) c.altPorts[i] = alt.getInt(i);
        }
        JSONObject fec = o.optJSONObject("fec");
        if (fec != null) {
            c.fecPort = fec.optInt("port", 27015);
            c.fecKey = emptyToNull(fec.optString("key", null));
        }
        JSONObject awg = o.optJSONObject("awg");
        if (awg != null) {
            for (String k : AWG_KEYS) {
                Object v = awg.opt(k);
                // Absent keys and JSON null are skipped; numbers are stored as their string form.
                if (v != null && v != JSONObject.NULL) c.awg.put(k, String.valueOf(v));
            }
        }
        // Any value other than "all", including a missing one, becomes "game".
        c.routing = "all".equals(o.optString("routing")) ? "all" : "game";
        // Clamped to 0..120, e.g. 300 becomes 120 and -5 becomes 0.
        c.readyInSeconds = Math.max(0, Math.min(120, o.optInt("readyInSeconds", 0)));
        c.privateKey = myPrivateKey;
        c.validate();
        return c;
    }

    /** مقادیر نادرست را رد می‌کند یا با پیش‌فرض جایگزین می‌کند. */
    public void validate() {
        if (!Keys.isKey(privateKey)) throw new IllegalArgumentException("کلید خصوصی کانفیگ معتبر نیست");
        if (!Keys.isKey(serverPublicKey)) throw new IllegalArgumentException("کلید عمومی سرور معتبر نیست");
        if (presharedKey != null && !Keys.isKey(presharedKey)) throw new IllegalArgumentException("PresharedKey معتبر نیست");
        if (!Net4.isIPv4(host)) throw new IllegalArgumentException("آدرس سرور باید یک آیپی IPv4 باشد");
        if (!Net4.isIPv4(address)) throw new IllegalArgumentException("آدرس داخل تونل (Address) معتبر نیست");
        if (!Net4.isIPv4(dns)) dns = DEFAULT_DNS;
        // An MTU outside 576..1500 falls back to DEFAULT_MTU.
        if (mtu < 576 || mtu > 1500) mtu = DEFAULT_MTU;
        if (awgPort <= 0 || awgPort > 65535) throw new IllegalArgumentException("پورت سرور معتبر نیست");
        for (Map.Entry<String, String> e : awg.entrySet()) {
            String v = e.getValue();
            // Values are written as single UAPI lines, so a line break would split a line and is
            // rejected; overly long values are rejected too.
            if (v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0 || v.length() > 2000)
                throw new IllegalArgumentException("پارامتر " + e.getKey() + " معتبر نیست");
        }
        // A malformed FEC key only turns FEC off instead of failing the whole config.
        if (fecKey != null && (fecKey.indexOf('\n') >= 0 || fecKey.indexOf(' ') >= 0 || fecKey.length() > 200))
            fecKey = null;
        if (name == null || name.trim().isEmpty()) name = host;
    }

    /** readyInSeconds ذخیره نمی‌شود. */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        // Absent serverId and presharedKey are stored as JSON null, which fromJson detects with
        // isNull.
        o.put("serverId", serverId == null ? JSONObject.NULL : serverId);
        o.put("name", name);
        o.put("host", host);
        o.put("publicKey", serverPublicKey);
        o.put("presharedKey", presharedKey == null ? JSONObject.NULL : presharedKey);
        o.put("privateKey", privateKey);
        o.put("address", address);
        o.put("dns", dns);
        o.put("mtu", mtu);
        o.put("awgPort", awgPort);
        JSONArray a = new JSONArray();
        for (int p : altPorts) a.put(p);
        o.put("altPorts", a);
        // fec is saved only when usable, so a reloaded config without it has fecPort back at 27015
        // and no key.
        if (hasFec()) {
            JSONObject fec = new JSONObject();
            fec.put("port", fecPort);
            fec.put("key", fecKey);
            o.put("fec", fec);
        }
        JSONObject awgO = new JSONObject();
        for (Map.Entry<String, String> e : awg.entrySet()) awgO.put(e.getKey(), e.getValue());
        o.put("awg", awgO);
        o.put("routing", routing);
        return o;
    }

    public static TunnelConfig fromJson(JSONObject o) throws JSONException {
        TunnelConfig c = new TunnelConfig();
        c.serverId = o.isNull("serverId") ? null : o.optString("serverId", null);
        c.name = o.optString("name", null);
        c.host = o.getString("host");
        c.serverPublicKey = o.getString("publicKey");
        c.presharedKey = o.isNull("presharedKey") ? null : emptyToNull(o.optString("presharedKey", null));
        c.privateKey = o.getString("privateKey");
        c.address = o.getString("address");
        c.dns = o.optString("dns", DEFAULT_DNS);
        c.mtu = o.optInt("mtu", DEFAULT_MTU);
        c.awgPort = o.optInt("awgPort", DEFAULT_AWG_PORT);
        JSONArray a = o.optJSONArray("altPorts");
        if (a != null) {
            c.altPorts = new int[a.length()];
            for (int i = 0; i < a.length(); i++) c.altPorts[i] = a.getInt(i);
        }
        JSONObject fec = o.optJSONObject("fec");
        if (fec != null) {
            c.fecPort = fec.optInt("port", 27015);
            c.fecKey = emptyToNull(fec.optString("key", null));
        }
        JSONObject awg = o.optJSONObject("awg");
        // Every saved awg key is restored, not just AWG_KEYS.
        if (awg != null) for (Iterator<String> it = awg.keys(); it.hasNext(); ) {
            String k = it.next();
            c.awg.put(k, awg.getString(k));
        }
        // readyInSeconds is not restored and stays 0.
        c.routing = "all".equals(o.optString("routing")) ? "all" : "game";
        c.validate();
        return c;
    }

    static String emptyToNull(String s) {
        // Trims the result; null, blank and the literal text "null" all give null, e.g. "  abc "
        // gives "abc".
        return s == null || s.trim().isEmpty() || "null".equals(s) ? null : s.trim();
    }
}
