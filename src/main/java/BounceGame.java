import javax.microedition.lcdui.Graphics;

// Two-ball bounce gameplay controller.
public class BounceGame {

    GameCanvas canvas;

    final int scoreLimit = 50;

    int initialOffset = 100;

    final long frameDelayMs = 10;

    final int sideCount = 2;

    final int stateNone = 0;
    final int stateUp = 1;
    final int stateDown = 2;

    // Ball width.
    final int ballWidth = 23;
    // Horizontal distance between the two balls.
    final int ballSpacing = 37;
    // Side codes passed to applyBounce.
    final int sideLeft = 21;
    final int sideRight = 22;

    // --- Ball positions --------------------------------------------------
    // The first ball sits ballSpacing pixels to the right of the second one.
    int secondX = 110;
    int secondY = 200;
    int firstX = secondX + ballSpacing;  // 147
    int firstY = 200;

    // Timer for the throttled fall acceleration in update().
    long lastPhysicsTime = 0;
    long physicsNow = 0;

    // Signed horizontal speed, stepped by 10 up to ±90 while a key is held.
    int horizontalSpeed = 0;

    // Direction of the currently held key.
    boolean movingLeft;
    boolean movingRight;

    // When true, render() skips drawing both balls.
    boolean ballsHidden;

    // Set once a speed powerup has changed the scroll speed.
    boolean speedChanged;

    // One flag per powerup hint already shown (powerup kinds 0..3).
    boolean hintShown0;
    boolean hintShown2;
    boolean hintShown3;
    boolean hintShown1;

    // When true, render() draws the hint overlay via drawMessage.
    boolean hintShowing;

    // Set once a hint or message has been shown.
    boolean actionPending;

    // Rate limiter for key-driven speed changes (50ms).
    long lastBounceTime;

    long lastMoveTime;

    // Timestamp of the current speed-change check.
    long inputNow;

    // Horizontal step applied to both balls this tick.
    int pixelStep = 0;

    // Vertical velocity of the first / second ball.
    int firstVelocity = 2;
    int secondVelocity = 2;

    // Stage index copied from the level; selects the tilt scale.
    int mode = -1;

    // Three sprite animations; only slot 0 is advanced in render().
    SpriteAnimation[] sprites;
    // Shared ball frame set (resource 14336).
    FrameSet ballSprite;

    // Collision rects of the two balls.
    ClipRect[] rects;

    // Key state, computed in updateInput().
    boolean jumpLeftPressed;
    boolean jumpRightPressed;
    boolean leftReleased;
    boolean rightReleased;

    PipeManager level;

    // Per-stage tilt added to pixelStep.
    int tiltA;
    int tiltB;

    // Ball rotation timing; animDelay shrinks as the step size grows.
    long animDelay;
    long lastAnimTime;
    long animNow;

    // Current ball rotation frame (0..3).
    int frameIndex;

    boolean steppingRight;                 // pixelStep > 0 this tick
    boolean steppingLeft;                  // pixelStep < 0 this tick
    boolean firstMoving = true, secondMoving = true;
    boolean firstSearching = true, secondSearching = true;
    boolean firstBlocked, secondBlocked;

    // Collision flags; the safe flags are written but never read.
    boolean secondSafe, firstSafe;
    boolean firstSideHit, secondSideHit;
    boolean firstLanded, secondLanded;
    boolean firstStopped, secondStopped;

    // Tick counter before showResult is set.
    int waitTicks = 0;
    boolean showResult;

    // Arms the waitTicks countdown.
    boolean timerArmed;

    // Set when a ball passes mid-screen during the intro.
    boolean showBanner;

    boolean introActive;

    // Gates the powerup hints.
    boolean actionReady;

    int timeoutMs = 400;

    // Spring scratch values used to keep the two balls together.
    int accel;
    int speedStep;
    int damping = 15;
    int gravityOffset = 20;
    int diffY;

    // 1 shows "Here's your score", anything else the leader board message.
    int roundNumber = 1;

    // X position a ball is snapped to after a side collision.
    int landX;

    // 12-bit fixed-point constants.
    private static int piFixed = MathUtil.parseFixed("3.14159265");
    private static int piShort = MathUtil.parseFixed("3.142");
    private static int radToDeg = MathUtil.parseFixed("57.29577951");  // degrees per radian

    // Last rect tested by overlapsRect.
    int x, y, width, height;

    public BounceGame(GameCanvas canvas) {
        this.canvas = canvas;
        this.sprites = new SpriteAnimation[3];
        this.lastBounceTime = System.currentTimeMillis();
        this.lastMoveTime = System.currentTimeMillis();
        this.lastPhysicsTime = System.currentTimeMillis();
        initSprites();
    }

