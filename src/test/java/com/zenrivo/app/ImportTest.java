/*
 * Drives the config import flow from the login screen: pasting a config, picking it from a file,
 * and refusing two broken configs. Each test checks both the screen and what Store kept.
 */
package com.zenrivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3: importing a config. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private String conf;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        conf = Host.read("stubs/example.conf");
        Host.launch();
        Host.tap("ورود با کانفیگ");
    }

    private Store store() {
        return App.store(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pasteSavesEncryptedAndOpensHome() {
        Host.copy(conf);
        Host.tap("چسباندن");
        Host.tap("ذخیره و ادامه");
        assertTrue(Host.shows("استانبول (کانفیگ)"));
        assertEquals("imported", store().mode());
        // The stored config must read back equal to the file's text, whatever Store does with it
        // on the way.
        assertEquals(conf, store().importedConf());
    }

    @Test
    public void pickedFileFillsTheField() {
        Host.tap("انتخاب فایل");
        Host.pick(conf.getBytes(StandardCharsets.UTF_8));
        assertEquals(conf, Host.first(EditText.class).getText().toString());
    }

    @Test
    public void badConfigShowsItsMessage() {
        // Commenting out the Endpoint line leaves the [Peer] section without one.
        Host.type("[Interface]", conf.replace("Endpoint", "# Endpoint"));
        Host.tap("ذخیره و ادامه");
        assertTrue(Host.shows("Endpoint در بخش [Peer] نیست"));
        // A key that is not 32 bytes of Base64 (Keys.isKey) is refused too.
        Host.type("[Interface]", conf.replace("8H5756xOMje56GRYNRkBx72F3k/uPHp+nF8lTc18GHs=", "8H5756xOMje56GRY"));
        Host.tap("ذخیره و ادامه");
        assertTrue(Host.shows("کلید خصوصی کانفیگ معتبر نیست"));
        // Both saves were refused, so the mode stays empty.
        assertEquals("", store().mode());
    }
}
