package com.sylatia.switcher.view;

/**
 * Told that the picked colour changed; the picker passes the listener itself.
 */
public interface LightColorChanger {
    void onColorChange(LightColorChanger colorChanger);
}
