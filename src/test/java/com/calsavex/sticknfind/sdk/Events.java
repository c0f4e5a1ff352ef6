/*
 * Turns every callback of the SDK's manager, device and log delegates into a short text line, so
 * tests can wait for and compare reports in the order the SDK made them. add() appends under the
 * object's lock and wakes waiting threads. await() blocks on the same lock until enough lines with
 * a given prefix exist or the time runs out, and all() and clear() take that lock too. Callbacks
 * arrive on the SDK's threads while a test thread waits, so the list is only changed inside these
 * synchronized methods.
 */
package com.calsavex.sticknfind.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The app's delegates in the tests: each report of the SDK becomes a line, waited for by its start. */
class Events extends LeSnfDeviceDelegate {
    /**
     * Lines are kept in arrival order. A line's first word names the report and the rest are its
     * values, for example "battery 80".
     */
    final List<String> lines = new ArrayList<String>();
    /**
     * Devices in the order didAddNewDevice reported them, guarded by the same lock as lines.
     */
    final List<LeDevice> added = new ArrayList<LeDevice>();
    /**
     * An optional hook that is set from the test thread and run on the callback thread; it is
     * volatile so the callback sees the latest value.
     */
    volatile Runnable onFirmwareRequest;

    /**
     * didAddNewDevice records the device before its line, so a test that awaits the line already
     * finds the device in added.
     */
    final LeDeviceManagerDelegate manager = new LeDeviceManagerDelegate() {
        @Override public void didStartService(LeDeviceManager m) { add("startService"); }
        @Override public void didAddNewDevice(LeDeviceManager m, LeDevice d) {
            synchronized (Events.this) { added.add(d); }
            add("addNewDevice " + d.getBtDevice().getAddress());
        }
    };

    final LogDelegate log = new LogDelegate(LogDelegate.VERBOSE_LOW) {
        @Override public void log(long stamp, String date, int pid, String tag, String msg) { }
    };

    /**
     * notifyAll wakes every waiter. Each one checks its own prefix again and goes back to waiting
     * if the new line is not its own.
     */
    synchronized void add(String line) {
        lines.add(line);
        notifyAll();
    }

    /** Waits up to 20 s for a line that starts with the prefix and returns the first such line. */
    synchronized String await(String prefix) throws InterruptedException {
        return await(prefix, 1, 20000);
    }

