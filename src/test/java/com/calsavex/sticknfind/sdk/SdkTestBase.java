package com.calsavex.sticknfind.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.calsavex.sticknfind.standin.StandInTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A manager built as an app builds it, with recording delegates, and stand-in tags to talk to. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Passed as the manager delegate, the device delegate and the log, so every report lands in
     * one ordered record.
     */
    final Events events = new Events();
    final List<StandInTag> tags = new ArrayList<StandInTag>();
    LeDeviceManager manager;

    @Before
    public void bluetoothOn() {
        // Runs before each test, so the default adapter is already enabled when a test builds its
        // manager.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopTimersAndTags() {
        // Both manager types carry the same three timers; cancelling them keeps one test's timers
        // from firing during the next, and null timers are skipped.
        if (manager instanceof NexusDeviceManager) {
            NexusDeviceManager m = (NexusDeviceManager) manager;
            cancel(m.connectionTimer, m.stackTimer, m.scanResultTimer);
        } else if (manager instanceof CustomDeviceManager) {
            CustomDeviceManager m = (CustomDeviceManager) manager;
            cancel(m.connectionTimer, m.stackTimer, m.scanResultTimer);
        }
        for (StandInTag t : tags) t.stop();
    }

    private static void cancel(Timer... timers) {
        for (Timer t : timers) if (t != null) t.cancel();
    }

    NexusDeviceManager nexus() {
        // Always TYPE_STICKER; a test needing other firmware images reloads them itself.
        NexusDeviceManager m = new NexusDeviceManager(RuntimeEnvironment.getApplication(), events.manager, events, events.log,
                LeDeviceManager.TYPE_STICKER);
        manager = m;
        return m;
    }

    CustomDeviceManager custom() {
        CustomDeviceManager m = new CustomDeviceManager(RuntimeEnvironment.getApplication(), events.manager, events, events.log,
                LeDeviceManager.TYPE_STICKER);
        manager = m;
        return m;
    }

    StandInTag tag(String address) {
        StandInTag t = new StandInTag(address);
        tags.add(t);
        return t;
    }

    /** Scans until the manager adds the tag, then stops scanning. */
    LeSnfDevice find(StandInTag tag) throws InterruptedException {
        manager.startScan();
        tag.advertise(false);
        events.await("addNewDevice " + tag.address);
        // The scan stops once the tag is in the map, so later tests begin from a stopped scan; the
        // entry is cast to LeSnfDevice.
        manager.stopScan();
        return (LeSnfDevice) manager.mMacToLeDeviceHash.get(tag.address);
    }

    /** Finds the tag, lets the test prepare the device, and starts connecting it. */
    LeSnfDevice start(StandInTag tag, Consumer<LeSnfDevice> prepare) throws InterruptedException {
        LeSnfDevice dev = find(tag);
        prepare.accept(dev);
        // Clearing after the scan and after prepare, but before connect, leaves only lines caused
        // by the connection in the record.
        events.clear();
        manager.connect(dev);
        return dev;
    }

    /** Finds and connects the tag, and waits until the SDK has read its device id and gone idle. */
    LeSnfDevice connect(StandInTag tag) throws InterruptedException {
        LeSnfDevice dev = start(tag, d -> { });
        events.await("deviceId");
        idle(tag, dev);
        return dev;
    }

    /** Waits until the tag has delivered all it had queued and the device has nothing left to send. */
    static void idle(StandInTag tag, LeDevice dev) throws InterruptedException {
        // Up to 200 rounds, each with a 5 s wait plus a 50 ms pause, before it gives up with an
        // AssertionError.
        for (int i = 0; i < 200; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // A marker posted to the tag's thread runs after every callback queued before it, so
            // the device queues are checked only once those callbacks were delivered.
            tag.execute(done::countDown);
            done.await(5, TimeUnit.SECONDS);
            // A null command list counts as empty.
            if (dev.mLeTagData.isEmpty() && (dev.mCmdService.mCmdList == null || dev.mCmdService.mCmdList.isEmpty())) return;
            Thread.sleep(50);
        }
        throw new AssertionError("device not idle");
    }

    /** The last command the tag ran with this command byte, or null. */
    static byte[] last(StandInTag tag, int cmd) {
        // commands is a synchronized list, and iterating it needs its lock held.
        synchronized (tag.commands) {
            for (int i = tag.commands.size() - 1; i >= 0; i--) {
                // Searches from the end so the latest match wins; the & 0xff lets command bytes
                // above 0x7f match.
                if ((tag.commands.get(i)[0] & 0xff) == cmd) return tag.commands.get(i);
            }
        }
        return null;
    }

    /** Waits up to the given time for the condition. */
    static boolean within(long millis, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Checks the condition before the deadline, so it returns false only once the time has
            // passed with the condition still unmet.
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }
}
