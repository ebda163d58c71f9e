import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class PauseTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void toTheMenu() throws Exception {
        canvas = Emulator.start("ANALYTICS=0");
        Emulator.toMenu(canvas, false);
        canvas.hintsEnabled = false; // no hints in the way
    }

    private static void toRound() throws Exception {
        // A test may end in a round or on the menu, so Play is tapped only from the menu.
        if (canvas.gameState == 2) {
            Emulator.choose(canvas, 60, 100, 16); // Play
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
        // These calls make the lifecycle steps the platform takes on hiding and showing.
        canvas.midlet.pauseApp();
        assertEquals(10, canvas.gameState);
        canvas.midlet.startApp();
        Thread.sleep(200);
        // Showing the game again must not resume the round on its own.
        assertEquals(10, canvas.gameState);
        Emulator.choose(canvas, 180, 160, 8); // Quit: quit to menu?
        Emulator.choose(canvas, 120, 200, 2); // Yes
    }

    @Test
    public void eachStageDrawsItsBackdrop() throws Exception {
        toRound();
        // Setting the stage directly swaps the backdrops: stage 2 has two layers, and stage 3
        // drops bgLayer and adds the clouds.
        canvas.gameWorld.stage = 2;
        Emulator.waitFor("rain and lightning", () -> canvas.bgLayer != null && canvas.smokeLayer != null);
        canvas.gameWorld.stage = 3;
        Emulator.waitFor("the sky", () -> canvas.bossSprite != null && canvas.bgLayer == null);
        // Cloud 4 moves 3 pixels per step, so any drawn frame changes its x.
        int x = canvas.bossSprite.cloudX[4];
        Emulator.waitFor("the clouds to drift", () -> canvas.bossSprite.cloudX[4] != x);
        // Stage 1 is set back for the other tests.
        canvas.gameWorld.stage = 1;
    }

    @Test
    public void aSpeedPowerupWearsOffAndTheBirdEndsTheRound() throws Exception {
        toRound();
        canvas.gameWorld.powerupState[0] = 2; // a speed-up was taken
        canvas.gameWorld.bonusCount = 1; // the speed before the pickup
        canvas.gameWorld.scrollSpeed = 4;
        canvas.charge = 190;
        canvas.world.speedChanged = true;
        // speedChanged is cleared once the speed returns to the value in bonusCount.
        Emulator.waitFor("the old speed", () -> !canvas.world.speedChanged);
        assertEquals(1, canvas.gameWorld.scrollSpeed);

        canvas.gameWorld.scrollSpeed = 0; // what taking the bird does
        canvas.gameWorld.paused = true;
        canvas.crashed = true;
        canvas.gameWorld.birdSprite.setSequence(4);
        // Either end state is accepted; the tap below works on both.
        Emulator.waitFor("the end of the round", () -> canvas.gameState == 13 || canvas.gameState == 14);
        Emulator.tap(canvas, 120, 250); // 13: No, back to the menu; 14: on to posting
    }
}
