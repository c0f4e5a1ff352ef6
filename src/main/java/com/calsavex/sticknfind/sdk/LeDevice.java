/*
 * Models one Bluetooth LE tag as three GATT service wrappers (link info, firmware loader and
 * command service) that all share the device's single operation queue mLeTagData. Only the head of
 * that queue is on the air. Each read, write or descriptor completion calls nextChar(false), which
 * pops the head and issues the next entry. Services are discovered one after another: each
 * finished service sets its bit in mServiceFlags, and when that matches mRequestedServiceFlags,
 * onCharDiscoveryDone either offers a firmware update or runs CmdService.doSetup. CmdService runs
 * an authentication handshake and a framed command protocol on one IO characteristic, while
 * FirmwareLoaderService steps through the FWS states on write completions and read batches.
 * Subclasses supply connection, bonding and GATT registration.
 */
package com.calsavex.sticknfind.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the per-device state that the inner service classes read and change directly: the shared
 * queue, the keys, the revisions, the firmware flags and the service bitmasks. All inner classes
 * are non-static, so each service instance belongs to one LeDevice.
 */
public abstract class LeDevice {
    static final String TAG = "Service.LeDevice";

    /**
     * States of the firmware loader. INIT_* states check and prepare the device before data is
     * sent, WRITE_DATA streams 16-byte blocks, and the READ_CS/CHECK_CS states verify afterwards.
     * WAIT_DISCONNECT_DEV ends a run. Whether the *_READ_CS or *_CHECK_CS state is used is chosen
     * by mRemoteRevision >= 160.
     */
    enum FWS {
        IDLE,
        INIT_CHECK_VERSION,
        INIT_READ_CS_SET_ADDR,
        INIT_READ_CS_SEND_COMMAND,
        INIT_WRITE_CS,
        INIT_READ_CS,
        INIT_CHECK_CS,
        WRITE_DATA_SET_ADDR,
        WRITE_DATA_SET_SETTINGS,
        WRITE_DATA,
        READ_CS_SEND_COMMAND,
        WRITE_CS,
        READ_CS,
        CHECK_CS,
        WRITE_DEV_SEND_COMMAND,
        WAIT_DISCONNECT_DEV,
        ERASE_DEV_SEND_COMMAND
    }

    /**
     * Operation codes stored in LeTagData.mLeTagType; nextChar switches on them to choose the GATT
     * call and cast mValue accordingly.
     */
    public static final int CHARACTERISTIC_READ = 0;
    public static final int CHARACTERISTIC_WRITE = 1;
    public static final int DESCRITPOR_WRITE = 2;
    /**
     * Indexed by service id, matching UUID_LINK_INFO (0), UUID_FW_LOADER (1) and UUID_CSVC (2).
     * The LeTagService constructor looks its path up here, so an id of 3 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    protected final static String[] mServiceUUIDs = {"b7f29069-a960-421e-909a-11a6040bf14c","fefd358f-0207-4654-bd83-9108e1edf99f","cd54cc79-ce6c-4cf4-9747-447e0fbe6295"};

    /**
     * One queued GATT operation: mValue holds a BluetoothGattCharacteristic for the read and write
     * codes and a BluetoothGattDescriptor for DESCRITPOR_WRITE.
     */
    public class LeTagData {
        int mLeTagType;
        public Object mValue;

        public LeTagData(int type, Object value) {
            mLeTagType = type;
            mValue = value;
        }
    }

    /**
     * Wraps one GATT service. mId is both the index into mServiceUUIDs and the bit position in the
     * device's requested and finished service masks. Reads collected during discovery land in
     * mUuidValueMap.
     */
    public class LeTagService {
        final String TAG = "LeTagService";
        public String mServicePath = "";

        public BluetoothGattService mGattService;
        public String[] mCharPaths;
        public String mAddr;
        public int mId;
        public boolean mCharsRead = false;
        public boolean mDiscoveryDone = false;
        public boolean mIsValid = false;
        public LeSnfDevice mDevice = null;
        public List<BluetoothGattCharacteristic> mCharList = null;
        /**
         * Stays -1 until onDiscoverCharacteristics runs. onCharacteristicRead compares it with the
         * map size to decide that every characteristic has been read.
         */
        public int mCharCnt = -1;
        /**
         * Non-zero only while a discovery is running; isDiscoverTimeStampExpired measures its
         * 10-second limit from here, and completion resets it to 0.
         */
        public long mDiscoverTimeStamp = 0;

        /**
         * Keyed by the characteristic UUID string. It holds the characteristic object itself, so
         * getValue on an entry returns whatever value the object carries at that moment, not a
         * snapshot taken at read time.
         */
        protected HashMap<String, BluetoothGattCharacteristic> mUuidValueMap = null;

        /**
         * dev.getBtDevice() must already return a device, because its address is read here.
         */
        public LeTagService(int id, LeSnfDevice dev) {
            mAddr = dev.getBtDevice().getAddress();
            mId = id;
            mIsValid = false;
            mDevice = dev;
            mServicePath = mServiceUUIDs[id];
        }

        /**
         * Registers the wrapper through addGattService and clears its discovery state. mIsValid is
         * true only when the service path is longer than one character. With enable, bit mId is
         * set in the requested mask: id 2 sets 0x4, so with all three services enabled the mask is
         * 0x7.
         */
        public void init(BluetoothGattService gattService, boolean enable) {
            mGattService = gattService;
            addGattService(mGattService, this);
            mDiscoveryDone = false;
            mCharsRead = false;
            mFirmwareLoadActive = false;

            if (mServicePath == null) {
                mIsValid = false;
            } else {
                mIsValid = (mServicePath.length() > 1);
            }

            if (!mIsValid) return;

            mDiscoverTimeStamp = 0;

            mUuidValueMap = new HashMap<String, BluetoothGattCharacteristic>();
            // Clearing the last key makes CmdService.onDiscoverCharacteristicsResult choose a key
            // again from mDeviceAuthKey or mAuthKey on the next handshake.
            mDevice.mLastAuthKey = null;

            if (enable) {
                mDevice.mRequestedServiceFlags |= 1 << mId;
                mDevice.mServices.add(this);
            }
        }

        public void reset() {
            mDiscoverTimeStamp = 0;
        }

        /**
         * Requests this service after init, the same way init does with enable set. onReadRevision
         * uses it to bring the firmware loader into discovery.
         */
        public void activate() {
            mDevice.mRequestedServiceFlags |= 1 << mId;
            mDevice.mServices.add(this);
        }

        /**
         * Base hook that nextChar calls when a read finishes and leaves the shared queue empty;
         * CmdService and FirmwareLoaderService override it to act on the batch of values just
         * read.
         */
        public void onDiscoverCharacteristicsResult() {
            Log.d(TAG, "onDiscoverCharacteristicsResult " + mServicePath);
        }

        public String hexDump(byte[] ba) {
            StringBuffer result = new StringBuffer();

            for (byte b : ba) {
                result.append(String.format("%02X", b));
            }
            return result.toString();
        }

        /**
         * Starts the 10-second discovery clock and queues one read per readable characteristic;
         * readChars skips characteristics without PROPERTY_READ. A service with no characteristics
         * completes at once through onDiscoveryCharacteristicsDone.
         */
        public void onDiscoverCharacteristics(){
            Log.d(TAG, "onDiscoverCharacteristics " + mServicePath);
            mDiscoverTimeStamp = System.currentTimeMillis();
            mCharList = mGattService.getCharacteristics();
            for (int i = 0; i < mCharList.size(); i++) {
                readChars(mCharList.get(i));
            }
            if (mCharList.size() == 0) {
                onDiscoveryCharacteristicsDone();
            }
            mCharCnt = mCharList.size();
        }

        /**
         * Null values are dropped. A transfer is started only when this entry is the only one in
         * the queue; otherwise it waits until the running operation completes and nextChar(false)
         * reaches it.
         */
        void addChar(int type, Object value) {
            if (value == null) return;

            mLeTagData.add(new LeTagData(type, value));

            if (mLeTagData.size() == 1) {
                nextChar(true);
            }
            Log.i(TAG, "Add: " + type + " :: " + value.toString());
        }

        /**
         * With retry true the head is issued again without being removed, which starts an idle
         * queue and re-sends after a failure. With retry false the finished head is popped first.
         * Returns the type just issued, or -1 when the queue is empty or there is no GATT object.
         */
        int nextChar(boolean retry) {
            Log.i(TAG, "Pending: " + mIsPending + " Size: " + mLeTagData.size() + " Retry: " + retry + " CharsRead: " + mCharsRead);

            int result = -1;
            // Without a GATT connection nothing is issued and the queue is left as it is.
            if (mBluetoothGatt == null) return result;
            LeTagData last = null;

            // The queue is shared by all services, so the head popped here may have been queued by
            // another service; whichever service received the completion callback makes this call.
            if (!retry) {
                if (!mLeTagData.isEmpty()) {
                    last = mLeTagData.getFirst();
                    mLeTagData.removeFirst();
                }
                mIsPending = false;
            }

            if (!mLeTagData.isEmpty()) {
                mIsPending = true;
                LeTagData data = mLeTagData.getFirst();
                switch(data.mLeTagType) {
                case CHARACTERISTIC_READ:
                    mBluetoothGatt.readCharacteristic((BluetoothGattCharacteristic)data.mValue);
                    break;
                case CHARACTERISTIC_WRITE:
                    mBluetoothGatt.writeCharacteristic((BluetoothGattCharacteristic)data.mValue);
                    break;
                case DESCRITPOR_WRITE:
                    mBluetoothGatt.writeDescriptor((BluetoothGattDescriptor)data.mValue);
                    break;
                }
                result = data.mLeTagType;
            }
            
            // Inside the check, an empty queue means result is -1. So the read hook fires only
            // when the last read of a batch completes with nothing else queued. If a write is
            // still waiting, the hook is deferred until that write also drains the queue.
            if (last != null && last.mLeTagType == CHARACTERISTIC_READ && result != CHARACTERISTIC_READ) {
                if (mLeTagData.isEmpty()) this.onDiscoverCharacteristicsResult(); 
            }

            // Reports the service as done exactly once: mCharsRead is cleared before the call.
            // This is skipped while firmware loading is active, so loader traffic never triggers
            // discovery completion.
            if (!mDevice.mFirmwareLoadActive && !mIsPending && mCharsRead && mLeTagData.isEmpty()) {
                mCharsRead = false;
                onDiscoveryCharacteristicsDone();
            }
            return result;
        }

        /**
         * Called by onCharacteristicReadFail and onCharacteristicWriteFail to send the same head
         * operation again.
         */
        public void retryChar() {
            nextChar(true);
        }

        public void writeDescriptors(BluetoothGattDescriptor clientConfig){
            addChar(DESCRITPOR_WRITE, clientConfig);
        }

        public void writeChars(BluetoothGattCharacteristic charac){
            addChar(CHARACTERISTIC_WRITE, charac);
        }

