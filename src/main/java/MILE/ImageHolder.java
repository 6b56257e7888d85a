/*
 * Pairs a loaded image with its width and height, which loadImage fills in.
 */
package MILE;

import javax.microedition.lcdui.Image;

public final class ImageHolder {
	int width;
	int height;
	Image image;
}
