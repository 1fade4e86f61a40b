/*
 * Checks the relay envelope and frame rules of EspNetCrypto, EspNetWire and EspNetVault. The pager
 * helper computes the envelope independently: an HMAC of the root key gives one AES-GCM key per
 * direction, the nonce comes from the direction and sequence number, and the envelope fields are
 * authenticated data. The tests check that phone and pager can open each other's envelopes from
 * what the provisioning frame carries, that any change to an envelope, the wrong direction,
 * another pair or a late time is refused, that a vault string opens only for its own purpose, and
 * which relay key and command check each frame family gets.
 */
package com.ed.t900phone;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EspNetCryptoTest {
    /**
     * Both ids have the top bit set, so keys must print them unsigned: 0x80000005 as 2147483653
     * and 0xFFFFFF00 as 4294967040.
     */
    static final int ID = 0x80000005, TOKEN = 0xFFFFFF00;
    static final String U_ID = "2147483653", IDS = U_ID + ":4294967040";

    /** The pager's own implementation of the envelope format documented on EspNetCrypto. */
    static Cipher pager(int mode, String user, String pair, byte[] root, String dir, String key, long seq, long created, long expires) throws Exception {
        // HMAC-SHA256 keyed with the root key, over the length-prefixed direction, user and pair,
        // gives the 32-byte AES key, so up and down use different keys.
        Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(root, "HmacSHA256"));
        // 12-byte nonce: the first 4 bytes of SHA-256 of the direction name, then the sequence
        // number as 8 little-endian bytes.
        byte[] iv = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .put(MessageDigest.getInstance("SHA-256").digest(dir.getBytes(StandardCharsets.UTF_8)), 0, 4).putLong(seq).array();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(mac.doFinal(fields(dir, user, pair)), "AES"), new GCMParameterSpec(128, iv));
        // The pair, item key, sequence and both times are authenticated, so changing any of them
        // makes decryption fail.
        c.updateAAD(fields(dir, pair, key, "" + seq, "" + created, "" + expires));
        return c;
    }

    static byte[] fields(String... parts) {
        // Each part is written as a 4-byte little-endian length and its UTF-8 bytes, so "ab","c"
        // and "a","bc" differ; parts over 512 bytes in total throw BufferOverflowException.
        ByteBuffer b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        for (String p : parts) { byte[] s = p.getBytes(StandardCharsets.UTF_8); b.putInt(s.length).put(s); }
        return Arrays.copyOf(b.array(), b.position());
    }

    @Test public void downOpensOnProvisionedPagerAndUpOpensOnPhone() throws Exception {
        String pairHex = EspNetCrypto.hex(EspNetCrypto.random(16)); byte[] root = EspNetCrypto.random(32);
        EspNetCrypto phone = new EspNetCrypto("ed_user", pairHex, root);
        // Provisioning frame as read here: type 47, id at 4, 16-byte pair at 8, 32-byte key at 24,
        // user length at 56 and the user, then token length and token, which end the frame.
        byte[] p = EspNetWire.provision(ID, "ed_user", "relay-token", pairHex, root);
        ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        assertTrue(Protocol.header(p, 47)); assertEquals(ID, b.getInt(4));
        String pair = EspNetCrypto.hex(Arrays.copyOfRange(p, 8, 24)); byte[] key = Arrays.copyOfRange(p, 24, 56);
        String user = new String(p, 57, p[56], StandardCharsets.US_ASCII);
        int t = 57 + p[56];
        assertEquals("relay-token", new String(p, t + 1, p[t], StandardCharsets.US_ASCII)); assertEquals(p.length, t + 1 + p[t]);

        long now = 1_700_000_000L;
        byte[] msg = Protocol.message(ID, TOKEN, now * 1000, "Ann", "Lunch at noon?", true, 5);
        JSONObject env = phone.seal(msg, "down", 7, now, now + 60);
        byte[] box = Base64.getDecoder().decode(env.getString("box"));
        // The pager opens the phone's envelope with only the provisioned values plus the
        // envelope's key, sequence and times.
        assertArrayEquals(msg, pager(Cipher.DECRYPT_MODE, user, pair, key, "down", env.getString("key"), 7, now, now + 60).doFinal(box));
        // The relay replaces an item by key: a newer version shares it, another message does not.
        assertEquals(env.getString("key"), phone.seal(Protocol.message(ID, TOKEN, now * 1000, "Ann", "Lunch at one?", true, 5), "down", 8, now, now + 60).getString("key"));
        assertNotEquals(env.getString("key"), phone.seal(Protocol.message(ID + 1, TOKEN, now * 1000, "Ann", "x", true, 5), "down", 9, now, now + 60).getString("key"));

        byte[] decline = frame(36, 3, ID, 12, ""); // what the pager sends up: a decline command
        // The reverse path: the pager seals seq 4 with a 30 s lifetime and the phone opens it at
        // now + 1.
        JSONObject up = new JSONObject().put("pair", pair).put("key", "k1").put("seq", 4).put("created", now).put("expires", now + 30)
                .put("box", Base64.getEncoder().encodeToString(pager(Cipher.ENCRYPT_MODE, user, pair, key, "up", "k1", 4, now, now + 30).doFinal(decline)));
        assertArrayEquals(decline, phone.open(up, "up", now + 1));
    }

    @Test public void openRefusesTamperingReplayOtherPairAndExpiry() throws Exception {
        String pair = EspNetCrypto.hex(EspNetCrypto.random(16)); byte[] root = EspNetCrypto.random(32);
        EspNetCrypto phone = new EspNetCrypto("ed_user", pair, root), pager = new EspNetCrypto("ed_user", pair, root);
        long now = 1_700_000_000L;
        // Sequence 12, valid from now to now + 180.
        JSONObject env = phone.seal(Protocol.result(ID, true), "down", 12, now, now + 180);
        assertArrayEquals(Protocol.result(ID, true), pager.open(env, "down", now));
        String box = env.getString("box"), key = env.getString("key");
        // One changed field each: first character of box, seq, key, expires one second later and
        // created one second earlier.
        JSONObject[] bad = {
            new JSONObject(env.toString()).put("box", (box.charAt(0) == 'A' ? "B" : "A") + box.substring(1)),
            new JSONObject(env.toString()).put("seq", 13),
            new JSONObject(env.toString()).put("key", (key.charAt(0) == '0' ? "1" : "0") + key.substring(1)),
            new JSONObject(env.toString()).put("expires", now + 181),
            new JSONObject(env.toString()).put("created", now - 1),
        };
        for (JSONObject e : bad) assertRefused(pager, e, "down", now);
        // Wrong direction, another pair with the same root, and a time one second after expiry
        // must be refused as well.
        assertRefused(pager, env, "up", now);
        assertRefused(new EspNetCrypto("ed_user", EspNetCrypto.hex(EspNetCrypto.random(16)), root), env, "down", now);
        assertRefused(pager, env, "down", now + 181);
    }

    static void assertRefused(EspNetCrypto c, JSONObject env, String dir, long now) {
        // Any GeneralSecurityException counts as a refusal.
        try { c.open(env, dir, now); fail("opened " + env + " " + dir); } catch (GeneralSecurityException expected) { }
    }

    @Test public void vaultOpensOnlyItsOwnPurposeAndText() throws Exception {
        String sealed = EspNetVault.seal("token-123", "session");
        assertEquals("token-123", EspNetVault.open(sealed, "session"));
        // Sealing the same text twice gives different strings.
        assertNotEquals(sealed, EspNetVault.seal("token-123", "session"));
        String changed = sealed.substring(0, 20) + (sealed.charAt(20) == 'A' ? 'B' : 'A') + sealed.substring(21);
        // An empty string, one changed character and another purpose are each refused.
        String[][] refused = { {"", "session"}, {changed, "session"}, {sealed, "pair:acct"} };
        for (String[] r : refused) try { EspNetVault.open(r[0], r[1]); fail(r[0] + r[1]); } catch (GeneralSecurityException expected) { }
    }

    /**
     * Header T, 9, 1 and type, then a; for len 12 or more b as an int, for len 16 also the tail
     * length, for len 9 b as one byte, then the ASCII tail; len is the size before the tail, e.g.
     * 9 is 4 + 4 + 1.
     */
    static byte[] frame(int type, int a, int b, int len, String tail) {
        byte[] s = tail.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer f = ByteBuffer.allocate(len + s.length).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {'T', '9', 1, (byte) type}).putInt(a);
        if (len >= 12) f.putInt(b);
        if (len == 16) f.putInt(s.length);
        if (len == 9) f.put((byte) b);
        return f.put(s).array();
    }

    @Test public void relayKeysPerFrameFamilyAndCommands() {
        long now = 1_700_000_000_000L;
        byte[] msg = Protocol.message(ID, TOKEN, now, "Ann", "hi", true, 5);
        // Message frames key as m: plus unsigned id and token; the conversation form shares the
        // key.
        assertEquals("m:" + IDS, EspNetWire.key(msg));
        assertEquals("m:" + IDS, EspNetWire.key(Protocol.conversation(msg, "AA:BB:CC:DD:EE:FF", "1", "Ann")));
        // SMS frames 1 and 7 reach the relay only as the messaging app's notification.
        assertNull(EspNetWire.key(Protocol.message(ID, TOKEN, now, "Ann", "hi", true)));
        assertNull(EspNetWire.key(Protocol.numberedMessage(ID, TOKEN, now, "Ann", "hi", true, 1, "+15551234567")));
        // A call banner is a numbered message with type byte 45 and token -2, which prints
        // unsigned as 4294967294.
        byte[] banner = Protocol.numberedMessage(ID, -2, now, "+15551234567", "Incoming call: Ann", true, 7, "Ann"); banner[3] = 45;
        assertEquals("m:" + U_ID + ":4294967294", EspNetWire.key(banner));
        assertEquals("m:" + IDS, EspNetWire.key(frame('.', ID, TOKEN, 12, "")));
        // Other families use r: for read state and answered calls, c: for the call frame, f: for
        // finder frames, s: for results, and t:clock for the time frame; null means the frame is
        // not sent to the relay.
        assertEquals("r:" + IDS, EspNetWire.key(Protocol.readState(ID, TOKEN)));
        assertEquals("r:" + U_ID + ":4294967294", EspNetWire.key(Protocol.answeredCall(ID)));
        CallState call = new CallState(); call.observe(CallState.RINGING, "+15551234567", "Ann", now); call.id = ID;
        assertEquals("c:" + U_ID, EspNetWire.key(call.frame()));
        assertEquals("f:" + U_ID, EspNetWire.key(FinderWire.request(70, ID, true, now / 1000)));
        assertEquals("f:" + U_ID, EspNetWire.key(FinderWire.reply(FinderWire.request(72, ID, true, now / 1000), 0)));
        byte[] declined = Protocol.result(ID, false); declined[3] = 37;
        assertEquals("s:" + U_ID, EspNetWire.key(declined));
        assertEquals("s:0", EspNetWire.key(Protocol.result(0, true)));
        assertEquals("t:clock", EspNetWire.key(CalendarWire.time(now, ZoneId.of("Europe/Paris"))));
        assertNull(EspNetWire.key(frame(14, ID, TOKEN, 12, "\1")));
        assertNull(EspNetWire.key(FinderWire.request(72, ID, true, now / 1000)));

        assertTrue(EspNetWire.command(frame(36, 3, ID, 12, "")));
        assertTrue(EspNetWire.command(frame(2, ID, TOKEN, 16, "On my way")));
        assertTrue(EspNetWire.command(frame(31, ID, TOKEN, 16, "ok")));
        // Here b is a length byte: the first 12 tail characters, +15551234567, are the number and
        // the rest the text.
        assertTrue(EspNetWire.command(frame(13, ID, 12, 9, "+15551234567See you")));
        // Refused: id 0, a tail on a fixed 12-byte frame, empty reply text, 401 characters on type
        // 6, an 8-character number 555-1234, and a type 14 frame.
        byte[][] refused = { frame(36, 3, 0, 12, ""), frame(36, 3, ID, 12, "\0"), frame(2, ID, TOKEN, 16, ""),
            frame(6, ID, TOKEN, 16, new String(new char[401])), frame(13, ID, 8, 9, "555-1234hi"), frame(14, ID, TOKEN, 12, "\1") };
        for (byte[] f : refused) assertFalse(Arrays.toString(f), EspNetWire.command(f));
    }
}
