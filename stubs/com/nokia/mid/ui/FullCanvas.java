/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves. It is a MIDP 2.0 Canvas
 * that turns full-screen mode on, so that the soft keys reach keyPressed as -6 and -7, as on the
 * phone.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
