import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test support: runs MicroEmulator headless inside the test JVM, with a 320x240 pointer screen,
 * a memory record store, MIDlet classes from the test class path (so tests see the same statics)
 * and the attributes of GloftTASM.jad.
 *   Emu.start()            the device only, enough for Canvas, Image and RecordStore;
 *   Emu.start("GloftTASM") also starts that MIDlet (startApp runs before this returns), unless
 *                          an instance of it is already the running MIDlet.
 * Returns the running MIDlet.
 */
public final class Emu {
	private static boolean device;

	public static MIDlet start() {
		return start(null);
	}

	public static synchronized MIDlet start(String midletClass) {
		MIDlet current = MIDletBridge.getCurrentMIDlet();
		if (midletClass == null ? device : current != null && current.getClass().getName().equals(midletClass)) {
			return current;
		}
		System.setProperty("java.awt.headless", "true");
		if (midletClass == null) {
			Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "320", "240"});
		} else {
			Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "GloftTASM.jad",
					"--resizableDevice", "320", "240", midletClass});
		}
		device = true;
		return MIDletBridge.getCurrentMIDlet();
	}
}
