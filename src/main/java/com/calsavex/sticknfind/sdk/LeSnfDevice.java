/*
 * Builds command byte arrays for a Bluetooth LE tag, sends them through the command service and
 * turns the responses into fields and delegate callbacks. Most public writers first check that the
 * service exists, that its UUID value map is set, that it is valid and that it knows the IO
 * characteristic, and return false otherwise. Calibration bytes, the RSSI calibration arrays,
 * device type and the temperature log block counter are shared between the writers and the inner
 * SnfCmdService. That service resets state in initCommunication, queues reads in doCommonSetup,
 * dispatches read responses in didReadCmdValue and write completions in callbackCommand. A
 * temperature log read is a chain: each response requests the next block until the device reports
 * an end status.
 */
package com.calsavex.sticknfind.sdk;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>The LeSnfDevice class represents a stick'n'find sticker object (subclass of {@link LeDevice}) and
 * adds the commands and attributes specific to stick'n'find devices.</p>
 */
public abstract class LeSnfDevice extends LeDevice {

    /** constant representing a transmit power index of -40 dBm */
    public static final int LeSnfDeviceTxPowerNeg40dBm =	0x0;
	/** constant representing a transmit power index of -20 dBm */
    public static final int LeSnfDeviceTxPowerNeg20dBm =	0x1;
	/** constant representing a transmit power index of -16 dBm */
    public static final int LeSnfDeviceTxPowerNeg16dBm =	0x2;
	/** constant representing a transmit power index of -12 dBm */
    public static final int LeSnfDeviceTxPowerNeg12dBm =	0x3;
	/** constant representing a transmit power index of  -8 dBm */
    public static final int LeSnfDeviceTxPowerNeg8dBm = 	0x4;
	/** constant representing a transmit power index of  -4 dBm */
    public static final int LeSnfDeviceTxPowerNeg4dBm = 	0x5;
	/** constant representing a transmit power index of   0 dBm */
    public static final int LeSnfDeviceTxPower0dBm = 		0x6;
	/** constant representing a transmit power index of  +4 dBm */
    public static final int LeSnfDeviceTxPowerPos4dBm = 	0x7;
	/** constant representing the default transmit power of the target device. */
    public static final int LeSnfDeviceTxPowerDefault =     -1;

	/** constant representing the battery type cannot be retrieved */
    public static final int LeSnfDeviceBatteryTypeUnknown = 0xff;
	/** constant representing the CR2016 battery type */
    public static final int LeSnfDeviceBatteryTypeCR2016 = 0;
	/** constant representing the CR2032 battery type */
    public static final int LeSnfDeviceBatteryTypeCR2032 = 1; 
	/** constant representing the CR2477 battery type */
    public static final int LeSnfDeviceBatteryTypeCR2477 = 2; 

	/** constant representing the unknown hardware type */
    public static final int LeSnfDeviceTypeUnknown = 0xff;
	/** constant representing the 24mm stick'n'find sticker */
    public static final int LeSnfDeviceTypeTag24mm = 0x1;
	/** constant representing the 27mm stick'n'find sticker */
    public static final int LeSnfDeviceTypeTag27mm = 0x2;
	/** constant representing the CC type with 24mm stick'n'find sticker */
    public static final int LeSnfDeviceTypeTagCC24mm = 0x21;
	/** constant representing the CC type with 27mm stick'n'find sticker */
    public static final int LeSnfDeviceTypeTagCC27mm = 0x22;
	/** constant representing the BLE to WiFi device */
    public static final int LeSnfDeviceTypeBle2Wifi = 0x28;

	/** constant representing the buzzer capability */
    public static final int LeSnfDeviceCapBuzzer      = 1;
	/** constant representing the led capability */
    public static final int LeSnfDeviceCapLed         = 2;
	/** constant representing the accelerometer capability */
    public static final int LeSnfDeviceCapAccel       = 4;
	/** constant representing the external temperature sensor capability */
    public static final int LeSnfDeviceCapExtTempSensor = 8;

	/** constant to identify the battery level in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynBatteryLevel = 1;
	/** constant to identify the battery voltage in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynBatteryVoltage = 2;
	/** constant to identify the temperature in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynTemperature = 3;
	/** constant to identify the link loss counter in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynLinkLossCounter = 4;
	/** constant to identify the count of discovered devices in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynScanDeviceCount = 5;
	/** constant to identify the last scan time in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynScanTime = 6;
	/** constant to identify the state time in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynStateTime = 7;
	/** constant to identify the gateway id in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynGbcnID = 8;
	/** constant to identify the gateway MAC in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynGbcnMAC = 9;
	/** constant to identify the RSSI value in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynRssiValue = 12;
	/** constant to identify the RSSI calibration value in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynRssiCalibration = 13;
	/** constant to identify the RSSI calibrated channel in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynRssiCalibrationCh = 14;
	/** constant to identify the RSSI calibrated channel ID in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynRssiCalibrationChId = 15;
	/** constant to identify the RSSI with decimal place value in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynRssiValueDec3B = 16;
	/** constant to identify the gateway id (version 2) in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynGbcnIDV2 = 17;


	/** constant to identify the button press counter in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynButtonCounter = 32;
	/** constant to identify the number of device startups in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynStartupCounter = 36;
	/** constant to identify a packet counter in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynPacketCounter = 40;
	/** constant to identify the number of sent advertisements in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynAdvCounter = 44;
	/** constant to identify the scan counter in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynScanCounter = 48;
	/** constant to identify the firmware revision in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynFirmwareRevision = 52;
	/** constant to identify the local device time in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynSystemTime = 56;
	/** constant to identify the tap counter in a device's BROADCAST advertisement data */
    public static final int LeSnfDeviceBroadcastV2dynTapCounter = 60;


    /**
     * Advertisement kinds; the id is shifted into bits 5 and 6 of the slot configuration byte
     * built in setAdvertisementData_v2.
     */
    public enum ADV_TYPE {
        ADV_CONNECTABLE(0),
        ADV_NON_CONNECTABLE(1),
        ADV_SCANABLE(2);

        /**
         * Two-bit value placed on the wire; ids above 3 would spill into bit 7 of the
         * configuration byte.
         */
        private final int id;

        ADV_TYPE(int id) {
            this.id = id;
        }

        /**
         * Package-private accessor, used only when composing the configuration byte.
         */
        int getValue() {
            return id;
        }
    }
	
	// advertisment encoded payload structure, see setAdvertisementData_v2 method
	public static final int sBeaconPayload_adv_dynOfs = 16;
	/**
	 * Together with sBeaconPayload_adv_dynOfs this marks payload bytes 16 to 23 as the region the
	 * device fills with dynamic data.
	 */
	public static final int sBeaconPayload_adv_dynLength = 8;
	/**
	 * The encrypted region starts at byte 12 and covers 12 bytes, so it spans the four id bytes
	 * and the dynamic region and ends just before byte 24.
	 */
	public static final int sBeaconPayload_adv_encOfs = 12;
	public static final int sBeaconPayload_adv_encLength = 12;
	/**
	 * First byte of the four-byte id written in reversed order by writeSnfBeaconPacketWithId.
	 */
	public static final int sBeaconPayload_adv_idOfs = 12;
	/**
	 * Single byte right after the encrypted region, taken from the first byte of the second id
	 * string.
	 */
	public static final int sBeaconPayload_adv_id2Ofs = 24;

	// structure of RSSI calibration data block
	public static final int MFG_RSSI_DATA_MAGIC = 0xaa5543f1;
	/**
	 * Only when both this version and the magic match the values read from the CSCMD_RSSI_CAL
	 * response are the stored per-device transmit values used for iBeacon power calibration.
	 */
	public static final int MFG_RSSI_DATA_VERSION = 2;

	/**
	 * Needs the device manager and a delegate of the stick'n'find type, because the response
	 * handlers call stick'n'find specific delegate methods.
	 */
	public LeSnfDevice( LeDeviceManager manager, LeSnfDeviceDelegate delegate ) {
		super(manager, delegate);
		mBroadcastAdTypeRequest = false;

		// Queues the device ID read; doCommonSetup later walks mReadList and sends one read
		// command per entry.
		mReadList.add( CmdService.CSCMD_DEVICE_ID );
	}

