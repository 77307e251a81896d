/*
 * Each test starts the MIDlet again after filling the server stub's answer to the start check. The
 * tests show a "B" line as an alert that ends the program on OK, a "C" line as a confirmation and
 * a "U" line as an update offer whose third line is the URL. Other first lines are shown as an
 * info message. The order matters: d restarts the server after stopping it, and e leaves the map
 * open for f to exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import midlet.InfoDrogowe;

/** The start: the server's messages, the token, the first-run GPS form, the map screen, the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	/**
	 * After notifyDestroyed, the emulator's launcher becomes the current MIDlet, which ended()
	 * detects.
	 */
	static final Callable<Boolean> ENDED = new Callable<Boolean>() {
		public Boolean call() {
			return ended();
		}
	};

	@BeforeClass
	public static void server() throws Exception {
		startServer();
	}

	static void startWith(String... lines) throws Exception {
		// Cleared so that lines from an earlier test do not reach this start's check.
		message.clear();
		for (String line : lines)
			message.add(line);
		startMidlet();
	}

	@Test
	public void a_criticalMessageEndsTheProgramOnOk() throws Exception {
		startWith("B", "Awaria", "Serwis nieczynny");
		assertTrue(waitFor("Awaria") instanceof Alert);
		press("OK", Command.OK);
		waitUntil("the end", ENDED);
	}

	@Test
	public void b_confirmationNoEndsTheProgram() throws Exception {
		startWith("C", "Regulamin", "Akceptujesz?");
		waitFor("Regulamin");
		press("Nie", Command.CANCEL);
		waitUntil("the end", ENDED);
	}

	@Test
	public void c_updateYesAsksThePlatformForTheUrl() throws Exception {
		final String[] asked = new String[1];
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				asked[0] = text;
			}
		});
		// MicroEmulator reports platformRequest through its Message listeners, and endsWith allows
		// for text before the URL.
		startWith("U", "Nowa wersja", "Pobrać?", "http://m.app.example/new.jad");
		waitFor("Nowa wersja");
		press("Tak", Command.OK);
		waitUntil("the end", ENDED);
		waitUntil("the platform request", new Callable<Boolean>() {
			public Boolean call() {
				return asked[0] != null && asked[0].endsWith("http://m.app.example/new.jad");
			}
		});
	}

	@Test
	public void d_noNetworkEndsTheProgramOnOk() throws Exception {
		// Stopping the server makes the start check fail as with no network; finally starts a new
		// server, and startServer points the proxy at it.
		server.stop();
		try {
			startWith();
			waitFor("Brak połączenia z siecią");
			press("OK", Command.OK);
			waitUntil("the end", ENDED);
		} finally {
			startServer();
		}
	}

	@Test
	public void e_confirmationYesGoesOnToTokenGpsSettingsAndMap() throws Exception {
		startWith("C", "Regulamin", "Akceptujesz?");
		waitFor("Regulamin");
		press("Tak", Command.OK);
		chooseGps("symulowany");
		MapCanvas map = (MapCanvas) waitFor(MapCanvas.class);
		InfoDrogowe midlet = InfoDrogowe.getInstance();
		assertEquals(map, midlet.getMainCanvas());
		assertNotNull(midlet.midletSettings.token);
		assertEquals(4, midlet.gpsSettings.gpsMode);
		assertTrue(AnimationThread.isRunning());
		waitUntil("simulated fixes", () -> midlet.gpsData.status == 'A');
		Thread.sleep(5000); // one report each 5 s
		key('1');
		Thread.sleep(1000);
		// Key '1' in simulated mode adds no report, so the count is still 4.
		assertEquals("nothing is sent in simulated mode", 4, server.reports().size());
	}

	@Test
	public void f_exitEndsCleanlyAndANewStartWorks() throws Exception {
		press("Zakończ program", Command.SCREEN);
		waitUntil("the end", ENDED);
		// stopAll has stopped the animation, shut the map buffer down and released the GPS
		// manager.
		assertFalse(AnimationThread.isRunning());
		assertFalse(BufferedMap.isActive());
		assertEquals(null, GpsManager.getInstance());
		// The token is read before the restart so that it can be compared after.
		String token = InfoDrogowe.getInstance().midletSettings.token;
		// An info message shows, and OK goes on; the token is kept. The simulated mode is not
		// saved, so the GPS form is asked again.
		startWith("Witaj", "Nowe raporty");
		waitFor("Witaj");
		press("OK", Command.OK);
		chooseGps("brak");
		waitFor(MapCanvas.class);
		assertEquals(token, InfoDrogowe.getInstance().midletSettings.token);
		Thread.sleep(1500);
		assertEquals("no source: waiting", 'V', InfoDrogowe.getInstance().gpsData.status);
	}

	@Test
	public void g_splashTextWrapsWithLongWordsAfterABreak() {
		Font f = Resources.getPlainFont();
		// The width fits exactly "abc", so "defghijklmnop" fits no line; after a space wrap and
		// after a newline, both are expected to measure one font height.
		int width = f.stringWidth("abc");
		assertEquals("after a wrap", f.getHeight(), TextWrapper.measureWrappedHeight(f, "abc defghijklmnop", width));
		assertEquals("after a newline", f.getHeight(), TextWrapper.measureWrappedHeight(f, "ab\ndefghijklmnop", width));
	}
}
