// Stand-in for the phone's location API (JSR-179): the phone's one provider. It replays the
// positions of the $GPRMC lines in the track file named by the system property gps.track, one at
// each interval, over and over, stamped with the real time.
package javax.microedition.location;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Replays the positions read once from the gps.track file, one every interval, on a daemon thread;
 * each setLocationListener call stops the old thread. Here, interval 0 or less means one second,
 * and timeout and maxAge are ignored.
 */
public class LocationProvider {
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    private static LocationProvider instance;

    private final List<QualifiedCoordinates> track;
    private Thread replay;

    private LocationProvider(List<QualifiedCoordinates> track) {
        this.track = track;
    }

    public static synchronized LocationProvider getInstance(Criteria criteria) throws LocationException {
        if (instance == null) {
            String path = System.getProperty("gps.track");
            if (path == null) {
                throw new LocationException("no track: set gps.track");
            }
            try {
                instance = new LocationProvider(readTrack(path));
            } catch (IOException e) {
                throw new LocationException(e.toString());
            }
        }
        return instance;
    }

    static List<QualifiedCoordinates> readTrack(String path) throws IOException {
        List<QualifiedCoordinates> points = new ArrayList<QualifiedCoordinates>();
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.US_ASCII)) {
            String[] f = line.split(",");
            if (f.length > 6 && f[0].equals("$GPRMC")) {
                points.add(new QualifiedCoordinates(degrees(f[3], f[4], 2), degrees(f[5], f[6], 3)));
            }
        }
        return points;
    }

    private static double degrees(String field, String hemisphere, int degreeDigits) {
        double value = Integer.parseInt(field.substring(0, degreeDigits))
                + Double.parseDouble(field.substring(degreeDigits)) / 60;
        return hemisphere.equals("S") || hemisphere.equals("W") ? -value : value;
    }

    public int getState() {
        return track.isEmpty() ? OUT_OF_SERVICE : AVAILABLE;
    }

    /** A null listener stops the updates. */
    public synchronized void setLocationListener(final LocationListener l, int interval, int timeout, int maxAge) {
        if (replay != null) {
            replay.interrupt();
            replay = null;
        }
        if (l == null || track.isEmpty()) {
            return;
        }
        final long period = interval > 0 ? interval * 1000L : 1000L;
        replay = new Thread("location replay") {
            public void run() {
                for (int i = 0; ; i = (i + 1) % track.size()) {
                    l.locationUpdated(LocationProvider.this, new Location(track.get(i), System.currentTimeMillis()));
                    try {
                        Thread.sleep(period);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        replay.setDaemon(true);
        replay.start();
    }
}
