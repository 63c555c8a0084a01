import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Level 4, the zone 2 boss, played with keys: the player keeps clear of each attack by where the boss is and
 * what it does, and jumps on it while it sits; 3 hits end phase 1 in arena 1, 5 more in arena 2 end the level
 * on the results screen, then the next level's intro follows.
 */
public class BossZoneTwoTest {
	private static int held;

	/** Holds one key, or none; a release lets go of every held key for a frame, so the next key waits. */
	private static void hold(int key) throws Exception {
		if (held != key) {
			if (held != 0) {
				GameHost.release(held);
				Thread.sleep(150);
			}
			if (key != 0) {
				GameHost.hold(key);
			}
			held = key;
		}
	}

	/** Runs toward the range lo..hi of x and stops in it. */
	private static void toward(int x, int lo, int hi) throws Exception {
		hold(x < lo ? GameHost.RIGHT : x > hi ? GameHost.LEFT : 0);
	}

	private static void tap(int key, int millis) throws Exception {
		GameHost.hold(key);
		Thread.sleep(millis);
		GameHost.release(key);
		Thread.sleep(150);
	}

	@Test
	public void beatTheBossInBothArenas() throws Exception {
		GameHost.toMainMenu();
		GameHost.continueWithEveryLevel();
		for (int i = 0; i < 3 && GameHost.getInt("GameCanvas", "packIndex") != 1; i++) {
			GameHost.press(GameHost.LEFT); // zone 2: levels 2, 3 and 4
		}
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor(24, 5000);
		assertEquals(4, GameHost.getInt("GameCanvas", "currentLevel"));
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor(13, 15000);

		int phase = 0;
		long end = System.currentTimeMillis() + 240000;
		while (GameHost.state() == 13 && System.currentTimeMillis() < end) {
			Object hero = GameHost.get("GameObject", "hero"), boss = GameHost.get("GameObject", "stageObject");
			Object zone = GameHost.get("GameCanvas", "heldObject");
			int x = GameHost.field(hero, "posX") >> 8;
			if (boss == null || zone == null) {
				hold(GameHost.RIGHT); // into arena 1 until the boss comes, into arena 2 after phase 1
				continue;
			}
			int mode = GameHost.field(boss, "mode"), bossX = GameHost.field(boss, "posX") >> 8, c = (GameHost.field(zone, "posX") >> 8) + 176;
			int[] p = GameHost.params(boss);
			int d = p[29] == 0 ? 1 : -1; // the beam starts on the player's side, -1: the player was right of the boss
			phase = p[25];
			if (mode == 4 && phase == 0) {
				toward(x, d > 0 ? c + 146 : 0, d > 0 ? 9999 : c - 146); // its floor sweep ends 88 px from the far side
			} else if (mode == 4) {
				int far = p[20] < 4 ? c + d * 100 : c - d * 9999, near = p[20] < 4 ? c + d * 30 : c - d * 64;
				toward(x, Math.min(far, near), Math.max(far, near)); // first past the boss, then back past the second beam
			} else if (mode == 6) {
				toward(x, c - 10, c + 10);
			} else if (mode == 7 || mode == 8 || mode == 10) {
				hold(Math.abs(x - bossX) >= 56 ? 0 : bossX > c ? GameHost.LEFT : GameHost.RIGHT); // from under its drop
			} else if (mode == 9 && GameHost.field(hero, "mode") != 16 && Math.abs(x - bossX) <= 80) {
				tap(50, 50); // it sits: jump on it (key 2); that release let go of the held key, so press it again
				hold(0);
				hold(x < bossX ? GameHost.RIGHT : GameHost.LEFT);
			} else if (mode == 9) {
				hold(GameHost.field(hero, "mode") == 16 ? held : x < bossX ? GameHost.RIGHT : GameHost.LEFT);
			} else if (mode == 0x25 || mode == 0x26) {
				// Markers 30 px apart, centred on where the player stood, come down: stand between two.
				int m = ((int[]) GameHost.get("GameObject", "slotPositions"))[3] >> 8, side = m > c - 116 ? -1 : 1;
				hold(0);
				int dir = side * (x - m) < 8 ? side : side * (x - m) > 22 ? -side : 0;
				if (GameHost.field(hero, "velocityX") == 0 && dir != 0) {
					tap(dir < 0 ? GameHost.LEFT : GameHost.RIGHT, 60);
				}
			} else if (mode == 0x23 || mode == 0x24 || mode == 12) {
				hold(0);
			} else {
				toward(x, c - 50, c - 30); // left of its centre, where its beams begin
			}
			Thread.sleep(10);
		}
		hold(0);
		GameHost.waitFor(18, 5000);
		Object boss = GameHost.get("GameObject", "stageObject");
		assertEquals("arena 2 reached", 1, phase);
		assertEquals("all 8 hits", 0, GameHost.params(boss)[1]);
		assertEquals("the boss's end ended the level", 12, GameHost.field(boss, "mode"));
		GameHost.press(GameHost.SOFT_LEFT);
		GameHost.waitFor(24, 15000);
		assertEquals(5, GameHost.getInt("GameCanvas", "currentLevel"));
	}
}
