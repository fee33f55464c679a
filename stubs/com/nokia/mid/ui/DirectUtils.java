package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API, which no registry serves: hands out a DirectGraphics that draws
 * through the given Graphics.
 */
public final class DirectUtils {

	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
