package com.zenrivo.app;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** قالب‌بندی فارسی: رقم‌ها، حجم، تومان، مدت و تاریخ شمسی. */
final class Fmt {
    private Fmt() {}

    private static final String[] UNITS = {"بایت", "کیلوبایت", "مگابایت", "گیگابایت", "ترابایت"};
    private static final long DAY_MS = 86_400_000L;

    /** Western digits become Persian ones; everything else stays. */
    static String fa(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) sb.append(c >= '0' && c <= '9' ? (char) ('۰' + c - '0') : c);
        return sb.toString();
    }

    static String fa(long n) {
        return fa(String.valueOf(n));
    }

    /** 65 gives ۰۱:۰۵, 3725 gives ۱:۰۲:۰۵. */
    static String duration(long seconds) {
        long s = Math.max(0, seconds);
        String ms = String.format(Locale.ROOT, "%02d:%02d", s / 60 % 60, s % 60);
        return fa(s >= 3600 ? s / 3600 + ":" + ms : ms);
    }

    /** Binary units; under 10 of a unit keeps one decimal. */
    static String bytes(long n) {
        double v = Math.max(0, n);
        int unit = 0;
        while (v >= 1024 && unit < UNITS.length - 1) {
            v /= 1024;
            unit++;
        }
        String num = unit > 0 && v < 10 ? String.format(Locale.ROOT, "%.1f", v) : String.valueOf(Math.round(v));
        if (num.endsWith(".0")) num = num.substring(0, num.length() - 2);
        return fa(num.replace('.', '٫')) + " " + UNITS[unit];
    }

    /** 150000 gives ۱۵۰٬۰۰۰ تومان. */
    static String toman(long amount) {
        return fa(String.format(Locale.ROOT, "%,d", amount).replace(',', '٬')) + " تومان";
    }

    /** An ISO-8601 instant in epoch ms; 0 when absent or unparsable. */
    static long parseIso(String iso) {
        if (iso == null || iso.trim().isEmpty()) return 0;
        try {
            return Instant.parse(iso.trim()).toEpochMilli();
        } catch (DateTimeParseException e) {
            try {
                return OffsetDateTime.parse(iso.trim()).toInstant().toEpochMilli();
            } catch (DateTimeParseException again) {
                return 0;
            }
        }
    }

    static String jalaliDate(long ms, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz, Locale.ROOT);
        c.setTimeInMillis(ms);
        int[] j = jalali(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        return fa(String.format(Locale.ROOT, "%d/%02d/%02d", j[0], j[1], j[2]));
    }

    static String jalaliDateTime(long ms, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz, Locale.ROOT);
        c.setTimeInMillis(ms);
        return jalaliDate(ms, tz) + " " + fa(String.format(Locale.ROOT, "%02d:%02d",
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
    }

    /** Whole days until exp, a started day counting as one; never below 0. */
    static long daysLeft(long exp, long now) {
        return Math.max(0, (exp - now + DAY_MS - 1) / DAY_MS);
    }

    /** Gregorian to Jalali by day count in 33-year cycles. */
    private static int[] jalali(int gy, int gm, int gd) {
        int[] before = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + before[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int jm = days < 186 ? 1 + (int) days / 31 : 7 + (int) (days - 186) / 30;
        int jd = days < 186 ? 1 + (int) days % 31 : 1 + (int) (days - 186) % 30;
        return new int[]{(int) jy, jm, jd};
    }
}
