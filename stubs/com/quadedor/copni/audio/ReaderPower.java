// DEVICE STAND-IN: powering the headset-jack reader (switches the emulated reader on and off).
package com.quadedor.copni.audio;

import android.content.Context;

/**
 * DEVICE STAND-IN for powering the headset-jack reader from the audio output. Here it switches
 * {@link EmulatedReader} on and off: an unpowered reader answers nothing.
 */
public class ReaderPower {

    public static void powerOn(Context context) {
        EmulatedReader.get().setPowered(true);
    }

    public static void powerOff(Context context) {
        EmulatedReader.get().setPowered(false);
    }
}
