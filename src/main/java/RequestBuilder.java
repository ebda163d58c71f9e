import java.util.Vector;

class RequestBuilder {
    
    /**
     * Appends device and application parameters to a request URL.
     * @param baseUrl URL to append the parameters to.
     * @return string for HTTP GET query.
     */
    public static String buildRequestUrl(String baseUrl) {
        // Every parameter starts with "&", so baseUrl must already hold the query start. Values
        // are appended without URL encoding.
        StringBuffer request = new StringBuffer(baseUrl);
        
        //MNC and MCC params
        String mccMnc = DeviceProperties.getMncMcc();
        // The first three characters become mcc and the rest become mnc, e.g. "24491" gives
        // mcc=244, mnc=91; null, the text "null" or shorter strings omit both parameters.
        if (mccMnc != null && !mccMnc.equals("null") && mccMnc.length() > 3) {
            request.append("&mcc=").append(mccMnc.substring(0, 3));
            request.append("&mnc=").append(mccMnc.substring(3));
        }
        
        //SMSC param
        request.append("&smsc=").append(DeviceProperties.getSmscAddress());
        
        //DEVICE param
        request.append("&device=").append(DeviceProperties.getPlatform());

        //APP_TYPE param
        request.append("&appType=").append(AppTypeLoader.loadAppType("nokia"));
        
        //NAC_VERSION param
        request.append("&nacVersion=").append("j2me%20").append("2.1.5");

        //PLATFORM_VERSION param
        request.append("&platformVersion=").append(DeviceProperties.getPlatformVersion());
        
        //PLATFORM_TYPE param
        request.append("&platformType=").append("S40");

        //PROTOCOL_VERSION param
        request.append("&protocolVersion=").append("2");

        //app name
        try {
            // "&appName=" is appended before the lookup can throw, so a failure leaves the key
            // with an empty value; the same applies to appVersion.
            request.append("&appName=").append(Config.getAppInfo("appKey"));
        } catch (ClientException ex) {
            Log.error("Failed to get app key", ex);
        }

        //app version
        try {
            request.append("&appVersion=").append(Config.getAppInfo("appVersion"));
        } catch (ClientException ex) {
            Log.error("Failed to get app version", ex);
        }
        
        Log.info("CCS REQUEST: " + request.toString());
        return request.toString();
    }
    
    /**
     * Parses a JSON response into settings entries.
     * @param response JSON string.
     * @return vector of data to be saved into settings.
     */
    public static Vector parseSettings(String response) {
        Vector settings = new Vector();
        
        Log.debug("HTTP RESPONSE: " + response);

        // A top-level value that is not a JSON object fails the cast with a ClassCastException.
        JsonObject data = (JsonObject)JsonParser.parse(response).getTarget();
        if (data != null) {    
            //error answer
            JsonObject error = (JsonObject)data.lookup("error");
            // An error answer yields an empty vector, so no settings are saved.
            if (error != null) {
                Log.info("Received error response: " + error.getString("code") + ", " + error.getString("message"));
            } else {
                //logging section
                JsonObject logging = (JsonObject)data.lookup("logging");
                if (logging != null) {
                    settings.addElement(new SettingEntry("disableLocation", logging.getString("disableLocation"), SettingEntry.KIND_POLICY));
                    settings.addElement(new SettingEntry("alwaysAnonymous", logging.getString("alwaysAnonymous"), SettingEntry.KIND_POLICY));
                    settings.addElement(new SettingEntry("frequencyCapping", logging.getString("frequencyCapping"), SettingEntry.KIND_POLICY));
                    settings.addElement(new SettingEntry("type", logging.getString("type"), SettingEntry.KIND_POLICY));
                }
                
                //storage section
                JsonObject storage = (JsonObject)data.lookup("storage");
                if (storage != null) {
                    settings.addElement(new SettingEntry("minBundleSize", storage.getString("minBundleSize"), SettingEntry.KIND_POLICY));
                    settings.addElement(new SettingEntry("minSendingInterval", storage.getString("minSendingInterval"), SettingEntry.KIND_POLICY));
                    settings.addElement(new SettingEntry("maxCacheSize", storage.getString("maxCacheSize"), SettingEntry.KIND_POLICY));
                }
                
                //server section + metadata
                JsonObject server = (JsonObject)data.lookup("server");
                if (server != null) {
                    settings.addElement(new SettingEntry("version", server.getString("version"), SettingEntry.KIND_VERSION));
                    settings.addElement(new SettingEntry("expirationDelta", server.getString("expiration"), SettingEntry.KIND_META));
                    // The save time is the local clock in milliseconds when the response is
                    // parsed.
                    settings.addElement(new SettingEntry("date_saved", String.valueOf(System.currentTimeMillis()), SettingEntry.KIND_META));
                    // last_server is only added when the uri is not blank.
                    if (!JsonUtils.isBlank(server.getString("uri")))
                        settings.addElement(new SettingEntry("last_server", server.getString("uri"), SettingEntry.KIND_SERVER));
                }
            }
        }
        
        return settings;
    }
    
}