        public void readChars(BluetoothGattCharacteristic charac){
            if ((charac.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) return;
            addChar(CHARACTERISTIC_READ, charac);
        }

        /**
         * A repeated UUID replaces its map entry instead of adding one. So discovery completes
         * when the number of distinct characteristics read equals mCharCnt, and nextChar then
         * fires the completion once the queue empties.
         */
        public void onCharacteristicRead(BluetoothGattCharacteristic charac){
            Log.i(TAG, "Value: " + charac.toString() + " :: " + mCharCnt + " :: " + mUuidValueMap.size());
            mUuidValueMap.put(charac.getUuid().toString(), charac);
            if (mCharCnt == mUuidValueMap.size()) {
                mDiscoveryDone = true;
                mCharsRead = true;
            }
            nextChar(false);
        }

        public void onCharacteristicWrite(BluetoothGattCharacteristic charac){
            Log.i(TAG, "SetCharacteristicValue");
            nextChar(false);
        }
        public void onSetDescriptorValueResult(BluetoothGattDescriptor config){
            Log.i(TAG, "SetDescriptorValue");
            nextChar(false);
        }


        /**
         * Sets this service's bit, then compares the masks. If all requested bits are set, the
         * device is notified once and mDiscoverCharIndex becomes -1, so later completions do not
         * notify again. Otherwise, while a sequential discovery is running (index >= 0), the first
         * undiscovered service in mServices order starts. Example: requested 0x7 and finished 0x1
         * moves on to the next undiscovered service.
         */
        public void onDiscoveryCharacteristicsDone(){
            mDevice.mServiceFlags |= 1 << mId;
            Log.d(TAG, "ServiceFlags: " + mId + " - " + Integer.toHexString(mDevice.mServiceFlags) + " - " + Integer.toHexString(mDevice.mRequestedServiceFlags));
            mDiscoverTimeStamp = 0;
            if (mDevice.mServiceFlags == mDevice.mRequestedServiceFlags) {
                if (mDevice.mDiscoverCharIndex >= 0) {
                    mDevice.onCharDiscoveryDone(false);
                }
                mDevice.mDiscoverCharIndex = -1;
            } else {
                if (mDevice.mDiscoverCharIndex >= 0) {
                    mDevice.mDiscoverCharIndex++;
                    for (LeTagService s : mDevice.mServices) {
                        if (!s.isDiscovered()) {
                            s.onDiscoverCharacteristics();
                            break;
                        }
                    }
                }
            }
        }


        public void onValueChanged (BluetoothGattCharacteristic charac){
        }

        public boolean isDiscovered(){
            return mDiscoveryDone;
        }

        /**
         * Decodes the bytes as UTF-8; an empty string is returned if the charset is reported as
         * unsupported.
         */
        public String getStringValue(byte[] b){
            String res = "";
            try {
                res = new String(b, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return res;
        }

        /**
         * Gives the same answer as canRead: the service must be valid and the device connected.
         */
        public boolean canWrite(){
            if (mIsValid == false || mDevice.isConnected() == false)
                return false;

            return true;
        }

        public boolean canRead(){
            if (mIsValid == false || mDevice.isConnected() == false)
                return false;

            return true;
        }

        /**
         * The value is stored in the characteristic object at call time. With wait true, the
         * object goes through the shared queue with WRITE_TYPE_DEFAULT, and its completion
         * advances the queue. With wait false it is written immediately as a no-response write,
         * bypassing the queue even while another operation is pending. Because the queue holds the
         * object and not a copy, a later setValue on the same characteristic before it is issued
         * changes what is sent.
         */
        public void writeCharValue(BluetoothGattCharacteristic charac, byte[] value, boolean wait){
            Log.i(TAG, "writeCharValue: " + mIsValid + " :: " + mDiscoveryDone + " :: " + mDevice.getBtDevice().getBondState() + " :: " + mDevice.isConnected());

            if (canWrite() == false) return;

            charac.setValue(value);
            if (wait) {
                charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                writeChars(charac);
            } else {
                charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mBluetoothGatt.writeCharacteristic(charac);
            }
        }

        /**
         * Writes v as a signed 32-bit value at offset 0 and queues a write with response; the 16-
         * and 8-bit variants below differ only in format.
         */
        public void writeCharInt32Value(BluetoothGattCharacteristic charac, int v){
            Log.i(TAG, "writeCharInt32: " + mIsValid + " :: " + mDiscoveryDone + " :: " + mDevice.getBtDevice().getBondState() + " :: " + mDevice.isConnected());

            if (canWrite() == false) return;

            charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            charac.setValue(v, BluetoothGattCharacteristic.FORMAT_SINT32, 0);
            writeChars(charac);
        }
        public void writeCharInt16Value(BluetoothGattCharacteristic charac, int v){
            Log.i(TAG, "writeCharInt16: " + mIsValid + " :: " + mDiscoveryDone + " :: " + mDevice.getBtDevice().getBondState() + " :: " + mDevice.isConnected());

            if (canWrite() == false) return;

            charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            charac.setValue(v, BluetoothGattCharacteristic.FORMAT_SINT16, 0);
            writeChars(charac);
        }
        public void writeCharInt8Value(BluetoothGattCharacteristic charac, int v){
            Log.i(TAG, "writeCharInt8: " + mIsValid + " :: " + mDiscoveryDone + " :: " + mDevice.getBtDevice().getBondState() + " :: " + mDevice.isConnected());

            if (canWrite() == false) return;

            charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            charac.setValue(v, BluetoothGattCharacteristic.FORMAT_SINT8, 0);
            writeChars(charac);
        }

        /**
         * Returns 0 when the device is not connected or the service is invalid, which cannot be
         * told apart from a real value of zero.
         */
        int getCharInt32Value(BluetoothGattCharacteristic charac) {
            if (canRead() == false) return 0;

            return charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 0);
        }

        short getCharInt16Value(BluetoothGattCharacteristic charac) {
            if (canRead() == false) return 0;

            int val = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0);
            return (short)val;
        }

        /**
         * Reports expiry only once: more than 10,000 ms after the start it returns true and clears
         * the stamp. Example: started at 5000, a call at 15001 returns true and the next call
         * returns false.
         */
        public boolean isDiscoverTimeStampExpired() {
            if (0 != mDiscoverTimeStamp) {
                if (System.currentTimeMillis() - mDiscoverTimeStamp > 10*1000) {
                    Log.i(TAG, mServicePath);
                    mDiscoverTimeStamp = 0;
                    return true;
                }
            }
            return false;
        }

        /**
         * Computes the local revision as a little-endian 16-bit value from bytes 4 and 5 of
         * firmware image 0 (bytes 0x96, 0x00 give 150). Image 1's revision replaces it when
         * higher. Returns early if either image is missing. Images 0 and 1 line up with
         * LeFirmwareCR2016a2032 and LeFirmwareCR2477.
         */
        protected void onReadRevision() {
            if (mManager.getFirmwareImages()[0] == null) return;
            if (mManager.getFirmwareImages()[1] == null) return;

            mDevice.mLocalRevision = ((mManager.getFirmwareImages()[0][4]&0xff) | (mManager.getFirmwareImages()[0][5]&0xff) << 8);
            int tempRevision = (mManager.getFirmwareImages()[1][4] & 0xff | (mManager.getFirmwareImages()[1][5]&0xff) << 8); 
            if (tempRevision != mDevice.mLocalRevision && tempRevision > mDevice.mLocalRevision) {
                Log.i(TAG, "Firmware Files ASYNC");
                mDevice.mLocalRevision = tempRevision;
            }
            Log.i(TAG, "SW REV[" + getBtDevice().getAddress() + "]:" + mDevice.mRemoteRevision + " :: " + mDevice.mLocalRevision + " :: " + mFirmwareType);
            // No firmware update on stickers below revision 0x8c
            if( mDevice.mRemoteRevision < 140 ) {
                Log.i(TAG, "To Old Sticker");
            } else if ((!mDevice.mAvoidUpdate && mDevice.mRemoteRevision != 100 && (mDevice.mRemoteRevision < mDevice.mLocalRevision)) || mForceFirmwareUpdate) {
                Log.e(TAG, "TEST1");
                if (mFirmwareType == leFirmwareUnkown) {
                    mDevice.mRequestFirmwareUpdate = true;
                    mReadList.addFirst(CmdService.CSCMD_ACCEL_CONFIG);
                }
                else {
                    Log.i(TAG, "Request Fw Characteristic");
                    mFwLoadService.activate();
                }
            }
            Log.e(TAG, "TEST2");
        }
    }


    /**
     * Command protocol over one IO characteristic. Commands wait in mCmdList and only the head is
     * written. A command that expects a reply (a single byte, or bit 7 set in its first byte) is
     * followed by reads of the IO characteristic until the device answers with id | 0x80. Before
     * any of this, the authentication characteristic is read and the handshake is run.
     */
    public abstract class CmdService extends LeTagService {

        public final static String mStatusCharUuid = "8da71352-6804-4fc0-b8dd-34a5389ed0d0";
        public final static String mIOCharUuid = "673e2b62-5b2c-4bb0-876d-87bcaa06d66f";
        public final static String mAuthCharUuid = "8ebe9041-413b-4641-8efa-d922470dd636";
        /**
         * Low 7 bits of the command whose reply is awaited, or -1 when none is. Reply handling
         * tests > 0, so a pending id of 0 is never processed.
         */
        private int mReadCommandPending = -1;
        public int mDeviceFlags = 0;
        public boolean mAuthDone = false;
        boolean mSetupDone = false;
        public boolean mWriteKey = false;
        /**
         * Counts status blocks parsed. While it is 0, a completed authentication triggers a full
         * read of all characteristics.
         */
        int mDiscoveryCounter = 0;
        boolean mBroadcastKeyCheckSent = false;

        /**
         * Largest IO write. Longer commands are split into frames of a 3-byte header plus up to 17
         * payload bytes.
         */
        private final static int CSCMD_MTU = 20;

        public final static int CSCMD_NONE = 0x00;
        public final static int CSCMD_ALERT = 0x01;
        public final static int CSCMD_ALERT_LL = 0x02;
        public final static int CSCMD_ALERT_TIMEOUT = 0x03;
        public final static int CSCMD_CON_SETTINGS = 0x04;
        public final static int CSCMD_LATENCY_OVERRIDE = 0x05;
        public final static int CSCMD_LATENCY_RSSI_CTRL = 0x06;
        public final static int CSCMD_LATENCY_OFF = 0x07;
        public final static int CSCMD_CON_WATCHER = 0x08;
        public final static int CSCMD_POWER_OFF_TIMER = 0x09;
        public final static int CSCMD_CHQ_SETTINGS = 0x0a;
        public final static int CSCMD_AUTH_KEY = 0x0b;
        public final static int CSCMD_SYSTEM_TIME = 0x10;
        public final static int CSCMD_TEMPERATURE = 0x11;
        public final static int CSCMD_BATTERY = 0x12;
        public final static int CSCMD_NAME = 0x13;
        public final static int CSCMD_MELODY = 0x14;
        public final static int CSCMD_CON_POWER = 0x15;
        public final static int CSCMD_CONNECT_CON_UPDATE = 0x16;
        public final static int CSCMD_RSSI_CAL = 0x17;
        public final static int CSCMD_RSSI_CAL_IC = 0x18;
        public final static int CSCMD_ADV_SETTINGS = 0x19;
        public final static int CSCMD_USER_ADV_DATA = 0x1a;
        public final static int CSCMD_USER_ADV_KEY = 0x1b;
        public final static int CSCMD_DEVICE_ID = 0x1c;
        public final static int CSCMD_ADV_RSSI_SETTINGS = 0x1d;
        public final static int CSCMD_CLOSE_CONNECTION = 0x1e;
        public final static int CSCMD_TEMPERATURE_LOG = 0x1f;
        public final static int CSCMD_PAIRING_RSSI = 0x20;
        public final static int CSCMD_TEMPERATURE_CAL = 0x21;
        public final static int CSCMD_DEV_AUTH_KEY = 0x22;
        public final static int CSCMD_BATTERY_TYPE = 0x26;
        public final static int CSCMD_TAP_SETTINGS = 0x28;
        public final static int CSCMD_FACTORY_RESET = 0x29;
        public final static int CSCMD_ACCEL_CONFIG = 0x32;
        /**
         * First byte of every fragment frame built by SendNextCommand.
         */
        public final static int CSCMD_OFFSET_IO = 0x78;

