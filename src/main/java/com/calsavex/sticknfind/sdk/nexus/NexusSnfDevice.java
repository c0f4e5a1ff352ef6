/*
 * Adapts the shared device logic of LeSnfDevice to Android's BluetoothGatt API. A manager polls
 * handleUpdate, handleConnect or handleDisconnect, and these step through bonding, connecting,
 * service discovery and teardown using timers and counters kept in fields. The inner
 * NexusGattCallback moves that state as the stack reports events. The command, link-info and
 * firmware-loader services are created in the constructor, and GATT callbacks find them again
 * through a UUID map to hand them reads, writes, notifications and descriptor results. The GATT
 * handle is closed and cleared under lockBluetoothGatt.
 */
package com.calsavex.sticknfind.sdk.nexus;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import com.calsavex.sticknfind.sdk.LeDevice;
import com.calsavex.sticknfind.sdk.LeSnfDevice;
import com.calsavex.sticknfind.sdk.LeSnfDeviceDelegate;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Holds the per-device connection state machine; the mutable fields below are shared between the
 * manager's polling calls and the callbacks of NexusGattCallback.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NexusSnfDevice extends LeSnfDevice {
	final static String TAG = "NexusSnfDevice";

	/**
	 * Local states held in mConnectionState. The initial -1 matches none of them, so a new device
	 * is not connected, and counts as connecting only once a handle exists.
	 */
	final int STATE_CONNECTING = 2;
	final int STATE_CONNECTED = 0;
	final int STATE_DISCONNECTED = 1;

	/**
	 * Set in the connected callback and cleared on successful discovery; a non-zero value older
	 * than 30000 ms makes the polling methods disconnect.
	 */
	long mServiceDiscoveryTime = 0;
	/**
	 * Time handleDisconnect asked for a disconnect; if no disconnected callback clears it within
	 * 4000 ms, handleDisconnect forces the disconnected state.
	 */
	long mDisconnectTimeout = 0;
	/**
	 * Polls left before a pending connection is given up; set to 31 on connect and counted down
	 * once per poll.
	 */
	int mConnectionAttemptCnt;
	int mConnectionState = -1;
	/**
	 * Consecutive failed read and write callbacks, shared by all services; a success resets the
	 * matching counter.
	 */
	int mReadCharFail = 0;
	int mWriteCharFail = 0;	
	boolean mResetBt = false;
	/**
	 * Guards closing and clearing mBluetoothGatt in disconnect and in the disconnected callback.
	 */
	Object lockBluetoothGatt = new Object();
	/**
	 * Counts connect attempts made without a handle plus callbacks with a non-success status; once
	 * it passes 2 on the connect path, mResetBt forces rediscovery.
	 */
	int mStateChangeFail = 0;
	int mBondingCount = 0;
	int mCreateBondCount = 0;

	NexusDeviceManager mManager = null;
	BluetoothGatt mBluetoothGatt = null;
	BluetoothDevice mDevice = null;
	/**
	 * Lets callbacks route events by characteristic.getService().getUuid(); mServiceUUIDs index 0
	 * maps to link info, 1 to the firmware loader, 2 to the command service.
	 */
	HashMap<UUID, LeDevice.LeTagService> mLeTagUUIDMap = null;
	NexusGattCallback mGattCallback = null;

	public NexusSnfDevice(NexusDeviceManager manager, LeSnfDeviceDelegate delegate, BluetoothDevice dev, byte[] firmware) {
		super(delegate, firmware);
		mManager = manager;
		mDevice = dev;

		// The numeric ids passed here match the mServiceUUIDs index each service is keyed under
		// below.
		mCmdService = new LeDevice.CmdService(2, this);
		mLinkInfoService = new LeDevice.LinkInfoService(0, this);
		mFwLoadService = new LeDevice.FirmwareLoaderService(1, this);

		mLeTagUUIDMap = new HashMap<UUID, LeDevice.LeTagService>();
		mLeTagUUIDMap.put(UUID.fromString(mServiceUUIDs[0]), mLinkInfoService);
		mLeTagUUIDMap.put(UUID.fromString(mServiceUUIDs[1]), mFwLoadService);
		mLeTagUUIDMap.put(UUID.fromString(mServiceUUIDs[2]), mCmdService);
	}

	public boolean wasInDiscovery() {
		return mWasInDiscovery;
	}

	public void setWasInDiscovery(boolean enable) {
		mWasInDiscovery = enable;
	}

	/**
	 * Calls BluetoothDevice.createBond through reflection; any exception is printed and dropped,
	 * so a failure only shows as an unchanged bond state on later polls.
	 */
	public void createBond() {
		Class<?> c = BluetoothDevice.class;
		Method m;
		try {
			m = c.getDeclaredMethod("createBond");
			m.invoke(getBtDevice());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same reflective pattern as createBond, with the same silent handling of failures.
	 */
	public void removeBond() {
		Class<?> c = BluetoothDevice.class;
		Method m;
		try {
			m = c.getDeclaredMethod("removeBond");
			m.invoke(getBtDevice());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When connected, only requests a disconnect and leaves closing and clearing the handle to the
	 * disconnected callback; in any other state it closes and clears the handle at once. Returns
	 * true when a handle existed; only the false path marks the state disconnected.
	 */
	private boolean disconnect() {
		synchronized (lockBluetoothGatt) {
			if (mBluetoothGatt != null) {
				if (mConnectionState == STATE_CONNECTED) {
					mBluetoothGatt.disconnect();
				} else {
					mBluetoothGatt.disconnect();
					mBluetoothGatt.close();
					android.util.Log.d(TAG, "Null mBluetoothGatt");
					mBluetoothGatt = null;
				}

				// Starts a 2083 ms reconnect pause but never shortens one still running;
				// handleUpdate and handleConnect do nothing until it ends.
				if (System.currentTimeMillis() > mConnectionWaitTime) {
					mConnectionWaitTime = System.currentTimeMillis() + 2083;
				}

				return true;
			}

			mConnectionState = STATE_DISCONNECTED;

			return false;
		}
	}

	/**
	 * The busy flag lives on the manager, so only one device connects at a time; others log
	 * Another Dev busy while it is set.
	 */
	private void setConnBusy(boolean enable) {
		android.util.Log.d(TAG, "ConnBusy: " + enable);
		mManager.mConnBusy = enable;
	}
	
	@Override
	public void reset() {
		mCreateBondCount = 0;
		mBondingCount = 0;
	}

	/**
	 * Drives bonding and connecting for this device. Returns true when
	 * nothing more is pending for it.
	 */
	public boolean handleUpdate() {
		if (mGattCallback == null) {
			mGattCallback = new NexusGattCallback();
		}

		// The search request is cleared each poll and set again only when this device must be
		// found by discovery.
		mManager.mSearchDevice = false;
		if (mManager.mBta.isEnabled() == false) {
			return false;
		}

		if (mWasInDiscovery == false) {
			mManager.mSearchDevice = true;
			return true;
		}

		// Example: while bonding, polls 1 to 14 see counts 0 to 13; the 15th sees 14, reports an
		// error and drops back to 7, so the error then repeats every 8 polls until bonding ends.
		if (isBonding() == true) {
			android.util.Log.d(TAG, "Bonding");
			if(mBondingCount++ > 13) {
				mBondingCount = 7;
				mDelegate.internalError(this, 1, "Connection progress is experiencing problems.");
			}
		} else {
			mBondingCount = 0;
		}

		if (System.currentTimeMillis() < mConnectionWaitTime) {
			android.util.Log.i(TAG, "Wait for Reconnect");
			return false;
		}

		// A pending reset drops the device back to discovery and blocks the caller for a second
		// before ending this poll.
		if (mResetBt == true) {
			mWasInDiscovery = false;
			mResetBt = false;
			mManager.mSearchDevice = true;
			mConnectionAttemptCnt = 0;
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}

			return false;
		}
		
		// An unbonded device is bonded before any connection, and a connected but unbonded link is
		// torn down first. The 7th and every later bond attempt also report an error until bonding
		// succeeds or reset() runs.
		if (isBonded() == false && isBonding() == false ) {
			if (isConnected() == true) {
				setConnBusy(false);
				disconnect();
			} else {
				android.util.Log.d(TAG, "CreateBond");
				if(mCreateBondCount++ > 5) {
					mDelegate.internalError(this, 1, "Connection progress is experiencing problems.");
				}
				createBond();
			}
		} else if (isConnected() == false && isBonded() == true) {
			mCreateBondCount = 0;
			// With a handle pending, each poll counts down from 31; the poll that reads 0, the
			// 32nd after connecting, gives up and disconnects.
			if (this.mBluetoothGatt != null) {
				if (mConnectionAttemptCnt-- <= 0) {
					setConnBusy(false);
					disconnect();
				}
			} else if (mStateChangeFail++ > 2) {
				mStateChangeFail = 0;
				mResetBt = true;
			} else if (mManager.mConnBusy == false) {
				setConnBusy(true);
				mConnectionAttemptCnt = 31;
				disconnect();
				mServiceFlags = 0;
				mRequestedServiceFlags = 0;
				mBluetoothGatt = mDevice.connectGatt(mManager.mContext, true, mGattCallback);
				android.util.Log.d(TAG, "After connect: " + mBluetoothGatt);
			} else {
				android.util.Log.i(TAG, "Another Dev busy");
			}
		} else if (mServiceDiscoveryTime != 0 && (mServiceDiscoveryTime + 30000) < System.currentTimeMillis()) {
			mServiceDiscoveryTime = 0;
			disconnect();
		} else if (isDiscoveryDone() == true && mDeviceIdSet == true && mLeTagData.isEmpty() == true) {
			return true;
		}

		return false;
	}

	/**
	 * Works like handleUpdate but for an unbonded link: a bonded device has its bond removed
	 * first, and connectGatt runs on a new thread so the polling caller is not blocked by it.
	 */
	@Override
	public boolean handleConnect() {
		if (mGattCallback == null) {
			mGattCallback = new NexusGattCallback();
		}

		mManager.mSearchDevice = false;
		if (mManager.mBta.isEnabled() == false) {
			return false;
		}

		if (mWasInDiscovery == false) {
			mManager.mSearchDevice = true;
			return true;
		}

		if (System.currentTimeMillis() < mConnectionWaitTime) {
			android.util.Log.i(TAG, "Wait for Reconnect");
			return false;
		}

		if (mResetBt == true) {
			mWasInDiscovery = false;
			mResetBt = false;
			mManager.mSearchDevice = true;
			mConnectionAttemptCnt = 0;
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}

			return false;
		}

		if (isBonded() == true) {
			removeBond();
		} else if (isConnected() == false) {
			// Unlike handleUpdate, a connect still running on the worker thread, which has set
			// STATE_CONNECTING but has no handle yet, also counts as pending.
			if (this.mBluetoothGatt != null || mConnectionState == STATE_CONNECTING) {
				if (mConnectionAttemptCnt-- <= 0) {
					setConnBusy(false);
					disconnect();
				}
			} else if (mStateChangeFail++ > 2) {
				mStateChangeFail = 0;
				mResetBt = true;
			} else if (mManager.mConnBusy == false) {
				setConnBusy(true);
				mConnectionAttemptCnt = 31;
				// The handle was null when checked in this branch, so disconnect mostly just marks
				// the state disconnected; a true result means a handle appeared meanwhile and this
				// poll stops.
				if (disconnect() == true) {
					return false;
				}
				mServiceFlags = 0;
				mRequestedServiceFlags = 0;
				final NexusSnfDevice tempDev = this;
				Thread test = new Thread() {
					@Override
					public void run() {
						mConnectionState = STATE_CONNECTING;
						// Only the first attempt connects directly, later ones use auto connect
						mBluetoothGatt = mDevice.connectGatt(mManager.mContext, mConnectCounter++ != 0, mGattCallback);

						android.util.Log.d(TAG, "After connect: " + mBluetoothGatt);
						// A null handle means the stack refused the connection; this is reported
						// to the delegate with code 0.
						if(mBluetoothGatt == null) {
							mDelegate.internalError(tempDev, 0, "There are too many Bluetooth LE devices nearby for a connection. This is due to Samsung limitations.");
						}

						// The busy flag is cleared by the state callback or a timed-out poll; if
						// it is already false once connectGatt returns, that is reported and the
						// link dropped.
						if(mManager.mConnBusy == false) {
							mDelegate.internalError(tempDev, 1, "Please restart phone");
							disconnect();
						}
					}
				};
				test.start();
			} else {
				android.util.Log.i(TAG, "Another Dev busy");
			}
		} else if (mServiceDiscoveryTime != 0 && (mServiceDiscoveryTime + 30000) < System.currentTimeMillis()) {
			mServiceDiscoveryTime = 0;
			disconnect();
		} else if (isDiscoveryDone() == true && mDeviceIdSet == true && mLeTagData.isEmpty() == true) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true only when no GATT handle is left; otherwise it requests the disconnect and
	 * expects to be polled again.
	 */
	@Override
	public boolean handleDisconnect() {
		android.util.Log.i(TAG, "checkForDisconnect: " + mIgnoreDisconnects);
		if (mDisconnectTimeout != 0 && (mDisconnectTimeout + 4000) < System.currentTimeMillis()) {
			android.util.Log.e(TAG, "Error disconnecting cb missing");
			mDisconnectTimeout = 0;
			mConnectionState = STATE_DISCONNECTED;
		}
		// While disconnects are ignored, each call only counts down; the call that brings the
		// count to 0 reports a firmware update timeout.
		if (mIgnoreDisconnects > 0) {
			if (--mIgnoreDisconnects == 0) {
				mDelegate.didTimeoutFirmwareUpdate(this);
			}
			return false;
		}

		if (mBluetoothGatt != null) {
			// Notifications are switched off before the link goes down, and the one-second sleep
			// gives that time before disconnecting.
			android.util.Log.i(TAG, "startNotifications: " + startNotifications(false));
		}

		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}
		
		// Recording the time arms the 4000 ms check at the top of this method.
		if (disconnect() == true) {
			mDisconnectTimeout = System.currentTimeMillis();
			return false;
		}

		return true;
	}

	/**
	 * With a null list, reads services from the current handle and stores the first such list on
	 * the manager. Clears per-connection state, then initialises each known service by comparing
	 * its path with the UUID string of every entry.
	 */
	public void discoveredServices(List<BluetoothGattService> list) {
		List<BluetoothGattService> sList;
		if(list != null) {
			sList = list;
		} else {
			sList = mBluetoothGatt.getServices();
			if(mManager.sList == null) {
				mManager.sList = sList;
			}
		}

		mDelegate.didDiscoverLeSnfDevice(this, sList.toArray());
		mDiscoverCharIndex = 0;
		mLeTagData.clear();
		mIsPending = false;

		for(int i=0; i<sList.size(); i++){
			android.util.Log.i(TAG, sList.get(i).getUuid().toString());

			if(mCmdService.mServicePath.equals(sList.get(i).getUuid().toString())){
				android.util.Log.i(TAG, "Service Enabled");
				mCmdService.init(sList.get(i),true);
			} else if(mLinkInfoService.mServicePath.equals(sList.get(i).getUuid().toString())){
				android.util.Log.i(TAG, "Service Enabled");
				mLinkInfoService.init(sList.get(i),true);
			}

			if(mFwLoadService.mServicePath.equals(sList.get(i).getUuid().toString())){
				android.util.Log.i(TAG, "Service Enabled");
				mFwLoadService.init(sList.get(i),false);
			}
		}

		// Without a command service on the device, a local service with three fixed
		// characteristics stands in so the command path still runs, and the delegate is told the
		// firmware is too old.
		if (mCmdService.mGattService != null) {
			mCmdService.onDiscoverCharacteristics();
		} else {
			android.util.Log.i(TAG, "Service Restore");
			BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(mCmdService.mServicePath), 0);
			BluetoothGattCharacteristic gattCharac = new BluetoothGattCharacteristic(UUID.fromString("8ebe9041-413b-4641-8efa-d922470dd636"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
			gattService.addCharacteristic(gattCharac);
			gattCharac = new BluetoothGattCharacteristic(UUID.fromString("673e2b62-5b2c-4bb0-876d-87bcaa06d66f"), BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_READ, 0);
			gattService.addCharacteristic(gattCharac);
			gattCharac = new BluetoothGattCharacteristic(UUID.fromString("8da71352-6804-4fc0-b8dd-34a5389ed0d0"), BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_READ, 0);
			gattService.addCharacteristic(gattCharac);

			mCmdService.init(gattService, true);
			mCmdService.onDiscoverCharacteristics();

			mDelegate.internalError(this, 0, "Sticker firmware is too old.");
		}
	}

	@Override
	public boolean isConnecting() {
		// A live handle, or a connect thread that has set STATE_CONNECTING, both count as
		// connecting.
		if (this.mBluetoothGatt != null || mConnectionState == STATE_CONNECTING) {
			return true;
		}

		return false;
	}
	
	@Override
	public boolean isConnected() {
		if (mConnectionState == STATE_CONNECTED) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isBonding() {
		// Bond state is read from the platform on every call; nothing is cached.
		if (getBtDevice().getBondState() == BluetoothDevice.BOND_BONDING) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isBonded() {
		if (getBtDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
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
		if (mLinkInfoService.isDiscoverTimeStampExpired() == true ||
				mCmdService.isDiscoverTimeStampExpired() == true ||
				mFwLoadService.isDiscoverTimeStampExpired() == true) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isDiscoveryDone() {

		// Example: requested 7 and service flags 7 is done; 3 against 7 is not; 0 against 0, the
		// state right after a connect starts, is also not done.
		boolean dDone = (mServiceFlags == mRequestedServiceFlags) && (mServiceFlags != 0);

		return dDone;
	}

	public void setBtDevice(BluetoothDevice dev) {
		mDevice = dev;
	}

	@Override
	public BluetoothDevice getBtDevice() {
		return mDevice;
	}
	
	@Override
	public void onCharacteristicReadFail(Object arg, int status) {
		LeDevice.LeTagService leTagService = (LeDevice.LeTagService)arg;

		// An authentication failure status or status 137 is reported as failed authentication and
		// leads to a disconnect; any other status retries the characteristic.
		if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION || status == 137) {
			mDelegate.didFailAuthentication(((LeDevice.LeTagService)arg).mDevice);
			handleDisconnect();
		} else {
			leTagService.retryChar();
		}
	}
	
	@Override
	public void onCharacteristicWriteFail(Object arg, int status) {
		LeDevice.LeTagService leTagService = (LeDevice.LeTagService)arg;

		// A write rejected for attribute length means the device needs new firmware; other
		// statuses retry.
		if(status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) {
			mDelegate.requireFirmwareUpdate(this);
		} else {
			leTagService.retryChar();
		}
	}

	/**
	 * These accessors return false or null when the handle or object is missing, so they can be
	 * called after the link was cleared.
	 */
	@Override
	public boolean setCharacteristicNotification(Object charac, boolean enable) {
		if (mBluetoothGatt != null && charac != null) {
			return mBluetoothGatt.setCharacteristicNotification((BluetoothGattCharacteristic) charac, enable);
		}
		return false;
	}

	@Override
	public UUID getUuid(Object characteristic) {
		if (characteristic == null) {
			return null;
		}
		return ((BluetoothGattCharacteristic) characteristic).getUuid();
	}

	@Override
	public byte[] getValue(Object characteristic) {
		if (characteristic == null) {
			return null;
		}
		return ((BluetoothGattCharacteristic) characteristic).getValue();
	}

	@Override
	public boolean writeCharacteristic(Object characteristic) {
		if (mBluetoothGatt != null && characteristic != null) {
			return mBluetoothGatt.writeCharacteristic((BluetoothGattCharacteristic) characteristic);
		}
		return false;
	}
	
	@Override
	public boolean readCharacteristic(Object characteristic) {
		if (mBluetoothGatt != null && characteristic != null) {
			return mBluetoothGatt.readCharacteristic((BluetoothGattCharacteristic) characteristic);
		}
		return false;
	}

	@Override
	public boolean writeDescriptor(Object descriptor) {
		if (descriptor != null && mBluetoothGatt != null) {
			return mBluetoothGatt.writeDescriptor((BluetoothGattDescriptor) descriptor);
		}
		return false;
	}

	@Override
	public Object[] getCharacteristics(Object gattService) {
		return ((BluetoothGattService) gattService).getCharacteristics().toArray();
	}

	/**
	 * Maps 0, 1 and 2 to default, no-response and signed writes; any other value keeps the default
	 * type.
	 */
	@Override
	public void setWriteType(Object charac, int value) {
		if (charac == null) {
			return;
		}
		int wType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
		switch (value) {
			case 0:
				wType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
				break;
			case 1:
				wType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
				break;
			case 2:
				wType = BluetoothGattCharacteristic.WRITE_TYPE_SIGNED;
				break;
			default:
				break;
		}
		((BluetoothGattCharacteristic) charac).setWriteType(wType);
	}

	@Override
	public boolean setValue(Object charac, byte[] value) {
		if (charac == null) {
			return false;
		}
		return ((BluetoothGattCharacteristic) charac).setValue(value);
	}

	/**
	 * Maps types 0 to 2 to signed 32, 16 and 8 bit formats and 3 to 5 to unsigned ones; any other
	 * type reads as unsigned 32 bit, and arg is the byte offset.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected int getIntValue(Object characteristic, int type, int arg) {
		if (characteristic == null) {
			return 0;
		}
		int wType = BluetoothGattCharacteristic.FORMAT_UINT32;
		switch (type) {
		case 0:
			wType = BluetoothGattCharacteristic.FORMAT_SINT32;
			break;
		case 1:
			wType = BluetoothGattCharacteristic.FORMAT_SINT16;
			break;
		case 2:
			wType = BluetoothGattCharacteristic.FORMAT_SINT8;
			break;
		case 3:
			wType = BluetoothGattCharacteristic.FORMAT_UINT32;
			break;
		case 4:
			wType = BluetoothGattCharacteristic.FORMAT_UINT16;
			break;
		case 5:
			wType = BluetoothGattCharacteristic.FORMAT_UINT8;
			break;
		default:
			break;
		}
		return ((BluetoothGattCharacteristic) characteristic).getIntValue(wType, arg);
	}

	/**
	 * Uses the same type mapping as getIntValue, then writes value at offset arg.
	 */
	@Override
	protected boolean setValue(Object charac, int value, int type, int arg) {
		if (charac == null) {
			return false;
		}
		int wType = BluetoothGattCharacteristic.FORMAT_UINT32;
		switch (type) {
		case 0:
			wType = BluetoothGattCharacteristic.FORMAT_SINT32;
			break;
		case 1:
			wType = BluetoothGattCharacteristic.FORMAT_SINT16;
			break;
		case 2:
			wType = BluetoothGattCharacteristic.FORMAT_SINT8;
			break;
		case 3:
			wType = BluetoothGattCharacteristic.FORMAT_UINT32;
			break;
		case 4:
			wType = BluetoothGattCharacteristic.FORMAT_UINT16;
			break;
		case 5:
			wType = BluetoothGattCharacteristic.FORMAT_UINT8;
			break;
		default:
			break;
		}
		return ((BluetoothGattCharacteristic) charac).setValue(value, wType, arg);
	}
	
	/* Enables or disables notifications through the first descriptor */
	@Override
	protected void startNotifications(Object value, boolean enable) {

		// With no descriptors nothing happens. The link-info watcher flag follows enable whichever
		// characteristic is passed, and the write goes through the tag service that addGattService
		// registered for this characteristic's service object.
		BluetoothGattCharacteristic charac = (BluetoothGattCharacteristic) value;

		List<BluetoothGattDescriptor> descList = charac.getDescriptors();

		if(descList.size()>0){
			BluetoothGattDescriptor clientConfig = descList.get(0);
			
			if (clientConfig == null) {
				return;
			}

			mLinkInfoService.mWatcherEnabled = enable;

			if(enable){
				clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}
			else{
				clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			}
			
			android.util.Log.i(TAG, "Write Descriptor");
			LeDevice.LeTagService tagService = mManager.mServiceGattMap.get(charac.getService());
			tagService.writeDescriptors(clientConfig);
		}
	}
	
	@Override
	protected boolean isCharacteristicReadable(Object characteristic) {
		if (characteristic == null) {
			return false;
		}
		if((((BluetoothGattCharacteristic) characteristic).getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0){
			return true;
		} else{
			return false;
		}
	}

	@Override
	protected void byteReadError() {
		android.util.Log.e(TAG, "btReadError");
	}

	@Override
	protected void addGattService(Object gattService, LeDevice.LeTagService tagService) {
		if (mManager == null) {
			return;
		}
		mManager.mServiceGattMap.put(gattService, tagService);
	}

	/**
	 * Returns null for any service outside the three known UUIDs; callbacks then log or drop the
	 * event.
	 */
	LeDevice.LeTagService getLeTagService(BluetoothGattService gattService) {
		return mLeTagUUIDMap.get(gattService.getUuid());
	}


	/**
	 * Receives stack events and updates the same fields the polling methods read.
	 */
	class NexusGattCallback extends BluetoothGattCallback {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			android.util.Log.e(TAG, "Connection State Change: " + status + " :: " + newState);
			// The delegate gets the status here and, unless the early return below is taken, again
			// at the end.
			mManager.getDeviceDelegate().didChangeState(NexusSnfDevice.this, status);

			// Every state change resets all three services and frees the manager's busy flag, so a
			// new connect can start on the next poll.
			mLinkInfoService.reset();
			mCmdService.reset();
			mFwLoadService.reset();
			setConnBusy(false);

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if(status == BluetoothGatt.GATT_SUCCESS) {

					// A repeated connected report returns here, skipping the final status update
					// and fail counting.
					if(mConnectionState == STATE_CONNECTED) {
						return;
					}

					// The device id has to be set again for this connection
					mDeviceIdSet = false;

					android.util.Log.i(TAG, "Connected to LE server: " + gatt);
					mConnectionState = STATE_CONNECTED;
					mStateChangeFail = 0;
					// Attempts to discover services after successful connection.
					// Wait 2s before starting discovery
					mServiceDiscoveryTime = System.currentTimeMillis();

					// The 2-second sleep blocks this callback thread before discovery; both
					// branches call discoverServices on the gatt passed in.
					try {Thread.sleep(2000);} catch (Exception e) {}

					if(mBluetoothGatt != null) {
						android.util.Log.i(TAG, "Attempting to start bluetothGatt service discovery:" + gatt.discoverServices());
					} else if(gatt != null) {
						android.util.Log.i(TAG, "Attempting to start gatt service discovery:" + gatt.discoverServices());
					}
				} else {
					mStateChangeFail = 0;
					mConnectionState = STATE_DISCONNECTED;
					disconnect();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// The handle is closed and cleared under the lock, the reconnect pause starts as
				// in disconnect, and any bond is removed.
				mDisconnectTimeout = 0;
				mConnectionState = STATE_DISCONNECTED;
				android.util.Log.i(TAG, "Disconnected from GATT server.");
				mConnectionAttemptCnt = 0;
				synchronized (lockBluetoothGatt) {
					if (mBluetoothGatt != null) {
						mBluetoothGatt.close();
						android.util.Log.d(TAG, "Null mBluetoothGatt");
						mBluetoothGatt = null;
					}

					if (System.currentTimeMillis() > mConnectionWaitTime) {
						mConnectionWaitTime = System.currentTimeMillis() + 2083;
					}
				}

				if (isBonded() == true) {
					removeBond();
				}
			} else {
				android.util.Log.i(TAG, "Failed State.");
				mConnectionAttemptCnt = 0;
			}

			// Non-success statuses feed mStateChangeFail, which the polling methods use to trigger
			// a full reset.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				mStateChangeFail++;
			}

			mManager.getDeviceDelegate().didChangeState(NexusSnfDevice.this, status);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Success disarms the 30000 ms discovery watchdog; other statuses only log and leave
			// the timeout to the watchdog.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mServiceDiscoveryTime = 0;
				discoveredServices(null);
			} else {
				android.util.Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			LeDevice.LeTagService leTagService = getLeTagService(characteristic.getService());
			if(leTagService != null){
				if (status == BluetoothGatt.GATT_SUCCESS) {
					mReadCharFail = 0;
					leTagService.onCharacteristicRead(characteristic);
				} else {
					android.util.Log.i(TAG, "onCharacteristicRead failed");
					// Example: failures one to four go to onCharacteristicReadFail; the fifth in a
					// row resets the count and calls disconnectWaitReconnect(1000) instead.
					if (mReadCharFail++ > 3) {
						mReadCharFail = 0;
						disconnectWaitReconnect(1000);
					} else {
						NexusSnfDevice.this.onCharacteristicReadFail(leTagService, status);
					}
				}
			}else{
				android.util.Log.i(TAG, "LeTagService unkown");
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			LeDevice.LeTagService leTagService = getLeTagService(characteristic.getService());
			if(leTagService != null){
				if (status == BluetoothGatt.GATT_SUCCESS) {
					mWriteCharFail = 0;
					leTagService.onCharacteristicWrite(characteristic);
				} else {
					android.util.Log.i(TAG, "onCharacteristicWrite failed");
					// Same counting as for reads: the fifth consecutive failed write reconnects.
					if (mWriteCharFail++ > 3) {
						mWriteCharFail = 0;
						disconnectWaitReconnect(1000);
					} else {
						NexusSnfDevice.this.onCharacteristicWriteFail(leTagService, status);
					}
				}
			}else{
				android.util.Log.i(TAG, "LeTagService unkown");
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			LeDevice.LeTagService leTagService = getLeTagService(characteristic.getService());
			if(leTagService != null){
				leTagService.onValueChanged(characteristic);
			}
		}
		
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			LeDevice.LeTagService leTagService = getLeTagService(descriptor.getCharacteristic().getService());
			// Failed descriptor writes are dropped without telling the service.
			if(leTagService != null && status == BluetoothGatt.GATT_SUCCESS){
				leTagService.onSetDescriptorValueResult(descriptor);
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
