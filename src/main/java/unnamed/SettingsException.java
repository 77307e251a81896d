/*
 * Checked exception carrying no message or cause.
 */
package unnamed;

public final class SettingsException extends Exception {
	public SettingsException() {
		super();
	}
}
