/*
 * Handles the update prompt. "Nie" starts the application exit on a new thread, while "Tak" passes
 * element 3 of the response to platformRequest and then exits.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import midlet.InfoDrogowe;

public final class UpdateDialogListener implements CommandListener {
	private final String[] responseParts;
	
	public UpdateDialogListener(String[] resp) {
		this.responseParts = resp;
	}

	public final void commandAction(Command c, Displayable d) {
		if (c.getLabel().compareTo("Nie") == 0) {
			new Thread(new Runnable() {
				public final void run() {
					InfoDrogowe.getInstance().exitApp();
				}
			}).start();
		} else if (c.getLabel().compareTo("Tak") == 0) {
			try {
				InfoDrogowe.getInstance().platformRequest(this.responseParts[3]);
				InfoDrogowe.getInstance().exitApp();
			} catch (ConnectionNotFoundException ex) {
				ex.printStackTrace();
			}
		}
	}
}
