// Stand-in for the phone's location API (JSR-179): thrown when no provider can be had.
package javax.microedition.location;

public class LocationException extends Exception {
    public LocationException(String message) {
        super(message);
    }
}
