/*
 * Stand-in for the Nokia UI DirectGraphics, which no registry serves. drawImage takes Nokia's flip
 * flags and counter-clockwise rotations and draws through the MIDP transforms of drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
	}

	private static int transform(int manipulation) {
		switch (manipulation) {
		case 0x4000: // FLIP_VERTICAL
			return Sprite.TRANS_MIRROR_ROT180;
		case 0x2000: // FLIP_HORIZONTAL
			return Sprite.TRANS_MIRROR;
		case 180:
			return Sprite.TRANS_ROT180;
		case 0x2000 | 270:
			return Sprite.TRANS_MIRROR_ROT270;
		case 270:
			return Sprite.TRANS_ROT90;
		case 90:
			return Sprite.TRANS_ROT270;
		case 0x2000 | 90:
			return Sprite.TRANS_MIRROR_ROT90;
		default:
			return Sprite.TRANS_NONE;
		}
	}
}