    // Build the shared ball sprite set used by all three sprite animations.
    public void initSprites() {
        // Resource 14337 holds the frames, 14336 the frame set.
        SpriteFrame[] frameSprites = ImageLoader.readFrames(14337);
        this.ballSprite = ImageLoader.getTable(14336);
        this.ballSprite.setSprites(frameSprites);

        sprites[0] = new SpriteAnimation();
        sprites[0].setFrameData(ballSprite);
        sprites[1] = new SpriteAnimation();
        sprites[1].setFrameData(ballSprite);
        sprites[2] = new SpriteAnimation();
        sprites[2].setFrameData(ballSprite);

        sprites[0].setSequence(0);
        sprites[1].setSequence(0);

        this.rects = new ClipRect[2];
        rects[0] = new ClipRect();
        rects[1] = new ClipRect();

        // Give each ball sprite its collision rect.
        sprites[0].draw(rects[0]);
        sprites[1].draw(rects[1]);
    }

    // Resets positions, speeds and flags at the start of a round.
    public void startRound(PipeManager pm) {
        this.level = pm;
        canvas.stepCount = 0;
        resetFlags();
        ballsHidden = false;
        canvas.newRecord = false;
        canvas.noRowsFound = false;
        canvas.scoreSubmitted = false;
        mode = pm.stage;

        // Fixed spawn positions.

        secondX = 110;
        secondY = 200;
        firstX = secondX + ballSpacing;
        firstY = 200;

        // Speeds are zeroed here, so the first fall starts from rest rather than from the field
        // default of 2.
        horizontalSpeed = 0;
        firstVelocity = 0;
        secondVelocity = 0;
        movingRight = false;
        movingLeft = false;
        // Restarting all three timers avoids a large first elapsed gap, which would fire a speed,
        // spin or gravity step on the first tick.
        lastBounceTime = System.currentTimeMillis();
        lastMoveTime = System.currentTimeMillis();
        lastPhysicsTime = System.currentTimeMillis();
        updateRects();
    }

    // Reads the keys, updates the horizontal speed and moves both balls sideways.
    public void updateInput() {
        // Left := key2 | key20
        jumpLeftPressed = canvas.isKeyDown((byte) 2) | canvas.isKeyDown((byte) 20);
        // Right := key5 | key22
        jumpRightPressed = canvas.isKeyDown((byte) 5) | canvas.isKeyDown((byte) 22);
        // The release checks pair each key code with the other direction's alternate code (5 with
        // 20, 2 with 22), so they are not mirror images of the press checks.
        rightReleased = canvas.isKeyUp((byte) 5) | canvas.isKeyUp((byte) 20);
        leftReleased = canvas.isKeyUp((byte) 2) | canvas.isKeyUp((byte) 22);

        // Direction flags follow the held key and clear once it is released.
        if (jumpRightPressed) { jumpLeftPressed = false; movingRight = true; movingLeft = false; }
        if (jumpLeftPressed)  { jumpRightPressed = false; movingLeft = true; movingRight = false; }
        // A direction flag needs the key held this tick; without it the speed stops changing.
        if (rightReleased || !jumpRightPressed) { movingRight = false; }
        if (leftReleased || !jumpLeftPressed) { movingLeft = false; }
        // Change the speed by 10 every 50ms (capped ±90).
        if (movingRight || movingLeft) {
            inputNow = System.currentTimeMillis();
            // Limits speed changes to one step per 50ms, so reaching the ±90 cap from rest takes
            // at least 9 steps, about 450ms.
            if (inputNow - lastBounceTime > 50L) {
                if (movingRight) {
                    // The cap is checked before adding, and the speed only moves in steps of 10
                    // from zero, so it stays within -90..90.
                    if (horizontalSpeed < 90) horizontalSpeed += 10;
                } else if (movingLeft) {
                    if (horizontalSpeed > -90) horizontalSpeed -= 10;
                }
                lastBounceTime = inputNow;
            }
        }

        // Per-stage tilt scale.
        switch (mode) {
            case 1:
                tiltA = -(horizontalSpeed >> 1);
                tiltB = 0;
                break;
            case 2:
                tiltA = -(horizontalSpeed >> 2);
                break;
            case 3:
                tiltA = -(horizontalSpeed >> 3);
                break;
        }

        // Combined horizontal step (speed + tilt).
        pixelStep = horizontalSpeed / 5 + tiltA / 5;

        // Right wall hit: reverse the speed, then snap both balls back inside.
        if (firstX + ballWidth + pixelStep > canvas.getScreenWidth()) {
            applyBounce(sideLeft);
            // applyBounce has already reversed and halved the speed, so the step is recomputed
            // here before the balls are placed back inside. Example: width 240, new step -4 gives
            // firstX = 240 - (23 + 1 - 4) = 220.
            firstX = canvas.getScreenWidth() - (ballWidth + 1 + (pixelStep = horizontalSpeed / 5 + tiltA / 5));
            // secondX keeps the ballSpacing gap to the first ball, so the pair stays 37px apart
            // after the snap.
            secondX = canvas.getScreenWidth() - (ballWidth + ballSpacing + 1 + pixelStep);
        }
        // Left wall hit.
        if (secondX + pixelStep < 0) {
            applyBounce(sideRight);
            secondX = 0 + 1 - (pixelStep = horizontalSpeed / 5 + tiltA / 5);
            firstX = ballSpacing + 1 - pixelStep;
        }

        // Re-compute pixel step and pick the ball rotation direction.
        pixelStep = horizontalSpeed / 5 + tiltA / 5;
        steppingLeft = false;
        steppingRight = false;
        if (pixelStep >= 0) {
            if (pixelStep != 0) {
                steppingRight = true;
                // A faster step gives a shorter delay between spin frames. Example: step 9 gives
                // 40 + 80/9 = 48ms, step 1 gives 120ms. The nonzero check also keeps this division
                // from dividing by zero.
                animDelay = 40 + 80 / pixelStep;
            }
        } else if (pixelStep != 0) {
            steppingLeft = true;
            animDelay = 40 + 80 / -pixelStep;
        }
        // Rate-limited ball frame advance (0..3 cycling in the right direction).
        animNow = System.currentTimeMillis();
        // With step 0, animDelay keeps its last value and neither direction is set, so the frame
        // stays where it is.
        if (animNow - lastAnimTime > animDelay) {
            if (steppingRight) {
                frameIndex++;
                if (frameIndex > 3)
                    frameIndex = 0;
            }
            if (steppingLeft) {
                frameIndex--;
                if (frameIndex < 0)
                    frameIndex = 3;
            }
            lastAnimTime = animNow;
        }

        // Apply step then sync the rect positions that collision uses later.
        firstX += pixelStep;
        secondX += pixelStep;
        // Only x is synced here; y is synced in update().
        rects[0].x = firstX;
        rects[1].x = secondX;
    }

