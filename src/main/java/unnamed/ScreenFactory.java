/*
 * Gives the SMS composer if SMS is available, else NullDisplayListener.
 */
package unnamed;

public final class ScreenFactory {
	public static Screen createScreen() {
		if (Resources.isSmsAvailable()) {
			return new SmsComposer();
		} else {
			return new NullDisplayListener();
		}
	}
}
