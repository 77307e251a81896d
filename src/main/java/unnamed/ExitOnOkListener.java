/*
 * Starts the application exit on a new thread when the OK command is chosen. It notifies no
 * waiting thread and ignores every other command.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import midlet.InfoDrogowe;

public final class ExitOnOkListener implements CommandListener {
	public final void commandAction(Command c, Displayable d) {
		if (c.getLabel().compareTo("OK") == 0)
			new Thread(new Runnable() {
				public final void run() {
					InfoDrogowe.getInstance().exitApp();
				}
			}).start();
	}
}
