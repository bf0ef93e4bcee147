/*
 * Carries a color int for a device address. The one-argument constructor leaves deviceAddress
 * null, and the no-argument one also leaves color at 0 until the setters are called.
 */
package com.sylatia.switcher.domain.event;

public class ColorChangeEvent extends BaseEvent {
    private int color;
    private String deviceAddress;


    public ColorChangeEvent() {

    }

    public ColorChangeEvent(String deviceAddress, int color) {
        this.deviceAddress = deviceAddress;
        this.color = color;
    }

    public ColorChangeEvent(int color) {
        this.color = color;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