        /**
         * buf[0] is the command id, and bit 7 marks a command that expects a reply. offset is the
         * next byte of buf to send when the command is fragmented. doSetup sets info to 1 on the
         * last command it queues.
         */
        class Command {
            public Command(byte[] c) {
                buf = c;
                info = 0;
                offset = 0;
            }

            public int info = 0;
            public int offset = 0;
            byte[] buf;
        }

        LinkedList<Command> mCmdList;

        public CmdService(int id, LeSnfDevice dev) {
            super(id, dev);
        }

        /**
         * Replaces the command list, so commands still queued from an earlier connection are
         * dropped. Authentication state is reset, and mWriteKey is preset when any key is known.
         * initCommunication runs last, after this state is ready.
         */
        public void init(BluetoothGattService gattService, boolean enable) {
            super.init(gattService, enable);
            mReadCommandPending = -1;
            mDiscoveryCounter = 0;
            mAuthDone = false;
            mSetupDone = false;
            mCmdList = new LinkedList<Command>();
            mBroadcastKeyCheckSent = false;
            if (mAuthKey != null || mDeviceAuthKey != null) mWriteKey = true;
            initCommunication();
        }

        abstract void initCommunication();

        @Override
            public void onDiscoverCharacteristics(){
                Log.d(TAG, "onDiscoverCharacteristics " + mServicePath);
                mDiscoverTimeStamp = System.currentTimeMillis();
                mCharList = mGattService.getCharacteristics();
                for (int i = 0; i < mCharList.size(); i++) {
                    BluetoothGattCharacteristic c = mCharList.get(i);
                    if (c.getUuid().compareTo(UUID.fromString(mAuthCharUuid)) == 0) {
                        readChars(c);
                    }
                }
                mCharCnt = mCharList.size();
            }


        /**
         * Blocks the calling thread for one second, then queues a read of every readable
         * characteristic. The results arrive together in onDiscoverCharacteristicsResult once the
         * queue drains.
         */
        public void discoverChars() {
            try {Thread.sleep(1000); } catch(Exception e) { }
            Log.i(TAG, "discoverChars");
            mDevice.mFirmwareChecksumPassed = false;
            for (int i = 0; i < mCharList.size(); i++) {
                readChars(mCharList.get(i));
            }
        }

        /**
         * Sends the head of mCmdList but does not remove it; finishCommand does that. Example with
         * a 40-byte command: frame 1 is [0x78, 0, id, bytes 1..17] (offset becomes 18), frame 2 is
         * [0x78, 17, id, bytes 18..34], and frame 3 carries the last 5 bytes with id | 0x80,
         * because offset then equals 40.
         */
        void SendNextCommand() {
            if(!mCmdList.isEmpty()) {
                Command c = mCmdList.getFirst();
                Log.d(TAG, "next cmd[" + (byte)c.buf.length + "]: " + (c.buf[0]&0x7f));
                if (c.buf.length > CSCMD_MTU) {
                    if (c.offset == 0) c.offset = 1;
                    int r = c.buf.length - c.offset;
                    if (r > CSCMD_MTU - 3) r = CSCMD_MTU - 3;
                    byte[] b = new byte[r+3];
                    System.arraycopy(c.buf, c.offset, b, 3, r);
                    b[0] = CSCMD_OFFSET_IO;
                    b[1] = (byte)(c.offset - 1);
                    // This masked value is always overwritten below: the final frame carries id |
                    // 0x80 and the other frames carry buf[0] unchanged.
                    b[2] = (byte)(c.buf[0] & 0x7f);
                    c.offset += r;
                    if(c.offset == c.buf.length) {
                        b[2] = (byte)(c.buf[0] | 0x80);
                    } else {
                        b[2] = c.buf[0];
                    }
                    Log.e(TAG, "Len: " + b.length);
                    writeCharValue(mUuidValueMap.get(mIOCharUuid), b, true);
                } else {
                    // Short commands are copied so that clearing bit 7 does not alter buf.
                    // onCharacteristicWrite still tests the original byte to decide whether a
                    // reply is expected.
                    byte[] command = new byte[c.buf.length];
                    System.arraycopy(c.buf, 0, command, 0, c.buf.length);
                    command[0] = (byte)(c.buf[0] & 0x7f);
                    writeCharValue(mUuidValueMap.get(mIOCharUuid), command, true);
                }
            }
        }
        abstract void callbackCommand(Command c);

        /**
         * A fragmented command stays at the head until its last frame is sent, so the following
         * SendNextCommand sends its next frame. callbackCommand sees the command before it is
         * removed. The list must not be empty, since getFirst throws on an empty list.
         */
        void finishCommand() {
            Command c = mCmdList.getFirst();
            if (c.buf.length <= CSCMD_MTU || c.offset == c.buf.length) {
                Log.d(TAG, "finish cmd[" + c.buf.length + "]: " + (c.buf[0]&0x7f));
                callbackCommand(c);
                mCmdList.removeFirst();
            }
        }

        /**
         * Does nothing before init has created the list. Sending starts only when the list was
         * empty; otherwise the new command waits for the one being sent.
         */
        void addCommand(Command cmd) {
            if (mCmdList == null) return;

            boolean start = mCmdList.isEmpty();
            mCmdList.add(cmd);
            if (start) {
                SendNextCommand();
            }
        }

        /**
         * A single-byte command is treated as a read: once it is written, onCharacteristicWrite
         * waits for a reply.
         */
        void sendReadCommand(int command) {
            byte[] cmd = { (byte)command };
            addCommand(new Command(cmd));
        }

        void sendInt8Command(int command, int param) {
            byte[] cmd = { (byte)command, (byte)(param & 0xff) };
            addCommand(new Command(cmd));
        }

        /**
         * Little-endian after the id: sendInt16Command(0x03, 0x1234) sends {0x03, 0x34, 0x12}. The
         * 32-bit form adds two more bytes in the same order.
         */
        void sendInt16Command(int command, int param) {
            byte[] cmd = { (byte)command, (byte)(param & 0xff), (byte) ((param >> 8)&0xff) };
            addCommand(new Command(cmd));
        }

        void sendInt32Command(int command, int param) {
            byte[] cmd = { (byte)command, (byte)(param & 0xff), (byte)((param >> 8)&0xff), (byte)((param >> 16)&0xff), (byte)((param >>24)&0xff) };
            addCommand(new Command(cmd));
        }

        void sendRawCommand(byte[] cmd) {
            addCommand(new Command(cmd));
        }

