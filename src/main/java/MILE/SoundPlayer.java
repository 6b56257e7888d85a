/*
 * Holds one media player; it stays null if creation failed.
 */
package MILE;

import javax.microedition.media.Player;

public final class SoundPlayer {
	Player player;
}
