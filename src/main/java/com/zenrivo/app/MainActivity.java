/*
 * A single Activity builds every screen in code, emptying and refilling one scrolling content
 * column and a top bar each time `show` switches screens. `go` and `onBackPressed` decide where
 * back leads. Sign-in, config import, server lists, update checks and logout requests run on `bg`,
 * and their results are posted to `main` before any view is touched. The home screen reads the
 * shared `TunnelState` and starts `VpnTunnelService` with CONNECT or DISCONNECT actions after VPN
 * consent. While the Activity is resumed, a once-a-second `tick` re-renders the home, log or
 * ticket screen, and signature strings limit rebuilds to sections whose data changed.
 */
package com.zenrivo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The whole UI, built in code on a single Activity that swaps the content views.
 * Remote calls run on {@link #bg}; all UI changes happen on the main thread via
 * {@link #main}.
 */
public final class MainActivity extends Activity {

  /**
   * Screens that `show` can build. HOME and LOGIN act as roots: showing either one empties the
   * back stack.
   */
  enum Screen { LOGIN, IMPORT, HOME, SETTINGS, LOG, PLANS, TICKETS, TICKET_NEW, TICKET, TUTORIALS, VIDEO }

  /**
   * Request codes passed to `startActivityForResult` and `requestPermissions`; `onActivityResult`
   * uses them to tell the VPN consent result from the file-picker result.
   */
  private static final int REQ_VPN = 1;
  private static final int REQ_FILE = 2;
  private static final int REQ_NOTIFY = 3;

  // ─── plumbing ────────────────────────────────────────────────────────────

  Store store;
  Ui ui;
  /**
   * Builds the plans, tickets, tutorials and video screens for `show`. The tick calls it on the
   * TICKET screen, and `show` asks it to stop playback when leaving VIDEO.
   */
  private MoreScreens more;

  /** All UI work happens here. */
  final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A cached pool gives each submitted task an idle or new thread, so the per-server ping tasks
   * run side by side. It is shut down in `onDestroy`.
   */
  final ExecutorService bg = Executors.newCachedThreadPool();

  /**
   * Scroll container for `content`, scrolled back to the top on every screen change.
   */
  private ScrollView scroll;
  /**
   * Body column of the current screen; `add` appends to it, and `show` empties it before each
   * build.
   */
  private LinearLayout content;
  /**
   * Top bar, rebuilt by `buildBar` on every screen change.
   */
  private LinearLayout bar;
  /**
   * Current screen. It is null until the first `show` in `onCreate`, and `go` relies on that to
   * skip pushing a null entry.
   */
  Screen screen;
  /** Where a second-level screen returns to on back. */
  private final ArrayDeque<Screen> backStack = new ArrayDeque<>();
  /**
   * Set in `onResume` and cleared in `onPause`. A tick that is already queued checks it so it does
   * not reschedule itself after pause.
   */
  private boolean resumed;

  // ─── account / servers ───────────────────────────────────────────────────

  Models.Account account;
  /**
   * Replaced as a whole list on the main thread. Ping tasks later write latency into the same
   * Server objects.
   */
  private List<Models.Server> servers = new ArrayList<>();
  /**
   * Time of the last successful server fetch. `refresh` refetches once this is more than five
   * minutes old.
   */
  private long serversAt;
  /**
   * Time of the last account refresh attempt, set before the request goes out, so a failed request
   * still throttles the next one for 15 seconds.
   */
  private long accountAt;

  // ─── home widgets (kept so the tick loop can update text in place) ──────

  private PowerButton power;
  /**
   * Status texts under the power button, rewritten on every `renderHome`.
   */
  private TextView stateTitle, stateSub;
  /**
   * Containers that `renderHome` and its helpers empty and refill when their signature changes.
   */
  private LinearLayout errorBox, usageBox, serverBox, detailBox, bannerBox;
  /**
   * Texts inside the connection-detail card. They stay null until that card is first built in the
   * ON phase.
   */
  private TextView routeText, handshakeText, trafficText;

  // What the helpers last rendered. Compared on every tick so the widget tree is
  // only touched when something changed.
  private String renderedServerSig = "";
  private String renderedUsageSig = "";
  private String bannerSig = "";
  private String errorSig = "";
  private String detailSig = "";
  /** True while a sign-in request is running. */
  private boolean loggingIn;

  // Imported-config facts (config parse, package lookup), cached so the
  // once-a-second tick does not redo them.
  private TunnelConfig importedCache;
  /**
   * Result of the last installed-package lookup, reused until `gameCheckedAt` is more than ten
   * seconds old.
   */
  private boolean gameCached;
  /**
   * Starts at 0, so the first `gameInstalled` call always does the lookup.
   */
  private long gameCheckedAt;

  /**
   * Sequence number of the log text last shown. -1 makes the next `renderLog` draw even an empty
   * log.
   */
  private long logSeq = -1;

  // ─── lifecycle ───────────────────────────────────────────────────────────

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // The Store comes from App, and every later read of mode, token and selection goes through it.
    store = App.store(this);
    ui = new Ui(this);
    more = new MoreScreens(this);

    // Right-to-left layout direction mirrors rows and margins for the right-to-left labels used
    // throughout.
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Ui.BG);
    root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

    // The chrome column stacks the bar, a one-line divider and the scroll area.
    LinearLayout chrome = ui.vbox();
    bar = ui.hbox();
    bar.setPadding(ui.dp(10), ui.dp(6), ui.dp(10), ui.dp(6));
    bar.setMinimumHeight(ui.dp(60));
    chrome.addView(bar, Ui.match());
    View hairline = new View(this);
    hairline.setBackgroundColor(Ui.LINE);
    // `Math.max` keeps the divider at least one pixel tall even when dp(1) rounds down to 0.
    chrome.addView(hairline, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, ui.dp(1))));

    scroll = new ScrollView(this);
    // With fillViewport, short screens still stretch to the full height of the scroll area.
    scroll.setFillViewport(true);
    content = ui.vbox();
    content.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(32));
    scroll.addView(content, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Zero height with weight 1 gives the scroll area all the height left below the bar.
    chrome.addView(scroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    root.addView(chrome, ui.frameMatch());

    // Keep content clear of the status/navigation bars on edge-to-edge devices.
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      int top, bottom;
      // On API 30 and later, typed insets include the keyboard (IME), so forms move above it.
      // Older versions fall back to the system-window insets.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets in = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
        top = in.top;
        bottom = in.bottom;
      } else {
        top = insets.getSystemWindowInsetTop();
        bottom = insets.getSystemWindowInsetBottom();
      }
      // Only top and bottom padding change; side insets are ignored.
      v.setPadding(0, top, 0, bottom);
      // Returning the insets unchanged leaves them available to child views.
      return insets;
    });

    setContentView(root);

    // Cached account and servers load before the first screen is shown, so home can draw them
    // before any network reply.
    loadCaches();
    // With no stored mode (neither account nor imported config), the app opens on login.
    show(Store.MODE_NONE.equals(store.mode()) ? Screen.LOGIN : Screen.HOME);
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    // The tick runs at once and then reposts itself every second until `onPause` removes it.
    main.post(tick);
    // Refresh account data if it is getting stale, and check for updates once.
    if (screen == Screen.HOME) refresh(false);
    // `updateChecked` is static, so the update request goes out once per process even if the
    // Activity is recreated.
    if (!updateChecked) checkUpdate();
  }

  @Override
  protected void onPause() {
    resumed = false;
    // Removing the queued tick and clearing `resumed` together stop the loop, including a run that
    // is already in progress.
    main.removeCallbacks(tick);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Running requests are interrupted, and what is still queued here (the delayed refresh after a
    // connect) is dropped, so nothing reaches the shut-down pool. Results posted later still check
    // isFinishing or the current screen.
    main.removeCallbacksAndMessages(null);
    bg.shutdownNow();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // SETTINGS and LOG are opened with `show`, not `go`, so they never sit on the back stack and
    // always return straight to home.
    if (screen == Screen.SETTINGS || screen == Screen.LOG) {
      show(Screen.HOME);
    } else if (screen == Screen.IMPORT) {
      // Import is reachable before sign-in, so back goes to login when no mode has been stored
      // yet.
      show(Store.MODE_NONE.equals(store.mode()) ? Screen.LOGIN : Screen.HOME);
    } else if (!backStack.isEmpty() && screen != Screen.HOME && screen != Screen.LOGIN) {
      // Example: HOME, then go(TICKETS), then go(TICKET) leaves [TICKETS, HOME] on the stack. Back
      // shows TICKETS, and a second back shows HOME, which empties the stack.
      show(backStack.pop());
    } else if (screen != Screen.HOME && screen != Screen.LOGIN) {
      // A second-level screen with an empty stack falls back to the root that matches the stored
      // mode.
      show(Store.MODE_NONE.equals(store.mode()) ? Screen.LOGIN : Screen.HOME);
    } else {
      super.onBackPressed();  // home / login: let the OS close the app
    }
  }

  /**
   * Open a screen and remember where to return. Going from the new-ticket form
   * to the ticket does not push the form, so back does not return to it.
   */
  void go(Screen s) {
    // The current screen is pushed unless it is null, equals the target, or the step is TICKET_NEW
    // to TICKET. For example, TICKETS then TICKET_NEW pushes TICKETS; the step on to TICKET pushes
    // nothing, so back from the ticket shows TICKETS.
    if (!(screen == Screen.TICKET_NEW && s == Screen.TICKET) && screen != null
        && screen != s) {
      backStack.push(screen);
    }
    show(s);
  }

  private void show(Screen s) {
    // Playback is stopped before the video screen's views are removed.
    if (screen == Screen.VIDEO && s != Screen.VIDEO) more.stopVideo();
    if (s == Screen.HOME || s == Screen.LOGIN) backStack.clear();
    // `screen` is set before the build calls, because `buildBar` and `renderHome` read it to
    // decide what to draw.
    screen = s;
    // Keyboard must come down when leaving a form screen.
    hideKeyboard();
    // Views of the old screen are dropped, but fields such as `power` and `logText` still point at
    // them. Their render methods therefore check `screen` first.
    content.removeAllViews();
    bar.removeAllViews();
    switch (s) {
      case LOGIN: buildBar(null); buildLogin(); break;
      case IMPORT: buildBar("ورود با کانفیگ"); buildImport(); break;
      case HOME:
        buildBar(null);
        buildHome();
        // The home data refresh starts after `buildHome`, so cached values draw first and the
        // reply re-renders over them.
        refresh(false);
        break;
      case SETTINGS: buildBar("تنظیمات"); buildSettings(); break;
      case LOG:
        buildBar("گزارش");
        buildLog();
        break;
      case PLANS: buildBar("اشتراک‌ها"); more.buildPlans(); break;
      case TICKETS: buildBar("پشتیبانی (تیکت)"); more.buildTickets(); break;
      case TICKET_NEW: buildBar("تیکت جدید"); more.buildTicketNew(); break;
      case TICKET: buildBar("تیکت"); more.buildTicket(); break;
      case TUTORIALS: buildBar("آموزش‌ها"); more.buildTutorials(); break;
      case VIDEO: buildBar("ویدئوی آموزشی"); more.buildVideo(); break;
    }
    scroll.scrollTo(0, 0);
  }

  /**
   * With a null title, the bar shows the brand mark and, on HOME only, the log and settings
   * buttons. Otherwise it shows a back button and the title.
   */
  private void buildBar(String title) {
    if (title == null) {
      ImageView mark = new ImageView(this);
      mark.setImageResource(R.drawable.emblem);
      LinearLayout.LayoutParams markLp = new LinearLayout.LayoutParams(ui.dp(34), ui.dp(34));
      markLp.setMarginEnd(ui.dp(10));
      bar.addView(mark, markLp);
      TextView name = ui.text("ZenriVo", 18, Ui.TEXT, 2);
      // The Latin brand name is forced left-to-right inside the right-to-left layout.
      name.setTextDirection(View.TEXT_DIRECTION_LTR);
      bar.addView(name, Ui.weight1());
      if (screen == Screen.HOME) {
        bar.addView(ui.iconButton(R.drawable.ic_log, "گزارش", v -> show(Screen.LOG)));
        bar.addView(ui.iconButton(R.drawable.ic_settings, "تنظیمات", v -> show(Screen.SETTINGS)));
      }
    } else {
      // The bar's back button calls `onBackPressed`, so it follows the same rules as the system
      // back key.
      bar.addView(ui.iconButton(R.drawable.ic_back, "بازگشت", v -> onBackPressed()));
      TextView t = ui.text(title, 18, Ui.TEXT, 1);
      t.setPadding(ui.dp(8), 0, 0, 0);
      bar.addView(t, Ui.weight1());
    }
  }

  void add(View v) {
    // Appends a full-width child to the current screen's column.
    content.addView(v, Ui.match());
  }

  void add(View v, int topMarginDp) {
    // Same as `add(View)`, with a top margin in dp for spacing between cards.
    content.addView(v, ui.marginTop(topMarginDp));
  }

  void toast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  /** Hides the soft keyboard if a view currently has focus. */
  void hideKeyboard() {
    InputMethodManager imm = getSystemService(InputMethodManager.class);
    View v = getCurrentFocus();
    if (imm != null && v != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
  }

  /**
   * `ACTION_VIEW` opens the URL in another app. With no app to handle it, a toast appears instead
   * of an exception.
   */
  void open(String url) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException e) {
      toast("مرورگری برای باز کردن لینک پیدا نشد");
    }
  }

  String site(String path) {
    // The path is appended as given to the API base, so callers pass paths that start with a
    // slash.
    return Api.base(store) + path;
  }

  /** Confirmation dialog with a cancel button. */
  void confirm(String title, String message, String confirmLabel, Runnable onConfirm) {
    AlertDialog.Builder b = new AlertDialog.Builder(this,
        android.R.style.Theme_DeviceDefault_Dialog_Alert);
    // The positive button runs the callback on the main thread; the negative button only dismisses
    // the dialog.
    b.setTitle(title).setMessage(message)
        .setPositiveButton(confirmLabel, (d, w) -> onConfirm.run())
        .setNegativeButton("انصراف", null)
        .show();
  }

  // ─── login ───────────────────────────────────────────────────────────────

  private void buildLogin() {
    LinearLayout top = ui.vbox();
    top.setGravity(Gravity.CENTER_HORIZONTAL);
    ImageView mark = new ImageView(this);
    mark.setImageResource(R.drawable.emblem);
    top.addView(mark, new LinearLayout.LayoutParams(ui.dp(110), ui.dp(110)));
    TextView heading = ui.text("ورود به ZenriVo", 22, Ui.TEXT, 2);
    heading.setGravity(Gravity.CENTER);
    top.addView(heading, Ui.match());
    TextView subheading = ui.sub("کاهش لگ و پیدا شدن سریع‌تر حریف در eFootball");
    subheading.setGravity(Gravity.CENTER);
    top.addView(subheading, Ui.match());
    add(top, 8);

    LinearLayout form = ui.card();
    form.addView(ui.label("ایمیل یا شماره موبایل"));
    EditText email = ui.input("you@example.com یا 0912…", true, false, false);
    form.addView(email, Ui.match());

    form.addView(ui.label("رمز عبور"), ui.marginTop(10));
    // Eye toggle to show or hide the password.
    FrameLayout passwordRow = new FrameLayout(this);
    EditText pass = ui.input("", true, true, false);
    passwordRow.addView(pass, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    ImageView reveal = ui.icon(R.drawable.ic_eye, Ui.MUTED, 22);
    reveal.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
    FrameLayout.LayoutParams eyeLp = new FrameLayout.LayoutParams(
        ui.dp(40), ui.dp(40), Gravity.END | Gravity.CENTER_VERTICAL);
    eyeLp.setMarginEnd(ui.dp(6));
    reveal.setContentDescription("نمایش رمز");
    reveal.setOnClickListener(v -> {
      // A set transformation method means the password is masked. Clicking removes it or restores
      // it and swaps the eye icon to match.
      boolean hidden = pass.getTransformationMethod() != null;
      pass.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
      // The cursor is moved back to the end after the transformation change, so further typing
      // continues at the end.
      pass.setSelection(pass.getText().length());
      ((ImageView) v).setImageDrawable(tinted(
          hidden ? R.drawable.ic_eye_off : R.drawable.ic_eye, Ui.MUTED));
    });
    passwordRow.addView(reveal, eyeLp);
    form.addView(passwordRow, Ui.match());

    // The error line stays hidden until validation fails or sign-in reports an error.
    TextView error = ui.text("", 13.5f, 0xFFFCA5A5, 0);
    error.setVisibility(View.GONE);
    form.addView(error, ui.marginTop(10));

    TextView login = ui.button("ورود", 0, true);
    form.addView(login, ui.marginTop(14));

    TextView forgot = ui.link("رمز را فراموش کرده‌ای؟");
    forgot.setOnClickListener(v -> open(site("/forgot-password")));
    form.addView(forgot, Ui.wrap());
    add(form, 18);

    login.setOnClickListener(v -> {
      // `loggingIn` ignores taps while a request is in flight, so one sign-in cannot be sent
      // twice.
      if (loggingIn) return;
      // The identifier is trimmed but the password is not, so spaces in a password are kept.
      String id = email.getText().toString().trim();
      String pw = pass.getText().toString();
      if (id.isEmpty() || pw.isEmpty()) {
        error.setText("ایمیل یا شماره موبایل و رمز را وارد کن");
        error.setVisibility(View.VISIBLE);
        return;
      }
      loggingIn = true;
      login.setText("در حال ورود…");
      error.setVisibility(View.GONE);
      hideKeyboard();

      // `login` blocks on the network, so it runs on `bg`. An `Api.Error` message is shown as the
      // server gave it; any other failure gets a generic message.
      bg.execute(() -> {
        String failure = null;
        try {
          login(id, pw);
        } catch (Api.Error e) {
          failure = e.getMessage();
        } catch (Exception e) {
          failure = "ورود ناموفق بود";
        }
        final String fail = failure;
        main.post(() -> {
          // The flag is cleared before the `isFinishing` check, so it never stays stuck on.
          loggingIn = false;
          if (isFinishing()) return;
          if (fail == null) {
            // Showing HOME calls `refresh(false)`. If the login reply carried the account,
            // `accountAt` was just set and that refresh is skipped as throttled.
            show(Screen.HOME);
          } else {
            login.setText("ورود");
            error.setText(fail);
            error.setVisibility(View.VISIBLE);
          }
        });
      });
    });

    LinearLayout register = ui.card();
    register.addView(ui.title("حساب نداری؟"));
    register.addView(ui.sub("ثبت‌نام رایگان است و ۲ گیگ ترافیک eFootball یک‌ماهه هدیه می‌گیری."));
    TextView regBtn = ui.button("ثبت‌نام در سایت", R.drawable.ic_external, false);
    regBtn.setOnClickListener(v -> open(site("/register")));
    register.addView(regBtn, ui.marginTop(12));
    TextView importBtn = ui.button("ورود با کانفیگ", R.drawable.ic_key, false);
    // Import is opened with `show`, so it is not stacked; `onBackPressed` has its own case for it.
    importBtn.setOnClickListener(v -> show(Screen.IMPORT));
    register.addView(importBtn, ui.marginTop(8));
    add(register, 12);

    LinearLayout extra = ui.hbox();
    TextView tuts = ui.button("آموزش‌ها", R.drawable.ic_book, false);
    // `go` pushes LOGIN, so back from tutorials or plans pops back to the login screen.
    tuts.setOnClickListener(v -> go(Screen.TUTORIALS));
    TextView plans = ui.button("اشتراک‌ها", R.drawable.ic_crown, false);
    plans.setOnClickListener(v -> go(Screen.PLANS));
    extra.addView(tuts, Ui.weight1());
    // An 8 dp spacer between the two weighted buttons.
    extra.addView(new View(this), new LinearLayout.LayoutParams(ui.dp(8), 1));
    extra.addView(plans, Ui.weight1());
    add(extra, 12);

    add(versionLine(), 18);
  }

  /** A mutated copy of the drawable, tinted with the given color. */
  private Drawable tinted(int resId, int color) {
    // `mutate` gives this drawable its own state, so the tint does not change other views that
    // load the same resource.
    Drawable d = getDrawable(resId);
    if (d != null) { d = d.mutate(); d.setTint(color); }
    return d;
  }

  /**
   * Runs on a `bg` thread. A reply without "token" makes `getString` throw a JSONException, which
   * the caller reports as the generic sign-in failure.
   */
  private void login(String id, String pw) throws Exception {
    // Describes this phone as the device that signs in.
    JSONObject device = new JSONObject()
        .put("installId", store.installId())
        .put("name", (Build.MANUFACTURER + " " + Build.MODEL).trim())
        .put("platform", "android")
        .put("appVersion", BuildConfig.VERSION_NAME);
    JSONObject body = new JSONObject().put("identifier", id).put("password", pw).put("device", device);
    JSONObject res = Api.call(store, "POST", "/api/v1/client/login", body, null);
    String token = res.getString("token");
    // Stored account state is cleared before the new token and account mode are saved.
    store.clearAccount();
    store.setToken(token);
    store.setMode(Store.MODE_ACCOUNT);

    // The login response may carry the account, which saves an /account round-trip.
    JSONObject acct = res.optJSONObject("account");
    // When the reply includes the account, it is cached and `accountAt` is stamped, so the home
    // screen shows it without an extra /account request.
    if (acct != null) {
      store.setCachedAccount(acct.toString());
      account = Models.Account.parse(acct);
      accountAt = System.currentTimeMillis();
    }
    Log.w("ورود به حساب موفق بود");
    // A failed server list must not report a failed sign-in.
    try {
      // The server list is fetched with the fresh token while still on the background thread.
      fetchServers(token);
    } catch (Exception e) {
      // refresh() fetches the server list again on the home screen.
    }
  }

  // ─── import ──────────────────────────────────────────────────────────────

  private void buildImport() {
    add(ui.sub("کانفیگی را که از ادمین گرفته‌ای (فایل \u200e.conf\u200e یا متن آن) اینجا بگذار. کلید خصوصی داخلش است؛ فقط روی همین گوشی رمزنگاری‌شده نگه داشته می‌شود."));

    LinearLayout card = ui.card();
    // Kept in a field so `onActivityResult` can put the picked file's text into it.
    importField = ui.input("[Interface]\nPrivateKey = …", true, false, true);
    card.addView(importField, Ui.match());

    LinearLayout row = ui.hbox();
    TextView paste = ui.button("چسباندن", R.drawable.ic_paste, false);
    paste.setOnClickListener(v -> {
      ClipboardManager cm = getSystemService(ClipboardManager.class);
      // `coerceToText` turns non-text clips (such as a URI) into text. A null manager or an empty
      // clip leads to the "clipboard empty" toast.
      ClipData clip = cm == null ? null : cm.getPrimaryClip();
      if (clip != null && clip.getItemCount() > 0) {
        CharSequence cs = clip.getItemAt(0).coerceToText(this);
        if (cs != null) importField.setText(cs.toString());
      } else {
        toast("کلیپ‌بورد خالی است");
      }
    });
    TextView file = ui.button("انتخاب فایل", R.drawable.ic_folder, false);
    file.setOnClickListener(v -> {
      // Any MIME type is accepted with the openable category, so config files without a recognised
      // type can still be picked.
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType("*/*");
      // A device with no document picker at all must not crash the import screen.
      try {
        startActivityForResult(intent, REQ_FILE);
      } catch (ActivityNotFoundException e) {
        toast("انتخاب فایل روی این گوشی ممکن نیست؛ متن را بچسبان");
      }
    });
    row.addView(paste, Ui.weight1());
    row.addView(new View(this), new LinearLayout.LayoutParams(ui.dp(8), 1));
    row.addView(file, Ui.weight1());
    card.addView(row, ui.marginTop(12));

    TextView msg = ui.text("", 13.5f, 0xFFFCA5A5, 0);
    msg.setVisibility(View.GONE);
    card.addView(msg, ui.marginTop(10));

    TextView save = ui.button("ذخیره و ادامه", R.drawable.ic_check, true);
    save.setOnClickListener(v -> {
      String text = importField.getText().toString();
      try {
        // Nothing is stored until the text parses. A parse error leaves the previous mode and data
        // untouched.
        TunnelConfig cfg = ConfParser.parse(text);  // validate before persisting anything
        // Stored account state is cleared before the raw config text and imported mode are saved.
        store.clearAccount();
        store.setImportedConf(text);
        store.setMode(Store.MODE_IMPORTED);
        // The parsed config is kept so the home screen does not parse the text again.
        importedCache = cfg;
        Log.w("کانفیگ «" + cfg.name + "» وارد شد");
        toast("کانفیگ «" + cfg.name + "» ذخیره شد");
        show(Screen.HOME);
      } catch (IllegalArgumentException e) {
        msg.setText(e.getMessage());
        msg.setVisibility(View.VISIBLE);
      } catch (RuntimeException e) {
        msg.setText("ذخیره نشد: " + e.getMessage());
        msg.setVisibility(View.VISIBLE);
      }
    });
    card.addView(save, ui.marginTop(12));
    add(card, 12);
  }

  @Override
  protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    // If the user grants VPN consent, the connection starts. If consent is refused, the shared
    // phase is set to OFF.
    if (req == REQ_VPN) {
      if (res == RESULT_OK) {
        startConnect();
      } else {
        TunnelState.phase = TunnelState.Phase.OFF;
        toast("بدون اجازه‌ی VPN اتصال ممکن نیست");
      }
    } else if (req == REQ_FILE && res == RESULT_OK && data != null && data.getData() != null) {
      // A config file is small; a file that fills the whole buffer is rejected.
      final int limit = 65 << 10;
      try (InputStream in = getContentResolver().openInputStream(data.getData())) {
        // A null stream becomes an IOException, so it ends in the generic "file not read" toast.
        if (in == null) throw new IOException();
        byte[] buf = new byte[limit];
        int n = 0, r;
        while (n < limit && (r = in.read(buf, n, limit - n)) > 0) n += r;
        // This IllegalArgumentException is caught by the first handler below, and its message is
        // shown as a toast.
        if (n >= limit) throw new IllegalArgumentException("این فایل کانفیگ نیست (خیلی بزرگ است)");
        // The text is only placed into the field when the import screen has been built at least
        // once.
        if (importField != null) importField.setText(new String(buf, 0, n, StandardCharsets.UTF_8));
      } catch (IllegalArgumentException e) {
        toast(e.getMessage());
      } catch (Exception e) {
        toast("فایل خوانده نشد");
      }
    }
  }

  /**
   * Set by `buildImport` and kept after leaving that screen, so it may point at a detached view.
   */
  private EditText importField;

  // ─── home ────────────────────────────────────────────────────────────────

  private void buildHome() {
    // Force the first render after this screen is (re)built.
    renderedServerSig = "";
    renderedUsageSig = "";
    bannerSig = "";
    errorSig = "";
    detailSig = "";

    bannerBox = ui.vbox();
    add(bannerBox);

    LinearLayout disc = ui.vbox();
    disc.setGravity(Gravity.CENTER_HORIZONTAL);
    power = new PowerButton(this);
    // All connect and disconnect logic for the button goes through `onPower`.
    power.setOnClickListener(v -> onPower());
    disc.addView(power, Ui.wrap());

    stateTitle = ui.text("قطع", 28, Ui.TEXT, 2);
    stateTitle.setGravity(Gravity.CENTER);
    disc.addView(stateTitle, Ui.match());
    stateSub = ui.sub("");
    stateSub.setGravity(Gravity.CENTER);
    disc.addView(stateSub, Ui.match());
    add(disc, 6);

    // Inline errors: the last failed connect and a missing game.
    errorBox = ui.vbox();
    add(errorBox, 10);

    usageBox = ui.vbox();
    add(usageBox, 6);

    add(ui.section("سرور"));
    serverBox = ui.card();
    add(serverBox);

    // Filled once connected: route / last handshake / traffic.
    detailBox = ui.vbox();
    add(detailBox);

    add(ui.section("بیشتر"));
    LinearLayout nav = ui.card();
    nav.addView(navRow(R.drawable.ic_crown, "اشتراک‌ها",
        "پلن‌های برنز، نقره‌ای و طلایی", Screen.PLANS), Ui.match());
    nav.addView(ui.divider());
    nav.addView(navRow(R.drawable.ic_message, "پشتیبانی (تیکت)",
        "ویژه‌ی کاربرانی که اشتراک خریده‌اند", Screen.TICKETS), Ui.match());
    nav.addView(ui.divider());
    nav.addView(navRow(R.drawable.ic_book, "آموزش‌ها",
        "نوشته، عکس و ویدئوی آموزشی", Screen.TUTORIALS), Ui.match());
    add(nav);
    add(versionLine(), 22);

    // Fills the banner, status, errors, usage, servers and details from current state.
    renderHome();
  }

  private View navRow(int icon, String title, String sub, Screen target) {
    // One tappable row of the "more" card. It opens its screen with `go`, so back returns to home.
    LinearLayout row = ui.row(icon, title, ui.sub(sub), ui.icon(R.drawable.ic_chevron, Ui.FAINT, 18));
    // The rounded white mask only gives the ripple its shape; its colour is not drawn.
    row.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x22FFFFFF),
        null, ui.rounded(Color.WHITE, 0, 10)));
    row.setOnClickListener(v -> go(target));
    return row;
  }

  private TextView versionLine() {
    // The version comes from BuildConfig and is shown left-to-right inside the right-to-left
    // layout.
    TextView v = ui.text("ZenriVo " + BuildConfig.VERSION_NAME + " · Android", 12, Ui.FAINT, 0);
    v.setGravity(Gravity.CENTER);
    v.setTextDirection(View.TEXT_DIRECTION_LTR);
    return v;
  }

  /**
   * Reads the cached account and server JSON saved by earlier requests. A cache that fails to
   * parse leaves `account` null or `servers` empty.
   */
  private void loadCaches() {
    try {
      String raw = store.cachedAccount();
      if (raw != null) account = Models.Account.parse(new JSONObject(raw));
    } catch (Exception ignored) {
      // A cache we cannot parse is not worth crashing on; refresh() rebuilds it.
    }
    try {
      String raw = store.cachedServers();
      if (raw != null) servers = Models.Server.parseList(new JSONObject(raw));
    } catch (Exception ignored) {
    }
  }

  /**
   * Pull fresh account + server data off the main thread and re-render. Cheap and
   * safe to call on every resume.
   */
  private void refresh(boolean force) {
    // Only account mode has remote data; imported configs need no refresh.
    if (!Store.MODE_ACCOUNT.equals(store.mode())) return;
    long now = System.currentTimeMillis();
    // Throttle unless forced: the tick loop runs every second while home is visible.
    if (!force && now - accountAt < 15_000L) return;
    // The time is stamped before the request, so a failed or slow request still throttles the next
    // attempt.
    accountAt = now;

    String token = store.token();
    if (token == null) {
      // A missing token in account mode is handled like an expired session. The call happens on
      // the main thread, where refresh is called.
      sessionGone();
      return;
    }
    bg.execute(() -> {
      try {
        JSONObject acc = Api.call(store, "GET", "/api/v1/client/account", null, token);
        // The account is parsed before it is cached, so an unparseable reply is not written to the
        // cache.
        Models.Account parsed = Models.Account.parse(acc);
        store.setCachedAccount(acc.toString());
        main.post(() -> {
          account = parsed;
          renderHome();
        });
        // Servers are refetched in the same background task when forced, older than 300,000 ms
        // (five minutes), or not loaded yet.
        if (force || System.currentTimeMillis() - serversAt > 300_000L || servers.isEmpty()) {
          fetchServers(token);
        }
      } catch (Api.Error e) {
        // Only an unauthorized status ends the session, and it does so on the main thread.
        if (e.unauthorized()) main.post(this::sessionGone);
        // Other statuses leave the cached value on screen.
      } catch (Exception ignored) {
      }
    });
  }

  /**
   * Blocks on the network and throws on failure. Both callers, login and refresh, run it on `bg`
   * and ignore its exceptions.
   */
  private void fetchServers(String token) throws Exception {
    JSONObject res = Api.call(store, "GET", "/api/v1/client/servers", null, token);
    final List<Models.Server> parsed = Models.Server.parseList(res);
    store.setCachedServers(res.toString());
    serversAt = System.currentTimeMillis();

    // Keep the selection if that server is still listed; otherwise pick the first
    // online server, or the first one at all.
    String selected = store.selectedServer();
    boolean stillThere = false;
    for (Models.Server s : parsed) {
      if (s.id.equals(selected)) stillThere = true;
    }
    if (!stillThere) {
      Models.Server pick = null;
      for (Models.Server s : parsed) if (pick == null && s.online) pick = s;
      if (pick == null && !parsed.isEmpty()) pick = parsed.get(0);
      store.setSelectedServer(pick == null ? null : pick.id);
    }

    // The list swap and re-render happen on the main thread. The selection was already written to
    // the store above.
    main.post(() -> {
      servers = parsed;
      renderedServerSig = "";
      renderHome();
    });

    // Measure latency off the main thread, then patch the list in place.
    for (Models.Server s : parsed) {
      bg.execute(() -> {
        s.latency = Ping.measure(s.host);
        main.post(() -> {
          renderedServerSig = "";
          if (screen == Screen.HOME) renderHome();
        });
      });
    }
  }

  /** Called on the main thread when the server says the token is dead. */
  void sessionGone() {
    store.clearAccount();
    account = null;
    servers = new ArrayList<>();
    toast("نشست حساب تمام شده؛ دوباره وارد شو");
    show(Screen.LOGIN);
  }

  // ─── in-app updates ─────────────────────────────────────────────────────
  //
  // A newer version is only announced with a link to its download page; the
  // connection is not touched.

  private void checkUpdate() {
    // The flag is set before the request, so a failed check is not retried in this process.
    updateChecked = true;
    bg.execute(() -> {
      try {
        JSONObject res = Api.call(store, "GET", "/api/v1/app/latest", null, null);
        Models.Latest l = Models.Latest.parse(res);
        // `latest` is only set when the reported version compares higher than the installed
        // version name.
        if (l != null && Models.compareVersions(l.version, BuildConfig.VERSION_NAME) > 0) {
          latest = l;
          main.post(() -> {
            if (screen == Screen.HOME) renderHome();
          });
        }
      } catch (Exception ignored) {
        // No update info is the normal case, not an error worth interrupting anyone.
      }
    });
  }

  /** Set once per process so the update check runs only once. */
  private static volatile boolean updateChecked;
  /**
   * Written from a `bg` thread and read on the main thread, so it is volatile. Being static, it
   * survives Activity recreation.
   */
  private static volatile Models.Latest latest;

  private void renderHome() {
    // `power` is null until the home screen is first built. After that, the `screen` check keeps
    // this from drawing into detached home views.
    if (screen != Screen.HOME || power == null) return;
    TunnelState.Phase phase = TunnelState.phase;
    boolean imported = Store.MODE_IMPORTED.equals(store.mode());

    // Update banner: shown only when the panel reports something newer. It links
    // out to the download page.
    Models.Latest l = latest;
    // The banner signature is the offered version. A change empties the box; when `latest` is null
    // the box is emptied once and stays empty.
    String upSig = l == null ? "" : l.version;
    if (!upSig.equals(bannerSig)) {
      bannerSig = upSig;
      bannerBox.removeAllViews();
    }
    // The card is built only into an empty box, so the once-a-second tick does not recreate it.
    if (l != null && bannerBox.getChildCount() == 0) {
      LinearLayout box = ui.card();
      box.setBackground(ui.rounded(0x1A42DABC, 0x5542DABC, 16));
      box.addView(ui.row(R.drawable.ic_download,
          "نسخه‌ی جدید " + Fmt.fa(l.version) + " آماده است",
          ui.sub("برای بهترین نتیجه به‌روزرسانی کن"), null));
      TextView up = ui.button("دانلود نسخه‌ی جدید", R.drawable.ic_download, true);
      // The panel may hand back a relative path; resolve it against the API base.
      String url = l.url.startsWith("http") ? l.url : site(l.url);
      up.setOnClickListener(v -> open(url));
      box.addView(up, ui.marginTop(8));
      bannerBox.addView(box, Ui.match());
      ((LinearLayout.LayoutParams) box.getLayoutParams()).bottomMargin = ui.dp(10);
    }

    // CONNECTING and DISCONNECTING both show BUSY.
    power.setState(phase == TunnelState.Phase.ON ? PowerButton.ON
        : phase == TunnelState.Phase.OFF ? PowerButton.OFF : PowerButton.BUSY);
    // The button is disabled while disconnecting; `onPower` also ignores presses in that phase.
    power.setEnabled(phase != TunnelState.Phase.DISCONNECTING);

    String title, sub;
    switch (phase) {
      case CONNECTING:
        // The service's progress text is shown while connecting when it is present, and a default
        // message otherwise.
        title = TunnelState.busy == null || TunnelState.busy.isEmpty()
            ? "در حال اتصال…" : TunnelState.busy;
        sub = TunnelState.serverName;
        break;
      case DISCONNECTING:
        title = "در حال قطع…";
        sub = "";
        break;
      case ON:
        // A stale handshake says so plainly.
        title = TunnelState.handshakeAge >= VpnTunnelService.STALE_SECONDS
            ? "متصل (در حال بازیابی…)" : "متصل";
        sub = TunnelState.serverName + " · "
            + Fmt.duration((System.currentTimeMillis() - TunnelState.since) / 1000);
        break;
      default:
        title = "قطع";
        // While off, the subtitle says whether the next connection carries only the game's traffic
        // or the whole phone's.
        sub = "game".equals(routingNow())
            ? "فقط ترافیک eFootball از تونل می‌رود"
            : "همه‌ی ترافیک گوشی از تونل می‌رود";
        break;
    }
    stateTitle.setText(title);
    stateTitle.setTextColor(phase == TunnelState.Phase.ON ? Ui.ON : Ui.TEXT);
    stateSub.setText(sub);

    String error = TunnelState.error;
    // The missing-game warning only appears in account mode while off.
    boolean gameMissing = !imported && phase == TunnelState.Phase.OFF && !gameInstalled();
    // Example: off, with no error and the game installed, gives "nullfalse". While ON it gives
    // "false", so a connect error card is removed once connected.
    String newErrSig = (phase == TunnelState.Phase.OFF ? String.valueOf(error) : "")
        + gameMissing;
    if (!newErrSig.equals(errorSig)) {
      errorSig = newErrSig;
      errorBox.removeAllViews();
      renderErrors(phase, error, gameMissing);
    }

    renderUsage(imported);
    renderServers(imported);
    renderDetails(phase);
  }

  /**
   * Adds the last connect error (off phase only) and the missing-game warning, each as its own
   * card in `errorBox`.
   */
  private void renderErrors(TunnelState.Phase phase, String error, boolean gameMissing) {
    if (phase == TunnelState.Phase.OFF && error != null
        && !error.isEmpty()) {
      LinearLayout box = ui.card();
      box.setBackground(ui.rounded(0x24EF4444, 0x59EF4444, 14));
      TextView text = ui.text(error, 13.5f, 0xFFFECACA, 0);
      box.addView(ui.row(R.drawable.ic_alert, "اتصال برقرار نشد", text, null));
      errorBox.addView(box, Ui.match());
    }
    if (gameMissing) {
      LinearLayout box = ui.card();
      box.setBackground(ui.rounded(0x24F59E0B, 0x59F59E0B, 14));
      box.addView(ui.row(R.drawable.ic_gamepad, "eFootball روی این گوشی نصب نیست",
          ui.sub("این بوستر فقط ترافیک بازی eFootball را از سرور ترکیه می‌برد؛ اول بازی را نصب کن."),
          null));
      // The warning gets an 8 dp gap only when an error card sits above it.
      errorBox.addView(box, ui.marginTop(errorBox.getChildCount() > 0 ? 8 : 0));
    }
  }

  /** The parsed imported config, parsed once then held. */
  private TunnelConfig importedConfig() {
    if (importedCache == null) {
      try {
        importedCache = ConfParser.parse(store.importedConf());
      } catch (RuntimeException ignored) {
        return null;
      }
    }
    return importedCache;
  }

  /** The routing the tunnel will use, whichever mode owns it. */
  private String routingNow() {
    // In imported mode, a routing chosen in settings wins, then the config's own routing, then
    // "all" when the config cannot be read. Account mode always routes "game".
    if (Store.MODE_IMPORTED.equals(store.mode())) {
      // An explicit choice wins; otherwise the imported config's own routing.
      String override = store.importedRouting();
      if (override != null) return override;
      TunnelConfig cfg = importedConfig();
      return cfg == null ? "all" : cfg.routing;
    }
    return "game";
  }

  /** Is the target game installed? Re-checked at most every ten seconds. */
  private boolean gameInstalled() {
    long now = System.currentTimeMillis();
    // The home screen ticks once a second and this would otherwise be a binder
    // IPC every second; ten seconds is as fresh as an install/uninstall needs.
    if (now - gameCheckedAt > 10_000L) {
      gameCheckedAt = now;
      try {
        // `getPackageInfo` throws NameNotFoundException when the package is not installed. That
        // sets the cached answer to false.
        getPackageManager().getPackageInfo(Tunnel.GAME_PACKAGE, 0);
        gameCached = true;
      } catch (PackageManager.NameNotFoundException e) {
        gameCached = false;
      }
    }
    return gameCached;
  }

  /**
   * The signature joins status, usage, expiry and subscription fields. Only the ON/OFF of imported
   * or no-account mode decides whether the card is built at all.
   */
  private void renderUsage(boolean imported) {
    // Cheap signature to avoid rebuilding the usage card on every tick.
    String sig = imported ? "imported"
        : account == null ? "none"
        : account.status + account.usedBytes + "/" + account.totalBytes + account.expiresAt
        + account.subscription.subscriber + account.subscription.active
        + account.subscription.planName + account.subscription.expiresAt;
    if (sig.equals(renderedUsageSig)) return;
    renderedUsageSig = sig;
    usageBox.removeAllViews();
    // The box is still emptied first, so switching to imported mode or losing the account removes
    // an old card.
    if (imported || account == null) return;

    LinearLayout card = ui.card();
    LinearLayout head = ui.hbox();
    head.addView(ui.icon(R.drawable.ic_traffic, Ui.TEAL, 20));
    TextView t = ui.title("حجم ترافیک");
    t.setPadding(ui.dp(10), 0, 0, 0);
    head.addView(t, Ui.weight1());
    head.addView(ui.text(account.fullName(), 12.5f, Ui.FAINT, 0), Ui.wrap());
    card.addView(head, Ui.match());

    boolean inactive = !"active".equals(account.status);
    // The usage bar appears when there is a quota, or when the plan is active even with a zero
    // total.
    if (account.totalBytes > 0 || "active".equals(account.status)) {
      UsageBar bar = new UsageBar(this);
      bar.set((float) account.usedFraction(), inactive);
      card.addView(bar, ui.marginTop(12));
      card.addView(ui.text(Fmt.bytes(account.usedBytes) + " از " + Fmt.bytes(account.totalBytes)
          + " مصرف شده", 14, Ui.TEXT, 1), ui.marginTop(8));
    }
    String status;
    int statusColor = 0xFFFCA5A5;
    // Active plans show remaining bytes and, when the expiry string parses to a positive time, the
    // expiry date and days left. Other statuses show a red explanation.
    switch (account.status) {
      case "active":
        status = "باقی‌مانده: " + Fmt.bytes(account.remainingBytes);
        long exp = Fmt.parseIso(account.expiresAt);
        if (exp > 0) {
          status += " · اعتبار تا " + Fmt.jalaliDate(exp, TimeZone.getDefault())
              + " (" + Fmt.fa(Fmt.daysLeft(exp, System.currentTimeMillis())) + " روز)";
        }
        statusColor = Ui.MUTED;
        break;
      case "expired":
        status = "مهلت بسته‌ات تمام شده. برای ادامه از سایت بسته‌ی جدید بگیر.";
        break;
      case "exhausted":
        status = "حجم بسته‌ات تمام شده. برای ادامه از سایت بسته‌ی جدید بگیر.";
        break;
      default:
        status = "بسته‌ی فعالی نداری.";
        break;
    }
    card.addView(ui.text(status, 13, statusColor, 0), ui.marginTop(6));

    // The manage button appears only when the plan is not active.
    if (inactive) {
      TextView manage = ui.button("مدیریت حساب در سایت", R.drawable.ic_external, false);
      String path = account.dashboardUrl != null && account.dashboardUrl.startsWith("http")
          ? account.dashboardUrl : site("/dashboard");
      manage.setOnClickListener(v -> open(path));
      card.addView(manage, ui.marginTop(10));
    }

    usageBox.addView(card, Ui.match());
    // The subscription card is built by `more` from the same account object.
    usageBox.addView(more.subscriptionCard(account), ui.marginTop(10));
  }

  /**
   * The signature covers mode, selection, tunnel phase, connected server and each server's id,
   * latency and online flag. Any change, such as a ping result arriving, rebuilds the whole list.
   */
  private void renderServers(boolean imported) {
    String selected = store.selectedServer();
    StringBuilder sig = new StringBuilder(imported ? "i" : "a").append(selected).append(TunnelState.phase).append(TunnelState.serverId);
    for (Models.Server s : servers) sig.append(s.id).append(s.latency).append(s.online);
    if (sig.toString().equals(renderedServerSig)) return;
    renderedServerSig = sig.toString();
    serverBox.removeAllViews();

    // Imported mode shows only the config's name and host, with no list or selection.
    if (imported) {
      TunnelConfig cfg = importedConfig();
      if (cfg == null) {
        serverBox.addView(ui.sub("کانفیگ ذخیره‌شده خوانده نشد؛ دوباره واردش کن."));
        return;
      }
      TextView host = ui.sub(cfg.host);
      host.setTextDirection(View.TEXT_DIRECTION_LTR);
      serverBox.addView(ui.row(R.drawable.ic_key, cfg.name, host, null));
      return;
    }

    if (servers.isEmpty()) {
      serverBox.addView(ui.sub("فهرست سرورها هنوز گرفته نشده…"));
      TextView retry = ui.link("دوباره امتحان کن");
      // Forcing the refresh bypasses the 15-second throttle and refetches servers as well.
      retry.setOnClickListener(v -> refresh(true));
      serverBox.addView(retry, Ui.wrap());
      return;
    }

    boolean first = true;
    for (Models.Server s : servers) {
      if (!first) serverBox.addView(ui.divider());
      first = false;
      boolean chosen = s.id.equals(selected);
      // -1: still measuring, -2: no answer.
      String pingText = s.latency == -1 ? "در حال سنجش پینگ…"
          : s.latency == -2 ? "پینگ: بدون پاسخ"
          : "پینگ " + Fmt.fa(s.latency) + " میلی‌ثانیه";
      String sub = (s.location.isEmpty() ? "" : s.location + " · ") + (s.online ? pingText : "خارج از دسترس");
      TextView subView = ui.sub(sub);
      // Offline servers are drawn in red, and `selectServer` refuses them.
      if (!s.online) subView.setTextColor(0xFFFCA5A5);
      ImageView trail = ui.icon(chosen ? R.drawable.ic_check : R.drawable.ic_server,
          chosen ? Ui.TEAL : Ui.MUTED, 22);
      LinearLayout row = ui.row(0, s.name, subView, trail);
      row.setBackground(new RippleDrawable(
          ColorStateList.valueOf(0x22FFFFFF), null,
          ui.rounded(Color.WHITE, 0, 10)));
      row.setOnClickListener(v -> selectServer(s));
      serverBox.addView(row, Ui.match());
    }
    TextView again = ui.link("به‌روزرسانی فهرست و پینگ");
    again.setOnClickListener(v -> {
      // All latencies are reset to -1 so each row shows "measuring" until the forced refresh
      // fetches and pings again.
      for (Models.Server s : servers) s.latency = -1;
      renderedServerSig = "";
      refresh(true);
    });
    serverBox.addView(again, Ui.wrap());
  }

  /**
   * The selection is stored and drawn first. If connected to a different server, a new CONNECT is
   * sent; while connecting or disconnecting, the choice is stored without a toast.
   */
  private void selectServer(Models.Server s) {
    if (!s.online) {
      toast("این سرور الان در دسترس نیست");
      return;
    }
    String previous = store.selectedServer();
    store.setSelectedServer(s.id);
    renderedServerSig = "";
    renderHome();
    // Changing server while connected moves the live tunnel.
    TunnelState.Phase ph = TunnelState.phase;
    if (ph == TunnelState.Phase.ON && !s.id.equals(previous)) {
      Log.w("سرور: " + s.name + " (اتصال دوباره)");
      startConnect();
    } else if (ph == TunnelState.Phase.OFF) {
      toast("سرور «" + s.name + "» انتخاب شد");
    }
  }

  /**
   * The card is rebuilt only when the phase or routing changes. Its three texts are rewritten on
   * every call.
   */
  private void renderDetails(TunnelState.Phase phase) {
    String sig = phase + TunnelState.routing;
    if (!sig.equals(detailSig)) {
      detailSig = sig;
      detailBox.removeAllViews();
      if (phase != TunnelState.Phase.ON) return;
      detailBox.addView(ui.section("جزئیات اتصال"));
      LinearLayout c = ui.card();
      routeText = ui.sub("");
      routeText.setTextDirection(View.TEXT_DIRECTION_LTR);
      routeText.setGravity(Gravity.END);
      c.addView(ui.row(R.drawable.ic_route, "مسیر فعال", routeText, null));
      handshakeText = ui.sub("");
      c.addView(ui.row(R.drawable.ic_refresh, "آخرین دست‌دادن", handshakeText, null));
      trafficText = ui.sub("");
      c.addView(ui.row(R.drawable.ic_traffic, "ترافیک تونل", trafficText, null));
      c.addView(ui.row(R.drawable.ic_gamepad, "برنامه‌های داخل تونل",
          ui.sub("game".equals(TunnelState.routing) ? "فقط eFootball" : "همه‌ی برنامه‌ها (به‌جز ZenriVo)"),
          null));
      detailBox.addView(c, Ui.match());
    }
    // routeText is null until the card has been built once in the ON phase.
    if (phase != TunnelState.Phase.ON || routeText == null) return;
    // Per-second updates only change these texts; the card is not rebuilt.
    routeText.setText(TunnelState.fec ? "AmneziaWG + FEC (UDP " + TunnelState.port + ")"
        : "AmneziaWG (UDP " + TunnelState.port + ")");
    long hs = TunnelState.handshakeAge;
    // A negative age means no handshake has happened yet.
    handshakeText.setText(hs < 0 ? "هنوز انجام نشده"
        : Fmt.fa(hs) + " ثانیه پیش");
    trafficText.setText("دریافت " + Fmt.bytes(TunnelState.rx) + " · ارسال " + Fmt.bytes(TunnelState.tx));
  }

  // ─── connection control ──────────────────────────────────────────────────

  private void onPower() {
    // The phase is set to DISCONNECTING before the service acts, so the very next render disables
    // the button and blocks repeat taps.
    TunnelState.Phase ph = TunnelState.phase;
    if (ph == TunnelState.Phase.ON || ph == TunnelState.Phase.CONNECTING) {
      TunnelState.phase = TunnelState.Phase.DISCONNECTING;
      startService(new Intent(this, VpnTunnelService.class).setAction(VpnTunnelService.DISCONNECT));
      renderHome();
      return;
    }
    if (ph == TunnelState.Phase.DISCONNECTING) return;

    String mode = store.mode();
    if (Store.MODE_NONE.equals(mode)) {
      show(Screen.LOGIN);
      return;
    }
    if (Store.MODE_ACCOUNT.equals(mode)) {
      // With no selected server, the toast depends on whether any list arrived, and a forced
      // refresh fetches one.
      if (store.selectedServer() == null) {
        if (servers.isEmpty()) toast("فهرست سرورها هنوز گرفته نشده؛ اینترنت را بررسی کن");
        else toast("اول یک سرور انتخاب کن");
        refresh(true);
        return;
      }
      Models.Account a = account;
      // Only a known non-active status blocks connecting. A null account, such as with no cached
      // data, is let through.
      if (a != null && !"active".equals(a.status)) {
        toast("exhausted".equals(a.status) ? "حجم بسته‌ات تمام شده"
            : "expired".equals(a.status) ? "مهلت بسته‌ات تمام شده" : "بسته‌ی فعالی نداری");
        return;
      }
    }
    // Checked per connect: the game may have been uninstalled since.
    if ("game".equals(routingNow()) && !gameInstalled()) {
      toast("eFootball روی این گوشی نصب نیست");
      return;
    }
    // The notification prompt (at most once) comes before the VPN consent screen.
    askNotifications();

    Intent prep;
    try {
      // `VpnService.prepare` returns null once this app already holds VPN consent, and an Intent
      // for the consent screen otherwise.
      prep = VpnService.prepare(this);
    } catch (RuntimeException e) {
      toast("VPN روی این گوشی در دسترس نیست");
      return;
    }
    if (prep != null) {
      try {
        startActivityForResult(prep, REQ_VPN);
      } catch (ActivityNotFoundException e) {
        toast("VPN روی این گوشی در دسترس نیست");
      }
    } else {
      startConnect();
    }
  }

  private void startConnect() {
    // The shared state is set before starting the service, so `renderHome` shows the busy state
    // and clears the old error at once.
    TunnelState.phase = TunnelState.Phase.CONNECTING;
    TunnelState.busy = "در حال آماده‌سازی…";
    TunnelState.error = null;
    Intent intent = new Intent(this, VpnTunnelService.class).setAction(VpnTunnelService.CONNECT);
    startService(intent);
    renderHome();
    // Re-pull account data after 20 seconds so account changes show up promptly.
    main.postDelayed(() -> refresh(true), 20_000L);
  }

  /** Asks once for the notification permission on Android 13 and later. */
  private void askNotifications() {
    // `POST_NOTIFICATIONS` only needs a runtime request on API 33 and later.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED) return;
    // Ask once.
    android.content.SharedPreferences prefs = getSharedPreferences("ui", MODE_PRIVATE);
    if (prefs.getBoolean("asked_notify", false)) return;
    // The flag is written before the request, so a denied or dismissed prompt is never shown
    // again.
    prefs.edit().putBoolean("asked_notify", true).apply();
    requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
  }

  // ─── settings ────────────────────────────────────────────────────────────

  private void buildSettings() {
    // The local `account` boolean shadows the field, so the account object is read below as
    // `this.account`.
    boolean imported = Store.MODE_IMPORTED.equals(store.mode());
    boolean account = Store.MODE_ACCOUNT.equals(store.mode());

    add(ui.section("اتصال"));
    LinearLayout opts = ui.card();
    boolean speederOk = Native.hasSpeeder(this);
    Switch fec = ui.toggle();
    // The switch shows checked only when the preference is on and `Native.hasSpeeder` reports
    // support; without support it is disabled.
    fec.setChecked(store.fec() && speederOk);
    fec.setEnabled(speederOk);
    // The listener is attached after `setChecked`, so setting the initial state does not write to
    // the store.
    fec.setOnCheckedChangeListener((v, on) -> {
      store.setFec(on);
      if (TunnelState.phase == TunnelState.Phase.ON) toast("از اتصال بعدی اعمال می‌شود");
    });
    opts.addView(ui.row(R.drawable.ic_shield, "ضد گم‌شدن بسته (FEC)",
        ui.sub(speederOk
            ? "هر بسته ۳ بار فرستاده می‌شود؛ لگ ناشی از افت بسته‌ی وای‌فای/اینترنت را حذف می‌کند (مصرف شبکه ۳ برابر)"
            : "روی این گوشی در دسترس نیست"), fec));

    if (imported) {
      opts.addView(ui.divider());
      String routing = routingNow();
      opts.addView(ui.title("برنامه‌های داخل تونل"));
      LinearLayout seg = ui.hbox();
      seg.setBackground(ui.rounded(Ui.SURFACE2, Ui.LINE, 12));
      seg.setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4));
      TextView gameOnly = segment("فقط eFootball", "game".equals(routing));
      TextView wholePhone = segment("همه‌ی برنامه‌ها", "all".equals(routing));
      // Each segment saves the routing and rebuilds settings with `show`, which redraws the
      // selection and leaves the back stack alone.
      gameOnly.setOnClickListener(v -> {
        store.setImportedRouting("game");
        show(Screen.SETTINGS);
      });
      wholePhone.setOnClickListener(v -> {
        store.setImportedRouting("all");
        show(Screen.SETTINGS);
      });
      seg.addView(gameOnly, Ui.weight1());
      seg.addView(wholePhone, Ui.weight1());
      opts.addView(seg, ui.marginTop(8));
      opts.addView(ui.sub("تغییر از اتصال بعدی اعمال می‌شود."), ui.marginTop(6));
    }
    add(opts);

    add(ui.section("حساب"));
    LinearLayout acct = ui.card();
    if (account) {
      Models.Account a = this.account;
      TextView identifier = ui.sub(a == null ? "" : a.identifier);
      identifier.setTextDirection(View.TEXT_DIRECTION_LTR);
      identifier.setGravity(Gravity.END);
      acct.addView(ui.row(R.drawable.ic_user, a == null || a.fullName().isEmpty() ? "حساب کاربری" : a.fullName(),
          identifier, null));
      TextView manage = ui.button("مدیریت حساب و دستگاه‌ها در سایت", R.drawable.ic_external, false);
      manage.setOnClickListener(v -> open(a != null && a.dashboardUrl != null && a.dashboardUrl.startsWith("http")
          ? a.dashboardUrl : site("/dashboard")));
      acct.addView(manage, ui.marginTop(10));
      TextView logout = ui.button("خروج از حساب", R.drawable.ic_logout, false);
      logout.setTextColor(0xFFFCA5A5);
      // Both the account logout and the config delete go through `logout` after confirmation.
      logout.setOnClickListener(v -> confirm("خروج از حساب؟",
          "اتصال قطع می‌شود و این دستگاه از حسابت جدا می‌شود.", "خروج",
          this::logout));
      acct.addView(logout, ui.marginTop(8));
    } else if (imported) {
      TunnelConfig cfg = importedConfig();
      acct.addView(ui.row(R.drawable.ic_key, cfg == null ? "کانفیگ" : cfg.name,
          ui.sub("کانفیگ واردشده"), null));
      TextView del = ui.button("حذف کانفیگ", R.drawable.ic_trash, false);
      del.setTextColor(0xFFFCA5A5);
      del.setOnClickListener(v -> confirm("حذف کانفیگ؟", "اتصال قطع و کانفیگ از این گوشی پاک می‌شود.", "حذف",
          this::logout));
      acct.addView(del, ui.marginTop(10));
    }
    add(acct);

    add(ui.section("آدرس API سایت"));
    LinearLayout api = ui.card();
    // The hint shows the built-in API base, and the field holds the stored override.
    EditText apiField = ui.input(BuildConfig.API_BASE, true, false, false);
    apiField.setText(store.apiOverride());
    api.addView(apiField, Ui.match());
    TextView saveApi = ui.button("ذخیره‌ی آدرس", R.drawable.ic_check, false);
    saveApi.setOnClickListener(v -> saveApiOverride(apiField, v));
    api.addView(saveApi, ui.marginTop(8));
    add(api);

    add(ui.section("درباره"));
    LinearLayout about = ui.card();
    TextView site = ui.button("سایت ZenriVo", R.drawable.ic_globe, false);
    site.setOnClickListener(v -> open(site("/")));
    about.addView(site, Ui.match());
    TextView tut = ui.button("آموزش استفاده", R.drawable.ic_external, false);
    tut.setOnClickListener(v -> open(site("/tutorial")));
    about.addView(tut, ui.marginTop(8));
    TextView log = ui.button("گزارش", R.drawable.ic_log, false);
    log.setOnClickListener(v -> show(Screen.LOG));
    about.addView(log, ui.marginTop(8));
    add(about);
    add(versionLine(), 20);
  }

  private void saveApiOverride(EditText field, View ignored) {
    // The raw field text is stored without trimming.
    store.setApiOverride(field.getText().toString());
    toast("ذخیره شد");
  }

  private TextView segment(String label, boolean selected) {
    // The selected segment gets dark text on a teal background; the other gets muted text and no
    // background.
    TextView t = ui.text(label, 14, selected ? 0xFF02141C : Ui.MUTED, 1);
    t.setGravity(Gravity.CENTER);
    t.setPadding(ui.dp(8), ui.dp(10), ui.dp(8), ui.dp(10));
    if (selected) t.setBackground(ui.rounded(Ui.TEAL, 0, 10));
    return t;
  }

  private void logout() {
    // The mode and token are read before the store is cleared, since the background logout request
    // still needs the token.
    boolean wasAccount = Store.MODE_ACCOUNT.equals(store.mode());
    String token = store.token();
    // A DISCONNECT is sent whenever the phase is not OFF, including while connecting.
    if (TunnelState.phase != TunnelState.Phase.OFF) {
      startService(new Intent(this, VpnTunnelService.class).setAction(VpnTunnelService.DISCONNECT));
    }
    // Best-effort server-side logout. Fire-and-forget: local state is cleared
    // regardless, so a network failure never leaves the user signed in.
    if (wasAccount && token != null) {
      bg.execute(() -> {
        try {
          Api.call(store, "POST", "/api/v1/client/logout", new JSONObject(), token);
        } catch (Exception ignored) {
          // The local sign-out below is what actually matters to the user.
        }
      });
    }
    store.clearAccount();
    account = null;
    // Dropping the parsed config makes a later import or mode check parse fresh text.
    importedCache = null;
    servers = new ArrayList<>();
    Log.w(wasAccount ? "از حساب خارج شدی" : "کانفیگ حذف شد");
    show(Screen.LOGIN);
  }

  // ─── log ─────────────────────────────────────────────────────────────────

  private TextView logText;

  /**
   * Copy puts the whole log text on the clipboard, and clear empties it and redraws.
   */
  private void buildLog() {
    LinearLayout actions = ui.hbox();
    TextView copy = ui.button("کپی", R.drawable.ic_copy, false);
    copy.setOnClickListener(v -> {
      ClipboardManager cm = getSystemService(ClipboardManager.class);
      if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("ZenriVo log", Log.text()));
      toast("گزارش کپی شد");
    });
    TextView clear = ui.button("پاک کردن", R.drawable.ic_trash, false);
    clear.setOnClickListener(v -> {
      Log.clear();
      renderLog();
    });
    actions.addView(copy, Ui.weight1());
    actions.addView(new View(this), new LinearLayout.LayoutParams(ui.dp(8), 1));
    actions.addView(clear, Ui.weight1());
    add(actions);

    LinearLayout card = ui.card();
    logText = ui.text("", 12, Ui.MUTED, 0);
    logText.setTypeface(Typeface.MONOSPACE);
    logText.setTextIsSelectable(true);
    card.addView(logText, Ui.match());
    add(card, 12);
    // Resetting `logSeq` forces `renderLog` to draw even when the log has not changed since it was
    // last shown.
    logSeq = -1;
    renderLog();
  }

  private void renderLog() {
    // Log.seq() changes with the log contents, so an unchanged value skips a `setText` on every
    // tick.
    if (logText == null || Log.seq() == logSeq) return;
    logSeq = Log.seq();
    String text = Log.text();
    logText.setText(text.isEmpty() ? "هنوز چیزی ثبت نشده" : text);
  }

  // ─── tick ────────────────────────────────────────────────────────────────

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (!resumed) return;
      if (screen == Screen.HOME) {
        renderHome();
        long now = System.currentTimeMillis();
        if (Store.MODE_ACCOUNT.equals(store.mode()) && now - accountAt > 60_000L) refresh(false);
      } else if (screen == Screen.LOG) {
        renderLog();
      } else if (screen == Screen.TICKET) {
        more.tickThread();
      }
      // Reposting happens only after the `resumed` check has passed, so pausing ends the loop.
      main.postDelayed(this, 1000);
    }
  };
}
