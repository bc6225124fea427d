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
    public static boolean handleCommand(int cmd) {
        if (cmd == 0) {
            if (World.statCounts == null)
                World.statCounts = new short[34];
            World.resetStats();
            cameraX = World.maxCamX - DCCrashers.screenWidth;
            cameraY = 0;
        } else if (cmd == 1) {
            World.initLevel();
        } else if (cmd == 2) {
            try {
                DataInputStream is = Platform.openStream(131078);
                int n = DCCrashers.getLevelNumber();
                boolean bl = false;
                int n2 = 2;
                World.loadLevel(is, n, bl, n2);
                Platform.setMode(4);
            } catch (Exception e) {
            }
        } else if (cmd == 3) {
        } else if (cmd == 4) {
            World.playerSprite = new Sprite(new short[][] {
                    World.spriteFrames[40], World.spriteFrames[41], World.spriteFrames[42],
                    World.spriteFrames[43], World.spriteFrames[44], World.spriteFrames[45],
                    World.spriteFrames[46], World.spriteFrames[78], World.spriteFrames[47],
                    World.spriteFrames[48]
            }, false);
            World.partnerSprite = new Sprite(
                    Sprite.loadFrames(new int[] {
                            393324, 393321, 393319, 393292, 393307,
                            393300, 393318, 393289, 393314,
                            393317
                    }), false);
            if (spriteSheet == null) {
                spriteSheet = new Sprite(Sprite.loadFrames(393296), true);
            }
        } else if (cmd == 5) {
            spriteArray = new Sprite[12];
            World.fontSprite = new Sprite(World.spriteFrames[35], false);
            spriteArray[2] = new Sprite(World.spriteFrames[80], false);
            spriteArray[3] = new Sprite(World.spriteFrames[81], false);
            spriteArray[5] = new Sprite(World.spriteFrames[105], false);
            World.hudSprite = new Sprite(World.spriteFrames[33], false);
            World.hudSprite.timeLimit = 10000;
            World.hudSprite.update(1);
            World.soundEvent = new Sprite(World.spriteFrames[27], false);
            new Sprite(World.spriteFrames[20], false);
            if (World.hudIcon == null)
                World.hudIcon = new Sprite(World.spriteFrames[79], false);
            if (World.hudIconAlt == null)
                World.hudIconAlt = new Sprite(World.spriteFrames[34], false);
            spriteArray[8] = new Sprite(World.spriteFrames[37], false);
            spriteArray[9] = new Sprite(World.spriteFrames[36], false);
        } else if (cmd == 6) {
            World.initMenu();
            World.initTitle();
        } else if (cmd == 7) {
            if (DCCrashers.parallaxEnabled
                    || World.levelFlags[DCCrashers.currentLevel][3] == 2)
                World.loadSpriteSet();
        } else if (cmd == 8) {
            World.tileMapY = World.levelCols * 12 << 9;
            World.tileMapX = World.levelRows * 12 << 9;
            World.setBackgroundTheme(World.levelFlags[DCCrashers.currentLevel][3]);
            resetRun(true);
            World.resetCounters();
        } else if (cmd == 9) {
            int n = World.approxDistance(cameraX, cameraY) * 1000;
            int n3 = n / (World.levelCols * 4);
            World.camX = cameraX;
            World.camY = cameraY;
            centerCamera(n3);
            messagePending = false;
            World.soundPending = false;
        } else if (cmd == 10) {
            messageQueued = false;
            queuedMessage = null;
            messageBusy = false;
            if (!DCCrashers.achievementDone[2]) {
                DCCrashers.achievementDone[2] = true;
                queueMessage(Platform.getString(84));
            }
            if (!DCCrashers.achievementDone[29] && DCCrashers.gaugeEnabled) {
                DCCrashers.achievementDone[29] = true;
                queueMessage(Platform.getString(101));
            }
            if (!DCCrashers.achievementDone[31] && World.hasSpecialTiles) {
                DCCrashers.achievementDone[31] = true;
                queueMessage(Platform.getString(98));
            }
            if (!DCCrashers.achievementDone[16]
                    && hasFlag(DCCrashers.playerFlags, 16)) {
                DCCrashers.achievementDone[16] = true;
                queueMessage(Platform.getString(94));
            }
            if (!DCCrashers.achievementDone[17]
                    && hasFlag(DCCrashers.playerFlags, 8)) {
                DCCrashers.achievementDone[17] = true;
                queueMessage(Platform.getString(95));
            }
            if (!DCCrashers.achievementDone[18]
                    && hasFlag(DCCrashers.playerFlags, 1)) {
                DCCrashers.achievementDone[18] = true;
                queueMessage(Platform.getString(96));
            }
            if (!DCCrashers.achievementDone[19]
                    && hasFlag(DCCrashers.playerFlags, 64)) {
                DCCrashers.achievementDone[19] = true;
                queueMessage(Platform.getString(97));
            }
            if (!DCCrashers.achievementDone[9]
                    && hasFlag(DCCrashers.playerFlags, 32)) {
                DCCrashers.achievementDone[9] = true;
                if (!messageBusy)
                    messagePending = true;
                else
                    messageQueued = true;
                queueMessage(Platform.getString(86));
            }
            DCCrashers.introTimer = 0;
            state = 0;
        } else if (cmd == 11) {
            World.totalTime = 0;
            World.menuTimer = 0;
            progress = 0;
            displayValue = World.targetScore;
            if (DCCrashers.levelTargets[DCCrashers.currentLevel] >= 2)
                displayValue = World.getScoreA();
        } else if (cmd == 12)
            return true;
        return false;
    }

    private static void queueMessage(String str) {
        if (!messageBusy) {
            DCCrashers.showMessage(str);
            DCCrashers.flushMessage();
            messageBusy = true;
        } else
            queuedMessage = str;
    }

    private static final void centerCamera(int dur) {
        int playerPixelX = World.focusX >> 16;
        int playerPixelY = World.focusY >> 16;
        World.offsetX = DCCrashers.screenWidth >> 3;
        World.offsetY = DCCrashers.screenHeight >> 3;
        World.startScroll(playerPixelX - World.offsetX, playerPixelY - World.offsetY, dur);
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
                World.render(g);
                World.drawEntities(g);
                World.drawParticles(g);
                if (World.levelFlags[DCCrashers.currentLevel][3] != 2
                        && DCCrashers.parallaxEnabled)
                    World.drawParallax(g, false);
                renderHud(g);
                if (DCCrashers.introTimer < 900) {
                    DCCrashers.drawProgress(g, (DCCrashers.introTimer << 8) / 900, 3);
                    return;
                }
            case 4:
            default:
                break;
            case 1:
                World.render(g);
                World.drawEntities(g);
                renderOverlay(g);
                World.drawParticles(g);
                if (World.levelFlags[DCCrashers.currentLevel][3] != 2
                        && DCCrashers.parallaxEnabled)
                    World.drawParallax(g, false);

                renderHud(g);
                DCCrashers.drawOverlay(g);
                return;
            case 2:
                World.render(World.offscreenImage.getGraphics());
                World.drawEntities(World.offscreenImage.getGraphics());
                renderOverlay(World.offscreenImage.getGraphics());
                World.drawParticles(World.offscreenImage.getGraphics());
                g.drawImage(World.offscreenImage, 0, 0, 20);
                return;
            case 3:
                int pb = World.getScoreB();
                int target = World.targetScore;
                int pa = World.getScoreA();
                World.drawTitle(g, pb, target, pa);
                if (World.totalTime < 2048) {
                    if (World.totalTime < 2048) {
                        g.setColor(16225024);
                        int sy = (DCCrashers.screenHeight
                                + Ui.banner.getHeight())
                                * (2048 - World.totalTime) >> 11;
                        sy -= Ui.banner.getHeight();
                        if (sy > 0)
                            g.fillRect(0, 0, DCCrashers.screenWidth, sy);
                        Ui.banner.paint(g, DCCrashers.screenWidth >> 1, sy);
                        return;
                    }
                    state = 3;
                    return;
                }
                break;
            case 5:
                World.render(g);
                World.drawEntities(g);
                renderOverlay(g);
                World.drawParticles(g);
                if (World.levelFlags[DCCrashers.currentLevel][3] != 2
                        && DCCrashers.parallaxEnabled)
                    World.drawParallax(g, false);
                renderHud(g);
                return;
            case 6:
                World.render(g);
                World.drawEntities(g);
                renderOverlay(g);
                World.drawParticles(g);
                if (World.levelFlags[DCCrashers.currentLevel][3] != 2
                        && DCCrashers.parallaxEnabled)
                    World.drawParallax(g, false);
                World.drawMenuFrame(g, World.menuTimer);
                return;
            case 7:
                World.render(g);
                World.drawEntities(g);
                renderOverlay(g);
                World.drawParticles(g);
                if (progress >= 2048)
                    state = 3;
                g.setColor(16225024);
                int cy = (DCCrashers.screenHeight + Ui.banner.getHeight())
                        * progress >> 11;
                cy -= Ui.banner.getHeight();
                if (cy > 0)
                    g.fillRect(0, 0, DCCrashers.screenWidth, cy);
                Ui.banner.paint(g, DCCrashers.screenWidth >> 1, cy);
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
        if (World.levelFlags[DCCrashers.currentLevel][3] == 2)
            World.sceneSpriteC.update(dt);
        switch (state) {
            case 0:
                World.updateEntities(dt);
                World.updateParticles(dt);
                World.updateCamera(dt, (World.focusX >> 16) - World.offsetX,
                        (World.focusY >> 16) - World.offsetY);
                if (DCCrashers.introTimer < 900)
                    DCCrashers.introTimer += dt;
                if (World.zoomState == 0 && DCCrashers.introTimer >= 900)
                    state = 1;
                break;
            case 1:
                DCCrashers.tickTimers(dt);
                World.updateEntities(dt);
                updateMotion(dt);
                World.updateParticles(dt);
                World.updateCamera(dt, (World.playerSprite.posX >> 16) - World.offsetX,
                        (World.playerSprite.posY >> 16) - World.offsetY);
                if (!World.hudSprite.isFinished())
                    World.hudSprite.update(dt);
                break;
            case 2:
                int pb = World.getScoreB();
                int target = World.targetScore;
                int pa = World.getScoreA();
                if (pb >= target) {
                    if (World.classifyLevel(pb, target,
                            pa) > DCCrashers.levelTargets[DCCrashers.currentLevel]
                                    - 2 + 1)
                        World.won = true;
                    else
                        World.won = false;
                    if (DCCrashers.currentLevel == DCCrashers.levelTargets.length
                            - 1 && DCCrashers.levelTargets[DCCrashers.currentLevel] < 2
                            && World.won)
                        World.finalLevel = true;
                    else
                        World.finalLevel = false;
                    World.resetMenu();
                    state = 7;
                } else
                    state = 6;
                break;
            case 3:
                World.updateMenu(dt);
                Ui.banner.update(dt);
                if (inputPending) {
                    Platform.onRoundOver();
                    if (DCCrashers.gaugeEnabled)
                        DCCrashers.setScreen(2);
                    else
                        DCCrashers.setScreen(1);
                }
                break;
            case 5:
                World.updateEntities(dt);
                World.updateParticles(dt);
                World.updateCamera(dt, World.camX, World.camY);
                if (World.zoomState == 0 && World.spriteKind == 0) {
                    int sx = World.pathHead.tileX;
                    int sy = World.pathHead.tileY;
                    World.spawnParticle(sx, sy, 6);
                    World.spawnParticle(sx, sy, 3);
                    World.spawnSparks(sx, sy);
                    World.spriteKind = 1;
                    Platform.pause(250);
                    Audio.play(131075);
                }
                stateTimer += dt;
                if (stateTimer > 5500)
                    state = 2;
                break;
            case 6:
                World.menuTimer += dt;
                World.menuPanel.update(dt);
                break;
            case 7:
                progress += dt;
                Ui.banner.update(dt);
                break;
        }
    }

    private static void tryLaunch() {
        if (World.turnState == 0) {
            if (World.moveWithCollision(
                    World.playerSprite.posX - (World.heroWidth << 16 >> 1),
                    World.playerSprite.posY - (World.heroHeight << 16 >> 1),
                    World.heroWidth, World.heroHeight, 0, 0, 0) == 0) {
                World.playerSprite.setAnimation(1, 1, false);
                World.turnState = 1;
                World.transitionTimer = 1024;
                if (World.partnerSprite != null)
                    World.partnerSprite.setAnimation(1, 1, false);
                if (hasFlag(DCCrashers.playerFlags, 16)
                        && World.aimLocked)
                    Audio.play(65554);
            }
        }
    }

    private static void resetRun(boolean newLap) {
        checkFinish();
        if (attemptsLeft <= 0 && newLap && state == 1) {
            awardBonus();
            state = 2;
            World.playerSprite.posX = World.focusX - (World.levelCols >> 15);
            World.playerSprite.posY = World.focusY;
        } else {
            inputPending = false;
            if (DCCrashers.facingRight) {
                World.turnState = 1;
                World.playerSprite.setAnimation(1, 1, false);
                if (World.partnerSprite != null)
                    World.partnerSprite.setAnimation(1, 1, false);
            } else {
                World.turnState = 0;
                World.playerSprite.setAnimation(0, -1, false);
                if (World.partnerSprite != null)
                    World.partnerSprite.setAnimation(0, -1, false);
            }
            World.playerSprite.posX = World.focusX - (World.levelCols >> 15);
            World.playerSprite.posY = World.focusY;
            World.velX = World.levelData[0];
            if (World.isFalse())
                World.velX = -World.velX;
            World.velY = 0;
            World.targetX = 0;
            World.targetY = 0;
            World.aimDx = 0;
            World.aimDy = 0;
            World.tangentFriction = 0;
            World.normalRestitution = 0;
            World.stepX = 0;
            World.stepY = 0;
            World.hitSlot = -1;
            World.moveCount = 0;
            World.stuckCounter = 0;
            recoverTimer = 500;
            crashed = false;
            boostTimer = 0;
            effectCooldown = 0;
            awardBonus();
            if (newLap)
                attemptsLeft--;
            int lvlIdx = World.levelIndex;
            World.aimLocked = false;
            World.aimHintLevel = 0;
            if (hasFlag(DCCrashers.playerFlags, 16)
                    && World.bonusFlags[lvlIdx - (attemptsLeft + 1)]) {
                World.aimLocked = true;
                World.aimHintLevel = 1;
            }
        }
    }

    public static final boolean hasAmmo() {
        if (World.levelIndex - (attemptsLeft + 1) >= 0) {
            if (World.ammoCounts[World.levelIndex - (attemptsLeft + 1)] > 0)
                return true;
            else
                return false;
        } else
            return false;
    }

    private static final void consumeAmmo() {
        World.ammoCounts[World.levelIndex - (attemptsLeft + 1)]--;
    }

    private static final void awardBonus() {
        World.hitCount = Math.min(World.hitCount, 4);
        switch (World.hitCount) {
            case 2:
                World.bonusTier2++;
                break;
            case 3:
                World.bonusTier3++;
                break;
            case 4:
                World.bonusTier4++;
                break;
        }
        World.hitCount = 0;
    }

    private static void renderOverlay(Graphics g) {
        int drawX = World.offsetX;
        int drawY = World.offsetY;
        if (World.camX == 0)
            drawX = World.playerSprite.posX >> 16;
        if (World.camY == 0)
            drawY = World.playerSprite.posY >> 16;
        if (World.camX + DCCrashers.screenWidth - World.maxCamX == 0)
            drawX = (World.playerSprite.posX >> 16) - World.camX;
        if (World.camY + DCCrashers.screenHeight - World.maxCamY == 0)
            drawY = (World.playerSprite.posY >> 16) - World.camY;
        if (World.turnState != 3 && World.turnState != 4)
            if (hasAmmo() && World.partnerSprite != null)
                World.partnerSprite.paint(g, drawX, drawY);
            else
                World.playerSprite.paint(g, drawX, drawY);
        if (World.turnState == 4) {
            int deg = ((angle >> 16) * 360 >> 8) + 90;
            deg = 360 - Math.abs(deg % 360);
            int frame = deg / 11;
            if (frame < 0)
                frame = 0;
            if (frame > 31)
                frame = 31;
            spriteArray[9].setFrame(frame);
            spriteArray[9].paint(g, drawX, drawY);
            spriteArray[8].paint(g, drawX, drawY);
        }
    }

    private static void updateMotion(int dt) {
        switch (World.turnState) {
            case 0:
            case 2:
                break;
            case 4:
                angle += dt << 16 >> 3;
                if (angle > 16777216)
                    angle -= 16777216;
                if (inputPending) {
                    int dx = 256 * World.sin(angle >> 16) >> 10;
                    int dy = 256 * World.cos(angle >> 16) >> 10;
                    int speed = World.approxDistance(World.velX, World.velY);
                    if (speed < 8500)
                        speed = 8500;
                    World.playerSprite.setAnimation(5, -1, false);
                    if (World.partnerSprite != null)
                        World.partnerSprite.setAnimation(5, -1, false);
                    World.velX = dx * speed >> 8;
                    World.velY = dy * speed >> 8;
                    World.turnState = 2;
                    World.aimHintLevel = 0;
                    inputPending = false;
                    DCCrashers.playEffect(65553);
                }
                return;
            case 3:
                World.transitionTimer += dt;
                if (World.transitionTimer > 1300
                        && World.zoomState == 0)
                    resetRun(true);
                else if (World.transitionTimer > 500 && World.zoomState != 1
                        && !checkFinish())
                    centerCamera(1000);
                return;
            case 1:
                if (World.playerSprite.isFinished()) {
                    World.playerSprite.setAnimation(2, 1000, false);
                    if (World.partnerSprite != null)
                        World.partnerSprite.setAnimation(2, 1000, false);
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
                World.spawnParticle(
                        (World.playerSprite.posX >> 16)
                                + World.nextRandom(4) - 2,
                        (World.playerSprite.posY >> 16)
                                + World.nextRandom(4) - 2,
                        14);
                effectCooldown = 50;
            }
        }
        if (inputPending) {
            if (World.turnState == 0) {
                tryLaunch();
            } else if (hasAmmo()) {
                if (hasFlag(DCCrashers.playerFlags, 32)) {
                    consumeAmmo();
                    World.turnState = 4;
                    if (messagePending) {
                        DCCrashers.resetTimers();
                        messagePending = false;
                    }
                }
            }
            if (!messagePending) {
                DCCrashers.resetTimers();
                if (queuedMessage != null) {
                    DCCrashers.showMessage(queuedMessage);
                    DCCrashers.flushMessage();
                    if (messageQueued)
                        messagePending = true;
                    queuedMessage = null;
                }
            }
            inputPending = false;
        }
        World.velY += World.levelData[4] * dt;
        int fx = 0;
        int fy = 0;
        if (World.turnState == 0) {
            World.offsetX = DCCrashers.screenWidth >> 3;
            World.offsetY = DCCrashers.screenHeight >> 3;
            if (World.isFalse())
                World.offsetX = DCCrashers.screenWidth - World.offsetX;
            int px = World.playerSprite.posX >> 16;
            int mapW = World.levelCols * World.mapWidth;
            if ((World.isFalse() && px < 0) || (!World.isFalse() && px > mapW))
                resetRun(false);
            World.velY = 0;
            fx = World.velX * (World.tileMapY * dt >> 16);
            World.stepX = fx;
        } else if (World.turnState == 1) {
            if (!World.isFalse()) {
                World.velX -= (World.velX >> 1) * dt / World.levelData[1];
                if (World.velX < 0)
                    World.velX = 0;
            } else {
                World.velX += (World.velX >> 1) * dt / World.levelData[1];
                if (World.velX > 0)
                    World.velX = 0;
            }
            World.velY += World.levelData[2] * dt;
            fx = World.velX * (World.tileMapY * dt >> 16);
            fy = World.velY * (World.tileMapX * dt >> 16);
        } else if (World.turnState == 2) {
            World.velY += World.levelData[4] * dt;
            fx = World.velX * (World.tileMapY * dt >> 16);
            fy = World.velY * (World.tileMapX * dt >> 16);
        }
        if (World.turnState != 0) {
            if (World.transitionTimer >= 0) {
                int dx = (DCCrashers.screenWidth >> 1)
                        - (DCCrashers.screenWidth >> 3);
                int dy = (DCCrashers.screenHeight >> 1)
                        - (DCCrashers.screenHeight >> 3);
                World.offsetX = (DCCrashers.screenWidth >> 1)
                        - ((dx * World.transitionTimer) >> 10);
                World.offsetY = (DCCrashers.screenHeight >> 1)
                        - ((dy * World.transitionTimer) >> 10);
                World.transitionTimer -= dt;
                if (World.isFalse())
                    World.offsetX = DCCrashers.screenWidth - World.offsetX;
            } else {
                World.offsetX = DCCrashers.screenWidth >> 1;
                World.offsetY = DCCrashers.screenHeight >> 1;
            }
        }
        int prevDx = World.aimDx;
        int prevDy = World.aimDy;
        World.aimDx = 0;
        World.aimDy = 0;
        if (prevDx != World.aimDx || prevDy != World.aimDy)
            World.stuckCounter++;
        World.hitSlot = -1;
        hitEffectShown = false;
        int hit = 0;
        if (World.turnState != 0) {
            hit = World.moveWithCollision(
                    World.playerSprite.posX
                            - (World.heroWidth << 15),
                    World.playerSprite.posY
                            - (World.heroHeight << 15),
                    World.heroWidth, World.heroHeight, fx, fy, 1);
        }
        if (World.soundPending) {
            Audio.play(131075);
            World.soundPending = false;
        }
        if (hit != 0)
            handleImpact(dt);
        World.targetX = World.playerSprite.posX;
        World.targetY = World.playerSprite.posY;
        World.playerSprite.posX += World.stepX;
        World.playerSprite.posY += World.stepY;
        int vy = World.velY;
        if (vy < -World.levelData[23])
            World.velY = -World.levelData[23];
        else if (vy > World.levelData[23])
            World.velY = World.levelData[23];
        World.playerSprite.update(dt);
        if (World.partnerSprite != null)
            World.partnerSprite.update(dt);
        if ((World.turnState == 0 || World.turnState == 1) && World.aimLocked
                && effectCooldown <= 0) {
            World.spawnParticle(
                    (World.playerSprite.posX >> 16)
                            + World.nextRandom(4) - 2,
                    (World.playerSprite.posY >> 16)
                            + World.nextRandom(4) - 2,
                    15);
            effectCooldown = 50;
        }
        int limit = 3;
        if (hasFlag(DCCrashers.playerFlags, 1))
            limit += 2;
        if (hasFlag(DCCrashers.playerFlags, 128))
            limit += 2;
        if (World.moveCount > limit || recoverTimer < 0 || crashed) {
            World.transitionTimer = 0;
            World.turnState = 3;
            World.spawnParticle(World.playerSprite.posX >> 16,
                    World.playerSprite.posY >> 16, 6);
            World.spawnParticle(World.playerSprite.posX >> 16,
                    World.playerSprite.posY >> 16, 3);
            if (crashed) {
                World.spawnParticle(World.playerSprite.posX >> 16,
                        World.playerSprite.posY >> 16, 10);
                return;
            }
        }
    }

    private static final void handleImpact(int dt) {
        World.aimHintLevel = 0;
        if (World.turnState == 1) {
            World.turnState = 2;
            World.playerSprite.setAnimation(3, 1, false);
            if (World.partnerSprite != null)
                World.partnerSprite.setAnimation(3, 1, false);
            World.spawnParticle(World.playerSprite.posX >> 16,
                    World.playerSprite.posY >> 16, 2);
        }
        int len = World.sqrt(World.aimDx * World.aimDx + World.aimDy * World.aimDy) | 1;
        int ux = (World.aimDx << 8) / len;
        int uy = (World.aimDy << 8) / len;
        int nx = -uy;
        int ny = ux;
        int n = (World.velX * nx >> 8) + (World.velY * ny >> 8);
        int mx = (n * nx >> 8);
        int my = (n * ny >> 8);
        int tcx = World.tangentFriction * mx >> 8;
        int tcy = World.tangentFriction * my >> 8;
        int d = (World.velX * ux >> 8) + (World.velY * uy >> 8);
        mx = -(d * ux >> 8);
        my = -(d * uy >> 8);
        int ncx = World.normalRestitution * mx >> 8;
        int ncy = World.normalRestitution * my >> 8;
        World.velX = tcx + ncx;
        World.velY = tcy + ncy;
        if (World.tangentFriction >= 240 && World.normalRestitution <= 35) {
            boostTimer = 0;
            if (World.velX < 0) {
                if (World.aimDx == -160 && World.aimDy == -200) {
                    World.playerSprite.setAnimation(9, 0, false);
                    if (World.partnerSprite != null)
                        World.partnerSprite.setAnimation(9, 0, false);
                } else if (World.aimDy == -256) {
                    World.playerSprite.setAnimation(7, 0, false);
                    if (World.partnerSprite != null)
                        World.partnerSprite.setAnimation(7, 0, false);
                }
            } else if (World.aimDx == 160 && World.aimDy == -200) {
                World.playerSprite.setAnimation(8, 0, false);
                if (World.partnerSprite != null)
                    World.partnerSprite.setAnimation(8, 0, false);
            } else if (World.aimDy == -256) {
                World.playerSprite.setAnimation(6, 0, false);
                if (World.partnerSprite != null)
                    World.partnerSprite.setAnimation(6, 0, false);
            }
            if (World.stuckCounter >= 100)
                crashed = true;
            int speed = World.approxDistance(World.velX, World.velY);
            if (speed < 550)
                recoverTimer -= dt;
            else if (speed > 15000)
                crashed = true;
            else
                recoverTimer = 500;
            if (effectCooldown <= 0) {
                World.spawnParticle(
                        (World.playerSprite.posX >> 16)
                                + World.nextRandom(4) - 2,
                        (World.playerSprite.posY >> 16)
                                + World.nextRandom(4) - 2,
                        13);
                effectCooldown = 40;
                return;
            }
        } else {
            if (hasFlag(DCCrashers.playerFlags, 1))
                boostTimer = 900;
            World.moveCount++;
            int effect = 3 + World.nextRandom(3);
            World.playerSprite.setAnimation(effect, -1, false);
            if (World.partnerSprite != null)
                World.partnerSprite.setAnimation(effect, -1, false);
            if (!hitEffectShown) {
                hitEffectShown = true;
                World.spawnConfetti(
                        (World.playerSprite.posX >> 16) + World.stepX,
                        (World.playerSprite.posY >> 16) + World.stepY);
            }
        }
    }

    private static boolean checkFinish() {
        int pb = World.getScoreA();
        int target = World.getScoreB();
        if (pb == target) {
            awardBonus();
            if (DCCrashers.gaugeEnabled) {
                stateTimer = 0;
                state = 5;
                int fx = World.pathHead.tileX;
                int fy = World.pathHead.tileY;
                World.startScroll(fx - (DCCrashers.screenWidth >> 1),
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
        int dx = World.isFalse() ? -15 : 15;
        int x = (World.focusX >> 16) - World.camX + dx;
        int y = (World.focusY >> 16) - World.camY + 19;
        spriteArray[2].paint(g, x, y);
        Sprite s = spriteArray[3];
        if (n >= 10) {
            digitW = s.getWidth() >> 1;
            s.setFrame(n / 10);
            s.paint(g, x - digitW, y);
        }
        s.setFrame(n % 10);
        s.paint(g, x + digitW, y);
        if (DCCrashers.gaugeEnabled)
            renderGauge(g);
        else
            World.drawHud(g, World.getScoreB(), displayValue, true, World.soundEvent);
    }

    private static final void renderGauge(Graphics g) {
        int hs = World.gaugeLevel;
        int total = World.gaugeCapacity;
        int innerH = (DCCrashers.screenHeight >> 1) - 1 - 1 - Platform.getFontHeight();
        int barH = (DCCrashers.screenHeight >> 1) - Platform.getFontHeight();
        int fillH = innerH * (total - hs) / total;
        int bx = DCCrashers.screenWidth - 4 - 6;
        int by = DCCrashers.screenHeight - 4 - barH - Platform.getFontHeight();
        int r = 249 + (80 - 110) * hs / total;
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
