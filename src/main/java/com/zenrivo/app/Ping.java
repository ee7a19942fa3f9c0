/*
 * Measures round-trip latency to an IPv4 host by running the system ping binary with three probes
 * and reading its combined output. measure returns -2 unless Net4.isIPv4 accepts the host, and it
 * also returns -2 if anything throws. parse turns the output into whole milliseconds, preferring
 * the summary average and falling back to a single reply time.
 */
package com.zenrivo.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Ping {
    private Ping() {}

    /**
     * Captures the second slash-separated number after '= ', as in '= 12.1/15.6/20.3/3.1 ms', so
     * parse returns 16.
     */
    private static final Pattern AVG =
            Pattern.compile("= [0-9.]+/([0-9.]+)/");
    /**
     * Matches a single reply such as 'time=14.2 ms' or 'time<1ms'; the latter yields 1.
     */
    private static final Pattern ONE =
            Pattern.compile("time[=<]([0-9.]+) ?ms");

    public static int measure(String host) {
        if (!Net4.isIPv4(host)) return -2;
        Process p = null;
        try {
            p = new ProcessBuilder("/system/bin/ping",
                    "-n", "-c", "3", "-i", "0.3", "-W", "2", host)
                    .redirectErrorStream(true).start();
            StringBuilder out = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    p.getInputStream(), StandardCharsets.UTF_8))) {
                String s;
                while ((s = r.readLine()) != null) out.append(s).append('\n');
            }
            p.waitFor(8, TimeUnit.SECONDS);
            return parse(out.toString());
        } catch (Exception e) {
            return -2;
        } finally {
            if (p != null) p.destroy();
        }
    }

    public static int parse(String out) {
        Matcher m = AVG.matcher(out);
        if (m.find()) return (int) Math.round(Double.parseDouble(m.group(1)));
        m = ONE.matcher(out);
        if (m.find()) return (int) Math.round(Double.parseDouble(m.group(1)));
        return -2;
    }
}
