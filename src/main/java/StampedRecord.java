import java.util.Hashtable;

/**
 * A report event that also carries a numeric id, timestamp and timeout.
 */
class StampedRecord extends ReportEvent {
	private int id;

	StampedRecord(int type, String name, String text, int id, long timeStamp, int timeoutMinutes, Hashtable attributes) {
		super(type, name, text, attributes);
		setTimeStamp(timeStamp);
		setTimeoutMinutes(timeoutMinutes);
		this.id = id;
	}

	int getId() {
		return id;
	}

}
