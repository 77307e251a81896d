/*
 * Bluetooth discovery listener that keeps a found service record and wakes any thread waiting on
 * this object when the service search completes; device inquiry callbacks are ignored.
 */
package unnamed;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class BluetoothServiceFinder implements DiscoveryListener {
	public ServiceRecord serviceRecord;

	public final void servicesDiscovered(int transId, ServiceRecord[] servRecord) {
		// Keeps only the first record of each batch.
		serviceRecord = servRecord[0];
	}

	public final void serviceSearchCompleted(int transID, int respCode) {
		// notify waiting thread
		synchronized (this) {
			notify();
		}
	}

	public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {};
	public final void inquiryCompleted(int discType) {};
}
