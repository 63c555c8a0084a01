import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sound, Continue, Time Attack, the saved record "sn" (read through MicroEmulator's RecordStore) across a restart,
 * and game over (BossZoneThreeTest plays the last level to the credits). The tests run in name order on one game;
 * each goes on from where the last one left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
	@BeforeClass
	public static void startTheGame() throws Exception {
		GameHost.start();
	}

	/** A short key tap: pressed for about a frame, then a gap of two frames before the next key. */
	private static void tap(int key) throws Exception {
		GameHost.hold(key);
		Thread.sleep(70);
		GameHost.release(key);
		Thread.sleep(130);
	}

	private static int lives() throws Exception {
		return ((int[]) GameHost.heroField("params").get(GameHost.get("GameObject", "hero")))[14];
	}

	private static int heroX() throws Exception {
		return GameHost.heroField("posX").getInt(GameHost.get("GameObject", "hero")) >> 8;
	}

	/** The sound slot each of GameData's two channels was last asked to play, -1 when stopped. */
	private static int channel(int ch) throws Exception {
		return ((int[]) GameHost.get("GameData", "channelSounds"))[ch];
	}

	private static void waitForChannel(final int ch, final int sound) throws Exception {
		GameHost.waitUntil("channel " + ch + " plays sound " + sound, new GameHost.Check() {
			public boolean holds() throws Exception {
				return channel(ch) == sound;
			}
		}, 3000);
	}

	/** Answers a yes/no dialog: the cursor starts on no, down moves it to yes. */
	private static void answer(boolean yes) throws Exception {
		GameHost.waitUntil("GameCanvas", "transitionActive", Boolean.TRUE, 5000);
		if (yes) {
			tap(GameHost.DOWN);
		}
		tap(GameHost.FIRE);
	}

	private static void answerTheSoundQuestion() throws Exception {
		GameHost.waitFor(3, 30000);
		GameHost.waitUntil("GameCanvas", "transitionActive", Boolean.TRUE, 5000);
		tap(GameHost.FIRE);
		GameHost.waitUntil("GameCanvas", "transitionActive", Boolean.FALSE, 5000);
		tap(GameHost.FIRE);
		GameHost.waitFor(6, 5000);
	}

	/** Holds right from the start of play until the level ends. */
	private static void playToTheEnd() throws Exception {
		GameHost.waitFor(13, 15000);
		GameHost.hold(GameHost.RIGHT);
		long end = System.currentTimeMillis() + 20000;
		while (GameHost.state() == 13 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		GameHost.release(GameHost.RIGHT);
	}

	private static byte[] record() throws Exception {
		RecordStore store = RecordStore.openRecordStore("sn", false);
		assertEquals(1, store.getNumRecords());
		return store.getRecord(1);
	}

	private static int recordInt(byte[] r, int at) {
		return (r[at] & 0xff) | (r[at + 1] & 0xff) << 8 | (r[at + 2] & 0xff) << 16 | (r[at + 3] & 0xff) << 24;
	}

	private static int[] records() throws Exception {
		return (int[]) GameHost.get("GameCanvas", "recordTimes");
	}

	@Test
	public void a_theFirstStartAddsABlankRecord() throws Exception {
		GameHost.waitFor(3, 30000);
		byte[] r = record();
		assertEquals(203, r.length);
		for (int i = 0; i < r.length; i++) {
			assertEquals("byte " + i, 0, r[i]);
		}
		answerTheSoundQuestion();
		assertEquals("yes to sound is saved", 1, record()[2]);
		waitForChannel(0, 0);
	}

	@Test
	public void b_musicPlaysWhenSoundIsOnAndStopsWhenOffOrPaused() throws Exception {
		// Options, music off: the menu music stops and the choice is saved on leaving.
		GameHost.choose(72);
		GameHost.waitFor(7, 5000);
		tap(GameHost.FIRE);
		assertEquals(Boolean.FALSE, GameHost.get("GameCanvas", "musicOn"));
		assertEquals(-1, channel(0));
		tap(GameHost.SOFT_RIGHT);
		GameHost.waitFor(6, 5000);
		assertEquals(0, record()[2]);
		assertEquals(-1, channel(0));
		// Music on again: the confirm sound, then the menu music.
		GameHost.choose(72);
		GameHost.waitFor(7, 5000);
		tap(GameHost.FIRE);
		waitForChannel(1, 1);
		tap(GameHost.SOFT_RIGHT);
		GameHost.waitFor(6, 5000);
		waitForChannel(0, 0);
		assertEquals(1, record()[2]);

		// New game: level 0 plays its music (sound 7) on channel 0; the pause menu stops it.
		GameHost.choose(69);
		GameHost.waitFor(24, 5000);
		tap(GameHost.FIRE);
		GameHost.waitFor(13, 15000);
		waitForChannel(0, 7);
		tap(GameHost.SOFT_RIGHT);
		GameHost.waitFor(11, 5000);
		assertEquals(-1, channel(0));
		GameHost.choose(224); // Music: on -> off
		GameHost.choose(92); // Resume
		GameHost.waitFor(13, 5000);
		Thread.sleep(500);
		assertEquals("music off: the level plays silently", -1, channel(0));
		tap(GameHost.SOFT_RIGHT);
		GameHost.waitFor(11, 5000);
		GameHost.choose(223); // Music: off -> on
		GameHost.choose(92);
		GameHost.waitFor(13, 5000);
		waitForChannel(0, 7);

		// The level-clear jingle (sound 2) on the results.
		GameHost.hold(GameHost.RIGHT);
		GameHost.waitFor(18, 20000);
		GameHost.release(GameHost.RIGHT);
		waitForChannel(0, 2);
		tap(GameHost.SOFT_RIGHT);
		GameHost.waitFor(6, 15000);
	}

	@Test
	public void c_continueListsTheLevelsReachedAndPlaysTheChosenOne() throws Exception {
		assertEquals("level 0 done: level 1 reached", 1, GameHost.getInt("GameCanvas", "maxUnlocked"));
		GameHost.choose(91); // Continue
		GameHost.waitFor(10, 5000);
		GameHost.waitUntil("the list of zone 1", new GameHost.Check() {
			public boolean holds() throws Exception {
				return GameHost.listed(162);
			}
		}, 3000);
		int[] rows = (int[]) GameHost.get("GameCanvas", "entryTable");
		assertEquals("level 0 selectable", 0, rows[0] & 0x80000000);
		assertEquals("level 1 selectable", 0, rows[1] & 0x80000000);
		assertEquals("the cursor on the level last played", 0, GameHost.getInt("GameCanvas", "cursor"));
		tap(GameHost.RIGHT);
		assertEquals("zone 2 not reached yet", 0, GameHost.getInt("GameCanvas", "packIndex"));
		tap(GameHost.DOWN);
		tap(GameHost.FIRE);
		GameHost.waitFor(24, 5000);
		assertEquals(1, GameHost.getInt("GameCanvas", "currentLevel"));
		tap(GameHost.FIRE);
		playToTheEnd();
		GameHost.waitFor(18, 5000);
		assertEquals(1, GameHost.getInt("GameCanvas", "currentLevel"));

		// Next: level 2 needs the item of level 1, which the item screen hands over; then back to the menu.
		tap(GameHost.SOFT_LEFT);
		GameHost.waitFor(25, 15000);
		GameHost.waitUntil("GameCanvas", "mapState", new Integer(2), 15000);
		assertEquals(1, GameHost.getInt("GameCanvas", "unlockFlags"));
		tap(GameHost.SOFT_RIGHT);
		GameHost.waitFor(6, 15000);
		assertEquals(2, GameHost.getInt("GameCanvas", "maxUnlocked"));
	}

	@Test
	public void d_aTimeAttackRunEntersItsTimeAmongTheBestTimes() throws Exception {
		GameHost.choose(152); // Time attack, shown now that item bit 0 is set
		GameHost.waitFor(21, 5000);
		GameHost.waitUntil("the level list", new GameHost.Check() {
			public boolean holds() throws Exception {
				return GameHost.listed(162);
			}
		}, 3000);
		tap(GameHost.FIRE);
		GameHost.waitFor(22, 5000);
		assertEquals(0, GameHost.getInt("GameCanvas", "bestLevel"));
		for (int i = 0; i < 5; i++) {
			assertEquals("no best times yet", 0, records()[i]);
		}
		tap(GameHost.FIRE);
		playToTheEnd();
		GameHost.waitFor(23, 15000);
		Thread.sleep(300);
		long first = ((Long) GameHost.get("GameCanvas", "bestTime")).longValue();
		assertTrue(first > 0);
		assertEquals("placed first", first, records()[0]);
		Field place = GameHost.get("GloftSOUN", "engine").getClass().getDeclaredField("loadedLevel");
		place.setAccessible(true);
		assertEquals("the results show place 1st", 0, place.getInt(GameHost.get("GloftSOUN", "engine")));
		assertEquals(0, records()[1]);
		assertEquals("saved", first, recordInt(record(), 42));

		GameHost.choose(216); // Main menu
		answer(true);
		GameHost.waitFor(6, 15000);
	}

	@Test
	public void e_progressAndRecordsAreReadBackAtTheNextStart() throws Exception {
		int[] times = (int[]) records().clone();
		int[] ranks = (int[]) ((int[]) GameHost.get("GameCanvas", "bestTimes")).clone();
		assertTrue("levels 0 and 1 ranked", ranks[0] > 0 && ranks[1] > 0);
		byte[] r = record();
		assertEquals("sound on", 1, r[2]);
		assertEquals("levels reached", 2, r[8]);
		assertEquals("item bits", 1, r[9]);

		GameHost.choose(77); // Exit
		answer(true);
		GameHost.restart();
		GameHost.waitFor(3, 30000);
		assertEquals(2, GameHost.getInt("GameCanvas", "maxUnlocked"));
		assertEquals(1, GameHost.getInt("GameCanvas", "unlockFlags"));
		assertEquals(0, GameHost.getInt("GameCanvas", "bestLevel"));
		for (int i = 0; i < 40; i++) {
			assertEquals("record time " + i, times[i], records()[i]);
		}
		for (int i = 0; i < 8; i++) {
			assertEquals("best rank " + i, ranks[i], ((int[]) GameHost.get("GameCanvas", "bestTimes"))[i]);
		}
		answerTheSoundQuestion();
		GameHost.waitUntil("Continue and Time attack in the menu", new GameHost.Check() {
			public boolean holds() throws Exception {
				return GameHost.listed(91) && GameHost.listed(152);
			}
		}, 3000);
	}

	@Test
	public void f_losingTheLastLifeOffersRetryOrLeaving() throws Exception {
		GameHost.choose(91); // Continue: the last level played, 0
		GameHost.waitFor(10, 5000);
		Thread.sleep(300);
		tap(GameHost.FIRE);
		GameHost.waitFor(24, 5000);
		assertEquals(0, GameHost.getInt("GameCanvas", "currentLevel"));
		tap(GameHost.FIRE);
		GameHost.waitFor(13, 15000);
		loseAllLives();
		waitForChannel(0, 3); // the game-over jingle
		answer(true); // Retry
		GameHost.waitFor(13, 5000);
		assertEquals(3, lives());
		waitForChannel(0, 7);

		loseAllLives();
		answer(false); // leave
		GameHost.waitFor(6, 15000);
	}

	/** Runs up to the enemy and stands there until it has taken every life; ends on the game-over question. */
	private static void loseAllLives() throws Exception {
		assertEquals(3, lives());
		while (GameHost.state() == 13) {
			final int left = lives();
			GameHost.hold(GameHost.RIGHT);
			GameHost.waitUntil("near the enemy", new GameHost.Check() {
				public boolean holds() throws Exception {
					return heroX() > 200;
				}
			}, 5000);
			GameHost.release(GameHost.RIGHT);
			GameHost.waitUntil("a life lost", new GameHost.Check() {
				public boolean holds() throws Exception {
					return GameHost.state() != 13 || lives() != left;
				}
			}, 20000);
		}
		GameHost.waitFor(19, 5000);
		assertEquals(0, lives());
		GameHost.waitUntil("GameCanvas", "transitionActive", Boolean.TRUE, 5000);
		assertTrue(((String) GameHost.get("GameCanvas", "currentLevelName")).startsWith("GAME OVER"));
	}
}
