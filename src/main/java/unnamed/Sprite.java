package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Plain data holder: image, origin and frame index.
 */
public final class Sprite {
	public Image image;
	public int originX;
	public int originY;
    public int frameIndex;
}
