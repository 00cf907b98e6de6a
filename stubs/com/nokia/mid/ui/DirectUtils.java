/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. The DirectGraphics it
 * returns hands the drawing on to MIDP 2.0's Graphics.drawRegion over the whole image, with the
 * Sprite transform that matches the Nokia manipulation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return (img, x, y, anchor, manipulation) -> g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
				transform(manipulation), x, y, anchor);
	}

	/**
	 * Nokia turns counter-clockwise and MIDP clockwise, so 90 and 270 trade places.
	 */
	static int transform(int manipulation) {
		switch (manipulation) {
		case 90:
			return Sprite.TRANS_ROT270;
		case 180:
			return Sprite.TRANS_ROT180;
		case 270:
			return Sprite.TRANS_ROT90;
		case DirectGraphics.FLIP_HORIZONTAL:
			return Sprite.TRANS_MIRROR;
		case DirectGraphics.FLIP_VERTICAL:
			return Sprite.TRANS_MIRROR_ROT180;
		default:
			return Sprite.TRANS_NONE;
		}
	}
}
