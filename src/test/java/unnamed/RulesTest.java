package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;

import javax.microedition.location.Location;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import org.junit.Test;

/** The parse rules and the arithmetic that positions, the map and the warning rest on. */
public class RulesTest {
	@Test
	public void gprmcSentenceIsParsedAndShortOrBadOnesLeaveTheFix() throws Exception {
		GpsData d = new GpsData();
		// The latitude is 30 degrees plus 49.2562 minutes / 60; 10.00 knots × 1.852 = 18.52 is
		// expected as 18 km/h.
		d.parseSentence("$GPRMC,235236.580,A,3049.2562,N,11436.7725,E,10.00,265.37,241009,,,A*72");
		assertEquals('A', d.status);
		assertEquals(30 + 49.2562 / 60, d.latitude.degrees, 1e-9);
		assertEquals(114 + 36.7725 / 60, d.longitude.degrees, 1e-9);
		assertEquals("knots to km/h", 18, d.speed);
		assertEquals(265, d.course);
		// The time field 235236 gives minute 52.
		assertEquals(52, d.time.minute);

		// A truncated sentence leaves the earlier fix in place, so its V is not applied.
		d.parseSentence("$GPRMC,000000.000,V,0000.0000,N");
		assertEquals('A', d.status);

		// 5213.7820 gives 52 + 13.782 / 60 = 52.2297; the 'x' speed stops the parse, so speed and
		// course keep 18 and 265.
		d.parseSentence("$GPRMC,120000.000,V,5213.7820,N,02058.8000,E,x,90.00,121226,,,A*00");
		assertEquals("fields before the bad one are taken", 52.2297, d.latitude.degrees, 1e-9);
		assertEquals("the bad field and those after it are not", 18, d.speed);
		assertEquals(265, d.course);
	}

	/**
	 * The timeout turns a loop that never ends on bad input into a failure.
	 */
	@Test(timeout = 5000)
	public void coordinatesArePaddedToTheirDegreeDigitsAndNeedAPoint() throws Exception {
		Coordinate c = new Coordinate(0);
		// "49.5" counts as 0 degrees and 49.5 minutes, while "1436.7725" E counts as 14 degrees
		// and 36.7725 minutes.
		c.parseCoordinate("49.5", 'N');
		assertEquals(49.5 / 60, c.degrees, 1e-9);
		c.parseCoordinate("1436.7725", 'E');
		assertEquals(14 + 36.7725 / 60, c.degrees, 1e-9);
		try {
			c.parseCoordinate("5213", 'N');
			fail("no point");
		} catch (SettingsException e) {
		}
	}

	@Test
	public void splitStringKeepsEmptyTokensAndTrims() {
		// Tokens are trimmed and empty ones kept, and both an empty string and null give no
		// tokens.
		assertArrayEquals(new String[] { "a", "", "b" }, Resources.splitString("a,, b ", ','));
		assertEquals(0, Resources.splitString("", ',').length);
		assertEquals(0, Resources.splitString(null, ',').length);
	}

	@Test
	public void mercatorHelpers() {
		assertEquals(1, Resources.naturalLog(Math.E), 1e-9);
		// 0.25 is 2^-2, so its log is -2 ln 2.
		assertEquals(-2 * Math.log(2), Resources.naturalLog(0.25), 1e-9);
		assertTrue(Double.isNaN(Resources.naturalLog(0)));
		assertEquals(1024, Resources.power(2, 10), 0);
		assertEquals(1 / 9.0, Resources.power(3, -2), 1e-12);
		assertEquals(Math.PI / 6, Trig.asin(0.5), 1e-9);
		assertEquals(-Math.PI / 2, Trig.asin(-1), 1e-9);
		assertEquals(Math.asin(0.9), Trig.asin(0.9), 1e-9);
		assertTrue(Double.isNaN(Trig.asin(1.5)));
		// Warsaw to Krakow, in metres
		assertEquals(252000, BufferedMap.haversine(52.2297, 21.0122, 50.0647, 19.9450), 1500);
	}

	@Test
	public void pointLinesGiveKindsAndOtherLinesNothing() throws Exception {
		// parsePoint is private and static, so it is invoked with a null target.
		Method parse = BufferedMap.class.getDeclaredMethod("parsePoint", String.class);
		parse.setAccessible(true);
		Sample s = (Sample) parse.invoke(null, "P 585454 345270 FRAD");
		assertEquals(585454, s.column);
		assertEquals(345270, s.row);
		assertEquals(3, s.kind);
		assertEquals(10, ((Sample) parse.invoke(null, "P 1 2 RDRG")).kind);
		assertEquals("unknown code", 4, ((Sample) parse.invoke(null, "P 1 2 XXXX")).kind);
		// Only lines starting with P become points; a Q line or an empty line gives null.
		assertEquals(null, parse.invoke(null, "Q 1 2 FRAD"));
		assertEquals(null, parse.invoke(null, ""));
	}

	@Test
	public void builtInGpsComputesSpeedAndCourseFromTwoFixes() throws Exception {
		File empty = File.createTempFile("track", ".nmea");
		empty.deleteOnExit();
		System.setProperty("gps.track", empty.getPath()); // a provider with nothing to replay
		LocationProvider provider = LocationProvider.getInstance(null);
		GpsReceiver receiver = new GpsReceiver();
		final GpsData[] got = new GpsData[1];
		receiver.addObserver(new LocationListener2() {
			public void GPSDataChanged(GpsData data) {
				got[0] = data;
			}
		});
		// The first fix has no earlier fix to compare with, so speed is 0.
		receiver.locationUpdated(provider, new Location(new QualifiedCoordinates(52.2297, 20.98), 1000000));
		assertEquals(0, got[0].speed);
		// 0.000285 degrees east at 52.23 N is 19.4 m: in one second, 70 km/h
		receiver.locationUpdated(provider, new Location(new QualifiedCoordinates(52.2297, 20.980285), 1001000));
		assertEquals(70, got[0].speed, 1);
		assertEquals(90, got[0].course, 1);
		// The same position a second later reads as standing still, with speed and course both 0.
		receiver.locationUpdated(provider, new Location(new QualifiedCoordinates(52.2297, 20.980285), 1002000));
		assertEquals("standing still", 0, got[0].speed);
		assertEquals(0, got[0].course);
		receiver.providerStateChanged(provider, LocationProvider.AVAILABLE);
		// An AVAILABLE provider state sets status 'A' on the next delivered data.
		assertEquals('A', got[0].status);
		GpsReceiver.provider = null; // as when the lookup failed
		receiver.close();
	}
}
