/*
 * Declares the callbacks through which the SDK reports device events to the application. These
 * cover reads of temperature, battery, flags, revision, broadcast settings and logs, and the
 * outcome of configuration writes. They also cover authentication, discovery, scan state and
 * firmware update progress. The didSet...ForLeSnfDevice and didEnable... callbacks carry a boolean
 * error or ret flag. In the shown code, NexusDeviceManager calls didUpdateBroadcastData for each
 * scan result, didScanForDevices when scanning starts or stops, and didChangeState with -1.
 */
package com.calsavex.sticknfind.sdk;

import java.util.HashMap;

public abstract class LeSnfDeviceDelegate
{
    /**
     * Three distinct levels, 0 to 2, matching the int verbose parameter of internalError; nothing
     * here limits callers to these values.
     */
    public static final int ERR_VERBOSE_CRITICAL    = 0;
    public static final int ERR_VERBOSE_WARNING     = 1;
    public static final int ERR_VERBOSE_FAILED      = 2;

	public abstract void didReceiveRemoteRssi(LeDevice device, int rssi, int status);
	public abstract void didReadTemperature(LeDevice device);
	public abstract void didReadBattery(LeDevice device);
	public abstract void didReadDeviceFlags(LeDevice device);

	public abstract void didSetAuthenticationKey(LeDevice device);
	public abstract void didSetDeviceAuthenticationKey(LeDevice device, byte []key);
	public abstract void didFailAuthentication(LeDevice device, byte []key);
	public abstract void didReadRemoteRevision(LeDevice device);
	public abstract void didReadBroadcastRate(LeDevice device);
	public abstract void didUpdateBroadcastData(LeDevice device, int rssi, byte []scanRecord);
	public abstract void didDiscoverLeSnfDevice(LeDevice device);
    /**
     * Overload of the line above that also passes an Object array; both are abstract, so a
     * subclass must implement each.
     */
    public abstract void didDiscoverLeSnfDevice(LeDevice device, Object obj[]);
    /**
     * Takes LeSnfDevice rather than LeDevice; NexusDeviceManager passes -1 as the state for
     * devices whose handleConnect or handleUpdate call returned false.
     */
    public abstract void didChangeState(LeSnfDevice device, int state);
	public abstract void didSetTemperatureCalibrationForLeSnfDevice(LeDevice device, boolean error);
	public abstract void didSetPairingRssiForLeSnfDevice(LeDevice device, boolean error);
	public abstract void didSetBroadcastRateForLeSnfDevice(LeDevice device, boolean error);
	public abstract void didSetBroadcastKeyForLeSnfDevice(LeDevice device, boolean error);
	public abstract void didSetBroadcastDataForLeSnfDevice(LeDevice device, int dataType, boolean error);
	public abstract void didReadTemperateLog(int []temperaturelog, LeSnfDevice device);
	public abstract void didEnableConnectionLossAlertForLeSnfDevice(LeSnfDevice device, boolean ret);
	public abstract void didEnableAlertForLeSnfDevice(LeDevice device, boolean ret);
    public abstract void didScanForDevices(boolean enable);
    public abstract void didRequestFirmwareUpdate(LeDevice device);
    public abstract void didTimeoutFirmwareUpdate(LeDevice device);
    public abstract void didStartFirmwareUpdate(LeDevice device);
    public abstract void didChangeFirmwareUpdateProgress(LeDevice device, float progress);
    public abstract void didFinishFirmwareUpdate(LeDevice device);
    public abstract void requireFirmwareUpdate(LeDevice device);
    public abstract void internalError(LeDevice device, int verbose, String str);
	public abstract void didReadDeviceId(LeDevice device, byte []data);
	public abstract void didReadBroadcastData(LeDevice device, byte []data);


    public abstract void didGrantAuthentication(LeSnfDevice device, byte []key);
    /**
     * The only callback here that returns a value: the implementer hands back a byte array in
     * answer to the key it was given.
     */
    public abstract byte []didSetInvalidKey(LeSnfDevice device, byte []key);
    public abstract void didReadUserTemperatureCal(LeSnfDevice device, byte []data);
    public abstract void didWriteUserTemperatureCalChar(LeSnfDevice device);
    /**
     * Log entries arrive as an array of string-keyed maps; didUpdateTemperatureLog uses the same
     * shape, while didReadTemperateLog above takes a plain int array.
     */
    public abstract void didReadTemperatureLog(LeSnfDevice device, HashMap<String, Object> []log);
    public abstract void didUpdateTemperatureLog(LeSnfDevice device, HashMap<String, Object> []log);
    public abstract void didReadAdvertisementSettings(LeSnfDevice device, int broadcastRateTime, int broadcastRateSteady, int broadcastTime, int broadcastSteady, int TxPwrHigh, int connectTimeout, int advSteady);
    public abstract void didReadDeviceTime(LeSnfDevice device, int deviceTime);
    public abstract void didReadCSVCValue(LeSnfDevice device, byte []csvcValue);
}
