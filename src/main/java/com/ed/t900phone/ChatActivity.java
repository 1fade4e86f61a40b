/*
 * Builds a single scrolling settings screen in code and keeps it in step with the shared
 * ChatClient held in chat. render creates the views once and keeps the five text views that
 * change; update copies the account label, status, model, web setting and latest reply into them,
 * and a one-second tick repeats update while the activity is resumed. Most buttons and dialogs
 * call chat and write to chat.status instead of showing their own messages, so their feedback
 * appears on the next tick. Test questions go through chat.ask and show the result in a dialog
 * laid out by linkedReply.
 */
package com.ed.t900phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatActivity extends Activity {
    /**
     * Fetched in onCreate before render, because render already reads chat.webResearch() to label
     * the web toggle.
     */
    private ChatClient chat;
    /**
     * Created by render and written by update, so update must not run before render has assigned
     * them.
     */
    private TextView account, state, model, lastAnswer, webSetting;
    /**
     * String form of the reply last drawn into lastAnswer, so update rebuilds the spans only when
     * the reply changes. It starts empty, which matches the signature update uses when there is no
     * reply, so the placeholder set in render stays until a first reply exists.
     */
    private String shownReply = "";
    /**
     * Built on the thread that constructs the activity, the main thread, so tick runs there and
     * may touch views.
     */
    private final android.os.Handler handler = new android.os.Handler();
    /**
     * Reposts itself after each refresh, giving a one-second loop that onResume starts and onPause
     * stops.
     */
    private final Runnable tick = new Runnable() {
        public void run() { update(); handler.postDelayed(this, 1000); }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        chat = ChatClient.get(this);
        render();
        // Fetches the model catalog on open only when signed in with no models loaded yet.
        if (chat.signedIn() && chat.models().length() == 0) chat.refreshModels();
    }

    private void browser(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
    }

    /**
     * Builds the whole view tree once per onCreate and assigns account, state, model, lastAnswer
     * and webSetting, which update then refreshes in place.
     */
    private void render() {
        LinearLayout screen = BridgeUi.shell(this);
        BridgeUi.header(screen, "ChatGPT", this::finish);
        LinearLayout body = BridgeUi.scroll(screen, 680);

        BridgeUi.section(body, "Short answers, on your pager", null);
        LinearLayout overview = BridgeUi.card(this);
        BridgeUi.pad(overview, 20, 20);
        overview.addView(BridgeUi.text(this, "Ask from Applications → ChatGPT on your EST900. Choose Ask more to continue the conversation or New to start fresh. After a pager restart, open Last answer to pick up where you left off.", 15, BridgeUi.TEXT, false));
        BridgeUi.space(overview, 12);
        overview.addView(BridgeUi.text(this, "Requires a Bluetooth-connected Android phone with internet access and an eligible ChatGPT account. Usage comes from your own ChatGPT plan or allowed credits. This is an independent EST900 feature.", 13, BridgeUi.MUTED, false));
        body.addView(overview);

        BridgeUi.section(body, "Your ChatGPT account", null);
        LinearLayout connection = BridgeUi.card(this);
        BridgeUi.pad(connection, 20, 20);
        account = BridgeUi.text(this, "", 15, BridgeUi.TEXT, true);
        state = BridgeUi.text(this, "", 13, BridgeUi.ICE, false);
        connection.addView(account); BridgeUi.space(connection, 10); connection.addView(state);
        body.addView(connection);
        BridgeUi.space(body, 12);
        body.addView(BridgeUi.button(this, "Sign in with ChatGPT", true, () -> chat.signIn(false)));
        BridgeUi.space(body, 10);
        body.addView(BridgeUi.button(this, "Switch / add account", false, this::chooseAccount));
        BridgeUi.space(body, 10);
        body.addView(BridgeUi.button(this, "Cancel sign-in", false, () -> {
            chat.cancelSignIn();
            chat.status = "Sign-in canceled.";
        }));

        BridgeUi.section(body, "Answer model", null);
        LinearLayout choices = BridgeUi.card(this);
        // item returns the right-hand value text, which update later sets to the model slug or
        // Choose.
        model = BridgeUi.item(choices, "message", "Model", "Available models come from your account", "Choose", this::chooseModel);
        body.addView(choices);
        BridgeUi.space(body, 10);
        body.addView(BridgeUi.button(this, "Refresh models", false, chat::refreshModels));

        BridgeUi.space(body, 10);
        body.addView(BridgeUi.button(this, "Test a short answer", false,
                () -> testQuestion("What is a pager?")));

        BridgeUi.section(body, "Web research", null);
        LinearLayout web = BridgeUi.card(this);
        webSetting = BridgeUi.item(web, "message", "Search and read websites",
                "Uses your selected model and account", chat.webResearch() ? "On" : "Off", () -> {
                    chat.webResearch(!chat.webResearch());
                    // Refreshes at once so the On/Off label flips without waiting for the next
                    // tick.
                    update();
                });
        body.addView(web);
        BridgeUi.space(body, 10);
        body.addView(BridgeUi.text(this, "Current facts and website questions can use live search and page reading. Some models or accounts may not support it. Blocked pages cannot always be read. Web research can use more of your allowance; answers stay short on the pager.", 13, BridgeUi.MUTED, false));
        BridgeUi.space(body, 10);
        body.addView(BridgeUi.button(this, "Test web lookup", false, () -> {
            if (!chat.webResearch()) {
                chat.status = "Turn Web research on first.";
                return;
            }
            testQuestion("On Sanibel Fire and Rescue District's official website, how many employees are listed? Read the staff roster and count each person once.");
        }));

        BridgeUi.section(body, "Latest answer & sources", null);
        LinearLayout answer = BridgeUi.card(this);
        BridgeUi.pad(answer, 18, 18);
        lastAnswer = BridgeUi.text(this, "Your latest answer and its sources will appear here.", 15, BridgeUi.TEXT, false);
        lastAnswer.setLinkTextColor(BridgeUi.ICE);
        // Needed so taps on the source URLSpans open their links.
        lastAnswer.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        answer.addView(lastAnswer);
        body.addView(answer);

        BridgeUi.section(body, "Privacy & usage", null);
        LinearLayout privacy = BridgeUi.card(this);
        BridgeUi.pad(privacy, 20, 20);
        privacy.addView(BridgeUi.text(this, "This phone keeps the latest 64 question-and-answer pairs and web sources encrypted for each pager and ChatGPT account. Ask more includes earlier exchanges from the same conversation when it sends your question to OpenAI. Web research sends search queries to OpenAI's search service when needed. Longer conversations can use more of your plan allowance. Sign-in opens in your browser. Your tokens stay encrypted on this phone. Your mailbox and contacts stay out of chat requests. Answers can be wrong.", 13, BridgeUi.MUTED, false));
        body.addView(privacy);
        BridgeUi.space(body, 12);
        body.addView(BridgeUi.button(this, "ChatGPT usage & limits", false,
                () -> browser("https://chatgpt.com/settings/usage")));
        BridgeUi.space(body, 10);
        body.addView(BridgeUi.button(this, "Sign out", false, chat::signOut));
        BridgeUi.space(body, 24);
        update();
    }

    /**
     * labels has one slot more than ids for the add entry, so a tapped index equal to ids.length
     * means add. With two accounts the dialog shows first, second, Add; item 2 calls signIn(true),
     * and items 0 and 1 select that account's id.
     */
    private void chooseAccount() {
        JSONArray accounts = chat.accounts();
        final String[] labels = new String[accounts.length() + 1];
        final String[] ids = new String[accounts.length()];
        try {
            for (int i = 0; i < accounts.length(); i++) {
                labels[i] = accounts.getJSONObject(i).getString("label");
                ids[i] = accounts.getJSONObject(i).getString("id");
            }
        } catch (Exception ignored) {}
        labels[labels.length - 1] = "Add ChatGPT account";
        new AlertDialog.Builder(this).setTitle("ChatGPT accounts").setItems(labels, (d, item) -> {
            if (item == ids.length) chat.signIn(true); else chat.select(ids[item]);
        }).show();
    }

    /**
     * An empty model list starts a refresh instead of showing an empty dialog, so the user opens
     * it again once models arrive. labels and slugs are parallel by index, so the tapped position
     * picks the matching slug.
     */
    private void chooseModel() {
        JSONArray models = chat.models();
        if (models.length() == 0) { chat.refreshModels(); return; }
        final String[] labels = new String[models.length()];
        final String[] slugs = new String[models.length()];
        try {
            for (int i = 0; i < labels.length; i++) {
                labels[i] = models.getJSONObject(i).getString("display_name");
                slugs[i] = models.getJSONObject(i).getString("slug");
            }
        } catch (Exception ignored) {}
        new AlertDialog.Builder(this).setTitle("ChatGPT model").setItems(labels,
                (d, item) -> chat.model(slugs[item])).show();
    }

    private void testQuestion(String prompt) {
        if (!chat.signedIn()) { chat.status = "Sign in first."; return; }
        chat.status = "Asking Chat...";
        try {
            chat.ask(new JSONObject().put("question", prompt), (reply, problem) -> {
                // The callback can run after the activity is finishing or destroyed, when no
                // dialog should be shown.
                if (isFinishing() || isDestroyed()) return;
                update();
                TextView output = BridgeUi.text(this, problem != null ? problem : reply,
                        16, BridgeUi.TEXT, false);
                BridgeUi.pad(output, 20, 20);
                if (problem == null) {
                    // On success the text is rebuilt from chat.lastReply() rather than the
                    // callback's reply, giving the same question, answer and source links as the
                    // Latest answer card.
                    output.setText(linkedReply(chat.lastReply()));
                    output.setLinkTextColor(BridgeUi.ICE);
                    output.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
                }
                ScrollView scroll = new ScrollView(this);
                scroll.addView(output);
                new AlertDialog.Builder(this)
                        .setTitle(problem == null ? "ChatGPT" : "Could not answer")
                        .setView(scroll).setPositiveButton("OK", null).show();
            });
        } catch (Exception e) { chat.status = "Could not start question."; }
    }

    /**
     * Lays out the question, a blank line, the answer, inline numbered markers and a Sources list,
     * each marker and entry linked to its URL. Only the first eight sources count, and numbering
     * follows array position: if source 2 of 3 has no usable URL, the text reads [1] [3] and the
     * list skips 2, keeping markers and entries matched.
     */
    private CharSequence linkedReply(JSONObject reply) {
        if (reply == null) return "Your latest answer and its sources will appear here.";
        SpannableStringBuilder output = new SpannableStringBuilder();
        String prompt = reply.optString("question");
        if (!prompt.isEmpty()) output.append(prompt).append("\n\n");
        output.append(reply.optString("answer"));
        JSONArray sources = reply.optJSONArray("sources");
        if (sources != null) for (int i = 0; i < Math.min(8, sources.length()); i++) {
            JSONObject source = sources.optJSONObject(i);
            String url = source == null ? "" : ChatReply.safeUrl(source.optString("url"));
            if (!url.isEmpty()) {
                output.append(" ");
                // start is taken after the space so only the bracketed number is a link; exclusive
                // bounds keep later appended text out of the span.
                int start = output.length();
                output.append("[").append(Integer.toString(i + 1)).append("]");
                output.setSpan(new URLSpan(url), start, output.length(),
                        SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // The Sources heading appears whenever the array has entries, even if none of them has a
        // usable URL.
        if (sources != null && sources.length() > 0) {
            output.append("\n\nSources");
            for (int i = 0; i < Math.min(8, sources.length()); i++) {
                JSONObject source = sources.optJSONObject(i);
                String url = source == null ? "" : ChatReply.safeUrl(source.optString("url"));
                if (url.isEmpty()) continue;
                output.append("\n");
                int start = output.length();
                // A missing title falls back to the URL itself, the host goes on the next line,
                // and the whole entry is one link.
                output.append("[").append(Integer.toString(i + 1)).append("] ")
                      .append(source.optString("title", url)).append("\n")
                      .append(android.net.Uri.parse(url).getHost());
                output.setSpan(new URLSpan(url), start, output.length(),
                        SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else if (reply.optBoolean("researched")) {
            // A researched reply with no sources gets this note instead, so the reader knows the
            // lookup cited nothing.
            output.append("\n\nNo cited page was returned for this lookup.");
        }
        return output;
    }

    private void update() {
        account.setText(chat.label());
        state.setText(chat.status);
        model.setText(chat.model().isEmpty() ? "Choose" : chat.model());
        webSetting.setText(chat.webResearch() ? "On" : "Off");
        JSONObject reply = chat.lastReply();
        String signature = reply == null ? "" : reply.toString();
        if (!signature.equals(shownReply)) {
            shownReply = signature;
            lastAnswer.setText(linkedReply(reply));
        }
    }

    @Override public void onResume() { super.onResume(); handler.post(tick); }
    /**
     * Removing the callback stops the loop, so no refresh runs while the screen is hidden.
     */
    @Override public void onPause() { handler.removeCallbacks(tick); super.onPause(); }
}
