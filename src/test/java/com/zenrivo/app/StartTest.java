package com.zenrivo.app;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
