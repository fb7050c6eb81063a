/*
 * Builds every page of the author account flow in code, from sign-in and registration to the
 * dashboard and the book submission form. Each page starts with buildPage, which clears the shared
 * field registries and installs a fresh view tree. Screen methods then add inputs through
 * addField, which files each EditText under a key so that getFieldText and submitBook can read it
 * back later. Network work goes through runTask, which allows only one job at a time on a single
 * worker thread and tags each job with busyGeneration. The screen, user, books, categories and
 * busy fields carry state between pages.
 */
package com.cydenor.books;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.EdgeToEdge;
import app.ui.AccountResponseTask;
import app.ui.AccountActionTask;
import app.ui.AccountCall;
import app.ui.BookDatabase;
import app.ui.AccountLoginTask;
import app.ui.UiDispatchTask;
import app.ui.BookApi;
import app.ui.InsetsPaddingListener;
import app.ui.AccountNavListener;
import app.ui.ActionClickListener;
import app.ui.AccountRequest;
import app.ui.AccountCallback;
import app.ui.RequestJob;
import app.ui.AuthorSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Optional account flow for author sign-in and book submissions.
 */
public class AccountActivity extends Activity {

    /**
     * A single worker thread, so jobs passed to runTask execute in submission order, one at a
     * time; onDestroy shuts it down.
     */
    public final ExecutorService authExecutor = Executors.newSingleThreadExecutor();
    public AuthorSession apiClient;

    public LinearLayout rootLayout;
    public ProgressBar progressBar;
    public TextView messageView;
    public ScrollView scrollView;
    public LinearLayout contentLayout;
    /**
     * Name of the page now shown; onBackPressed compares it with "dashboard", "otp", "register",
     * "verify" and "reset", and showBookForm sets it to "book".
     */
    public String screen = "login";
    public String otpToken = "";
    public String otpPurpose = "verify";
    /**
     * Prefills the email field each time showAuthScreen builds a page.
     */
    public String email = "";
    /**
     * The signed-in user; while it is non-null, back from any page other than the dashboard
     * returns to the dashboard, and showDashboard reads its "name" and "email".
     */
    public JSONObject user;
    /**
     * The author's submissions; showDashboard reads "data", "stats", "status", "review_state",
     * "review_note" and "id" from each entry.
     */
    public JSONArray books = new JSONArray();
    /**
     * Maps a field key to its EditText on the current page, kept in the order the fields were
     * added; buildPage empties it.
     */
    public final LinkedHashMap<String, EditText> inputs =
            new LinkedHashMap<String, EditText>();
    public final ArrayList<CheckBox> categoryBoxes = new ArrayList<CheckBox>();
    /**
     * Runs parallel to categoryBoxes by index, so entry i holds the id of box i in a one-element
     * array.
     */
    public final ArrayList<long[]> categoryIds = new ArrayList<long[]>();
    public CheckBox registerTermsBox;
    public CheckBox rightsBox;
    public CheckBox acceptTermsBox;
    /**
     * Each row holds the volume name field at index 0 and the URL field at index 1.
     */
    public final ArrayList<EditText[]> volumeRows = new ArrayList<EditText[]>();
    public LinearLayout volumesLayout;
    public JSONArray categories = new JSONArray();
    public BookDatabase catalog;
    /**
     * Set by runTask; while it is true, runTask and submitBook return at once and back closes the
     * activity.
     */
    public boolean busy;
    public boolean otpSent;
    public boolean ready;
    /**
     * Bumped on every page build and on destroy; runTask hands the current value to each job.
     */
    public int busyGeneration;

