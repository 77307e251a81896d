/*
 * Handles the OK command of a blocking alert. It wakes the thread waiting on the alert's monitor,
 * clears the shared one-element flag, and then starts the application exit on a new thread.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import midlet.InfoDrogowe;

public final class AlertOkListener implements CommandListener {
	private final Alert alert;
	private final boolean[] flag;
	
	public AlertOkListener(Alert a, boolean[] ok) {
		this.alert = a;
		this.flag = ok;
	}

	public final void commandAction(Command c, Displayable d) {
		if (c.getLabel().compareTo("OK") == 0) {
			synchronized (this.alert) {
				this.alert.notify();
			}
			this.flag[0] = false;

			new Thread(new Runnable() {
				public final void run() {
					InfoDrogowe.getInstance().exitApp();
				}
			}).start();
		}
	}
}
