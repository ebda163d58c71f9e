import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class OfferTest {

    @Test
    public void theOfferIsReadFromTheServerAndSkipLeadsOn() throws Exception {
        GameCanvas canvas = Emulator.start("PROMO=1", "ANALYTICS=0");
        // With PROMO=1 the game is already on the offer screen, state 22, before the offer
        // arrives.
        assertEquals(22, canvas.gameState);
        Emulator.waitFor("the offer", () -> canvas.adLoaded);
        assertEquals("Monster Truck Deluxe", canvas.adHeadline);
        assertEquals("http://games.studio.example/promo/deluxe", canvas.adLink);
        // The offer is read from the server's answer, headline, link, flag and a 120-pixel-wide
        // image.
        assertEquals("0", canvas.adUpdateFlag);
        assertEquals(120, GameCanvas.adImage.getWidth());
        assertFalse(canvas.demoAdShown);
        Emulator.tap(canvas, 200, 360); // Skip
        Emulator.waitFor("the loading bar", () -> canvas.gameState == 15);
    }
}
