import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DemoAdTest {

    @Test
    public void withNoAnswerTheDemoAdShowsAfterTenSeconds() throws Exception {
        // The offer address is unreachable, so no answer ever arrives.
        GameCanvas canvas = Emulator.start("PROMO=1", "GAME-NAME=http://unreachable.example/offer.php?game=x");
        long start = System.currentTimeMillis();
        Emulator.waitFor("the demo ad", () -> canvas.demoAdShown);
        // The elapsed whole seconds must be 10, give or take one.
        assertEquals(10, (System.currentTimeMillis() - start) / 1000, 1);
        assertFalse(canvas.adLoaded);
        assertEquals("http://games.studio.example/promo/", canvas.adLink);
        Emulator.tap(canvas, 200, 360); // Skip: on to the consent screen
        Emulator.waitFor("the consent screen", () -> canvas.gameState == 23);
    }
}
