/*
 * Runs one race round. setupStep builds the round in numbered steps: it loads level data, sprites
 * and one-time hints. update and render then switch on the shared state value, and on
 * Level.turnState for the player's current shot. State 0 scrolls the camera in behind an intro
 * curtain. State 1 is live play, where simulateStep moves the player in 16.16 fixed point and
 * handleImpact reflects its velocity off surfaces. State 5 scrolls to the goal, state 2 picks win
 * or loss, states 7 and 6 show the closing curtain or the retry dialog, and state 3 shows the
 * results. All fields are static and shared with Level and DCCrashers, so later setup steps rely
 * on values set by earlier ones.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class RaceController {
    /**
     * Sparse HUD sprite table of twelve slots; step 5 fills only slots 2, 3, 5, 8 and 9. renderHud
     * draws slots 2 and 3 as the attempt counter, and renderOverlay draws slots 8 and 9 as the
     * aiming marker.
     */
    private static Sprite[] hudSprites;
    /**
     * Time accumulated in state 5, reset to zero by checkFinish; once it passes 5500 update moves
     * on to state 2.
     */
    public static int stateTimer;
    /**
     * Round phase read by both update and render: 0 intro, 1 play, 2 one-update win/loss decision,
     * 3 results, 5 goal scroll, 6 retry dialog, 7 closing curtain. Render does nothing for state
     * 4.
     */
    public static int state;
    /**
     * Consumed by simulateStep and by the aiming branch of updateMotion, which clear it after use;
     * state 3 reads it to leave the results screen.
     */
    public static boolean firePressed;
    /**
     * Camera start for the intro scroll: step 0 sets it to the right edge of the world at the top,
     * and step 9 places the camera there before centerCamera scrolls to the player.
     */
    public static int startCamX;
    public static int startCamY;
    /**
     * While true, a fire press does not dismiss the hint on screen; entering the aiming state
     * dismisses it and clears the flag.
     */
    public static boolean holdMagnetHint;
    /**
     * Marks the pending queuedHint as the one that must be held, so holdMagnetHint is set when
     * simulateStep finally shows it.
     */
    public static boolean magnetHintQueued;
    /**
     * At most one pending hint: each later queueHint call overwrites it, so only the last one
     * queued survives to be shown after a fire press.
     */
    public static String queuedHint;
    /**
     * Goal number shown by the target HUD: Level.targetScore normally, or the full target count
     * once the level's stored rating is at least 2.
     */
    public static int hudGoal;
    /**
     * Built only when still null, so it is kept across rounds.
     */
    public static Sprite ammoParticle;
    /**
     * Closing-curtain progress in state 7; render maps 0 to 2048 onto the curtain's travel and
     * switches to state 3 at 2048.
     */
    private static int curtainTime;
    /**
     * True once a hint has been displayed during this setup, so further hints go to queuedHint
     * instead of replacing the one on screen.
     */
    private static boolean hintShown;
    /**
     * Remaining shots. shotCount - (attemptsLeft + 1) is the index of the current shot in the
     * per-shot arrays Level.shotAmmo and Level.shotHasItem.
     */
    public static int attemptsLeft;
    /**
     * Spacing between trail particles: set to 50 (40 while sliding) after a spawn and counted down
     * by dt in simulateStep.
     */
    private static int effectCooldown;
    /**
     * Aim angle in 16.16 fixed point, where the integer part runs 0 to 256 for one full turn; it
     * wraps at 256 << 16.
     */
    private static int angle;
    /**
     * Set by handleImpact when sliding gets stuck or too fast; it ends the shot on the same
     * simulateStep.
     */
    private static boolean crashed;
    /**
     * Countdown while sliding slower than 550; it is reset to 500 at normal speed, and the shot
     * ends once it goes below zero.
     */
    private static int stallTimer;
    /**
     * Set to 900 by a bounce when upgrade bit 1 is owned, and cleared while sliding; while
     * positive, simulateStep leaves a trail of particle type 14.
     */
    public static int boostTimer;
    /**
     * Cleared at the start of each simulateStep so handleImpact spawns confetti at most once per
     * step.
     */
    public static boolean hitEffectShown;

    /**
     * Sets a bit in a flag word, e.g. combineFlags(8, 16) gives 24.
     */
    public static final int combineFlags(int flags, int bit) {
        return flags | bit;
    }

    /**
     * Tests a bit in a flag word, e.g. hasFlag(24, 16) is true and hasFlag(24, 1) is false.
     */
    public static final boolean hasFlag(int flags, int bit) {
        return (flags & bit) != 0;
    }

    /**
     * Runs one setup step selected by its id.
     * 
     * @param step the step id
     * @return true for step 12, false otherwise
     */
    public static boolean setupStep(int step) {
        if (step == 0) {
            // The stats buffer is allocated only the first time and then reused by later rounds;
            // resetStats clears it each round.
            if (Level.statCounts == null)
                Level.statCounts = new short[34];
            Level.resetStats();
            // Starts the camera at the world's right edge, e.g. world 1200 and screen 240 gives
            // startCamX 960.
            startCamX = Level.worldWidth - DCCrashers.screenWidth;
            startCamY = 0;
        } else if (step == 1) {
            Level.initLevel();
        } else if (step == 2) {
            try {
                // Load failures are caught and ignored; Game.setState(4) is reached only when
                // getResource and loadLevel both return normally.
                DataInputStream is = Game.getResource(131078);
                Level.loadLevel(is, DCCrashers.raceEntry(), false, 2);
                Game.setState(4);
            } catch (Exception e) {
            }
        } else if (step == 3) {
        } else if (step == 4) {
            // Ten frame sets taken from the loaded level frames; this class calls setAnimation
            // with indices 0 to 9, and the partner sprite below is built with ten sets as well.
            Level.playerSprite = new Sprite(new short[][] {
                    Level.spriteFrames[40], Level.spriteFrames[41], Level.spriteFrames[42],
                    Level.spriteFrames[43], Level.spriteFrames[44], Level.spriteFrames[45],
                    Level.spriteFrames[46], Level.spriteFrames[78], Level.spriteFrames[47],
                    Level.spriteFrames[48]
            }, false);
            // Partner frames are read from resources by id in the same ten-slot layout, so
            // setAnimation calls can address both sprites alike.
            Level.partnerSprite = new Sprite(
                    Sprite.loadFrames(new int[] {
                            393324, 393321, 393319, 393292, 393307,
                            393300, 393318, 393289, 393314,
                            393317
                    }), false);
            if (ammoParticle == null) {
                ammoParticle = new Sprite(Sprite.loadData(393296), true);
            }
        } else if (step == 5) {
            // A fresh table every round; slots not assigned here stay null.
            hudSprites = new Sprite[12];
            Level.popupDigits = new Sprite(Level.spriteFrames[35], false);
            hudSprites[2] = new Sprite(Level.spriteFrames[80], false);
            hudSprites[3] = new Sprite(Level.spriteFrames[81], false);
            hudSprites[5] = new Sprite(Level.spriteFrames[105], false);
            Level.hudSprite = new Sprite(Level.spriteFrames[33], false);
            Level.hudSprite.timeOffset = 10000;
            Level.hudSprite.update(1);
            Level.hudIcon = new Sprite(Level.spriteFrames[27], false);
            new Sprite(Level.spriteFrames[20], false);
            // The digit sprites are created only when absent and are then kept across rounds.
            if (Level.hudDigits == null)
                Level.hudDigits = new Sprite(Level.spriteFrames[79], false);
            if (Level.totalDigits == null)
                Level.totalDigits = new Sprite(Level.spriteFrames[34], false);
            hudSprites[8] = new Sprite(Level.spriteFrames[37], false);
            hudSprites[9] = new Sprite(Level.spriteFrames[36], false);
        } else if (step == 6) {
            Level.initResultScreen();
            Level.initRetryDialog();
        } else if (step == 7) {
            // Field 3 of the level record also selects the background theme in step 8 and gates
            // the grid layer update; value 2 loads the sprite set even with parallax off.
            if (DCCrashers.parallaxEnabled
                    || Level.levelRecords[DCCrashers.currentLevel][3] == 2)
                Level.loadSpriteSet();
        } else if (step == 8) {
            // Converts per-millisecond speed units into a fixed-point scale, e.g. tileWidth 16
            // gives 192 << 9 = 98304; simulateStep multiplies velocity by (speedScale * dt) >> 16.
            Level.speedScaleX = Level.tileWidth * 12 << 9;
            Level.speedScaleY = Level.tileHeight * 12 << 9;
            Level.setBackgroundTheme(Level.levelRecords[DCCrashers.currentLevel][3]);
            // Passing true consumes one attempt through the decrement in resetRun; its
            // out-of-attempts branch applies only while state is 1.
            resetRun(true);
            Level.resetCamera();
        } else if (step == 9) {
            Level.camX = startCamX;
            Level.camY = startCamY;
            // Scroll duration grows with the camera's distance from the origin, e.g. distance 960
            // and tileWidth 16 give 960 * 1000 / 64 = 15000.
            centerCamera(Level.approxDistance(startCamX, startCamY) * 1000 / (Level.tileWidth * 4));
            holdMagnetHint = false;
            Level.exploded = false;
        } else if (step == 10) {
            // Hints are checked in a fixed order. The first unseen one is displayed at once, and
            // any later ones overwrite queuedHint, so at most two reach the player this round.
            magnetHintQueued = false;
            queuedHint = null;
            hintShown = false;
            if (!DCCrashers.hintSeen[2]) {
                // Each flag is set before queueing, and queueHint's saveProgress persists it, so a
                // hint appears only once per save.
                DCCrashers.hintSeen[2] = true;
                queueHint(Game.getText(84));
            }
            if (!DCCrashers.hintSeen[29] && DCCrashers.gaugeEnabled) {
                DCCrashers.hintSeen[29] = true;
                queueHint(Game.getText(101));
            }
            if (!DCCrashers.hintSeen[31] && Level.hasSwitchTiles) {
                DCCrashers.hintSeen[31] = true;
                queueHint(Game.getText(98));
            }
            if (!DCCrashers.hintSeen[16]
                    && hasFlag(DCCrashers.upgrades, 16)) {
                DCCrashers.hintSeen[16] = true;
                queueHint(Game.getText(94));
            }
            if (!DCCrashers.hintSeen[17]
                    && hasFlag(DCCrashers.upgrades, 8)) {
                DCCrashers.hintSeen[17] = true;
                queueHint(Game.getText(95));
            }
            if (!DCCrashers.hintSeen[18]
                    && hasFlag(DCCrashers.upgrades, 1)) {
                DCCrashers.hintSeen[18] = true;
                queueHint(Game.getText(96));
            }
            if (!DCCrashers.hintSeen[19]
                    && hasFlag(DCCrashers.upgrades, 64)) {
                DCCrashers.hintSeen[19] = true;
                queueHint(Game.getText(97));
            }
            if (!DCCrashers.hintSeen[9]
                    && hasFlag(DCCrashers.upgrades, 32)) {
                DCCrashers.hintSeen[9] = true;
                // If the magnet hint is the first one displayed it is held at once; otherwise the
                // hold starts when simulateStep shows it from the queue.
                if (!hintShown)
                    holdMagnetHint = true;
                else
                    magnetHintQueued = true;
                queueHint(Game.getText(86));
            }
            // Restarts the intro curtain timer and enters the intro state, which update leaves
            // once the camera scroll and curtain have finished.
            DCCrashers.introTimer = 0;
            state = 0;
        } else if (step == 11) {
            Level.totalTime = 0;
            Level.menuTimer = 0;
            curtainTime = 0;
            hudGoal = Level.targetScore;
            // A stored rating of 2 or more raises the displayed goal to every target.
            if (DCCrashers.levelRatings[DCCrashers.currentLevel] >= 2)
                hudGoal = Level.getTargetCount();
        } else if (step == 12)
            return true;
        return false;
    }

    private static void queueHint(String str) {
        // The first hint is shown at once and saved so its seen flag persists; later calls only
        // replace the pending one.
        if (!hintShown) {
            DCCrashers.showHint(str);
            DCCrashers.saveProgress();
            hintShown = true;
        } else
            queuedHint = str;
    }

    private static final void centerCamera(int dur) {
        // Start position is in 16.16 fixed point; shifting by 16 gives whole pixels.
        int playerPixelX = Level.startX >> 16;
        int playerPixelY = Level.startY >> 16;
        Level.viewOffsetX = DCCrashers.screenWidth >> 3;
        Level.viewOffsetY = DCCrashers.screenHeight >> 3;
        // Scrolls so the start point sits one eighth of the screen in from the top-left, e.g. a
        // 240-wide screen gives an offset of 30.
        Level.startScroll(playerPixelX - Level.viewOffsetX, playerPixelY - Level.viewOffsetY, dur);
    }

    /**
     * Renders the game and overlays onto the provided graphics object.
     * The active visual frame depends on the current state of the game logic.
     * 
     * @param g  the graphics context
     */
    public static final void render(Graphics g) {
        // State 0 draws the scene and HUD. While the intro timer is below 900 it draws the curtain
        // over them and returns; after that it falls through to the empty case 4 break.
        switch (state) {
            case 0:
                Level.render(g);
                Level.drawEntities(g);
                Level.drawParticles(g);
                if (Level.levelRecords[DCCrashers.currentLevel][3] != 2
                        && DCCrashers.parallaxEnabled)
                    Level.drawParallax(g, false);
                renderHud(g);
                if (DCCrashers.introTimer < 900) {
                    // Curtain progress scaled to 0 to 255, e.g. introTimer 450 gives (450 << 8) /
                    // 900 = 128.
                    DCCrashers.drawCurtain(g, (DCCrashers.introTimer << 8) / 900, 3);
                    return;
                }
            case 4:
            default:
                break;
            case 1:
                Level.render(g);
                Level.drawEntities(g);
                // The player overlay is drawn after entities and before particles, so particles
                // appear above the player.
                renderOverlay(g);
                Level.drawParticles(g);
                if (Level.levelRecords[DCCrashers.currentLevel][3] != 2
                        && DCCrashers.parallaxEnabled)
                    Level.drawParallax(g, false);

                renderHud(g);
                DCCrashers.drawOverlay(g);
                return;
            case 2:
                // Every layer goes into the offscreen image, which is then copied to the screen in
                // one draw call.
                Level.render(Level.offscreenImage.getGraphics());
                Level.drawEntities(Level.offscreenImage.getGraphics());
                renderOverlay(Level.offscreenImage.getGraphics());
                Level.drawParticles(Level.offscreenImage.getGraphics());
                g.drawImage(Level.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            case 3:
                // Results screen, with the curtain drawn over it while totalTime is below 2048.
                Level.drawResultScreen(g, Level.getTargetsHit(), Level.targetScore, Level.getTargetCount());
                if (Level.totalTime < 2048) {
                    if (Level.totalTime < 2048) {
                        g.setColor(16225024);
                        // Curtain edge moves up from the screen bottom to one sprite height above
                        // the top, e.g. screen 320, sprite 40 and totalTime 1024 give (360 * 1024
                        // >> 11) - 40 = 140.
                        int sy = (DCCrashers.screenHeight
                                + GameScene.curtainSprite.getHeight())
                                * (2048 - Level.totalTime) >> 11;
                        sy -= GameScene.curtainSprite.getHeight();
                        if (sy > 0)
                            g.fillRect(0, 0, DCCrashers.screenWidth, sy);
                        GameScene.curtainSprite.draw(g, DCCrashers.screenWidth >> 1, sy);
                        return;
                    }
                    state = 3;
                    return;
                }
                break;
            case 5:
                // Goal scroll draws play visuals and the HUD but omits DCCrashers.drawOverlay.
                Level.render(g);
                Level.drawEntities(g);
                renderOverlay(g);
                Level.drawParticles(g);
                if (Level.levelRecords[DCCrashers.currentLevel][3] != 2
                        && DCCrashers.parallaxEnabled)
                    Level.drawParallax(g, false);
                renderHud(g);
                return;
            case 6:
                Level.render(g);
                Level.drawEntities(g);
                renderOverlay(g);
                Level.drawParticles(g);
                if (Level.levelRecords[DCCrashers.currentLevel][3] != 2
                        && DCCrashers.parallaxEnabled)
                    Level.drawParallax(g, false);
                // The retry dialog replaces the HUD and is animated by Level.menuTimer, which
                // update advances in state 6.
                Level.drawRetryDialog(g, Level.menuTimer);
                return;
            case 7:
                Level.render(g);
                Level.drawEntities(g);
                renderOverlay(g);
                Level.drawParticles(g);
                // The switch to state 3 happens here in render, after a full close, but this frame
                // still draws the curtain.
                if (curtainTime >= 2048)
                    state = 3;
                g.setColor(16225024);
                // Curtain edge descends from one sprite height above the top to the screen bottom,
                // e.g. screen 320, sprite 40 and curtainTime 1024 give 180 - 40 = 140.
                int cy = (DCCrashers.screenHeight + GameScene.curtainSprite.getHeight())
                        * curtainTime >> 11;
                cy -= GameScene.curtainSprite.getHeight();
                if (cy > 0)
                    g.fillRect(0, 0, DCCrashers.screenWidth, cy);
                GameScene.curtainSprite.draw(g, DCCrashers.screenWidth >> 1, cy);
                break;
        }
    }

    /**
     * Updates gameplay logic and state transitions over delta time.
     * States update player motion, particles, overlays, and menus.
     * 
     * @param dt  time elapsed since last update
     */
    public static void update(int dt) {
        // The grid layer animates in every state when the level record's theme field is 2.
        if (Level.levelRecords[DCCrashers.currentLevel][3] == 2)
            Level.gridLayer.update(dt);
        switch (state) {
            case 0:
                Level.updateEntities(dt);
                Level.updateParticles(dt);
                // During the intro the camera moves toward the start position; play begins only
                // when the camera has stopped (cameraMode 0) and the curtain is done.
                Level.updateCamera(dt, (Level.startX >> 16) - Level.viewOffsetX,
                        (Level.startY >> 16) - Level.viewOffsetY);
                if (DCCrashers.introTimer < 900)
                    DCCrashers.introTimer += dt;
                if (Level.cameraMode == 0 && DCCrashers.introTimer >= 900)
                    state = 1;
                break;
            case 1:
                DCCrashers.tick(dt);
                Level.updateEntities(dt);
                updateMotion(dt);
                Level.updateParticles(dt);
                // The camera follows the player, keeping it at the view offset that simulateStep
                // adjusts.
                Level.updateCamera(dt, (Level.playerSprite.x >> 16) - Level.viewOffsetX,
                        (Level.playerSprite.y >> 16) - Level.viewOffsetY);
                // The HUD sprite animates only until it finishes.
                if (!Level.hudSprite.isFinished())
                    Level.hudSprite.update(dt);
                break;
            case 2:
                // State 2 lasts one update and branches to win (7) or retry (6).
                int hit = Level.getTargetsHit();
                int needed = Level.targetScore;
                if (hit >= needed) {
                    // reachedBest holds when this score's rating is at least the stored rating.
                    // gameCompleted additionally needs the last level index and a stored rating
                    // below 2.
                    Level.reachedBest = Level.rateScore(hit, needed, Level.getTargetCount())
                            >= DCCrashers.levelRatings[DCCrashers.currentLevel];
                    Level.gameCompleted = DCCrashers.currentLevel == DCCrashers.levelRatings.length
                            - 1 && DCCrashers.levelRatings[DCCrashers.currentLevel] < 2
                            && Level.reachedBest;
                    Level.playWinMusic();
                    state = 7;
                } else
                    state = 6;
                break;
            case 3:
                Level.updateResultScreen(dt);
                GameScene.curtainSprite.update(dt);
                // Fire leaves the results: screen 2 when the gauge mode is on, otherwise screen 1.
                if (firePressed) {
                    Game.onRoundOver();
                    if (DCCrashers.gaugeEnabled)
                        DCCrashers.setScreen(2);
                    else
                        DCCrashers.setScreen(1);
                }
                break;
            case 5:
                Level.updateEntities(dt);
                Level.updateParticles(dt);
                Level.updateCamera(dt, Level.camX, Level.camY);
                // Once the camera reaches the goal, its effects fire a single time; goalState 1
                // prevents repeats.
                if (Level.cameraMode == 0 && Level.goalState == 0) {
                    int sx = Level.goalSprite.x;
                    int sy = Level.goalSprite.y;
                    Level.spawnParticle(sx, sy, 6);
                    Level.spawnParticle(sx, sy, 3);
                    Level.spawnSparks(sx, sy);
                    Level.goalState = 1;
                    Game.pause(250);
                    DCCrashers.playEffect(131075);
                }
                // Counted from checkFinish's reset, so the goal sequence lasts a little over 5500
                // before the decision state.
                stateTimer += dt;
                if (stateTimer > 5500)
                    state = 2;
                break;
            case 6:
                // Only the dialog animation advances here; this method has no exit from state 6.
                Level.menuTimer += dt;
                Level.menuPanel.update(dt);
                break;
            case 7:
                // Only time advances here; render performs the move to state 3.
                curtainTime += dt;
                GameScene.curtainSprite.update(dt);
                break;
        }
    }

    private static void tryLaunch() {
        // Launch happens only from the rolling state 0, and only when the hitbox is free.
        if (Level.turnState == 0) {
            // Zero movement with mode 0 acts as an overlap test; the box's top-left is the centre
            // minus half the hero size (size << 16 >> 1 is half the size in 16.16).
            if (Level.moveWithCollision(
                    Level.playerSprite.x - (Level.heroWidth << 16 >> 1),
                    Level.playerSprite.y - (Level.heroHeight << 16 >> 1),
                    Level.heroWidth, Level.heroHeight, 0, 0, 0) == 0) {
                Level.playerSprite.setAnimation(1, 1, false);
                Level.turnState = 1;
                // turnTimer 1024 starts simulateStep's view-offset glide from the screen's eighth
                // toward its centre.
                Level.turnTimer = 1024;
                if (Level.partnerSprite != null)
                    Level.partnerSprite.setAnimation(1, 1, false);
                if (hasFlag(DCCrashers.upgrades, 16)
                        && Level.starShot)
                    DCCrashers.playEffect(65554);
            }
        }
    }

    private static void resetRun(boolean nextShot) {
        // Finish is checked first, so a completed level moves to state 5 or 2 before anything else
        // is reset.
        checkFinish();
        // Out of attempts during play: the round goes to the decision state and the player returns
        // to the start without a new shot.
        if (attemptsLeft <= 0 && nextShot && state == 1) {
            awardBonus();
            state = 2;
            Level.playerSprite.x = Level.startX - (Level.tileWidth >> 15);
            Level.playerSprite.y = Level.startY;
        } else {
            firePressed = false;
            // Facing right starts the shot in flight state 1; otherwise it rolls along the start
            // in state 0.
            if (DCCrashers.facingRight) {
                Level.turnState = 1;
                Level.playerSprite.setAnimation(1, 1, false);
                if (Level.partnerSprite != null)
                    Level.partnerSprite.setAnimation(1, 1, false);
            } else {
                Level.turnState = 0;
                Level.playerSprite.setAnimation(0, -1, false);
                if (Level.partnerSprite != null)
                    Level.partnerSprite.setAnimation(0, -1, false);
            }
            Level.playerSprite.x = Level.startX - (Level.tileWidth >> 15);
            Level.playerSprite.y = Level.startY;
            // Initial horizontal speed comes from the level data and is negated for mirrored
            // levels.
            Level.velX = Level.levelData[0];
            if (Level.isMirrored())
                Level.velX = -Level.velX;
            Level.velY = 0;
            Level.prevX = 0;
            Level.prevY = 0;
            Level.bounceX = 0;
            Level.bounceY = 0;
            Level.tileFriction = 0;
            Level.tileBounce = 0;
            Level.moveX = 0;
            Level.moveY = 0;
            Level.lastTileType = -1;
            Level.bounceCount = 0;
            Level.stuckCounter = 0;
            // Stall timer and crash flag are re-armed for the new shot.
            stallTimer = 500;
            crashed = false;
            boostTimer = 0;
            effectCooldown = 0;
            awardBonus();
            if (nextShot)
                attemptsLeft--;
            // The current shot index is shotCount - (attemptsLeft + 1). E.g. with 5 shots,
            // attemptsLeft 4 after the decrement gives index 0, and attemptsLeft 0 gives index 4.
            int shotsEarned = Level.shotCount;
            Level.starShot = false;
            Level.itemHeld = 0;
            // A star shot needs upgrade bit 16 and that shot's item flag.
            if (hasFlag(DCCrashers.upgrades, 16)
                    && Level.shotHasItem[shotsEarned - (attemptsLeft + 1)]) {
                Level.starShot = true;
                Level.itemHeld = 1;
            }
        }
    }

    public static final boolean hasAmmo() {
        // The index is checked for being non-negative before the array is read, e.g. shotCount 3
        // with attemptsLeft 3 gives -1 and returns false.
        return Level.shotCount - (attemptsLeft + 1) >= 0
                && Level.shotAmmo[Level.shotCount - (attemptsLeft + 1)] > 0;
    }

    private static final void consumeAmmo() {
        // Uses the same shot index as hasAmmo; simulateStep calls it only after hasAmmo returned
        // true.
        Level.shotAmmo[Level.shotCount - (attemptsLeft + 1)]--;
    }

    private static final void awardBonus() {
        // Clamping means five or more hits count as a quad combo; zero or one hit earns nothing.
        // The count is cleared in every case.
        Level.hitCount = Math.min(Level.hitCount, 4);
        switch (Level.hitCount) {
            case 2:
                Level.doubleCombos++;
                break;
            case 3:
                Level.tripleCombos++;
                break;
            case 4:
                Level.quadCombos++;
                break;
        }
        Level.hitCount = 0;
    }

    private static void renderOverlay(Graphics g) {
        // Normally the player appears at the view offset the camera keeps. At a world edge the
        // camera stops, so the player is drawn from its world pixel minus the camera position.
        int drawX = Level.viewOffsetX;
        int drawY = Level.viewOffsetY;
        if (Level.camX == 0)
            drawX = Level.playerSprite.x >> 16;
        if (Level.camY == 0)
            drawY = Level.playerSprite.y >> 16;
        if (Level.camX + DCCrashers.screenWidth - Level.worldWidth == 0)
            drawX = (Level.playerSprite.x >> 16) - Level.camX;
        if (Level.camY + DCCrashers.screenHeight - Level.worldHeight == 0)
            drawY = (Level.playerSprite.y >> 16) - Level.camY;
        // The player is hidden in states 3 and 4. The partner sprite stands in while the current
        // shot still has ammo.
        if (Level.turnState != 3 && Level.turnState != 4)
            if (hasAmmo() && Level.partnerSprite != null)
                Level.partnerSprite.draw(g, drawX, drawY);
            else
                Level.playerSprite.draw(g, drawX, drawY);
        if (Level.turnState == 4) {
            // Converts the aim angle to one of 32 frames. E.g. angle part 64 gives 90 + 90 = 180
            // degrees, 360 - 180 = 180, frame 16; part 0 gives 270, frame 24.
            int deg = ((angle >> 16) * 360 >> 8) + 90;
            deg = 360 - Math.abs(deg % 360);
            int frame = deg / 11;
            if (frame < 0)
                frame = 0;
            if (frame > 31)
                frame = 31;
            hudSprites[9].setFrame(frame);
            hudSprites[9].draw(g, drawX, drawY);
            hudSprites[8].draw(g, drawX, drawY);
        }
    }

    private static void updateMotion(int dt) {
        // States 0, 1 and 2 continue to simulateStep. States 3 and 4 handle themselves and return,
        // as does any other value.
        switch (Level.turnState) {
            case 0:
            case 2:
                break;
            case 4:
                // Angle advances dt/8 units of a 256-unit turn, e.g. dt 40 adds 5 units, about 7
                // degrees.
                angle += dt << 16 >> 3;
                if (angle > 16777216)
                    angle -= 16777216;
                if (firePressed) {
                    // dx and dy are 256 times the sine and cosine shifted right by 10; they are
                    // then used as fractions of 256 against the speed.
                    int dx = 256 * Level.sin(angle >> 16) >> 10;
                    int dy = 256 * Level.cos(angle >> 16) >> 10;
                    int speed = Level.approxDistance(Level.velX, Level.velY);
                    // Relaunch speed is at least 8500 even if the player was nearly still.
                    if (speed < 8500)
                        speed = 8500;
                    Level.playerSprite.setAnimation(5, -1, false);
                    if (Level.partnerSprite != null)
                        Level.partnerSprite.setAnimation(5, -1, false);
                    Level.velX = dx * speed >> 8;
                    Level.velY = dy * speed >> 8;
                    // Firing from aim puts the player into free flight and consumes the press.
                    Level.turnState = 2;
                    Level.itemHeld = 0;
                    firePressed = false;
                    DCCrashers.playEffect(65553);
                }
                return;
            case 3:
                // After a shot ends: past 1300, with the camera idle, the next shot starts. Past
                // 500, unless a finish is found, the camera recentres on the start.
                Level.turnTimer += dt;
                if (Level.turnTimer > 1300
                        && Level.cameraMode == 0)
                    resetRun(true);
                else if (Level.turnTimer > 500 && Level.cameraMode != 1
                        && !checkFinish())
                    centerCamera(1000);
                return;
            case 1:
                // When the launch animation completes, animation 2 takes over.
                if (Level.playerSprite.isFinished()) {
                    Level.playerSprite.setAnimation(2, 1000, false);
                    if (Level.partnerSprite != null)
                        Level.partnerSprite.setAnimation(2, 1000, false);
                }
                break;
            default:
                return;
        }
        simulateStep(dt);
    }

    private static final void simulateStep(int dt) {
        if (effectCooldown > 0)
            effectCooldown -= dt;
        // The boost trail emits one particle per cooldown period.
        if (boostTimer > 0) {
            boostTimer -= dt;
            if (effectCooldown <= 0) {
                Level.spawnParticle(
                        (Level.playerSprite.x >> 16)
                                + Level.nextRandom(4) - 2,
                        (Level.playerSprite.y >> 16)
                                + Level.nextRandom(4) - 2,
                        14);
                effectCooldown = 50;
            }
        }
        if (firePressed) {
            // Fire launches while rolling. Otherwise, with ammo and upgrade bit 32, it spends one
            // ammo and enters aiming state 4.
            if (Level.turnState == 0) {
                tryLaunch();
            } else if (hasAmmo()) {
                if (hasFlag(DCCrashers.upgrades, 32)) {
                    consumeAmmo();
                    Level.turnState = 4;
                    if (holdMagnetHint) {
                        DCCrashers.dismissHint();
                        holdMagnetHint = false;
                    }
                }
            }
            // Unless a hint is held, fire dismisses the hint and shows the queued one; if that is
            // the magnet hint, holding starts now.
            if (!holdMagnetHint) {
                DCCrashers.dismissHint();
                if (queuedHint != null) {
                    DCCrashers.showHint(queuedHint);
                    DCCrashers.saveProgress();
                    if (magnetHintQueued)
                        holdMagnetHint = true;
                    queuedHint = null;
                }
            }
            firePressed = false;
        }
        // Gravity from levelData[4] is added each step. State 0 zeroes it, state 1 also adds
        // levelData[2], and state 2 adds levelData[4] again.
        Level.velY += Level.levelData[4] * dt;
        int fx = 0;
        int fy = 0;
        if (Level.turnState == 0) {
            Level.viewOffsetX = DCCrashers.screenWidth >> 3;
            Level.viewOffsetY = DCCrashers.screenHeight >> 3;
            // Mirrored levels place the offset at the right side of the screen.
            if (Level.isMirrored())
                Level.viewOffsetX = DCCrashers.screenWidth - Level.viewOffsetX;
            int px = Level.playerSprite.x >> 16;
            int mapW = Level.tileWidth * Level.mapWidth;
            // Rolling past the map edge in the travel direction restarts the shot without using an
            // attempt, because nextShot is false.
            if ((Level.isMirrored() && px < 0) || (!Level.isMirrored() && px > mapW))
                resetRun(false);
            Level.velY = 0;
            // Distance for this step, e.g. speedScaleX 98304 and dt 20 give a factor of 30, so fx
            // is 30 * velX.
            fx = Level.velX * (Level.speedScaleX * dt >> 16);
            Level.moveX = fx;
        } else if (Level.turnState == 1) {
            // Drag removes half of velX * dt / levelData[1] and never crosses zero. E.g. velX
            // 1000, dt 20 and levelData[1] 200 lose 50, giving 950.
            if (!Level.isMirrored()) {
                Level.velX -= (Level.velX >> 1) * dt / Level.levelData[1];
                if (Level.velX < 0)
                    Level.velX = 0;
            } else {
                Level.velX += (Level.velX >> 1) * dt / Level.levelData[1];
                if (Level.velX > 0)
                    Level.velX = 0;
            }
            Level.velY += Level.levelData[2] * dt;
            fx = Level.velX * (Level.speedScaleX * dt >> 16);
            fy = Level.velY * (Level.speedScaleY * dt >> 16);
        } else if (Level.turnState == 2) {
            Level.velY += Level.levelData[4] * dt;
            fx = Level.velX * (Level.speedScaleX * dt >> 16);
            fy = Level.velY * (Level.speedScaleY * dt >> 16);
        }
        if (Level.turnState != 0) {
            // turnTimer running 1024 down to 0 glides the offset from one eighth to one half of
            // the screen. E.g. width 240 gives dx 90, and turnTimer 512 gives 120 - 45 = 75.
            if (Level.turnTimer >= 0) {
                int dx = (DCCrashers.screenWidth >> 1)
                        - (DCCrashers.screenWidth >> 3);
                int dy = (DCCrashers.screenHeight >> 1)
                        - (DCCrashers.screenHeight >> 3);
                Level.viewOffsetX = (DCCrashers.screenWidth >> 1)
                        - ((dx * Level.turnTimer) >> 10);
                Level.viewOffsetY = (DCCrashers.screenHeight >> 1)
                        - ((dy * Level.turnTimer) >> 10);
                Level.turnTimer -= dt;
                if (Level.isMirrored())
                    Level.viewOffsetX = DCCrashers.screenWidth - Level.viewOffsetX;
            } else {
                Level.viewOffsetX = DCCrashers.screenWidth >> 1;
                Level.viewOffsetY = DCCrashers.screenHeight >> 1;
            }
        }
        // The bounce normal is cleared before collision, and stuckCounter rises whenever the
        // previous step had a non-zero contact normal.
        int prevDx = Level.bounceX;
        int prevDy = Level.bounceY;
        Level.bounceX = 0;
        Level.bounceY = 0;
        if (prevDx != Level.bounceX || prevDy != Level.bounceY)
            Level.stuckCounter++;
        Level.lastTileType = -1;
        hitEffectShown = false;
        int hit = 0;
        if (Level.turnState != 0) {
            // Collision uses the hitbox top-left (size << 15 is half the size in 16.16) with mode
            // 1. The allowed movement ends up in moveX and moveY, and a non-zero result means
            // contact.
            hit = Level.moveWithCollision(
                    Level.playerSprite.x
                            - (Level.heroWidth << 15),
                    Level.playerSprite.y
                            - (Level.heroHeight << 15),
                    Level.heroWidth, Level.heroHeight, fx, fy, 1);
        }
        if (Level.exploded) {
            DCCrashers.playEffect(131075);
            Level.exploded = false;
        }
        if (hit != 0)
            handleImpact(dt);
        // Previous position is stored before the move is applied.
        Level.prevX = Level.playerSprite.x;
        Level.prevY = Level.playerSprite.y;
        Level.playerSprite.x += Level.moveX;
        Level.playerSprite.y += Level.moveY;
        int vy = Level.velY;
        // Vertical speed is clamped to plus or minus levelData[23].
        if (vy < -Level.levelData[23])
            Level.velY = -Level.levelData[23];
        else if (vy > Level.levelData[23])
            Level.velY = Level.levelData[23];
        Level.playerSprite.update(dt);
        if (Level.partnerSprite != null)
            Level.partnerSprite.update(dt);
        if ((Level.turnState == 0 || Level.turnState == 1) && Level.starShot
                && effectCooldown <= 0) {
            Level.spawnParticle(
                    (Level.playerSprite.x >> 16)
                            + Level.nextRandom(4) - 2,
                    (Level.playerSprite.y >> 16)
                            + Level.nextRandom(4) - 2,
                    15);
            effectCooldown = 50;
        }
        // Bounce limit is 3, plus 2 for each of upgrade bits 1 and 128, so at most 7.
        int limit = 3;
        if (hasFlag(DCCrashers.upgrades, 1))
            limit += 2;
        if (hasFlag(DCCrashers.upgrades, 128))
            limit += 2;
        // The shot ends on too many bounces, an expired stall timer, or a crash; state 3 then
        // waits before the next shot.
        if (Level.bounceCount > limit || stallTimer < 0 || crashed) {
            Level.turnTimer = 0;
            Level.turnState = 3;
            Level.spawnParticle(Level.playerSprite.x >> 16,
                    Level.playerSprite.y >> 16, 6);
            Level.spawnParticle(Level.playerSprite.x >> 16,
                    Level.playerSprite.y >> 16, 3);
            if (crashed) {
                Level.spawnParticle(Level.playerSprite.x >> 16,
                        Level.playerSprite.y >> 16, 10);
                return;
            }
        }
    }

    private static final void handleImpact(int dt) {
        Level.itemHeld = 0;
        // The first contact in flight state 1 switches to state 2 with the hit animation.
        if (Level.turnState == 1) {
            Level.turnState = 2;
            Level.playerSprite.setAnimation(3, 1, false);
            if (Level.partnerSprite != null)
                Level.partnerSprite.setAnimation(3, 1, false);
            Level.spawnParticle(Level.playerSprite.x >> 16,
                    Level.playerSprite.y >> 16, 2);
        }
        // Splits velocity along the contact normal and its tangent, in units of 256. OR-ing with 1
        // keeps the divisor non-zero. E.g. normal (0,-256), velocity (1000,400), friction 200 and
        // bounce 128 give the new velocity (775,-199).
        int len = Level.sqrt(Level.bounceX * Level.bounceX + Level.bounceY * Level.bounceY) | 1;
        int ux = (Level.bounceX << 8) / len;
        int uy = (Level.bounceY << 8) / len;
        int nx = -uy;
        int ny = ux;
        int n = (Level.velX * nx >> 8) + (Level.velY * ny >> 8);
        int mx = (n * nx >> 8);
        int my = (n * ny >> 8);
        int tcx = Level.tileFriction * mx >> 8;
        int tcy = Level.tileFriction * my >> 8;
        int d = (Level.velX * ux >> 8) + (Level.velY * uy >> 8);
        mx = -(d * ux >> 8);
        my = -(d * uy >> 8);
        int ncx = Level.tileBounce * mx >> 8;
        int ncy = Level.tileBounce * my >> 8;
        Level.velX = tcx + ncx;
        Level.velY = tcy + ncy;
        // High friction with low bounce counts as sliding. The animation is chosen from velX's
        // sign and the normal: (-160,-200) or (160,-200) for slopes, or Y -256.
        if (Level.tileFriction >= 240 && Level.tileBounce <= 35) {
            boostTimer = 0;
            if (Level.velX < 0) {
                if (Level.bounceX == -160 && Level.bounceY == -200) {
                    Level.playerSprite.setAnimation(9, 0, false);
                    if (Level.partnerSprite != null)
                        Level.partnerSprite.setAnimation(9, 0, false);
                } else if (Level.bounceY == -256) {
                    Level.playerSprite.setAnimation(7, 0, false);
                    if (Level.partnerSprite != null)
                        Level.partnerSprite.setAnimation(7, 0, false);
                }
            } else if (Level.bounceX == 160 && Level.bounceY == -200) {
                Level.playerSprite.setAnimation(8, 0, false);
                if (Level.partnerSprite != null)
                    Level.partnerSprite.setAnimation(8, 0, false);
            } else if (Level.bounceY == -256) {
                Level.playerSprite.setAnimation(6, 0, false);
                if (Level.partnerSprite != null)
                    Level.partnerSprite.setAnimation(6, 0, false);
            }
            // Long contact (stuckCounter 100) or speed above 15000 crashes; speed below 550 drains
            // the stall timer, anything else re-arms it to 500.
            if (Level.stuckCounter >= 100)
                crashed = true;
            int speed = Level.approxDistance(Level.velX, Level.velY);
            if (speed < 550)
                stallTimer -= dt;
            else if (speed > 15000)
                crashed = true;
            else
                stallTimer = 500;
            if (effectCooldown <= 0) {
                Level.spawnParticle(
                        (Level.playerSprite.x >> 16)
                                + Level.nextRandom(4) - 2,
                        (Level.playerSprite.y >> 16)
                                + Level.nextRandom(4) - 2,
                        13);
                effectCooldown = 40;
                return;
            }
        } else {
            // A real bounce: the boost starts with upgrade bit 1, the bounce is counted, and the
            // animation index is 3 plus Level.nextRandom(3).
            if (hasFlag(DCCrashers.upgrades, 1))
                boostTimer = 900;
            Level.bounceCount++;
            int effect = 3 + Level.nextRandom(3);
            Level.playerSprite.setAnimation(effect, -1, false);
            if (Level.partnerSprite != null)
                Level.partnerSprite.setAnimation(effect, -1, false);
            // Confetti is spawned only once per simulateStep, guarded by hitEffectShown.
            if (!hitEffectShown) {
                hitEffectShown = true;
                Level.spawnConfetti(
                        (Level.playerSprite.x >> 16) + Level.moveX,
                        (Level.playerSprite.y >> 16) + Level.moveY);
            }
        }
    }

    private static boolean checkFinish() {
        // Every target hit ends play; any combo is awarded first.
        if (Level.getTargetCount() == Level.getTargetsHit()) {
            awardBonus();
            // Gauge mode scrolls the camera to centre the goal over 3500 and runs state 5;
            // otherwise it goes straight to the decision state.
            if (DCCrashers.gaugeEnabled) {
                stateTimer = 0;
                state = 5;
                Level.startScroll(Level.goalSprite.x - (DCCrashers.screenWidth >> 1),
                        Level.goalSprite.y - (DCCrashers.screenHeight >> 1), 3500);
            } else
                state = 2;
            return true;
        }
        return false;
    }

    private static void renderHud(Graphics g) {
        int digitW = 0;
        // The counter sits 15 pixels toward the travel side of the start point and 19 below it, in
        // screen coordinates.
        int dx = Level.isMirrored() ? -15 : 15;
        int x = (Level.startX >> 16) - Level.camX + dx;
        int y = (Level.startY >> 16) - Level.camY + 19;
        hudSprites[2].draw(g, x, y);
        Sprite s = hudSprites[3];
        // Two digits place the tens half a digit left and the units half a digit right, e.g. 12
        // draws frame 1 and frame 2. A single digit is centred at x.
        if (attemptsLeft >= 10) {
            digitW = s.getWidth() >> 1;
            s.setFrame(attemptsLeft / 10);
            s.draw(g, x - digitW, y);
        }
        s.setFrame(attemptsLeft % 10);
        s.draw(g, x + digitW, y);
        // Gauge mode shows path progress; otherwise the HUD shows targets hit against hudGoal.
        if (DCCrashers.gaugeEnabled)
            renderGauge(g);
        else
            Level.drawHud(g, Level.getTargetsHit(), hudGoal, true, Level.hudIcon);
    }

    private static final void renderGauge(Graphics g) {
        // Level.pathTotal divides below, so it must be non-zero.
        int hs = Level.pathRemaining;
        int total = Level.pathTotal;
        // The inner height leaves a one-pixel border top and bottom, e.g. screen 320 and font 16
        // give innerH 142 and barH 144.
        int innerH = (DCCrashers.screenHeight >> 1) - 1 - 1 - Game.getFontHeight();
        int barH = (DCCrashers.screenHeight >> 1) - Game.getFontHeight();
        // fillH is the empty top part, so the coloured height is innerH * remaining / total,
        // anchored at the bottom; half remaining fills 71 of 142.
        int fillH = innerH * (total - hs) / total;
        // The bar is 6 pixels wide, 4 pixels in from the right edge, and sits above a font-height
        // gap at the bottom.
        int bx = DCCrashers.screenWidth - 4 - 6;
        int by = DCCrashers.screenHeight - 4 - barH - Game.getFontHeight();
        // Colour blends from (249,209,0) with nothing remaining to (80,98,37) at full, e.g. half
        // remaining gives red 249 - 84 = 165.
        int r = 249 + (80 - 249) * hs / total;
        int gr = 209 + (98 - 209) * hs / total;
        int bl = 0 + (37 - 0) * hs / total;
        g.setColor(5517086);
        g.fillRect(bx, by, 6, barH);
        g.setColor(3215616);
        g.fillRect(bx + 1, by + 1, 4, barH - 1 - 1);
        g.setColor(r, gr, bl);
        g.fillRect(bx + 1, by + 1 + fillH, 4, innerH - fillH);
    }
}