	/**
	 * <p>aesEncryptBlock method is used to do AES encryption and decryption of a 16 byte block.</p>
	 *
	 * @param blockBytes
	 *             source data to be encrypted or decrypted
	 * @param secretKeyBytes
	 *             16 bytes long secret key
	 * @param decrypt
	 *             true to enable decryption, false to enable encryption
	 * @return resulting data, or null on failure
	 */
	public byte[] aesEncryptBlock(byte[] blockBytes, byte[] secretKeyBytes, boolean decrypt)
	{
		// The same key spec serves both directions; only the cipher mode changes.
		SecretKeySpec skeySpec = new  SecretKeySpec(secretKeyBytes,"AES/ECB/NoPadding" );
		try {
			// ECB without padding requires the input length to be a multiple of 16 bytes,
			// otherwise doFinal throws IllegalBlockSizeException and the method returns null.
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");

			if( decrypt ) {
				cipher.init(cipher.DECRYPT_MODE, skeySpec);
			} else {
				cipher.init(cipher.ENCRYPT_MODE, skeySpec);
			}
			// For a 16-byte input the result is exactly 16 bytes, which the broadcast key
			// challenge handler copies into its reply.
			return cipher.doFinal(blockBytes);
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
		// Reached only after one of the listed exceptions; callers get null instead of an
		// exception.
		return null;
	}

	// time of the last sync feed
	long mLastSyncTimeFeed = 0;

	// internal function, set timestamp of last sync feed
	@Override
    public void setSyncFeed() {
		// Wall-clock milliseconds; isSyncFeedActive compares against this value.
		mLastSyncTimeFeed = System.currentTimeMillis();
	}

	// internal function, check if last sync feed time is at least 10sec in the past, return false if so
	@Override
	public boolean isSyncFeedActive() {
		// Example: a feed at time T reports active up to T+9999 ms and inactive from T+10000 ms
		// on; before any feed the stored 0 makes it inactive.
		if( (System.currentTimeMillis() - mLastSyncTimeFeed) < 10000 ) {
			return true;
		}
		return false;
	}

	// assembles CEMU encrypted payload and sends it to the device
	public void sendCC(int[] data, int wlen ) {
		byte[] myKey = {0,0,0,0,0,0,0,0, 0,0,0,0,0,0,0,0};
		// Rounds the word count up past the next multiple of four: wlen 3 gives 4, wlen 4 and 5
		// both give 8, and wlen 0 still gives 4.
		int blen = (wlen + 4) & (~3);
		// Four bytes per rounded word plus one command byte and a 16-byte first block; since 4
		// times a multiple of 4 is a multiple of 16, everything after the command byte splits into
		// whole 16-byte blocks, e.g. wlen 5 gives 49 bytes.
		blen = 4 * blen + (16 + 1);
		byte[] myCmd = new byte[blen];
		Arrays.fill( myCmd, (byte)0);
		// The command byte stays outside the block chain, which starts at index 1.
		myCmd[0] = CSCMD_CEMU_DATA;
		int idx = 1;
		// A fresh random first block makes each encrypted command differ even for equal data.
		Random rnd = new Random();
		for(int i=0;i<16;i++) {
			myCmd[idx++] = (byte)rnd.nextInt();
		}
		// Length byte and three fixed marker bytes follow the random block; the length is stored
		// modulo 256.
		myCmd[idx++] = (byte)wlen;
		myCmd[idx++] = (byte) 0xcb;
		myCmd[idx++] = (byte) 0xa1;
		myCmd[idx++] = (byte) 0x58;
		// Each word is stored little-endian; bytes after the last word stay zero up to the end of
		// the rounded size.
		for(int v=0;v<wlen;v++) {
			myCmd[idx] = (byte)data[v];
			myCmd[idx+1] = (byte)(data[v]>>8);
			myCmd[idx+2] = (byte)(data[v]>>16);
			myCmd[idx+3] = (byte)(data[v]>>24);
			idx += 4;
		}

		SecretKeySpec skeySpec = new  SecretKeySpec(myKey,"AES/ECB/NoPadding" );

		// each block is xored with the encryption of the previous block
		for (int v=1;v<((blen-16));v+=16) {
			try {
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(cipher.ENCRYPT_MODE, skeySpec);
				byte[] xBytes = cipher.doFinal( Arrays.copyOfRange(myCmd, v, v+16));
				for(int p=0;p<16;p++) {
					myCmd[v+16+p] ^= xBytes[p];
				}
			} catch (Exception ex) {
			}
		}
		Log.e("Service.LeDevice","sendcc w:"+wlen+" b:"+blen);

		// The whole buffer, including zero padding, is sent as one raw command.
		mCmdService.sendRawCommand(myCmd);
	}

    /**
	 * <p>enableAcceleration method is used to enable or disable the accelerometer.</p>
	 *
	 * @param string hex string whose first byte is used as configuration value
	 * @param enable true to enable acceleration
	 * @return true if the command was sent, false if the service is not available
     */
	public boolean enableAcceleration(String string,boolean enable) {
		// Null service or map, an invalid service or a missing IO characteristic all end in false
		// without sending.
		if( mCmdService == null ) return false;
		if( mCmdService.mUuidValueMap == null ) return false;
		if( mCmdService.mIsValid ) {
			if( mCmdService.mUuidValueMap.containsKey( CmdService.mIOCharUuid ) ) {
				// Only the first parsed byte is used, so the string needs at least two hex digits.
				byte [] valueArray = toHexByteArray(string);
				byte[] myCmd = {CmdService.CSCMD_ACCEL_CONFIG,1,valueArray[0]};
				// Disabling overwrites the enable byte with 0 and the value byte with 2, so the
				// string value has no effect then.
				if( !enable )
				{
					myCmd[1] = 0;
					myCmd[2] = 2;
				}
				mCmdService.sendRawCommand(myCmd);
				return true;
			}
		}
		return false;
    }

	/** 
	 * <p>This method configures the stick'n'find advertising beacon payload.</p>
	 * 
	 * @param sID_msb Hex string of the four bytes placed at the id offset of the payload
	 * @param sID_lsb Hex string whose first byte is placed at the second id offset of the payload
	 * @param txPower The transmit power used for advertising transmission
	 * @param sBcnSkip Interval skip plus one for the beacon slot, 0 disables the beacon
	 */
	public void writeSnfBeaconPacketWithId(String sID_msb, String sID_lsb, int txPower, int sBcnSkip) {
		// Zero means clear slot 4 only; any other value configures slot 4 with skip sBcnSkip-1 and
		// clears slots 20 and 5.
		if( sBcnSkip != 0 ) {
			// enable beacon feature
			byte[] myPayload = new byte[31];
			// The template is copied as a base so only the id bytes need to be patched.
			System.arraycopy( sBeaconPayload_adv_template, 0, myPayload, 0, sBeaconPayload_adv_template.length);

			// relevant payload data
			byte [] valueArray = toHexByteArray(sID_msb);
			// The four id bytes are stored in reverse order: "01020304" puts 04 03 02 01 at
			// payload bytes 12 to 15.
			myPayload[sBeaconPayload_adv_idOfs+3] = valueArray[0];
			myPayload[sBeaconPayload_adv_idOfs+2] = valueArray[1];
			myPayload[sBeaconPayload_adv_idOfs+1] = valueArray[2];
			myPayload[sBeaconPayload_adv_idOfs+0] = valueArray[3];
			valueArray = toHexByteArray(sID_lsb);
			// Only the first byte of sID_lsb is used, so it needs at least two hex digits.
			myPayload[sBeaconPayload_adv_id2Ofs] = valueArray[0];
			// Slot 4, transmit power limited to its low nibble, dynamic bytes 16 to 23, key index
			// 4, 12 encrypted bytes from offset 12 and 7 result bytes; 12+12+7 is exactly 31, the
			// largest size the range check accepts.
			setAdvertisementData_v2( myPayload, 4, sBcnSkip-1, null, false, ADV_TYPE.ADV_CONNECTABLE, txPower & 0x0f,
					sBeaconPayload_adv_dynOfs, sBeaconPayload_adv_dynLength, 4,
					sBeaconPayload_adv_encLength, sBeaconPayload_adv_encOfs, 7);
			// clear slot 20
			setAdvertisementData_v2(new byte[0],20,0,null,false,ADV_TYPE.ADV_CONNECTABLE,txPower,0,0,0,0,0,0);
			// clear slot 5
			setAdvertisementData_v2(new byte[0],5,0,null,false,ADV_TYPE.ADV_CONNECTABLE,txPower,0,0,0,0,0,0);

			// Sends the same reverse RSSI setting value as writeAdvRssiSettings.
			mCmdService.sendInt8Command( CmdService.CSCMD_ADV_RSSI_SETTINGS, 3 );
		} else {
			// An empty payload makes setAdvertisementData_v2 send all-zero configuration, which
			// clears the slot.
			setAdvertisementData_v2(new byte[0],4,0,null,false,ADV_TYPE.ADV_CONNECTABLE,txPower,0,0,0,0,0,0);
		}
	}

	// template of advertisement payload for snf
	static byte[] sBeaconPayload_adv_template = {
			0x02,0x01,0x06,				// flags
			0x03,0x02,0x04,0x19,		// service UUID 0x1904
			0x17,(byte)0xff,			// manufacturer specific data
			(byte)0xf9,0x00,
			0x13,
			0x01,0x02,0x03,0x04,		// id, see sBeaconPayload_adv_idOfs
			0x38,0x39,0x3a,0x3b,
			0x05,0x02,0x03,0x0f,
			0x00,0x00,0x00,0x00,0x00,0x00,0x00,
	};

	/**
	 * <p>setAdvertisementRate method is used to set the fast and slow advertisement rates, the timeout and tx_power.</p>
	 *
	 * @param rate_fast The advertisement rate before the timeout (0.1 .. 100)
	 * @param rate_slow The advertisement rate after the timeout (0.1 .. 100)
	 * @param timeout The time after which advertisement switches from fast to slow mode (minimum 1)
	 * @param tx_power TX power setting for non-connected advertisement
	 * @return true if advertisement rate was sent to the stick'n'find sticker, false if arguments are out of range or the service is not available
	 */
	public boolean setAdvertisementRate( float rate_fast, float rate_slow,int timeout,int tx_power) {
		// These guards must come first because the later checks read fields of mCmdService.
		if( mCmdService == null ) return false;
		if( mCmdService.mUuidValueMap == null ) return false;
		if( mCmdService.mIsValid ) {
			if( mCmdService.mUuidValueMap.containsKey( CmdService.mIOCharUuid ) ) {
				// Both rates must lie in 0.1 .. 100, which keeps 800/rate between 8 and 8000 and
				// never divides by zero.
				if( rate_fast > 100 )
					return false;
				if( rate_fast < 0.1f )
					return false;
				if( rate_slow > 100 )
					return false;
				if( rate_slow < 0.1f )
					return false;
				if( timeout < 1 )
					return false;
				// The interval is 800 divided by the rate: rate 10 gives 80, rate 0.5 gives 1600.
				int interval_fast = (int)(800 / rate_fast);
				int interval_slow = (int)(800 / rate_slow);
				// The timeout is converted into a count of fast intervals: timeout 30 with
				// interval 80 gives 300; short timeouts with long intervals are raised to at least
				// 1.
				int timeout_fast = (timeout * 800) / interval_fast;
				if( timeout_fast < 1 )
					timeout_fast = 1;
				// 63,072,000 fits comfortably in an int and in the 32-bit field that
				// setAdvertisementSettings writes.
				int delay_slow = 60 * 60 * 24 * 730; // 2 years

				// The fast interval is used as both the base interval and the fast interval; the
				// connection power is fixed at 118.
				setAdvertisementSettings( interval_fast, timeout_fast, interval_fast, delay_slow, interval_slow,
						tx_power,118);
				return true;
			}
		}
		return false;
	}

	/**
	 * <p>readAdvertisementData method requests the advertisement data of a slot.</p>
	 *
	 * @param id The advertisement slot to be read
	 * @return true if the read command was sent, false if the slot is invalid or the service is not available
	 */
	public boolean readAdvertisementData(int id) {
		if( mCmdService == null ) return false;
		if( mCmdService.mUuidValueMap == null ) return false;
		// The low nibble selects the slot and must be 0 to 5, so ids like 16 to 21 also pass; the
		// id is sent as a single byte.
		if( (id & 0x0f) >= 6 ) return false;
		if( mCmdService.mIsValid ) {
			if( mCmdService.mUuidValueMap.containsKey( CmdService.mIOCharUuid ) ) {
				// Two-byte raw read request with the slot id in the second byte.
				byte[] myCmd = {(byte)0x9a,(byte)id};
				mCmdService.sendRawCommand(myCmd);
				return true;
			}
		}
		return false;
	}

	// internally used constant payload to transmit iBeacon
	static byte[] iBeaconBroadcastHeader = {
			0x02,0x01,0x06,0x1a,(byte)0xff,0x4c
			,0x00,0x02,0x15
	};

	/**
	 * <p>setIBeaconAdvertisementDataAtIndex method is used to set UUID, major ID and minor ID of an iBeacon advertisement
	 * into the stick'n'find sticker.</p>
	 *
	 * @param index index of the advertisement slot
	 * @param UUIDString proximity uuid
	 * @param majorID major ID as hex string
	 * @param minorID minor ID as hex string
	 * @param measuredPowerValue offset added to the measured power value (-40 .. 4)
	 * @param sBcnSkip 0 to clear the slot, otherwise the iBeacon payload is written
	 * @return true if iBeacon ad data is set, false if arguments are out of range or the service is not available
	 */
	public boolean setIBeaconAdvertisementDataAtIndex(int index, String UUIDString, String majorID,
                                                  String minorID, int measuredPowerValue, int sBcnSkip) {
		if( mCmdService == null ) return false;
		if( mCmdService.mUuidValueMap == null ) return false;
		if( mCmdService.mIsValid ) {
			if( mCmdService.mUuidValueMap.containsKey( CmdService.mIOCharUuid ) ) {
				// Valid slots are 0 to 5 and 16 to 21: the low nibble must be below 6 and the
				// index below 32.
				if( (index & 0x0f) >= 6 ) return false;
				if( index >= 32 ) return false;
				// The offset range is checked before the base value is chosen and is then added to
				// it.
				if( measuredPowerValue > 4 ) return false;
				if( measuredPowerValue < -40 ) return false;
				int cal = 0;
				// Factory data is used only if the magic and version match and none of the three
				// transmit bytes is 0xff, which reads as -1 in a signed byte.
				if( (MFG_RSSI_DATA_MAGIC == rssi_cal_magic) && (MFG_RSSI_DATA_VERSION == rssi_cal_version) &&
						(-1 != tx_dBm_1m_adv[0]) && (-1 != tx_dBm_1m_adv[1]) && (-1 != tx_dBm_1m_adv[2])) {
					// Integer average of three signed bytes, then negated after adding 10: bytes
					// 60, 62 and 64 average to 62 and give -72.
					cal = (tx_dBm_1m_adv[0] + tx_dBm_1m_adv[1] + tx_dBm_1m_adv[2])/3;
					cal = -(10+cal);
				} else if( -1 == mDeviceType || LeSnfDeviceTypeTag24mm == mDeviceType || LeSnfDeviceTypeTagCC24mm == mDeviceType ) {
					cal = -70;
				} else if( LeSnfDeviceTypeTag27mm == mDeviceType || LeSnfDeviceTypeTagCC27mm == mDeviceType ) {
					cal = -60;
				} else {
					cal = -60;
				}

				// Example: base -70 with measuredPowerValue -2 gives -72, stored as its low byte.
				cal += measuredPowerValue;
				Log.i("Service.LeDevice","iBeacon rssi cal: "+cal);

				// Zero clears the slot instead of writing a payload.
				if( sBcnSkip != 0 ) {
					// enable beacon feature
					int size = 31;
					byte[] myPayload = new byte[size];
					// New arrays are already zero; the bytes after the power byte stay zero up to
					// 31.
					Arrays.fill( myPayload,(byte)0);
					System.arraycopy( iBeaconBroadcastHeader,0,myPayload,0,iBeaconBroadcastHeader.length);
					int txIx = iBeaconBroadcastHeader.length;

					// Byte 1 of the copied header is replaced with a fixed value.
					myPayload[1] = (byte)0x81;
					UUID uuidRandom = UUID.fromString(UUIDString);
					// The UUID is written as 16 big-endian bytes starting at offset 9, right after
					// the header.
					System.arraycopy(toByteArray(uuidRandom),0,myPayload,txIx,toByteArray(uuidRandom).length);
					txIx += toByteArray(uuidRandom).length;
					byte [] valueArray = toHexByteArray(majorID);
					byte [] valueArray2 = toHexByteArray(minorID);

					// Major and minor contribute their first two parsed bytes each, so each string
					// needs four hex digits.
					myPayload[txIx++] = valueArray[0];
					myPayload[txIx++] = valueArray[1];

					myPayload[txIx++] = valueArray2[0];
					myPayload[txIx++] = valueArray2[1];

					// Header, UUID, major, minor and power use 30 bytes; the last of the 31 stays
					// zero.
					myPayload[txIx++] = (byte)(cal&0xff);

					// Same 45-byte frame as setAdvertisementData_v2, but here the configuration
					// word holds only the size 31, with no skip, dynamic or encryption bits, and
					// bytes 6 and 38 stay zero.
					byte myCmd[] = new byte[38 + 7];
					myCmd[0] = CmdService.CSCMD_USER_ADV_DATA;
					myCmd[1] = (byte)(index & 0xff);

					myCmd[2] = (byte)(size&0xff);
					myCmd[3] = (byte)((size>>8)&0xff);
					myCmd[4] = (byte)((size>>16)&0xff);
					myCmd[5] = (byte)((size>>24)&0xff);

					myCmd[6] = (byte)0x0;	// config 1
					System.arraycopy(myPayload,0,myCmd,7,size);
					mCmdService.sendRawCommand(myCmd);
				} else {
					// An empty payload clears the slot; the power index is ignored for empty
					// payloads.
					setAdvertisementData_v2( new byte[0], index, 0, null, false, ADV_TYPE.ADV_CONNECTABLE, LeSnfDeviceTxPowerDefault, 0, 0, 0, 0, 0, 0);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Configures advertisement timings and transmit power.
	 *
	 * @param interval_fast fast advertisement interval
	 * @param timeout_fast timeout after which the fast mode ends
	 * @param interval advertisement interval
	 * @param timeout_slow slow mode timeout
	 * @param interval_slow slow advertisement interval
	 * @param channel_txpower_noconn TX power setting for non-connected advertisement
	 * @param channel_txpower_conn TX power setting for connections
	 */
	public void setAdvertisementSettings(int interval_fast, int timeout_fast,
								  int interval, int timeout_slow,
								  int interval_slow, int channel_txpower_noconn,
								  int channel_txpower_conn) {
		// Unlike setAdvertisementRate this does not test mCmdService for null, so the service must
		// already exist.
		if( mCmdService.mUuidValueMap == null ) return;
		if( mCmdService.mIsValid ) {
			if( mCmdService.mUuidValueMap.containsKey( CmdService.mIOCharUuid ) ) {
				// Little-endian layout: bytes 1 to 6 hold the three 16-bit intervals, 7 and 8 the
				// fast timeout, 9 to 12 the 32-bit slow timeout, 13 and 14 stay zero, then the two
				// power bytes.
				byte myCmd[] = new byte[17];
				myCmd[0] = CmdService.CSCMD_ADV_SETTINGS;
				myCmd[1] = (byte)(interval&0xff);
				myCmd[2] = (byte)((interval>>8)&0xff);
				myCmd[3] = (byte)(interval_fast&0xff);
				myCmd[4] = (byte)((interval_fast>>8)&0xff);
				myCmd[5] = (byte)(interval_slow&0xff);
				myCmd[6] = (byte)((interval_slow>>8)&0xff);
				myCmd[7] = (byte)(timeout_fast&0xff);
				myCmd[8] = (byte)((timeout_fast>>8)&0xff);
				myCmd[9] = (byte)(timeout_slow&0xff);
				myCmd[10] = (byte)((timeout_slow>>8)&0xff);
				myCmd[11] = (byte)((timeout_slow>>16)&0xff);
				myCmd[12] = (byte)((timeout_slow>>24)&0xff);
				myCmd[15] = (byte)(channel_txpower_noconn&0xff);
				myCmd[16] = (byte)(channel_txpower_conn&0xff);
				mCmdService.sendRawCommand(myCmd);
			}
		}
	}

	/** 
	 * <p>setAdvertisementData_v2 method is an enhanced method to set user advertisement data into the stick'n'find sticker.</p>
	 *
	 * This method may be used to transfer stick'n'find beacon packets as well as user defined ones and allows 
	 * slot selection, beacon transmission timing, transmit power and encryption settings.
	 * 
	 * @param payload The bytes of ad data to be transmitted, an empty array clears the slot
	 * @param index Slot index to use for transmission
	 * @param intervalSkip How many beacons intervals to skip between transmissions of slot data
	 * @param deviceAdr Not used
	 * @param isPublic Not used
	 * @param type Defines the attributes of the advertising/scan response. Possible values are defined by {@link ADV_TYPE}
	 * @param txPowerIx The index used for selection of the transmit power. Possible values are {@link #LeSnfDeviceTxPowerNeg40dBm} (or 0x00) .. {@link #LeSnfDeviceTxPowerPos4dBm} (or 0x07), other values select the default.
	 * @param dynOfs Offset of the dynamic data (dynOfs + dynLength must not exceed 31)
	 * @param dynLength size of the dynamic data
	 * @param encrKeyIndex encryption key index to use (0..5)
	 * @param encrLength Length of the encrypted data. The encrLength + encrOfs must fit into the payload, the encrResults1 bytes must fit into the remaining bytes.
	 * @param encrOfs Offset of first encrypted data byte in payload
	 * @param encrResults1 Length of the encryption result
	 * @return true if advertisement data was sent to the stick'n'find sticker, false if arguments are out of range or the service is not available
	 */
	public boolean setAdvertisementData_v2(byte[] payload, int index, int intervalSkip, byte[] deviceAdr, boolean isPublic, ADV_TYPE type, int txPowerIx, int dynOfs, int dynLength, int encrKeyIndex, int encrLength, int encrOfs, int encrResults1) {
		if( mCmdService.mUuidValueMap == null ) return false;
		if( mCmdService.mIsValid ) {
			if( mCmdService.mUuidValueMap.containsKey( CmdService.mIOCharUuid ) ) {
				// Slot rules match setIBeaconAdvertisementDataAtIndex: low nibble below 6 and
				// index below 32.
				if( (index & 0x0f) >= 6 ) return false;
				if( index >= 32 ) return false;
				if( encrKeyIndex >= 6 ) return false;
				// The dynamic region must lie inside the 31-byte payload: offset 16 with length 8
				// passes, offset 25 with length 8 fails.
				if( (dynOfs+dynLength) > 31) return false;
				if( dynLength < 0 ) return false;
				if( dynOfs < 0 ) return false;
				int config1 = 0;
				int scfg1 = 0;
				int scfg2 = 0;

				// An empty payload leaves all three configuration values at zero, which clears the
				// slot.
				if( payload.length != 0 ) {
					int pl = payload.length;
					// Longer payloads are cut to 31 bytes, and the encryption checks below use
					// that cut length.
					if( pl > 31) pl = 31;

					// Bit layout of the configuration word: bits 0 to 4 length, 5 to 9 interval
					// skip, 10 to 14 dynamic offset, 15 to 19 encryption offset, 20 to 24
					// encryption length, 25 to 28 result length, 29 to 31 key index. Values are
					// not masked, so each must fit its field.
					config1 = (pl) | (intervalSkip << 5) | (dynOfs << 10);

					// With encrLength 0 the encryption bits stay zero and the key index is not
					// sent.
					if( encrLength > 0 ) {
						if( (encrOfs + encrLength) > pl ) return false;
						if( (encrOfs + encrLength + encrResults1) > 31 ) return false;
						// Key index 4 lands in bits 29 to 31 and sets the sign bit; the four bytes
						// below are still written as the raw bit pattern.
						config1 |= (encrOfs << 15) | (encrLength << 20) | (encrResults1 << 25) | (encrKeyIndex << 29);
					}

					// The low five bits hold the index of the last dynamic byte: offset 16 with
					// length 8 gives 23.
					if( dynOfs > 0 && dynLength > 0 )
						scfg1 = (dynOfs + dynLength - 1);

					// Bit 7 is always set for a non-empty payload; with type ADV_CONNECTABLE and
					// last dynamic byte 23 the byte is 0x97.
					scfg1 |= 0x80 | (type.getValue() << 5);

					// Stores the power index plus one, so 0 means default: LeSnfDeviceTxPower0dBm
					// (6) is sent as 7 and LeSnfDeviceTxPowerDefault (-1) as 0.
					if( (txPowerIx >= 0) && (txPowerIx < 8) )
						scfg2 = txPowerIx + 1;
				}
				// Frame: command, slot, four configuration bytes, slot configuration byte, 31
				// payload bytes at 7 to 37, power byte at 38; bytes 39 to 44 stay zero.
				byte myCmd[] = new byte[38+7];
				myCmd[0] = CmdService.CSCMD_USER_ADV_DATA;
				myCmd[1] = (byte)(index & 0xff);

				myCmd[2] = (byte)(config1&0xff);
				myCmd[3] = (byte)((config1>>8)&0xff);
				myCmd[4] = (byte)((config1>>16)&0xff);
				myCmd[5] = (byte)((config1>>24)&0xff);

				myCmd[6] = (byte)(scfg1&0xff);
				myCmd[38] = (byte)(scfg2&0xff);

				System.arraycopy(payload,0,myCmd,7,Math.min(payload.length,31));

				mCmdService.sendRawCommand(myCmd);
				return true;
			}
		}
		return false;
	}


	/** 
	 * <p>setTapping method is used to configure tap detection.</p>
	 *
	 * @param noise minimum tap value, must not be greater than constant
	 * @param constant maximum tap value
	 * @param eval_length evaluation interval
	 * @param startMode tapping constant
	 * @return true if the configuration was sent, false if the values are invalid
	 */
	public boolean setTapping(int noise, int constant,int eval_length,int startMode) {
		// -1 in either value is rejected, as is noise above constant; all four values are cut to
		// one byte each. This method does not check the service state.
		if( noise <= constant && noise!=-1 && constant!=-1) {
			byte tapcfg[] = {CmdService.CSCMD_TAP_SETTINGS,(byte)noise,(byte)constant,(byte)eval_length,(byte)startMode};
			mCmdService.sendRawCommand(tapcfg);
			return true;
		}
		return false;
	}

	public boolean factoryReset() {
		if( mCmdService.mUuidValueMap == null ) return false;
		if( mCmdService.mIsValid ) {
			if( mCmdService.mUuidValueMap.containsKey( CmdService.mIOCharUuid ) ) {
				// The command code is followed by four fixed bytes sent unchanged.
				byte myCmd[] = new byte[5];
				myCmd[0] = CmdService.CSCMD_FACTORY_RESET;
				myCmd[1] = (byte)0xa1;
				myCmd[2] = (byte)0x72;
				myCmd[3] = (byte)0x48;
				myCmd[4] = (byte)0x39;
				mCmdService.sendRawCommand(myCmd);
				return true;
			}
		}
		return false;
	}
	
	// used to get 16bytes content from UUID
	protected byte[] toByteArray(UUID uuid){
		// DataOutputStream writes longs big-endian, so the result is the 16 bytes of the UUID in
		// its usual order.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeLong(uuid.getMostSignificantBits());
			dos.writeLong(uuid.getLeastSignificantBits());
		}
		catch (IOException e) { return null; }
		return baos.toByteArray();
	}

	// this method converts hex string into byte content
	protected byte[] toHexByteArray( String s) {
		// Two characters per byte, high nibble first: "0A1b" gives {0x0a, 0x1b}. The string must
		// have an even length.
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	// writes advertisement data without encryption
	public boolean setAdvertisementData(byte[] payload, int special_flags, int index, int dynData, int dynOfs) {
		// Passes zero for all encryption parameters, so the configuration word carries no
		// encryption bits.
		return setEncryptedAdvertismentData(payload,special_flags,index,dynData,dynOfs,
				0,0,0,0);
	}

	public boolean setEncryptedAdvertismentData(byte[] payload, int special_flags, int index, int dynData, int dynOfs,
										 int encrKeyIndex, int encrPayloadOfs, int encrPayloadLength, int encrOutLen) {
		if( mCmdService.mUuidValueMap == null ) return false;
		if( mCmdService.mIsValid ) {
			if( mCmdService.mUuidValueMap.containsKey( CmdService.mIOCharUuid ) ) {
				// This older frame accepts slots 0 to 3, key indexes 0 to 3 and dynamic offsets
				// below 29.
				if( index >= 4 ) return false;
				if( encrKeyIndex >= 4 ) return false;
				if( dynOfs >= 29 ) return false;
				// special_flags becomes the slot configuration byte without any change.
				int scfg1 = special_flags;
				int config1 = 0;
				if( payload.length != 0 ) {
					int pl = payload.length;
					if( pl > 31 ) pl = 31;
					// Same bit positions as setAdvertisementData_v2, with dynData in the interval
					// skip field.
					config1 = (pl) | (dynData << 5) | (dynOfs << 10);

					if( encrPayloadLength > 0 ) {
						if( (encrPayloadOfs + encrPayloadLength) > pl ) return false;
						if( (encrPayloadOfs + encrPayloadLength + encrOutLen) > 31 ) return false;
						// The encryption offset is stored two higher than given: offset 10 is sent
						// as 12 in bits 15 to 19, unlike setAdvertisementData_v2, which stores it
						// unchanged.
						config1 |= ((encrPayloadOfs+2) << 15) | (encrPayloadLength << 20) | (encrOutLen << 25) | (encrKeyIndex << 29);
					}
				}
				// 38-byte frame without the power byte of setAdvertisementData_v2.
				byte myCmd[] = new byte[7+31];
				myCmd[0] = CmdService.CSCMD_USER_ADV_DATA;
				myCmd[1] = (byte)index;

				myCmd[2] = (byte)(config1&0xff);
				myCmd[3] = (byte)((config1>>8)&0xff);
				myCmd[4] = (byte)((config1>>16)&0xff);
				myCmd[5] = (byte)((config1>>24)&0xff);

				myCmd[6] = (byte)(scfg1&0xff);
				System.arraycopy(payload,0,myCmd,7,Math.min(payload.length,31));
				mCmdService.sendRawCommand(myCmd);
				return true;
			}
		}
		return false;
	}

	/**  
	 * setRawTemperature method converts the raw temperature value to Celsius, stores it and notifies the delegate.
	 * @param rawtemp Raw temperature Value 
	 */
	void setRawTemperature( short rawtemp ) {
		// The calibrated value is cut to whole degrees: with no calibration, raw 90 gives 22.5 and
		// is stored as 22.
		mTemperature = (int)getCalibratedTemperatureValue(rawtemp);
		mDelegate.didReadTemperature(this);
	}

	/**
	 * setTemperatureCalibration method computes the user temperature calibration value from the real temperature
	 * and sends it to the stick'n'find sticker.
	 *
	 * @param calibrateVal
	 *            real temperature in the unit of Celsius.
	 *
	 * @return true if the calibration was sent, false if no temperature is known or the service is not available
	 */
	public boolean setTemperatureCalibration(float calibrateVal) {
		if( mCmdService.mUuidValueMap == null ) return false;
		if( mCmdService.mIsValid ) {
			if( mCmdService.mUuidValueMap.containsKey( CmdService.mIOCharUuid ) ) {
				// 0x7fff is the marker set in initCommunication until a temperature has been read.
				if( 0x7fff == mTemperature ) return false;
				// Switches to calibration mode 1, storing the error in quarter degrees: a reading
				// of 24 with a real value of 22 stores 8. The byte cast wraps for errors beyond
				// about 32 degrees.
				Arrays.fill( mTemperatureUserCalibrationValue, (byte)0 );
				mTemperatureUserCalibrationValue[0] = 1;
				mTemperatureUserCalibrationValue[1] = (byte)((mTemperature - calibrateVal)*4);
				byte myCmd[] = new byte[17];
				myCmd[0] = CmdService.CSCMD_TEMPERATURE_CAL;
				// The local block is changed before sending, so later raw readings use the new
				// offset even before the device confirms.
				System.arraycopy(mTemperatureUserCalibrationValue,0,myCmd,1,16);
				mCmdService.sendRawCommand(myCmd);
				return true;
			}
		}
		return false;
	}

	/**
	 * writeTemperatureCalibration method is used to send the stored temperature calibration value to the
	 * stick'n'find sticker.
	 *
	 * @return true if temperature calibration value was sent, false if it is null or the service is not available
     */
	public boolean writeTemperatureCalibration() {
		if( mCmdService.mUuidValueMap == null ) return false;
		if( mCmdService.mIsValid ) {
			if( mCmdService.mUuidValueMap.containsKey( CmdService.mIOCharUuid ) ) {
				// Sends the stored 16-byte block unchanged, for example one received through a
				// CSCMD_TEMPERATURE_CAL read.
				if( mTemperatureUserCalibrationValue == null ) return false;
				byte myCmd[] = new byte[17];
				myCmd[0] = CmdService.CSCMD_TEMPERATURE_CAL;
				System.arraycopy(mTemperatureUserCalibrationValue,0,myCmd,1,16);
				mCmdService.sendRawCommand(myCmd);
				return true;
			}
		}
		return false;
	}

	/**
	 * <p>sendTemperatureLogReadCmd() requests the current block of the temperature log.</p>
	 *
	 * @return true if the command was sent, false if the service is not available
	 */
	protected boolean sendTemperatureLogReadCmd() {
		if( mCmdService.mUuidValueMap == null ) return false;
		if( mCmdService.mIsValid ) {
			if( mCmdService.mUuidValueMap.containsKey( CmdService.mIOCharUuid ) ) {
				Log.e("Test1: ","sendTempLogRead "+mTemperatureLogReadBlock);
				// The block counter is split into an entry number (block >> 2) and a block within
				// the entry in the high nibble of the next byte: block 9 sends entry 2 and 0x10.
				// The last byte is always 16.
				byte[] myCmd = {(byte)0x9f,(byte)(mTemperatureLogReadBlock>>2),
						(byte)((mTemperatureLogReadBlock&3)<<4),(byte)16};
				mCmdService.sendRawCommand(myCmd);
				return true;
			}
		}
		return false;
	}

	// reference temperatures of the calibration points
	protected final float mTemperatureCalPoints[] = { -10,0,0,10,20,30,40,50 };

	/**
	 * The first calibration byte selects the mode: 1 subtracts a quarter-degree offset, 2
	 * interpolates between points, other positive values use a clamped offset, and 0 or negative
	 * values just scale the raw quarter-degree value, e.g. raw 100 gives 25.0.
	 */
	protected float getCalibratedTemperatureValue( int temp ) {
		if( mTemperatureUserCalibrationValue[0] == 1 ) {
			// Example: offset 8 and raw 100 give 0.25 * 92 = 23.0.
			return 0.25f * (temp - mTemperatureUserCalibrationValue[1]);
		} else if( mTemperatureUserCalibrationValue[0] == 2 ) {
			// piecewise linear interpolation between calibration points
			int csTemp = temp * 8;
			int cs = 0;
			while( (cs < 7) && (mTemperatureUserCalibrationValue[1+cs] < csTemp) ) cs++;

			// The segment index is clamped to 1 .. 6, so values outside the stored points use the
			// first or last segment.
			if( cs == 0 )
				cs++;
			else if( 7 == cs )
				cs--;

			// x0 and x1 are the deviations of the stored points from their reference temperatures
			// in 1/32 degree; the slope between them is applied to the distance from the lower
			// point, and the result is subtracted before converting to degrees.
			float x0 = mTemperatureUserCalibrationValue[cs] - mTemperatureCalPoints[cs-1]*32;
			float x1 = mTemperatureUserCalibrationValue[cs+1] - mTemperatureCalPoints[cs]*32;
			float xd = x1 - x0;
			xd /= mTemperatureUserCalibrationValue[cs+1] - mTemperatureUserCalibrationValue[cs];
			x0 += xd * (csTemp - mTemperatureUserCalibrationValue[cs]);
			return (0.03125f * (csTemp - x0));
		} else if( mTemperatureUserCalibrationValue[0] > 0 ) {
			// Offset from the first two bytes; anything outside -64 .. 0 is replaced by -54.
			// Example: bytes 10 and 60 give -50, so raw 100 becomes 12.5.
			int ofs = (mTemperatureUserCalibrationValue[0] - mTemperatureUserCalibrationValue[1]);
			if( ofs < -64 || ofs > 0 )
				ofs = -54;
			return (float)(0.25 * (temp + ofs));
		}
		return (float)(0.25 * temp);
	}

	/**
	 * Header fields of the log entry being read, filled from the first block of each entry.
	 */
	protected int mTemperatureTsDev;
	/**
	 * -1 means the current entry has no usable timestamp, and then its samples are only logged,
	 * not stored.
	 */
	protected int mTemperatureTsUnix = -1;
	protected int mTemperatureStartups;
	protected short mTemperatureInterval = 0;
	/**
	 * Non-null only while a stored entry is being collected, between its first block and its
	 * completion.
	 */
	protected List<Float> mTemperatureValues = null;
	protected List<Float> mTemperatureValuesCal = null;

	// handles one block of the temperature log read response and requests the next block
	protected void didReadTemperatureLogData(byte[] data) {
		// Byte 1 is the status; values 0xfc and above end the read.
		if( data.length < 2 ) return;
		int status = (data[1]&0xff);
		if( status < 0xfc ) {
			int dataIx = 2;

			// first block of an entry starts with a header
			if( (mTemperatureLogReadBlock&3) == 0 ) {
				mTemperatureTsDev = getIntofByteArray( data, 2);
				mTemperatureTsUnix = getIntofByteArray( data, 6);
				mTemperatureStartups = getIntofByteArray( data, 10);
				mTemperatureInterval = getShortofByteArray( data, 14);

				Log.d("Service.LeDevice","log read["+data.length+"]:"+status+" ts: "+mTemperatureTsDev +
						" tsu: "+mTemperatureTsUnix +" su: "+mTemperatureStartups +" intvl: "+mTemperatureInterval );
				dataIx += 16;
			}

			if( data.length > dataIx ) {
				// Lists are created only on an entry's first block and only with a valid
				// timestamp.
				if( (-1 != mTemperatureTsUnix) && ((mTemperatureLogReadBlock&3) == 0) ) {
					mTemperatureValues = new ArrayList<Float>();
					mTemperatureValuesCal = new ArrayList<Float>();
				}

				StringBuffer strBuffer = new StringBuffer();
				strBuffer.append( String.format("%02x",data.length));

				// Two bytes per sample.
				for(int i=dataIx;i<data.length;i+=2) {
					short tx = getShortofByteArray( data,i);
					// Keeps the low 12 bits as a signed value: 0x0FFC becomes -64 after the left
					// shift and -4 after the right shift, which is -1.0 degrees.
					tx <<= 4;
					tx >>= 4;	// sign-extend the 12 bit value

					if( null != mTemperatureValues )
						mTemperatureValues.add( Float.valueOf( tx * 0.25f ) );
					if( null != mTemperatureValuesCal )
						mTemperatureValuesCal.add( Float.valueOf( getCalibratedTemperatureValue(tx)));
					// Log text uses whole quarters: 90 prints as "22.50".
					strBuffer.append( String.format("%d.%d ",tx>>2,25*(tx&3) ) );
				}
				Log.d("Service.LeDevice",strBuffer.toString());
			}
			if( null != mTemperatureValues ) {
				// An entry ends after its fourth block or at a block that carries no samples.
				if( (mTemperatureLogReadBlock & 3) == 3 || (data.length <= dataIx) ) {
					HashMap<String, Object> logEntry = new HashMap<String, Object>();

					// "data" holds the timestamp that LeSnfComparator sorts by.
					logEntry.put("data", new Integer(mTemperatureTsUnix));
					logEntry.put("interval", new Short(mTemperatureInterval));
					// A copy keeps later calibration changes out of entries already logged.
					logEntry.put("calibrationValues", mTemperatureUserCalibrationValue.clone());
					logEntry.put("values", mTemperatureValues);
					logEntry.put("values_cal", mTemperatureValuesCal);

					mTemperatureLog.add(logEntry);

					mTemperatureValues = null;
					mTemperatureValuesCal = null;
					// Setting the low bits to 3 lets the increment below jump to the next entry:
					// an entry ending early at block 5 moves to block 8.
					mTemperatureLogReadBlock |= 3;

					// signal to external
					mDelegate.didUpdateTemperatureLog(this,mTemperatureLog.toArray(new HashMap[mTemperatureLog.size()]));
				}
			}

			// Each response requests the next block, so the read continues until the device
			// returns an end status.
			mTemperatureLogReadBlock++;
			sendTemperatureLogReadCmd();
		} else {
			Log.d("Service.LeDevice", String.format("tlog read[%d]: %x",data.length,status));
			// Puts back con_settings after readTemperatureLog switched to con_settings_fwload.
			mCmdService.writeConSettings(con_settings);
			// Entries are sorted by timestamp only when at least one block was read.
			if( mTemperatureLogReadBlock > 0 ) {
				HashMap[] tempLogArray = mTemperatureLog.toArray(new HashMap[mTemperatureLog.size()]);
				Arrays.sort(tempLogArray,new LeSnfComparator());
				mDelegate.didReadTemperatureLog(this,tempLogArray);
			} else {
				mDelegate.didReadTemperatureLog(this,mTemperatureLog.toArray(new HashMap[mTemperatureLog.size()]));
			}
			// 0xffff marks that no read is running; readTemperatureLog and eraseTemperatureLog
			// require it.
			mTemperatureLogReadBlock = 0xffff;	// log read done
		}
	}
	
	/** 
	 * Enables or disables reverse RSSI via the chq settings.
	 * 
	 * @param enable true to enable.
	 * @return true if the setting was handled.
	 */
	public boolean enableNewRervseRssi( boolean enable ) {
		if( mCmdService.mUuidValueMap == null ) return false;
		if( mCmdService.mIsValid ) {
			if( mCmdService.mUuidValueMap.containsKey( CmdService.mIOCharUuid ) ) {
				// Sends 1 to enable and 0 to disable; the result of the service call is not
				// checked.
				mCmdService.setChqSettings( enable?1:0 );
				return true;
			}
		}
		return false;
	}

	// stick'n'find specific sorting of HashMaps with logged temperature values
	class LeSnfComparator implements Comparator<HashMap> {
		@Override
		public int compare(HashMap lhs, HashMap rhs) {
			// ascending by log timestamp
			int date_lhs = Integer.parseInt(lhs.get("data").toString());
			int date_rhs = Integer.parseInt(rhs.get("data").toString());
			if( date_lhs < date_rhs )
				return -1;
			// Orders ascending by timestamp, so older entries come first.
			return date_lhs==date_rhs?0:1;
		}
	}

	/**  
	 * writeAdvRssiSettings method is used to configure reverse RSSI advertisement on the stick'n'find sticker.
	 * @param rssiSetMask not used
	 */
	public void writeAdvRssiSettings( int rssiSetMask) {
		// Always sends the value 3; rssiSetMask has no effect.
		mCmdService.sendInt8Command( CmdService.CSCMD_ADV_RSSI_SETTINGS, 3 );
	}

	/**
	 * Set by the CSCMD_RSSI_CAL response and cleared in initCommunication.
	 */
	protected boolean mRssiCalDataReadDone;

	protected int rssi_cal_magic;
	protected int rssi_cal_version;
	/**
	 * Three signed calibration bytes each, copied from response bytes 97 to 105; only
	 * tx_dBm_1m_adv is used here, for iBeacon power.
	 */
	protected byte[] tx_dBm_1m_adv = new byte[3];
	protected byte[] rx_dBm_1m_adv = new byte[3];
	protected byte[] rx_dBm_10m_adv = new byte[3];

	/**
	 * writeDeviceName method is used to set the stick'n'find device name.
	 *
	 * @param name the device name, at most 27 bytes are used
	 * @return true if the name was sent, false if the name is empty or the service is not available
     */
	public boolean writeDeviceName(String name) {
		if( mCmdService.mUuidValueMap == null ) return false;
		if( mCmdService.mIsValid ) {
			if( mCmdService.mUuidValueMap.containsKey( CmdService.mIOCharUuid ) ) {
				// An empty name is rejected before any bytes are built.
				if( name.length() == 0 ) return false;
				// The name is encoded with the platform default charset, and cutting at 27 bytes
				// may split a multibyte character.
				byte[] nameBytes = name.getBytes();

				int len = nameBytes.length;
				// Example: a 30-byte name is cut to 27, giving a 28-byte command.
				if( len > 27 ) len = 27;

				byte myCmd[] = new byte[1+len];
				myCmd[0] = CmdService.CSCMD_NAME;

				System.arraycopy( nameBytes,0,myCmd,1,len);
				mCmdService.sendRawCommand(myCmd);
				return true;
			}
		}
		return false;
	}


	/**
	 * writeMelody method is used to set the button melody of the stick'n'find sticker.
	 *
	 * @param melodyBytes
	 *            zero terminated melody, 4 to 64 bytes
	 *
	 * @return true if melody was sent, false if the melody is invalid or the service is not available
	 */
	public boolean writeMelody(byte[] melodyBytes) {
		if( mCmdService.mUuidValueMap == null ) return false;
		if( mCmdService.mIsValid ) {
			if( mCmdService.mUuidValueMap.containsKey( CmdService.mIOCharUuid ) ) {
				if( melodyBytes.length < 4 ) return false;
				if( melodyBytes.length > 64 ) return false;
				if( melodyBytes[melodyBytes.length-1] != 0 ) return false;	// must be zero terminated
				// The melody, including its terminating zero, follows the command code.
				byte myCmd[] = new byte[1+melodyBytes.length];
				myCmd[0] = CmdService.CSCMD_MELODY;
				System.arraycopy(melodyBytes,0,myCmd,1,melodyBytes.length);
				mCmdService.sendRawCommand(myCmd);
				return true;
			}
		}
		return false;
	}

	/**
	 * enableTemperatureLoggingWithInterval method sets the temperature logging interval.
	 *
	 * @param timeSeconds logging interval
	 * @return true if the command was sent, false if the service is not available
	 */
	public boolean enableTemperatureLoggingWithInterval( int timeSeconds) {
		if( mCmdService.mUuidValueMap == null ) return false;
		if( mCmdService.mIsValid ) {
			if( mCmdService.mUuidValueMap.containsKey( CmdService.mIOCharUuid ) ) {
				// The interval is sent as 16 bits little-endian: 600 gives 0x58, 0x02; larger
				// values wrap.
				byte myCmd[] = {CmdService.CSCMD_TEMPERATURE_LOG,(byte)(timeSeconds&0xff),(byte)((timeSeconds>>8)&0xff)};
				mCmdService.sendRawCommand(myCmd);
				return true;
			}
		}
		return false;
	}

	/**
	 * Collected entries of the current or last log read; each is a map with the keys written in
	 * didReadTemperatureLogData.
	 */
	protected List<HashMap<String, Object>> mTemperatureLog = new ArrayList<HashMap<String,Object>>();
	/**
	 * Next block to request, or 0xffff when idle; until initCommunication sets 0xffff the default
	 * 0 blocks readTemperatureLog.
	 */
	protected int mTemperatureLogReadBlock;

	/**
	 * readTemperatureLog method starts reading the temperature log.
	 *
	 * @return true if reading was started, false if a read is in progress or the service is not available
	 */
	public boolean readTemperatureLog() {
		if( mCmdService.mUuidValueMap == null ) return false;
		if( mCmdService.mIsValid ) {
			if( mCmdService.mUuidValueMap.containsKey( CmdService.mIOCharUuid ) ) {
				// Only one read at a time; a running read keeps the counter below 0xffff.
				if( 0xffff != mTemperatureLogReadBlock ) return false;
				// A new list keeps entries from an earlier read out of this one.
				mTemperatureLog = new ArrayList<HashMap<String,Object>>();

				mTemperatureLogReadBlock = 0;
				// The connection settings switch to con_settings_fwload for the duration of the
				// read and are restored when the end status arrives.
				mCmdService.writeConSettings( con_settings_fwload );
				sendTemperatureLogReadCmd();
				return true;
			}
		}
		return false;
	}

	/**
	 * <p>eraseTemperatureLog method is used to erase the temperature log on the device.</p>
	 *
	 * @return true if the erase command was sent, false if a read is in progress or the service is not available
	 */
	public boolean eraseTemperatureLog() {
		if( mCmdService.mUuidValueMap == null ) return false;
		if( mCmdService.mIsValid ) {
			if( mCmdService.mUuidValueMap.containsKey( CmdService.mIOCharUuid ) ) {
				// Erasing is refused while a log read is running.
				if( 0xffff != mTemperatureLogReadBlock ) return false;
				byte myCmd[] = {CmdService.CSCMD_TEMPERATURE_LOG,(byte)0xff};
				mCmdService.sendRawCommand(myCmd);
				return true;
			}
		}
		return false;
	}	

	public boolean mFirmwareChecksumPassed = false;
	public byte[] mDeviceId = null;

	/**
	 * Raw battery byte from the CSCMD_BATTERY response.
	 */
	public int mBatteryLevel;
	/**
	 * -1 until a battery type response with seven or nine bytes arrives.
	 */
	public int mBatteryVoltage;
	/**
	 * Whole degrees after calibration, or 0x7fff until the first reading.
	 */
	public int mTemperature;
	public short mBatteryType;
	/**
	 * Stored as a byte, so the unknown value 0xff reads back as -1.
	 */
	public byte mDeviceType;
	public short mDeviceCaps;
	
	public int mDeviceFlags;
	public int mRemoteRevision = -1;
	public int mLocalRevision = -1;
	public int mBroadcastRate = -1;
	public boolean mAvoidUpdate = false;
	public boolean mRemoveBond = false;
	public boolean mBroadcastAdTypeRequest = false;
	public byte[] mAdvertisementKey = null;
	public byte[] mAdvnameKey = null;
	public int mTapCounter = -1;
	public boolean mAdvNameUpdate = false;


	/**
	 * Byte 0 selects the mode in getCalibratedTemperatureValue; the block is cleared in
	 * initCommunication and replaced by CSCMD_TEMPERATURE_CAL responses or
	 * setTemperatureCalibration.
	 */
	protected byte[] mTemperatureUserCalibrationValue = new byte[16];


	/**
	 * getFirmwareVersion method gets the remote firmware revision.
	 *
	 * @return Firmware version of the stick'n'find sticker
	 */
	public int getFirmwareVersion() { return mRemoteRevision; }


	
	public String getBatteryTypeString() {
		// Only the three known codes have names; LeSnfDeviceBatteryTypeUnknown and any other value
		// give "unknown".
		switch( mBatteryType ) {
		case LeSnfDeviceBatteryTypeCR2016: return "CR2016";
		case LeSnfDeviceBatteryTypeCR2032: return "CR2032";
		case LeSnfDeviceBatteryTypeCR2477: return "CR2477";
		}
		return "unknown";
	}

	// sends a raw command byte followed by gcmdLen bytes of gcmd
	public boolean sendCSVCCommand(byte cmd, byte[] gcmd, int gcmdLen) {
		if( mCmdService.mUuidValueMap == null ) return false;
		if( mCmdService.mIsValid ) {
			if( mCmdService.mUuidValueMap.containsKey( CmdService.mIOCharUuid ) ) {
				// gcmdLen must not exceed gcmd.length; with an empty gcmd the gcmdLen bytes after
				// the command stay zero.
				byte myCmd[] = new byte[1+gcmdLen];
				myCmd[0] = cmd;
				if( (gcmd.length > 0) && (gcmdLen > 0) )
					System.arraycopy( gcmd,0,myCmd,1,gcmdLen);

				mCmdService.sendRawCommand(myCmd);
				return true;

			}
		}
		return false;
	}

	public static byte[] mRemoteLocationNameTrailer = { (byte) 0xaa, 0x55 };
	/**
	 * con_settings is written when a log read ends, con_settings_fwload while it runs.
	 */
	static	int[] con_settings = { 70, 90, 4, 600 };
	static	int[] con_settings_fwload = { 12, 32, 0, 600 };
	// flags followed by a complete local name entry
	static byte[] advNameHeader = { 0x02, 0x01, 0x06, 0x1b, 0x09, 0x73, 0x4c };

	
	/**
	 * Device-specific command service; it reaches the outer device fields through LeSnfDevice.this
	 * and mDevice.
	 */
	public class SnfCmdService extends LeDevice.CmdService {
		public SnfCmdService( int uuid, LeSnfDevice dev ) {
			super(uuid,dev);
		}

		@Override
		void initCommunication() {
			// default values
			Arrays.fill( LeSnfDevice.this.mTemperatureUserCalibrationValue,(byte)0);
			// Markers for an idle log read, no temperature yet, unknown battery type and unknown
			// device type.
			LeSnfDevice.this.mTemperatureLogReadBlock = 0xffff;
			LeSnfDevice.this.mTemperature = 0x7fff;
			LeSnfDevice.this.mBatteryVoltage = -1;
			LeSnfDevice.this.mBatteryType = LeSnfDeviceBatteryTypeUnknown;
			LeSnfDevice.this.mDeviceCaps = 0;
			LeSnfDevice.this.mDeviceType = (byte)0xff;
			LeSnfDevice.this.mRssiCalDataReadDone = false;
		}

		@Override
	    void doCommonSetup() {
			// A reset request sets a 45 power-off timer; otherwise device flag 0x40 sets the timer
			// to 0 and enables the chq setting.
			if( LeSnfDevice.this.mResetSticker )
				setPowerOffTimer(45);
			else {
				if( (mDeviceFlags & 0x40) != 0 ) {
					setPowerOffTimer(0);
					setChqSettings(1);
				}
			}

			// read command callbacks are handled by specialized didReadCmdValue
			for(int ch:LeSnfDevice.this.mReadList) {
				// Sends one read per queued entry, including the device ID added by the
				// constructor; answers come back through didReadCmdValue.
				sendReadCommand(ch);
			}
		}


		@Override
		void didReadCmdValue(final byte[] cmd) {
			// Bit 7 of the response code is cleared, so a response with that bit set is handled
			// like the plain code.
			switch( (cmd[0]&0xff) & 0x7f ) {
				case CSCMD_POWER_OFF_TIMER:
					LeSnfDevice.this.logData( "PowerOffTimer: ",cmd,0,cmd.length,true);
					break;
				case CSCMD_SYSTEM_TIME: {	// device time
					if( cmd.length < 3 ) return;
					ByteBuffer buf = ByteBuffer.wrap( cmd );
					buf.order(ByteOrder.LITTLE_ENDIAN);
					// 16-bit little-endian value read as unsigned: bytes 0x10, 0x27 give 10000.
					int devTime = buf.getShort( 1 ) & 0xffff;
					mDevice.mDelegate.didReadDeviceTime(mDevice,devTime);
				} break;
				case CSCMD_TEMPERATURE: {
					if( cmd.length < 3 ) return;
					// Signed 16-bit little-endian raw value in quarter degrees, passed on for
					// calibration.
					short temp = (short)((cmd[1]&0xff)|(cmd[2]<<8));
					LeSnfDevice.this.setRawTemperature(temp);
				} break;
				case CSCMD_BATTERY: {
					if( cmd.length < 2 ) return;
					mDevice.mBatteryLevel = cmd[1];
					mDevice.mDelegate.didReadBattery(mDevice);
				} break;

				case CSCMD_RSSI_CAL: {	// RSSI calibration data
					LeSnfDevice.this.logData( "rssi_cal read done: ",cmd,0,cmd.length,true );
					// At least 106 bytes are needed because the last copied range ends at byte
					// 105.
					if( cmd.length < 106 ) return;
					LeSnfDevice.this.rssi_cal_magic = LeSnfDevice.this.getIntofByteArray(cmd,1);
					LeSnfDevice.this.rssi_cal_version = LeSnfDevice.this.getIntofByteArray(cmd,5);

					System.arraycopy( cmd,97,LeSnfDevice.this.tx_dBm_1m_adv,0,3);
					System.arraycopy( cmd,100,LeSnfDevice.this.rx_dBm_1m_adv,0,3);
					System.arraycopy( cmd,103,LeSnfDevice.this.rx_dBm_10m_adv,0,3);

					Log.i("LeTagService", "rssi_cal_magic: " + LeSnfDevice.this.rssi_cal_magic + " :: " + LeSnfDevice.this.rssi_cal_version );

					LeSnfDevice.this.logData( "tx_dBm_1m_adv: ",LeSnfDevice.this.tx_dBm_1m_adv,0,LeSnfDevice.this.tx_dBm_1m_adv.length,true );
					LeSnfDevice.this.logData( "rx_dBm_10m_adv: ",LeSnfDevice.this.rx_dBm_10m_adv,0,LeSnfDevice.this.rx_dBm_10m_adv.length,true );
					LeSnfDevice.this.logData( "rx_dBm_1m_adv: ",LeSnfDevice.this.rx_dBm_1m_adv,0,LeSnfDevice.this.rx_dBm_1m_adv.length,true );
					// Marks that the calibration arrays now hold device data.
					LeSnfDevice.this.mRssiCalDataReadDone = true;
				} break;
				case CSCMD_ADV_SETTINGS:
					// Only exact 17-byte responses are decoded; others are dropped without a
					// callback.
					if( cmd.length == 17 ) {
						ByteBuffer buf = ByteBuffer.wrap( cmd );
						buf.order(ByteOrder.LITTLE_ENDIAN);
						int interval = buf.getShort( 1 ) & 0xffff;
						int interval_fast = buf.getShort( 3 ) & 0xffff;
						int interval_slow = buf.getShort( 5 ) & 0xffff;
						int timeout_fast = buf.getShort( 7 ) & 0xffff;
						int timeout_slow = buf.getShort( 9 ) & 0xffff;
						int chan_tx_no_conn = buf.get( 14 ) & 0xff;
						int chan_tx_conn = buf.get( 15 ) & 0xff;
						mDevice.mDelegate.didReadAdvertisementSettings( mDevice,
								interval_fast,timeout_fast,interval,
								timeout_slow,interval_slow,
								chan_tx_no_conn,chan_tx_conn);
					}
					break;
				case CSCMD_USER_ADV_DATA:
					LeSnfDevice.this.logData( "ADV_DATA: ",cmd,0,cmd.length,true );
					mDevice.mDelegate.didReadBroadcastData( mDevice,cmd );
					break;
				case CSCMD_USER_ADV_KEY:
					LeSnfDevice.this.logData( "USER_ADV_KEY ",cmd,0,cmd.length,true );
					// One byte reports no key, two bytes report success, and longer responses
					// carry a challenge to answer.
					if( cmd.length == 1 ) {
						mDevice.mDelegate.didSetBroadcastKeyForLeSnfDevice( mDevice,false );
					} else if( cmd.length == 2 ) {
						mDevice.mDelegate.didSetBroadcastKeyForLeSnfDevice( mDevice,true );
					} else if( cmd.length > 2 ) {
						// Answering needs a stored 16-byte advertisement key; otherwise failure is
						// reported.
						if( (null != ((LeDevice)mDevice).mAdvertisementKey) && (16 == ((LeDevice)mDevice).mAdvertisementKey.length)  ) {
							if( mBroadcastKeyCheckSent ) {
								// After the reply was sent, byte 2 equal to 1 confirms the key and
								// turns on reverse RSSI setting 4.
								if( 1 == cmd[2] ) {
									Log.d("LeTagService","BROADCAST_KEY: enabled, key OK");
									sendInt8Command( CSCMD_ADV_RSSI_SETTINGS, 4 );
									mDevice.mDelegate.didSetBroadcastKeyForLeSnfDevice( mDevice,true );
								} else {
									Log.d("LeTagService","BROADCAST_KEY: enabled, wrong key");
									mDevice.mDelegate.didSetBroadcastKeyForLeSnfDevice( mDevice,false );
								}
							} else {
								// answer the challenge with the encrypted block
								byte[] myCmd = new byte[18];
								myCmd[0] = CSCMD_USER_ADV_KEY;
								myCmd[1] = (byte)0x81;
								// Bytes 3 to 18 are encrypted; a shorter challenge is zero-padded
								// by copyOfRange to 16 bytes.
								byte[] xBytes = mDevice.aesEncryptBlock(Arrays.copyOfRange(cmd, 3,19), Arrays.copyOfRange(((LeDevice)mDevice).mAdvertisementKey,0,16), false);

								System.arraycopy(xBytes,0,myCmd,2,16);
								// The reply is sent and then read back, so the next response takes
								// the check branch.
								sendRawCommand(myCmd);
								// read back to check the key
								sendReadCommand( CSCMD_USER_ADV_KEY );
								mBroadcastKeyCheckSent = true;
								Log.d("LeTagService","BROADCAST_KEY: enabled, checking key");
							}
						} else {
							Log.d("LeTagService","BROADCAST_KEY: enabled, no key");
							mDevice.mDelegate.didSetBroadcastKeyForLeSnfDevice( mDevice,false );
						}
					}
					break;
				case CSCMD_DEVICE_ID:
					// The device ID is everything after the response code.
					testDecodeMfgID(Arrays.copyOfRange(cmd,1,cmd.length));
					LeSnfDevice.this.mDeviceIdSet = true;
					mDevice.mDelegate.didReadDeviceId( mDevice,Arrays.copyOfRange(cmd,1,cmd.length) );
					break;
				case CSCMD_TEMPERATURE_LOG:
					LeSnfDevice.this.didReadTemperatureLogData(cmd);
					break;
				case CSCMD_TEMPERATURE_CAL:
					// Only a full 16-byte block replaces the local calibration data.
					if( 17 == cmd.length ) {
						System.arraycopy( cmd,1,mDevice.mTemperatureUserCalibrationValue,0,16 );
						mDevice.mDelegate.didReadUserTemperatureCal( mDevice,mDevice.mTemperatureUserCalibrationValue );
					}
					break;
				case CSCMD_BATTERY_TYPE: {	// battery and device type
					LeSnfDevice.this.logData( "battery type read done: ",cmd,0,cmd.length,true );
					int dataIx = 1;
					// The 32-bit value packs battery type in the low byte, device type in the next
					// byte and capabilities in the top 16 bits: 0x00050201 gives battery 1, device
					// type 2 and caps 5. The all-ones value is skipped, and 0xff or 0xffff parts
					// keep the old fields.
					if( cmd.length >= 5 ) {
						int t = LeSnfDevice.this.getIntofByteArray(cmd,dataIx);
						if( -1 != t ) {
							LeSnfDevice.this.mBatteryType = (short) (t & 0xff);
							if( 0xff != ((t>>8)&0xff) )
								LeSnfDevice.this.mDeviceType = (byte) ( (t>>8)&0xff );
							if( 0xffff != (t>>>16) )
								LeSnfDevice.this.mDeviceCaps = (short)(t>>16);
						}
						// A seven-byte response holds a raw reading scaled by 3600/1024: 800 gives
						// 2812. A nine-byte response holds the voltage directly at byte 7.
						if( cmd.length == 7 ) {
							t = LeSnfDevice.this.getShortofByteArray(cmd,5);
							LeSnfDevice.this.mBatteryVoltage = (t*3600)>>10;
						} else if( cmd.length == 9 ) {
							t = LeSnfDevice.this.getShortofByteArray(cmd,7);
							LeSnfDevice.this.mBatteryVoltage = t;
						}
					}
					Log.e("LeTagService","Type: "+LeSnfDevice.this.mBatteryType + " :: "+LeSnfDevice.this.mDeviceType);
					break;
				}
				case CSCMD_ACCEL_CONFIG: {
					LeSnfDevice.this.logData( "accel_config read done: ",cmd,0,cmd.length,true );
					// A non-empty accelerometer response with an unknown type sets the type to the
					// 27 mm tag.
					if( cmd.length > 1 && -1 == LeSnfDevice.this.mDeviceType )
						LeSnfDevice.this.mDeviceType = LeSnfDeviceTypeTag27mm;
					// A pending firmware update picks firmware type 1 for the 27 mm tag and 0
					// otherwise, clears the request and disconnects.
					if( LeSnfDevice.this.mRequestFirmwareUpdate ) {
						if( LeSnfDevice.this.mDeviceType == LeSnfDeviceTypeTag27mm )
							LeSnfDevice.this.mFirmwareType = 1;
						else
							LeSnfDevice.this.mFirmwareType = 0;
						LeSnfDevice.this.mRequestFirmwareUpdate = false;
						LeSnfDevice.this.handleDisconnect();
					}
				} break;
				default:
					// Any other code goes to the delegate unchanged.
					mDevice.mDelegate.didReadCSVCValue( mDevice,cmd );
					break;
			}
		}
	    

		@Override
		void callbackCommand(LeDevice.CmdService.Command last) {

			// Runs after a write finishes; the first byte of the sent command selects the callback
			// and is not masked.
			switch (last.buf[0]) {
				case CSCMD_USER_ADV_DATA: {
					// Reports the slot from byte 1 of the sent command, always as successful.
					mDevice.mDelegate.didSetBroadcastDataForLeSnfDevice( mDevice,(last.buf.length > 1)?last.buf[1]:0,true );
				} break;
				case CSCMD_AUTH_KEY:
					// Clears the bond request before notifying the delegate.
					LeSnfDevice.this.mRequestBond = false;
					mDevice.mDelegate.didSetAuthenticationKey( mDevice );
					break;
				case CSCMD_CON_SETTINGS:
					mDevice.mDelegate.didSetBroadcastRateForLeSnfDevice( mDevice,true );
					break;
				case CSCMD_TEMPERATURE_CAL:
					mDevice.mDelegate.didWriteUserTemperatureCalChar( mDevice );
					break;
				case CSCMD_DEV_AUTH_KEY:
					mDevice.mDelegate.didSetDeviceAuthenticationKey( mDevice,mDevice.mLastAuthKey );
					break;
				case CSCMD_LATENCY_OVERRIDE:
					// Only during an active firmware load with a discovered load service: sets the
					// check-version state and writes 16 to its command characteristic.
					if( LeSnfDevice.this.mFwLoadService.isDiscovered() && LeSnfDevice.this.mFirmwareLoadActive ) {
						LeSnfDevice.this.mFwLoadService.mState = LeDevice.FWS.INIT_CHECK_VERSION;
						writeCharInt8Value(LeSnfDevice.this.mFwLoadService.mCmdChar,16);
					}
					break;
				default:
					break;
			}
		}
	}
}
