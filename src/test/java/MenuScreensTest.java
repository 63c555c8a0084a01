/*
 * Drives one emulated game through its menu screens by key presses and checks each step by reading
 * the game's fields through GameHost. All tests share that one running game, so each test ends
 * back on the main menu (state 6) so the next can start there. The exit test must run last, since
 * it ends the MIDlet. Whether play is stopped is judged by whether levelStartTime changes between
 * two readings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Options, help, about, the pause menu, pausing the MIDlet, and exit: one game, driven by keys from the main menu
 * (state 6). The tests run in name order, each starting where the one before left the game; exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {
	/**
	 * Pressed where a test needs a key round between two readings but no action of its own.
	 */
	private static final int IDLE_KEY = '1';

	@BeforeClass
	public static void toMainMenu() throws Exception {
		GameHost.toMainMenu();
	}

	private static int heroX() throws Exception {
		// The raw posX is only ever compared with itself, so it is not scaled here.
		return GameHost.heroField("posX").getInt(GameHost.get("GameObject", "hero"));
	}

	private static long clock() throws Exception {
		// Equal readings taken some time apart mean the game clock is stopped; a larger later
		// reading means it runs.
		return ((Long) GameHost.get("GameCanvas", "levelStartTime")).longValue();
	}

	@Test
	public void a_optionsToggleSoundAndKeepIt() throws Exception {
		// Opens options (state 7); right turns sound off, fire turns it back on, so the test ends
		// with sound on as it found it.
		GameHost.choose(72);
		GameHost.waitFor(7, 5000);
		GameHost.press(IDLE_KEY);
		assertEquals(Boolean.TRUE, GameHost.get("GameCanvas", "musicOn"));
		GameHost.press(GameHost.RIGHT);
		assertEquals("the sound row turns sound off", Boolean.FALSE, GameHost.get("GameCanvas", "musicOn"));
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor(6, 5000);
		// Opening with false needs the store to exist already; byte 2 of record 1 holds the sound
		// setting, 0 once turned off.
		RecordStore rs = RecordStore.openRecordStore("sn", false);
		assertEquals("the setting is saved in the record store", 0, rs.getRecord(1)[2]);
		rs.closeRecordStore();
		GameHost.choose(72);
		GameHost.waitFor(7, 5000);
		// Opening options again shows the saved off value, so the setting outlives leaving the
		// screen.
		assertEquals(Boolean.FALSE, GameHost.get("GameCanvas", "musicOn"));
		GameHost.press(GameHost.FIRE);
		assertEquals(Boolean.TRUE, GameHost.get("GameCanvas", "musicOn"));
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor(6, 5000);
	}

	@Test
	public void b_helpTurnsItsPages() throws Exception {
		GameHost.choose(73);
		GameHost.waitFor(15, 5000);
		assertEquals(0, GameHost.getInt("GameCanvas", "helpPage"));
		GameHost.press(IDLE_KEY);
		GameHost.press(GameHost.RIGHT);
		assertEquals(1, GameHost.getInt("GameCanvas", "helpPage"));
		GameHost.press(GameHost.LEFT);
		GameHost.press(GameHost.LEFT);
		// From page 1, left goes to 0 and then wraps to 3.
		assertEquals("the pages wrap", 3, GameHost.getInt("GameCanvas", "helpPage"));
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor(6, 5000);
	}

	@Test
	public void c_aboutScrollsItsText() throws Exception {
		GameHost.choose(75);
		GameHost.waitFor(14, 5000);
		// Gives the about screen (14) time to run before the first textY reading.
		Thread.sleep(200);
		int y = GameHost.getInt("GameCanvas", "textY");
		GameHost.press(IDLE_KEY);
		assertEquals(14, GameHost.state());
		assertTrue("the text scrolls up", GameHost.getInt("GameCanvas", "textY") < y);
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor(6, 5000);
	}

	@Test
	public void d_pauseMenuOverPlay() throws Exception {
		GameHost.choose(69);
		GameHost.waitFor(24, 5000);
		// Fire leaves the intro (24); the loader can take a while, hence the 30 s wait for play
		// (13).
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor(13, 30000);
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor(11, 2000);
		int x = heroX();
		long t = clock();
		GameHost.press(IDLE_KEY);
		assertEquals("the game stands still under the pause menu", t, clock());
		// Inside the pause menu (11) the music row toggles musicOn in place; fire toggles it back.
		GameHost.choose(224);
		assertEquals("the music row turns music off", Boolean.FALSE, GameHost.get("GameCanvas", "musicOn"));
		GameHost.press(GameHost.FIRE);
		assertEquals(Boolean.TRUE, GameHost.get("GameCanvas", "musicOn"));
		// Help opened from the pause menu returns to the pause menu (11), not the main menu.
		GameHost.choose(73);
		GameHost.waitFor(15, 5000);
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor(11, 5000);
		GameHost.choose(92);
		GameHost.waitFor(13, 2000);
		// After resume, the hero's x is unchanged and the clock moves again.
		assertEquals("resume goes on where the game was", x, heroX());
		Thread.sleep(300);
		assertTrue(clock() > t);
	}

	@Test
	public void e_appPauseAndHidingPauseThePlay() throws Exception {
		MIDletBridge.getMIDletAccess().pauseApp();
		Thread.sleep(200);
		long t = clock();
		Thread.sleep(300);
		assertEquals("pauseApp stops the game", t, clock());
		MIDletBridge.getMIDletAccess().startApp();
		// After startApp the game shows the pause menu (11); soft right returns to play.
		GameHost.waitFor(11, 2000);
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor(13, 2000);

		Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
		Object canvas = display.getCurrent();
		// Putting a Form on the display hides the canvas; waiting for pendingPaint makes sure the
		// hide was handled before the clock is sampled.
		display.setCurrent(new Form("call"));
		GameHost.waitUntil("GameCanvas", "pendingPaint", Boolean.TRUE, 2000);
		t = clock();
		Thread.sleep(300);
		assertEquals("hideNotify stops the game", t, clock());
		// MicroEmulator re-hides a canvas that calls setCurrent(this) inside its showNotify, so the canvas is told
		// directly here, as a phone's display would tell it.
		canvas.getClass().getMethod("showNotify").invoke(canvas);
		GameHost.waitFor(11, 2000);

		GameHost.choose(68);
		// A yes/no dialog opens with the cursor on no; down then fire picks yes and leads back to
		// the main menu.
		GameHost.waitUntil("GameCanvas", "transitionActive", Boolean.TRUE, 2000);
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor(6, 10000);
	}

	@Test
	public void z_exitAsksThenEnds() throws Exception {
		// Kept so the loop below can see the emulator's current MIDlet change.
		Object game = MIDletBridge.getCurrentMIDlet();
		GameHost.choose(77);
		GameHost.waitUntil("GameCanvas", "transitionActive", Boolean.TRUE, 2000);
		// Fire on the first choice (no) closes the dialog and stays on state 6.
		GameHost.press(GameHost.FIRE);
		GameHost.waitUntil("GameCanvas", "transitionActive", Boolean.FALSE, 2000);
		assertEquals("no keeps the game", 6, GameHost.state());
		GameHost.choose(77);
		GameHost.waitUntil("GameCanvas", "transitionActive", Boolean.TRUE, 2000);
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.FIRE);
		long end = System.currentTimeMillis() + 3000;
		while (MIDletBridge.getCurrentMIDlet() == game && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertNotSame("yes ends the MIDlet (notifyDestroyed)", game, MIDletBridge.getCurrentMIDlet());
		// threadState falls below zero once the game has ended.
		assertFalse(GameHost.getInt("GameCanvas", "threadState") >= 0);
	}
}
