/*
 * Holds the application settings and server session values and keeps them in a six-record store.
 * It also drives blocking screens for the startup server check and the settings form. checkServer
 * loads the stored values, reads the device identifier, and acts on the first line of the server's
 * response. showSettings edits the fields and writes them through saveSettings, which only writes
 * while token is non-null; requestToken is what fills token and sessionId. Each dialog waits on a
 * monitor until its command listener calls notify, so these methods must not run on the thread
 * that delivers commands.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RadarSettings {
	
	/**
	 * Records 1 to 6 hold token, sessionId, mapMode, rotateScreen, keepBacklight and vehicleType
	 * in that order. The two booleans are stored as "1" or "0".
	 */
	public static String storeName = "ANTY_RADAR_GPS_1.0";
	
	public String token = null;
	public String sessionId = null;
	public String deviceId = null;
	/**
	 * Selected index of the three-entry map choice group in showSettings; the default 1 is the
	 * second entry.
	 */
	public int mapMode = 1;
	public boolean rotateScreen = false;
	public boolean keepBacklight = true;
	/**
	 * Selected index among the six vehicle choices; the default 5 is the last entry.
	 */
	public int vehicleType = 5;
	
	/**
	 * Wczytuje ustawienia i identyfikator urządzenia, po czym sprawdza komunikat serwera.
	 * Zwraca false, gdy program ma zakończyć działanie.
	 */
	public final boolean checkServer(Display display) {
		// pobierz ustawienia
		RecordStore store = null;
		// Fields are read in record order. If the store does not exist or a record is missing, the
		// exception stops loading and the later fields keep their defaults. For example, a store
		// holding only records 1 and 2 fills token and sessionId and nothing else.
		try {
			store = RecordStore.openRecordStore(storeName, false);
			this.token = new String(store.getRecord(1));
			this.sessionId = new String(store.getRecord(2));
			this.mapMode = Integer.valueOf(new String(store.getRecord(3))).intValue();
			this.rotateScreen = new String(store.getRecord(4)).compareTo("1") == 0;
			this.keepBacklight = new String(store.getRecord(5)).compareTo("1") == 0;
			this.vehicleType = Integer.valueOf(new String(store.getRecord(6))).intValue();
			store.closeRecordStore();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} finally {
			// Closes the store when an exception skipped the close inside the try. A failure here
			// is ignored.
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
			}
		}
		
		// odczytaj "deviceId"
		InputStreamReader ir = new InputStreamReader(this.getClass().getResourceAsStream("/device.txt"));
		// deviceId is built one character at a time from the bundled resource for as long as the
		// reader reports ready. A read error replaces it with "unknown".
		try {
			this.deviceId = "";
			while(ir.ready())
				this.deviceId = this.deviceId + (char)ir.read();
		} catch (IOException ex) {
			this.deviceId = "unknown";
		}
		try {
			ir.close();
		} catch (IOException ex) {
		}
		
		String[] tokenResp = Resources.fetchLines(
				"http://api-host.example/a/w.php?d=" + this.deviceId + ""
		);
		
		// A null result is treated as no network connection. Otherwise each element is one
		// response line, and the first line selects the dialog.
		if (tokenResp == null) {
			final Alert alert = new Alert("Brak połączenia z siecią", "Program nie może kontynuować działania ze względu na brak podłączenia do sieci.", null, AlertType.INFO);
			
			alert.addCommand(new Command("OK", Command.OK, 1));
			alert.setTimeout(Alert.FOREVER);
			final boolean[] ok = new boolean[] { true };
			alert.setCommandListener(new AlertOkListener(alert, ok));
		
			display.setCurrent(alert);
			
			// Blocks until the listener calls notify on this same alert object. After that the
			// method returns false.
			try {
				synchronized (alert) {
					alert.wait();
				}
			} catch (InterruptedException ex) {}
			
			return false;
		}
		
		// sprawdz czy jest wiadomosc do wyswietlenia
		if (tokenResp.length > 0) {
			// jest wiadomosc do wyswietlenia
			if (tokenResp[0].compareTo("B") == 0) {
				// WIADOMOSC KRYTYCZNA
				final Alert alert = new Alert(tokenResp[1], tokenResp[2], null, AlertType.INFO);
				
				alert.addCommand(new Command("OK", Command.OK, 1));
				alert.setTimeout(Alert.FOREVER);
				alert.setCommandListener(new ExitOnOkListener());
			
				display.setCurrent(alert);
				
				try {
					synchronized (alert) {
						alert.wait();
					}
				} catch (InterruptedException ex) {}
				
				return false;
			} else if (tokenResp[0].compareTo("C") == 0) {
				// WIADOMOSC Z POTWIERDZENIEM
				final Alert alert = new Alert(tokenResp[1], tokenResp[2], null, AlertType.CONFIRMATION);
				// Kept so the listener can restore this screen when the user accepts.
				Displayable oldDisplay = display.getCurrent();
				
				alert.addCommand(new Command("Tak", Command.OK, 1));
				alert.addCommand(new Command("Nie", Command.CANCEL, 1));
				alert.setTimeout(Alert.FOREVER);
				// Stays true on "Tak"; on "Nie" the listener sets it to false and starts the exit.
				// Its final value is returned.
				final boolean[] confirm = new boolean[] { true };
				alert.setCommandListener(new ConfirmDialogListener(confirm, alert, display, oldDisplay));
			
				display.setCurrent(alert);
				
				try {
					synchronized (alert) {
						alert.wait();
					}
				} catch (InterruptedException ex) {}
				
				return confirm[0];
			} else if (tokenResp[0].compareTo("U") == 0) {
				// WIADOMOSC O AKTUALIZACJI
				final Alert alert = new Alert(tokenResp[1], tokenResp[2], null, AlertType.CONFIRMATION);
				
				alert.addCommand(new Command("Tak", Command.OK, 1));
				alert.addCommand(new Command("Nie", Command.CANCEL, 1));
				alert.setTimeout(Alert.FOREVER);
				// The listener receives every response line; element 3 is what it hands to the
				// platform on acceptance.
				alert.setCommandListener(new UpdateDialogListener(tokenResp));
			
				display.setCurrent(alert);
				
				try {
					synchronized (alert) {
						alert.wait();
					}
				} catch (InterruptedException ex) {}
				
				return false;
			}
			
			// WIADOMOSC INFORMACJA
			final Alert alert = new Alert(tokenResp[0], tokenResp[1], null, AlertType.INFO);
			
			alert.addCommand(new Command("OK", Command.OK, 1));
			alert.setTimeout(Alert.FOREVER);
			// OK only wakes the waiting thread, and the method then goes on to return true.
			alert.setCommandListener(new CommandListener() {
				public final void commandAction(Command c, Displayable d) {
					if (c.getLabel().compareTo("OK") == 0)
						synchronized (alert) {
							alert.notify();
						}
				}
			});
		
			display.setCurrent(alert);
			
			try {
				synchronized (alert) {
					alert.wait();
				}
			} catch (InterruptedException ex) {}
		}
		
		// Reached with an empty response or after an informational message has been closed.
		return true;
	}
	
	/**
	 * Writes all six fields in record order, adding records to a new or short store and
	 * overwriting records that already exist. Does nothing while token is null.
	 */
	public final void saveSettings() {
		if (this.token == null)
			return;
			
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			// The record count decides between add and set. Each add takes the next record ID, so
			// this order keeps field N at record N. For example, an empty store gets the token as
			// record 1, then the sessionId as record 2.
			if (store.getNumRecords() == 0)
				store.addRecord((String.valueOf(this.token)).getBytes(), 0, (String.valueOf(this.token)).getBytes().length);
			else
				store.setRecord(1, (String.valueOf(this.token)).getBytes(), 0, (String.valueOf(this.token)).getBytes().length);
			// A null sessionId is written as the text "null" by String.valueOf.
			if (store.getNumRecords() <= 1)
				store.addRecord((String.valueOf(this.sessionId)).getBytes(), 0, (String.valueOf(this.sessionId)).getBytes().length);
			else
				store.setRecord(2, (String.valueOf(this.sessionId)).getBytes(), 0, (String.valueOf(this.sessionId)).getBytes().length);
			if (store.getNumRecords() <= 2)
				store.addRecord((String.valueOf(this.mapMode)).getBytes(), 0, (String.valueOf(this.mapMode)).getBytes().length);
			else
				store.setRecord(3, (String.valueOf(this.mapMode)).getBytes(), 0, (String.valueOf(this.mapMode)).getBytes().length);
			// Booleans are written as the same "1" or "0" that checkServer compares against.
			if (store.getNumRecords() <= 3)
				store.addRecord(this.rotateScreen ? "1".getBytes() : "0".getBytes(), 0, this.rotateScreen ? "1".getBytes().length : "0".getBytes().length);
			else
				store.setRecord(4, this.rotateScreen ? "1".getBytes() : "0".getBytes(), 0, this.rotateScreen ? "1".getBytes().length : "0".getBytes().length);
			if (store.getNumRecords() <= 4)
				store.addRecord(this.keepBacklight ? "1".getBytes() : "0".getBytes(), 0, this.keepBacklight ? "1".getBytes().length : "0".getBytes().length);
			else
				store.setRecord(5, this.keepBacklight ? "1".getBytes() : "0".getBytes(), 0, this.keepBacklight ? "1".getBytes().length : "0".getBytes().length);
			if (store.getNumRecords() <= 5)
				store.addRecord((String.valueOf(this.vehicleType)).getBytes(), 0, (String.valueOf(this.vehicleType)).getBytes().length);
			else
				store.setRecord(6, (String.valueOf(this.vehicleType)).getBytes(), 0, (String.valueOf(this.vehicleType)).getBytes().length);
			store.closeRecordStore();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
			}
		}
	}
	
	/**
	 * Shows the settings form and blocks until save, cancel or back is chosen, then returns to the
	 * screen that was current before.
	 */
	public final void showSettings(Display display) {
		// A one-element array, so the anonymous listener reaches the form. The array object is
		// also the monitor that both sides use for wait and notify.
		final Form[] d = new Form[] { new Form("Ustawienia aplikacji") };
		
		final ChoiceGroup mapModeGroup = new ChoiceGroup("Pokazuj mapę: ", Choice.EXCLUSIVE);
		mapModeGroup.append("Zawsze", null);
		mapModeGroup.append("Na żądanie", null);
		mapModeGroup.append("Nie pokazuj", null);
		// mapMode serves as the selected index here, so it must lie from 0 to 2.
		mapModeGroup.setSelectedIndex(this.mapMode, true);
		d[0].append(mapModeGroup);
		d[0].append("Pokazywanie mapy zwiększa transfer sieciowy. W trybie przeglądania mapa zawsze widoczna. ");
		final ChoiceGroup rotateGroup = new ChoiceGroup("Układ ekranu", Choice.MULTIPLE);
		rotateGroup.append("Obróć ekran", null);
		rotateGroup.setSelectedIndex(0, this.rotateScreen);
		d[0].append(rotateGroup);
		final ChoiceGroup backlightGroup = new ChoiceGroup("Podświetlenie", Choice.MULTIPLE);
		backlightGroup.append("Utrzymuj podświetlenie", null);
		backlightGroup.setSelectedIndex(0, this.keepBacklight);
		d[0].append(backlightGroup);
		final ChoiceGroup vehicleGroup = new ChoiceGroup("Rodzaj pojazdu: ", Choice.EXCLUSIVE);
		vehicleGroup.append("Samochód", null);
		vehicleGroup.append("Ciężarówka", null);
		vehicleGroup.append("Autobus", null);
		vehicleGroup.append("Motocykl", null);
		vehicleGroup.append("Skuter", null);
		vehicleGroup.append("Inny", null);
		// vehicleType serves as the selected index, so it must lie from 0 to 5.
		vehicleGroup.setSelectedIndex(this.vehicleType, true);
		d[0].append(vehicleGroup);
		d[0].append("Zaznacz \"Inny\" jeśli prowadzisz np. pojazd uprzywilejowany, rower, pojazd wolnobieżny, ciągnik itp.");
		d[0].addCommand(new Command("Zapisz", Command.OK, 0));
		
		// The cancel command is offered only when mapMode is not -1.
		if (this.mapMode != -1)
			d[0].addCommand(new Command("Anuluj", Command.CANCEL, 0));
		
		final CommandListener l = new CommandListener() {
			public final void commandAction(Command c, Displayable displayable) {
				// Cancel wakes the waiter from any screen and leaves the fields unchanged.
				if (c.getCommandType() == Command.CANCEL) {
					synchronized (d) {
						d.notify();
					}
				} else if (displayable == d[0]) {
					switch (c.getCommandType()) {
						case Command.BACK:
							synchronized (d) {
								d.notify();
							}
							break;
						// Copies the selections into the fields before saving, so saveSettings
						// writes the new values. With a null token they stay only in memory.
						case Command.OK:
							mapMode = mapModeGroup.getSelectedIndex();
							rotateScreen = rotateGroup.isSelected(0);
							keepBacklight = backlightGroup.isSelected(0);
							vehicleType = vehicleGroup.getSelectedIndex();
							
							RadarSettings.this.saveSettings();
							
							synchronized (d) {
								d.notify();
							}
							break;
					}
				}
			}
		};
		
		d[0].setCommandListener(l);
		final Displayable oldDisplay = display.getCurrent();
		display.setCurrent(d[0]);
		
		try {
			synchronized (d) {
				d.wait();
			}
		} catch (InterruptedException ex) {}
		
		// Runs after any wake-up and restores the earlier screen.
		display.setCurrent(oldDisplay);
	}

	/**
	 * Losuje nowy identyfikator sesji i pobiera z serwera nowy "token"
	 */
	public final void requestToken() {
		Random random = new Random();
		
		this.sessionId = "";
		// Builds an 11-digit decimal session identifier, for example "04719283561". Leading zeros
		// are kept because it is text.
		for (int p = 0; p < 11; ++p) {
			try {
				this.sessionId = this.sessionId + String.valueOf(random.nextInt(10));
			} catch (IllegalArgumentException ex) {
			}
		}
		
		// the session password goes in the request body, not in the URL
		String[] tokenResp = Resources.fetchLines(
				"http://api-host.example/a/r.php?d=" + this.deviceId, "p=" + this.sessionId
		);
		
		// brak polaczenia z siecia
		if (tokenResp == null) {
			// Without a response, both values are cleared so no partly set session remains.
			this.token = null;
			this.sessionId = null;
			return;
		}
		
		// The first response line becomes the token. An empty response clears both values instead.
		try {
			this.token = tokenResp[0];
		} catch (IndexOutOfBoundsException ex) {
			this.token = null;
			this.sessionId = null;
		}
	}

}
