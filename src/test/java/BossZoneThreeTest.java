import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Level 7, the zone 3 boss, played with keys: the chase to the first arena, five hits on the boss's rider from the
 * landed boss, the run to the second arena, the switch and the hit at the target; then the results and the credits.
 */
public class BossZoneThreeTest {
	private static int held;

	/** Keeps one direction key down (0: none). A release lets go of every key for a frame, so it is pressed again. */
	private static void hold(int key) {
		if (held != 0 && held != key) {
			GameHost.release(held);
		}
		held = key;
		if (key != 0) {
			GameHost.hold(key);
		}
	}

	/** Up jumps when it is let go. */
	private static void jump() throws Exception {
		hold(0);
		GameHost.hold(GameHost.UP);
		Thread.sleep(70);
		GameHost.release(GameHost.UP);
		Thread.sleep(400);
	}

	@Test
	public void theBossFallsToKeysAndTheCreditsFollow() throws Exception {
		GameHost.toMainMenu();
		GameHost.continueWithEveryLevel();
		assertEquals(7, GameHost.getInt("GameCanvas", "maxUnlocked"));
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor(24, 5000);
		assertEquals(7, GameHost.getInt("GameCanvas", "currentLevel"));
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor(13, 15000);

		int arenaX = -1;
		long end = System.currentTimeMillis() + 180000;
		while (GameHost.state() != 18 && GameHost.state() != 19 && System.currentTimeMillis() < end) {
			Object hero = GameHost.get("GameObject", "hero"), boss = GameHost.get("GameObject", "stageObject");
			Object arena = GameHost.get("GameCanvas", "heldObject");
			if (boss == null || GameHost.state() != 13) {
				Thread.sleep(10);
				continue;
			}
			if (arena != null) {
				arenaX = GameHost.field(arena, "posX") >> 8;
			}
			int mode = GameHost.field(boss, "mode"), x = GameHost.field(hero, "posX") >> 8, bossX = GameHost.field(boss, "posX") >> 8;
			boolean second = GameHost.params(boss)[25] != 0;
			if (mode == 0 || mode == 19 || mode == 28 || arenaX < 0) {
				hold(GameHost.RIGHT); // the chase, and the run to the second arena
			} else if (mode == 4 || mode == 24 || mode == 23 && GameHost.params(boss)[9] >= 40) {
				hold(x > arenaX + 24 ? GameHost.LEFT : 0); // the drops and the boss fall where the player stood
			} else if (mode == 25 && !second) {
				if (GameHost.field(hero, "mode") == 3) {
					jump(); // from the boss's back up into the rider
				} else {
					hold(bossX > x ? GameHost.RIGHT : GameHost.LEFT);
					if (Math.abs(bossX - x) < 56 && GameHost.field(hero, "mode") == 1) {
						jump();
					}
				}
			} else if (mode == 25) {
				hold(x > arenaX + 24 ? GameHost.LEFT : 0); // on the switch
			} else if (mode == 32 && GameHost.field(boss, "velocityY") == 0) {
				if (Math.abs(bossX - x) > 20) {
					hold(bossX > x ? GameHost.RIGHT : GameHost.LEFT);
				} else {
					jump(); // into the boss at the target
				}
			} else if (mode == 32 || mode == 34 || mode == 12) {
				hold(0);
			} else {
				hold(x < arenaX + 146 ? GameHost.RIGHT : 0); // the boss aims at the arena's right end
			}
			Thread.sleep(10);
		}
		hold(0);
		Object boss = GameHost.get("GameObject", "stageObject");
		assertEquals("the results (boss state " + GameHost.field(boss, "mode") + ", " + GameHost.params(boss)[1] + " hits to go, lives "
				+ GameHost.params(GameHost.get("GameObject", "hero"))[14] + ")", 18, GameHost.state());
		assertEquals("five hits on the rider", 1, GameHost.params(boss)[1]);
		assertEquals("the boss's end, state 0xc", 12, GameHost.field(boss, "mode"));

		GameHost.press(GameHost.SOFT_LEFT); // Next
		GameHost.waitFor(26, 15000);
		GameHost.press(GameHost.SOFT_LEFT);
		GameHost.waitFor(14, 5000); // then the about screen
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.waitFor(6, 5000);
	}
}
