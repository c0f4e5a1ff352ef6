/*
 * Exercises LeSnfDevice's advertising commands against a connected tag. It covers the broadcast
 * key and the challenge the tag answers with it, iBeacon and raw payloads written to numbered
 * slots, the beacon packet that carries an id, and the limits on advertisement rates. Each test
 * lets the link go idle and then checks one of three things: the bytes of the tag's last command
 * for an opcode, the delegate lines in events, or the tag's own state.
 */
package com.calsavex.sticknfind.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calsavex.sticknfind.standin.StandInTag;


import java.util.Arrays;

import org.junit.Test;

public class AdvertisingTest extends SdkTestBase {
    /**
     * Sixteen ASCII bytes, used as the broadcast key in every test.
     */
    static final byte[] KEY = "0123456789abcdef".getBytes();

    /**
     * Returns true once the tag has received an 18-byte 0x1b command whose second byte is 0x81,
     * the answer the SDK sends to the tag's key challenge. Holding the lock on tag.commands keeps
     * the list from changing while it is walked.
     */
    static boolean answered(StandInTag tag) {
        synchronized (tag.commands) {
            for (byte[] c : tag.commands) if (c[0] == 0x1b && c.length == 18 && c[1] == (byte) 0x81) return true;
        }
        return false;
    }

