package MILE;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Reaches the running MIDlet: MicroEmulator's own class loader holds the live MILE classes,
// so everything goes through reflection on them.
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
	static ClassLoader loader;
	static Object canvas;

	// starts the MIDlet headless, again if an earlier test ended it
	static void start() throws Exception {
		// The MIDlet is shared between tests and restarted only after one stopped it.
		if (loader != null && get(canvas, "stopped").equals(0))
			return;
		Object ended = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[]{"--appclasspath", "target/classes", "MILE.MILEENTRY"});
		// Waits up to ten seconds for a MIDlet other than the ended one.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == ended; i++)
			Thread.sleep(100);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		canvas = get("GameCanvas", "instance");
		goTo(20);
	}

	static Field field(Class type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static Object get(String type, String name) throws Exception {
		return field(loader.loadClass("MILE." + type), name).get(null);
	}

	static Object get(Object object, String name) throws Exception {
		return field(object.getClass(), name).get(object);
	}

	static void set(String type, String name, Object value) throws Exception {
		field(loader.loadClass("MILE." + type), name).set(null, value);
	}

	static void set(Object object, String name, Object value) throws Exception {
		field(object.getClass(), name).set(object, value);
	}

	static int number(Object object, String name) throws Exception {
		return ((Integer) get(object, name)).intValue();
	}

	static Object engine() throws Exception {
		return get(canvas, "engine");
	}

	static Object call(Object object, String name) throws Exception {
		Method method = object.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(object);
	}

	static int state() throws Exception {
		return ((Integer) get("GameEngine", "state")).intValue();
	}

	static void waitFor(int state) throws Exception {
		for (int i = 0; i < 50 && state() != state; i++)
			Thread.sleep(50);
		// The state may change before that frame is done, so the tests give it time.
		Thread.sleep(150);
	}

	// asks the loop for a state, as render does
	static void goTo(int state) throws Exception {
		Method method = loader.loadClass("MILE.GameCanvas").getDeclaredMethod("setNextState", int.class);
		method.setAccessible(true);
		method.invoke(null, state);
		waitFor(state);
		// init may still be loading the tune: wait for the frames to run
		int frame = number(canvas, "frameCount");
		// Two more frames, or at most five seconds.
		for (int i = 0; i < 100 && number(canvas, "frameCount") < frame + 2; i++)
			Thread.sleep(50);
	}

	static void key(String name, int code) throws Exception {
		Method method = canvas.getClass().getDeclaredMethod(name, int.class);
		method.setAccessible(true);
		method.invoke(canvas, code);
	}

	static void hold(int code, long time) throws Exception {
		key("keyPressed", code);
		Thread.sleep(time);
		key("keyReleased", code);
		// The gap lets the loop see the release, so the next press counts as new.
		Thread.sleep(120);
	}

	static void press(int code) throws Exception {
		hold(code, 150);
	}

	// NEW GAME from the main menu, through the briefing into stage I
	static Object newGame() throws Exception {
		start();
		goTo(20);
		choose(22);
		// The briefing has six pages.
		for (int i = 0; i < 6 && state() == 30; i++)
			press(FIRE);
		waitFor(40);
		return engine();
	}

	// moves the menu cursor to the item and selects it
	static void choose(int item) throws Exception {
		// Up to 8 DOWN presses. Six items at most, and the cursor wraps.
		for (int i = 0; i < 8 && ((int[]) call(engine(), "items"))[number(engine(), "cursor")] != item; i++)
			press(DOWN);
		press(FIRE);
	}
}
