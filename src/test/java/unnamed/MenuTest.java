/*
 * Starts with no GPS source, so no fix exists until c switches to the simulator. Name order makes
 * a2 run before a_, because '2' sorts before '_'. b changes the app settings, and later tests keep
 * those settings. Menu entries are reached through press with the entry's label, and field reads
 * private MapCanvas state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.nokia.mid.ui.DeviceControl;

import midlet.InfoDrogowe;
import stubs.RoadServer;

/** The map screen's menu: SMS, backlight, both settings forms, cache, help; pause and resume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static MapCanvas map;
	static InfoDrogowe midlet;

	@BeforeClass
	public static void start() throws Exception {
		map = startToMap("brak");
		midlet = InfoDrogowe.getInstance();
	}

	static Object field(String name) throws Exception {
		Field f = MapCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(map);
	}

	/**
	 * Goes from the menu through the form and the result alert back to the map, and returns the
	 * alert's text.
	 */
	static String sms(String number) throws Exception {
		press("Powiadom znajomego...", Command.SCREEN);
		Form form = (Form) waitFor("Wyślij SMS");
		((TextField) form.get(0)).setString(number);
		press("Wyślij", Command.OK);
		String result = ((Alert) waitFor("Wysyłanie SMS'a")).getString();
		press("OK", Command.OK);
		waitFor(MapCanvas.class);
		return result;
	}

	@Test
	public void a2_keyFourWithoutAFixSendsNothingAndPansLeftWhenBrowsing() throws Exception {
		key('7'); // remembers the position
		// No fix exists with source "brak", so the report key is expected to send nothing.
		key('4');
		// '5' enters browsing, where '4' pans instead of reporting.
		key('5');
		int x = BufferedMap.getInstance().worldX;
		key('4');
		// Pans left 2 steps of 2^(18 - zoom) world units each.
		assertEquals(x - 2 * (1 << 18 - BufferedMap.getInstance().zoom), BufferedMap.getInstance().worldX);
		key('5');
		Thread.sleep(1000);
		// No INBS report may appear anywhere in the server's list.
		for (RoadServer.Report r : server.reports())
			assertFalse(r.toString(), r.code.equals("INBS"));
	}

	@Test
	public void a_smsToAFriendReachesTheNetworkAndNoNumberFails() throws Exception {
		assertEquals("Pomyślnie wysłano SMS'a", sms("600100200"));
		// The emulator's SMS stub records each message as number then text.
		String[] sent = org.microemu.cldc.sms.Connection.SENT.get(0);
		assertEquals("600100200", sent[0]);
		assertTrue(sent[1].startsWith("Czesc."));
		assertEquals("Nie udało się wysłać SMS'a", sms(""));
		// The empty number failed without adding a second entry.
		assertEquals(1, org.microemu.cldc.sms.Connection.SENT.size());
	}

	@Test
	public void b_backlightIsKeptThenAppSettingsAreSavedLoadedAndApplied() throws Exception {
		assertTrue(DeviceControlHolder.isAvailable());
		paint(map);
		// Painting the map is what leads to the DeviceControl stub being called.
		waitUntil("the lights", new Callable<Boolean>() {
			public Boolean call() {
				return DeviceControl.getCalls() > 0;
			}
		});
		press("Ustawienia aplikacji...", Command.SCREEN);
		Form form = (Form) waitFor("Ustawienia aplikacji");
		((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
		((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
		((ChoiceGroup) form.get(3)).setSelectedIndex(0, false);
		((ChoiceGroup) form.get(4)).setSelectedIndex(3, true);
		press("Zapisz", Command.OK);
		// The new settings are applied asynchronously, so the test polls the private rotated flag.
		waitUntil("the settings applied", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.TRUE.equals(field("rotated"));
			}
		});
		assertEquals(0, field("displayMode"));
		// Turning keepBacklight off gives the device control back.
		assertFalse("backlight released", DeviceControlHolder.isAvailable());
		RadarSettings loaded = new RadarSettings();
		// On a fresh RadarSettings, checkServer is what fills the fields compared below.
		assertTrue(loaded.checkServer(display().getDisplay()));
		assertEquals(0, loaded.mapMode);
		assertTrue(loaded.rotateScreen);
		assertFalse(loaded.keepBacklight);
		assertEquals(3, loaded.vehicleType);
		assertEquals(midlet.midletSettings.token, loaded.token);
		assertEquals(midlet.midletSettings.sessionId, loaded.sessionId);
	}

	@Test
	public void c_gpsSettingsStartTheChosenSource() throws Exception {
		press("Ustawienia GPS...", Command.SCREEN);
		chooseGps("symulowany");
		waitUntil("simulated fixes", new Callable<Boolean>() {
			public Boolean call() {
				return midlet.gpsData.status == 'A' && midlet.gpsData.speed == 70;
			}
		});
		// The manager runs mode 4, but the stored settings still hold the earlier 0.
		assertEquals(4, GpsManager.getInstance().settings.gpsMode);
		GpsSettings saved = new GpsSettings();
		saved.load();
		assertEquals("the simulation is not saved; brak was", 0, saved.gpsMode);
	}

	@Test
	public void d_pauseAndResumeStopAndRestartTheSource() throws Exception {
		// Goes through the emulator's bridge, as the platform would; pauseApp's stopSource clears
		// the simulator, and restartSource creates it again.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(midlet.isPaused() && BufferedMap.getInstance().paused);
		assertEquals(null, GpsManager.getInstance().simulator);
		MIDletBridge.getMIDletAccess().startApp();
		assertFalse(midlet.isPaused() || BufferedMap.getInstance().paused);
		assertTrue(GpsManager.getInstance().simulator != null);
	}

	@Test
	public void e_clearCacheAndHelp() throws Exception {
		// An IMG_ store is made by hand so that clearing the cache has something to remove.
		RecordStore tile = RecordStore.openRecordStore("IMG_9_1_1", true);
		tile.addRecord("0".getBytes(), 0, 1);
		tile.closeRecordStore();
		press("Wyczyść cache", Command.SCREEN);
		// Clearing is not awaited, so the test waits briefly before checking.
		Thread.sleep(300);
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("IMG_9_1_1"));
		press("Pomoc", Command.SCREEN);
		waitFor("Pomoc");
		press("Zamknij", Command.BACK);
		waitFor(MapCanvas.class);
	}
}
