// Stand-in for the phone's location API (JSR-179), which no registry serves: the criteria that
// GpsReceiver hands to LocationProvider.getInstance (it passes none; every provider fits).
package javax.microedition.location;

public class Criteria {
}
