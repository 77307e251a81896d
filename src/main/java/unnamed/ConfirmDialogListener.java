/*
 * Handles the two answers of a yes/no alert. On "Nie" it clears the shared flag and starts the
 * application exit on a new thread. On "Tak" it wakes the thread waiting on the alert's monitor
 * and brings back the screen that was current before the alert. Commands are matched by exact
 * label text.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import midlet.InfoDrogowe;

public final class ConfirmDialogListener implements CommandListener {
	private final boolean[] flag;
	private final Alert alert;
	private final Display display;
	private final Displayable previous;
	
	public ConfirmDialogListener(boolean[] ok, Alert a, Display d, Displayable old) {
		this.flag = ok;
		this.alert = a;
		this.display = d;
		this.previous = old;
	}

	public final void commandAction(Command c, Displayable d) {
		if (c.getLabel().compareTo("Nie") == 0) {
			this.flag[0] = false;

			new Thread(new Runnable() {
				public final void run() {
					InfoDrogowe.getInstance().exitApp();
				}
			}).start();
		} else if (c.getLabel().compareTo("Tak") == 0) {
			synchronized (this.alert) {
				this.alert.notify();
			}
			this.display.setCurrent(this.previous);
		}
	}
}