    // Reverses and halves the horizontal speed and clears both direction flags.
    public void applyBounce(int side) {
        // Clearing the direction flags makes the player press again before the speed builds up
        // again.
        movingRight = false;
        movingLeft = false;
        if (side == sideRight) horizontalSpeed = -(horizontalSpeed * 50 / 100);
        if (side == sideLeft)  horizontalSpeed = -(horizontalSpeed * 50 / 100);
    }

    // Per-tick vertical physics, pipe collisions and powerup pickups.
    public void update() {
        firstStopped = false;
        secondStopped = false;

        // Scroll both balls with the level.
        firstY -= level.scrollSpeed;
        secondY -= level.scrollSpeed;

        firstY -= level.extraOffset;
        secondY -= level.extraOffset;

        // Reset per-tick landing flags.
        secondLanded = false;
        firstLanded = false;


        // The rects take the scrolled y before collision tests; the velocity is added inside each
        // test, not here.
        rects[0].y = firstY;
        rects[1].y = secondY;

        // --- Spring pull that keeps the two balls close vertically ---------
        if (firstY - secondY > 5 || secondY - firstY > 5) {
            if (secondBlocked) {
                // Example: secondY - firstY = 40 gives diffY 60, speedStep 2 and accel -180 - 30 =
                // -210. The velocity changes by 2 + (-210/35) = -4.
                diffY = (secondY - firstY) + gravityOffset;
                speedStep = diffY / 30;
                accel = -3 * diffY - damping * speedStep;
                secondVelocity = secondVelocity + speedStep + accel / 35;
            }
            if (firstBlocked) {
                diffY = (firstY - secondY) + gravityOffset;
                speedStep = diffY / 30;
                accel = -3 * diffY - damping * speedStep;
                firstVelocity = firstVelocity + speedStep + accel / 35;
            }
        }

        // Intro: show the banner once a ball passes mid-screen.
        if (canvas.hintsEnabled) {
            if (introActive) {
                if (firstY > canvas.getScreenHeight() >> 1 || secondY > canvas.getScreenHeight() >> 1) {
                    showBanner = true;
                    hintShowing = true;
                    introActive = false;
                }
            }
        }

        // --- Ball A: find the pipe it touches ------------------------------
        if (firstSearching) {
            // Scans every pipe, and the first one overlapped becomes the latched pipe in
            // level.firstBallPipe. If none is hit, firstBallPipe ends at -1.
            for (int idx = 0; idx < level.pipeCount; idx++) {
                // Latch the first pipe the ball overlaps.
                if (overlapsRect(rects[0], level.upperSprites[idx][0], firstVelocity) | (
                        firstSideHit = overlapsRect(rects[0], level.lowerSprites[idx][0], firstVelocity))) {
                    level.firstBallPipe = idx;
                    // mode is refreshed from the level, so the tilt scale follows the stage of the
                    // pipe the ball is on.
                    mode = level.stage;
                    firstSearching = false;
                    break;
                } else {
                    firstBlocked = true;
                    firstMoving = true;
                    level.firstBallPipe = -1;
                    continue;
                }
            }
        }
        // This branch indexes the pipe arrays with firstBallPipe, so firstBallPipe must be a valid
        // pipe index whenever firstSearching is false.
        if (!firstSearching) {
            if (overlapsRect(rects[0], level.upperSprites[level.firstBallPipe][0], firstVelocity) || overlapsRect(rects[0], level.lowerSprites[level.firstBallPipe][0], firstVelocity)) {
                // Side hit on the upper pipe: snap both balls beside it.
                if (checkSideCollision(rects[0], level.upperSprites[level.firstBallPipe][0], firstVelocity)) {
                    firstX = landX;
                    // The second ball is placed ballSpacing to the left, which keeps the pair's
                    // spacing after the snap.
                    secondX = landX - ballSpacing;
                    rects[0].x = firstX;
                }
                // Same for the lower pipe.

                else if (checkSideCollision(rects[0], level.lowerSprites[level.firstBallPipe][0], firstVelocity)) {
                    firstX = landX;
                    secondX = landX - ballSpacing ;
                    rects[0].x = firstX;
                }
                // Hit from below, or else land on top and settle.
                else {
                    if (hitsFromBelow(rects[0], level.upperSprites[level.firstBallPipe][0], firstVelocity) || hitsFromBelow(rects[0], level.lowerSprites[level.firstBallPipe][0], firstVelocity)) {
                        // When this ball is the lower of the two, it is pinned under the pipe and
                        // stops moving. Otherwise it bounces down with 80% of its speed.
                        if (firstY > secondY) {
                            firstVelocity = -1;
                            firstSafe = false;
                            firstLanded = true;
                            firstMoving = false;
                            // Places the ball under the pipe's bottom edge, 2px lower to clear it,
                            // using the velocity of -1 set just above.
                            firstY = level.upperSprites[level.firstBallPipe][0].y + level.upperSprites[level.firstBallPipe][0].height + rects[0].height + firstVelocity + 2;
                        } else {
                            firstVelocity = -(firstVelocity * 80 / 100);
                            firstY = level.upperSprites[level.firstBallPipe][0].y + level.upperSprites[level.firstBallPipe][0].height + rects[0].height + firstVelocity;
                        }
                    } else {
                        // Bounce back up with 80% of the speed.
                        firstVelocity = -(firstVelocity * 80 / 100);
                        firstStopped = true;
                        if (firstVelocity == 0) {
                            firstMoving = false;
                            firstBlocked = false;
                        } else if (secondBlocked && secondY > firstY + gravityOffset) {
                            firstMoving = false;
                            firstBlocked = false;
                            firstVelocity = 0;
                        }
                        // Sets the ball on the pipe's top edge, offset by the rebound speed.
                        firstY = level.upperSprites[level.firstBallPipe][0].y - firstVelocity;
                    }
                }

            } else {
                // No hit on the current pipe — go back to searching.
                firstSearching = true;
                firstMoving = true;
                firstBlocked = true;
                level.firstBallPipe = -1;
            }
        }

        // A resting ball that overhangs its pipe gets pushed off sideways.
        if (firstBlocked == false && pixelStep == 0) {
            if (!movingLeft && overlapsHorizontally(rects[0], level.upperSprites[level.firstBallPipe][0])) {
                // A speed of ±10 gives a 2px step once tilt is added, enough to slide the ball off
                // the edge.
                horizontalSpeed = 10;
            }
            if (!movingRight && overlapsHorizontally(rects[0], level.lowerSprites[level.firstBallPipe][0])) {
                horizontalSpeed = -10;
            }
        }

        // --- Ball B: same handling for the second ball ----------------------
        if (secondSearching) {
            for (int idx = 0; idx < level.pipeCount; idx++) {
                if (overlapsRect(rects[1], level.upperSprites[idx][0], secondVelocity) || overlapsRect(rects[1], level.lowerSprites[idx][0], secondVelocity)) {
                    level.secondBallPipe = idx;
                    mode = level.stage;
                    secondSearching = false;
                    break;
                }
                level.secondBallPipe = -1;
                secondBlocked = true;
                secondMoving = true;
            }
        }
        if (!secondSearching) {
            // The single | evaluates both overlap tests every time, so secondSideHit always
            // reflects the upper pipe.
            if ((secondSideHit = overlapsRect(rects[1], level.upperSprites[level.secondBallPipe][0], secondVelocity)) | overlapsRect(rects[1], level.lowerSprites[level.secondBallPipe][0], secondVelocity)) {
                if (checkSideCollision(rects[1], level.upperSprites[level.secondBallPipe][0], secondVelocity)) {
                    secondX = landX;
                    firstX = landX + ballSpacing;
                    rects[1].x = secondX;
                } else if (checkSideCollision(rects[1], level.lowerSprites[level.secondBallPipe][0], secondVelocity)) {
                    secondX = landX;
                    firstX = landX + ballSpacing;
                    rects[1].x = secondX;
                } else if (hitsFromBelow(rects[1], level.upperSprites[level.secondBallPipe][0], secondVelocity) || hitsFromBelow(rects[1], level.lowerSprites[level.secondBallPipe][0], secondVelocity)) {
                    // The mirror of the first ball's check: this ball is pinned only when it is
                    // the lower one.
                    if (firstY < secondY) {
                        secondVelocity = -1;
                        secondMoving = false;
                        secondSafe = false;
                        secondLanded = true;
                        secondY = level.upperSprites[level.secondBallPipe][0].y + level.upperSprites[level.secondBallPipe][0].height + rects[1].height + secondVelocity + 2;
                    } else {
                        secondVelocity = -(secondVelocity * 80 / 100);
                        secondY = level.upperSprites[level.secondBallPipe][0].y + level.upperSprites[level.secondBallPipe][0].height + rects[1].height + secondVelocity;
                    }
                } else {
                    secondVelocity = -(secondVelocity * 80 / 100);
                    secondStopped = true;
                    if (secondVelocity == 0) {
                        secondMoving = false;
                        secondBlocked = false;
                    } else if (firstBlocked && firstY > secondY + gravityOffset) {
                        secondMoving = false;
                        secondBlocked = false;
                        secondVelocity = 0;
                    }
                    secondY = level.upperSprites[level.secondBallPipe][0].y - secondVelocity;
                }

            } else {
                secondSearching = true;
                secondMoving = true;
                secondBlocked = true;
                level.secondBallPipe = -1;
            }
        }
        if (secondBlocked == false && pixelStep == 0) {
            if (!movingLeft && overlapsHorizontally(rects[1], level.upperSprites[level.secondBallPipe][0])) {
                horizontalSpeed = 10;
            }
            if (!movingRight && overlapsHorizontally(rects[1], level.lowerSprites[level.secondBallPipe][0])) {
                horizontalSpeed = -10;
            }
        }
        if (!firstLanded && !secondBlocked) {
            boolean blocked = firstBlocked;
        }
        if (!secondLanded && secondBlocked) {
            boolean blocked = firstBlocked;
        }

        // --- Side-hit nudges -------------------------------------------------
        if (!firstBlocked && !movingRight && firstSideHit) {
            applyCollisionNudge(rects[0], rects[1], level.lowerSprites[level.firstBallPipe][0], firstBlocked, secondBlocked, 1);
        }
        if (!secondBlocked && !movingLeft && secondSideHit) {
            applyCollisionNudge(rects[0], rects[1], level.upperSprites[level.secondBallPipe][0], firstBlocked, secondBlocked, 0);
        }

        // Fall acceleration: +2 every 10ms for a moving ball, up to a speed of 10.
        if ((firstMoving || secondMoving) && (physicsNow = System.currentTimeMillis()) - lastPhysicsTime > 10L) {
            if (firstMoving) {
                diffY = firstY - secondY - gravityOffset;
                // A ball that bounced this tick (stopped) gets no gravity, so its rebound is not
                // cut short.
                if (firstVelocity <= 8 && !firstStopped) {
                    firstVelocity += 2;
                } else {
                    firstVelocity = firstVelocity;
                }
            }
            if (secondMoving) {
                if (secondVelocity <= 8 && !secondStopped) {
                    secondVelocity += 2;
                } else {
                    secondVelocity = secondVelocity;
                }
            }
            lastPhysicsTime = physicsNow;
        }

        // The velocity is applied after collisions, so the collision tests looked at where the
        // ball would be after this move.
        firstY += firstVelocity;
        secondY += secondVelocity;

        updateRects();

        // Powerup hints: show each kind once while it is near the top.

        if (canvas.hintsEnabled) {
            // powerupState[4] == 1 marks a live powerup, [3] is its y and [0] its kind 0..3. A
            // hint is shown only while y < 380.
            if (level.powerupState[4] == 1 && level.powerupState[3] < 380) {
                // Once all four hints have been shown, this block is skipped.
                if (!(hintShown2 && hintShown1 && hintShown0 && hintShown3)) {
                    if (actionReady) {
                        switch (level.powerupState[0]) {
                            case 0: {
                                if (!hintShown0) {
                                    actionPending = true;
                                    hintShowing = true;
                                    hintShown0 = true;
                                }
                                break;
                            }
                            case 1: {
                                if (!hintShown1) {
                                    actionPending = true;
                                    hintShown1 = true;
                                    hintShowing = true;
                                }
                                break;
                            }
                            case 2: {
                                if (!hintShown2) {
                                    actionPending = true;
                                    hintShown2 = true;
                                    hintShowing = true;
                                }
                                break;
                            }
                            case 3: {
                                if (!hintShown3) {
                                    actionPending = true;
                                    hintShowing = true;
                                    hintShown3 = true;
                                }
                            }
                        }
                    }
                }
            }
            if (showResult) hintShowing = true;
            else if (showBanner) hintShowing = true;
        }

        // Powerup pickup.
        if (level.powerupState[4] == 1) {
            // speedChanged is never cleared in this class, so after one speed change the pickup
            // test stops running.
            if (!speedChanged && (level.target.intersects(rects[0]) || level.target.intersects(rects[1]))) {
                // The powerup is consumed before its effect, so it fires only once.
                level.powerupState[4] = 0;
                hintShowing = false;
                switch (level.powerupState[0]) {
                    // Kind 0 ends the run: scrolling stops, the level pauses and the crashed flag
                    // is set.
                    case 0:
                        level.bonusCount = 0;
                        level.birdSprite.setSequence(4);
                        level.scrollSpeed = 0;
                        canvas.crashed = true;
                        level.paused = true;
                        canvas.stopSoundAt(2000);
                        break;
                    case 1:
                        level.passedTotal += 5;
                        level.scrolling = true;
                        break;
                    case 2:

                        level.scrolling = true;
                        // The speed is only raised while it is at most 5, which bounds how fast
                        // scrolling can get.
                        if (level.scrollSpeed <= 5) {
                            level.bonusCount = level.scrollSpeed;
                            level.scrollSpeed += level.powerupState[1];
                            speedChanged = true;
                            canvas.charge = 0;
                            level.scrolling = false;
                        }
                        canvas.stopSoundAt(400);
                        break;
                    case 3:
                         level.scrolling = true;
                        // The speed is only lowered while it is above 1, so a pickup never starts
                        // from speed 1 or 0.
                        if (level.scrollSpeed > 1) {
                            level.bonusCount = level.scrollSpeed;
                            level.scrollSpeed -= level.powerupState[1];
                            speedChanged = true;
                            canvas.charge = 0;
                            level.scrolling = false;
                        }
                        break;
                }
            }
        }

        // After 50 armed ticks, show the result message.
        if (timerArmed) {
            // The count is tested before it is incremented, so showResult fires on the 51st armed
            // tick.
            if (waitTicks++ >= 50) {
                waitTicks = 0;
                showResult = true;
                hintShowing = true;
                timerArmed = false;
            }
        }
    }

