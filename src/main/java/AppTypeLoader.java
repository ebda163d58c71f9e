/*
 * Reads an app type from the first line of a classpath resource, keeps the given fallback when the
 * resource is absent or reading throws, and logs the result; loadAppType opens the stream and
 * closes it, while readFirstLine only consumes characters.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class AppTypeLoader {

    static String loadAppType(String fallbackAppType) {
        String appType = fallbackAppType;
        InputStream inputStream = null;
        try {
            Runtime rt = Runtime.getRuntime();
            Class cls = rt.getClass();
            // The path starts with a slash, so Class.getResourceAsStream resolves it from the
            // classpath root rather than from the Runtime class's package.
            inputStream = cls.getResourceAsStream("/com/nokia/nac/app-type.txt");
            if (inputStream != null) {
                // An empty resource makes readFirstLine return null, so the result is then null
                // rather than the fallback.
                appType = readFirstLine(inputStream);
                inputStream.close();
            }
        } catch (Exception e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }

        Log.info("appType: " + appType);
        return appType;
    }

    private static String readFirstLine(InputStream inputStream) throws IOException {
        StringBuffer value = new StringBuffer();
        // Decodes with the platform default charset and stops at the first CR or LF, so for CRLF
        // text the LF is never read.
        InputStreamReader isr = new InputStreamReader(inputStream);
        int ch;
        while ((ch = isr.read()) != -1) {
            if ((char) ch == '\r') {
                return value.toString();
            }
            if ((char) ch == '\n') {
                return value.toString();
            }
            value.append((char) ch);
        }
        if (value.length() > 0) {
            return value.toString();
        }
        return null;
    }
}
