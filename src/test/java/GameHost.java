import java.lang.reflect.Field;

import org.microemu.MIDletBridge;

/**
 * Starts GloftSOUN in MicroEmulator's headless host (the MIDlet's own thread runs the game) and reads the
 * game's statics through the MIDlet's class loader. Keys go in through the emulator's display, as a phone's do.
 */
final class GameHost {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static ClassLoader loader;

	static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		new Thread() {
			public void run() {
				org.microemu.app.Headless.main(new String[] {"--rms", "memory", "GloftSOUN"});
			}
		}.start();
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start");
			}
			Thread.sleep(20);
		}
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/**
	 * After the game has exited, starts GloftSOUN again in the same emulator (a new class loader, so fresh statics);
	 * the emulator's in-memory RecordStores stay, as a phone's do between two starts.
	 */
	static void restart() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() == loader) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not exit");
			}
			Thread.sleep(20);
		}
		java.lang.reflect.Method instance = org.microemu.app.Common.class.getDeclaredMethod("getInstance");
		instance.setAccessible(true);
		final org.microemu.app.Common emulator = (org.microemu.app.Common) instance.invoke(null);
		new Thread() {
			public void run() {
				emulator.initMIDlet(true);
			}
		}.start();
		while (!MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftSOUN")) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start again");
			}
			Thread.sleep(20);
		}
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	private static Field field(String cls, String name) throws Exception {
		Field f = loader.loadClass(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String cls, String name) throws Exception {
		return field(cls, name).get(null);
	}

	static void set(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	static int getInt(String cls, String name) throws Exception {
		return ((Number) get(cls, name)).intValue();
	}

	static int state() throws Exception {
		return getInt("GameCanvas", "state");
	}

	/** Starts the game, answers yes to the sound question and waits for the main menu. */
	static void toMainMenu() throws Exception {
		start();
		waitFor(3, 30000);
		waitUntil("GameCanvas", "transitionActive", Boolean.TRUE, 5000);
		press(FIRE);
		waitUntil("GameCanvas", "transitionActive", Boolean.FALSE, 5000);
		press(FIRE);
		waitFor(6, 5000);
	}

	/** A field of the player object (GameObject.hero, a Vehicle). */
	static Field heroField(String name) throws Exception {
		Field f = get("GameObject", "hero").getClass().getSuperclass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** An int field of a level object (any GameObject, the hero among them). */
	static int field(Object o, String name) throws Exception {
		return heroField(name).getInt(o);
	}

	static int[] params(Object o) throws Exception {
		return (int[]) heroField("params").get(o);
	}

	static boolean listed(int id) throws Exception {
		int[] rows = (int[]) get("GameCanvas", "entryTable");
		for (int i = 0; i < getInt("GameCanvas", "tableLength"); i++) {
			if ((rows[i] & 0xfffffff) == id) {
				return true;
			}
		}
		return false;
	}

	private static int row() throws Exception {
		return ((int[]) get("GameCanvas", "entryTable"))[getInt("GameCanvas", "cursor")] & 0xfffffff;
	}

	/** Waits until the list shows the row with the text id, moves the cursor down to it and confirms it. */
	static void choose(final int id) throws Exception {
		waitUntil("row " + id + " listed", new Check() {
			public boolean holds() throws Exception {
				return listed(id) && !Boolean.TRUE.equals(get("GameCanvas", "transitionActive"));
			}
		}, 5000);
		for (int i = 0; i < 10 && row() != id; i++) {
			press(DOWN);
		}
		if (row() != id) {
			throw new AssertionError("no row " + id);
		}
		press(FIRE);
	}

	/** From the main menu: the code # 7 7 # opens every level (the menu shows it once entered again), then Continue. */
	static void continueWithEveryLevel() throws Exception {
		press(35);
		press(55);
		press(55);
		press(35);
		choose(72);
		waitFor(7, 5000);
		press(SOFT_RIGHT);
		waitFor(6, 5000);
		choose(91);
		waitFor(10, 5000);
		Thread.sleep(300);
	}

	static void hold(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	static void release(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	/** Holds the key for a few frames, then lets it go. */
	static void press(int key) throws Exception {
		hold(key);
		Thread.sleep(200);
		release(key);
		Thread.sleep(200);
	}

	/** Waits until the game is in the given state, or fails. */
	static void waitFor(int state, long millis) throws Exception {
		waitUntil("GameCanvas", "state", new Integer(state), millis);
	}

	interface Check {
		boolean holds() throws Exception;
	}

	/** Waits until the check holds, or fails naming what was awaited. */
	static void waitUntil(String what, Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting: " + what);
			}
			Thread.sleep(10);
		}
	}

	/** Waits until a static of the game holds the given value, or fails. */
	static void waitUntil(String cls, String name, Object value, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!value.equals(get(cls, name))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(cls + "." + name + ": expected " + value + ", still " + get(cls, name));
			}
			Thread.sleep(20);
		}
	}
}
