import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DeclineTest {

    @Test
    public void decliningOnTheConsentScreenRecordsAPendingOptOut() throws Exception {
        // This start leaves the manifest's analytics setting in place, so the consent screen
        // appears.
        GameCanvas canvas = Emulator.start();
        Emulator.waitFor("the consent screen", () -> canvas.gameState == 23);
        Emulator.tap(canvas, 120, 310); // No
        Emulator.waitFor("the loading bar", () -> canvas.gameState == 15);
        assertFalse(Config.isLoggingEnabled());
        // Declining keeps a pending opt-out record even though no session is started.
        NamedValue pending = Config.loadOptInRecord();
        assertNotNull(pending);
        assertEquals("optOut", pending.getName());
        assertNull(Analytics.currentSession);
        // The analytics flag saved in record 101 becomes "0".
        assertEquals("0", OptOutTest.savedAnalyticsFlag(canvas));
    }
}
