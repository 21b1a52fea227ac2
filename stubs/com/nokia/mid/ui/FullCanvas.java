/*
 * Stand-in for Nokia's FullCanvas from the Nokia UI API, which the phone supplies and no package
 * registry serves. It is a plain MIDP Canvas that takes the whole screen; the game keeps its own
 * command list and menu, so nothing more of Nokia's class is needed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Accepts commands; Nokia's FullCanvas throws on them.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
