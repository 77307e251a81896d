package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A cached map tile: its image, its x and y, and its zoom.
 */
public final class Sprite {
	public Image image;
	public int originX;
	public int originY;
    public int zoom;
}
