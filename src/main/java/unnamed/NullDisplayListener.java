/*
 * A Screen whose show does nothing, for places where no screen is needed.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public final class NullDisplayListener implements Screen {
	public final void show(Display display) {}
}
