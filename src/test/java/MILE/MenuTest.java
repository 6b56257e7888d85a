/*
 * JUnit tests that drive the running MIDlet through Game's reflection helpers: each starts it if
 * needed, returns to the main menu, then presses keys and checks engine and canvas fields. The
 * exit test ends the MIDlet, so the next Game.start launches it again.
 */
package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
	@Before
	public void start() throws Exception {
		Game.start();
		Game.goTo(20);
	}

	@Test
	public void startsFullScreenAtTheMainMenuWithTheTune() throws Exception {
		// The game canvas itself must be the current screen.
		assertSame(Game.canvas, Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet()).getCurrent());
		assertEquals(20, Game.state());
		assertTrue((Boolean) Game.get("GameEngine", "musicOn"));
		assertEquals(22, ((int[]) Game.call(Game.engine(), "items"))[0]);
	}

	@Test
	public void optionsChangeSoundSkillAndLanguageAndResetAll() throws Exception {
		Game.choose(23);
		assertEquals(10, Game.state());
		Game.choose(25);
		// Toggling sound from on gives 0 for both soundEnabled and soundReady.
		assertEquals(0, Game.number(Game.canvas, "soundEnabled"));
		assertEquals(0, Game.number(Game.canvas, "soundReady"));
		Game.choose(42);
		assertEquals(1, Game.get("GameEngine", "skill"));
		Game.choose(37);
		assertEquals(1, Game.get("GameEngine", "language"));
		// Language 1 keeps the same word for text 23.
		assertEquals("OPTIONS", ((String[][]) Game.get("LocaleStrings", "translations"))[1][23]);
		Game.choose(43);
		// A confirmed reset stays in options and turns sound back on.
		Game.choose(66);
		assertEquals(10, Game.state());
		assertEquals(0, Game.get("GameEngine", "skill"));
		assertEquals(0, Game.get("GameEngine", "language"));
		assertEquals(1, Game.number(Game.canvas, "soundEnabled"));
		Game.choose(44);
		assertEquals(20, Game.state());
	}

	@Test
	public void helpAndCreditsPagesTurnAndLeave() throws Exception {
		Game.choose(45);
		assertEquals(11, Game.state());
		// Help has 4 pages: down gives 1, and up twice wraps 1, 0, 3.
		Game.press(Game.DOWN);
		assertEquals(1, Game.number(Game.engine(), "page"));
		Game.press(Game.UP);
		Game.press(Game.UP);
		assertEquals(3, Game.number(Game.engine(), "page"));
		Game.press(Game.FIRE);
		Game.waitFor(20);
		Game.choose(46);
		assertEquals(12, Game.state());
		Game.press(Game.DOWN);
		assertEquals(1, Game.number(Game.engine(), "page"));
		Game.press(Game.FIRE);
		Game.waitFor(20);
		assertEquals(20, Game.state());
	}

	@Test
	public void hideNotifyInOptionsPausesAndTheMainMenuPlaysTheTuneAgain() throws Exception {
		Game.choose(23);
		// hideNotify pauses and stops the tune; going back to the main menu must restart it.
		Game.call(Game.canvas, "hideNotify");
		assertTrue((Boolean) Game.get("GameCanvas", "paused"));
		assertFalse((Boolean) Game.get("GameEngine", "musicOn"));
		Game.choose(44);
		assertEquals(20, Game.state());
		assertFalse((Boolean) Game.get("GameCanvas", "paused"));
		assertTrue((Boolean) Game.get("GameEngine", "musicOn"));
	}

	@Test
	public void exitAsksAndYesEndsTheMidlet() throws Exception {
		Game.choose(24);
		assertEquals(19, Game.state());
		Game.choose(67);
		assertEquals(20, Game.state());
		Game.choose(24);
		Game.choose(66);
		// YES on exit asks for state -1, which stops the loop and clears the MIDlet instance.
		assertEquals(1, Game.number(Game.canvas, "stopped"));
		assertNull(Game.get("MILEENTRY", "instance"));
	}
}
