package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

/**
 * Canvas with an index.
 */
public abstract class BaseCanvas extends Canvas implements CommandListener {
	public int index;
	public abstract void update();
	public BaseCanvas(int index) {
		this.index = index;
	}
}