    /**
     * Clears the per-round hint and message state. introActive is set again so the intro banner
     * can show once more.
     */
    public void resetFlags() {
        waitTicks = 0;
        roundNumber = 1;
        actionPending = false;
        showResult = false;
        showBanner = false;
        hintShowing = false;

        hintShown2 = false;
        hintShown3 = false;
        hintShown0 = false;
        hintShown1 = false;

        actionReady = false;
        timerArmed = false;
        introActive = true;
    }

    // Draws a powerup hint bubble, or the result / intro banner message.
    void drawMessage(int kind, Graphics graphics) {
        // Powerup hints are drawn only when neither the result message nor the banner is active.
        if (!showResult && !showBanner) {
            int textX = 0;
            int textY = 0;
            String text = "";
            switch (kind) {
                case 0:
                    text = canvas.textTable.readString(24);
                    // The bubble is placed beside the powerup: to the right when it moves right,
                    // otherwise 40px to the left. The offsets differ per text length.
                    textX = level.powerupState[2] + (level.moveRight ? 50 : -40);
                    textY = level.powerupState[3] - 20;
                    break;
                case 1:
                    text = canvas.textTable.readString(21);
                    textX = level.powerupState[2] + (level.moveRight ? 60 : -40);
                    textY = level.powerupState[3] - 20;
                    break;
                case 2:
                    text = canvas.textTable.readString(23);
                    textX = level.powerupState[2] + (level.moveRight ? 79 : -40);
                    textY = level.powerupState[3] - 20;
                    break;
                case 3:
                    text = canvas.textTable.readString(22);
                    textX = level.powerupState[2] + (level.moveRight ? 79 : -40);
                    textY = level.powerupState[3] - 20;
            }

            if (canvas.spriteAnimator.advance(canvas.tickCount)) {
                canvas.setFont(canvas.fontSmall);
                if (level.moveRight) {
                    canvas.spriteSheet.paint(graphics, 45, textX - 2, textY - 86, 0);
                    canvas.spriteAnimator.draw(graphics, textX, textY, 2);
                    canvas.drawWrappedText(graphics, text, 110, 7, textY - 75, textX + 10);
                } else {
                    canvas.spriteSheet.paint(graphics, 45, textX- 120, textY - 86, 0);
                    canvas.spriteAnimator.draw(graphics, textX + 4, textY, 0);
                    canvas.drawWrappedText(graphics, text, 110, 7, textY - 70, textX - 100);
                }
            }

        } else {
            // Drawing the result or banner marks the message as shown, which also starts the ball
            // blinking in render().
            actionPending = true;
            canvas.setFont(canvas.fontSmall);
            if (showResult) {

                if (roundNumber == 1) {
                    if (canvas.spriteAnimator.advance(canvas.tickCount)) {
                        canvas.spriteSheet.paint(graphics, 45, 2, 5, 0);
                        canvas.spriteAnimator.draw(graphics, 125, 20, 0);
                    }
                    canvas.drawWrappedText(graphics, "Here's your score", 110, 2, 25, 20);
                } else {
                    if (canvas.spriteAnimator.advance(canvas.tickCount)) {
                        canvas.spriteSheet.paint(graphics, 45, 2, 5, 0);
                        canvas.spriteAnimator.draw(graphics, 125, 55, 0);
                    }
                    canvas.drawWrappedText(graphics, "The score you need to beat to get to the top of the leader board.", 110, 6, 15, 20);
                }

            } else if (showBanner) {
                if (canvas.spriteAnimator.advance(canvas.tickCount)) {
                    canvas.spriteSheet.paint(graphics, 54, 120, 200, 0);
                    canvas.drawWrappedText(graphics, canvas.textTable.readString(25), 220, 20, 148, -1);
                }
            }
        }
    }

