/*
 * Builds the app's main screen in code as three tabs (overview, connection and settings) above a
 * bottom navigation bar, and rebuilds the whole view tree on every tab change. Each render clears
 * the binding list, lays out the chosen tab, and registers small refresh runnables. These read
 * live state from BridgeService, EspNet, AutoConnection, DeviceFinder, CalendarBridge and the
 * permission checks, and write it into the views just created. While the activity is resumed, a
 * main-looper runnable reruns every binding once a second, so labels follow connection and
 * permission changes without a rebuild. Row taps start permission requests, settings screens or
 * the bridge service, and onResume and onRequestPermissionsResult re-read that state and render
 * again.
 */
package com.ed.t900phone;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The selected tab index is the only screen state kept across recreation. Back navigation returns
 * to tab 0 before it finishes the activity.
 */
public class MainActivity extends Activity {
    /**
     * Bound to the main looper so the polling runnable, which touches views, always runs on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Refresh closures for the views of the current render only. They are cleared at the start of
     * each render so none keep writing into views from a discarded tree.
     */
    private final List<Runnable> bindings = new ArrayList<>();
    /**
     * root holds the header, the scrolling area and the navigation bar; body is the scroll content
     * recreated on each render, and every tab builder adds its views to it.
     */
    private LinearLayout root, body;
    /**
     * 0 shows the overview and 1 the connection tab; render treats any other value as settings.
     */
    private int tab = 0;

    /**
     * Self-rescheduling poll: each run refreshes all bindings and then posts itself again 1000 ms
     * later. onPause removes it, and onResume removes it before posting again so only one chain is
     * ever queued.
     */
    private final Runnable update = new Runnable() {
        @Override public void run() {
            updateBindings();
            handler.postDelayed(this, 1_000);
        }
    };

    /**
     * Restores the tab before the first render so a recreated activity reopens where it was. The
     * shell from BridgeUi is created once here and root is reused by every later render.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        if (state != null) tab = state.getInt("tab", 0);
        root = BridgeUi.shell(this);
        render();
        // Uses the platform back-invoked dispatcher added in Android 13. Any tab other than the
        // overview goes back to tab 0; on the overview the activity finishes. onBackPressed
        // applies the same rule on the older callback path.
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                    if (tab != 0) select(0); else finish();
                });
    }

    @Override public void onSaveInstanceState(Bundle state) {
        state.putInt("tab", tab);
        super.onSaveInstanceState(state);
    }

    /**
     * Clears bindings before the old views are dropped, then adds the header, a new scroll body
     * and the tab content. The navigation bar is added to root after the scroll area so it sits
     * below it. The final updateBindings fills the new views at once instead of leaving them blank
     * for up to a second.
     */
    private void render() {
        bindings.clear();
        root.removeAllViews();
        BridgeUi.header(root, null, null);
        body = BridgeUi.scroll(root, 760);
        if (tab == 0) overview();
        else if (tab == 1) connections();
        else settings();
        BridgeUi.space(body, 28);
        navigation();
        updateBindings();
    }

    /**
     * The accent label and the title are always added. A null detail skips both the detail text
     * and the spacer in front of it.
     */
    private void heading(String accent, String title, String detail) {
        body.addView(BridgeUi.label(this, accent)); BridgeUi.space(body, 10);
        body.addView(BridgeUi.text(this, title, 30, BridgeUi.TEXT, true));
        if (detail != null) { BridgeUi.space(body, 10);
            body.addView(BridgeUi.text(this, detail, 14, BridgeUi.MUTED, false)); }
        BridgeUi.space(body, 22);
    }

