import com.nokia.mid.ui.DeviceControl;

/**
 * The phone's vibration, through Nokia's DeviceControl. Nothing vibrates while it is off.
 */
public class Vibrator {

	private static boolean enabled;

	public static void reset() {
		DeviceControl.stopVibra();
	}

	public static void setEnabled(boolean on) {
		enabled = on;
		// Turning vibration off also stops one that is already running.
		if (!on) {
			reset();
		}
	}

	public static void vibrate(int freq, int duration) {
		if (enabled) {
			DeviceControl.startVibra(freq, duration);
		}
	}
}
