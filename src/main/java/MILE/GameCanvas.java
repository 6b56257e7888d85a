/*
 * Runs the game loop on its own thread and gives GameEngine drawing, camera, input, image and
 * sound services. run() calls engine.init, repaints at frameRate until nextState is non-zero, then
 * calls GameEngine.tick and starts over. Each repaint reaches paint, which hands the current
 * Graphics to engine.render. Key events write keyStates, which updateKeys samples once per frame.
 * playSound only queues a sound effect; updateSound starts it during the frame loop.
 */
package MILE;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

final class GameCanvas extends FullCanvas
		implements Runnable, SoundListener {
	/**
	 * Created when the class loads; MILEENTRY starts its thread and shows it.
	 */
	static GameCanvas instance = new GameCanvas();

	private volatile Thread thread = null;
	GameEngine engine;
	int stopped = 0;
	/**
	 * A non-zero value ends run's inner frame loop; setNextState is how other code does that.
	 */
	private static int nextState = 0;
	int frameRate;
	int frameCount;
	int seed;
	int soundEnabled;
	static boolean paused = false;
	Graphics graphics;
	int viewWidth;
	int viewHeight;
	int offsetX;
	int offsetY;
	int maxX;
	int minX;
	int screenWidth;
	int maxY;
	int minY;
	int screenHeight;
	int cameraX;
	int cameraY;
	int shakeTime;
	int imageBytes;
	int pendingSound;
	int soundState;
	int soundTimer;
	int soundReady;
	SoundPlayer music;
	/**
	 * keyStates is written by key events; currKeys and prevKeys hold this frame's and last frame's
	 * snapshot; pressedKeys is 1 only on the frame a slot goes from zero to non-zero. Slots 19 to
	 * 30 are merged slots built in updateKeys.
	 */
	static int[] keyStates;
	static int[] prevKeys;
	static int[] currKeys;
	static int[] pressedKeys;

	static {
		keyStates = new int[31];
		prevKeys = new int[31];
		currKeys = new int[31];
		pressedKeys = new int[31];
	}

	static final void setNextState(int next) {
		nextState = next;
	}

	static final int getNextState() {
		return nextState;
	}

	public GameCanvas() {
		frameRate = 18;
		seed = 564356;
		soundEnabled = 1;
		viewWidth = 176;
		viewHeight = 208;
		offsetX = 0;
		offsetY = 0;
		maxX = 0;
		minX = 0;
		screenWidth = 176;
		maxY = 0;
		minY = 0;
		screenHeight = 208;
		cameraX = 0;
		cameraY = 0;
		shakeTime = 0;
		imageBytes = 0;
		pendingSound = -1;
		soundState = 0;
		soundTimer = 0;
		soundReady = 1;
		engine = new GameEngine();
	}

	public final void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	public final void yieldThread() {
		Thread.yield();
	}

	/**
	 * Music restarts on return only in state 20 with musicOn set.
	 */
	public final void showNotify() {
		if (GameEngine.state == 20 && GameEngine.musicOn)
			playTune();
	}

	/**
	 * In states 10, 11, 12 and 19 the game is marked paused and musicOn is cleared. From state 40
	 * up it also requests quit, stops the three effect players and clears keys, so no key stays
	 * held after the canvas is hidden.
	 */
	public final void hideNotify() {
		if (GameEngine.state == 10 || GameEngine.state == 11
				|| GameEngine.state == 12 || GameEngine.state == 19) {
			paused = true;
			GameEngine.musicOn = false;
		}
		stopTune();
		if (GameEngine.state >= 40) {
			engine.messageTimer = 0;
			GameEngine.quitRequested = true;
			soundState = 0;
			try {
				GameEngine.sounds[0].player.stop();
				GameEngine.sounds[1].player.stop();
				GameEngine.sounds[2].player.stop();
			} catch (Exception exception) { /* empty */ }
			clearKeys();
		}
	}

	public final void run() {
		long lastFrame = 0L;
		while (stopped == 0) {
			engine.init(this);
			nextState = 0;
			// frame loop: runs until nextState is set non-zero
			while (nextState == 0) {
				long now;
				// With frameRate 18 a frame is due after more than 55 ms (1000 / 18 in integer
				// division); between frames the loop spins without sleeping.
				if ((now = System.currentTimeMillis()) - lastFrame > 1000 / frameRate) {
					updateKeys();
					lastFrame = now;
					repaint();
					serviceRepaints();
					updateSound();
					Thread.yield();
					frameCount++;
				}
			}
			// Order per state: engine.init, frames until nextState is set, then tick; a non-zero
			// stopped ends the outer loop and the MIDlet.
			GameEngine.tick(this);
		}
		MILEENTRY.quit();
	}

	protected final void paint(Graphics graphics) {
		this.graphics = graphics;
		engine.render(this);
	}

	// linear congruential generator
	final int nextRandom() {
		// The int multiply wraps on overflow, and Java's % keeps the sign of the dividend, so a
		// negative seed gives a result from -32767 to 0.
		seed = seed * 1103515245 + 12345;
		return seed / 65536 % 32768;
	}

	final int abs(int i) {
		if (i < 0)
			return -i;
		return i;
	}

	/**
	 * Since the screen size is set equal to the view size, both offsets come out 0.
	 */
	final void centerView() {
		screenWidth = viewWidth;
		screenHeight = viewHeight;
		offsetX = viewWidth - screenWidth >> 1;
		offsetY = viewHeight - screenHeight >> 1;
	}

	final void setBounds(int minX, int minY, int maxX, int maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	/**
	 * Mode 1 snaps the camera to the target. Mode 2 moves it by fixed steps (16 px across, 12
	 * down) when it is more than 8 px away. Any other mode moves halfway each call. For example,
	 * cameraX 0 and a centred target of 100 give 50 in mode 0.
	 */
	final void updateCamera(int targetX, int targetY, int mode) {
		int spareX = 0;
		int spareY = 0;
		int originX = targetX;
		int originY = targetY;
		// Turns the target point into the top-left corner that would centre it on screen.
		targetX -= screenWidth >> 1;
		if (mode == 1)
			cameraX = targetX;
		else if (mode == 2) {
			if (abs(targetX - cameraX) > 8) {
				if (targetX > cameraX)
					cameraX += 16;
				else
					cameraX -= 16;
			}
		} else
			cameraX = cameraX + targetX >> 1;
		// While shakeTime is positive, a random jitter is added before clamping, so the shake
		// never pushes the view past the bounds.
		if (shakeTime > 0)
			cameraX -= nextRandom() % 3 - 2;
		// The max clamp runs first and the min clamp second. If maxX - screenWidth is below minX,
		// minX wins.
		if (cameraX > maxX - screenWidth)
			cameraX = maxX - screenWidth;
		if (cameraX < minX)
			cameraX = minX;
		targetY -= screenHeight >> 1;
		if (mode == 1)
			cameraY = targetY;
		else if (mode == 2) {
			if (abs(targetY - cameraY) > 8) {
				if (targetY > cameraY)
					cameraY += 12;
				else
					cameraY -= 12;
			}
		} else
			cameraY = cameraY + targetY >> 1;
		if (shakeTime > 0)
			cameraY -= nextRandom() % 4 - 3;
		if (cameraY > maxY - screenHeight)
			cameraY = maxY - screenHeight;
		if (cameraY < minY)
			cameraY = minY;
		// Counts the shake down once per camera update.
		if (shakeTime > 0)
			shakeTime--;
	}

	/**
	 * A non-null holder is returned unchanged, so repeated calls load once. On failure it returns
	 * null. imageBytes is an estimate at 2 bytes per pixel: a 176*208 image adds 73216.
	 */
	public final ImageHolder loadImage(ImageHolder imageholder,
									   String name) {
		if (imageholder != null)
			return imageholder;
		try {
			(imageholder = new ImageHolder()).image
					= Image.createImage(name + ".png");
		} catch (Exception exception) {
			System.out.println("Failed to load image: " + name + ".png");
			exception.printStackTrace();
			return null;
		}
		imageholder.width = imageholder.image.getWidth();
		imageholder.height = imageholder.image.getHeight();
		System.out
				.println("Loaded: " + name + ".png " + imageholder.width
						+ "*" + imageholder.height);
		imageBytes += imageholder.width * imageholder.height * 2;
		System.out.println("Total Image space used: " + imageBytes + " bytes");
		return imageholder;
	}

	/**
	 * For a non-null holder it drops the image and returns null; callers are expected to store the
	 * result.
	 */
	public final ImageHolder releaseImage(ImageHolder imageholder) {
		if (imageholder != null) {
			imageholder.image = null;
			imageholder = null;
			System.gc();
		}
		return imageholder;
	}

	/**
	 * Turns world coordinates into screen coordinates by subtracting the camera and adding the
	 * view offset.
	 */
	final void drawSpriteAt(ImageHolder imageholder, int x, int y,
							int width, int height, int srcX, int srcY,
							int flags) {
		drawSprite(imageholder, offsetX + x - cameraX,
				offsetY + y - cameraY, width, height, srcX, srcY,
				flags);
	}

	/**
	 * Draws a width*height frame taken from (srcX, srcY) of a sheet. Bit 0 of flags flips it
	 * horizontally and bit 1 vertically. The whole sheet is drawn flipped, so the source position
	 * is mirrored. For example, a 64-wide sheet with srcX 16 and width 16 uses srcX 32.
	 */
	public final void drawSprite(ImageHolder imageholder, int x, int y,
								 int width, int height, int srcX, int srcY,
								 int flags) {
		DirectGraphics directgraphics
				= DirectUtils.getDirectGraphics(graphics);
		int transform = 0;
		int offscreen = 1;
		if (imageholder == null)
			return;
		if (imageholder.image == null)
			return;
		if ((flags & 0x1) == 1) {
			transform = DirectGraphics.FLIP_HORIZONTAL;
			srcX
					= imageholder.width - srcX - width;
		}
		if ((flags & 0x2) == 2) {
			transform |= DirectGraphics.FLIP_VERTICAL;
			srcY
					= imageholder.height - srcY - height;
		}
		// A frame lying entirely outside the view is skipped.
		if (x < viewWidth && x + width >= 0 && y < viewHeight
				&& y + height >= 0)
			offscreen = 0;
		if (offscreen == 1)
			return;
		// The clip limits drawing to the frame. The whole sheet is then placed so that the frame's
		// source corner lands at (x, y).
		graphics.setClip(x, y, width, height);
		graphics.clipRect(x, y, width, height);
		if (transform != 0)
			directgraphics.drawImage(imageholder.image, x - srcX,
					y - srcY, Graphics.TOP | Graphics.LEFT, transform);
		else
			graphics.drawImage(imageholder.image, x - srcX, y - srcY,
					Graphics.TOP | Graphics.LEFT);
	}

	public final void drawImage(ImageHolder imageholder, int x, int y) {
		int offscreen = 1;
		if (imageholder == null)
			return;
		if (imageholder.image == null)
			return;
		if (x < viewWidth && x + imageholder.width >= 0 && y < viewHeight
				&& y + imageholder.height >= 0)
			offscreen = 0;
		if (offscreen == 1)
			return;
		graphics.setClip(x, y, imageholder.width, imageholder.height);
		graphics.clipRect(x, y, imageholder.width, imageholder.height);
		graphics.drawImage(imageholder.image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Resets the clip to the full view first, because sprite draws leave it narrowed to their last
	 * frame.
	 */
	public final void fillRect(int x, int y, int width, int height,
							   int color) {
		graphics.setClip(0, 0, viewWidth, viewHeight);
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	/**
	 * Forces a paint at once, for use outside the timed frame loop.
	 */
	public final void flush() {
		repaint();
		serviceRepaints();
		Thread.yield();
	}

	/**
	 * Event 0 marks a sound as busy. Event 1 marks it idle and stops all three effect players.
	 */
	public final void soundStateChanged(Sound sound, int event) {
		if (event == 0)
			soundState = 1;
		if (event == 1) {
			soundState = 0;
			try {
				GameEngine.sounds[0].player.stop();
				GameEngine.sounds[1].player.stop();
				GameEngine.sounds[2].player.stop();
			} catch (Exception exception) { /* empty */ }
			return;
		}
	}

	/**
	 * Stops and closes any earlier tune before replacing it. If creation fails, music keeps a null
	 * player, which playTune and stopTune check for.
	 */
	final void loadTune(String path) {
		if (soundEnabled == 0)
			return;
		if (music != null && music.player != null) {
			try {
				music.player.stop();
				music.player.close();
			} catch (Exception exception) { /* empty */ }
			music.player = null;
		}
		music = null;
		music = new SoundPlayer();
		InputStream inputstream = null;
		try {
			inputstream
					= this.getClass().getResourceAsStream(path);
			music.player
					= Manager.createPlayer(inputstream, "audio/midi");
			music.player.prefetch();
			music.player.realize();
			music.player.setMediaTime(0L);
			inputstream.close();
		} catch (Exception exception) {
			System.out.println("PlayTune: " + exception.getMessage());
			try {
				inputstream.close();
			} catch (Exception closing) { /* empty */ }
		}
		System.out.println("Tune Loaded " + path);
	}

	/**
	 * Loops without end (-1) from the current media time; loadTune rewinds to 0.
	 */
	final void playTune() {
		if (soundEnabled == 0)
			return;
		stopTune();
		if (music != null && music.player != null) {
			try {
				music.player.setLoopCount(-1);
				music.player.start();
			} catch (Exception exception) { /* empty */ }
		}
		System.out.println("PlayTune");
	}

	final void stopTune() {
		if (soundEnabled == 0)
			return;
		if (music != null && music.player != null) {
			try {
				music.player.stop();
			} catch (Exception exception) { /* empty */ }
			return;
		}
	}

	/**
	 * Stores the new player in GameEngine.sounds[index] and returns it. On failure the player
	 * stays null, and updateSound's calls on it throw and are caught.
	 */
	final SoundPlayer loadSound(int index, String path) {
		GameEngine.sounds[index] = new SoundPlayer();
		InputStream inputstream = null;
		try {
			inputstream
					= this.getClass().getResourceAsStream(path);
			GameEngine.sounds[index].player
					= Manager.createPlayer(inputstream, "audio/x-wav");
			GameEngine.sounds[index].player.prefetch();
			inputstream.close();
		} catch (Exception exception) {
			System.out.println("CreateSound Error: " + exception.getMessage());
			try {
				inputstream.close();
			} catch (Exception closing) { /* empty */ }
		}
		return GameEngine.sounds[index];
	}

	/**
	 * Keeps only the last request made before the next updateSound; requests are dropped while
	 * soundReady is 0.
	 */
	final void playSound(int index) {
		if (soundReady != 0)
			pendingSound = index;
	}

	/**
	 * When idle, it starts the queued effect from the beginning. When busy, it counts frames;
	 * after 21 busy frames it forces every effect to stop and drops the queue.
	 */
	final void updateSound() {
		if (soundState == 0) {
			if (pendingSound != -1) {
				try {
					GameEngine.sounds[pendingSound].player
							.setMediaTime(0L);
					GameEngine.sounds[pendingSound].player.start();
				} catch (Exception exception) { /* empty */ }
				pendingSound = -1;
			}
			soundTimer = 0;
		} else {
			soundTimer++;
			if (soundTimer > 20) {
				soundState = 0;
				pendingSound = -1;
				try {
					GameEngine.sounds[0].player.stop();
					GameEngine.sounds[1].player.stop();
					GameEngine.sounds[2].player.stop();
				} catch (Exception exception) { /* empty */ }
			}
		}
	}

	// shifts key state to the previous frame, combines digit and direction
	// keys, and marks keys newly pressed this frame
	static final void updateKeys() {
		// A press and release that both happen between two calls is never seen, because only
		// keyStates at call time is sampled.
		for (int i = 0; i < 31; i++)
			prevKeys[i] = currKeys[i];
		// Merged slots: 19 is key -1 or 2, 20 is -2 or 8, 21 is -3 or 4, 22 is -4 or 6, 23 is 5,
		// -5 or -6. Slot 18 is replaced by 5 or -5, and 24 to 30 copy 0, *, 1, 3, 7, 9.
		prevKeys[19]
				= currKeys[0] | currKeys[5];
		prevKeys[20]
				= currKeys[1] | currKeys[11];
		prevKeys[21]
				= currKeys[2] | currKeys[7];
		prevKeys[22]
				= currKeys[3] | currKeys[9];
		prevKeys[23] = (currKeys[8] | currKeys[18]
				| currKeys[16]);
		prevKeys[18]
				= currKeys[8] | currKeys[18];
		prevKeys[25] = currKeys[11];
		prevKeys[26] = currKeys[14];
		prevKeys[24] = currKeys[13];
		prevKeys[27] = currKeys[4];
		prevKeys[28] = currKeys[6];
		prevKeys[29] = currKeys[10];
		prevKeys[30] = currKeys[12];
		for (int i = 0; i < 31; i++)
			currKeys[i] = keyStates[i];
		currKeys[19]
				= keyStates[0] | keyStates[5];
		currKeys[20]
				= keyStates[1] | keyStates[11];
		currKeys[21]
				= keyStates[2] | keyStates[7];
		currKeys[22]
				= keyStates[3] | keyStates[9];
		currKeys[23] = (keyStates[8] | keyStates[18]
				| keyStates[16]);
		currKeys[18]
				= keyStates[8] | keyStates[18];
		currKeys[25] = keyStates[11];
		currKeys[26] = keyStates[14];
		currKeys[24] = keyStates[13];
		currKeys[27] = keyStates[4];
		currKeys[28] = keyStates[6];
		currKeys[29] = keyStates[10];
		currKeys[30] = keyStates[12];
		for (int i = 0; i < 31; i++) {
			if (currKeys[i] != 0 && prevKeys[i] == 0)
				pressedKeys[i] = 1;
			else
				pressedKeys[i] = 0;
		}
	}

	/**
	 * Zeroes raw slots 0 to 23; the merged slots follow on the next updateKeys. currKeys is
	 * untouched, so a key still held in it is not reported as a new press.
	 */
	public static final void clearKeys() {
		keyStates[0] = 0;
		keyStates[1] = 0;
		keyStates[2] = 0;
		keyStates[3] = 0;
		keyStates[18] = 0;
		keyStates[16] = 0;
		keyStates[17] = 0;
		keyStates[4] = 0;
		keyStates[5] = 0;
		keyStates[6] = 0;
		keyStates[7] = 0;
		keyStates[8] = 0;
		keyStates[9] = 0;
		keyStates[10] = 0;
		keyStates[11] = 0;
		keyStates[12] = 0;
		keyStates[13] = 0;
		keyStates[14] = 0;
		keyStates[15] = 0;
		keyStates[19] = 0;
		keyStates[20] = 0;
		keyStates[21] = 0;
		keyStates[22] = 0;
		keyStates[23] = 0;
	}

	/**
	 * Codes -7 and -8 share slot 17; unlisted codes are ignored. The break on KEY_POUND works the
	 * same as return.
	 */
	protected final void keyPressed(int keyCode) {
		switch (keyCode) {
			case -8:
			case -7:
				keyStates[17] = 1;
				return;
			case -6:
				keyStates[16] = 1;
				return;
			case -5:
				keyStates[18] = 1;
				return;
			case -4:
				keyStates[3] = 1;
				return;
			case -3:
				keyStates[2] = 1;
				return;
			case -2:
				keyStates[1] = 1;
				return;
			case -1:
				keyStates[0] = 1;
				return;
			case KEY_POUND:
				keyStates[15] = 1;
				break;
			case KEY_STAR:
				keyStates[14] = 1;
				return;
			case KEY_NUM0:
				keyStates[13] = 1;
				return;
			case KEY_NUM1:
				keyStates[4] = 1;
				return;
			case KEY_NUM2:
				keyStates[5] = 1;
				return;
			case KEY_NUM3:
				keyStates[6] = 1;
				return;
			case KEY_NUM4:
				keyStates[7] = 1;
				return;
			case KEY_NUM5:
				keyStates[8] = 1;
				return;
			case KEY_NUM6:
				keyStates[9] = 1;
				return;
			case KEY_NUM7:
				keyStates[10] = 1;
				return;
			case KEY_NUM8:
				keyStates[11] = 1;
				return;
			case KEY_NUM9:
				keyStates[12] = 1;
				return;
		}
	}

	protected final void keyReleased(int keyCode) {
		switch (keyCode) {
			case -8:
			case -7:
				keyStates[17] = 0;
				return;
			case -6:
				keyStates[16] = 0;
				return;
			case -5:
				keyStates[18] = 0;
				return;
			case -4:
				keyStates[3] = 0;
				return;
			case -3:
				keyStates[2] = 0;
				return;
			case -2:
				keyStates[1] = 0;
				return;
			case -1:
				keyStates[0] = 0;
				return;
			case KEY_POUND:
				keyStates[15] = 0;
				break;
			case KEY_STAR:
				keyStates[14] = 0;
				return;
			case KEY_NUM0:
				keyStates[13] = 0;
				return;
			case KEY_NUM1:
				keyStates[4] = 0;
				return;
			case KEY_NUM2:
				keyStates[5] = 0;
				return;
			case KEY_NUM3:
				keyStates[6] = 0;
				return;
			case KEY_NUM4:
				keyStates[7] = 0;
				return;
			case KEY_NUM5:
				keyStates[8] = 0;
				return;
			case KEY_NUM6:
				keyStates[9] = 0;
				return;
			case KEY_NUM7:
				keyStates[10] = 0;
				return;
			case KEY_NUM8:
				keyStates[11] = 0;
				return;
			case KEY_NUM9:
				keyStates[12] = 0;
				return;
		}
	}

	/**
	 * Reads up to buffer.length bytes and returns the count. A missing resource gives 0, a longer
	 * resource is cut at the buffer size, and an exception returns what was read so far.
	 */
	final int readResource(String path, byte[] buffer) {
		int total = 0;
		try {
			InputStream inputstream;
			if ((inputstream = openResource(path)) == null)
				return 0;
			DataInputStream datainputstream
					= new DataInputStream(inputstream);
			int read;
			do {
				read
						= datainputstream.read(buffer, total,
						buffer.length - total);
				if (read != -1)
					total += read;
			} while (read != -1 && total < buffer.length);
			datainputstream.close();
		} catch (Exception exception) { /* empty */ }
		return total;
	}

	static final InputStream openResource(String path) {
		// The lookup goes through Object's class, so a name without a leading slash resolves
		// against that class's package, not MILE.
		return new Object().getClass().getResourceAsStream(path);
	}
}
