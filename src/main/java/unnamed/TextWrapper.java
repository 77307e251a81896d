package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Splits text into lines that fit a pixel width.
 */
public final class TextWrapper {
	/**
	 * Shared buffer reused on every call: results are overwritten by the next call and the class
	 * is not thread-safe.
	 */
	private static Vector lineBuffer = new Vector();

	private static Vector wrapText(String s, Font f, int w) {
		lineBuffer.removeAllElements();
		if (s == null)
			return lineBuffer;

		int l = 0;
		int lastSpace = -1;
		int newlinesThisLine = 0;

		for (int c = 0; c < s.length(); c++) {
			// Width is of s[l, c), excluding c, so a line may end one character past the point
			// where it first overflows.
			if (f.substringWidth(s, l, c - l) > w) { // if the current line got too wide
				// break at the last space of this line, if there was one
				if (lastSpace >= l) {
					// Add wrapped line
					lineBuffer.addElement(s.substring(l, lastSpace));
					// Wrap the string
					l = lastSpace + 1;
				}
			} else if (s.charAt(c) == '\n') { // else if we break on a newline
				// Add what we have so far to the lineBuffer
				lineBuffer.addElement(s.substring(l, c));
				// lastSpace is set to the newline so a later wrap never reaches back before it.
				l = c + 1;
				lastSpace = c;
			}

			// remember the position of the last space
			if (s.charAt(c) == ' ') {
				lastSpace = c;
			}
		}

		// Add what we have left
		if (l < s.length()) {
			lineBuffer.addElement(s.substring(l, s.length()));
		}
		return lineBuffer;
	}

	/** Draws a wrapped string and returns the y below its last line */
	public static int drawWrapped(Graphics g, String s, int x, int y, int anchor, int maxWidth) {
		// Lines are spaced by the font height; two lines at height 12 from y=10 return 34.
		int lineHeight = g.getFont().getHeight();
		Vector temp = wrapText(s, g.getFont(), maxWidth);
		for (int i = 0; i < temp.size(); i++) {
			int py = y + i * lineHeight;
			g.drawString((String) temp.elementAt(i), x, py, anchor);
		}
		return y + temp.size() * lineHeight;

	}

	/** Measures the height required to draw a wrapped string */
	public static int measureWrappedHeight(Font f, String s, int maxWidth) {
		Vector temp = wrapText(s, f, maxWidth);
		// One line less than drawn; a single line measures 0 and an empty string gives a negative
		// height.
		int height = f.getHeight() * (temp.size() - 1);
		return height;
	}

}
