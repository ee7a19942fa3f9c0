/*
 * Checks what the app shows at launch: the login screen without a saved mode, the home screen with
 * an imported config, and a cached account with its use and Jalali expiry.
 */
package com.zenrivo.app;

import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void opensLoginWithoutSavedMode() {
        Host.launch();
        assertTrue(Host.shows("ورود به ZenriVo"));
        assertTrue(Log.text().contains("ZenriVo 5.1.0"));
    }

    @Test
    public void opensHomeWithSavedMode() throws Exception {
        Host.imported(Host.read("stubs/example.conf"));
        Host.launch();
        assertTrue(Host.shows("استانبول (کانفیگ)"));
    }

    @Test
    public void cachedAccountShowsJalaliExpiry() throws Exception {
        // The default time zone is set for the whole JVM, so the expiry renders as Tehran's
        // calendar day.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        Store store = App.store(RuntimeEnvironment.getApplication());
        store.setMode(Store.MODE_ACCOUNT);
        store.setToken("token");
        store.setApiOverride("https://127.0.0.1:1");
        // 10737418240 bytes is 10 × 2^30 and 1610612736 is 1.5 × 2^30, hence 1.5 of 10 GB. The API
        // at port 1 cannot be reached, so the cached account is what shows.
        store.setCachedAccount("{\"user\": {\"firstName\": \"علی\"}, \"traffic\": {\"totalBytes\": 10737418240,"
                + " \"usedBytes\": 1610612736, \"expiresAt\": \"2026-12-16T12:00:00Z\", \"status\": \"active\"}}");
        Host.launch();
        assertTrue(Host.shows("۱٫۵ گیگابایت از ۱۰ گیگابایت مصرف شده"));
        assertTrue(Host.shows("اعتبار تا ۱۴۰۵/۰۹/۲۵"));
    }
}
