/*
 * Carries a color mode, COLOR_MODE_MANUAL (0) or COLOR_MODE_AUTO (1), for a device address.
 * Nothing checks the value, so any int can be stored.
 */
package com.sylatia.switcher.domain.event;

public class ColorModeChangeEvent extends BaseEvent {

    public static final int COLOR_MODE_MANUAL = 0;

    public static final int COLOR_MODE_AUTO = 1;

    /**
     * Without the two-argument constructor or a setter this stays 0, which equals
     * COLOR_MODE_MANUAL.
     */
    private int colorMode;

    private String deviceAddress;

    public ColorModeChangeEvent() {
    }

    public ColorModeChangeEvent(String deviceAddress, int colorMode) {
        this.deviceAddress = deviceAddress;
        this.colorMode = colorMode;
    }

    public int getColorMode() {
        return colorMode;
    }

    public void setColorMode(int colorMode) {
        this.colorMode = colorMode;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }
}
