/**
 * The game's data store handle; one instance per store and version pair is kept.
 */
class DataStore {
    private static DataStore instance;

    private final int store;
    private final int version;

    private DataStore(int store, int version) {
        this.store = store;
        this.version = version;
    }

    static synchronized DataStore getInstance(int store, int version) {
        // Only the last pair asked for is kept, so switching back to an earlier pair builds a new
        // object.
        if (instance == null || instance.store != store || instance.version != version) {
            instance = new DataStore(store, version);
        }
        return instance;
    }
}
