/*
 * Drives one Bluetooth LE tag through bonding, GATT connection, service discovery and extended
 * command exchange. handleUpdate (flow that requires a bond) and handleConnect (flow that removes
 * any bond) each take at most one step per call while holding the manager's lock: they check the
 * adapter, discovery and back-off timers, then create or remove a bond, open a GATT connection or
 * tear one down. The inner callback receives stack events, updates mConnectionState,
 * mBluetoothGatt and the failure counters, and routes characteristic results to the link-info,
 * command or firmware-loader service chosen by service UUID. The command helpers build short byte
 * payloads and pass them to sendCSVCCommand.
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
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Represents a Sticker(TM) Le Tag device.
 * This class defines extended custom commands.
 *
 */
public class CustomSnFDevice extends LeSnfDevice{
    static final String TAG = "CustomSnfDevice";
    /**
     * Set by handleUpdate or handleConnect after repeated connect failures; the next call consumes
     * it, forcing the device back into discovery.
     */
    boolean mResetBt = false;
    /**
     * Counts consecutive handleUpdate calls that find the device still bonding; reset to 0 as soon
     * as it is not bonding.
     */
    int mBondingCount = 0;
    /**
     * Counts consecutive createBond attempts in handleUpdate; cleared only once the device is
     * bonded and not connected.
     */
    int mCreateBondCount = 0;

    /** @return if this devices service is in the discovered list */
    public boolean wasInDiscovery() { return mWasInDiscovery;}

    /** @param  enable set if this devices service is in the discovered list */
    public void setWasInDiscovery(boolean enable) { mWasInDiscovery = enable;}

    /** Bluetooth device for this Tag */
    BluetoothDevice mDevice = null;

    /** Map of known Bluetooth UUID */
    HashMap<UUID, LeDevice.LeTagService> mLeTagUUIDMap = null;


    /**
     * Created lazily by the first handleUpdate or handleConnect call and reused for every
     * connectGatt, so all GATT events for this tag arrive at the same instance.
     */
    CustomGattCallback mGattCallback = null;

