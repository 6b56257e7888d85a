/*
 * Runs a phone game as a state machine over menus, text pages and a side-scrolling stage. Each
 * frame, render clears the view and hands off by state to menu, pages, story, missionOver or play.
 * Those read the GameCanvas key arrays and ask for a new state through go, which tick applies;
 * init resets the cursor, page and tune. NEW GAME leads through story, whose last page calls
 * loadStage to turn a text resource into a tile map plus vectors of enemies, pickups and shots.
 * play then steps input, gravity, shots, enemies and pickups against that map before draw paints
 * it all with a HUD.
 */
package MILE;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The game that GameCanvas drives: render draws the current state and reads the keys,
// and asks for the next state with GameCanvas.setNextState; tick moves to it; init sets it up.
// States: 20 main menu, 10 options, 11 help, 12 credits, 19 ARE YOU SURE, 30 story pages,
// 40 play, 41 pause menu, 42 mission over.
final class GameEngine {
	/**
	 * Set by tick from GameCanvas.getNextState; a negative value sets canvas.stopped to 1.
	 */
	static int state = 20;
	static boolean musicOn = false;
	static boolean quitRequested = false;
	static SoundPlayer[] sounds = new SoundPlayer[3];
	/**
	 * Row of LocaleStrings.translations used by text; select cycles it through 0 to 4.
	 */
	static int language = 0;
	/**
	 * 0 to 3: contact damage is (skill + 1) * 5, and the options line shows text 28 + skill.
	 */
	static int skill = 0;
	// a game left from the pause menu waits for RESUME GAME
	static boolean gameWaiting = false;
	// frames that the in-game message stays on screen
	int messageTimer;
	/**
	 * Text id that draw shows in a box while messageTimer is above zero.
	 */
	int message;
	/**
	 * Index into items(); init sets it back to 0.
	 */
	int cursor;
	/**
	 * Index of the help or credits page, or of the line in the current STORY row.
	 */
	int page;
	// the menu item that ARE YOU SURE asks about
	int asked;
	// story pages: 0 before stage I, n after stage n
	int story;
	/**
	 * 1 to 5: picks the resource /D/s + stage and the HUD label text 31 + stage.
	 */
	int stage;

	// menu items by text id
	static final int[] MAIN_MENU = {22, 23, 45, 46, 24};
	/**
	 * The main menu with 21 (RESUME GAME) first, used while gameWaiting is set.
	 */
	static final int[] RESUME_MENU = {21, 22, 23, 45, 46, 24};
	static final int[] OPTIONS = {25, 42, 37, 43, 44};
	static final int[] PAUSE = {16, 17};
	static final int[] CONFIRM = {66, 67};
	/**
	 * One row per page; the first id of each row is drawn in yellow as its heading.
	 */
	static final int[][] HELP = {{63, 54, 55, 56, 57, 58, 59, 60},
			{64, 61, 62}, {82, 83}, {143, 144}};
	static final int[][] CREDITS = {{84, 85}, {52, 47, 48, 49, 50, 51},
			{93, 94}, {89, 90, 92}, {91, 86, 87, 88}, {95, 96}};
	/**
	 * Row 0 is the briefing and row n follows stage n; after row 5, story goes to mission over
	 * instead of a stage.
	 */
	static final int[][] STORY = {{111, 112, 113, 115, 116, 117},
			{118, 119, 120, 121, 122, 123},
			{124, 125, 126, 127, 128, 129, 130, 131},
			{132, 133, 134, 135, 136}, {137, 138, 139, 140, 141, 142},
			{99, 100, 101, 102, 103, 104}};
	// the keys after the help lines 54 to 62, and the text that follows them
	static final String[] KEYS = {" 4,6 ", " 5 ", " 1,3", " 7,9", " #", " *",
			" ", " 2,8 ", " 5 "};
	/**
	 * Indexed by id - 54 like KEYS; -1 means no key-name text is appended.
	 */
	static final int[] KEY_NAMES = {4, 97, -1, -1, -1, -1, 98, 4, 97};

