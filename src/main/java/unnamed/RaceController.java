package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class RaceController {
    private static Sprite[] spriteArray;
    public static int stateTimer;
    public static int state;
    public static boolean inputPending;
    public static int cameraX;
    public static int cameraY;
    public static boolean messagePending;
    public static boolean messageQueued;
    public static String queuedMessage;
    public static int displayValue;
    public static Sprite spriteSheet;
    private static int progress;
    private static boolean messageBusy;
    public static int attemptsLeft;
    private static int effectCooldown;
    private static int angle;
    private static boolean crashed;
    private static int recoverTimer;
    public static int boostTimer;
    public static boolean hitEffectShown;

    public static final int combineFlags(int m, int n) {
        return m | n;
    }

    public static final boolean hasFlag(int m, int n) {
        return (m & n) != 0;
    }

    /**
     * Runs one setup step selected by its id.
     * 
     * @param cmd the step id
     * @return true for step 12, false otherwise
     */
    public static boolean setupStep(int cmd) {
        if (cmd == 0) {
            if (Level.statCounts == null)
                Level.statCounts = new short[34];
            Level.resetStats();
            cameraX = Level.worldWidth - DCCrashers.screenWidth;
            cameraY = 0;
        } else if (cmd == 1) {
            Level.initLevel();
        } else if (cmd == 2) {
            try {
                DataInputStream is = Game.getResource(131078);
                int n = DCCrashers.getLevelNumber();
                boolean bl = false;
                int n2 = 2;
                Level.loadLevel(is, n, bl, n2);
                Game.setState(4);
            } catch (Exception e) {
            }
        } else if (cmd == 3) {
        } else if (cmd == 4) {
            Level.playerSprite = new Sprite(new short[][] {
                    Level.spriteFrames[40], Level.spriteFrames[41], Level.spriteFrames[42],
                    Level.spriteFrames[43], Level.spriteFrames[44], Level.spriteFrames[45],
                    Level.spriteFrames[46], Level.spriteFrames[78], Level.spriteFrames[47],
                    Level.spriteFrames[48]
            }, false);
            Level.partnerSprite = new Sprite(
                    Sprite.loadFrames(new int[] {
                            393324, 393321, 393319, 393292, 393307,
                            393300, 393318, 393289, 393314,
                            393317
                    }), false);
            if (spriteSheet == null) {
                spriteSheet = new Sprite(Sprite.loadData(393296), true);
            }
        } else if (cmd == 5) {
            spriteArray = new Sprite[12];
            Level.fontSprite = new Sprite(Level.spriteFrames[35], false);
            spriteArray[2] = new Sprite(Level.spriteFrames[80], false);
            spriteArray[3] = new Sprite(Level.spriteFrames[81], false);
            spriteArray[5] = new Sprite(Level.spriteFrames[105], false);
            Level.hudSprite = new Sprite(Level.spriteFrames[33], false);
            Level.hudSprite.timeOffset = 10000;
            Level.hudSprite.update(1);
            Level.soundEvent = new Sprite(Level.spriteFrames[27], false);
            new Sprite(Level.spriteFrames[20], false);
            if (Level.hudIcon == null)
                Level.hudIcon = new Sprite(Level.spriteFrames[79], false);
            if (Level.hudIconAlt == null)
                Level.hudIconAlt = new Sprite(Level.spriteFrames[34], false);
            spriteArray[8] = new Sprite(Level.spriteFrames[37], false);
            spriteArray[9] = new Sprite(Level.spriteFrames[36], false);
        } else if (cmd == 6) {
            Level.initMenu();
            Level.initTitle();
        } else if (cmd == 7) {
            if (DCCrashers.parallaxEnabled
                    || Level.levelFlags[DCCrashers.currentLevel][3] == 2)
                Level.loadSpriteSet();
        } else if (cmd == 8) {
            Level.tileMapY = Level.levelCols * 12 << 9;
            Level.tileMapX = Level.levelRows * 12 << 9;
            Level.setBackgroundTheme(Level.levelFlags[DCCrashers.currentLevel][3]);
            resetRun(true);
            Level.resetCamera();
        } else if (cmd == 9) {
            int n = Level.approxDistance(cameraX, cameraY) * 1000;
            int n3 = n / (Level.levelCols * 4);
            Level.camX = cameraX;
            Level.camY = cameraY;
            centerCamera(n3);
            messagePending = false;
            Level.exploded = false;
        } else if (cmd == 10) {
            messageQueued = false;
            queuedMessage = null;
            messageBusy = false;
            if (!DCCrashers.achievementDone[2]) {
                DCCrashers.achievementDone[2] = true;
                queueMessage(Game.getText(84));
            }
            if (!DCCrashers.achievementDone[29] && DCCrashers.gaugeEnabled) {
                DCCrashers.achievementDone[29] = true;
                queueMessage(Game.getText(101));
            }
            if (!DCCrashers.achievementDone[31] && Level.hasSwitchTiles) {
                DCCrashers.achievementDone[31] = true;
                queueMessage(Game.getText(98));
            }
            if (!DCCrashers.achievementDone[16]
                    && hasFlag(DCCrashers.upgrades, 16)) {
                DCCrashers.achievementDone[16] = true;
                queueMessage(Game.getText(94));
            }
            if (!DCCrashers.achievementDone[17]
                    && hasFlag(DCCrashers.upgrades, 8)) {
                DCCrashers.achievementDone[17] = true;
                queueMessage(Game.getText(95));
            }
            if (!DCCrashers.achievementDone[18]
                    && hasFlag(DCCrashers.upgrades, 1)) {
                DCCrashers.achievementDone[18] = true;
                queueMessage(Game.getText(96));
            }
            if (!DCCrashers.achievementDone[19]
                    && hasFlag(DCCrashers.upgrades, 64)) {
                DCCrashers.achievementDone[19] = true;
                queueMessage(Game.getText(97));
            }
            if (!DCCrashers.achievementDone[9]
                    && hasFlag(DCCrashers.upgrades, 32)) {
                DCCrashers.achievementDone[9] = true;
                if (!messageBusy)
                    messagePending = true;
                else
                    messageQueued = true;
                queueMessage(Game.getText(86));
            }
            DCCrashers.introTimer = 0;
            state = 0;
        } else if (cmd == 11) {
            Level.totalTime = 0;
            Level.menuTimer = 0;
            progress = 0;
            displayValue = Level.targetScore;
            if (DCCrashers.levelTargets[DCCrashers.currentLevel] >= 2)
                displayValue = Level.getTargetCount();
        } else if (cmd == 12)
            return true;
        return false;
    }

    private static void queueMessage(String str) {
        if (!messageBusy) {
            DCCrashers.showHint(str);
            DCCrashers.saveProgress();
            messageBusy = true;
        } else
            queuedMessage = str;
    }

    private static final void centerCamera(int dur) {
        int playerPixelX = Level.startX >> 16;
        int playerPixelY = Level.startY >> 16;
        Level.viewOffsetX = DCCrashers.screenWidth >> 3;
        Level.viewOffsetY = DCCrashers.screenHeight >> 3;
        Level.startScroll(playerPixelX - Level.viewOffsetX, playerPixelY - Level.viewOffsetY, dur);
    }

    /**
     * Renders the game and overlays onto the provided graphics object.
     * The active visual frame depends on the current state of the game logic.
     * 
     * @param g  the graphics context
     */
    public static final void render(Graphics g) {
        switch (state) {
            case 0:
                Level.render(g);
                Level.drawEntities(g);
                Level.drawParticles(g);
                if (Level.levelFlags[DCCrashers.currentLevel][3] != 2
                        && DCCrashers.parallaxEnabled)
                    Level.drawParallax(g, false);
                renderHud(g);
                if (DCCrashers.introTimer < 900) {
                    DCCrashers.drawProgress(g, (DCCrashers.introTimer << 8) / 900, 3);
                    return;
                }
            case 4:
            default:
                break;
            case 1:
                Level.render(g);
                Level.drawEntities(g);
                renderOverlay(g);
                Level.drawParticles(g);
                if (Level.levelFlags[DCCrashers.currentLevel][3] != 2
                        && DCCrashers.parallaxEnabled)
                    Level.drawParallax(g, false);

                renderHud(g);
                DCCrashers.drawOverlay(g);
                return;
            case 2:
                Level.render(Level.offscreenImage.getGraphics());
                Level.drawEntities(Level.offscreenImage.getGraphics());
                renderOverlay(Level.offscreenImage.getGraphics());
                Level.drawParticles(Level.offscreenImage.getGraphics());
                g.drawImage(Level.offscreenImage, 0, 0, 20);
                return;
            case 3:
                int pb = Level.getTargetsHit();
                int target = Level.targetScore;
                int pa = Level.getTargetCount();
                Level.drawTitle(g, pb, target, pa);
                if (Level.totalTime < 2048) {
                    if (Level.totalTime < 2048) {
                        g.setColor(16225024);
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
                Level.render(g);
                Level.drawEntities(g);
                renderOverlay(g);
                Level.drawParticles(g);
                if (Level.levelFlags[DCCrashers.currentLevel][3] != 2
                        && DCCrashers.parallaxEnabled)
                    Level.drawParallax(g, false);
                renderHud(g);
                return;
            case 6:
                Level.render(g);
                Level.drawEntities(g);
                renderOverlay(g);
                Level.drawParticles(g);
                if (Level.levelFlags[DCCrashers.currentLevel][3] != 2
                        && DCCrashers.parallaxEnabled)
                    Level.drawParallax(g, false);
                Level.drawMenuFrame(g, Level.menuTimer);
                return;
            case 7:
                Level.render(g);
                Level.drawEntities(g);
                renderOverlay(g);
                Level.drawParticles(g);
                if (progress >= 2048)
                    state = 3;
                g.setColor(16225024);
                int cy = (DCCrashers.screenHeight + GameScene.curtainSprite.getHeight())
                        * progress >> 11;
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
        if (Level.levelFlags[DCCrashers.currentLevel][3] == 2)
            Level.sceneSpriteC.update(dt);
        switch (state) {
            case 0:
                Level.updateEntities(dt);
                Level.updateParticles(dt);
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
                Level.updateCamera(dt, (Level.playerSprite.x >> 16) - Level.viewOffsetX,
                        (Level.playerSprite.y >> 16) - Level.viewOffsetY);
                if (!Level.hudSprite.isFinished())
                    Level.hudSprite.update(dt);
                break;
            case 2:
                int pb = Level.getTargetsHit();
                int target = Level.targetScore;
                int pa = Level.getTargetCount();
                if (pb >= target) {
                    if (Level.classifyLevel(pb, target,
                            pa) > DCCrashers.levelTargets[DCCrashers.currentLevel]
                                    - 2 + 1)
                        Level.reachedBest = true;
                    else
                        Level.reachedBest = false;
                    if (DCCrashers.currentLevel == DCCrashers.levelTargets.length
                            - 1 && DCCrashers.levelTargets[DCCrashers.currentLevel] < 2
                            && Level.reachedBest)
                        Level.gameCompleted = true;
                    else
                        Level.gameCompleted = false;
                    Level.resetMenu();
                    state = 7;
                } else
                    state = 6;
                break;
            case 3:
                Level.updateMenu(dt);
                GameScene.curtainSprite.update(dt);
                if (inputPending) {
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
                if (Level.cameraMode == 0 && Level.spriteKindByte == 0) {
                    int sx = Level.pathHead.x;
                    int sy = Level.pathHead.y;
                    Level.spawnParticle(sx, sy, 6);
                    Level.spawnParticle(sx, sy, 3);
                    Level.spawnSparks(sx, sy);
                    Level.spriteKindByte = 1;
                    Game.pause(250);
                    DCCrashers.playEffect(131075);
                }
                stateTimer += dt;
                if (stateTimer > 5500)
                    state = 2;
                break;
            case 6:
                Level.menuTimer += dt;
                Level.menuPanel.update(dt);
                break;
            case 7:
                progress += dt;
                GameScene.curtainSprite.update(dt);
                break;
        }
    }

    private static void tryLaunch() {
        if (Level.turnState == 0) {
            if (Level.moveWithCollision(
                    Level.playerSprite.x - (Level.heroWidth << 16 >> 1),
                    Level.playerSprite.y - (Level.heroHeight << 16 >> 1),
                    Level.heroWidth, Level.heroHeight, 0, 0, 0) == 0) {
                Level.playerSprite.setAnimation(1, 1, false);
                Level.turnState = 1;
                Level.frameCounter = 1024;
                if (Level.partnerSprite != null)
                    Level.partnerSprite.setAnimation(1, 1, false);
                if (hasFlag(DCCrashers.upgrades, 16)
                        && Level.aimLocked)
                    DCCrashers.playEffect(65554);
            }
        }
    }

    private static void resetRun(boolean newLap) {
        checkFinish();
        if (attemptsLeft <= 0 && newLap && state == 1) {
            awardBonus();
            state = 2;
            Level.playerSprite.x = Level.startX - (Level.levelCols >> 15);
            Level.playerSprite.y = Level.startY;
        } else {
            inputPending = false;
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
            Level.playerSprite.x = Level.startX - (Level.levelCols >> 15);
            Level.playerSprite.y = Level.startY;
            Level.velX = Level.levelData[0];
            if (Level.isMirrored())
                Level.velX = -Level.velX;
            Level.velY = 0;
            Level.targetX = 0;
            Level.targetY = 0;
            Level.bounceX = 0;
            Level.bounceY = 0;
            Level.tileFriction = 0;
            Level.tileBounce = 0;
            Level.moveX = 0;
            Level.moveY = 0;
            Level.lastTileType = -1;
            Level.moveCount = 0;
            Level.stuckCounter = 0;
            recoverTimer = 500;
            crashed = false;
            boostTimer = 0;
            effectCooldown = 0;
            awardBonus();
            if (newLap)
                attemptsLeft--;
            int lvlIdx = Level.shotCount;
            Level.aimLocked = false;
            Level.itemHeld = 0;
            if (hasFlag(DCCrashers.upgrades, 16)
                    && Level.shotHasItem[lvlIdx - (attemptsLeft + 1)]) {
                Level.aimLocked = true;
                Level.itemHeld = 1;
            }
        }
    }

    public static final boolean hasAmmo() {
        if (Level.shotCount - (attemptsLeft + 1) >= 0) {
            if (Level.shotAmmo[Level.shotCount - (attemptsLeft + 1)] > 0)
                return true;
            else
                return false;
        } else
            return false;
    }

    private static final void consumeAmmo() {
        Level.shotAmmo[Level.shotCount - (attemptsLeft + 1)]--;
    }

    private static final void awardBonus() {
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
        if (Level.turnState != 3 && Level.turnState != 4)
            if (hasAmmo() && Level.partnerSprite != null)
                Level.partnerSprite.draw(g, drawX, drawY);
            else
                Level.playerSprite.draw(g, drawX, drawY);
        if (Level.turnState == 4) {
            int deg = ((angle >> 16) * 360 >> 8) + 90;
            deg = 360 - Math.abs(deg % 360);
            int frame = deg / 11;
            if (frame < 0)
                frame = 0;
            if (frame > 31)
                frame = 31;
            spriteArray[9].setFrame(frame);
            spriteArray[9].draw(g, drawX, drawY);
            spriteArray[8].draw(g, drawX, drawY);
        }
    }

    private static void updateMotion(int dt) {
        switch (Level.turnState) {
            case 0:
            case 2:
                break;
            case 4:
                angle += dt << 16 >> 3;
                if (angle > 16777216)
                    angle -= 16777216;
                if (inputPending) {
                    int dx = 256 * Level.sin(angle >> 16) >> 10;
                    int dy = 256 * Level.cos(angle >> 16) >> 10;
                    int speed = Level.approxDistance(Level.velX, Level.velY);
                    if (speed < 8500)
                        speed = 8500;
                    Level.playerSprite.setAnimation(5, -1, false);
                    if (Level.partnerSprite != null)
                        Level.partnerSprite.setAnimation(5, -1, false);
                    Level.velX = dx * speed >> 8;
                    Level.velY = dy * speed >> 8;
                    Level.turnState = 2;
                    Level.itemHeld = 0;
                    inputPending = false;
                    DCCrashers.playEffect(65553);
                }
                return;
            case 3:
                Level.frameCounter += dt;
                if (Level.frameCounter > 1300
                        && Level.cameraMode == 0)
                    resetRun(true);
                else if (Level.frameCounter > 500 && Level.cameraMode != 1
                        && !checkFinish())
                    centerCamera(1000);
                return;
            case 1:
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
        if (inputPending) {
            if (Level.turnState == 0) {
                tryLaunch();
            } else if (hasAmmo()) {
                if (hasFlag(DCCrashers.upgrades, 32)) {
                    consumeAmmo();
                    Level.turnState = 4;
                    if (messagePending) {
                        DCCrashers.resetTimers();
                        messagePending = false;
                    }
                }
            }
            if (!messagePending) {
                DCCrashers.resetTimers();
                if (queuedMessage != null) {
                    DCCrashers.showHint(queuedMessage);
                    DCCrashers.saveProgress();
                    if (messageQueued)
                        messagePending = true;
                    queuedMessage = null;
                }
            }
            inputPending = false;
        }
        Level.velY += Level.levelData[4] * dt;
        int fx = 0;
        int fy = 0;
        if (Level.turnState == 0) {
            Level.viewOffsetX = DCCrashers.screenWidth >> 3;
            Level.viewOffsetY = DCCrashers.screenHeight >> 3;
            if (Level.isMirrored())
                Level.viewOffsetX = DCCrashers.screenWidth - Level.viewOffsetX;
            int px = Level.playerSprite.x >> 16;
            int mapW = Level.levelCols * Level.mapWidth;
            if ((Level.isMirrored() && px < 0) || (!Level.isMirrored() && px > mapW))
                resetRun(false);
            Level.velY = 0;
            fx = Level.velX * (Level.tileMapY * dt >> 16);
            Level.moveX = fx;
        } else if (Level.turnState == 1) {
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
            fx = Level.velX * (Level.tileMapY * dt >> 16);
            fy = Level.velY * (Level.tileMapX * dt >> 16);
        } else if (Level.turnState == 2) {
            Level.velY += Level.levelData[4] * dt;
            fx = Level.velX * (Level.tileMapY * dt >> 16);
            fy = Level.velY * (Level.tileMapX * dt >> 16);
        }
        if (Level.turnState != 0) {
            if (Level.frameCounter >= 0) {
                int dx = (DCCrashers.screenWidth >> 1)
                        - (DCCrashers.screenWidth >> 3);
                int dy = (DCCrashers.screenHeight >> 1)
                        - (DCCrashers.screenHeight >> 3);
                Level.viewOffsetX = (DCCrashers.screenWidth >> 1)
                        - ((dx * Level.frameCounter) >> 10);
                Level.viewOffsetY = (DCCrashers.screenHeight >> 1)
                        - ((dy * Level.frameCounter) >> 10);
                Level.frameCounter -= dt;
                if (Level.isMirrored())
                    Level.viewOffsetX = DCCrashers.screenWidth - Level.viewOffsetX;
            } else {
                Level.viewOffsetX = DCCrashers.screenWidth >> 1;
                Level.viewOffsetY = DCCrashers.screenHeight >> 1;
            }
        }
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
        Level.targetX = Level.playerSprite.x;
        Level.targetY = Level.playerSprite.y;
        Level.playerSprite.x += Level.moveX;
        Level.playerSprite.y += Level.moveY;
        int vy = Level.velY;
        if (vy < -Level.levelData[23])
            Level.velY = -Level.levelData[23];
        else if (vy > Level.levelData[23])
            Level.velY = Level.levelData[23];
        Level.playerSprite.update(dt);
        if (Level.partnerSprite != null)
            Level.partnerSprite.update(dt);
        if ((Level.turnState == 0 || Level.turnState == 1) && Level.aimLocked
                && effectCooldown <= 0) {
            Level.spawnParticle(
                    (Level.playerSprite.x >> 16)
                            + Level.nextRandom(4) - 2,
                    (Level.playerSprite.y >> 16)
                            + Level.nextRandom(4) - 2,
                    15);
            effectCooldown = 50;
        }
        int limit = 3;
        if (hasFlag(DCCrashers.upgrades, 1))
            limit += 2;
        if (hasFlag(DCCrashers.upgrades, 128))
            limit += 2;
        if (Level.moveCount > limit || recoverTimer < 0 || crashed) {
            Level.frameCounter = 0;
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
        if (Level.turnState == 1) {
            Level.turnState = 2;
            Level.playerSprite.setAnimation(3, 1, false);
            if (Level.partnerSprite != null)
                Level.partnerSprite.setAnimation(3, 1, false);
            Level.spawnParticle(Level.playerSprite.x >> 16,
                    Level.playerSprite.y >> 16, 2);
        }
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
            if (Level.stuckCounter >= 100)
                crashed = true;
            int speed = Level.approxDistance(Level.velX, Level.velY);
            if (speed < 550)
                recoverTimer -= dt;
            else if (speed > 15000)
                crashed = true;
            else
                recoverTimer = 500;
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
            if (hasFlag(DCCrashers.upgrades, 1))
                boostTimer = 900;
            Level.moveCount++;
            int effect = 3 + Level.nextRandom(3);
            Level.playerSprite.setAnimation(effect, -1, false);
            if (Level.partnerSprite != null)
                Level.partnerSprite.setAnimation(effect, -1, false);
            if (!hitEffectShown) {
                hitEffectShown = true;
                Level.spawnConfetti(
                        (Level.playerSprite.x >> 16) + Level.moveX,
                        (Level.playerSprite.y >> 16) + Level.moveY);
            }
        }
    }

    private static boolean checkFinish() {
        int pb = Level.getTargetCount();
        int target = Level.getTargetsHit();
        if (pb == target) {
            awardBonus();
            if (DCCrashers.gaugeEnabled) {
                stateTimer = 0;
                state = 5;
                int fx = Level.pathHead.x;
                int fy = Level.pathHead.y;
                Level.startScroll(fx - (DCCrashers.screenWidth >> 1),
                        fy - (DCCrashers.screenHeight >> 1), 3500);
            } else
                state = 2;
            return true;
        }
        return false;
    }

    private static void renderHud(Graphics g) {
        int digitW = 0;
        int n = attemptsLeft;
        int dx = Level.isMirrored() ? -15 : 15;
        int x = (Level.startX >> 16) - Level.camX + dx;
        int y = (Level.startY >> 16) - Level.camY + 19;
        spriteArray[2].draw(g, x, y);
        Sprite s = spriteArray[3];
        if (n >= 10) {
            digitW = s.getWidth() >> 1;
            s.setFrame(n / 10);
            s.draw(g, x - digitW, y);
        }
        s.setFrame(n % 10);
        s.draw(g, x + digitW, y);
        if (DCCrashers.gaugeEnabled)
            renderGauge(g);
        else
            Level.drawHud(g, Level.getTargetsHit(), displayValue, true, Level.soundEvent);
    }

    private static final void renderGauge(Graphics g) {
        int hs = Level.pathRemaining;
        int total = Level.pathTotal;
        int innerH = (DCCrashers.screenHeight >> 1) - 1 - 1 - Game.getFontHeight();
        int barH = (DCCrashers.screenHeight >> 1) - Game.getFontHeight();
        int fillH = innerH * (total - hs) / total;
        int bx = DCCrashers.screenWidth - 4 - 6;
        int by = DCCrashers.screenHeight - 4 - barH - Game.getFontHeight();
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
