/*
 * Stand-in for Nokia's DeviceControl from the Nokia UI API, which the phone supplies and no package
 * registry serves. The vibration motor is part of the device and is not rebuilt here: this only
 * prints what it is asked to do.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	public static void startVibra(int freq, long duration) {
		// Only prints; Nokia's class runs the phone's vibrator.
		System.out.println("DeviceControl.startVibra(" + freq + ", " + duration + ")");
	}

	public static void stopVibra() {
		System.out.println("DeviceControl.stopVibra()");
	}
}
