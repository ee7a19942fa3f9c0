package com.zenrivo.app;

/** تنظیمات ساخت. */
public final class BuildConfig {
    public static final String VERSION_NAME = "5.1.0";
    public static final int VERSION_CODE = 50100;
    public static final String API_BASE = "https://api-host.example";
    public static final boolean DEBUG = false;

    private BuildConfig() {}
}
