/*
 * Manages Bluetooth LE tags through the Samsung GATT SDK: it scans for tags, keeps one chosen tag
 * connected and moves others to a disconnect list, then sends GATT events back to the matching
 * device and service objects. The constructor asks for the GATT profile proxy, and scanning and
 * connecting do nothing until onServiceConnected stores mBluetoothGatt. A one-second timer drives
 * the work: each tick calls connectDevice, which disconnects leftover tags first, then connects or
 * checks the chosen ones. When that pass succeeds, the tick starts or stops scanning based on
 * shouldScan. The caller threads, the timer thread and the SDK callbacks all share the device
 * vectors and flags, and connectDevice, connect and disconnect are synchronized against each
 * other.
 */
package com.calsavex.sticknfind.sdk.samsung;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.bluetoothle.BluetoothLEGattProxy;
import com.calsavex.sticknfind.sdk.LeDevice;
import com.calsavex.sticknfind.sdk.LeDevice.LeTagService;
import com.calsavex.sticknfind.sdk.LeDeviceManager;
import com.calsavex.sticknfind.sdk.LeDeviceManagerDelegate;
import com.calsavex.sticknfind.sdk.LeSnfDevice;
import com.calsavex.sticknfind.sdk.LeSnfDeviceDelegate;
import com.calsavex.sticknfind.sdk.LogDelegate;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class SamsungDeviceManager extends LeDeviceManager {

	private static String TAG = "Samsung.DeviceHandler";
	/**
	 * Set when the first connection can go ahead, or when a GATT_SUCCESS state change arrives;
	 * disconnect reads it to decide whether a state change is still pending.
	 */
	public boolean mConnectionStateUpdated = false;
	/**
	 * Set by disconnect-all while no state update has been seen yet; cleared by a GATT_SUCCESS
	 * state change, and while set, connect logs a wait.
	 */
	public boolean mConnectionStatePending = false;
	public boolean mBluetoothRestartRequest = true;
	/**
	 * Records the caller's wish to scan, so a startScan made before the GATT proxy exists still
	 * takes effect on a later timer tick.
	 */
	boolean shouldScan = false;
	/**
	 * Only onScanResult sets this to true, so it means results are arriving, not merely that a
	 * scan was requested.
	 */
	protected boolean mDiscoverying = false;
	int mDeviceType = -1;
	public SamsungDeviceManager(Context context, LeDeviceManagerDelegate delManager,LeSnfDeviceDelegate delDevice, LogDelegate log, int deviceType) {
		super(delManager ,delDevice, log);
		// Sets both the base class field and this class's own mBta, which shadows it, so code on
		// either side sees the same adapter.
		super.mBta = mBta = BluetoothAdapter.getDefaultAdapter();
		mDeviceType = deviceType;
		mContext = context;
		loadFirmwareFile(mContext, deviceType);

		if (mBta != null){
			mLeClientCB = new BluetoothLEClientCallBack();
			// The proxy arrives later in BluetoothLEClientCallBack; until then mBluetoothGatt
			// stays null and the GATT calls return early.
			BluetoothGattAdapter.getProfileProxy(context, mLeClientCB, BluetoothGattAdapter.GATT);
		}
		// The timer starts even with no adapter, but each tick returns at once while
		// mBluetoothGatt is null.
		connectionController();
	}

	@Override
	public void startScan(){
		shouldScan = true;
		if ((mBta == null) || (mBluetoothGatt == null)){
			return;
		}

		if (!mDiscoverying) {
			// mDiscoverying stays false until a result arrives, so the timer may call this on
			// every tick while nothing is found.
			Log.i(TAG, "Start Discovery: " + mBluetoothGatt.startScan());
			mLogDelegate.feed(0, TAG, "Start Discovery");
		}
	}

	@Override
	public void stopScan(){
		shouldScan = false;
		if ((mBta == null) || (mBluetoothGatt == null)){
			return;
		}

		if (mDiscoverying) {
			Log.i(TAG, "Stop Discovery");
			mLogDelegate.feed(0, TAG, "Stop Discovery");
			mDiscoverying = false;
			mBluetoothGatt.stopScan();		
		}
	}
	

	/**
	 * Makes dev the only connect target: tags already chosen move to mDisconnectDevices, and the
	 * timer then drops them before connecting dev. Adding the same device again does nothing.
	 */
	@Override
	public synchronized void connect(LeDevice dev){

		if (!mConnectDevices.contains(dev)) {
			if (mDiscoverying) {
				Log.i(TAG, "Added Device -> Cancel Discovery");
				mLogDelegate.feed(1, TAG, "Added Device -> Cancel Discovery");
				// Calls the SDK directly, so mDiscoverying stays true until the next timer tick or
				// stopScan resets it.
				mBluetoothGatt.stopScan();		
			}

			if ((mConnectDevices.isEmpty()) && (!mConnectionStatePending)) {
				mConnectionStateUpdated = true;
			}else {
				Log.i(TAG, "addConnWait: "+mConnectDevices.isEmpty()+" :: "+mConnectionStatePending);
				mLogDelegate.feed(2, TAG, "addConnWait: "+mConnectDevices.isEmpty()+" :: "+mConnectionStatePending);
			}

			mDisconnectDevices.addAll(mConnectDevices);
			mConnectDevices.clear();

			Log.i(TAG, "Add Device: "+dev.mName);
			mLogDelegate.feed(1, TAG, "Add Device: "+dev.mName);
			mConnectDevices.add(dev);
		}
	}

	/**
	 * With null, every chosen tag is released except those still loading firmware. With a device,
	 * only that tag is released, if it was chosen.
	 */
	@Override
	public synchronized void disconnect(LeDevice dev){
		boolean change = false;
		Vector<LeDevice> keepDevices = new Vector<LeDevice>();

		//Disconnect All
		if (dev == null){
			if (mConnectDevices.isEmpty()) {
				return;
			}

			change = true;
			for (int i = 0; i < mConnectDevices.size(); i++){
				if (mConnectDevices.get(i).isFirmwareLoadActive()){
					keepDevices.add(mConnectDevices.get(i));
				}
			}
			
			if ((!mConnectionStateUpdated) && (!mConnectDevices.isEmpty())) {
				mConnectionStatePending = true;
			}

			mDisconnectDevices.addAll(mConnectDevices);
			mConnectDevices.clear();

			// Tags busy loading firmware go back into the connect list, so an update in progress
			// is not cut off.
			for (LeDevice keepDevice : keepDevices){
				mConnectDevices.add(keepDevice);
				mDisconnectDevices.remove(keepDevice);
			}

			
		//Disconnect Specifc Device
		}else if (mConnectDevices.contains(dev)) {
			change = true;
			mConnectDevices.remove(dev);
			mDisconnectDevices.add(dev);
		}

		// While scanning, only the scan stops here, and the next timer tick runs connectDevice;
		// otherwise the disconnect pass starts at once.
		if (change) {
			if (mDiscoverying) {
				Log.i(TAG, "Added Device -> Cancel Discovery");
				mLogDelegate.feed(1, TAG, "Added Device -> Cancel Discovery");
				stopScan();		
			}else {
				connectDevice();
			}
		}
	}

	@Override
	public void destroy(){
		Log.i(TAG, "Destroy BLE Service");
		mLogDelegate.feed(0, TAG, "Destroy BLE Service");
		// The timer is cancelled first, so no tick can touch the proxy while it is being closed.
		if (connectionTimer != null) connectionTimer.cancel();

		if (mBluetoothGatt != null) {
			if (mDiscoverying) {
				mBluetoothGatt.stopScan();
			}			
			BluetoothGattAdapter.closeProfileProxy(BluetoothGattAdapter.GATT, mBluetoothGatt);
		}
		try {
			// Blocks the caller for one second so the stack can finish closing the proxy; an
			// interrupt is ignored.
			Thread.sleep(1000);
		}catch (Exception e) {

		}

	}


	/**
	 * Returns true only when no tag is left to drop and every chosen tag accepted handleConnect.
	 * Each call acts on at most one tag to drop, and the timer keeps calling until a pass
	 * succeeds.
	 */
	public synchronized boolean connectDevice(){	
				
				
		for(int i = 0; i < mDisconnectDevices.size(); i++){
			// The cast requires every managed device to be a SamsungSnfDevice, as onScanResult
			// creates them.
			SamsungSnfDevice samsungDevice = (SamsungSnfDevice) mDisconnectDevices.get(i);
			if (samsungDevice.getBtDevice() != null) {

				if ((!samsungDevice.isFirmwareLoadActive()) && (samsungDevice.isConnected()) && (!mConnectDevices.contains(samsungDevice)) && (samsungDevice.isConnected())){

					// The non-short-circuit & runs handleDisconnect, but the result is always
					// false. The list is not cleared, so the next tick checks the remaining tags.
					return (samsungDevice.handleDisconnect() & false);
				
				}else if (samsungDevice.isBonding()) {
					Log.i(TAG,"Bonding in Process");
					mLogDelegate.feed(2, TAG, "Bonding in Progress");
					return false;
				}
			}
		}

		// Runs only once no listed tag still needs a disconnect and none is bonding.
		mDisconnectDevices.clear();
		
		boolean retVal = true;
		for (int i = 0; i < mConnectDevices.size(); i++) {
			SamsungSnfDevice samsungDevice = (SamsungSnfDevice) mConnectDevices.get(i);
			
			// A connected tag whose service discovery has run out of time is dropped so a later
			// tick can connect it again.
			if ((samsungDevice.isConnected()) && samsungDevice.isDiscoverCharExpired()){
				Log.i(TAG, "Service Expired: "+samsungDevice.isDiscoveryDone());
				mLogDelegate.feed(2, TAG, "Service Expired: "+samsungDevice.isDiscoveryDone());
				samsungDevice.handleDisconnect();
				return false;
			}else if ((samsungDevice.isConnected()) && (samsungDevice.isDiscoveryDone()) && (!samsungDevice.isSyncFeedActive()) && !samsungDevice.isFirmwareLoadActive() ){
		
				Log.i(TAG, "Missed: "+samsungDevice.isDiscoveryDone()+" - "+samsungDevice.isSyncFeedActive());
				mLogDelegate.feed(2, TAG, "Missed: "+samsungDevice.isDiscoveryDone()+" - "+samsungDevice.isSyncFeedActive());
				// A connected, discovered tag that is neither syncing nor loading firmware is
				// flagged for a Bluetooth restart, and this pass reports failure.
				samsungDevice.mRestartBluetooth = true;
				return false;
			}else if (!samsungDevice.handleConnect()){
				Log.i(TAG, "Connecting: "+samsungDevice.mName);
				mLogDelegate.feed(2, TAG, "Connecting: "+samsungDevice.mName);
				// A refused connect makes the result false, but the loop still goes on to the
				// other chosen tags.
				retVal = retVal & false;
			}
		}

		return retVal;
	}

	Context mContext = null;
	BroadcastReceiver receiverDevice;
	/**
	 * After connect this holds exactly one tag; disconnect-all may keep several if they are
	 * loading firmware.
	 */
	Vector<LeDevice> mConnectDevices = new Vector<LeDevice>();
	Vector<LeDevice> mDisconnectDevices = new Vector<LeDevice>();
	Timer connectionTimer;
	/**
	 * Counts timer ticks with a scan wanted but no results yet, and is reset whenever
	 * connectDevice fails or scanning is not wanted.
	 */
	int mStartScanCnt = 0;
	private void connectionController(){

		if (connectionTimer != null){
			connectionTimer.cancel();
		} 

		connectionTimer = new Timer();
		// Runs on the Timer's own thread, first at once and then every 1000 ms.
		connectionTimer.schedule(new TimerTask() {
			@Override
			public void run() {

				if(mBluetoothGatt == null){
					return;
				}
				
				// Scanning is halted while connections are still unsettled, so connect work is not
				// mixed with discovery.
				if (!connectDevice()){
					mStartScanCnt = 0;
					if (mDiscoverying) {
						Log.i(TAG, "Stop Discovery");
						mLogDelegate.feed(0, TAG, "Stop Discovery");
						mDiscoverying = false;
						mBluetoothGatt.stopScan();		
					}				
				}else if (shouldScan){

					if (!mDiscoverying){
						mStartScanCnt++;
					}
			
					// Example: with no results, ticks 1 to 7 call startScan; on tick 8 the scan is
					// stopped and the count resets, so tick 9 starts a new scan.
					if (mStartScanCnt > 7){

						mStartScanCnt = 0;
						mBluetoothGatt.stopScan();		
					}else{
						startScan();
					}

				}else if (!shouldScan){

					mStartScanCnt = 0;
					stopScan();
				}
			}
		}, 0, 1000);
	}



	BluetoothAdapter mBta;
	BluetoothProfile.ServiceListener mLeClientCB;
	BluetoothLEGattProxy mGatt;

	BluetoothGatt mBluetoothGatt = null;
	
	/**
	 * A callback for BluetoothLE client.
	 */
	class BluetoothLEClientCallBack implements BluetoothProfile.ServiceListener {
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			// Runs when the SDK has bound the GATT profile proxy that the constructor asked for.
			Log.e(TAG, "onServiceConnected "+profile+" :: "+proxy.toString());
			mLogDelegate.feed(2, TAG, "onServiceConnected "+profile+" :: "+proxy.toString());
			if (profile == BluetoothProfile.GATT) {
				mBluetoothGatt = (BluetoothGatt) proxy;
				// The GATT callbacks below receive events only after this registration.
				mBluetoothGatt.registerApp(mGattCallbacks);
				
				// Tells the delegate the manager can now scan and connect.
				mDelegateManager.didStartService(SamsungDeviceManager.this);				
			}
		}

		@Override
		public void onServiceDisconnected(int profile) {
			Log.e(TAG, "onServiceDisconnected "+profile);
			mLogDelegate.feed(2, TAG, "onServiceDisconnected "+profile);

			if (profile == BluetoothProfile.GATT) {
				
				if (mBluetoothGatt != null) {
					mBluetoothGatt.unregisterApp();
				}
				
				// Clearing the reference makes the timer and the scan methods return early until
				// the proxy connects again.
				mBluetoothGatt = null;				
			}
		}
	}

	/**
	 * Callbacks for GATT client events.
	 */
	private BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {

		// Creates one SamsungSnfDevice per address on first sight and reuses it afterwards. Tags
		// in broadcast mode are logged and not reported.
		@Override
		public void onScanResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			
			Log.d(TAG, "onScanResult() - LeDevice=" + device + ", rssi=" + rssi);
			mDiscoverying = true;
			mLogDelegate.feed(2, TAG, "onScanResult() - LeDevice=" + device + ", rssi=" + rssi);
			LeDevice leDevice = mMacToLeDeviceHash.get(device.getAddress());
			
			if (!checkIfBroadcastMode(scanRecord)) {
				if (leDevice == null) {
					leDevice = new SamsungSnfDevice(SamsungDeviceManager.this,SamsungDeviceManager.this.mDeviceDelegate,mBluetoothGatt, device.getAddress(), mFirmwareImage);				

					mMacToLeDeviceHash.put(device.getAddress(), leDevice);
	
					// The new device is announced before its first broadcast data, so the delegate
					// knows it when the data arrives.
					mDelegateManager.didAddNewDevice(SamsungDeviceManager.this,leDevice);
					mDeviceDelegate.didUpdateBroadcastData((LeSnfDevice) leDevice,rssi, scanRecord);

				} else {
					mDeviceDelegate.didUpdateBroadcastData((LeSnfDevice) leDevice,rssi, scanRecord);
				}
			}  else {
				Log.i(TAG,"device =" + device+ " is in Brodacast mode, hence not displaying");
				mLogDelegate.feed(2, TAG, "device =" + device+ " is in Brodacast mode, hence not displaying");
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
			Log.d(TAG, "onConnectionStateChange: " + device.getAddress() + " :: "+status+" :: "+newState);
			mLogDelegate.feed(0, TAG, "onConnectionStateChange: " + device.getAddress() + " :: "+status+" :: "+newState);

			LeDevice leDevice = mMacToLeDeviceHash.get(device.getAddress());

			if (leDevice != null) {

				mDeviceDelegate.didChangeState((LeSnfDevice) leDevice, status);

				
				// Any GATT_SUCCESS state change clears the pending flag that disconnect-all may
				// have set.
				if (status == BluetoothGatt.GATT_SUCCESS){
					mConnectionStatePending = false;
					mConnectionStateUpdated = true;
				}

				// Status 141 is handled like success here. A connected state then starts service
				// discovery, which leads to onServicesDiscovered.
				if (((status == BluetoothGatt.GATT_SUCCESS) || (status == 141)) && (mBluetoothGatt != null)) {

					((SamsungSnfDevice) leDevice).mConnectionStatusRefresh = true;

					if(newState == BluetoothGatt.STATE_CONNECTED) {

						mBluetoothGatt.discoverServices(device);
					}

				}else if (status == -115) {
					 Log.i(TAG, "Stack System Failure");
					mLogDelegate.feed(2, TAG, "Stack System Failure");
				}
			}
			
		}

		@Override
		public void onServicesDiscovered(BluetoothDevice device, int status) {
			Log.d(TAG, "onServicesDiscovered: " + device.getAddress());
			mLogDelegate.feed(1, TAG, "onServicesDiscovered: " + device.getAddress());
			
			if (mBluetoothGatt == null) {
				return;
			}

			// A failed discovery is ignored; the expiry check in connectDevice then drops the tag.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				LeDevice leDevice = mMacToLeDeviceHash.get(device.getAddress());
				if (leDevice != null) {

					mDeviceDelegate.didDiscoverLeSnfDevice((LeSnfDevice) leDevice);
					SamsungSnfDevice samsungDevice = (SamsungSnfDevice) leDevice;
					samsungDevice.discoveredServices();
					
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
			Log.i(TAG, "onCharacteristicChanged: " + characteristic.toString());
			mLogDelegate.feed(1, TAG, "onCharacteristicChanged: "	+ characteristic.toString());

			// mServiceGattMap links each SDK service to its LeTagService, so unknown services are
			// dropped.
			LeTagService tempService = mServiceGattMap.get(characteristic.getService());
			if (tempService != null) {
				tempService.onValueChanged(characteristic);
			}
		}
		

		@Override
		public void onCharacteristicRead(BluetoothGattCharacteristic charac, int status) {
			Log.i(TAG, "onCharacteristicRead: " + charac.getUuid().toString() +" :: "+charac.getStringValue(0)+" :: " +status);
			mLogDelegate.feed(1, TAG, "onCharacteristicRead: " + charac.getUuid().toString() +" :: "+charac.getStringValue(0)+" :: " +status);
			LeTagService tempService = mServiceGattMap.get(charac.getService());
			if (tempService != null) {

				if (status == BluetoothGatt.GATT_SUCCESS) {
					((SamsungSnfDevice) tempService.mDevice).mCharRetries = 0;

					tempService.onCharacteristicRead(charac);

				}else if (status == 5){
					
					SamsungSnfDevice samsungDevice = (SamsungSnfDevice) tempService.mDevice;
					
					samsungDevice.handleDisconnect();
					samsungDevice.mConnRetries = 1;
				}else {
					
					Log.i(TAG,"Read Failed: " + (((SamsungSnfDevice) tempService.mDevice).mCharRetries));
					mLogDelegate.feed(1, TAG, "Read Failed: " + (((SamsungSnfDevice) tempService.mDevice).mCharRetries));
					
					// Example: failures seen at counts 0, 1 and 2 each retry and add one; the
					// fourth failure, at count 3, reports onCharacteristicReadFail.
					if ((((SamsungSnfDevice) tempService.mDevice).mCharRetries) < 3) {
						try {
							Thread.sleep(250);
						}catch(Exception e){
							
						}
						tempService.retryChar();
					}else {
						
						((SamsungSnfDevice) tempService.mDevice).mCharRetries = 0;
						tempService.mDevice.onCharacteristicReadFail(tempService.mServicePath, status);
					}
					
					((SamsungSnfDevice) tempService.mDevice).mCharRetries++;
				}
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
			Log.i(TAG, "onDescriptorRead: " + descriptor.toString() +" :: "+status);
			mLogDelegate.feed(1, TAG, "onDescriptorRead: " + descriptor.toString() +" :: "+status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGattCharacteristic charac, int status) {
			LeTagService tempService = mServiceGattMap.get(charac.getService());
			Log.i(TAG, "onCharacteristicWrite: " + charac.getUuid().toString()+ " :: " +charac.getStringValue(0)+ " :: " + status);
			mLogDelegate.feed(1, TAG, "onCharacteristicWrite: " + charac.getUuid().toString()+ " :: " +charac.getStringValue(0)+ " :: " + status);
			if (tempService != null) {
					
				if (status == BluetoothGatt.GATT_SUCCESS) {
					((SamsungSnfDevice) tempService.mDevice).mCharRetries = 0;

					tempService.onCharacteristicWrite(charac);

				}else {

					Log.i(TAG,"Write Failed: " + (((SamsungSnfDevice) tempService.mDevice).mCharRetries));
					mLogDelegate.feed(1, TAG,"Write Failed: " + (((SamsungSnfDevice) tempService.mDevice).mCharRetries));
					
					tempService.mDiscoverTimeStamp = System.currentTimeMillis();
					// Example: three failed writes are retried, and the fourth reports
					// onCharacteristicWriteFail.
					if ((((SamsungSnfDevice) tempService.mDevice).mCharRetries) < 3) {
						try {
							Thread.sleep(250);
						}catch(Exception e){

						}
						tempService.retryChar();
					}else {
						
						((SamsungSnfDevice) tempService.mDevice).mCharRetries = 0;
						tempService.mDevice.onCharacteristicWriteFail(tempService.mServicePath, status);
					}

					((SamsungSnfDevice) tempService.mDevice).mCharRetries++;
				}

			}
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGattDescriptor config, int status) {
			Log.i(TAG, "onDescriptorWrite: " +config.getUuid().toString() +" :: "+status);	
			mLogDelegate.feed(1, TAG, "onDescriptorWrite: " +config.getUuid().toString() +" :: "+status);
			LeTagService tag = (mServiceGattMap.get(config.getCharacteristic().getService()));
			if ((tag != null) && (status == BluetoothGatt.GATT_SUCCESS)) {
				tag.onSetDescriptorValueResult(config);
			}
		}
	};

    
    @Override
    public void receiveAdapterIntent(Context context, Intent intent) {

	}

    @Override
    public void receiveDeviceIntent(Context context, Intent intent) {

    	String action = intent.getAction();
    	if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
    		BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);	
    		if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
				LeDevice leDevice = ((LeDevice) mMacToLeDeviceHash.get(btDevice.getAddress()));
				if (leDevice != null) {
					// The bond state value is sent through the same didChangeState call as GATT
					// connection statuses.
					mDeviceDelegate.didChangeState((LeSnfDevice) leDevice, btDevice.getBondState());
				}
    		}
    	}
    	if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
    		BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);	
    		if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
				LeDevice leDevice = ((LeDevice) mMacToLeDeviceHash.get(btDevice.getAddress()));
				if (leDevice != null) {
					((SamsungSnfDevice) leDevice).aclConnected(true);
				}
    		}
    	}
		
	}


}
