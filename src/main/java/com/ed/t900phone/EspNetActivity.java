/*
 * Shows the ESTnet account screen, which render rebuilds from scratch whenever state changes. When
 * EspNet reports an account, it shows the username and a connection summary refreshed each second.
 * It also has a directory-visibility switch backed by /peer/profile and actions to browse users,
 * pair the pager and sign out. Otherwise it shows a sign-in or account-creation form, chosen by
 * create. Requests go through EspNet callbacks: busy blocks further taps until they return, and
 * done either shows an error or redraws.
 */
package com.ed.t900phone;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EspNetActivity extends Activity {
    /**
     * root is cleared on each render. body is the scrolling column that field and action append
     * to, so both only work after render has set it.
     */
    private LinearLayout root, body;
    /**
     * error is recreated on each render. live is null unless signed in, and the refresh loop
     * checks for that.
     */
    private TextView error, live;
    /**
     * busy makes action buttons ignore taps while a request is pending. create picks the
     * account-creation form and survives re-renders.
     */
    private boolean busy = false, create = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every second while resumed; onPause removes the pending post to end the loop.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (live != null)
                live.setText(EspNet.connectionSummary() + "\n" + EspNet.status);
            handler.postDelayed(this, 1000);
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        root = BridgeUi.shell(this); render();
    }

    @Override public void onResume() {
        super.onResume();
        handler.post(refresh);
    }

    @Override public void onPause() {
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    /**
     * Adds an input to body and returns it. Passwords are masked and capped at 64 characters. The
     * username uses the visible-password type and is capped at 12, matching the help text's upper
     * limits.
     */
    private EditText field(String hint, boolean password) {
        EditText edit = new EditText(this); edit.setTextColor(BridgeUi.TEXT);
        edit.setHintTextColor(BridgeUi.MUTED); edit.setHint(hint);
        edit.setSingleLine(true); edit.setTextSize(16);
        edit.setInputType(password ? InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                password ? 64 : 12) });
        BridgeUi.surface(edit, BridgeUi.RAISED, 16, BridgeUi.LINE);
        BridgeUi.pad(edit, 16, 16);
        body.addView(edit, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); BridgeUi.space(body, 12);
        return edit;
    }

    /**
     * Taps are dropped while busy, so a second request cannot start over one in flight.
     */
    private void action(String text, Runnable tapped) {
        TextView button = BridgeUi.text(this, text, 16, BridgeUi.TEXT, true);
        button.setGravity(Gravity.CENTER);
        BridgeUi.surface(button, BridgeUi.BLUE, 18, 0);
        BridgeUi.pad(button, 16, 17);
        BridgeUi.clickable(button, () -> { if (!busy) tapped.run(); }, 18);
        body.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        BridgeUi.space(body, 12);
    }

    /**
     * Completion callback for login, pairing and sign-out. A message is shown in place; null
     * redraws the screen from EspNet's current state.
     */
    private void done(String message) {
        busy = false;
        if (message != null) error.setText(message); else render();
    }

    /**
     * Discards all views and builds them again, so body, error and live are replaced and any text
     * in old fields is lost.
     */
    private void render() {
        root.removeAllViews();
        BridgeUi.header(root, "Back", this::finish);
        body = BridgeUi.scroll(root, 640); BridgeUi.space(body, 18);
        body.addView(BridgeUi.wordmark(this, "ESTnet")); BridgeUi.space(body, 16);
        body.addView(BridgeUi.text(this, "A little further. Still connected.", 28, BridgeUi.TEXT, true));
        BridgeUi.space(body, 12);
        body.addView(BridgeUi.text(this,
                "Your phone’s messages, calls and notifications can reach your pager over the internet when Bluetooth is out of range.",
                15, BridgeUi.MUTED, false));
        BridgeUi.space(body, 24); error = BridgeUi.text(this, "", 14, BridgeUi.AMBER, false);
        // Cleared first so the refresh loop stops writing to a detached view once signed out.
        live = null;
        if (EspNet.enabled(this)) {
            LinearLayout account = BridgeUi.card(this); BridgeUi.pad(account, 20, 20);
            account.addView(BridgeUi.label(this, "YOUR ACCOUNT")); BridgeUi.space(account, 10);
            account.addView(BridgeUi.text(this, "@" + EspNet.username(this), 25,
                    BridgeUi.TEXT, true));
            BridgeUi.space(account, 12);
            live = BridgeUi.text(this, EspNet.status, 14, BridgeUi.GREEN, false);
            account.addView(live); body.addView(account); BridgeUi.space(body, 20);
            // Starts checked and disabled until the server profile arrives, so the user cannot
            // toggle a guessed value.
            Switch discoverable = new Switch(this);
            discoverable.setText("Show me in the ESTnet directory");
            discoverable.setTextColor(BridgeUi.TEXT); discoverable.setChecked(true);
            discoverable.setEnabled(false); body.addView(discoverable); BridgeUi.space(body, 8);
            body.addView(BridgeUi.text(this,
                    "Visible by default so other pager owners can find you. Turning this off hides your profile and last seen from browsing. People who know your exact username can still message you.",
                    13, BridgeUi.MUTED, false));
            BridgeUi.space(body, 18);
            // Returns early if the activity is finishing, because its views may be gone.
            EspNet.get(this).peerApi("/peer/profile", null, (profile, profileError) -> {
                if (isFinishing()) return;
                if (profileError != null) { error.setText(profileError); return; }
                discoverable.setChecked(profile.optBoolean("discoverable", true));
                discoverable.setEnabled(true);
                // Attached only after setChecked applies the server value, so loading the profile
                // does not send an update. Each toggle disables the switch until the server
                // answers.
                discoverable.setOnCheckedChangeListener((toggle, checked) -> {
                    discoverable.setEnabled(false);
                    try {
                        EspNet.get(this).peerApi("/peer/profile",
                                new JSONObject().put("discoverable", checked),
                                (ignored, toggleError) -> {
                                    discoverable.setEnabled(true);
                                    // render() fetches the profile again and resets the switch to
                                    // the server value; the error goes to the view it makes.
                                    if (toggleError != null) { render(); error.setText(toggleError); }
                                });
                    } catch (JSONException impossible) { discoverable.setEnabled(true); }
                });
            });
            // Starts paging from the first page with an empty list.
            action("Explore ESTnet users", () -> directory("", new ArrayList<>()));
            // busy stays set until syncPager calls done.
            action("Pair pager securely", () -> new AlertDialog.Builder(this)
                    .setTitle("Pair this pager?").setMessage(PagerModel.pairingHelp()
                            + " This creates new encryption keys and replaces the previous " +
                            "ESTnet pairing. Old internet packets are discarded; " +
                            "still-unread phone items can be queued again.")
                    .setNegativeButton("Cancel", null).setPositiveButton("Pair pager",
                             (dialog, ignored) -> { busy=true; EspNet.get(this).syncPager(this::done); })
                    .show());
            body.addView(BridgeUi.text(this,
                    "Pair over Bluetooth first, then join Wi-Fi in the pager " +
                    "Preferences. Account passwords cannot recover encryption keys. After replacing or resetting " +
                    "either device, pair again with both devices present.", 14, BridgeUi.MUTED,
                    false));
            BridgeUi.space(body, 18);
            action("Sign out", () -> new AlertDialog.Builder(this)
                    .setTitle("Sign out of ESTnet?").setMessage("This disconnects the phone " +
                            "and pager from ESTnet and clears messages waiting on the server. " +
                            "Bluetooth continues working.").setNegativeButton("Cancel", null)
                    .setPositiveButton("Sign out", (dialog, ignored) -> { busy=true; EspNet.get(this).signOut(this::done); })
                    .show());
        } else {
            body.addView(BridgeUi.text(this, create ? "Create your account" : "Welcome to ESTnet",
                    21, BridgeUi.TEXT, true)); BridgeUi.space(body, 16);
            // Fields are created fresh on each render, so switching between sign-in and create
            // mode empties them.
            EditText username = field("Username", false), password = field("Password", true);
            EditText confirm = create ? field("Confirm password", true) : null;
            body.addView(BridgeUi.text(this,
                    "Username: 3–12 characters. Password: 12–64 characters. Keep your password somewhere safe; " +
                    "account recovery is not available yet.", 12, BridgeUi.MUTED, false));
            BridgeUi.space(body, 16);
            // The match check only runs in create mode, where confirm is non-null. The username is
            // trimmed and the password sent as typed. Both password fields are cleared right after
            // the call is made.
            action(create ? "Create account" : "Sign in", () -> {
                if (confirm != null && !password.getText().toString()
                        .equals(confirm.getText().toString())) {
                    error.setText("Passwords do not match"); return;
                }
                busy = true; error.setText("Connecting…");
                EspNet.get(this).login(username.getText().toString().trim(),
                        password.getText().toString(), create, this::done);
                password.setText(""); if (confirm != null) confirm.setText("");
            });
            // Flips the mode and redraws; the mode persists until this is tapped again.
            action(create ? "Already have an account? Sign in"
                    : "New to ESTnet? Create an account", () -> { create = !create; render(); });
        }
        // Added after the form or account actions, so messages appear below the buttons.
        body.addView(error); BridgeUi.space(body, 24);
        body.addView(BridgeUi.text(this, "Bluetooth comes first", 17, BridgeUi.TEXT, true));
        BridgeUi.space(body, 8);
        body.addView(BridgeUi.text(this,
                "Unread items wait until your pager receives them or you read or clear them on your phone. Internet messages, replies and call controls are end-to-end encrypted between your paired phone and pager. ESTnet cannot read their contents. It can see delivery timing, size and account routing. One phone and one pager per account for now.",
                13, BridgeUi.MUTED, false));
        BridgeUi.space(body, 18);
        body.addView(BridgeUi.text(this,
                "On your pager, open ESTnet to find users and send encrypted direct messages. Recent users appear for 30 days; an online status is based on existing connection activity, without extra pager heartbeats.",
                13, BridgeUi.ICE, false)); BridgeUi.space(body, 28);
    }

    /**
     * Loads one directory page and shows every user gathered so far. after is the server's cursor,
     * empty for the first page. rows is shared across calls, so each page appends to the same
     * list.
     */
    private void directory(String after, ArrayList<JSONObject> rows) {
        busy = true; error.setText("Loading users…");
        EspNet.get(this).peerApi(
                "/peer/directory" + (after.isEmpty() ? "" : "?after=" + after),
                null, (response, directoryError) -> {
            // Cleared first, so it resets even when the request failed or the activity is
            // finishing.
            busy = false;
            if (isFinishing()) return;
            if (directoryError != null) { error.setText(directoryError); return; }
            error.setText("");
            // A missing users array adds no rows.
            JSONArray list = response.optJSONArray("users");
            if (list != null)
                for (int i = 0; i < list.length(); i++) rows.add(list.optJSONObject(i));
            String next = response.optString("next");
            // One extra slot is kept for Load more when the server returned a next cursor.
            // Example: 20 rows plus a cursor give 21 labels, with Load more at index 20.
            String[] labels = new String[rows.size() + (next.isEmpty() ? 0 : 1)];
            for (int i = 0; i < rows.size(); i++) {
                JSONObject user = rows.get(i);
                // bt or espnet names the link; any other value, including a missing one, shows as
                // Offline.
                String connection = user.optString("connection");
                labels[i] = "@" + user.optString("username") + (
                        connection.equals("bt") ? " · Bluetooth" :
                        connection.equals("espnet") ? " · ESTnet" : " · Offline");
            }
            if (!next.isEmpty()) labels[labels.length - 1] = "Load more users…";
            // No rows and no cursor give zero labels, which shows an explanatory message instead
            // of an empty list.
            AlertDialog.Builder dialog = labels.length == 0
                    ? new AlertDialog.Builder(this).setTitle("ESTnet users")
                        .setMessage("No other recent users yet. Your pager becomes discoverable after its encryption identity is registered.")
                        .setPositiveButton("OK", null)
                    : new AlertDialog.Builder(this).setTitle("ESTnet users")
                        .setItems(labels, (choice, pressed) -> {
                            // Index rows.size() can only be the Load more item, which fetches the
                            // next page into the same rows.
                            if (pressed == rows.size()) { directory(next, rows); return; }
                            JSONObject user = rows.get(pressed);
                            // last_seen is in seconds. Zero, including a missing value, means no
                            // recent connection; otherwise the time is shown relative to now at
                            // minute resolution or coarser.
                            long seen = user.optLong("last_seen");
                            String time = seen == 0 ? "No recent connection" :
                                DateUtils.getRelativeTimeSpanString(seen * 1000,
                                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
                            new AlertDialog.Builder(this)
                                .setTitle("@" + user.optString("username"))
                                .setMessage("Last seen: " + time + "\n\n" +
                                    "On your pager, open ESTnet > Find username and enter "
                                    + user.optString("username") + " to send a message.")
                                .setPositiveButton("OK", null).show();
                        }).setNegativeButton("Close", null);
            dialog.show();
        });
    }
}
