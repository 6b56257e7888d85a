/*
 * Play tests: each starts a fresh game through Game.newGame, which pages through the briefing into
 * stage 1, then checks movement, firing, weapons and pausing through engine fields.
 */
package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
	Object engine;

	@Before
	public void newGame() throws Exception {
		engine = Game.newGame();
	}

	Object player() throws Exception {
		return Game.get(engine, "player");
	}

	@Test
	public void newGameShowsTheBriefingThenStageOneAtItsStart() throws Exception {
		// Counts the briefing again: five FIRE presses reach page 5, and the sixth loads stage 1
		// with the player at column 2, row 11.
		Game.goTo(20);
		Game.choose(22);
		for (int i = 0; i < 5; i++)
			Game.press(Game.FIRE);
		assertEquals(30, Game.state());
		assertEquals(5, Game.number(engine, "page"));
		Game.press(Game.FIRE);
		Game.waitFor(40);
		assertEquals(1, Game.number(engine, "stage"));
		assertEquals(2 * 16 + 2, Game.number(player(), "x"));
		assertEquals(11 * 16 - 8, Game.number(player(), "y"));
	}

	@Test
	public void theCameraFollowsThePlayerAndBothStopAtTheStageEdge() throws Exception {
		Game.hold(Game.RIGHT, 1500);
		assertTrue(Game.number(player(), "x") > 100);
		assertTrue(Game.number(Game.canvas, "cameraX") > 0);
		// From 38 * 16, holding right stops the player's right edge at 39 * 16, and the camera
		// stops at the world width minus the 176-pixel view.
		Game.set(player(), "x", 38 * 16);
		Game.hold(Game.RIGHT, 1000);
		assertEquals(39 * 16 - 12, Game.number(player(), "x"));
		assertEquals(40 * 16 - 176, Game.number(Game.canvas, "cameraX"));
	}

	@Test
	public void jumpLeavesTheFloorAndRollDashesLow() throws Exception {
		// A jump rises above the floor height 168 and lands back on it; key 9 then rolls for 8
		// frames of 6 pixels at half height.
		Game.press(Game.UP);
		assertTrue(Game.number(player(), "y") < 168);
		Thread.sleep(1500);
		assertEquals(168, Game.number(player(), "y"));
		int x = Game.number(player(), "x");
		Game.press('9');
		assertEquals(12, Game.number(player(), "height"));
		Thread.sleep(800);
		assertEquals(x + 8 * 6, Game.number(player(), "x"));
		assertEquals(24, Game.number(player(), "height"));
		assertEquals(168, Game.number(player(), "y"));
	}

	@Test
	public void fireSpendsAmmoAndTheShotFliesAway() throws Exception {
		// One shot spends one pistol round; the sounds were loaded on entering play.
		Game.press(Game.FIRE);
		assertEquals(49, ((int[]) Game.get(engine, "ammo"))[0]);
		assertTrue(((Object[]) Game.get("GameEngine", "sounds"))[0] != null);
		Object shot = ((Vector) Game.get(engine, "shots")).elementAt(0);
		int x = Game.number(shot, "x");
		Thread.sleep(150);
		assertTrue(Game.number(shot, "x") > x);
	}

	@Test
	public void weaponChangesOnlyToOneHeld() throws Exception {
		// With only the pistol held, '*' keeps weapon 0; giving index 3 ammo makes it next, and
		// the cycle wraps back to 0.
		Game.press('*');
		assertEquals(0, Game.number(engine, "weapon"));
		((int[]) Game.get(engine, "ammo"))[3] = 5;
		Game.press('*');
		assertEquals(3, Game.number(engine, "weapon"));
		Game.press('*');
		assertEquals(0, Game.number(engine, "weapon"));
	}

	@Test
	public void pauseContinuesOrQuitsToAGameThatResumes() throws Exception {
		// hideNotify during play opens pause; quitting and then RESUME GAME must bring back the
		// same player object at the same x.
		Game.hold(Game.RIGHT, 300);
		Object player = player();
		int x = Game.number(player, "x");
		Game.call(Game.canvas, "hideNotify");
		Game.waitFor(41);
		Game.choose(16);
		assertEquals(40, Game.state());
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(41);
		Game.choose(17);
		Game.choose(66);
		assertEquals(20, Game.state());
		Game.choose(21);
		assertEquals(40, Game.state());
		assertSame(player, player());
		assertEquals(x, Game.number(player, "x"));
	}
}