    // Moves both collision rects to the ball positions.
    public void updateRects() {
        rects[0].setPosition(firstX, firstY);
        rects[1].setPosition(secondX, secondY);
    }

    // Side collision with a pipe while moving horizontally. On a hit, stores
    // the x to snap the ball to in landX and bounces the horizontal speed.
    public boolean checkSideCollision(ClipRect a, ClipRect b, int velocity) {
        if (a.x <= b.x + b.width && a.x + a.width >= b.x + b.width && pixelStep < 0) {
            // Ball hits right side of pipe.
            if (a.y - a.height + a.height * 100 / 100 + velocity >= b.y + b.height && a.y - a.height + velocity <= b.y || a.y - a.height + a.height * 100 / 100 + velocity >= b.y + b.height && a.y - a.height + velocity >= b.y) {
                this.landX = b.x + b.width + 1;
                applyBounce(sideRight);
                return true;
            }
        } else if (a.x + a.width >= b.x && a.x <= b.x && pixelStep > 0) {
            // Ball hits left side of pipe.
            if (a.y - a.height + a.height * 100 / 100 + velocity >= b.y + b.height && a.y - a.height + velocity <= b.y || a.y - a.height + a.height * 100 / 100 + velocity >= b.y + b.height && a.y - a.height + velocity >= b.y) {
                this.landX = b.x - (a.width + 1);
                applyBounce(sideLeft);
                return true;
            }
        }
        this.landX = 0;
        return false;
    }

