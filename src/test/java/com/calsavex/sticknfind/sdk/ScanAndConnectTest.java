package com.calsavex.sticknfind.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calsavex.sticknfind.standin.StandInTag;

import java.util.List;

import org.junit.Test;

public class ScanAndConnectTest extends SdkTestBase {

    @Test
    public void scanAddsATagOnceSkipsBroadcastModeAndStopsTenSecondsAfterTheLastResult() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:00:01");
        StandInTag beacon = tag("C0:FF:EE:00:00:02");
        manager.startScan();
        events.await("scan true");
        tag.advertise(false);
        tag.advertise(false);
        // broadcastMode makes the flags byte 0x04 instead of 0x06, and this advertisement must not
        // add a device.
        beacon.advertise(true);
        events.await("updateBroadcastData", 2, 5000);
        // Runs a marker through the beacon's thread, so its queued scan callback has been
        // delivered before the record is checked.
        idle(beacon, manager.mMacToLeDeviceHash.get(tag.address));
        long lastResult = System.currentTimeMillis();

        // Takes only the lines after "scan true": one add and then two updates for the first tag,
        // nothing for the beacon.
        List<String> reports = events.lines.subList(events.lines.indexOf("scan true") + 1, events.lines.size());
        assertEquals(List.of("addNewDevice C0:FF:EE:00:00:01", "updateBroadcastData C0:FF:EE:00:00:01",
                "updateBroadcastData C0:FF:EE:00:00:01"), reports);
        assertEquals(1, manager.mMacToLeDeviceHash.size());
        assertFalse(manager.mMacToLeDeviceHash.containsKey(beacon.address));

        events.await("scan false", 1, 12000);
        long stopped = System.currentTimeMillis() - lastResult;
        // More than 9000 ms leaves some slack under the ten seconds the test name gives for the
        // scan to stop after its last result.
        assertTrue("stopped after " + stopped + " ms", stopped > 9000);
    }

    @Test
    public void connectReportsTheTagsStatusAndDeviceIdThenReadBatteryItsLevel() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:00:03");
        tag.battery = 64;
        // 88 quarter degrees is 22 °C (88 / 4), hence "temperature 22".
        tag.rawTemperature = 88;
        tag.revision = 212;
        tag.broadcastRate = 250;
        tag.flags = 0x05;
        // A four-byte id is reported as the hex string "01020304".
        tag.deviceId = new byte[] {1, 2, 3, 4};
        LeSnfDevice dev = connect(tag);
        assertEquals(List.of("temperature 22"), events.all("temperature"));
        assertEquals(List.of("battery 64"), events.all("battery"));
        assertEquals(List.of("revision 212"), events.all("revision"));
        assertEquals(List.of("broadcastRate 250"), events.all("broadcastRate"));
        assertEquals(List.of("flags 5"), events.all("flags"));
        assertEquals(List.of("deviceId 01020304"), events.all("deviceId"));
        assertTrue(dev.isConnected() && tag.isConnected());
        assertEquals(3, dev.mDeviceCaps);

        tag.battery = 33;
        events.clear();
        dev.readBattery();
        assertEquals("battery 33", events.await("battery"));
    }

    @Test
    public void anErasedCapabilitiesFieldLeavesTheCapabilitiesUnset() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:00:04");
        // An all-ones 0xffff field counts as unset, so mDeviceCaps stays 0.
        tag.caps = 0xffff;
        assertEquals(0, connect(tag).mDeviceCaps);
    }
}
