/*
 * Sets the beacon and advertising values of a CustomSnFDevice through the custom manager and reads
 * them back through the tag. It also checks that out-of-range values send nothing.
 */
package com.calsavex.sticknfind.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calsavex.sticknfind.standin.StandInTag;

import java.util.List;

import org.junit.Test;

public class CustomDeviceTest extends SdkTestBase {

    @Test
    public void beaconIdsKeyAndIntervalAreSetAndReadBackThroughTheTag() throws Exception {
        custom();
        StandInTag tag = tag("C0:FF:EE:00:05:01");
        CustomSnFDevice dev = (CustomSnFDevice) connect(tag);
        byte[] key = "0123456789abcdef".getBytes();
        dev.setInstanceId(new byte[] {1, 2, 3, 4, 5, 6});
        dev.setNamespaceId(new byte[] {10, 9, 8, 7, 6, 5, 4, 3, 2, 1});
        dev.setRotationKey(key);
        dev.setTimeInterval(3600);
        idle(tag, dev);
        events.clear();
        dev.getInstanceId();
        dev.getNamespaceId();
        dev.getRotationKey();
        dev.getTimeInterval();
        // All four replies arrive as csvc lines in the order they were asked for, and the 20 s
        // wait covers the four round trips.
        events.await("csvc", 4, 20000);
        // Each reply is b7, then a sub-code from 10 to 13, then the value. 3600 is 0x0e10 and
        // comes back little-endian as 10 0e 00 00.
        assertEquals(List.of("csvc b710010203040506", "csvc b7110a090807060504030201", "csvc b712" + Events.hex(key),
                "csvc b713100e0000"), events.all("csvc"));
    }

    @Test
    public void aShortRotationKeyAndAnIntervalOutOfRangeSendNothing() throws Exception {
        custom();
        StandInTag tag = tag("C0:FF:EE:00:05:02");
        CustomSnFDevice dev = (CustomSnFDevice) connect(tag);
        // A 15-byte key, an interval of 0 and an interval of 86400 are all refused, so no
        // CSCMD_G_EXT command is ever sent.
        dev.setRotationKey(new byte[15]);
        dev.setTimeInterval(0);
        dev.setTimeInterval(86400);
        idle(tag, dev);
        assertEquals(null, last(tag, CustomSnFDevice.CSCMD_G_EXT));
    }

    @Test
    public void advertisingRateAlertPatternAndTimeCount() throws Exception {
        custom();
        StandInTag tag = tag("C0:FF:EE:00:05:03");
        CustomSnFDevice dev = (CustomSnFDevice) connect(tag);
        // The seven values come back through getAdvRate() in the same order. The alert pattern
        // reaches the tag as the same 0x14 command that writeMelody uses.
        dev.setAdvRate(1600, 20, 800, 3600, 1600, 4, 3);
        dev.setAlertPattern(new byte[] {5, 6, 7, 0});
        dev.setTimeCount(100);
        idle(tag, dev);
        events.clear();
        dev.getAdvRate();
        dev.getTimeCount();
        assertEquals("advertisementSettings 1600 20 800 3600 1600 4 3", events.await("advertisementSettings"));
        assertEquals("deviceTime 100", events.await("deviceTime"));
        assertArrayEquals(new byte[] {0x14, 5, 6, 7, 0}, last(tag, 0x14));
    }
}
