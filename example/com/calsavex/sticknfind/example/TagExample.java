/*
 * The SDK's example: an app that scans for a tag, connects to it, prints what the tag reports and
 * reads its battery. It runs under Robolectric against the stand-in tag in stubs/ (README, Example);
 * -Dtag.battery=N and -Dtag.temperature=N set the stand-in's state.
 */
package com.calsavex.sticknfind.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.calsavex.sticknfind.sdk.LeDevice;
import com.calsavex.sticknfind.sdk.LeDeviceManager;
import com.calsavex.sticknfind.sdk.LeDeviceManagerDelegate;
import com.calsavex.sticknfind.sdk.LeSnfDevice;
import com.calsavex.sticknfind.sdk.LeSnfDeviceDelegate;
import com.calsavex.sticknfind.sdk.LogDelegate;
import com.calsavex.sticknfind.sdk.NexusDeviceManager;
import com.calsavex.sticknfind.standin.StandInTag;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A single test walks one tag through scan, connect, the reads made while connecting and an
 * explicit battery read. The SDK answers through the three delegates below, and the ones that
 * matter feed the reports queue that the test thread blocks on.
 */
@RunWith(RobolectricTestRunner.class)
public class TagExample {
    /**
     * Hand-off from the SDK's callbacks to the test thread: found LeDevice objects and the string
     * markers "id" and "battery" go in, and next() takes them out in arrival order.
     * ArrayBlockingQueue.add never blocks; if 16 entries are already waiting, it throws
     * IllegalStateException inside the callback instead.
     */
    final BlockingQueue<Object> reports = new ArrayBlockingQueue<Object>(16);

    /**
     * Every device the manager adds is queued, so if several tags advertised, run() would connect
     * to whichever one was reported first.
     */
    final LeDeviceManagerDelegate managerDelegate = new LeDeviceManagerDelegate() {
        @Override public void didStartService(LeDeviceManager manager) { }
        @Override public void didAddNewDevice(LeDeviceManager manager, LeDevice device) {
            System.out.println("found " + device.getBtDevice().getAddress());
            reports.add(device);
        }
    };

    /**
     * Only four reports are printed, and every other callback is left empty. The device id and
     * battery reports also queue the markers that run() waits for. The casts expect the manager
     * built with TYPE_STICKER to hand over LeSnfDevice objects; any other LeDevice would throw
     * ClassCastException here.
     */
    final LeSnfDeviceDelegate deviceDelegate = new LeSnfDeviceDelegate() {
        @Override public void didReadTemperature(LeDevice d) { System.out.println("temperature: " + ((LeSnfDevice) d).mTemperature + " C"); }
        @Override public void didReadBattery(LeDevice d) {
            System.out.println("battery: " + ((LeSnfDevice) d).mBatteryLevel + " %");
            reports.add("battery");
        }
        @Override public void didReadRemoteRevision(LeDevice d) { System.out.println("firmware revision: " + ((LeSnfDevice) d).getFirmwareVersion()); }
        @Override public void didReadDeviceId(LeDevice d, byte[] id) {
            StringBuilder s = new StringBuilder();
            // Each byte becomes two lowercase hex digits. %x prints a negative byte as its
            // unsigned value, so (byte) 0xAB becomes "ab", not "-55".
            for (byte b : id) s.append(String.format("%02x", b));
            System.out.println("device id: " + s);
            // The marker is queued after printing, so the id line is already out when run() moves
            // on to the battery read.
            reports.add("id");
        }
        @Override public void didReceiveRemoteRssi(LeDevice d, int rssi, int status) { }
        @Override public void didReadDeviceFlags(LeDevice d) { }
        @Override public void didSetAuthenticationKey(LeDevice d) { }
        @Override public void didSetDeviceAuthenticationKey(LeDevice d, byte[] key) { }
        @Override public void didFailAuthentication(LeDevice d, byte[] key) { }
        @Override public void didReadBroadcastRate(LeDevice d) { }
        @Override public void didUpdateBroadcastData(LeDevice d, int rssi, byte[] scanRecord) { }
        @Override public void didDiscoverLeSnfDevice(LeDevice d) { }
        @Override public void didDiscoverLeSnfDevice(LeDevice d, Object[] obj) { }
        @Override public void didChangeState(LeSnfDevice d, int state) { }
        @Override public void didSetTemperatureCalibrationForLeSnfDevice(LeDevice d, boolean error) { }
        @Override public void didSetPairingRssiForLeSnfDevice(LeDevice d, boolean error) { }
        @Override public void didSetBroadcastRateForLeSnfDevice(LeDevice d, boolean error) { }
        @Override public void didSetBroadcastKeyForLeSnfDevice(LeDevice d, boolean error) { }
        @Override public void didSetBroadcastDataForLeSnfDevice(LeDevice d, int dataType, boolean error) { }
        @Override public void didReadTemperateLog(int[] log, LeSnfDevice d) { }
        @Override public void didEnableConnectionLossAlertForLeSnfDevice(LeSnfDevice d, boolean ret) { }
        @Override public void didEnableAlertForLeSnfDevice(LeDevice d, boolean ret) { }
        @Override public void didScanForDevices(boolean enable) { }
        @Override public void didRequestFirmwareUpdate(LeDevice d) { }
        @Override public void didTimeoutFirmwareUpdate(LeDevice d) { }
        @Override public void didStartFirmwareUpdate(LeDevice d) { }
        @Override public void didChangeFirmwareUpdateProgress(LeDevice d, float progress) { }
        @Override public void didFinishFirmwareUpdate(LeDevice d) { }
        @Override public void requireFirmwareUpdate(LeDevice d) { }
        @Override public void internalError(LeDevice d, int verbose, String str) { }
        @Override public void didReadBroadcastData(LeDevice d, byte[] data) { }
        @Override public void didGrantAuthentication(LeSnfDevice d, byte[] key) { }
        // This is the only callback here with a return value, and it hands the key back unchanged.
        @Override public byte[] didSetInvalidKey(LeSnfDevice d, byte[] key) { return key; }
        @Override public void didReadUserTemperatureCal(LeSnfDevice d, byte[] data) { }
        @Override public void didWriteUserTemperatureCalChar(LeSnfDevice d) { }
        @Override public void didReadTemperatureLog(LeSnfDevice d, HashMap<String, Object>[] log) { }
        @Override public void didUpdateTemperatureLog(LeSnfDevice d, HashMap<String, Object>[] log) { }
        @Override public void didReadAdvertisementSettings(LeSnfDevice d, int a, int b, int c, int e, int f, int g, int h) { }
        @Override public void didReadDeviceTime(LeSnfDevice d, int deviceTime) { }
        @Override public void didReadCSVCValue(LeSnfDevice d, byte[] csvcValue) { }
    };

