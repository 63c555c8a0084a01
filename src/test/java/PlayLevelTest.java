import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game: the level intro (24), the loader (4), play (13) with keys, the results (18) and the next level's intro.
 * The tests run in name order; the second plays on where the first left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayLevelTest {
	private static final int FLOOR_Y = 192 << 8;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		GameHost.toMainMenu();
	}

	private static Object hero() throws Exception {
		return GameHost.get("GameObject", "hero");
	}

	private static int hero(String name) throws Exception {
		return GameHost.heroField(name).getInt(hero());
	}

	private static int rings() throws Exception {
		return ((int[]) GameHost.heroField("params").get(hero()))[13];
	}

	private static int lives() throws Exception {
		return ((int[]) GameHost.heroField("params").get(hero()))[14];
	}

	private static int hurtTimer() throws Exception {
		return ((int[]) GameHost.heroField("params").get(hero()))[17];
	}

	/** Waits for the results, worked out on entering state 18, and gives the level's time on the stopped clock. */
	private static long resultsTime() throws Exception {
		GameHost.waitUntil("the results worked out on entering state 18", new GameHost.Check() {
			public boolean holds() throws Exception {
				return GameHost.getInt("GameCanvas", "rankScore") != 0;
			}
		}, 2000);
		return ((Long) GameHost.get("GameCanvas", "levelStartTime")).longValue();
	}

	@Test
	public void a_playLevelOneThroughToTheResultsAndTheNextIntro() throws Exception {
		GameHost.press(GameHost.SOFT_LEFT); // New game
		GameHost.waitFor(24, 5000);
		assertEquals(0, GameHost.getInt("GameCanvas", "currentLevel"));
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor(4, 5000);
		GameHost.waitFor(13, 15000);
		assertEquals(3, lives());
		assertEquals(0, rings());
		GameHost.waitUntil("the HUD shows 3 lives and no rings", new GameHost.Check() {
			public boolean holds() throws Exception {
				return GameHost.getInt("GameCanvas", "cachedLives") == 3 && "000".equals(GameHost.get("GameCanvas", "scoreText"));
			}
		}, 3000);
		GameHost.waitUntil("the player lands on the floor", new GameHost.Check() {
			public boolean holds() throws Exception {
				return hero("posY") == FLOOR_Y && hero("mode") != 16;
			}
		}, 3000);

		// Run right through the five rings: the count and the HUD go up, the camera follows.
		GameHost.hold(GameHost.RIGHT);
		GameHost.waitUntil("a first ring", new GameHost.Check() {
			public boolean holds() throws Exception {
				return rings() > 0;
			}
		}, 5000);
		int firstRings = rings();
		GameHost.waitUntil("all five rings", new GameHost.Check() {
			public boolean holds() throws Exception {
				return rings() == 5;
			}
		}, 5000);
		assertTrue(firstRings < 5);
		GameHost.waitUntil("the HUD shows 005", new GameHost.Check() {
			public boolean holds() throws Exception {
				return "005".equals(GameHost.get("GameCanvas", "scoreText"));
			}
		}, 2000);
		assertTrue("the camera follows", GameHost.getInt("GameCanvas", "camX") > 0);

		// At full speed the player runs through the enemy and destroys it; it keeps its rings and lives.
		GameHost.waitUntil("the enemy destroyed", new GameHost.Check() {
			public boolean holds() throws Exception {
				return GameHost.getInt("GameCanvas", "enemyCount") == 1;
			}
		}, 5000);
		assertEquals(5, rings());
		assertEquals(3, lives());

		// Up jumps (on release, which also lets go of every held key); then fire boosts on to the end.
		GameHost.hold(GameHost.UP);
		Thread.sleep(100);
		GameHost.release(GameHost.UP);
		GameHost.waitUntil("the jump", new GameHost.Check() {
			public boolean holds() throws Exception {
				return hero("mode") == 16 && hero("posY") < FLOOR_Y - (16 << 8);
			}
		}, 2000);
		GameHost.waitUntil("the landing", new GameHost.Check() {
			public boolean holds() throws Exception {
				return hero("mode") != 16 && hero("posY") == FLOOR_Y;
			}
		}, 3000);
		GameHost.hold(GameHost.FIRE);
		GameHost.waitUntil("the camera shakes as the boost starts", new GameHost.Check() {
			public boolean holds() throws Exception {
				return GameHost.getInt("GameCanvas", "extraY") != 0;
			}
		}, 1000);
		GameHost.waitFor(18, 10000);
		GameHost.release(GameHost.FIRE);
		assertTrue("the end zone starts at x 544", hero("posX") >> 8 >= 544);

		// The results: time bonus (under 150 s), one enemy at 300, five rings give no ring bonus yet, rank A.
		long time = resultsTime();
		assertTrue(time > 0 && time < 150000);
		assertEquals(10000, GameHost.getInt("GameCanvas", "rankBonus"));
		assertEquals(300, GameHost.getInt("GameCanvas", "rankEnemies"));
		assertEquals(0, GameHost.getInt("GameCanvas", "rankRings"));
		assertEquals(10300, GameHost.getInt("GameCanvas", "rankScore"));
		String[] rankNames = (String[]) GameHost.get("GameCanvas", "rankNames");
		assertEquals("A", rankNames[4 - GameHost.getInt("GameCanvas", "rankIndex")]);
		Thread.sleep(300);
		assertEquals("the clock stops on the results", time, ((Long) GameHost.get("GameCanvas", "levelStartTime")).longValue());

		// Next: level 1 has no requirement, so the next level's intro follows.
		GameHost.press(GameHost.SOFT_LEFT);
		GameHost.waitFor(24, 5000);
		assertEquals(1, GameHost.getInt("GameCanvas", "currentLevel"));
	}

	@Test
	public void b_hurtWithoutRingsCostsALifeAndGoesBackToTheCheckpoint() throws Exception {
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor(13, 15000);
		GameHost.waitUntil("the player lands on the floor", new GameHost.Check() {
			public boolean holds() throws Exception {
				return hero("posY") == FLOOR_Y && hero("mode") != 16;
			}
		}, 3000);

		// The werehog is slow: the enemy hurts it, and the hurt takes its rings.
		GameHost.hold(GameHost.RIGHT);
		GameHost.waitUntil("the hurt", new GameHost.Check() {
			public boolean holds() throws Exception {
				return hurtTimer() > 0;
			}
		}, 8000);
		GameHost.release(GameHost.RIGHT);
		assertEquals(3, lives());

		// Standing at the enemy, it hurts the player again once the blink ends; without rings that costs a life,
		// and play goes on from the checkpoint at the start.
		GameHost.waitUntil("a life lost", new GameHost.Check() {
			public boolean holds() throws Exception {
				return lives() == 2;
			}
		}, 15000);
		assertEquals(13, GameHost.state());
		assertEquals(32, hero("posX") >> 8);
		assertNotEquals("not crashed any more", 20, hero("mode"));
		GameHost.waitUntil("back on the floor, the HUD shows 2 lives", new GameHost.Check() {
			public boolean holds() throws Exception {
				return hero("posY") == FLOOR_Y && GameHost.getInt("GameCanvas", "cachedLives") == 2;
			}
		}, 3000);
		assertEquals(0, rings());
	}

	@Test
	public void c_aSlowerTimeEarnsASmallerTimeBonus() throws Exception {
		// The clock set past the fast mark (150 s); the bonus falls by 500 for each 15 s over it, down to 5000 at 300 s.
		GameHost.set("GameCanvas", "levelStartTime", new Long(200000L));
		GameHost.hold(GameHost.RIGHT);
		GameHost.waitFor(18, 20000);
		GameHost.release(GameHost.RIGHT);
		long time = resultsTime();
		assertTrue(time > 200000 && time < 300000);
		assertEquals(10000 - (time - 150000) / 15000 * 500, GameHost.getInt("GameCanvas", "rankBonus"));
	}
}
