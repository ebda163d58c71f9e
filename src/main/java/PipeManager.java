/*
 * Runs a vertically scrolling field of pipe rows held in a ring of pipeCount slots. Each slot has
 * a left pipe and a right pipe 240 pixels further right at the same y. initLevel must run before
 * resetGame and update, because it sets baseY and creates the ClipRect objects they reposition.
 * Each update moves every row up and recycles the top row below the bottom one once it leaves the
 * screen. It also raises speed and stage from the count of recycled rows and may attach a powerup
 * to a recycled row. draw paints the rows and the powerup from that state.
 */
import java.util.Random;

class PipeManager {
    /**
     * Each right pipe sits at the left pipe's x plus gapWidth plus spacing, that is 150 + 90 =
     * 240.
     */
    final int spacing = 90;
    final int rowHeight = 90;
    final int gapWidth = 150;
    final int birdSize = 32;
    final int zero = 0;
    /**
     * A left pipe's x is drawn from minX to 0, then rounded toward zero to a multiple of 5.
     */
    final int minX = -150;

    int scrollSpeed = 1;
    int bonusCount;
    int activeIndex;
    int visiblePipes = 0;
    int pipeCount = 0;
    int frameCounter = 0;
    /**
     * firstIndex is the topmost row's slot and lastIndex the bottommost. Both wrap around the
     * ring.
     */
    int lastIndex = 0;
    int firstIndex = 0;
    int firstBallPipe;
    int secondBallPipe;
    int pipesPerLevel = 35;
    int extraOffset = 0;
    int passedCount;
    int passedTotal;
    int score;
    int nextThreshold;
    int baseY;
    int stage = 1;
    /**
     * Slot of the row added when the stage last changed, or -1. Rows above it are still drawn with
     * previousFrame.
     */
    int targetIndex;
    int stageIndex;
    int frameIndex;
    int previousFrame;
    int frameType;
    int timer;
    boolean moveRight;
    boolean paused;
    boolean scrolling = true;

    /**
     * Slot [0] is the powerup kind, [1] a value set per stage, [2] and [3] its x and y, and [4] is
     * 1 while a powerup is shown.
     */
    int[] powerupState;
    int[][] upperPipes;
    int[][] lowerPipes;
    ClipRect[][] upperSprites;
    ClipRect[][] lowerSprites;
    ClipRect target;
    SpriteFrame[] birdImage;
    FrameSet textLayer;
    SpriteAnimation birdSprite;
    BounceGame game;
    GameCanvas engine;
    Random random;
    SpriteAnimation[] sprites;

    int targetX;
    int targetY;

    public PipeManager(BounceGame game, GameCanvas engine) {
        this.game = game;
        this.engine = engine;
        random = new Random();
        frameCounter = 0;
        // Two slots are added beyond the rows that fit. For example, a height of 320 gives 3
        // visible rows and 5 slots.
        visiblePipes = engine.getScreenHeight() / rowHeight;
        pipeCount = visiblePipes + 2;
        powerupState = new int[5];
        upperPipes = new int[pipeCount][2];
        lowerPipes = new int[pipeCount][2];
        upperSprites = new ClipRect[pipeCount][1];
        lowerSprites = new ClipRect[pipeCount][1];
        target = new ClipRect();
        sprites = new SpriteAnimation[pipeCount];
        birdImage = ImageLoader.readFrames(15361);
        textLayer = ImageLoader.getTable(15360);
        textLayer.setSprites(birdImage);
        birdSprite = new SpriteAnimation(textLayer);
        birdSprite.setSequence(0);
    }