    /**
     * Every log line the SDK delivers is dropped, so only the println reports reach the console.
     */
    final LogDelegate logDelegate = new LogDelegate(LogDelegate.VERBOSE_LOW) {
        @Override public void log(long stamp, String date, int pid, String tag, String msg) { }
    };

    @Test
    public void run() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);   // the phone's Bluetooth is on
        StandInTag tag = new StandInTag("C0:FF:EE:00:00:01");
        // Integer.getInteger falls back to 87 when the property is unset or not a whole number;
        // for example, -Dtag.battery=abc still gives 87.
        tag.battery = Integer.getInteger("tag.battery", 87);
        // The tag holds the temperature as a raw value four times the degrees, so the default 21
        // becomes 84, and the SDK turns it back into degrees for didReadTemperature.
        tag.rawTemperature = 4 * Integer.getInteger("tag.temperature", 21);

        LeDeviceManager manager = new NexusDeviceManager(RuntimeEnvironment.getApplication(),
                managerDelegate, deviceDelegate, logDelegate, LeDeviceManager.TYPE_STICKER);
        // Scanning starts before the tag advertises, so its first advertisement can already be
        // seen and reported through managerDelegate.
        manager.startScan();
        tag.advertise(false);
        // Blocks for up to 30 s until managerDelegate has queued a device. The cast expects the
        // first queued report to be that device.
        LeDevice device = (LeDevice) next();
        manager.stopScan();
        // The connection proceeds in the background, and its progress is seen only through the
        // delegate reports that the loop below waits for.
        manager.connect(device);
        // Drains reports until the "id" marker and discards anything before it. That includes a
        // "battery" marker from the battery read made while connecting, so the later loop waits
        // only for the answer to the explicit readBattery().
        while (!"id".equals(next())) { }

        System.out.println("readBattery()");
        device.readBattery();
        while (!"battery".equals(next())) { }

        // A null device disconnects every connected device. destroy() then stops the manager's
        // scanning and timers before the tag itself is stopped.
        manager.disconnect(null);
        manager.destroy();
        tag.stop();
        // The manager's timers are not daemon threads: this run ends when the test JVM exits.
    }

    /**
     * Waits at most 30 s for the next report. poll returns null only on timeout, since the queue
     * never holds null, and that timeout becomes an exception so a silent tag fails the run
     * instead of hanging it.
     */
    private Object next() throws InterruptedException {
        Object r = reports.poll(30, TimeUnit.SECONDS);
        if (r == null) throw new IllegalStateException("the tag did not answer");
        return r;
    }
}