    @Test
    public void theStoredAdvertisementKeyAnswersTheTagsChallenge() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:02:01");
        LeSnfDevice dev = connect(tag);
        // The key is written with 0x80, so it stays in the SDK to answer the challenge later,
        // unlike the flag 1 write further down.
        assertTrue(dev.writeAdvertisementKey(KEY, (byte) 0x80));
        dev.readAdvertisementKey();
        assertEquals("setBroadcastKey true", events.await("setBroadcastKey"));
        idle(tag, dev);
        assertArrayEquals(new byte[] {0x1d, 4}, last(tag, 0x1d));
    }

    @Test
    public void aWrongKeyOrNoStoredKeyIsReportedFalse() throws Exception {
        nexus();
        StandInTag wrong = tag("C0:FF:EE:00:02:02");
        LeSnfDevice dev = connect(wrong);
        dev.writeAdvertisementKey(KEY, (byte) 0x80);
        idle(wrong, dev);
        // Changing the tag's key after the write leaves the SDK with an outdated copy. The SDK
        // still sends its answer, as answered() confirms, but the result is reported false.
        wrong.advertisementKey = "fedcba9876543210".getBytes();
        dev.readAdvertisementKey();
        assertEquals("setBroadcastKey false", events.await("setBroadcastKey"));
        assertTrue(answered(wrong));

        StandInTag noKey = tag("C0:FF:EE:00:02:03");
        LeSnfDevice other = connect(noKey);
        other.writeAdvertisementKey(KEY, (byte) 1);          // kept by the tag only
        // Cleared so that the single setBroadcastKey line counted below can only come from this
        // tag and not from the first one.
        events.clear();
        other.readAdvertisementKey();
        assertEquals("setBroadcastKey false", events.await("setBroadcastKey"));
        idle(noKey, other);
        // With no key kept, nothing is sent back to the tag and the failure is reported exactly
        // once.
        assertFalse(answered(noKey));
        assertEquals(1, events.all("setBroadcastKey").size());
    }

    @Test
    public void anIBeaconSlotCarriesItsIdsAndMeasuredPowerAndCanBeCleared() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:02:04");
        LeSnfDevice dev = connect(tag);
        String uuid = "00112233-4455-6677-8899-aabbccddeeff";
        // Slot 4 gets an iBeacon payload. A last argument of 1 writes it, and 0, below, clears it,
        // so reading slot 4 back gives only two bytes.
        assertTrue(dev.setIBeaconAdvertisementDataAtIndex(4, uuid, "0102", "0304", -2, 1));
        idle(tag, dev);
        byte[] sent = last(tag, 0x1a);
        // sent[1] is the slot index, and the payload starts at offset 7. Its 30 bytes are a 9-byte
        // header, 16 uuid bytes, 2 major bytes, 2 minor bytes and the measured power. That power
        // is -72, which as an unsigned byte is 0xb8.
        assertEquals(4, sent[1]);
        // header, uuid, major, minor, then the measured power: -(10 + tag's 60) - 2
        assertEquals("0281061aff4c000215" + uuid.replace("-", "") + "0102" + "0304" + "b8",
                Events.hex(Arrays.copyOfRange(sent, 7, 37)));

        assertTrue(dev.setIBeaconAdvertisementDataAtIndex(4, uuid, "0102", "0304", -2, 0));
        dev.readAdvertisementData(4);
        assertEquals("broadcastData 9a04", events.await("broadcastData"));
    }

    @Test
    public void aPayloadShorterThanASlotReachesTheTagThroughBothCommands() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:02:08");
        LeSnfDevice dev = connect(tag);
        // Seven bytes, well under a slot. setAdvertisementData_v2 into slot 2 and
        // setAdvertisementData into slot 3 both place them unchanged at offset 7 of the 0x1a
        // command.
        byte[] payload = {2, 1, 6, 3, 3, 0x0d, 0x18};
        assertTrue(dev.setAdvertisementData_v2(payload, 2, 0, null, false, LeSnfDevice.ADV_TYPE.ADV_CONNECTABLE, -1, 0, 0, 0, 0, 0, 0));
        idle(tag, dev);
        assertArrayEquals(payload, Arrays.copyOfRange(last(tag, 0x1a), 7, 14));
        assertTrue(dev.setAdvertisementData(payload, 0, 3, 0, 0));
        idle(tag, dev);
        assertEquals(3, last(tag, 0x1a)[1]);
        assertArrayEquals(payload, Arrays.copyOfRange(last(tag, 0x1a), 7, 14));
    }

    @Test
    public void theTagBeaconPacketCarriesItsIdInSlotFour() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:02:05");
        LeSnfDevice dev = connect(tag);
        // The id goes out byte-reversed: "0a0b0c0d" appears in the slot 4 payload as 0d 0c 0b 0a
        // at offsets 12 to 15. "0e" lands at offset 24, and the 0x1d command then carries the 3.
        dev.writeSnfBeaconPacketWithId("0a0b0c0d", "0e", 3, 2);
        idle(tag, dev);
        byte[] slot4 = null;
        // Keeps the last 0x1a command for slot 4. If none was sent, slot4 stays null and
        // copyOfRange throws NullPointerException.
        synchronized (tag.commands) {
            for (byte[] c : tag.commands) if (c[0] == 0x1a && c[1] == 4) slot4 = c;
        }
        byte[] payload = Arrays.copyOfRange(slot4, 7, 38);
        assertEquals("0d0c0b0a", Events.hex(Arrays.copyOfRange(payload, 12, 16)));
        assertEquals(0x0e, payload[24]);
        assertArrayEquals(new byte[] {0x1d, 3}, last(tag, 0x1d));
    }

    @Test
    public void advertisementRatesOutOfRangeAreRefused() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:02:06");
        LeSnfDevice dev = connect(tag);
        // Each call has one argument out of range (0.05, 101, 0). All three return false, and no
        // 0x19 command reaches the tag.
        assertFalse(dev.setAdvertisementRate(0.05f, 1, 10, 6));
        assertFalse(dev.setAdvertisementRate(1, 101, 10, 6));
        assertFalse(dev.setAdvertisementRate(1, 1, 0, 6));
        idle(tag, dev);
        assertEquals(null, last(tag, 0x19));
        assertTrue(dev.setAdvertisementRate(10, 1, 5, 6));
        idle(tag, dev);
        // Bytes 3 and 4 of the accepted 0x19 command form a little-endian 16-bit value, which is
        // 80 for these arguments.
        assertEquals(80, (last(tag, 0x19)[3] & 0xff) | (last(tag, 0x19)[4] << 8));
    }

    @Test
    public void disableBroadcastKeyClearsTheTagsKey() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:02:07");
        LeSnfDevice dev = connect(tag);
        // A key is written with 0x80 first so the disable has something to clear. The 0x1b command
        // it sends carries just the flag byte and no key, and the tag drops its key.
        dev.writeAdvertisementKey(KEY, (byte) 0x80);
        dev.disableBroadcastKey();
        idle(tag, dev);
        assertArrayEquals(new byte[] {0x1b, (byte) 0x80}, last(tag, 0x1b));
        assertEquals(null, tag.advertisementKey);
    }
}
