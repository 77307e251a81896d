// Stand-in for the phone's location API (JSR-179): coordinates as a fix gives them.
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {
    /**
     * Takes no altitude or accuracies, unlike JSR-179's constructor.
     */
    public QualifiedCoordinates(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
