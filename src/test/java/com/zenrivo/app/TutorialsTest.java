/*
 * Checks the tutorials screen: online it lists entries with images, plays a video and hands the
 * file to another app; offline it shows a notice above cached tutorials.
 */
package com.zenrivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 10: tutorials and the video screen. */
@RunWith(RobolectricTestRunner.class)
public class TutorialsTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void tutorialsAndVideo() throws Exception {
        Host.online();
        Host.tap("آموزش‌ها");
        Host.await("tutorials", 20, () -> Host.shows("شروع کار")
                && Host.imageShown("FEC چیست؟"));
        assertFalse(Host.shows("نصب روی ویندوز"));
        Host.tap("پخش ویدئو");
        assertTrue(Host.shows("ویدئوی نصب"));
        Host.first(VideoView.class);
        Host.tap("باز کردن در برنامه‌ی دیگر");
        Intent open = shadowOf(Host.activity).getNextStartedActivity();
        assertEquals(Host.api() + "/media/intro.mp4", open.getDataString());
        assertEquals("video/*", open.getType());
    }

    @Test
    public void offlineNoticeOverTheCache() {
        Store store = App.store(RuntimeEnvironment.getApplication());
        // Pointing the API at loopback port 1 makes loading fail, leaving only the cached JSON
        // seeded next.
        store.setApiOverride("https://127.0.0.1:1");
        store.setCachedTutorials("{\"tutorials\": [{\"id\": \"a\", \"title\": \"شروع کار\", \"body\": \"متن\"}]}");
        // Launch happens after the store override and cache are set, so the app starts with them.
        Host.launch();
        Host.tap("آموزش‌ها");
        Host.await("notice", 10, () -> Host.shows("اینترنت در دسترس نیست"));
        assertTrue(Host.shows("شروع کار"));
    }
}
