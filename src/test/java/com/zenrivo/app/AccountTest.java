package com.zenrivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 4, 5 and 6 in account mode, against the site's API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Store store;
    private String api;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        store = Host.online();
        api = Host.api();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void signIn() {
        Host.signIn("ali@example.com", "golabi-42");
        assertNotNull(store.token());
        assertEquals("tr-ist-1", store.selectedServer());
        assertTrue(Host.shows("۵٫۵ گیگابایت از ۲۰ گیگابایت مصرف شده"));
    }

    @Test
    public void signInRefusals() {
        Host.tap("ورود");
        assertTrue(Host.shows("ایمیل یا شماره موبایل و رمز را وارد کن"));
        Host.type("ایمیل یا شماره موبایل", "ali@example.com");
        Host.type("رمز عبور", "wrong");
        Host.tap("ورود");
        Host.await("refusal", 10, () -> Host.shows("ایمیل/شماره یا رمز عبور درست نیست"));
        assertEquals("", store.mode());
    }

    @Test
    public void eyeAndSiteLinks() {
        EditText password = Host.field("رمز عبور");
        Host.tap("نمایش رمز");
        assertNull(password.getTransformationMethod());
        Host.tap("نمایش رمز");
        assertNotNull(password.getTransformationMethod());
        Host.tap("رمز را فراموش کرده‌ای؟");
        assertEquals(api + "/forgot-password", shadowOf(Host.activity).getNextStartedActivity().getDataString());
        Host.tap("ثبت‌نام در سایت");
        assertEquals(api + "/register", shadowOf(Host.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void home() {
        Host.signIn("ali@example.com", "golabi-42");
        Host.await("pings and update", 20, () -> Host.screen().matches("(?s).*پینگ [۰-۹]+ میلی‌ثانیه.*")
                && Host.shows("نسخه‌ی جدید ۵.۲.۰ آماده است"));
        assertTrue(Host.shows("اشتراک طلایی"));
        Host.tap("استانبول ۲");
        assertEquals("tr-ist-2", store.selectedServer());
        Host.tap("فرانکفورت");
        assertEquals("این سرور الان در دسترس نیست", ShadowToast.getTextOfLatestToast());
        assertEquals("tr-ist-2", store.selectedServer());
        Host.tap("به‌روزرسانی فهرست و پینگ");
        Host.await("pings again", 20, () -> !Host.shows("در حال سنجش پینگ…"));
        Host.tap("دانلود نسخه‌ی جدید");
        assertEquals(api + "/download/zenrivo-5.2.0.apk", shadowOf(Host.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void gameMissing() {
        shadowOf(Host.activity.getPackageManager()).deletePackage(Tunnel.GAME_PACKAGE);
        Host.signIn("ali@example.com", "golabi-42");
        Host.pass(10_100);
        assertTrue(Host.shows("eFootball روی این گوشی نصب نیست"));
    }

    @Test
    public void unauthorizedEndsSession() {
        Host.signIn("ali@example.com", "golabi-42");
        store.setToken("expired");
        Host.tap("به‌روزرسانی فهرست و پینگ");
        Host.await("LOGIN", 10, () -> Host.shows("ورود به ZenriVo"));
        assertEquals("", store.mode());
    }

    @Test
    public void signOut() throws Exception {
        Host.signIn("ali@example.com", "golabi-42");
        String token = store.token();
        Host.tap("تنظیمات");
        Host.tap("خروج از حساب");
        Host.tap("خروج");
        assertTrue(Host.shows("ورود به ZenriVo"));
        assertNull(store.token());
        Host.await("token ended on the site", 10, () -> {
            try {
                Api.call(store, "GET", "/api/v1/client/account", null, token);
                return false;
            } catch (Api.Error e) {
                return e.unauthorized();
            }
        });
    }

    @Test
    public void connect() throws Exception {
        Host.signIn("ali@example.com", "golabi-42");
        Host.tap("روشن / خاموش");
        Host.await("ON over FEC", 20, () -> Host.shows("AmneziaWG + FEC (UDP 47015)"));
        assertTrue(ShadowVpnBuilder.calls.stream().anyMatch(c -> c.startsWith("address 10.66.0.")));
        assertNotNull(store.publicKey());
        assertNotNull(store.cachedConfig("tr-ist-1"));
        // Another server while ON reconnects there.
        Host.tap("استانبول ۲");
        Host.await("ON on the other server", 20, () -> Host.shows("AmneziaWG (UDP 47026)"));
        // With the site unreachable the cached config of the server is used.
        Host.tap("روشن / خاموش");
        Host.await("OFF", 10, () -> TunnelState.phase == TunnelState.Phase.OFF);
        store.setApiOverride("https://127.0.0.1:1");
        Host.tap("استانبول ۱");
        Host.tap("روشن / خاموش");
        Host.await("ON from the cache", 20, () -> Host.shows("AmneziaWG + FEC (UDP 47015)"));
        // Leaving the app within 20 seconds of connecting: its delayed refresh goes with it.
        Host.restart();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    }

    @Test
    public void refusal() throws Exception {
        Host.signIn("09120000000", "hendune-7");
        assertTrue(Host.shows("حجم بسته‌ات تمام شده. برای ادامه از سایت بسته‌ی جدید بگیر."));
        // The site refuses the config even when the app has not yet seen the account run out.
        Method startConnect = MainActivity.class.getDeclaredMethod("startConnect");
        startConnect.setAccessible(true);
        startConnect.invoke(Host.activity);
        Host.await("error card", 20, () -> Host.shows("حجم بسته‌ات تمام شده؛ از سایت بسته‌ی جدید بگیر"));
        assertEquals("traffic_exhausted", TunnelState.errorCode);
    }
}
