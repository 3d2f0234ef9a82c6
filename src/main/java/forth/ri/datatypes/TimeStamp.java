/*
 * Wraps a java.sql.Timestamp parsed from text.
 */
package forth.ri.datatypes;

import java.sql.Timestamp;
import java.util.Calendar;

public class TimeStamp {

	private Timestamp timestamp;
	private long time;
	
	public TimeStamp() {
	}

	public TimeStamp(String timestamp) throws Exception {
		settimestamp(timestamp);
	}

	/**
	 * Returns null only after settimestamp received null or empty text. A TimeStamp made with no
	 * argument has time 0 and yields the string "null".
	 */
	public String gettimestamp() {
		String retval = null;
		if(time > -1)
			retval = timestamp + "";
		return retval;
	}

	
	public void settimestamp(String timestamp) throws Exception {
		if(timestamp != null && timestamp.length() > 0) {
			// Expects the yyyy-mm-dd hh:mm:ss[.f...] form and throws IllegalArgumentException
			// otherwise.
			this.timestamp = Timestamp.valueOf(timestamp);
			time = this.timestamp.getTime();
		}else {
			this.timestamp = null;
			time = -1;
		}
	}

	public String toString() {
		return gettimestamp();
	}

	public static TimeStamp now() throws Exception{
		Timestamp currentTimestamp = new Timestamp(Calendar.getInstance().getTime().getTime());
		return new TimeStamp(currentTimestamp + "");
	}
	
	
}
