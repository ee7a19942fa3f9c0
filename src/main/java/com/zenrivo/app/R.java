package com.zenrivo.app;

public final class R {

    public static final class drawable {

        public static final int ic_activity = 0x7f020001;

        public static final int ic_alert = 0x7f020002;

        public static final int ic_back = 0x7f020003;

        public static final int ic_book = 0x7f020004;

        public static final int ic_check = 0x7f020005;

        public static final int ic_chevron = 0x7f020006;

        public static final int ic_copy = 0x7f020007;

        public static final int ic_crown = 0x7f020008;

        public static final int ic_download = 0x7f020009;

        public static final int ic_external = 0x7f02000a;

        public static final int ic_eye = 0x7f02000b;

        public static final int ic_eye_off = 0x7f02000c;

        public static final int ic_folder = 0x7f02000d;

        public static final int ic_gamepad = 0x7f02000e;

        public static final int ic_globe = 0x7f02000f;

        public static final int ic_image = 0x7f020010;

        public static final int ic_key = 0x7f020011;

        public static final int ic_lock = 0x7f020012;

        public static final int ic_log = 0x7f020013;

        public static final int ic_logout = 0x7f020014;

        public static final int ic_message = 0x7f020015;

        public static final int ic_paste = 0x7f020016;

        public static final int ic_play_circle = 0x7f020017;

        public static final int ic_plus = 0x7f020018;

        public static final int ic_power = 0x7f020019;

        public static final int ic_refresh = 0x7f02001a;

        public static final int ic_route = 0x7f02001b;

        public static final int ic_send = 0x7f02001c;

        public static final int ic_server = 0x7f02001d;

        public static final int ic_settings = 0x7f02001e;

        public static final int ic_shield = 0x7f02001f;

        public static final int ic_stat = 0x7f020020;

        public static final int ic_traffic = 0x7f020021;

        public static final int ic_trash = 0x7f020022;

        public static final int ic_user = 0x7f020023;

        public static final int ic_zap = 0x7f020024;

        public static final int emblem = 0x7f020000;
    }

    public static final class color {

        public static final int bg = 0x7f010000;
        public static final int brand_blue = 0x7f010001;
        public static final int brand_green = 0x7f010002;
        public static final int brand_teal = 0x7f010003;
        public static final int faint = 0x7f010004;
        public static final int line = 0x7f010005;
        public static final int line_strong = 0x7f010006;
        public static final int muted = 0x7f010007;
        public static final int off = 0x7f010008;
        public static final int on = 0x7f010009;
        public static final int surface = 0x7f01000a;
        public static final int surface2 = 0x7f01000b;
        public static final int surface3 = 0x7f01000c;
        public static final int text = 0x7f01000d;
        public static final int warn = 0x7f01000e;
    }

    public static final class mipmap {

        public static final int ic_launcher = 0x7f040000;
        public static final int ic_launcher_foreground = 0x7f040001;
    }

    public static final class font {

        public static final int vazirmatn_bold = 0x7f030000;
        public static final int vazirmatn_extrabold = 0x7f030001;
        public static final int vazirmatn_regular = 0x7f030002;
    }

    public static final class style {
        public static final int AppTheme = 0x7f060000;
    }

    public static final class string {
        public static final int app_name = 0x7f050000;
    }
}
