// Stand-in for Nokia's UI API (served by no registry): drawing with mirroring.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Only drawImage and two flips, unlike Nokia's DirectGraphics, which also draws polygons.
 */
public interface DirectGraphics {
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;

	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
