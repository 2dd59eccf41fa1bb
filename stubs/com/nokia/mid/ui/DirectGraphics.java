package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API, which the phone supplies: draws an image with a manipulation
 * through MIDP 2.0's Graphics.drawRegion.
 */
public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 0x2000;

	private final Graphics graphics;

	DirectGraphics(Graphics g) {
		graphics = g;
	}

	/**
	 * The manipulation FLIP_HORIZONTAL mirrors the whole image horizontally; 0 draws it as it is.
	 */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
	}
}
