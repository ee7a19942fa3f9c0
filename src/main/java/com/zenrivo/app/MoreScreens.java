/*
 * Builds the secondary screens (subscription card, plans, ticket list, ticket composer and
 * conversation, tutorials, video player) into the activity's content column and connects them to
 * the backend API. Network calls run on activity.bg, and their results are posted back to
 * activity.main. Most of those callbacks first compare activity.screen, and for conversations
 * threadId, so a late response for a screen the user has left is dropped. Plans and tutorials
 * paint from a cached JSON string in the store, then refetch and re-cache. Navigation carries
 * state through fields: openThread sets threadId and thread before going to TICKET, and a
 * tutorial's play button sets video before going to VIDEO. The conversation views are kept in
 * fields so that refreshThread, tickThread and renderThread can repaint the screen later.
 */
package com.zenrivo.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Builders and behaviour for the secondary screens: the subscription card,
 * Plans, Tickets, ticket conversation, Tutorials and the video player. Every
 * screen here builds into the activity's content column via {@code activity.add}.
 * Carries the conversation and video state.
 */
final class MoreScreens {

    private final MainActivity activity;
    private final Ui ui;

    /**
     * Column the conversation bubbles are painted into; it stays null until buildTicket first
     * runs, and tickThread and renderThread check for that before using it.
     */
    private LinearLayout messagesBox;
    /**
     * Last parsed conversation for threadId. openThread sets it to its seed, which may be null,
     * and each successful refreshThread replaces it. Null means nothing has loaded yet, which
     * decides whether a refresh error may replace the message area.
     */
    private Models.TicketThread thread;
    /**
     * Close button of the current conversation screen; renderThread hides it while the ticket's
     * status is closed.
     */
    private TextView threadClose;
    /**
     * Ticket whose conversation is open. It must pass Models.safeId before being put into a
     * request path, and refreshThread compares against it to drop responses for a ticket opened
     * earlier.
     */
    private String threadId;
    /**
     * Wall-clock milliseconds at which refreshThread last started a fetch, not when the fetch
     * finished; tickThread measures the 30 s interval from this stamp.
     */
    long threadLoadedAt;
    /**
     * Status line under the subject; renderThread writes the status, creation date and closed note
     * into it.
     */
    private TextView threadStatus;
    /**
     * Header subject; it starts as the seed thread's subject or empty, and each renderThread
     * overwrites it.
     */
    private TextView threadSubject;

    /**
     * Copies activity.ui once, so the activity's ui must already exist when this constructor runs.
     */
    MoreScreens(MainActivity activity) {
        this.activity = activity;
        this.ui = activity.ui;
    }

    // ---------------------------------------------------------------------
    // Shared building blocks
    // ---------------------------------------------------------------------

    /** Plan tier accents. */
    private static final int GOLD = 0xFFF5C451;
    private static final int SILVER = 0xFFC5CCD6;
    private static final int BRONZE = 0xFFCD8B4E;

    /**
     * Exact, case-sensitive match on the tier string, so "Gold", null or an unknown tier all fall
     * through to Ui.TEAL; the constant-first equals calls make null input harmless.
     */
    static int tierColor(String tier) {
        if ("gold".equals(tier)) return GOLD;
        if ("silver".equals(tier)) return SILVER;
        if ("bronze".equals(tier)) return BRONZE;
        return Ui.TEAL; // any other tier
    }

    /** A small tinted pill used for tiers and statuses. */
    private TextView chip(String text, int accent) {
        TextView c = ui.text(text, 12, accent, 1);
        c.setPadding(ui.dp(10), ui.dp(3), ui.dp(10), ui.dp(3));
        // Keeps the accent's RGB and replaces its alpha: the fill gets 0x26 and the border 0x66.
        // For example, GOLD 0xFFF5C451 gives fill 0x26F5C451 and border 0x66F5C451.
        c.setBackground(ui.rounded(0x26000000 | (accent & 0x00FFFFFF),
                0x66000000 | (accent & 0x00FFFFFF), 20));
        return c;
    }

    /**
     * Starts hidden and empty; showError reveals it. The same view is reused across attempts, so
     * each message replaces the previous one.
     */
    private TextView errorText() {
        TextView t = ui.text("", 13.5f, 0xFFFCA5A5, 0);
        t.setVisibility(View.GONE);
        return t;
    }

    /**
     * Only reveals the view; it stays visible until a caller sets it back to GONE, as the reply
     * handler does before a new send.
     */
    private static void showError(TextView t, String message) {
        t.setText(message);
        t.setVisibility(View.VISIBLE);
    }

