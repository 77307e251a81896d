/*
 * Holds one shared DeviceControl2, chosen by whether a vendor device-control class loads at run
 * time. releaseControl deactivates it and clears it.
 */
package unnamed;

public final class DeviceControlHolder {

	static private DeviceControl2 control = null;
	
	/**
	 * True only between getControl and releaseControl.
	 */
	static public final boolean isAvailable() {
		if (control != null)
			return true;
		else
			return false;
	}
	
	static public final DeviceControl2 getControl() {
        try {
            // Each call probes again and stores a new instance.
            Class.forName("com.nokia.mid.ui.DeviceControl");
            control = new BacklightKeeper();
        } catch (ClassNotFoundException e) {
            control = new NoOpBacklight();
        }

        return control;
	}
	
    static public final void releaseControl() {
    	if (control != null) {
    		control.deactivate();
    		control = null;
    	}
    }

}