    private void overview() {
        heading("A LITTLE DISTANCE. STILL CONNECTED.", "Your phone, on your pager.", null);
        LinearLayout hero = BridgeUi.column(this); BridgeUi.pad(hero, 22, 20);
        // A three-stop gradient running from the top-left to the bottom-right corner.
        GradientDrawable heroBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xff173a5c, 0xff122b45, 0xff152131});
        // GradientDrawable takes the radii as x/y pairs for top-left, top-right, bottom-right and
        // bottom-left, so three corners are rounded at 34dp and the bottom-left at 10dp.
        heroBg.setCornerRadii(new float[]{
                BridgeUi.dp(this, 34), BridgeUi.dp(this, 34), BridgeUi.dp(this, 34), BridgeUi.dp(this, 34),
                BridgeUi.dp(this, 34), BridgeUi.dp(this, 34), BridgeUi.dp(this, 10), BridgeUi.dp(this, 10)});
        heroBg.setStroke(BridgeUi.dp(this, 1), 0xff345678);
        hero.setBackground(heroBg);
        LinearLayout top = BridgeUi.row(this);
        // Width 0 with weight 1 lets the label take the leftover width and pushes the status pill
        // to the right edge.
        top.addView(BridgeUi.label(this, "YOUR EST900"), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView status = BridgeUi.pill(this, "", BridgeUi.ICE); top.addView(status); hero.addView(top);

        BridgeUi.Pager feature = new BridgeUi.Pager(this);
        // The pager gets full width and a fixed 240dp height.
        hero.addView(feature, new LinearLayout.LayoutParams(MATCH_PARENT, BridgeUi.dp(this, 240)));
        TextView heroTitle = BridgeUi.text(this, "", 27, BridgeUi.TEXT, true); hero.addView(heroTitle);
        BridgeUi.space(hero, 8);
        TextView heroText = BridgeUi.text(this, "", 13, BridgeUi.MUTED, false); hero.addView(heroText);
        BridgeUi.space(hero, 20);
        // The hero button always opens the connection tab; only its label changes with state.
        TextView heroAction = BridgeUi.button(this, "", true, () -> select(1));
        hero.addView(heroAction, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Recomputes the hero every tick. Example: Bluetooth down, ESTnet enabled, pagerConnection
        // "espnet" and last seen 60 s ago gives espnetConnected true, the pill "●  ESTnet" in
        // green, the title "You're connected." and the button "Manage connection".
        bindings.add(() -> {
            boolean bluetoothConnected = BridgeService.connected();
            // The pager counts as reachable over ESTnet when it was seen within the last 75 seconds.
            boolean espnetConnected = EspNet.enabled(this) && "espnet".equals(EspNet.pagerConnection)
                    && System.currentTimeMillis() / 1000 - EspNet.pagerLastSeen <= 75;
            boolean connected = bluetoothConnected || espnetConnected;
            boolean automatic = AutoConnection.enabled(this);
            String selectedAddress = AutoConnection.address(this);
            // Precedence: Bluetooth beats ESTnet. ESTnet enabled but not recently seen shows
            // OFFLINE even when automatic connection is on. Only after that does the automatic
            // flag show WAITING.
            status.setText(bluetoothConnected ? "●  BLUETOOTH"
                    : espnetConnected ? "●  ESTnet"
                    : EspNet.enabled(this) ? "●  OFFLINE" : automatic ? "●  WAITING" : "BLUETOOTH LE");
            status.setTextColor(connected ? BridgeUi.GREEN : BridgeUi.ICE);
            heroTitle.setText(connected ? "You're connected."
                    : automatic ? "Ready when you are." : "Meet your other screen.");
            heroText.setText(bluetoothConnected ? "Your phone stays close. Your notifications come along."
                    : espnetConnected ? "Your pager is connected through ESTnet."
                    : automatic ? "We'll reconnect when your EST900 is in range."
                    : "Pair your EST900 and bring the essentials with you.");
            // When disconnected, the label depends on whether AutoConnection has a saved pager
            // address.
            heroAction.setText(connected ? "Manage connection"
                    : selectedAddress == null ? "Connect a pager" : "Manage your pager");
        });
        body.addView(hero, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout link = BridgeUi.row(this); BridgeUi.pad(link, 4, 17);
        link.addView(new BridgeUi.Icon(this, "bluetooth", BridgeUi.ICE),
                new LinearLayout.LayoutParams(BridgeUi.dp(this, 28), BridgeUi.dp(this, 28)));
        TextView linkText = BridgeUi.text(this, "", 12, BridgeUi.MUTED, false); link.addView(linkText);
        // The link line reflects the automatic-connection flag and is re-read every tick.
        bindings.add(() -> linkText.setText(AutoConnection.enabled(this)
                ? "Automatic connection is on" : "Set up once. Reconnect automatically."));
        body.addView(link);

        BridgeUi.section(body, "Find a device", null);
        LinearLayout finderCard = BridgeUi.card(this); BridgeUi.pad(finderCard, 18, 18);
        finderCard.addView(BridgeUi.text(this, "Find my pager", 20, BridgeUi.TEXT, true));
        BridgeUi.space(finderCard, 8);
        TextView finderStatus = BridgeUi.text(this, "", 13, BridgeUi.MUTED, false);
        finderCard.addView(finderStatus);
        // DeviceFinder.status is copied into the card every second, so progress from a ring
        // request shows without rerendering.
        bindings.add(() -> finderStatus.setText(DeviceFinder.status));
        BridgeUi.space(finderCard, 14);
        // Both buttons call findPager; the boolean is false to start the five alerts and true to
        // stop them.
        finderCard.addView(BridgeUi.button(this, "Ring pager · 5 alerts", true,
                () -> DeviceFinder.findPager(this, false)));
        BridgeUi.space(finderCard, 10);
        finderCard.addView(BridgeUi.button(this, "Stop pager alert", false,
                () -> DeviceFinder.findPager(this, true)));
        BridgeUi.space(finderCard, 12);
        // Without alarm access the tap asks for it; once allowed it shows usage instructions
        // instead. The trailing text is set by the binding below.
        TextView phoneFinderAccess = BridgeUi.item(finderCard, "call", "Find my phone",
                "Let your pager ring this phone while locked", "", () -> {
            if (!DeviceFinder.allowed(this)) DeviceFinder.permission(this);
            else help("Find my phone", "On the pager, open Applications → Find my phone. It plays five loud alerts. You can stop them here or from the phone notification. Alarm volume is restored afterward. Do Not Disturb may silence alarms.");
        });
        bindings.add(() -> phoneFinderAccess.setText(DeviceFinder.allowed(this) ? "Ready" : "Allow alarms"));
        BridgeUi.space(finderCard, 8);
        TextView stopPhoneAlert = BridgeUi.button(this, "Stop phone alert", false,
                DeviceFinder::stopPhone);
        finderCard.addView(stopPhoneAlert);
        // The stop button takes no space unless DeviceFinder reports the phone ringing, and that
        // is checked every tick.
        bindings.add(() -> stopPhoneAlert.setVisibility(DeviceFinder.phoneRinging ? View.VISIBLE : View.GONE));
        body.addView(finderCard);

        BridgeUi.space(body, 18);
        BridgeUi.section(body, "From your phone", null);
        LinearLayout access = BridgeUi.card(this);
        // A tap sends the user to the settings tab if either notification access or SMS permission
        // is missing; otherwise it shows the help dialog. The status text needs both.
        bindAccess(BridgeUi.item(access, "message", "Messages",
                "SMS, RCS, Messenger & Instagram", "", () -> {
                    if (!notifications() || !sms()) select(2);
                    else help("Messages", messageHelp());
                }), () -> notifications() && sms());
        BridgeUi.divider(access);
        bindAccess(BridgeUi.item(access, "call", "Phone calls",
                "Know who's calling. Reply by SMS.", "", () -> {
                    if (!calls()) select(2); else help("Phone calls", callHelp());
                }), this::calls);
        BridgeUi.divider(access);
        TextView calendar = BridgeUi.item(access, "calendar", "Calendar",
                "Your day's events, at a glance", "", this::calendar);
        // Counts the selected calendars each tick: 2 gives "2 selected" in green, and 0 gives "Set
        // up" in the accent color.
        bindings.add(() -> {
            int calendars = CalendarBridge.selected(this).size();
            calendar.setText(calendars == 0 ? "Set up" : calendars + " selected");
            calendar.setTextColor(calendars == 0 ? BridgeUi.ICE : BridgeUi.GREEN);
        });
        BridgeUi.divider(access);
        bindAccess(BridgeUi.item(access, "contacts", "Favorite contacts",
                "Bring your favorite people along", "", () -> {
                    if (!has(android.Manifest.permission.READ_CONTACTS)) select(2);
                    else help("Favorite contacts", contactHelp());
                }), () -> has(android.Manifest.permission.READ_CONTACTS));
        body.addView(access);
        BridgeUi.space(body, 18);
        TextView foot = BridgeUi.text(this, "You choose the access. Your pager keeps you in the loop.", 12, BridgeUi.MUTED, false);
        BridgeUi.pad(foot, 4, 0); body.addView(foot);
    }

    /**
     * The Enabled check runs on every tick rather than once, so a grant made elsewhere flips the
     * row to "Ready" within a second.
     */
    private void bindAccess(TextView row, Enabled enabled) {
        bindings.add(() -> { boolean ready = enabled.get();
            row.setText(ready ? "Ready" : "Set up");
            row.setTextColor(ready ? BridgeUi.GREEN : BridgeUi.ICE); });
    }

    /**
     * Builds the connection tab: the ESTnet entry card, a live status card, the bonded pager list
     * and the automatic-connection switch.
     */
    private void connections() {
        LinearLayout espNet = BridgeUi.card(this); BridgeUi.pad(espNet, 18, 18);
        espNet.addView(BridgeUi.wordmark(this, "ESTnet"));
        BridgeUi.space(espNet, 8);
        espNet.addView(BridgeUi.text(this, "Account and internet delivery", 15, BridgeUi.MUTED, false));
        // The whole card acts as the tap target that opens the ESTnet screen.
        BridgeUi.clickable(espNet, () -> startActivity(new Intent(this, EspNetActivity.class)), 20);
        body.addView(espNet); BridgeUi.space(body, 20);

        heading("THE BLUETOOTH LINK", "Connect your EST900", "Select your paired pager once. We'll remember it for next time.");

        LinearLayout status = BridgeUi.card(this); BridgeUi.pad(status, 18, 18);
        LinearLayout top = BridgeUi.row(this);
        top.addView(new BridgeUi.Icon(this, "bluetooth", BridgeUi.ICE),
                new LinearLayout.LayoutParams(BridgeUi.dp(this, 42), BridgeUi.dp(this, 42)));
        LinearLayout statusText = BridgeUi.column(this);
        TextView title = BridgeUi.text(this, "Connection status", 16, BridgeUi.TEXT, true);
        TextView detail = BridgeUi.text(this, "", 13, BridgeUi.MUTED, false);
        statusText.addView(title); BridgeUi.space(statusText, 6); statusText.addView(detail);
        top.addView(statusText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        status.addView(top);
        // While ESTnet is enabled, its summary replaces the Bluetooth title. The pairing hint
        // replaces BridgeService.status only when no service instance exists and automatic
        // connection is off.
        bindings.add(() -> {
            title.setText(EspNet.enabled(this) ? EspNet.connectionSummary()
                    : BridgeService.connected() ? "Connected to EST900"
                    : AutoConnection.enabled(this) ? "Looking for your pager" : "Ready to pair");
            detail.setText(BridgeService.instance == null && !AutoConnection.enabled(this)
                    ? "Turn on your pager and pair it in Bluetooth settings." : BridgeService.status);
        });
        BridgeUi.space(status, 18);
        status.addView(BridgeUi.button(this, "Open Bluetooth settings", true,
                () -> startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS))));
        body.addView(status);

        BridgeUi.section(body, "Paired pagers", null);
        LinearLayout devices = BridgeUi.card(this); body.addView(devices);
        // The device list is read once per render. The refresh button below rerenders to read it
        // again.
        List<BluetoothDevice> found = new ArrayList<>();
        String message = null;
        // message stays null when nothing prevents listing, and the empty state then falls back to
        // a pairing hint.
        if (!nearby()) message = "Allow Nearby devices in Settings to find your paired EST900.";
        else try {
            BluetoothManager manager = getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null) message = "Bluetooth is not available on this device.";
            else if (!adapter.isEnabled()) message = "Turn on your phone's Bluetooth to see your paired pagers.";
            else for (BluetoothDevice item : adapter.getBondedDevices())
                if (item.getName() != null && item.getName().startsWith("Meshtastic")) found.add(item);
            // Sorting on name plus address keeps devices with the same name in address order. It
            // is harmless when the list is empty.
            found.sort(Comparator.comparing(item -> item.getName() + item.getAddress()));
        } catch (SecurityException ignored) {
            message = "Allow Nearby devices to see your paired pagers.";
        }

        // An empty list shows the reason, and offers the grant button only while Nearby devices
        // access is still missing.
        if (found.isEmpty()) {
            BridgeUi.pad(devices, 20, 22);
            devices.addView(BridgeUi.text(this, "Your pager will appear here", 16, BridgeUi.TEXT, true));
            BridgeUi.space(devices, 8);
            devices.addView(BridgeUi.text(this, message == null
                            ? "Pair the Meshtastic device in your phone's Bluetooth settings, then come back here." : message,
                    13, BridgeUi.MUTED, false));
            if (!nearby()) { BridgeUi.space(devices, 18);
                devices.addView(BridgeUi.button(this, "Allow Nearby devices", false, this::grantNearby)); }
        } else {
            // Dividers go between rows only, never before the first.
            for (int i = 0; i < found.size(); i++) {
                BluetoothDevice pager = found.get(i);
                if (i > 0) BridgeUi.divider(devices);
                TextView connect = BridgeUi.item(devices, "pager", pager.getName(), pager.getAddress(),
                        "", () -> connect(pager));
                // A row counts as selected when its address equals the saved auto-connect address.
                // It then reads "Connected" while the service reports a link and "Selected"
                // otherwise; every other row reads "Connect".
                bindings.add(() -> {
                    boolean selected = pager.getAddress().equals(AutoConnection.address(this));
                    connect.setText(selected ? BridgeService.connected() ? "Connected" : "Selected" : "Connect");
                    connect.setTextColor(selected ? BridgeUi.GREEN : BridgeUi.ICE);
                });
            }
        }
        BridgeUi.space(body, 12);
        // Rebuilds the whole tab, which re-reads the bonded devices and the permission state.
        body.addView(BridgeUi.button(this, "Refresh paired pagers", false, this::render));

        BridgeUi.section(body, "Stay connected", null);
        LinearLayout stay = BridgeUi.card(this); BridgeUi.pad(stay, 18, 18);
        LinearLayout automatic = BridgeUi.row(this);
        LinearLayout copy = BridgeUi.column(this);
        copy.addView(BridgeUi.text(this, "Automatic connection", 15, BridgeUi.TEXT, true));
        BridgeUi.space(copy, 6);
        copy.addView(BridgeUi.text(this, "Reconnect when your pager returns.", 12, BridgeUi.MUTED, false));
        automatic.addView(copy, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Switch toggle = new Switch(this);
        toggle.setContentDescription("Automatic connection");
        toggle.setChecked(AutoConnection.enabled(this));
        toggle.setThumbTintList(ColorStateList.valueOf(BridgeUi.ICE));
        toggle.setTrackTintList(ColorStateList.valueOf(0xff285d8d));
        toggle.setMinimumHeight(BridgeUi.dp(this, 48));
        // Turning the switch on calls resume and then re-checks the flag. If it is still off
        // because no pager is saved, a toast appears and the switch is set back. setChecked(false)
        // fires this listener again with false, which calls pause.
        toggle.setOnCheckedChangeListener((button, checked) -> {
            if (checked) { AutoConnection.resume(this);
                if (!AutoConnection.enabled(this)) { Toast.makeText(this,
                        "Select a paired pager first", Toast.LENGTH_SHORT).show(); button.setChecked(false); }
            } else AutoConnection.pause(this);
            // Pushes the new state into the other bindings at once instead of waiting for the next
            // tick.
            updateBindings();
        });
        automatic.addView(toggle); stay.addView(automatic); body.addView(stay);
        BridgeUi.space(body, 18);
        TextView note = BridgeUi.text(this, "Bluetooth Low Energy keeps the link quiet while your pager sleeps. New messages and calls can still come through.",
                12, BridgeUi.MUTED, false);
        body.addView(note);
    }

    /**
     * Starts BridgeService as a foreground service with the device address as the "address" extra,
     * then rerenders so the rows and status update. Any RuntimeException from the start shows a
     * dialog instead of ending the activity.
     */
    private void connect(BluetoothDevice pager) {
        try {
            startForegroundService(new Intent(this, BridgeService.class).putExtra("address", pager.getAddress()));
            Toast.makeText(this, "Connecting to your EST900", Toast.LENGTH_SHORT).show(); render();
        } catch (RuntimeException error) {
            help("Unable to connect", "Check Nearby devices access and turn on Bluetooth, then try again.");
        }
    }

    /**
     * Builds the settings tab: software updates, runtime permissions, read-sync switches,
     * applications, calendar and contacts, help, and the version footer.
     */
    private void settings() {
        heading("MAKE IT YOURS", "Bridge settings", "Give your pager access to the things you want to carry with you.");
        BridgeUi.section(body, "Software", null);
        LinearLayout software = BridgeUi.card(this);
        BridgeUi.item(software, "pager", "OTA Updates", "Update this app and your pager", null,
                () -> startActivity(new Intent(this, UpdateActivity.class)));
        body.addView(software);
        BridgeUi.section(body, "Phone access", null);
        LinearLayout access = BridgeUi.card(this);
        // Each permission row requests access while it is missing. Once granted, a tap opens the
        // app's system details page, since a granted runtime permission can only be revoked there.
        // The request codes differ, but the result handler ignores them.
        bindPermission(BridgeUi.item(access, "bluetooth", "Nearby devices", "Find and connect to your pager", "",
                () -> permission(nearby(), this::grantNearby)), this::nearby);
        BridgeUi.divider(access);
        // Notification listener access is not a runtime permission, so this row always opens the
        // listener settings screen.
        bindPermission(BridgeUi.item(access, "bell", "Notification access", "RCS, app messages & reminders", "",
                () -> startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))), this::notifications);
        BridgeUi.divider(access);
        bindPermission(BridgeUi.item(access, "message", "SMS messaging", "Send texts and keep SMS replies available", "",
                () -> permission(sms(), () -> requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS}, 2))),
                this::sms);
        BridgeUi.divider(access);
        bindPermission(BridgeUi.item(access, "contacts", "Contacts", "Caller names & favorite contacts", "",
                () -> permission(has(android.Manifest.permission.READ_CONTACTS), () -> requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, 3))),
                () -> has(android.Manifest.permission.READ_CONTACTS));
        BridgeUi.divider(access);
        // The row reads "Allowed" only when all three call permissions are granted, matching
        // calls().
        bindPermission(BridgeUi.item(access, "call", "Phone calls", "Caller ID & decline before texting", "",
                () -> permission(calls(), () -> requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.ANSWER_PHONE_CALLS}, 4))),
                this::calls);
        BridgeUi.divider(access);
        bindPermission(BridgeUi.item(access, "bell", "Bridge notifications", "Show the EST900 icon while connected", "",
                        () -> permission(has(Manifest.permission.POST_NOTIFICATIONS),
                                () -> requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 5))),
                () -> has(Manifest.permission.POST_NOTIFICATIONS));
        body.addView(access);

        BridgeUi.section(body, "Keep unread counts in sync", null);
        LinearLayout readSync = BridgeUi.card(this);
        // Each read-sync switch stores a boolean under its key in the ReadSync preferences.
        readSwitch(readSync, "Sync SMS read status",
                "Mark pager messages read when Android marks the SMS read.", "sms-enabled");
        BridgeUi.divider(readSync);
        bindPermission(BridgeUi.item(readSync, "message", "Read SMS access",
                        "Needed for SMS read-status syncing", "",
                        () -> permission(has(android.Manifest.permission.READ_SMS),
                                () -> requestPermissions(new String[]{android.Manifest.permission.READ_SMS}, 6))),
                () -> has(android.Manifest.permission.READ_SMS));
        BridgeUi.divider(readSync);
        readSwitch(readSync, "Mark read when cleared on phone",
                "Opening or clearing RCS, app-message and reminder notifications also clears their pager unread markers. Clear All counts too.",
                "cleared-enabled");
        body.addView(readSync);

        BridgeUi.section(body, "Applications", null);
        LinearLayout apps = BridgeUi.card(this);
        BridgeUi.item(apps, "message", "ChatGPT", "Connect your account for short pager answers", null,
                () -> startActivity(new Intent(this, ChatActivity.class)));
        BridgeUi.divider(apps);
        BridgeUi.item(apps, "calendar", "Showtimes", "Nearby theaters and times on your pager", null,
                () -> help("Showtimes", "On the pager, open Applications > Showtimes, enter your ZIP code, then choose Theaters. Up to 10 nearby theaters are listed when available. Your ZIP code is saved. Searches use ESTnet over Wi-Fi or your connected phone."));
        body.addView(apps);

        BridgeUi.section(body, "Calendar & contacts", null);
        LinearLayout content = BridgeUi.card(this);
        BridgeUi.item(content, "calendar", "Google Calendar", "Choose your account and calendars", null, this::calendar);
        BridgeUi.divider(content);
        BridgeUi.item(content, "contacts", "Sync favorite contacts", "Start a sync from your EST900's address book", null,
                () -> help("Sync favorites", contactHelp()));
        body.addView(content);
        BridgeUi.section(body, "A little help", null);
        LinearLayout help = BridgeUi.card(this);
        BridgeUi.item(help, "info", "Messages & replies", "How SMS, RCS and group chats work", null,
                () -> help("Messages & replies", messageHelp()));
        BridgeUi.divider(help);
        BridgeUi.item(help, "call", "Incoming calls", "What Send Message does during a call", null,
                () -> help("Incoming calls", callHelp()));
        BridgeUi.divider(help);
        BridgeUi.item(help, "shield", "Permissions & app settings", "Manage access through Android", null, this::appSettings);
        body.addView(help);
        BridgeUi.space(body, 28);
        // The footer shows the package version name, or nothing after the separator if the lookup
        // fails.
        TextView version = BridgeUi.text(this, "EST900 PHONE BRIDGE  /  " + version(), 11, BridgeUi.MUTED, true);
        version.setLetterSpacing(.09f);
        version.setGravity(Gravity.CENTER);
        body.addView(version);
    }

    private String version() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception ignored) { return ""; }
    }

    /**
     * Builds a titled switch row. A key never stored reads as true, so both syncs start enabled.
     * On change the value is committed synchronously, ReadSync re-reads it, and a running
     * BridgeService instance is told about the change.
     */
    private void readSwitch(LinearLayout group, String title, String detail, String key) {
        LinearLayout row = BridgeUi.row(this); BridgeUi.pad(row, 18, 16);
        LinearLayout text = BridgeUi.column(this);
        text.addView(BridgeUi.text(this, title, 15, BridgeUi.TEXT, true)); BridgeUi.space(text, 6);
        text.addView(BridgeUi.text(this, detail, 12, BridgeUi.MUTED, false));
        row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Switch toggle = new Switch(this); toggle.setContentDescription(title);
        toggle.setChecked(ReadSync.preferences(this).getBoolean(key, true));
        toggle.setThumbTintList(ColorStateList.valueOf(BridgeUi.ICE));
        toggle.setTrackTintList(ColorStateList.valueOf(0xff285d8d));
        toggle.setMinimumHeight(BridgeUi.dp(this, 48));
        toggle.setOnCheckedChangeListener((button, checked) -> {
            ReadSync.preferences(this).edit().putBoolean(key, checked).commit();
            ReadSync.get(this).refresh();
            if (BridgeService.instance != null) BridgeService.instance.readSyncChanged();
        });
        row.addView(toggle);
        group.addView(row);
    }

    /**
     * Same pattern as bindAccess, with "Allowed" and "Allow" labels for the settings rows.
     */
    private void bindPermission(TextView row, Enabled enabled) {
        bindings.add(() -> { boolean ready = enabled.get();
            row.setText(ready ? "Allowed" : "Allow");
            row.setTextColor(ready ? BridgeUi.GREEN : BridgeUi.ICE); });
    }

    /**
     * Picks between the system app page when already granted and the given request when not.
     */
    private void permission(boolean granted, Runnable request) {
        if (granted) appSettings(); else request.run();
    }

    /**
     * Opens this app's page in system settings through a package: URI built from the package name.
     */
    private void appSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    /**
     * Requests Bluetooth scan and connect together with notification posting under request code 1.
     */
    private void grantNearby() {
        requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    /**
     * The dialog has a single button; the null listener just dismisses it.
     */
    private void help(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("Got it", null).show();
    }

    private String contactHelp() {
        return "On your EST900, open Address Book → Sync favorites.\n\nUp to 64 starred Android contacts are copied when you request it. The default phone number is used when available. Your pager's Mesh addresses are preserved, and nothing is written back to your phone's contacts.";
    }

    private String messageHelp() {
        return "Keep Google Messages as your default SMS app. Keep Messenger and Instagram signed in, with notifications enabled.\n\nOnly new, active notifications are forwarded. Cleared notifications and messages already received by the pager are not replayed.\n\nSMS access keeps individual SMS replies available. RCS replies use Google Messages' notification action. If that action expires, an individual reply can fall back to SMS only when the original phone number is verified.\n\nGroup chats, Messenger and Instagram need an active Reply action. When it expires, Reply Unavailable is shown; these never fall back to SMS. Their full inbox history and starting new app conversations are not supported.\n\nPhone messages allow 400 characters including your signature; Mesh allows 200. SENT means the phone accepted the message, not a delivery receipt.";
    }

    private String callHelp() {
        return "The pager shows the caller's name and number. Phone and call-log permissions identify the ringing caller; the bridge does not read your call history.\n\nSelecting Send Message on the pager declines the current ringing call and opens an SMS draft to the caller. You choose when to send the text. Calls cannot be answered from the pager.";
    }

    private boolean has(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Asks the system whether the MessagesListener component has notification listener access.
     */
    private boolean notifications() {
        return getSystemService(NotificationManager.class).isNotificationListenerAccessGranted(
                new ComponentName(this, MessagesListener.class));
    }
    /**
     * Both receive and send are required; either one alone counts as not granted.
     */
    private boolean sms() {
        return has(android.Manifest.permission.RECEIVE_SMS) && has(android.Manifest.permission.SEND_SMS);
    }
    private boolean calls() {
        return has(android.Manifest.permission.READ_PHONE_STATE)
                && has(android.Manifest.permission.READ_CALL_LOG)
                && has(android.Manifest.permission.ANSWER_PHONE_CALLS);
    }
    /**
     * Needs both Bluetooth connect and scan; the device list and the Nearby devices row depend on
     * this.
     */
    private boolean nearby() {
        return has(Manifest.permission.BLUETOOTH_CONNECT) && has(Manifest.permission.BLUETOOTH_SCAN);
    }
    private void calendar() {
        startActivity(new Intent(this, CalendarSettingsActivity.class));
    }

    /**
     * Three items share the bar's width equally (width 0, weight 1, 4dp side margins). The current
     * tab gets a raised background, an accent-tinted icon and a bold label.
     */
    private void navigation() {
        LinearLayout bar = BridgeUi.row(this); BridgeUi.pad(bar, 18, 8); bar.setBackgroundColor(BridgeUi.SURFACE);
        String[] labels = {"Overview", "Connect", "Settings"}; String[] icons = {"pager", "bluetooth", "settings"};
        for (int i = 0; i < labels.length; i++) {
            LinearLayout item = BridgeUi.column(this); item.setGravity(Gravity.CENTER); BridgeUi.pad(item, 6, 7);
            if (tab == i) BridgeUi.surface(item, BridgeUi.RAISED, 18, 0);
            item.addView(new BridgeUi.Icon(this, icons[i], tab == i ? BridgeUi.ICE : BridgeUi.MUTED),
                    new LinearLayout.LayoutParams(BridgeUi.dp(this, 40), BridgeUi.dp(this, 28)));
            BridgeUi.space(item, 4);
            TextView label = BridgeUi.text(this, labels[i], 11, tab == i ? BridgeUi.TEXT : BridgeUi.MUTED, tab == i);
            label.setGravity(Gravity.CENTER); item.addView(label);
            item.setContentDescription(labels[i]);
            item.setSelected(tab == i);
            // A copy of the loop index, because the click lambda can only capture an effectively
            // final variable.
            int selected = i;
            BridgeUi.clickable(item, () -> select(selected), 18);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, BridgeUi.dp(this, 62), 1);
            param.setMargins(BridgeUi.dp(this, 4), 0, BridgeUi.dp(this, 4), 0);
            bar.addView(item, param);
        }
        root.addView(bar);
    }

    /**
     * Switching tabs discards and rebuilds every view and binding.
     */
    private void select(int nextTab) { tab = nextTab; render(); }
    /**
     * Runs bindings in the order they were added during render.
     */
    private void updateBindings() { for (Runnable binding : bindings) binding.run(); }

    /**
     * Re-reads automatic connection and read-sync state, then rerenders so changes made in system
     * settings or other screens appear. Finally it restarts the once-a-second poll.
     */
    @Override public void onResume() {
        super.onResume();
        AutoConnection.restore(this, true);
        ReadSync.get(this).refresh();
        render();
        handler.removeCallbacks(update); handler.post(update);
    }
    /**
     * Stops polling while the activity is not in the foreground.
     */
    @Override public void onPause() { handler.removeCallbacks(update); super.onPause(); }
    /**
     * The request code and results are ignored; state is re-read from scratch, so every grant or
     * denial is handled the same way.
     */
    @Override public void onRequestPermissionsResult(int request, String[] names,
                                                     int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        AutoConnection.restore(this, true);
        ReadSync.get(this).refresh();
        render();
    }
    /**
     * Same rule as the back callback registered in onCreate: return to the overview first, then
     * leave.
     */
    @Override public void onBackPressed() { if (tab != 0) select(0); else super.onBackPressed(); }

    /**
     * A boolean check that bindings call again on every tick.
     */
    private interface Enabled { boolean get(); }
}