    synchronized String await(String prefix, int count, long millis) throws InterruptedException {
        // The deadline is fixed once, so wakeups for unrelated lines do not extend the wait. left
        // is recalculated on each pass, and a non-positive value fails before wait(0) could block
        // forever.
        long end = System.currentTimeMillis() + millis;
        while (all(prefix).size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) throw new AssertionError("no " + count + " x '" + prefix + "' in " + lines);
            wait(left);
        }
        // Returns the oldest matching line, not the newest. A test that expects a fresh report
        // calls clear() first; otherwise an earlier "battery 80" would satisfy await("battery") at
        // once.
        return all(prefix).get(0);
    }

    synchronized List<String> all(String prefix) {
        List<String> r = new ArrayList<String>();
        // A plain prefix test, so "scan" matches both "scan true" and "scan false".
        for (String l : lines) if (l.startsWith(prefix)) r.add(l);
        return r;
    }

    synchronized void clear() {
        // Only lines are emptied; added keeps every device seen.
        lines.clear();
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // A null array gives an empty string, and each byte becomes two lowercase digits; for
        // example, {0x1d, 4} gives "1d04".
        if (b != null) for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static LeSnfDevice snf(LeDevice d) {
        return (LeSnfDevice) d;
    }

    @Override public void didReceiveRemoteRssi(LeDevice d, int rssi, int status) { add("rssi " + rssi + " " + status); }
    @Override public void didReadTemperature(LeDevice d) { add("temperature " + snf(d).mTemperature); }
    @Override public void didReadBattery(LeDevice d) { add("battery " + snf(d).mBatteryLevel); }
    @Override public void didReadDeviceFlags(LeDevice d) { add("flags " + snf(d).mDeviceFlags); }
    @Override public void didSetAuthenticationKey(LeDevice d) { add("setAuthenticationKey"); }
    @Override public void didSetDeviceAuthenticationKey(LeDevice d, byte[] key) { add("setDeviceAuthenticationKey " + hex(key)); }
    @Override public void didFailAuthentication(LeDevice d, byte[] key) { add("failAuthentication"); }
    @Override public void didReadRemoteRevision(LeDevice d) { add("revision " + snf(d).mRemoteRevision); }
    @Override public void didReadBroadcastRate(LeDevice d) { add("broadcastRate " + snf(d).mBroadcastRate); }
    @Override public void didUpdateBroadcastData(LeDevice d, int rssi, byte[] record) { add("updateBroadcastData " + d.getBtDevice().getAddress()); }
    @Override public void didDiscoverLeSnfDevice(LeDevice d) { }
    /**
     * Records only how many services were reported.
     */
    @Override public void didDiscoverLeSnfDevice(LeDevice d, Object[] services) { add("discover " + services.length); }
    @Override public void didChangeState(LeSnfDevice d, int state) { }
    @Override public void didSetTemperatureCalibrationForLeSnfDevice(LeDevice d, boolean e) { add("setTemperatureCalibration " + e); }
    @Override public void didSetPairingRssiForLeSnfDevice(LeDevice d, boolean e) { add("setPairingRssi " + e); }
    @Override public void didSetBroadcastRateForLeSnfDevice(LeDevice d, boolean e) { add("setBroadcastRate " + e); }
    @Override public void didSetBroadcastKeyForLeSnfDevice(LeDevice d, boolean e) { add("setBroadcastKey " + e); }
    @Override public void didSetBroadcastDataForLeSnfDevice(LeDevice d, int type, boolean e) { add("setBroadcastData " + type + " " + e); }
    @Override public void didReadTemperateLog(int[] log, LeSnfDevice d) { add("temperateLog"); }
    @Override public void didEnableConnectionLossAlertForLeSnfDevice(LeSnfDevice d, boolean ret) { add("connectionLossAlert " + ret); }
    @Override public void didEnableAlertForLeSnfDevice(LeDevice d, boolean ret) { add("alert " + ret); }
    @Override public void didScanForDevices(boolean enable) { add("scan " + enable); }
    @Override public void didRequestFirmwareUpdate(LeDevice d) {
        // The line is added before the hook runs, so the hook can already find it. The field is
        // read once into r, so a concurrent reset to null cannot cause a NullPointerException
        // between the check and run().
        add("requestFirmwareUpdate");
        Runnable r = onFirmwareRequest;
        if (r != null) r.run();
    }
    @Override public void didTimeoutFirmwareUpdate(LeDevice d) { add("timeoutFirmwareUpdate"); }
    @Override public void didStartFirmwareUpdate(LeDevice d) { add("startFirmwareUpdate"); }
    @Override public void didChangeFirmwareUpdateProgress(LeDevice d, float p) { add("progress " + p); }
    @Override public void didFinishFirmwareUpdate(LeDevice d) { add("finishFirmwareUpdate"); }
    @Override public void requireFirmwareUpdate(LeDevice d) { add("requireFirmwareUpdate"); }
    @Override public void internalError(LeDevice d, int verbose, String s) { add("internalError " + verbose + " " + s); }
    @Override public void didReadDeviceId(LeDevice d, byte[] data) { add("deviceId " + hex(data)); }
    @Override public void didReadBroadcastData(LeDevice d, byte[] data) { add("broadcastData " + hex(data)); }
    @Override public void didGrantAuthentication(LeSnfDevice d, byte[] key) { add("grantAuthentication " + hex(key)); }
    /**
     * Hands the key back unchanged after recording the report.
     */
    @Override public byte[] didSetInvalidKey(LeSnfDevice d, byte[] key) { add("invalidKey"); return key; }
    @Override public void didReadUserTemperatureCal(LeSnfDevice d, byte[] data) { add("userTemperatureCal " + hex(data)); }
    @Override public void didWriteUserTemperatureCalChar(LeSnfDevice d) { add("writeUserTemperatureCal"); }
    @Override public void didReadTemperatureLog(LeSnfDevice d, HashMap<String, Object>[] log) {
        StringBuilder s = new StringBuilder("temperatureLog");
        // Each entry adds its "data" and "values" entries as data=values, and a missing key prints
        // as null.
        for (HashMap<String, Object> e : log) s.append(' ').append(e.get("data")).append('=').append(e.get("values"));
        add(s.toString());
    }
    @Override public void didUpdateTemperatureLog(LeSnfDevice d, HashMap<String, Object>[] log) { add("updateTemperatureLog " + log.length); }
    @Override public void didReadAdvertisementSettings(LeSnfDevice d, int a, int b, int c, int e, int f, int g, int h) {
        add("advertisementSettings " + a + " " + b + " " + c + " " + e + " " + f + " " + g + " " + h);
    }
    @Override public void didReadDeviceTime(LeSnfDevice d, int time) { add("deviceTime " + time); }
    @Override public void didReadCSVCValue(LeSnfDevice d, byte[] value) { add("csvc " + hex(value)); }
}
