/*
 * Runs the settings screen with an imported config: the FEC switch, the routing choice, the API
 * address and deleting the config. Each change is checked against what Store holds afterwards.
 */
package com.zenrivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6 with an imported config: FEC switch, routing choice, API address, deleting the config. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Store store;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        store = Host.imported(Host.read("stubs/example.conf"));
        Host.launch();
        Host.tap("تنظیمات");
    }

    @Test
    public void fecSwitchSavesTheChoice() {
        Switch fec = Host.first(Switch.class);
        // With the relay present, the switch starts enabled and on, so one click turns it off.
        assertTrue(fec.isEnabled() && fec.isChecked());
        fec.performClick();
        assertFalse(store.fec());
    }

    @Test
    public void fecSwitchIsOffWithoutTheRelay() {
        // The path changes after the screen was built. The test therefore leaves settings and
        // opens them again, so the screen is rebuilt with the new path.
        Host.activity.getApplicationInfo().nativeLibraryDir = "/nonexistent";
        Host.tap("بازگشت");
        Host.tap("تنظیمات");
        Switch fec = Host.first(Switch.class);
        assertFalse(fec.isEnabled() || fec.isChecked());
        assertTrue(Host.shows("روی این گوشی در دسترس نیست"));
    }

    @Test
    public void routingChoiceIsSaved() {
        Host.tap("فقط eFootball");
        assertEquals("game", store.importedRouting());
        Host.tap("بازگشت");
        assertTrue(Host.shows("فقط ترافیک eFootball از تونل می‌رود"));
    }

    @Test
    public void apiAddressIsSavedAndUsed() {
        // The typed address has spaces around it and a trailing slash; Api.base returns it trimmed
        // and without the slash.
        Host.type("https://api-host.example", " https://127.0.0.1:9/ ");
        Host.tap("ذخیره‌ی آدرس");
        assertEquals("https://127.0.0.1:9", Api.base(store));
    }

    @Test
    public void deletingTheConfigReturnsToLogin() {
        Host.tap("حذف کانفیگ");
        Host.tap("حذف");
        assertTrue(Host.shows("ورود به ZenriVo"));
        assertNull(store.importedConf());
        // Deleting clears both the config and the mode, and the app goes back to login.
        assertEquals("", store.mode());
    }
}
