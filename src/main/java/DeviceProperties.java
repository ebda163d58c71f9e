/*
 * Reads device details from system properties for the report payload: platform name and version,
 * SMSC, network codes, cell and LAC, time zone, IMEI hash and battery level. Each getter queries
 * System.getProperty afresh and nothing is cached, so results can differ between calls. Lookups
 * that know two SIM slots try a single-SIM or sim1 property first and fall back to sim2, with
 * isMultiSim and isSim2Present deciding this from the multisim MNC properties. Several getters
 * return the literal text "null" rather than null when nothing is found.
 */
import java.util.TimeZone;
import java.util.Vector;

class DeviceProperties {

    DeviceProperties() {
    }

    static String getPlatform() {

        // Returns the text before the first "/" of the platform property, e.g. "X/1.0" gives "X".
        // A "/" at index 0 is not treated as a separator, so the whole string is returned. A
        // missing property gives the literal text "null", as the SMSC and MNC lookups do.
        return parsePlatformName(System.getProperty("microedition.platform"));
    }

    static String getPlatformVersion() {
        // Returns the text after the first "/", e.g. "X/1.0" gives "1.0". Without a separator the
        // whole platform string comes back, and a missing property gives null, which the payload
        // leaves out.
        return parsePlatformVersion(System.getProperty("microedition.platform"));
    }

    private static String parsePlatformName(String aName) {
        Log.debug("Device info: " + aName);
        if (aName == null) {
            return "null";
        } else if (aName.indexOf("/") > 0) {
            return new String(aName.substring(0, aName.indexOf("/")));
        } else {
            return aName;
        }
    }

    private static String parsePlatformVersion(String aName) {
        if (aName != null && aName.indexOf("/") > 0) {
            return new String(aName.substring(aName.indexOf("/") + 1));
        } else {
            return aName;
        }
    }

    /**
     * Tries the generic SMSC property, then sim1, then sim2, keeping the first non-null one; with
     * none set it returns the text "null", not null.
     */
    static String getSmscAddress() {
        String sAddress = null;
        sAddress = System.getProperty("wireless.messaging.sms.smsc");
        if (sAddress == null) {
            sAddress = System.getProperty("com.nokia.multisim.smsc.sim1");
        }
        if (sAddress == null) {
            sAddress = System.getProperty("com.nokia.multisim.smsc.sim2");
        }

        Log.debug("SMSC: " + sAddress);

        if (sAddress == null) {
            return "null";
        } else {
            return sAddress;

        }
    }

    /**
     * Uses the same fallback order as getSmscAddress over the MNC properties and yields a single
     * value, whereas getMnc can report two.
     */
    static String getMncMcc() {
        String mncMcc = null;
        mncMcc = System.getProperty("com.nokia.mid.mnc");
        if (mncMcc == null) {
            mncMcc = System.getProperty("com.nokia.multisim.mnc.sim1");
        }
        if (mncMcc == null) {
            mncMcc = System.getProperty("com.nokia.multisim.mnc.sim2");
        }
        Log.debug("MNCMCC:" + mncMcc);
        if (mncMcc == null) {
            return "null";
        } else {
            return mncMcc;
        }
    }

    /**
     * Joins at most the first two candidates with a comma: primary missing, sim1 "01" and sim2
     * "02" give "01,02"; with three candidates the third is dropped. No candidates give the text
     * "null".
     */
    static String getMnc() {
        Vector candidates = getMncCandidates();
        if (candidates.size() > 0) {
            if (candidates.size() == 1) {
                return (String) candidates.elementAt(0);
            } else {
                return (String) candidates.elementAt(0) + "," + (String) candidates.elementAt(1);
            }
        } else {
            return "null";
        }
    }

    /**
     * Sim1 and sim2 are each skipped only when they equal the primary value, so with the primary
     * missing and both SIMs reporting "01" the list holds "01" twice and getMnc gives "01,01".
     */
    private static Vector getMncCandidates() {
        Vector mncCandidates = new Vector();
        String primary = System.getProperty("com.nokia.mid.mnc");
        if (primary != null) {
            mncCandidates.addElement(primary);
        }
        String sim1 = System.getProperty("com.nokia.multisim.mnc.sim1");
        if ((sim1 != null) && (!sim1.equals(primary))) {
            mncCandidates.addElement(sim1);
        }
        String sim2 = System.getProperty("com.nokia.multisim.mnc.sim2");
        if ((sim2 != null) && (!sim2.equals(primary))) {
            mncCandidates.addElement(sim2);
        }
        return mncCandidates;
    }

