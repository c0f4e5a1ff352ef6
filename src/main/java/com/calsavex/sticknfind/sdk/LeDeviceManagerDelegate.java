/*
 * Receives a manager's notifications for service start and newly registered devices.
 */
package com.calsavex.sticknfind.sdk;

public abstract class LeDeviceManagerDelegate {

	public abstract void didStartService(LeDeviceManager manager); 
    public abstract void didAddNewDevice(LeDeviceManager manager, LeDevice device);
}
