/*
 * A background thread wakes every 5 s and sets light 0 to level 25 if activate() was called within
 * the last 5 s; deactivate() ends the loop after the current sleep.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

public final class BacklightKeeper implements DeviceControl2 {
	private boolean stopped = false;
	private long lastTouchTime = 0;

	public BacklightKeeper() {
		Runnable r = new Runnable() {
			public final void run() {
				while (!stopped) {
					if (System.currentTimeMillis() - lastTouchTime < 5000) {
						DeviceControl.setLights(0, 25);
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		new Thread(r).start();
	}

	public final void activate() {
		lastTouchTime = System.currentTimeMillis();
	}

	public final void deactivate() {
		stopped = true;
	}
}