    static String getCellMccMnc() {
        Log.debug("Getting cell id information...");
        try {
            String cellId = null;
            // Only the NETWORK and CELL location modes report a network ID; any other mode returns
            // null before a property is read.
            if ((Config.getLocationMode() != LocationMode.NETWORK.getMode()) && (Config.getLocationMode() != LocationMode.CELL.getMode())) {
                return null;
            }
            if (isMultiSim()) {
                cellId = System.getProperty("com.nokia.multisim.networkID.sim1");
                if (cellId == null && isSim2Present()) {
                    cellId = System.getProperty("com.nokia.multisim.networkID.sim2");
                }
            } else {
                cellId = System.getProperty("com.nokia.mid.networkID");
            }
            Log.debug("Cell MCCMNC: " + cellId);
            return cellId;
        } catch (ClientException lan) {
            Log.error(lan.getMessage(), lan);
        }
        return null;
    }

    static int getTimeZoneOffset() {
        return formatTimeZoneOffset(TimeZone.getDefault());
    }

    /**
     * Converts the raw offset, which leaves out daylight saving, to minutes and packs it as hours
     * times 100 plus minutes: +5:30 is 330 minutes, giving 30 + 500 = 530. Negative offsets keep
     * the sign on both parts, so -3:30 is -210, giving -30 + -300 = -330.
     */
    static int formatTimeZoneOffset(TimeZone tz) {
        int offset = tz.getRawOffset() / (1000 * 60);
        int absTz = offset % 60 + offset / 60 * 100;
        return absTz;

    }

    static String getImei() {
        return System.getProperty("com.nokia.mid.imei");
    }

    /**
     * Passes the IMEI to Sha1Util.toHexString and returns that text; a device with no IMEI
     * property gives null.
     */
    static String getHashedImei() {
        String fetched = getImei();
        if (fetched != null) {
            Log.debug("IMEI: " + fetched);
            return Sha1Util.toHexString(fetched);
        } else {
            return null;
        }
    }

    /**
     * Parses the digits before the first "%" of a level such as "35%". Levels below 10 give false,
     * so "9%" blocks and "10%" allows; a missing property, or one with no "%" after index 0,
     * counts as ok.
     */
    static boolean isBatteryOk() {
        boolean canUpload = true;
        String level = System.getProperty("com.nokia.mid.batterylevel");
        if (level != null && level.indexOf("%") > 0) {
            int batteryLevel = Integer.parseInt(level.substring(0, level.indexOf("%")));
            Log.debug("Battery Level: " + batteryLevel);
            if (batteryLevel < 10) {
                canUpload = false;
            } else {
                canUpload = true;
            }

        } else {
            Log.debug("Battery Level: N/A");
        }
        return canUpload;
    }

    static String getLac() {
        Log.debug("Getting LAC information...");
        String lac = null;
        // In multi-SIM mode sim1 is read first and sim2 only when the sim2 MNC property exists;
        // otherwise the single-SIM property is used. getCellId follows the same order.
        if (isMultiSim()) {
            lac = System.getProperty("com.nokia.multisim.lac.sim1");
            if (lac == null && isSim2Present()) {
                lac = System.getProperty("com.nokia.multisim.lac.sim2");
            }
        } else {
            lac = System.getProperty("com.nokia.mid.lac");

        }
        Log.debug("LAC: " + lac);

        return lac;

    }

    static String getCellId() {

        Log.debug("Getting CELL ID information...");
        String cellId = null;

        if (isMultiSim()) {
            cellId = System.getProperty("com.nokia.multisim.cellid.sim1");
            if (cellId == null && isSim2Present()) {
                cellId = System.getProperty("com.nokia.multisim.cellid.sim2");
            }
        } else {
            cellId = System.getProperty("com.nokia.mid.cellid");
        }

        Log.debug("Cell ID: " + cellId);

        return cellId;
    }

    /**
     * Multi-SIM mode holds when either multisim MNC property is set, so a device where only sim2
     * reports still counts.
     */
    private static boolean isMultiSim() {
        String sim1 = System.getProperty("com.nokia.multisim.mnc.sim1");
        String sim2 = System.getProperty("com.nokia.multisim.mnc.sim2");
        if (sim1 == null && sim2 == null) {
            return false;
        } else {
            return true;
        }
    }

    private static boolean isSim2Present() {
        if (System.getProperty("com.nokia.multisim.mnc.sim2") != null) {
            return true;
        } else {
            return false;
        }
    }
}
