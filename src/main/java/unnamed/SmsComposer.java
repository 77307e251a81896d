/*
 * Shows a form for sending a text message, with a phone number field and editable default text,
 * and remembers the screen it replaced. OK sends the message on a new thread over a WMA
 * connection, then shows an alert that returns to that screen. Any other command goes straight
 * back.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsComposer implements Screen, CommandListener {
	public Display display;
	public Displayable previous;

	public TextField phoneField;
	public TextField messageField;

	public Form form;

	public final void show(Display display) {
		this.display = display;
		this.previous = display.getCurrent();
		form = new Form("Wyślij SMS");
		phoneField = new TextField("Nr. tel.", "", 255, TextField.PHONENUMBER);
		form.append(phoneField);
		// The default text must fit the 140-character limit, or the TextField constructor throws.
		messageField = new TextField("Treść", "Czesc. Pod adresem http://m.app.example/ mozesz znalezc swietny sposob na omijanie fotoradarow i korkow drogowych. Pozdrawiam.", 140, 0);
		form.append(messageField);
		form.addCommand(new Command("Wyślij", Command.OK, 1));
		form.addCommand(new Command("Cofnij", Command.BACK, 1));
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	public final void commandAction(Command c, Displayable d) {
		if (d == form) {
			if (c.getCommandType() == Command.OK) {
				// Sending blocks until the message is out, so it runs off the event thread that
				// called commandAction.
				new Thread(new Runnable() {
					public final void run() {
						String addr = "sms://" + phoneField.getString();
						MessageConnection smsconn = null;
						try {
							// open the message connection
							smsconn = (MessageConnection) Connector.open(addr);
							// construct the message
							TextMessage txtmessage = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
							txtmessage.setAddress(addr);
							txtmessage.setPayloadText(messageField.getString());
							smsconn.send(txtmessage);
							// The alert shows first, and the display then returns to previous.
							display.setCurrent(new Alert("Wysyłanie SMS'a", "Pomyślnie wysłano SMS'a", null, AlertType.INFO), previous);
						} catch (Exception e) {
							display.setCurrent(new Alert("Wysyłanie SMS'a", "Nie udało się wysłać SMS'a", null, AlertType.WARNING), previous);
						} finally {
							try {
								if (smsconn != null)
									smsconn.close();
							} catch (IOException e) {
							}
						}
					}
				}).start();
			} else {
				display.setCurrent(previous);
			}
		}

	}
}
