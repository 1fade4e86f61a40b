/*
 * Tracks one phone call for the pager. observe() turns telephony states into calls to update(),
 * which manages the ringing flag and caller identity, and frame() encodes the result as a type 33
 * frame. Each new ringing call takes a fresh nonzero id from a shared static counter; eligible()
 * and canDecline() match pager replies against that id. A ringing call picked up while no other
 * call was active is recorded once for takeAnswered().
 */
package com.ed.t900phone;

import android.telephony.TelephonyManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class CallState {
    static final int IDLE = TelephonyManager.CALL_STATE_IDLE;
    static final int RINGING = TelephonyManager.CALL_STATE_RINGING;
    static final int OFFHOOK = TelephonyManager.CALL_STATE_OFFHOOK;
    /**
     * Seeding from the clock makes ids differ across process restarts; the counter is shared by
     * all instances.
     */
    private static int next = (int) System.currentTimeMillis();

    int id;
    boolean active;
    boolean ringing;
    String name = "";
    String number = "";
    long started;
    boolean waiting;
    private int answeredId;

    boolean observe(int state,String callerNumber,String callerName,long now){
        // Unknown states are ignored and report no frame change.
        if(state!=CallState.IDLE && state!=CallState.RINGING && state!=CallState.OFFHOOK) return false;
        boolean wasRinging=ringing;
        // A call ringing while another is active is a waiting call.
        if(state==CallState.RINGING){ if(!wasRinging) waiting=active; return update(true,callerNumber,callerName,now); }
        // Counts as answered only when it was ringing and was not a waiting call.
        if(wasRinging && state==CallState.OFFHOOK && !waiting) answeredId=id;
        // OFFHOOK marks a call active; IDLE clears it.
        active=state==CallState.OFFHOOK; return update(false,null,null,now);
    }

    int takeAnswered(){ int value=answeredId; answeredId=0; return value; }

    // Returns true when the ringing frame needs to be resent.
    boolean update(boolean start,String callerNumber,String displayName,long startedAt){
        // Returns true only on the ringing-to-stopped transition, so repeated stop updates send a
        // single frame.
        if(!start){ if(!ringing) return false; ringing=false; return true; }
        boolean changed=!ringing;
        // The counter may wrap to zero, which is skipped because zero means no call.
        if(!ringing){ id=++next; if(id==0) id=++next; ringing=true; number=""; name="Unknown Caller"; started=startedAt; }
        String cleanedNumber=SmsRules.number(callerNumber);
        // A number that cannot be replied to keeps the placeholder identity while still reporting
        // the start.
        if(!SmsRules.canReply(cleanedNumber)) return changed;
        String cleanedName=Protocol.ascii(displayName,39); if(cleanedName.isEmpty()) cleanedName="Unknown Caller";
        // Reports a change only when the cleaned identity differs, avoiding duplicate frames.
        boolean updated=!number.equals(cleanedNumber) || !name.equals(cleanedName);
        number=cleanedNumber; name=cleanedName;
        return changed || updated;
    }

    byte[] frame(){
        // A non-ringing frame carries empty name and number.
        byte[] callerName=(ringing ? name : "").getBytes(StandardCharsets.US_ASCII);
        byte[] callerNumber=(ringing ? number : "").getBytes(StandardCharsets.US_ASCII);
        // 11 fixed bytes: 4 header, 4 id, ringing flag, name length, number length.
        return ByteBuffer.allocate(11+callerName.length+callerNumber.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{'T','9',1,33}).putInt(id).put((byte)(ringing ? 1 : 0))
                .put((byte)callerName.length).put((byte)callerNumber.length).put(callerName).put(callerNumber).array();
    }
    /**
     * A reply must echo the current id and ringing flag, so answers to an older frame are ignored.
     */
    boolean eligible(byte[] payload){ return Protocol.header(payload,33) && payload.length>=11 && Protocol.integer(payload,4)==id && (payload[8]!=0)==ringing; }
    /**
     * Declines only the current ringing call, and only when declining is supported and the radio
     * is not active.
     */
    boolean canDecline(int requestedId,boolean supported,boolean radioActive){ return requestedId!=0 && requestedId==id && ringing && supported && !radioActive; }
}
