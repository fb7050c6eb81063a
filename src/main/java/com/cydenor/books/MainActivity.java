/*
 * Runs the app's single main screen, rebuilding the whole view tree in code whenever
 * `renderScreen` is called. The `screen` field picks what is built: home, explore, list, detail,
 * downloads or settings. Navigation, intents, back presses and refresh tasks change `screen`,
 * `currentBook`, `cachedBooks` or the paging fields, then call `renderScreen` again. Catalog and
 * book work is sent to a four-thread executor, and each such task is handed a fresh `requestId`.
 * Live per-screen updaters are kept in `pendingUpdates`, which every render empties before
 * building new ones. `onCreate` seeds the local book store once, resets interrupted download
 * tasks, then renders and handles any launch intent.
 */
package com.cydenor.books;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.net.FileImportTask;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import common.RefreshRunnable;

import app.ui.EdgeToEdge;
import app.ui.SearchEditorListener;
import app.ui.DownloadRecord;
import app.ui.NavIcon;
import app.ui.BookDatabase;
import app.ui.KeyValuePair;
import app.ui.BookApi;
import app.ui.InsetsPaddingListener;
import app.ui.CoverLoader;
import app.ui.ReportHelper;
import app.ui.ActionClickListener;
import app.ui.MainAction;
import app.ui.PushSubscriptions;
import app.ui.MainClickListener;
import app.ui.CategoryClickListener;
import app.ui.MainTask;
import app.ui.MainActivityTask;
import app.ui.BookLongClickListener;
import app.ui.ClickActionListener;
import app.ui.DialogClickListener;
import app.ui.DownloadStatusUpdater;
import app.ui.ListLoader;
import app.ui.UiTask;
import app.ui.NavClickListener;
import app.ui.BookFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * `PAGE_SIZE` caps how many stored books `openCategory` reads for the list screen. The two
     * request codes tie the account activity result and the notification permission result back to
     * this activity.
     */
    private static final int REQUEST_SETTINGS = 86, REQUEST_NOTIFICATIONS = 71, PAGE_SIZE = 240;
    /**
     * Recreated on every `renderScreen`, so a reference held from before a render points at views
     * that are no longer shown.
     */
    public LinearLayout rootLayout, contentLayout, navBar;
    public ScrollView scrollView;
    public BookDatabase store;
    /**
     * `screen` selects the branch `renderScreen` builds; any value other than the five named ones
     * falls through to the settings screen.
     */
    public String screen = "home", searchQuery = "";
    /**
     * `requestId` is incremented by `loadCatalog`, `handleAiBookIntent` and `navigateTo`, so each
     * background request started here carries a number newer than any before it.
     */
    public int categoryId = 0, page = 1, requestId = 0;
    public JSONArray cachedBooks = new JSONArray();
    public JSONObject currentBook;
    /**
     * Four worker threads shared by catalog loads, book fetches and the periodic category
     * refreshes; `onDestroy` shuts it down.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(4);
    public String previousScreen = "";
    /**
     * Created during field initialisation on the thread that builds the activity, so posted
     * runnables run on that thread's looper.
     */
    public final Handler handler = new Handler();
    /**
     * Runnables belonging to the current screen only; `renderScreen` clears the list so updaters
     * for discarded views are dropped.
     */
    public final ArrayList<Runnable> pendingUpdates = new ArrayList<>();
    /**
     * Written only by `refreshIfStale`; `onResume` also reads it, against the longer five-minute
     * interval.
     */
    public long lastRefreshTime = 0;
    private static final long REFRESH_INTERVAL_MS = 5 * 60 * 1000;

    /**
     * True between `onResume` and `onPause`.
     */
    public boolean resumed;
    /**
     * Posted by `onResume` and removed by `onPause`, so it is only queued while the activity is in
     * the foreground.
     */
    public final RefreshRunnable periodicRefresh = new RefreshRunnable(1,  this);

    /**
     * Rebuilds the home screen without losing the user's place. It does nothing if the activity is
     * finishing or destroyed, or if another screen is showing. The scroll offset is read before
     * `renderScreen` replaces `scrollView`. It is then handed to a task posted on the new scroll
     * view, which runs only after the rebuilt layout is queued.
     */
    public static void refreshHomeKeepScroll(MainActivity activity) {
        if (activity.isFinishing() || activity.isDestroyed() || !activity.screen.equals("home")) return;
        int y = activity.scrollView.getScrollY();
        activity.renderScreen();
        activity.scrollView.post(new MainActivityTask(activity, y, 1));
    }

    /**
     * End times are compared in whole seconds since the epoch. With now = 1000, a book flagged
     * sponsored with sponsor end 1500 gets "Sponsored". A flag whose end is 1000 or less is
     * ignored. Sponsored is checked first, so a book that is both sponsored and featured shows
     * only "Sponsored". The empty string means no badge.
     */
    public static String badgeFor(JSONObject book) {
        long now = System.currentTimeMillis() / 1000L;
        if (book.optBoolean("_cydenor_sponsored") && book.optLong("_cydenor_sponsor_end") > now) return "Sponsored";
        if (book.optBoolean("_cydenor_featured") && book.optLong("_cydenor_feature_end") > now) return "Featured";
        return "";
    }

    /**
     * Adds a status label, a detail label, a horizontal progress bar and an action row for one
     * download, then builds its updater. The task id is hashed from book id and URL, so the same
     * volume always maps to the same stored task. The updater runs once at once to fill the views,
     * then joins `pendingUpdates` so later ticks can repeat it.
     */
    public final void addDownloadProgress(LinearLayout parent, long bookId, String volumeTitle, String url) {
        final String taskId = BookDatabase.hashId(bookId, url);
        final TextView text = createLabel(16, 0xff7e8982, "");
        final TextView detail = createLabel(15, 0xff202936, "");
        final ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setProgressTintList(ColorStateList.valueOf(0xff2dbf64));
        final LinearLayout actions = createRow();
        parent.addView(text); parent.addView(detail); parent.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(8))); addSpacer(parent, 10);
        parent.addView(actions);
        // A one-element array lets the updater keep the last status it saw between runs, because a
        // captured local cannot be reassigned.
        final String[] lastStatus = {""};
        final Runnable update = new DownloadStatusUpdater(this, taskId, text, bar, detail, lastStatus, actions, bookId, volumeTitle, url);
        update.run();
        pendingUpdates.add(update);
    }

    /**
     * Every label enables kerning through the font feature string.
     */
    public final TextView createLabel(int size, int color, String value) {
        TextView t = new TextView(this);
        t.setText(value); t.setTextSize(size); t.setTextColor(color); t.setFontFeatureSettings("kern");
        return t;
    }
    public final void showToast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
    public final int screenWidthDp() { return (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density); }
    /**
     * Buttons share the row width equally (zero width, weight 1); each button after the first gets
     * a 9dp left gap.
     */
    public final void addButton(LinearLayout row, String text, int background, Runnable action) {
        TextView b = createButton(text, background, action); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(53), 1); if (row.getChildCount() > 0) p.leftMargin = dp(9); row.addView(b, p);
    }
    /**
     * The back icon triggers the caller's `back` runnable. The title takes the remaining width,
     * and a 20dp spacer follows the row.
     */
    public final void addHeader(String title, Runnable back) {
        LinearLayout row = createRow(); row.setBackgroundColor(0xffdcfce8); row.setPadding(dp(5), dp(5), dp(10), dp(5));
        NavIcon archEl_container = new NavIcon(this, "back", 0xff202936);
        row.addView(archEl_container, new LinearLayout.LayoutParams(dp(42), dp(43)));
        archEl_container.setContentDescription("Back");
        archEl_container.setOnClickListener(new ActionClickListener(back, 3));
        row.addView(createLabel(18, 0xff202936, title), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); contentLayout.addView(row); addSpacer(contentLayout, 20);
    }
    public final GradientDrawable roundedBackground(int color, int radius) { GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(radius)); return g; }
    /**
     * Pale green backgrounds get dark green text; any other background gets white text.
     */
    public final TextView createButton(String text, int background, Runnable action) {
        TextView b = createLabel(18, background == 0xffdcfce8 ? 0xff168747 : 0xffffffff, text); b.setGravity(Gravity.CENTER); b.setPadding(dp(15), dp(13), dp(15), dp(13)); b.setBackground(rippleBackground(background, 10)); b.setMinHeight(dp(51)); b.setOnClickListener(new ActionClickListener(action, 4)); b.setContentDescription(text); return b;
    }
    /**
     * The cover height is 1.5 times the given width in dp, so a width of 81 gives about 121dp.
     * Titles are fixed to exactly two lines, ending in an ellipsis, so cards in a grid row line
     * up. The badge row appears only when `badgeFor` returns text. Clicking the card hands the
     * book JSON to a `MainClickListener`.
     */
    public final LinearLayout createBookCard(JSONObject book, int parentWidth) {
        LinearLayout card = createColumn(); card.setGravity(Gravity.TOP); ImageView cover = new ImageView(this); cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(roundedBackground(0xffedf3ed, 10)); cover.setClipToOutline(true); cover.setElevation(dp(3));
        card.addView(cover,new LinearLayout.LayoutParams(MATCH_PARENT, dp(parentWidth * 1.5f)));
        CoverLoader.getInstance(this).loadInto(cover, book, false);
        TextView title = createLabel(14,0xff101711,BookApi.getArabicTitle(book)); title.setTypeface(urduTypeface); title.setTextLocale(new Locale("ur","PK")); title.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG); title.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); title.setIncludeFontPadding(true); title.setLineSpacing(dp(2), 1); title.setMinLines(2); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(dp(2), dp(6), dp(2), dp(6)); card.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        String badge = badgeFor(book); if (!badge.isEmpty()) { TextView tag = createLabel(9, 0xff087b65, badge); tag.setGravity(Gravity.CENTER); card.addView(tag, new LinearLayout.LayoutParams(MATCH_PARENT, dp(14))); }
        card.setForeground(rippleBackground(Color.TRANSPARENT, 10)); card.setOnClickListener(new MainClickListener(this, book, 1)); card.setContentDescription(BookApi.getTitle(book)); return card;
    }
    public final LinearLayout createColumn() { LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); return c; }

    /** Keep the full book JSON for visible downloads, or build a minimal one from the task. */
    public final JSONObject downloadToJson(DownloadRecord task) {
        // A book already in the store is returned as is; otherwise a minimal object holds only the
        // id and the task title under `title.rendered`.
        JSONObject cached = store.getBook(task.book);
        if (cached != null) return cached;
        JSONObject fallback = new JSONObject();
        try {
            fallback.put("id", task.book);
            fallback.put("title", new JSONObject().put("rendered", task.title));
        } catch (JSONException ignored) {}
        return fallback;
    }

    /** Download state key: each task id and whether its PDF file is present. */
    public final String downloadStateKey() {
        // One `id:flag;` entry per task, in the order `listTasks` returns them. The flag is '1'
        // only when the status is "completed" and the file exists. For example, two tasks give
        // "a:1;b:0;". The key changes when a task is added or removed, completes, or loses its
        // file.
        StringBuilder key = new StringBuilder();
        for (DownloadRecord t : store.listTasks()) {
            key.append(t.id).append(':')
                    .append("completed".equals(t.status)
                            && new File(t.path).isFile() ? '1' : '0')
                    .append(';');
        }
        return key.toString();
    }
    /**
     * Converts dp to pixels, rounding to the nearest pixel: 10dp at density 2.625 is 26.25, plus
     * 0.5 is 26.75, which truncates to 26.
     */
    public final int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    public final void loadCatalog(boolean replaceCache) {
        // Category, query and page are copied into finals before the background task starts, so
        // later changes to the fields do not alter this request.
        final int id = ++requestId, category = categoryId, pageNumber = page; final String query = searchQuery; showToast("Loading catalog\u2026");
        executor.execute(new ListLoader(this, category, query, pageNumber, id, replaceCache));
    }
    public final void addSpacer(LinearLayout parent, int height) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height))); }
    /**
     * "account" opens a separate activity and returns without changing `screen`. Every other
     * target clears `currentBook` and bumps `requestId` before rebuilding. Going home first tries
     * a throttled catalog refresh.
     */
    public final void navigateTo(String target) {
        if (target.equals("home")) refreshIfStale();
        if (target.equals("account")) { startActivityForResult(new Intent(this,AccountActivity.class),REQUEST_SETTINGS); return; }
        screen = target; currentBook = null; requestId++; renderScreen();
    }
    /**
     * The extra is removed before the fetch starts, so handling the same intent again, for example
     * from `onCreate` and then `onNewIntent`, returns early at the `hasExtra` check. An id of 0 or
     * less is ignored.
     */
    public final void handleAiBookIntent(Intent intent) {
        if (intent == null || !intent.hasExtra("ai_book")) return;
        long bookId = intent.getLongExtra("ai_book", 0); intent.removeExtra("ai_book");
        if (bookId > 0) { final int id = ++requestId; showToast("Checking public book availability\u2026"); executor.execute(new BookFetcher(this, bookId, id)); }
    }
    /**
     * All three push extras are removed up front so the message is not shown twice. With no book
     * id, the home screen is shown with the title and body in a dialog. A book hidden from the
     * community list only gets a toast. Any other id goes through the same fetch path as an AI
     * book intent.
     */
    public final void handlePushIntent(Intent intent) {
        if (intent == null || !intent.hasExtra("push_title")) return;
        long bookId = intent.getLongExtra("push_book", 0);
        String title = intent.getStringExtra("push_title"), body = intent.getStringExtra("push_body");
        intent.removeExtra("push_title"); intent.removeExtra("push_book"); intent.removeExtra("push_body");
        if (bookId <= 0) { navigateTo("home"); new AlertDialog.Builder(this).setTitle(title).setMessage(body).setPositiveButton("Explore books",new DialogClickListener(this, 1)).setNegativeButton("Close",null).show(); }
        else if (store.isCommunityHidden(bookId)) showToast("This book is no longer listed.");
        else handleAiBookIntent(new Intent().putExtra("ai_book", bookId));
    }
    /**
     * The account activity can ask for the settings screen by returning OK with a true "settings"
     * extra.
     */
    @Override public final void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (request==REQUEST_SETTINGS&&result==RESULT_OK&&data!=null&&data.getBooleanExtra("settings",false)) navigateTo("settings"); }
    /**
     * Only the home screen leaves the activity; every other screen goes back to home.
     */
    @Override public final void onBackPressed() { if (screen.equals("home")) super.onBackPressed(); else navigateTo("home"); }

    public Typeface urduTypeface; @Override public final void onCreate(Bundle state) {
        // Seeding runs while the stored seed version is below 2. The version is written only after
        // all groups and categories are saved, so an exception leaves it unset and seeding is
        // retried on the next launch.
        super.onCreate(state); store = new BookDatabase(this);
        android.content.SharedPreferences bootstrap = getSharedPreferences("bootstrap", MODE_PRIVATE);
        int seedVersion = bootstrap.getInt("seed_version", 0);
        if (seedVersion < 2) try { JSONObject seed = new JSONObject(BookDatabase.readStream(getAssets().open("seed.json"))); JSONArray groups = seed.getJSONArray("groups");
            for (int g = 0; g < groups.length(); g++) { JSONArray old = groups.getJSONArray(g), filtered = new JSONArray();
                // Books the store already returns as visible are skipped, so stored copies are not
                // overwritten by seed data.
                for (int i = 0; i < old.length(); i++) { JSONObject b = old.getJSONObject(i); if (store.getVisibleBook(b.getLong("id")) == null) filtered.put(b); }
                store.saveBooks(filtered); }
            store.saveCategories(seed.getJSONArray("categories")); bootstrap.edit().putInt("seed_version", 2).apply(); }
        catch (Exception e) { Log.e("Seed", "Could not seed", e); }
        // When the download service is not running, tasks left running, queued or pausing cannot
        // still be moving, so they are marked paused.
        if (!DownloadService.running) store.getWritableDatabase().execSQL("UPDATE tasks SET status='paused' WHERE status IN ('running','queued','pausing')");
        // Falls back to the system serif face if the bundled font cannot be loaded; every Urdu
        // label uses this field.
        try { urduTypeface=Typeface.createFromAsset(getAssets(),"urdu.ttf"); } catch(Exception e) { urduTypeface=Typeface.SERIF; }
        getWindow().setStatusBarColor(0xffdcfce8); getWindow().setNavigationBarColor(0xffdcfce8);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // The first render comes before intent handling, so the views exist before any toast or
        // dialog those handlers show.
        if (getIntent().getBooleanExtra("downloads",false)) screen="downloads"; renderScreen(); refreshIfStale();
        handleAiBookIntent(getIntent());
        handlePushIntent(getIntent());
    }
    /**
     * Clears every callback on the handler, including the periodic refresh, so none run after
     * destruction; the executor stops taking new tasks.
     */
    @Override public final void onDestroy() { handler.removeCallbacksAndMessages(null); executor.shutdown(); super.onDestroy(); }

    @Override public final void onNewIntent(Intent intent) {
        // `setIntent` makes later `getIntent` calls see this intent rather than the launch intent.
        super.onNewIntent(intent); setIntent(intent);
        if (intent.getBooleanExtra("downloads", false)) navigateTo("downloads");
        handleAiBookIntent(intent);
        handlePushIntent(intent);
    }

    /**
     * Stops the periodic refresh so it does not run while the activity is in the background.
     */
    @Override public final void onPause() { super.onPause(); resumed = false; handler.removeCallbacks(periodicRefresh); }

    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, which matches a request for a single permission.
        if (requestCode == REQUEST_NOTIFICATIONS) {
            String message;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PushSubscriptions.optIn(this);
                message = "Connecting Android notifications\u2026";
            } else {
                message = "Book notifications were not enabled.";
            }
            showToast(message);
        }
    }

    @Override public final void onResume() {
        super.onResume(); resumed = true;
        // Gated by the five-minute interval, which is stricter than the one-minute check inside
        // `refreshIfStale`, so a resume triggers a refresh only after five minutes.
        if (System.currentTimeMillis() - lastRefreshTime > REFRESH_INTERVAL_MS) refreshIfStale();
        // Finish a pending unsubscribe, or keep an opted-in push subscription current.
        Context appContext = getApplicationContext();
        // Cases: opted in with a token means a sync if one is due; opted in without a token means
        // a refresh. A pending removal while not opted in also means a refresh. Not opted in and
        // nothing pending means no push call at all.
        if (!PushSubscriptions.prefs(appContext).getBoolean("pending_remove", false)
                || appContext.getApplicationContext().getSharedPreferences("push", MODE_PRIVATE).getBoolean("opted", false)) {
            if (appContext.getApplicationContext().getSharedPreferences("push", MODE_PRIVATE).getBoolean("opted", false)) {
                if (PushSubscriptions.hasToken(appContext)) PushSubscriptions.syncIfDue(appContext, false);
                else PushSubscriptions.refresh(appContext);
            }
        } else PushSubscriptions.refresh(appContext);
        // Removing before posting keeps at most one copy of the periodic refresh queued when
        // resume happens repeatedly.
        handler.removeCallbacks(periodicRefresh);
        handler.post(periodicRefresh);
    }

    /**
     * Horizontal padding is in raw pixels (4), not dp; the vertical padding is converted.
     */
    public final TextView createSectionTitle(String value) { TextView t=createLabel(20,0xff202936,value); t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); t.setPadding(4,dp(17),4,dp(13)); return t; }
    /**
     * 1dp rule with 25dp above and 8dp below.
     */
    public final void addDivider(LinearLayout parent) { View v=new View(this); v.setBackgroundColor(0xffe5e8e5); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,dp(1)); p.topMargin=dp(25); p.bottomMargin=dp(8); parent.addView(v,p); }
    /**
     * Shows up to 240 stored books for the category at once, then starts a live catalog load for
     * page 1 with `replaceCache` false.
     */
    public final void openCategory(int id) { categoryId=id; searchQuery=""; page=1; cachedBooks=store.queryBooks(id,PAGE_SIZE,""); screen="list"; renderScreen(); loadCatalog(false); }
    /**
     * Opens the reader only when the task exists and its file is present. Otherwise a toast is
     * shown, and an existing task is marked "error" so the downloads screen lists it as needing a
     * new download.
     */
    public final void openReader(String taskId) {
        DownloadRecord t = store.getTask(taskId);
        if (t != null && new File(t.path).exists()) {
            startActivity(new Intent(this, ReaderActivity.class).putExtra("task", taskId));
            // The fade transition is skipped when system animations are off (duration scale 0).
            if (Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            showToast("PDF file is missing. Please download again.");
            if (t != null) store.updateTaskStatus(taskId, "error", "File missing; cancel and download again.");
        }
    }

    private static final long CATALOG_REFRESH_INTERVAL_MS = 60_000;

    /**
     * Throttled to once a minute. The time is stored before the tasks are queued, so a second call
     * inside that minute returns early even if the first refresh is still running.
     */
    public final void refreshIfStale() {
        long now = System.currentTimeMillis();
        if (now - lastRefreshTime < CATALOG_REFRESH_INTERVAL_MS) return;
        lastRefreshTime = now;
        executor.execute(new MainAction(this, 11));
        // These four category ids are the same ones `renderScreen` shows as home rows. One
        // counter, started at the number of tasks, is shared by all of them.
        int[] pages = {6, 38, 17, 34};
        final AtomicInteger remaining = new AtomicInteger(4);
        for (final int cat : pages)
            executor.execute(new UiTask(this, cat, remaining));
    }

    /**
     * Builds the screen from scratch: root column, scrollable content column and a bottom
     * navigation bar, then one branch per `screen` value. The content animates in only when the
     * screen differs from the previous render.
     */
    public final void renderScreen() {
        // True when the same screen is being rebuilt, for example by a refresh; in that case the
        // entry animation is skipped.
        boolean navigationTransition = screen.equals(previousScreen);
        previousScreen = screen;
        pendingUpdates.clear();
        rootLayout = createColumn(); rootLayout.setBackgroundColor(Color.WHITE);
        rootLayout.setFitsSystemWindows(true);
        // On API 35 and above the window is drawn edge to edge, and the root applies the window
        // insets through its listener.
        if (Build.VERSION.SDK_INT >= 35) {
            EdgeToEdge.enableEdgeToEdge(getWindow()); rootLayout.setOnApplyWindowInsetsListener(new InsetsPaddingListener(2));
        }
        setContentView(rootLayout);
        scrollView = new ScrollView(this); scrollView.setFillViewport(true); contentLayout = createColumn(); contentLayout.setPadding(dp(18), dp(15), dp(18), dp(22)); scrollView.addView(contentLayout);
        rootLayout.addView(scrollView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        navBar = createRow(); navBar.setBackgroundColor(0xffdcfce8); rootLayout.addView(navBar,new LinearLayout.LayoutParams(MATCH_PARENT,dp(60)));
        String[] navTitles={"Home", "Explore", "Downloads", "Account"},navTargets={"home", "explore", "downloads", "account"};
        // The item whose target equals the current screen gets the green tint. The "account" item
        // opens a separate activity through `navigateTo`.
        for(int n=0;n<4;n++){ final String target=navTargets[n]; NavIcon icon=new NavIcon(this,target,screen.equals(target)?0xff2dbf64:0xff101b15); LinearLayout item=createColumn(); item.setGravity(Gravity.CENTER); item.setBackground(rippleBackground(Color.TRANSPARENT,12)); item.addView(icon,new LinearLayout.LayoutParams(dp(29),dp(29))); item.setContentDescription(navTitles[n]); item.setOnClickListener(new NavClickListener(this, target, 2)); navBar.addView(item,new LinearLayout.LayoutParams(0,MATCH_PARENT,1)); }
        if (screen.equals("home")) {
            // Before 12 gives "Morning", before 17 gives "Afternoon", otherwise "Evening"; hour 14
            // shows "Good Afternoon".
            LinearLayout hero=createRow(); hero.setPadding(dp(6),dp(15),0,dp(15)); LinearLayout text=createColumn(); int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY); String greeting = hour < 12 ? "Morning" : (hour < 17 ? "Afternoon" : "Evening");
            text.addView(createLabel(22,0xff2dbf64,"Good\n" + greeting)); TextView tag=createLabel(33, 0xff111713, "Study star!"); tag.setTypeface(Typeface.DEFAULT, Typeface.BOLD); addSpacer(text, 12); text.addView(tag); hero.addView(text,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); hero.addView(logo,new LinearLayout.LayoutParams(dp(142), dp(158))); contentLayout.addView(hero); addSearchBar();
            addCategoryRow(6, "Dars e Nizami (Urdu)"); addCategoryRow(38, "Qur\u2019an Translations and Tafsir"); addCategoryRow(17, "Hadith collection"); addCategoryRow(34, "Seerat and History"); TextView foot=createLabel(11, 0xff7e8982, "Shelfwise \u00b7 Catalog from Best Urdu Books"); foot.setGravity(Gravity.CENTER); addSpacer(contentLayout,20); contentLayout.addView(foot);
        } else if (screen.equals("explore")) {
            contentLayout.addView(createSectionTitle("Explore books")); addSearchBar(); JSONArray categories = store.getCategories();
            // "||" in category names is shown as a middle dot. Names containing any character in
            // U+0600–U+06FF use the Urdu typeface. Null entries are skipped.
            for (int i=0;i<categories.length();i++){ JSONObject c=categories.optJSONObject(i); if(c==null)continue; String name=BookApi.stripHtml(c.optString("name")).replace("||"," \u00b7 "); TextView row=createLabel(17, 0xff202936, name); row.setPadding(dp(14),dp(17),dp(14),dp(17)); row.setBackground(roundedBackground(0xfff3f8f4,12)); if(name.matches(".*[\\u0600-\\u06ff].*")) row.setTypeface(urduTypeface); contentLayout.addView(row,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); addSpacer(contentLayout,10); row.setOnClickListener(new MainClickListener(this, c, 2));} 
        } else if (screen.equals("list")) {
            addHeader(searchQuery.isEmpty()?"Books":"Search: "+searchQuery, new MainAction(this, 2)); addSearchBar(); TextView note=createLabel(12, 0xff7e8982, "Cached books \u00b7 refresh uses live catalog"); contentLayout.addView(note); addSpacer(contentLayout,15);
            if(cachedBooks.length()==0) contentLayout.addView(createLabel(16, 0xff7e8982, "No cached matches yet. Loading catalog\u2026"));
            // Four columns, each sized from the screen width minus 18dp padding on each side and
            // three 10dp gaps. A 392dp screen gives (392 − 36 − 30) / 4 = 81dp. The width never
            // goes below 40dp.
            GridLayout grid=new GridLayout(this); grid.setColumnCount(4); int gap=10, width=Math.max(40, (screenWidthDp()-(18*2)-(gap*3))/4);
            // The fourth card in each row gets no right margin, so the row fits exactly in the
            // content width.
            for(int i=0;i<cachedBooks.length();i++){ JSONObject book=cachedBooks.optJSONObject(i); if(book==null)continue; GridLayout.LayoutParams p=new GridLayout.LayoutParams(); p.width=dp(width); p.height=GridLayout.LayoutParams.WRAP_CONTENT; p.rightMargin=((i % 4)==3)?0:dp(gap); p.bottomMargin=dp(12); grid.addView(createBookCard(book,width),p); }
            contentLayout.addView(grid); contentLayout.addView(createButton("Load more books", 0xffdcfce8, new MainAction(this, 3)));
        } else if (screen.equals("detail")) {
            // `navigateTo` calls `renderScreen` again, so the detail branch exits only after the
            // home screen is built.
            if (currentBook==null) navigateTo("home");
            else if (ReportHelper.isPublisherBlocked(this, currentBook)) { showToast("This publisher is blocked. Manage blocks in Settings."); navigateTo("home"); }
            else {
            final JSONObject book=currentBook; addHeader("Book details", new MainAction(this, 0));
            contentLayout.addView(createButton("Report book / publisher \u00b7 Block publisher", 0xffdcfce8, new FileImportTask(this, book, 4)));
            String boost=badgeFor(book); if(!boost.isEmpty()) contentLayout.addView(createLabel(13, 0xff087b65, boost + " placement"));
            LinearLayout header=createRow();header.setGravity(Gravity.TOP);ImageView cover=new ImageView(this);cover.setScaleType(ImageView.ScaleType.FIT_CENTER);CoverLoader.getInstance(this).loadInto(cover,book,false);header.addView(cover,new LinearLayout.LayoutParams(dp(102),dp(155)));TextView detailTitle=createLabel(23,0xff202936,BookApi.getArabicTitle(book));detailTitle.setTypeface(urduTypeface);detailTitle.setGravity(Gravity.RIGHT); detailTitle.setPadding(dp(15),0,0,dp(15)); header.addView(detailTitle,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));contentLayout.addView(header);addSpacer(contentLayout,20);
            TextView legal=createLabel(13,0xff6e642f,"Files download here, without opening another website. Source availability and book rights vary; no Creative Commons license is assumed."); legal.setPadding(dp(15),dp(13),dp(15),dp(13)); legal.setBackgroundColor(0xfffffac2); contentLayout.addView(legal);contentLayout.addView(createSectionTitle("Previews")); ImageView preview=new ImageView(this); preview.setScaleType(ImageView.ScaleType.FIT_START); CoverLoader.getInstance(this).loadInto(preview,book,false); contentLayout.addView(preview,new LinearLayout.LayoutParams(dp(155),dp(235))); addSpacer(contentLayout,15); contentLayout.addView(createLabel(12,0xff7e8982,"Cover preview from the source. Full pages are available in the reader after downloading."));
            if(book.optString("_cydenor_source").equals("kitabosunnat")) { contentLayout.addView(createLabel(12,0xff7e8982,"Source: Kitab-o-Sunnat \u00b7 source-listed TOC, not verified PDF content")); TextView toc=createLabel(18,0xff078667,"فہرستِ مضامین / Source TOC →"); toc.setTypeface(urduTypeface);toc.setPadding(0,dp(14),0,dp(14));toc.setOnClickListener(new MainClickListener(this, book, 0)); contentLayout.addView(toc);}
            // Prefer explicit multi-volume rows when present instead of parsing HTML links as volumes.
            ArrayList<KeyValuePair> volumes = new ArrayList<>(); JSONArray explicitVolumes = book.optJSONArray("_cydenor_volumes");
            if (explicitVolumes != null) {
                for (int i = 0; i < explicitVolumes.length(); i++) {
                    JSONObject v = explicitVolumes.optJSONObject(i);
                    if (v != null && v.optString("url").startsWith("https://"))
                        volumes.add(new KeyValuePair(v.optString("url"), v.optString("name", "PDF")));
                }
            } else {
                HashSet<String> seenUrls = new HashSet<>();
                // Scans anchor tags in the book's HTML content, taking the href and inner HTML of
                // each. Case-insensitive and DOTALL, so links spanning lines match.
                Matcher anchorMatcher = Pattern.compile("<a\\b[^>]*href\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>(.*?)</a>",Pattern.CASE_INSENSITIVE|Pattern.DOTALL).matcher(BookApi.getContent(book));
                while(anchorMatcher.find()){String rawUrl=BookApi.stripHtml(anchorMatcher.group(1)).replace("http://", "https://"),label=BookApi.stripHtml(anchorMatcher.group(2)); try{ URL parsedUrl=new URL(rawUrl); String host=parsedUrl.getHost().toLowerCase(Locale.ROOT); boolean direct=rawUrl.toLowerCase(Locale.ROOT).matches(".*\\.pdf(?:[/?#].*)?$") || host.equals("www.mediafire.com") || host.equals("mediafire.com") || host.equals("drive.google.com"); if(direct&&seenUrls.add(rawUrl)){ if(label.isEmpty()||label.equalsIgnoreCase("Link 1")||label.equalsIgnoreCase("Link 2")){String file="";for(String p:parsedUrl.getPath().split("/")) if(p.toLowerCase(Locale.ROOT).contains(".pdf")) file=p; try{file=URLDecoder.decode(file,"UTF-8");}catch(Exception ignored){} label=(file.isEmpty()?"Book PDF":file.replace("_"," ").replace(".pdf",""))+ " \u00b7 " + (host.contains("archive")?"Archive.org":"Alternate source");} volumes.add(new KeyValuePair(rawUrl,label));}}catch(Exception ignored){}}
            }
            if(volumes.isEmpty()) contentLayout.addView(createLabel(16,0xff7e8982,"No supported PDF download link was found for this book."));
            // Volumes are numbered from 1 after the title. The label is shown and passed as the
            // volume title, and the URL is passed to the progress block, so each volume gets its
            // own download row.
            for(int index=0;index<volumes.size();index++){ final KeyValuePair volume=volumes.get(index); addSpacer(contentLayout,20); TextView volumeTitle=createLabel(21,0xff202936,BookApi.getArabicTitle(book)+" — "+(index+1)); volumeTitle.setTypeface(urduTypeface); volumeTitle.setGravity(Gravity.RIGHT); volumeTitle.setLineSpacing(dp(8),1); contentLayout.addView(volumeTitle); TextView urlView=createLabel(12,0xff7e8982,volume.value); urlView.setMaxLines(3); urlView.setPadding(0,dp(8),0,dp(10)); contentLayout.addView(urlView); addDownloadProgress(contentLayout, book.optLong("id"), volume.value, volume.key); addDivider(contentLayout); }
            // Shows at most 20 lines of the description with its HTML stripped.
            addSpacer(contentLayout,20); TextView info=createLabel(15,0xff7e8982,BookApi.stripHtml(BookApi.getContent(book))); info.setTypeface(urduTypeface); info.setLineSpacing(dp(9),1); info.setMaxLines(20); contentLayout.addView(info);
            }
        } else if (screen.equals("downloads")) {
            contentLayout.addView(createSectionTitle("My downloads")); contentLayout.addView(createLabel(13, 0xff7e8982, "Tap a cover to read offline. Long-press a book for details or removal.")); addSpacer(contentLayout, 15); ArrayList<DownloadRecord> tasks = store.listTasks();
            ArrayList<DownloadRecord> completedTasks = new ArrayList<>();
            ArrayList<DownloadRecord> activeTasks = new ArrayList<>();
            for (DownloadRecord task : tasks) {
                // A completed task whose file is gone becomes "error" in memory and in the store.
                // It is then listed under downloads in progress, where the resume action applies.
                if ("completed".equals(task.status) && !new File(task.path).isFile()) { task.status = "error"; task.error = "PDF file is missing. Tap Resume to download again."; store.updateTaskStatus(task.id, "error", task.error); }
                if ("completed".equals(task.status)) completedTasks.add(task);
                else activeTasks.add(task);
            }
            // With no tasks at all, only the empty-shelf message appears.
            if(tasks.isEmpty()){ addSpacer(contentLayout,45); contentLayout.addView(createLabel(20,0xff202936,"Your bookshelf is waiting. Open a book and tap Download.")); }
            if (!activeTasks.isEmpty()) {
                contentLayout.addView(createSectionTitle("Downloads in progress"));
                for (DownloadRecord task : activeTasks) {
                    TextView title = createLabel(17, 0xff202936, BookApi.getArabicTitle(downloadToJson(task)));
                    title.setTypeface(urduTypeface); title.setPadding(0,dp(12),0,dp(6)); contentLayout.addView(title);
                    contentLayout.addView(createLabel(13, 0xff7e8982, task.title)); addSpacer(contentLayout,8); addDownloadProgress(contentLayout, task.book, task.title, task.url); addDivider(contentLayout);
                }
            }
            if(!completedTasks.isEmpty()){
                contentLayout.addView(createSectionTitle("Downloaded books (" + completedTasks.size() + ")"));
                GridLayout downloadedGrid = new GridLayout(this); downloadedGrid.setColumnCount(4); downloadedGrid.setTag("downloaded-books-grid");
                // Same column-width formula as the list grid.
                int gap = 10, cardWidth = Math.max(40, (screenWidthDp() - (18 * 2) - (gap * 3)) / 4);
                for (int index = 0; index < completedTasks.size(); index++) {
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams(); params.width=dp(cardWidth); params.height=GridLayout.LayoutParams.WRAP_CONTENT; params.rightMargin=((index % 4)==3)?0:dp(gap); params.bottomMargin=dp(15);
                    DownloadRecord task=completedTasks.get(index); JSONObject book=downloadToJson(task);
                    LinearLayout card=createColumn(); card.setGravity(Gravity.TOP); ImageView cover=new ImageView(this); cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    cover.setBackground(roundedBackground(0xffedf3ed,10)); cover.setClipToOutline(true); cover.setElevation(dp(3)); card.addView(cover,new LinearLayout.LayoutParams(MATCH_PARENT,dp(cardWidth*1.5f)));
                    // The last argument is true here but false for every catalog cover.
                    CoverLoader.getInstance(this).loadInto(cover, book, true);
                    TextView title=createLabel(14,0xff101711,BookApi.getArabicTitle(book)); title.setTypeface(urduTypeface); title.setTextLocale(new Locale("ur", "PK")); title.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG); title.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); title.setIncludeFontPadding(true); title.setLineSpacing(dp(2),1); title.setMinLines(2); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(dp(2),dp(6),dp(2),dp(6)); card.addView(title,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
                    TextView subtitle=createLabel(10,0xff7e8982,task.title); subtitle.setGravity(Gravity.CENTER_HORIZONTAL); subtitle.setMaxLines(2); subtitle.setEllipsize(TextUtils.TruncateAt.END); card.addView(subtitle,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
                    // The task id is set as the tag, so the card can be found in the grid by task.
                    card.setForeground(rippleBackground(Color.TRANSPARENT, 10)); card.setTag(task.id); card.setContentDescription("Read " + BookApi.getTitle(book) + " · " + task.title + " · Downloaded");
                    // A tap goes to a `NavClickListener` with the task; a long press is handled by
                    // `BookLongClickListener`.
                    card.setOnClickListener(new NavClickListener(this, task, 3)); card.setOnLongClickListener(new BookLongClickListener(this, task)); downloadedGrid.addView(card,params);
                }
                contentLayout.addView(downloadedGrid);
            } else if (!activeTasks.isEmpty()) {
                addSpacer(contentLayout, 18);
                contentLayout.addView(createLabel(14, 0xff7e8982, "Completed books will appear here with their covers."));
            }
            // The key is taken after the missing-file downgrades above, so it matches the statuses
            // now in the store.
            final String downloadsStateKey = downloadStateKey();
            pendingUpdates.add(new MainTask(this, downloadsStateKey, 0));
        } else {
            contentLayout.addView(createSectionTitle("Settings"));
            contentLayout.addView(createButton("Privacy policy", 0xffdcfce8, new MainAction(this, 4)));
            contentLayout.addView(createButton("Terms & publishing rules", 0xffdcfce8, new MainAction(this, 5)));
            contentLayout.addView(createButton("Delete account / web request", 0xffdcfce8, new MainAction(this, 6)));
            contentLayout.addView(createButton("Privacy / support contact", 0xffdcfce8, new MainAction(this, 7)));
            // The count is the size of the stored set of blocked publisher ids, or 0 when none is
            // saved.
            contentLayout.addView(createButton("Blocked publishers: " + getSharedPreferences("publisher_blocks", MODE_PRIVATE).getStringSet("ids", Collections.emptySet()).size() + " \u00b7 Unblock all", 0xffdcfce8, new MainAction(this, 8)));
            TextView info=createLabel(22,0xff202936,"Shelfwise 📚\nNative Android · Version 1.6.3");
             contentLayout.addView(info); addSpacer(contentLayout,25);
            contentLayout.addView(createLabel(19, 0xff202936, "Urdu reading font"));
            TextView sample=createLabel(25,0xff202936,"کتاب علم کا چراغ ہے"); sample.setTypeface(urduTypeface); sample.setPadding(0,dp(16),0,dp(15)); contentLayout.addView(sample);
            contentLayout.addView(createLabel(13, 0xff7e8982, "Noto Naskh Arabic · clear Urdu text · bundled locally"));
             addDivider(contentLayout);
            contentLayout.addView(createSectionTitle("Books backend"));
            contentLayout.addView(createLabel(13, 0xff7e8982, "Default: https://books.example/\nIf its books PHP API is not installed, the original public book catalog is used. The same backend also registers your opted-in Android push subscription."));
            addSpacer(contentLayout,10); contentLayout.addView(createButton("Configure backend URL", 0xffdcfce8, new MainAction(this, 9)));
            addDivider(contentLayout); contentLayout.addView(createSectionTitle("Android book notifications"));
            contentLayout.addView(createLabel(14, 0xff7e8982, "Optional: receive book reminders about every 4 hours and custom announcements from Shelfwise. Turning this off stops book messages, not the progress for downloads you start."));
            // The status label is handed to an updater in `pendingUpdates`, so it can be rewritten
            // while this screen stays shown.
            addSpacer(contentLayout,12); TextView notificationStatus=createLabel(13,0xff20834b,PushSubscriptions.getStatusText(this)); contentLayout.addView(notificationStatus); pendingUpdates.add(new FileImportTask(this, notificationStatus, 5));
            addSpacer(contentLayout,12); contentLayout.addView(createButton("Enable book notifications",0xffdcfce8,new MainAction(this, 10)));
            addSpacer(contentLayout,8); contentLayout.addView(createButton("Refresh connection",0xffdcfce8,new MainAction(this, 12)));
            addSpacer(contentLayout,8); contentLayout.addView(createButton("Turn off book notifications",0xff202936,new MainAction(this, 13)));
            addDivider(contentLayout);
            contentLayout.addView(createSectionTitle("Downloads & permissions"));
            contentLayout.addView(createLabel(14, 0xff7e8982, "Internet: catalog and PDFs. Android 13+ notification permission: download progress, plus book updates only if you separately opt in above. Android 6–9 storage permission: public Downloads copies. Android 10+ uses MediaStore without broad storage permission. If public export is unavailable, PDFs still open in-app and the reader offers Save copy.\n\nResume uses actual partial bytes and server Range support. If a source ignores Range, the download restarts safely at 0. HTML/CAPTCHA/login pages are not bypassed and never redirected to an external browser."));
            addDivider(contentLayout);
            contentLayout.addView(createSectionTitle("Privacy & sources"));
            contentLayout.addView(createLabel(14, 0xff7e8982, "Catalog: Best Urdu Books. Files remain hosted at their original sources. Book metadata and download records are kept in local SQLite on this phone; no account is required for reading. Optional author accounts store a verified email, profile and submissions on the server; their bearer token is encrypted with Android Keystore in app-private storage. Views/download events are approximate client reports. The configured backend and source/file hosts receive network requests, including the phone’s IP. Firebase Cloud Messaging is used only for opted-in Android notifications. No third-party advertising or analytics SDK is included. Our own server counts approximate book views/downloads; details are in the full privacy policy.\n\nApp-private PDFs are removed when the app is uninstalled. Public Downloads copies remain. Only distribute books and covers with authorization. Contact support to report copyright concerns. Logo provided by the app owner; font licensed under SIL OFL."));
        }
        // Starts fully transparent and 8dp lower, then eases into place over 180 ms; skipped when
        // system animations are disabled.
        if (!navigationTransition && Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f) {
            contentLayout.setAlpha(0f); contentLayout.setTranslationY(dp(8));
            contentLayout.animate().alpha(1f).translationY(0f).setDuration(180).setInterpolator(new DecelerateInterpolator()).start();
        }
    }
    /**
     * Translucent green ripple over a rounded fill of the given color, with a white rounded mask
     * that keeps the ripple inside the corners.
     */
    public final RippleDrawable rippleBackground(int color, int radius) { return new RippleDrawable(ColorStateList.valueOf(0x252dbf64), roundedBackground(color, radius), roundedBackground(0xffffffff, radius)); }
    /**
     * Rows centre their children vertically.
     */
    public final LinearLayout createRow() { LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); return r; }
    /**
     * The bar is appended to `contentLayout`, so it must be called after `renderScreen` has
     * created that column. The search action on the keyboard and a tap on the search icon both act
     * on the same `EditText`. The AI chip gets a `NavClickListener` with that text field.
     */
    public final void addSearchBar(){LinearLayout s=createRow(); s.setPadding(dp(15),0,dp(10),0); s.setBackground(roundedBackground(0xffffffff,17)); s.setElevation(dp(4)); NavIcon icon=new NavIcon(this,"search",0xff2dbf64); s.addView(icon,new LinearLayout.LayoutParams(dp(28), dp(28))); EditText e=new EditText(this); e.setSingleLine(true); e.setTextSize(17); e.setHint("Search a book here.."); e.setTextColor(0xff202936); e.setHintTextColor(0xffa0a5a1); e.setBackgroundColor(Color.TRANSPARENT); e.setPadding(dp(12),0,0,0); e.setImeOptions(EditorInfo.IME_ACTION_SEARCH); s.addView(e,new LinearLayout.LayoutParams(0,MATCH_PARENT,1)); e.setOnEditorActionListener(new SearchEditorListener(this, e)); icon.setOnClickListener(new ClickActionListener(e, 2));
        TextView ai=createLabel(13,0xff078667,"✧ AI");ai.setGravity(Gravity.CENTER);ai.setBackground(roundedBackground(0xffe0f4e8,9));ai.setContentDescription("Open optional AI Assistant");s.addView(ai,new LinearLayout.LayoutParams(dp(53),dp(46)));ai.setOnClickListener(new NavClickListener(this, e, 1));
        TextView sideMenu=createLabel(22,0xff078667,"☷");sideMenu.setGravity(Gravity.CENTER);sideMenu.setContentDescription("Sources and Fehrist");s.addView(sideMenu,new LinearLayout.LayoutParams(dp(36),dp(48)));sideMenu.setOnClickListener(new ClickActionListener(this, 1)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,dp(59));p.bottomMargin=dp(23);p.topMargin=dp(8);contentLayout.addView(s,p);}

    /**
     * Adds a titled row with an arrow that opens the category. A grid of at most 12 stored books
     * follows, which is three rows of four, then a divider. The card width uses the same formula
     * as the list grid.
     */
    public final void addCategoryRow(int category, String name){ LinearLayout row=createRow(); row.addView(createSectionTitle(name), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); TextView arrow=createLabel(25, 0xff219951, "\u279c"); arrow.setGravity(Gravity.CENTER); arrow.setBackground(roundedBackground(0xfff4f5f4, 25)); row.addView(arrow, new LinearLayout.LayoutParams(dp(34), dp(34))); arrow.setContentDescription("Explore " + name); arrow.setOnClickListener(new CategoryClickListener(this, category)); contentLayout.addView(row); GridLayout grid=new GridLayout(this); grid.setColumnCount(4); JSONArray categoryBooks = store.queryBooks(category, 12, ""); int gap=10,width=Math.max(40,(screenWidthDp()-(18*2)-(gap*3))/4); for(int b=0;b<Math.min(12,categoryBooks.length());b++){JSONObject book=categoryBooks.optJSONObject(b); GridLayout.LayoutParams p=new GridLayout.LayoutParams();p.width=dp(width);p.height=WRAP_CONTENT;p.rightMargin=((b%4)==3)?0:dp(gap);p.bottomMargin=dp(12); grid.addView(createBookCard(book,width),p);} contentLayout.addView(grid); addDivider(contentLayout); }
}
