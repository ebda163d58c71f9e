import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletReachesTheConsentScreen() throws Exception {
        GameCanvas canvas = Emulator.start();
        Emulator.waitFor("the consent screen", () -> canvas.gameState == 23);
        assertEquals("monstertruck", canvas.midlet.appKey);
    }
}
