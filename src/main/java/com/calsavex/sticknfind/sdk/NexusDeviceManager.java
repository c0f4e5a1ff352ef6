/*
 * Drives Bluetooth LE scanning and the connect and disconnect lifecycle of NexusSnfDevice objects
 * on top of LeDeviceManager. The scan callback registers each device that is not in broadcast mode
 * by MAC address and keeps pushing back a ten-second stop timer. connect and disconnect only edit
 * the shared mConnectDevices and mDisconnectDevices lists; a one-second controller timer calls
 * connectDevice to act on them and pauses scanning while work is pending. A second timer calls
 * onStackTimer on listed devices every ten seconds. Too many consecutive scan requests disable the
 * adapter, and receiveAdapterIntent re-enables it once it reports off.
 */
package com.calsavex.sticknfind.sdk;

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

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class NexusDeviceManager extends LeDeviceManager
{
    private static String TAG = "Nexus.DeviceHandler";
    /**
     * Set by connect when the first device is added while nothing is pending; disconnecting all
     * devices marks mConnectionStatePending only while this is still false.
     */
    public boolean mConnectionStateUpdated  = false;
    public boolean mConnectionStatePending  = false;
    public boolean mBluetoothRestartRequest = true;
    public boolean mSearchDevice            = false;
    boolean mDiscoveryRunning = false;
    Timer scanResultTimer = null;
    BroadcastReceiver receiverDevice;
    Timer connectionTimer;
    Timer stackTimer;
    /**
     * Consecutive start and stop requests seen by handleStartStopScan; each direction resets the
     * other, and an adapter STATE_ON resets both.
     */
    int mStartCallCnt;
    int mStopCallCnt;

    protected Context mContext;
    protected BluetoothAdapter.LeScanCallback mLeScanCallback;
    protected List<BluetoothGattService> sList;

    public NexusDeviceManager(Context ctx, LeDeviceManagerDelegate delManager, LeSnfDeviceDelegate delDevice, LogDelegate logDel, int sysType)
    {
        super(delManager, delDevice, logDel);
        mContext = ctx;

        loadFirmwareFile(mContext, sysType);

        mStopCallCnt    = 0;
        mStartCallCnt   = 0;

        // Runs for every advertisement received. Each call marks discovery as running and re-arms
        // the stop timer through forceScan, so the scan ends only after a stretch with no results.
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "onScanResult() - LeDevice="+device+", rssi="+rssi);
                mDiscoveryRunning = true;

                    // Devices for which checkIfBroadcastMode returns true are only logged and
                    // never added to the device hash.
                    if (!checkIfBroadcastMode(scanRecord)) {
                        // Devices are keyed by MAC address, so repeated advertisements from one
                        // device reuse the same object and only refresh its BluetoothDevice handle
                        // and broadcast data.
                        LeDevice dev = mMacToLeDeviceHash.get(device.getAddress());
                        if (dev == null) {
                            dev = new NexusSnfDevice(NexusDeviceManager.this, mDeviceDelegate, device);
                            ((NexusSnfDevice)dev).setWasInDiscovery(true);
                            mMacToLeDeviceHash.put(device.getAddress(), dev);
                            mDelegateManager.didAddNewDevice(NexusDeviceManager.this, dev);
                            // Each addFirst pushes onto the front, so the queue starts with the
                            // accelerometer configuration, then battery type, then RSSI calibration.
                            mDeviceDelegate.didUpdateBroadcastData(dev, rssi, scanRecord);
                            dev.mReadList.addFirst(LeDevice.CmdService.CSCMD_RSSI_CAL);
                            dev.mReadList.addFirst(LeDevice.CmdService.CSCMD_BATTERY_TYPE);
                            dev.mReadList.addFirst(LeDevice.CmdService.CSCMD_ACCEL_CONFIG);
                        } else {
                            ((NexusSnfDevice)dev).setWasInDiscovery(true);
                            ((NexusSnfDevice)dev).setBtDevice(device);
                            mDeviceDelegate.didUpdateBroadcastData(dev, rssi, scanRecord);
                        }
                    } else {
                        Log.i(TAG, "device ="+device+" is in Brodacast mode, hence not displaying");
                        mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "device ="+device+" is in Brodacast mode, hence not displaying");
                    }
                    forceScan(500);
            }};

        // The adapter can still be null; the scan and controller paths check mBta before using it.
        final BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(ctx.BLUETOOTH_SERVICE);

        // Obtains the BluetoothAdapter
        mBta = bluetoothManager.getAdapter();

        // The controller is started last because its first tick runs with no delay on the timer
        // thread and reads mBta, which is assigned just above.
        mDelegateManager.didStartService(this);
        connectionController();
    }

    /**
     * Returns true only when a start succeeds; stopping always yields false. The counters are
     * compared before incrementing, so starts 0 through 6 call startLeScan and the eighth
     * consecutive start disables the adapter and requests a restart instead. For stops, the sixth
     * consecutive call does the same. Counters are not reset here, so later calls keep disabling
     * the adapter until STATE_ON arrives.
     */
    boolean handleStartStopScan(boolean start) {
        Log.i(TAG, "Start-Stop: "+start);

        if (mBta == null) {
            return false;
        }

        if (mLeScanCallback == null) {
            return false;
        }

        if (start) {
            mStopCallCnt = 0;
            if (7 > mStartCallCnt++) {
                return mBta.startLeScan(mLeScanCallback);
            } else {
                mBta.disable();
                mBtRestartRequest = true;
            }
        } else {
            mStartCallCnt = 0;
            if (5 > mStopCallCnt++) {
                mBta.stopLeScan(mLeScanCallback);
            } else {
                mBta.disable();
                mBtRestartRequest = true;
            }
        }

        return false;
    }

    /**
     * True only on API level 18 while any listed device is connected or connecting; callers then
     * leave the scan state as it is rather than starting or stopping it.
     */
    boolean blockScanReset() {
        if (android.os.Build.VERSION.SDK_INT != 18) {
            return false;
        }

        if (mConnectDevices.isEmpty()) {
            return false;
        }

        for (int i = 0; i < mConnectDevices.size(); i++) {
            if (mConnectDevices.get(i).isConnected() || mConnectDevices.get(i).isConnecting()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces any pending stop task with one that fires 10000 ms after the latest call. When it
     * fires, it stops the scan if discovery was running and not blocked. It then clears
     * mDiscoveryRunning in every case, so the controller's next tick may start a fresh scan.
     */
    void forceScan(int timeout) {
        if (scanResultTimer != null) {
            scanResultTimer.cancel();
        }

        scanResultTimer = new Timer();
        scanResultTimer.schedule(new TimerTask() {
                @Override
                @TargetApi(18)
                public void run() {
                    if (mDiscoveryRunning) {
                        if (!blockScanReset()) {
                            mDeviceDelegate.didScanForDevices(false);
                            handleStartStopScan(false);
                        }
                    }
                    mDiscoveryRunning = false;
                }
        	}, 10000);
    }

    /**
     * mShouldScan is set before the adapter check, so the controller keeps requesting scans later.
     * A scan starts only if none is running and blockScanReset allows it. mDiscoveryRunning takes
     * the result of the start request, so a refused start leaves it false and the start is retried
     * on a later tick.
     */
    @Override
    public void startScan()
    {   
    	
    	Log.e(TAG, "called");
    	mShouldScan = true;

    	if (mBta==null) {
        	Log.e(TAG, "null");
    		return;
    	}
    	
        if (!mDiscoveryRunning) {
            if (!blockScanReset()) {
                mDeviceDelegate.didScanForDevices(true);
                mDiscoveryRunning = handleStartStopScan(true);
                Log.i(TAG, "Start Discovery: "+mDiscoveryRunning);
                mLogDelegate.feed(LogDelegate.VERBOSE_LOW, TAG, "Start Discovery");

                if (mDiscoveryRunning) {
                    // Arms the stop timer so a scan that gets no results is still stopped after
                    // ten seconds.
                    forceScan(2000);
                }
            }
        }
    }
    
    /**
     * Clears mShouldScan first so the controller stops requesting scans; the stop is only sent
     * when discovery is marked running.
     */
    @Override
    public void stopScan()
    {
    	mShouldScan = false;

    	if (mBta==null) {
    		return;
    	}
    	
		if (mDiscoveryRunning) {
            mDeviceDelegate.didScanForDevices(false);
			Log.i(TAG, "Stop Discovery");
			mDiscoveryRunning = false;
			mLogDelegate.feed(LogDelegate.VERBOSE_LOW, TAG, "Stop Discovery");
            handleStartStopScan(false);
		}
	}

    /**
     * Cancels the controller, stack and scan timers, then stops any running scan; the call then
     * blocks the caller for one second.
     */
    @Override
    public void destroy() {
        Log.i(TAG, "Destroy BLE Service");
        mLogDelegate.feed(LogDelegate.VERBOSE_LOW, TAG, "Destroy BLE Service");
        if (connectionTimer != null) connectionTimer.cancel();
        if (stackTimer != null) stackTimer.cancel();
        if (scanResultTimer != null) scanResultTimer.cancel();
        if (mBta != null) {
            if (mDiscoveryRunning) {
                handleStartStopScan(false);
            }
        }
        try { Thread.sleep(1000); } catch (Exception ex) {}
    }

    /**
     * ORs isConnected over the connect list, so the result is false when the list is empty.
     */
    boolean isDeviceConnected() {
        boolean result = false;

        for (int i = 0; i < mConnectDevices.size(); i++) {
            result |= mConnectDevices.get(i).isConnected();
        }

        return result;
    }

    public LeSnfDeviceDelegate getDeviceDelegate() {
        return mDeviceDelegate;
    }

    /**
     * Only queues the device; the controller tick calls connectDevice to act on it. A device
     * already in the list is ignored.
     */
    @Override
    public synchronized void connect(LeDevice dev)
    {
    	Log.d(TAG, "Connect: "+dev.mName);

    	if (mConnectDevices.contains(dev)) {
    		return;
    	} else {
    		if (mDiscoveryRunning) {
    			Log.i(TAG, "Added Device -> Cancel Discovery");
			mLogDelegate.feed(LogDelegate.VERBOSE_MED, TAG, "Added Device -> Cancel Discovery");
    		}

            if (mConnectDevices.isEmpty() && !mConnectionStatePending) {
                mConnectionStateUpdated = true;
            } else {
                Log.i(TAG, "addConnWait: "+mConnectDevices.isEmpty()+" :: "+mConnectionStatePending);
                mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "addConnWait: "+mConnectDevices.isEmpty()+" :: "+mConnectionStatePending);
            }

            // Current entries are also copied to the disconnect list, but they remain in
            // mConnectDevices, so connectDevice will not disconnect them; it only waits while one
            // of them is bonding.
            mDisconnectDevices.addAll(mConnectDevices);
            Log.i(TAG, "Add Device: "+dev.mName);
			mLogDelegate.feed(LogDelegate.VERBOSE_MED, TAG, "Add Device: "+dev.mName);
            // mConnBusy is cleared only when this is the first device in the list.
            if (mConnectDevices.isEmpty()) {
                mConnBusy = false;
            }

    		mConnectDevices.add(dev);
            // Each connect starts with a zero attempt count.
            dev.mConnectionAttemptCnt = 0;
    	}
    }

    /**
     * A null device means disconnect everything: every listed device moves to the disconnect list
     * except those with an active firmware load, which stay. A single device moves only if it is
     * listed. Any change is applied at once through connectDevice unless discovery is running; in
     * that case the next controller tick applies it.
     */
    @Override
    public synchronized void disconnect(LeDevice dev)
    {
        boolean change = false;
        Vector<LeDevice> keepDevices = new Vector<LeDevice>();

        if (dev == null) {
            if (mConnectDevices.isEmpty()) {
                return;
            } else {
                change = true;
                for (int i = 0; i < mConnectDevices.size(); i++) {
                    if (mConnectDevices.get(i).isFirmwareLoadActive()) {
                        keepDevices.add(mConnectDevices.get(i));
                    }
                }

                // Marks a pending state change when the list is cleared before connect set
                // mConnectionStateUpdated; after this, connect will not set that flag.
                if (!mConnectionStateUpdated && !mConnectDevices.isEmpty()) {
                    mConnectionStatePending = true;
                }
                mDisconnectDevices.addAll(mConnectDevices);
                mConnectDevices.clear();

                for (LeDevice leDev : keepDevices) {
                    mConnectDevices.add(leDev);
                    mDisconnectDevices.remove(leDev);
                }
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
                Log.i(TAG, "Added Device -> Cancel Discovery");
    			mLogDelegate.feed(LogDelegate.VERBOSE_MED, TAG, "Added Device -> Cancel Discovery");
            } else {
                connectDevice();
            }
        }
    }

    /**
     * Performs at most one disconnect per call and returns false while any work is unfinished. The
     * one-second controller therefore keeps calling it and keeps scanning paused until it returns
     * true. With both lists empty it returns true.
     */
    public synchronized boolean connectDevice() {
        boolean retVal = true;

        // A pending device that is still connected or connecting, not loading firmware and not
        // re-added is disconnected, and the method returns at once. The disconnect list is kept,
        // so the others wait for later ticks. Otherwise, a device that is bonding also ends the
        // pass.
        for (int i = 0; i < mDisconnectDevices.size(); i++) {
            NexusSnfDevice dev = (NexusSnfDevice)mDisconnectDevices.get(i);
            if (dev.getBtDevice() != null) {
			    if (!dev.isFirmwareLoadActive() && (dev.isConnected() || dev.isConnecting()) && !mConnectDevices.contains(dev)) {
                    if (dev.isConnected() || dev.isConnecting()) {
                        retVal &= dev.handleDisconnect();
                        return false;
                    }
 			    } else {
                    if(dev.isBonding()) {
                        Log.i(TAG, "Bonding in Process");
                        mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "Bonding in Progress");
                        return false;
                    }
                }
            }
        }
        // Reached only when no pending disconnect needed action, so the list can be emptied.
        mDisconnectDevices.clear();

        for (int i = 0; i < mConnectDevices.size(); i++) {
            NexusSnfDevice dev = (NexusSnfDevice)mConnectDevices.get(i);
            // Connected devices whose characteristic discovery expired are disconnected, as are
            // those that finished discovery with neither sync feed nor firmware load active. This
            // happens one per call; they stay listed, so later ticks reach handleConnect for them.
            if (dev.isConnected() && dev.isDiscoverCharExpired()) {
                Log.i(TAG, "Service Expired: "+dev.isDiscoveryDone());
			    mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "Service Expired: "+dev.isDiscoveryDone());
                dev.handleDisconnect();
                return false;
            } else if (dev.isConnected() && dev.isDiscoveryDone() && !dev.isSyncFeedActive() && !dev.isFirmwareLoadActive()) {
                Log.i(TAG, "Missed: "+dev.isDiscoveryDone()+" - "+dev.isSyncFeedActive());
                mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "Missed: "+dev.isDiscoveryDone()+" - "+dev.isSyncFeedActive());
                dev.handleDisconnect();
                return false;
            } else if (dev.mOldSticker || dev.mRequestBond || dev.isResetSticker()) {
                if(!dev.handleUpdate()) {
                    mDeviceDelegate.didChangeState(dev, -1);

                    if (dev.isResetSticker()) {
                        Log.i(TAG, "Reseting: "+dev.mName);
                    } else {
                        Log.i(TAG, "Updating: "+dev.mName);
                    }
			        mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "Updating: "+dev.mName);
                    retVal &= false;
                }
            } else {
                // While a scan runs and mSearchDevice is off, connecting is deferred; the false
                // result makes the controller stop the scan so a later tick can connect.
                if (mDiscoveryRunning && !mSearchDevice) {
                    retVal &= false;
                } else {
                    if(!dev.handleConnect()) {
                        mDeviceDelegate.didChangeState(dev, -1);
                        Log.i(TAG, "Connecting: "+dev.mName);
			            mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "Connecting: "+dev.mName);
                        retVal &= false;
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Every second, if the adapter exists and is enabled, runs connectDevice. A false result stops
     * any running scan; a true one starts or stops scanning according to mShouldScan and
     * mSearchDevice.
     */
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

                if (!mBta.isEnabled()) {
                    return;
                }

                // mSearchDevice stays set only while some device is listed.
                if (mConnectDevices.isEmpty()) {
                    mSearchDevice = false;
                }

                if (!connectDevice()) {
                    if (mDiscoveryRunning) {
                        mDeviceDelegate.didScanForDevices(false);
                        mDiscoveryRunning = false;
                        handleStartStopScan(false);
                    }
                } else {
                    if (mShouldScan || mSearchDevice) {
                        startScan();
                    } else if(!mShouldScan) {
                        stopScan();
                    }
                }
            }
        }, 0, 1000);

        // First runs after one second, then every ten seconds; it walks a copy of the list so
        // connect and disconnect can change mConnectDevices in the meantime.
        stackTimer = new Timer();
        stackTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Iterator<LeDevice> i = new Vector<LeDevice>(mConnectDevices).iterator();
                LeDevice dev;
                while (i.hasNext()) {
                    dev = i.next();
                    if (dev != null) {
                        dev.onStackTimer();
                    }
                }
            }
        }, 1000, 10000);
    }

    @Override
    public void receiveDeviceIntent(Context context, Intent intent)
    {
    }

    /**
     * Completes the power cycle begun in handleStartStopScan: STATE_ON resets both call counters,
     * and STATE_OFF re-enables the default adapter once when a restart was requested. A missing
     * extra reads as 0, which matches neither case.
     */
    @Override
    public void receiveAdapterIntent(Context context, Intent intent) {
        final String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            Log.i(TAG, "State Change: "+state);

            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    mStopCallCnt = 0;
                    mStartCallCnt = 0;
                    break;

                case BluetoothAdapter.STATE_OFF:
                    if (mBtRestartRequest) {
                        mBtRestartRequest = false;
                        BluetoothAdapter.getDefaultAdapter().enable();
                    }
                    break;
            }
        }
    }

}
