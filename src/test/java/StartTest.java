import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletReachesTheConsentScreenWhereTheBottomLeftButtonIsOk() throws Exception {
        GameCanvas canvas = Emulator.start();
        Emulator.waitFor("the consent screen", () -> canvas.gameState == 23);
        assertEquals("monstertruck", canvas.midlet.appKey);
        canvas.pointerPressed(10, 380); // the region the game registers at start
        // Key 27 is down only while the region is held, and pressing it alone does not leave the
        // consent screen, state 23.
        assertTrue(canvas.isKeyDown((byte) 27));
        canvas.pointerReleased(10, 380);
        assertFalse(canvas.isKeyDown((byte) 27));
        assertEquals(23, canvas.gameState);
    }
}
