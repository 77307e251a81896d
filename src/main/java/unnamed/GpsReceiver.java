/*
 * Bridges the platform location API to the app's observers. The constructor starts a thread that
 * obtains a provider and registers this object for updates. Each location or provider-state
 * callback rewrites the one shared GpsData and then hands every registered listener a copy. When
 * the provider leaves out speed or course, they are derived from the previous fix. The provider is
 * static, so it is looked up once and reused by later receivers; close unregisters it and drops
 * all listeners.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public final class GpsReceiver implements GpsObserver, LocationListener {
	public static LocationProvider provider = null;

	public GpsData data;
	/**
	 * Previous valid fix, used for distance, fallback speed and azimuth; null until the first
	 * valid update.
	 */
	public QualifiedCoordinates lastCoord;
	public long lastTimestamp;
	/**
	 * Last known course in degrees, kept when a new fix supplies none and the device is moving.
	 */
	public double course;
	/* observers informed of GPS data changes */
	private Vector listeners;

	public GpsReceiver() {
		data=new GpsData();
		lastCoord=null;
		lastTimestamp=0;
		course=0;
		listeners = new Vector();
		new Thread(new Runnable() {
			public final void run() {
				try {
					if(provider==null)
						provider=LocationProvider.getInstance(null);
					// Interval of 1 second; -1 timeout and maximum age ask the provider for its
					// defaults.
					provider.setLocationListener(GpsReceiver.this,1,-1,-1);
					System.out.println("ITDriver OK");
				} catch(LocationException e) {
					e.printStackTrace();
				} catch(SecurityException ex){
					ex.printStackTrace();
				} catch(Exception et){
					et.printStackTrace();
				}
			}
		}).start();
	}

	public final void locationUpdated(LocationProvider provider,Location location) {
		double heading;
		double speed;
		double longitude;
		double latitude;
		long timestamp = 0;
		double distance;

		if(location!=null && location.isValid()){
			QualifiedCoordinates qCoords = location.getQualifiedCoordinates(); //current fix
			// On the first fix the previous point is the current one, so the first distance is 0.
			if(lastCoord==null)
				lastCoord=qCoords;
			latitude=qCoords.getLatitude();
			longitude=qCoords.getLongitude();
			timestamp=location.getTimestamp();
			speed=location.getSpeed();
			distance=BufferedMap.haversine(lastCoord.getLatitude(),lastCoord.getLongitude(),qCoords.getLatitude(),qCoords.getLongitude());
			if(Double.isNaN(speed)){ //the provider may not report speed
				// haversine gives metres, and the elapsed time is in milliseconds, so metres
				// times 1000 over it is metres per second.
				speed=(distance*1000)/(location.getTimestamp()-lastTimestamp);
			}
			heading=location.getCourse(); //the direction of travel, course, if known by the provider
			if(Double.isNaN(heading)!=true){
				course=heading;
			}else{ //if the course cannot be obtained directly from the provider, calculate approximation based on fixes
				// Below 0.1 m/s the fix counts as standing still: speed and course are zeroed
				// instead of taking a bearing between nearly identical points.
				if(speed>=0.1){
					course=lastCoord.azimuthTo(qCoords);
				}else{
					speed=0;
					course=0;
				}
			}
			lastCoord=qCoords;
			lastTimestamp=location.getTimestamp();
			// m/s to km/h, e.g. 10 m/s gives 36.
			data.speed=(int)(speed*3.6);
			data.course=(int)course;
			data.latitude.degrees=latitude;
			data.longitude.degrees=longitude;
			data.time.setTime(timestamp);
			if(provider.getState()==LocationProvider.AVAILABLE)
				data.status='A';
			else if(provider.getState()==LocationProvider.TEMPORARILY_UNAVAILABLE)
				data.status='V';
			else
				data.status='E';
		}else{
			// Without a valid fix the status is V whether the provider is available or temporarily
			// unavailable, and E otherwise.
			if(provider.getState()==LocationProvider.AVAILABLE)
				data.status='V';
			else if(provider.getState()==LocationProvider.TEMPORARILY_UNAVAILABLE)
				data.status='V';
			else
				data.status='E';
		}
		notifyListeners();
	}

	public final void providerStateChanged(LocationProvider provider,int newState) {
		System.out.println("locationUpdated");
		if(newState==LocationProvider.AVAILABLE)
			data.status='A';
		else if(newState==LocationProvider.TEMPORARILY_UNAVAILABLE)
			data.status='V';
		else
			data.status='N';
		notifyListeners();
	}

	public final void addObserver(LocationListener2 listener) {
		// Removing first keeps a listener from being registered twice.
		listeners.removeElement(listener);
		listeners.addElement(listener);
	}

	public final void removeObserver(LocationListener2 listener) {
		listeners.removeElement(listener);
	}

	private void notifyListeners() {
		// Listeners get a new GpsData filled from data, not data itself, and all listeners in one
		// round share that copy.
		GpsData fix = new GpsData(data);
		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			LocationListener2 o = (LocationListener2) e.nextElement();
			o.GPSDataChanged(fix);
		}
	}

	public final void close(){
		try{
			// the lookup may have failed, or not ended yet
			if(provider!=null)
				provider.setLocationListener(null,-1,-1,-1);
		} catch(SecurityException ex){}
		listeners.removeAllElements();
	}
}
