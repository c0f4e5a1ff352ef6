/*
 * Drives the connection sequence of both managers against tags. It covers authentication with the
 * authentication and device keys, key writes, and the bonding of a reset sticker. It also covers
 * disconnecting one or all devices, dropping and reconnecting a tag whose link info stops,
 * decoding link info frames into remote RSSI, and ending scans with destroy(). start() takes a
 * callback that sets up the device, and the tests then follow the reports the connection produces
 * in events.
 */
package com.calsavex.sticknfind.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.calsavex.sticknfind.standin.StandInTag;

import java.util.List;

import org.junit.Test;

public class ConnectionTest extends SdkTestBase {
    static final byte[] KEY = "0123456789abcdef".getBytes();
    static final byte[] OTHER = "fedcba9876543210".getBytes();

    @Test
    public void theTagsKeyGrantsAuthenticationBeforeTheStatusIsRead() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:03:01");
        tag.authKey = KEY;
        // The key is set in start()'s callback, and the grant must then be reported before the
        // battery read that follows it.
        start(tag, dev -> dev.setAuthenticationKey(KEY));
        events.await("deviceId");
        assertTrue(events.lines.indexOf("grantAuthentication " + Events.hex(KEY)) < events.lines.indexOf("battery 80"));
    }

    @Test
    public void aWrongKeyFailsAndDropsTheLinkAndAWrongDeviceKeyFallsBackToTheAuthenticationKey() throws Exception {
        nexus();
        StandInTag locked = tag("C0:FF:EE:00:03:02");
        locked.authKey = KEY;
        // With the wrong key, the SDK reports failAuthentication, the tag's link goes down within
        // 3 s and the battery is never read. The device is disconnected before the next tag is
        // used.
        LeSnfDevice dev = start(locked, d -> d.setAuthenticationKey(OTHER));
        events.await("failAuthentication");
        assertTrue(within(3000, () -> !locked.isConnected()));
        assertEquals(List.of(), events.all("battery"));
        manager.disconnect(dev);

        StandInTag tag = tag("C0:FF:EE:00:03:03");
        tag.authKey = KEY;
        start(tag, d -> {
            // The device key is wrong but the authentication key matches the tag's, so the grant
            // is still reported, with KEY.
            d.setDeviceAuthenticationKey(OTHER);
            d.setAuthenticationKey(KEY);
        });
        events.await("deviceId");
        assertEquals("grantAuthentication " + Events.hex(KEY), events.await("grantAuthentication"));
    }

    @Test
    public void aTagWithNoKeyGetsTheGivenKeyAndAShortKeyIsIgnored() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:03:04");
        start(tag, dev -> {
            // A 15-byte key is not taken at all, so getAuthenticationKey() stays null. The 16-byte
            // KEY that follows becomes the tag's key, since the tag had none.
            dev.setAuthenticationKey(new byte[15]);
            assertEquals(null, dev.getAuthenticationKey());
            dev.setAuthenticationKey(KEY);
        });
        events.await("deviceId");
        assertArrayEquals(KEY, tag.authKey);
        events.await("grantAuthentication");
    }

    @Test
    public void writtenKeysReachTheTagAsCommandsAndAreConfirmed() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:03:05");
        LeSnfDevice dev = connect(tag);
        dev.writeAuthenticationKey(KEY);
        events.await("setAuthenticationKey");
        dev.writeDeviceAuthenticationKey(OTHER);
        assertEquals("setDeviceAuthenticationKey " + Events.hex(OTHER), events.await("setDeviceAuthenticationKey"));
        assertArrayEquals(KEY, tag.authKey);
        assertArrayEquals(OTHER, tag.deviceKey);
        // An 8-byte key is not written, so after idle() the tag still holds KEY.
        dev.writeAuthenticationKey(new byte[8]);
        idle(tag, dev);
        assertArrayEquals(KEY, tag.authKey);
    }

    @Test
    public void aResetStickerIsBondedThenConnectedAndGetsItsPowerOffTimer() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:03:06");
        // Lets the device's createBond() succeed, so the reset sticker can bond before it
        // connects.
        shadowOf(tag.device).setCreatedBond(true);
        LeSnfDevice dev = start(tag, d -> d.setResetSticker(true));
        events.await("deviceId");
        assertEquals(BluetoothDevice.BOND_BONDED, tag.device.getBondState());
        assertEquals("battery 80", events.await("battery"));
        idle(tag, dev);
        // The power-off timer sent after the reset is 45, as a four-byte little-endian value.
        assertArrayEquals(new byte[] {0x09, 45, 0, 0, 0}, last(tag, 0x09));
    }

    @Test
    public void disconnectDropsOneOrAllButAFirmwareLoadingDevice() throws Exception {
        nexus();
        StandInTag one = tag("C0:FF:EE:00:03:07");
        StandInTag two = tag("C0:FF:EE:00:03:08");
        StandInTag loading = tag("C0:FF:EE:00:03:09");
        LeSnfDevice first = connect(one);
        LeSnfDevice second = connect(two);
        LeSnfDevice third = connect(loading);
        manager.disconnect(first);
        assertTrue(within(5000, () -> !one.isConnected() && !first.isConnected()));
        // Marked as loading firmware, the third device is skipped by disconnect(null) and stays
        // the only entry in mConnectDevices.
        third.setFirmwareLoadActive(true);
        manager.disconnect(null);
        assertTrue(within(5000, () -> !two.isConnected() && !second.isConnected()));
        assertTrue(loading.isConnected() && third.isConnected());
        assertEquals(List.of(third), manager.mConnectDevices);
    }

    @Test
    public void aTagThatStopsNotifyingLinkInfoIsDroppedAndConnectedAgain() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:03:0A");
        connect(tag);
        // With link info no longer notified, the manager drops the tag within 14 s and then
        // connects again. The new deviceId line after clear() shows the reconnection.
        tag.linkInfoNotifying = false;
        events.clear();
        assertTrue(within(14000, () -> !tag.isConnected()));
        events.await("deviceId", 1, 10000);
        assertTrue(tag.isConnected());
    }

    @Test
    public void linkInfoFramesOfBothLayoutsGiveTheRemoteRssiAndARepeatedFrameIsIgnored() throws Exception {
        nexus();
        StandInTag tag = tag("C0:FF:EE:00:03:0B");
        // Turned off from the start so the rssi lines come only from the three frames below.
        tag.linkInfoNotifying = false;
        LeSnfDevice dev = connect(tag);
        events.clear();
        // three packed 6-bit values 20, 30 and 40 on channel 5: 40 + their mean
        tag.notifyLinkInfo(new byte[] {1, 0, 3, 5, (byte) 148, (byte) 135, 2});
        // The second layout gives rssi 77 with 9 in the status position.
        tag.notifyLinkInfo(new byte[] {2, 0, 0, 0, 9, 77});
        // This frame differs from the one before only in its last byte and is still dropped, so
        // the repeat check does not depend on that byte.
        tag.notifyLinkInfo(new byte[] {2, 0, 0, 0, 9, 55});
        idle(tag, dev);
        assertEquals(List.of("rssi 70 5", "rssi 77 9"), events.all("rssi"));
    }

    @Test
    public void destroyStopsARunningScanAndTheTimersThatWouldStartItAgain() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // One manager of each kind, each with its own scan callback on the same adapter.
        LeDeviceManager[] managers = {nexus(), custom()};
        for (LeDeviceManager m : managers) m.startScan();
        assertEquals(2, shadowOf(adapter).getLeScanCallbacks().size());
        for (LeDeviceManager m : managers) m.destroy();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // the 10 s scan timer ends discovery and the next controller tick would scan again
        assertFalse(within(12000, () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty()));
    }

    @Test
    public void theCustomManagerScansAndConnectsToTheStatusAndDeviceId() throws Exception {
        custom();
        StandInTag tag = tag("C0:FF:EE:00:03:0C");
        // Set before connecting; the list check shows that the custom manager reads the battery
        // exactly once while connecting.
        tag.battery = 51;
        LeSnfDevice dev = connect(tag);
        assertTrue(dev instanceof CustomSnFDevice);
        assertEquals(List.of("battery 51"), events.all("battery"));
        assertEquals("deviceId 1122334455667788", events.await("deviceId"));
    }
}
