import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RoundTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emulator.start("ANALYTICS=0");
    }

    /** A level of its own, with every bar moved out of the way and scrolling stopped. */
    private static BounceGame emptyLevel() {
        BounceGame game = new BounceGame(canvas);
        PipeManager level = new PipeManager(game, canvas);
        level.initLevel();
        level.resetGame();
        game.startRound(level);
        for (int i = 0; i < level.pipeCount; i++) {
            level.upperSprites[i][0].setPosition(-500, 2000);
            level.lowerSprites[i][0].setPosition(-500, 2000);
        }
        level.scrollSpeed = 0;
        return game;
    }

    private static void tick(BounceGame game, int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            game.update();
            Thread.sleep(12); // gravity is stepped by time
        }
    }

    @Test
    public void aSteeredRoundScoresAndEndsInTheFade() throws Exception {
        Emulator.toMenu(canvas, false);
        Emulator.choose(canvas, 60, 100, 3); // Play
        // One 90 s deadline covers both loops below.
        long end = System.currentTimeMillis() + 90000;
        // Holding each half in turn for 700 ms weaves the truck down until a row is passed and the
        // score leaves 0.
        for (int i = 0; canvas.gameWorld.score == 0; i++) {
            assertTrue("no row passed", System.currentTimeMillis() < end);
            canvas.pointerPressed(i % 2 == 0 ? 30 : 210, 300); // hold one half of the screen
            Thread.sleep(700);
            canvas.pointerReleased(30, 300);
        }
        // Held to the right wall, the truck mostly rides the bars up until they carry it off.
        while (canvas.gameState == 3) {
            assertTrue("the round does not end", System.currentTimeMillis() < end);
            if (canvas.world.hintShowing) {
                Emulator.tap(canvas, 200, 30); // a hint waits for a tap
            }
            // Keeps the right half held: the press is repeated only when key 5 is no longer down.
            if (!canvas.isKeyDown((byte) 5)) {
                canvas.pointerPressed(210, 300);
            }
            Thread.sleep(50);
        }
        canvas.pointerReleased(210, 300);
        assertTrue(canvas.currentScore > 0);
        // 13 and 14 both end a round; ScoresTest waits for 14 on a new record.
        assertTrue("end state " + canvas.gameState, canvas.gameState == 13 || canvas.gameState == 14);
    }

    @Test
    public void aFallingTruckLandsOnABarAndBouncesToRest() throws Exception {
        BounceGame game = emptyLevel();
        ClipRect bar = game.level.upperSprites[0][0];
        // The bar's top is at y 260. While landing, firstY may sink at most 10 px below it before
        // this counts as falling through.
        bar.setPosition(90, 260);
        boolean bounced = false;
        for (int i = 0; i < 150; i++) {
            tick(game, 1);
            // A negative velocity means moving up, which is the bounce.
            bounced |= game.firstVelocity < 0;
            assertTrue("fell through the bar", game.firstY <= 260 + 10);
        }
        assertTrue(bounced);
        assertEquals(260, game.firstY, 2);
        assertEquals(260, game.secondY, 2);
    }

    @Test
    public void withoutABarTheTruckFallsFasterUpToItsTopSpeed() throws Exception {
        BounceGame game = emptyLevel();
        // Thirty ticks of about 12 ms each are enough to reach the cap of 10.
        tick(game, 30);
        assertEquals(10, game.firstVelocity);
        assertTrue(game.firstY > 300);
    }

    @Test
    public void aSideHitSnapsBesideTheBarAndBouncesHalfTheSpeedBack() {
        BounceGame game = emptyLevel();
        ClipRect ball = new ClipRect();
        // A 23 px ball at x 148 moving left (pixelStep -8) meets the bar's side. It is snapped to
        // landX 151, and speed -40 becomes 20: reversed and halved.
        ball.x = 148;
        ball.y = 225;
        ball.width = 23;
        ball.height = 23;
        ClipRect bar = game.level.upperSprites[0][0];
        bar.setPosition(0, 210);
        game.pixelStep = -8;
        game.horizontalSpeed = -40;
        assertTrue(game.checkSideCollision(ball, bar, 0));
        assertEquals(151, game.landX);
        assertEquals(20, game.horizontalSpeed);
        game.pixelStep = 8; // moving away from that side
        // Moving away from the side is no hit, and landX goes back to 0.
        assertFalse(game.checkSideCollision(ball, bar, 0));
        assertEquals(0, game.landX);
    }

    @Test
    public void theWallThrowsTheTruckBack() {
        BounceGame game = emptyLevel();
        // Right wall: x 215 + width 23 = 238, and speed 90 would carry it past 240. Speed becomes
        // -45, and both points move together, keeping their 37 px gap.
        game.horizontalSpeed = 90;
        game.firstX = 215;
        game.secondX = 215 - 37;
        game.updateInput();
        assertEquals(-45, game.horizontalSpeed);
        assertTrue(game.firstX + 23 <= 240);
        assertEquals(37, game.firstX - game.secondX);
        // Left wall: the mirror case. -90 becomes 45, and secondX is kept at 0 or more.
        game.horizontalSpeed = -90;
        game.secondX = 3;
        game.firstX = 40;
        game.updateInput();
        assertEquals(45, game.horizontalSpeed);
        assertTrue(game.secondX >= 0);
    }

    /** A live powerup of the kind, lying where the truck is. */
    private static BounceGame pickUp(int kind, int speed) throws InterruptedException {
        BounceGame game = emptyLevel();
        PipeManager level = game.level;
        level.scrollSpeed = speed;
        level.powerupState[0] = kind;
        level.powerupState[1] = 2;
        level.powerupState[4] = 1;
        level.birdSprite.setSequence(kind);
        level.birdSprite.draw(level.target);
        level.target.setPosition(game.secondX, game.secondY);
        game.update();
        return game;
    }

    @Test
    public void eachPowerupHasItsEffect() throws Exception {
        // Kind 0 starts bird sequence 4, the one that takes the truck. It stops scrolling, pauses
        // the level and clears slot [4].
        BounceGame bird = pickUp(0, 2);
        assertEquals(4, bird.level.birdSprite.getSequenceIndex());
        assertEquals(0, bird.level.scrollSpeed);
        assertTrue(bird.level.paused);
        assertEquals(0, bird.level.powerupState[4]);

        assertEquals(5, pickUp(1, 2).level.passedTotal);

        // Kind 2 raises speed by 2 (1 to 3); kind 3 lowers it by 2 (4 to 2). Each sets its own
        // bonusCount.
        BounceGame faster = pickUp(2, 1);
        assertEquals(3, faster.level.scrollSpeed);
        assertEquals(1, faster.level.bonusCount);
        assertTrue(faster.speedChanged);

        BounceGame slower = pickUp(3, 4);
        assertEquals(2, slower.level.scrollSpeed);
        assertEquals(4, slower.level.bonusCount);
        assertEquals(1, pickUp(3, 1).level.scrollSpeed); // never slower than 1
        assertEquals(6, pickUp(2, 6).level.scrollSpeed); // never faster from above 5
    }

    @Test
    public void theStageChangesEveryFortyRowsUpToThree() {
        PipeManager level = emptyLevel().level;
        level.scrollSpeed = 1;
        // Frame types for stages 2, 3 and 4. The stage stops at 3, and the frame type stays 92.
        int[] frames = { 91, 92, 92 };
        for (int stage = 2; stage <= 4; stage++) {
            // Reaching the threshold while the top row is off the screen makes one update change
            // the stage once.
            level.passedTotal = level.nextThreshold;
            level.upperPipes[level.firstIndex][1] = -200; // the top row has left the screen
            level.update();
            assertEquals(Math.min(stage, 3), level.stage);
            assertEquals(frames[stage - 2], level.frameType);
        }
        // Each change moves the next threshold 40 rows on.
        assertEquals(level.passedTotal + 40, level.nextThreshold);
    }
}