    public void initLevel() {
        firstIndex = 0;
        frameType = 90;
        lastIndex = pipeCount - 1;
        targetIndex = -1;
        baseY = engine.getScreenHeight();
        stage = 1;
        paused = false;
        for (int i = 0; i < pipeCount; i++) {
            // For example, a draw of -73 gives -73/5*5 = -70. Rows start at baseY+90, baseY+180
            // and so on, all below the screen.
            int pipeX = randomInt(minX, 0) / 5 * 5;
            int pipeY = baseY + (i + 1) * rowHeight;
            upperPipes[i][0] = pipeX;
            upperPipes[i][1] = pipeY;
            lowerPipes[i][0] = pipeX + gapWidth + spacing;
            lowerPipes[i][1] = pipeY;
            sprites[i] = new SpriteAnimation();
            sprites[i].setFrameData(game.ballSprite);
            sprites[i].setSequence(1);
            upperSprites[i] = new ClipRect[1];
            lowerSprites[i] = new ClipRect[1];
            upperSprites[i][0] = new ClipRect();
            lowerSprites[i][0] = new ClipRect();
            sprites[i].collectAll(upperSprites[i], 0);
            sprites[i].collectAll(lowerSprites[i], 0);
        }
        nextThreshold = 40;
    }

    /**
     * Reuses the ClipRect objects made by initLevel. Before that call, those array elements are
     * null.
     */
    public void resetGame() {
        firstIndex = 0;
        scrollSpeed = 1;
        lastIndex = pipeCount - 1;
        passedCount = 0;
        passedTotal = 0;
        score = 0;
        frameType = 90;
        targetIndex = -1;
        nextThreshold = 40;
        stage = 1;
        game.speedChanged = false;
        birdSprite.setSequence(0);
        paused = false;
        powerupState[4] = 0;
        for (int i = 0; i < pipeCount; i++) {
            int pipeX = randomInt(minX, 0) / 5 * 5;
            int pipeY = baseY + (i + 1) * rowHeight;
            upperPipes[i][0] = pipeX;
            upperPipes[i][1] = pipeY;
            lowerPipes[i][0] = pipeX + gapWidth + spacing;
            lowerPipes[i][1] = pipeY;
            upperSprites[i][0].setPosition(upperPipes[i][0], upperPipes[i][1]);
            lowerSprites[i][0].setPosition(lowerPipes[i][0], lowerPipes[i][1]);
        }
    }

