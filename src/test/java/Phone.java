import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs App in MicroEmulator without a window, as the emulator runs it: the MIDlet class loader
 * loads App and GameCanvas afresh at each start, and the in-memory record store outlives a
 * restart as a phone's does. Keys go through the emulator's display; the game's state is read
 * off GameCanvas.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	private static Common emulator;
	private final Object app;
	final Class<?> game;
	private Displayable canvas;
	private Image frame;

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
		while (MIDletBridge.getCurrentMIDlet() == before || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("App")
				|| display() == null || display().getCurrent() == null) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("App did not start");
			Thread.sleep(20);
		}
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	/** A phone with empty record stores, booted to the main menu. */
	static Phone fresh() throws Exception {
		if (emulator != null)
			emulator.getRecordStoreManager().deleteStores();
		return boot();
	}

	/** Starts App and waits for the main menu. */
	static Phone boot() throws Exception {
		Phone phone = start();
		phone.await("screenState", 113, 20000);
		return phone;
	}

	/** From the main menu, starts a new game as a player does and waits until the intro walker has passed. */
	void newGame() throws Exception {
		press(FIRE);
		await("screenState", 112, 5000);
		while (b("introActive"))
			Thread.sleep(20);
	}

	Displayable current() {
		return display().getCurrent();
	}

	/** A pixel of the emulator's screen, as the last paint left it. */
	static int pixel(int x, int y) throws Exception {
		Field field = Common.class.getDeclaredField("emulatorContext");
		field.setAccessible(true);
		Image screen = ((EmulatorContext) field.get(emulator)).getDisplayComponent().getDisplayImage();
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** Waits for the screen to show a colour at a pixel: a paint may be under way when it is read. */
	static void awaitPixel(int x, int y, int rgb) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (pixel(x, y) != rgb) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("screen never showed " + Integer.toHexString(rgb));
			Thread.sleep(5);
		}
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	void press(int... keys) throws Exception {
		for (int key : keys) {
			display().keyPressed(key);
			Thread.sleep(80);
			if (display() != null)
				display().keyReleased(key);
			Thread.sleep(120);
		}
	}

	void hold(int key, long millis) throws Exception {
		down(key);
		Thread.sleep(millis);
		up(key);
	}

	void down(int key) {
		display().keyPressed(key);
	}

	void up(int key) {
		display().keyReleased(key);
	}

	private Field field(String name) throws Exception {
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object get(String name) throws Exception {
		return field(name).get(null);
	}

	int i(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	int i(String array, int index) throws Exception {
		return ((Number) a(array, index)).intValue();
	}

	Object a(String array, int index) throws Exception {
		return Array.get(get(array), index);
	}

	boolean b(String name) throws Exception {
		return (Boolean) get(name);
	}

	void set(String name, Object value) throws Exception {
		field(name).set(null, value);
	}

	/** Calls a method of GameCanvas on the caller's thread. */
	Object call(String name, Object... args) throws Exception {
		for (Method m : game.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
				return invoke(m, null, args);
		throw new NoSuchMethodException(name);
	}

	/**
	 * Through a method handle: reflection's generated accessors cannot be loaded beside the MIDlet
	 * class loader.
	 */
	private static Object invoke(Method m, Object target, Object... args) throws Exception {
		m.setAccessible(true);
		MethodHandle handle = MethodHandles.lookup().unreflect(m);
		try {
			return target == null ? handle.invokeWithArguments(args) : handle.bindTo(target).invokeWithArguments(args);
		} catch (Exception | Error e) {
			throw e;
		} catch (Throwable t) {
			throw new Exception(t);
		}
	}

	void await(String name, int value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (i(name) != value) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError(name + " is " + i(name) + ", not " + value);
			Thread.sleep(10);
		}
	}

	/**
	 * Takes the paints over from the emulator, for tests that step the game a tick at a time:
	 * the emulator shows a blank canvas, and tick() paints the game as the emulator would.
	 */
	void takeOver() throws Exception {
		canvas = current();
		Canvas blank = new Canvas() {
			protected void paint(Graphics g) {
			}
		};
		display().setCurrent(blank);
		while (current() != blank)
			Thread.sleep(10);
		Thread.sleep(100);
		set("paused", false);
		frame = Image.createImage(208, 208);
	}

	/** Paints n frames; each runs one step of play, with no wait between them. */
	void tick(int n) throws Exception {
		for (int k = 0; k < n; k++) {
			set("lastFrameTime", 0L);
			invoke(canvas.getClass().getMethod("paint", Graphics.class), canvas, frame.getGraphics());
		}
	}

	/** How many projectiles or effects of a type are under way. */
	int projectiles(int type) throws Exception {
		int n = 0;
		for (int p = 0; p < i("projCount"); p++)
			if (i("projType", p) == type)
				n++;
		return n;
	}

	/** A pixel of the last frame tick() painted. */
	int framePixel(int x, int y) {
		int[] rgb = new int[1];
		frame.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/**
	 * Holds a key on the taken-over canvas for so many ticks; 0 leaves it held and -1 only
	 * releases it.
	 */
	void key(int code, int ticks) throws Exception {
		if (ticks >= 0)
			invoke(canvas.getClass().getMethod("keyPressed", int.class), canvas, code);
		tick(Math.max(ticks, 0));
		if (ticks != 0)
			invoke(canvas.getClass().getMethod("keyReleased", int.class), canvas, code);
	}

	/** Types digits on the taken-over canvas, a tick each. */
	void type(String digits) throws Exception {
		for (char digit : digits.toCharArray())
			key(digit, 1);
	}

	/** Starts level n through the game's own level loader and wait screen. */
	void level(int n) throws Exception {
		call("startLevel", n / 5);
		set("level", n);
		tick(3);
		if (n % 5 != 0) {
			// the kit a player brings from the group's first level
			set("health", 100);
			((short[]) get("ammo"))[0] = 1;
			((boolean[]) get("weaponOwned"))[0] = true;
		}
	}

	/** Ends the game's loops as the exit item does, so that no run outlives its test. */
	void quit() throws Exception {
		set("stopped", true);
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet() == app && System.currentTimeMillis() < end)
			Thread.sleep(10);
	}
}