    /**
     * Used both as a loading placeholder and for final messages such as empty lists or server
     * errors, so a lone TextView in a box does not by itself mean a fetch is still pending.
     */
    private TextView loading(String message) {
        TextView t = ui.sub(message);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, ui.dp(24), 0, ui.dp(24));
        return t;
    }

    // =====================================================================
    // Subscription card (rendered at the top of Account)
    // =====================================================================

    /**
     * The read-only subscription section of Account: current plan, tier, expiry
     * and days left, plus navigation to the plans screen.
     */
    View subscriptionCard(Models.Account account) {
        // The subscription is dereferenced without a null check, so callers must pass an account
        // whose subscription is set.
        Models.Subscription s = account.subscription;
        LinearLayout card = ui.card();
        LinearLayout head = ui.hbox();
        // An inactive subscription greys the crown with Ui.MUTED whatever its last tier was.
        int accent = s.active ? tierColor(s.planTier) : Ui.MUTED;
        head.addView(ui.icon(R.drawable.ic_crown, accent, 20));
        // The plan name is appended only when the subscription is active and the name is present;
        // otherwise the bare title is shown.
        TextView title = ui.title(s.active && s.planName != null
                ? "اشتراک " + s.planName : "اشتراک");
        title.setPadding(ui.dp(10), 0, 0, 0);
        head.addView(title, Ui.weight1());
        if (s.active) head.addView(chip(Models.tierName(s.planTier), accent), Ui.wrap());
        card.addView(head, Ui.match());

        String line;
        if (s.active) {
            // A non-positive parse result is treated as having no usable expiry date and falls
            // back to the plain active text, with no date or day count.
            long exp = Fmt.parseIso(s.expiresAt);
            line = exp > 0
                    ? "فعال تا " + Fmt.jalaliDate(exp, TimeZone.getDefault())
                    + " (" + Fmt.fa(Fmt.daysLeft(exp, System.currentTimeMillis())) + " روز)"
                    : "فعال";
        } else {
            // subscriber separates a lapsed buyer, who is asked to renew, from someone who never
            // bought, who gets the pitch text.
            line = s.subscriber
                    ? "اشتراکت تمام شده؛ برای ادامه یک پلن تازه بگیر."
                    : "هنوز اشتراکی نخریده‌ای. با اشتراک، حجم بیشتر و پشتیبانی تیکتی داری.";
        }
        card.addView(ui.sub(line), ui.marginTop(6));

        TextView browse = ui.button(s.active ? "مشاهده‌ی پلن‌ها" : "مشاهده‌ی اشتراک‌ها",
                R.drawable.ic_crown, false);
        // Both states navigate to the same PLANS screen; only the label differs.
        browse.setOnClickListener(v -> activity.go(MainActivity.Screen.PLANS));
        card.addView(browse, ui.marginTop(10));
        return card;
    }

    // =====================================================================
    // Plans screen
    // =====================================================================

    void buildPlans() {
        activity.add(ui.sub("با خرید اشتراک، حجم و مهلت بیشتری برای بازی می‌گیری و "
                + "از بخش پشتیبانی (تیکت) هم می‌توانی استفاده کنی."));
        // Plans and terms get separate boxes so renderPlans can clear and refill each one without
        // touching the intro text above them.
        LinearLayout plansBox = ui.vbox();
        activity.add(plansBox, 8);
        LinearLayout termsSlot = ui.vbox();
        activity.add(termsSlot, 4);

        // Cache-first paint straight from the shared app cache, then fetch.
        Models.Plans cached = null;
        // A missing, corrupt or unparsable cached string is swallowed and treated as no cache, so
        // the screen falls back to the loading line.
        try {
            String raw = activity.store.cachedPlans();
            if (raw != null) cached = Models.Plans.parse(new JSONObject(raw));
        } catch (Exception ignored) {
        }
        if (cached != null) renderPlans(plansBox, termsSlot, cached, false);
        else plansBox.addView(loading("در حال گرفتن پلن‌ها…"), Ui.match());

        // The fetch runs whether or not a cached copy was painted, and needs no token.
        activity.bg.execute(() -> {
            try {
                JSONObject body = Api.call(activity.store, "GET", "/api/v1/plans", null, null);
                Models.Plans plans = Models.Plans.parse(body);
                // The cache is written only after parse has succeeded, so a body that fails to
                // parse never overwrites a good cached copy. It is also written when the user has
                // already left, ready for the next visit.
                activity.store.setCachedPlans(body.toString());
                activity.main.post(() -> {
                    // If the user has navigated away, the fresh result is not painted.
                    if (activity.screen == MainActivity.Screen.PLANS)
                        renderPlans(plansBox, termsSlot, plans, false);
                });
            } catch (Api.Error e) {
                final String message = e.getMessage();
                activity.main.post(() -> {
                    if (activity.screen != MainActivity.Screen.PLANS) return;
                    // A single TextView child means only a placeholder or message is showing, so
                    // it is swapped for the server's message. Otherwise cached plan cards are on
                    // screen and are kept, and the error only appears as a toast.
                    if (plansBox.getChildCount() == 1 && plansBox.getChildAt(0) instanceof TextView) {
                        plansBox.removeAllViews();
                        plansBox.addView(loading(message), Ui.match());
                    } else {
                        activity.toast(message);
                    }
                });
            } catch (Exception e) {
                // Non-API failures, such as a body that does not parse, only toast and leave
                // whatever is painted on screen.
                activity.main.post(() -> activity.toast("پلن‌ها خوانده نشد"));
            }
        });
    }

    /**
     * Clears and rebuilds both boxes, so it can run twice per visit: once from the cache and once
     * from the network.
     */
    private void renderPlans(LinearLayout box, LinearLayout termsSlot,
                             Models.Plans plans, boolean fromCache) {
        box.removeAllViews();
        // An empty list shows a note and the loop adds nothing; the terms card below is still
        // rendered.
        if (plans.plans.isEmpty()) {
            box.addView(loading("فعلاً پلنی تعریف نشده."), Ui.match());
        }
        for (Models.Plan p : plans.plans) {
            // purchaseEnabled belongs to the whole response and is applied to every card alike.
            box.addView(planCard(p, plans.purchaseEnabled), ui.marginTop(10));
        }

        termsSlot.removeAllViews();
        termsSlot.addView(termsCard(plans.termsUrl), ui.marginTop(16));
    }

    private View planCard(Models.Plan p, boolean purchaseAvailable) {
        int accent = tierColor(p.tier);
        LinearLayout card = ui.vbox();
        // The border is the tier accent with its alpha set to 0x99.
        card.setBackground(ui.rounded(Ui.SURFACE, 0x99000000 | (accent & 0x00FFFFFF), 18));
        card.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16));
        // Clips children, such as the top image, to the card's rounded background outline.
        card.setClipToOutline(true);

        // The image is added only when the URL passes safeMediaUrl; any other URL is skipped
        // without a message.
        if (p.imageUrl != null && Models.safeMediaUrl(p.imageUrl, false)) {
            ImageView img = new ImageView(activity);
            img.setAdjustViewBounds(true);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The height cap takes effect because adjustViewBounds is enabled above.
            img.setMaxHeight(ui.dp(180));
            img.setContentDescription(p.name);
            LinearLayout.LayoutParams imgLp = Ui.match();
            imgLp.bottomMargin = ui.dp(12);
            card.addView(img, imgLp);
            // The full screen width is passed to ImageLoader as the target width.
            ImageLoader.load(activity, p.imageUrl, img,
                    activity.getResources().getDisplayMetrics().widthPixels);
        }

        LinearLayout head = ui.hbox();
        head.addView(ui.text(p.name, 19, Ui.TEXT, 2), Ui.weight1());
        head.addView(chip(Models.tierName(p.tier), accent), Ui.wrap());
        card.addView(head, Ui.match());

        // A price of zero or less shows the free label instead of a formatted amount.
        String price = p.priceToman > 0 ? Fmt.toman(p.priceToman) : "رایگان";
        card.addView(ui.text(price, 22, accent, 2), ui.marginTop(6));
        String lim = "حجم " + Fmt.bytes(p.trafficBytes) + " · " + Fmt.fa(p.days) + " روز";
        card.addView(ui.text(lim, 14, Ui.TEXT, 1), ui.marginTop(4));

        // description is trimmed without a null check, so it must be non-null; blank descriptions
        // are skipped.
        if (!p.description.trim().isEmpty()) {
            card.addView(ui.text(p.description.trim(), 13.5f, Ui.MUTED, 0),
                    ui.marginTop(8));
        }

        LinearLayout cta = ui.hbox();
        TextView buy = ui.button(purchaseAvailable ? "خرید اشتراک " + p.name : "خرید",
                R.drawable.ic_crown, purchaseAvailable);
        // When purchase is enabled, the button opens the site's /dashboard page through
        // activity.open; nothing is bought inside the app.
        if (purchaseAvailable) {
            buy.setOnClickListener(v -> activity.open(activity.site("/dashboard")));
        } else {
            // When purchase is disabled, the button is greyed to 0.55 alpha, stays unclickable,
            // gets a spoken description, and a "soon" chip is placed beside it.
            buy.setEnabled(false);
            buy.setAlpha(0.55f);
            buy.setContentDescription("خرید (به‌زودی)");
        }
        cta.addView(buy, Ui.weight1());
        if (!purchaseAvailable) {
            TextView soon = chip("به‌زودی", Ui.WARN);
            LinearLayout.LayoutParams l = Ui.wrap();
            l.setMarginStart(ui.dp(10));
            cta.addView(soon, l);
        }
        card.addView(cta, ui.marginTop(14));
        return card;
    }

    /** Plain-language purchase disclosures plus the tap-to-open full terms link. */
    private View termsCard(String termsUrl) {
        LinearLayout card = ui.card();
        card.addView(ui.title("قوانین خرید اشتراک (خلاصه)"));
        // The bullets are fixed text; they do not read any field of the plans response.
        String[] bullets = {
                "ZenriVo بوستر بازی eFootball است، نه اینترنت عمومی؛ با هر نوع سوءاستفاده حساب کاربری مسدود می‌شود.",
                "اگر شرایط کشور پیچیده شود و اینترنت قطعی سراسری داشته باشد، سرویس ما هم قطع می‌شود؛ به‌محض بازگشت شرایط عادی، ادامه‌ی اشتراکت را داری.",
                "خرید فعلاً ممکن نیست (به‌زودی)."
        };
        for (String b : bullets) {
            LinearLayout row = ui.hbox();
            row.setGravity(Gravity.TOP);
            TextView dot = ui.text("•", 15, Ui.TEAL, 2);
            dot.setPadding(0, 0, ui.dp(8), 0);
            row.addView(dot, Ui.wrap());
            row.addView(ui.text(b, 13.5f, Ui.MUTED, 0), Ui.weight1());
            card.addView(row, ui.marginTop(8));
        }
        TextView read = ui.link("قوانین و مقررات خرید اشتراک");
        // A termsUrl from the server is used only if it passes safeMediaUrl; otherwise the link
        // points at the subscription anchor of the site's terms page.
        String url = termsUrl != null && Models.safeMediaUrl(termsUrl, false)
                ? termsUrl : activity.site("/terms#subscription");
        read.setOnClickListener(v -> activity.open(url));
        card.addView(read, ui.marginTop(6));
        return card;
    }

    // =====================================================================
    // Tickets (subscriber-only)
    // =====================================================================

    /**
     * Null when tickets may be shown; otherwise a panel explaining why not,
     * which the screen renders instead of any fetch.
     */
    private View ticketGate() {
        // Any mode other than account mode gets a sign-in explanation, and no fetch is made.
        if (!Store.MODE_ACCOUNT.equals(activity.store.mode())) {
            LinearLayout p = ui.card();
            p.addView(ui.row(R.drawable.ic_lock,
                    "پشتیبانی برای حساب‌های کاربری است",
                    ui.sub("با حساب کاربری‌ات وارد شو؛ ثبت تیکت مخصوص کاربرانی است که اشتراک خریده‌اند."),
                    null));
            return p;
        }
        Models.Account account = activity.account;
        // A null account, for example one not loaded yet, passes the gate. The server then
        // decides, and its subscription_required refusal renders the same subscriberOnly panel.
        if (account != null && !account.subscription.subscriber) return subscriberOnly();
        return null;
    }

    /** The subscriber-only explanation with the upgrade path (also rendered on
     *  the server-side subscription_required refusal). */
    private View subscriberOnly() {
        LinearLayout panel = ui.card();
        panel.addView(ui.row(R.drawable.ic_lock,
                "ثبت تیکت مخصوص کاربرانی است که اشتراک خریده‌اند",
                ui.sub("با خرید یکی از اشتراک‌ها، از اینجا مستقیم با پشتیبانی در تماس باش."),
                null));
        TextView plans = ui.button("مشاهده‌ی اشتراک‌ها", R.drawable.ic_crown, true);
        plans.setOnClickListener(v -> activity.go(MainActivity.Screen.PLANS));
        panel.addView(plans, ui.marginTop(12));
        return panel;
    }

    void buildTickets() {
        View gate = ticketGate();
        if (gate != null) {
            activity.add(gate);
            return;
        }
        // listBox holds the create button and hint, and status holds the loading line, error or
        // list card, so renderTickets and error handling can replace each one separately.
        LinearLayout listBox = ui.vbox();
        activity.add(listBox);
        LinearLayout status = ui.vbox();
        activity.add(status, 12);
        status.addView(loading("در حال گرفتن تیکت‌ها…"), Ui.match());

        // The token is read on the main thread before the background task starts, so the request
        // uses the session current at build time.
        final String token = activity.store.token();
        activity.bg.execute(() -> {
            try {
                JSONObject body = Api.call(activity.store, "GET",
                        "/api/v1/client/tickets", null, token);
                final Models.TicketList list = Models.TicketList.parse(body);
                activity.main.post(() -> {
                    if (activity.screen == MainActivity.Screen.TICKETS)
                        renderTickets(listBox, status, list);
                });
            } catch (Api.Error e) {
                activity.main.post(() -> {
                    if (activity.screen != MainActivity.Screen.TICKETS) return;
                    // An unauthorized error hands off to activity.sessionGone. A
                    // subscription_required code shows the upgrade panel, and any other error
                    // shows the server's message in place of the loading line.
                    if (e.unauthorized()) {
                        activity.sessionGone();
                    } else {
                        status.removeAllViews();
                        status.addView("subscription_required".equals(e.code)
                                ? subscriberOnly() : loading(e.getMessage()), Ui.match());
                    }
                });
            } catch (Exception e) {
                // Unexpected failures, such as a body that does not parse, only toast, without
                // checking the current screen.
                activity.main.post(() -> activity.toast("تیکت‌ها خوانده نشد"));
            }
        });
    }

    private void renderTickets(LinearLayout listBox, LinearLayout status, Models.TicketList list) {
        listBox.removeAllViews();
        // The create button is always shown. When the server's canCreate is false, it is disabled
        // and dimmed, and a hint about the open-ticket limit is added; the limit itself is
        // enforced only through that flag.
        TextView create = ui.button("تیکت جدید", R.drawable.ic_plus, true);
        if (list.canCreate) {
            create.setOnClickListener(v -> activity.go(MainActivity.Screen.TICKET_NEW));
        } else {
            create.setEnabled(false);
            create.setAlpha(0.55f);
        }
        listBox.addView(create, Ui.match());
        if (!list.canCreate) {
            listBox.addView(ui.sub("حداکثر ۵ تیکت باز می‌توانی داشته باشی؛ یکی را ببند یا منتظر پاسخ بمان."),
                    ui.marginTop(6));
        }

        status.removeAllViews();
        if (list.tickets.isEmpty()) {
            status.addView(loading("هنوز تیکتی ثبت نکرده‌ای."), Ui.match());
            return;
        }
        LinearLayout card = ui.card();
        // The first flag puts a divider between rows but never before the first row.
        boolean first = true;
        for (Models.Ticket t : list.tickets) {
            if (!first) card.addView(ui.divider());
            first = false;
            // A missing or unparsable lastMessageAt leaves the subtitle empty rather than showing
            // a date.
            long last = Fmt.parseIso(t.lastMessageAt);
            TextView sub = ui.sub(last > 0
                    ? "آخرین پیام: " + Fmt.jalaliDateTime(last, TimeZone.getDefault()) : "");
            LinearLayout row = ui.row(R.drawable.ic_message, t.subject, sub,
                    chip(t.statusText(), statusColor(t.status)));
            // The ripple has no content drawable, so the row has no resting background. The white
            // rounded mask only limits where the press feedback is drawn.
            row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22FFFFFF),
                    null, ui.rounded(0xFFFFFFFF, 0, 10)));
            // Copied into a final local so the click lambda opens this row's ticket.
            final String id = t.id;
            row.setOnClickListener(v -> openThread(id, null));
            card.addView(row, Ui.match());
        }
        status.addView(card, Ui.match());
    }

    /**
     * "answered" maps to Ui.ON and "closed" to Ui.FAINT; any other value, null included, gets
     * Ui.BLUE.
     */
    static int statusColor(String status) {
        if ("answered".equals(status)) return Ui.ON;
        if ("closed".equals(status)) return Ui.FAINT;
        return Ui.BLUE; // open
    }

    void buildTicketNew() {
        View gate = ticketGate();
        if (gate != null) {
            activity.add(gate);
            return;
        }
        LinearLayout form = ui.card();
        form.addView(ui.label("موضوع"));
        EditText subject = ui.input("مثلاً: پینگ بالا در مسابقه", false, false, false);
        subject.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Caps the subject at 120 characters as it is typed; the server may still apply its own
        // limits.
        subject.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        form.addView(subject, Ui.match());

        form.addView(ui.label("پیام"), ui.marginTop(10));
        EditText message = messageInput("مشکلت را با جزئیات بنویس (سرور، زمان، نوع اینترنت…)");
        form.addView(message, Ui.match());

        TextView error = errorText();
        form.addView(error, ui.marginTop(10));
        TextView submit = ui.button("ثبت تیکت", R.drawable.ic_send, true);
        form.addView(submit, ui.marginTop(12));
        activity.add(form);

        // Checks the trimmed text: the subject needs at least 3 characters and the message at
        // least 2, so "  hi  " passes as the message "hi". While the request runs, the button is
        // disabled and relabelled so a double tap cannot post twice; each failure path restores
        // it.
        submit.setOnClickListener(v -> {
            final String subj = subject.getText().toString().trim();
            final String body = message.getText().toString().trim();
            if (subj.length() < 3) { showError(error, "موضوع باید حداقل ۳ حرف باشد"); return; }
            if (body.length() < 2) { showError(error, "پیام را بنویس"); return; }
            submit.setEnabled(false);
            submit.setText("در حال ارسال…");
            activity.hideKeyboard();
            final String token = activity.store.token();
            activity.bg.execute(() -> {
                try {
                    // The JSON payload carries the trimmed subject and message exactly as checked
                    // above.
                    JSONObject payload = new JSONObject().put("subject", subj).put("message", body);
                    JSONObject reply = Api.call(activity.store, "POST",
                            "/api/v1/client/tickets", payload, token);
                    // The create reply is parsed as a full thread and passed to openThread as its
                    // seed, so the conversation paints immediately. This navigation happens
                    // without checking which screen is current.
                    final Models.TicketThread thread = Models.TicketThread.parse(reply);
                    activity.main.post(() -> openThread(thread.ticket.id, thread));
                } catch (Api.Error e) {
                    activity.main.post(() -> {
                        submit.setEnabled(true);
                        submit.setText("ثبت تیکت");
                        // Server error codes are turned into user text by Models.ticketError; an
                        // unauthorized error ends the session instead.
                        if (e.unauthorized()) activity.sessionGone();
                        else showError(error, Models.ticketError(e.code, e.getMessage()));
                    });
                } catch (Exception e) {
                    activity.main.post(() -> {
                        submit.setEnabled(true);
                        submit.setText("ثبت تیکت");
                        showError(error, "ارسال نشد");
                    });
                }
            });
        });
    }

    /** A tall multiline message box used by the ticket composer and reply box. */
    private EditText messageInput(String hint) {
        EditText input = ui.input(hint, false, false, false);
        // Multiline input with the MULTI_LINE flag lets Enter insert newlines. The box is sized
        // between 4 and 10 lines, text starts at the top-start corner, and input is capped at 4000
        // characters.
        input.setSingleLine(false);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(4);
        input.setMaxLines(10);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
        return input;
    }

    // ---------------------------------------------------------------------
    // Ticket conversation
    // ---------------------------------------------------------------------

    /** Opens the conversation screen for a ticket, optionally seeded with a
     *  thread already fetched (the just-created one). */
    void openThread(String id, Models.TicketThread seed) {
        // Both fields are set before navigating because buildTicket reads them. A null seed makes
        // buildTicket show a loading line until refreshThread returns.
        threadId = id;
        thread = seed;
        activity.go(MainActivity.Screen.TICKET);
    }

    void buildTicket() {
        View gate = ticketGate();
        if (gate != null) {
            activity.add(gate);
            return;
        }
        LinearLayout headBox = ui.card();
        // Uses the seed's subject when there is one; otherwise it stays blank until renderThread
        // fills it from the fetched thread.
        threadSubject = ui.text(thread != null
                ? thread.ticket.subject : "", 16, Ui.TEXT, 1);
        threadStatus = ui.text("", 12.5f, Ui.MUTED, 0);
        headBox.addView(threadSubject, Ui.match());
        headBox.addView(threadStatus, ui.marginTop(4));
        activity.add(headBox);

        messagesBox = ui.vbox();
        activity.add(messagesBox, 10);

        LinearLayout composer = ui.card();
        EditText reply = messageInput("پاسخت را بنویس…");
        composer.addView(reply, Ui.match());
        TextView error = errorText();
        composer.addView(error, ui.marginTop(8));
        LinearLayout actions = ui.hbox();
        TextView send = ui.button("ارسال پاسخ", R.drawable.ic_send, true);
        threadClose = ui.button("بستن تیکت", R.drawable.ic_lock, false);
        actions.addView(send, Ui.weight1());
        // A fixed 8 dp spacer sits between the two equally weighted buttons.
        actions.addView(new View(activity), new LinearLayout.LayoutParams(ui.dp(8), 1));
        actions.addView(threadClose, Ui.weight1());
        composer.addView(actions, ui.marginTop(10));
        activity.add(composer, 12);

        // A seeded thread paints at once, but refreshThread still runs, both to pick up the latest
        // state and to stamp threadLoadedAt.
        if (thread != null) {
            renderThread();
        } else {
            messagesBox.addView(loading("در حال گرفتن پیام‌ها…"), Ui.match());
        }
        refreshThread();

        // Captured once when the screen is built, then shared by the send and close handlers.
        final String token = activity.store.token();
        send.setOnClickListener(v -> {
            final String body = reply.getText().toString().trim();
            if (body.length() < 2) { showError(error, "پیام را بنویس"); return; }
            // Hides any earlier error before a new attempt; the button stays disabled until the
            // request finishes.
            error.setVisibility(View.GONE);
            send.setEnabled(false);
            activity.hideKeyboard();
            // threadId is read at tap time and must pass Models.safeId before it is inserted into
            // the messages path.
            final String id = threadId;
            if (!Models.safeId(id)) return;
            activity.bg.execute(() -> {
                try {
                    Api.call(activity.store, "POST",
                            "/api/v1/client/tickets/" + id + "/messages",
                            new JSONObject().put("message", body), token);
                    activity.main.post(() -> {
                        send.setEnabled(true);
                        // On success the composer is cleared and the thread is refetched instead
                        // of adding the message locally, so the server's message list and any
                        // status change are what the user sees.
                        reply.setText("");
                        refreshThread();
                    });
                } catch (Api.Error e) {
                    activity.main.post(() -> {
                        send.setEnabled(true);
                        if (e.unauthorized()) activity.sessionGone();
                        else showError(error, Models.ticketError(e.code, e.getMessage()));
                    });
                } catch (Exception e) {
                    activity.main.post(() -> {
                        send.setEnabled(true);
                        showError(error, "ارسال نشد");
                    });
                }
            });
        });

        // The close request runs only after the confirm dialog is accepted. On success the thread
        // is refetched, so renderThread hides the close button and adds the closed note.
        threadClose.setOnClickListener(v -> activity.confirm("بستن تیکت؟",
                "اگر بعداً پاسخ بدهی دوباره باز می‌شود.", "بستن", () -> {
                    final String id = threadId;
                    if (!Models.safeId(id)) return;
                    activity.bg.execute(() -> {
                        try {
                            Api.call(activity.store, "POST",
                                    "/api/v1/client/tickets/" + id + "/close",
                                    new JSONObject(), token);
                            activity.main.post(this::refreshThread);
                        } catch (Api.Error e) {
                            // Close failures are shown in the composer's error line through
                            // Models.ticketError.
                            activity.main.post(() ->
                                    showError(error, Models.ticketError(e.code, e.getMessage())));
                        } catch (Exception e) {
                            activity.main.post(() -> showError(error, "انجام نشد"));
                        }
                    });
                }));
    }

    /** Pulls the thread, repaints, and restamps the freshness clock. Responses
     *  for a screen or ticket the user has left are ignored. */
    void refreshThread() {
        final String id = threadId;
        if (!Models.safeId(id)) return;
        // The stamp is set before the request, so tickThread will not start another refresh within
        // 30 s even if this one is slow or fails.
        threadLoadedAt = System.currentTimeMillis();
        final String token = activity.store.token();
        activity.bg.execute(() -> {
            try {
                JSONObject body = Api.call(activity.store, "GET",
                        "/api/v1/client/tickets/" + id, null, token);
                final Models.TicketThread fresh = Models.TicketThread.parse(body);
                activity.main.post(() -> {
                    // Dropped if the user has left the conversation screen or opened a different
                    // ticket since this request began.
                    if (activity.screen != MainActivity.Screen.TICKET
                            || !id.equals(threadId)) return;
                    thread = fresh;
                    renderThread();
                });
            } catch (Api.Error e) {
                activity.main.post(() -> {
                    if (activity.screen != MainActivity.Screen.TICKET) return;
                    if (e.unauthorized()) activity.sessionGone();
                    else if ("not_found".equals(e.code)) {
                        activity.toast("این تیکت پیدا نشد");
                        activity.onBackPressed();
                    } else if (thread == null) {
                        messagesBox.removeAllViews();
                        messagesBox.addView("subscription_required".equals(e.code)
                                ? subscriberOnly() : loading(e.getMessage()), Ui.match());
                    }
                });
            } catch (Exception e) {
                // Transient network trouble: keep whatever is on screen.
            }
        });
    }

    /** Re-reads the open conversation once it is more than 30 s old. */
    void tickThread() {
        // Does nothing until a thread has loaded and the conversation screen has been built.
        // Example: loaded at 100000 ms, a tick at 125000 sees a 25000 gap and skips, while a tick
        // at 131000 sees 31000 and refreshes.
        if (thread == null || messagesBox == null) return;
        if (System.currentTimeMillis() - threadLoadedAt > 30_000L) {
            refreshThread();
        }
    }

    private void renderThread() {
        // A local copy is used so the whole repaint works from one thread object; it returns early
        // when there is no thread or no message box yet.
        final Models.TicketThread t = thread;
        if (t == null || messagesBox == null) return;
        if (threadSubject != null) threadSubject.setText(t.ticket.subject);
        long created = Fmt.parseIso(t.ticket.createdAt);
        // The status line joins the status text, the creation date when it parses, and, for closed
        // tickets, a second line saying that replying reopens the ticket.
        threadStatus.setText("وضعیت: " + t.ticket.statusText()
                + (created > 0 ? " · ثبت: " + Fmt.jalaliDateTime(created, TimeZone.getDefault()) : "")
                + ("closed".equals(t.ticket.status)
                ? "\nاین تیکت بسته است؛ اگر پاسخ بدهی دوباره باز می‌شود." : ""));
        // statusColor's closed grey, Ui.FAINT, is swapped for the lighter Ui.MUTED in the
        // status line. Other statuses keep their own colour.
        threadStatus.setTextColor(statusColor(t.ticket.status) == Ui.FAINT
                ? Ui.MUTED : statusColor(t.ticket.status));

        // The close button is hidden while the ticket is closed and shown for any other status.
        if (threadClose != null) {
            threadClose.setVisibility("closed".equals(t.ticket.status)
                    ? View.GONE : View.VISIBLE);
        }

        // Every render rebuilds all bubbles from the message list, so a refresh never duplicates
        // messages.
        messagesBox.removeAllViews();
        for (Models.TicketMessage m : t.messages) {
            messagesBox.addView(bubble(m), ui.marginTop(8));
        }
    }

    /** One chat bubble: admin messages and the user's own sit on opposite sides,
     *  each taking five sixths of the row. */
    private View bubble(Models.TicketMessage m) {
        boolean admin = m.fromAdmin();
        LinearLayout row = ui.hbox();
        LinearLayout bubble = ui.vbox();
        bubble.setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10));
        // Admin bubbles use the surface colours; the user's bubble uses 0x42DABC, with alpha 0x1F
        // for the fill and 0x55 for the border.
        bubble.setBackground(ui.rounded(admin ? Ui.SURFACE2 : 0x1F42DABC,
                admin ? Ui.LINE_STRONG : 0x5542DABC, 16));
        bubble.addView(ui.text(admin ? "پشتیبانی ZenriVo" : "شما", 12,
                admin ? Ui.GREEN : Ui.TEAL, 1), Ui.wrap());
        TextView body = ui.text(m.body, 14.5f, Ui.TEXT, 0);
        // Message text is selectable so it can be copied.
        body.setTextIsSelectable(true);
        bubble.addView(body, ui.marginTop(4));
        long created = Fmt.parseIso(m.createdAt);
        // The timestamp line is omitted when createdAt does not parse to a positive value.
        if (created > 0) {
            bubble.addView(ui.text(Fmt.jalaliDateTime(created, TimeZone.getDefault()),
                    11, Ui.FAINT, 0), ui.marginTop(4));
        }

        View spacer = new View(activity);
        // Width 0 with weights 5 and 1 gives the bubble five sixths of the row and the spacer one
        // sixth. Only the order of the two children differs between admin and user.
        LinearLayout.LayoutParams bubbleLp =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 5f);
        LinearLayout.LayoutParams gapLp = new LinearLayout.LayoutParams(0, 1, 1f);
        // The first child sits at the row's start edge, which in a right-to-left layout is the
        // right side.
        if (admin) {
            row.addView(spacer, gapLp);
            row.addView(bubble, bubbleLp);
        } else {
            row.addView(bubble, bubbleLp);
            row.addView(spacer, gapLp);
        }
        return row;
    }

    // =====================================================================
    // Tutorials
    // =====================================================================

    void buildTutorials() {
        final LinearLayout box = ui.vbox();
        activity.add(box);

        // A cached copy that fails to load or parse is treated as absent.
        List<Models.Tutorial> cached = null;
        try {
            String raw = activity.store.cachedTutorials();
            if (raw != null) cached = Models.Tutorial.parseList(new JSONObject(raw));
        } catch (Exception ignored) {
            cached = null;
        }
        if (cached != null) renderTutorials(box, cached, null);
        else box.addView(loading("در حال گرفتن آموزش‌ها…"), Ui.match());

        // The cached list is kept so a failed fetch can repaint it with an offline notice instead
        // of an error.
        final List<Models.Tutorial> fallback = cached;
        activity.bg.execute(() -> {
            try {
                JSONObject body = Api.call(activity.store, "GET",
                        "/api/v1/tutorials?platform=android", null, null);
                List<Models.Tutorial> tutorials = Models.Tutorial.parseList(body);
                activity.store.setCachedTutorials(body.toString());
                activity.main.post(() -> {
                    if (activity.screen == MainActivity.Screen.TUTORIALS)
                        renderTutorials(box, tutorials, null);
                });
            } catch (Exception e) {
                // Api.Error messages come from the server; every other failure gets a generic
                // text. Without a cache, that text replaces the whole box.
                String message = e instanceof Api.Error ? e.getMessage()
                        : "آموزش‌ها خوانده نشد";
                activity.main.post(() -> {
                    if (activity.screen != MainActivity.Screen.TUTORIALS) return;
                    if (fallback != null) {
                        renderTutorials(box, fallback,
                                "اینترنت در دسترس نیست؛ آخرین نسخه‌ی ذخیره‌شده نمایش داده می‌شود.");
                    } else {
                        box.removeAllViews();
                        box.addView(loading(message), Ui.match());
                    }
                });
            }
        });
    }

    /**
     * Clears the box, then adds the optional warning notice above the cards.
     */
    private void renderTutorials(LinearLayout box, List<Models.Tutorial> items, String notice) {
        box.removeAllViews();
        if (notice != null) {
            box.addView(ui.text(notice, 12.5f, Ui.WARN, 0), Ui.match());
        }
        if (items.isEmpty()) {
            box.addView(loading("هنوز آموزشی منتشر نشده."), Ui.match());
            return;
        }
        // Read once and passed to ImageLoader for each image tutorial.
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        for (Models.Tutorial t : items) {
            LinearLayout card = ui.card();
            // The icon is chosen by kind: video, image, or anything else, including null, which
            // gets the book icon.
            int icon = "video".equals(t.kind) ? R.drawable.ic_play_circle
                    : "image".equals(t.kind) ? R.drawable.ic_image : R.drawable.ic_book;
            LinearLayout head = ui.hbox();
            head.addView(ui.icon(icon, Ui.TEAL, 20));
            TextView title = ui.text(t.title, 16, Ui.TEXT, 1);
            title.setPadding(ui.dp(10), 0, 0, 0);
            head.addView(title, Ui.weight1());
            card.addView(head, Ui.match());

            // Only image and video kinds with a URL that passes safeMediaUrl get media. A non-null
            // URL that fails the check shows a warning, and other kinds show text only.
            boolean safe = Models.safeMediaUrl(t.mediaUrl, false);
            if ("image".equals(t.kind) && safe) {
                ImageView img = new ImageView(activity);
                img.setAdjustViewBounds(true);
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setContentDescription(t.title);
                card.addView(img, ui.marginTop(10));
                ImageLoader.load(activity, t.mediaUrl, img, screenWidth);
            } else if ("video".equals(t.kind) && safe) {
                TextView play = ui.button("پخش ویدئو", R.drawable.ic_play_circle, true);
                play.setOnClickListener(v -> {
                    // Stores the tutorial before navigating, because buildVideo reads the video
                    // field.
                    video = t;
                    activity.go(MainActivity.Screen.VIDEO);
                });
                card.addView(play, ui.marginTop(10));
            } else if (t.mediaUrl != null && !safe) {
                card.addView(ui.text("این فایل از مسیر امن (https) نیست و نمایش داده نمی‌شود.",
                        12.5f, Ui.WARN, 0), ui.marginTop(8));
            }
            // body is trimmed without a null check, so it must be non-null; blank bodies are
            // skipped.
            if (!t.body.trim().isEmpty()) {
                TextView bodyView = ui.text(t.body.trim(), 14, Ui.MUTED, 0);
                bodyView.setTextIsSelectable(true);
                card.addView(bodyView, ui.marginTop(10));
            }
            box.addView(card, ui.marginTop(10));
        }
    }

    // =====================================================================
    // Video player
    // =====================================================================

    private Models.Tutorial video;
    /**
     * Kept so stopVideo can stop playback; it is null when no player screen is built.
     */
    private VideoView videoView;

    void buildVideo() {
        final Models.Tutorial t = video;
        // Rechecks the stored tutorial's URL against safeMediaUrl and shows a plain message when
        // there is nothing playable.
        if (t == null || !Models.safeMediaUrl(t.mediaUrl, false)) {
            activity.add(loading("ویدئویی انتخاب نشده"));
            return;
        }
        activity.add(ui.text(t.title, 17, Ui.TEXT, 1));

        FrameLayout stage = new FrameLayout(activity);
        stage.setBackgroundColor(Color.BLACK);
        // The width subtracts 32 dp, and the height is 9/16 of that with integer division.
        // Example: a 1080 px screen at density 2.625 gives 1080 − 84 = 996, then 996 * 9 / 16 =
        // 560.
        int width = activity.getResources().getDisplayMetrics().widthPixels - ui.dp(32);
        activity.add(stage, 10);
        // The height is set after activity.add, which attaches the stage's layout params.
        stage.getLayoutParams().height = width * 9 / 16;

        videoView = new VideoView(activity);
        stage.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // The spinner overlays the video until preparation finishes or an error occurs.
        ProgressBar spinner = new ProgressBar(activity);
        stage.addView(spinner, new FrameLayout.LayoutParams(ui.dp(48), ui.dp(48), Gravity.CENTER));

        // Fallbacks surface here, above whatever follows in the column.
        LinearLayout fallback = ui.vbox();
        activity.add(fallback, 10);

        MediaController controller = new MediaController(activity);
        // Anchors the playback controls to the stage frame.
        controller.setAnchorView(stage);
        videoView.setMediaController(controller);
        // Playback starts automatically once the media is prepared.
        videoView.setOnPreparedListener(mp -> {
            spinner.setVisibility(View.GONE);
            videoView.start();
        });
        // Returning true marks the error as handled, so VideoView shows no dialog of its own. The
        // fallback box is cleared first so repeated errors do not stack buttons.
        videoView.setOnErrorListener((mp, what, extra) -> {
            spinner.setVisibility(View.GONE);
            Log.w("پخش ویدئو ممکن نشد (" + what + "/" + extra + ")");
            fallback.removeAllViews();
            fallback.addView(ui.sub("پخش ویدئو در برنامه ممکن نشد؛ با یک پخش‌کننده‌ی دیگر بازش کن."));
            TextView open = ui.button("پخش با برنامه‌ی دیگر", R.drawable.ic_external, false);
            open.setOnClickListener(v -> openVideoExternally(t.mediaUrl));
            fallback.addView(open, ui.marginTop(8));
            return true;
        });
        // Setting the URI starts asynchronous preparation, which is why both listeners are
        // registered before this call.
        videoView.setVideoURI(Uri.parse(t.mediaUrl));

        // The external link is always offered, not only after an error.
        TextView external = ui.link("باز کردن در برنامه‌ی دیگر");
        external.setOnClickListener(v -> openVideoExternally(t.mediaUrl));
        activity.add(external, 4);
        if (!t.body.trim().isEmpty()) {
            TextView bodyView = ui.text(t.body.trim(), 14, Ui.MUTED, 0);
            bodyView.setTextIsSelectable(true);
            activity.add(bodyView, 10);
        }
    }

    private void openVideoExternally(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse(url), "video/*"));
        } catch (ActivityNotFoundException e) {
            activity.open(url);
        }
    }

    /** Stops playback and releases the current video view, if any. */
    void stopVideo() {
        if (videoView != null) {
            // Nulling the field makes a second call a no-op and drops the reference to the view.
            videoView.stopPlayback();
            videoView = null;
        }
    }
}
