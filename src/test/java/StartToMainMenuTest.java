import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Start: init, splash, boot loader, the sound question, then the main menu and its cursor. */
public class StartToMainMenuTest {
	@Test
	public void startAnswerSoundAndMoveInTheMenu() throws Exception {
		GameHost.start();
		GameHost.waitFor(3, 30000);
		assertNotNull("the boot loader read the language pack", GameHost.get("GameCanvas", "stringTable"));

		GameHost.waitUntil("GameCanvas", "transitionActive", Boolean.TRUE, 5000);
		GameHost.press(GameHost.FIRE);
		GameHost.waitUntil("GameCanvas", "transitionActive", Boolean.FALSE, 5000);
		// The dialog closes a moment before the state handles the answer, so wait for it.
		GameHost.waitUntil("GameCanvas", "musicOn", Boolean.TRUE, 1000);
		GameHost.press(GameHost.FIRE);
		GameHost.waitFor(6, 5000);

		GameHost.waitUntil("the menu lists its rows", new GameHost.Check() {
			public boolean holds() throws Exception {
				return GameHost.getInt("GameCanvas", "tableLength") > 1;
			}
		}, 2000);
		int rows = GameHost.getInt("GameCanvas", "tableLength");
		assertEquals(0, GameHost.getInt("GameCanvas", "cursor"));
		GameHost.press(GameHost.DOWN);
		assertEquals(1, GameHost.getInt("GameCanvas", "cursor"));
		GameHost.press(GameHost.UP);
		GameHost.press(GameHost.UP);
		assertEquals("the cursor wraps", rows - 1, GameHost.getInt("GameCanvas", "cursor"));
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.SOFT_LEFT);
		GameHost.waitFor(24, 5000);
	}
}
