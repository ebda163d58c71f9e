/*
 * Persists client settings in MIDP record stores, one store per name in settingKeys, and reads
 * them back with a built-in default when a store has no records. Scalar settings live in the first
 * record of their store and are written by updating that record or adding one if the store is
 * empty. Server-supplied settings are a list of name/value/type entries in "NACSettings"; getters
 * such as getMinBundleSize, isAlwaysAnonymous and getLocationMode check that list first and only
 * then fall back to the local store. Every public operation opens its store, works on it and
 * closes it in a finally block, and most failures are logged and rethrown as ClientException.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class Config {

    /**
     * Record store names; initialize opens each with the create flag, so after it runs every store
     * exists even if empty.
     */
    private static final String[] settingKeys = new String[]{
            "NACLogging",
            "NACOptInOptOut",
            "NACMinBundleSize",
            "NACMaxCacheSize",
            "NACAnonymous",
            "NACUUID",
            "NACOPTOUTSTATE",
            "NACSettings",
            "NACLocation",
            "NACAppInfo",
            "NACLoggingFrequency"
    };

    /**
     * Runs every open before any close, so a store that cannot be created raises ClientException
     * before any store is closed.
     */
    static void initialize() {
        long begin = System.currentTimeMillis();

        Log.info("Creating record stores for settings");
        RecordStore[] stores = new RecordStore[settingKeys.length];
        for (int i = 0; i < settingKeys.length; i++) {
            stores[i] = openStore(settingKeys[i]);
        }
        for (int i = 0; i < stores.length; i++) {
            closeStore(stores[i]);
        }
        Log.info("Done creating Settings Recordstores in :" +
                (System.currentTimeMillis() - begin) + " millis");
    }

    /**
     * @param store The store to be cleared.
     * @throws ClientException if the records cannot be deleted
     */
    private static void clearRecords(RecordStore store) throws ClientException {
        // Walks the enumeration by record id and deletes each one; any failure is logged and
        // rethrown as a ClientException carrying only the message.
        try {
            RecordEnumeration recordEnumeration = store.enumerateRecords(null, null, false);
            while (recordEnumeration.hasNextElement()) {
                int nextId = recordEnumeration.nextRecordId();
                store.deleteRecord(nextId);
            }
        } catch (Exception e) {
            Log.error(e.getMessage(), e);
            throw new ClientException(e.getMessage());
        }
    }

    /**
     * The create flag makes a missing store come back empty instead of failing; the caller owns
     * the returned store and must close it.
     */
    private static RecordStore openStore(String name) {
        try {
            return RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            throw new ClientException("Could not open RecordStore: " + name);
        }
    }

    private static void closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new ClientException("Could not close RecordStore");
        }
    }

    static void setLoggingEnabled(boolean enabled) {
        writeBooleanSetting(enabled, "NACLogging");
    }

    /**
     * An empty store gives true, so logging counts as enabled until something is written.
     */
    static boolean isLoggingEnabled() {
        return readBooleanSetting("NACLogging", true);
    }

    static void setOptOutState(boolean optedOut) {
        writeBooleanSetting(optedOut, "NACOPTOUTSTATE");
    }

    /**
     * An empty store gives false.
     */
    static boolean getOptOutState() {
        return readBooleanSetting("NACOPTOUTSTATE", false);
    }

    /**
     * Both this and saveOptOut write the one record of "NACOptInOptOut", so the later call
     * replaces the earlier; loadOptInRecord reads it back.
     */
    static void saveOptIn() {
        writeOptInRecord("optIn", MessageType.SESSION_START.getType());
    }

    static void saveOptOut() {
        writeOptInRecord("optOut", MessageType.SESSION_END.getType());
    }

    /**
     * Record layout is an int message type followed by a UTF name; loadOptInRecord reads the
     * fields in this same order.
     */
    private static void writeOptInRecord(String name, int messageType) {
        RecordStore store = openStore("NACOptInOptOut");
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(messageType);
            dataOutputStream.writeUTF(name);

            byte[] packed = byteArrayOutputStream.toByteArray();

            // Overwrites the first enumerated record when one exists, otherwise adds one, so a
            // store that starts empty never holds more than one record.
            if (store.getNumRecords() > 0) {
                final int recordId = store.enumerateRecords(null, null, false).nextRecordId();
                store.setRecord(recordId, packed, 0, packed.length);
            } else {
                store.addRecord(packed, 0, packed.length);
            }
        } catch (Exception e) {
            Log.error(e.getMessage(), e);
            throw new ClientException(e.getMessage(), e);
        } finally {
            closeStore(store);
        }
    }

    /**
     * Returns the stored name with its message type boxed as an Integer, or null when the store is
     * empty.
     */
    static NamedValue loadOptInRecord() {
        RecordStore store = openStore("NACOptInOptOut");
        try {
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(
                        store.enumerateRecords(null, null, false).nextRecord());
                DataInputStream dataInputStream = new DataInputStream(inputStream);
                int messageType = dataInputStream.readInt();
                String name = dataInputStream.readUTF();
                return new NamedValue(name, new Integer(messageType));
            }
        } catch (Exception e) {
            Log.error(e.getMessage(), e);
            throw new ClientException(e.getMessage(), e);
        } finally {
            closeStore(store);
        }
        return null;
    }

    /**
     * Deletes only the first enumerated record.
     */
    static void clearOptInRecord() {
        RecordStore store = openStore("NACOptInOptOut");
        try {
            if (store.getNumRecords() > 0) {
                final int recordId = store.enumerateRecords(null, null, false).nextRecordId();
                store.deleteRecord(recordId);
            }
        } catch (Exception e) {
            Log.error(e.getMessage(), e);
            throw new ClientException(e.getMessage(), e);
        } finally {
            closeStore(store);
        }
    }

    /**
     * Server entry wins, then the local store, then 20; e.g. a server "minBundleSize" of "30"
     * gives 30, while no server entry and an empty local store give 20.
     */
    static int getMinBundleSize() {
        int value = readMinBundleSize();
        if (value != -1) {
            return value;
        }
        return readIntSetting("NACMinBundleSize", 20);
    }

    /**
     * Same lookup order as getMinBundleSize, with 25 as the final default.
     */
    static int getMaxCacheSize() {
        int value = readMaxCacheSize();
        if (value != -1) {
            return value;
        }
        return readIntSetting("NACMaxCacheSize", 25);
    }

    /**
     * A server "alwaysAnonymous" can only force true; when it is absent or false the local value
     * is used, and an empty local store gives true.
     */
    static boolean isAlwaysAnonymous() {
        boolean alwaysAnonymous = readAlwaysAnonymous();
        if (!alwaysAnonymous) {
            return readBooleanSetting("NACAnonymous", true);
        }
        return alwaysAnonymous;
    }

    /**
     * disableLocation in the server settings forces OFF. Otherwise the local value is used,
     * and its default 0 equals OFF's mode.
     */
    static int getLocationMode() {
        boolean disabled = readDisableLocation();
        if (!disabled) {
            return readIntSetting("NACLocation", 0);
        } else {
            return LocationMode.OFF.getMode();
        }
    }

    /**
     * An empty store gives 1.
     */
    static int getLoggingFrequency() {
        return readIntSetting("NACLoggingFrequency", 1);
    }

    /**
     * Replaces the whole store with exactly two records, "appKey" then "appVersion", each stored
     * as a UTF name followed by a UTF value.
     */
    static void saveAppInfo(String appKey, String appVersion) {
        RecordStore store = openStore("NACAppInfo");
        try {
            clearRecords(store);

            NamedValue namedValueAppKey = new NamedValue("appKey", appKey);
            NamedValue namedValueAppVersion = new NamedValue("appVersion", appVersion);

            byte[] rawData = serializeAppInfo(namedValueAppKey);
            store.addRecord(rawData, 0, rawData.length);

            rawData = serializeAppInfo(namedValueAppVersion);
            store.addRecord(rawData, 0, rawData.length);
        } catch (Exception e) {
            Log.error(e.getMessage(), e);
            throw new ClientException(e.getMessage(), e);
        } finally {
            closeStore(store);
        }
    }

    static String getAppInfo(String key) {
        RecordStore store = openStore("NACAppInfo");
        try {
            // Returns the value of the first record whose name equals key; when nothing matches it
            // returns the four-letter string "null", not a null reference.
            RecordEnumeration cursor = store.enumerateRecords(null, null, false);
            while (cursor.hasNextElement()) {
                NamedValue setting =
                        deserializeAppInfo(store.getRecord(cursor.nextRecordId()));

                if (setting.getName().equals(key)) {
                    return (String) setting.getValue();
                }
            }
        } catch (Exception e) {
            Log.error(e.getMessage(), e);
            throw new ClientException(e.getMessage());
        } finally {
            closeStore(store);
        }
        return "null";
    }

    /**
     * Stores the flag as a single byte; the update-or-add step keeps it in the first record.
     */
    private static void writeBooleanSetting(boolean value, String recordName) {
        RecordStore store = openStore(recordName);
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(value);
            byte[] packed = byteArrayOutputStream.toByteArray();

            if (store.getNumRecords() > 0) {
                final int recordId = store.enumerateRecords(null, null, false).nextRecordId();
                store.setRecord(recordId, packed, 0, packed.length);
            } else {
                store.addRecord(packed, 0, packed.length);
            }
        } catch (Exception e) {
            Log.error(e.getMessage(), e);
            throw new ClientException(e.getMessage(), e);
        } finally {
            closeStore(store);
        }
    }

    /**
     * Only an empty store yields defaultValue; an existing record that cannot be read is logged
     * and rethrown as ClientException.
     */
    private static boolean readBooleanSetting(String recordName, boolean defaultValue) {
        RecordStore store = openStore(recordName);
        try {
            if (store != null && store.getNumRecords() > 0) {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(
                        store.enumerateRecords(null, null, false).nextRecord());
                DataInputStream dataInputStream = new DataInputStream(inputStream);
                return dataInputStream.readBoolean();
            }
        } catch (Exception e) {
            Log.error(e.getMessage(), e);
            throw new ClientException(e.getMessage(), e);
        } finally {
            closeStore(store);
        }
        return defaultValue;
    }

    /**
     * Reads the first four bytes of the first record as a big-endian int; only an empty store
     * yields defaultValue.
     */
    private static int readIntSetting(String recordName, int defaultValue) {
        RecordStore store = openStore(recordName);
        try {
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(
                        store.enumerateRecords(null, null, false).nextRecord());
                DataInputStream dataInputStream = new DataInputStream(inputStream);
                return dataInputStream.readInt();
            }
        } catch (Exception e) {
            Log.error(e.getMessage(), e);
            throw new ClientException(e.getMessage(), e);
        } finally {
            closeStore(store);
        }
        return defaultValue;
    }

    /**
     * A load failure is logged and treated like a missing UUID. A new one is built by createUuid,
     * passed through Sha1Util.toUrlSafeBase64 and saved. If saving fails the new value is still
     * returned, so a later call will build a different one.
     */
    static String getUuid() {
        String uuid = null;
        try {
            uuid = loadUuid();
        } catch (ClientException e) {
            Log.error("There was an error while loading the UUID", e);
        }
        if (uuid == null) {
            String nondecodedUuid = createUuid();
            uuid = Sha1Util.toUrlSafeBase64(nondecodedUuid);
            try {
                saveUuid(uuid);
            } catch (ClientException e) {
                Log.error("There was an error while saving the UUID", e);
            }
        }
        return uuid;
    }

    /**
     * After this, the next getUuid call creates and stores a new identifier.
     */
    static void clearUuid() throws ClientException {
        RecordStore store = openStore("NACUUID");
        try {
            clearRecords(store);
        } catch (Exception e) {
            Log.error(e.getMessage(), e);
            throw new ClientException(e.getMessage());
        } finally {
            closeStore(store);
        }
    }

    static void saveUuid(String uuid) throws ClientException {
        RecordStore store = openStore("NACUUID");
        try {
            // getBytes uses the platform default encoding, and loadUuid decodes with the same
            // default.
            byte[] rawData = uuid.getBytes();

            if (store.getNumRecords() > 0) {
                final int recordId = store.enumerateRecords(null, null, false).nextRecordId();
                store.setRecord(recordId, rawData, 0, rawData.length);
            } else {
                store.addRecord(rawData, 0, rawData.length);
            }
        } catch (RecordStoreException e) {
            Log.error(e.getMessage(), e);
            throw new ClientException("Could not save UUID", e);
        } finally {
            closeStore(store);
        }
    }

    /**
     * Returns null when the store has no records, which is what makes getUuid create one.
     */
    private static String loadUuid() throws ClientException {
        RecordStore store = openStore("NACUUID");
        try {
            if (store != null && store.getNumRecords() > 0) {
                return new String(store.enumerateRecords(null, null, false).nextRecord());
            }
        } catch (RecordStoreException e) {
            Log.error(e.getMessage(), e);
            throw new ClientException("Could not load UUID", e);
        } finally {
            closeStore(store);
        }
        return null;
    }

    /**
     * The DeviceProperties.getImei value is used only when isAlwaysAnonymous is false. Otherwise,
     * or when that value is null, the result is the current time followed by nextLong, nextInt and
     * nextLong from a Random seeded with the time.
     */
    private static String createUuid() {
        String imei = null;
        try {
            if (!isAlwaysAnonymous()) {
                imei = DeviceProperties.getImei();
            }
        } catch (ClientException e) {
            Log.error("There was an error while loading the Anonymous state", e);
        }
        if (imei == null) {
            Random random = new Random(System.currentTimeMillis());
            imei = "" + System.currentTimeMillis() + "" + random.nextLong() + random.nextInt() + random.nextLong();
        }
        return imei;
    }

    /**
     * Deserializes every record in enumeration order; with no comparator that order is left to the
     * record store. An empty store gives an empty Vector, never null.
     */
    static Vector loadSettings() {
        Vector settings = new Vector();
        RecordStore store = openStore("NACSettings");
        try {
            if (store.getNumRecords() > 0) {
                RecordEnumeration cursor = store.enumerateRecords(null, null, false);
                while (cursor.hasNextElement()) {
                    SettingEntry setting =
                            deserializeSetting(store.getRecord(cursor.nextRecordId()));

                    settings.addElement(setting);
                }
            }
        } catch (Exception e) {
            Log.error(e.getMessage(), e);
            throw new ClientException(e.getMessage());
        } finally {
            closeStore(store);
        }
        return settings;
    }

    /**
     * Null input only logs and an empty Vector leaves the stored entries untouched; a non-empty
     * Vector replaces every record with one record per entry.
     */
    static void saveSettings(Vector settings) {
        if (settings == null) {
            Log.info("CSS Configuration is null");
            return;
        } else {
            Log.info("Saving CSS Configuration");
        }
        RecordStore store = openStore("NACSettings");
        try {
            if (settings != null && settings.size() > 0) {
                clearRecords(store);

                for (int i = 0; i < settings.size(); i++) {
                    SettingEntry setting = (SettingEntry) settings.elementAt(i);
                    Log.info("Saving settings: " + setting.getName() + " : " + setting.getValue());
                    byte[] rawData = serializeSetting(setting);

                    store.addRecord(rawData, 0, rawData.length);
                }
            }
        } catch (Exception e) {
            Log.error(e.getMessage(), e);
            throw new ClientException(e.getMessage());
        } finally {
            closeStore(store);
        }
    }

    /**
     * Reloads the whole settings store and returns the value of the first "last_server" entry, or
     * null if there is none.
     */
    static String getLastServer() {

        Vector css = Config.loadSettings();
        String lastServer = null;

        for (int i = 0; i < css.size(); i++) {
            SettingEntry setting = (SettingEntry) css.elementAt(i);
            if (setting.getName().equals("last_server")) {
                lastServer = (String) setting.getValue();
                break;
            }
        }

        return lastServer;
    }

    /**
     * Returns the first "minBundleSize" value that parses as an int, skipping malformed ones, or
     * -1 when none parses. A stored "-1" therefore looks the same as a missing entry to
     * getMinBundleSize.
     */
    static int readMinBundleSize() {
        Vector css = Config.loadSettings();
        for (int i = 0; i < css.size(); i++) {
            SettingEntry setting = (SettingEntry) css.elementAt(i);
            if (setting.getName().equals("minBundleSize")) {
                try {
                    String val = (String) setting.getValue();
                    return Integer.parseInt(val);
                } catch (Exception e) {
                    // malformed value: keep looking
                }
            }
        }

        return -1;
    }

    /**
     * Same scan as readMinBundleSize for "maxCacheSize", with -1 as the not-found result.
     */
    static int readMaxCacheSize() {
        Vector css = Config.loadSettings();
        for (int i = 0; i < css.size(); i++) {
            SettingEntry setting = (SettingEntry) css.elementAt(i);
            if (setting.getName().equals("maxCacheSize")) {
                try {
                    String val = (String) setting.getValue();
                    return Integer.parseInt(val);
                } catch (Exception e) {
                    // malformed value: keep looking
                }
            }
        }

        return -1;
    }

    /**
     * Matches only the exact strings "1" or "true", so "TRUE" or "yes" count as false.
     */
    static boolean readAlwaysAnonymous() {
        Vector css = Config.loadSettings();
        for (int i = 0; i < css.size(); i++) {
            SettingEntry setting = (SettingEntry) css.elementAt(i);
            if (setting.getName().equals("alwaysAnonymous")
                    && ("1".equals(setting.getValue()) || "true".equals(setting.getValue()))) {
                return true;
            }
        }
        return false;
    }

    static boolean readDisableLocation() {
        Vector css = Config.loadSettings();
        for (int i = 0; i < css.size(); i++) {
            SettingEntry setting = (SettingEntry) css.elementAt(i);
            if (setting.getName().equals("disableLocation")
                    && ("1".equals(setting.getValue()) || "true".equals(setting.getValue()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sixty thousand milliseconds; expirationDelta is counted in minutes.
     */
    private static long minute = 1000 * 60;

    /**
     * Valid only when both "expirationDelta" and "date_saved" are non-zero and now is before
     * date_saved plus delta minutes. For example, saved at 1000000 with delta 5 stays valid until
     * 1300000. Later duplicate entries overwrite earlier ones, and a non-numeric value throws
     * NumberFormatException out of this method.
     */
    static boolean isCssExpired() {
        long expirationDeltaMillis = 0;
        long savedDateMillis = 0;
        Vector css = Config.loadSettings();
        if (css.size() > 0) {
            for (int i = 0; i < css.size(); i++) {
                if (((SettingEntry) css.elementAt(i)).getName().equals("expirationDelta")) {
                    expirationDeltaMillis = Long.parseLong(((String) ((SettingEntry) css.elementAt(i)).getValue()));
                } else if (((SettingEntry) css.elementAt(i)).getName().equals("date_saved")) {
                    savedDateMillis = Long.parseLong((String) ((SettingEntry) css.elementAt(i)).getValue());
                }
            }
            if (expirationDeltaMillis != 0 && savedDateMillis != 0
                    && System.currentTimeMillis() < (savedDateMillis + (expirationDeltaMillis * minute))) {
                Log.debug("CSS is still valid for "
                        + (((savedDateMillis + (expirationDeltaMillis * minute)) - System.currentTimeMillis()) / minute)
                        + " milliseconds");
                return false;
            }
        }
        Log.info("CSS is expired or not available");

        return true;
    }

    /**
     * Field order is UTF name, UTF value, int type; it must match serializeSetting.
     */
    private static SettingEntry deserializeSetting(byte[] rawData)
            throws IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(rawData);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

        return new SettingEntry(dataInputStream.readUTF(),
                dataInputStream.readUTF(), dataInputStream.readInt());
    }

    private static byte[] serializeSetting(SettingEntry setting)
            throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream.writeUTF(setting.getName());
        // The value must be a String or the cast throws; writeUTF rejects strings whose encoded
        // form exceeds 65535 bytes.
        dataOutputStream.writeUTF((String) setting.getValue());
        dataOutputStream.writeInt(setting.getType());
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Same name/value layout as a setting record but without the type int; deserializeAppInfo
     * reads the two UTF strings back in this order.
     */
    private static byte[] serializeAppInfo(NamedValue appInfo)
            throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream.writeUTF(appInfo.getName());
        dataOutputStream.writeUTF((String) appInfo.getValue());
        return byteArrayOutputStream.toByteArray();

    }

    private static NamedValue deserializeAppInfo(byte[] rawData)
            throws IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(rawData);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        return new NamedValue(dataInputStream.readUTF(),
                dataInputStream.readUTF());
    }

}