	// play: the pistol, then the weapons in the order of their messages 70 to 76
	static final String WEAPONS = "PUASFRGC";
	/**
	 * Subtracted from an enemy's values[0], which starts at 3: the pistol (1) needs three hits,
	 * while index 5 (4) kills with one.
	 */
	static final int[] DAMAGE = {1, 1, 2, 2, 3, 4, 4, 5};
	/**
	 * Row-major, columns * 13 bytes, holding only '#', 'D', 'X' or '.'.
	 */
	byte[] map;
	int columns;
	BClosure player;
	Vector enemies = new Vector();
	Vector pickups = new Vector();
	Vector shots = new Vector();
	/**
	 * Sprite holders cached by kind character, so each image is loaded once and shared.
	 */
	ImageHolder[] images = new ImageHolder[128];
	// ammo of each weapon, -1 while it is not held
	int[] ammo = new int[8];
	int weapon;
	int health;
	boolean keycard;
	boolean lowShown;
	/**
	 * Frames left in which enemy contact does no damage; set to 18 after a hit.
	 */
	int hurtTime;
	// horizontal speed of a jump to the side
	int drift;

	final void init(GameCanvas canvas) {
		cursor = 0;
		page = 0;
		quitRequested = false;
		canvas.centerView();
		// On the main menu the title tune restarts only when it is paused or not playing, so
		// returning from options does not restart it.
		if (state == 20 && (GameCanvas.paused || !musicOn))
			startTune(canvas);
		// Story, play, pause and mission over (all 30 and up) run without the tune.
		if (state >= 30) {
			canvas.stopTune();
			musicOn = false;
		}
		// The three effect files /D/f1 to /D/f3 are loaded on entering play while sounds[0] is
		// still null.
		if (state == 40 && sounds[0] == null)
			for (int i = 0; i < 3; i++)
				canvas.loadSound(i, "/D/f" + (i + 1));
	}

	static final void tick(GameCanvas canvas) {
		state = GameCanvas.getNextState();
		if (state < 0)
			canvas.stopped = 1;
	}

	final void render(GameCanvas canvas) {
		// States 10, 19, 20 and 41 all fall through to menu.
		canvas.fillRect(0, 0, canvas.viewWidth, canvas.viewHeight, 0);
		if (state == 40)
			play(canvas);
		else if (state == 11 || state == 12)
			pages(canvas, state == 11 ? HELP : CREDITS);
		else if (state == 30)
			story(canvas);
		else if (state == 42)
			missionOver(canvas);
		else
			menu(canvas);
	}

	static final String text(int id) {
		return LocaleStrings.translations[language][id];
	}

	static final void go(int next) {
		GameCanvas.setNextState(next);
	}

	final void startTune(GameCanvas canvas) {
		// The title MIDI is loaded only while canvas.music is null, then reused; clearing paused
		// lets init skip the restart next time.
		if (canvas.music == null)
			canvas.loadTune("/D/title.mid");
		canvas.playTune();
		musicOn = true;
		GameCanvas.paused = false;
	}

