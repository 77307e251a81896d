/*
 * Stores the GPS receiver choice as three string records in a record store: record 1 holds the
 * mode number, record 2 the receiver address and record 3 a boolean flag. load reads them back,
 * save writes them in the same order, and showSettings lets the user pick a receiver on a form,
 * saves the choice and then returns. The modes set here are 0 none, 1 built-in, 2 bluetooth, 3
 * COM1 and 4 simulated; -1 means nothing was loaded.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GpsSettings {
  public int gpsMode = -1;
  public String btAddress = "";
  private boolean gpsEnabled = false;

  /**
   * Load settings - reads gps configuration from the RecordStore.
   */
  public final void load() {
    RecordStore store = null;
    // open record store and read in data
    try {
      // The store is opened without creation, so on first run this throws and the catch below
      // resets the mode to -1 and the address to null.
      store = RecordStore.openRecordStore("GPS_SETTINGS_1.0", false);
      gpsMode = Integer.parseInt(new String(store.getRecord(1)));
      // An empty record reads as null, which is how save stores an empty address: zero bytes go in
      // and "" comes back out.
      if (store.getRecord(2) == null) {
        btAddress = "";
      } else {
        btAddress = new String(store.getRecord(2));
      }
      if (store.getRecord(3) == null) {
        gpsEnabled = false;
      } else {
        // save writes String.valueOf(boolean), so "true" maps back to true and anything else to
        // false.
        gpsEnabled = new String(store.getRecord(3)).equalsIgnoreCase("TRUE");
      }
      store.closeRecordStore();
    } catch (RecordStoreException e) {
      e.printStackTrace();
      gpsMode = -1;
      btAddress = null;
    } finally {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (RecordStoreException e) {
      }
    }
  }

  /**
   * Save settings.
   */
  public final void save() {
    RecordStore store = null;
    // open or create the record store
    try {
      store = RecordStore.openRecordStore("GPS_SETTINGS_1.0", true);
      // write into the database
      if (store.getNumRecords() == 0) {
        store.addRecord(String.valueOf(gpsMode).getBytes(), 0, String.valueOf(gpsMode).getBytes().length);
        store.addRecord(btAddress.getBytes(), 0, btAddress.getBytes().length);
        store.addRecord(String.valueOf(gpsEnabled).getBytes(), 0, String.valueOf(gpsEnabled).getBytes().length);
      } else {
        store.setRecord(1, String.valueOf(gpsMode).getBytes(), 0, String.valueOf(gpsMode).getBytes().length);
        store.setRecord(2, btAddress.getBytes(), 0, btAddress.getBytes().length);
        store.setRecord(3, String.valueOf(gpsEnabled).getBytes(), 0, String.valueOf(gpsEnabled).getBytes().length);
      }
      store.closeRecordStore();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    } finally {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (RecordStoreException e) {
      }
    }
  }

  /**
   * Display settings.
   * 
   * @param display
   *          reference to the display instance.
   */
  public final void showSettings(final Display display) {
    // A one-element array lets the anonymous listener reach the form; the array is also the
    // monitor that this thread waits on and the listener notifies.
    final Form forms[] = new Form[1];
    forms[0] = new Form("Ustawienia GPS");
    final ChoiceGroup sourceGroup = new ChoiceGroup("Odbiornik GPS", ChoiceGroup.EXCLUSIVE);
    // Which options exist depends on the device, so their indices shift; the listener therefore
    // matches the selected label text rather than an index.
    if (Resources.isLocationAvailable()) {
      sourceGroup.append("wbudowany", null);
    }
    if (Resources.isBluetoothAvailable()) {
      sourceGroup.append("bluetooth", null);
    }
    sourceGroup.append("brak", null);

    sourceGroup.append("symulowany", null);

    // Preselects the first option shown, for example "bluetooth" on a device with Bluetooth but no
    // location support.
    sourceGroup.setSelectedIndex(0, true);
    forms[0].append(sourceGroup);
    forms[0]
        .append("Jeśli nie masz odbiornika GPS lub Twoje urządzenie nie potrafi określić pozycji, zapoznaj się z działaniem aplikacji korzystając z symulacji lub wskaż swoją pozycję samodzielnie. \n ");

    final ChoiceGroup fallbackGroup;
    fallbackGroup = new ChoiceGroup("Gdy brak GPS: ", ChoiceGroup.MULTIPLE);
    fallbackGroup.append("Czytaj z nadajnika GSM", null);
    forms[0].addCommand(new Command("Zapisz", Command.OK, 0));
    
    CommandListener listener = new CommandListener() {
      
      public final void commandAction(Command command, Displayable displayable) {
        // if user wants to terminate
        if (command.getCommandType()== Command.STOP) {
          synchronized (forms) {
            forms.notify();
          }
        } else {
          // if this is the main form
          if (displayable == forms[0]) {
            switch (command.getCommandType()) {
            // if saving settings
            case Command.OK:
              boolean[] flags = new boolean[1];
              fallbackGroup.getSelectedFlags(flags);
              // The flag comes from the single checkbox in fallbackGroup.
              gpsEnabled = flags[0];
              if (sourceGroup.getString(sourceGroup.getSelectedIndex()).equals("wbudowany")) {
                btAddress = "";
                gpsMode = 1;

                GpsSettings.this.save();
                synchronized (forms) {
                  forms.notify();
                }
              } else if (sourceGroup.getString(sourceGroup.getSelectedIndex()).equals("GPS kablowy")) {
                btAddress = "COM1";
                gpsMode = 3;

                GpsSettings.this.save();
                synchronized (forms) {
                  forms.notify();
                }
              } else if (sourceGroup.getString(sourceGroup.getSelectedIndex()).equals("bluetooth")) {
                // The provider is built on its own thread so commandAction returns at once; the
                // waiting caller is released only when this thread finishes, whether or not a
                // provider was made.
                new Thread(new Runnable() {
                  public final void run() {
                    LocationProvider2 provider = LocationProviders.getProvider("", display);
                    // No reader could be made: the settings stay as they were.
                    if (provider != null) {
                      // The provider's name becomes the stored address; getProvider caches this
                      // provider, so later calls return it.
                      btAddress = provider.getName();
                      gpsMode = 2;

                      GpsSettings.this.save();
                    }
                    synchronized (forms) {
                      forms.notify();
                    }
                  }
                }).start();
              } else if (sourceGroup.getString(sourceGroup.getSelectedIndex()).equals("symulowany")) {
                btAddress = "";
                gpsMode = 4;

                synchronized (forms) {
                  forms.notify();
                }
              } else if (sourceGroup.getString(sourceGroup.getSelectedIndex()).equals("brak")) {
                btAddress = "";
                gpsMode = 0;

                GpsSettings.this.save();
                synchronized (forms) {
                  forms.notify();
                }
              }
            }
          }
        }
      }
    };
    forms[0].setCommandListener(listener);
    Displayable parent = display.getCurrent();
    // From here the calling thread blocks until one of the notify calls, so showSettings must not
    // run on the thread that delivers command events, or the listener can never fire.
    display.setCurrent(forms[0]);
    synchronized (forms) {
      try {
        forms.wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    // Puts back whatever was shown before the form.
    display.setCurrent(parent);
  }
}
