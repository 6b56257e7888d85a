// Stand-in for Nokia's UI API (served by no registry): mirrors with MIDP 2.0 drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics() {
			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				// Rotation bits of manipulation are ignored here, unlike Nokia's DirectGraphics,
				// which also rotates.
				int transform = Sprite.TRANS_NONE;
				if ((manipulation & FLIP_HORIZONTAL) != 0)
					transform = Sprite.TRANS_MIRROR;
				if ((manipulation & FLIP_VERTICAL) != 0)
					transform = transform == Sprite.TRANS_MIRROR ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR_ROT180;
				graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
