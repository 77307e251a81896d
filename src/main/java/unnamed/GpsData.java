/*
 * Keeps one position fix (time, latitude, longitude, a status letter, speed in km/h and course in
 * whole degrees) and fills it from a $GPRMC sentence. Every constructor starts from the
 * no-argument defaults. copyFrom writes into the existing coordinate and time objects rather than
 * swapping them, so references held elsewhere keep pointing at this fix.
 */
package unnamed;

public final class GpsData {
	public DateTime time;
	public Coordinate latitude;
	public Coordinate longitude;
	public char status;
	public int speed;
	public int course;

	public GpsData(){
		time=new DateTime((byte)70,(byte)01,(byte)01,(byte)0,(byte)0,(byte)0);
		latitude=new Coordinate(0);
		longitude=new Coordinate(0);
		status='V';
		speed=0;
		course=0;
	}

	public GpsData(double longitude, double latitude) {
		this();
		this.latitude.degrees=latitude;
		this.longitude.degrees=longitude;
	}

	public GpsData(GpsData copy){
		this();
		this.copyFrom(copy);
	}

	public final void copyFrom(GpsData copy){
		course=copy.course;
		status=copy.status;
		latitude.degrees=copy.latitude.degrees;
		longitude.degrees=copy.longitude.degrees;
		speed=copy.speed;
		time.copyFrom(copy.time);
	}

	//GPRMC
	//$GPRMC,235236.580,A,3049.2562,N,11436.7725,E,0.00,265.37,241009,,,A*72
	//0     ,1         ,2,3        ,4,5        ,6,7   ,8     ,9     ,10,11,12

	public final void parseSentence(String sentence) throws SettingsException {
		String[] token;
		token=Resources.splitString(sentence,',');
		// Ten fields are needed to reach the date at index 9; shorter sentences, like non-$GPRMC
		// ones, leave every value unchanged.
		if(token.length<10)
			return;
		if(token[0].compareTo("$GPRMC")==0){
			// A field that fails to parse stops the update there, keeping the new values already
			// written and the old ones after it.
			try {
				time.hour=Byte.parseByte(token[1].substring(0,2));
				time.minute=Byte.parseByte(token[1].substring(2,4));
				time.second=Byte.parseByte(token[1].substring(4,6));
				status=token[2].charAt(0);
				latitude.parseCoordinate(token[3],token[4].charAt(0));
				longitude.parseCoordinate(token[5],token[6].charAt(0));
				// knots to km/h
				speed=(int)(Float.parseFloat(token[7])*1852/1000);
				course=(int)Float.parseFloat(token[8]);
				String date=token[9];
				time.year=Byte.parseByte(date.substring(0,2));
				time.month=Byte.parseByte(date.substring(2,4));
				time.day=Byte.parseByte(date.substring(4,6));
			} catch (Exception ex) {
			}
		}
	}
}
