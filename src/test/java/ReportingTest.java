import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.junit.Test;

public class ReportingTest {

    static GameCanvas canvas;

    /**
     * Runs once for the class. The test needs reporting on, so it accepts consent, answers No to
     * opting out, and only then lets the game load.
     */
    @BeforeClass
    public static void consent() throws Exception {
        canvas = Emulator.start(); // ANALYTICS=1
        Emulator.waitFor("the consent screen", () -> canvas.gameState == 23);
        Emulator.tap(canvas, 120, 255); // Yes
        Emulator.waitFor("the opt-out question", () -> canvas.gameState == 21);
        Emulator.tap(canvas, 120, 296); // No: keep reporting
        Emulator.waitFor("the loading bar", () -> canvas.gameState == 15);
    }

    /** The uploads the stand-in reporting server has decoded so far. */
    static String collected() throws Exception {
        return Emulator.get("https://analytics.example/nac/collected");
    }

    /**
     * Polls until an upload contains the text. A failed request counts as not yet, so the wait
     * does not fail while nothing has been collected.
     */
    static void waitForUpload(String text) throws Exception {
        Emulator.waitFor("an upload with " + text, () -> {
            try {
                return collected().contains(text);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void theSessionsEventsReachTheReportingServerAndExitClosesIt() throws Exception {
        // The session id ties this run's uploads to what the server collected.
        String session = Analytics.currentSession.getSessionId();
        waitForUpload(session);
        String upload = collected();
        assertTrue(upload.contains("\"Game Started\""));
        assertTrue(upload.contains("\"monstertruck\""));
        assertNotNull(Config.getLastServer());
        // exit: the session is closed and uploaded
        Emulator.toMenu(canvas, false);
        // Exit asks first. The test declines once, then confirms, so both answers are covered.
        Emulator.choose(canvas, 180, 300, 7); // Exit: exit?
        Emulator.choose(canvas, 120, 250, 2); // No
        Emulator.choose(canvas, 180, 300, 7);
        Emulator.tap(canvas, 120, 200); // Yes
        Emulator.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != canvas.midlet);
        waitForUpload("\"sessionClose\"");
        // After exit no session stays open or stored for a later upload.
        assertEquals(null, Analytics.currentSession);
        Vector left = Analytics.recordStore.getAllSessions();
        assertEquals(0, left.size());
    }
}
