/*
 * Drives one Bluetooth LE tag through bonding, GATT connection and service discovery on Android,
 * then routes GATT events to per-service handlers. The manager calls handleUpdate (bonded path) or
 * handleConnect (unbonded path) over and over; each pass reads the adapter, bond and connection
 * state plus several retry counters, and starts connectGatt only while the manager's shared
 * mConnBusy flag is clear. NexusGattCallback turns stack events into state: a connect starts
 * discoverServices, discovery feeds discoveredServices, and characteristic and descriptor events
 * reach the matching service object through mLeTagUUIDMap. disconnect and the disconnected
 * callback both close and drop mBluetoothGatt under lockBluetoothGatt, and both set the
 * mConnectionWaitTime window that pauses reconnects.
 */
package com.calsavex.sticknfind.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class NexusSnfDevice extends LeSnfDevice {

    static final String TAG = "NexusSnfDevice";

    /**
     * Set once mStateChangeFail has reached 3 on a connect pass; the next pass clears
     * mWasInDiscovery, asks the manager to search again and sleeps 1 s.
     */
    boolean                     mResetBt            = false;
    /**
     * Counts consecutive handleUpdate passes that find the bond state at BOND_BONDING; cleared by
     * any pass that does not, and by reset.
     */
    int                         mBondingCount       = 0;
    /**
     * Counts createBond calls made while the device is neither bonded nor bonding; cleared once a
     * bonded pass is reached.
     */
    int                         mCreateBondCount    = 0;
    BluetoothDevice             mDevice             = null;
    /**
     * Keyed by the service UUIDs from mServiceUUIDs, so getLeTagService returns null for events on
     * any other service.
     */
    HashMap<UUID, LeTagService> mLeTagUUIDMap       = null;
    /**
     * Created lazily by the first handleUpdate or handleConnect pass, then reused for every later
     * connectGatt call.
     */
    NexusGattCallback           mGattCallback       = null;

    /**
     * Builds the command, link-info and firmware-loader service objects and registers each under
     * its UUID, so GATT callbacks can be dispatched before any discovery has run.
     */
    public NexusSnfDevice(NexusDeviceManager manager, LeSnfDeviceDelegate delegate, BluetoothDevice dev) {
        super(manager, delegate);
        mDevice = dev;
        mCmdService = new SnfCmdService(UUID_CSVC, this);
        mLinkInfoService = new LinkInfoService(UUID_LINK_INFO, this);
        mFwLoadService = new FirmwareLoaderService(UUID_FW_LOADER, this);
        mLeTagUUIDMap = new HashMap<UUID, LeTagService>();
        mLeTagUUIDMap.put(UUID.fromString(mServiceUUIDs[UUID_LINK_INFO]), mLinkInfoService);
        mLeTagUUIDMap.put(UUID.fromString(mServiceUUIDs[UUID_FW_LOADER]), mFwLoadService);
        mLeTagUUIDMap.put(UUID.fromString(mServiceUUIDs[UUID_CSVC]), mCmdService);
    }

    public boolean wasInDiscovery() {
        return mWasInDiscovery;
    }
    public void setWasInDiscovery(boolean enable) {
        mWasInDiscovery = enable;
    }
    /**
     * Calls the non-public BluetoothDevice.createBond through reflection; any exception is printed
     * and swallowed, so callers learn the outcome only by polling isBonded and isBonding.
     */
    public void createBond() {
        try {
            Method m = BluetoothDevice.class.getDeclaredMethod("createBond");
            m.invoke(getBtDevice());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same reflective pattern as createBond; a failure is printed and otherwise ignored.
     */
    public void removeBond() {
        try {
            Method m = BluetoothDevice.class.getDeclaredMethod("removeBond");
            m.invoke(getBtDevice());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true whenever a GATT object existed. While connected it only asks for a disconnect
     * and leaves close and nulling to the STATE_DISCONNECTED branch of the callback; in any other
     * state it closes and drops the object at once.
     */
    protected boolean disconnect() {
        synchronized (lockBluetoothGatt) {
            if (mBluetoothGatt != null) {
                if(mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                    mBluetoothGatt.disconnect();
                } else {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    Log.d(TAG, "Null mBluetoothGatt");
                    mBluetoothGatt = null;
                }
                // Only moves the window when the last one has passed, so repeated calls within it
                // do not keep pushing reconnects further out.
                if(System.currentTimeMillis() > mConnectionWaitTime) {
                    mConnectionWaitTime = System.currentTimeMillis() + 2083;
                }
                return true;
            }
            // With no GATT object the state is forced to disconnected and false is returned;
            // handleDisconnect reads false as nothing left to tear down.
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            return false;
        }
    }

    /**
     * Clears only the bonding counters; the connect retry, failure and wait-time state stays as it
     * is.
     */
    @Override
    public void reset() {
        mCreateBondCount = 0;
        mBondingCount = 0;
    }

    /**
     * Connect pass for a bonded tag. It returns true when the device has not been seen in
     * discovery yet (after raising mSearchDevice) or when discovery is done, mDeviceIdSet is true
     * and mLeTagData is empty; every other path returns false.
     */
    public boolean handleUpdate() {

        if(!mManager.mConnectDevices.contains(this)) {
            return false;
        }

        if(mGattCallback == null) {
            mGattCallback = new NexusGattCallback();
        }

        ((NexusDeviceManager) mManager).mSearchDevice = false;

        boolean cont = false;
        if(!mManager.mBta.isEnabled()) {
            return false;
        }
        // Nothing is attempted until discovery has seen the device; the manager is told to keep
        // searching instead.
        if(!mWasInDiscovery) {
            ((NexusDeviceManager) mManager).mSearchDevice = true;
            return true;
        }
        if(isBonding()) {
            Log.d(TAG, "Bonding");
            // The check uses the value before the increment, so the first error comes on the 15th
            // consecutive bonding pass (old value 14); resetting to 7 repeats it on every eighth
            // pass after that.
            if(13 < mBondingCount++) {
                mBondingCount = 7;
                mDelegate.internalError(this, LeSnfDeviceDelegate.ERR_VERBOSE_FAILED, "Connection progress is experiencing problems.");
            }
        } else {
            mBondingCount = 0;
        }
        // Holds off while the window set by disconnect or the disconnected callback, 2083 ms from
        // the last teardown, is still open.
        if(System.currentTimeMillis() < mConnectionWaitTime) {
            Log.i(TAG, "Wait for Reconnect");
            return false;
        }
        // Sleeps on the calling thread, so the manager's loop stalls for one second.
        if(mResetBt) {
            mWasInDiscovery = false;
            mResetBt = false;
            ((NexusDeviceManager) mManager).mSearchDevice = true;
            mConnectionAttemptCnt = 0;
            try {
                Thread.sleep(1000);
            }catch(Exception e) {}
            return false;
        }
        // A link without a bond is dropped first; once it is down, bonding is requested. The error
        // fires when the old count exceeds 5, so from the 7th call on, and on every call after
        // that until a bonded pass clears the counter.
        if(!isBonded() && !isBonding()) {
            if(isConnected()) {
                setConnBusy(false);
                disconnect();
            } else {
                Log.d(TAG, "CreateBond");
                if(5 < mCreateBondCount++) {
                    mDelegate.internalError(this, LeSnfDeviceDelegate.ERR_VERBOSE_FAILED, "Connection progress is experiencing problems.");
                }
                createBond();
            }
        } else if (!isConnected() && isBonded()) {
            mCreateBondCount = 0;
            if(mBluetoothGatt != null) {
                // mConnectionAttemptCnt starts at 31 and drops by one per pass while a GATT object
                // exists; the pass that sees 0, the 32nd, gives up, frees the busy flag and tears
                // the link down.
                if(mConnectionAttemptCnt-- <= 0) {
                    setConnBusy(false);
                    disconnect();
                }
            } else {
                if(2 < mStateChangeFail++) {
                    mStateChangeFail = 0;
                    mResetBt = true;
                } else {
                    // mConnBusy is shared through the manager, so only one device opens a
                    // connection at a time; the flag is cleared again in onConnectionStateChange.
                    if (!((NexusDeviceManager)mManager).mConnBusy) {
                        setConnBusy(true);
                        mConnectionAttemptCnt = 31;
                        // mBluetoothGatt is null in this branch, so this call only forces
                        // mConnectionState to disconnected.
                        disconnect();
                        mServiceFlags = 0;
                        mRequestedServiceFlags = 0;
                        mBluetoothGatt = mDevice.connectGatt(((NexusDeviceManager)mManager).mContext, true, mGattCallback);
                        Log.d(TAG, "After connect: " + mBluetoothGatt);
                    } else {
                        Log.i(TAG, "Another Dev busy");
                    }
                }
            }
        } else if (mServiceDiscoveryTime != 0 && mServiceDiscoveryTime + 30000L < System.currentTimeMillis()) {
            mServiceDiscoveryTime = 0;
            disconnect();
        } else if(isDiscoveryDone() && mDeviceIdSet) {
            if(mLeTagData.isEmpty()) {
                cont = true;
            }
        } else {
            cont = false;
        }
        return cont;
    }

    @Override
    public boolean handleConnect() {

        if(!mManager.mConnectDevices.contains(this)) {
            return false;
        }

        if(mGattCallback == null) {
            mGattCallback = new NexusGattCallback();
        }

        ((NexusDeviceManager) mManager).mSearchDevice = false;

        boolean cont = false;
        if(!mManager.mBta.isEnabled()) {
            return false;
        }
        if(!mWasInDiscovery) {
            ((NexusDeviceManager) mManager).mSearchDevice = true;
            return true;
        }
        if(System.currentTimeMillis() < mConnectionWaitTime) {
            Log.i(TAG, "Wait for Reconnect");
            return false;
        }
        if(mResetBt) {
            mWasInDiscovery = false;
            mResetBt = false;
            ((NexusDeviceManager) mManager).mSearchDevice = true;
            mConnectionAttemptCnt = 0;
            try {
                Thread.sleep(1000);
            }catch(Exception e) {}
            return false;
        }
        if(isBonded()) {
            removeBond();
        } else if (!isConnected()) {
            // STATE_CONNECTING is set by the connect thread before connectGatt returns, so a pass
            // that runs while the thread is still inside the call counts as an attempt rather than
            // starting a second connect.
            if(mBluetoothGatt != null || mConnectionState == BluetoothProfile.STATE_CONNECTING) {
                if(mConnectionAttemptCnt-- <= 0) {
                    setConnBusy(false);
                    disconnect();
                }
            } else {
                if(2 < mStateChangeFail++) {
                    mStateChangeFail = 0;
                    mResetBt = true;
                } else {
                    if (!((NexusDeviceManager)mManager).mConnBusy) {
                        setConnBusy(true);
                        mConnectionAttemptCnt = 31;
                        // A true result means a GATT object was still present, and this pass ends
                        // without connecting.
                        cont = disconnect();
                        if(cont) {
                            return false;
                        }
                        mServiceFlags = 0;
                        mRequestedServiceFlags = 0;
                        Thread connectThread = new Thread() {
                            @Override
                            public void run() {
                                mConnectionState = BluetoothProfile.STATE_CONNECTING;
                                // mConnectCounter is post-incremented, so the first connect made
                                // through this path uses autoConnect false and every later one
                                // uses true.
                                mBluetoothGatt = mDevice.connectGatt(((NexusDeviceManager)mManager).mContext, mConnectCounter++ != 0, mGattCallback);
                                Log.d(TAG, "After connect: " + mBluetoothGatt);
                                if(mBluetoothGatt == null) {
                                    mDelegate.internalError(NexusSnfDevice.this, LeSnfDeviceDelegate.ERR_VERBOSE_CRITICAL, "There are too many Bluetooth LE devices nearby for a connection. This is due to Samsung limitations.");
                                }
                                // If the busy flag was already cleared while connectGatt ran, for
                                // example by onConnectionStateChange, a warning is reported and
                                // the link is dropped.
                                if(!((NexusDeviceManager) mManager).mConnBusy) {
                                    mDelegate.internalError(NexusSnfDevice.this, LeSnfDeviceDelegate.ERR_VERBOSE_WARNING, "Please restart phone");
                                    disconnect();
                                }
                            }
                        };
                        connectThread.start();
                    } else {
                        Log.i(TAG, "Another Dev busy");
                    }
                }
            }
        } else if (mServiceDiscoveryTime != 0 && mServiceDiscoveryTime + 30000L < System.currentTimeMillis()) {
            mServiceDiscoveryTime = 0;
            disconnect();
        } else if(isDiscoveryDone() && mDeviceIdSet) {
            if(mLeTagData.isEmpty()) {
                cont = true;
            }
        } else {
            cont = false;
        }
        return cont;
    }

    @Override
    public boolean handleDisconnect() {
        boolean cont = true;

        Log.i(TAG, "checkForDisconnect: " + mIgnoreDisconnects);

        // Watchdog: if the disconnected callback has not arrived 4 s after a teardown began, the
        // state is forced to disconnected so the next pass can move on.
        if(mDisconnectTimeout != 0 && mDisconnectTimeout + 4000L < System.currentTimeMillis()) {
            Log.e(TAG, "Error disconnecting cb missing");
            mDisconnectTimeout = 0;
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        }
        // While mIgnoreDisconnects is positive, each pass uses up one count; the pass that brings
        // it to zero reports a firmware-update timeout.
        if(mIgnoreDisconnects > 0) {
            --mIgnoreDisconnects;
            if(mIgnoreDisconnects == 0) {
                mDelegate.didTimeoutFirmwareUpdate(this);
            }
            return false;
        }
        if(mBluetoothGatt != null) {
            // Notifications are switched off before the link is dropped.
            Log.i(TAG, "startNotifications: " + startNotifications(false));
        }
        try {Thread.sleep(1000);} catch (Exception e) {}
        // Stamps the watchdog start read above; returning false tells the caller the teardown is
        // still in progress.
        if(disconnect()) {
            mDisconnectTimeout = System.currentTimeMillis();
            return false;
        } else {
            return cont;
        }

    }

    /**
     * A null list means the services are read from the live GATT object; a non-null list is used
     * as given. Either way every service is announced to the delegate before the three known
     * services are initialised.
     */
    public void discoveredServices(List<BluetoothGattService> list) {

        List<BluetoothGattService> sList;

        if(list != null) {
            sList = list;
        } else {

            // Reports a critical error and runs the disconnect path at once when the stack has
            // already dropped the GATT object.
            if (mBluetoothGatt == null) {
                mDelegate.internalError(this, LeSnfDeviceDelegate.ERR_VERBOSE_CRITICAL, "BluetoothGatt destroyed by stack.");
                handleDisconnect();
                return;
            }
            sList = mBluetoothGatt.getServices();
            // Only the first non-null list is kept on the manager; later discoveries do not
            // replace it.
            if (((NexusDeviceManager)mManager).sList == null) {
                ((NexusDeviceManager) mManager).sList = sList;
            }
        }
        mDelegate.didDiscoverLeSnfDevice(this, sList.toArray());


        // Per-discovery state is cleared before any service init, so leftovers from an earlier
        // connection do not mix with this one.
        mDiscoverCharIndex = 0;
        mLeTagData.clear();
        mIsPending = false;

        for(int i = 0;i < sList.size();i++) {

            Log.i(TAG, sList.get(i).getUuid().toString());

            // Matches on UUID.toString, which is lowercase, so each mServicePath must hold the
            // lowercase form. The firmware loader is checked separately and initialised with
            // false, unlike the other two.
            if(mCmdService.mServicePath.equals(sList.get(i).getUuid().toString())) {
                Log.i(TAG, "Service Enabled");
                mCmdService.init(sList.get(i), true);
            } else if(mLinkInfoService.mServicePath.equals(sList.get(i).getUuid().toString())) {
                Log.i(TAG, "Service Enabled");
                mLinkInfoService.init(sList.get(i), true);
            }

            if (mFwLoadService.mServicePath.equals(sList.get(i).getUuid().toString())) {
                Log.i(TAG, "Service Enabled");
                mFwLoadService.init(sList.get(i), false);
            }


        }
        // Without a command service, a primary service is built locally with the auth, IO and
        // status characteristic UUIDs from CmdService, initialised in its place, and a critical
        // firmware error is reported.
        if(mCmdService.mGattService != null) {
            mCmdService.onDiscoverCharacteristics();
        } else {
            //FOR OLD firmware handle differently
            Log.i(TAG, "Service Restore");
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(mCmdService.mServicePath), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic c1 = new BluetoothGattCharacteristic(UUID.fromString(CmdService.mAuthCharUuid), BluetoothGattCharacteristic.PROPERTY_READ, 0);
            BluetoothGattCharacteristic c2 = new BluetoothGattCharacteristic(UUID.fromString(CmdService.mIOCharUuid), BluetoothGattCharacteristic.PROPERTY_READ|BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE|BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
            BluetoothGattCharacteristic c3 = new BluetoothGattCharacteristic(UUID.fromString(CmdService.mStatusCharUuid), BluetoothGattCharacteristic.PROPERTY_READ|BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE|BluetoothGattCharacteristic.PROPERTY_WRITE, 0);

            service.addCharacteristic(c1);
            service.addCharacteristic(c2);
            service.addCharacteristic(c3);

            mCmdService.init(service, true);
            mCmdService.onDiscoverCharacteristics();
            mDelegate.internalError(this, LeSnfDeviceDelegate.ERR_VERBOSE_CRITICAL, "Sticker firmware is too old.");
        }
    }

    @Override
    public boolean isConnecting() {
         // True whenever a GATT object exists, so a connected device also counts as connecting.
         if(mBluetoothGatt != null || mConnectionState == BluetoothProfile.STATE_CONNECTING) {
             return true;
         } else {
             return false;
         }
    }
    @Override
    public boolean isConnected() {
        // Reads only mConnectionState, which the callback sets; bond state plays no part.
        if(mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            return true;
        } else {
            return false;
        }
    }
    @Override
    public boolean isBonding() {
        if(getBtDevice().getBondState() == BluetoothDevice.BOND_BONDING) {
            return true;
        }
        return false;
    }
    @Override
    public boolean isBonded() {
        if(getBtDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
            return true;
        }
        return false;
    }
    @Override
    public boolean isFirmwareLoadActive() {
        return mFirmwareLoadActive;
    }
    @Override
    public boolean isDiscoverCharExpired() {
        // True as soon as any one of the three services reports an expired discovery timestamp.
        if(!mLinkInfoService.isDiscoverTimeStampExpired() && !mCmdService.isDiscoverTimeStampExpired() && !mFwLoadService.isDiscoverTimeStampExpired()) {
            return false;
        }
        return true;
    }
    @Override
    public boolean isDiscoveryDone() {
        // Right after a connect both flag sets are 0, so this stays false until at least one
        // service has been requested and every requested flag has been set.
        boolean dDone = mServiceFlags == mRequestedServiceFlags && mServiceFlags != 0;
        return dDone;
    }

    public void setBtDevice(BluetoothDevice dev) {
        mDevice = dev;
    }
    public BluetoothDevice getBtDevice() {
        return mDevice;
    }

    /**
     * Does nothing without a manager; otherwise records the GATT-to-service pairing in the
     * manager's shared map.
     */
    protected void addGattService (Object gattService, LeTagService tagService) {

        if (mManager == null) {
            return;
        }

        mManager.mServiceGattMap.put(gattService, tagService);
    }

    /**
     * Looks up by the service UUID; unknown services give null, which each callback checks for.
     */
    LeTagService getLeTagService(BluetoothGattService gattService) {
        return mLeTagUUIDMap.get(gattService.getUuid());
    }


    /**
     * Translates BluetoothGattCallback events on the binder thread into this device's state and
     * the service objects' handlers.
     */
    class NexusGattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e(TAG, "Connection State Change: " + status + " :: "  + newState);

            ((NexusDeviceManager) mManager).getDeviceDelegate().didChangeState(NexusSnfDevice.this, status);
            mLinkInfoService.reset();
            mCmdService.reset();
            mFwLoadService.reset();
            setConnBusy(false);

            if (newState == BluetoothProfile.STATE_CONNECTED) {

                if(status == BluetoothGatt.GATT_SUCCESS) {

                    // A repeated connected event is ignored, so discovery is not started twice.
                    if(mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        return;
                    }
                    mDeviceIdSet = false;

                    Log.i(TAG, "Connected to LE server: " + gatt);
                    mConnectionState = BluetoothProfile.STATE_CONNECTED;
                    mStateChangeFail = 0;

                    //This will Trigger onDiscoverCharacteristics
                    mServiceDiscoveryTime = System.currentTimeMillis();
                    // Both branches start discovery on the gatt passed to the callback.
                    if(mBluetoothGatt != null) {
                        Log.i(TAG, "Attempting to start bluetothGatt service discovery:" + gatt.discoverServices());
                    } else if(gatt != null) {
                        Log.i(TAG, "Attempting to start gatt service discovery:" + gatt.discoverServices());
                    }
                } else {
                    // A connected event with a failure status is treated as a drop. The counter
                    // zeroed here is raised again below, ending at 1.
                    mStateChangeFail = 0;
                    mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                    disconnect();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mDisconnectTimeout = 0;
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server.");
                mConnectionAttemptCnt = 0;
                // Closes under the lock shared with disconnect, and opens the same 2083 ms
                // reconnect window unless one is already open.
                synchronized (lockBluetoothGatt) {
                    if(mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                        Log.d(TAG, "Null mBluetoothGatt");
                        mBluetoothGatt = null;
                    }
                    if(System.currentTimeMillis() > mConnectionWaitTime) {
                        mConnectionWaitTime = System.currentTimeMillis() + 2083;
                    }
                }
                // Each disconnect removes any bond, matching handleConnect, which does not connect
                // a bonded device.
                if(isBonded()) {
                    removeBond();
                }
            } else {
                Log.i(TAG, "Failed State.");
                mConnectionAttemptCnt = 0;
            }
            // Every non-success status counts toward the mResetBt threshold used by the connect
            // passes.
            if(status != BluetoothGatt.GATT_SUCCESS) {
                ++mStateChangeFail;
            }

            ((NexusDeviceManager) mManager).getDeviceDelegate().didChangeState(NexusSnfDevice.this, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only success clears the 30 s discovery timer; a failed discovery is logged and left
            // for that timer to drop.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                mServiceDiscoveryTime = 0;
                discoveredServices(null);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LeTagService tagService;

            tagService = getLeTagService(characteristic.getService());
            if(tagService != null) {
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    mReadCharFail = 0;
                    tagService.onCharacteristicRead(characteristic);
                } else {
                    // failure
                    Log.i(TAG, "onCharacteristicRead failed");
                    // Old value above 3 means the fifth failure in a row: the counter is cleared
                    // and the link is dropped with a 1000 ms reconnect wait; the first four go to
                    // onCharacteristicReadFail. Any successful read clears the count.
                    if(3 < mReadCharFail++) {
                        mReadCharFail = 0;
                        disconnectWaitReconnect(1000L);
                    } else {
                        onCharacteristicReadFail(tagService, status);
                    }
                }
            } else {
                Log.i(TAG, "LeTagService unkown");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LeTagService tagService;

            Log.e(TAG, characteristic.getService().getUuid().toString());

            tagService = getLeTagService(characteristic.getService());
            if(tagService != null) {

                if(status == BluetoothGatt.GATT_SUCCESS) {
                    mWriteCharFail = 0;
                    tagService.onCharacteristicWrite(characteristic);
                } else {
                    // failure
                    Log.i(TAG, "onCharacteristicWrite failed");
                    // Same rule as reads: the fifth consecutive write failure drops the link, and
                    // the first four go to onCharacteristicWriteFail.
                    if(3 < mWriteCharFail++) {
                        mWriteCharFail = 0;
                        disconnectWaitReconnect(1000L);
                    } else {
                        onCharacteristicWriteFail(tagService, status);
                    }
                }
            } else {
                Log.i(TAG, "LeTagService unkown");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            LeTagService tagService;

            tagService = getLeTagService(characteristic.getService());
            // Notifications from services not in mLeTagUUIDMap are dropped without logging.
            if(tagService != null) {
                tagService.onValueChanged(characteristic);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LeTagService tagService;

            tagService = getLeTagService(descriptor.getCharacteristic().getService());
            // Only successful descriptor writes are forwarded; failures are dropped with no retry
            // and no count.
            if(tagService != null) {
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    tagService.onSetDescriptorValueResult(descriptor);
                }
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

        }

    }
}
