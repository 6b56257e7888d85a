/*
 * Stage tests: after resetting skill to 0 and starting a game, they teleport the player with
 * moveTo and let frames run, then check shooting, pickups, the door, damage, death and the chain
 * of exits.
 */
package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class StageTest {
	Object engine;

	@Before
	public void newGame() throws Exception {
		Game.start();
		Game.set("GameEngine", "skill", 0);
		engine = Game.newGame();
	}

	Object player() throws Exception {
		return Game.get(engine, "player");
	}

	Object enemy() throws Exception {
		return ((Vector) Game.get(engine, "enemies")).elementAt(0);
	}

	void moveTo(int x, int y) throws Exception {
		Game.set(player(), "x", x);
		Game.set(player(), "y", y);
		// Gives the game loop time to run frames at the new position.
		Thread.sleep(200);
	}

	int message() throws Exception {
		return Game.number(engine, "message");
	}

	@Test
	public void aShotEnemyFallsWithATaunt() throws Exception {
		Object enemy = enemy();
		// Three pistol shots from 30 pixels left of the enemy take its 3 health.
		for (int i = 0; i < 3; i++) {
			Game.set(player(), "speed", 1);
			moveTo(Game.number(enemy, "x") - 30, 168);
			Game.press(Game.FIRE);
		}
		Thread.sleep(300);
		assertFalse((Boolean) Game.get(enemy, "active"));
		assertTrue(message() >= 12 && message() <= 15);
	}

	@Test
	public void aWeaponPickedUpShowsItsMessageAndJoinsTheCycle() throws Exception {
		// Column 8 of stage 1 holds the pickup for weapon index 1, message 70.
		moveTo(8 * 16, 168);
		assertEquals(70, message());
		assertEquals(10, ((int[]) Game.get(engine, "ammo"))[1]);
		Game.press('*');
		assertEquals(1, Game.number(engine, "weapon"));
	}

	@Test
	public void theDoorOpensOnlyWithTheKeycard() throws Exception {
		Game.set(player(), "speed", 1);
		// The right edge lands at 34 * 16 - 1, so use probes column 34, the door; without the
		// keycard it gives message 0.
		moveTo(34 * 16 - 13, 168);
		Game.press('#');
		assertEquals(0, message());
		// The keycard sits at column 22 (message 68); after it, the door opens (message 1) and the
		// player can walk through.
		moveTo(22 * 16, 168);
		assertEquals(68, message());
		moveTo(34 * 16 - 13, 168);
		Game.press('#');
		assertEquals(1, message());
		Game.hold(Game.RIGHT, 300);
		assertTrue(Game.number(player(), "x") > 34 * 16);
	}

	/**
	 * Measures one hit with full health and no grace time, then steps back to the start x, 34.
	 */
	int touch() throws Exception {
		Game.set(engine, "hurtTime", 0);
		Game.set(engine, "health", 100);
		moveTo(Game.number(enemy(), "x"), 168);
		int lost = 100 - Game.number(engine, "health");
		moveTo(34, 168);
		return lost;
	}

	@Test
	public void anEnemyHurtsMoreAtProAndHealthZeroRestartsTheStage() throws Exception {
		int baby = touch();
		// Skill 3 costs 20 against 5; then a hit at health 1 restarts the stage, with message 7,
		// full health and the start x.
		Game.set("GameEngine", "skill", 3);
		assertTrue(touch() > baby);
		Game.set(engine, "health", 1);
		Game.set(engine, "hurtTime", 0);
		moveTo(Game.number(enemy(), "x"), 168);
		assertEquals(7, message());
		assertEquals(100, Game.number(engine, "health"));
		assertEquals(34, Game.number(player(), "x"));
	}

	@Test
	public void eachExitLeadsOnAndStageFiveToMissionOver() throws Exception {
		Game.set("GameEngine", "skill", 3);
		for (int stage = 1; stage <= 5; stage++) {
			assertEquals(stage, Game.number(engine, "stage"));
			String map = new String((byte[]) Game.get(engine, "map"), "US-ASCII");
			int columns = Game.number(engine, "columns");
			// Each stage must have a door before its exit in map order; standing on the exit
			// column opens the next story row.
			assertTrue(map.indexOf('D') > 0 && map.indexOf('D') < map.indexOf('X'));
			moveTo(map.indexOf('X') % columns * 16 + 2, 168);
			assertEquals(30, Game.state());
			for (int i = 0; i < 10 && Game.state() == 30; i++)
				Game.press(Game.FIRE);
		}
		assertEquals(42, Game.state());
		Game.press(Game.FIRE);
		Game.waitFor(20);
		// After mission over, the main menu again starts with NEW GAME, since no game is waiting.
		assertEquals(22, ((int[]) Game.call(engine, "items"))[0]);
	}
}
