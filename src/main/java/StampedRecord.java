import java.util.Hashtable;

/**
 * A report event that also carries a numeric id, timestamp and time zone offset.
 */
class StampedRecord extends ReportEvent {
	private int id;

	StampedRecord(int type, String name, String text, int id, long timeStamp, int timeZoneOffset, Hashtable attributes) {
		super(type, name, text, attributes);
		setTimeStamp(timeStamp);
		setTimeZoneOffset(timeZoneOffset);
		this.id = id;
	}

	int getId() {
		return id;
	}

}
