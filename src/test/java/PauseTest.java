import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class PauseTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void toTheMenu() throws Exception {
        canvas = Emulator.start("ANALYTICS=0");
        Emulator.waitFor("the sound prompt", () -> canvas.gameState == 12);
        Emulator.tap(canvas, 120, 300);
        Emulator.waitFor("the splash", () -> canvas.gameState == 1);
        Emulator.tap(canvas, 120, 200);
        Emulator.waitFor("the main menu", () -> canvas.gameState == 2);
        canvas.vibrateOn = false; // no hints in the way
    }

    private static void toRound() throws Exception {
        if (canvas.gameState == 2) {
            Thread.sleep(100);
            Emulator.tap(canvas, 60, 100); // Play
        }
        Emulator.waitFor("a round", () -> canvas.gameState == 3);
    }

    private static void pauseAndResume() throws Exception {
        Emulator.tap(canvas, 50, 55); // the top-left corner
        Thread.sleep(200);
        assertEquals(10, canvas.gameState);
        Emulator.tap(canvas, 70, 90); // Resume
        Emulator.waitFor("the round again", () -> canvas.gameState == 3);
    }

    @Test
    public void theCornerPausesEveryTimeAndTheMenuResumes() throws Exception {
        toRound();
        pauseAndResume();
        pauseAndResume(); // the pause menu's rectangles are known now
    }

    @Test
    public void hidingPausesTheRoundAndShowingKeepsThePauseMenu() throws Exception {
        toRound();
        canvas.midlet.pauseApp();
        assertEquals(10, canvas.gameState);
        canvas.midlet.startApp();
        Thread.sleep(200);
        assertEquals(10, canvas.gameState);
        Emulator.tap(canvas, 180, 160); // Quit
        Emulator.waitFor("quit to menu?", () -> canvas.gameState == 8);
        Emulator.tap(canvas, 120, 200); // Yes
        Emulator.waitFor("the main menu", () -> canvas.gameState == 2);
    }
}
