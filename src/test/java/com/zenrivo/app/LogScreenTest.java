/*
 * Opens the log screen with an imported config and checks that copying puts the log's text on the
 * clipboard and that clearing empties it.
 */
package com.zenrivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the log screen. */
@RunWith(RobolectricTestRunner.class)
public class LogScreenTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.imported(Host.read("stubs/example.conf"));
        Host.launch();
        Host.tap("گزارش");
    }

    @Test
    public void copiesAndClears() {
        assertTrue(Host.shows("ZenriVo 5.1.0 برای اندروید"));
        Host.tap("کپی");
        ClipboardManager cm = Host.activity.getSystemService(ClipboardManager.class);
        assertEquals(Log.text(), cm.getPrimaryClip().getItemAt(0).getText().toString());
        Host.tap("پاک کردن");
        assertTrue(Host.shows("هنوز چیزی ثبت نشده"));
        Log.w("تازه");
        // A line logged after clearing shows only once time moves on, so the test lets 1100 ms
        // pass through Host.pass before looking.
        Host.pass(1100);
        assertTrue(Host.shows("تازه"));
    }
}