        @Override
            public void onDiscoverCharacteristicsResult() {
                if(isBonded()) {
                    mWriteKey = true;
                    if (mUuidValueMap.containsKey(mAuthCharUuid)) {
                        mAuthDone = true;
                    }
                } else if (mUuidValueMap.containsKey(mAuthCharUuid) && (mDevice.mAuthKey != null || mDevice.mDeviceAuthKey != null) && mUuidValueMap.size() == 1) {
                    byte[] b = mUuidValueMap.get(mAuthCharUuid).getValue();
                    // The first round prefers the device key over the user key. On a later round
                    // with the device key in use, a reply that is neither two bytes long nor zero
                    // in its first 16 bytes makes the user key the candidate, and mAuthDone is
                    // cleared so the challenge is answered again.
                    if (mDevice.mLastAuthKey == null) {
                        if (mDevice.mDeviceAuthKey != null) mDevice.mLastAuthKey = mDevice.mDeviceAuthKey;
                        else if (mDevice.mAuthKey != null) mDevice.mLastAuthKey = mDevice.mAuthKey; 
                    } else if (Arrays.equals(mDevice.mLastAuthKey, mDevice.mDeviceAuthKey)) {
                        int i = 0;
                        for (i = 0; i < 16; i++) {
                            if (0 != b[i]) break;
                        }
                        if (b.length == 2 || i == 16) {
                        } else {
                            mDevice.mLastAuthKey = mDevice.mAuthKey;
                            mAuthDone = false;
                        }
                    }
                    // With no usable key, a bond is requested and the link is dropped.
                    if (mDevice.mLastAuthKey == null) {
                        mRequestBond = true;
                        handleDisconnect();
                        return;
                    }
                    // Usually runs once and leaves through the break. A key equal to a 16-byte
                    // zero array is offered to didSetInvalidKey for replacement, at most twice:
                    // retry goes 2→1 (ask again), then 1→0, which reports failure and disconnects.
                    for(int retry = 2;; ) {
                        if (Arrays.equals(mDevice.mLastAuthKey, new byte[16])) {
                            mDevice.mLastAuthKey = mDevice.mDelegate.didSetInvalidKey(mDevice, mDevice.mLastAuthKey);
                            retry--;
                            if (0 != retry) continue;
                            mDevice.mDelegate.didFailAuthentication(mDevice, mDevice.mLastAuthKey);
                            handleDisconnect();
                            return;
                        }
                        logData("Auth Key: ", mDevice.mLastAuthKey, 0, 16, true);
                        // mAuthDone is set on this path by the completed auth write, so this read
                        // holds the device's verdict. Only the two bytes 0xaa 0x55 grant access;
                        // any other reply reports failure and disconnects.
                        if (mAuthDone) {
                            int i = 0;
                            for (i = 0; i < b.length; i++) {
                                if (0 != b[i]) break;
                            }
                            logData("Auth Rsp: ", b, 0, b.length, true);
                            if (b.length == 2 && (b[0] & 0xff) == 0xaa && (b[1] & 0xff) == 0x55) {
                                mDelegate.didGrantAuthentication(mDevice, mDevice.mLastAuthKey);
                                mRequestBond = false;
                                // authenticated: read the service characteristics now
                                discoverChars();
                                return;
                            } else {
                                mDelegate.didFailAuthentication(mDevice, mDevice.mLastAuthKey);
                                handleDisconnect();
                            }
                        } else {
                            // A 16- or 17-byte challenge whose first 16 bytes are not all zero is
                            // answered with those 16 bytes AES-encrypted under the chosen key. The
                            // result is copied back over them, so a 17th byte is sent unchanged.
                            // The write's completion sets mAuthDone and re-reads the verdict.
                            if( (16 == b.length) || (17 == b.length) ) {
                                int i = 0;
                                for (i = 0; i < 16; i++) {
                                    if (0 != b[i]) break;
                                }
                                if( 16 != i ) {
                                    SecretKeySpec ks = new SecretKeySpec(mDevice.mLastAuthKey,"AES/ECB/NoPadding");
                                    try {
                                        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                                        cipher.init(Cipher.ENCRYPT_MODE,ks);
                                        byte[] auth = cipher.doFinal(Arrays.copyOf(b,16));
                                        Log.d("le auth key","len: " + auth.length);
                                        System.arraycopy(auth,0, b,0, 16);
                                        writeCharValue(mUuidValueMap.get(mAuthCharUuid), b, true);
                                        mDiscoveryDone = false;
                                    } catch (NoSuchAlgorithmException e) {
                                        e.printStackTrace();
                                    } catch (NoSuchPaddingException e) {
                                        e.printStackTrace();
                                    } catch (InvalidKeyException e) {
                                        e.printStackTrace();
                                    } catch (IllegalBlockSizeException e) {
                                        e.printStackTrace();
                                    } catch (BadPaddingException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // mFakeAuth is set by setAuthenticationKey. In that case a
                                    // zero challenge is answered with an 18-byte frame of 0xaa
                                    // 0x55 followed by the key; otherwise the device counts as
                                    // authenticated without a write.
                                    if (mFakeAuth) {
                                        byte[] auth = new byte[18];
                                        auth[0] = (byte)0xaa;
                                        auth[1] = (byte)0x55;
                                        Log.e(TAG, "Init Auth Key");
                                        System.arraycopy(mDevice.mLastAuthKey, 0, auth, 2, 16);
                                        writeCharValue(mUuidValueMap.get(mAuthCharUuid), auth, true);
                                        mDiscoveryDone = false;
                                        return;
                                    } else {
                                        mAuthDone = true;
                                        mWriteKey = true;
                                    }
                                }
                            } else {
                                mAuthDone = true;
                                mWriteKey = true;
                            }
                        }
                        break;
                    }
                } else {
                    // no key provided: treat as authenticated so notifications get enabled
                    if (mDevice.mAuthKey == null && mDevice.mDeviceAuthKey == null) {
                        mWriteKey = true;
                        mAuthDone = true;
                    }
                }
                if (mAuthDone) {
                    // The first pass after authentication has only the auth value, so all
                    // characteristics are read and the method returns. The next drain of the queue
                    // brings the status block.
                    if (mDiscoveryCounter == 0  && !mUuidValueMap.containsKey(mStatusCharUuid)) {
                        mDiscoveryDone = false;
                        discoverChars();
                        return;
                    }
                }
                if (mUuidValueMap.containsKey(mStatusCharUuid)) {
                    byte[] b = mUuidValueMap.get(mStatusCharUuid).getValue();
                    // Status layout used: byte 0 device flags, byte 1 battery, bytes 2–3 raw
                    // temperature, 4–5 offset, 8–9 broadcast rate, 17–18 remote revision, all
                    // little-endian. Blocks shorter than 19 bytes are ignored.
                    if (b.length >= 19) {
                        mDeviceFlags = b[0] & 0xff;
                        int battery = b[1]&0xff;

                        mDevice.mRemoteRevision = (b[17]&0xff|(b[18]&0xff)<<8);

                        short temp = (short)(b[2]&0xff|(b[3]&0xff)<<8);
                        short d = (short)(b[4]&0xff|(b[5]&0xff)<<8);
                        // An offset outside 0..64 is replaced by 54. Example: raw 160 with offset
                        // 40 gives 120, and 120 / 4 reports a temperature of 30.
                        if (d > 64 || d < 0) d = 54;
                        temp -= d;

                        mDevice.mBroadcastRate = b[8]&0xff|b[9]<<8;

                        Log.d("csvcStatus: ", "flags " + mDeviceFlags + " rev " + mDevice.mRemoteRevision + " battery " + battery + " temp " + temp/4 + " speed " + mDevice.mBroadcastRate);
                        mDevice.mTemperature = temp / 4;
                        mDevice.mBatteryLevel = battery;
                        mDevice.mDeviceFlags = mDeviceFlags;
                        mDevice.mDelegate.didReadTemperature(mDevice);
                        mDevice.mDelegate.didReadBattery(mDevice);
                        mDevice.mDelegate.didReadRemoteRevision(mDevice);
                        mDevice.mDelegate.didReadBroadcastRate(mDevice);
                        mDevice.mDelegate.didReadDeviceFlags(mDevice);
                        mDiscoveryCounter++;
                        onReadRevision();
                        // Removing the entry means a stale block is not parsed again on the next
                        // drain. The counter bump stops the post-authentication full read from
                        // repeating.
                        mUuidValueMap.remove(mStatusCharUuid);
                    }
                }
                if (mUuidValueMap.containsKey(mIOCharUuid)) {
                    byte[] b = mUuidValueMap.get(mIOCharUuid).getValue();
                    // Runs only after a command that expects a reply has been written and the IO
                    // characteristic read.
                    if (mReadCommandPending >0 && b != null) {
                        // try to read same character for 1.0 sec.
                        for(int n = 0;; ) {
                            if (null == b) return;
                            // A one-byte value equal to the command id means the reply is not
                            // there yet. The cached value is checked again every 20 ms, up to 50
                            // times (about one second, blocking this thread). After that the
                            // current command is sent again.
                            if (1 == b.length && b[0] == mReadCommandPending) {
                                Log.d(TAG,"CSCMD Read again");
                                try { Thread.sleep(20); } catch (InterruptedException e) { e.printStackTrace(); }
                                if (n < 50) {
                                    b = mUuidValueMap.get(mIOCharUuid).getValue();
                                    n++;
                                }
                                else {
                                    SendNextCommand();
                                    return;
                                }
                            } else break;
                        }
                        // Only a value starting with id | 0x80 is accepted; anything else is left
                        // for a later read. On a match, the subclass gets the bytes, the command
                        // is completed and the next one starts.
                        if(!(b.length >= 1 && (b[0]&0xff) ==  (mReadCommandPending | 0x80))) {
                            return;
                        }
                        Log.d(TAG, "CSCMD Read done [" + mDevice.mAddress + "]:" + hexDump(b));
                        didReadCmdValue(b);
                        mReadCommandPending = -1;
                        finishCommand();
                        SendNextCommand();
                        return;
                    }
                }

            }
        // Setup tasks performed after authentication.

        abstract void doCommonSetup();

        
        /**
         * Without authentication, or once setup has already run, only the common setup is queued.
         * The first authenticated call also checks the revision, writes the keys, sets latency
         * control, and enables link-info notifications through startNotifications.
         */
        public void doSetup() {
            if (!mAuthDone || mSetupDone) {
                Log.d(TAG, "setup: no auth");
                doCommonSetup();
                // Marks the last command queued by setup; getLast throws if the list is empty.
                Command f = mCmdList.getLast();
                if( null != f ) f.info = 1;
                return;
            }
            Log.d(TAG, "setup: auth");
            onReadRevision();
            mSetupDone = true;
            // check if we need to write security info
            if( mWriteKey ) {
                // The user key goes first. Without a device key, mWriteKey is set again, but
                // because mSetupDone is now true, later doSetup calls take the first branch.
                mWriteKey = false;
                if (mDevice.mAuthKey != null) setAuthKey(mDevice.mAuthKey);
                if (mDevice.mDeviceAuthKey != null) {
                    setDeviceAuthKey(mDevice.mDeviceAuthKey);
                } else {
                    // force extra round if no device key
                    mWriteKey = true;
                }
            }
            Log.i(TAG, "Enable Notification with Auth");
            byte[] ctrl = { 0x0f, 0x03 };
            setLatencyControl(ctrl);
            startNotifications(true);
            doCommonSetup();
            Command f = mCmdList.getLast();
            if( null != f ) f.info = 1;
        }

        protected void testDecodeMfgID(byte[] id) {
            mDevice.mDeviceId = id;
        }
        abstract void didReadCmdValue(byte[] b);

        public void readTemperature(){
            sendReadCommand(CSCMD_TEMPERATURE);
        }

        public void readBattery(){
            sendReadCommand(CSCMD_BATTERY);
        }

        public void readAdvertisementSettings(){
            sendReadCommand(CSCMD_ADV_SETTINGS);
        }

        /**
         * Returns false only before the service has read any characteristics; the time is sent as
         * four little-endian bytes.
         */
        public boolean setDeviceTime(int time) {
            if (mUuidValueMap == null) return false;
            sendInt32Command(CSCMD_SYSTEM_TIME, time);
            return true;
        }

        public boolean readDeviceTime() {
            if (mUuidValueMap == null) return false;
            sendReadCommand(CSCMD_SYSTEM_TIME);
            return true;
        }

        /**
         * Only levels strictly between -110 and -50 are sent, as their magnitude: -70 sends {0x20,
         * 70}. Other levels are dropped without notice.
         */
        public void setPairingRssi(int level) {
            Log.e(TAG, "SetPairingRssi: " + level);
            if (level < -50 && level > -110) {
                level = -level;
                byte[] pairingcfg = { CSCMD_PAIRING_RSSI, (byte)level};
                sendRawCommand(pairingcfg);
            }
        }

        /**
         * Needs exactly four values. Each is sent as a low byte and a high byte, giving a 9-byte
         * command that fits one frame.
         */
        public void writeConSettings(int[] settings) {
            if(settings.length != 4) return;
            byte[] conCmd = { CSCMD_CON_SETTINGS, (byte)(settings[0]&0xff), (byte)(settings[0]>>8), (byte)(settings[1]&0xff), (byte)(settings[1]>>8), (byte)(settings[2]&0xff), (byte)(settings[2]>>8), (byte)(settings[3]&0xff), (byte)(settings[3]>>8) };
            sendRawCommand(conCmd);
        }

        /**
         * Builds {intvl - 10, intvl + 20, 0, timeout}, where any timeout above 400 becomes 600.
         * setBaseRate(400, 120) sends {110, 140, 0, 400}. Nothing is sent until the IO
         * characteristic has been read.
         */
        public void setBaseRate(int timeout, int intvl) {
            if (mUuidValueMap == null) return;
            if (mIsValid == false || mUuidValueMap.containsKey(mIOCharUuid) == false) return;

            Log.e(TAG, "SetBaseRate: " + intvl);
            int cmin = intvl - 10;
            int cmax = intvl + 20;
            int to = timeout;
            if (to > 400) { to = 600; };
            int[] settings = { cmin, cmax, 0, to };
            writeConSettings(settings);
        }

        /**
         * Copies the first two bytes of b, so b must hold at least two bytes.
         */
        public void setLatencyControl(byte[] b) {
            byte[] cmd = { CSCMD_LATENCY_RSSI_CTRL, 0x00, 0x00 };
            cmd[1] = b[0];
            cmd[2] = b[1];
            sendRawCommand(cmd);
        }

        public void setLatencyOverride(int ovr) {
            if (mUuidValueMap == null) return;
            Log.i(TAG, "LatencyOverride: " + mIsValid + " :: " + mUuidValueMap.containsKey(mIOCharUuid));
            if (mIsValid == false || mUuidValueMap.containsKey(mIOCharUuid) == false) return;

            sendInt8Command(CSCMD_LATENCY_OVERRIDE, ovr);
        }
        public void setLatency(int latency) {
            Log.e(TAG, "SetLatency: " + latency);
            setLatencyOverride(latency);
        }

        public void setConnectionConnUpdate(int x) {
            sendInt8Command(CSCMD_CONNECT_CON_UPDATE, x);
        }

        public void closeConnection() {
            sendInt8Command(CSCMD_CLOSE_CONNECTION, 0xaa);
        }
        public void setLinkLossAlertLevel(int level) {
            if (mUuidValueMap == null) return;
            Log.i(TAG, "LinkLossAlert: " + mIsValid + " :: " + mUuidValueMap.containsKey(mIOCharUuid));
            if (mIsValid == false || mUuidValueMap.containsKey(mIOCharUuid) == false) return;

            sendInt8Command(CSCMD_ALERT_LL, level);
        }

        public void setImmediateAlertLevel(int i) {
            if (mUuidValueMap == null) return;
            Log.i(TAG, "ImmediateAlert: " + mIsValid + " :: " + mUuidValueMap.containsKey(mIOCharUuid));
            if (mIsValid == false || mUuidValueMap.containsKey(mIOCharUuid) == false) return;

            sendInt8Command(CSCMD_ALERT, i);
        }

        public void setLinkLossAlertTimeout(int timeout) {
            if (mUuidValueMap == null) return;
            if (mIsValid == false || mUuidValueMap.containsKey(mIOCharUuid) == false) return;

            sendInt8Command(CSCMD_ALERT_TIMEOUT, timeout);
        }

        /**
         * Sends only when the IO characteristic is known, discovery is done, and either the device
         * id is set or firmware loading is active. During loading it is sent only in WRITE_DATA.
         * Revisions below 247 get 120; others get -20, sent as 0xEC 0xFF.
         */
        public void resetWatcher() {
            if (mUuidValueMap == null) return;
            if (mIsValid == false || mUuidValueMap.containsKey(mIOCharUuid) == false || mDevice.isDiscoveryDone() == false) return;
            if (mDeviceIdSet == false && mFirmwareLoadActive == false) return;
            if (mFirmwareLoadActive) {
                if (FWS.WRITE_DATA != mDevice.mFwLoadService.mState) return;
            }

            int timeout = -20;
            if (mDevice.mRemoteRevision < 247) {
                timeout = 120;
            }
            byte[] b = { CSCMD_CON_WATCHER, (byte)(timeout&0xff), (byte)((timeout>>8)&0xff) };
            sendRawCommand(b);
        }

        /**
         * A byte with bit 7 set is negative in Java, so it passes the >= 4 test. Indices 0–3 and
         * 0x80 therefore reach the command. An empty key sends 16 zero bytes. The 18-byte frame
         * fits one write.
         */
        public boolean setAdvertisementKey(byte[] key, byte index) {
            if (mUuidValueMap == null) return false;
            if (mIsValid == false || mUuidValueMap.containsKey(mIOCharUuid) == false) return false;

            if (index >= 4 && 0x80 != index && 0x82 != index) return false;
            if (key.length != 16 && key.length != 0) return false;

            byte[] k = new byte[18];

            if( 0 == key.length ) {
                Arrays.fill(k, (byte)0);
            }
            else if( 16 == key.length ) {
                System.arraycopy(key, 0, k, 2, key.length);
            }
            else return false;

            k[0] = CSCMD_USER_ADV_KEY;
            k[1] = index;
            sendRawCommand(k);
            return true;
        }

        /**
         * Sends the advertisement-key command with index 0x80 and no key bytes.
         */
        public void disableBroadcastKey() {
            if (mUuidValueMap == null) return;
            if (mIsValid == false || mUuidValueMap.containsKey(mIOCharUuid) == false) return;

            byte[] myKeyCmd = new byte[ 2 ];
            myKeyCmd[ 0 ] = CSCMD_USER_ADV_KEY;
            myKeyCmd[ 1 ] = (byte) 0x80;
            sendRawCommand(myKeyCmd);
        }

        public void setPowerOffTimer(int timer) {
            sendInt32Command(CSCMD_POWER_OFF_TIMER, timer);
        }

        public void setChqSettings(int settings) {
            sendInt32Command(CSCMD_CHQ_SETTINGS, settings);
        }

        /**
         * A null key sends 16 zero bytes, a 16-byte key is copied after the id, and any other
         * length sends nothing. setDeviceAuthKey follows the same rules with a different command
         * id.
         */
        public void setAuthKey(byte[] key) {
            if (mUuidValueMap == null) return;
            logData("AUTH_KEY: ", key, 0, 16, true);

            if (mIsValid == false || mUuidValueMap.containsKey(mIOCharUuid) == false) return;

            byte[] cmd = new byte[1 + 16];
            cmd[0] = CSCMD_AUTH_KEY;
            if (key == null) sendRawCommand(cmd);
            else if (16 == key.length) {
                System.arraycopy(key, 0, cmd, 1, 16);
                sendRawCommand(cmd);
            }
        }

        public void setDeviceAuthKey(byte[] key) {
            if (mUuidValueMap == null) return;
            logData("DEV_KEY: ", key, 0, 16, true);

            if (mIsValid == false || mUuidValueMap.containsKey(mIOCharUuid) == false) return;

            byte[] cmd = new byte[1 + 16];
            cmd[0] = CSCMD_DEV_AUTH_KEY;
            if (key == null) sendRawCommand(cmd);
            else if (16 == key.length) {
                System.arraycopy(key, 0, cmd, 1, 16);
                sendRawCommand(cmd);
            }
        }

        @Override
            public void onCharacteristicWrite(BluetoothGattCharacteristic charac){
                Log.d(TAG, "CmdService WriteCharValue " + charac.getUuid().toString());

                if (mUuidValueMap.containsKey(mAuthCharUuid) && mUuidValueMap.get(mAuthCharUuid).equals(charac) ) {
                    mAuthDone = true;
                    readChars(charac);
                }
                else if (mUuidValueMap.containsKey(mIOCharUuid) && mUuidValueMap.get(mIOCharUuid).equals(charac) ) {
                    if (!mCmdList.isEmpty()) {
                        Command c = mCmdList.getFirst();
                        // For a fragmented command this tests the original first byte. A
                        // multi-byte command without bit 7 is completed directly; finishCommand
                        // only removes it after its final frame.
                        if (c.buf.length == 1 || (c.buf[0] & 0x80) > 0 ) { // check if command wants result
                            mReadCommandPending = c.buf[0]&0x7f;
                            Log.d(TAG, "CSCMD read: " + mReadCommandPending);
                            if (mDiscoveryDone) {
                                readChars(charac);
                            } else {
                                discoverChars();
                            }
                        } else {
                            finishCommand();
                            SendNextCommand();
                        }
                    }
                }
                super.onCharacteristicWrite(charac);
            }

    }

