package unnamed;

import javax.microedition.lcdui.Display;

/**
 * A view that can put itself on a display.
 */
public interface Screen {
	/** Switches to this view */
	public void show(Display display);
}
