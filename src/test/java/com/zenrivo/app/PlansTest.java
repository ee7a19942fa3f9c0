/*
 * Checks the plans screen in two ways. Online through Host.online, the site serves plans, images
 * and the buy link. Offline, the screen falls back to plans cached in Store.
 */
package com.zenrivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 8: plans. */
@RunWith(RobolectricTestRunner.class)
public class PlansTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void plansFromTheSite() throws Exception {
        Store store = Host.online();
        Host.tap("اشتراک‌ها");
        Host.await("plans with images", 20, () -> Host.shows("۸۹٬۰۰۰ تومان")
                && Host.imageShown("برنز"));
        assertTrue(Host.shows("حجم ۱۰ گیگابایت · ۳۰ روز"));
        assertTrue(Host.shows("قوانین خرید اشتراک (خلاصه)"));
        assertNotNull(store.cachedPlans());
        Host.tap("خرید اشتراک طلایی");
        // Buying starts an activity whose data is the API's base address plus /dashboard.
        assertEquals(Host.api() + "/dashboard", shadowOf(Host.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void cachedPlansWithoutPurchase() {
        Store store = App.store(RuntimeEnvironment.getApplication());
        // Port 1 on the loopback has nothing listening, so the fetch fails and the toast awaited
        // below appears.
        store.setApiOverride("https://127.0.0.1:1");
        // 1073741824 bytes is 2^30, one gibibyte. A price of 0 is what makes "رایگان" appear.
        // purchaseEnabled false is why no buy button exists for the tap to find.
        store.setCachedPlans("{\"purchaseEnabled\": false, \"plans\": [{\"id\": \"p\", \"name\": \"برنز\","
                + " \"tier\": \"bronze\", \"priceToman\": 0, \"trafficBytes\": 1073741824, \"days\": 7}]}");
        Host.launch();
        Host.tap("اشتراک‌ها");
        Host.await("the failed fetch", 10, () -> "ارتباط با سایت برقرار نشد".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Host.shows("رایگان") && Host.shows("به‌زودی"));
        assertThrows(AssertionError.class, () -> Host.tap("خرید"));
    }
}
