package com.ed.t900phone;

import static com.ed.t900phone.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.ed.t900phone.standin.CalendarProvider;
import com.ed.t900phone.standin.PagerStandIn;
import com.ed.t900phone.standin.Services;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The pager's day view (request 18 → begin 19, events 20, result 21; revision 25). */
@RunWith(RobolectricTestRunner.class)
public class DayViewTest {
    private static final String PAGER = "C0:FF:EE:00:00:09";
    /**
     * A fixed date keeps the day key and minute offsets the same on every run.
     */
    private static final LocalDate DAY = LocalDate.of(2030, 3, 14);
    private final Application app = RuntimeEnvironment.getApplication();
    private Services services;
    private CalendarProvider calendar;
    private PagerStandIn pager;
    private ServiceController<BridgeService> bridge;

    @Before public void start() throws Exception {
        reset();
        services = services(null);
        calendar = CalendarProvider.install();
        calendar.addCalendar(1, "me@example.com", "com.google", "Work", true);
        calendar.addCalendar(2, "me@example.com", "com.google", "Private", true);
        // Only calendar 1 is selected, so events of calendar 2 must not be sent.
        CalendarBridge.preferences(app).edit().putString("account", "me@example.com")
                .putStringSet("calendars", Set.of("1")).putBoolean("tasks_enabled", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        pager = PagerStandIn.install(app, PAGER, "Meshtastic 09ab");
        bridge = connect(app, PAGER);
    }

    @After public void stop() {
        if (bridge != null) bridge.destroy();
        if (services != null) services.stop();
    }

    private long at(int hour, int minute) {
        // Local time on DAY in the system zone, as epoch milliseconds, for the timed events.
        return DAY.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * UTC midnight of the date, used for the bounds of the all-day Holiday event.
     */
    private static long utc(LocalDate date) { return date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(); }

    /** The pager asks for a day; returns the frames 19/20/21 that came back for that request. */
    private List<byte[]> ask(int request) throws Exception {
        idle(1500); // calendar edits settle first: BridgeService's 1.5 s debounce, then their revision 25
        pager.clearWritten();
        // Header bytes T, 9, 1 and type 18, then the request id at offset 4 and the day key at
        // offset 8, both little-endian.
        pager.send(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {'T', '9', 1, 18})
                .putInt(request).putInt(CalendarWire.key(DAY)).array());
        // Up to 8 s for the result frame, type 21, to arrive.
        assertTrue("result 21", await(() -> !pager.written(21).isEmpty(), 8000));
        List<byte[]> day = new java.util.ArrayList<>();
        // Keeps frames with type 19 to 21 at index 3, in the order they were written, and each
        // must carry the request id at offset 4.
        for (byte[] f : pager.written()) if (f[3] >= 19 && f[3] <= 21) day.add(f);
        for (byte[] f : day) assertEquals(request, Protocol.integer(f, 4));
        return day;
    }

    private static String event(byte[] f) {
        // Layout as read here: index byte at 8, start and end minutes as shorts at 9 and 11,
        // another byte at 13, the three string lengths at 14, 15 and 16, and the three ASCII
        // strings back to back from 17.
        ByteBuffer b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
        int t = f[14], p = f[15], n = f[16];
        return f[8] + " " + b.getShort(9) + "-" + b.getShort(11) + " " + f[13] + " "
                + new String(f, 17, t, StandardCharsets.US_ASCII) + "|" + new String(f, 17 + t, p, StandardCharsets.US_ASCII)
                + "|" + new String(f, 17 + t + p, n, StandardCharsets.US_ASCII);
    }

    @Test public void dayRequestSendsEventsAndTasksThenRevisionOnChange() throws Exception {
        calendar.addEvent(1, "Standup", at(9, 30), at(10, 15), false, "Room 4");
        // Of the eight entries three must not be sent: Dentist in the unselected calendar 2,
        // Yesterday ending before the day, and Pay rent due the next day.
        calendar.addEvent(2, "Dentist", at(11, 0), at(12, 0), false, null);
        calendar.addEvent(1, "Holiday", utc(DAY), utc(DAY.plusDays(1)), true, null);
        calendar.addEvent(1, "Yesterday", at(0, 0) - 7_200_000, at(0, 0) - 3_600_000, false, null);
        calendar.addEvent(1, "   ", at(13, 0), at(14, 0), false, null);
        services.tasks().add("Buy milk", null, DAY + "T00:00:00Z", null);
        services.tasks().add("Pay rent", null, DAY.plusDays(1) + "T00:00:00Z", null);
        services.tasks().add("", null, DAY + "T00:00:00Z", null);

        List<byte[]> day = ask(7001);
        // Seven frames: the begin frame, five items and the result.
        assertEquals(7, day.size());
        byte[] begin = day.get(0);
        assertEquals(19, begin[3]);
        assertEquals(CalendarWire.key(DAY), Protocol.integer(begin, 8));
        // Byte 12 of the begin frame is the item count, 5.
        assertEquals(5, begin[12]);
        assertEquals(0, begin[13]);
        // All-day items, spanning minutes 0 to 1440, come first; timed ones follow by start:
        // 570-615 is 9:30 to 10:15 and 780-840 is 13:00 to 14:00. Blank titles are replaced by
        // placeholders.
        assertEquals("0 0-1440 3 Buy milk||Google Tasks", event(day.get(1)));
        assertEquals("1 0-1440 1 Holiday||Work", event(day.get(2)));
        assertEquals("2 0-1440 3 Untitled task||Google Tasks", event(day.get(3)));
        assertEquals("3 570-615 0 Standup|Room 4|Work", event(day.get(4)));
        assertEquals("4 780-840 0 Untitled event||Work", event(day.get(5)));
        // The result echoes request 7001 with status 0.
        assertArrayEquals(CalendarWire.result(7001, 21, 0), day.get(6));
        assertFalse("tasks were read with a Play services token", services.tasks().tokens().isEmpty());

        // A calendar change is debounced, then the stored revision goes out as frame 25.
        int revision = CalendarBridge.preferences(app).getInt("revision", 0);
        pager.clearWritten();
        calendar.addEvent(1, "Late", at(20, 0), at(21, 0), false, null);
        assertTrue("revision 25", await(() -> !pager.written(25).isEmpty(), 5000));
        assertEquals(revision + 1, Protocol.integer(pager.written(25).get(0), 4));
    }

    @Test public void withoutPermissionOrSelectionOnlyStatus() throws Exception {
        calendar.addEvent(1, "Standup", at(9, 30), at(10, 15), false, null);
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);
        List<byte[]> day = ask(8001);
        // Without permission no events are read: the begin frame counts 0 items and the result
        // carries STATUS_PERMISSION.
        assertEquals("begin and result only", 2, day.size());
        assertEquals(0, day.get(0)[12]);
        assertArrayEquals(CalendarWire.result(8001, 21, CalendarBridge.STATUS_PERMISSION), day.get(1));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        CalendarBridge.preferences(app).edit().putStringSet("calendars", Set.of("2")).commit();
        // No event of calendar 1 while only calendar 2 is selected.
        assertEquals(2, ask(8002).size());
        // An empty selection gives STATUS_NO_SELECTION in the result frame.
        CalendarBridge.preferences(app).edit().putStringSet("calendars", Set.of()).commit();
        assertArrayEquals(CalendarWire.result(8003, 21, CalendarBridge.STATUS_NO_SELECTION), ask(8003).get(1));
    }
}
