/*
 * Host side: Robolectric's Visualizer reports no capture size range and a capture rate of 0; a
 * phone reports both. This shadow gives a phone's values so the music visualizer can start.
 */
package com.sylatia.switcher.host;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class CaptureRangeVisualizer extends ShadowVisualizer {

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }
}
