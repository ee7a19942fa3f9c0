package com.zenrivo.app;

/** Strict IPv4-literal validation: four dot-separated octets, each 0-255,
 *  no zero padding, no scheme/port/bracket tricks. */
public final class Net4 {
    private Net4() {}

    public static boolean isIPv4(String s) {
        if (s == null) return false;
        // The -1 limit keeps trailing empty parts, so "1.2.3.4." has five parts and is rejected.
        String[] p = s.trim().split("\\.", -1);
        if (p.length != 4) return false;
        for (String part : p) {
            if (part.isEmpty() || part.length() > 3) return false;
            for (int i = 0; i < part.length(); i++)
                if (part.charAt(i) < '0' || part.charAt(i) > '9') return false;
            // Leading zeros are rejected: "01" fails, "0" passes.
            if (part.length() > 1 && part.charAt(0) == '0') return false;
            if (Integer.parseInt(part) > 255) return false;
        }
        return true;
    }

    /** Validated {host, port} strings, or null when the input is not an
     *  exact IPv4 literal + numeric port in range. */
    public static String[] hostPort(String in) {
        if (in == null) return null;
        int colon = in.trim().lastIndexOf(':');
        if (colon <= 0 || colon == in.trim().length() - 1) return null;
        String host = in.trim().substring(0, colon);
        String portText = in.trim().substring(colon + 1);
        if (!isIPv4(host)) return null;
        try {
            int port = Integer.parseInt(portText);
            if (port <= 0 || port > 65535) return null;
        } catch (NumberFormatException e) { return null; }
        return new String[]{host, portText};
    }
}