    public void update() {
        int passed;
        int newX;
        int newY;
        if (scrolling) {
            timer++;
        }
        // the topmost pipe row left the screen: recycle it below the last one
        if (upperPipes[firstIndex][1] + 32 < -90) {
            // A row is recycled once its y drops below -122. The new bottom row sits one rowHeight
            // under the previous bottom.
            newX = randomInt(minX, 0) / 5 * 5;
            newY = upperPipes[lastIndex][1] + rowHeight;
            // When the boundary row itself is recycled, no row remains above it, so previousFrame
            // is no longer used.
            if (targetIndex == firstIndex) {
                targetIndex = -1;
            }
            lastIndex = firstIndex;
            firstIndex = firstIndex + 1 < pipeCount ? firstIndex + 1 : 0;
            upperPipes[lastIndex][0] = newX;
            upperPipes[lastIndex][1] = newY;
            lowerPipes[lastIndex][0] = newX + gapWidth + spacing;
            lowerPipes[lastIndex][1] = newY;
            passedCount++;
            passedTotal++;
            // Every 35 recycled rows, scrollSpeed rises by one up to 6, or bonusCount rises
            // instead while game.speedChanged is set.
            if (passedCount >= pipesPerLevel) {
                passedCount = 0;
                if (game.speedChanged) {
                    if (bonusCount <= 5) {
                        bonusCount++;
                    }
                } else if (scrollSpeed <= 5) {
                    scrollSpeed++;
                }
            }
            // With the threshold at 40, the stage first rises at the 41st recycled row, then at
            // the 82nd. It is capped at 3. Each rise makes the newly recycled bottom row the
            // boundary row.
            if (passedTotal > nextThreshold) {
                nextThreshold = passedTotal + 40;
                if (stage < 3) {
                    stage++;
                    stageIndex = lastIndex;
                    targetIndex = stageIndex;
                    previousFrame = frameType;
                }
                switch (stage) {
                    case 1:
                        frameType = 90;
                        break;
                    case 2:
                        frameType = 91;
                        break;
                    case 3:
                        frameType = 92;
                        break;
                    default:
                        break;
                }
            }
            // While no powerup is shown, each recycle picks a new kind, with randomInt inclusive.
            // Stage 1 picks from 0-2, stage 2 from 0-3 and stage 3 from 1-3.
            if (!game.speedChanged && powerupState[4] == 0) {
                switch (stage) {
                    case 1:
                        powerupState[0] = randomInt(0, 2);
                        powerupState[1] = 2;
                        break;
                    case 2:
                        powerupState[0] = randomInt(0, 3);
                        powerupState[1] = 1;
                        break;
                    case 3:
                        powerupState[0] = randomInt(1, 3);
                        powerupState[1] = 1;
                        break;
                    default:
                        break;
                }
                birdSprite.setSequence(powerupState[0]);
                birdSprite.draw(target);
            }
            // After 180 counted updates, a powerup attaches to the new bottom row, on the side of
            // the screen opposite its left pipe's position relative to -75. Clearing scrolling
            // stops timer counting but not movement.
            if (timer >= 180 && powerupState[4] == 0 && !game.speedChanged) {
                if (upperPipes[lastIndex][0] > -75) {
                    timer = 0;
                    scrolling = false;
                    activeIndex = lastIndex;
                    powerupState[4] = 1;
                    moveRight = true;
                } else if (upperPipes[lastIndex][0] < -75) {
                    timer = 0;
                    scrolling = false;
                    activeIndex = lastIndex;
                    powerupState[4] = 1;
                    moveRight = false;
                }
            }
        }
        // Adds extra upward scroll when the first ball is below mid-screen. For example, a height
        // of 320 and firstY of 200 add (200-160)/2 = 20 per update.
        if (game.firstY > engine.getScreenHeight() >> 1) {
            extraOffset = (game.firstY - (engine.getScreenHeight() >> 1)) / 2;
        } else {
            extraOffset = 0;
        }
        passed = 0;
        for (int i = 0; i < pipeCount; i++) {
            upperPipes[i][1] -= scrollSpeed + extraOffset;
            lowerPipes[i][1] -= scrollSpeed + extraOffset;
            upperSprites[i][0].setPosition(upperPipes[i][0], upperPipes[i][1]);
            lowerSprites[i][0].setPosition(lowerPipes[i][0], lowerPipes[i][1]);
            int top = upperPipes[i][1];
            int firstY = game.firstY;
            ClipRect[] rects = game.rects;
            // A row counts as passed when its y is above both ball y values minus the first rect's
            // height. score adds these on-screen passes to passedTotal.
            if (top < firstY - rects[0].height) {
                int lowerTop = upperPipes[i][1];
                int secondY = game.secondY;
                ClipRect[] secondRects = game.rects;
                if (lowerTop < secondY - secondRects[0].height) {
                    passed++;
                }
            }
            // The powerup follows its row's y every update. Its x depends on kind and side, and
            // kinds 2 and 3 also clear engine.charge.
            if (powerupState[4] == 1 && i == activeIndex) {
                if (moveRight) {
                    switch (powerupState[0]) {
                        case 0:
                            // For example, with width 240 and left pipe x -50, x becomes 240 -
                            // ((240+50+150) >> 1) - 5 = 240 - 220 - 5 = 15.
                            powerupState[2] = engine.getScreenWidth() - (engine.getScreenWidth() - upperPipes[i][0] + 150 >> 1) - 5;
                            break;
                        case 1:
                            powerupState[2] = 5;
                            break;
                        case 2:
                            powerupState[2] = engine.getScreenWidth() - (engine.getScreenWidth() - upperPipes[i][0] + 150 >> 1);
                            engine.charge = 0;
                            break;
                        case 3:
                            powerupState[2] = 5;
                            engine.charge = 0;
                            break;
                        default:
                            break;
                    }
                    powerupState[3] = upperPipes[activeIndex][1];
                    target.setPosition(powerupState[2], powerupState[3]);
                    targetX = powerupState[2];
                    targetY = powerupState[3];
                } else if (!moveRight) {
                    switch (powerupState[0]) {
                        case 0:
                            // For example, with width 240 and right pipe x 190, x becomes 190 +
                            // (50 >> 1) + 5 = 220.
                            powerupState[2] = lowerPipes[i][0] + (engine.getScreenWidth() - lowerPipes[i][0] >> 1) + 5;
                            break;
                        case 1:
                            powerupState[2] = engine.getScreenWidth() - 40;
                            break;
                        case 2:
                            powerupState[2] = lowerPipes[i][0] + (engine.getScreenWidth() - lowerPipes[i][0] >> 1);
                            engine.charge = 0;
                            break;
                        case 3:
                            powerupState[2] = engine.getScreenWidth() - 40;
                            engine.charge = 0;
                            break;
                        default:
                            break;
                    }
                    powerupState[3] = lowerPipes[activeIndex][1];
                    target.setPosition(powerupState[2], powerupState[3]);
                    targetX = powerupState[2];
                    targetY = powerupState[3];
                }
            }
        }
        // Once the powerup's row passes above y 0, the slot is freed and timer counting resumes.
        if (powerupState[4] == 1 && powerupState[3] < 0) {
            powerupState[4] = 0;
            scrolling = true;
        }
        score = passedTotal + passed;
    }

