package com.zenrivo.app;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/** گزارش داخل برنامه که صفحهٔ LOG نشان می‌دهد؛ هر خط با ساعتش. */
final class Log {
    private static final int MAX_LINES = 500;
    private static final ArrayDeque<String> lines = new ArrayDeque<>();
    private static long seq;

    private Log() {}

    static synchronized void w(String message) {
        lines.addLast(new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date()) + "  " + message);
        if (lines.size() > MAX_LINES) lines.removeFirst();
        seq++;
        android.util.Log.w("ZenriVo", message);
    }

    static synchronized String text() {
        return String.join("\n", lines);
    }

    static synchronized void clear() {
        lines.clear();
        seq++;
    }

    /** Changes on every write or clear, so a screen repaints only then. */
    static synchronized long seq() {
        return seq;
    }
}
