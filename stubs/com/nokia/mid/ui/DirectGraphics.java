package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API, which no registry serves: draws an image, mirrored left to right
 * when the manipulation holds FLIP_HORIZONTAL, through MIDP 2.0's drawRegion.
 */
public final class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 1;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		// Other bits are ignored; Nokia's version also flips vertically and rotates.
		int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR
				: Sprite.TRANS_NONE;
		this.g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
				anchor);
	}
}
