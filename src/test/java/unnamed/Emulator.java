package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import stubs.RoadServer;

/** Test helper: the server stand-in, and the MIDlet in MicroEmulator's headless mode in this JVM. */
final class Emulator {
	static RoadServer server;
	/** What the server answers to the start's check (w.php); tests change it between starts. */
	static final List<String> message = new ArrayList<String>();

	static void startServer() throws Exception {
		// With port 0 the port in use is read back from server.port(); the proxy settings send the
		// MIDlet's HTTP to it.
		server = new RoadServer(0, "../stubs/seed-reports.txt", message);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	/** Starts the MIDlet; after it has ended, starts it again as the emulator's launcher does. */
	static void startMidlet() throws Exception {
		// Call only before the first start or after the last one ended: the else branch reads the
		// launcher's field from the current MIDlet, which is the Launcher only after an end.
		if (MIDletBridge.getCurrentMIDlet() == null) {
			Headless.main(new String[] { "--usesystemclassloader", "midlet.InfoDrogowe" });
		} else {
			Field common = Launcher.class.getDeclaredField("common");
			common.setAccessible(true);
			((Common) common.get(MIDletBridge.getCurrentMIDlet())).initMIDlet(true);
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static boolean ended() {
		return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
	}

	static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		// Each wait gives up after 30 s, polling every 50 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** Waits for a screen with this title, or of this class when title is a Class. */
	static Displayable waitFor(final Object titleOrClass) throws Exception {
		final Displayable[] found = new Displayable[1];
		waitUntil(String.valueOf(titleOrClass), new Callable<Boolean>() {
			public Boolean call() {
				// After an end, or while no display is set yet, no screen is read and the wait
				// goes on.
				MIDletAccess access = ended() ? null : MIDletBridge.getMIDletAccess();
				Displayable d = access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
				found[0] = d;
				return d != null && (titleOrClass instanceof Class ? ((Class) titleOrClass).isInstance(d)
						: titleOrClass.equals(d.getTitle()));
			}
		});
		return found[0];
	}

	/** Gives the current screen the command with this label, as a press of its soft key does. */
	static void press(String label, int type) {
		// A new Command with the same label and type is sent, not the screen's own object.
		display().commandAction(new Command(label, type, 1), display().getCurrent());
	}

	/** Picks a source in the GPS settings form and saves it. */
	static void chooseGps(String label) throws Exception {
		ChoiceGroup group = (ChoiceGroup) ((Form) waitFor("Ustawienia GPS")).get(0);
		// With no matching label the selection stays as it was and is saved.
		for (int i = 0; i < group.size(); i++)
			if (group.getString(i).equals(label))
				group.setSelectedIndex(i, true);
		press("Zapisz", Command.OK);
	}

	/** Starts the server and the MIDlet, picks the GPS source on the first run's form, and waits for the map. */
	static MapCanvas startToMap(String source) throws Exception {
		startServer();
		startMidlet();
		chooseGps(source);
		return (MapCanvas) waitFor(MapCanvas.class);
	}

	/** Paints the map screen as the phone does when it shows it. */
	static void paint(MapCanvas map) {
		map.paint(Image.createImage(map.getWidth(), map.getHeight()).getGraphics());
	}

	/** Presses and releases a key. */
	static void key(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		// Gives the MIDlet 200 ms to act on the key before the test goes on.
		Thread.sleep(200);
	}
}
