import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone for the tests: MicroEmulator with no window, as its Headless starter sets it up, with
 * a 96x65 screen and records kept in memory for as long as the test's JVM runs.
 */
public class Phone {

	private static Common emulator;

	/** Makes the phone ready, so that images, fonts and record stores work. */
	public static synchronized void boot() {
		// Tests call this before each class or test, so the emulator is made once per JVM and
		// later calls do nothing.
		if (emulator != null) {
			return;
		}
		EmulatorContext context = new EmulatorContext() {
			private DisplayComponent displayComponent = new NoUiDisplayComponent();
			private InputMethod inputMethod = new J2SEInputMethod();
			private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				// Resources load through the running MIDlet's class, so this works only once a
				// MIDlet has started.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		emulator = new Common(context);
		// With memory record stores, a save is seen by later tables in the same JVM but not by the
		// next run.
		emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--usesystemclassloader",
				"--rms", "memory", "--resizableDevice", "96", "65", "GameMIDlet"})),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
	}

	/**
	 * Starts GameMIDlet the way the phone does, as a fresh suite would load its classes: the
	 * screens' shared commands and settings are built again from the record store.
	 */
	public static GameMIDlet start() {
		boot();
		// Static fields outlive a MIDlet within one JVM, so they are reset here to be built again
		// at start, as after a fresh class load.
		MenuCanvas.newGameCommand = null;
		MenuCanvas.settings = new byte[] {1, 1, 1};
		emulator.initMIDlet(true);
		return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	public static Displayable current(GameMIDlet midlet) {
		return Display.getDisplay(midlet).getCurrent();
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to ten seconds for the condition, and fails when it does not come. */
	public static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Polls every 5 ms; a condition that never holds fails after ten seconds.
			Thread.sleep(5);
		}
	}

	/** Chooses the row with this label in the menu list that the screen shows. */
	public static void choose(GameMIDlet midlet, MenuCanvas screen, String label) throws Exception {
		waitFor("the menu", () -> current(midlet) instanceof List);
		List list = (List) current(midlet);
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(label)) {
				list.setSelectedIndex(i, true);
				// Selecting a row sends no command by itself here, so the screen gets the List's
				// select command directly.
				screen.commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("no menu row " + label);
	}

	public static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	public static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	private static Field field(Class type, String name) throws Exception {
		// getDeclaredField sees only the class's own fields, so inherited ones are looked for up
		// the superclasses.
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				// Lets the tests read and write private fields.
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