    public void draw() {
        for (int i = 0; i < pipeCount; i++) {
            // Rows higher than the boundary row keep the previous stage's frame, so the new look
            // starts from that row downward.
            frameIndex = frameType;
            if (targetIndex != -1 && upperPipes[i][1] < upperPipes[targetIndex][1]) {
                frameIndex = previousFrame;
            }
            game.ballSprite.paint(engine.screenGraphics, frameIndex, upperPipes[i][0], upperPipes[i][1], 0);
            game.ballSprite.paint(engine.screenGraphics, frameIndex, lowerPipes[i][0], lowerPipes[i][1], 0);
            // While game.speedChanged is set, this also paints frame powerupState[0]-2 at the
            // first ball, plus a bar above it 62*charge/200 wide. For example, a charge of 100
            // gives 31. Kind 2 gets one colour and the other kinds another.
            if (game.speedChanged) {
                textLayer.paint(engine.screenGraphics, powerupState[0] - 2, game.firstX, game.firstY, 0);
                if (powerupState[0] == 2) {
                    engine.screenGraphics.setColor(16711680);
                } else {
                    engine.screenGraphics.setColor(65280);
                }
                engine.screenGraphics.fillRect(game.firstX - 31, game.firstY - 58, 62 * engine.charge / 200, 10);
            }
        }
        // With game.actionPending set, blinkOn flips on every third draw call. The powerup is
        // painted only while blinkOn is set and advance returns true.
        if (game.actionPending) {
            if (powerupState[4] == 1) {
                if (frameCounter++ % 3 == 0) {
                    engine.blinkOn = !engine.blinkOn;
                }
                if (engine.blinkOn && birdSprite.advance(engine.tickCount)) {
                    birdSprite.draw(engine.screenGraphics, powerupState[2], powerupState[3], 0);
                }
            }
        } else if (powerupState[4] == 1 && birdSprite.advance(engine.tickCount)) {
            birdSprite.draw(engine.screenGraphics, powerupState[2], powerupState[3], 0);
        }
    }

    // random value between min and max, both inclusive
    public int randomInt(int min, int max) {
        // The remainder can be negative, so abs folds it into 0..max-min. For example,
        // randomInt(0, 2) takes nextInt() % 3 and returns 0, 1 or 2.
        return Math.abs(random.nextInt() % (max + 1 - min)) + min;
    }
}
