/*
 * Holds the state shared by LE device managers: the address-to-device map, the connect and
 * disconnect queues, the adapter, the delegates and two firmware images. Subclasses implement
 * scanning, connection and intent handling through the abstract methods. This base parses
 * advertising payloads with checkIfBroadcastMode and loads firmware from the app's assets. The
 * constructor only stores the delegates, so subclasses set mBta and call loadFirmwareFile
 * themselves.
 */
package com.calsavex.sticknfind.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public abstract class LeDeviceManager {

    /**
     * Device types accepted by loadFirmwareFile; each selects a different asset folder and file
     * pair.
     */
    public static final int TYPE_BEACON = 0;
    public static final int TYPE_STICKER = 1;

	protected Object mLock = new Object() ;
	protected boolean mConnBusy = false;

    //	Firmware Image File
    protected byte[] mFirmwareImage = null ;
    /**
     * Filled by loadFirmwareFile; both become null when either asset is missing.
     */
    protected byte[] mFirmwareImageExtended = null ;

    public Vector<Object> mDevList = new Vector<Object>();

    /**
     * Keyed by the device's Bluetooth address.
     */
    public Hashtable<String, LeDevice> mMacToLeDeviceHash = new Hashtable<String, LeDevice> ();
    protected LeDeviceManagerDelegate mDelegateManager = null ;

    protected LeSnfDeviceDelegate  mDeviceDelegate = null;
    protected LogDelegate mLogDelegate = null;

    //    ADV Type
    protected static final int ADTYPE_FLAGS 	 	         = 0x01 ;
    /**
     * Bluetooth advertising data type codes; only ADTYPE_FLAGS is read here.
     */
    protected static final int ADTYPE_16BIT_MORE            = 0x02 ;
    protected static final int ADTYPE_16BIT_COMPLETE        = 0x03 ;
    protected static final int ADTYPE_32BIT_MORE            = 0x04 ;
    protected static final int ADTYPE_32BIT_COMPLETE        = 0x05 ;
    protected static final int ADTYPE_128BIT_MORE            = 0x06 ;
    protected static final int ADTYPE_128BIT_COMPLETE         = 0x07 ;
    protected static final int ADTYPE_LOCAL_NAME_SHORT       = 0x08 ;
    protected static final int ADTYPE_LOCAL_NAME_COMPLETE    = 0x09 ;
    protected static final int ADTYPE_POWER_LEVEL            = 0x0A ;
    protected static final int ADTYPE_OOB_CLASS_OF_DEVICE    = 0x0D ;
    protected static final int ADTYPE_OOB_SIMPLE_PAIRING_HASHC    = 0x0E ;
    protected static final int ADTYPE_OOB_SIMPLE_PAIRING_RANDR    = 0x0F ;
    protected static final int ADTYPE_SM_TK                 = 0x10 ;
    protected static final int ADTYPE_SM_OOB_FLAG           = 0x11 ;
    protected static final int ADTYPE_SLAVE_CONN_INTERVAL_RANGE    = 0x12 ;
    protected static final int ADTYPE_SIGNED_DATA           = 0x13 ;
    protected static final int ADTYPE_SERVICES_LIST_16BIT   = 0x14 ;
    protected static final int ADTYPE_SERVICES_LIST_128BIT  = 0x15 ;
    protected static final int ADTYPE_SERVICE_DATA           = 0x16 ;
    
    protected static final int ADTYPE_MANUFACTURER_SPECIFIC = 0xFF ;

    //    ADTYPE_FLAGS
    protected static final int ADTYPE_FLAGS_LIMITED          = 0x01 ;
    /**
     * Bits of the flags byte: bit 0 limited discoverable, bit 1 general discoverable, bit 2 no
     * BR/EDR.
     */
    protected static final int ADTYPE_FLAGS_GENERAL          = 0x02 ;
    protected static final int ADTYPE_FLAGS_BREDR_NOT_SUPPORTED   = 0x04 ;

    /**
     * ADV_DATA_FLAG is the one-byte payload length of a flags structure; the mask keeps bits 0 and
     * 1.
     */
    protected static final int ADV_DATA_FLAG                    = 0x01 ;
    protected static final int LIMITED_AND_GENERAL_DISC_MASK    = 0x03 ;

    public HashMap<Object, LeDevice.LeTagService> mServiceGattMap = new HashMap<Object, LeDevice.LeTagService> ();

    public BluetoothAdapter mBta;

    public boolean mBtRestartRequest =  false;
    public boolean mShouldScan = false ;

    /**
     * Devices the subclass should connect, and devices waiting to be disconnected; both are
     * package-private and touched by the subclass's timers.
     */
    Vector <LeDevice> mConnectDevices = new Vector <LeDevice>();
    Vector <LeDevice> mDisconnectDevices = new Vector <LeDevice>();

    //Constructor
    public LeDeviceManager(LeDeviceManagerDelegate delManager, LeSnfDeviceDelegate delDevice, LogDelegate logDel) {

        this.mDelegateManager = delManager;
        this.mDeviceDelegate= delDevice;
        this.mLogDelegate = logDel;

        mMacToLeDeviceHash.clear() ;
        mDevList.clear() ;
    }

    public abstract void connect(LeDevice dev);

    public abstract void disconnect(LeDevice dev);

    public abstract void startScan();

    public abstract void stopScan() ;
    
    public abstract void destroy() ;

    public abstract void receiveDeviceIntent(Context context, Intent intent);

    public abstract void receiveAdapterIntent(Context context, Intent intent) ;

	/**
	 * Always a two-element array, base image first and extended second; an element is null when
	 * loading did not fill it.
	 */
	public byte[][] getFirmwareImages() {
		return new byte[][] {mFirmwareImage, mFirmwareImageExtended};
	}


    /**
     * Walks the AD structures, each one a length byte, a type byte and length-1 data bytes. The
     * first flags structure decides: any limited or general discoverable bit means false, none
     * means true. Example: 02 01 06 gives 6 & 3 = 2, so false; 02 01 04 gives 4 & 3 = 0, so true.
     * A zero length ends the walk. A payload with no flags structure, or one shorter than three
     * bytes, returns false.
     */
    protected boolean checkIfBroadcastMode(final byte[] adData) {

        for (int i = 0; i < adData.length - 2;) {
            // Length of the AD structure.
            final int length = adData[i++] & 0xFF;

            if (length == 0) break;

            // ADV structure type
            final int type = adData[i++] & 0xFF;

            switch (type) {


                case ADTYPE_FLAGS:

                    if (length >= ADV_DATA_FLAG + 1) {

                        final int flags = adData[i++];

                        if ((flags & LIMITED_AND_GENERAL_DISC_MASK) > 0) {
                            return false;
                        }

                        return true;
                    }
                    else {
                        // A flags structure of length 1 carries no data; i already points past the
                        // type byte, so the next structure starts there.
                        if(length == ADV_DATA_FLAG)
                            continue ;
                    }


                default:
                	                    // Jump to next structure.
                    i += length - 1;
                    break;
            }

        }
        return false ;
    }

    /**
     * Unknown device types return early and leave both images as they were.
     */
    public void loadFirmwareFile(Context context, int deviceType) {
        //get FW Name if Given
        InputStream inputstream = null;
        InputStream inputstreamExtended = null;

        AssetFileDescriptor fd = null;
        AssetFileDescriptor fdExtended = null;

        String folderName = null;
        String firmwarFileName = null;
        String firmwarFileNameExtended = null;


        switch (deviceType){
            case TYPE_BEACON :
                folderName = "rel_no_auth";
                firmwarFileName = "bleTag_enc.aac"; 
                firmwarFileNameExtended = "bleTag27_enc.aac";
                break;

            case TYPE_STICKER :
                folderName = "";
                firmwarFileName = "fwimage.aac";
                firmwarFileNameExtended = "fwimage27.aac";
                break;
        }


        if(firmwarFileName == null)
            return ;
        if(firmwarFileNameExtended == null)
            return ;

        //	open fw file to download
        AssetManager assetManager = context.getAssets();

        try {
            // Both files must be listed in the folder; if either is missing or the listing fails,
            // both images are reset to null.
            if(!Arrays.asList(assetManager.list(folderName)).contains(firmwarFileName) || !Arrays.asList(assetManager.list(folderName)).contains(firmwarFileNameExtended) ) {
                mFirmwareImage = null ;
                mFirmwareImageExtended = null ;
                return;
            }
        } catch (IOException e) {
            mFirmwareImage = null ;
            mFirmwareImageExtended = null ;
            return;
        }

        int read = 0;
        int readExtended = 0;

        try {
            // An empty folder name opens the files from the asset root.
            if(folderName.length() > 0){
                fd = assetManager.openFd(folderName + "/" +firmwarFileName);
                fdExtended = assetManager.openFd(folderName + "/" +firmwarFileNameExtended);
            } else {
                fd = assetManager.openFd(firmwarFileName);
                fdExtended = assetManager.openFd(firmwarFileNameExtended);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Buffers are sized from each asset's declared length.
        int firmwareSize = (int) fd.getDeclaredLength();
        int firmwareSizeExtended =(int) fdExtended.getDeclaredLength();
        mFirmwareImage = new byte[firmwareSize] ;
        mFirmwareImageExtended = new byte[firmwareSizeExtended] ;
        try {
            inputstream = fd.createInputStream();
            inputstreamExtended = fdExtended.createInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Each image is filled by one read call, which may return fewer bytes; the log below
            // prints the declared size beside the count actually read.
            read = inputstream.read(mFirmwareImage);
            readExtended = inputstreamExtended.read(mFirmwareImageExtended);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fd.close();
                fdExtended.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.d("Firmware","size: "+ firmwareSize+" "+read);
        Log.d("Firmware Extended","size: "+ firmwareSizeExtended+" "+readExtended);
    }

}