    /**
     * Receives link-quality notifications. startNotifications enables the first characteristic in
     * this service's list.
     */
    protected class LinkInfoService extends LeTagService {
        public final static String mChannelQualityDataCharUUID = "56e715fe-b615-45bb-ba42-ea98b6bf4484";
        public final static String mChannelQualityCountCharUUID = "635fb116-6aca-4c8b-94ad-f4700d9b7e9b";
        public final static String mChannelMapCharUUID = "6f4b467e-113a-45d8-802c-5ff673989115";

        public boolean mWatcherEnabled = false;
        /**
         * Frame counter of the last notification handled, used to drop repeats.
         */
        int frame;


        public LinkInfoService(int id, LeSnfDevice dev) {
            super(id, dev);
        }


        @Override
            public void onValueChanged(BluetoothGattCharacteristic charac) {
                Log.d(TAG, "onWatcherValueChanged " + charac.getUuid().toString() + " - " + getStringValue(charac.getValue()));
                // setSyncFeed runs for every notification, including repeated frames that are
                // dropped below.
                mDevice.setSyncFeed();

                if (charac == null) return;

                List<Integer> rssiRaw = new ArrayList<Integer>();
                List<Integer> rssiValue = new ArrayList<Integer>();

                for (int i = 0; i < charac.getValue().length; i++) {
                    int idx = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, i);
                    rssiRaw.add(idx);
                }
                Log.i(TAG, "Int[]: " + rssiRaw.toString() + " :: " + rssiRaw.size());

                int fr = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                int rcount =  charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                if (frame == fr) return;
                frame = fr;

                if (rcount != 0) {
                    int rssi = 0;
                    int ch = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
                    for (int j = 4; j < charac.getValue().length; j++) {
                        rssiValue.add(charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, j));
                    }

                    for (int k = 0; k < rcount; k++) {
                        switch (k) {
                            case 0: { rssi = rssiValue.get(0) & 0x3f; break; }
                            case 1: { rssi += (((rssiValue.get(0) & 0xc0) >> 6) | ((rssiValue.get(1) & 0x0f) << 2)); break; }
                            case 2: { rssi += (((rssiValue.get(1) & 0xf0) >> 4) | ((rssiValue.get(2) & 0x03) << 4)); break; }
                            case 3: { rssi += ((rssiValue.get(2) & 0xfc) >> 2); break; }
                            case 4: { rssi += rssiValue.get(3) & 0x3f; break; }
                            case 5: { rssi += (((rssiValue.get(3) & 0xc0) >> 6) | ((rssiValue.get(4) & 0x0f) << 2)); break; }
                            case 6: { rssi += (((rssiValue.get(4) & 0xf0) >> 4) | ((rssiValue.get(5) & 0x03) << 4)); break; }
                            case 7: { rssi += ((rssiValue.get(5) & 0xfc) >> 2); break; }
                            default: break;
                        }
                    }
                    rssi = 40 + (rssi / rcount);
                    Log.i(TAG, "RSSI RX NEW: " + rssi + " :: " + rcount);
                    mDevice.mDelegate.didReceiveRemoteRssi(mDevice, rssi, ch);
                } else {
                    int ch = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
                    int rssi = charac.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
                    Log.d(TAG, "RSSI RX OLD: " + rssi);
                    mDevice.mDelegate.didReceiveRemoteRssi(mDevice, rssi, ch);
                }
            }
    }

    /**
     * Firmware upload. Each completed write moves mState forward, and the batch of reads queued by
     * discoverChars is judged in onDiscoverCharacteristicsResult. The code reads the image as:
     * bytes 0–2 the data length, bytes 4–5 the revision, 16-byte checksum fields from offset 16
     * on, and data from offset 112 or later depending on loader version.
     */
    protected class FirmwareLoaderService extends LeTagService {
        public final static String fwLoadAddressUUID = "8afc16d1-59c3-4e3e-bc96-0f817afe4f7c";
        public final static String fwLoadDataUUID = "436409b4-f199-4a2c-89b7-0d0954de1f03";
        public final static String fwLoadCommandUUID = "fbc0a06e-ab30-409f-bda6-8b341840a33e";
        public final static String fwLoadChecksumUUID = "6b7b3970-45d2-4b0f-b1dc-e3daa79c39fc";
        public final static String fwLoadSettingsUUID = "3a7b1479-40a5-436e-af46-3c4cdba625c8";

        /**
         * Start of the data in the image for loader version 0; versions 1 and 2 add to it in
         * INIT_CHECK_VERSION.
         */
        private final static int FIRMWARE_DATA_OFS = 112;
        private int mFirmwareDataOfs = 0;
        private int mFirmwareDataSize = 0;
        private int mFirmwareLoadVersion = 0;

        private BluetoothGattCharacteristic mAddrChar;
        private BluetoothGattCharacteristic mDataChar;
        BluetoothGattCharacteristic mCmdChar;
        private BluetoothGattCharacteristic mChecksumChar;
        private BluetoothGattCharacteristic mSettingsChar;
        boolean mRetryFirmwareChecksum = false;
        int mAddr = 0;
        FWS mState = FWS.IDLE;

        public FirmwareLoaderService(int id, LeSnfDevice dev) {
            super(id, dev);
        }

        @Override
            public void init(BluetoothGattService gattService, boolean enable) {
                super.init(gattService, enable);
                // Always added to the device's service list, even with enable false, so the
                // service takes part in the sequential discovery.
                mServices.add(this);
                mState = FWS.IDLE;
            }

        @Override
            public void activate() {
                mState = FWS.IDLE;
                super.activate();
            }

        @Override
            public void onDiscoverCharacteristics() {
                super.onDiscoverCharacteristics();
                // Discovery counts as complete after one fewer distinct read than the service has
                // characteristics.
                mCharCnt--;
            }

        /**
         * Blocks for one second, then queues reads of the command, checksum, address and settings
         * characteristics. The results are judged under whatever mState is set at that point.
         */
        public void discoverChars() {
            try {Thread.sleep(1000); } catch(Exception e) { }
            Log.i(TAG, "discoverChars");
            mFirmwareChecksumPassed = false;
            readChars(mCmdChar);
            readChars(mChecksumChar);
            readChars(mAddrChar);
            readChars(mSettingsChar);
        }

