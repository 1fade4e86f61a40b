/*
 * Drives ChatActivity's ChatGPT controls through taps and list dialogs against the OpenAiService
 * from Services, with browse() loading the authorize URL the app opened, as a browser would.
 * start() resets process state, starts Services and builds the activity. stop() stops Services and
 * resets again, so ChatClient threads and listeners do not carry into the next test. The first
 * test signs in, picks a model, turns web search off, asks a test question, adds and switches
 * accounts and signs out; the second checks refusals before and during sign-in. Checks read the
 * ChatClient status and the texts shown on screen.
 */
package com.ed.t900phone;

import static com.ed.t900phone.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.ed.t900phone.standin.OpenAiService;
import com.ed.t900phone.standin.Services;

import static java.util.concurrent.TimeUnit.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** ChatGPT settings in ChatActivity against the OpenAI stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private Services services;
    private ChatActivity activity;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void start() throws Exception {
        reset();
        services = services(null);
        activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
    }

    /**
     * Services is stopped only if start() got that far; reset() then shuts down ChatClient's
     * executors and its sign-in listener.
     */
    @After public void stop() throws Exception { if (services != null) services.stop(); reset(); }

    private View screen() { return activity.getWindow().getDecorView(); }

    private void tap(String label) { AppTestSupport.tap(activity, label); }

    /** Plays the browser for the authorize URL the app opened and waits for the status to settle. */
    private String browse(String expectedStatus) throws Exception {
        ChatClient chat = ChatClient.get(app);
        Intent[] opened = new Intent[1];
        // Sign-in opens a VIEW intent; await keeps the main looper running until the intent is
        // recorded, and the one-element array lets the lambda hand it out.
        assertTrue(await(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null, 5000));
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        // Loads the URL and returns the page served for it, which the first test compares with the
        // expected sign-in text.
        String page = Services.browse(opened[0].getDataString());
        // Waits up to 8 s for this exact status, and prints the current status if the wait fails.
        assertTrue(chat.status, await(() -> expectedStatus.equals(chat.status), 8000));
        // One more second of looper time so the activity shows the new state.
        ShadowLooper.idleMainLooper(1, SECONDS);
        return page;
    }

    private void chooseItem(int index) {
        // The most recent dialog is the list that the last tap opened; the item is clicked
        // directly, without its buttons.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(index);
        idle(0);
    }

    @Test public void signInChooseModelAskSwitchAndSignOut() throws Exception {
        OpenAiService openai = services.openai();
        tap("Sign in with ChatGPT");
        assertEquals("200 Sign-in received. You can return to EST900 Phone Bridge.",
                browse("Connected. Ready for pager questions."));
        // The account line shows the email and the account's number.
        assertNotNull(find(screen(), "pager.owner@example.com · Account 1"));
        assertNotNull(find(screen(), "gpt-5.1"));

        tap("Model");
        // Item 1 of the model list is gpt-5-mini, as the check below shows.
        chooseItem(1);
        // Toggling web search shows "Off", and the request then carries no "tools" field.
        tap("Search and read websites");
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertNotNull(find(screen(), "gpt-5-mini"));
        assertNotNull(find(screen(), "Off"));

        tap("Test a short answer");
        // The answer dialog shows the question, a blank line and the answer; the test reply counts
        // the 4 words and reverses them.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                        "What is a pager?\n\nTurn 1: you asked 4 words. Backwards: pager a is What.") != null, 8000));
        JSONObject sent = openai.lastRequest();
        assertEquals("gpt-5-mini", sent.getString("model"));
        assertFalse(sent.has("tools"));

        // A different email, so the next sign-in is expected to appear as Account 2.
        openai.email = "second@example.com";
        tap("Switch / add account");
        // With one account listed, item 1 is the one that starts a new sign-in.
        chooseItem(1);
        browse("Connected. Ready for pager questions.");
        assertNotNull(find(screen(), "second@example.com · Account 2"));
        tap("Switch / add account");
        chooseItem(0);
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertNotNull(find(screen(), "pager.owner@example.com · Account 1"));
        // After switching back to Account 1, gpt-5-mini is still the model shown.
        assertNotNull(find(screen(), "gpt-5-mini"));

        tap("Sign out");
        // Signing out revokes exactly one token, whose value starts with "rt_".
        assertTrue(await(() -> openai.revoked().size() == 1, 5000));
        assertTrue(openai.revoked().get(0).startsWith("rt_"));
        assertFalse(ChatClient.get(app).signedIn());
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertNotNull(find(screen(), "Signed out."));
    }

    @Test public void refusedSignInsAndQuestionsBeforeSignIn() throws Exception {
        OpenAiService openai = services.openai();
        ChatClient chat = ChatClient.get(app);
        tap("Test a short answer");
        // Asking before sign-in sets this status by the time the tap's posted work has run.
        assertEquals("Sign in first.", chat.status);

        // With deny set, the browser round trip ends in the cancel status, and no account is
        // signed in.
        openai.deny = true;
        tap("Sign in with ChatGPT");
        browse("Sign-in canceled or plan access was not granted.");
        assertFalse(chat.signedIn());

        openai.deny = false;
        // A sign-in that grants no plan access gets its own status and also leaves the app signed
        // out.
        openai.planAccess = false;
        tap("Sign in with ChatGPT");
        browse("Allow ChatGPT plan access when signing in.");
        assertFalse(chat.signedIn());
    }
}
