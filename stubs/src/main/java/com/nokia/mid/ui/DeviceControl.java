// Stand-in for the Nokia UI API's backlight control, which no registry serves: a phone without a
// screen light. It prints each call and counts them.
package com.nokia.mid.ui;

public class DeviceControl {
    private static int calls = 0;

    public static void setLights(int num, int level) {
        synchronized (DeviceControl.class) {
            calls++;
        }
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }

    public static synchronized int getCalls() {
        return calls;
    }
}