        @Override
            public void onDiscoverCharacteristicsResult() {
                // IDLE only assigns the five characteristic fields by UUID; the other states act
                // on the value just read.
                switch(mState) {
                    case IDLE:
                        Log.i(TAG, "Fw Idle");
                        for (BluetoothGattCharacteristic c : mCharList) {
                            String us = c.getUuid().toString();
                            if (us.equals(fwLoadAddressUUID)) {
                                mAddrChar = c;
                            } else if (us.equals(fwLoadDataUUID)) {
                                mDataChar = c;
                            } else if (us.equals(fwLoadChecksumUUID)) {
                                mChecksumChar = c;
                            } else if (us.equals(fwLoadCommandUUID)) {
                                mCmdChar = c;
                            }
                            else if (us.equals(fwLoadSettingsUUID)) {
                                mSettingsChar = c;
                            }
                        }
                        break;
                    case INIT_CHECK_VERSION:
                        {
                            // The command characteristic's one-byte reply picks the loader
                            // version. With length bytes 0x00 0x40 0x00 (16384): version 0 uses
                            // offset 112 and size 16384; 0x90/0x91 use offset 16496 and size
                            // 16400; 0x92 uses offset 32896 and size 16400. The size is then
                            // written to the address characteristic.
                            byte[] b = mCmdChar.getValue();
                            if( null != b && 1 == b.length ) {
                                switch( b[0]&0xff ) {
                                    case 0x90:
                                    case 0x91:
                                        mFirmwareLoadVersion = 1;
                                        mFirmwareDataSize = (mManager.getFirmwareImages()[mFirmwareType][0] & 0xff | (mManager.getFirmwareImages()[mFirmwareType][1]&0xff)<<8 | (mManager.getFirmwareImages()[mFirmwareType][2]&0xff)<<16);
                                        mFirmwareDataOfs = FIRMWARE_DATA_OFS + mFirmwareDataSize;
                                        mFirmwareDataSize += 16;
                                        break;
                                    case 0x92:
                                        mFirmwareLoadVersion = 2;
                                        mFirmwareDataSize = (mManager.getFirmwareImages()[mFirmwareType][0] & 0xff | (mManager.getFirmwareImages()[mFirmwareType][1]&0xff)<<8 | (mManager.getFirmwareImages()[mFirmwareType][2]&0xff)<<16);
                                        mFirmwareDataOfs = FIRMWARE_DATA_OFS + mFirmwareDataSize*2 + 16;
                                        mFirmwareDataSize += 16;
                                        break;
                                    default:
                                        mFirmwareLoadVersion = 0;
                                        mFirmwareDataSize = (mManager.getFirmwareImages()[mFirmwareType][0] & 0xff | (mManager.getFirmwareImages()[mFirmwareType][1]&0xff)<<8 | (mManager.getFirmwareImages()[mFirmwareType][2]&0xff)<<16);
                                        mFirmwareDataOfs = FIRMWARE_DATA_OFS;
                                        break;
                                }
                                mState = FWS.INIT_READ_CS_SET_ADDR;
                                writeCharInt32Value(mAddrChar, mFirmwareDataSize);
                            }
                        }
                        break;
                    case INIT_READ_CS:
                        {
                            Log.i(TAG, "Fw Init_Read_Cs");
                            // Used below revision 160. The checksum characteristic is compared
                            // with image bytes 16–31. A match starts writing data from address 0.
                            // A mismatch retries once with command 0x22; if the retry is already
                            // spent, the device is erased with 0x1a.
                            byte[] b = mChecksumChar.getValue();
                            byte[] b2 = new byte[16];
                            System.arraycopy(mManager.getFirmwareImages()[mFirmwareType], 16, b2, 0, 16);
                            Log.d(TAG, "Empty Checksum Value:" + hexDump(b) + " " + hexDump(b2));

                            if (Arrays.equals(b, b2)) {
                                mState = FWS.WRITE_DATA_SET_ADDR;
                                mAddr = 0;
                                mFirmwareProgress = 0.0f;
                                writeCharInt32Value(mAddrChar, 0);
                            } else {
                                if (mRetryFirmwareChecksum) {
                                    writeCharInt8Value(mCmdChar, 0x22);
                                    mState = FWS.INIT_READ_CS_SEND_COMMAND;
                                } else {
                                    // Erase device
                                    mState = FWS.ERASE_DEV_SEND_COMMAND;
                                    writeCharInt8Value(mCmdChar, 0x1a);
                                }
                            }
                            mRetryFirmwareChecksum = false;
                        }
                        break;
                    case INIT_CHECK_CS:
                        {
                            // Used from revision 160. 0x22 retries once (address 0 written, then a
                            // re-read) or else reconnects after one second. 0xa2/0xa4 start
                            // writing data, 0xa3/0xa5 erase, and any other reply retries only if a
                            // retry is still allowed.
                            byte[] b = mCmdChar.getValue();
                            int res = 0;
                            if( null != b && 1 == b.length ) {
                                res = b[0]&0xff;
                            }
                            Log.i(TAG, "Fw Init_Check_Cs " + b + " : " + res);
                            switch( res ) {
                                case 0x22:
                                    Log.e(TAG, "T1: " + mRetryFirmwareChecksum);
                                    if (mRetryFirmwareChecksum) {
                                        writeCharInt8Value(mAddrChar, 0);
                                        mState = FWS.INIT_READ_CS_SEND_COMMAND;
                                        break;
                                    }
                                    LeDevice.this.disconnectWaitReconnect(1000);
                                    return;
                                case 0xa2:
                                case 0xa4:
                                    mState = FWS.WRITE_DATA_SET_ADDR;
                                    mAddr = 0;
                                    mFirmwareProgress = 0.0f;
                                    writeCharInt32Value(mAddrChar, 0);
                                    break;
                                case 0xa3:
                                case 0xa5:
                                    mState = FWS.ERASE_DEV_SEND_COMMAND;
                                    writeCharInt8Value(mCmdChar, 0x1a);
                                    break;
                                default:
                                    Log.e(TAG, "T2: " + mRetryFirmwareChecksum);
                                    if (mRetryFirmwareChecksum) {
                                        writeCharInt8Value(mCmdChar, 0x22);
                                        mState = FWS.INIT_READ_CS_SEND_COMMAND;
                                    }
                                    break;
                            }
                            mRetryFirmwareChecksum = false;
                        }
                        break;
                    case READ_CS:
                        {
                            Log.i(TAG, "Fw Read_Cs");
                            // Compares the checksum characteristic with image bytes 32–47. A match
                            // sends command 0x33 and marks the checksum as passed, first zeroing
                            // the power-off timer when device flag 0x40 is set. A mismatch retries
                            // once, then ends loading.
                            byte[] b = mChecksumChar.getValue();
                            byte[] b2 = new byte[16];
                            int len = getCharInt32Value(mAddrChar);
                            System.arraycopy(mManager.getFirmwareImages()[mFirmwareType], 32, b2, 0, 16);
                            Log.d(TAG, "Checksum Value[" + len + "]:" + hexDump(b) + " " + hexDump(b2));

                            if (Arrays.equals(b, b2)) {
                                mState = FWS.WRITE_DEV_SEND_COMMAND;
                                if ((mCmdService.mDeviceFlags & 0x40) != 0) mCmdService.setPowerOffTimer(0);
                                writeCharInt8Value(mCmdChar, 0x33);
                                mFirmwareChecksumPassed = true;
                            } else {
                                if (mRetryFirmwareChecksum) {
                                    writeCharInt8Value(mCmdChar, 0x22);
                                    mState = FWS.READ_CS_SEND_COMMAND;
                                } else {
                                    Log.i(TAG, "1st Firmware Checksum Failed");
                                    mFirmwareLoadActive = false;
                                }
                            }
                            mRetryFirmwareChecksum = false;
                        }
                        break;
                    case CHECK_CS:
                        {
                            Log.i(TAG, "Fw Check_Cs");
                            // The newer-revision form of READ_CS. Unlike INIT_CHECK_CS, 0x22
                            // always goes back to READ_CS_SEND_COMMAND. 0xa3/0xa5 end loading
                            // without a retry.
                            byte[] b = mCmdChar.getValue();
                            int res = 0;
                            if( null != b && 1 == b.length ) res = b[0]&0xff;
                            switch( res ) {
                                case 0x22:
                                    writeCharInt8Value(mAddrChar, 0);
                                    mState = FWS.READ_CS_SEND_COMMAND;
                                    break;
                                case 0xa2:
                                case 0xa4:
                                    mState = FWS.WRITE_DEV_SEND_COMMAND;
                                    if ((mCmdService.mDeviceFlags & 0x40) != 0) mCmdService.setPowerOffTimer(0);
                                    writeCharInt8Value(mCmdChar, 0x33);
                                    mFirmwareChecksumPassed = true;
                                    break;
                                case 0xa3:
                                case 0xa5:
                                    Log.i(TAG, "1st Firmware Checksum Failed");
                                    mFirmwareLoadActive = false;
                                    break;
                                default:
                                    if (mRetryFirmwareChecksum) {
                                        writeCharInt8Value(mCmdChar, 0x22);
                                        mState = FWS.READ_CS_SEND_COMMAND;
                                    }
                                    break;
                            }
                            mRetryFirmwareChecksum = false;
                        }
                        break;
                }
            }

        /**
         * Marks loading active, which stops nextChar from reporting discovery completion. It also
         * asks for a fast link: setBaseRate(400, 20) sends {10, 40, 0, 400}, and latency override
         * is 0. The data size is recomputed from image header bytes 0–2.
         */
        public void continueFwUpdate() {
            mFirmwareLoadActive = true;
            mCmdService.setConnectionConnUpdate(0);
            mCmdService.setBaseRate(400, 20);
            byte[] ctrl = { 0x0f, 0x03 };
            mCmdService.setLatencyControl(ctrl);
            mCmdService.setLatencyOverride(0);
            mFirmwareDataSize = (mManager.getFirmwareImages()[mFirmwareType][0] & 0xff | (mManager.getFirmwareImages()[mFirmwareType][1]&0xff)<<8 | (mManager.getFirmwareImages()[mFirmwareType][2]&0xff)<<16);
        }


        /**
         * Needs a valid, discovered loader and an image for mFirmwareType. It uses the same
         * decision as onReadRevision, but with this image's revision. A true result sets
         * mIgnoreDisconnects to 30, asks the delegate, and makes onCharDiscoveryDone skip setup.
         */
        public boolean requestFirmwareUpdate(){
            if (mIsValid == true && mDiscoveryDone) {
                if (mManager.getFirmwareImages()[mFirmwareType] == null) return false;
                if (mManager.getFirmwareImages()[mFirmwareType].length > 0) {
                    mAddr = 0;
                    mFirmwareProgress = 0.0f;
                    int localRevision = ((mManager.getFirmwareImages()[mFirmwareType][4]&0xff) | (mManager.getFirmwareImages()[mFirmwareType][5]&0xff) << 8);
                    Log.i(TAG, "Fw Start_Update " + mDevice.mAvoidUpdate + " - " + mDevice.mRemoteRevision + " - " + localRevision);
                    if ((!mDevice.mAvoidUpdate && mDevice.mRemoteRevision != 100 && (mDevice.mRemoteRevision < localRevision)) || mForceFirmwareUpdate) {
                        mIgnoreDisconnects = 30;
                        mDevice.mDelegate.didRequestFirmwareUpdate(mDevice);
                        return true;
                    }
                }
            }
            return false;
        }

