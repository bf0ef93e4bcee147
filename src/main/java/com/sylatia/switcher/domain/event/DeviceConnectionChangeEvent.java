/*
 * Reports whether the device at an address is connected. Unlike the other events it does not
 * extend BaseEvent.
 */
package com.sylatia.switcher.domain.event;

public class DeviceConnectionChangeEvent {
    private String deviceAddress;

    public DeviceConnectionChangeEvent() {

    }

    public DeviceConnectionChangeEvent(String deviceAddress, boolean isConnected) {
        this.deviceAddress = deviceAddress;
        this.isConnected = isConnected;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    /**
     * Declared after the constructors but still a field; it defaults to false, so a no-argument
     * instance reports disconnected until set.
     */
    private boolean isConnected;

    public boolean getIsConnected() {
        return isConnected;
    }

    public void setIsConnected(boolean connected) {
        this.isConnected = connected;
    }
}