    // True when the ball, moved by velocity, crosses the top or bottom edge
    // of the pipe and one of its sides lies within the pipe's x range.
    // Stores the tested rect in x/y/width/height.
    public boolean overlapsRect(ClipRect a, ClipRect b, int velocity) {
        x = a.x;
        y = a.y + velocity;
        width = a.width;
        height = a.height;
        return ((a.y - a.height + velocity <= b.y && a.y + velocity >= b.y) || a.y - a.height + velocity <= b.y + b.height && a.y + velocity >= b.y + b.height) && (a.x >= b.x && a.x <= b.x + b.width || a.x + a.width >= b.x && a.x + a.width <= b.x + b.width);
    }

    // True when the ball, moving up (velocity < 0), crosses the pipe's
    // bottom edge within the pipe's x range.
    public boolean hitsFromBelow(ClipRect a, ClipRect b, int velocity) {
        return a.y - a.height + velocity <= b.y + b.height && a.y + velocity >= b.y + b.height && velocity < 0 && (a.x > b.x && a.x < b.x + b.width || a.x + a.width > b.x && a.x + a.width < b.x + b.width);
    }

    // True when more than half of the ball hangs over either side of the pipe.
    public boolean overlapsHorizontally(ClipRect a, ClipRect b) {
        return b.x - a.x > a.width >> 1 && a.x + a.width >= b.x || a.x + a.width - (b.x + b.width) > a.width >> 1 && a.x <= b.x + b.width;
    }

