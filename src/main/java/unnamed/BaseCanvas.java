package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

/**
 * Canvas that AnimationThread updates and repaints framesPerSecond times a second.
 */
public abstract class BaseCanvas extends Canvas implements CommandListener {
	public int framesPerSecond;
	public abstract void update();
	public BaseCanvas(int framesPerSecond) {
		this.framesPerSecond = framesPerSecond;
	}
}
