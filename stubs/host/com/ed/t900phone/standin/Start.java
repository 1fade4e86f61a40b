// The start: the host's part only, for looking at the app (run by stubs/start, never by `mvn test`:
// its name matches none of surefire's default test patterns). It brings up the services stand-in
// and a phone with a little calendar, contacts and SMS data and the app's runtime access granted,
// bonds the pager stand-in "Meshtastic 9A3C", launches the app's launcher activity as a launcher
// does, connects the pager through the Connect tab as a person would (the host starts the service
// the app asked for), then writes each tab and each other screen as PNGs under target/screens
// (NAME.png as the phone shows it, NAME-full.png the whole scrolling content) and prints each
// screen's text and the frame types the pager received. NATIVE graphics draw real text; its
// native library may be missing on Arm.
package com.ed.t900phone.standin;

import static com.ed.t900phone.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import java.util.StringJoiner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class Start {
    private static final String ADDRESS = "C0:FF:EE:00:9A:3C", PAGER = "Meshtastic 9A3C";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File out = new File("target/screens");

    @Test public void start() throws Exception {
        Services services = services(null);
        ServiceController<?> bridge = null;
        try {
            phone();
            PagerStandIn pager = PagerStandIn.install(app, ADDRESS, PAGER);
            pager.autoReceipts(true);

            ActivityController<? extends Activity> main = launch();
            Activity home = main.get();
            tap(home, "Connect");
            tap(home, PAGER);
            bridge = startRequestedService();
            boolean linked = await(() -> text(home, "Connected") != null, 15_000);
            idle(3_000);
            System.out.println("Pager link: " + (linked ? "connected" : "NOT connected within 15 s"));

            tap(home, "Overview");
            shot(home, "overview");
            tap(home, "Connect");
            shot(home, "connect");
            tap(home, "Settings");
            shot(home, "settings");

            tap(home, "Connect");
            visit(main, "ESTnet", "espnet", null);
            tap(home, "Settings");
            visit(main, "ChatGPT", "chat", null);
            visit(main, "Google Calendar", "calendar", this::chooseCalendars);
            visit(main, "OTA Updates", "update", null);

            StringJoiner types = new StringJoiner(" ");
            for (byte[] frame : pager.written()) types.add(String.valueOf(frame.length > 3 ? frame[3] & 0xff : -1));
            System.out.println("\nPager received " + pager.written().size() + " frames, types in order: " + types);
            System.out.println("Screens written to " + out.getAbsolutePath());
            main.pause().stop().destroy();
        } finally {
            if (bridge != null) bridge.destroy();
            services.stop();
        }
    }

    /** The phone's side: the person has granted the app's runtime access; a little data in its providers. */
    private void phone() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new ComponentName(app.getPackageName(), app.getPackageName() + ".MessagesListener"), true);

        CalendarProvider calendar = CalendarProvider.install();
        calendar.addCalendar(1, "ed@example.com", "com.google", "Personal", true);
        calendar.addCalendar(2, "ed@example.com", "com.google", "Work", true);
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        long day = today.atStartOfDay(zone).toInstant().toEpochMilli(), hour = 3_600_000L;
        calendar.addEvent(2, "Stand-up", day + 9 * hour + hour / 2, day + 10 * hour, false, "Room 4");
        calendar.addEvent(1, "Lunch with Ada", day + 13 * hour, day + 14 * hour, false, "Corner Café");
        long utcDay = today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        calendar.addEvent(1, "Bin day", utcDay, utcDay + 24 * hour, true, null);

        ContactsProvider contacts = ContactsProvider.install();
        contacts.addContact("Ada Lovelace", "+44 20 7946 0018", Phone.TYPE_MOBILE, true);
        contacts.addContact("Grace Hopper", "+1 202 555 0147", Phone.TYPE_MOBILE, true);
        contacts.addContact("Alan Turing", "+44 161 496 0750", Phone.TYPE_HOME, false);

        SmsProvider sms = SmsProvider.install();
        long now = System.currentTimeMillis();
        sms.addInbox("+442079460018", "Running ten minutes late, save me a seat.", now - 20 * 60_000, false);
        sms.addInbox("+12025550147", "Thanks for yesterday!", now - 26 * hour, true);
    }

    /** As a launcher: the MAIN/LAUNCHER activity the package manager resolves for this package. */
    private ActivityController<? extends Activity> launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) throw new IllegalStateException("no launcher activity in the manifest");
        ActivityInfo info = found.get(0).activityInfo;
        launcher.setComponent(new ComponentName(info.packageName, info.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        ActivityController<? extends Activity> main =
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launcher).setup();
        idle(0);
        return main;
    }

    /** As Android: creates and starts the service the app asked to start. */
    private ServiceController<?> startRequestedService() throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) throw new IllegalStateException("tapping the pager started no service");
        Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<?> service = Robolectric.buildService(type, started).create().startCommand(0, 1);
        idle(100);
        return service;
    }

    /**
     * Taps the row showing text on the main screen, opens the activity it asked for (main goes to
     * the back), optionally acts on it, writes it, then goes back as the back key would.
     */
    private void visit(ActivityController<? extends Activity> main, String text, String name,
            java.util.function.Consumer<Activity> act) throws Exception {
        tap(main.get(), text);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        if (intent == null) throw new IllegalStateException("tapping " + text + " opened nothing");
        main.pause();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        main.stop();
        idle(1_500);
        if (act != null) act.accept(screen.get());
        shot(screen.get(), name);
        screen.get().onBackPressed();
        screen.pause();
        main.restart().resume();
        screen.stop().destroy();
        idle(100);
    }

    /** On the calendar screen: choose the account and both calendars in the app's dialogs, as a person. */
    private void chooseCalendars(Activity calendar) {
        tap(calendar, "Choose Google account");
        pick(0);
        pick(0);
        pick(1);
        AlertDialog calendars = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        calendars.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1_500);
    }

    /** Taps the list row at position in the dialog on top. */
    private void pick(int position) {
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        idle(0);
        ListView list = dialog.getListView();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle(0);
    }

    /** Writes the screen as shown and its whole scrolling content, then prints its text. */
    private void shot(Activity activity, String name) throws Exception {
        idle(1_100);
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        write(screen, name + ".png");
        ScrollView scroll = (ScrollView) find(decor, v -> v instanceof ScrollView);
        if (scroll != null && scroll.getChildCount() == 1) {
            View content = scroll.getChildAt(0);
            Bitmap full = Bitmap.createBitmap(scroll.getWidth(), content.getBottom(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(full);
            canvas.drawColor(background(scroll));
            canvas.translate(content.getLeft(), content.getTop());
            content.draw(canvas);
            write(full, name + "-full.png");
        }
        System.out.println("\n== " + name + " (" + activity.getClass().getSimpleName() + ", "
                + decor.getWidth() + "x" + decor.getHeight() + ") ==");
        print(decor);
    }

    private void write(Bitmap bitmap, String file) throws Exception {
        out.mkdirs();
        try (OutputStream stream = new FileOutputStream(new File(out, file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    /** The colour behind a view: the nearest plain colour background at or above it. */
    private static int background(View view) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent())
            if (((View) v).getBackground() instanceof ColorDrawable colour) return colour.getColor();
        return 0xff000000;
    }

    /** Every shown text in view order: EditTexts by hint when empty, switches with their state. */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView text) {
            String value = text.getText().toString();
            if (text instanceof EditText && value.isEmpty()) value = "[" + text.getHint() + "]";
            if (text instanceof CompoundButton toggle)
                value = "[" + (toggle.isChecked() ? "on" : "off") + "] "
                        + (value.isEmpty() ? String.valueOf(toggle.getContentDescription()) : value);
            if (!value.isBlank()) System.out.println("  " + value.replace("\n", "\n  "));
        }
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
    }
}
