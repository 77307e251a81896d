/*
 * Holds one angle in decimal degrees and fills it in place from NMEA-style text: N or S reads two
 * degree digits, any other direction three, and the rest of the text is minutes.
 */
package unnamed;

public final class Coordinate{
	public double degrees;

	public Coordinate(double degrees) {
		this.degrees=degrees;
	}

	public Coordinate(Coordinate copy) {
		this.degrees=copy.degrees;
	}

	public final String toString(){
		return String.valueOf(degrees);
	}

	public final void parseCoordinate(String position,char direction) throws SettingsException{
		char north='N';
		char south='S';
		// with no point at all the padding below would never end
		if(position.indexOf('.')==-1)
			throw new SettingsException();
		// latitude has two degree digits, longitude three
		if(direction==north||direction==south){
			// Left-pads with zeros until the point is at index 4 or later, e.g. "912.5" becomes
			// "0912.5", so 9 degrees plus 12.5/60 gives 9.2083.
			int i=position.indexOf('.',3);
			while(i<4){
				position = '0'+position;
				i=position.indexOf('.',3);
			}
			int d=Byte.parseByte(position.substring(0,2));
			double m=Double.parseDouble(position.substring(2));
			degrees=d+(m/60);
		}else{
			int i=position.indexOf('.',3);
			while(i<5){
				position = '0'+position;
				i=position.indexOf('.',3);
			}
			int d=Byte.parseByte(position.substring(0,3));
			double m=Double.parseDouble(position.substring(3));
			degrees=d+(m/60);
		}
	}
}