    /** GattCallback Class */
    class CustomGattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Every state change first resets the three service objects and the busy flag, so no
            // half-finished service work survives a reconnect or drop.
            Log.e(TAG, "Connection State Change: " + status + " :: " + newState);
            ((CustomDeviceManager)mManager).getDeviceDelegate().didChangeState(CustomSnFDevice.this, status);
            mLinkInfoService.reset();
            mCmdService.reset();
            mFwLoadService.reset();
            setConnBusy(false);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    // A repeated connected event returns here, which also skips the failure
                    // counting and the second delegate notification at the end of this method.
                    if (mConnectionState == BluetoothProfile.STATE_CONNECTED)
                        return;
                    // Clearing mDeviceIdSet and starting mServiceDiscoveryTime lets handleUpdate
                    // and handleConnect disconnect if discovery has not finished 30 s later.
                    mDeviceIdSet = false;
                    Log.i(TAG, "Connected to LE server: " + gatt);
                    mConnectionState = BluetoothProfile.STATE_CONNECTED;
                    mStateChangeFail = 0;
                    mServiceDiscoveryTime = System.currentTimeMillis();
                    // Attempts to discover services after successful connection.
                    if (mBluetoothGatt != null)
                        Log.i(TAG, "Attempting to start bluetothGatt service discovery:" +
                                gatt.discoverServices());
                    else if (gatt != null)
                        Log.i(TAG, "Attempting to start gatt service discovery:" +
                                gatt.discoverServices());
                } else {
                    /* Failed to attempt connection */
                    mStateChangeFail = 0;
                    // Marking the state disconnected first makes disconnect() close and drop the
                    // handle instead of waiting for another callback. mStateChangeFail is zeroed
                    // here and then raised to 1 by the status check below.
                    mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                    disconnect();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Clearing mDisconnectTimeout stops the missing-callback watchdog in
                // handleDisconnect.
                mDisconnectTimeout = 0;
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server.");

                mConnectionAttemptCnt = 0;
                // The handle is closed and nulled under lockBluetoothGatt, the same lock
                // disconnect() uses, so the two cannot close it twice.
                synchronized (lockBluetoothGatt) {
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                        Log.d(TAG, "Null mBluetoothGatt");
                        mBluetoothGatt = null;
                    }
                    // Starts a back-off of about 2 s unless a later wait time is already pending;
                    // both poll methods return early until it passes.
                    if (System.currentTimeMillis() > mConnectionWaitTime) {
                        mConnectionWaitTime = System.currentTimeMillis() + 2083;
                    }
                }
                // Any bond is dropped on every disconnect, so handleUpdate has to create a new
                // bond before it can reconnect.
                if(isBonded())
                    CustomSnFDevice.this.removeBond();
            } else {
                Log.i(TAG, "Failed State.");
                mConnectionAttemptCnt = 0;
            }
            // Any non-success status, in any branch, counts toward the three-strikes reset in the
            // poll methods.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mStateChangeFail++;
            }

            ((CustomDeviceManager)mManager).getDeviceDelegate().didChangeState(CustomSnFDevice.this, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Success clears the discovery watchdog. Passing null makes discoveredServices read
            // the service list from mBluetoothGatt.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mServiceDiscoveryTime = 0;
                discoveredServices(null);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status) {

            // Results are routed by the UUID of the characteristic's parent service;
            // characteristics of unknown services are only logged.
            LeTagService leService = getLeTagService(characteristic.getService());
            if (leService != null) {
                if (status == BluetoothGatt.GATT_SUCCESS){
                    mReadCharFail = 0;
                    leService.onCharacteristicRead(characteristic);
                } else {
                    Log.i(TAG, "onCharacteristicRead failed");
                    // Post-increment means the first four consecutive failures (counter 0 to 3) go
                    // to onCharacteristicReadFail, and the fifth (counter 4) resets the count and
                    // drops the link for a delayed reconnect.
                    if (3 < mReadCharFail++) {
                        mReadCharFail = 0;
                        disconnectWaitReconnect(1000);
                    } else {
                        onCharacteristicReadFail(leService, status);
                    }
                }
            } else {
                Log.i(TAG, "LeTagService unkown");
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                int status) {
            LeTagService leService = getLeTagService(characteristic.getService());
            if (leService != null) {
                if (status == BluetoothGatt.GATT_SUCCESS){
                    mWriteCharFail = 0;
                    leService.onCharacteristicWrite(characteristic);

                } else {
                    Log.i(TAG, "onCharacteristicWrite failed");
                    // Same threshold as reads: the fifth consecutive failed write triggers
                    // disconnectWaitReconnect(1000), while earlier ones go to
                    // onCharacteristicWriteFail.
                    if (3 < mWriteCharFail++) {
                        mWriteCharFail = 0;
                        disconnectWaitReconnect(1000);
                    } else {
                        onCharacteristicWriteFail(leService, status);
                    }
                }
            } else {
                Log.i(TAG, "LeTagService unkown");
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            LeTagService leService = getLeTagService(characteristic.getService());
            if (leService != null) {
                // Notifications carry no status, so they are forwarded whenever the service is
                // known.
                leService.onValueChanged(characteristic);
            }

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LeTagService leService = getLeTagService(descriptor.getCharacteristic().getService());
            // Failed descriptor writes are dropped without notifying the service.
            if (leService != null && status == BluetoothGatt.GATT_SUCCESS) {
                leService.onSetDescriptorValueResult(descriptor);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }
    }

    /**
     * Command byte for extended writes; each payload starts with one of the selector bytes below.
     */
    public final static int CSCMD_G_EXT = 0x37;
    public final static int GCMD_NONE = 0x00;

    public final static int GCMD_PROVISION_PRESENCE_TOKEN = 0x01;
    public final static int GCMD_BEACON_ID = 0x10;
    public final static int GCMD_BEACON_NSID = 0x11;
    public final static int GCMD_BEACON_ROT_KEY = 0x12;
    public final static int GCMD_BEACON_ROT_INTERVAL = 0x13;
    public final static int GCMD_BEACON_TLM_KEY = 0x14;
    public final static int GCMD_TIME_SINCE_TAP = 0x18;
    public final static int GCMD_RESPONSE_F = 0x80;

    /** SnfDevice Constructor */
    public CustomSnFDevice(CustomDeviceManager manager, LeSnfDeviceDelegate delegate, BluetoothDevice dev){
        super(manager, delegate);
        mDevice = dev;
        // Each service object gets its index into mServiceUUIDs, and the map built below keys each
        // one by that UUID; getLeTagService depends on this map to route every GATT callback.
        mCmdService = new SnfCmdService(UUID_CSVC,this);
        mLinkInfoService = new LinkInfoService(UUID_LINK_INFO,this);
        mFwLoadService = new FirmwareLoaderService(UUID_FW_LOADER,this);
        mLeTagUUIDMap = new HashMap<UUID, LeTagService>();
        mLeTagUUIDMap.put(UUID.fromString(mServiceUUIDs[UUID_LINK_INFO]), mLinkInfoService);
        mLeTagUUIDMap.put(UUID.fromString(mServiceUUIDs[UUID_FW_LOADER]),  mFwLoadService);
        mLeTagUUIDMap.put(UUID.fromString(mServiceUUIDs[UUID_CSVC]), mCmdService);
    }


    /**
     * Set the melody
     * @param melodySound
     * @return if writing the device as started
     */
    public boolean setAlertPattern(byte[] melodySound) {
        // Returns whatever writeMelody reports about starting the write.
        return writeMelody(melodySound);
    }

    public void setAdvRate(int advHighTime,  int advHighTimeout, int advLowTime,  int advLowTimeout, int advIdleTime,
                           int advTxRangeHigh,int advTxRangeLow){
        // Passes the advertisement timing and TX range values through in the same order.
        setAdvertisementSettings(advHighTime,  advHighTimeout, advLowTime,  advLowTimeout, advIdleTime,
                advTxRangeHigh, advTxRangeLow);

    }

    public void getAdvRate(){
        readAdvertisementSettings();
    }

    public void setAuthKey(byte[] authKey){
        setAuthenticationKey(authKey);
    }

    public byte[] getAuthKey(){
        return getAuthenticationKey();
    }

    public void submitAuthKey(byte[] authKey) {
        writeAuthenticationKey(authKey);
    }

    public void setInstanceId(byte[] id) {
        // Payload is the selector plus up to 6 id bytes, sent as 7 bytes. An id shorter than 6
        // leaves trailing zero bytes, and a longer one makes put throw BufferOverflowException
        // before anything is sent.
        ByteBuffer cmd = ByteBuffer.allocate(7);
        cmd.position(0);
        cmd.put((byte)GCMD_BEACON_ID);
        cmd.put(id);
        sendCSVCCommand((byte) CSCMD_G_EXT, cmd.array(), 7);
    }


    public void getInstanceId() {
        ByteBuffer cmd = ByteBuffer.allocate(1);
        cmd.position(0);
        cmd.put((byte)GCMD_BEACON_ID);
        // Read requests send opcode 0xB7 instead of CSCMD_G_EXT, with only the selector byte as
        // payload.
        sendCSVCCommand((byte) 0xB7, cmd.array(), 1);
    }

    public void setNamespaceId(byte[] id) {
        // Same layout as setInstanceId but with room for a 10-byte id, sent as 11 bytes.
        ByteBuffer cmd = ByteBuffer.allocate(11);
        cmd.position(0);
        cmd.put((byte) GCMD_BEACON_NSID);
        cmd.put(id);
        sendCSVCCommand((byte) CSCMD_G_EXT, cmd.array(), 11);
    }


    public void getNamespaceId() {
        ByteBuffer cmd = ByteBuffer.allocate(1);
        cmd.position(0);
        cmd.put((byte)GCMD_BEACON_NSID);
        sendCSVCCommand((byte) 0xB7, cmd.array(), 1);
    }

    public void setRotationKey(byte[] key) {
        ByteBuffer cmd = ByteBuffer.allocate(17);
        // Only a key of exactly 16 bytes is sent, as the selector followed by the key (17 bytes);
        // any other length sends nothing.
        if(16 == key.length) {
            cmd.position(0);
            cmd.put((byte) GCMD_BEACON_ROT_KEY);
            cmd.put(key);
            sendCSVCCommand((byte) CSCMD_G_EXT, cmd.array(), 17);
        }
    }

    public void getRotationKey() {
        ByteBuffer cmd = ByteBuffer.allocate(1);
        cmd.position(0);
        cmd.put((byte)GCMD_BEACON_ROT_KEY);
        sendCSVCCommand((byte) 0xB7, cmd.array(), 1);
    }

    public void setTimeInterval(int value) {
        byte[] sendValue = new byte[6];

        // Only values from 1 to 86399 are sent, as 3 little-endian bytes plus a zero byte after
        // the selector. For example, 3600 (0x000E10) becomes 13, 10 0E 00 00. Only the first 5 of
        // the 6 array bytes are transmitted.
        if(value > 0 && value < 86400) {
            sendValue[0] = (byte)GCMD_BEACON_ROT_INTERVAL;
            sendValue[1] = (byte) (value & 0xff);
            sendValue[2] = (byte) ((value >> 8) & 0xff);
            sendValue[3] = (byte) ((value >> 16) & 0xff);
            sendValue[4] = 0;
            sendCSVCCommand((byte) CSCMD_G_EXT, sendValue, 5);
        }
    }

    public void getTimeInterval() {
        byte[] sendValue = new byte[1];
        sendValue[0] = (byte) GCMD_BEACON_ROT_INTERVAL;
        sendCSVCCommand((byte) 0xB7, sendValue, 1);
    }


    public void readTapTimer() {
        // The command is sent only when handleConnect returns true. That happens when discovery is
        // complete with an empty mLeTagData, and also when the device has not been seen in
        // discovery. Calling handleConnect can itself start a connection or remove a bond.
        if (handleConnect()) {
            byte[] sendValue = new byte[1];
            sendValue[0] = (byte) GCMD_TIME_SINCE_TAP;
            sendCSVCCommand((byte) CSCMD_G_EXT, sendValue, 1);
        }
    }

    public void setTimeCount(int sec){
        setDeviceTime(sec);
    }

    /** Request the current device time */
    public void getTimeCount(){
        mCmdService.readDeviceTime();
    }

    /** Battery voltage can be received after connection. */
    public void getBatteryVoltage(){
        readBattery();
    }

    /** Update Bluetooth management and commands to the device */
    public boolean handleUpdate(){

        // All checks run under the manager's lock, so connection steps for different devices are
        // serialized against each other and against handleConnect.
        synchronized(mManager.mLock) {

            if(!mManager.mConnectDevices.contains(this))
                return false;

            if(mGattCallback == null)
                mGattCallback = new CustomGattCallback();

            /** Waiting on initial bluetooth response for device */
            ((CustomDeviceManager)mManager).mSearchDevice = false;

            /** Check Bluetooth state */
            if (!mManager.mBta.isEnabled()) {
                return false;
            }

            // Until the device's service has been seen in discovery, the call asks the manager to
            // search again and reports true without touching the connection.
            if(!mWasInDiscovery) {
                ((CustomDeviceManager)mManager).mSearchDevice = true;
                return true;
            }

            if (isBonding()) {
                Log.d(TAG, "Bonding");
                // Post-increment fires the error on the 15th consecutive bonding poll. Resetting
                // to 7 then repeats it every 8 polls while bonding continues.
                if (13 < mBondingCount++) {
                    mBondingCount = 7;
                    mDelegate.internalError(this, LeSnfDeviceDelegate.ERR_VERBOSE_FAILED,
                            "Connection progress is experiencing problems.");
                }
            } else {
                mBondingCount = 0;
            }

            // mConnectionWaitTime is pushed about 2 s ahead by each disconnect, which gives the
            // stack time to settle before another attempt.
            if (System.currentTimeMillis() < mConnectionWaitTime) {
                Log.i(TAG, "Wait for Reconnect");
                return false;
            }

            // A pending reset sends the device back to discovery and sleeps 1 s while still
            // holding the manager's lock, so other callers of the lock wait too.
            if (mResetBt) {
                mWasInDiscovery = false;
                mResetBt = false;
                ((CustomDeviceManager)mManager).mSearchDevice = true;
                mConnectionAttemptCnt = 0;
                try {Thread.sleep(1000);}catch(Exception f){ }
                return false;
            }

            // This flow needs a bond, so an unbonded device that is still connected is
            // disconnected first; otherwise a bond is requested.
            if (!isBonded() && !isBonding()) {
                if (isConnected()) {
                    setConnBusy(false);
                    disconnect();
                } else {
                    Log.d(TAG, "CreateBond");
                    // From the 7th consecutive attempt on, every attempt also reports an error,
                    // but createBond is still called each time.
                    if (5 < mCreateBondCount++) {
                        mDelegate.internalError(this, LeSnfDeviceDelegate.ERR_VERBOSE_FAILED,
                                "Connection progress is experiencing problems.");
                    }
                    CustomSnFDevice.this.createBond();
                }
            } else if (!isConnected() && isBonded()) {
                mCreateBondCount = 0;
                if (mBluetoothGatt != null) {
                    // Counts down from 31 once a connection is opened. The attempt is abandoned
                    // when the value tested reaches 0, on about the 32nd poll without a connected
                    // event.
                    if (mConnectionAttemptCnt-- <= 0) {
                        setConnBusy(false);
                        disconnect();
                    }
                } else if (2 < mStateChangeFail++) {
                    mStateChangeFail = 0;
                    mResetBt = true;
                } else {
                    // Only one device may be connecting at a time. The busy flag is set before
                    // connecting and cleared by the state callback or by an abandoned attempt.
                    if (!mManager.mConnBusy) {
                        setConnBusy(true);
                        mConnectionAttemptCnt = 0x1F;
                        disconnect();
                        // Clearing both flags makes isDiscoveryDone false until the services of
                        // the new connection report in.
                        mServiceFlags = 0;
                        mRequestedServiceFlags = 0;

                        // autoConnect is true here, unlike the first attempt in handleConnect.
                        mBluetoothGatt = mDevice.connectGatt(((CustomDeviceManager)mManager).mContext, true, mGattCallback);

                        Log.d(TAG, "After connect: " + mBluetoothGatt);
                    } else {
                        Log.i(TAG, "Another Dev busy");
                    }
                }

            } else if (mServiceDiscoveryTime != 0 && mServiceDiscoveryTime + 30000 < System.currentTimeMillis()) {
                mServiceDiscoveryTime = 0;
                disconnect();
            } else if (isDiscoveryDone() && mDeviceIdSet && mLeTagData.isEmpty()) {
                return true;
            }
            return false;
        }
    }

    /** Update Bluetooth connection management when there is no bond */
    @Override
    public boolean handleConnect(){

        synchronized(mManager.mLock) {

        if(!mManager.mConnectDevices.contains(this))
            return false;

            if (mGattCallback == null)
                mGattCallback = new CustomGattCallback();

            /** Waiting on initial bluetooth response for device */
            ((CustomDeviceManager) mManager).mSearchDevice = false;

            /** Check Bluetooth state */
            if (!mManager.mBta.isEnabled()) {
                return false;
            }

                    // The unbonded flow below follows the same order of checks as handleUpdate,
                    // apart from the bonding counters.
                    if (!mWasInDiscovery) {
                        ((CustomDeviceManager) mManager).mSearchDevice = true;
                        return true;
                    }

                    if (System.currentTimeMillis() < mConnectionWaitTime) {
                        Log.i(TAG, "Wait for Reconnect");
                        return false;
                    }

                    if (mResetBt) {
                        mWasInDiscovery = false;
                        mResetBt = false;
                        ((CustomDeviceManager) mManager).mSearchDevice = true;
                        mConnectionAttemptCnt = 0;
                        try {
                            Thread.sleep(1000);
                        } catch (Exception f) {
                        }
                        return false;
                    }

                    // A bonded device is unbonded here, so this flow proceeds only once the bond
                    // is gone.
                    if (!isBonded()) {
                        if (!isConnected()) {
                            /** Try to open service multiple times */
                            if (mBluetoothGatt == null && mConnectionState != BluetoothProfile.STATE_CONNECTING) {
                                if (2 < mStateChangeFail++) {
                                    mStateChangeFail = 0;
                                    mResetBt = true;
                                } else {
                                    if (!mManager.mConnBusy) {
                                        setConnBusy(true);
                                        mConnectionAttemptCnt = 0x1F;
                                        // A handle still existing means it was just torn down; the
                                        // call returns and leaves the busy flag set until a later
                                        // callback or poll clears it.
                                        if(disconnect()) {
                                            return false;
                                        }
                                        mServiceFlags = 0;
                                        mRequestedServiceFlags = 0;

                                        // connectGatt runs on a new thread, so the manager's lock
                                        // is not held while the stack builds the connection.
                                        Thread connectThread = new Thread(){
                                            public void run(){
                                                mConnectionState = BluetoothProfile.STATE_CONNECTING;

                                                // autoConnect is false only for the very first
                                                // attempt on this device (counter 0) and true for
                                                // every later attempt.
                                                mBluetoothGatt = mDevice.connectGatt(((CustomDeviceManager) mManager).mContext, (mConnectCounter++) != 0, mGattCallback);

                                                Log.d(TAG, "After connect: " + mBluetoothGatt);

                                                // A null handle means the stack refused the
                                                // connection; it is reported as critical, and later
                                                // polls retry because mBluetoothGatt stays null.
                                                if (mBluetoothGatt == null) {
                                                    mDelegate.internalError(CustomSnFDevice.this, LeSnfDeviceDelegate.ERR_VERBOSE_CRITICAL,
                                                            "There are too many Bluetooth LE devices nearby for a connection. This is due to Samsung limitations.");
                                                }

                                                // If the manager's busy flag is already clear when
                                                // connectGatt returns, a warning is reported and the
                                                // new connection is torn down again.
                                                if(!mManager.mConnBusy) {
                                                    mDelegate.internalError(CustomSnFDevice.this, LeSnfDeviceDelegate.ERR_VERBOSE_WARNING, "Please restart phone");
                                                    disconnect();
                                                }
                                            }};
                                        connectThread.start();
                                    } else {
                                        Log.i(TAG, "Another Dev busy");
                                    }
                                }
                            } else {
                                // Same countdown of about 32 polls as in handleUpdate before a
                                // pending connection is abandoned.
                                if (mConnectionAttemptCnt-- <= 0) {
                                    setConnBusy(false);
                                    disconnect();
                                }
                            }
                        } else if (mServiceDiscoveryTime != 0 && mServiceDiscoveryTime + 30000 < System.currentTimeMillis()) {
                            mServiceDiscoveryTime = 0;
                            disconnect();
                        } else if (isDiscoveryDone() && mDeviceIdSet && mLeTagData.isEmpty()) {
                            return true;
                        }
                    } else {
                        removeBond();
                    }
                    return false;
                }

    }

    /**
     * Returns true when a handle existed and teardown was started, false when nothing was open. A
     * connected handle only gets disconnect() and is closed later by the state callback; any other
     * handle is closed and nulled at once. Either way a back-off of about 2 s is started if none
     * is pending.
     */
    protected boolean disconnect(){
        synchronized(lockBluetoothGatt) {
            if (mBluetoothGatt != null) {
                if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                    mBluetoothGatt.disconnect();
                } else {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    Log.d(TAG, "Null mBluetoothGatt");
                    mBluetoothGatt = null;
                }

                if(mConnectionWaitTime < System.currentTimeMillis())
                    mConnectionWaitTime = System.currentTimeMillis() + 2083;
                return true;
            }
            // With no handle, the state is forced to disconnected so isConnected and isConnecting
            // read false.
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        }
        return false;
    }

    /** Handle Device reconnection */
    @Override
    public boolean handleDisconnect(){

        Log.i(TAG, "checkForDisconnect: " + mIgnoreDisconnects );
        // If no disconnect callback has arrived within 4 s of a teardown, the state is forced to
        // disconnected so later polls can continue.
        if(mDisconnectTimeout != 0 && mDisconnectTimeout + 4000 < System.currentTimeMillis()) {
            Log.e(TAG, "Error disconnecting cb missing");
            mDisconnectTimeout = 0;
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        }

        /** Ignore the expected disconnects of a firmware update */
        if (mIgnoreDisconnects > 0) {
            mIgnoreDisconnects--;

            // firmware update was unable to finish properly
            if (0 == mIgnoreDisconnects) {
                mDelegate.didTimeoutFirmwareUpdate(this);
            }

            return false;
        }

        if(mBluetoothGatt != null){
            // Called with false while a handle still exists, before the teardown below.
            Log.i(TAG, "startNotifications: " + startNotifications(false));

        }

        try{Thread.sleep(1000);}catch(Exception f){}

       // Returns false while a handle was still being torn down and starts the 4 s watchdog;
       // returns true only when no handle was left.
       if(disconnect()){
           mDisconnectTimeout = System.currentTimeMillis();
            return false;
       }

        return true;
    }

    /** Reset the bonding counters */
    @Override
    public void reset(){
        // Only the two bonding counters are cleared; connection and failure counters are left as
        // they are.
        mCreateBondCount = 0;
        mBondingCount = 0;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Service / Characteristic access
    /////////////////////////////////////////////////////////////////////////////

    /**  Handle the discovered services of an existing connection */
    public void discoveredServices(List<BluetoothGattService> serviceList){
        java.util.List<BluetoothGattService> sList;
        // A caller-supplied list is used as is; null means read the list from the live handle and,
        // the first time, also store it on the manager.
        if(serviceList != null)
            sList = serviceList;
        else {
            if (mBluetoothGatt == null) {
                // The handle can be closed by the disconnect path before this runs, so a missing
                // handle is reported and cleanup starts instead.
                mDelegate.internalError(this, LeSnfDeviceDelegate.ERR_VERBOSE_CRITICAL, "BluetoothGatt destroyed by stack.");
                handleDisconnect();
                return;
            }
            sList = mBluetoothGatt.getServices();

            if(((CustomDeviceManager)mManager).sList == null) {
                ((CustomDeviceManager) mManager).sList = sList;
            }
        }

        mDelegate.didDiscoverLeSnfDevice(this, sList.toArray());

        // Each discovery starts characteristic walking from index 0 with an empty tag-data list
        // and nothing pending.
        mDiscoverCharIndex = 0;
        mLeTagData.clear();

          mIsPending = false;

          for (int i = 0; i < sList.size(); i++) {
           Log.i(TAG, sList.get(i).getUuid().toString());

            // Matching compares exact strings; UUID.toString gives lowercase hex, so each
            // mServicePath must be stored in that form to match. The command and link-info checks
            // are exclusive, while the firmware loader is checked separately and initialized with
            // false.
            if (mCmdService.mServicePath.equals(sList.get(i).getUuid().toString())) {
                Log.i(TAG, "Service Enabled");
                mCmdService.init(sList.get(i), true);
            } else if (mLinkInfoService.mServicePath.equals(sList.get(i).getUuid().toString())) {
                Log.i(TAG, "Service Enabled");
                mLinkInfoService.init(sList.get(i), true);
            }

            if (mFwLoadService.mServicePath.equals(sList.get(i).getUuid().toString())) {
                Log.i(TAG, "Service Enabled");
                mFwLoadService.init(sList.get(i), false);
            }
        }

        // Without a command service from the device, a local service with the auth, IO and status
        // characteristics is built so the command flow can continue, and the outdated firmware is
        // reported as critical.
        if(mCmdService.mGattService != null) {
            mCmdService.onDiscoverCharacteristics();
        } else {
            Log.i(TAG, "Service Restore");
            BluetoothGattService tempService =  new BluetoothGattService(UUID.fromString(mCmdService.mServicePath),BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(CmdService.mAuthCharUuid), BluetoothGattCharacteristic.PROPERTY_READ, 0);
            tempService.addCharacteristic(c);
            c = new BluetoothGattCharacteristic(UUID.fromString(CmdService.mIOCharUuid), BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ |  BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,0);
            tempService.addCharacteristic(c);
            c = new BluetoothGattCharacteristic(UUID.fromString(CmdService.mStatusCharUuid),BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ |  BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,0);
            tempService.addCharacteristic(c);
            mCmdService.init(tempService, true);
            mCmdService.onDiscoverCharacteristics();
            mDelegate.internalError(this, LeSnfDeviceDelegate.ERR_VERBOSE_CRITICAL, "Sticker firmware is too old.");
        }

    }


    //////////////////////////////////////////////////////////////////////////////////
    // Helper Fuctions
    //////////////////////////////////////////////////////////////////////////////////
    /**
     * Get the connection status of this Tag
     * @return true if connecting or in connection modes
     */
    public boolean isConnecting(){
        // True as soon as a handle exists, even when already connected, or while a connect thread
        // has marked the state connecting.
        return (mBluetoothGatt != null || mConnectionState == BluetoothProfile.STATE_CONNECTING)? true : false;
    }
    /**
     * Has this Tag completed connection.
     * @return  true if connected
     */
    public boolean isConnected(){
        return (mConnectionState == BluetoothProfile.STATE_CONNECTED) ? true : false;
    }

    /**
     * Gets the current Bond state
     * @return true if bonding
     */
    public boolean isBonding( ) {
        // Both bond checks query the stack through mDevice, which must not be null.
        return (getBtDevice().getBondState() == BluetoothDevice.BOND_BONDING) ? true : false;
    }

    /**
     * Gets the current Bond state
     * @return true if bonded
     */
    public boolean isBonded( ) {
        return (getBtDevice().getBondState() == BluetoothDevice.BOND_BONDED) ? true : false;
    }

    public void createBond(){
        Class<?> btDevice = BluetoothDevice.class;

        try {
            // createBond and removeBond are called by reflection; any failure is only printed, so
            // callers see no error and rely on later bond-state polls.
            Method createBond = btDevice.getDeclaredMethod("createBond");
            createBond.invoke(getBtDevice());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void removeBond(){
        Class<?> btDevice = BluetoothDevice.class;
        try {
            Method removeBond = btDevice.getDeclaredMethod("removeBond");
            removeBond.invoke(getBtDevice());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @return if the firmware is in an upgrade mode
     */
    public boolean isFirmwareLoadActive() {
        return mFirmwareLoadActive;
    }

    /**
     * Has the characteristic discovery of any service expired.
     */
    public boolean isDiscoverCharExpired(){
        // True if any one of the three services has an expired characteristic discovery timestamp.
        return (mLinkInfoService.isDiscoverTimeStampExpired() || mCmdService.isDiscoverTimeStampExpired() || mFwLoadService.isDiscoverTimeStampExpired()) ? true : false;
    }

    /**
     * Has this Tag completed discovery.
     * @return  If discovery is done as true
     */
    public boolean isDiscoveryDone(){
        // Done when every requested service flag has been set and at least one was requested. For
        // example, requested 0b011 and set 0b011 is done; both 0 after a fresh connect is not.
        return (mServiceFlags == mRequestedServiceFlags && mServiceFlags != 0) ? true : false;
    }

    public void setBtDevice(BluetoothDevice dev) {mDevice = dev;}

    public BluetoothDevice getBtDevice() {return mDevice;}

    protected void addGattService(Object service, LeTagService leService) {
        // Does nothing without a manager; otherwise the service is registered in the manager's map
        // under the given key.
        if (mManager == null)
            return;

        mManager.mServiceGattMap.put(service, leService);
    }

    LeTagService getLeTagService(BluetoothGattService gattService ) {
        // Returns null for services not registered in the constructor; every callback checks for
        // null before forwarding.
        return mLeTagUUIDMap.get(gattService.getUuid());
    }

}