	// draws text centred and wrapped to the view's width; returns the y below it
	final int drawText(GameCanvas canvas, String string, int y, int color) {
		Graphics graphics = canvas.graphics;
		Font font = graphics.getFont();
		// Resets the clip to the whole view so text is not cut by an earlier clip.
		graphics.setClip(0, 0, canvas.viewWidth, canvas.viewHeight);
		graphics.setColor(color);
		int start = 0;
		while (start < string.length()) {
			int end = string.length();
			// Cuts the line back to the last space before end if that space lies after start, else
			// by one character, until it fits viewWidth - 8 (168 pixels in a 176-wide view). One
			// character is always kept, so a too-wide word still advances.
			while (end > start + 1 && font.substringWidth(string, start,
					end - start) > canvas.viewWidth - 8) {
				int space = string.lastIndexOf(' ', end - 1);
				end = space > start ? space : end - 1;
			}
			graphics.drawString(string.substring(start, end),
					canvas.viewWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += font.getHeight();
			// Skips spaces so the next line does not start with one; an empty string draws nothing
			// and returns y unchanged.
			for (start = end; start < string.length()
					&& string.charAt(start) == ' '; start++) ;
		}
		return y;
	}

	final int[] items() {
		if (state == 20)
			return gameWaiting ? RESUME_MENU : MAIN_MENU;
		if (state == 10)
			return OPTIONS;
		if (state == 41)
			return PAUSE;
		// ARE YOU SURE (19) and any other state use YES/NO.
		return CONFIRM;
	}

	final void menu(GameCanvas canvas) {
		int[] items = items();
		// Up (index 19) and down (20) wrap around: with 5 items, up from 0 gives (0 + 4) % 5 = 4.
		if (GameCanvas.pressedKeys[19] != 0)
			cursor = (cursor + items.length - 1) % items.length;
		if (GameCanvas.pressedKeys[20] != 0)
			cursor = (cursor + 1) % items.length;
		if (GameCanvas.pressedKeys[23] != 0)
			select(canvas, items[cursor]);
		// The heading is chosen by state: 84 main menu, 23 options, 60 pause, 65 otherwise.
		int y = drawText(canvas, text(state == 20 ? 84 : state == 10 ? 23
				: state == 41 ? 60 : 65), 16, 0xffffff) + 16;
		for (int i = 0; i < items.length; i++) {
			String line = text(items[i]);
			// Sound and skill items show their current setting after the label.
			if (items[i] == 25)
				line += " " + text(canvas.soundEnabled == 1 ? 27 : 26);
			if (items[i] == 42)
				line += " " + text(28 + skill);
			y = drawText(canvas, line, y, i == cursor ? 0xffff00 : 0x909090) + 4;
		}
		if (state == 20)
			drawText(canvas, text(85), canvas.viewHeight - 20, 0x909090);
	}

	final void select(GameCanvas canvas, int item) {
		switch (item) {
			case 22:
				// NEW GAME starts with pistol ammo 50 and every other weapon not held (-1); health
				// and the map are set later by loadStage.
				gameWaiting = false;
				ammo = new int[]{50, -1, -1, -1, -1, -1, -1, -1};
				weapon = 0;
				story = 0;
				go(30);
				break;
			// Resume and continue return to play without reloading, so the player keeps position
			// and stage.
			case 21:
			case 16:
				go(40);
				break;
			case 23:
				go(10);
				break;
			case 45:
				go(11);
				break;
			case 46:
				go(12);
				break;
			case 44:
				go(20);
				break;
			// Exit, reset and quit all ask first; asked remembers which one so YES and NO know
			// where to go.
			case 24:
			case 43:
			case 17:
				asked = item;
				go(19);
				break;
			case 25:
				if (canvas.soundEnabled == 1) {
					canvas.stopTune();
					canvas.soundEnabled = 0;
				} else {
					canvas.soundEnabled = 1;
					startTune(canvas);
				}
				// soundReady follows soundEnabled after each toggle.
				canvas.soundReady = canvas.soundEnabled;
				break;
			case 42:
				skill = (skill + 1) % 4;
				break;
			case 37:
				language = (language + 1) % 5;
				break;
			case 66:
				// A confirmed reset restores skill, language and gameWaiting, and turns sound back
				// on through case 25 if it was off.
				if (asked == 43) {
					skill = 0;
					language = 0;
					gameWaiting = false;
					if (canvas.soundEnabled == 0)
						select(canvas, 25);
				}
				// Quitting from pause leaves the game waiting, so the main menu offers RESUME
				// GAME.
				gameWaiting |= asked == 17;
				// YES: exit gives -1, which tick turns into stopping; reset stays in options; quit
				// goes to the main menu.
				go(asked == 24 ? -1 : asked == 43 ? 10 : 20);
				break;
			case 67:
				// NO returns where the question came from: main menu, options or the pause menu.
				go(asked == 24 ? 20 : asked == 43 ? 10 : 41);
				break;
		}
	}

	final void pages(GameCanvas canvas, int[][] pages) {
		if (GameCanvas.pressedKeys[19] != 0)
			page = (page + pages.length - 1) % pages.length;
		if (GameCanvas.pressedKeys[20] != 0)
			page = (page + 1) % pages.length;
		if (GameCanvas.pressedKeys[18] != 0)
			go(20);
		int y = 8;
		for (int i = 0; i < pages[page].length; i++) {
			int id = pages[page][i];
			String line = text(id);
			if (id >= 54 && id <= 62) {
				line += KEYS[id - 54];
				if (KEY_NAMES[id - 54] >= 0)
					line += text(KEY_NAMES[id - 54]);
			}
			y = drawText(canvas, line, y, i == 0 ? 0xffff00 : 0xffffff) + 4;
		}
		// Two footer lines, starting 52 pixels above the bottom.
		y = drawText(canvas, text(53), canvas.viewHeight - 52, 0x909090);
		drawText(canvas, text(41), y, 0x909090);
	}

	final void story(GameCanvas canvas) {
		// Key 18 turns the page; page is stepped back at the end of a row so this frame still
		// draws a valid line. The briefing has 6 pages, so five presses reach page 5 and the sixth
		// loads stage 1.
		if (GameCanvas.pressedKeys[18] != 0 && ++page == STORY[story].length) {
			page--;
			if (story == 5)
				go(42);
			else {
				stage = story + 1;
				loadStage(canvas);
				go(40);
			}
		}
		drawText(canvas, text(STORY[story][page]), 16, 0xffffff);
		drawText(canvas, text(114), canvas.viewHeight - 32, 0x909090);
	}

	final void missionOver(GameCanvas canvas) {
		if (GameCanvas.pressedKeys[18] != 0)
			go(20);
		int y = drawText(canvas, text(105), 24, 0xffff00) + 16;
		y = drawText(canvas, text(106), y, 0xffffff) + 8;
		// Skill 3 gets its own closing line; lower skills get a line that names the skill.
		if (skill == 3)
			drawText(canvas, text(109), y, 0xffffff);
		else
			drawText(canvas, text(107) + " " + text(108) + " "
					+ text(29 + skill), y, 0xffffff);
	}

	// shows an in-game message for three seconds
	final void say(int id) {
		message = id;
		// draw counts this down once per frame: 54 frames for three seconds.
		messageTimer = 54;
	}

	final BClosure thing(GameCanvas canvas, int kind, int x, int y,
						 int width, int height) {
		// The kind character names the image file, for example 'E' loads /D/E; values[0] keeps the
		// kind for take, and enemies overwrite it with their health.
		BClosure thing = new BClosure(this, x, y, 1, width, height);
		thing.holder = images[kind]
				= canvas.loadImage(images[kind], "/D/" + (char) kind);
		thing.values = new int[]{kind};
		return thing;
	}

	// reads the stage file: one line a row of 16x16 tiles, 13 rows
	final void loadStage(GameCanvas canvas) {
		byte[] data = new byte[4096];
		int length = canvas.readResource("/D/s" + stage, data);
		// columns is the length of the first line, the bytes before the first control character.
		for (columns = 0; columns < length && data[columns] >= ' '; columns++) ;
		map = new byte[columns * 13];
		enemies.removeAllElements();
		pickups.removeAllElements();
		shots.removeAllElements();
		int row = 0;
		int column = 0;
		for (int i = 0; i < length; i++) {
			byte b = data[i];
			// The +2 centres a 12-pixel-wide thing in a 16-pixel tile; 24-tall things at y - 8 and
			// 12-tall ones at y + 4 both rest on the tile's bottom edge.
			int x = column * 16 + 2;
			int y = row * 16;
			// A newline moves to the next row before the check below skips it as a control byte.
			if (b == '\n') {
				row++;
				column = 0;
			}
			// Bytes past 13 rows or past the first line's width are dropped, so every row has the
			// width of the first.
			if (b < ' ' || row >= 13 || column >= columns)
				continue;
			if (b == 'P') {
				player = thing(canvas, b, x, y - 8, 12, 24);
				player.speed = 1;
			} else if (b == 'E') {
				BClosure enemy = thing(canvas, b, x, y - 8, 12, 24);
				enemy.values[0] = 3;
				enemy.speed = -1;
				enemies.addElement(enemy);
			} else if (b != '#' && b != 'D' && b != 'X' && b != '.')
				pickups.addElement(thing(canvas, b, x, y + 4, 12, 12));
			// Only walls, doors and exits stay in the map; a cell that held a player, enemy or
			// pickup becomes floor. column advances only here.
			map[row * columns + column++]
					= b == '#' || b == 'D' || b == 'X' ? b : (byte) '.';
		}
		// The same resets serve a restart after death; ammo and weapon are kept.
		health = 100;
		keycard = false;
		lowShown = false;
		hurtTime = 0;
		drift = 0;
		messageTimer = 0;
		// The world is columns * 16 by 208 pixels.
		canvas.setBounds(0, 0, columns * 16, 13 * 16);
		canvas.updateCamera(player.x, player.y, 1);
	}

	final byte tile(int x, int y) {
		// Anything outside the world counts as wall, so nothing can leave it.
		if (x < 0 || y < 0 || x >= columns * 16 || y >= 13 * 16)
			return '#';
		// Pixel to cell: (40, 170) gives row 10, column 2.
		return map[y / 16 * columns + x / 16];
	}

	final boolean solid(int x, int y, int width, int height) {
		// Probes every 16 pixels, clamped to the box's last pixel, so every cell the box overlaps
		// is tested: x 34, width 12 checks 34 and 45. Only '#' and 'D' block.
		for (int tx = x; tx < x + width + 15; tx += 16)
			for (int ty = y; ty < y + height + 15; ty += 16) {
				byte b = tile(Math.min(tx, x + width - 1), Math.min(ty, y + height - 1));
				if (b == '#' || b == 'D')
					return true;
			}
		return false;
	}

	// moves a thing a pixel at a time until a wall stops it; false if one did
	final boolean move(BClosure thing, int dx, int dy) {
		// A diagonal move takes both steps together, so a wall on either axis stops it; a zero
		// move returns true.
		int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
		int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
		for (int i = Math.max(Math.abs(dx), Math.abs(dy)); i > 0; i--) {
			if (solid(thing.x + stepX, thing.y + stepY, thing.width, thing.height))
				return false;
			thing.x += stepX;
			thing.y += stepY;
		}
		return true;
	}

	final boolean touches(BClosure a, BClosure b) {
		// Only b's active flag is checked; boxes that merely share an edge do not touch.
		return b.active && a.x < b.x + b.width && b.x < a.x + a.width
				&& a.y < b.y + b.height && b.y < a.y + a.height;
	}

	final void play(GameCanvas canvas) {
		int[] keys = GameCanvas.currKeys;
		int[] pressed = GameCanvas.pressedKeys;
		BClosure p = player;
		// Key 17 or quitRequested opens the pause menu, and nothing moves that frame.
		if (quitRequested || pressed[17] != 0)
			go(41);
		else if (p.delay > 0) {
			// rolling: a fast, low dash; stands up where there is room
			move(p, p.speed * 6, 0);
			// After 8 frames (48 pixels) the player stands up only if the 12 pixels above are
			// free; otherwise delay 1 keeps rolling another frame.
			if (--p.delay == 0) {
				if (solid(p.x, p.y - 12, p.width, 12))
					p.delay = 1;
				else {
					p.y -= 12;
					p.height = 24;
				}
			}
		} else {
			// Steering with indices 21 and 22 gives 3 pixels a frame while held.
			int dx = keys[21] != 0 ? -3 : keys[22] != 0 ? 3 : 0;
			// These actions work only while standing on something one pixel below; drift is set
			// only here, so a side jump keeps its speed until landing.
			if (solid(p.x, p.y + 1, p.width, p.height)) {
				drift = pressed[27] != 0 ? -3 : pressed[28] != 0 ? 3 : 0;
				if (drift != 0 || pressed[19] != 0)
					p.phase = -9;
				else if (pressed[29] != 0 || pressed[30] != 0) {
					p.speed = pressed[29] != 0 ? -1 : 1;
					p.delay = 8;
					// Rolling halves the height from the top, so the feet stay where they were.
					p.y += 12;
					p.height = 12;
				}
			}
			if (dx == 0)
				dx = drift;
			if (dx != 0)
				p.speed = dx > 0 ? 1 : -1;
			move(p, dx, 0);
			if (pressed[18] != 0)
				fire(canvas);
			// Picks the next weapon after the current one whose ammo is not -1, wrapping; an empty
			// but held weapon still counts, and with no other weapon held, nothing changes.
			if (pressed[26] != 0)
				for (int i = 1; i < 8; i++)
					if (ammo[(weapon + i) % 8] >= 0) {
						weapon = (weapon + i) % 8;
						break;
					}
			if (pressed[15] != 0)
				use();
		}
		// gravity: phase is the vertical speed
		if (p.phase < 8)
			p.phase++;
		// A blocked vertical move, on landing or a head bump, stops vertical speed.
		if (!move(p, 0, p.phase))
			p.phase = 0;
		enemies(canvas);
		for (int i = 0; i < shots.size(); i++) {
			BClosure shot = (BClosure) shots.elementAt(i);
			// A shot lives while delay counts down from 20 and no wall stops it: 19 moves of 8
			// pixels at most. drawAll later drops shots that are no longer active.
			shot.active = --shot.delay > 0 && move(shot, shot.speed, 0);
			for (int j = 0; j < enemies.size() && shot.active; j++) {
				BClosure enemy = (BClosure) enemies.elementAt(j);
				if (touches(shot, enemy)) {
					shot.active = false;
					// values[0] is the enemy's health; at 0 or below it dies with sound 1, a shake
					// and a random taunt, text 12 to 15.
					enemy.values[0] -= shot.values[0];
					if (enemy.values[0] <= 0) {
						enemy.active = false;
						canvas.playSound(1);
						canvas.shakeTime = 8;
						say(12 + canvas.abs(canvas.nextRandom()) % 4);
					}
				}
			}
		}
		for (int i = 0; i < pickups.size(); i++) {
			BClosure pickup = (BClosure) pickups.elementAt(i);
			// take deactivates the pickup, so touches cannot take it again.
			if (touches(p, pickup))
				take(canvas, pickup);
		}
		if (hurtTime > 0)
			hurtTime--;
		// The low-health warning shows once, until a health pickup clears lowShown.
		if (health < 30 && !lowShown) {
			lowShown = true;
			say(10);
		}
		if (health <= 0) {
			// loadStage makes a new player, so p must be refreshed.
			loadStage(canvas);
			say(7);
			p = player;
		}
		// The exit is tested at the bottom centre of the player; story = stage shows row n after
		// stage n.
		if (tile(p.x + p.width / 2, p.y + p.height - 1) == 'X') {
			story = stage;
			go(30);
		}
		canvas.updateCamera(p.x + p.width / 2, p.y + p.height / 2, 0);
		draw(canvas);
	}

	final void fire(GameCanvas canvas) {
		BClosure p = player;
		// Running out gives message 11; an unheld weapon is never selected, so -1 is not reached
		// here.
		if (ammo[weapon] <= 0) {
			say(11);
			return;
		}
		ammo[weapon]--;
		// The shot starts at the front edge, a third of the way down the body, and flies 8 pixels
		// a frame in the facing direction.
		BClosure shot = thing(canvas, 'B', p.speed > 0 ? p.x + p.width : p.x - 4,
				p.y + p.height / 3, 4, 2);
		shot.speed = p.speed * 8;
		shot.delay = 20;
		shot.values[0] = DAMAGE[weapon];
		shots.addElement(shot);
		canvas.playSound(0);
	}

	// '#' at the door: opens it with the keycard
	final void use() {
		// The probe is 2 or 3 pixels beyond the front edge, at foot height.
		int x = player.speed > 0 ? player.x + player.width + 2 : player.x - 3;
		int y = player.y + player.height - 1;
		if (tile(x, y) != 'D')
			return;
		if (!keycard) {
			say(0);
			return;
		}
		// Starting at x / 16 and stepping by columns visits that column in every row, opening the
		// whole door stack: with 40 columns and x 546, cells 34, 74 and so on.
		for (int i = x / 16; i < map.length; i += columns)
			if (map[i] == 'D')
				map[i] = '.';
		say(1);
	}

	// enemies walk to and fro, turning at walls, at ledges and when phase runs out
	final void enemies(GameCanvas canvas) {
		for (int i = 0; i < enemies.size(); i++) {
			BClosure enemy = (BClosure) enemies.elementAt(i);
			if (!enemy.active)
				continue;
			// ahead is the pixel just past the front edge. An enemy turns at a wall there, at a
			// missing floor below it, or when phase runs out; it then gets a new phase of 40 to 79
			// frames, and otherwise walks 1 pixel.
			int ahead = enemy.speed > 0 ? enemy.x + enemy.width : enemy.x - 1;
			if (--enemy.phase <= 0 || solid(ahead, enemy.y, 1, enemy.height)
					|| !solid(ahead, enemy.y + enemy.height, 1, 1)) {
				enemy.speed = -enemy.speed;
				enemy.phase = 40 + canvas.abs(canvas.nextRandom()) % 40;
			} else
				enemy.x += enemy.speed;
			if (touches(player, enemy) && hurtTime == 0) {
				// 5 health at skill 0, 20 at skill 3, then 18 frames without further damage.
				health -= (skill + 1) * 5;
				hurtTime = 18;
			}
		}
	}

	final void take(GameCanvas canvas, BClosure pickup) {
		int kind = pickup.values[0];
		pickup.active = false;
		canvas.playSound(2);
		if (kind == 'K') {
			keycard = true;
			say(68);
		} else if (kind == 'H') {
			health = 100;
			lowShown = false;
		} else {
			int w = WEAPONS.indexOf(kind);
			// Adds 10 ammo and turns a weapon that was not held (-1) into 10; 'U' gives index 1
			// and message 70.
			ammo[w] = Math.max(ammo[w], 0) + 10;
			say(69 + w);
		}
	}

	// draws what is active in the list and drops the rest
	final void drawAll(GameCanvas canvas, Vector things) {
		// Walks backwards so removeElementAt does not skip the next element; a negative speed
		// draws the sprite mirrored.
		for (int i = things.size() - 1; i >= 0; i--) {
			BClosure b = (BClosure) things.elementAt(i);
			if (b.active)
				canvas.drawSpriteAt(b.holder, b.x, b.y, b.width, b.height,
						0, 0, b.speed < 0 ? 1 : 0);
			else
				things.removeElementAt(i);
		}
	}

	final void draw(GameCanvas canvas) {
		// Draws the first visible column and 11 more (192 pixels), enough to cover a partly
		// scrolled 176-pixel view.
		int first = canvas.cameraX / 16;
		for (int row = 0; row < 13; row++)
			for (int column = first; column < columns && column <= first + 11; column++) {
				byte b = map[row * columns + column];
				// Tiles are plain squares: grey wall, brown door, green exit, placed at world
				// position minus the camera.
				if (b != '.')
					canvas.fillRect(canvas.offsetX + column * 16 - canvas.cameraX,
							canvas.offsetY + row * 16 - canvas.cameraY, 16, 16,
							b == '#' ? 0x707070 : b == 'D' ? 0xa06020 : 0x20c020);
			}
		drawAll(canvas, pickups);
		drawAll(canvas, enemies);
		drawAll(canvas, shots);
		BClosure p = player;
		canvas.drawSpriteAt(p.holder, p.x, p.y, p.width, p.height, 0, 0,
				p.speed < 0 ? 1 : 0);
		// HUD: health, the weapon's ammo and the stage
		canvas.fillRect(4, 4, Math.max(health, 0) / 2, 6, 0xff0000);
		drawText(canvas, text(3) + " " + text(31 + stage), 2, 0xffffff);
		Graphics graphics = canvas.graphics;
		// Weapon letter and its ammo, top right.
		graphics.drawString(WEAPONS.charAt(weapon) + " " + ammo[weapon],
				canvas.viewWidth - 4, 2, Graphics.TOP | Graphics.RIGHT);
		if (messageTimer > 0) {
			messageTimer--;
			canvas.fillRect(4, 16, canvas.viewWidth - 8, 56, 0x000080);
			drawText(canvas, text(message), 20, 0xffffff);
		}
	}
}
