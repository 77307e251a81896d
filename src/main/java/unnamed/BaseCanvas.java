package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

/**
 * Canvas with an index; the second constructor argument is ignored.
 */
public abstract class BaseCanvas extends Canvas implements CommandListener {
	public int index;
	public abstract void update();
	public BaseCanvas(int index, int constant) {
		this.index = index;
	}
}