    // Gives the horizontal speed a small push when one ball side-hits a pipe
    // while the other is still in the air.
    public void applyCollisionNudge(ClipRect a, ClipRect b, ClipRect pipe, boolean blockedA, boolean blockedB, int whichBall) {
        if (whichBall == 1) {
            if (a.y < b.y && pipe.x > a.x - 18 && !blockedA && blockedB) {
                if (horizontalSpeed > -10) horizontalSpeed = -10;
            }
        }
        if (whichBall == 0) {
            if (a.y > b.y && pipe.x + pipe.width < b.x + b.width + 18 && blockedA && !blockedB) {
                if (horizontalSpeed < 10) horizontalSpeed = 10;
            }
        }
    }

    // Angle in degrees (0..359) from point a to point b, computed in 12-bit
    // fixed point. Nearly equal coordinates are moved 3px apart first.
    public int computeAngle(int ax, int ay, int bx, int by) {
        if (Math.abs(ax - bx) < 2) ax += 3;
        if (Math.abs(ay - by) < 2) ay += 3;

        // Converts to 12-bit fixed point, so 1 becomes 4096.
        int dx = ax << 12;
        int dxB = bx << 12;
        int dy = ay << 12;
        int dyB = by << 12;
        // The negation turns the screen's downward y into a counter-clockwise angle, which is then
        // converted to degrees.
        int tiltInAngle = MathUtil.multiply(-MathUtil.atan(MathUtil.divide(dyB - dy, dxB - dx)), radToDeg);
        // Quadrant correction: +180 or +360 degrees.
        if (dyB >= dy || dxB <= dx) {
            if (dyB < dy && dxB < dx || dyB > dy && dxB < dx) {
                // 737280 is 180 << 12 and 1474560 is 360 << 12, both in the same fixed-point
                // scale.
                tiltInAngle += 737280;
            } else {
                tiltInAngle += 1474560;
            }
        }
        // Dropping the 12 fraction bits truncates to whole degrees, and values over 359 wrap, so
        // the result is 0..359.
        int angle = tiltInAngle >> 12;
        return angle > 359 ? angle % 360 : angle;
    }

