/*
 * Starts BlueCove's emulator server and a receiver stub in separate JVMs, then the road server and
 * the MIDlet in this one. The test picks the found device in the form. It checks that the btspp
 * address and mode 2 are saved and that fixes arrive. It then kills the receiver, expects status
 * 'E', restarts the receiver and expects 'A' again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import midlet.InfoDrogowe;

/** The Bluetooth source: BlueCove's emulated stack, with the receiver stand-in in another JVM. */
public class BluetoothGpsTest {
	static Process emuServer, receiver;
	static String port;

	static Process java(String... args) throws Exception {
		// The three leading slots hold the java binary, -cp and this JVM's class path, so the
		// child sees the same classes.
		String[] command = new String[args.length + 3];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, command, 3, args.length);
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	@BeforeClass
	public static void start() throws Exception {
		// Binding port 0 gets a free port from the system, and the socket is closed so that
		// EmuServer can take the port.
		ServerSocket free = new ServerSocket(0);
		port = String.valueOf(free.getLocalPort());
		free.close();
		emuServer = java("com.intel.bluetooth.emu.EmuServer", "--port", port);
		// Gives the server time to open its registry before any client connects.
		Thread.sleep(1500);
		// Set in this JVM before any Bluetooth use, so the MIDlet's stack also goes through the
		// emulator.
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
		System.setProperty("bluecove.emu.rmiRegistryPort", port);
		startReceiver();
		startServer();
		startMidlet();
	}

	/** Starts the receiver stand-in, always at the same address, and waits until it is ready. */
	static void startReceiver() throws Exception {
		receiver = java("-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
				"-Dbluecove.emu.rmiRegistryPort=" + port, "-Dbluecove.deviceAddress=0B1000000001",
				"stubs.BluetoothGpsDevice", System.getProperty("gps.track"));
		BufferedReader out = new BufferedReader(new InputStreamReader(receiver.getInputStream()));
		// Echoes the child's output until its "ready" line; if the child exits first, readLine
		// returns null and this throws instead of hanging.
		for (String line; !(line = out.readLine()).endsWith("ready");)
			System.out.println(line);
	}

	@AfterClass
	public static void stop() {
		receiver.destroyForcibly();
		emuServer.destroyForcibly();
	}

	@Test
	public void receiverPickedInTheFormFeedsTheMapAndItsLossShowsAnError() throws Exception {
		chooseGps("bluetooth");
		final Form picker = (Form) waitFor("Wybór odbiornika GPS");
		waitUntil("the inquiry", new Callable<Boolean>() {
			public Boolean call() {
				// Item 1 is the device list, and more than one entry means the inquiry has found a
				// device to select at index 1.
				return picker.size() > 1 && ((ChoiceGroup) picker.get(1)).size() > 1;
			}
		});
		((ChoiceGroup) picker.get(1)).setSelectedIndex(1, true);
		press("Dalej", Command.OK);
		waitFor(MapCanvas.class);
		final InfoDrogowe midlet = InfoDrogowe.getInstance();
		assertTrue(midlet.gpsSettings.btAddress, midlet.gpsSettings.btAddress.startsWith("btspp://"));
		waitUntil("fixes", new Callable<Boolean>() {
			public Boolean call() {
				return midlet.gpsData.status == 'A';
			}
		});
		// The track's speed in knots is expected to arrive as 70 km/h.
		assertEquals("knots to km/h", 70, midlet.gpsData.speed);
		GpsSettings saved = new GpsSettings();
		saved.load();
		// The Bluetooth choice is stored as mode 2 and survives a fresh load.
		assertEquals(2, saved.gpsMode);
		assertEquals(midlet.gpsSettings.btAddress, saved.btAddress);

		// Killing the process drops the link under the open connection.
		receiver.destroyForcibly();
		waitUntil("the error status", new Callable<Boolean>() {
			public Boolean call() {
				return midlet.gpsData.status == 'E';
			}
		});
		// The watchdog's reconnect fails while the receiver is gone; it tries again, and finds
		// the receiver back at its address.
		Thread.sleep(25000);
		startReceiver();
		waitUntil("fixes again", new Callable<Boolean>() {
			public Boolean call() {
				return midlet.gpsData.status == 'A';
			}
		});
	}
}
