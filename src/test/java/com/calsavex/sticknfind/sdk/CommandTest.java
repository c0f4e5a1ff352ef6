/*
 * Checks four things about LeSnfDevice commands. Plain reads must deliver the tag's values to the
 * delegate, and a command longer than one 20-byte write must arrive intact. Settings must be
 * encoded byte for byte, and out-of-range settings must return false and send nothing.
 */
package com.calsavex.sticknfind.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calsavex.sticknfind.standin.StandInTag;

import java.util.Arrays;

import org.junit.Test;

public class CommandTest extends SdkTestBase {

    @Test
    public void readsReachTheDelegateWithTheTagsValues() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:04:01");
        LeSnfDevice dev = connect(tag);
        // Set after connecting so the reads below see new values. The raw temperature is in
        // quarter degrees, so 90 is 22.5 and reaches the delegate as 22.
        tag.rawTemperature = 90;
        tag.deviceTime = 1234;
        // Cleared so each await below matches the reply to these calls, not a line left over from
        // the connection.
        events.clear();
        dev.readTemperature();
        dev.getDeviceTime();
        dev.readAdvertisementSettings();
        dev.sendCSVCCommand((byte) 0x93, new byte[0], 0);   // the name: a reply the parser has no case for
        assertEquals("temperature 22", events.await("temperature"));
        assertEquals("deviceTime 1234", events.await("deviceTime"));
        assertEquals("advertisementSettings 160 30 1600 3600 1600 6 118", events.await("advertisementSettings"));
        assertEquals("csvc 93" + Events.hex("Sticker".getBytes()), events.await("csvc"));
    }

    @Test
    public void aCommandLongerThanTwentyBytesReachesTheTagWholeAndIsConfirmed() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:04:02");
        LeSnfDevice dev = connect(tag);
        // The payload holds the bytes 1 to 31. With its header the 0x1a command is 45 bytes, more
        // than twice 20, so it goes out in several pieces that the tag joins back together.
        byte[] payload = new byte[31];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i + 1);
        events.clear();
        dev.setAdvertisementData_v2(payload, 2, 0, null, false, LeSnfDevice.ADV_TYPE.ADV_CONNECTABLE, 3, 0, 0, 0, 0, 0, 0);
        assertEquals("setBroadcastData 2 true", events.await("setBroadcastData"));
        byte[] sent = last(tag, 0x1a);
        assertEquals(45, sent.length);
        assertArrayEquals(payload, Arrays.copyOfRange(sent, 7, 38));

        // The read returns a 0x9a byte followed by bytes 1 to 44 of the command written, that is,
        // everything after its opcode.
        dev.readAdvertisementData(2);
        assertEquals("broadcastData 9a" + Events.hex(Arrays.copyOfRange(sent, 1, 45)), events.await("broadcastData"));
    }

    @Test
    public void settingsArriveByteForByteAndTheBroadcastRateIsConfirmed() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:04:03");
        LeSnfDevice dev = connect(tag);
        events.clear();
        dev.writeDeviceName("Keys");
        // The melody is four bytes ending in 0; the next test shows that a melody ending in 4 is
        // refused.
        dev.writeMelody(new byte[] {1, 2, 3, 0});
        // 0x01020304 arrives little-endian, as 04 03 02 01.
        dev.setDeviceTime(0x01020304);
        dev.setAlertLevel(2);
        // 300 is 0x012c and is sent as the four little-endian bytes 2c 01 00 00.
        dev.setPowerOffTimer(300);
        // 400 shows up as the last two bytes, 0x90 0x01, of the 0x04 command, which is 0x0190
        // little-endian.
        dev.setBroadcastRate(400, 100);
        assertEquals("setBroadcastRate true", events.await("setBroadcastRate"));
        idle(tag, dev);
        assertArrayEquals(new byte[] {0x13, 'K', 'e', 'y', 's'}, last(tag, 0x13));
        assertArrayEquals(new byte[] {0x14, 1, 2, 3, 0}, last(tag, 0x14));
        assertArrayEquals(new byte[] {0x10, 4, 3, 2, 1}, last(tag, 0x10));
        assertArrayEquals(new byte[] {0x01, 2}, last(tag, 0x01));
        assertArrayEquals(new byte[] {0x09, 0x2c, 1, 0, 0}, last(tag, 0x09));
        assertArrayEquals(new byte[] {0x04, 90, 0, 120, 0, 0, 0, (byte) 0x90, 1}, last(tag, 0x04));
    }

    @Test
    public void badSettingsAreRefusedAndNothingIsSent() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:04:04");
        LeSnfDevice dev = connect(tag);
        // This is the 0x04 command sent while connecting. It must still be the last one after the
        // refused calls, which shows that neither base interval 19 nor 401 sent a new one.
        byte[] rate = last(tag, 0x04);
        // A melody must end in 0, a tapping setting with these numbers is refused, and a name
        // cannot be empty; each of these calls returns false.
        assertFalse(dev.writeMelody(new byte[] {1, 2, 3, 4}));
        assertFalse(dev.setTapping(5, 4, 10, 0));
        assertFalse(dev.writeDeviceName(""));
        dev.setBaseInterval(19);
        dev.setBaseInterval(401);
        // Neither pairing RSSI reaches the tag as a 0x20 command.
        dev.setPairingRssi(-50);
        dev.setPairingRssi(-110);
        idle(tag, dev);
        assertEquals(Arrays.asList(null, null, null, rate, null),
                Arrays.asList(last(tag, 0x14), last(tag, 0x28), last(tag, 0x13), last(tag, 0x04), last(tag, 0x20)));
    }
}
