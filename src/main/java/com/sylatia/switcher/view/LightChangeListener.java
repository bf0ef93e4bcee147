package com.sylatia.switcher.view;

/**
 * Told of a new brightness, 0-255 (255 full).
 */
public interface LightChangeListener {
    void onLightChange(int light);
}
