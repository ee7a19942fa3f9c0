/*
 * Logs the version at startup and lazily creates the single Store shared by the process.
 */
package com.zenrivo.app;

import android.app.Application;
import android.content.Context;

/**
 * کلاس Application؛ نسخه را در لاگ ثبت می‌کند و Store مشترک را نگه می‌دارد.
 */
public final class App extends Application {
    private static Store store;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.w("ZenriVo " + BuildConfig.VERSION_NAME + " برای اندروید");
    }

    /** Store مشترک برنامه؛ بار اول ساخته می‌شود. */
    public static synchronized Store store(Context context) {
        // Synchronized so concurrent first callers still get one instance; the application context
        // keeps the Store from holding an Activity.
        if (store == null) store = new Store(context.getApplicationContext());
        return store;
    }
}
