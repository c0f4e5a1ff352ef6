/*
 * Drives Bluetooth LE scanning and device connections through the platform's older LeScanCallback
 * API. Scan results create or refresh one NexusSnfDevice per MAC address and re-arm a watchdog
 * that stops scanning once results dry up. connect, disconnect, startScan and stopScan mostly
 * record intent in two device vectors and some flags. A one-second controller timer then calls
 * connectDevice, which tears down, updates or connects devices a step at a time and pauses
 * discovery while that work remains. Runs of consecutive start or stop calls disable the adapter,
 * and receiveAdapterIntent turns it back on when it reports off.
 */
package com.calsavex.sticknfind.sdk.nexus;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.calsavex.sticknfind.sdk.LeDevice;
import com.calsavex.sticknfind.sdk.LeDeviceManager;
import com.calsavex.sticknfind.sdk.LeDeviceManagerDelegate;
import com.calsavex.sticknfind.sdk.LeSnfDevice;
import com.calsavex.sticknfind.sdk.LeSnfDeviceDelegate;
import com.calsavex.sticknfind.sdk.LogDelegate;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class NexusDeviceManager extends LeDeviceManager {
    private static String TAG = "Nexus.DeviceHandler";
    public boolean mConnBusy=false;
    /**
     * Set when a device is added to an empty list with nothing pending. While it is false, a
     * disconnect-all on a non-empty list raises mConnectionStatePending, which then stops later
     * connect calls from setting this flag.
     */
    public boolean mConnectionStateUpdated = false;
    public boolean mConnectionStatePending = false;
    public boolean mBluetoothRestartRequest=true;
    /**
     * When true, connectDevice goes on connecting even while discovery runs, and the controller
     * keeps scanning. The controller clears it whenever mConnectDevices is empty.
     */
    public boolean mSearchDevice=false;
    /**
     * Set by every scan result and by a successful start. Cleared by stopScan, by the watchdog and
     * by the controller when connection work is pending.
     */
    boolean mDiscoveryRunning=false;
    /**
     * Watchdog timer; only one is kept, and each re-arm cancels the previous one.
     */
    Timer scanResultTimer = null;
    Timer connectionTimer,stackTimer;
    BroadcastReceiver receiverDevice;
    /**
     * Devices the caller wants connected, worked through in order by connectDevice.
     */
    Vector<LeDevice> mConnectDevices = new Vector<LeDevice>();
    /**
     * Candidates for teardown. connectDevice empties it only after a pass finds none still
     * connected or bonding.
     */
    Vector<LeDevice> mDisconnectDevices = new Vector<LeDevice>();
    /**
     * Counts of consecutive start and stop requests; each kind resets the other's counter.
     */
    int mStartCallCnt, mStopCallCnt;
    protected Context mContext;
    protected BluetoothAdapter.LeScanCallback mLeScanCallback;
    protected List<BluetoothGattService> sList;

    /**
     * Builds the scan callback before the adapter is fetched and only then starts the controller,
     * so the first tick (delay 0) sees both.
     */
    @SuppressLint("NewApi")
    public NexusDeviceManager(Context context, LeDeviceManagerDelegate delManager,
                              LeSnfDeviceDelegate delDevice, LogDelegate logDel, int deviceType) {
        super(delManager,delDevice, logDel);
        mContext = context;
        loadFirmwareFile(mContext,deviceType);
        mStopCallCnt = 0;
        mStartCallCnt = 0;
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                mLogDelegate.feed(2, TAG, "onScanResult() - LeDevice=" + device + ", rssi=" + rssi);

                mDiscoveryRunning = true;
                // Devices advertising in broadcast mode get no device object and are not reported
                // to the delegates.
                if (!checkIfBroadcastMode(scanRecord)) {

                    // The MAC address is the key, so repeated adverts from one device reuse its
                    // object and just refresh the BluetoothDevice it holds.
                    LeDevice snfDevice = mMacToLeDeviceHash.get(device.getAddress());
                    if (snfDevice == null) {
                        snfDevice = new NexusSnfDevice(NexusDeviceManager.this, mDeviceDelegate, device, mFirmwareImage);
                        ((NexusSnfDevice) snfDevice).setWasInDiscovery(true);
                        mMacToLeDeviceHash.put(device.getAddress(), snfDevice);
                        mDelegateManager.didAddNewDevice(NexusDeviceManager.this, snfDevice);
                        mDeviceDelegate.didUpdateBroadcastData((LeSnfDevice) snfDevice,rssi,scanRecord);
                    } else {
                        ((NexusSnfDevice) snfDevice).setWasInDiscovery(true);
                        ((NexusSnfDevice) snfDevice).setBtDevice(device);
                        mDeviceDelegate.didUpdateBroadcastData((LeSnfDevice) snfDevice,rssi,scanRecord);
                    }
                } else {
                    Log.i(TAG,"device ="+device+" is in Brodacast mode, hence not displaying");
                    mLogDelegate.feed(2, TAG, "device ="+device+" is in Brodacast mode, hence not displaying");
                }
                // Re-arming the watchdog on every result means scanning stops 10 seconds after the
                // last result, not 10 seconds after the start.
                forceScan(500);
            }
        };
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBta = bluetoothManager.getAdapter();
        mDelegateManager.didStartService(this);
        connectionController();
    }

    /**
     * Returns true only when a start was accepted by the adapter; the stop path and the restart
     * path always return false. Example: eight starts in a row with no stop between them. Calls
     * one to seven see mStartCallCnt at 0 through 6, which is below 7, so they scan. The eighth
     * sees 7, so it disables the adapter instead.
     */
    @SuppressLint("NewApi")
    boolean handleStartStopScan(boolean enable) {
        Log.i(TAG, "Start-Stop: " + enable);
        if (mBta == null) {
            return false;
        }
        if (mLeScanCallback == null) {
            return false;
        }

            // after too many consecutive calls the adapter is restarted
            if (enable) {
                mStopCallCnt = 0;
                if (7 > mStartCallCnt++) {
                    return mBta.startLeScan(mLeScanCallback);
                } else {
                    // Disables the adapter and flags the restart; receiveAdapterIntent re-enables
                    // it when the off state arrives.
                    mBta.disable();
                    mBtRestartRequest = true;
                }
            } else {
                mStartCallCnt = 0;
                // Likewise, the sixth consecutive stop, with mStopCallCnt at 5, restarts the
                // adapter rather than stopping the scan.
                if (5 > (mStopCallCnt++)) {
                    mBta.stopLeScan(mLeScanCallback);
                } else {
                    mBta.disable();
                    mBtRestartRequest = true;
                }
            }
        return false;
    }

    /**
     * Only on API level 18 does an active link block scan toggling. There, any device in
     * mConnectDevices that is connected or connecting returns true. On other levels, and with an
     * empty list, scanning is never blocked.
     */
    boolean blockScanReset() {
        if (Build.VERSION.SDK_INT != 18) return false;
        if (mConnectDevices.isEmpty()) return false;
        for (int i = 0; i < mConnectDevices.size(); i++) {
            if (mConnectDevices.get(i).isConnected() || mConnectDevices.get(i).isConnecting()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Arms the watchdog. It fires once, 10000 ms after scheduling. If a scan is still marked
     * running and is not blocked, it tells the delegate and stops the scan.
     */
    void forceScan(int interval) {

        if (scanResultTimer != null) {
            scanResultTimer.cancel();
        }
        scanResultTimer = new Timer();
        scanResultTimer.schedule(new TimerTask() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
            public void run() {
                if (mDiscoveryRunning) {
                    if (!blockScanReset()) {
                        mDeviceDelegate.didScanForDevices(false);
                        handleStartStopScan(false);
                    }
                }
                // Cleared even when the stop was blocked, so the next startScan or controller tick
                // can try again.
                mDiscoveryRunning = false;
            }
        }, 10000);
    }

    /**
     * mShouldScan is set before the adapter check so the controller's later ticks keep asking for
     * a scan after the watchdog stops one.
     */
    @Override
    public void startScan() {
        Log.e(TAG,"called");
        mShouldScan = true;
        if(mBta == null){
            Log.e(TAG,"null");
            return;
        }
            // Does nothing if a scan is already marked running, or while an active link blocks
            // toggling on API 18.
            if (!mDiscoveryRunning && (!blockScanReset())) {
                mDeviceDelegate.didScanForDevices(true);
                // Takes the start result, so a refused start or an adapter restart leaves this
                // false, and the next controller tick retries.
                mDiscoveryRunning = handleStartStopScan(true);
                Log.i(TAG, "Start Discovery: " + mDiscoveryRunning);
                mLogDelegate.feed(0, TAG, "Start Discovery");
                if (mDiscoveryRunning) {
                    forceScan(2000);
                }
            }

    }

    /**
     * Clears the intent flag even when nothing is running, so the controller will not restart
     * scanning.
     */
    @Override
    public void stopScan() {
        mShouldScan = false;
        if (mBta == null) {
            return;
        }
            if (mDiscoveryRunning) {
                mDeviceDelegate.didScanForDevices(false);
                Log.i(TAG, "Stop Discovery");
                mDiscoveryRunning = false;
                mLogDelegate.feed(0, TAG, "Stop Discovery");
                handleStartStopScan(false);
            }
    }

    /**
     * Cancels all three timers before stopping discovery, so no tick can restart scanning
     * afterwards.
     */
    @Override
    @SuppressLint("NewApi")
    public void destroy() {
        Log.i(TAG, "Destroy BLE Service");
        mLogDelegate.feed(0, TAG, "Destroy BLE Service");
        if (connectionTimer != null) connectionTimer.cancel();
        if (stackTimer != null) stackTimer.cancel();
        if (scanResultTimer != null) scanResultTimer.cancel();
            if ((mBta != null) && (mDiscoveryRunning)) {
                handleStartStopScan(false);
            }
        try {
            // Blocks the calling thread for a second after the stop; an interruption ends the wait
            // early and is ignored.
            Thread.sleep(1000);
        } catch (Exception e) {
        }
    }

    /**
     * True if any wanted device is connected; false for an empty list.
     */
    boolean isDeviceConnected() {
        boolean res = false;
        for (int i = 0; i < mConnectDevices.size(); i++) {
            res |= mConnectDevices.get(i).isConnected();
        }
        return res;
    }

    public LeSnfDeviceDelegate getDeviceDelegate(){
        return mDeviceDelegate;

    }
    /**
     * Makes no connection itself; the controller's next tick runs connectDevice. Adding a device
     * already in the list does nothing.
     */
    @Override
    @SuppressLint("NewApi")
    public synchronized void connect(LeDevice dev) {
        Log.d(TAG, "Connect: " + dev.mName);
        if (!mConnectDevices.contains(dev)) {
            if (mDiscoveryRunning) {
                Log.i(TAG, "Added Device -> Cancel Discovery");
                mLogDelegate.feed(1, TAG, "Added Device -> Cancel Discovery");
            }
            if (mConnectDevices.isEmpty() && (!mConnectionStatePending)) {
                mConnectionStateUpdated = true;
            } else {
                Log.i(TAG, "addConnWait: " + mConnectDevices.isEmpty() + " :: " + mConnectionStatePending);
                mLogDelegate.feed(2, TAG, "addConnWait: " + mConnectDevices.isEmpty() + " :: " + mConnectionStatePending);
            }
            // Devices already wanted are copied here, but while they stay in mConnectDevices
            // connectDevice's first pass only waits on them if they are bonding; it does not tear
            // them down.
            mDisconnectDevices.addAll(mConnectDevices);
            Log.i(TAG, "Add Device: " + dev.mName);
            mLogDelegate.feed(1, TAG, "Add Device: " + dev.mName);
            if (mConnectDevices.isEmpty()) {
                mConnBusy = false;
            }
            mConnectDevices.add(dev);
            ((NexusSnfDevice) dev).mConnectionAttemptCnt = 0;
        }
    }

    /**
     * A null argument means disconnect everything except devices with an active firmware load; a
     * device not in the list changes nothing.
     */
    @Override
    @SuppressLint("NewApi")
    public synchronized void disconnect(LeDevice dev) {
        boolean change = false;
        Vector<LeDevice> keepDevices = new Vector<LeDevice>();
            if (dev == null) {
                if (mConnectDevices.isEmpty()) {
                    return;
                }
                change = true;
                // devices with an active firmware load stay connected
                for (int i = 0;i<mConnectDevices.size(); i++) {
                    if (mConnectDevices.get(i).isFirmwareLoadActive()) {
                        keepDevices.add(mConnectDevices.get(i));
                    }
                }
                if ((!mConnectionStateUpdated) && (!mConnectDevices.isEmpty()) ) {
                    mConnectionStatePending = true;
                }
                // Everything moves to the teardown list first, then kept devices are put back and
                // removed from it, so they are neither disconnected nor dropped.
                mDisconnectDevices.addAll(mConnectDevices);
                mConnectDevices.clear();
                for (LeDevice dev2 : keepDevices) {
                    mConnectDevices.add(dev2);
                    mDisconnectDevices.remove(dev2);
                }
            } else {
                if (mConnectDevices.contains(dev)) {
                    change = true;
                    mConnectDevices.remove(dev);
                    mDisconnectDevices.add(dev);
                }
            }
            if (change) {
                if (mDiscoveryRunning) {
                    Log.i(TAG,"Added Device -> Cancel Discovery");
                    mLogDelegate.feed(1, TAG,"Added Device -> Cancel Discovery");
                } else {
                    // Starts teardown at once unless discovery is running; otherwise the
                    // controller tick handles it.
                    connectDevice();
                }
            }
    }
    /**
     * Returns true only when nothing is left to do. A teardown, a pending bond, a disconnect or a
     * pending update or connect all return or record false, which the controller uses to pause
     * discovery.
     */
    @SuppressLint("NewApi")
    public synchronized boolean connectDevice(){
        boolean retVal = true;
        // Tears down at most one connected or connecting device per call. The early return keeps
        // the list, so the rest are handled on later ticks.
        for (int i = 0; i < mDisconnectDevices.size(); i++) {
            NexusSnfDevice nexusDevice = (NexusSnfDevice)mDisconnectDevices.get(i);
            if (nexusDevice.getBtDevice() != null) {
                if ( (!nexusDevice.isFirmwareLoadActive()) && (nexusDevice.isConnected() || nexusDevice.isConnecting()) &&
                        (!mConnectDevices.contains(nexusDevice)) ) {
                    if (nexusDevice.isConnected() || nexusDevice.isConnecting()) {
                        retVal &= nexusDevice.handleDisconnect();
                        return false;
                    }
                } else if (nexusDevice.isBonding()) {
                    Log.i(TAG, "Bonding in Process");
                    mLogDelegate.feed(2, TAG, "Bonding in Progress");
                    return false;
                }
            }
        }
        mDisconnectDevices.clear();

        // Returns on the first forced disconnect, so devices later in the list wait for a later
        // tick.
        for (int i = 0; i < mConnectDevices.size(); i++) {
            NexusSnfDevice nexusDevice = (NexusSnfDevice)mConnectDevices.get(i);
            // A connected device whose characteristic discovery has expired is dropped so it can
            // be reconnected.
            if (nexusDevice.isConnected() && nexusDevice.isDiscoverCharExpired()) {
                Log.i(TAG, "Service Expired: " + nexusDevice.isDiscoveryDone());
                mLogDelegate.feed(2, TAG, "Service Expired: " + nexusDevice.isDiscoveryDone());
                nexusDevice.handleDisconnect();
                return false;
            } else if (nexusDevice.isConnected() && nexusDevice.isDiscoveryDone() && (!nexusDevice.isSyncFeedActive())
                    && (!nexusDevice.isFirmwareLoadActive())) {
                Log.i(TAG, "Missed: " + nexusDevice.isDiscoveryDone() + " - " + nexusDevice.isSyncFeedActive());
                mLogDelegate.feed(2, TAG, "Missed: " + nexusDevice.isDiscoveryDone() + " - " + nexusDevice.isSyncFeedActive());
                nexusDevice.handleDisconnect();
                return false;
            } else if (nexusDevice.mOldSticker || nexusDevice.mRequestBond || nexusDevice.isResetSticker()) {
                if (!nexusDevice.handleUpdate()) {
                    mDeviceDelegate.didChangeState(nexusDevice, -1);
                    if (nexusDevice.isResetSticker()) {
                        Log.i(TAG, "Reseting: " + nexusDevice.mName);
                    } else {
                        Log.i(TAG, "Updating: " + nexusDevice.mName);
                    }
                    mLogDelegate.feed(2, TAG, "Updating: " + nexusDevice.mName);
                    retVal &= false;
                }
            } else if (mDiscoveryRunning && !mSearchDevice) {
                retVal &= false;
            } else {
                if (!nexusDevice.handleConnect()) {
                    mDeviceDelegate.didChangeState(nexusDevice, -1);
                    Log.i(TAG, "Connecting: " + nexusDevice.mName);
                    mLogDelegate.feed(2, TAG, "Connecting: " + nexusDevice.mName);
                    retVal &= false;
                }
            }
        }
        return retVal;
    }
    /**
     * Called once, from the constructor. Runs the connection step every second from the start, and
     * the per-device stack timer every 10 seconds after a 1-second delay.
     */
    @SuppressLint("NewApi")
    private void connectionController() {
        if (connectionTimer != null) {
            connectionTimer.cancel();
        }
        connectionTimer = new Timer();
        connectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mBta == null) {
                    return;
                }
                // Skips whole ticks while the adapter is off, which includes the restart window
                // after handleStartStopScan disables it.
                if (!mBta.isEnabled()) {
                    return;
                }

                if (mConnectDevices.isEmpty())
                    mSearchDevice=false;
                // Pending connection work wins over discovery: a running scan is stopped until
                // connectDevice reports everything done.
                if (!connectDevice()) {
                    if (mDiscoveryRunning) {
                        mDeviceDelegate.didScanForDevices(false);
                        mDiscoveryRunning = false;
                        handleStartStopScan(false);
                    }
                } else if (mShouldScan || mSearchDevice) {
                    startScan();
                } else if (!mShouldScan){
                    stopScan();
                }
            }
        }, 0, 1000);
        stackTimer = new Timer();
        stackTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                // Iterates over a copy so that connect and disconnect can change the vector during
                // the walk.
                for (LeDevice dev : new Vector<LeDevice>(mConnectDevices)) {
                    if(dev!=null)
                        dev.onStackTimer();
                }

            }},1000,10000);
    }

    @Override
    public void receiveDeviceIntent(Context context, Intent intent) {

    }

    /**
     * Only adapter state changes are handled. On, the start and stop counters are reset. Off, the
     * adapter is re-enabled once if a restart was requested by handleStartStopScan.
     */
    @Override
    public void receiveAdapterIntent(Context context, Intent intent) {
        final String action = intent.getAction();

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            Log.i(TAG, "State Change: " + state);
            if (BluetoothAdapter.STATE_ON == state) {
                mStopCallCnt = 0;
                mStartCallCnt = 0;
            } else if (BluetoothAdapter.STATE_OFF == state) {
                if (mBtRestartRequest == true) {
                    // Cleared before enabling so later off states, such as a user turning
                    // Bluetooth off, are not undone.
                    mBtRestartRequest = false;
                    BluetoothAdapter.getDefaultAdapter().enable();
                }
            }
        }
    }
}