    // Frame index of the link drawn between the two balls.
    public int getHeadingIndex() {
        // Five degrees per frame, starting at frame 10. Example: 90° gives 90/5 + 10 = 28.
        return computeAngle(secondX, secondY, firstX, firstY) / 5 + 10;
    }

    // Draws the balls, the powerup animation and the hint overlay.
    public void render() {
        // Only slot 0 is advanced, and its return value is ignored.
        sprites[0].advance(canvas.tickCount);
        if (actionPending && showBanner) {
            // Blink the balls while the banner is shown.
            if (level.frameCounter++ % 3 == 0) {
                canvas.blinkOn = !canvas.blinkOn;
            }
            if (canvas.blinkOn) {
                // The link is drawn between the balls. It is shifted left by 1/8 of the height
                // difference and moved 1/4 of the way from the first ball's y toward the second.
                ballSprite.paint(canvas.screenGraphics, getHeadingIndex(),firstX + (firstY < secondY ? firstY - secondY >> 3 : secondY - firstY >> 3), (secondY - firstY >> 2) + firstY, 0);
                ballSprite.paint(canvas.screenGraphics, frameIndex, firstX, firstY, 0);
                ballSprite.paint(canvas.screenGraphics, frameIndex, secondX, secondY, 0);
            }
        } else {
            ballSprite.paint(canvas.screenGraphics, getHeadingIndex(),firstX + (firstY < secondY ? firstY - secondY >> 3 : secondY - firstY >> 3), (secondY - firstY >> 2) + firstY, 0);
            if (!ballsHidden) {
                ballSprite.paint(canvas.screenGraphics, frameIndex, firstX, firstY, 0);
                ballSprite.paint(canvas.screenGraphics, frameIndex, secondX, secondY, 0);
            }
        }

        // Sequence 4 has finished: end the game. Only the draw below moves it on.
        if (level.birdSprite.getSequenceIndex() == 4) {
            if (!level.birdSprite.advance(0)) {
                canvas.gameOver = true;
                level.birdSprite.resetFrame(0);
                ballsHidden = false;
            }
        }

        // Sequence 4 playing: from frame 8 on hide the balls, and draw the
        // animation at the second ball's x.
        if (level.birdSprite.getSequenceIndex() == 4) {
            if (level.birdSprite.advance(canvas.tickCount)) {
                // From frame 8 of the sequence on, the balls are hidden.
                if (level.birdSprite.getCurrentFrame() == 8) {
                    ballsHidden = true;
                }
                level.birdSprite.draw(canvas.screenGraphics, secondX, level.powerupState[3], 0);
            }
        }

        if (canvas.hintsEnabled && hintShowing) {
            drawMessage(level.powerupState[0], canvas.screenGraphics);
        }
    }
}
