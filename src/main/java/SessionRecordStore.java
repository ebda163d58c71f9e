/*
 * Stores sessions, events and their custom parameters in MIDP record stores and rebuilds object
 * graphs from them. Each operation opens the stores it needs, reads or writes fixed
 * DataOutput/DataInput byte layouts, and closes the stores in a finally block; failures are logged
 * and rethrown as the unchecked SessionStoreException. Records are linked by value. An event's
 * payload holds its session id, a custom parameter's label holds its owner's session id or event
 * record id, and the ongoing store holds one int pointing at the current session's record.
 * getAllSessions joins these links back together, and clearRecordStoreSpace uses them to free
 * space by trimming or deleting old sessions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

class SessionRecordStore {
	// Record store IDs
	private static final String SESSION_RECORD_STORE = "NACSession";
	private static final String EVENT_RECORD_STORE = "NACEvent";
	/**
	 * Only opened and closed in initialize; no record is read from or written to it.
	 */
	private static final String ROOT_RECORD_STORE = "-1";
	private static final String EVENT_PARAM_RECORD_STORE = "NACEventCustomP";
	private static final String SESSION_PARAM_RECORD_STORE = "NACSessionCustomP";
	private static final String ONGOING_RECORD_STORE = "NACOngoingSession";

	/**
	 * Opens with create set, so a missing store is created rather than reported; the caught
	 * RecordStoreException is dropped from the thrown exception.
	 */
	private static RecordStore openStore(String id) {
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore(id, true);
		} catch (RecordStoreException e) {
			throw throwUnchecked(new SessionStoreException("Could not open RecordStore: " + id));
		}
		return rs;
	}

	/**
	 * MIDP counts opens per store and only really closes a store once closeRecordStore has been
	 * called as many times, so every openStore needs a matching closeStore.
	 */
	private static void closeStore(RecordStore rs) {
		try {
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			throw throwUnchecked(new SessionStoreException("Could not close RecordStore", e));
		}
	}

	/**
	 * Returns null when the ongoing store is empty. Otherwise its first record holds a single int,
	 * the record id of the current session in the session store, which is read and deserialized.
	 * The returned session has no events or custom parameters attached.
	 */
	ReportSession getOngoingSession() {
		RecordStore ongoingStore = openStore(ONGOING_RECORD_STORE);
		RecordStore sessionStore = openStore(SESSION_RECORD_STORE);
		try {
			int amount = ongoingStore.getNumRecords();
			if (amount > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(
						ongoingStore.enumerateRecords(null, null, false).nextRecord());
				DataInputStream dis = new DataInputStream(bais);
				int id = dis.readInt();
				ReportSession session = deserializeSession(id, sessionStore.getRecord(id));
				return session;
			}
		} catch (Exception e) {
			Log.error(e.getMessage(), e);
			throw throwUnchecked(new SessionStoreException(e.getMessage()));
		} finally {
			// Both stores are closed whether the read succeeds, throws or returns early.
			closeStore(ongoingStore);
			closeStore(sessionStore);
		}
		return null;
	}

	/**
	 * Finds the ongoing session and swaps in the matching entry from getAllSessions, which has
	 * events and custom parameters attached. Returns null when there is no ongoing session, and
	 * the bare ongoing session when no stored session has its id.
	 */
	private ReportSession getCurrentSession() {
		ReportSession onGoingSession = getOngoingSession();
		if (onGoingSession != null) {
			Vector allSessions = getAllSessions();
			for (int i = 0; i < allSessions.size(); i++) {
				if (onGoingSession.getSessionId().equals(((ReportSession) allSessions.elementAt(i)).getSessionId())) {
					onGoingSession = (ReportSession) allSessions.elementAt(i);
					onGoingSession.setEvents(((ReportSession) allSessions.elementAt(i)).getEvents());
				}
			}
		}
		return onGoingSession;
	}

	/**
	 * Order matters. Sessions go into hashSessions keyed by session id first, so events can find
	 * their parent through their payload. Events go into hashEvents keyed by id, so event
	 * parameters can find theirs through their label. Session parameters match by label against
	 * session id. Records whose parent is missing are read but not attached.
	 */
	Vector getAllSessions() {
		RecordStore sessionStore = openStore(SESSION_RECORD_STORE);
		RecordStore eventStore = openStore(EVENT_RECORD_STORE);
		RecordStore eventParamStore = openStore(EVENT_PARAM_RECORD_STORE);
		RecordStore sessionParamStore = openStore(SESSION_PARAM_RECORD_STORE);
		Hashtable hashSessions = new Hashtable();
		Hashtable hashEvents = new Hashtable();
		Vector allSessions = new Vector();
		try {
			// With no sessions the event and event-parameter stores are skipped; session
			// parameters are still read but cannot match anything.
			if (sessionStore.getNumRecords() > 0) {
				RecordEnumeration ren = sessionStore.enumerateRecords(null, null, false);
				while (ren.hasNextElement()) {
					int id = ren.nextRecordId();
					ReportSession session = deserializeSession(id, sessionStore.getRecord(id));
					hashSessions.put(session.getSessionId(), session);
					allSessions.addElement(session);
				}
				ren = eventStore.enumerateRecords(null, null, false);
				while (ren.hasNextElement()) {
					int id = ren.nextRecordId();
					StampedRecord record = deserializeEvent(id, eventStore.getRecord(id));
					// Keyed by the event id as a string, the same form addEventCustomParameters
					// writes as a label; for example, record 7 gives key "7".
					hashEvents.put(String.valueOf(record.getId()), record);
					ReportSession parent = (ReportSession) hashSessions.get(record.getPayload());
					if (parent != null) {
						parent.addEvent(record);
					}
				}
				RecordEnumeration ree = eventParamStore.enumerateRecords(null, null, false);
				while (ree.hasNextElement()) {
					int id = ree.nextRecordId();
					Property parameter = deserializeCustomParameter(id, eventParamStore.getRecord(id));
					StampedRecord parent = (StampedRecord) hashEvents.get(parameter.getLabel());
					if (parent != null) {
						parent.addAttribute(parameter);
					}
				}
			}

			RecordEnumeration rsp = sessionParamStore.enumerateRecords(null, null, false);
			while (rsp.hasNextElement()) {
				int id = rsp.nextRecordId();
				Property parameter = deserializeCustomParameter(id, sessionParamStore.getRecord(id));
				ReportSession parent = (ReportSession) hashSessions.get(parameter.getLabel());
				if (parent != null) {
					parent.addAttribute(parameter);
				}
			}
		} catch (Exception e) {
			Log.error(e.getMessage(), e);
			// Any failure, including a malformed record, aborts the whole load and the partly
			// filled Vector is discarded.
			throw throwUnchecked(new SessionStoreException(e.getMessage(), e));
		} finally {
			closeStore(eventStore);
			closeStore(sessionStore);
			closeStore(eventParamStore);
			closeStore(sessionParamStore);
		}
		return allSessions;
	}

	/**
	 * Loads every event with its custom parameters but does not group events by session.
	 * Parameters attach through hashEvents, which is keyed by record id as a string, because an
	 * event parameter's label is its event's record id.
	 */
	Vector getAllEvents() {
		Vector allEvents = new Vector();
		RecordStore eventStore = openStore(EVENT_RECORD_STORE);
		RecordStore eventParamStore = openStore(EVENT_PARAM_RECORD_STORE);
		Hashtable hashEvents = new Hashtable();
		try {
			RecordEnumeration ren = eventStore.enumerateRecords(null, null, false);
			while (ren.hasNextElement()) {
				int id = ren.nextRecordId();

				StampedRecord record = deserializeEvent(id, eventStore.getRecord(id));
				hashEvents.put(String.valueOf(id), record);

				allEvents.addElement(record);
			}
			ren = eventParamStore.enumerateRecords(null, null, false);
			while (ren.hasNextElement()) {
				int id = ren.nextRecordId();
				Property parameter = deserializeCustomParameter(id, eventParamStore.getRecord(id));
				ReportEvent parent = (ReportEvent) hashEvents.get(parameter.getLabel());
				if (parent != null) {
					parent.addAttribute(parameter);
				}
			}
		} catch (Exception e) {
			Log.error(e.getMessage(), e);
			throw throwUnchecked(new SessionStoreException(e.getMessage()));
		} finally {
			closeStore(eventStore);
			closeStore(eventParamStore);
		}
		return allEvents;
	}

	/**
	 * Gets total amount of saved events
	 * 
	 * @return the amounts of saved events
	 */
	int getEventCount() {
		RecordStore eventStore = openStore(EVENT_RECORD_STORE);
		int i = 0;
		try {
			i = eventStore.getNumRecords();
		} catch (RecordStoreNotOpenException e) {
			Log.error(e.getMessage(), e);
			throw throwUnchecked(new SessionStoreException(e.getMessage()));
		} finally {
			closeStore(eventStore);
		}
		return i;
	}

	/**
	 * Appends the session as a new record, then makes it the ongoing one. The ongoing store keeps
	 * at most one record, which is overwritten when present and created otherwise, and it holds
	 * the new session's record id as an int. The returned id is that of the ongoing-store record,
	 * not the session record.
	 */
	int addSession(ReportSession session) {
		RecordStore sessionStore = openStore(SESSION_RECORD_STORE);
		RecordStore sessionInformationStore = openStore(ONGOING_RECORD_STORE);
		int id = -1;
		try {
			byte[] bytes = serializeSession(session);
			int sessionRecordId = sessionStore.addRecord(bytes, 0, bytes.length);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(sessionRecordId);
			Log.debug("Amount records in session:" + sessionInformationStore.getNumRecords());
			bytes = baos.toByteArray();
			if (sessionInformationStore.getNumRecords() > 0) {
				id = sessionInformationStore.enumerateRecords(null, null, false).nextRecordId();
				sessionInformationStore.setRecord(id, bytes, 0, bytes.length);
			} else {
				id = sessionInformationStore.addRecord(bytes, 0, bytes.length);
			}

		} catch (Exception e) {
			Log.error(e.getMessage(), e);
			throw throwUnchecked(new SessionStoreException(e.getMessage()));
		} finally {
			closeStore(sessionInformationStore);
			closeStore(sessionStore);
		}
		return id;
	}

	/**
	 * Stamps the session id into the payload before serializing; getAllSessions later uses it to
	 * attach the event to its session. Custom parameters are written only after the event record
	 * exists, because their label is the new record id.
	 */
	int addEvent(ReportEvent event, String sessionId) {
		RecordStore eventStore = openStore(EVENT_RECORD_STORE);
		int eventId = -1;
		try {
			event.setPayload(sessionId);
			byte[] bytes = serializeEvent(event);
			eventId = eventStore.addRecord(bytes, 0, bytes.length);

			if (event.getAttributes().size() > 0) {
				Log.info("Number of Custom Parameters: " + event.getAttributes().size());
				Vector vec = event.getAttributes();
				addEventCustomParameters(vec, eventId);
			}

		} catch (Exception e) {
			Log.error(e.getMessage(), e);
			throw throwUnchecked(new SessionStoreException(e.getMessage()));
		} finally {
			closeStore(eventStore);
		}
		return eventId;
	}

	/**
	 * Labels the parameter with the session id, which getAllSessions uses to join it to that
	 * session. Returns the new record id in the session-parameter store.
	 */
	int addCustomParameter(Property param, String sessionId) {
		RecordStore cpStore = openStore(SESSION_PARAM_RECORD_STORE);
		try {
			param.setLabel(sessionId);
			Log.info("Adding custom parameter: " + param.getName() + ":" + param.getValue()
					+ " to session: " + sessionId);
			byte[] bytes = serializeCustomParameter(param);
			return cpStore.addRecord(bytes, 0, bytes.length);
		} catch (Exception e) {
			Log.error(e.getMessage(), e);
			throw throwUnchecked(new SessionStoreException(e.getMessage()));
		} finally {
			closeStore(cpStore);
		}
	}

	/**
	 * Each parameter object is changed to carry the event record id as its label before it is
	 * written. A failure partway through leaves the parameters already written in the store.
	 */
	void addEventCustomParameters(Vector parameters, int eventId) {
		RecordStore cpStore = openStore(EVENT_PARAM_RECORD_STORE);
		try {
			for (int i = 0; i < parameters.size(); i++) {
				Property param = (Property) parameters.elementAt(i);
				param.setLabel(String.valueOf(eventId));
				Log.info("Adding custom parameter: " + param.getName() + ":" + param.getValue()
						+ " to event: " + eventId);
				byte[] bytes = serializeCustomParameter(param);
				cpStore.addRecord(bytes, 0, bytes.length);
			}
		} catch (Exception e) {
			Log.error(e.getMessage(), e);
			throw throwUnchecked(new SessionStoreException(e.getMessage()));
		} finally {
			closeStore(cpStore);
		}
	}

	/**
	 * Deletes the first record of the ongoing store; because addSession keeps that store to one
	 * record, getOngoingSession then returns null. If the store is empty, the enumeration throws
	 * and this surfaces as SessionStoreException.
	 */
	void removeOngoingSession() {
		RecordStore ongoingStore = openStore(ONGOING_RECORD_STORE);
		try {
			int id = ongoingStore.enumerateRecords(null, null, false).nextRecordId();
			ongoingStore.deleteRecord(id);
		} catch (Exception e) {
			Log.error(e.getMessage(), e);
			throw throwUnchecked(new SessionStoreException(e.getMessage()));
		} finally {
			closeStore(ongoingStore);
		}
	}

	/**
	 * Serializes the session's identifiers, device information and start time.
	 */
	private byte[] serializeSession(ReportSession session) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// writeUTF throws NullPointerException on a null string and rejects encodings over 65535
		// bytes, so every field must be set. deserializeSession reads the fields in exactly this
		// order.
		dos.writeUTF(session.getSessionName());
		dos.writeUTF(session.getAppVersion());
		dos.writeUTF(session.getDeviceId());
		dos.writeUTF(session.getSessionId());
		dos.writeUTF(session.getDevice().getManufacturer());
		dos.writeUTF(session.getDevice().getModel());
		dos.writeUTF(session.getDevice().getCarrier());
		dos.writeLong(session.getStartTime());
		return baos.toByteArray();
	}

	/**
	 * Reads fields in serializeSession's order and wraps the result in a StoredSession carrying
	 * the record id, which deleteSession and removeSessionIfNotCurrent check for and use.
	 */
	private ReportSession deserializeSession(int id, byte[] bytes) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		DataInputStream dis = new DataInputStream(bais);
		ReportSession session = new ReportSession();

		session.setSessionName(dis.readUTF());
		session.setAppVersion(dis.readUTF());
		session.setDeviceId(dis.readUTF());
		session.setSessionId(dis.readUTF());
		String manufacturer = dis.readUTF();
		String model = dis.readUTF();
		String carrier = dis.readUTF();
		session.setStartTime(dis.readLong());
		session.setDevice(new DeviceInfo(manufacturer, model, carrier));
		return new StoredSession(session, id);
	}

	/**
	 * Layout: int type, name, category, long timestamp, int time zone offset, session id.
	 * deserializeEvent relies on this order.
	 */
	private byte[] serializeEvent(ReportEvent event) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		dos.writeInt(event.getType());
		dos.writeUTF(event.getName());
		dos.writeUTF(event.getCategory());
		dos.writeLong(event.getTimeStamp());
		dos.writeInt(event.getTimeZoneOffset());
		dos.writeUTF(event.getPayload());
		return baos.toByteArray();
	}

	/**
	 * Layout is name, int value type, the value as int or UTF depending on type, then label;
	 * deserializeCustomParameter mirrors it. Any other type fails with IOException, which callers
	 * rethrow as SessionStoreException.
	 */
	private byte[] serializeCustomParameter(Property parameter) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeUTF(parameter.getName());
		int valueType = parameter.getValueType();
		Object value = parameter.getValue();

		dos.writeInt(valueType);
		// 1: integer value, 2: string value
		switch (valueType) {
			case 1:
				// Type 1 requires an Integer value and type 2 a String; any other object gives
				// ClassCastException.
				dos.writeInt(((Integer) value).intValue());
				break;
			case 2:
				dos.writeUTF((String) value);
				break;
			default:
				throw new IOException("Invalid valueType " + valueType + " when serializing CustomParameter "
						+ parameter.getValue());
		}

		dos.writeUTF(parameter.getLabel());

		return baos.toByteArray();
	}

	/**
	 * Java evaluates constructor arguments left to right, so the reads take type, name, category,
	 * timestamp and offset in stream order. The record id comes from the store, not from the
	 * bytes. The payload, which is the owning session id, is read last, as it was written.
	 */
	private StampedRecord deserializeEvent(int id, byte[] bytes) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		DataInputStream dis = new DataInputStream(bais);
		StampedRecord record = new StampedRecord(dis.readInt(), dis.readUTF(), dis.readUTF(), id, dis
				.readLong(), dis.readInt(), null);

		record.setPayload(dis.readUTF());
		return record;
	}

	private Property deserializeCustomParameter(int id, byte[] bytes) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		DataInputStream dis = new DataInputStream(bais);
		String name = dis.readUTF();

		int valueType = dis.readInt();
		Object value;
		// 1: integer value, 2: string value
		switch (valueType) {
			case 1:
				value = new Integer(dis.readInt());
				break;
			case 2:
				value = dis.readUTF();
				break;
			default:
				throw new IOException("Invalid valueType " + valueType
						+ " when deserializing CustomParameter");
		}

		String label = dis.readUTF();

		// IdentifiedNameValue keeps the record id so that deleteCustomParameter can remove this
		// record later.
		return new IdentifiedNameValue(name, value, label, id);
	}

	/**
	 * Deletes a stored session unless it is the ongoing one; in that case it returns without doing
	 * anything. Sessions not loaded from the store throw. Each getOngoingSession call opens and
	 * reads the stores again.
	 */
	void removeSessionIfNotCurrent(ReportSession session) throws SessionStoreException {
		if (session instanceof StoredSession) {
			if (getOngoingSession() != null) {
				if (!session.getSessionId().equals(getOngoingSession().getSessionId())) {
					deleteSession(session);
					return;
				}
				return;
			} else {
				deleteSession(session);
				return;
			}
		}
		throw new SessionStoreException("Cannot remove session.");
	}

	/**
	 * Removes the session record and then the custom parameters attached to this object. Its
	 * events and the ongoing record stay in place, which is why clearRecordStoreSpace deletes the
	 * events before calling removeSessionIfNotCurrent.
	 */
	void deleteSession(ReportSession session) {
		if (session instanceof StoredSession) {
			RecordStore sessionStore = openStore(SESSION_RECORD_STORE);
			try {
				sessionStore.deleteRecord(((StoredSession) session).getId());
				deleteSessionCustomParameters(session);
			} catch (Exception e) {
				Log.error(e.getMessage(), e);
				throw throwUnchecked(new SessionStoreException(e.getMessage()));
			} finally {
				closeStore(sessionStore);
			}
		} else {
			throw throwUnchecked(new SessionStoreException("Cannot remove session."));
		}
	}

	/**
	 * Only events read from the store can be deleted, since the record id comes from
	 * StampedRecord. The custom parameters removed are those attached when the event was loaded.
	 */
	void deleteEvent(ReportEvent event) {
		if (event instanceof StampedRecord) {
			RecordStore sessionStore = openStore(EVENT_RECORD_STORE);
			try {
				sessionStore.deleteRecord(((StampedRecord) event).getId());
				deleteEventCustomParameters(event);
			} catch (Exception e) {
				Log.error(e.getMessage(), e);
				throw throwUnchecked(new SessionStoreException(e.getMessage()));
			} finally {
				closeStore(sessionStore);
			}
		} else {
			throw throwUnchecked(new SessionStoreException("Cannot remove event."));
		}
	}

	private void deleteEventCustomParameter(Property parameter) {
		deleteCustomParameter(parameter, EVENT_PARAM_RECORD_STORE);
	}

	private void deleteSessionCustomParameter(Property parameter) {
		deleteCustomParameter(parameter, SESSION_PARAM_RECORD_STORE);
	}

	/**
	 * Parameters without a stored record id are skipped without error.
	 */
	private void deleteCustomParameter(Property parameter, String storeName) {
		if (parameter instanceof IdentifiedNameValue) {
			RecordStore cpStore = openStore(storeName);
			try {
				cpStore.deleteRecord(((IdentifiedNameValue) parameter).getId());
			} catch (Exception e) {
				Log.error(e.getMessage(), e);
				throw throwUnchecked(new SessionStoreException(e.getMessage()));
			} finally {
				closeStore(cpStore);
			}
		}
	}

	/**
	 * Deletes the ongoing session's events except session starts and ends, then records that
	 * storage was cleared. There must be an ongoing session.
	 */
	void clearRecordStores() throws SessionStoreException {
		ReportSession ongoingSession = getOngoingSession();
		Vector events = getAllEvents();
		for (int i = 0; i < events.size(); i++) {
			ReportEvent event = (ReportEvent) events.elementAt(i);
			// The payload holds the owning session id, so this keeps only the ongoing session's
			// ordinary events as deletion targets.
			if (event.getPayload().equals(ongoingSession.getSessionId())
					&& event.getType() != MessageType.SESSION_START.getType()
					&& event.getType() != MessageType.SESSION_END.getType()) {
				deleteEvent(event);
			}
		}
		try {
			Config.setOptOutState(true);
		} catch (ClientException e) {
			throw new SessionStoreException(e.getMessage());
		}
	}

	/**
	 * Frees space among sessions other than the current one, in three tiers. First it trims the
	 * oldest session that has more than two events, at least two of them neither starts nor ends.
	 * Failing that, it deletes the oldest session with all its events. Failing that, it deletes up
	 * to five of the current session's oldest events. Example: A starts at 100 with five events,
	 * three of them non-system, and B starts at 50 with two events; session1 is A, session2 is B,
	 * and A is trimmed.
	 */
	void clearRecordStoreSpace() throws SessionStoreException {
		Vector s = getAllSessions();
		Log.debug("clearRecordStoreSpace: amount: " + s.size());
		if (s.size() > 0) {
			// index1 and index2 only flag whether session1 and session2 were found.
			int index1 = 0;
			int index2 = 0;
			ReportSession session1 = null;
			ReportSession session2 = null;
			ReportSession currentSession = getCurrentSession();
			String currentId;
			if (currentSession != null) {
				currentId = currentSession.getSessionId();
			} else {
				// With no ongoing session, every stored session counts as non-current unless its
				// id is "-1".
				currentId = "-1";
			}

			for (int i = 0; i < s.size(); i++) {
				ReportSession session = (ReportSession) s.elementAt(i);

				if (!currentId.equals(session.getSessionId())) {
					if (session.getEvents().size() > 2 && countNonSystemEvents(session) >= 2) {
						if (session1 != null) {
							if (session1.getStartTime() > session.getStartTime()) {
								session1 = session;
								index1 = 1;
							}
						} else {
							session1 = session;
							index1 = 1;
						}
					}
					if (session2 != null) {
						if (session2.getStartTime() > session.getStartTime()) {
							session2 = session;
							index2 = 1;
						}
					} else {
						session2 = session;
						index2 = 1;
					}
				}
			}

			if (index1 != 0) {
				Log.debug("Removing events from oldest session with events: "
						+ session1.getSessionId());
				removeEventsFromSession(session1);
			} else if (index2 != 0) {
				Log.debug("Removing oldest session: " + session2.getSessionId());
				for (int i = 0; i < session2.getEvents().size(); i++) {
					Log.debug("  -- Removing:"
							+ ((StampedRecord) session2.getEvents().elementAt(i)).getId());
					deleteEvent((ReportEvent) session2.getEvents().elementAt(i));
				}

				removeSessionIfNotCurrent(session2);
			} else {
				// Reached only when every stored session has the current id; with currentSession
				// null, each session would have become session2 unless its id is "-1".
				ReportEvent oldestEvent = null;
				Log.debug("Removing events from onGoingSession:"
						+ currentSession.getEvents().size());

				// Deletes at most five oldest events, stopping while one remains. The session is
				// reloaded each pass, since deletions are not reflected in the cached copy, and
				// its count less the event just deleted is what remains.
				for (int i = 0, j = currentSession.getEvents().size(); j > 1 && i < 5; i++, j = currentSession
						.getEvents().size() - 1) {
					// Example with three events. On the first pass j is 3, the reloaded copy still
					// lists three, one is deleted and j becomes 2. On the second pass the reload
					// lists two, one is deleted, j becomes 1 and the loop stops, leaving one
					// event.
					currentSession = getCurrentSession();
					oldestEvent = findOldestEvent(currentSession);
					deleteEvent(oldestEvent);
				}
			}
		}
	}

	/**
	 * The first event is the starting candidate even if it is a session start or end; later events
	 * of those kinds are never chosen. The session must have at least one event.
	 */
	private StampedRecord findOldestEvent(ReportSession aOnGoingSession) {
		StampedRecord oldestEvent = (StampedRecord) aOnGoingSession.getEvents().elementAt(0);
		for (int i = 1; i < aOnGoingSession.getEvents().size(); i++) {
			StampedRecord currentEvent;

			currentEvent = (StampedRecord) aOnGoingSession.getEvents().elementAt(i);
			if (currentEvent.getType() != MessageType.SESSION_START.getType()
					&& currentEvent.getType() != MessageType.SESSION_END.getType()
					&& currentEvent.getTimeStamp() < oldestEvent.getTimeStamp()) {
				oldestEvent = currentEvent;
			}
		}
		return oldestEvent;
	}

	/**
	 * Keeps session starts and ends, then appends a kind-ten marker event to the same session.
	 */
	void removeEventsFromSession(ReportSession aSession) {
		// deleteEvent changes only the store, not aSession's vector, so the indexes stay valid
		// through the loop.
		for (int i = 0; i < aSession.getEvents().size(); i++) {
			if (((ReportEvent) aSession.getEvents().elementAt(i)).getType() != MessageType.SESSION_START
					.getType()
					&& ((ReportEvent) aSession.getEvents().elementAt(i)).getType() != MessageType.SESSION_END
							.getType()) {
				Log.debug("  -- Removing:"
						+ ((StampedRecord) aSession.getEvents().elementAt(i)).getId());
				deleteEvent((ReportEvent) aSession.getEvents().elementAt(i));
			}
		}
		addEvent(new ReportEvent(MessageType.KIND_TEN.getType(), ReportEvent.FLAG_F_ALIAS,
				ReportEvent.FLAG_F, null), aSession.getSessionId());
	}

	/**
	 * Counts events that are neither session starts nor session ends.
	 */
	private static int countNonSystemEvents(ReportSession aSession) {
		int d = 0;
		for (int i = 0; i < aSession.getEvents().size(); i++) {
			if (((ReportEvent) aSession.getEvents().elementAt(i)).getType() != MessageType.SESSION_START
					.getType()
					&& ((ReportEvent) aSession.getEvents().elementAt(i)).getType() != MessageType.SESSION_END
							.getType()) {
				d++;
			}
		}
		Log.debug("Session:" + aSession.getSessionId() + " has " + aSession.getEvents().size()
				+ " all events");
		Log.debug("Session:" + aSession.getSessionId() + " has " + d + " events");
		return d;
	}

	/**
	 * Removes only the parameters attached to this object; each deletion opens and closes the
	 * event-parameter store.
	 */
	void deleteEventCustomParameters(ReportEvent event) {
		for (int i = 0; i < event.getAttributes().size(); i++) {
			Log.debug("  -- Removing Custom Param:"
					+ ((Property) event.getAttributes().elementAt(i)).getName());
			deleteEventCustomParameter((Property) event.getAttributes().elementAt(i));
		}
	}

	void deleteSessionCustomParameters(ReportSession session) {
		for (int i = 0; i < session.getAttributes().size(); i++) {
			Log.debug("  -- Removing Custom Param:"
					+ ((Property) session.getAttributes().elementAt(i)).getName());
			deleteSessionCustomParameter((Property) session.getAttributes().elementAt(i));
		}
	}

	/**
	 * Opening each store with create set makes all six exist, and each is then closed once. Config
	 * initialization failures are logged and not rethrown.
	 */
	static void initialize() {
		long time = System.currentTimeMillis();
		Log.info("Initializing record stores");
		RecordStore rootStore = openStore(ROOT_RECORD_STORE);
		RecordStore sessionParamStore = openStore(SESSION_PARAM_RECORD_STORE);
		RecordStore eventStore = openStore(EVENT_RECORD_STORE);
		RecordStore eventParamStore = openStore(EVENT_PARAM_RECORD_STORE);
		RecordStore ongoingStore = openStore(ONGOING_RECORD_STORE);
		RecordStore sessionStore = openStore(SESSION_RECORD_STORE);

		closeStore(rootStore);
		closeStore(sessionParamStore);
		closeStore(eventStore);
		closeStore(eventParamStore);
		closeStore(ongoingStore);
		closeStore(sessionStore);
		try {
			Config.initialize();
		} catch (ClientException ex) {
			Log.error(ex.getMessage(), ex);
		}
		Log.debug("Done creating SessionCache Recordstores in :"
				+ (System.currentTimeMillis() - time) + " millis");
	}

	/**
	 * Returns true as soon as the event-parameter store is listed. listRecordStores returns null
	 * when the suite has no stores, which gives false.
	 */
	boolean isInitialized() {
		String[] stores = RecordStore.listRecordStores();
		if (stores != null) {
			for (int i = 0; i < stores.length; i++) {
				if (stores[i].equals(EVENT_PARAM_RECORD_STORE))
					return true;
			}
		}
		return false;
	}

	// Throws a checked exception from a method that does not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
		// T is inferred at the call site, so the cast is unchecked and never fails. The exception
		// is thrown here, and the declared return type only lets callers write throw
		// throwUnchecked(...).
		throw (T) thrown;
	}
}
