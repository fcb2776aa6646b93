/*
 * Stand-in for the phone's own Nokia UI API, which no registry serves. The vibra motor is a device:
 * this only keeps the last request made of it.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static int vibraFrequency;
    public static long vibraDuration;

    public static void startVibra(int frequency, long duration) {
        vibraFrequency = frequency;
        vibraDuration = duration;
    }
}
