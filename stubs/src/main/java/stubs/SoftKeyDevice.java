// Stand-in for the phone's soft keys. MicroEmulator's default device hands a full-screen canvas
// the raw soft-key codes, so the map screen's commands (its menu) could not be reached; the phones
// this MIDlet is for open the menu from the soft keys in full screen too. This device is
// MicroEmulator's default one with that behaviour: --device stubs.SoftKeyDevice
package stubs;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;

public class SoftKeyDevice extends J2SEDevice {
    private final J2SEInputMethod inputMethod = new J2SEInputMethod() {
        public void buttonPressed(J2SEButton button, char keyChar) {
            MIDletAccess ma = MIDletBridge.getMIDletAccess();
            DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
            if (button instanceof SoftButton && ((SoftButton) button).getCommand() != null
                    && da != null && da.isFullScreenMode()) {
                if (((SoftButton) button).getCommand().equals(CommandManager.CMD_MENU)) {
                    CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
                } else {
                    da.commandAction(((SoftButton) button).getCommand(), da.getCurrent());
                }
                return;
            }
            super.buttonPressed(button, keyChar);
        }
    };

    public InputMethod getInputMethod() {
        return inputMethod;
    }
}
