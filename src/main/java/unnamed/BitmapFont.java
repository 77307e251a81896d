/*
 * Draws strings from a single-row glyph sheet of 113 equal-width cells, one cell per character.
 * Each glyph is shown by clipping to one cell-sized rectangle at the pen position and drawing the
 * whole sheet shifted left, then the pen advances one cell. The caller's clip is saved first and
 * restored at the end.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	private Image sheet = null;

	public BitmapFont(Image image) {
		this.sheet = Image.createImage(image);
	}

	public final void drawText(Graphics g, String str, int x, int y, int anchor) {
		char[] charSupport = str.toCharArray();
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();
		// Text width is one cell times the character count; RIGHT shifts the start by all of it,
		// HCENTER by half.
		if ((anchor & Graphics.RIGHT) != 0) { // pozycjonowanie po prawej
			x -= ((sheet.getWidth() / 113) * str.length());
		} else {
			if ((anchor & Graphics.HCENTER) != 0) { // pozycjonowanie po srodku
				x -= ((sheet.getWidth() / 113) * str.length()) / 2;
			}
		}
		if ((anchor & Graphics.BOTTOM) != 0) { // pozycjonowanie na dole
			y -= sheet.getHeight();
		} else {
			if ((anchor & Graphics.VCENTER) != 0) { // pozycjonowanie w pionie
				y -= sheet.getHeight() / 2;
			}
		}
		for (int i = 0; i < str.length(); i++) {
			char c = charSupport[i];
			int char_index;
			// Printable ASCII maps to cells 0–94 by its offset from space; a character with no
			// cell falls back to cell 3, the same glyph as '#'.
			if ((c >= ' ') && (c <= '~')) {
				char_index = c - ' ';
			} else if (c == 'ó') {
				// Polish letters follow the 95 ASCII cells, in cells 95 to 112.
				char_index = 95;
			} else if (c == 'Ó') {
				char_index = 96;
			} else if (c == 'ę') {
				char_index = 97;
			} else if (c == 'Ę') {
				char_index = 98;
			} else if (c == 'ą') {
				char_index = 99;
			} else if (c == 'Ą') {
				char_index = 100;
			} else if (c == 'ś') {
				char_index = 101;
			} else if (c == 'Ś') {
				char_index = 102;
			} else if (c == 'ł') {
				char_index = 103;
			} else if (c == 'Ł') {
				char_index = 104;
			} else if (c == 'ż') {
				char_index = 105;
			} else if (c == 'Ż') {
				char_index = 106;
			} else if (c == 'ź') {
				char_index = 107;
			} else if (c == 'Ź') {
				char_index = 108;
			} else if (c == 'ć') {
				char_index = 109;
			} else if (c == 'Ć') {
				char_index = 110;
			} else if (c == 'ń') {
				char_index = 111;
			} else if (c == 'Ń') {
				char_index = 112;
			} else {
				char_index = 3;
			}
			g.setClip(x, y, sheet.getWidth() / 113, sheet.getHeight());
			// Example: a 1130 px wide sheet gives 10 px cells; 'A' is cell 33, so the sheet is
			// drawn 330 px to the left and its pixels 330–339 show through the clip.
			g.drawImage(sheet, x - ((sheet.getWidth() / 113) * char_index), y, Graphics.LEFT | Graphics.TOP);
			x += sheet.getWidth() / 113;
		}
		g.setClip(oldX, oldY, oldW, oldH);
	}
}
