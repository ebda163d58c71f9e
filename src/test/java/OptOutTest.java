import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class OptOutTest {

    static String savedAnalyticsFlag(GameCanvas canvas) {
        // Record 101 holds the analytics flag as its first string.
        MainCanvas.readBuffer = canvas.readRecord(101);
        MainCanvas.readPos = 0;
        return MainCanvas.readString();
    }

    @Test
    public void theOptionsToggleOptsOutAndBackIn() throws Exception {
        GameCanvas canvas = Emulator.start();
        Emulator.waitFor("the consent screen", () -> canvas.gameState == 23);
        Emulator.tap(canvas, 120, 255); // Yes
        Emulator.waitFor("the opt-out question", () -> canvas.gameState == 21);
        Emulator.tap(canvas, 120, 296); // No: keep reporting
        Emulator.toMenu(canvas, false);
        Emulator.choose(canvas, 50, 230, 4); // Options

        Emulator.tap(canvas, 170, 300); // analytics: off
        // Opting out ends the session and stops sending.
        Emulator.waitFor("the opt-out", () -> Analytics.currentSession == null);
        assertFalse(Config.isLoggingEnabled());
        assertFalse(Analytics.networkEnabled);
        assertEquals("0", savedAnalyticsFlag(canvas));
        Vector events = Analytics.recordStore.getAllEvents();
        boolean optOut = false;
        for (int i = 0; i < events.size(); i++) {
            // Type 9 is the opt-out type, the same value the pending opt-out record holds.
            optOut |= ((ReportEvent) events.elementAt(i)).getType() == 9;
        }
        assertTrue("the opt-out event is kept for sending", optOut);

        Emulator.tap(canvas, 170, 300); // analytics: on again
        // Opting back in starts a new session and saves "1".
        Emulator.waitFor("a new session", () -> Analytics.currentSession != null);
        assertTrue(Config.isLoggingEnabled());
        assertEquals("1", savedAnalyticsFlag(canvas));
    }
}
