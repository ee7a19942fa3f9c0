/*
 * Turns WireGuard-style configuration text into a validated TunnelConfig. parse walks the lines
 * once, tracking the current section and collecting Interface and Peer keys plus an optional JSON
 * marker line. applyMeta reads that marker only after the required fields pass their checks.
 * Endpoint is split into host and port after the loop, AWG keys are put into the order of
 * TunnelConfig.AWG_KEYS, and validate runs last. Every rejection is an IllegalArgumentException
 * with a readable message.
 */
package com.zenrivo.app;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * خواندن کانفیگ WireGuard: [Interface] / [Peer] و خط «# zenrivo:».
 */
public final class ConfParser {
    private ConfParser() {}

    private static final String MARK = "# zenrivo:";

    public static TunnelConfig parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("متن کانفیگ خالی است");
        }
        if (text.length() > 64 * 1024) {
            throw new IllegalArgumentException("این متن کانفیگ نیست (خیلی بزرگ است)");
        }
        // A leading byte order mark is dropped so the first section header is still recognized.
        String body = text.charAt(0) == '\ufeff' ? text.substring(1) : text;

        TunnelConfig config = new TunnelConfig();
        config.routing = "all";
        String section = "";
        String endpoint = null;
        JSONObject hint = null;

        // Accepts CRLF, LF and lone CR line endings.
        for (String raw : body.split("\r?\n|\r")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;

            // The marker is checked before comments are stripped, because it starts with "#" and
            // would otherwise be erased. Matching ignores case, and a later marker line replaces
            // an earlier one.
            if (line.toLowerCase(Locale.ROOT).startsWith(MARK)) {
                try {
                    hint = new JSONObject(line.substring(MARK.length()).trim());
                } catch (JSONException e) {
                    throw new IllegalArgumentException("خط ZenriVo کانفیگ خراب است");
                }
                continue;
            }

            // توضیح از «#» تا پایان خط حذف می‌شود.
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash).trim();
            if (line.isEmpty()) continue;

            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
                continue;
            }
            int eq = line.indexOf('=');
            // Skips lines with no "=" or nothing before it. Keys outside [Interface] and [Peer]
            // are ignored, and a repeated key keeps its last value.
            if (eq <= 0) continue;
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            String name = key.toLowerCase(Locale.ROOT);

            if (section.equals("interface")) {
                switch (name) {
                    case "privatekey": config.privateKey = value; break;
                    case "address": config.address = firstIPv4(value); break;
                    case "dns": {
                        String dns = firstIPv4(value);
                        // A DNS list with no IPv4 leaves the existing value in place instead of
                        // clearing it.
                        if (dns != null) config.dns = dns;
                        break;
                    }
                    // A non-numeric MTU such as "auto" falls back to 1160.
                    case "mtu": config.mtu = parseInt(value, TunnelConfig.DEFAULT_MTU); break;
                    default:
                        // Names match without regard to case but are stored under the spelling
                        // from AWG_KEYS, so differently cased forms of one key land on the same
                        // entry.
                        for (String awg : TunnelConfig.AWG_KEYS) {
                            if (awg.toLowerCase(Locale.ROOT).equals(name)) {
                                config.awg.put(awg, value);
                            }
                        }
                }
            } else if (section.equals("peer")) {
                switch (name) {
                    case "publickey": config.serverPublicKey = value; break;
                    case "presharedkey": config.presharedKey = value.isEmpty() ? null : value; break;
                    case "endpoint": endpoint = value; break;
                }
            }
        }

        if (config.privateKey == null)
            throw new IllegalArgumentException("PrivateKey در بخش [Interface] نیست");
        if (config.address == null)
            throw new IllegalArgumentException("Address (آیپی IPv4) در بخش [Interface] نیست");
        if (config.serverPublicKey == null)
            throw new IllegalArgumentException("PublicKey در بخش [Peer] نیست");
        if (endpoint == null)
            throw new IllegalArgumentException("Endpoint در بخش [Peer] نیست");

        String[] endpointParts = Net4.hostPort(endpoint);
        if (endpointParts == null)
            throw new IllegalArgumentException("Endpoint باید آیپی IPv4 و پورت باشد (مثل 1.2.3.4:27016)");
        config.host = endpointParts[0];
        config.awgPort = Integer.parseInt(endpointParts[1]);

        // کلیدهای AWG به ترتیب AWG_KEYS مرتب می‌شوند.
        LinkedHashMap<String, String> ordered = new LinkedHashMap<>();
        for (String key : TunnelConfig.AWG_KEYS) {
            if (config.awg.containsKey(key)) ordered.put(key, config.awg.get(key));
        }
        config.awg.clear();
        config.awg.putAll(ordered);

        if (hint != null) applyMeta(config, hint);
        // When the marker line gives no usable name, the endpoint host becomes the name.
        if (config.name == null || config.name.trim().isEmpty()) config.name = config.host;
        config.validate();
        return config;
    }

    private static void applyMeta(TunnelConfig config, JSONObject meta) {
        String name = meta.optString("name", "").trim();
        if (!name.isEmpty()) config.name = name.length() > 64 ? name.substring(0, 64) : name;

        JSONObject fec = meta.optJSONObject("fec");
        if (fec != null) {
            // The port defaults to 27015 when the fec object lacks it.
            config.fecPort = fec.optInt("port", 27015);
            config.fecKey = TunnelConfig.emptyToNull(fec.optString("key", null));
        }
        JSONArray alt = meta.optJSONArray("alt");
        if (alt != null) {
            int[] ports = new int[alt.length()];
            int count = 0;
            // Drops entries outside 1 to 65535, and non-numeric ones that read as 0, then trims
            // the array; [27016, 0, 70000] becomes [27016].
            for (int i = 0; i < alt.length(); i++) {
                int port = alt.optInt(i, 0);
                if (port > 0 && port < 65536) ports[count++] = port;
            }
            config.altPorts = Arrays.copyOf(ports, count);
        }
        // Any value other than exactly "game", including a missing key, gives "all".
        config.routing = "game".equals(meta.optString("routing", "all")) ? "game" : "all";
    }

    /**
     * اولین IPv4 از فهرست/تک‌نشانی; پسوند /len حذف می‌شود؛ IPv6 دور ریخته می‌شود
     * و فقط اگر IPv4ـی نباشد null.
     */
    static String firstIPv4(String list) {
        for (String piece : list.split(",")) {
            String token = piece.trim();
            int slash = token.indexOf('/');
            if (slash >= 0) token = token.substring(0, slash);
            if (Net4.isIPv4(token)) return token;
        }
        return null;
    }

    /**
     * Surrounding spaces are ignored, and unparsable text returns the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
