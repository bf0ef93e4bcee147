/*
 * Declares two callbacks: set a bulb close time, or clear it.
 */
package com.sylatia.switcher.activity;

public interface FragmentCallback {
    public void setBulbCloseTime(final long time);
    public void clearBulbCloseTime();
}
