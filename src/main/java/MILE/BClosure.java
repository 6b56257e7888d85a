/*
 * Holds an object's position, count, size, a value array, a sample array and index, active, delay,
 * phase and speed fields. The second constructor runs the first, then sets phase and speed.
 */
package MILE;

public final class BClosure {
	int x;
	int y;
	int count;
	int width;
	int height;
	ImageHolder holder;
	int[] values;
	short[] samples;
	int index = 0;
	boolean active = true;
	int delay = 0;
	int phase = 0;
	int speed = 0;

	public BClosure(GameEngine engine, int x, int y, int count,
			int width, int height) {
		this.x = x;
		this.y = y;
		this.count = count;
		this.width = width;
		this.height = height;
	}

	public BClosure(GameEngine engine, int x, int y, int count,
			int width, int height, int phase, int speed) {
		this(engine, x, y, count, width, height);
		this.phase = phase;
		this.speed = speed;
	}
}
