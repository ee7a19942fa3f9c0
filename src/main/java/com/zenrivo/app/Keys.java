package com.zenrivo.app;

import java.util.Base64;
import java.util.Locale;

/** کلیدهای WireGuard: ۳۲ بایت در Base64. */
final class Keys {
    private Keys() {}

    static boolean isKey(String key) {
        return decode(key) != null;
    }

    /** The lowercase hex form that UAPI takes. */
    static String hex(String key) {
        byte[] raw = decode(key);
        if (raw == null) throw new IllegalArgumentException("کلید معتبر نیست");
        StringBuilder sb = new StringBuilder(64);
        for (byte b : raw) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return sb.toString();
    }

    private static byte[] decode(String key) {
        if (key == null || key.length() != 44) return null;
        try {
            byte[] raw = Base64.getDecoder().decode(key);
            return raw.length == 32 ? raw : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
