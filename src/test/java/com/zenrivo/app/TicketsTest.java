/*
 * Drives the support-ticket screens through Host with the network online: a subscriber validates,
 * creates, answers and closes a ticket, and an account without a subscription gets an upgrade
 * prompt.
 */
package com.zenrivo.app;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: tickets, against the site's API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {
    @Before
    public void setUp() throws Exception {
        // Reset comes before going online, so every test starts from the same state with the API
        // reachable.
        Host.setUp();
        Host.online();
    }

    @Test
    public void newTicketReplyAndClose() {
        Host.signIn("ali@example.com", "golabi-42");
        Host.tap("پشتیبانی (تیکت)");
        Host.await("list", 10, () -> Host.shows("پینگ بالا در مسابقه") && Host.shows("پاسخ داده شد"));
        Host.tap("تیکت جدید");
        // Two letters, so submitting fails the three-letter minimum asserted next.
        Host.type("موضوع", "قط");
        Host.type("پیام", "سلام");
        Host.tap("ثبت تیکت");
        assertTrue(Host.shows("موضوع باید حداقل ۳ حرف باشد"));
        Host.type("موضوع", "قطع در مسابقه");
        Host.tap("ثبت تیکت");
        Host.await("conversation", 10, () -> Host.shows("وضعیت: باز") && Host.shows("سلام"));
        Host.type("پاسخت را بنویس…", "هنوز قطع می‌شود");
        Host.tap("ارسال پاسخ");
        // Waits until the reply shows and no copy of it followed by a bracketed suffix remains.
        Host.await("reply", 10, () -> Host.shows("هنوز قطع می‌شود") && !Host.shows("هنوز قطع می‌شود ["));
        Host.tap("بستن تیکت");
        Host.tap("بستن");
        Host.await("closed", 10, () -> Host.shows("این تیکت بسته است"));
    }

    @Test
    public void nonSubscriberSeesUpgrade() {
        Host.signIn("09120000000", "hendune-7");
        Host.tap("پشتیبانی (تیکت)");
        assertTrue(Host.shows("ثبت تیکت مخصوص کاربرانی است که اشتراک خریده‌اند"));
        assertTrue(Host.shows("مشاهده‌ی اشتراک‌ها"));
    }
}
