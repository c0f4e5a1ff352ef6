/*
 * Adapts the shared tag-device model to a Samsung GATT object, covering connecting, discovering
 * services and reading or writing characteristics. handleConnect and handleDisconnect each take at
 * most one step per call and return false until their goal is reached, so they are meant to be
 * called again and again. They share flags with SamsungDeviceManager: mConnectionStateUpdated,
 * mDiscoverying, mBluetoothRestartRequest and the service map. discoveredServices links the found
 * services to the three tag services. Failure callbacks set mRemoveBond or mRestartBluetooth and
 * schedule a reconnect, and handleConnect acts on those flags on a later call.
 */
package com.calsavex.sticknfind.sdk.samsung;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;
import com.calsavex.sticknfind.sdk.LeDevice;
import com.calsavex.sticknfind.sdk.LeSnfDevice;
import com.calsavex.sticknfind.sdk.LeSnfDeviceDelegate;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class SamsungSnfDevice extends LeSnfDevice {
	static final String TAG = "SamsungSnfDevice";
	
	BluetoothGatt mBluetoothGatt = null;
	SamsungDeviceManager mManager = null;
	
	/**
	 * Earliest time a new cancelConnection may be sent from handleDisconnect; starting at 0 lets
	 * the first disconnect go out at once.
	 */
	private long mDisconnectionWaitTime = 0;
	
	/**
	 * Set by onCharacteristicReadFail; handleConnect then disables the adapter once, but only when
	 * every connected device is a known LE tag.
	 */
	public boolean mRestartBluetooth = false;
	/**
	 * When true, the next isConnected call asks the GATT stack for the state; otherwise it returns
	 * the cached mConnectionState.
	 */
	public boolean mConnectionStatusRefresh = false;
	
	private boolean mConnectionState = false;
	
	/**
	 * Counts connect attempts started by handleConnect; handleDisconnect sets it back to 0.
	 */
	public int mConnRetries = 0;
	/**
	 * Counts handleConnect calls made while the manager has not reported a connection state
	 * change; aclConnected sets it back to 0.
	 */
	private int mConnectionBusy = 0;       
	
	public boolean serviceCallBackPending = false; //Service Callback was received but not yet processed, for cases where a second callback is received while the first is processed
	
	/**
	 * Only the address is kept as the device's identity, and getBtDevice resolves it again on each
	 * call.
	 */
	public SamsungSnfDevice(SamsungDeviceManager manager, LeSnfDeviceDelegate delegate, BluetoothGatt bluetoothGatt, String address, byte[] firmware) {
		super(delegate,firmware);
		
		mManager = manager;
		mAddress = address;
		mBluetoothGatt = bluetoothGatt;
		
		mCmdService = new LeDevice.CmdService(2,this);
		mLinkInfoService = new LeDevice.LinkInfoService(0,this);
		mFwLoadService = new LeDevice.FirmwareLoaderService(1,this);
	}

	@Override
	public boolean isConnecting() {
		return false;
	}

	@Override
	public boolean isConnected() {
		// With no GATT object the device counts as disconnected and the cached state is not
		// touched.
		if (mBluetoothGatt == null) return false;
		
		if (mConnectionStatusRefresh) {
			Log.i(TAG,"Refresh ConnestionState");
			mConnectionStatusRefresh = false;
			// 2 = connected
			mConnectionState = (mBluetoothGatt.getConnectionState(getBtDevice())==2);
		}
		
		return mConnectionState;
	}

	public boolean hasNoBond() {		
		// A device that can't be resolved reports false, so it never counts as unbonded.
		if (getBtDevice() == null) return false;
		
		if (getBtDevice().getBondState() == BluetoothDevice.BOND_NONE) {
			return true;
		} 
		else return false;
	}

	@Override
	public boolean isBonding() {
		if (getBtDevice() == null) return false;
		
		if (getBtDevice().getBondState() == BluetoothDevice.BOND_BONDING) {
			return true;
		} 
		else return false;
	}

	@Override
	public boolean isBonded() {
		if (getBtDevice() == null) return false;
		
		if (getBtDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
			return true;
		} 
		else return false;
	}
	
	/**
	 * Returns true only if every address in the GATT connected list is in the manager's LE hash;
	 * an empty list also gives true.
	 */
	private boolean checkForBleOnly(BluetoothGatt gatt) {
		boolean bleDevice = true;
		List<BluetoothDevice> btDev = gatt.getConnectedDevices();
		
		for (BluetoothDevice dev : btDev) {
			// The &= means a single unknown address makes the whole result false for good.
			bleDevice &= mManager.mMacToLeDeviceHash.contains(dev.getAddress());
		}
		
		return bleDevice;
	}
	
	/**
	 * removeBond is not part of the public BluetoothDevice API, so it is called through
	 * reflection; any failure is printed and ignored, and the bond may stay.
	 */
	private void removeBond() {
		try {
			Class<?> c = BluetoothDevice.class;
			Method method = c.getDeclaredMethod("removeBond");
			method.invoke(getBtDevice());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean handleConnect() {
		
		int bondState = getBtDevice().getBondState();
		
		// With no adapter, or an adapter that is not on, the method returns true, so the caller
		// stops waiting on this device.
		if (mManager.mBta != null && mManager.mBta.getState() == BluetoothAdapter.STATE_ON) {
			
			// No connect step is taken while the manager reports discovery in progress.
			if (mManager.mDiscoverying) return false;
						
			Log.d(TAG,"device " + mAddress + " :: " + isConnected() + " :: " + bondState + " :: " + mBluetoothGatt.isBLEDevice(getBtDevice()));
			//Check if Connection is a Bluetooth or BLE connection
			if (mBluetoothGatt.isBLEDevice(getBtDevice())) {
				
				//Check if we are waiting for a reconnect.
				if (System.currentTimeMillis() < mConnectionWaitTime) {
					Log.i(TAG,"Wait for Reconnect");
					return false;
				}
				
				//Check if bonding is an issue
				if (mRemoveBond && !isConnected()) {
					// Example: a read error sets mRemoveBond; on the next call while disconnected
					// the bond is removed and calls return false for 5000 ms.
					mConnectionWaitTime = System.currentTimeMillis() + 5000;
					mRemoveBond = false;
					removeBond();
					return false;
				}
				else if (mRestartBluetooth && checkForBleOnly(mBluetoothGatt)) {
					//Request a Bluetooth restart from the manager and disable the adapter
					mManager.mBluetoothRestartRequest = true;
					// Blocks the calling thread for 750 ms after disabling, then clears the flag
					// so that one read failure leads to one restart.
					mManager.mBta.disable();
					try { Thread.sleep(750);
					} catch (Exception e) {}
					mRestartBluetooth = false;
				}
				else if (isBonded()) {
					// A bonded device has its bond removed on each call until it is no longer
					// bonded, and only then can it reach the connect branch.
					removeBond();
				}
				else if (!isConnected() && mManager.mConnectionStateUpdated) {
					// Clearing mConnectionStateUpdated stops a second connect until the manager
					// reports a change or the busy timeout below fires.
					Log.i(TAG,"Start Connection");
					mConnRetries++;
					mConnectionBusy = 0;
					mServiceFlags = 0;         
					mManager.mConnectionStateUpdated = false;
					serviceCallBackPending = false;
					resetServiceExpiration();
					mBluetoothGatt.connect(getBtDevice(), false);
				}
				//Connection was not send this cycle, check for timeout
				else if (!mManager.mConnectionStateUpdated) {
					Log.i(TAG,"Connection busy: " + mConnectionBusy);
					// Post-increment: the value goes 0, 1, …, and the check first passes when it
					// reads 31, so the cancel runs on the 32nd waiting call and then allows a new
					// connect.
					if (mConnectionBusy++ > 30) {
						mManager.mConnectionStateUpdated = true;
						mBluetoothGatt.cancelConnection(getBtDevice());
					}
				} 
				else if (isConnected() && isDiscoveryDone() && mDeviceIdSet){
					// All Services have been discovered, device is enabled
					return true;
				}
				
				return false;
			} else {
				// A device that is not BLE is treated as done, with no connect step.
				Log.i(TAG,"No Le Device");
				return true;
			}
		} else {
			return true;
		}
	}
	
	/**
	 * Counts mIgnoreDisconnects down once per call. For example, from 2: the first call leaves 1
	 * and returns false, the second reaches 0, reports a firmware update timeout and returns
	 * false, and the third returns true.
	 */
	public boolean isDisconnectReady() {
		
		Log.i(TAG,"checkForDisconnect: " + mIgnoreDisconnects);
		if (mIgnoreDisconnects > 0) {
			mIgnoreDisconnects--;
			
			if (mIgnoreDisconnects == 0) mDelegate.didTimeoutFirmwareUpdate(this);
			
			return false;
		} else 
			return true;
		
	}

	@Override
	public boolean handleDisconnect() {
		
		if (getBtDevice() == null) return true;
		
		Log.d(TAG,"Disconnecting " + getBtDevice().getAddress() + " - " + isConnected());
		// Pushes mConnectionWaitTime 3 s ahead so handleConnect does not reconnect right after a
		// disconnect request.
		mConnectionWaitTime = System.currentTimeMillis() + 3000;
		serviceCallBackPending = false;
		mConnRetries = 0;
		
		if (isConnected()) {
			
			// Throttles cancelConnection to once every 4 s; between sends the method keeps
			// returning false until isConnected turns false.
			if (System.currentTimeMillis() > mDisconnectionWaitTime) {
				//Set min wait time for a new disconnect
				mDisconnectionWaitTime = System.currentTimeMillis() + 4000;
				
				//disable any Notification Listeners
				if (mLinkInfoService.mDiscoveryDone && mLinkInfoService.mWatcherEnabled) {
					// Notifications on the first link info characteristic are switched off, then
					// 500 ms pass before the cancel is sent.
					startNotifications(mLinkInfoService.mCharList[0],false);
					
					try { Thread.sleep(500);
					} catch (Exception e) {}
				}				
				mBluetoothGatt.cancelConnection(getBtDevice());
				
			}
			
			return false;
		} else {        
			
			return true;
		}
	}

	/**
	 * Called after service discovery. It resets the service flags, the discovery index, the tag
	 * data and the pending state, then links each found service UUID to its tag service.
	 */
	public void discoveredServices() {
		

		//Retrieve List of Services
		List<BluetoothGattService> sList = mBluetoothGatt.getServices(getBtDevice());
		mDelegate.didDiscoverLeSnfDevice(this, sList.toArray());
		mDeviceIdSet = false;
		
		mServiceFlags = 0;
		mRequestedServiceFlags = 0;
		mDiscoverCharIndex = 0;
		mLeTagData.clear();
		
		mIsPending = false;

		for (int i=0;i<sList.size();i++) {
			Log.i(TAG,sList.get(i).getUuid().toString());
			if (mCmdService.mServicePath.equals(sList.get(i).getUuid().toString())) {
				Log.i(TAG,"Service Enabled");
				mCmdService.init(sList.get(i), true);
			} else if (mLinkInfoService.mServicePath.equals(sList.get(i).getUuid().toString())) {
				Log.i(TAG,"Service Enabled");
				mLinkInfoService.init(sList.get(i),true);					
			}
			if (mFwLoadService.mServicePath.equals(sList.get(i).getUuid().toString())) {
				Log.i(TAG,"Service Enabled");
				mFwLoadService.init(sList.get(i),false);		
			}

		}
		
		//Start characteristic discovery on the command service
		if (mCmdService.mGattService != null ) {
			// Characteristic discovery is started on the command service only when that service
			// was found.
			mCmdService.onDiscoverCharacteristics();
		}

	}


	/**
	 * Called before each new connect, so that no service carries its discovery timing over from an
	 * earlier connection.
	 */
	private void resetServiceExpiration() {
		mCmdService.reset();
		mLinkInfoService.reset();
		mFwLoadService.reset();
	}
	
	@Override
	public BluetoothDevice getBtDevice() {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress);
	}

	@Override
	public boolean isDiscoveryDone() {
		// Done only when the flags match and at least one bit is set; for example, 0 == 0 still
		// counts as not done.
		boolean dDone = (mServiceFlags == mRequestedServiceFlags) && (mServiceFlags != 0);
		
		return dDone;
	}
		
	/**
	 * Restarting the busy counter stops handleConnect from cancelling a connection that is still
	 * coming up.
	 */
	public void aclConnected(boolean enable) {
		mConnectionBusy = 0;
	}
	
	@Override
	public boolean isFirmwareLoadActive() {
		return mFirmwareLoadActive;
	}
	
	@Override
	public boolean isDiscoverCharExpired() {
		// One expired discovery timestamp among the three services is enough to report expiry.
		if (mLinkInfoService.isDiscoverTimeStampExpired() 
				|| mCmdService.isDiscoverTimeStampExpired() 
				|| mFwLoadService.isDiscoverTimeStampExpired()) {
			
			return true;
		}
		
		return false;
	}

	@Override
	protected void startNotifications(Object value, boolean enable) {
		// The value must be a Samsung BluetoothGattCharacteristic, otherwise the cast throws.
		BluetoothGattCharacteristic charac = (BluetoothGattCharacteristic)value;
		
		List<BluetoothGattDescriptor> descList = charac.getDescriptors();
		
		//The first descriptor is used as the client configuration descriptor
		if (descList.size() > 0) {
			
			BluetoothGattDescriptor clientConfig = descList.get(0);
			
			if (clientConfig == null) return;
			
			// handleDisconnect reads this flag to decide whether to turn notifications off before
			// cancelling.
			mLinkInfoService.mWatcherEnabled = enable;
			
			if (enable) {
				clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			} else {
				clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			}
			
			Log.i(TAG,"Write Descriptor");
			
			// The descriptor write goes through the tag service that addGattService registered for
			// this characteristic's GATT service.
			LeDevice.LeTagService tagService = mManager.mServiceGattMap.get(charac.getService());
			
			tagService.writeDescriptors(clientConfig);
			
		}
	}
	@Override
	protected void byteReadError() {
		// Marks the bond for removal, which handleConnect does while disconnected, and schedules a
		// reconnect after 1000 ms.
		Log.e(TAG,"btReadError");
		mRemoveBond = true;
		disconnectWaitReconnect(1000);
		
	}

	@Override
	public void onCharacteristicReadFail(Object arg, int status) {
		
		Log.d(TAG,"onCharacteristReadFail " + arg.toString());

		// Blocks the callback thread for 2 s before scheduling the reconnect.
		try { Thread.sleep(2000);
		} catch (Exception e) {}

		// A read failure asks for both a bond removal and an adapter restart, which handleConnect
		// handles in that order on later calls.
		mRemoveBond = true;
		mRestartBluetooth = true;
		disconnectWaitReconnect(3000);
		//If failed in authentication call event to stop communication and enable manual pairing
		if (status == 5) {
			mDelegate.didFailAuthentication(this);
		}

	}

	@Override
	public void onCharacteristicWriteFail(Object arg, int status) {
		Log.d(TAG,"onCharacteristWriteFail " + arg.toString());

		// Unlike a read failure, a write failure only reconnects and keeps the bond and the
		// adapter as they are.
		try { Thread.sleep(2000);
		} catch (Exception e) {}

		disconnectWaitReconnect(3000);
		
	}

	@Override
	public boolean setCharacteristicNotification(Object charac, boolean enable) {
		return mBluetoothGatt.setCharacteristicNotification((BluetoothGattCharacteristic)charac, enable);
	}

	@Override
	public Object[] getCharacteristics(Object gattService) {
		return ((BluetoothGattService)gattService).getCharacteristics().toArray();
	}

	@Override
	public UUID getUuid(Object characteristic) {
		return ((BluetoothGattCharacteristic)characteristic).getUuid();
	}

	@Override
	public byte[] getValue(Object characteristic) {
		return ((BluetoothGattCharacteristic)characteristic).getValue();
	}

	@Override
	public boolean writeCharacteristic(Object characteristic) {
		return mBluetoothGatt.writeCharacteristic((BluetoothGattCharacteristic)characteristic);
	}

	@Override
	public boolean writeDescriptor(Object descriptor) {
		return mBluetoothGatt.writeDescriptor((BluetoothGattDescriptor)descriptor);					
	}

	@Override
	public boolean readCharacteristic(Object characteristic) {
		return mBluetoothGatt.readCharacteristic((BluetoothGattCharacteristic)characteristic);
	}

	@Override
	public void setWriteType(Object charac, int value) {
		// Map the SDK write type to the GATT write type value
		int wType = 2;
		// Example: SDK type 0 gives 2, 1 gives 1 and 2 gives 4; any other value keeps the default
		// 2.
		switch (value) {
		case 0:
			wType = 2;
			break;
		case 1:
			wType = 1;
			break;
		case 2:
			wType = 4;
			break;
		default:
			break;
		
		}
		((BluetoothGattCharacteristic)charac).setWriteType(wType);
		
	}

	@Override
	public boolean setValue(Object charac, byte[] value) {
		return ((BluetoothGattCharacteristic)charac).setValue(value);
	}

	@Override
	protected boolean isCharacteristicReadable(Object characteristic) {
		// Readable means the PROPERTY_READ bit is set in the characteristic properties.
		if ((((BluetoothGattCharacteristic)characteristic).getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
			return true;
		}
		else return false;
	}

	@Override
	protected void addGattService(Object gattService, LeDevice.LeTagService tagService) {
		
		// Without a manager nothing is recorded, so startNotifications can't find a tag service
		// for this GATT service.
		if (mManager == null) return;
		
		mManager.mServiceGattMap.put(gattService, tagService);
		
	}

	@Override
	protected int getIntValue(Object characteristic, int type, int arg) {
		// Type codes 0 to 5 map to signed 32, 16 and 8 bit, then unsigned 32, 16 and 8 bit; any
		// other code reads as unsigned 32 bit, and arg is passed on as the second argument.
		int wType = android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT32;
		
		switch (type) {
			case 0: wType = android.bluetooth.BluetoothGattCharacteristic.FORMAT_SINT32;
							break;
			case 1: wType = android.bluetooth.BluetoothGattCharacteristic.FORMAT_SINT16;
							break;
			case 2: wType = android.bluetooth.BluetoothGattCharacteristic.FORMAT_SINT8;
							break;
			case 3: wType = android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT32;
							break;
			case 4: wType = android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16;
							break;
			case 5: wType = android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;
							break;
			default:
				break;
		}		
		
		return ((BluetoothGattCharacteristic)characteristic).getIntValue(wType, arg);
	}

	@Override
	protected boolean setValue(Object charac, int value, int type, int arg) {
		// Uses the same type code mapping as getIntValue, so a value written with one code reads
		// back the same way.
		int wType = android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT32;
		
		switch (type) {
			case 0: wType = android.bluetooth.BluetoothGattCharacteristic.FORMAT_SINT32;
							break;
			case 1: wType = android.bluetooth.BluetoothGattCharacteristic.FORMAT_SINT16;
							break;
			case 2: wType = android.bluetooth.BluetoothGattCharacteristic.FORMAT_SINT8;
							break;
			case 3: wType = android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT32;
							break;
			case 4: wType = android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16;
							break;
			case 5: wType = android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;
							break;
			default:
				break;
		}
		
		return ((BluetoothGattCharacteristic)charac).setValue(value, wType, arg);
	}

	/**
	 * Nothing is cleared here; the service timing state is reset through resetServiceExpiration
	 * instead.
	 */
	@Override
	public void reset() {
		
	}
	
}
