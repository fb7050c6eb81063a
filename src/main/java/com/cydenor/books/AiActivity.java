/*
 * Builds an AI question-and-answer screen in code, checks whether the backend AI is available, and
 * sends questions to a JSON endpoint over HTTPS. onCreate builds the views, then checkAvailability
 * and askQuestion both go through requestAi, which marks a request in flight, locks the controls
 * and hands the work to a single background thread. callApi does the blocking HTTP round trip. The
 * hidden mode spinner holds the chosen mode, read by refreshModeUi and askQuestion. No question is
 * sent until the consent checkbox, shown inside the consent dialog, is ticked; until then
 * askQuestion opens that dialog instead.
 */
package com.cydenor.books;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.net.ProviderFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.SparkleIcon;
import app.ui.EdgeToEdge;
import app.ui.AiSpinnerListener;
import app.ui.MaxWidthLayout;
import app.ui.JsonCallback;
import app.ui.JsonRequest;
import app.ui.UiDispatchTask;
import app.ui.InsetsPaddingListener;
import app.ui.ActionClickListener;
import app.ui.AuthorSession;
import app.ui.AiActivityTask;
import app.ui.ClickActionListener;
import app.ui.NoOpDialogListener;
import app.ui.DismissListener;
import app.ui.AiStatusCallback;
import app.ui.ConsentClickListener;
import app.ui.UiTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AiActivity extends Activity {
    /**
     * Kept as the named zero constant for callers; nothing in this class reads it.
     */
    public static final int NONE = 0;
    public LinearLayout rootLayout;
    public LinearLayout scrollContent;
    public ScrollView scrollView;
    public TextView statusText, sendButton, chatModeButton, booksModeButton, clearButton;
    public ProgressBar progressBar;
    public EditText questionInput;
    public Spinner modeSpinner;
    public CheckBox consentCheckBox;
    public android.app.AlertDialog consentDialog;
    public LinearLayout messageList;
    public MaxWidthLayout introView, composerPanel;
    public Typeface urduTypeface;
    /**
     * Earlier chat turns sent with each question; askQuestion copies it into the payload rather
     * than passing this array itself.
     */
    public JSONArray history = new JSONArray();
    /**
     * A single worker thread, so background requests run one at a time and off the main thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Snapshot by requestAi and passed to the background task; onDestroy increments it, so a
     * snapshot taken before destruction no longer matches this field.
     */
    public int generation = 0;
    /**
     * Together these decide whether the send button is enabled; see updateControls.
     */
    public boolean aiAvailable = false, requestInFlight = false;

    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        // If the font asset cannot be loaded, falls back to the serif typeface, so every later
        // setTypeface(urduTypeface) call gets a usable font.
        try { urduTypeface = Typeface.createFromAsset(getAssets(), "urdu.ttf"); }
        catch (Exception ignored) { urduTypeface = Typeface.SERIF; }
        // SourceActivity, a subclass, gets green system bars; this screen gets bars that match the
        // ends of its background gradient.
        getWindow().setStatusBarColor(this instanceof SourceActivity
                ? 0xFFDDF5E7 : 0xFFFCFCFE);
        getWindow().setNavigationBarColor(this instanceof SourceActivity
                ? 0xFFDDF5E7 : 0xFFAAA6F7);
        // Keep the chat out of screenshots and the recents thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Dark icons on the light status and navigation bars.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // Must run before the next lines, which use questionInput, and before checkAvailability,
        // which touches progressBar and the controls.
        buildUi();
        String q = getIntent().getStringExtra("question");
        // Prefills the composer only; nothing is sent until the user taps send.
        if (q != null) questionInput.setText(q);
        checkAvailability();
    }

    public void buildUi() {
        rootLayout = column();
        rootLayout.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFFCFCFE, 0xFFFCFCFE, 0xFFF3F2FF, 0xFFD4D1FF, 0xFFAAA6F7}));
        rootLayout.setFitsSystemWindows(true);
        // On API 35 and later, content is drawn edge to edge, and the insets listener pads the
        // root so the content stays clear of the system bars.
        if (Build.VERSION.SDK_INT >= 35) {
            EdgeToEdge.enableEdgeToEdge(getWindow());
            rootLayout.setOnApplyWindowInsetsListener(new InsetsPaddingListener(1));
        }

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(15), dp(5), dp(15), dp(5));
        TextView back = makeIconButton("‹  cydenor / ai", "Back to Cydenor library", 0xFF2B303E, new AiActivityTask(this, 4));
        back.setTextSize(16); back.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        back.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(back, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(makeIconButton("☷", "Sources & Fehrist", 0xFF85839B, new AiActivityTask(this, 5)),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        clearButton = makeIconButton("＋", "Clear chat / new conversation", 0xFF85839B, new AiActivityTask(this, 6));
        clearButton.setBackground(roundedBackground(0x99FFFFFF, 30));
        top.addView(clearButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        rootLayout.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(0xFF7771D6));
        progressBar.setVisibility(View.GONE);
        rootLayout.addView(progressBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));

        scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollContent = column(); scrollContent.setGravity(Gravity.CENTER);
        scrollContent.setPadding(dp(22), dp(10), dp(22), dp(12));
        scrollView.addView(scrollContent, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        rootLayout.addView(scrollView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        introView = new MaxWidthLayout(this); introView.setGravity(Gravity.CENTER);
        introView.setPadding(0, dp(16), 0, dp(16));
        View sparkle = new SparkleIcon(this); sparkle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(38), dp(38));
        sp.bottomMargin = dp(20); introView.addView(sparkle, sp);
        TextView title = makeText(28, 0xFF2B303E, "Aaj kya jaan'na chahenge?");
        SpannableString hi = new SpannableString(title.getText());
        // Index 15 is the space after "jaan'na", so only " chahenge?" takes the accent colour.
        hi.setSpan(new ForegroundColorSpan(0xFF7771D6), 15, hi.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(hi); title.setGravity(Gravity.CENTER); title.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        introView.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView urdu = makeText(22, 0xFF2B303E,
                "\u0622\u0626\u06cc\u06d2\u060c \u06a9\u0686\u06be \u0646\u06cc\u0627 \u0633\u06cc\u06a9\u06be\u062a\u06d2 \u06c1\u06cc\u06ba\u06d4");
        urdu.setTypeface(urduTypeface);
        urdu.setGravity(Gravity.CENTER); urdu.setTextDirection(View.TEXT_DIRECTION_RTL);
        LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); up.topMargin = dp(14);
        introView.addView(urdu, up);
        TextView hint = makeText(12, 0xFF85839B, "A question, a book, a little clarity.\nUrdu, Roman Urdu ya English mein poochhein.");
        hint.setGravity(Gravity.CENTER); hint.setPadding(0, dp(9), 0, dp(20));
        introView.addView(hint, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout suggestions = new LinearLayout(this); suggestions.setGravity(Gravity.CENTER);
        // The last argument is the mode handed to UiTask with the prompt; s1 and s2 pass 1, s3
        // passes 0.
        TextView s1 = makeSuggestionChip("▱  Namaz ki books", "Namaz seekhne ke liye konsi books dekhun?", 1);
        TextView s2 = makeSuggestionChip("✧  Hadith se shuru karein", "Hadith parhna shuru karne ke liye books suggest karein.", 1);
        LinearLayout.LayoutParams s1p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); s1p.setMargins(0, 0, dp(6), 0);
        suggestions.addView(s1, s1p); suggestions.addView(s2, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        introView.addView(suggestions, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView s3 = makeSuggestionChip("☼  Reading ki aadat", "Rozana parhne ki aadat kaise banaun?", 0);
        LinearLayout.LayoutParams s3p = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); s3p.topMargin = dp(8);
        introView.addView(s3, s3p);
        scrollContent.addView(introView, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Answer and question cards are added here, below the intro, which addMessage hides once
        // the first message is shown.
        messageList = new MaxWidthLayout(this); scrollContent.addView(messageList, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        FrameLayout bottom = new FrameLayout(this);
        composerPanel = new MaxWidthLayout(this);
        composerPanel.setPadding(dp(18), dp(4), dp(18), dp(6));
        FrameLayout.LayoutParams composerParams = new FrameLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        bottom.addView(composerPanel, composerParams);
        rootLayout.addView(bottom, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        statusText = makeText(11, 0xFF79728E, "Checking AI availability…");
        statusText.setGravity(Gravity.CENTER); statusText.setPadding(dp(5), dp(2), dp(5), dp(6));
        statusText.setMaxLines(3); statusText.setEllipsize(TextUtils.TruncateAt.END);
        composerPanel.addView(statusText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Never shown; its selected position is the mode state that refreshModeUi and askQuestion
        // read.
        modeSpinner = new Spinner(this);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"General question", "Recommend books (metadata only)"});
        modeSpinner.setAdapter(modeAdapter);
        modeSpinner.setVisibility(View.GONE);
        composerPanel.addView(modeSpinner);

        LinearLayout modeSegments = new LinearLayout(this);
        modeSegments.setPadding(dp(4), dp(4), dp(4), dp(4));
        modeSegments.setBackground(roundedBackground(0xAAFFFFFF, 30));
        chatModeButton = makeIconButton("✧  Chat", "Chat mode", 0xFF7771D6,
                new AiActivityTask(this, 7));
        booksModeButton = makeIconButton("▱  Books", "Books mode", 0xFF85839B,
                new AiActivityTask(this, 8));
        chatModeButton.setTextSize(12);
        booksModeButton.setTextSize(12);
        modeSegments.addView(chatModeButton, new LinearLayout.LayoutParams(dp(102), dp(44)));
        modeSegments.addView(booksModeButton, new LinearLayout.LayoutParams(dp(102), dp(44)));
        LinearLayout.LayoutParams segmentParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        segmentParams.gravity = Gravity.CENTER_HORIZONTAL;
        segmentParams.bottomMargin = dp(12);
        composerPanel.addView(modeSegments, segmentParams);
        // Set after the segment buttons exist, so refreshModeUi, which returns early while they
        // are null, can restyle them on selection.
        modeSpinner.setOnItemSelectedListener(new AiSpinnerListener(this));

        LinearLayout input = new LinearLayout(this);
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setPadding(dp(9), dp(7), dp(7), dp(7));
        input.setBackground(roundedBackground(0xF7FFFFFF, 29));
        input.addView(makeIconButton("▱", "Use normal book search", 0xFFAAA4BD,
                new AiActivityTask(this, 9)), new LinearLayout.LayoutParams(
                dp(36), dp(48)));
        questionInput = new EditText(this);
        questionInput.setHint("Apna sawal likhein…"); questionInput.setTextSize(17);
        questionInput.setTextColor(0xFF2B303E); questionInput.setHintTextColor(0xFFA6A1B6);
        questionInput.setTypeface(urduTypeface); questionInput.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Turns off the full-screen extract editor and asks the keyboard not to learn from what is
        // typed.
        questionInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        questionInput.setMinLines(1); questionInput.setMaxLines(4); questionInput.setMinHeight(dp(48));
        questionInput.setGravity(Gravity.CENTER_VERTICAL);
        // Caps a question at 1200 characters, so a typed or prefilled question is cut at that
        // limit.
        questionInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1200)});
        questionInput.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        questionInput.setPadding(dp(6), dp(3), dp(6), dp(3));
        // With saving disabled, the system does not restore the typed text when the activity is
        // recreated.
        questionInput.setContentDescription("Your AI question"); questionInput.setSaveEnabled(false);
        input.addView(questionInput, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        sendButton = makeIconButton("↑", "Ask AI", 0xFF7771D6, new AiActivityTask(this, 0));
        // Disabled until the availability check sets aiAvailable and updateControls runs.
        sendButton.setTextSize(23); sendButton.setBackground(roundedBackground(0xFFE6E0FF, 30)); sendButton.setEnabled(false);
        input.addView(sendButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        composerPanel.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView disclaimer = makeText(10, 0xFF817998,
                "AI ghalti kar sakta hai · Kitab ke hawalay verify karein.");
        disclaimer.setGravity(Gravity.CENTER); disclaimer.setPadding(0, dp(8), 0, 0);
        composerPanel.addView(disclaimer, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView privacy = makeIconButton("Privacy & consent · Google Gemini", "Privacy and Google Gemini consent", 0xFF817998, new AiActivityTask(this, 1));
        privacy.setTextSize(10); privacy.setMinHeight(dp(36));
        composerPanel.addView(privacy, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Created here but not added to the layout; showConsentDialog attaches it to each dialog
        // it builds.
        consentCheckBox = new CheckBox(this);
        consentCheckBox.setText("I agree to send my question, up to six recent chat turns and public catalog context to Google Gemini. I will not send passwords or sensitive personal data.");
        consentCheckBox.setTextSize(12); consentCheckBox.setTextColor(0xFF85839B);
        consentCheckBox.setSaveEnabled(false);
        setContentView(rootLayout);
        refreshModeUi();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and removes the
     * activities above it; the extra carries the book id, and this screen then finishes.
     */
    public final void openBook(long bookId) {
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("ai_book", bookId));
        finish();
    }

    public void checkAvailability() {
        // The same callback type serves as both the remote request and the fallback, so the status
        // check goes through the same locked, in-flight path as a question.
        requestAi(new AiStatusCallback(this), new AiStatusCallback(this));
    }

    /**
     * Silently ignored while a request is running or AI is unavailable; an empty question or
     * missing consent only updates the status line, and missing consent also opens the dialog with
     * the send-after-consent option.
     */
    public final void askQuestion() {
        if (requestInFlight || !aiAvailable) return;
        String question = questionInput.getText().toString().trim();
        if (question.isEmpty()) { statusText.setText("Write a question first."); return; }
        if (!consentCheckBox.isChecked()) {
            statusText.setText("Please agree to sending this chat to Google Gemini before using AI.");
            showConsentDialog(true); return;
        }
        try {
            // Index 1 of the spinner becomes "books"; any other position, including none, becomes
            // "general".
            String mode = modeSpinner.getSelectedItemPosition() == 1 ? "books" : "general";
            // The history is copied by reparsing its string, so later changes to history do not
            // alter a payload already built.
            JSONObject payload = new JSONObject()
                    .put("question", question).put("mode", mode)
                    .put("history", new JSONArray(history.toString()))
                    .put("consent", true);
            // The user's card is shown before the request starts, so it appears even though
            // requestAi runs the call in the background.
            addMessage("You", question);
            statusText.setText("Waiting for AI… This is not a verified book-content search.");
            requestAi(new ProviderFactory(this, payload, 4), new ProviderFactory(this, question, 5));
        } catch (JSONException error) { statusText.setText("Could not prepare your question."); }
    }

    /**
     * Returns the new card so callers can add more views under the message.
     */
    public final LinearLayout addMessage(String role, String text) {
        boolean user = role.equals("You");
        boolean detailedSource = this instanceof SourceActivity;
        // On the main screen, the first message hides the intro and moves content to the top;
        // SourceActivity keeps its layout.
        if (!detailedSource && introView != null) {
            introView.setVisibility(View.GONE);
            scrollContent.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }
        LinearLayout card = column();
        card.setPadding(dp(13), dp(12), dp(13), dp(12));
        card.setBackground(roundedBackground(
                detailedSource ? (user ? 0xFFDDF5E7 : 0xFFFFFFFF)
                        : (user ? 0xCFFFFFFF : 0x66FFFFFF),
                detailedSource ? 12 : 18));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cp.topMargin = dp(12); cp.bottomMargin = dp(12);
        // Indents user cards from the left on the main screen only, so questions and answers line
        // up differently.
        if (!detailedSource && user) cp.leftMargin = dp(30);
        messageList.addView(card, cp);
        TextView label = makeText(11, detailedSource ? 0xFF6F8175 : 0xFF7771D6, role);
        card.addView(label);
        TextView body = makeText(17, detailedSource ? 0xFF263F34 : 0xFF2B303E, text);
        body.setTypeface(urduTypeface); body.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        body.setTextIsSelectable(true); card.addView(body);
        // Posted to run after layout, so the scroll happens once the new card has been measured.
        if (!detailedSource) scrollView.post(new AiActivityTask(this, 2));
        return card;
    }

    /**
     * Appended to scrollContent, so the button sits below the whole message list, not inside a
     * card.
     */
    public final TextView addActionButton(String label, Runnable action) {
        TextView button = makeText(14, 0xFF008C70, label);
        button.setGravity(Gravity.CENTER); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setMinHeight(dp(48)); button.setPadding(dp(13), dp(12), dp(13), dp(12));
        button.setBackground(roundedBackground(0xFFDDF5E7, 12));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.topMargin = dp(10); scrollContent.addView(button, p);
        button.setOnClickListener(new ActionClickListener(action, 2));
        button.setContentDescription(label); return button;
    }

    public void requestAi(JsonRequest remote, JsonCallback fallback) {
        // Only one request may run at a time; a second call while one is in flight returns without
        // doing anything. The flag is set before the task is queued, so updateControls locks the
        // UI at once.
        if (requestInFlight) return; requestInFlight=true; updateControls(); progressBar.setVisibility(View.VISIBLE);
        int current = generation; executor.execute(new UiDispatchTask(this, remote, current, fallback,1));
    }

    /**
     * Blocking network call, so it must run on the executor and never on the main thread. With a
     * null body it sends a GET; otherwise it POSTs the body as UTF-8 JSON.
     */
    public final JSONObject callApi(String action, JSONObject body) throws IOException {
        String base = getSharedPreferences("settings", MODE_PRIVATE)
                .getString("backend", "https://books-backend.example/");
        // Adds the missing slash, so a base like ".../app" becomes ".../app/ai-api.php?action="
        // plus the action.
        if (!base.endsWith("/")) base += "/";
        URL url = new URL(base + "ai-api.php?action=" + action);
        // Refuses any non-HTTPS base and any URL carrying user info before a connection is opened.
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null)
            throw new IOException("AI requires an HTTPS backend.");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed; the check below turns any 3xx into an error.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(50000);
        connection.setRequestProperty("X-Cydenor-Client", "android");
        connection.setRequestProperty("User-Agent", "CydenorBooks-Android/1.6.3");
        connection.setRequestProperty("Accept", "application/json");
        JSONObject json;
        try {
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Fixed-length streaming sends the exact byte count, which is the UTF-8 length and
                // not the character count.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(payload); }
            }
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400)
                throw new IOException("AI endpoint redirected. Check the backend folder.");
            // Error bodies come from the error stream; at most 262144 bytes (256 KiB) are read
            // either way.
            String text = AuthorSession.readLimited(code >= 400
                    ? connection.getErrorStream() : connection.getInputStream(), 262144);
            try {
                json = new JSONObject(text);
            } catch (JSONException error) {
                // Any reply that is not a JSON object, such as an HTML error page, is reported as
                // a missing backend.
                throw new IOException("AI backend is not installed yet. Upload the matching Hostinger update first.");
            }
            // A JSON reply outside 2xx becomes an IOException carrying the server's "error" field,
            // or the default text if that field is absent.
            if (code < 200 || code >= 300)
                throw new IOException(json.optString("error", "AI unavailable. Use normal book search."));
        } finally { connection.disconnect(); }
        return json;
    }

    public final void refreshModeUi() {
        // Returns early while the views are still being built; buildUi calls it again at the end.
        if (chatModeButton == null || questionInput == null) return;
        // Restyles the two segment buttons from the spinner's position: the active one gets a
        // white pill and accent text, and the hint changes to match the mode.
        boolean booksMode = modeSpinner.getSelectedItemPosition() == 1;
        chatModeButton.setBackground(roundedBackground(
                booksMode ? 0x00000000 : 0xFFFFFFFF, 24));
        booksModeButton.setBackground(roundedBackground(
                booksMode ? 0xFFFFFFFF : 0x00000000, 24));
        chatModeButton.setTextColor(booksMode ? 0xFF85839B : 0xFF7771D6);
        booksModeButton.setTextColor(booksMode ? 0xFF7771D6 : 0xFF85839B);
        chatModeButton.setSelected(!booksMode);
        booksModeButton.setSelected(booksMode);
        questionInput.setHint(booksMode
                ? "Topic ya kitab ka naam…" : "Apna sawal likhein…");
    }

    public final void updateControls() {
        // Enabled only when the availability check has succeeded and no request is running.
        sendButton.setEnabled(aiAvailable && !requestInFlight);
        // Show an ellipsis on the send button while a request is in flight.
        sendButton.setText(requestInFlight ? "…" : "↑");
        sendButton.setContentDescription(requestInFlight ? "Waiting for AI" : "Ask AI");
        // Lock the mode controls and the clear button for the whole round trip.
        modeSpinner.setEnabled(!requestInFlight);
        // Guarded so that calls made before the segment buttons exist do not fail.
        if (chatModeButton != null) {
            chatModeButton.setEnabled(!requestInFlight);
            booksModeButton.setEnabled(!requestInFlight);
            clearButton.setEnabled(!requestInFlight);
        }
    }

    /**
     * The 48 dp minimum width and height give every icon button a full-size touch target, whatever
     * its text.
     */
    public final TextView makeIconButton(String text, String description, int color, Runnable action) {
        TextView button = makeText(17, color, text);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(10), dp(6), dp(10), dp(6));
        button.setMinHeight(dp(48));
        button.setMinWidth(dp(48));
        button.setContentDescription(description);
        button.setOnClickListener(new ActionClickListener(action, 1));
        return button;
    }

    public final int dp(float value) {
        // Converts dp to pixels and rounds to the nearest pixel: at density 2.75, dp(15) is 41.25
        // plus 0.5, or 41.75, which truncates to 41.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
    public final GradientDrawable roundedBackground(int color, int radius) {
        GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    public final LinearLayout column(){LinearLayout c=new LinearLayout(this);c.setOrientation(LinearLayout.VERTICAL);return c;}
    /**
     * Adds 3 dp of extra line spacing to every text view made here.
     */
    public final TextView makeText(int sp,int color,String text){TextView t=new TextView(this);t.setText(text);t.setTextSize(sp);t.setTextColor(color);t.setLineSpacing(dp(3),1);return t;}
    public final TextView makeSuggestionChip(String title, String prompt, int mode) {
        TextView button = makeIconButton(title, title, 0xFF7A7692,
                new UiTask(this, prompt, mode, 0));
        button.setTextSize(10); button.setPadding(dp(10), dp(9), dp(10), dp(9));
        button.setBackground(roundedBackground(0xAFFFFFFF, 24));
        return button;
    }

    public final void showConsentDialog(boolean requestAfterConsent) {
        // Does not open a second dialog while one is already showing.
        if (consentDialog != null && consentDialog.isShowing()) return;
        // The checkbox state at open time is passed to the dismiss listener, together with the
        // saved flag.
        boolean previousValue = consentCheckBox.isChecked();
        // A one-element array lets the dismiss listener and the positive-button listener share one
        // mutable flag.
        final boolean[] consentSaved = {false};
        LinearLayout content = column();
        content.setPadding(dp(22), dp(4), dp(22), dp(10));
        content.addView(makeText(13, 0xFF85839B,
                "Your question, up to six recent chat turns and public catalog context go to Google Gemini. " +
                        "No private account email, draft, reading history or downloaded PDF is automatically included. " +
                        "Do not send passwords or sensitive data."));
        // The checkbox is reused by every dialog, so detach it from any previous parent first.
        if (consentCheckBox.getParent() != null) {
            ((android.view.ViewGroup) consentCheckBox.getParent()).removeView(consentCheckBox);
        }
        content.addView(consentCheckBox);
        TextView appliance = makeText(12, 0xFF85839B,
                "Catalog suggestions are not verified book references. PDFs have not been read/indexed; source TOCs may list printed pages, but PDF passages and page mappings are not verified. General AI answers may be wrong; verify important/deeni matters.\n\nChat stays in screen memory only; ordinary chats are not stored on our server. Reported answers and notes are kept privately for moderation for up to 90 days. Google has its own data/retention terms. Clear/exit does not delete messages already sent to Google.");
        appliance.setPadding(0, dp(12), 0, 0);
        content.addView(appliance);
        TextView policy = makeText(14,0xFF7771D6,"Full privacy policy →");policy.setPadding(0,dp(15),0,dp(15));
        policy.setOnClickListener(new ClickActionListener(this, 0));
        content.addView(policy);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        // The positive button's listener is null here and replaced after show(), because the
        // button exists only then; a listener set directly on the button also stops the dialog
        // from closing itself on tap.
        consentDialog = new android.app.AlertDialog.Builder(this)
                .setTitle("Before you send.").setView(scroll)
                .setNegativeButton("Back", new NoOpDialogListener())
                .setPositiveButton(requestAfterConsent ? "Agree & send" : "Save consent", null).create();
        consentDialog.setOnDismissListener(new DismissListener(this, previousValue, consentSaved));
        consentDialog.show();
        consentDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(
                new ConsentClickListener(this, requestAfterConsent, consentSaved));
    }

    @Override public final void onDestroy() {
        // Increments the counter that background tasks captured in requestAi, so their snapshots
        // no longer match.
        generation++;
        // Dismissing the dialog here keeps the activity from leaking its window.
        if (consentDialog != null) consentDialog.dismiss();
        // shutdown lets a queued or running task finish but accepts no new work.
        executor.shutdown(); super.onDestroy();
    }
}
