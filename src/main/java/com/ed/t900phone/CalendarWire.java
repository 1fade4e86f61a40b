/*
 * Builds and parses the little-endian binary frames exchanged with the pager for clock sync,
 * calendar day listings and task requests. Every frame starts with 'T', '9', 1 and a type byte: 17
 * for time, 19 for a day header, 20 for an event, 23 for an incoming task, and a caller-supplied
 * type for results. Days travel as yyyymmdd integers, converted by date() and key(). Builders
 * validate only what the pager cannot represent.
 */
package com.ed.t900phone;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

final class CalendarWire {
    /**
     * Event index must stay below this, giving 0 to 31.
     */
    static final int MAX_EVENTS = 32;

    static final class TaskRequest {
        final int id; final int day; final String title;
        TaskRequest(int id,int day,String title){this.id=id;this.day=day;this.title=title;}
    }

    // Decodes a yyyymmdd key; only years 2000-2099 are accepted.
    static LocalDate date(int key){
        try{
            // Year is key/10000, month key/100%100, day key%100; an impossible month or day throws
            // and yields null.
            LocalDate value=LocalDate.of(key/10000,key/100%100,key%100);
            return value.getYear()<2000 || value.getYear()>2099 ? null : value;
        }catch(Exception e){ return null; }
    }

    static int key(LocalDate date){
        // Inverse of date(); the year range is not checked here.
        return date.getYear()*10_000 + date.getMonthValue()*100 + date.getDayOfMonth();
    }

    static byte[] time(long millis, ZoneId zone){
        // Offset is taken at that instant, so daylight saving time is applied for the given
        // moment.
        java.time.ZoneOffset offset = zone.getRules().getOffset(Instant.ofEpochMilli(millis));
        // 12 bytes: 4 header, seconds since epoch truncated to int, offset in seconds.
        return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{'T','9',1,17}).putInt((int)(millis / 1000)).putInt(offset.getTotalSeconds()).array();
    }

    static byte[] begin(int id,int dateKey,int count,boolean truncated){
        // 14 bytes: header, id, date key, then count and truncated flag as single bytes; count is
        // cast without a range check.
        return ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{'T','9',1,19}).putInt(id).putInt(dateKey).put((byte)count)
                .put((byte)(truncated ? 1 : 0)).array();
    }

    static byte[] result(int id,int type,int status){
        // 9 bytes: header carrying the type, the id, and one status byte.
        return ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{'T','9',1,(byte)type}).putInt(id).put((byte)status).array();
    }

    static byte[] event(int id,int index,int start,int end,int flags,String title,String place,String calendar){
        // Each text is cleaned and capped by Protocol.ascii, keeping every length within one byte.
        byte[] t=Protocol.ascii(title,80).getBytes(StandardCharsets.US_ASCII);
        byte[] p=Protocol.ascii(place,40).getBytes(StandardCharsets.US_ASCII);
        byte[] n=Protocol.ascii(calendar,31).getBytes(StandardCharsets.US_ASCII);
        // Start is a minute of day 0 to 1439, end may reach 1440 for midnight, flags fit 2 bits,
        // and the cleaned title must be non-empty; end is not compared to start.
        if(!requestValid(id) || index<0 || index>=MAX_EVENTS || start<0 || start>1439 || end<0 || end>1440 || flags<0 || flags>3 || t.length==0) throw new IllegalArgumentException();
        // 17 fixed bytes: 4 header, 4 id, 1 index, 2 start, 2 end, 1 flags, 3 lengths, then the
        // three texts.
        return ByteBuffer.allocate(17+t.length+p.length+n.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{'T','9',1,20}).putInt(id).put((byte)index).putShort((short)start).putShort((short)end)
                .put((byte)flags).put((byte)t.length).put((byte)p.length).put((byte)n.length)
                .put(t).put(p).put(n).array();
    }

    static boolean requestValid(int id){
        // Zero is reserved as the no-request id.
        return id!=0;
    }

    static TaskRequest task(byte[] payload){
        // Type 23; 14 to 133 bytes means 13 header bytes plus a 1 to 120 byte title.
        if(!Protocol.header(payload,23) || payload.length<14 || payload.length>133) return null;
        // Layout: id at offset 4, day key at 8, unsigned title length at 12.
        int id=Protocol.integer(payload,4), day=Protocol.integer(payload,8), length=payload[12]&255;
        // Declared length must match the payload exactly, so trailing bytes reject the frame.
        if(id==0 || date(day)==null || length<1 || length>120 || payload.length!=13+length) return null;
        // Title must be printable ASCII.
        for(int i=13;i<payload.length;i++) if(payload[i]<32 || payload[i]>126) return null;
        return new TaskRequest(id,day,new String(payload,13,length,StandardCharsets.US_ASCII));
    }

}
