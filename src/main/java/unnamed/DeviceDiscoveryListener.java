/*
 * Collects the remote devices found by a Bluetooth inquiry and notifies a thread waiting on this
 * object when the inquiry completes. Service-search callbacks are ignored.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class DeviceDiscoveryListener implements DiscoveryListener {

    public Vector devices = new Vector();

    public final void deviceDiscovered(
        RemoteDevice remoteDevice,
        DeviceClass deviceClass
    ) {
        // A device reported twice is kept once.
        if (!devices.contains(remoteDevice)) {
            devices.addElement(remoteDevice);
        }
    }

    public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
    }

    public final void inquiryCompleted(int discType) {
        synchronized (this) {
            this.notify();
        }
    }

}
