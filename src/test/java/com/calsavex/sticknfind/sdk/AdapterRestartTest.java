/*
 * Tests how NexusDeviceManager recovers from a scanner that keeps failing. Eight failed scan
 * starts in a row, or six scan stops in a row, switch the adapter off and set mBtRestartRequest,
 * and the adapter state intents then bring it back on and scanning. The intents are handed
 * straight to receiveAdapterIntent rather than broadcast, so each test controls exactly which
 * state changes the manager sees.
 */
package com.calsavex.sticknfind.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AdapterRestartTest extends SdkTestBase {

    static Intent state(int state) {
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
    }

    static void airplaneMode(boolean on) {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
    }

    @Test
    public void theEighthFailedStartInARowDisablesTheAdapterAndTheAdapterIntentsRestartIt() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        NexusDeviceManager m = nexus();
        airplaneMode(true);                    // LE scans fail to start, the adapter stays on
        m.startScan();
        // The failed attempts are spread over time, so the test polls for up to 12 s for the
        // adapter to go off.
        assertTrue(within(12000, () -> !adapter.isEnabled()));
        // The extra 1.5 s lets any further attempt show up, so a count of exactly 8 "scan true"
        // reports proves the attempts stopped at the eighth.
        Thread.sleep(1500);
        assertEquals(8, events.all("scan true").size());
        assertTrue(m.mBtRestartRequest);

        airplaneMode(false);
        // With a restart pending, the STATE_OFF intent makes the manager turn the adapter on
        // again. After STATE_ON, its LE scan callback is registered again within 3 s.
        m.receiveAdapterIntent(RuntimeEnvironment.getApplication(), state(BluetoothAdapter.STATE_OFF));
        m.receiveAdapterIntent(RuntimeEnvironment.getApplication(), state(BluetoothAdapter.STATE_ON));
        assertTrue(adapter.isEnabled());
        assertTrue(within(3000, () -> shadowOf(adapter).getLeScanCallbacks().contains(m.mLeScanCallback)));

        shadowOf(adapter).setEnabled(false);    // a later STATE_OFF with no restart requested is left alone
        m.receiveAdapterIntent(RuntimeEnvironment.getApplication(), state(BluetoothAdapter.STATE_OFF));
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void theSixthStopInARowDisablesTheAdapterAndAStartBetweenResetsTheCount() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        NexusDeviceManager m = nexus();
        // Five stops, a start, then five more stops: the start resets the count, so after ten
        // stops in all the adapter is still on. One more stop makes six in a row and turns it off.
        for (int i = 0; i < 5; i++) m.handleStartStopScan(false);
        m.handleStartStopScan(true);
        for (int i = 0; i < 5; i++) m.handleStartStopScan(false);
        assertTrue(adapter.isEnabled());
        m.handleStartStopScan(false);
        assertFalse(adapter.isEnabled());
        assertTrue(m.mBtRestartRequest);
    }
}
