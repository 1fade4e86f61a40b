package com.ed.t900phone;

import static com.ed.t900phone.AppTestSupport.*;
import static com.ed.t900phone.EspNetDeliveryTest.PASSWORD;
import static com.ed.t900phone.EspNetDeliveryTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Switch;

import com.ed.t900phone.standin.Services;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The ESTnet account screen against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EspNetActivityTest {
    private Services services;

    @Before public void start() throws Exception { reset(); services = services(null); }
    @After public void stop() throws Exception { reset(); services.stop(); }

    private static void type(Activity a, String hint, String text) {
        find(a, EditText.class, e -> hint.equals(String.valueOf(e.getHint()))).setText(text);
    }
    private static boolean shows(Activity a, String text) { return text(a, text) != null; }
    /**
     * Takes the first Switch on the screen, which these tests treat as the directory switch.
     */
    private static Switch directorySwitch(Activity a) { return find(a, Switch.class, s -> true); }
    /**
     * Item labels of the most recently shown dialog, as one string.
     */
    private static String items() { return Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()); }

    @Test public void accountProfileDirectoryAndSignOut() throws Exception {
        // Eleven accounts are made directly through EspNet.request, one more than a page of ten,
        // so a second page is needed.
        for (int i = 1; i <= 11; i++) EspNet.request("/accounts", "", new JSONObject()
                .put("username", String.format("peer%02d", i)).put("password", PASSWORD));
        Activity a = Robolectric.buildActivity(EspNetActivity.class).setup().get();
        tap(a, "New to ESTnet? Create an account");
        // The name is typed with spaces and mixed case, and the signed-in screen must show it as
        // @alice.
        type(a, "Username", " Alice "); type(a, "Password", PASSWORD); type(a, "Confirm password", PASSWORD);
        tap(a, "Create account");
        await("signed in", () -> shows(a, "@alice"), 10000);

        // The switch loads the server profile; a toggle is saved, so a fresh screen loads it off.
        Switch shown = directorySwitch(a);
        // The switch stays disabled until the profile has loaded and starts checked.
        await("profile", shown::isEnabled, 10000);
        assertTrue(shown.isChecked());
        shown.performClick();
        await("profile saved", shown::isEnabled, 10000);
        // A new screen loads the saved profile, so its switch must come up unchecked.
        Activity again = Robolectric.buildActivity(EspNetActivity.class).setup().get();
        await("profile reloaded", () -> directorySwitch(again).isEnabled(), 10000);
        assertFalse(directorySwitch(again).isChecked());

        // Ten users a page; "Load more" fetches the rest after the cursor.
        tap(a, "Explore ESTnet users");
        await("first page", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // The first page lists peer01 to peer10 and then the Load more item, which is index 10.
        assertTrue(items(), items().startsWith("[@peer01 · Offline, ") && items().endsWith("@peer10 · Offline, Load more users…]"));
        shadowOf(first).clickOnItem(10);
        await("second page", () -> ShadowAlertDialog.getLatestAlertDialog() != first, 10000);
        // The new dialog shows peer11 after peer10 and no further Load more item.
        assertTrue(items(), items().endsWith("@peer10 · Offline, @peer11 · Offline]"));
        // A screen left before the list arrives shows no dialog.
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        // The list is requested and the screen finished at once; the busy field, read by
        // reflection, tells when the request is over, and the latest dialog must still be the
        // earlier one.
        tap(again, "Explore ESTnet users");
        again.finish();
        await("list loaded", () -> !(boolean) ReflectionHelpers.getField(again, "busy"), 10000);
        assertSame(second, ShadowAlertDialog.getLatestAlertDialog());

        // Sign out empties the local queue.
        EspNet.offer(a, Protocol.numberedMessage(7, 9, 1000, "Ann", "Hi", true, 2, "+15551230000"));
        // A queued message shows as one row in the pending table until sign-out.
        await("queued", () -> "1".equals(EspNetDeliveryTest.rows("SELECT count(*) FROM pending")), 10000);
        tap(a, "Sign out");
        // Sign-out asks for confirmation; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("signed out", () -> shows(a, "Create your account"), 10000);
        assertEquals("0", EspNetDeliveryTest.rows("SELECT count(*) FROM pending"));
        assertFalse(EspNet.enabled(a));
    }

    @Test public void signInErrors() throws Exception {
        EspNet.request("/accounts", "", new JSONObject().put("username", "bob").put("password", PASSWORD));
        Activity a = Robolectric.buildActivity(EspNetActivity.class).setup().get();
        type(a, "Username", "bob"); type(a, "Password", "wrong password!!"); tap(a, "Sign in");
        await("wrong password", () -> shows(a, "Username or password is incorrect"), 10000);
        // A failed sign-in clears the password field.
        assertEquals("", find(a, EditText.class, e -> "Password".equals(String.valueOf(e.getHint()))).getText().toString());

        tap(a, "New to ESTnet? Create an account");
        type(a, "Username", "bob"); type(a, "Password", PASSWORD); type(a, "Confirm password", "something else");
        tap(a, "Create account");
        // A password mismatch is shown at once, without waiting for the relay.
        assertTrue(shows(a, "Passwords do not match"));
        type(a, "Password", PASSWORD); type(a, "Confirm password", PASSWORD); tap(a, "Create account");
        await("taken", () -> shows(a, "That username is already taken"), 10000);
        // None of the failures leaves ESTnet enabled; the last sign-in with the right password
        // succeeds.
        assertFalse(EspNet.enabled(a));

        tap(a, "Already have an account? Sign in");
        type(a, "Username", "bob"); type(a, "Password", PASSWORD); tap(a, "Sign in");
        await("signed in", () -> shows(a, "@bob"), 10000);
    }
}
