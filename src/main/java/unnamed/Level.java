/*
 * Holds the running level as static state and drives it from load to result screen. loadLevel
 * reads one level from a stream into a row-major byte tile map, padded so the map covers the
 * screen, and creates the entities, the hopping trail target, the goal and the parameters handed
 * to other classes. Each frame, updateEntities, moveWithCollision and updateCamera advance play,
 * while render, drawEntities and drawParticles paint it. Player, entity and particle positions are
 * 16.16 fixed point; tiles, trail, goal and camera use whole pixels. initLevel must run before
 * sin, cos or sqrt, and loadLevel before any update or draw.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {
    /**
     * Tile sheet image; tile n is cut from column n % sheetCols and row n / sheetCols of the
     * sheet, where sheetCols is the image width divided by the tile width.
     */
    public static Image tileSheet;
    /**
     * Refers to the same image as tileSheet once loadTileSheet runs; drawBreakableTiles cuts it in
     * fixed 20 by 16 cells instead of the current tile size.
     */
    private static Image tileSheetCopy;
    /**
     * Backdrop pattern tiled over the whole screen by drawResultScreen; loaded only the first time
     * initLevel finds it null.
     */
    private static Sprite resultPattern;
    /**
     * Player position in 16.16 fixed point, taken as the centre of the hero box: the box's left
     * edge is (x >> 16) minus half of heroWidth.
     */
    public static Sprite playerSprite;
    public static Sprite partnerSprite;
    /**
     * Player position before the current move, 16.16; every bounce copies it back into
     * playerSprite so the player leaves the contact point.
     */
    public static int prevX;
    public static int prevY;
    /**
     * Hero collision box in pixels, centred on the player position; its smaller half side also
     * serves as the hero's radius in the circle test of updateEntities.
     */
    public static int heroWidth = 10;
    public static int heroHeight = 10;
    /**
     * Player velocity, reflected about the contact normal and scaled down by a percentage on each
     * bounce off a trail stop or an entity.
     */
    public static int velX;
    public static int velY;
    /**
     * Running hit counter; from the second hit on, each hit spawns a kind 8 popup that shows this
     * count.
     */
    public static int hitCount;
    /**
     * A value of 1 becomes 2 on the next bounce, which also spawns particle kind 2 at the player.
     */
    public static int turnState;
    public static int turnTimer;
    public static boolean starShot;
    public static int bounceCount;
    /**
     * Nonzero lets checkTile clear breakable tiles outright in mode 1; a value of 1 is reset to 0
     * by any bounce.
     */
    public static int itemHeld;
    /**
     * Tile size times 12, shifted left by 9; with 20 pixel tiles that is 240 << 9 = 122880.
     * Recomputed by initLevel and by the level header when the default tile size applies.
     */
    public static int speedScaleX;
    public static int speedScaleY;
    /**
     * Start position from the level header in 16.16, already shifted by the padding.
     */
    public static int startX;
    public static int startY;
    /**
     * Camera top-left in world pixels; every drawing routine subtracts it from world positions.
     */
    public static int camX;
    public static int camY;
    public static int viewOffsetX;
    public static int viewOffsetY;
    /**
     * Sprite frame table shared with the rest of the game; the numeric frame-set indices used all
     * over this class index into it.
     */
    public static short[][] spriteFrames;
    public static boolean reachedBest;
    public static boolean gameCompleted;
    public static boolean exploded;
    public static Sprite backLayer;
    public static Sprite frontLayer;
    public static Sprite gridLayer;
    /**
     * 0 draws and animates the intact goal; any other value switches both to the wreck sprite at
     * the same position.
     */
    public static byte goalState;
    public static Sprite goalWreckSprite;
    public static Sprite goalSprite;
    /**
     * The fuse is drawn as a vertical line at fuseX from fuseBaseY up to fuseTopY, all in world
     * pixels.
     */
    public static int fuseX;
    public static int fuseBaseY;
    public static int fuseTopY;
    /**
     * Set to the stream's variant byte plus one; advanceTrail picks end particle 20 for 1, 21 for
     * 2 and 22 for anything else.
     */
    public static int trailVariant;
    /**
     * Both start at 1 plus the number of non-empty path points; pathRemaining drops by one on
     * every advance of the trail.
     */
    public static int pathTotal;
    public static int pathRemaining;
    /**
     * trailSprite sits at the current stop in plain pixels. trailTarget holds the next stop in x
     * and y, where a zero in either means the trail is resting, its elapsed hop time in auxX and
     * its hop duration in auxY.
     */
    public static Sprite trailSprite;
    public static Sprite trailTarget;
    /**
     * Six pixel (x, y) pairs for the trail; a pair with either coordinate 0 counts as empty and
     * advanceTrail zeroes a pair once it is used.
     */
    private static int[] pathPoints;
    /**
     * State of the linear congruential generator in nextRandom, seeded from the clock so runs
     * differ.
     */
    private static int randomSeed = (int) System.currentTimeMillis();
    /**
     * Quarter-turn steps: 256 entries per full turn, amplitude about 1024; built by initTables.
     */
    private static short[] sinTable;
    /**
     * sqrtTable[i] is floor(sqrt(i << 8)), that is sqrt(i) with four fraction bits, for i from 0
     * to 255.
     */
    private static short[] sqrtTable;
    /**
     * Guards initTables so the tables are built once for the life of the class.
     */
    private static boolean tablesReady = false;
    /**
     * Two scenery layers of the current background theme; the second is null for theme 2.
     */
    public static Sprite[] themeSprites;
    /**
     * Four colours: [0] the flat sky fill and top of the sky gradient, [1] its bottom, [2] the top
     * of the ground gradient, [3] its bottom and the flat ground fill.
     */
    public static int[] themeColors;
    /**
     * interpolateCurve reads only the first four entries, as the control points before, at, after
     * and beyond the interpolated span.
     */
    public static int[] curveCoeffs = new int[6];
    /**
     * Tile size in pixels; the header sets 20 by 16 unless the level asks for a custom size, in
     * which case the earlier values stay.
     */
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Map size in tiles including padding; worldWidth and worldHeight are the same in pixels.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int worldWidth;
    public static int worldHeight;
    /**
     * Row-major tiles, indexed row * mapWidth + col; during loading, 127 marks padding cells until
     * fillPadding overwrites them.
     */
    private static byte[] tileMap;
    /**
     * Per-level entries [swing entry, race entry, upgrade count, theme] filled by type 20 records;
     * index 3, the theme, chooses the background style, with 2 meaning the grid layer.
     */
    public static int[][] levelRecords;
    /**
     * Shorts from the level header; this class reads index 6 as the bounce percentage, 7 and 8 as
     * slope friction and bounce, and the indices given by the scene for each tile's surface.
     */
    public static short[] levelData;
    public static Sprite panelFrame;
    /**
     * Forty entity slots, null when free; recreated on every loadLevel.
     */
    public static Sprite[] entities;
    /**
     * Maps an entity type to its frame-set index in spriteFrames; type 16 ignores it and loads its
     * own data.
     */
    private static final int[] entitySprites = new int[] {
        0, 0, 0, 61, 65, 66, 13, 67, 14, 12, 0, 0, 0, 0, 0, 2
    };
    public static int shotCount;
    public static boolean[] shotHasItem;
    public static int[] shotAmmo;
    /**
     * Combo counters, cleared by resetStats together with the tile and score tallies.
     */
    public static int doubleCombos;
    public static int tripleCombos;
    public static int quadCombos;
    public static int tilesCleared;
    /**
     * Set when a level other than level 44 contains a switch tile.
     */
    public static boolean hasSwitchTiles = false;
    /**
     * recordStat adds a kind's points to scoreAvailable when something is counted in and to
     * scoreEarned when it is completed.
     */
    public static int scoreEarned;
    public static int targetScore;
    public static int scoreAvailable;
    /**
     * Two counters per kind: index kind * 2 counts spawns, kind * 2 + 1 completions; 34 entries
     * cover kinds 0 to 16.
     */
    public static short[] statCounts;
    /**
     * World pixel and raw tile of the last solid contact found by checkTile; applySlopeNormal and
     * the break-cross upgrade read them.
     */
    public static int lastX;
    public static int lastY;
    public static int lastTileType;
    public static int stuckCounter;
    /**
     * Push direction after a hit: plus or minus 256 on one axis for walls, or a diagonal pair from
     * applySlopeNormal. moveWithCollision only sets them, and its fallback applies only when both
     * are zero at that point.
     */
    public static int bounceX;
    public static int bounceY;
    /**
     * Surface values of the last contact: 125 each outside the map, levelData[7] and [8] on
     * slopes, and per-tile values from levelData otherwise; reset to 0 at the start of every move.
     */
    public static int tileFriction;
    public static int tileBounce;
    /**
     * Displacement the move may keep, 16.16: the full request when nothing is hit, otherwise the
     * last free whole-pixel offset.
     */
    public static int moveX;
    public static int moveY;
    /**
     * 0 follows the wanted point, 1 runs a timed scroll, 2 keeps the view inside the bounds area,
     * and 3 acts like 2 until the ball is batted, then eases to the wanted point.
     */
    public static int cameraMode;
    /**
     * Start, end, duration and elapsed time of the camera tween used by modes 1 and 3.
     */
    private static int tweenStartX;
    private static int tweenStartY;
    private static int tweenEndX;
    private static int tweenEndY;
    private static int tweenDuration;
    private static int tweenElapsed;
    /**
     * Camera bounds area in pixels from a type 18 record, used by camera modes 2 and 3.
     */
    private static int boundsX;
    private static int boundsY;
    private static int boundsW;
    private static int boundsH;
    /**
     * Fixed pool of fifty particles; a null slot is free.
     */
    private static Sprite[] particles = new Sprite[50];
    // per particle kind: sprite frame set, lifetime, looping flag
    private static final int[][] particleTypes = new int[][] {
        { 0, 0, 0 },
        { 69, 750, 0 },
        { 50, 2000, 1 },
        { 64, 900, 0 },
        { 0, 1500, 1 },
        { 68, 1500, 1 },
        { 49, 1500, 0 },
        { 0, 900, 0 },
        { 35, 1500, 0 },
        { 32, 600, 0 },
        { 31, 600, 0 },
        { 30, 800, 0 },
        { 29, 800, 0 },
        { 26, 500, 0 },
        { 22, 800, 0 },
        { 23, 700, 0 },
        { 25, 1400, 0 },
        { 15, 1500, 0 },
        { 16, 1500, 0 },
        { 69, 750, 0 },
        { 5, 1500, 0 },
        { 8, 1500, 0 },
        { 11, 1500, 0 }
    };
    /**
     * Hint for spawnParticle: the most recently freed slot, tried first before scanning from slot
     * 0.
     */
    private static int freeSlot;
    public static Image offscreenImage;
    /**
     * True when the last updateCamera changed camX or camY.
     */
    public static boolean cameraMoved;
    public static Sprite popupDigits;
    private static Sprite resultBackdrop;
    private static Sprite pulseSprite;
    public static MenuView menuPanel;
    public static int menuTimer;
    /**
     * Position in the 4000 long backdrop pan cycle; initResultScreen starts it at -500, so the
     * first hold at the top lasts 500 longer.
     */
    private static int backdropPhase;
    /**
     * Vertical offset of the result backdrop from screen centre, between minus and plus half the
     * overflow height.
     */
    private static int backdropOffset;
    /**
     * True when the current level's rating is 2 or more; the result screen then shows the maximum
     * instead of the minimum after the slash.
     */
    private static boolean bonusEnabled;
    public static int totalTime;
    public static String completeText;
    public static String perfectText;
    public static Sprite hudIcon;
    public static Sprite totalDigits;
    public static Sprite hudDigits;
    public static Sprite hudSprite;
    /**
     * Overlay tile index for each map cell, 0 for none; drawSolidTiles draws it under the cell's
     * own tile.
     */
    private static byte[] tileOverlay;

    /**
     * Draws the fuse as a black line, then the intact or wrecked goal; both sprites are placed at
     * goalSprite's world position.
     */
    private static void drawGoal(Graphics graphics) {
        graphics.setColor(0);
        graphics.drawLine(fuseX - camX, fuseBaseY - camY, fuseX - camX, fuseTopY - camY);
        if (goalState == 0) {
            goalSprite.draw(graphics, goalSprite.x - camX, goalSprite.y - camY);
        } else {
            goalWreckSprite.draw(graphics, goalSprite.x - camX, goalSprite.y - camY);
        }
    }

    /**
     * Advances only the sprite that drawGoal currently shows.
     */
    private static void updateGoal(int delta) {
        if (goalState == 0) {
            goalSprite.update(delta);
        } else {
            goalWreckSprite.update(delta);
        }
    }

    /**
     * While resting, draws the trail sprite at its stop; while hopping, draws trailTarget's sprite
     * between the stop and the target, lifted on a sine arc.
     */
    private static final void drawTrail(Graphics graphics) {
        if (trailSprite != null) {
            if (trailTarget.x == 0 || trailTarget.y == 0) {
                trailSprite.draw(graphics, trailSprite.x - camX, trailSprite.y - camY);
                return;
            }

            // Linear interpolation by the fraction auxX / auxY; halfway through a hop from x = 100
            // to x = 200, drawX is 150.
            int drawX = trailSprite.x + (trailTarget.x - trailSprite.x) * trailTarget.auxX / trailTarget.auxY;
            int drawY = trailSprite.y + (trailTarget.y - trailSprite.y) * trailTarget.auxX / trailTarget.auxY;
            // The fraction times 128 runs over the first half of the 256-step sine table, so the
            // arc rises from 0 to about 1024 and falls back; times -64 >> 10 lifts the sprite by
            // up to about 64 pixels.
            int arc = sin((trailTarget.auxX << 7) / trailTarget.auxY);
            // hop along a half sine arc between the two points
            drawY += arc * -64 >> 10;
            trailTarget.draw(graphics, drawX - camX, drawY - camY);
        }
    }

    /**
     * Advances the trail: during a hop it counts time and lands at the target once the duration is
     * exceeded; while resting it checks whether the ground below has gone or the hero touches it.
     */
    private static final void updateTrail(int delta) {
        if (trailSprite != null) {
            trailSprite.update(delta);
            trailTarget.update(delta);
            // A zero in either target coordinate is the resting marker, so landing clears both,
            // along with the timers.
            if (trailTarget.x != 0 && trailTarget.y != 0) {
                trailTarget.auxX += delta;
                if (trailTarget.auxX > trailTarget.auxY) {
                    trailSprite.x = trailTarget.x;
                    trailSprite.y = trailTarget.y;
                    trailTarget.auxX = 0;
                    trailTarget.auxY = 0;
                    trailTarget.y = 0;
                    trailTarget.x = 0;
                    return;
                }
            } else {
                int trailX = trailSprite.x;
                int trailY = trailSprite.y;
                int width = heroWidth;
                int height = heroHeight;
                int left = (playerSprite.x >> 16) - (width >> 1);
                int top = (playerSprite.y >> 16) - (height >> 1);
                // Checks the cell one row below the trail's cell; when that tile is empty the
                // trail moves on without a hero hit.
                if (GameScene.isEmptyTile(getTile(trailX / tileWidth, trailY / tileHeight + 1))) {
                    advanceTrail(false);
                    return;
                }

                // The hero box, centred on the player, is tested against every collision box of
                // the trail sprite.
                if (spriteHits(left, top, width, height, trailX, trailY, trailSprite)) {
                    advanceTrail(true);
                }
            }
        }
    }

    /**
     * Moves the trail to its next path point and plays the hit effects. With heroHit set it first
     * bounces the hero off the trail. When no path point remains, the trail ends with its final
     * particles and is dropped, which makes updateTrail and drawTrail skip it from then on.
     */
    private static final void advanceTrail(boolean heroHit) {
        if (heroHit) {
            int halfW = heroWidth >> 1;
            int halfH = heroHeight >> 1;
            int dx = (prevX >> 16) + halfW - trailSprite.x;
            int dy = (prevY >> 16) + halfH - trailSprite.y;
            // Distance from the trail to the hero's previous point; OR-ing in 1 keeps the divisor
            // nonzero, so a zero distance still gives a usable normal.
            int length = sqrt(dx * dx + dy * dy) | 1;
            // Unit normal scaled by 256; a straight-right contact at distance 10 gives normalX =
            // 2560 / 11 = 232, close to 256.
            int normalX = (dx << 8) / length;
            int normalY = (dy << 8) / length;
            // Reflection v - 2(v·n)n, scaled to 75 percent. The division by 100 comes first, so
            // any component below 100 in size becomes 0; a reflected velocity of -1000 becomes
            // -750.
            int dot = (velX * normalX >> 8) + (velY * normalY >> 8);
            velX = (-2 * (dot * normalX >> 8) + velX) / 100 * 75;
            velY = (-2 * (dot * normalY >> 8) + velY) / 100 * 75;
            playerSprite.x = prevX;
            playerSprite.y = prevY;
        }

        --pathRemaining;
        int trailX = trailSprite.x;
        int trailY = trailSprite.y;
        boolean moved = false;

        // Takes the first unused pair of pathPoints as the hop target; the hop lasts eight times
        // the approximate distance, so a 40 pixel hop takes 320.
        for (int point = 0; point < 6; ++point) {
            int index = point * 2;
            if (pathPoints[index + 0] == 0 || pathPoints[index + 1] == 0) {
                continue;
            }
            trailTarget.x = pathPoints[index + 0];
            trailTarget.y = pathPoints[index + 1];
            trailTarget.auxX = 0;
            int distance = approxDistance(trailTarget.x - trailSprite.x, trailTarget.y - trailSprite.y);
            trailTarget.auxY = distance << 3;
            pathPoints[index + 0] = 0;
            pathPoints[index + 1] = 0;
            moved = true;
            break;
        }

        // No stops left: records completion of stat kind 10, spawns the variant's end particle and
        // a burst, and drops the trail.
        if (!moved) {
            recordStat(10, 1);
            switch (trailVariant) {
                case 1:
                    spawnParticle(trailX, trailY, 20);
                    break;
                case 2:
                    spawnParticle(trailX, trailY, 21);
                    break;
                default:
                    spawnParticle(trailX, trailY, 22);
                    break;
            }
            spawnBurst(trailX, trailY);
            trailSprite = null;
        }

        if (heroHit) {
            if (turnState == 1) {
                turnState = 2;
                spawnParticle(playerSprite.x >> 16, playerSprite.y >> 16, 2);
            }

            if (itemHeld == 1) {
                itemHeld = 0;
            }

            ++bounceCount;
        }

        spawnParticle(trailX, trailY, 3);
        spawnParticle(trailX, trailY, 1);
        flashHud();
        ++hitCount;
        if (hitCount > 1) {
            // Kind 8 popup with the hit count packed above the low byte as its parameter.
            spawnParticle(trailX, trailY, 8 | hitCount << 8);
        }

        // Picks one of animations 3, 4 or 5, and the partner copies it so the two stay in step.
        int animation = 3 + nextRandom(3);
        playerSprite.setAnimation(animation, -1, false);
        if (partnerSprite != null) {
            partnerSprite.setAnimation(animation, -1, false);
        }

        Game.vibrate(350);
        DCCrashers.playEffect(131073);
    }

    /**
     * Resets per-level movement and trail state and builds the lookup tables on first use; it must
     * run before sin, cos, sqrt or any drawing routine that needs spriteFrames.
     */
    public static final void initLevel() {
        speedScaleX = tileWidth * 12 << 9;
        speedScaleY = tileHeight * 12 << 9;
        spriteFrames = DCCrashers.spriteData;
        trailSprite = null;
        if (!tablesReady) {
            initTables();
        }

        if (resultPattern == null) {
            resultPattern = new Sprite(Sprite.loadData(393273), false);
        }
    }

    /**
     * Returns a value from 0 to bound - 1. The seed steps by multiply-and-add with int wraparound,
     * and the low 16 bits act as a fraction of bound: bound 3 and low bits 0x8000 give 3 * 32768
     * >>> 16 = 1. Bounds up to 65536 keep the product within 32 unsigned bits.
     */
    public static final int nextRandom(int bound) {
        randomSeed = -1644122275 * randomSeed - 1644122275;
        return bound * (randomSeed & 0xffff) >>> 16;
    }

    /**
     * Octagonal distance estimate: the longer side plus about 0.414 of the shorter. For (30, 40)
     * it gives 40 + (1590 >> 7) = 52, where the true length is 50.
     */
    public static int approxDistance(int dx, int dy) {
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        return Math.max(dx, dy) + (Math.min(dx, dy) * 53 >> 7);
    }

    /**
     * Builds the sine and square-root tables once; the tablesReady check lets callers invoke it
     * repeatedly.
     */
    private static final void initTables() {
        if (tablesReady) {
            return;
        }
        tablesReady = true;
        // 256 steps per turn, amplitude 1024, built by an incremental rotation
        sinTable = new short[256];
        // Rotates the vector (cos, sin) by a 25/1024 radian step, close to one 256th of a turn;
        // feeding the new cosine into the sine update keeps the amplitude near 1024 across the
        // quarter wave.
        int sinValue = 0;
        int cosValue = 1024;

        int step;
        for (step = 0; step < 64; ++step) {
            sinTable[step] = (short) sinValue;
            cosValue -= sinValue * 25 >> 10;
            sinValue += cosValue * 25 >> 10;
        }

        // Mirrors the first quarter into the second, so entry 64 copies entry 63 and entry 127
        // copies entry 0, and negates the first half into the second.
        for (; step < 256; ++step) {
            if (step < 128) {
                sinTable[step] = sinTable[63 - (step - 64)];
            } else {
                sinTable[step] = (short) (-sinTable[step - 128]);
            }
        }

        // square roots of (index << 8), found bit by bit
        sqrtTable = new short[256];
        // Finds each root bit by bit from 256 down, keeping a bit only while its square stays
        // within i << 8; for i = 2 the target is 512 and the root is 22.
        for (int index = 0; index < 256; ++index) {
            int target = index << 8;
            int root = 0;

            for (int bit = 256; bit != 0; bit >>= 1) {
                int candidate = root ^ bit;
                if (candidate * candidate <= target) {
                    root = candidate;
                }
            }

            sqrtTable[index] = (short) root;
        }
    }

    /**
     * Angle in 256ths of a turn, wrapped by masking, so negative and large angles work; the result
     * has amplitude about 1024.
     */
    public static final int sin(int angle) {
        return sinTable[angle & 255];
    }

    /**
     * Cosine is the sine a quarter turn (64 steps) ahead, masked after the addition.
     */
    public static final int cos(int angle) {
        return sinTable[angle + 64 & 255];
    }

    /**
     * Integer square root, rounded down, with 0 for negative input. Large values are shifted right
     * by an even amount into the table range, the table root is shifted back by half as much, and
     * Newton steps plus a last decrement correct it. Example: 100000 reads table[97] = 157,
     * doubles it to 314, one Newton step gives 316, and 316 squared is 99856, so 316 is returned.
     */
    public static int sqrt(int value) {
        if (value < 0) {
            return 0;
        }
        short[] table = sqrtTable;
        int root;
        if (value >= 65536) {
            if (value >= 16777216) {
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        root = table[value >> 24] << 8;
                    } else {
                        root = table[value >> 22] << 7;
                    }
                } else if (value >= 67108864) {
                    root = table[value >> 20] << 6;
                } else {
                    root = table[value >> 18] << 5;
                }

                // The largest values lose up to 24 bits of precision in the lookup, so two Newton
                // steps are taken here instead of one.
                root = root + 1 + value / root >> 1;
                root = root + 1 + value / root >> 1;
                if (root * root > value) {
                    root--;
                }
                return root;
            }

            if (value >= 1048576) {
                if (value >= 4194304) {
                    root = table[value >> 16] << 4;
                } else {
                    root = table[value >> 14] << 3;
                }
            } else if (value >= 262144) {
                root = table[value >> 12] << 2;
            } else {
                root = table[value >> 10] << 1;
            }

            root = root + 1 + value / root >> 1;
            if (root * root > value) {
                root--;
            }
            return root;
        }

        // From 256 to 65535 the table root is shifted back and incremented, and a single decrement
        // corrects it: 5000 reads table[78] = 141, 141 >> 1 = 70 plus 1 is 71, and 71 squared is
        // 5041 > 5000, so 70 results.
        if (value >= 256) {
            if (value >= 4096) {
                if (value >= 16384) {
                    root = table[value >> 8] + 1;
                } else {
                    root = (table[value >> 6] >> 1) + 1;
                }
            } else if (value >= 1024) {
                root = (table[value >> 4] >> 2) + 1;
            } else {
                root = (table[value >> 2] >> 3) + 1;
            }

            if (root * root > value) {
                root--;
            }
            return root;
        }

        // Below 256 the table already holds 16 * sqrt(value); 200 reads 226, which gives 14.
        return table[value] >> 4;
    }

    /**
     * Catmull-Rom interpolation between curveCoeffs[1] and curveCoeffs[2], with t in 12-bit fixed
     * point from 0 to 4096. At t = 0 it returns coeffs[1]; at t = 4096 the three terms sum to
     * 2(coeffs[2] - coeffs[1]), so halving and adding coeffs[1] gives coeffs[2].
     */
    public static final int interpolateCurve(int t) {
        int t2 = t * t >> 12;
        int t3 = t2 * t >> 12;
        int[] coeffs = curveCoeffs;
        int linear = (-coeffs[0] + coeffs[2]) * t >> 12;
        int quadratic = ((coeffs[0] << 1) - 5 * coeffs[1] + (coeffs[2] << 2) - coeffs[3]) * t2 >> 12;
        int cubic = (-coeffs[0] + 3 * (coeffs[1] - coeffs[2]) + coeffs[3]) * t3 >> 12;
        return (linear + quadratic + cubic >> 1) + coeffs[1];
    }

    /**
     * Walks from a padding cell in the direction of step until a real tile appears, then copies
     * that tile back over every padding cell passed, the start included. There must be a
     * non-padding cell in that direction. Example: with three padding rows on top, a row-0 cell
     * walks to row 3 and copies its tile to rows 2, 1 and 0.
     */
    private static final void extendEdgeTile(int index, int step) {
        int start = index;

        while (tileMap[index] == 127) {
            index += step;
        }

        byte fill = tileMap[index];
        // On horizontal walks a sloped edge tile is replaced by the side wall tile, so the padding
        // is a straight wall and not a repeated slope.
        if ((step == -1 || step == 1) && GameScene.isSlopedTile(fill)) {
            fill = GameScene.SIDE_WALL_TILE;
        }

        do {
            index -= step;
            tileMap[index] = fill;
        } while (index != start);
    }

    /**
     * Replaces every padding cell (127) left by loadLevel. Corner regions get the corner wall
     * tile, or empty above the map when topBlank is set; edge bands extend the nearest real row or
     * column outward. Cells filled by an earlier extension no longer hold 127 and are skipped
     * later in the scan.
     */
    private static final void fillPadding(int padLeft, int padRight, int padTop, int padBottom, boolean topBlank) {
        if (padLeft != 0 || padRight != 0 || padTop != 0 || padBottom != 0) {
            int col = 0;
            int row = 0;
            int bottomStart = mapHeight - padBottom;
            int rightStart = mapWidth - padRight;
            int size = mapWidth * mapHeight;

            for (int index = 0; index < size; ++index) {
                if (tileMap[index] == 127) {
                    if (col < padLeft && row < padTop || col < padLeft && row >= bottomStart
                            || col >= rightStart && row < padTop || col >= rightStart && row >= bottomStart) {
                        if (topBlank) {
                            if (row < padTop) {
                                tileMap[index] = GameScene.EMPTY_TILE;
                            } else {
                                tileMap[index] = GameScene.CORNER_WALL_TILE;
                            }
                        } else {
                            tileMap[index] = GameScene.CORNER_WALL_TILE;
                        }
                    } else if (row < padTop) {
                        extendEdgeTile(index, mapWidth);
                    } else if (row >= bottomStart) {
                        extendEdgeTile(index, -mapWidth);
                    } else if (col < padLeft) {
                        extendEdgeTile(index, 1);
                    } else if (col >= rightStart) {
                        extendEdgeTile(index, -1);
                    }
                }

                ++col;
                if (col >= mapWidth) {
                    col = 0;
                    ++row;
                }
            }
        }
    }

    /**
     * Reads one level from the stream. With headerOnly it returns after the header record, leaving
     * the stream open and the game state unchanged; otherwise it loads tiles and object records,
     * closes the stream and switches the game state to 4. Records that turn cells into pixels use
     * the tile size current when they are read, so the header record has to come before them.
     */
    public static void loadLevel(DataInputStream stream, int levelIndex, boolean headerOnly, int padMode) throws IOException {
        trailTarget = null;
        trailSprite = null;
        goalWreckSprite = null;
        goalSprite = null;
        hasSwitchTiles = false;
        // Skips one leading byte, then reads this level's four-byte entry from the offset table
        // and skips that many bytes, so each offset counts from the end of its own entry.
        stream.read();
        stream.skip(levelIndex * 4);
        stream.skip(stream.readInt());
        mapWidth = stream.read();
        mapHeight = stream.read();
        int padLeft = 0;
        int padTop = 0;
        int padBottom = 0;
        // Modes 1 and 2 grow the map to at least one more 20 by 16 tile than fits on screen. Both
        // put extra columns on the left; mode 1 adds rows at the bottom and mode 2 at the top.
        // Example: a 240 by 320 screen needs 13 by 21, so a 10 by 15 map in mode 2 gets padLeft 3
        // and padTop 6.
        if (padMode == 1 || padMode == 2) {
            int minCols = DCCrashers.screenWidth / 20 + 1;
            int minRows = DCCrashers.screenHeight / 16 + 1;
            if (minCols > mapWidth) {
                if (padMode == 1) {
                    padLeft = minCols - mapWidth;
                } else if (padMode == 2) {
                    padLeft = minCols - mapWidth;
                }

                mapWidth = minCols;
            }

            if (minRows > mapHeight) {
                if (padMode == 1) {
                    padBottom = minRows - mapHeight;
                } else if (padMode == 2) {
                    padTop = minRows - mapHeight;
                }

                mapHeight = minRows;
            }
        }

        int size = mapWidth * mapHeight;
        tileMap = new byte[size];
        int col = 0;
        int row = 0;

        // Tiles are read row-major only inside the unpadded rectangle; everything else is marked
        // 127 for fillPadding.
        for (int index = 0; index < size; ++index) {
            if (col >= padLeft && col < mapWidth && row >= padTop && row < mapHeight - padBottom) {
                byte tile = stream.readByte();
                if (levelIndex != 44 && tile == GameScene.SWITCH_TILE) {
                    hasSwitchTiles = true;
                }

                tileMap[index] = tile;
            } else {
                tileMap[index] = 127;
            }

            ++col;
            if (col >= mapWidth) {
                col = 0;
                ++row;
            }
        }

        fillPadding(padLeft, 0, padTop, padBottom, padMode == 2);
        buildTileOverlay(levelIndex, mapWidth, padLeft, padTop);
        // The object count is a signed short; a negative count reads no records.
        short objectCount = stream.readShort();
        entities = new Sprite[40];
        if (levelRecords == null) {
            levelRecords = new int[28][];
        }

        for (int object = 0; object < objectCount; ++object) {
            switch (stream.read()) {
                // Header record: flags bit 1 turns on the gauge, flags equal to exactly 1 enable
                // parallax, layout 2 keeps a custom tile size and layout 3 enables break effects.
                case 0: {
                    int startCol = stream.read();
                    int startRow = stream.read();
                    int flags = stream.read();
                    int layout = stream.read();
                    short score = stream.readShort();
                    DCCrashers.gaugeEnabled = (flags >> 1 & 1) == 1;
                    DCCrashers.customTileSize = layout == 2;
                    DCCrashers.parallaxEnabled = flags == 1;
                    DCCrashers.breakEffects = layout == 3;
                    targetScore = score;
                    short dataCount = stream.readShort();
                    stream.read();
                    // levelData is only replaced when the count is positive, so a level without
                    // data keeps the previous level's array.
                    if (dataCount > 0) {
                        levelData = new short[dataCount];
                    }

                    for (int index = 0; index < dataCount; ++index) {
                        levelData[index] = stream.readShort();
                    }

                    if (headerOnly) {
                        return;
                    }

                    if (!DCCrashers.customTileSize) {
                        tileWidth = 20;
                        tileHeight = 16;
                        speedScaleX = tileWidth * 12 << 9;
                        speedScaleY = tileHeight * 12 << 9;
                        worldWidth = tileWidth * mapWidth;
                        worldHeight = tileHeight * mapHeight;
                    }

                    startX = (startCol + padLeft) * tileWidth << 16;
                    startY = (startRow + padTop) * tileHeight << 16;
                    break;
                }
                case 7: {
                    // Static obstacle (entity type 3) with an extra pixel offset added to its
                    // 16.16 position.
                    int entityCol = stream.read() + padLeft;
                    int entityRow = stream.read() + padTop;
                    int offsetX = stream.read();
                    int offsetY = stream.read();
                    int slot;
                    if ((slot = spawnEntity(entityCol, entityRow, 3)) != -1) {
                        entities[slot].x += offsetX << 16;
                        entities[slot].y += offsetY << 16;
                    }
                    break;
                }
                case 8: {
                    int kind = stream.read();
                    // The kind byte selects entity types 4 and up; this record reads the kind
                    // before the cell.
                    spawnEntity(stream.read() + padLeft, stream.read() + padTop, 4 + kind);
                    break;
                }
                case 9: {
                    spawnEntity(stream.read() + padLeft, stream.read() + padTop, 16);
                    break;
                }
                case 11:
                    // Starting camera centred on the given cell, clamped to the world; the
                    // top-left clamp comes first, so in a world narrower than the screen the
                    // far-edge clamp can leave a negative value.
                    RaceController.startCamX = (stream.read() + padLeft) * tileWidth - (DCCrashers.screenWidth >> 1);
                    RaceController.startCamY = (stream.read() + padTop) * tileHeight - (DCCrashers.screenHeight >> 1);
                    if (RaceController.startCamX < 0) {
                        RaceController.startCamX = 0;
                    }

                    if (RaceController.startCamY < 0) {
                        RaceController.startCamY = 0;
                    }

                    if (RaceController.startCamX > worldWidth - DCCrashers.screenWidth) {
                        RaceController.startCamX = worldWidth - DCCrashers.screenWidth;
                    }

                    if (RaceController.startCamY > worldHeight - DCCrashers.screenHeight) {
                        RaceController.startCamY = worldHeight - DCCrashers.screenHeight;
                    }
                    break;
                case 12: {
                    int entityCol = stream.read() + padLeft;
                    int entityRow = stream.read() + padTop;
                    int areaCol = stream.read() + padLeft;
                    int areaRow = stream.read() + padTop;
                    int areaWidth = stream.read();
                    int areaHeight = stream.read();
                    int slot;
                    // Switch entity (type 15); its auxX and auxY are overwritten with the packed
                    // area, and updateEntities exempts type 15 from the ground check that
                    // otherwise reads those fields.
                    if ((slot = spawnEntity(entityCol, entityRow, 15)) != -1) {
                        // packed as (start << 16 | extent)
                        entities[slot].auxX = areaCol << 16 | areaWidth;
                        entities[slot].auxY = areaRow << 16 | areaHeight;
                    }
                    break;
                }
                case 13: {
                    // Trail record: a variant byte choosing frame sets, the start cell, six path
                    // cells, the goal cell and a fuse depth. Spawning counts stat kind 10 once.
                    int variant = stream.read();
                    trailVariant = variant + 1;
                    int trailFrame;
                    int targetFrame;
                    if (variant == 0) {
                        trailFrame = 4;
                        targetFrame = 3;
                    } else if (variant == 1) {
                        trailFrame = 7;
                        targetFrame = 6;
                    } else {
                        trailFrame = 10;
                        targetFrame = 9;
                    }

                    recordStat(10, 0);
                    trailSprite = new Sprite(spriteFrames[trailFrame], true);
                    trailTarget = new Sprite(spriteFrames[targetFrame], true);
                    trailTarget.x = 0;
                    trailTarget.y = 0;
                    pathPoints = new int[12];
                    trailSprite.x = (stream.read() + padLeft) * tileWidth;
                    trailSprite.y = (stream.read() + padTop) * tileHeight;
                    int index = 0;
                    // All six cells are padded and turned into pixels; a cell in column 0 or row 0
                    // of an unpadded map gives a 0 coordinate and so counts as empty.
                    pathPoints[index++] = (stream.read() + padLeft) * tileWidth;
                    pathPoints[index++] = (stream.read() + padTop) * tileHeight;
                    pathPoints[index++] = (stream.read() + padLeft) * tileWidth;
                    pathPoints[index++] = (stream.read() + padTop) * tileHeight;
                    pathPoints[index++] = (stream.read() + padLeft) * tileWidth;
                    pathPoints[index++] = (stream.read() + padTop) * tileHeight;
                    pathPoints[index++] = (stream.read() + padLeft) * tileWidth;
                    pathPoints[index++] = (stream.read() + padTop) * tileHeight;
                    pathPoints[index++] = (stream.read() + padLeft) * tileWidth;
                    pathPoints[index++] = (stream.read() + padTop) * tileHeight;
                    pathPoints[index++] = (stream.read() + padLeft) * tileWidth;
                    pathPoints[index++] = (stream.read() + padTop) * tileHeight;
                    pathRemaining = 1;
                    pathTotal = 1;

                    // pathTotal counts the start stop plus each usable path point.
                    for (int point = 0; point < 6; ++point) {
                        int pointIndex = point * 2;
                        if (pathPoints[pointIndex + 0] != 0 && pathPoints[pointIndex + 1] != 0) {
                            ++pathRemaining;
                            ++pathTotal;
                        }
                    }

                    int aimCol = stream.read() + padLeft;
                    int aimRow = stream.read() + padTop;
                    int depth = Math.abs(stream.read());
                    goalSprite = new Sprite(spriteFrames[39], true);
                    goalWreckSprite = new Sprite(spriteFrames[103], false);
                    goalState = 0;
                    goalSprite.x = aimCol * tileWidth;
                    goalSprite.y = aimRow * tileHeight;
                    // The goal sprite's shape data holds the fuse anchor two shorts past the shape
                    // offset, relative to the sprite position.
                    short[] data = goalSprite.getData();
                    int position = goalSprite.shapeOffset();
                    ++position;
                    ++position;
                    fuseX = goalSprite.x + data[position++];
                    fuseBaseY = goalSprite.y + data[position];
                    goalSprite.auxX = fuseX;
                    goalSprite.auxY = fuseBaseY + (tileHeight << 1);
                    fuseTopY = fuseBaseY;
                    // Depth 1 raises the fuse top to the top of its tile row, and each further
                    // level adds one tile height. With 16 pixel tiles, base 70 and depth 3, the
                    // top is 70 - 6 - 32 = 32.
                    if (depth > 0) {
                        fuseTopY -= fuseBaseY % tileHeight;
                    }

                    if (depth > 1) {
                        fuseTopY -= tileHeight * (depth - 1);
                    }
                    break;
                }
                case 14: {
                    // Bat parameters handed to the scene; the pivot is the cell's pixel position
                    // plus two byte offsets, stored in 16.16.
                    int originCol = (stream.read() + padLeft) * tileWidth;
                    int originRow = (stream.read() + padTop) * tileHeight;
                    GameScene.restAngle = stream.readShort();
                    GameScene.batLength = stream.read();
                    GameScene.swingSpeed = stream.readShort();
                    GameScene.friction = stream.readShort();
                    int originPixelX = originCol + stream.read();
                    int originPixelY = originRow + stream.read();
                    GameScene.originX = originPixelX << 16;
                    GameScene.originY = originPixelY << 16;
                    GameScene.hitSpeedPercent = stream.readShort();
                    break;
                }
                case 15: {
                    int goalCol = stream.read() + padLeft;
                    int goalRow = stream.read() + padTop;
                    short strength = stream.readShort();
                    short bias = stream.readShort();
                    short mode = stream.readShort();
                    // Rail anchored at the bottom edge of its cell (row + 1).
                    GameScene.railX = goalCol * tileWidth;
                    GameScene.railY = (goalRow + 1) * tileHeight;
                    GameScene.railSpread = strength;
                    GameScene.railSpeed = bias;
                    GameScene.railMode = mode;
                    break;
                }
                case 16: {
                    // Item at the cell's left edge plus a pixel offset, vertically centred in the
                    // cell; the fourth byte is read and dropped.
                    int itemCol = stream.read() + padLeft;
                    int itemRow = stream.read() + padTop;
                    int offset = stream.read();
                    stream.read();
                    GameScene.itemX = itemCol * tileWidth + offset;
                    GameScene.itemY = itemRow * tileHeight + (tileHeight >> 1);
                    break;
                }
                case 17: {
                    int magnetCol = stream.read() + padLeft;
                    int magnetRow = stream.read() + padTop;
                    int offset = stream.read();
                    stream.read();
                    GameScene.magnetX = magnetCol * tileWidth + offset;
                    GameScene.magnetY = magnetRow * tileHeight + (tileHeight >> 1);
                    break;
                }
                case 18: {
                    int areaCol = stream.read() + padLeft;
                    int areaRow = stream.read() + padTop;
                    int areaWidth = stream.read();
                    int areaHeight = stream.read();
                    boundsX = areaCol * tileWidth;
                    boundsY = areaRow * tileHeight;
                    boundsW = areaWidth * tileWidth;
                    boundsH = areaHeight * tileHeight;
                    break;
                }
                case 19: {
                    stream.read();
                    break;
                }
                case 20: {
                    int level = stream.read();
                    int upgradeCount = stream.read();
                    int theme = stream.read();
                    int swingEntry = stream.read();
                    int raceEntry = stream.read();
                    levelRecords[level] = new int[4];
                    levelRecords[level][0] = swingEntry;
                    levelRecords[level][1] = raceEntry;
                    levelRecords[level][2] = upgradeCount;
                    levelRecords[level][3] = theme;
                    break;
                }
                // Unknown record types consume only their type byte, so any payload they carry
                // would be read as the next records.
                default:
                    break;
            }
        }

        stream.close();
        Game.setState(4);
        // drawEntities and updateEntities check this flag before touching the trail and goal.
        DCCrashers.hasTrail = trailSprite != null;
    }

    /**
     * Chooses theme 0 to 3 scenery layers and colours; any other value leaves the previous arrays
     * unchanged. The arrays are allocated on first use.
     */
    public static void setBackgroundTheme(int theme) {
        if (themeSprites == null) {
            themeSprites = new Sprite[2];
        }

        if (themeColors == null) {
            themeColors = new int[4];
        }

        if (theme == 0) {
            themeSprites[0] = new Sprite(spriteFrames[93], false);
            themeSprites[1] = new Sprite(spriteFrames[92], false);
            themeColors[0] = 16752725;
            themeColors[1] = 16776573;
            themeColors[2] = 10086143;
            themeColors[3] = 9272959;
        } else if (theme == 1) {
            themeSprites[0] = new Sprite(spriteFrames[95], false);
            themeSprites[1] = new Sprite(spriteFrames[94], false);
            themeColors[0] = 9161471;
            themeColors[1] = 16707585;
            themeColors[2] = 11132138;
            themeColors[3] = 16580607;
        } else if (theme == 2) {
            themeSprites[0] = new Sprite(spriteFrames[96], false);
            themeSprites[1] = null;
            themeColors[0] = 5609137;
            themeColors[1] = 8678737;
            themeColors[2] = 8678737;
            themeColors[3] = 12870685;
        } else if (theme == 3) {
            themeSprites[0] = new Sprite(spriteFrames[97], false);
            themeSprites[1] = new Sprite(spriteFrames[98], false);
            themeColors[0] = 4572397;
            themeColors[1] = 15914200;
            themeColors[2] = 16777215;
            themeColors[3] = 11983859;
        }
    }

    /**
     * Draws back to front: sky, then the grid layer for theme 2 or the back parallax layer when
     * enabled, then overlay and high tiles, then low tiles.
     */
    public static void render(Graphics graphics) {
        drawSky(graphics, false);
        if (levelRecords[DCCrashers.currentLevel][3] == 2) {
            drawGrid(graphics);
        } else if (DCCrashers.parallaxEnabled) {
            drawParallax(graphics, true);
        }

        drawSolidTiles(graphics, 0, DCCrashers.screenWidth, DCCrashers.screenHeight, camX, camY);
        drawBreakableTiles(graphics, 0, DCCrashers.screenWidth, DCCrashers.screenHeight, camX, camY);
    }

    /**
     * Paints the themed sky for a 300 pixel wide scene: flat colour bands, two 110 pixel gradients
     * meeting at the horizon and repeated scenery layers. Unless fixed is set, the scene shifts in
     * proportion to how far the camera has scrolled.
     */
    private static void drawSky(Graphics graphics, boolean fixed) {
        int skyHeight = 300;
        if (300 < DCCrashers.screenHeight) {
            skyHeight = DCCrashers.screenHeight;
        }

        int rangeX = 300 - DCCrashers.screenWidth;
        int rangeY = skyHeight - DCCrashers.screenHeight;
        int offsetX;
        int offsetY;
        if (fixed) {
            offsetX = -themeSprites[0].getOffsetX();
            offsetY = 0;
        } else {
            // The span is negative when the world is wider than the screen, and OR-ing in 1 avoids
            // dividing by zero. Example: screen 240, world 480, camX 120 give span -239, percent
            // -50 and offsetX = 60 * -50 / 100 = -30.
            int spanX = DCCrashers.screenWidth - worldWidth | 1;
            int spanY = DCCrashers.screenHeight - worldHeight | 1;
            offsetX = rangeX * (100 * camX / spanX) / 100;
            int percentY = 100 * camY / spanY;
            // When the world is less than 30 pixels taller or shorter than the screen, the sky
            // stays vertically fixed.
            if (Math.abs(spanY) >= 30) {
                offsetY = rangeY * percentY / 100;
            } else {
                offsetY = 0;
            }
        }

        int horizon = offsetY + 150;
        int skyTop = horizon - 110;
        if (skyTop > 0) {
            graphics.setColor(themeColors[0]);
            graphics.fillRect(0, 0, DCCrashers.screenWidth, skyTop);
        }

        int groundTop = horizon + 110;
        if (groundTop < DCCrashers.screenHeight) {
            graphics.setColor(themeColors[3]);
            graphics.fillRect(0, groundTop, DCCrashers.screenWidth, DCCrashers.screenHeight - groundTop);
        }

        MenuView.fillGradient(graphics, 0, skyTop, DCCrashers.screenWidth, 110, themeColors[0], themeColors[1], 5);
        MenuView.fillGradient(graphics, 0, horizon, DCCrashers.screenWidth, 110, themeColors[2], themeColors[3], 5);
        int baseLayerWidth = themeSprites[0].getWidth();
        int anchor = themeSprites[0].getOffsetX();
        int drawX;

        // Empty-body loop: steps the first copy right by whole widths until it reaches onto the
        // screen.
        for (drawX = 150 - baseLayerWidth + offsetX; drawX + baseLayerWidth <= 0; drawX += baseLayerWidth) {
        }

        for (; drawX - anchor < DCCrashers.screenWidth; drawX += baseLayerWidth) {
            themeSprites[0].draw(graphics, drawX + 0, horizon);
        }

        if (themeSprites[1] != null) {
            int layerWidth = themeSprites[1].getWidth();
            // The second layer slides one full width every 4000 of frame time, wrapping smoothly
            // because copies repeat at that width.
            int scroll = layerWidth * (DCCrashers.frameTime % 4000) / 4000;
            int layerX;

            for (layerX = 150 - layerWidth + offsetX - scroll; layerX < -layerWidth; layerX += layerWidth) {
            }

            for (; layerX < DCCrashers.screenWidth + 150; layerX += layerWidth) {
                themeSprites[1].draw(graphics, layerX, horizon);
            }
        }
    }

    /**
     * Theme 2 levels use the grid layer; other levels load back and front parallax layers. It must
     * run before render for the level.
     */
    public static final void loadSpriteSet() {
        if (levelRecords[DCCrashers.currentLevel][3] == 2) {
            gridLayer = new Sprite(spriteFrames[19], true);
        } else {
            backLayer = new Sprite(spriteFrames[17], false);
            frontLayer = new Sprite(spriteFrames[18], false);
        }
    }

    /**
     * Tiles the grid layer over the screen in the race state only. It drifts one pixel per 64 of
     * frame time, sways slightly on a cosine, and moves left or right depending on bit 1 of the
     * level number.
     */
    private static void drawGrid(Graphics graphics) {
        if (DCCrashers.gameState != DCCrashers.RACE) {
            return;
        }
        graphics.setClip(0, 0, DCCrashers.screenWidth, DCCrashers.screenHeight);
        int viewX = camX;
        int viewY = camY;
        Sprite sprite = gridLayer;
        int width = sprite.getWidth();
        int height = sprite.getHeight();
        int drift = DCCrashers.frameTime >> 6;
        int phase = DCCrashers.frameTime >> 10;
        // The remainder lies strictly between -width and width, so the start lies within two
        // widths left of the screen edge and the do-while loops cover the whole screen.
        int firstX = -width
                + ((17 * cos(phase + phase) >> 10) - viewX + ((DCCrashers.currentLevel & 2) == 0 ? -drift : drift)) % width;
        int firstY = -height + (-drift - viewY) % height;
        int screenWidth = DCCrashers.screenWidth;
        int screenHeight = DCCrashers.screenHeight;
        int drawX = firstX;
        do {
            int drawY = firstY;
            do {
                sprite.draw(graphics, drawX, drawY);
            } while ((drawY += height) < screenHeight);
        } while ((drawX += width) < screenWidth);
    }

    /**
     * Tiles one parallax layer over the screen. The back layer follows a quarter of the camera
     * movement and the front layer half, each with its own vertical drift and sway.
     */
    public static final void drawParallax(Graphics graphics, boolean firstLayer) {
        graphics.setClip(0, 0, DCCrashers.screenWidth, DCCrashers.screenHeight);
        int viewX = camX;
        int viewY = camY;
        Sprite sprite;
        int width;
        int height;
        int firstX;
        int firstY;
        if (firstLayer) {
            sprite = backLayer;
            width = sprite.getWidth();
            height = sprite.getHeight();
            int drift = DCCrashers.frameTime >> 7;
            int phase = drift >> 6;
            firstX = -width + ((7 * cos(phase + phase) >> 10) - (viewX >> 2)) % width;
            firstY = -height - (-drift + (viewY >> 2)) % height;
        } else {
            sprite = frontLayer;
            width = sprite.getWidth();
            height = sprite.getHeight();
            int drift = DCCrashers.frameTime >> 6;
            int phase = drift >> 5;
            int sway = (DCCrashers.currentLevel & 2) == 0 ? -(DCCrashers.frameTime >> 6) : DCCrashers.frameTime >> 6;
            firstX = -width + ((15 * sin(phase) >> 10) - (viewX >> 1) + sway) % width;
            firstY = -height - (-drift + (viewY >> 1)) % height;
        }

        int screenWidth = DCCrashers.screenWidth;
        int screenHeight = DCCrashers.screenHeight;
        int drawX = firstX;
        do {
            int drawY = firstY;
            do {
                sprite.draw(graphics, drawX, drawY);
            } while ((drawY += height) < screenHeight);
        } while ((drawX += width) < screenWidth);
    }

    /**
     * Places an entity of the given type in the first free slot at the cell's top-left (16.16) and
     * counts it with recordStat. auxX and auxY keep the column and the row below, the cell
     * updateEntities watches for ground. Returns the slot, or -1 when all forty are taken, in
     * which case nothing is counted.
     */
    private static int spawnEntity(int col, int row, int type) {
        for (int slot = 0; slot < 40; ++slot) {
            if (entities[slot] == null) {
                if (type == 16) {
                    entities[slot] = new Sprite(Sprite.loadData(393327), true);
                    entities[slot].timeOffset = nextRandom(500);
                } else {
                    entities[slot] = new Sprite(spriteFrames[entitySprites[type]], true);
                }

                entities[slot].type = type;
                entities[slot].x = (col << 16) * tileWidth;
                entities[slot].y = (row << 16) * tileHeight;
                entities[slot].auxX = col;
                entities[slot].auxY = row + 1;
                // Target types 4 to 9 start their animation at a random time so identical targets
                // don't animate in step.
                if (type == 4 || type == 5 || type == 6 || type == 7 || type == 8 || type == 9) {
                    entities[slot].timeOffset = nextRandom(2500);
                }

                recordStat(type, 0);
                return slot;
            }
        }

        return -1;
    }

    /**
     * Frees a slot and records completion of its type. Target types (4 to 9 and 11 to 13) play hit
     * effects and raise hitCount; type 14 only shows a random particle and the HUD flash. A caller
     * must not use the slot after this.
     */
    private static void removeEntity(int slot) {
        int type = entities[slot].type;
        switch (type) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13: {
                int centerX = (entities[slot].x >> 16) + (tileWidth >> 1);
                int centerY = (entities[slot].y >> 16) + (tileHeight >> 1);
                if (type == 8) {
                    spawnParticle(centerX, centerY, 17);
                } else if (type == 6) {
                    spawnParticle(centerX, centerY, 18);
                } else {
                    spawnParticle(centerX, centerY, 5);
                }

                spawnParticle(centerX, centerY, 1);
                flashHud();
                ++hitCount;
                DCCrashers.playEffect(131073);
                Game.vibrate(350);
                // The popup starts at the second hit, since hitCount has already been raised
                // above.
                if (hitCount > 1) {
                    spawnParticle(centerX, centerY, 8 | hitCount << 8);
                }
                break;
            }
            case 14:
                if (nextRandom(2) == 0) {
                    spawnParticle((entities[slot].x >> 16) + (tileWidth >> 1), (entities[slot].y >> 16) + (tileHeight >> 1), 1);
                } else {
                    spawnParticle((entities[slot].x >> 16) + (tileWidth >> 1), (entities[slot].y >> 16) + (tileHeight >> 1), 16);
                }

                flashHud();
                break;
            default:
                break;
        }

        recordStat(type, 1);
        entities[slot] = null;
    }

    /**
     * Draws every visible entity except types 0 and 2, then the goal and trail when the level has
     * a trail.
     */
    public static final void drawEntities(Graphics graphics) {
        for (int slot = 0; slot < 40; ++slot) {
            if (entities[slot] != null) {
                int type = entities[slot].type;
                int screenX = (entities[slot].x >> 16) - camX;
                int screenY = (entities[slot].y >> 16) - camY;
                switch (type) {
                    case 0:
                    case 2:
                        break;
                    default:
                        // Culling rectangle twice the sprite's size, placed so the sprite's anchor
                        // may sit anywhere inside it without the sprite being cut off early.
                        if (rectOverlap(screenX - entities[slot].getWidth(), screenY - entities[slot].getHeight(),
                                entities[slot].getWidth() << 1, entities[slot].getHeight() << 1, 0, 0,
                                DCCrashers.screenWidth, DCCrashers.screenHeight)) {
                            entities[slot].draw(graphics, screenX, screenY);
                        }
                        break;
                }
            }
        }

        if (DCCrashers.hasTrail) {
            drawGoal(graphics);
            drawTrail(graphics);
        }
    }

    /**
     * Per-frame entity logic. Each live entity loses its slot when the tile below its cell becomes
     * empty, except types 2, 3 and 15. Obstacles and targets bounce the hero, switches toggle
     * their area, and type 16 only animates. Ends by advancing the goal and trail.
     */
    public static final void updateEntities(int delta) {
        int width = heroWidth;
        int height = heroHeight;
        int left = (playerSprite.x >> 16) - (width >> 1);
        int top = (playerSprite.y >> 16) - (height >> 1);

        for (int slot = 0; slot < 40; ++slot) {
            if (entities[slot] == null) {
                continue;
            }
            int type = entities[slot].type;
            int entityX = entities[slot].x >> 16;
            int entityY = entities[slot].y >> 16;
            if (type == 0) {
                continue;
            }
            if (type != 2 && type != 3 && type != 15
                    && GameScene.isEmptyTile(getTile(entities[slot].auxX, entities[slot].auxY))) {
                removeEntity(slot);
                continue;
            }

            switch (type) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 11:
                case 12:
                case 13: {
                    entities[slot].update(delta);
                    // The collision circle sits two shorts past the shape offset as x, y and
                    // radius, relative to the entity position.
                    short[] data = entities[slot].getData();
                    int position = entities[slot].shapeOffset();
                    position += 2;
                    int hitX = entityX + data[position++];
                    int hitY = entityY + data[position++];
                    short radius = data[position];
                    int diameter = radius << 1;
                    int halfW = heroWidth >> 1;
                    int halfH = heroHeight >> 1;
                    int heroRadius = halfW < halfH ? halfW : halfH;
                    int heroCenterX = left + halfW;
                    int heroCenterY = top + halfH;
                    int reach = heroRadius + radius;
                    int dx = heroCenterX - hitX;
                    int dy = heroCenterY - hitY;
                    // A cheap square test first, then the exact test: squared centre distance
                    // below the squared sum of radii. A hero radius of 5 and a circle radius of 6
                    // give a reach of 11, so a centre distance of 10 hits.
                    if (rectOverlap(heroCenterX - heroRadius, heroCenterY - heroRadius, heroRadius << 1, heroRadius << 1,
                            hitX - radius, hitY - radius, diameter, diameter) && dx * dx + dy * dy < reach * reach) {
                        // Same reflection as advanceTrail, but the percentage comes from
                        // levelData[6].
                        int normalDx = (prevX >> 16) + halfW - hitX;
                        int normalDy = (prevY >> 16) + halfH - hitY;
                        int length = sqrt(normalDx * normalDx + normalDy * normalDy) | 1;
                        int normalX = (normalDx << 8) / length;
                        int normalY = (normalDy << 8) / length;
                        int dot = (velX * normalX >> 8) + (velY * normalY >> 8);
                        short damping = levelData[6];
                        velX = (-2 * (dot * normalX >> 8) + velX) / 100 * damping;
                        velY = (-2 * (dot * normalY >> 8) + velY) / 100 * damping;
                        playerSprite.x = prevX;
                        playerSprite.y = prevY;
                        // Targets are consumed on contact; obstacles of type 3 stay and only
                        // bounce.
                        if (type == 4 || type == 5 || type == 6 || type == 7 || type == 8 || type == 9 || type == 11
                                || type == 12 || type == 13) {
                            removeEntity(slot);
                        }

                        if (turnState == 1) {
                            turnState = 2;
                            spawnParticle(playerSprite.x >> 16, playerSprite.y >> 16, 2);
                        }

                        if (itemHeld == 1) {
                            itemHeld = 0;
                        }

                        ++bounceCount;
                        if (type == 3) {
                            spawnParticle(playerSprite.x >> 16, playerSprite.y >> 16, 1);
                        }

                        // With upgrade flag 1, every bounce off an entity sets the boost timer to
                        // 900.
                        if (RaceController.hasFlag(DCCrashers.upgrades, 1)) {
                            RaceController.boostTimer = 900;
                        }

                        int animation = 3 + nextRandom(3);
                        playerSprite.setAnimation(animation, -1, false);
                        if (partnerSprite != null) {
                            partnerSprite.setAnimation(animation, -1, false);
                        }
                    }
                    break;
                }
                case 15:
                    // Frame 0 marks an unused switch; setting frame 1 afterwards makes each switch
                    // fire once.
                    if (entities[slot].frame == 0 && spriteHits(left, top, width, height, entityX, entityY, entities[slot])) {
                        int startCol = entities[slot].auxX >> 16;
                        int startRow = entities[slot].auxY >> 16;
                        int endCol = startCol + (entities[slot].auxX & 255);
                        int endRow = startRow + (entities[slot].auxY & 255);

                        // toggle the switchable tiles inside the area
                        for (int col = entities[slot].auxX >> 16; col < endCol; ++col) {
                            // Switch tiles become empty and empty cells become switch tiles;
                            // particles appear only on cells whose column and row share parity, a
                            // checkerboard that halves their number.
                            for (int row = entities[slot].auxY >> 16; row < endRow; ++row) {
                                int tile;
                                if ((tile = getTile(col, row)) == GameScene.SWITCH_TILE) {
                                    setTile(col, row, GameScene.EMPTY_TILE);
                                    if ((col & 1) == (row & 1)) {
                                        spawnParticle(col * tileWidth, row * tileHeight, 3);
                                    }
                                } else if (tile == GameScene.EMPTY_TILE) {
                                    setTile(col, row, GameScene.SWITCH_TILE);
                                    if ((col & 1) == (row & 1)) {
                                        spawnParticle(col * tileWidth, row * tileHeight, 3);
                                    }
                                }
                            }
                        }

                        entities[slot].setFrame(1);
                    }
                    break;
                case 16:
                    entities[slot].update(delta);
                    break;
                default:
                    break;
            }
        }

        if (DCCrashers.hasTrail) {
            updateGoal(delta);
            updateTrail(delta);
        }
    }

    /**
     * Counts one event for a kind: outcome 0 when it appears, 1 when it is completed. Kind 10 with
     * outcome 1 increments index 21. statCounts must already be allocated.
     */
    public static final void recordStat(int kind, int outcome) {
        statCounts[kind * 2 + outcome]++;
        if (outcome == 0) {
            scoreAvailable += GameScene.statPoints[kind];
        } else if (outcome == 1) {
            scoreEarned += GameScene.statPoints[kind];
        }
    }

    /**
     * Clears all 17 kinds when statCounts exists; with no array only the tallies are reset.
     */
    public static final void resetStats() {
        doubleCombos = 0;
        tripleCombos = 0;
        quadCombos = 0;
        tilesCleared = 0;
        scoreEarned = 0;
        scoreAvailable = 0;
        if (statCounts != null) {
            for (int index = 0; index < 34; ++index) {
                statCounts[index] = 0;
            }
        }
    }

    /**
     * Sum of the spawn counters of kinds 4 to 13, which include the trail's kind 10; used as the
     * rating maximum.
     */
    public static final int getTargetCount() {
        return statCounts[8] + statCounts[10] + statCounts[12] + statCounts[14] + statCounts[16] + statCounts[18] + statCounts[20] + statCounts[22] + statCounts[24] + statCounts[26];
    }

    /**
     * Sum of the completion counters of the same kinds 4 to 13.
     */
    public static final int getTargetsHit() {
        return statCounts[9] + statCounts[11] + statCounts[13] + statCounts[15] + statCounts[17] + statCounts[19] + statCounts[21] + statCounts[23] + statCounts[25] + statCounts[27];
    }

    /**
     * Kind 14 counters: index 28 counts spawns and 29 completions.
     */
    public static final int getCrateCount() {
        return statCounts[28];
    }

    public static final int getCratesBroken() {
        return statCounts[29];
    }

    /**
     * Positions outside the map count as blocked; inside, any non-empty tile blocks, sloped tiles
     * included as whole cells.
     */
    static boolean isBlocked(int x, int y) {
        if (x >= 0 && x <= mapWidth * tileWidth - 1 && y >= 0 && y <= mapHeight * tileHeight - 1) {
            return !GameScene.isEmptyTile(getTile(x / tileWidth, y / tileHeight));
        }
        return true;
    }

    /**
     * Moves a box along the pixel line from (x, y) by (dx, dy), all 16.16, testing one pixel step
     * at a time along the longer axis. It stops at the first hit, keeps the last free offset in
     * moveX and moveY, and sets the surface and bounce values. Returns 0 for no hit, 1 for a solid
     * tile, 2 for a slope and 3 for the map edge.
     */
    public static int moveWithCollision(int x, int y, int width, int height, int dx, int dy, int mode) {
        int pixelX = x >> 16;
        int pixelY = y >> 16;
        // Whole-pixel travel including carried fractions: x at 10.5 pixels and dx of 3.75 reach
        // pixel 14, so stepX is 4 and four steps are tested.
        int stepX = (x + dx >> 16) - pixelX;
        int stepY = (y + dy >> 16) - pixelY;
        tileFriction = 0;
        tileBounce = 0;
        moveX = dx;
        moveY = dy;
        int code = 0;
        int steps;
        if ((steps = Math.max(Math.abs(stepX), Math.abs(stepY))) == 0) {
            steps = 1;
        }

        for (int step = 1; step <= steps; ++step) {
            int offsetX = stepX * step / steps;
            int offsetY = stepY * step / steps;
            if ((code = boxHitCode(pixelX + offsetX, pixelY + offsetY, width, height, mode)) == 0) {
                continue;
            }
            // Keeps the previous step's offset; a hit on step 3 of 4 leaves moveX at two pixels.
            // The fractional part of the request is dropped.
            moveX = stepX * (step - 1) / steps << 16;
            moveY = stepY * (step - 1) / steps << 16;
            // A slope contact first tries a diagonal bounce from applySlopeNormal; only when the
            // centre is not on the open side does it fall back to slope friction and to the axis
            // rules below.
            if (code != 2 || !applySlopeNormal(pixelX + (width >> 1), pixelY + (height >> 1))) {
                if (code == 2) {
                    tileFriction = levelData[7];
                    tileBounce = levelData[8];
                }

                // For solid tiles, probes the leading edges at the hit offset to decide which axis
                // to push back on; a box hitting a wall while moving right gets bounceX = -256.
                if (code != 2) {
                    if (dx > 0) {
                        if (isBlocked(pixelX + width + offsetX, pixelY) || isBlocked(pixelX + width + offsetX, pixelY + height)) {
                            bounceX = -256;
                        }
                    } else if (dx < 0 && (isBlocked(pixelX + offsetX, pixelY) || isBlocked(pixelX + offsetX, pixelY + height))) {
                        bounceX = 256;
                    }

                    if (dy > 0) {
                        if (isBlocked(pixelX, pixelY + height + offsetY) || isBlocked(pixelX + width, pixelY + height + offsetY)) {
                            bounceY = -256;
                        }
                    } else if (dy < 0 && (isBlocked(pixelX, pixelY + offsetY) || isBlocked(pixelX + width, pixelY + offsetY))) {
                        bounceY = 256;
                    }
                }

                // When nothing has set a direction, a vertical push against dy is preferred, then
                // a horizontal one.
                if (bounceX == 0 && bounceY == 0) {
                    if (dy > 0) {
                        bounceY = -256;
                    } else if (dy < 0) {
                        bounceY = 256;
                    } else if (dx > 0) {
                        bounceX = -256;
                    } else {
                        bounceX = 256;
                    }
                }
            }

            // With upgrade flag 8, hero moves (mode 1) break a plus-shaped group around the last
            // contact, except at the map edge.
            if (mode == 1 && code != 3 && RaceController.hasFlag(DCCrashers.upgrades, 8)) {
                breakCross(lastX / tileWidth, lastY / tileHeight);
            }
            break;
        }

        return code;
    }

    /**
     * Checks the four corners of the box in map pixels, bottom corners first, so a floor contact
     * decides the result and its tile side effects. In the race state the area above the map is
     * open; the other edges return 3 with surface values of 125.
     */
    private static int boxHitCode(int x, int y, int width, int height, int mode) {
        exploded = false;
        if (DCCrashers.gameState == DCCrashers.RACE) {
            if (x < 0 || x + width > mapWidth * tileWidth - 1 || y + height > mapHeight * tileHeight - 1) {
                tileFriction = 125;
                tileBounce = 125;
                return 3;
            }

            if (y < 0) {
                return 0;
            }
        } else if (x < 0 || x + width > mapWidth * tileWidth - 1 || y < 0 || y + height > mapHeight * tileHeight - 1) {
            tileFriction = 125;
            tileBounce = 125;
            return 3;
        }

        int code;
        if ((code = checkTile(x, y + height, mode)) != 0) {
            return code;
        }
        if ((code = checkTile(x + width, y + height, mode)) != 0) {
            return code;
        }
        if ((code = checkTile(x, y, mode)) != 0) {
            return code;
        }
        if ((code = checkTile(x + width, y, mode)) != 0) {
            return code;
        }
        return 0;
    }

    /**
     * Classifies the tile under one pixel: 0 for empty, 2 for a slope when the point is inside its
     * solid triangle, otherwise 1. In mode 1 (hero) and mode 2 a solid breakable tile is replaced
     * from the break table, and may stop blocking. Any solid contact is remembered in lastX, lastY
     * and lastTileType, even when breaking turns the result to 0.
     */
    private static int checkTile(int x, int y, int mode) {
        int col = x / tileWidth;
        int row = y / tileHeight;
        int result = 1;
        int tile = getTile(col, row);
        if (GameScene.isEmptyTile(tile)) {
            result = 0;
        }

        if (GameScene.isSlopedTile(tile)) {
            result = isDiagonalBlocked(x - col * tileWidth, y - row * tileHeight, tile) ? 2 : 0;
        }

        if (result != 0) {
            switch (mode) {
                case 1: {
                    boolean applySurface = result != 0;
                    // Break table rows are (tile, replacement, blocking flag); only the first
                    // matching row applies, and a flag of 0 lets the mover pass through the broken
                    // tile.
                    for (int entry = 0; entry < GameScene.breakTable.length; ++entry) {
                        if (tile != GameScene.breakTable[entry][0]) {
                            continue;
                        }
                        // While an item is held, a breakable tile is cleared outright and the
                        // mover passes through, whatever its table row says.
                        if (itemHeld != 0) {
                            ++tilesCleared;
                            setTile(col, row, GameScene.EMPTY_TILE);
                            RaceController.hitEffectShown = true;
                            spawnParticle(playerSprite.x >> 16, playerSprite.y >> 16, 12);
                            applySurface = false;
                            result = 0;
                        } else {
                            setTile(col, row, GameScene.breakTable[entry][1]);
                            if (GameScene.breakTable[entry][1] == GameScene.EMPTY_TILE) {
                                ++tilesCleared;
                            }

                            RaceController.hitEffectShown = true;
                            spawnParticle(playerSprite.x >> 16, playerSprite.y >> 16, 12);
                            if (GameScene.breakTable[entry][2] == 0) {
                                applySurface = false;
                                result = 0;
                            }
                        }

                        if (tile == GameScene.BOMB_TILE) {
                            explodeAt(col, row);
                        }
                        break;
                    }

                    if (applySurface) {
                        setTileSurface(tile);
                    }
                    break;
                }
                case 2: {
                    boolean applySurface = result != 0;
                    for (int entry = 0; entry < GameScene.breakTable.length; ++entry) {
                        if (tile != GameScene.breakTable[entry][0]) {
                            continue;
                        }
                        setTile(col, row, GameScene.breakTable[entry][1]);
                        if (GameScene.breakTable[entry][2] == 0) {
                            applySurface = false;
                            result = 0;
                        }

                        // Breaking one of the two bonus tiles in mode 2 shows a random particle,
                        // flashes the HUD and counts kind 14 as completed.
                        if (tile == GameScene.FIRST_BONUS_TILE || tile == GameScene.SECOND_BONUS_TILE) {
                            if ((nextRandom(2) & 1) == 0) {
                                spawnParticle(x + (tileWidth >> 1), y + (tileHeight >> 1), 1);
                            } else {
                                spawnParticle(x + (tileWidth >> 1), y + (tileHeight >> 1), 16);
                            }

                            flashHud();
                            recordStat(14, 1);
                        }

                        if (tile == GameScene.BOMB_TILE) {
                            explodeAt(col, row);
                        }
                        break;
                    }

                    if (applySurface) {
                        setTileSurface(tile);
                    }
                    break;
                }
                default:
                    break;
            }

            lastTileType = tile;
            lastX = x;
            lastY = y;
        }

        return result;
    }

    /**
     * Bomb blast: five particles at the centre and at four diagonal 20 pixel offsets, then breaks
     * cells in a rough circle of radius 4. Cells near the centre get a second breakCell call,
     * which advances a multi-stage tile one step further. A bomb reached by the blast explodes in
     * turn through breakCell.
     */
    private static void explodeAt(int col, int row) {
        exploded = true;
        int pixelX = col * tileWidth;
        int pixelY = row * tileHeight;
        spawnParticle(pixelX, pixelY, 3);
        spawnParticle(pixelX - 20, pixelY + 20, 3);
        spawnParticle(pixelX - 20, pixelY - 20, 3);
        spawnParticle(pixelX + 20, pixelY - 20, 3);
        spawnParticle(pixelX + 20, pixelY + 20, 3);

        // Rows 4 above and below break three columns; rows 3 away break five, with the middle
        // column hit twice.
        for (int offset = 0; offset < 3; ++offset) {
            breakCell(col - 1 + offset, row - 4);
            breakCell(col - 1 + offset, row + 4);
        }

        int counter = 0;
        for (int offset = 0; offset < 5; ++offset) {
            breakCell(col - 2 + offset, row - 3);
            breakCell(col - 2 + offset, row + 3);
            if (counter == 2) {
                breakCell(col - 2 + offset, row - 3);
                breakCell(col - 2 + offset, row + 3);
            }

            ++counter;
        }

        counter = 0;
        // Rows within 2 break seven columns. The three middle columns of the ±2 rows and the five
        // middle columns of the rows within 1 are hit twice.
        for (int offset = 0; offset < 7; ++offset) {
            breakCell(col - 3 + offset, row - 2);
            breakCell(col - 3 + offset, row - 1);
            breakCell(col - 3 + offset, row);
            breakCell(col - 3 + offset, row + 1);
            breakCell(col - 3 + offset, row + 2);
            if (counter > 1 && counter < 5) {
                breakCell(col - 3 + offset, row - 2);
                breakCell(col - 3 + offset, row + 2);
            }

            if (counter > 0 && counter < 6) {
                breakCell(col - 3 + offset, row - 1);
                breakCell(col - 3 + offset, row);
                breakCell(col - 3 + offset, row + 1);
            }

            ++counter;
        }
    }

    /**
     * Breaks the cell and its four direct neighbours; breakCell skips any that fall outside the
     * map.
     */
    private static void breakCross(int col, int row) {
        breakCell(col, row);
        breakCell(col, row - 1);
        breakCell(col, row + 1);
        breakCell(col - 1, row);
        breakCell(col + 1, row);
    }

    /**
     * Advances one in-map cell by one break-table stage. Bonus tiles give rewards only when break
     * effects are on, a cleared cell adds to tilesCleared, and a bomb explodes after it has been
     * replaced.
     */
    private static void breakCell(int col, int row) {
        if (col < 0) {
            return;
        }
        if (row < 0) {
            return;
        }
        if (col > mapWidth - 1) {
            return;
        }
        if (row > mapHeight - 1) {
            return;
        }
        int tile = getTile(col, row);

        for (int entry = 0; entry < GameScene.breakTable.length; ++entry) {
            if (tile != GameScene.breakTable[entry][0]) {
                continue;
            }
            if (DCCrashers.breakEffects && (tile == GameScene.FIRST_BONUS_TILE || tile == GameScene.SECOND_BONUS_TILE)) {
                if ((nextRandom(2) & 1) == 0) {
                    spawnParticle(col * tileWidth + (tileWidth >> 1), row * tileHeight + (tileHeight >> 1), 1);
                } else {
                    spawnParticle(col * tileWidth + (tileWidth >> 1), row * tileHeight + (tileHeight >> 1), 16);
                }

                flashHud();
                recordStat(14, 1);
            }

            byte replacement = GameScene.breakTable[entry][1];
            setTile(col, row, replacement);
            if (replacement == GameScene.EMPTY_TILE) {
                ++tilesCleared;
            }

            if (tile == GameScene.BOMB_TILE) {
                explodeAt(col, row);
                return;
            }
            break;
        }
    }

    /**
     * Looks up the surface values of a tile through the scene's per-tile indices into levelData.
     */
    private static void setTileSurface(int tile) {
        tileFriction = levelData[GameScene.getFrictionIndex(tile)];
        tileBounce = levelData[GameScene.getBounceIndex(tile)];
    }

    /**
     * Tests a point in cell-local pixels against the solid half of a sloped tile: shape 2 is the
     * upper-right triangle, 3 the lower-right, 4 the lower-left and 5 the upper-left. The
     * triangles reach a pixel or two past the cell, because pointInTriangle rejects points lying
     * exactly on an edge.
     */
    private static boolean isDiagonalBlocked(int localX, int localY, int tile) {
        int width = tileWidth;
        int height = tileHeight;
        if (GameScene.getTileShape(tile) == 2) {
            return pointInTriangle(localX, localY, -2, -1, width, -1, width, height);
        }
        if (GameScene.getTileShape(tile) == 3) {
            return pointInTriangle(localX, localY, width, -1, width, height, -2, height);
        }
        if (GameScene.getTileShape(tile) == 4) {
            return pointInTriangle(localX, localY, -1, -1, width + 1, height, -1, height);
        }
        if (GameScene.getTileShape(tile) == 5) {
            return pointInTriangle(localX, localY, -1, -1, width + 1, -1, -1, height);
        }
        return false;
    }

    /**
     * Decides whether the mover's centre lies on the open side of the last slope contact, using a
     * line inset 5 pixels toward the open corner. If so, it sets a diagonal bounce away from the
     * slope, horizontal 160 and vertical 200 with signs per shape, and returns true. Shape 2,
     * solid at the upper right, sends the mover left and down with (-160, 200).
     */
    private static boolean applySlopeNormal(int x, int y) {
        int width = tileWidth;
        int height = tileHeight;
        int col = lastX / width;
        int row = lastY / height;
        int kind = GameScene.getTileShape(lastTileType);
        int localX = x - col * width;
        int localY = y - row * height;
        if (kind == 2) {
            if (onCornerSide(0, height, localX, localY, 5, 0, width, height - 5)) {
                bounceX = -160;
                bounceY = 200;
                return true;
            }
        } else if (kind == 3) {
            if (onCornerSide(0, 0, localX, localY, width, 5, 5, height)) {
                bounceX = -160;
                bounceY = -200;
                return true;
            }
        } else if (kind == 4) {
            if (onCornerSide(width, 0, localX, localY, -5, 5, width - 5, height + 5)) {
                bounceX = 160;
                bounceY = -200;
                return true;
            }
        } else if (kind == 5 && onCornerSide(width, height, localX, localY, width - 5, 0, 0, height - 5)) {
            bounceX = 160;
            bounceY = 200;
            return true;
        }

        return false;
    }

    /**
     * Shape data at the sprite's shape offset is a box count followed by five shorts per box: one
     * skipped, then x and y relative to the sprite position, width and height. Any overlap with
     * the given rectangle counts as a hit.
     */
    public static boolean spriteHits(int x, int y, int width, int height, int spriteX, int spriteY, Sprite sprite) {
        short[] data = sprite.getData();
        int position = sprite.shapeOffset();
        short boxCount = data[position++];

        for (int box = 0; box < boxCount; ++box) {
            ++position;
            if (rectOverlap(x, y, width, height, spriteX + data[position++], spriteY + data[position++], data[position++], data[position++])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Inside when the three edge cross products share a strict sign, which works for either
     * winding; a zero product, a point on an edge, counts as outside.
     */
    private static final boolean pointInTriangle(int px, int py, int ax, int ay, int bx, int by, int cx, int cy) {
        int first = (py - ay) * (bx - ax) - (px - ax) * (by - ay);
        int second = (py - by) * (cx - bx) - (px - bx) * (cy - by);
        return first * second > 0 & second * ((py - cy) * (ax - cx) - (px - cx) * (ay - cy)) > 0;
    }

    /**
     * True when edgeX² (refY - y1)(py - y1) + edgeY² (refX - x1)(px - x1) is zero or positive, a
     * side test of the point against the reference corner measured from the line's start.
     */
    private static boolean onCornerSide(int refX, int refY, int px, int py, int x1, int y1, int x2, int y2) {
        int edgeX = x2 - x1;
        int edgeY = y2 - y1;
        return edgeX * (refY - y1) * (edgeX * (py - y1)) + edgeY * (refX - x1) * (edgeY * (px - x1)) >= 0;
    }

    /**
     * Strict comparisons, so rectangles that only share an edge do not overlap.
     */
    private static boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return y1 + h1 > y2 && y1 < y2 + h2 && x1 + w1 > x2 && x1 < x2 + w2;
    }

    /**
     * Returns to plain following and clears any running tween.
     */
    public static final void resetCamera() {
        cameraMode = 0;
        tweenElapsed = 0;
        tweenDuration = 0;
    }

    /**
     * Starts a linear scroll from the current camera to the given point over duration;
     * updateCamera switches back to following when it ends.
     */
    public static final void startScroll(int endX, int endY, int duration) {
        cameraMode = 1;
        tweenStartX = camX;
        tweenStartY = camY;
        tweenEndX = endX;
        tweenEndY = endY;
        tweenDuration = duration;
        tweenElapsed = 0;
    }

    /**
     * Moves the camera according to cameraMode, then clamps it to the world and records whether it
     * moved. The top-left clamp comes before the far-edge clamp, so in a world smaller than the
     * screen the camera ends negative. Mode 2 skips the vertical zero clamp so a bounds area can
     * be centred above the map top.
     */
    public static final void updateCamera(int delta, int wantX, int wantY) {
        int oldX = camX;
        int oldY = camY;
        switch (cameraMode) {
            case 0:
                camX = wantX;
                camY = wantY;
                break;
            case 1:
                // A zero duration makes elapsed equal duration at once, so the scroll jumps to its
                // end without dividing by zero.
                tweenElapsed = Math.min(tweenElapsed + delta, tweenDuration);
                if (tweenElapsed == tweenDuration) {
                    camX = tweenEndX;
                    camY = tweenEndY;
                    cameraMode = 0;
                    break;
                }
                camX = tweenStartX + (tweenEndX - tweenStartX) * tweenElapsed / tweenDuration;
                camY = tweenStartY + (tweenEndY - tweenStartY) * tweenElapsed / tweenDuration;
                break;
            case 3:
                // Once the ball is batted, the first call starts the ease at the current camera,
                // and elapsed starts at 1 so later calls don't restart it. The camera then closes
                // on the moving wanted point over 512 (the >> 9 divides by 512).
                if (GameScene.batted) {
                    if (tweenElapsed == 0) {
                        tweenStartX = camX;
                        tweenStartY = camY;
                        tweenElapsed = 1;
                    }

                    tweenEndX = wantX;
                    tweenEndY = wantY;
                    tweenElapsed = Math.min(tweenElapsed + delta, 512);
                    if (tweenElapsed == 512) {
                        camX = wantX;
                        camY = wantY;
                        break;
                    }
                    camX = tweenStartX + ((tweenEndX - tweenStartX) * tweenElapsed >> 9);
                    camY = tweenStartY + ((tweenEndY - tweenStartY) * tweenElapsed >> 9);
                    break;
                }
                tweenElapsed = 0;
                // falls through to the bounded camera
            case 2:
                // A bounds area narrower than the screen is centred; a wider one clamps the wanted
                // point inside it. For bounds 0 to 200 on a 240 wide screen, camX becomes 100 -
                // 120 = -20 before the world clamp.
                if (boundsW < DCCrashers.screenWidth) {
                    camX = boundsX + (boundsW >> 1) - (DCCrashers.screenWidth >> 1);
                } else {
                    camX = wantX;
                    if (camX < boundsX) {
                        camX = boundsX;
                    }

                    if (camX > boundsX + boundsW - DCCrashers.screenWidth) {
                        camX = boundsX + boundsW - DCCrashers.screenWidth;
                    }
                }

                if (boundsH < DCCrashers.screenHeight) {
                    camY = boundsY + (boundsH >> 1) - (DCCrashers.screenHeight >> 1);
                } else {
                    camY = wantY;
                    if (camY < boundsY) {
                        camY = boundsY;
                    }

                    if (camY > boundsY + boundsH - DCCrashers.screenHeight) {
                        camY = boundsY + boundsH - DCCrashers.screenHeight;
                    }
                }
                break;
            default:
                break;
        }

        if (camX < 0) {
            camX = 0;
        }

        if (cameraMode != 2 && camY < 0) {
            camY = 0;
        }

        int maxX = worldWidth - DCCrashers.screenWidth;
        if (camX > maxX) {
            camX = maxX;
        }

        int maxY = worldHeight - DCCrashers.screenHeight;
        if (camY > maxY) {
            camY = maxY;
        }

        cameraMoved = camX != oldX || camY != oldY;
    }

    public static final void clearParticles() {
        for (int slot = 0; slot < 50; ++slot) {
            particles[slot] = null;
        }

        freeSlot = 0;
    }

    /**
     * Moves live particles by kind, all in 16.16 with velocities per delta unit: kinds 2, 5 and 6
     * fall with gravity 25, kind 8 rises and slows until its velocity reaches 0, kinds 11 and 19
     * fly straight, and kinds 17, 18 and 20 to 22 fall with gravity 15. Expired particles are
     * freed and their slot becomes the spawn hint.
     */
    public static final void updateParticles(int delta) {
        for (int slot = 0; slot < 50; ++slot) {
            if (particles[slot] != null) {
                switch (particles[slot].type) {
                    case 2:
                    case 5:
                    case 6:
                        particles[slot].x += particles[slot].auxX * delta;
                        particles[slot].y += particles[slot].auxY * delta;
                        particles[slot].auxY += 25 * delta;
                        break;
                    case 8:
                        particles[slot].y += particles[slot].auxY * delta;
                        particles[slot].auxY += 20 * delta;
                        if (particles[slot].auxY > 0) {
                            particles[slot].auxY = 0;
                        }
                        break;
                    case 11:
                    case 19:
                        particles[slot].x += particles[slot].auxX * delta;
                        particles[slot].y += particles[slot].auxY * delta;
                        break;
                    case 17:
                    case 18:
                    case 20:
                    case 21:
                    case 22:
                        particles[slot].x += particles[slot].auxX * delta;
                        particles[slot].y += particles[slot].auxY * delta;
                        particles[slot].auxY += 15 * delta;
                        break;
                    default:
                        break;
                }

                particles[slot].update(delta);
                particles[slot].life -= delta;
                if (particles[slot].life <= 0) {
                    particles[slot] = null;
                    freeSlot = slot;
                }
            }
        }
    }

    /**
     * Draws particles at their camera-relative positions. Kind 6 is drawn with the ammo sprite in
     * the same frame when ammo is available; kind 8 is drawn as a scaled popup number.
     */
    public static final void drawParticles(Graphics graphics) {
        for (int slot = 0; slot < 50; ++slot) {
            if (particles[slot] != null) {
                int type = particles[slot].type;
                int screenX = (particles[slot].x >> 16) - camX;
                int screenY = (particles[slot].y >> 16) - camY;
                switch (type) {
                    case 6:
                        if (RaceController.hasAmmo() && RaceController.ammoParticle != null) {
                            RaceController.ammoParticle.setFrame(particles[slot].frame);
                            RaceController.ammoParticle.draw(graphics, screenX, screenY);
                            break;
                        }
                        particles[slot].draw(graphics, screenX, screenY);
                        break;
                    case 8:
                        drawMultiplier(graphics, screenX, screenY, particles[slot].life, particles[slot].auxX);
                        break;
                    case 11:
                    case 19:
                        particles[slot].draw(graphics, screenX, screenY);
                        break;
                    default:
                        particles[slot].draw(graphics, screenX, screenY);
                        break;
                }
            }
        }
    }

    // packed: low byte is the particle kind, the rest a kind specific parameter
    public static final void spawnParticle(int x, int y, int packed) {
        // Starts at the hint slot when it is free and below 49, otherwise at slot 0, and takes the
        // first free slot from there. Kinds 5, 6, 8, 17, 18 and 20 to 22 may also evict a live
        // kind 11 particle. With no usable slot nothing spawns.
        int param = packed >> 8;
        int kind = packed & 255;
        int slot = 0;
        if (freeSlot < 49 && particles[freeSlot] == null) {
            slot = freeSlot;
        }

        boolean replaceable = kind == 20 || kind == 21 || kind == 22 || kind == 5 || kind == 17 || kind == 18
                || kind == 6 || kind == 8;

        while (slot < 50) {
            if (particles[slot] != null && (!replaceable || particles[slot].type != 11)) {
                ++slot;
                continue;
            }

            if (particles[slot] != null) {
                particles[slot] = null;
            }

            // Each particleTypes row gives the frame set, the lifetime and whether the sprite
            // loops.
            particles[slot] = new Sprite(spriteFrames[particleTypes[kind][0]], particleTypes[kind][2] == 1);
            particles[slot].x = x << 16;
            particles[slot].y = y << 16;
            particles[slot].auxX = 0;
            particles[slot].auxY = 0;
            particles[slot].type = kind;
            particles[slot].life = particleTypes[kind][1];
            switch (kind) {
                case 2:
                case 5:
                case 6:
                    // Random sideways speed from -2500 to 2499 and an upward launch of -7250,
                    // which gravity 25 per unit stops after 290 units.
                    particles[slot].auxX = nextRandom(5000) - 2500;
                    particles[slot].auxY = -7250;
                    return;
                case 8:
                    particles[slot].auxX = param;
                    particles[slot].auxY = -10000;
                    return;
                case 11:
                case 19:
                    // Each parameter byte holds a velocity biased by 128 and scaled by 32: a byte
                    // of 160 gives (160 - 128) << 5 = 1024, one 64th of a pixel per unit.
                    particles[slot].auxX = (param & 255) - 128 << 5;
                    particles[slot].auxY = (param >> 8) - 128 << 5;
                    return;
                case 17:
                case 18:
                    particles[slot].auxX = nextRandom(5000) - 2500;
                    particles[slot].auxY = -1250;
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Four kind 19 sparks at angles 0, 64, 128 and 192; the sine feeds the x byte and the cosine
     * the y byte, so the angle-0 spark moves only vertically.
     */
    public static final void spawnSparks(int x, int y) {
        for (int angle = 0; angle < 255; angle += 64) {
            spawnParticle(x, y, 0x13 | (128 + (sin(angle) >> 3) | 128 + (cos(angle) >> 3) << 8) << 8);
        }
    }

    /**
     * Twenty-six kind 11 particles at random angles with speeds from 50 to 127; a speed of 127 at
     * full sine gives 127 + 128 = 255, still within one byte.
     */
    public static void spawnBurst(int x, int y) {
        for (int count = 0; count < 26; ++count) {
            int angle = nextRandom(255);
            int speed = 50 + nextRandom(78);
            spawnParticle(x, y, 0xb | (128 + (speed * sin(angle) >> 10) | 128 + (speed * cos(angle) >> 10) << 8) << 8);
        }
    }

    /**
     * Eight kind 11 particles spread up to 7 pixels along the normalised bounce direction. The
     * first four fly to one side of it and the last four to the other, at 64 to 127 out of 256 of
     * unit speed. A kind 10 particle follows at the point itself.
     */
    public static final void spawnConfetti(int x, int y) {
        int dirX = bounceX;
        int dirY = bounceY;
        int length = approxDistance(dirX, dirY) | 1;
        int normalX = (dirX << 8) / length;
        int normalY = (dirY << 8) / length;
        int sideX = -normalY;
        int sideY = normalX;

        for (int count = 0; count < 8; ++count) {
            if (count == 4) {
                sideX = normalY;
                sideY = -normalX;
            }

            spawnParticle(x + (normalX * nextRandom(8) >> 8), y + (normalY * nextRandom(8) >> 8),
                    0xb | (128 + (sideX * (64 + nextRandom(64)) >> 8) | 128 + (sideY * (64 + nextRandom(64)) >> 8) << 8) << 8);
        }

        spawnParticle(x, y, 10);
    }

    /**
     * Draws, for each visible cell plus two extra rows and columns, first the cell's overlay and
     * then its tile when the tile is above 20. Each image is drawn with the clip set to one cell
     * and the sheet shifted so the wanted tile lands there: with 8 sheet columns, tile 21 comes
     * from column 5, row 2, at (100, 32).
     */
    private static void drawSolidTiles(Graphics graphics, int originX, int viewWidth, int viewHeight, int scrollX, int scrollY) {
        int firstCol = scrollX / tileWidth;
        int firstRow = scrollY / tileHeight;
        int lastCol = firstCol + viewWidth / tileWidth + 2;
        int lastRow = firstRow + viewHeight / tileHeight + 2;
        int shiftX = firstCol * tileWidth - scrollX;
        int drawY = firstRow * tileHeight - scrollY;
        int negShift = -shiftX;
        int drawX = originX;
        int sheetCols = tileSheet.getWidth() / tileWidth;

        for (int row = firstRow; row < lastRow; ++row) {
            int index = row * mapWidth + firstCol;

            for (int col = firstCol; col < lastCol; ++col) {
                if (index >= 0 && index < tileMap.length) {
                    byte tile = tileMap[index];
                    byte overlay;
                    if ((overlay = tileOverlay[index]) != 0) {
                        int sourceX = overlay % sheetCols * tileWidth;
                        int sourceY = overlay / sheetCols * tileHeight;
                        graphics.setClip(drawX - negShift, drawY, tileWidth, tileHeight);
                        graphics.drawImage(tileSheet, drawX - sourceX - negShift, drawY - sourceY, Graphics.TOP | Graphics.LEFT);
                    }

                    if (tile > 20) {
                        int sourceX = tile % sheetCols * tileWidth;
                        int sourceY = tile / sheetCols * tileHeight;
                        graphics.setClip(drawX - negShift, drawY, tileWidth, tileHeight);
                        graphics.drawImage(tileSheet, drawX - sourceX - negShift, drawY - sourceY, Graphics.TOP | Graphics.LEFT);
                    }
                }

                drawX += tileWidth;
                ++index;
            }

            drawY += tileHeight;
            drawX = originX;
        }

        graphics.setClip(0, 0, Game.getWidth(), Game.getHeight());
    }

    /**
     * Draws tiles 0 to 20, plus negative byte values, from the bottom visible row upward, cutting
     * fixed 20 by 16 cells from the copy of the sheet. Columns are stepped by 20 but positions by
     * tileWidth, so the two only agree for 20 pixel tiles.
     */
    private static void drawBreakableTiles(Graphics graphics, int originX, int viewWidth, int viewHeight, int scrollX, int scrollY) {
        int firstCol = scrollX / 20;
        int firstRow = scrollY / tileHeight;
        int lastCol = firstCol + viewWidth / 20 + 2;
        int lastRow = firstRow + viewHeight / tileHeight + 2;
        int shiftX = firstCol * 20 - scrollX;
        int drawY = (lastRow - 1) * tileHeight - scrollY;
        int negShift = -shiftX;
        int drawX = originX;
        int sheetCols = tileSheetCopy.getWidth() / 20;

        for (int row = lastRow - 1; row >= firstRow; --row) {
            int index = row * mapWidth + firstCol;

            for (int col = firstCol; col < lastCol; ++col) {
                byte tile;
                if (index >= 0 && index < tileMap.length && (tile = tileMap[index]) <= 20) {
                    int sourceX = tile % sheetCols * 20;
                    int sourceY = tile / sheetCols * 16;
                    graphics.setClip(drawX - negShift, drawY, 20, 16);
                    graphics.drawImage(tileSheetCopy, drawX - sourceX - negShift, drawY - sourceY, Graphics.TOP | Graphics.LEFT);
                }

                drawX += tileWidth;
                ++index;
            }

            drawY -= tileHeight;
            drawX = originX;
        }

        graphics.setClip(0, 0, Game.getWidth(), Game.getHeight());
    }

    /**
     * Returns the tile as an unsigned value from 0 to 255; it does no bounds check, so callers
     * must pass a cell inside the map.
     */
    public static int getTile(int col, int row) {
        return tileMap[row * mapWidth + col] & 255;
    }

    private static void setTile(int col, int row, byte tile) {
        tileMap[row * mapWidth + col] = tile;
    }

    public static void setPanelFrame(Sprite sprite) {
        panelFrame = sprite;
    }

    /**
     * Draws the panel with a gradient fill and, once fully open, its content.
     */
    public static void drawWidget(Graphics graphics, MenuView panel, int progress) {
        drawWidgetPanel(graphics, panel, progress, true, true);
    }

    private static void drawWidgetPanel(Graphics graphics, MenuView panel, int progress, boolean drawContent, boolean gradient) {
        drawPanel(graphics, panel, progress, gradient, true);
    }

    /**
     * Draws a framed panel that grows from the screen centre as progress rises to 512 and sits at
     * the panel's own location beyond that. Edge pieces are tiled with clips that leave the
     * corners free, and the corners are drawn last over them. The content is painted only when
     * fully open and drawContent is set.
     */
    public static void drawPanel(Graphics graphics, MenuView panel, int progress, boolean drawContent, boolean gradient) {
        graphics.setClip(0, 0, DCCrashers.screenWidth, DCCrashers.screenHeight);
        int panelX = panel.locationX;
        int panelY = panel.locationY;
        int width;
        int height;
        // progress above 512 means fully opened
        if (progress > 512) {
            width = panel.width;
            height = panel.height;
        } else {
            // At progress 256 a 200 by 100 panel is drawn 100 by 50, centred on screen.
            width = panel.width * progress / 512;
            height = panel.height * progress / 512;
            panelX = (DCCrashers.screenWidth >> 1) - (width >> 1);
            panelY = (DCCrashers.screenHeight >> 1) - (height >> 1);
        }

        panelFrame.setFrame(0);
        // Reads the horizontal edge step from frame 0, the border thickness from frame 1 and the
        // vertical step from frame 2, each from the frame's shape data.
        short stepX = panelFrame.getData()[panelFrame.shapeOffset() + 4];
        panelFrame.setFrame(1);
        short border = panelFrame.getData()[panelFrame.shapeOffset() + 4];
        panelFrame.setFrame(2);
        short stepY = panelFrame.getData()[panelFrame.shapeOffset() + 5];
        if (gradient) {
            // Skips the gradient when the interior would be one pixel tall or less.
            if (height - (border << 1) > 1) {
                MenuView.fillGradient(graphics, panelX + border, panelY + border, width - (border << 1), height - (border << 1), 15854017, 15263976, 5);
            }
        } else {
            graphics.setColor(15854017);
            graphics.fillRect(panelX + border, panelY + border, width - (border << 1), height - (border << 1));
        }

        graphics.setClip(panelX + border, panelY, width - (border << 1), height);

        for (int edgeX = panelX; edgeX < panelX + width; edgeX += stepX) {
            panelFrame.setFrame(0);
            panelFrame.draw(graphics, edgeX, panelY);
            panelFrame.setFrame(4);
            panelFrame.draw(graphics, edgeX, panelY + height);
        }

        graphics.setClip(panelX, panelY + border, width, height - (border << 1));

        for (int edgeY = panelY; edgeY < panelY + height; edgeY += stepY) {
            panelFrame.setFrame(6);
            panelFrame.draw(graphics, panelX, edgeY);
            panelFrame.setFrame(2);
            panelFrame.draw(graphics, panelX + width, edgeY);
        }

        graphics.setClip(0, 0, DCCrashers.screenWidth, DCCrashers.screenHeight);
        panelFrame.setFrame(7);
        panelFrame.draw(graphics, panelX, panelY);
        panelFrame.setFrame(1);
        panelFrame.draw(graphics, panelX + width, panelY);
        panelFrame.setFrame(3);
        panelFrame.draw(graphics, panelX + width, panelY + height);
        panelFrame.setFrame(5);
        panelFrame.draw(graphics, panelX, panelY + height);
        if (drawContent && progress > 512) {
            panel.paint(graphics);
        }
    }

    /**
     * Creates a screen-sized offscreen image once and then requests a garbage collection.
     */
    public static final void loadOffscreen() {
        if (offscreenImage == null) {
            offscreenImage = Image.createImage(DCCrashers.screenWidth, DCCrashers.screenHeight);
            System.gc();
        }
    }

    // draws a "+digit" popup that grows and fades with its age; with null graphics only measures it
    private static final int drawMultiplier(Graphics graphics, int x, int y, int life, int digit) {
        // Measures and draws "prefix plus digit". The size scale ramps from 1x to 3x over the
        // first 375 of age, holds, and shrinks over the last 375. The colour moves from (95, 32,
        // 0) toward (255, 252, 126) as age goes from 0 to 1500. With null graphics it only returns
        // the width, which the drawing call uses to centre itself.
        int total = 0;
        Sprite digits = popupDigits;
        int divisor = 10;
        int value = digit;
        int remaining = life;
        int age = 1500 - life;
        int level;
        if (age > 375) {
            if (age > 1125) {
                level = 255 - (age - 1125 << 8) / 375;
            } else {
                level = 255;
            }
        } else {
            level = (age << 8) / 375;
        }

        // Scale in 8.8 fixed point: level 0 gives 256 (1x) and level 255 gives 766 (about 3x).
        int scale = 256 + (level * 512 >> 8);
        if (graphics != null) {
            graphics.setColor((255 * age + 95 * remaining) / 1500 << 16 | (252 * age + 32 * remaining) / 1500 << 8
                    | (126 * age + 0 * remaining) / 1500);
            x -= drawMultiplier(null, 0, 0, life, digit) >> 1;
            y -= digits.getHeight() * scale >> 8 >> 1;
        }

        boolean first = true;
        // Runs exactly twice, since the divisor drops from 10 to 1 to 0: once for glyph frame 10
        // and once with the value itself as the frame, so only single digits show correctly.
        do {
            int width = 0;
            int frame = value;
            if (first) {
                frame = 10;
            }

            digits.setFrame(frame);
            short[] data = digits.getData();
            int top = y - digits.getOffsetY();
            // Skips the frame's five-short header entries to reach the box count; each box takes
            // seven shorts, the last four being left, top, width and height.
            int position = digits.dataPos + data[digits.dataPos] * 5;
            ++position;
            int boxes = data[position];
            while (--boxes >= 0) {
                position += 3;
                ++position;
                short left = data[position];
                ++position;
                short boxTop = data[position];
                ++position;
                int right = (left + data[position]) * scale >> 8;
                ++position;
                int bottom = (boxTop + data[position]) * scale >> 8;
                int scaledLeft = left * scale >> 8;
                width = Math.max(width, right);
                if (graphics != null) {
                    int scaledTop = boxTop * scale >> 8;
                    graphics.fillRect(x + scaledLeft, top + scaledTop, right - scaledLeft, bottom - scaledTop);
                }
            }

            if (first) {
                first = false;
                width += scale >> 8;
            }

            x += width;
            total += width;
        } while ((divisor /= 10) > 0);

        return total;
    }

    /**
     * Loads the tile sheet once, and only after levelRecords exists.
     */
    public static final void loadTileSheet() {
        if (levelRecords != null && tileSheet == null) {
            tileSheet = Sprite.loadImage(393328, 0, 1);
            tileSheetCopy = tileSheet;
        }
    }

    public static final void loadTexts() {
        completeText = Game.getText(104);
        perfectText = Game.getText(106);
        Game.getText(105);
        bonusEnabled = DCCrashers.levelRatings[DCCrashers.currentLevel] >= 2;
    }

    /**
     * Draws a two-digit number with a leading zero, clamped at 99, with the second digit
     * overlapping the first by one pixel. 7 shows as 07 and 123 as 99. Returns the glyph height.
     */
    private static int drawNumber(Graphics graphics, Sprite digits, int value, int x, int y) {
        if (value > 99) {
            value = 99;
        }

        if (value > 99) {
            value = 99;
        }

        int step = digits.getWidth() - 1;
        int height = digits.getHeight();
        if (value > 9) {
            int tens = value / 10;
            value %= 10;
            digits.setFrame(tens);
            digits.draw(graphics, x, y);
        } else {
            digits.setFrame(0);
            digits.draw(graphics, x, y);
        }

        digits.setFrame(value);
        digits.draw(graphics, x + step, y);
        return height;
    }

    /**
     * Builds a one-item menu with the perfect text for rating 3 and the complete text otherwise,
     * laid out 5 pixels from the sides, from a quarter of the screen height down over half the
     * height.
     */
    public static final void showResultDialog(int value, int min, int max) {
        menuTimer = 0;
        byte rating = rateScore(value, min, max);
        menuPanel = new MenuView();
        menuPanel.initialize(1, 1, 1);
        menuPanel.spacedRows = true;
        menuPanel.setStyle(2);
        if (rating == 3) {
            menuPanel.setItem(0, 1, perfectText, null, -1);
        } else {
            menuPanel.setItem(0, 1, completeText, null, -1);
        }

        menuPanel.setCommandKey(1, 0);
        menuPanel.setCommandKey(-1, 1);
        menuPanel.setFonts(DCCrashers.fonts[0], DCCrashers.fonts[1], DCCrashers.fonts[1]);
        DCCrashers.layoutMenu(menuPanel, 5, DCCrashers.screenHeight >> 2, DCCrashers.screenWidth - 10, DCCrashers.screenHeight >> 1);
    }

    /**
     * Restarts the HUD animation, which drawHud shows until it finishes.
     */
    private static void flashHud() {
        hudSprite.setFrame(0);
    }

    /**
     * Lays out from the right edge, 5 pixels in: the second number in totalDigits, frame 11 of
     * hudDigits, the first number, then the icon when one is given. The digit sprites are created
     * on first use.
     */
    public static final void drawHud(Graphics graphics, int first, int second, boolean showAnimation, Sprite icon) {
        if (hudDigits == null || totalDigits == null) {
            hudDigits = new Sprite(spriteFrames[79], false);
            totalDigits = new Sprite(spriteFrames[34], false);
        }

        int top = (hudDigits.getHeight() << 1) / 3 + 7;
        int right = DCCrashers.screenWidth - 5;
        int drawY = top;
        int drawX = right - (totalDigits.getWidth() - 1 << 1);
        drawNumber(graphics, totalDigits, second, drawX, drawY);
        hudDigits.setFrame(11);
        drawX -= hudDigits.getWidth() - 1;
        hudDigits.draw(graphics, drawX, drawY);
        drawX -= hudDigits.getWidth() - 1 << 1;
        drawNumber(graphics, hudDigits, first, drawX, drawY);
        drawX -= hudDigits.getWidth() - 1;
        if (icon != null) {
            icon.draw(graphics, drawX, drawY);
        }

        if (showAnimation && !hudSprite.isFinished()) {
            int position = hudPosition();
            int animX = position >> 16;
            hudSprite.draw(graphics, animX, position & 255);
        }
    }

    // x in the upper half, y in the low byte
    private static int hudPosition() {
        // Packs x into the upper half and y into the low byte; y here is two thirds of the digit
        // height plus 7, which must stay below 256.
        return DCCrashers.screenWidth - 5 - (hudDigits.getWidth() - 1 << 2) << 16 | (hudDigits.getHeight() << 1) / 3 + 7;
    }

    /**
     * Rates value within min to max: 3 for exactly max, 2 from the midpoint up, 1 from min to
     * below the midpoint, else 0. With min 10 and max 20 the midpoint is 15, so 20 rates 3, 17
     * rates 2, 12 rates 1 and 9 rates 0.
     */
    public static final byte rateScore(int value, int min, int max) {
        int rating = 0;
        int middle = min + (max - min) / 2;
        if (value == max) {
            rating = 3;
        } else if (value >= middle) {
            rating = 2;
        } else if (value >= min && value < middle) {
            rating = 1;
        }

        return (byte) rating;
    }

    public static boolean isMirrored() {
        return false;
    }

    /**
     * Builds tileOverlay in three passes, where later writes win: base (tile, overlay) pairs over
     * the whole map, this level's pairs, then (column, row, overlay) triples shifted by the
     * padding. An overlay of 0 clears a cell. Level 13 drops the base pairs and level 29 replaces
     * them.
     */
    private static void buildTileOverlay(int levelIndex, int width, int colOffset, int rowOffset) {
        // pairs of (tile, overlay) applied everywhere, and triples of (col, row, overlay) for single cells
        byte[][] baseOverlay = new byte[][] {
            { 64, 53 }, { 65, 53 }, { 62, 53 }, { 63, 53 }, { 60, 52 }, { 61, 52 }, { 2, 69 }, { 3, 69 },
            { 2, 69 }, { 9, 70 }, { 10, 71 }, { 15, 70 }, { 16, 71 }, { 40, 68 }, { 39, 68 }
        };
        // Levels without a case use only the base pairs.
        byte[][] levelOverlay = null;
        byte[][] cellOverlay = null;
        switch (levelIndex) {
            case 1:
                levelOverlay = new byte[][] { { 4, 53 }, { 20, 52 } };
                cellOverlay = new byte[][] { { 12, 8, 53 }, { 15, 8, 53 } };
                break;
            case 2:
                cellOverlay = new byte[][] { { 2, 14, 49 }, { 7, 14, 49 }, { 8, 14, 49 }, { 15, 14, 52 }, { 16, 14, 52 } };
                break;
            case 3:
                levelOverlay = new byte[][] { { 20, 68 }, { 48, 68 }, { 47, 68 }, { 27, 68 }, { 36, 68 } };
                cellOverlay = new byte[][] { { 4, 11, 51 }, { 5, 11, 51 } };
                break;
            case 4:
                cellOverlay = new byte[][] { { 5, 33, 49 }, { 6, 33, 49 }, { 7, 26, 52 }, { 8, 26, 52 } };
                break;
            case 5:
                levelOverlay = new byte[][] { { 28, 53 }, { 27, 53 }, { 40, 52 }, { 39, 52 }, { 45, 53 }, { 46, 53 } };
                cellOverlay = new byte[][] { { 15, 22, 68 }, { 18, 22, 68 }, { 17, 23, 68 }, { 18, 23, 68 }, { 16, 24, 68 },
                        { 17, 24, 68 }, { 18, 24, 68 }, { 15, 25, 68 }, { 16, 25, 68 }, { 17, 25, 68 } };
                break;
            case 6:
                cellOverlay = new byte[][] { { 8, 14, 59 }, { 9, 14, 59 }, { 10, 14, 59 }, { 11, 14, 59 }, { 12, 14, 59 },
                        { 13, 14, 59 }, { 14, 14, 59 } };
                break;
            case 7:
                levelOverlay = new byte[][] { { 28, 53 }, { 27, 53 }, { 35, 67 }, { 33, 67 }, { 40, 67 }, { 45, 68 },
                        { 46, 68 }, { 4, 53 }, { 20, 53 }, { 18, 52 }, { 19, 52 } };
                cellOverlay = new byte[][] { { 6, 7, 0 }, { 9, 8, 0 }, { 10, 9, 0 }, { 10, 2, 0 }, { 14, 22, 68 },
                        { 13, 23, 68 } };
                break;
            case 8:
                levelOverlay = new byte[][] { { 48, 53 }, { 47, 53 }, { 45, 53 }, { 46, 53 }, { 28, 53 }, { 27, 53 },
                        { 4, 53 }, { 20, 53 }, { 18, 52 }, { 19, 52 } };
                break;
            case 9:
                levelOverlay = new byte[][] { { 48, 53 }, { 47, 53 }, { 27, 53 }, { 20, 53 } };
                break;
            case 10:
                levelOverlay = new byte[][] { { 48, 53 }, { 47, 53 }, { 45, 53 }, { 46, 53 }, { 28, 53 }, { 27, 53 },
                        { 26, 53 }, { 25, 53 } };
                cellOverlay = new byte[][] { { 18, 9, 53 }, { 17, 10, 53 }, { 18, 10, 53 }, { 17, 11, 53 }, { 18, 11, 53 },
                        { 17, 12, 52 }, { 18, 12, 52 } };
                break;
            case 12:
                levelOverlay = new byte[][] { { 48, 53 }, { 47, 53 }, { 45, 53 }, { 46, 53 }, { 28, 53 }, { 27, 53 },
                        { 4, 53 }, { 20, 53 }, { 18, 49 }, { 19, 49 } };
                cellOverlay = new byte[][] { { 8, 14, 0 }, { 9, 15, 0 } };
                break;
            case 13:
                baseOverlay = null;
                break;
            case 14:
                levelOverlay = new byte[][] { { 48, 68 }, { 47, 68 }, { 45, 68 }, { 46, 68 }, { 28, 68 }, { 27, 68 },
                        { 36, 68 }, { 35, 68 }, { 2, 68 }, { 3, 68 }, { 4, 68 }, { 20, 68 }, { 33, 66 } };
                cellOverlay = new byte[][] { { 4, 11, 66 }, { 5, 10, 66 }, { 1, 25, 68 }, { 2, 25, 68 }, { 1, 26, 68 },
                        { 2, 26, 68 }, { 1, 27, 68 }, { 2, 27, 68 } };
                break;
            case 15:
                levelOverlay = new byte[][] { { 3, 68 }, { 27, 53 }, { 26, 53 }, { 25, 53 }, { 4, 53 }, { 20, 53 } };
                cellOverlay = new byte[][] { { 10, 18, 0 }, { 11, 18, 0 }, { 12, 18, 0 }, { 13, 18, 0 }, { 10, 22, 49 },
                        { 25, 12, 53 }, { 24, 13, 53 }, { 25, 13, 53 }, { 26, 13, 53 }, { 24, 14, 53 }, { 25, 14, 53 },
                        { 7, 21, 52 } };
                break;
            case 16:
                levelOverlay = new byte[][] { { 48, 53 }, { 47, 53 }, { 45, 53 }, { 46, 53 }, { 28, 53 }, { 27, 53 } };
                cellOverlay = new byte[][] { { 0, 5, 0 }, { 4, 5, 0 }, { 22, 5, 0 }, { 26, 5, 0 }, { 22, 12, 0 },
                        { 4, 18, 53 }, { 5, 18, 53 }, { 18, 18, 53 }, { 19, 18, 53 }, { 4, 19, 52 }, { 5, 19, 52 },
                        { 6, 19, 52 }, { 18, 19, 52 }, { 19, 19, 52 } };
                break;
            case 17:
                levelOverlay = new byte[][] { { 48, 53 }, { 47, 53 }, { 27, 53 }, { 36, 66 }, { 35, 66 }, { 40, 53 },
                        { 39, 53 } };
                cellOverlay = new byte[][] { { 6, 11, 49 }, { 16, 11, 49 }, { 3, 12, 37 }, { 4, 12, 37 }, { 5, 12, 37 } };
                break;
            case 18:
                levelOverlay = new byte[][] { { 27, 53 }, { 47, 53 } };
                cellOverlay = new byte[][] { { 21, 19, 53 }, { 20, 20, 53 }, { 6, 26, 53 }, { 7, 27, 53 }, { 8, 28, 53 },
                        { 9, 29, 53 }, { 10, 30, 53 }, { 10, 2, 0 }, { 15, 2, 0 }, { 15, 12, 0 }, { 15, 13, 0 },
                        { 16, 12, 0 }, { 12, 19, 53 }, { 12, 20, 53 } };
                break;
            case 19:
                levelOverlay = new byte[][] { { 4, 53 }, { 20, 52 }, { 18, 52 }, { 19, 52 } };
                cellOverlay = new byte[][] { { 12, 17, 53 }, { 15, 17, 53 } };
                break;
            case 20:
                levelOverlay = new byte[][] { { 2, 0 } };
                cellOverlay = new byte[][] { { 18, 12, 53 }, { 18, 13, 53 }, { 19, 13, 53 }, { 18, 14, 53 }, { 19, 14, 53 },
                        { 20, 14, 53 }, { 19, 15, 52 }, { 20, 15, 52 }, { 21, 15, 52 }, { 7, 26, 51 }, { 8, 26, 51 },
                        { 9, 26, 51 }, { 8, 27, 50 }, { 9, 27, 50 }, { 10, 27, 50 }, { 9, 28, 49 }, { 10, 28, 49 },
                        { 21, 12, 69 }, { 22, 12, 69 }, { 23, 12, 69 }, { 24, 12, 69 }, { 23, 16, 69 }, { 24, 16, 69 },
                        { 22, 20, 69 }, { 23, 20, 69 }, { 23, 24, 69 }, { 24, 24, 69 }, { 24, 10, 53 }, { 24, 11, 53 },
                        { 24, 22, 53 }, { 24, 23, 53 } };
                break;
            case 21:
                levelOverlay = new byte[][] { { 39, 0 } };
                cellOverlay = new byte[][] { { 9, 4, 0 } };
                break;
            case 22:
                levelOverlay = new byte[][] { { 40, 68 }, { 35, 68 }, { 32, 66 }, { 64, 0 }, { 62, 0 }, { 60, 0 },
                        { 4, 68 }, { 20, 68 } };
                cellOverlay = new byte[][] { { 6, 17, 51 }, { 7, 17, 51 }, { 8, 17, 51 }, { 5, 18, 50 }, { 6, 18, 50 },
                        { 7, 18, 50 }, { 5, 19, 49 }, { 6, 19, 49 }, { 19, 8, 53 }, { 18, 9, 53 }, { 19, 9, 53 },
                        { 17, 10, 53 }, { 18, 10, 53 }, { 19, 10, 53 }, { 16, 11, 53 }, { 17, 11, 53 }, { 18, 11, 53 },
                        { 15, 12, 53 }, { 16, 12, 53 }, { 17, 12, 53 }, { 15, 13, 52 }, { 16, 13, 52 } };
                break;
            case 23:
                levelOverlay = new byte[][] { { 4, 53 }, { 20, 53 } };
                cellOverlay = new byte[][] { { 19, 4, 0 }, { 4, 11, 0 }, { 5, 12, 0 }, { 8, 16, 49 }, { 9, 16, 49 },
                        { 15, 16, 49 }, { 21, 16, 49 }, { 9, 15, 50 }, { 15, 15, 50 }, { 21, 15, 50 }, { 15, 14, 51 },
                        { 21, 14, 51 } };
                break;
            case 24:
                levelOverlay = new byte[][] { { 35, 68 }, { 36, 68 }, { 2, 68 }, { 4, 68 }, { 20, 68 } };
                cellOverlay = new byte[][] { { 6, 10, 49 }, { 7, 9, 50 }, { 11, 10, 52 }, { 11, 9, 53 }, { 15, 10, 52 },
                        { 15, 9, 53 } };
                break;
            case 25:
                levelOverlay = new byte[][] { { 48, 68 }, { 47, 68 }, { 45, 68 }, { 46, 68 }, { 28, 68 }, { 27, 68 },
                        { 4, 53 }, { 20, 53 } };
                cellOverlay = new byte[][] { { 2, 6, 53 }, { 12, 6, 53 }, { 2, 10, 53 }, { 12, 16, 53 }, { 2, 21, 53 },
                        { 2, 31, 53 }, { 12, 31, 53 }, { 2, 14, 53 }, { 2, 15, 53 }, { 3, 15, 53 }, { 2, 16, 53 },
                        { 3, 16, 53 }, { 4, 16, 53 }, { 3, 17, 53 }, { 4, 17, 53 }, { 5, 17, 53 }, { 4, 18, 53 },
                        { 5, 18, 53 }, { 6, 18, 53 }, { 5, 19, 52 }, { 6, 19, 52 }, { 6, 26, 53 }, { 5, 27, 53 },
                        { 6, 27, 53 }, { 7, 27, 53 }, { 4, 28, 53 }, { 5, 28, 53 }, { 6, 28, 53 }, { 4, 29, 52 },
                        { 5, 29, 52 } };
                break;
            case 26:
                levelOverlay = new byte[][] { { 64, 34 }, { 65, 34 }, { 62, 34 }, { 63, 34 }, { 60, 34 }, { 61, 34 },
                        { 40, 0 }, { 20, 53 } };
                cellOverlay = new byte[][] { { 3, 20, 34 }, { 3, 21, 34 }, { 4, 21, 34 }, { 3, 22, 34 }, { 4, 22, 34 },
                        { 5, 22, 34 }, { 0, 3, 0 }, { 0, 4, 0 }, { 1, 4, 0 }, { 11, 11, 0 }, { 12, 11, 0 } };
                break;
            case 27:
                levelOverlay = new byte[][] { { 45, 53 }, { 46, 53 }, { 28, 53 }, { 4, 53 }, { 20, 53 } };
                cellOverlay = new byte[][] { { 9, 19, 52 }, { 11, 19, 52 }, { 13, 19, 52 } };
                break;
            case 29:
                baseOverlay = new byte[][] { { 65, 51 }, { 63, 50 }, { 61, 49 } };
                break;
            case 30:
                levelOverlay = new byte[][] { { 40, 0 } };
                cellOverlay = new byte[][] { { 1, 14, 51 }, { 2, 14, 51 }, { 3, 14, 51 }, { 1, 15, 50 }, { 2, 15, 50 },
                        { 3, 15, 50 }, { 4, 15, 50 }, { 10, 15, 50 }, { 2, 16, 49 }, { 3, 16, 49 }, { 4, 16, 49 },
                        { 9, 16, 49 } };
                break;
            case 32:
                levelOverlay = new byte[][] { { 36, 68 }, { 38, 68 } };
                break;
            default:
                break;
        }

        tileOverlay = new byte[tileMap.length];
        if (baseOverlay != null) {
            for (int index = 0; index < tileMap.length; ++index) {
                for (int entry = 0; entry < baseOverlay.length; ++entry) {
                    if (baseOverlay[entry] != null && baseOverlay[entry].length == 2 && tileMap[index] == baseOverlay[entry][0]) {
                        tileOverlay[index] = baseOverlay[entry][1];
                    }
                }
            }
        }

        if (levelOverlay != null) {
            for (int index = 0; index < tileMap.length; ++index) {
                for (int entry = 0; entry < levelOverlay.length; ++entry) {
                    if (levelOverlay[entry] != null && levelOverlay[entry].length == 2 && tileMap[index] == levelOverlay[entry][0]) {
                        tileOverlay[index] = levelOverlay[entry][1];
                    }
                }
            }
        }

        if (cellOverlay != null) {
            for (int entry = 0; entry < cellOverlay.length; ++entry) {
                if (cellOverlay[entry] != null && cellOverlay[entry].length == 3) {
                    // Triples are in unpadded cells, so the padding offsets are added; width is
                    // the padded map width. Only the flat index is bounds-checked.
                    int index = cellOverlay[entry][0] + colOffset + (cellOverlay[entry][1] + rowOffset) * width;
                    byte overlay = cellOverlay[entry][2];
                    if (index < tileOverlay.length && index >= 0) {
                        tileOverlay[index] = overlay;
                    }
                }
            }
        }
    }

    /**
     * Loads the result sprites once, rewinds the pulse and clears held keys so a key pressed in
     * play does not act on the result screen.
     */
    public static final void initResultScreen() {
        if (resultBackdrop == null) {
            resultBackdrop = new Sprite(Sprite.loadData(393330), false);
        }

        if (pulseSprite == null) {
            pulseSprite = new Sprite(Sprite.loadData(393335), false);
        } else {
            pulseSprite.setFrame(0);
        }

        backdropPhase = -500;
        DCCrashers.resetKeys();
    }

    /**
     * Stops all sounds before starting sounds 1 and 9.
     */
    public static final void playWinMusic() {
        Game.stopSounds();
        Game.startSound(1, 0);
        Game.startSound(9, 0);
    }

    /**
     * Creates the dialog from text 105 and binds command keys 202 and 203 to its two positions.
     */
    public static final void initRetryDialog() {
        menuPanel = DCCrashers.createDialog(null, Game.getText(105));
        menuPanel.setCommandKey(202, 0);
        menuPanel.setCommandKey(203, 1);
    }

    /**
     * Stops the dialog's scrolling, then draws it growing with progress like any other panel.
     */
    public static final void drawRetryDialog(Graphics graphics, int progress) {
        menuPanel.stopScroll();
        drawWidget(graphics, menuPanel, progress);
    }

    /**
     * Tiles the pattern over the screen, layers backdrop frame 0 and then frames 1 up to rating -
     * 1 (rating 3 adds frames 1 and 2), draws the pulse, then the message and "value/shown" below
     * it. The message is wrapped when wider than the screen minus 4.
     */
    public static final void drawResultScreen(Graphics graphics, int value, int min, int max) {
        byte rating = rateScore(value, min, max);
        int shownMax = min;
        if (bonusEnabled) {
            shownMax = max;
        }

        String progress = new StringBuffer().append(value).append("/").append(shownMax).toString();
        int centerX = DCCrashers.screenWidth >> 1;
        int centerY = DCCrashers.screenHeight >> 1;
        int patternWidth = resultPattern.getWidth();
        int patternHeight = resultPattern.getHeight();

        for (int drawX = 0; drawX <= DCCrashers.screenWidth; drawX += patternWidth) {
            for (int drawY = 0; drawY <= DCCrashers.screenHeight; drawY += patternHeight) {
                resultPattern.draw(graphics, drawX, drawY);
            }
        }

        resultBackdrop.setFrame(0);
        resultBackdrop.draw(graphics, centerX, centerY + backdropOffset);

        for (int frame = 1; frame < rating; ++frame) {
            resultBackdrop.setFrame(frame);
            resultBackdrop.draw(graphics, centerX, centerY + backdropOffset);
        }

        pulseSprite.draw(graphics, centerX, centerY + backdropOffset);
        FontAdapter font = DCCrashers.fonts[0];
        int maxWidth = DCCrashers.screenWidth - 4;
        String message = Game.getText(rating == 3 ? 106 : 104);
        if (font.stringWidth(message) > maxWidth) {
            DCCrashers.drawWrapped(graphics, font, message, 2, 0, maxWidth);
        } else {
            DCCrashers.fonts[0].drawString(graphics, message, centerX, 0, Graphics.TOP | Graphics.HCENTER);
        }

        DCCrashers.fonts[0].drawString(graphics, progress, centerX, DCCrashers.fonts[0].getHeight(), Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Advances the result screen: the pulse animates until frame 6 × rating and then holds there,
     * and a backdrop more than 20 pixels taller than the screen pans.
     */
    public static void updateResultScreen(int delta) {
        totalTime += delta;
        menuTimer += delta;
        DCCrashers.tick(delta);
        byte rating = rateScore(getTargetsHit(), targetScore, getTargetCount());
        if (pulseSprite.frame < 6 * rating) {
            pulseSprite.update(delta);
        } else {
            pulseSprite.setFrame(6 * rating);
        }

        int overflow;
        if ((overflow = resultBackdrop.getHeight() - DCCrashers.screenHeight) > 20) {
            // slowly pan a backdrop taller than the screen up and down
            int half = overflow / 2;
            // The 4000 cycle holds at the top for 1000, slides down over 1000, holds, then slides
            // back. With overflow 60 the half is 30, so phase 1500 gives -30 + 60 * 500 / 1000 =
            // 0.
            backdropPhase += delta;
            if (backdropPhase >= 4000) {
                backdropPhase -= 4000;
            }

            if (backdropPhase < 1000) {
                backdropOffset = -half;
            } else if (backdropPhase < 2000) {
                backdropOffset = -half + half * 2 * (backdropPhase - 1000) / 1000;
            } else if (backdropPhase < 3000) {
                backdropOffset = half;
            } else if (backdropPhase < 4000) {
                backdropOffset = half - half * 2 * (backdropPhase - 3000) / 1000;
            }
        } else {
            backdropOffset = 0;
        }
    }
}
