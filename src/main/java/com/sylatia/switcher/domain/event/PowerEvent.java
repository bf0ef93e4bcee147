/*
 * Carries an on or off state for a device address; a no-argument instance is off with a null
 * address until set.
 */
package com.sylatia.switcher.domain.event;

public class PowerEvent extends BaseEvent {
    private boolean isOn;

    private String address;

    public PowerEvent() {

    }

    public PowerEvent(String address, boolean isOn) {
        this.address = address;
        this.isOn = isOn;
    }

    public boolean getIsOn() {
        return isOn;
    }

    public void setIsOn(boolean isOn) {
        this.isOn = isOn;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
