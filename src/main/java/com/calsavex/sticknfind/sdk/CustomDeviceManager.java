/*
 * Drives Bluetooth LE scanning and a queue-based connection scheme for CustomSnFDevice objects.
 * The constructor loads firmware and builds a scan callback that registers discovered devices in
 * mMacToLeDeviceHash. It then starts two timers: a one-second controller that calls connectDevice
 * and starts or stops scanning from its result, and a ten-second tick forwarded to every queued
 * device. connect and disconnect only edit mConnectDevices and mDisconnectDevices, and
 * connectDevice does the actual work, handling one disconnection per call before any connect. Too
 * many consecutive scan start or stop calls turn the adapter off, and receiveAdapterIntent turns
 * it back on.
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

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class CustomDeviceManager extends LeDeviceManager{

	/**
	 * True while a scan is believed active; every scan result sets it, and stopScan, the watchdog
	 * and the controller clear it.
	 */
	boolean mDiscoveryRunning = false ;

	private static String  TAG = "Custom.DeviceHandler";

	/**
	 * Set when the first device is queued while nothing is pending; disconnect(null) marks
	 * mConnectionStatePending only while this is still false.
	 */
	public boolean mConnectionStateUpdated = false ;
	public boolean mConnectionStatePending = false ;
	public boolean mBluetoothRestartRequest =  true;
	/**
	 * When true, connectDevice connects queued devices even while discovery runs instead of
	 * waiting; the controller clears it whenever the connect queue is empty.
	 */
	public boolean mSearchDevice = false ;
	Timer     scanResultTimer = null ;

	BroadcastReceiver receiverDevice;

	protected Context mContext = null;
	Timer     connectionTimer ;
	Timer     stackTimer ;
	protected BluetoothAdapter.LeScanCallback mLeScanCallback;

	protected List<BluetoothGattService> sList = null;

	/**
	 * Counts consecutive start and stop requests; each is reset by a request of the other kind and
	 * by the adapter reaching STATE_ON.
	 */
	int mStartCallCnt = 0;
	int mStopCallCnt  = 0;

	public CustomDeviceManager(Context context, LeDeviceManagerDelegate delManager, LeSnfDeviceDelegate delDevice, LogDelegate logDel, int deviceType) {

		super(delManager, delDevice, logDel);

		mContext = context;
		loadFirmwareFile(mContext, deviceType);

		mStopCallCnt = 0;
		mStartCallCnt = 0;

		// Device scan callback.
		mLeScanCallback =	new BluetoothAdapter.LeScanCallback() {
			public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

				mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "onScanResult() - LeDevice=" + device + ", rssi=" + rssi);

				mDiscoveryRunning = true;

				// Devices whose advertising flags lack both discoverable bits are ignored.
				if(!checkIfBroadcastMode(scanRecord)) {

					LeDevice leDevice = mMacToLeDeviceHash.get(device.getAddress());

					if(leDevice == null) {
						// A new address gets one CustomSnFDevice that stays in the map for later
						// results; a known address only gets its BluetoothDevice handle refreshed.
						leDevice = new CustomSnFDevice(CustomDeviceManager.this, mDeviceDelegate, device);
						((CustomSnFDevice)leDevice).setWasInDiscovery(true);
						mMacToLeDeviceHash.put(device.getAddress(), leDevice);
						mDelegateManager.didAddNewDevice(CustomDeviceManager.this, leDevice);
						mDeviceDelegate.didUpdateBroadcastData(leDevice, rssi, scanRecord);
					}
					else {
						((CustomSnFDevice)leDevice).setWasInDiscovery(true);
						((CustomSnFDevice)leDevice).setBtDevice(device);
						mDeviceDelegate.didUpdateBroadcastData(leDevice, rssi, scanRecord);
					}

				}
				else{
					Log.i(TAG, "device ="+device+" is in Brodacast mode, hence not displaying" );
					mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "device ="+device+" is in Brodacast mode, hence not displaying" );
				}		

				// Re-arms the watchdog, so it fires only after ten seconds with no results.
				forceScan(500);

			}};

			BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			mBta = bluetoothManager.getAdapter();

			// The delegate is told the service started before the controller timers begin calling
			// connectDevice.
			mDelegateManager.didStartService(this);

			connectionController() ;

	}

	/**
	 * Returns startLeScan's result for a start and false otherwise. The post-increment lets seven
	 * consecutive starts through (counter 0 to 6), and the eighth disables the adapter instead;
	 * stops allow five, and the sixth disables. Setting mBtRestartRequest makes
	 * receiveAdapterIntent re-enable the adapter once STATE_OFF arrives.
	 */
	boolean handleStartStopScan(boolean en) {
		Log.i(TAG, "Start-Stop: "+en );

		boolean retVal = false ;

		if( mBta == null )
			return retVal ;

		if( mLeScanCallback == null ){
			return retVal ;
		}

		if(en){
			mStopCallCnt = 0;

			if(7 > mStartCallCnt++){
				retVal = mBta.startLeScan(mLeScanCallback);
			}
			else{
				mBta.disable();
				mBtRestartRequest = true ;
			}
		}
		else{
			mStartCallCnt = 0;

			if(5 > mStopCallCnt++){
				mBta.stopLeScan(mLeScanCallback);
			}
			else{
				mBta.disable();
				mBtRestartRequest = true ;
			}
		}

		return retVal ;
	}

	/**
	 * Only on API level 18, reports true while any queued device is connected or connecting, so
	 * startScan and the watchdog leave the scan state alone; every other level gets false.
	 */
	boolean blockScanReset() {

		if(android.os.Build.VERSION.SDK_INT != 18)
			return false ;

		if(mConnectDevices.isEmpty())
			return false;
		else {
			for(int i=0; i < mConnectDevices.size(); i++) {
				if(mConnectDevices.get(i).isConnected() || mConnectDevices.get(i).isConnecting()){
					return true ;
				}
			}
		}
		return false ;
	}

	void forceScan(int delay) {

		if(scanResultTimer != null)
			scanResultTimer.cancel();

		scanResultTimer = new Timer();

		// Any earlier watchdog was cancelled above, so only one is pending; this task runs 10000
		// ms after this call.
		scanResultTimer.schedule(new TimerTask() {
			@TargetApi(18)
			@Override
			public void run() {

				if(mDiscoveryRunning) {
					if(!blockScanReset()) {
						mDeviceDelegate.didScanForDevices(false);
						handleStartStopScan(false) ;
					}
				}
				// Cleared even when the stop was blocked; a later scan result sets it again,
				// otherwise the controller's next tick may call startScan to restart discovery.
				mDiscoveryRunning = false ;
			}
		},10000 );

	}

	@Override
	public void startScan() {

		Log.e(TAG, "called");
		// The request is recorded before any check; the controller re-reads mShouldScan every
		// second.
		mShouldScan = true ;

		if(mBta == null) {
			Log.e(TAG, "null");
			return ;
		}

		if( !mDiscoveryRunning && !blockScanReset() ) {

			mDeviceDelegate.didScanForDevices(true);
			// Follows startLeScan's result, and is also false when the counter forced an adapter
			// restart instead of a start.
			mDiscoveryRunning = handleStartStopScan(true)  ;

			Log.i(TAG, "Start Discovery: "+ mDiscoveryRunning);
			mLogDelegate.feed(LogDelegate.VERBOSE_LOW, TAG, "Start Discovery");

			if(mDiscoveryRunning)
				forceScan(2000);
		}

	}

	@Override
	public void stopScan() {

		mShouldScan = false ;

		if(mBta == null) {
			return ;
		}

		if(mDiscoveryRunning) 
		{
			mDeviceDelegate.didScanForDevices(false);
			Log.i(TAG, "Stop Discovery");
			mDiscoveryRunning = false;

			mLogDelegate.feed(LogDelegate.VERBOSE_LOW, TAG, "Stop Discovery");
			handleStartStopScan(false) ;
		}
	}

	@Override
	public void destroy() {
		Log.i(TAG, "Destroy BLE Service");
		mLogDelegate.feed(LogDelegate.VERBOSE_LOW, TAG, "Destroy BLE Service");
		if(connectionTimer != null) connectionTimer.cancel();
		if(stackTimer != null) stackTimer.cancel();
		if(scanResultTimer != null) scanResultTimer.cancel();

		if(mBta != null) {
			if(mDiscoveryRunning)                
				handleStartStopScan(false) ;
		}

		// Blocks the calling thread for one second after scanning is stopped.
		try {
			Thread.sleep(1000);
		}
		catch(Exception e) {
		}

	}

	/**
	 * True if at least one queued device reports connected; an empty queue gives false.
	 */
	boolean isDeviceConnected() {

		boolean isConnected = false  ;

		for(int i=0; i < mConnectDevices.size(); i++) {
			isConnected |= (mConnectDevices.get(i).isConnected()) ;
		}

		return isConnected ;

	}

	public LeSnfDeviceDelegate getDeviceDelegate() {
		return mDeviceDelegate;
	}

	@Override
	public synchronized void connect(LeDevice dev) {

		Log.d(TAG, "Connect: "+dev.mName);

		// Queuing the same device twice is ignored.
		if(!mConnectDevices.contains(dev)) {

			if(mDiscoveryRunning)  {
				Log.i(TAG, "Added Device -> Cancel Discovery");
				mLogDelegate.feed(LogDelegate.VERBOSE_MED, TAG, "Added Device -> Cancel Discovery");
			}

			if( mConnectDevices.isEmpty() && !mConnectionStatePending ) {
				mConnectionStateUpdated = true;
			}
			else {
				Log.i(TAG, "addConnWait: "+mConnectDevices.isEmpty()+ " :: "+mConnectionStatePending);
				mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "addConnWait: "+mConnectDevices.isEmpty()+ " :: "+mConnectionStatePending);
			}

			// Every device already queued goes to the disconnect list too, but connectDevice skips
			// any device still in mConnectDevices and then clears that list.
			mDisconnectDevices.addAll(mConnectDevices) ;

			Log.i(TAG, "Add Device: "+dev.mName );
			mLogDelegate.feed(LogDelegate.VERBOSE_MED, TAG, "Add Device: "+dev.mName);

			// An empty queue also clears mConnBusy before the first device is added.
			if(mConnectDevices.isEmpty()){
				mConnBusy = false;
			}

			mConnectDevices.add(dev);
			dev.mConnectionAttemptCnt = 0 ;

		}

	}

	@Override
	public synchronized void disconnect(LeDevice dev) {

		boolean enableService = false ;
		Vector<LeDevice> keepDevices = new Vector<LeDevice>();

		// A null device means disconnect everything except devices loading firmware; those are
		// moved back into the connect queue and taken off the disconnect list.
		if(dev == null) {
			if( mConnectDevices.isEmpty() )
				return ;
			else
				enableService = true ;

			for(int i=0; i < mConnectDevices.size(); i++){
				if(mConnectDevices.get(i).isFirmwareLoadActive()) {
					keepDevices.add(mConnectDevices.get(i));
				}
			}

			if( !mConnectionStateUpdated && !mConnectDevices.isEmpty() )
				mConnectionStatePending = true ;

			mDisconnectDevices.addAll(mConnectDevices) ;
			mConnectDevices.clear();

			for(LeDevice dev2 : keepDevices){
				mConnectDevices.add(dev2);
				mDisconnectDevices.remove(dev2);
			}
		}
		else {
			if(mConnectDevices.contains(dev)) {
				enableService = true ;
				mConnectDevices.remove(dev);
				mDisconnectDevices.add(dev);
			}
		}

		// While discovery runs, the work is left to the controller timer; otherwise connectDevice
		// runs at once, still inside this lock.
		if(enableService) {
			if(mDiscoveryRunning) { 
				Log.i(TAG, "Added Device -> Cancel Discovery");
				mLogDelegate.feed(LogDelegate.VERBOSE_MED, TAG, "Added Device -> Cancel Discovery");
			}
			else {
				connectDevice() ;
			} 

		}


	}

	/**
	 * Returns true only when every queued device accepted its update or connect step; false makes
	 * the controller stop a running scan. The first pass handles at most one disconnection, of a
	 * device still connected or connecting, not requeued and not loading firmware, or it stops at
	 * a bonding device; only a pass that finds neither clears the list.
	 */
	public synchronized boolean connectDevice() {

		boolean retVal = true;

		for(int i=0; i < mDisconnectDevices.size(); i++) {
			CustomSnFDevice customDevice = (CustomSnFDevice)mDisconnectDevices.get(i);

			if( customDevice.getBtDevice() != null ){    
				if( !customDevice.isFirmwareLoadActive() &&
						((customDevice.isConnected() || customDevice.isConnecting()) && !mConnectDevices.contains(customDevice))
						&& ((customDevice.isConnected() || customDevice.isConnecting()) )){
					// The result is folded into retVal but false is returned anyway, so later
					// entries wait for the next controller tick.
					retVal &=  customDevice.handleDisconnect();

					//Handle One disconnection Request and return as Discovery need to be Stop
					return false;
				}
				else if(customDevice.isBonding()) {
					Log.i(TAG, "Bonding in Process") ;
					mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "Bonding in Progress");
					return false ;
				}
			}
		}


		// All pending disconnections are handled; clear the list.
		mDisconnectDevices.clear() ;

		// Second pass over the connect queue, checked in this order: a connected device whose
		// characteristic discovery expired is disconnected, and the call ends.
		for(int i=0; i < mConnectDevices.size(); i++) {
			CustomSnFDevice customDevice = (CustomSnFDevice) mConnectDevices.get(i);

			if((customDevice.isConnected() && customDevice.isDiscoverCharExpired()) ){
				Log.i(TAG, "Service Expired: "+ customDevice.isDiscoveryDone());
				mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "Service Expired: "+ customDevice.isDiscoveryDone());

				customDevice.handleDisconnect();
				return false;
			}
			else if((customDevice.isConnected() && customDevice.isDiscoveryDone() && !customDevice.isSyncFeedActive() && !customDevice.isFirmwareLoadActive())){

				// A connected device that finished discovery with no sync feed or firmware load
				// running is also disconnected, ending the call.
				Log.i(TAG, "Missed: "+ customDevice.isDiscoveryDone()+" - "+customDevice.isSyncFeedActive());
				mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "Missed: "+ customDevice.isDiscoveryDone()+" - "+customDevice.isSyncFeedActive());
				customDevice.handleDisconnect();
				return false;
			}
			else if(customDevice.mOldSticker || customDevice.mRequestBond || customDevice.isResetSticker() ) {
				if( !customDevice.handleUpdate() ) {
					// State -1 is reported whenever handleUpdate or handleConnect returns false.
					mDeviceDelegate.didChangeState(customDevice, -1);

					if( customDevice.isResetSticker() )
						Log.i(TAG, "Reseting: "+ customDevice.mName);
					else
						Log.i(TAG, "Updating: "+ customDevice.mName);

					mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "Updating: "+ customDevice.mName);

					// A refused step keeps retVal false but the loop continues, so every queued
					// device gets its step in this pass.
					retVal &= false;
				}

			}			
			else if( (mDiscoveryRunning && !mSearchDevice) )  {
				retVal &= false ;

			}
			else {
				if( !customDevice.handleConnect() ) {

					mDeviceDelegate.didChangeState(customDevice, -1);

					Log.i(TAG, "Connecting: "+ customDevice.mName);
					mLogDelegate.feed(LogDelegate.VERBOSE_ALL, TAG, "Connecting: "+ customDevice.mName);

					retVal &= false ;
				}
			}
		}

		return retVal ;
	}


	/**
	 * The controller runs at once and then every second, and does nothing while the adapter is
	 * missing or off.
	 */
	private void connectionController(){

		if(connectionTimer != null)
			connectionTimer.cancel();

		connectionTimer = new Timer();

		connectionTimer.schedule(new TimerTask() {
			@Override
			public void run() {

				if( mBta == null )
					return;

				if(!mBta.isEnabled()) 
					return ;

				if(mConnectDevices.isEmpty())
					mSearchDevice = false ;

				// A false pass stops discovery, clearing mDiscoveryRunning before the stop call; a
				// true pass starts or stops scanning from mShouldScan and mSearchDevice.
				if( !connectDevice() ) {
					if( mDiscoveryRunning ) {
						mDeviceDelegate.didScanForDevices(false);
						mDiscoveryRunning = false ;
						handleStartStopScan(false) ;
					}
				}
				else if(mShouldScan || mSearchDevice){
					startScan();
				}
				else if(!mShouldScan)
					stopScan();
			}
		},0, 1000);

		// Starts after one second, then ticks every ten seconds.
		stackTimer = new Timer();
		stackTimer.schedule(new TimerTask() {
			@Override
			public void run() {

				// Iterates a copy, so connect and disconnect can change the queue during the loop.
				for(LeDevice dev : new Vector<LeDevice>(mConnectDevices)) {
					if(dev!=null)
						dev.onStackTimer();

				}

			}
		},1000, 10000);

	}

	@Override
	public void receiveDeviceIntent(Context context, Intent intent) {

	}

	@Override
	public void receiveAdapterIntent(Context context, Intent intent) {

		final String action = intent.getAction();
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

			// A missing extra defaults to 0, which matches neither branch.
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
			Log.i(TAG, "State Change: "+state);

			// STATE_ON resets both counters; STATE_OFF after a counter-forced disable clears the
			// request and re-enables the default adapter once.
			if (BluetoothAdapter.STATE_ON == state) {
				mStopCallCnt =0 ;
				mStartCallCnt =0 ;
			}
			else if(BluetoothAdapter.STATE_OFF == state  && mBtRestartRequest){

				mBtRestartRequest = false ; 
				BluetoothAdapter.getDefaultAdapter().enable();
			}

		}

	}

}
