// Stand-in for a Bluetooth GPS receiver (a device): on BlueCove's emulated stack it makes itself
// discoverable, offers a serial port service named GPS, and sends each client the $GPRMC lines of a
// track file, one a second, over and over, until the client goes.
// Run with -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost
// -Dbluecove.emu.rmiRegistryPort=N (the port of a running com.intel.bluetooth.emu.EmuServer).
// Usage: BluetoothGpsDevice <track file>
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class BluetoothGpsDevice {
    public static void main(String[] args) throws IOException {
        final List<String> track = new ArrayList<String>();
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.US_ASCII)) {
            if (line.startsWith("$")) {
                track.add(line);
            }
        }
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID(0x1101) + ";name=GPS");
        System.out.println("BluetoothGpsDevice " + local.getBluetoothAddress() + " ready");
        while (true) {
            final StreamConnection connection = notifier.acceptAndOpen();
            System.out.println("BluetoothGpsDevice: client connected");
            new Thread() {
                public void run() {
                    try {
                        OutputStream out = connection.openOutputStream();
                        for (int i = 0; ; i = (i + 1) % track.size()) {
                            out.write((track.get(i) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                            out.flush();
                            Thread.sleep(1000);
                        }
                    } catch (IOException | InterruptedException e) {
                        System.out.println("BluetoothGpsDevice: client gone: " + e);
                    }
                }
            }.start();
        }
    }
}
