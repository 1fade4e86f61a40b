/*
 * Checks pager ChatGPT questions end to end. The test writes JSON requests as chunked frames 58
 * over a connected pager link and rebuilds JSON answers from the frames 59 the app writes back.
 * start() resets state, starts Services and connects BridgeService to the pager at PAGER, and
 * stop() tears these down in reverse. signIn() runs the ChatClient sign-in through the authorize
 * URL until a model is set. The tests cover answers with sources, follow-ups that resend earlier
 * turns, restoring the last answer, a busy reply when questions overlap, and errors for no
 * sign-in, no saved answer, a blank question and an unknown previous turn.
 */
package com.ed.t900phone;

import static com.ed.t900phone.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ed.t900phone.standin.PagerStandIn;
import com.ed.t900phone.standin.Services;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** ChatGPT questions from the pager (frames 58) answered as frames 59. */
@RunWith(RobolectricTestRunner.class)
public class ChatBridgeTest {
    private static final String PAGER = "C0:FF:EE:00:00:20";
    private final Application app = RuntimeEnvironment.getApplication();
    private Services services;
    private PagerStandIn pager;
    private ServiceController<BridgeService> bridge;

    @Before public void start() throws Exception {
        reset();
        services = services(null);
        pager = PagerStandIn.install(app, PAGER, "Meshtastic 20ab");
        bridge = connect(app, PAGER);
    }

    @After public void stop() throws Exception {
        if (bridge != null) bridge.destroy();
        if (services != null) services.stop();
        reset();
    }

    private void signIn() throws Exception {
        ChatClient chat = ChatClient.get(app);
        chat.signIn(false);
        Intent[] opened = new Intent[1];
        assertTrue(await(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null, 5000));
        Services.browse(opened[0].getDataString());
        // A non-empty model marks sign-in as complete, and the status is printed if it never
        // becomes non-empty.
        assertTrue(chat.status, await(() -> !chat.model().isEmpty(), 8000));
    }

    /** The pager's side: a JSON request as frames 58 (T9, version 1, type, id, total, offset). */
    private void ask(int id, String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // The body is split into chunks of at most 480 bytes; for example, 1000 bytes give frames
        // at offsets 0, 480 and 960 carrying 480, 480 and 40 bytes.
        for (int offset = 0; offset < body.length; offset += 480) {
            int n = Math.min(480, body.length - offset);
            ByteBuffer frame = ByteBuffer.allocate(12 + n).order(ByteOrder.LITTLE_ENDIAN);
            // Each chunk carries the whole body length and its own offset as signed little-endian
            // shorts, so a body must stay under 32768 bytes.
            frame.put(new byte[] {'T', '9', 1, 58}).putInt(id).putShort((short) body.length)
                    .putShort((short) offset).put(body, offset, n);
            pager.send(frame.array());
        }
    }

    /** The pager's side: the frames 59 for id joined in offset order, once all have arrived. */
    private JSONObject answer(int id) throws Exception {
        JSONObject[] out = new JSONObject[1];
        // Each poll rescans all frames 59 and appends only the chunk whose offset equals the bytes
        // gathered so far, so chunks are joined in order and repeats are skipped.
        assertTrue("answer " + id, await(() -> {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int total = -1;
            for (byte[] f : pager.written(59)) {
                ByteBuffer b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
                if (b.getInt(4) != id || b.getShort(10) != data.size()) continue;
                // total is the whole answer length, read from bytes 8 and 9.
                total = b.getShort(8);
                data.write(f, 12, f.length - 12);
            }
            // Not done until some chunk has arrived and the gathered length equals total.
            if (total < 0 || data.size() != total) return false;
            // A body that does not parse yet counts as not ready, and the next poll tries again.
            try { out[0] = new JSONObject(data.toString(StandardCharsets.UTF_8)); } catch (Exception e) { return false; }
            return true;
        }, 8000));
        return out[0];
    }

    @Test public void pagerQuestionFollowUpRestoreAndBusy() throws Exception {
        signIn();
        ask(1, "{\"question\":\"Why do pagers still beep?\"}");
        JSONObject first = answer(1);
        String answer1 = "Turn 1: you asked 5 words. Backwards: beep still pagers do Why."
                + " Found: Web results for Why do pagers still beep.";
        assertEquals(answer1, first.getString("answer"));
        // The search result's host comes back in sources, and researched is true.
        assertEquals("search.example", first.getJSONArray("sources").getJSONObject(0).getString("host"));
        assertTrue(first.getBoolean("researched"));

        // 4 opening words plus 10 repeats of 5 words make 54 words, the count the answer reports;
        // the reversed answer is long enough to need several frames.
        String more = "And what replaced them " + "in many busy hospital wards ".repeat(10).trim() + "?";
        // previous_turn ties this follow-up to the first answer's turn.
        ask(2, new JSONObject().put("question", more).put("previous_turn", first.getString("turn")).toString());
        JSONObject second = answer(2);
        // Together the two answers took more than two frames 59, so the long answer was split.
        assertTrue(pager.written(59).size() > 2);
        assertTrue(second.getString("answer").startsWith("Turn 2: you asked 54 words. Backwards: wards hospital busy"));
        JSONArray input = services.openai().lastRequest().getJSONArray("input");
        // The request to OpenAI replays the first question and answer before the new question:
        // three input items.
        assertEquals(3, input.length());
        assertEquals("Why do pagers still beep?", input.getJSONObject(0).getString("content"));
        assertTrue(input.getJSONObject(1).getString("content").startsWith(answer1));
        assertEquals(more, input.getJSONObject(2).getString("content"));

        // restore returns the last answer and its turn unchanged.
        ask(3, "{\"restore\":true}");
        JSONObject restored = answer(3);
        assertEquals(second.getString("answer"), restored.getString("answer"));
        assertEquals(second.getString("turn"), restored.getString("turn"));

        ask(4, "{\"question\":\"Is it raining?\"}");
        // Question 5 is sent while question 4 is still being answered and is refused as busy;
        // question 4 still completes, as a new turn 1 because it has no previous_turn.
        ask(5, "{\"question\":\"Is it snowing?\"}");
        assertEquals("ChatGPT is busy. Please retry.", answer(5).getString("error"));
        assertTrue(answer(4).getString("answer").startsWith("Turn 1: you asked 3 words. Backwards: raining it Is."));
    }

    @Test public void pagerQuestionsThatCannotBeAnswered() throws Exception {
        ask(1, "{\"question\":\"Anyone there?\"}");
        // Before sign-in, even a valid question gets an error.
        assertEquals("Sign in to ChatGPT in phone app.", answer(1).getString("error"));
        signIn();
        ask(2, "{\"restore\":true}");
        assertEquals("No saved answer yet.", answer(2).getString("error"));
        // A question of only spaces counts as invalid.
        ask(3, "{\"question\":\"   \"}");
        assertEquals("Invalid question. Please try again.", answer(3).getString("error"));
        // A previous_turn the app does not know is refused with this message.
        ask(4, "{\"question\":\"More?\",\"previous_turn\":\"gone\"}");
        assertEquals("Chat expired or account changed. Choose New.", answer(4).getString("error"));
    }
}
