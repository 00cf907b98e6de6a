/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the flips and
 * the drawImage call that GameCanvas uses. DirectUtils supplies the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;

	/**
	 * Draws the whole image turned counter-clockwise by 90, 180 or 270, or flipped.
	 */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