        public void writeFirmwareBlock() {
            byte[] x = new byte[16];
            // Remaining whole blocks, with anything above 2 cut to 1, so the result is 1 or 2 (0
            // when under 16 bytes remain). Example: size 16400 at address 16368 leaves 32 bytes,
            // giving two blocks. The first goes without response, the second is queued, and mAddr
            // gains 16.
            int blockCount = (mFirmwareDataSize - mAddr) >> 4;

            if( blockCount > 2 ) blockCount = 1;

            // Every block sent is also copied here so the finished upload can be compared with the
            // image; the buffer is allocated with the current data size on first use.
            if(buf == null) {
                buf = ByteBuffer.allocate(mFirmwareDataSize);
            }
            for (int i = 0; i < blockCount; i++) {
                System.arraycopy(mManager.getFirmwareImages()[mFirmwareType], mFirmwareDataOfs + mAddr + (i << 4), x, 0, 16);
                buf.put(x);
                if (i+1 < blockCount) {
                    writeCharValue(mDataChar, x, false);
                } else {
                    writeCharValue(mDataChar, x, true);
                    // With one block, i is 0 and mAddr is unchanged; the write completion then
                    // adds 16. Progress example: 8200 of 16400 reports 50.0.
                    mAddr += i << 4;
                }
            }
            mFirmwareProgress = ((float)(mAddr *100))/mFirmwareDataSize;
            mDevice.mDelegate.didChangeFirmwareUpdateProgress(mDevice, mFirmwareProgress);
        }


        @Override
            public void onCharacteristicWrite(BluetoothGattCharacteristic charac) {
                Log.d(TAG, "FwLoadWriteCharValue ");
                if (mAddrChar.equals(charac) ) {
                    Log.i(TAG, "fwLoadAddressUUID: " + mState);
                    switch(mState) {
                        case INIT_READ_CS_SET_ADDR:
                            // Revision 160 and above writes the initial checksum from image bytes
                            // 80–95 (version 2) or 48–63; older revisions ask for a checksum with
                            // command 0x22 and allow one retry.
                            if (mDevice.mRemoteRevision >= 160) {
                                byte[] b2 = new byte[16];
                                if( 2 == mFirmwareLoadVersion ) {
                                    System.arraycopy(mManager.getFirmwareImages()[mFirmwareType], 80, b2, 0, 16);
                                } else {
                                    System.arraycopy(mManager.getFirmwareImages()[mFirmwareType], 48, b2, 0, 16);
                                }
                                writeCharValue(mChecksumChar, b2, true);
                                mState = FWS.INIT_WRITE_CS;
                            } else {
                                mRetryFirmwareChecksum = true;
                                writeCharInt8Value(mCmdChar, 0x22);
                                mState = FWS.INIT_READ_CS_SEND_COMMAND;
                            }
                            break;
                        case INIT_READ_CS_SEND_COMMAND:
                            // Reached when the retry path writes 0 to the address characteristic:
                            // the read batch is judged by the CHECK or READ state that matches the
                            // revision.
                            if(mDevice.mRemoteRevision >= 160) mState = FWS.INIT_CHECK_CS; else mState = FWS.INIT_READ_CS;
                            discoverChars();
                            break;
                        case WRITE_DATA_SET_ADDR:
                            mState = FWS.WRITE_DATA_SET_SETTINGS;
                            writeCharInt8Value(mSettingsChar, 3);
                            break;
                        case READ_CS_SEND_COMMAND:
                            if(mDevice.mRemoteRevision >= 160) mState = FWS.CHECK_CS; else mState = FWS.READ_CS;
                            discoverChars();
                            break;
                    }
                }
                else if (mDataChar.equals(charac) ) {
                    Log.i(TAG, "fwLoadDataUUID: " + mState);
                    // In WRITE_CS a completed data write is followed by the final checksum, taken
                    // from image bytes 96–111 (version 2) or 64–79.
                    if (mState == FWS.WRITE_CS) {
                        byte[] b2 = new byte[16];
                        if( 2 == mFirmwareLoadVersion ) {
                            System.arraycopy(mManager.getFirmwareImages()[mFirmwareType], 96, b2, 0, 16);
                        } else {
                            System.arraycopy(mManager.getFirmwareImages()[mFirmwareType], 64, b2, 0, 16);
                        }
                        writeCharValue(mChecksumChar, b2, true);
                        mState = FWS.WRITE_CS;
                    } else if (FWS.WRITE_DATA == mState) {
                        // Each completed block advances 16 bytes; the next block is sent until the
                        // size is reached.
                        mAddr += 16;
                        mFirmwareProgress = ((float)(mAddr *100))/mFirmwareDataSize;
                        if (mAddr < mFirmwareDataSize) {
                            writeFirmwareBlock();
                        } else {
                            // Compares everything sent with the image slice at mFirmwareDataOfs;
                            // the result is only logged and does not change the next step.
                            if (buf != null) {
                                byte[] temp = new byte[mFirmwareDataSize];
                                System.arraycopy(mManager.getFirmwareImages()[mFirmwareType], mFirmwareDataOfs, temp, 0, mFirmwareDataSize);
                                if (Arrays.equals(buf.array(), temp)) {
                                    Log.e(TAG, "FITS");
                                } else {
                                    // Firmware sent differs from the firmware file
                                    Log.e(TAG, "FAILED");
                                }
                            }
                            // Revision 160 and above writes the final checksum and waits for that
                            // write; older revisions ask for the checksum with 0x22 and allow one
                            // retry.
                            if (mDevice.mRemoteRevision >= 160) {
                                byte[] b2 = new byte[16];
                                if( 2 == mFirmwareLoadVersion ) {
                                    System.arraycopy(mManager.getFirmwareImages()[mFirmwareType], 96, b2, 0, 16);
                                } else {
                                    System.arraycopy(mManager.getFirmwareImages()[mFirmwareType], 64, b2, 0, 16);
                                }
                                writeCharValue(mChecksumChar, b2, true);
                                mState = FWS.WRITE_CS;
                            } else {
                                mRetryFirmwareChecksum = true;
                                writeCharInt8Value(mCmdChar, 0x22);
                                mState = FWS.READ_CS_SEND_COMMAND;
                            }
                        }
                    }
                }
                else if (mChecksumChar.equals(charac) ) {
                    Log.i(TAG, "fwLoadChecksumUUID: " + mState);
                    // After either checksum write, command 0x22 is sent with one retry allowed,
                    // and the next state depends on which checksum was written.
                    if(FWS.INIT_WRITE_CS == mState) {
                        mRetryFirmwareChecksum = true;
                        writeCharInt8Value(mCmdChar, 0x22);
                        mState = FWS.INIT_READ_CS_SEND_COMMAND;
                    } else if (FWS.WRITE_CS == mState) {
                        mRetryFirmwareChecksum = true;
                        writeCharInt8Value(mCmdChar, 0x22);
                        mState = FWS.READ_CS_SEND_COMMAND;
                    }
                }
                else if (mCmdChar.equals(charac) ) {
                    Log.i(TAG, "fwLoadCommandUUID: " + mState);
                    switch(mState) {
                        // After the version query command, the reads are judged in
                        // INIT_CHECK_VERSION.
                        case INIT_CHECK_VERSION:
                            discoverChars();
                            break;
                        case INIT_READ_CS_SEND_COMMAND:
                            if(mDevice.mRemoteRevision >= 160) mState = FWS.INIT_CHECK_CS; else mState = FWS.INIT_READ_CS;
                            discoverChars();
                            break;
                        case READ_CS_SEND_COMMAND:
                            if(mDevice.mRemoteRevision >= 160) mState = FWS.CHECK_CS; else mState = FWS.READ_CS;
                            discoverChars();
                            break;
                        case WRITE_DEV_SEND_COMMAND:
                            // After command 0x33, loading ends, the bond is marked for removal and
                            // the delegate is told. The wait before reconnecting is 10 seconds
                            // above revision 200 and 25 seconds otherwise.
                            mState = FWS.WAIT_DISCONNECT_DEV;
                            mFirmwareLoadActive = false;
                            mDevice.mRemoveBond = true;
                            mDevice.mDelegate.didFinishFirmwareUpdate(mDevice);
                            if (mDevice.mRemoteRevision > 200)
                                disconnectWaitReconnect(10000); //wait 10 sec
                            else
                                disconnectWaitReconnect(25000); //wait 25 sec
                            break;
                        case ERASE_DEV_SEND_COMMAND:
                            // Erase follows the same reconnect path, but does not report a
                            // finished update.
                            mState = FWS.WAIT_DISCONNECT_DEV;
                            mFirmwareLoadActive = false;
                            mDevice.mRemoveBond = true;
                            if (mDevice.mRemoteRevision > 200)
                                disconnectWaitReconnect(10000); //wait 10 sec
                            else
                                disconnectWaitReconnect(25000); //wait 25 sec
                            break;
                    }
                }
                else if (mSettingsChar.equals(charac) ) {
                    Log.i(TAG, "fwLoadSettingsUUID: " + mState);
                    switch(mState) {
                        case WRITE_DATA_SET_SETTINGS:
                            // Settings written: data streaming starts, and buf is cleared so it
                            // holds only this run's blocks.
                            mState = FWS.WRITE_DATA;
                            if (buf != null) buf.clear();
                            writeFirmwareBlock();
                            break;
                    }
                }
                super.onCharacteristicWrite(charac);
            }
    }

    /**
     * Records the earliest reconnect time, now plus delay, then returns the inverse of
     * handleDisconnect.
     */
    protected boolean disconnectWaitReconnect(long delay) {
        mConnectionWaitTime = System.currentTimeMillis() + delay;
        if (handleDisconnect()) return false; 
        return true;
    }