    public Typeface urduTypeface;
    public static final int NONE = 0;

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        apiClient = new AuthorSession(this);
        catalog = new BookDatabase(this);
        // The category list is read once from the local database and reused by every book form.
        categories = catalog.getCategories();
        try {
            // Falls back to the serif face if the asset can't be loaded, so Urdu text still gets a
            // typeface.
            urduTypeface = Typeface.createFromAsset(getAssets(), "urdu.ttf");
        } catch (Exception ignored) {
            urduTypeface = Typeface.SERIF;
        }
        getWindow().setStatusBarColor(0xFFDFF6EC);
        getWindow().setNavigationBarColor(0xFFDFF6EC);
        // FLAG_SECURE keeps the window content out of screenshots and non-secure displays, which
        // covers the password fields.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // The first page must exist before runTask runs, because runTask shows progressBar and
        // only buildPage creates it.
        showAuthScreen("login");
        // Starts an initial job right away, while the login page is showing.
        runTask(new AccountCall(this, 0), new AccountCall(this, 1));
    }

    @Override public final void onBackPressed() {
        // Checked first: while a job runs, back closes the activity instead of rebuilding a page.
        if (busy) finish();
        else if (user != null && !screen.equals("dashboard")) showDashboard();
        else if (screen.equals("otp") || screen.equals("register")
                || screen.equals("verify") || screen.equals("reset")) {
            // Auth subpages return to login; on the login page with no user, or on the dashboard,
            // the default back behaviour runs.
            showAuthScreen("login");
        } else super.onBackPressed();
    }

    @Override public final void onDestroy() {
        // Raising the generation first means a job still in flight holds an older value than the
        // current one; shutdown refuses new jobs but lets the running one finish.
        busyGeneration++;
        authExecutor.shutdown();
        super.onDestroy();
    }

    public final void buildPage(String title) {
        // Any job started on the previous page now carries an older generation than this page.
        busyGeneration++;
        // Dropping the old page's EditTexts and checkboxes means getFieldText and submitBook read
        // only fields on the new page.
        inputs.clear();
        categoryBoxes.clear();
        categoryIds.clear();
        volumeRows.clear();
        rootLayout = new LinearLayout(this); rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(0xFFF5F8F6);
        rootLayout.setFitsSystemWindows(true);
        // On API 35 and later the window is drawn edge to edge, and an insets listener is attached
        // to the root.
        if (Build.VERSION.SDK_INT >= 35) {
            EdgeToEdge.enableEdgeToEdge(getWindow());
            rootLayout.setOnApplyWindowInsetsListener(new InsetsPaddingListener(0));
        }
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(14), dp(10), dp(14), dp(10));
        top.setBackgroundColor(0xFFDFF6EC);
        TextView back = label(30, 0xFF243631, "‹");
        back.setGravity(Gravity.CENTER); back.setContentDescription("Back");
        top.addView(back, new LinearLayout.LayoutParams(dp(40), dp(46)));
        back.setOnClickListener(new AccountNavListener(this, 0));
        TextView titleView = label(21, 0xFF243631, title);
        top.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView settings = label(12, 0xFF008B75, "App settings");
        settings.setPadding(dp(8), dp(12), dp(8), dp(12));
        settings.setOnClickListener(new AccountNavListener(this, 1));
        top.addView(settings);
        rootLayout.addView(top);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Visibility follows busy, so a page rebuilt during a request still shows progress.
        progressBar.setIndeterminate(true); progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        rootLayout.addView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));
        scrollView = new ScrollView(this);
        contentLayout = new LinearLayout(this); contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dp(20), dp(18), dp(20), dp(30));
        scrollView.addView(contentLayout);
        // Zero height with weight 1 lets the scroll area fill whatever the top bar and progress
        // bar leave.
        rootLayout.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The error line is the first content child and stays hidden until showError reveals it.
        messageView = label(13, 0xFFA74739, "");
        messageView.setVisibility(View.GONE);
        contentLayout.addView(messageView);
        // Replaces the whole previous view tree.
        setContentView(rootLayout);
    }

    /**
     * Buttons are styled TextViews appended to contentLayout; the action is wrapped by
     * ActionClickListener with 0.
     */
    public final void addButton(String text, Runnable action) {
        TextView button = label(14, 0xFF008B75, text);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(14), dp(13), dp(14), dp(13));
        button.setMinHeight(dp(48));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFDFF6EC);
        background.setCornerRadius(dp(11));
        button.setBackground(background);
        button.setContentDescription(text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(10);
        contentLayout.addView(button, params);
        button.setOnClickListener(new ActionClickListener(action, 0));
    }

    // Runs one request at a time; the generation lets stale results be ignored after the page changes.
    public final void runTask(RequestJob operation, AccountCallback callback) {
        // A second call while busy is dropped, not queued.
        if (busy) {
            return;
        }
        busy = true;
        progressBar.setVisibility(View.VISIBLE);
        // Captured before execute, so the job keeps the generation it started with even if a page
        // is built afterwards.
        int generation = busyGeneration;
        UiDispatchTask task = new UiDispatchTask(this, operation, generation, callback, 0);
        authExecutor.execute(task);
    }

    public final void refreshAccount() {
        // Same single-job rule as any other call, so it does nothing while another job runs.
        runTask(new AccountCall(this, 6), new AccountCall(this, 7));
    }

    public final void showAuthScreen(String view) {
        screen = view;
        buildPage("Account");
        // At most one flag is true; any other view, such as "login", gets the sign-in title and
        // button text.
        boolean register = view.equals("register");
        boolean reset = view.equals("reset");
        boolean verify = view.equals("verify");
        contentLayout.addView(label(26, 0xFF243631, register ? "Create author account"
                : (reset ? "Reset password" : (verify ? "Verify your email" : "Welcome back"))));
        addSpacer(10);
        contentLayout.addView(label(14, 0xFF75867E,
                "Login is optional. Browse, read and download free books without an account. Authors verify email and submit books for admin approval."));
        // Only register adds a name field. Reset and verify skip the password field, so
        // getPassword returns "" on those pages.
        if (register) addField("Your name", "name", "", InputType.TYPE_CLASS_TEXT);
        addField("Email address", "email", email,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if (!reset && !verify) {
            addField("Password (12–128 characters)", "password", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        if (register) {
            registerTermsBox = new CheckBox(this);
            registerTermsBox.setText("I accept the Terms and Privacy policy (2026-10-21)");
            contentLayout.addView(registerTermsBox);
        }
        addButton("Read Terms", new AccountActionTask(this, 1));
        addButton("Privacy policy", new AccountActionTask(this, 2));
        addButton(register ? "Create account & send OTP" : (reset ? "Send reset code"
            : (verify ? "Send verification code" : "Sign in")), new AccountLoginTask(this, reset, verify, register));
        addButton("Sign in", new AccountActionTask(this, 3));
        addButton("Create author account", new AccountActionTask(this, 4));
        addButton("Verify email", new AccountActionTask(this, 5));
        addButton("Forgot password", new AccountActionTask(this, 6));
        addSpacer(22);
        TextView note = label(12, 0xFF75867E,
                "Email OTPs need the owner's SMTP setup. Your profile, verified email, hashed credentials and submissions are kept on the configured server; activity counts are approximate. Never share passwords or OTPs. Paid-book checkout is not enabled.");
        contentLayout.addView(note);
    }

    /**
     * Needs user to be non-null, because it reads the name and email from it.
     */
    public final void showDashboard() {
        screen = "dashboard";
        buildPage("Your account");
        contentLayout.addView(label(25, 0xFF243631, "Hello, " + user.optString("name")));
        contentLayout.addView(label(13, 0xFF008B75,
                user.optString("email") + " · Email verified"));
        addSpacer(12);
        contentLayout.addView(label(14, 0xFF75867E,
                "Your private author workspace. The public library still shows everyone's approved books."));
        // Sums counters over every book; a book without "stats" adds nothing, and absent keys read
        // as 0. Example: views of 3 and 5 give "8 views".
        long viewTotal = 0, downloadStarts = 0, completions = 0;
        for (int i = 0; i < books.length(); i++) {
            JSONObject stats = books.optJSONObject(i).optJSONObject("stats");
            if (stats != null) {
                viewTotal += stats.optLong("view");
                downloadStarts += stats.optLong("download_start");
                completions += stats.optLong("download_complete");
            }
        }
        addSpacer(18);
        contentLayout.addView(label(17, 0xFF243631,
            viewTotal + " views  ·  " + downloadStarts
                + " download starts\n" + completions
                + " client-reported completions"));
        contentLayout.addView(label(12, 0xFF75867E,
            "Approximate counts; repeated events are suppressed for 30 minutes. Not verified unique readers, sales or guaranteed earnings. Offline events may be missing."));
        addButton("＋ Submit a book", new AccountActionTask(this, 13));
        contentLayout.addView(label(12, 0xFF75867E, "All books are free. Sponsorship purchasing is not available in Android."));
        addButton("Privacy policy", new AccountActionTask(this, 14));
        addButton("Delete account", new AccountActionTask(this, 15));
        addSpacer(22);
        contentLayout.addView(label(21, 0xFF243631, "My books"));
        // An empty list shows a placeholder line, and the loop below then runs zero times.
        if (books.length() == 0)
            contentLayout.addView(label(14, 0xFF75867E, "No books submitted yet."));
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.optJSONObject(i);
            JSONObject data = book.optJSONObject("data");
            JSONObject stats = book.optJSONObject("stats");
            // A missing stats object is replaced with an empty one, so the count line reads 0 for
            // each counter.
            if (stats == null) stats = new JSONObject();
            // The Urdu title is preferred; the English title is used only when the Urdu one is
            // empty.
            String title = data.optString("title_ur").isEmpty()
                ? data.optString("title_en") : data.optString("title_ur");
            TextView item = label(20, 0xFF243631, title);
            item.setTypeface(urduTypeface);
            item.setPadding(0, dp(18), 0, dp(5));
            contentLayout.addView(item);
            contentLayout.addView(label(12, 0xFF008B75,
                "Public: " + book.optString("status")
                    + " · Review: " + book.optString("review_state")));
            if (!book.optString("review_note").isEmpty())
                contentLayout.addView(label(13, 0xFF75867E, "Admin: "
                    + book.optString("review_note")));
            contentLayout.addView(label(12, 0xFF75867E,
                stats.optLong("view") + " views · "
                    + stats.optLong("download_start")
                    + " starts · " + stats.optLong("download_complete")
                    + " reported completions"));
            // Each button carries its own book object, so the edit form opens prefilled for that
            // submission.
            addButton("Edit submission #" + book.optLong("id"),
                new AccountResponseTask(this, book, 0));
        }
        addSpacer(20);
        addButton("Sign out", new AccountActionTask(this, 0));
    }

    public final void showBookForm(JSONObject original) {
        screen = "book";
        buildPage(original == null ? "Submit a book" : "Edit submission");
        // For a new book an empty object is used, so each optString below returns "" and language
        // defaults to "Urdu".
        JSONObject data = original == null ? new JSONObject() : original.optJSONObject("data");
        TextView warning = label(23, 0xFF243631, "Admin approval required");
        contentLayout.addView(warning);
        contentLayout.addView(label(13, 0xFF75867E,
                "Use files and images you are authorised to publish. Published edits stay in review while the approved version stays live. Free books only."));
        // The slug comes from the top-level book object; the other fields come from its "data".
        addField("Unique slug (optional for a new book)", "slug", original == null ? "" : original.optString("slug"), InputType.TYPE_CLASS_TEXT);
        addField("Urdu title", "title_ur", data.optString("title_ur"), InputType.TYPE_CLASS_TEXT)
            .setTypeface(urduTypeface);
        addField("English title", "title_en", data.optString("title_en"), InputType.TYPE_CLASS_TEXT);
        addField("Urdu author", "author_ur", data.optString("author_ur"), InputType.TYPE_CLASS_TEXT)
            .setTypeface(urduTypeface);
        addField("English author", "author_en", data.optString("author_en"), InputType.TYPE_CLASS_TEXT);
        addField("Language", "language", data.optString("language", "Urdu"), InputType.TYPE_CLASS_TEXT);
        addSpacer(18);
        contentLayout.addView(label(16, 0xFF243631, "Categories — select one or more"));
        JSONArray selectedCategories = data.optJSONArray("categories");
        LinearLayout catBox = new LinearLayout(this); catBox.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < categories.length(); i++) {
            JSONObject raw = categories.optJSONObject(i);
            CheckBox box = new CheckBox(this);
            box.setText(BookApi.stripHtml(raw.optString("name")));
            box.setTextColor(0xFF243631); box.setTextSize(14);
            long id = raw.optLong("id");
            // A box is checked when its id appears in the saved categories. Example: ids 4 and 7
            // with saved [7] check only the second box.
            if (selectedCategories != null)
                for (int j = 0; j < selectedCategories.length(); j++) {
                    if (selectedCategories.optLong(j) == id) box.setChecked(true);
                }
            categoryBoxes.add(box); categoryIds.add(new long[] {id});
            catBox.addView(box);
        }
        // The list is fixed at 210dp with nested scrolling, so a long list scrolls inside the
        // page's own scroll.
        ScrollView catScroll = new ScrollView(this); catScroll.setNestedScrollingEnabled(true); catScroll.addView(catBox);
        contentLayout.addView(catScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(210)));
        addField("Cover image HTTPS URL", "cover", data.optString("cover"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        addField("Reference/source website (optional)", "reference",
                data.optString("reference"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        volumesLayout = new LinearLayout(this); volumesLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(volumesLayout);
        JSONArray sourceVolumes = data.optJSONArray("volumes");
        // A new book, or one with no volumes, starts with one row named "PDF" and an empty URL.
        if (sourceVolumes == null || sourceVolumes.length() == 0) addVolumeRow("PDF", "");
        else for (int i = 0; i < sourceVolumes.length(); i++) {
            addVolumeRow(sourceVolumes.optJSONObject(i).optString("name"), sourceVolumes.optJSONObject(i).optString("url"));
        }
        addButton("＋ Add another volume", new AccountActionTask(this, 7));
        StringBuilder previews = new StringBuilder();
        JSONArray previousPreviews = data.optJSONArray("previews");
        // Saved preview URLs are joined one per line with a trailing newline; submitBook splits
        // them back.
        if (previousPreviews != null) for (int i = 0; i < previousPreviews.length(); i++) {
            previews.append(previousPreviews.optString(i)).append('\n');
        }
        addMultilineInput("Preview image HTTPS URLs (one per line)", "previews", previews.toString());
        addMultilineInput("Urdu description", "description_ur", data.optString("description_ur"));
        addMultilineInput("English description", "description_en", data.optString("description_en"));
        rightsBox = new CheckBox(this);
        rightsBox.setText("I have permission to publish/distribute these PDFs and images.");
        // The rights box is restored from saved data, but acceptTermsBox starts unchecked, so the
        // terms must be accepted on every save.
        rightsBox.setTextSize(13); rightsBox.setTextColor(0xFF243631); rightsBox.setChecked(data.optBoolean("rights"));
        contentLayout.addView(rightsBox);
        acceptTermsBox = new CheckBox(this);
        acceptTermsBox.setText("I accept the publishing Terms (2026-10-21)");
        contentLayout.addView(acceptTermsBox);
        addButton("Read publishing Terms", new AccountActionTask(this, 8));
        // Both buttons pass original, which is null for a new book, with 1 for a draft and 2 for a
        // submission.
        addButton("Save draft", new AccountResponseTask(this, original, 1));
        addButton("Submit for admin review", new AccountResponseTask(this, original, 2));
        addButton("Back to my dashboard", new AccountActionTask(this, 9));
    }

    public final void submitBook(JSONObject original, boolean submit) {
        // Ignored while another job runs.
        if (busy) {
            return;
        }
        String message;
        // Terms acceptance gates everything; without it, only the terms message is shown.
        if (acceptTermsBox.isChecked()) {
            // A new book sends id 0 and revision 0; an edit sends the stored values.
            long id = original == null ? 0L : original.optLong("id");
            JSONObject payload = buildJson("id", id, "revision", original == null ? 0 : original.optInt("revision"),
                    "intent", submit ? "submit" : "draft", "pricing", "free", "rights", rightsBox.isChecked(),
                    "terms", Boolean.TRUE, "terms_version", "2026-10-21");
            // This message is shown if anything below throws, because the catch falls through to
            // the final showError.
            message = "Check your book information and retry.";
            try {
                String[] keys = {"slug", "title_ur", "title_en", "author_ur", "author_en", "language", "cover",
                        "reference", "description_ur", "description_en"};
                for (String key : keys) {
                    // Each value is trimmed, and a key with no field on the page gives "".
                    payload.put(key, getFieldText(key));
                }
                JSONArray selected = new JSONArray();
                JSONArray volumes = new JSONArray();
                JSONArray previewUrls = new JSONArray();
                for (int i = 0; i < categoryBoxes.size(); i++) {
                    if (categoryBoxes.get(i).isChecked()) {
                        // Index i links the box to its id in categoryIds.
                        selected.put(categoryIds.get(i)[0]);
                    }
                }
                // Volume rows without a URL are skipped.
                for (EditText[] row : volumeRows) {
                    // A URL made only of whitespace counts as empty; the name and URL are both
                    // trimmed.
                    if (!row[1].getText().toString().trim().isEmpty()) {
                        volumes.put(buildJson("name", row[0].getText().toString().trim(), "url",
                                row[1].getText().toString().trim()));
                    }
                }
                // Splits on both \n and \r\n. Example: "a\r\n\n b " becomes ["a","b"].
                for (String line : getFieldText("previews").split("\\r?\\n")) {
                    if (!line.trim().isEmpty()) {
                        previewUrls.put(line.trim());
                    }
                }
                payload.put("categories", selected).put("volumes", volumes).put("previews", previewUrls);
                String problem;
                // The title check applies to drafts as well as submissions.
                if (getFieldText("title_ur").isEmpty() && getFieldText("title_en").isEmpty()) {
                    problem = "Add at least one book title.";
                } else {
                    // Drafts may be incomplete; a submission needs rights, a category and a volume.
                    if (!submit || rightsBox.isChecked() && selected.length() != 0 && volumes.length() != 0) {
                        // Returns after starting the job, so no error is shown.
                        runTask(new AccountRequest(this, payload, 0), new AccountCall(this, 5));
                        return;
                    }
                    problem = "Confirm publishing permission, select a category and add a direct PDF URL.";
                }
                showError(problem);
                return;
            } catch (Exception ignored) { }
        } else {
            message = "Read and accept the publishing Terms before saving content.";
        }
        showError(message);
    }

    // Adds the row's fields to the volumes section instead of the main content.
    public final void addVolumeRow(String name, String url) {
        // addField writes into contentLayout, so it is swapped to volumesLayout here and must be
        // restored afterwards, or later fields would land among the volumes.
        LinearLayout oldParent = contentLayout;
        contentLayout = volumesLayout;
        // Keys use the row count before this row is added: the first row gets vol_name_0 and
        // vol_url_0, the second gets _1.
        EditText[] row = new EditText[] {
            addField("Volume name", "vol_name_" + volumeRows.size(), name, InputType.TYPE_CLASS_TEXT),
            addField("Direct PDF HTTPS URL", "vol_url_" + volumeRows.size(), url,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI)
        };
        volumeRows.add(row);
        contentLayout = oldParent;
    }

    public final void addMultilineInput(String text, String key, String value) {
        TextView editor = addField(text, key, value, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Undoes the single-line setting that addField applies, and anchors the text at the top.
        editor.setSingleLine(false); editor.setMinLines(4); editor.setGravity(Gravity.TOP);
    }

    public final EditText addField(String text, String key, String value, int inputType) {
        TextView caption = label(12, 0xFF75867E, text);
        caption.setPadding(0, dp(13), 0, dp(5));
        contentLayout.addView(caption);
        EditText editor = new EditText(this); editor.setText(value); editor.setHint(text);
        editor.setTextSize(15); editor.setTextColor(0xFF243631);
        editor.setSingleLine(true); editor.setInputType(inputType);
        editor.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable field = new GradientDrawable();
        field.setColor(Color.WHITE); field.setCornerRadius(dp(11));
        editor.setBackground(field); editor.setContentDescription(text);
        // Keys ending in "_ur", such as title_ur, author_ur and description_ur, get the Urdu
        // typeface, first-strong direction and right alignment.
        if (key.endsWith("_ur")) {
            editor.setTypeface(urduTypeface);
            editor.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
            editor.setGravity(Gravity.RIGHT);
        }
        contentLayout.addView(editor, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A repeated key replaces the earlier EditText in inputs.
        inputs.put(key, editor);
        return editor;
    }

    public final void addSpacer(int height) {
        View space = new View(this);
        contentLayout.addView(space, new LinearLayout.LayoutParams(1, dp(height)));
    }

    public final TextView label(int size, int color, String text) {
        TextView view = new TextView(this); view.setText(text); view.setTextSize(size);
        view.setTextColor(color); view.setLineSpacing(dp(3), 1);
        return view;
    }

    public final String getFieldText(String key) {
        EditText editor = inputs.get(key);
        // Returns trimmed text, or "" when the page has no field with that key.
        return editor == null ? "" : editor.getText().toString().trim();
    }

    public final String getPassword() {
        EditText editor = inputs.get("password");
        // Not trimmed, so leading and trailing spaces count as part of the password.
        return editor == null ? "" : editor.getText().toString();
    }

    public final void showError(String text) {
        messageView.setText(text);
        messageView.setVisibility(View.VISIBLE);
        // Scrolls to the top because messageView is the first content child.
        scrollView.smoothScrollTo(0, 0);
    }

    public final int dp(float raw) {
        // Rounds to the nearest pixel. Example: at density 2.75, dp(14) gives 38.5 + 0.5 = 39.
        return (int)(raw * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Takes alternating String keys and values, so the count must be even. Example: buildJson("a",
     * 1, "b", "x") gives {"a":1,"b":"x"}. A JSONException ends the loop, keeping the pairs already
     * put.
     */
    public static JSONObject buildJson(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String)pairs[i], pairs[i+1]);
            }
        } catch (JSONException ignored) { }
        return json;
    }

}
