/*
 * Reads GPS sentences from a Bluetooth serial connection and passes each parsed update to
 * registered listeners. The constructor either uses the given connection URL or runs selectDevice,
 * an interactive form that discovers devices and resolves a service URL. Once there is a URL,
 * connect(true) opens the stream and starts two threads. The input thread in run splits the stream
 * into lines for the shared GpsData, and a watchdog marks the data stale and reconnects. The
 * threads share gpsData, lastDataTime, the stream fields and the stopped flag, which close sets.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class BluetoothGpsReader implements LocationProvider2, Runnable {

    private boolean stopped = false;
    private StringItem statusItem; // selector - bt device
    private String connectionUrl; // selector - bt device & background thread
    private DeviceDiscoveryListener discoveryListener; // selector
    private BluetoothServiceFinder serviceListener; // selector
    private StreamConnection connection; // thread
    private InputStreamReader reader; // thread
    private Display display; // selector - bt device
    private GpsData gpsData = new GpsData();
    /**
     * Stays -1 until the first sentence parses, so the watchdog's staleness check, which needs a
     * positive value, cannot fire before any data has arrived.
     */
    public long lastDataTime = -1;
    private Vector listeners = new Vector();

    /**
     * With a null or empty URL the user picks a device first. If selection yields nothing, the
     * name becomes "" and no connection or threads are started.
     */
    public BluetoothGpsReader(String connUrl, Display display) {
        this.connectionUrl = connUrl;
        this.display = display;
        
        if (connUrl == null || connUrl.compareTo("") == 0) {
            this.connectionUrl = selectDevice();

            if (this.connectionUrl == null)
                this.connectionUrl = "";
            else
                connect(true);
        } else 
            connect(true);
    }

    public void addListener(LocationListener2 listener) {
    	// Removing first keeps each listener registered once, so adding the same listener twice
    	// does not double its notifications.
    	listeners.removeElement(listener);
        listeners.addElement(listener);
    }

    public void removeListener(LocationListener2 listener) {
        listeners.removeElement(listener);
    }

    private void notifyListeners() {
    	// Runs on whichever thread changed gpsData: the input thread, the watchdog, or the thread
    	// that built this object. Listeners are therefore called from several threads.
    	for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
	        LocationListener2 listener = (LocationListener2)e.nextElement();
	        listener.GPSDataChanged(gpsData);
    	}
    }

    public String getName() {
        return connectionUrl;
    }

    public boolean connect(boolean startReaders) {
        String url = connectionUrl;
        try {
            // Closing the previous streams first lets the watchdog call connect again on the same
            // object without keeping the old connection open.
            closeStreams();
            // Opened read-only with timeouts requested. A failure here or in opening the input
            // stream falls to the catch, which reports status 'E' and returns false.
            connection = (StreamConnection)Connector.open(url, Connector.READ, true);
            reader = new InputStreamReader(connection.openInputStream());
            // Each successful connect(true) starts a fresh input thread and a fresh watchdog. The
            // watchdog that triggered a successful reconnect then breaks out of its loop.
            if (startReaders) {
                new Thread(this).start(); // input thread
                new Thread(new Runnable() {
                    public final void run() {
                    	// Reset only when a reconnect is tried. With the 5s sleep, a failing
                    	// reconnect is retried roughly every 15 to 20 seconds.
                    	long lastTimeNoData = System.currentTimeMillis();
	                    while (!stopped) {
	                        // After 15s in error, and when another provider name is set, the
	                        // watchdog reconnects and exits, as the new connect starts fresh
	                        // threads; while the connect fails it stays and tries again.
	                        if ( gpsData.status == 'E' &&
	                                System.currentTimeMillis() - lastTimeNoData > 15000 &&
	                                LocationProviders.getProviderName() != null &&
	                                LocationProviders.getProviderName().compareTo("") != 0) {
	                            lastTimeNoData = System.currentTimeMillis();
	                            // switch to better provider!
	                            closeStreams();
	                            if (connect(true))
	                                break;
	                        } else if (System.currentTimeMillis() - lastDataTime > 15000 && lastDataTime > 0) {
	                            // Marks the data as failed once no sentence has parsed for over
	                            // 15s. For example, if the last data arrived at t=10s, a check at
	                            // t=30s sets 'E', and later passes see it as part of the reconnect
	                            // condition.
	                            gpsData.status = 'E';
	                            notifyListeners();
	                        }
	                        try {
	                            // Polling every 5s bounds how late the staleness and reconnect
	                            // checks can fire.
	                            Thread.sleep(5000);
	                        } catch (InterruptedException e) {
	                        }
	                    }
	                }
                }).start(); // watchdog thread
            }
            return true;
        } catch (Exception e) {
            gpsData.status = 'E';
            notifyListeners();
            return false;
        }
    }

    private void closeStreams() {
         try {
            if (reader != null)
                reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        reader = null;

        try {
            if (connection != null)
                connection.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        connection = null;
    }

    public void close() {
        // Sets the flag checked by the input loop and the watchdog, then releases the connection.
        stopped = true;
        closeStreams();
    }

    public void run() {  // input thread
        System.out.println("BTDriver start");
        int read;
        // Characters accumulate here until a newline; the completed line, without the newline,
        // goes to parseSentence.
        String readBuffer = "";
        try {
            // read() is evaluated before stopped, so after close() the loop exits only once a read
            // returns or throws.
            while (((read = reader.read()) != -1) && !stopped) {
                if ((char) read == '\n') {
                    try {
                        gpsData.parseSentence(readBuffer);
                        // lastDataTime moves only on a successful parse, so a stream of unparsable
                        // lines still lets the watchdog mark the data stale.
                        lastDataTime = System.currentTimeMillis();
                        notifyListeners();
                        readBuffer = "";
                    } catch (SettingsException e) {
                        e.printStackTrace();
                        // A line that fails to parse is dropped, and reading continues with the
                        // next one.
                        readBuffer = "";
                    }
                } else {
                    readBuffer = readBuffer + (char) read;
                }
            }
            System.out.println("KONIEC BTDriver!!!!");
            // Reached at end of stream (read returned -1) or after a stop; both cases report
            // status 'E' to listeners.
            gpsData.status = 'E';
            notifyListeners();
        } catch (IOException e2) {
            System.out.println("KONIEC BTDriver2!!!!");
            gpsData.status = 'E';
            notifyListeners();
            e2.printStackTrace();
        }
    }

    /**
     * Runs on the constructor's thread and blocks it, awaiting each inquiry and each user choice
     * with wait/notify. Returns the chosen device's service URL, or null when Bluetooth is
     * unavailable, the first entry is chosen, or no service record is found.
     */
    private String selectDevice() { // before starting watchdog thread

        // The screen shown before is restored on every return path, directly or after an alert.
        Displayable screenOld = display.getCurrent();
        final Form gpsForm = new Form("Wybór odbiornika GPS");
        gpsData.status = 'V';
        notifyListeners();
        statusItem = new StringItem("", "Wyszukiwanie odbiorników GPS...");
        gpsForm.append(statusItem);
        display.setCurrent(gpsForm);

        int selectedDevice = -1;
        LocalDevice local;
        DiscoveryAgent agent;

        try {
            local = LocalDevice.getLocalDevice();
            agent = local.getDiscoveryAgent();
        } catch (BluetoothStateException e) {
            gpsData.status = 'E';
            notifyListeners();
            display.setCurrent(screenOld);
            return null;
        } catch (SecurityException e) {
            e.printStackTrace();
            gpsData.status = 'E';
            notifyListeners();
            display.setCurrent(screenOld);
            return null;
        }

        boolean first = true;

        // Index 0 is always the placeholder entry appended before the devices, so device k of
        // discoveryListener.devices sits at index k+1.
        final ChoiceGroup cg = new ChoiceGroup("", Choice.EXCLUSIVE);
        gpsForm.append(cg);

        // The form title doubles as the exit flag. The command listener sets it to "*" on OK or
        // EXIT, while any other command only starts another inquiry.
        while (! gpsForm.getTitle().equals("*")) {
            // With no listener attached during an inquiry, commands pressed then are ignored. This
            // keeps them from setting the exit title or notifying cg before the wait below.
            gpsForm.setCommandListener(null);
            statusItem.setText("Wyszukiwanie odbiorników GPS...");

            try {
                discoveryListener = new DeviceDiscoveryListener();
                // The lock is taken before starting the inquiry because inquiryCompleted must
                // acquire it to notify. That notify therefore cannot happen before wait() releases
                // the lock, which would leave this thread waiting forever.
                synchronized (discoveryListener) {
                    agent.startInquiry(DiscoveryAgent.GIAC, discoveryListener);
                    try {
                        discoveryListener.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // devices holds each discovered device once, in discovery order. A new listener is
                // made on each pass, and the old choice entries are deleted first.
                Enumeration e = discoveryListener.devices.elements();

                synchronized (cg) {
                    for (int i = cg.size() - 1; i >= 0; i--) {
                        cg.delete(i);
                    }
                }
                cg.append("Brak odbiornika GPS", null);
                String desc = null;

                while (e.hasMoreElements()) {
                    RemoteDevice device = (RemoteDevice)e.nextElement();
                    try {
                        desc = device.getFriendlyName(false) + "(" +
                        device.getBluetoothAddress() + ")";
                    } catch (IOException p) {
                        desc = device.getBluetoothAddress();
                    }
                    synchronized (cg) {
                        cg.append(desc, null);
                    }
                }

                // desc is set only inside the device loop, so null here means the inquiry found
                // nothing.
                if (desc != null)
                    statusItem.setText("Wybierz odbiornik GPS");
                else
                    statusItem.setText("Brak odbiorników GPS w zasięgu");
                // Commands are added only on the first pass; later passes reuse them with a fresh
                // listener.
                if (first) {
                    gpsForm.addCommand(new Command("Dalej", Command.OK, 0));
                    gpsForm.addCommand(new Command("Odśwież", Command.BACK, 0));
                    first = false;
                }
                gpsForm.setCommandListener(new CommandListener() {
                    public final void commandAction(Command cmd, Displayable d) {
                        if (cmd.getCommandType() == Command.OK || cmd.getCommandType() == Command.EXIT)
                            gpsForm.setTitle("*");
                        synchronized (cg) {
                            cg.notify();
                        }
                    }
                });

                // Blocks this thread until the command listener calls notify on cg.
                synchronized (cg) {
                    try {
                        cg.wait();
                    } catch (InterruptedException p) {
                    }
                }
                // 0 for the placeholder; otherwise one more than the device's position in devices.
                selectedDevice = cg.getSelectedIndex();
            } catch (BluetoothStateException e) {
                gpsData.status = 'E';
                e.printStackTrace();
                display.setCurrent( new Alert("Błąd", e.getMessage(), null, AlertType.ERROR), screenOld);
                return null;
            }
        }

        if (selectedDevice == 0) {
            // "no GPS receiver" entry was selected
            display.setCurrent(screenOld);
            return null;
        }

        // find the L2CAP service
        try {
            statusItem.setText("Szukam LCAP2");
            UUID[] uuids = new UUID[1];
            uuids[0] = new UUID(0x100L);

            serviceListener = new BluetoothServiceFinder();
            synchronized (serviceListener) {
                // selectedDevice - 1 undoes the placeholder offset; for example, index 2 picks
                // devices.elementAt(1).
                agent.searchServices(null, uuids, (RemoteDevice)discoveryListener.devices.elementAt(selectedDevice - 1), serviceListener);
                try {
                    serviceListener.wait();
                } catch (InterruptedException p) {
                }
            }
            statusItem.setText("Szukam adresu u " + serviceListener.serviceRecord);
            if (serviceListener.serviceRecord != null) {
                // Requests a URL requiring neither authentication nor encryption (0) and not
                // requiring the master role (false).
                String url = serviceListener.serviceRecord.getConnectionURL(0, false);
                statusItem.setText("Adres : " + url);
                display.setCurrent(screenOld);
                return url;
            }
        } catch (BluetoothStateException e1) {
            gpsData.status = 'E';
            notifyListeners();
            display.setCurrent( new Alert("Błąd", e1.getMessage(), null, AlertType.ERROR), screenOld);
            return null;
        }

        // With no service record the previous screen comes back and null is returned.
        display.setCurrent(screenOld);
        return null;
    }
}
