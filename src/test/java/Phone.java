import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs App in MicroEmulator without a window, as the emulator runs it: the MIDlet class loader
 * loads App and GameCanvas afresh at each start, and the in-memory record store outlives a
 * restart as a phone's does. Keys go through the emulator's display.
 */
final class Phone {

	private static Common emulator;
	final Object app;
	final Class<?> game;

	private Phone(Object app) throws Exception {
		this.app = app;
		game = app.getClass().getClassLoader().loadClass("GameCanvas");
	}

	static Phone start() throws Exception {
		Object before = MIDletBridge.getCurrentMIDlet();
		if (emulator == null) {
			Headless.main(new String[] {"--resizableDevice", "208", "208", "App"});
			Field field = Common.class.getDeclaredField("instance");
			field.setAccessible(true);
			emulator = (Common) field.get(null);
		} else {
			emulator.initMIDlet(true);
		}
		long end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getCurrentMIDlet() == before || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("App")) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("App did not start");
			Thread.sleep(20);
		}
		while (display() == null || display().getCurrent() == null) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("App showed nothing");
			Thread.sleep(20);
		}
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	Displayable current() {
		return display().getCurrent();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}
}
