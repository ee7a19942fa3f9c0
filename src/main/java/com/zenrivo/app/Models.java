/*
 * Turns JSON from the site API into plain public-field objects for servers, the account and its
 * subscription, plans, the update manifest, tutorials and support tickets, and adds small helpers
 * for labels, error text and input checks. Each parser builds fresh objects. Keys read with get*
 * are required, and a missing one makes the whole parse throw JSONException; optional keys fall
 * back to defaults. Many optional strings go through str, so absent, JSON-null, empty or literal
 * "null" values all become Java null. Enum-like fields such as tier, status and kind are forced
 * into a fixed set, so callers can compare them with equals.
 */
package com.zenrivo.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain data holders + parsers for the site API's JSON.
 */
public final class Models {
    private Models() {}

    /** A booster server the tunnel can relay through. */
    public static final class Server {
        public String id;
        public String name;
        public String location;
        public String countryCode;
        public String host;
        public boolean online;
        /** Measured ping in ms; -1 = unreachable / not tested. Filled in live. */
        public volatile int latency = -1;

        /**
         * Builds one Server per entry of the required "servers" array; an entry without "id" makes
         * the whole call throw rather than being skipped.
         */
        public static List<Server> parseList(JSONObject json) throws JSONException {
            List<Server> out = new ArrayList<>();
            JSONArray arr = json.getJSONArray("servers");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject j = arr.getJSONObject(i);
                Server s = new Server();
                s.id = j.getString("id");
                s.name = j.optString("name", "");
                s.location = j.optString("location", "");
                s.countryCode = j.optString("countryCode", "");
                s.host = j.optString("host", "");
                // A missing "online" flag counts as online, so older payloads still list their
                // servers.
                s.online = j.optBoolean("online", true);
                // An empty or absent name falls back to the host, so the label is never empty
                // unless both are missing.
                if (s.name.isEmpty()) s.name = s.host;
                out.add(s);
            }
            return out;
        }
    }

    /** Subscription state. */
    public static final class Subscription {
        public boolean subscriber;
        public boolean active;
        public String planId;
        public String planName;
        public String planTier; // other | bronze | silver | gold
        public String expiresAt; // null when absent

        /**
         * Package-private; reached only through Account.parse. Without a "plan" object, planId,
         * planName and planTier all stay null.
         */
        static Subscription parse(JSONObject o) {
            Subscription s = new Subscription();
            s.subscriber = o.optBoolean("subscriber", false);
            s.active = o.optBoolean("active", false);
            JSONObject plan = o.optJSONObject("plan");
            if (plan != null) {
                s.planId = str(plan, "id");
                s.planName = str(plan, "name");
                // tier() maps null or any unknown value to "other", so planTier is null only when
                // "plan" itself is absent.
                s.planTier = tier(str(plan, "tier"));
            }
            s.expiresAt = str(o, "expiresAt");
            return s;
        }
    }

    /** A purchasable plan. */
    public static final class Plan {
        public String id;
        public String slug;
        public String name;
        public String tier; // other | bronze | silver | gold
        public long priceToman;
        public long trafficBytes;
        public int days;
        public String description;
        public String imageUrl;
    }

    public static final class Plans {
        public boolean purchaseEnabled;
        public String termsUrl;
        public final List<Plan> plans = new ArrayList<>();

        /**
         * Throws if the array holds a non-object or an entry lacks "id". A missing "plans" array
         * still returns purchaseEnabled and termsUrl with an empty list.
         */
        public static Plans parse(JSONObject json) throws JSONException {
            Plans out = new Plans();
            out.purchaseEnabled = json.optBoolean("purchaseEnabled", false);
            out.termsUrl = str(json, "termsUrl");
            JSONArray arr = json.optJSONArray("plans");
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject j = arr.getJSONObject(i);
                Plan p = new Plan();
                p.id = j.getString("id");
                p.slug = j.optString("slug", "");
                p.name = j.optString("name", "");
                p.tier = tier(str(j, "tier"));
                // Negative or non-numeric amounts become 0: a price of -5 is stored as 0, and a
                // missing "days" also gives 0.
                p.priceToman = Math.max(0, j.optLong("priceToman", 0));
                p.trafficBytes = Math.max(0, j.optLong("trafficBytes", 0));
                p.days = Math.max(0, j.optInt("days", 0));
                String description = str(j, "description");
                // Unlike imageUrl, which may stay null, description is always non-null.
                p.description = description != null ? description : "";
                p.imageUrl = str(j, "imageUrl");
                out.plans.add(p);
            }
            return out;
        }
    }

    /** The live account snapshot. */
    public static final class Account {
        public String firstName = "";
        public String lastName = "";
        public String identifier = "";
        public long totalBytes;
        public long usedBytes;
        public long remainingBytes;
        public String expiresAt; // null when not set
        public String status = "none"; // active | exhausted | expired | none
        public String dashboardUrl, registerUrl, forgotUrl;
        public String deviceName = "";
        public Subscription subscription = new Subscription();

        /**
         * "user" and "traffic" are required objects; "device", "links" and "subscription" are
         * optional and keep their field defaults when absent.
         */
        public static Account parse(JSONObject json) throws JSONException {
            Account a = new Account();
            JSONObject user = json.getJSONObject("user");
            a.firstName = user.optString("firstName", "");
            a.lastName = user.optString("lastName", "");
            a.identifier = user.optString("identifier", "");

            JSONObject traffic = json.getJSONObject("traffic");
            a.totalBytes = traffic.optLong("totalBytes", 0);
            a.usedBytes = traffic.optLong("usedBytes", 0);
            // The fallback is used only when "remainingBytes" is missing or not numeric, and it is
            // clamped at zero: total 1000 with used 1200 gives 0, not -200.
            a.remainingBytes = traffic.optLong("remainingBytes", Math.max(0, a.totalBytes - a.usedBytes));
            // isNull covers both a missing key and JSON null, so either case leaves expiresAt
            // null.
            a.expiresAt = traffic.isNull("expiresAt") ? null : traffic.optString("expiresAt", null);
            String status = traffic.optString("status", "none");
            // Any status outside the three known values, such as "paused", is stored as "none".
            if (!status.equals("active") && !status.equals("exhausted") && !status.equals("expired")) status = "none";
            a.status = status;

            JSONObject device = json.optJSONObject("device");
            if (device != null) a.deviceName = device.optString("name", "");
            JSONObject links = json.optJSONObject("links");
            if (links != null) {
                // Keys absent from "links", or null there, leave these fields null.
                a.dashboardUrl = str(links, "dashboard");
                a.registerUrl = str(links, "register");
                a.forgotUrl = str(links, "forgot");
            }
            JSONObject sub = json.optJSONObject("subscription");
            // Without a "subscription" object the field keeps its default, an empty Subscription
            // with both flags false, never null.
            if (sub != null) a.subscription = Subscription.parse(sub);
            return a;
        }

        public String fullName() {
            // trim drops the joining space when a part is empty: "" and "Ali" give "Ali", and two
            // empty parts give "".
            return (firstName + " " + lastName).trim();
        }

        /** 0.0 - 1.0 fraction of the quota used; without a quota 0 when active, else 1. */
        public double usedFraction() {
            if (totalBytes <= 0) return status.equals("active") ? 0 : 1;
            // Clamped to 0..1: 250 of 1000 gives 0.25, 1500 of 1000 gives 1, and a negative used
            // count gives 0.
            return Math.max(0, Math.min(1, (double) usedBytes / totalBytes));
        }
    }

    /* ---- client-update manifest ---- */

    /** The newest client version. Compare against the
     *  installed version to decide whether to offer an update. */
    public static final class Latest {
        public String version, url, sha256;
        /**
         * Never throws. Returns null when there is no "android" object or when its version is
         * empty, so callers must check for null before comparing versions.
         */
        public static Latest parse(JSONObject json) {
            JSONObject a = json.optJSONObject("android");
            if (a == null) return null;
            Latest l = new Latest();
            l.version = a.optString("version", "");
            l.url = a.optString("url", "");
            l.sha256 = a.optString("sha256", "");
            return l.version.isEmpty() ? null : l;
        }
    }

    /* ---- tutorials / guides ---- */

    public static final class Tutorial {
        public String id, title, kind, body, mediaUrl, platform, updatedAt;
        /**
         * An absent "tutorials" array yields an empty list. A non-object entry still throws, but
         * missing fields inside an entry fall back to defaults.
         */
        public static List<Tutorial> parseList(JSONObject json) throws JSONException {
            List<Tutorial> out = new ArrayList<>();
            JSONArray arr = json.optJSONArray("tutorials");
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject j = arr.getJSONObject(i);
                Tutorial t = new Tutorial();
                t.id = j.optString("id", "");
                t.title = j.optString("title", "");
                String kind = j.optString("kind", "text");
                // Unknown kinds are shown as plain text.
                t.kind = (kind.equals("image") || kind.equals("video")) ? kind : "text";
                String body = str(j, "body");
                t.body = body != null ? body : "";
                t.mediaUrl = str(j, "mediaUrl");
                t.platform = j.optString("platform", "all");
                t.updatedAt = str(j, "updatedAt");
                // Only entries whose platform is exactly "windows" are dropped; "all", a missing
                // value and other platforms are kept.
                if (!t.platform.equals("windows")) out.add(t);
            }
            return out;
        }
    }

    /* ---- tickets ---- */

    public static final class Ticket {
        public String id, subject, status, createdAt, lastMessageAt;
        /**
         * "id" is required. Any status other than "answered" or "closed", including a missing one,
         * becomes "open".
         */
        static Ticket parse(JSONObject j) throws JSONException {
            Ticket t = new Ticket();
            t.id = j.getString("id");
            t.subject = j.optString("subject", "");
            String status = j.optString("status", "open");
            t.status = (status.equals("answered") || status.equals("closed")) ? status : "open";
            t.createdAt = str(j, "createdAt");
            t.lastMessageAt = str(j, "lastMessageAt");
            // When no last-message time is given, the creation time is used; both stay null when
            // neither is present.
            if (t.lastMessageAt == null) t.lastMessageAt = t.createdAt;
            return t;
        }
        public String statusText() {
            // Returns the Persian label for answered, closed and, as the fallback, open.
            return status.equals("answered") ? "پاسخ داده شد"
                : status.equals("closed") ? "بسته" : "باز";
        }
    }

    public static final class TicketMessage {
        public String id, author, body, createdAt;
        static TicketMessage parse(JSONObject j) throws JSONException {
            TicketMessage m = new TicketMessage();
            m.id = j.optString("id", "");
            // With no author, optString returns an empty string, so only an exact "admin" is kept
            // and everything else becomes "user".
            m.author = j.optString("author").equals("admin") ? "admin" : "user";
            m.body = j.optString("body", "");
            m.createdAt = str(j, "createdAt");
            return m;
        }
        public boolean fromAdmin() { return author.equals("admin"); }
    }

    public static final class TicketList {
        public boolean canCreate;
        public final List<Ticket> tickets = new ArrayList<>();
        /**
         * One ticket without an id makes the whole list fail, because Ticket.parse throws and
         * nothing here catches it.
         */
        public static TicketList parse(JSONObject json) throws JSONException {
            TicketList out = new TicketList();
            out.canCreate = json.optBoolean("canCreate", false);
            JSONArray arr = json.optJSONArray("tickets");
            if (arr != null) for (int i = 0; i < arr.length(); i++)
                out.tickets.add(Ticket.parse(arr.getJSONObject(i)));
            return out;
        }
    }

    public static final class TicketThread {
        public Ticket ticket;
        public final List<TicketMessage> messages = new ArrayList<>();
        public static TicketThread parse(JSONObject json) throws JSONException {
            TicketThread out = new TicketThread();
            // "ticket" is required; the "messages" array is optional and may be left empty.
            out.ticket = Ticket.parse(json.getJSONObject("ticket"));
            JSONArray arr = json.optJSONArray("messages");
            if (arr != null) for (int i = 0; i < arr.length(); i++)
                out.messages.add(TicketMessage.parse(arr.getJSONObject(i)));
            return out;
        }
    }

    /** Display name of a plan tier. */
    public static String tierName(String tier) {
        // Null-safe because the literal is the receiver. Any other value, including "other" and
        // null, gets the last, generic label.
        if ("gold".equals(tier)) return "طلایی";
        if ("silver".equals(tier)) return "نقره\u200cای";
        if ("bronze".equals(tier)) return "برنز";
        return "ویژه";
    }

    /** Accepts only short ids of letters, digits and dashes, so they are
     *  safe to build into a URL path. */
    public static boolean safeId(String id) {
        // matches tests the whole string, so "ab/cd", "" and a 65-character id are all rejected.
        return id != null && id.matches("[A-Za-z0-9-]{1,64}");
    }

    /** Map API / network errors to readable Persian text. */
    public static String ticketError(String code, String detail) {
        // A non-empty server detail wins unless it starts with the generic error prefix. In that
        // case a known code picks its own message, and only an unknown code falls through to
        // return that detail.
        if (detail != null && !detail.isEmpty()
                && !detail.startsWith("خطا (")) return detail;
        if ("subscription_required".equals(code)) return "ثبت تیکت مخصوص کاربرانی است که اشتراک خریده\u200cاند";
        if ("too_many_open".equals(code)) return "حداکثر ۵ تیکت باز می\u200cتوانی داشته باشی";
        if ("rate_limited".equals(code)) return "کمی صبر کن و دوباره بفرست";
        if ("not_found".equals(code)) return "این تیکت پیدا نشد";
        // For example, code "x" with detail null gives the generic failure text, and code "x" with
        // detail "خطا (500)" returns that detail unchanged.
        return (detail == null || detail.isEmpty()) ? "انجام نشد" : detail;
    }

    /** Unknown plan tiers collapse to `other`. */
    static String tier(String value) {
        // Null-safe: tier(null) returns "other".
        return ("bronze".equals(value) || "silver".equals(value) || "gold".equals(value))
                ? value : "other";
    }

    public static boolean safeMediaUrl(String url, boolean allowHttp) {
        if (url == null) return false;
        String u = url.trim().toLowerCase(Locale.ROOT);
        // URLs over 2000 characters, or containing a space anywhere after trimming, are rejected.
        if (u.length() > 2000 || u.indexOf(' ') >= 0) return false;
        return (u.startsWith("https://") && u.length() > 8)
            || (allowHttp && u.startsWith("http://") && u.length() > 7);
    }

    /** org.json reports an absent OR JSON-null key as the literal string
     *  "null"/null — collapse both, and empty values, to null. */
    static String str(JSONObject o, String key) {
        // isNull also reports true for a JSON null value, which optString would otherwise render
        // as text.
        if (o == null || !o.has(key) || o.isNull(key)) return null;
        String s = o.optString(key, null);
        // A real string value of "null" is also turned into Java null.
        if (s == null || s.isEmpty() || s.equals("null")) return null;
        return s;
    }

    /** Compare dot-separated numeric versions: >0 if a is newer, <0 older. */
    public static int compareVersions(String a, String b) {
        // Missing segments count as 0, so "1.2" equals "1.2.0". Segments compare as numbers, so
        // "1.10" is newer than "1.9". The result is always -1, 0 or 1.
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? leadingNumber(pa[i]) : 0;
            int y = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static int leadingNumber(String s) {
        // Keeps only the leading digits: "3-beta" gives 3. "rc1" leaves an empty string and a
        // value too large for int overflows; both end in NumberFormatException and count as 0.
        try { return Integer.parseInt(s.replaceAll("[^0-9].*$", "")); }
        catch (NumberFormatException e) { return 0; }
    }
}