    /**
     * Needs the link-info characteristics to be known. Rates are pushed first: the user base rate
     * normally, or 20 during firmware work. The first link characteristic's notifications are then
     * switched locally, and the config descriptor write goes through the owning service's queue.
     * Returns true once past the null checks, even if no descriptor was written.
     */
    protected boolean startNotifications(boolean enable) {
        if (mLinkInfoService == null) return false;
        if (mLinkInfoService.mCharList == null) return false;

        if (enable) {
            if (!mFirmwareLoadActive && !mRequestFirmwareUpdate) {
                mCmdService.setBaseRate(400, mBaseRate);
            } else {
                mCmdService.setBaseRate(400, 20);
            }
            mCmdService.setLatency(mLatency);
        }

        BluetoothGattCharacteristic charac = mLinkInfoService.mCharList.get(0);
        if (charac == null) return false;

        if (mBluetoothGatt.setCharacteristicNotification(charac, enable)) {
            List<BluetoothGattDescriptor> descList = charac.getDescriptors();
            if (descList.size() > 0) {
                // client characteristic configuration descriptor
                BluetoothGattDescriptor clientConfig = descList.get(0);
                if (clientConfig == null) return false;

                mLinkInfoService.mWatcherEnabled = enable;
                if (enable) {
                    clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                Log.i(TAG, "Write Descriptor");
                // The service is looked up through the manager's map by the characteristic's GATT
                // service, so the descriptor write joins the shared queue.
                LeTagService tagService = mManager.mServiceGattMap.get(charac.getService());
                tagService.writeDescriptors(clientConfig);
            }
        }
        return true;
    }

    public abstract void reset();

    public abstract boolean handleConnect();

    public abstract boolean handleDisconnect();

    public abstract boolean isConnected();
    public abstract boolean isConnecting();
    public abstract boolean isBonding();
    public abstract boolean isBonded();

    public void setFirmwareLoadActive(boolean active) {
        mFirmwareLoadActive = active;
    }
    public abstract boolean isFirmwareLoadActive();
    public abstract boolean isDiscoverCharExpired();
    public abstract boolean isDiscoveryDone();

    /**
     * Clears the disconnect allowance set by requestFirmwareUpdate, sets up the link for loading,
     * then tells the delegate.
     */
    public void startFirmwareUpdate() {
        mIgnoreDisconnects = 0;
        mFwLoadService.continueFwUpdate();
        mDelegate.didStartFirmwareUpdate(this);
    }
    public abstract void setSyncFeed();
    public abstract boolean isSyncFeedActive();
    public abstract BluetoothDevice getBtDevice();

    protected abstract void addGattService(Object g, LeTagService t);

    /**
     * nextChar and writeCharValue send through this object; while it is null, queued operations
     * are not issued.
     */
    BluetoothGatt mBluetoothGatt = null;
    ArrayList<LeTagService> mServices;
    protected int mConnectionState = -1;
    protected int mConnectionAttemptCnt;
    protected int mReadCharFail = 0;
    protected int mWriteCharFail = 0;
    protected int mStateChangeFail = 0;
    protected long mServiceDiscoveryTime = 0L;
    protected long mDisconnectTimeout = 0L;
    protected Object lockBluetoothGatt = new Object();
    protected LeDeviceManager mManager;
    public boolean mDeviceIdSet = false;

    /**
     * mLastAuthKey is assigned by reference to mDeviceAuthKey or mAuthKey. The setters copy into
     * the existing arrays, so a new key written later also changes mLastAuthKey's content.
     */
    protected byte[] mLastAuthKey = null;
    protected byte[] mAuthKey = null;
    protected byte[] mDeviceAuthKey = null;
    protected byte[] mAdvertisementKey = null;
    protected boolean mFakeAuth = false;
    protected short mFirmwareType;
    protected boolean mFirmwareLoadActive = false;
    protected boolean mForceFirmwareUpdate = false;
    protected boolean mFirmwareChecksumPassed = false;
    /**
     * Non-negative while services are discovered one after another; -1 once every requested
     * service has finished.
     */
    protected int mDiscoverCharIndex;
    protected long mConnectionWaitTime = 0;
    boolean mConnectionPending = false;
    protected boolean mRequestFirmwareUpdate = false;
    protected boolean mWasInDiscovery = false;
    protected int mIgnoreDisconnects = 0;
    protected float mFirmwareProgress = -1.0f;
    protected String mAddress;
    protected LeSnfDeviceDelegate mDelegate = null;
    protected CmdService mCmdService;
    protected LinkInfoService mLinkInfoService;
    protected FirmwareLoaderService mFwLoadService;
    /**
     * Holds the firmware blocks sent in the current run, for the final comparison.
     */
    ByteBuffer buf;

    protected boolean mResetSticker = false;
    boolean mIsConnected = false;
    boolean mShouldBeConnected = false;
    /**
     * True while the head of mLeTagData has been issued and not yet completed.
     */
    protected boolean mIsPending;

    public String mName;

    /**
     * Bit i stands for service id i. Discovery is complete when the finished mask equals the
     * requested mask.
     */
    protected int mServiceFlags;
    protected int mRequestedServiceFlags;
    public int mCharRetries = 0;
    public int mRssi;
    public boolean mOldSticker = false;
    public boolean mRequestBond = false;
    int mSwRevision = -1;
    int mLatency = 0;
    int mBaseRate = 120;
    protected int mConnectCounter = 0;
    String mUUID;
    int mFwLoadState;
    int mFwLoadProcess;
    int mFirmwareSize;
    Timer mDiscoveryTimer;
    String mDeviceDescription;

    /**
     * Firmware type constants used as indices into the manager's image array; leFirmwareUnkown
     * marks a type not yet learned.
     */
    protected final static int LeFirmwareCR2016a2032 = 0;
    protected final static int LeFirmwareCR2477 = 1;
    protected final static int leFirmwareUnkown = 0xff;
    protected static final int USER_ADV_DATA_NUM_RAW_PACKETS = 6;
    protected static final int USER_ADV_DATA_NUM_PACKETS = 4;
    protected static final int USER_ADV_DATA_MAX_COUNT_RAW = 31;
    protected static final int USER_ADV_DATA_MAX_COUNT = 29;

    /**
     * Service ids: index into mServiceUUIDs and bit position in the service masks.
     */
    protected static final int UUID_LINK_INFO = 0;
    protected static final int UUID_FW_LOADER = 1;
    protected static final int UUID_CSVC = 2;
    protected static final int SERVICE_COUNT = 3;

    protected LinkedList<LeTagData> mLeTagData = null;
    /**
     * onReadRevision pushes CSCMD_ACCEL_CONFIG to the front when the firmware type is unknown.
     */
    public LinkedList<Integer> mReadList = null;

    /**
     * Creates the shared queue, the service list and mReadList, and starts with the firmware type
     * unknown. The service objects are not created here.
     */
    public LeDevice(LeDeviceManager manager, LeSnfDeviceDelegate delegate) {
        mManager = manager;
        mDelegate = delegate;
        mServices = new ArrayList<LeTagService>();
        mLeTagData = new LinkedList<LeTagData>();
        mRssi = -1;
        mConnectCounter = 0;
        mFirmwareType = leFirmwareUnkown;
        mReadList = new LinkedList<Integer>();
    }

    /**
     * Statuses 5 and 137 are reported as an authentication failure and end the connection; any
     * other status sends the same queued read again.
     */
    public void onCharacteristicReadFail(LeTagService leTagService, int status) {
        if (status != 5 && status != 137) {
            leTagService.retryChar();
        } else {
            mDelegate.didFailAuthentication(leTagService.mDevice, new byte[0]);
            handleDisconnect();
        }
    }

    /**
     * Status 13 asks the delegate for a firmware update, and the head operation is neither retried
     * nor removed; other statuses retry it.
     */
    public void onCharacteristicWriteFail(LeTagService leTagService, int status) {
        if (status == 13) {
            mDelegate.requireFirmwareUpdate(this);
        } else {
            leTagService.retryChar();
        }
    }

    /**
     * resetWatcher decides for itself whether a watcher command is due, so this can be called at
     * any time.
     */
    public void onStackTimer() {
        mCmdService.resetWatcher();
    }

    /**
     * With noUpdate false, a firmware update offer takes priority and setup is skipped. Otherwise
     * the disconnect allowance is cleared and command setup runs.
     */
    public void onCharDiscoveryDone(boolean noUpdate) {
        setSyncFeed();

        if (!noUpdate && mFwLoadService.requestFirmwareUpdate()) return;
        Log.i(TAG, "Discovery Done");

        mIgnoreDisconnects = 0;

        mCmdService.doSetup();
    }

    /**
     * Logs length bytes from offset as two-digit lowercase hex with spaces; the range must lie
     * within rec.
     */
    protected void logData(String subTag, byte[] rec, int offset, int length, boolean enable)
    {
        if( !enable ) return;
        StringBuffer output = new StringBuffer();
        for (int i = 0; i < length; ++i) {               
            output.append( String.format("%02x", rec[offset + i] & 0xff ) );
            output.append(" ");
        }
        Log.e(TAG, subTag + output );
    }

    /**
     * Little-endian: {0x34, 0x12} gives 0x1234, and {0xff, 0xff} gives -1 after the cast.
     */
    protected short getShortofByteArray(byte[] data, int offset) {
        int value = data[offset] & 0xff;
        value |= (data[offset + 1] & 0xff) << 8;
        return (short) value;
    }

    /**
     * Little-endian 32-bit: {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
     */
    protected int getIntofByteArray(byte[] data, int offset) {
        int value = data[offset] & 0xff;
        value |= (data[offset + 1] & 0xff) << 8;
        value |= (data[offset + 2] & 0xff) << 16;
        value |= (data[offset + 3] & 0xff) << 24;
        return value;
    }


    protected void setConnBusy(boolean busy) {
        Log.d(TAG, "ConnBusy: " + busy);
        mManager.mConnBusy = busy;
    }

    public void setResetSticker(boolean enable) {
        mResetSticker = enable;
    }

    public void setForceFirmwareUpdate(boolean enable) {
        mForceFirmwareUpdate = enable;
    }


    public boolean isResetSticker() {
        return mResetSticker;
    }

    public void readBattery() {
        mCmdService.readBattery();
    }

    public void readAdvertisementSettings() {
        mCmdService.readAdvertisementSettings();
    }

    public void setAlertLevel(int level) {
        mCmdService.setImmediateAlertLevel(level);
    }

    public void setPowerOffTimer(int timer) {
        mCmdService.setPowerOffTimer(timer);
    }

    public void readTemperature() {
        mCmdService.readTemperature();
    }

    public void setBroadcastRate(int timeout, int rate) {
        mCmdService.setBaseRate(timeout, rate);
    }

    public void setLatency(int latency) {
        mLatency = latency;
        mCmdService.setLatency(latency);
    }

    /**
     * Intervals outside 20..400 are ignored; an accepted one is kept for later startNotifications
     * calls and sent at once.
     */
    public void setBaseInterval(int interval) {
        if(interval < 20 || interval > 400 )
            return;

        mBaseRate = interval;
        mCmdService.setBaseRate(400, interval);
    }

    public void setPairingRssi(int level) {
        mCmdService.setPairingRssi(level);
    }

    /**
     * Only 16-byte keys pass. When index has bit 7 set, a copy is kept in mAdvertisementKey before
     * sending.
     */
    public boolean writeAdvertisementKey(byte[] key, byte index) {
        if( key.length != 16 ) return false;
        if( 0 != (index & 0x80 )) {
            mAdvertisementKey = Arrays.copyOf(key, 16);
        }

        return mCmdService.setAdvertisementKey(key, index);
    }

    public void readAdvertisementKey() {
        mCmdService.sendReadCommand(CmdService.CSCMD_USER_ADV_KEY);
    }

    public void disableBroadcastKey() {
        mCmdService.disableBroadcastKey();
    }

    /**
     * Stores the key locally and sets mFakeAuth, so a zero challenge is answered with the key
     * frame. Nothing is sent to the device here.
     */
    public void setAuthenticationKey(byte[] key) {
        if(key.length != 16) return;
        mFakeAuth = true;

        if( mAuthKey == null ) {
            mAuthKey = new byte[16];
        }
        System.arraycopy(key, 0, mAuthKey, 0, 16);
    }

    public void setDeviceAuthenticationKey(byte[] key) {
        if(key.length != 16) return;

        if( mDeviceAuthKey == null ) {
            mDeviceAuthKey = new byte[16];
        }
        System.arraycopy(key, 0, mDeviceAuthKey, 0, 16);
    }

    // store the password and send it to the device.
    public void writeDeviceAuthenticationKey(byte[] key) {
        if(key.length != 16) return;

        // Marks the device as authenticated and the key as the current one before sending, so the
        // handshake state matches the new key.
        mCmdService.mWriteKey = true;
        mCmdService.mAuthDone = true;
        if( mDeviceAuthKey == null ) {
            mDeviceAuthKey = new byte[16];
        }
        System.arraycopy(key, 0, mDeviceAuthKey, 0, 16);
        mLastAuthKey = mDeviceAuthKey;
        mCmdService.setDeviceAuthKey(key);
    }

    /**
     * Returns the internal array itself, so changes made by the caller affect the stored key.
     */
    public byte[] getAuthenticationKey() {
        if(mAuthKey == null ) return null;
        if(mAuthKey.length != 16) return null;

        return mAuthKey;
    }

    public void writeAuthenticationKey(byte[] key) {
        if(key.length != 16) return;

        // Same steps as writeDeviceAuthenticationKey, but for the user key, and the stored array
        // is what gets sent.
        mCmdService.mWriteKey = true;
        mCmdService.mAuthDone = true;
        if( mAuthKey == null ) {
            mAuthKey = new byte[16];
        }
        System.arraycopy(key, 0, mAuthKey, 0, 16);
        mLastAuthKey = mAuthKey;
        mCmdService.setAuthKey(mAuthKey);
    }

    public boolean setDeviceTime(int time) {
        return mCmdService.setDeviceTime(time);
    }

    public void getDeviceTime() {
        mCmdService.readDeviceTime();
    }

    public void closeConnection() {
        mCmdService.closeConnection();
    }
    static byte CSCMD_CEMU_KEY = 0x30;
    static byte CSCMD_CEMU_DATA = 0x31;
}
