/*
 * Runs one swing level: a bat pivoting at originX/originY swings when fire is pressed, hits a ball
 * that drops from a rail, hangs on a chain or bounces on a pad depending on railMode, and sends it
 * through the tile world, where collisions end or deflect it. setupStep loads everything in
 * numbered stages and then calls initLevel. After that, update and render run each frame, and both
 * branch on phase: intro, play, retry dialog, curtain transition or result panel. All state is
 * static and shared with Level and DCCrashers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScene {

    /**
     * Animation indices for playerSprite. They follow the order of the seven frame sets passed to
     * its constructor in setupStep step 2, so reordering either side changes which animation
     * setAnimation picks.
     */
    public static final int ANIM_IDLE      = 0;
    public static final int ANIM_FLY_RIGHT = 1;
    public static final int ANIM_BOB = 2;
    public static final int ANIM_PENDULUM      = 3;
    public static final int ANIM_BLINK     = 4;
    public static final int ANIM_PULSE     = 5;
    public static final int ANIM_FLY_LEFT     = 6;
    public static final short[] statPoints = {
            0,
            0,
            0,
            0,
            10,
            10,
            10,
            10,
            10,
            10,
            10,
            10,
            10,
            10,
            2,
            0,
            0
    };

    /**
     * Frame table taken from DCCrashers.spriteData in setup step 0. Steps 2, 3, 4, 8 and 9 index
     * into it to build sprites, so step 0 must run before them.
     */
    private static short[][] spriteFrames;
    /**
     * Percentage applied to the ball's measured speed when the bat strikes it. Setup step 0 sets
     * it to 200, so aimVelocity sends the ball off at twice the speed it had.
     */
    public static int hitSpeedPercent;
    /**
     * Drives both update and render. 0 plays under the intro curtain for 800 ms, 1 is normal play,
     * 2 shows the retry dialog, 3 drops the curtain before the race screen, 4 builds the result
     * dialog, and 5 and 6 run the menu panel.
     */
    public static int phase;
    /**
     * Built in setup step 9. It is animated in the shared tail of update (phases 2 and 3) and
     * drawn only by the phase 3 curtain drop.
     */
    public static Sprite curtainSprite;
    /**
     * Created by endRound when the last ball is spent with no counted shot outside arcade mode. It
     * is drawn and updated only in phase 2.
     */
    public static MenuView dialog;
    /**
     * Milliseconds spent in phase 2 or 3, stopped at 2500 by update. Render uses 0 to 2048 for the
     * curtain drop and the remaining 452 ms for the colour fade.
     */
    private static int phaseTimer;
    /**
     * Bat pivot in 16.16 fixed point. Every use shifts it right by 16 to get the pixel position
     * for the tip maths, drawing and messages.
     */
    public static int originX;
    public static int originY;
    /**
     * Bat angle in 16.16 where 256 whole units make a full turn, as the *360>>8 degree conversion
     * in drawTargets shows. A swing lowers it from restAngle<<16, and updateMotion clamps it so it
     * never rises above that rest value.
     */
    private static int batAngle;
    /**
     * Rate of angle change per millisecond in 16.16 units. Launch sets it to swingSpeed<<13, and
     * friction is subtracted every millisecond, so it passes zero and turns negative. That carries
     * the bat back up until the rest clamp stops it.
     */
    private static int swingVelocity;
    /**
     * Pixel distance from pivot to bat tip, set by initLevel as tileWidth*batLength>>2, so
     * batLength counts quarter tiles. For example, tileWidth 16 and batLength 8 give a 32-pixel
     * bat.
     */
    private static int batRadius;
    /**
     * Extra reach around the bat tip for the hit test, one tile wide. It is added to ballRadius to
     * form the catch distance in the sweep loop.
     */
    private static int batHeadRadius;
    /**
     * Bat tip in pixels, recomputed after physics in every updateMotion call. The sweep loop may
     * move it back to the substep where the hit happened.
     */
    private static int batTipX;
    private static int batTipY;
    /**
     * Milliseconds of hit stop. While positive, updateMotion neither applies friction nor moves
     * the bat. A hit sets it to 256.
     */
    private static int pauseTimer;
    /**
     * Rest angle in whole angle units. A launch is accepted only when batAngle equals exactly
     * restAngle<<16, so a swing must fully return before the next one.
     */
    public static int restAngle;
    public static int batLength;
    public static int swingSpeed;
    public static int friction;
    /**
     * Rail anchor in pixels. The ball respawns here, chains hang from it, the pad sits on railY in
     * mode 3, the queue of waiting balls is drawn leftward from it, and the ball counter is placed
     * relative to it.
     */
    public static int railX;
    public static int railY;
    /**
     * Percentage sizing the hanging ball's ellipse in updateHangingBall. It is also the range of
     * the random jitter added to the drop speed at respawn, with the jitter taking railSpread's
     * sign.
     */
    public static int railSpread;
    /**
     * Percentage rate at which the hanging angle advances in updateHangingBall. It is also the
     * base of the drop velocity given to a freshly respawned ball.
     */
    public static int railSpeed;
    /**
     * Selects the ball setup. 0 drops freely with easyMode's edge clamp, 1 hangs on a pendulum
     * chain swinging under the rail, 2 hangs on a straight bob chain with only y pinned, and 3 has
     * no rail and bounces the ball on padSprite at railY.
     */
    public static int railMode;
    /**
     * Milliseconds until the next respawn, set to 700 by endRound. updateTimers counts it down
     * only while it is zero or more and respawns when it first goes negative. It then stays
     * slightly negative, so ">= 0" throughout means a respawn is pending.
     */
    private static int respawnTimer;
    /**
     * Ball velocity. stepPhysics multiplies it by a per-frame factor derived from
     * Level.speedScaleX/Y, and adds gravity of elapsed<<3 to velocityY each frame.
     */
    private static int velocityX;
    private static int velocityY;
    /**
     * Half a tile in pixels. It sets the bat catch distance and the pickup boxes (twice this
     * wide), while the tile collision box uses half of it.
     */
    private static int ballRadius;
    /**
     * True once the bat has hit the ball, and also while no ball is live, since initLevel and
     * setup step 9 set it. That stops the bat sweep and clampToStart until respawn clears it. Only
     * batted balls collide with tiles or count as shots.
     */
    public static boolean batted;
    /**
     * Ball out of play. stepPhysics then skips collision and bounds checks, and drawTargets stops
     * drawing the ball.
     */
    private static boolean finished;
    /**
     * Set on the first deflection. Any later collision of the same ball ends the shot, so each
     * ball reflects at most once.
     */
    private static boolean bounced;
    /**
     * Ball touched the item or the magnet during this shot. It then skips tile collision, emits
     * trail particles, and gets endReason 1 if it leaves the world.
     */
    private static boolean caughtItem;
    /**
     * Milliseconds until the next trail particle while caughtItem holds. It is reset to 10 after
     * each particle.
     */
    private static int itemTimer;
    /**
     * Which banner drawTargets shows after a shot: 0 none, 1 starShotMessage, 2 shotMessage, 3
     * blockedMessage.
     */
    private static int endReason;
    /**
     * Set in setup step 11 for any language other than the three listed codes. drawMessage then
     * prints the loaded text one tile higher instead of playing a banner sprite.
     */
    private static boolean localized;
    public static String blockedMessage;
    public static String starShotMessage;
    public static String shotMessage;
    /**
     * Pickup positions in pixels. They are checked and drawn only outside arcade mode and only
     * when upgrade flag 16 (item) or 32 (magnet) is set.
     */
    public static int itemX;
    public static int itemY;
    public static int magnetX;
    public static int magnetY;
    /**
     * Goal shown on the arcade HUD. It is the target score, or the crate count once the current
     * level's rating is at least 2.
     */
    private static int hudGoal;
    /**
     * Balls waiting besides the one in play. A respawn with ballSpent set decrements it, and
     * endRound treats 0 as nothing left to send. initLevel sizes the per-shot arrays from it.
     */
    public static int ballsLeft;
    /**
     * Records which flight animation is running, so drawTargets restarts the animation only when
     * the horizontal direction changes.
     */
    private static boolean facingLeft;
    /**
     * Set by endRound when the ended ball counts against the supply. The next respawn then
     * decrements ballsLeft and clears this flag.
     */
    private static boolean ballSpent;
    /**
     * Camera target in pixels used by the update tail during phases 2 and 3, in place of the ball
     * position.
     */
    public static int pivotX;
    public static int pivotY;
    /**
     * Consumed as the launch trigger in updateMotion during phase 1, and checked in phases 5 and 6
     * to leave to screen 0. initLevel clears it.
     */
    public static boolean firePressed;
    /**
     * Twenty-four slots filled in setup steps 3 and 4. Roles used here: 1 pivot, 3 and 4 particle
     * variants, 6 queued ball, 7 and 16 to 19 idle icons, 8 and 9 counter, 11 chain link, 12 and
     * 13 bat base, 14 item, 15 slide, 20 to 22 banners, 23 bat head.
     */
    private static Sprite[] sprites;
    /**
     * Drawn with frame 1 repeated leftward and frame 0 as the end piece at railX. It is loaded
     * once and kept across levels.
     */
    private static Sprite railSprite;
    /**
     * Pad for railMode 3. It is reset to frame 0 on every bounce so its animation replays, and is
     * loaded once and kept.
     */
    private static Sprite padSprite;
    private static Sprite magnetSprite;
    /**
     * While true, stepPhysics clamps the ball's x and y at zero. It starts as railMode == 0 and is
     * turned off by the first respawn that spends a ball.
     */
    private static boolean easyMode;
    /**
     * Current pixel position of the hanging ball, computed by updateHangingBall and used to pin
     * the ball, bend the chain and aim the respawn animation.
     */
    private static int hangingX;
    private static int hangingY;
    /**
     * Milliseconds accumulated since initLevel, which starts it at 256. It drives the hanging
     * angle and the chain sway phase.
     */
    private static int angleAccum;
    /**
     * Hanging angle wrapped to 0..255, a full turn for Level.sin and Level.cos. It also picks the
     * hanging ball's pose frame in drawTargets.
     */
    private static int angleIndex;
    /**
     * Twenty particle slots of four ints each. A slot is free when its type int is zero.
     */
    private static int[] particles;
    /**
     * Milliseconds left in the rail slide animation started at respawn (750). A value of zero or
     * more means the slide is running.
     */
    private static int flashTimer;
    /**
     * Which of the five idle icons is active (0 to 4). It is mapped to a sprite slot by
     * currentSpriteIndex.
     */
    private static int iconIndex;
    /**
     * Milliseconds the rail has been idle. Past 2000 the current icon animates and replaces every
     * third queued ball. Slides and respawns hold it at zero.
     */
    private static int iconTimer;
    /**
     * One row per tile value holding shape, friction index and bounce index, read by the accessors
     * at the end. Shape 0 counts as empty and shapes 2 to 5 as sloped. Tile values are used
     * directly as row indexes with no range check, so a value outside the table throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[][] kindTable = {
            {
                    0,
                    13,
                    14
            },
            {
                    1,
                    11,
                    12
            },
            {
                    1,
                    11,
                    12
            },
            {
                    1,
                    11,
                    12
            },
            {
                    1,
                    11,
                    12
            },
            {
                    3,
                    11,
                    12
            },
            {
                    4,
                    11,
                    12
            },
            {
                    1,
                    11,
                    12
            },
            {
                    1,
                    11,
                    12
            },
            {
                    2,
                    11,
                    12
            },
            {
                    5,
                    11,
                    12
            },
            {
                    3,
                    11,
                    12
            },
            {
                    4,
                    11,
                    12
            },
            {
                    1,
                    11,
                    12
            },
            {
                    1,
                    11,
                    12
            },
            {
                    2,
                    11,
                    12
            },
            {
                    5,
                    11,
                    12
            },
            {
                    1,
                    11,
                    12
            },
            {
                    1,
                    11,
                    12
            },
            {
                    1,
                    11,
                    12
            },
            {
                    1,
                    11,
                    12
            },
            {
                    1,
                    13,
                    14
            },
            {
                    1,
                    13,
                    14
            },
            {
                    1,
                    13,
                    14
            },
            {
                    1,
                    13,
                    14
            },
            {
                    3,
                    21,
                    22
            },
            {
                    4,
                    21,
                    22
            },
            {
                    2,
                    21,
                    22
            },
            {
                    5,
                    21,
                    22
            },
            {
                    1,
                    13,
                    14
            },
            {
                    1,
                    13,
                    14
            },
            {
                    1,
                    13,
                    14
            },
            {
                    3,
                    21,
                    22
            },
            {
                    4,
                    21,
                    22
            },
            {
                    1,
                    13,
                    14
            },
            {
                    2,
                    21,
                    22
            },
            {
                    5,
                    21,
                    22
            },
            {
                    1,
                    13,
                    14
            },
            {
                    1,
                    13,
                    14
            },
            {
                    3,
                    17,
                    18
            },
            {
                    4,
                    17,
                    18
            },
            {
                    1,
                    9,
                    10
            },
            {
                    1,
                    9,
                    10
            },
            {
                    1,
                    9,
                    10
            },
            {
                    1,
                    9,
                    10
            },
            {
                    3,
                    17,
                    18
            },
            {
                    1,
                    13,
                    14
            },
            {
                    1,
                    13,
                    14
            },
            {
                    4,
                    17,
                    18
            },
            {
                    0,
                    13,
                    14
            },
            {
                    0,
                    13,
                    14
            },
            {
                    0,
                    13,
                    14
            },
            {
                    0,
                    13,
                    14
            },
            {
                    0,
                    13,
                    14
            },
            {
                    1,
                    13,
                    14
            },
            {
                    1,
                    13,
                    14
            },
            {
                    0,
                    13,
                    14
            },
            {
                    0,
                    13,
                    14
            },
            {
                    0,
                    13,
                    14
            },
            {
                    0,
                    13,
                    14
            },
            {
                    0,
                    13,
                    14
            },
            {
                    0,
                    13,
                    14
            },
            {
                    0,
                    13,
                    14
            },
            {
                    0,
                    13,
                    14
            },
            {
                    0,
                    13,
                    14
            },
            {
                    0,
                    13,
                    14
            },
            {
                    1,
                    13,
                    14
            },
            {
                    0,
                    13,
                    14
            },
            {
                    0,
                    13,
                    14
            },
            {
                    0,
                    13,
                    14
            },
            {
                    0,
                    13,
                    14
            },
            {
                    0,
                    13,
                    14
            }
    };
    public static final byte EMPTY_TILE = 0;
    public static final byte BOMB_TILE = -99;
    public static final byte SWITCH_TILE = -99;
    public static final byte FIRST_BONUS_TILE = -99;
    public static final byte SECOND_BONUS_TILE = -99;
    public static final byte CORNER_WALL_TILE = 66;
    public static final byte SIDE_WALL_TILE = 37;
    /**
     * Rows of three bytes whose first column runs 1 through 20 in row order, so the row for value
     * v sits at index v-1. Rows whose second column is EMPTY_TILE carry 0 in the third column.
     */
    public static final byte[][] breakTable = {
            {
                    1,
                    67,
                    0
            },
            {
                    2,
                    3,
                    1
            },
            {
                    3,
                    EMPTY_TILE,
                    0
            },
            {
                    4,
                    EMPTY_TILE,
                    0
            },
            {
                    5,
                    11,
                    1
            },
            {
                    6,
                    12,
                    1
            },
            {
                    7,
                    13,
                    1
            },
            {
                    8,
                    14,
                    1
            },
            {
                    9,
                    15,
                    1
            },
            {
                    10,
                    16,
                    1
            },
            {
                    11,
                    17,
                    1
            },
            {
                    12,
                    17,
                    1
            },
            {
                    13,
                    17,
                    1
            },
            {
                    14,
                    17,
                    1
            },
            {
                    15,
                    17,
                    1
            },
            {
                    16,
                    17,
                    1
            },
            {
                    17,
                    EMPTY_TILE,
                    0
            },
            {
                    18,
                    EMPTY_TILE,
                    0
            },
            {
                    19,
                    EMPTY_TILE,
                    0
            },
            {
                    20,
                    EMPTY_TILE,
                    0
            }
    };

    // Positions and velocities are 16.16 fixed point.
    private static final boolean stepPhysics(final int elapsed) {
        // Keeps the velocity from before gravity so moveY can use the average of old and new. For
        // example, velocityY 1000 with elapsed 20 becomes 1160, and the move uses 1080.
        int previousVelocityY = GameScene.velocityY;
        GameScene.velocityY += (elapsed << 3);
        // Pad mode: whenever the ball sinks below railY it is snapped back and given velocityY
        // -6400. previousVelocityY is set to +6400, so the averaged moveY is zero this frame and
        // the ball rises only from the next frame.
        if (GameScene.railMode == 3) {
            final int floorY = GameScene.railY << 16;
            if (Level.playerSprite.y > floorY) {
                Level.playerSprite.y = floorY;
                GameScene.velocityY = -6400;
                previousVelocityY = -GameScene.velocityY;
                GameScene.padSprite.setFrame(0);
            }
        }
        // Level.speedScaleX*elapsed>>16 is a per-frame multiplier. For example, tileWidth 16 gives
        // speedScaleX 98304, and elapsed 20 gives a factor of 30, so velocityX 1000 moves 30000,
        // under half a pixel in 16.16.
        int moveX = GameScene.velocityX * (Level.speedScaleX * elapsed >> 16);
        int moveY = (GameScene.velocityY + previousVelocityY >> 1) * (Level.speedScaleY * elapsed >> 16);
        // A pinned hanging ball must not drift, so the frame's movement is dropped after
        // clampToStart rewrites its position.
        if (clampToStart()) {
            moveY = 0;
            moveX = 0;
        }
        if (!GameScene.finished) {
            // Level's collision outputs are cleared first, so a frame without a collision call
            // never reads the previous frame's normal or tile type.
            Level.bounceX = 0;
            Level.bounceY = 0;
            Level.lastTileType = -1;
            // The collision box is ballRadius>>1 pixels square and centred on the ball. It is only
            // tested while the ball is batted and has no item, so a falling or item-carrying ball
            // passes through tiles.
            final int size = GameScene.ballRadius >> 1;
            int collision = 0;
            if (!GameScene.caughtItem && GameScene.batted) {
                collision = Level.moveWithCollision(Level.playerSprite.x - (size >> 1 << 16), Level.playerSprite.y - (size >> 1 << 16), size, size, moveX, moveY, 2);
            }
            // Results 0 and 3 let the full move apply. Any other result is a hit: the ball is not
            // advanced here, and Level.moveX/moveY plus bounceX/bounceY describe the contact.
            if (collision == 0 || collision == 3) {
                Level.playerSprite.x += moveX;
                Level.playerSprite.y += moveY;
                if (GameScene.easyMode) {
                    if (Level.playerSprite.x < 0) {
                        Level.playerSprite.x = 0;
                    }
                    if (Level.playerSprite.y < 0) {
                        Level.playerSprite.y = 0;
                    }
                }
            } else {
                // A hit ends the shot if the ball already bounced. Outside arcade mode it also
                // ends it when either normal component is ±256 (axis-aligned), so only slanted
                // surfaces deflect there; in arcade mode any surface deflects once.
                if (GameScene.bounced || (!DCCrashers.arcadeMode && (Math.abs(Level.bounceX) == 256 || Math.abs(Level.bounceY) == 256))) {
                    final int hitX = Level.playerSprite.x + Level.moveX >> 16;
                    final int hitY = Level.playerSprite.y + Level.moveY >> 16;
                    // The particle sits size pixels to the side given by the normal's x sign. A
                    // negative bounceX gives hitX+size, otherwise hitX-size.
                    final int spawnX = hitX - (Level.bounceX < 0 ? -size : size);
                    // Tiles whose type is above 20 get this class's directional particle keyed by
                    // the normal. Others get Level's particle types 6 and 3.
                    if (Level.lastTileType > 20) {
                        spawnParticle(spawnX, hitY, Level.bounceX, Level.bounceY);
                    } else {
                        Level.spawnParticle(spawnX, hitY, 6);
                        Level.spawnParticle(spawnX, hitY, 3);
                    }
                    // Banners are restarted from frame 0 before endReason is chosen, so the
                    // blocked banner plays in full. endRound(true) then charges a ball for it.
                    resetMessages();
                    GameScene.endReason = 3;
                    endRound(true);
                    GameScene.finished = true;
                    Level.spawnBurst(spawnX, hitY);
                    return true;
                }
                // First hit on a slanted surface: reflect the velocity about the surface normal.
                GameScene.bounced = true;
                // The normal is scaled to length 256. For example, bounce (-160, 200) has length
                // 256, and velocity (1000, 0) gives dot -625, velocityX 219 and velocityY 977,
                // turning horizontal motion downward and sideways.
                final int length = Level.sqrt(Level.bounceX * Level.bounceX + Level.bounceY * Level.bounceY);
                final int normalX = (Level.bounceX << 8) / length;
                final int normalY = (Level.bounceY << 8) / length;
                final int dot = (GameScene.velocityX * normalX >> 8) + (GameScene.velocityY * normalY >> 8);
                GameScene.velocityX -= (dot * 2 * normalX >> 8);
                GameScene.velocityY -= (dot * 2 * normalY >> 8);
                Level.spawnBurst(Level.playerSprite.x + Level.moveX >> 16, Level.playerSprite.y + Level.moveY >> 16);
            }
            // The world bounds are compared in 16.16. Only a batted ball adds to shotCount and
            // gets reason 1 or 2. An unbatted ball that falls out gets reason 0 and
            // endRound(false), so it is re-sent without spending a ball.
            if (Level.playerSprite.x < 0 || Level.playerSprite.x > Level.worldWidth << 16 || Level.playerSprite.y < 0 || Level.playerSprite.y > Level.worldHeight << 16) {
                GameScene.finished = true;
                if (GameScene.batted) {
                    Level.shotCount++;
                    if (GameScene.caughtItem) {
                        resetMessages();
                        GameScene.endReason = 1;
                    } else {
                        resetMessages();
                        GameScene.endReason = 2;
                    }
                } else {
                    resetMessages();
                    GameScene.endReason = 0;
                }
                endRound(GameScene.batted);
                return true;
            }
        }
        return false;
    }

    /**
     * Decides what follows a ball leaving play. In arcade mode checkFinished may switch to phase 4
     * first, though the rest still runs. If balls remain or none is charged, a respawn is
     * scheduled 700 ms out, remembering whether it spends a ball. Otherwise, with no counted
     * shots, outside arcade the retry dialog opens in phase 2; with shots, shotCount goes to
     * RaceController.attemptsLeft before phase 3 (phase 4 in arcade).
     */
    private static void endRound(final boolean consumeBall) {
        if (DCCrashers.arcadeMode) {
            checkFinished();
        }
        if (GameScene.ballsLeft != 0 || !consumeBall) {
            GameScene.respawnTimer = 700;
            GameScene.ballSpent = consumeBall;
            return;
        }
        if (Level.shotCount == 0) {
            if (DCCrashers.arcadeMode) {
                GameScene.phase = 4;
                return;
            }
            // The dialog gets text 102 and command keys 202 and 203. phaseTimer is reset so phase
            // 2's drawing starts from zero.
            GameScene.dialog = DCCrashers.createDialog(null, Game.getText(102));
            GameScene.dialog.setCommandKey(202, 0);
            GameScene.dialog.setCommandKey(203, 1);
            GameScene.phaseTimer = 0;
            GameScene.dialog.stopScroll();
            GameScene.phase = 2;
            return;
        } else {
            RaceController.attemptsLeft = Level.shotCount;
            if (DCCrashers.arcadeMode) {
                GameScene.phase = 4;
                return;
            }
            GameScene.phase = 3;
            return;
        }
    }

    /**
     * Resets a run, called by setup step 5 and by the phase 2 retry. It resets the camera, shows
     * at most one unseen hint (the else-if chain stops at the first match), refills the balls,
     * puts the bat at rest, and calls endRound(true) to schedule the first ball. finished and
     * batted then keep physics and the sweep idle until that respawn.
     */
    public static final void initLevel() {
        GameScene.phaseTimer = 0;
        GameScene.angleAccum = 256;
        clearParticles();
        Level.clearParticles();
        Level.resetCamera();
        if (DCCrashers.arcadeMode) {
            Level.cameraMode = 3;
        } else {
            Level.cameraMode = 2;
        }
        if (DCCrashers.arcadeMode) {
            if (!DCCrashers.hintSeen[28]) {
                DCCrashers.hintSeen[28] = true;
                DCCrashers.showHint(Game.getText(100));
                DCCrashers.saveProgress();
            }
        } else if (!DCCrashers.hintSeen[1]) {
            DCCrashers.hintSeen[1] = true;
            DCCrashers.showHint(Game.getText(85));
            DCCrashers.saveProgress();
        } else if (!DCCrashers.hintSeen[13] && RaceController.hasFlag(DCCrashers.upgrades, 2)) {
            DCCrashers.hintSeen[13] = true;
            DCCrashers.showHint(Game.getText(90));
            DCCrashers.saveProgress();
        } else if (!DCCrashers.hintSeen[14] && RaceController.hasFlag(DCCrashers.upgrades, 4)) {
            DCCrashers.hintSeen[14] = true;
            DCCrashers.showHint(Game.getText(91));
            DCCrashers.saveProgress();
        } else if (!DCCrashers.hintSeen[15] && RaceController.hasFlag(DCCrashers.upgrades, 16)) {
            DCCrashers.hintSeen[15] = true;
            DCCrashers.showHint(Game.getText(92));
            DCCrashers.saveProgress();
        }
        GameScene.phase = 0;
        DCCrashers.introTimer = 0;
        // Seven balls, plus 2 with upgrade flag 2 and 3 with flag 4, so at most 12. The per-shot
        // arrays get one extra slot because shotCount, which indexes them, can reach ballsLeft.
        GameScene.ballsLeft = 7;
        if (RaceController.hasFlag(DCCrashers.upgrades, 2)) {
            GameScene.ballsLeft += 2;
        }
        if (RaceController.hasFlag(DCCrashers.upgrades, 4)) {
            GameScene.ballsLeft += 3;
        }
        Level.shotCount = 0;
        Level.shotHasItem = new boolean[GameScene.ballsLeft + 1];
        GameScene.endReason = 0;
        Level.shotAmmo = new int[GameScene.ballsLeft + 1];
        GameScene.batAngle = GameScene.restAngle << 16;
        GameScene.swingVelocity = 0;
        GameScene.pauseTimer = 0;
        // batLength is in quarter tiles. ballRadius is half a tile and the catch reach adds a full
        // tile.
        GameScene.batRadius = Level.tileWidth * GameScene.batLength >> 2;
        GameScene.batHeadRadius = Level.tileWidth;
        GameScene.ballRadius = Level.tileWidth >> 1;
        // Level.sin and Level.cos results are scaled by 1024, hence >>10. With batRadius 32 and a
        // table value of 1024, the tip lands 32 pixels from the pivot.
        GameScene.batTipX = (GameScene.originX >> 16) + (GameScene.batRadius * Level.sin(GameScene.batAngle >> 16) >> 10);
        GameScene.batTipY = (GameScene.originY >> 16) + (GameScene.batRadius * Level.cos(GameScene.batAngle >> 16) >> 10);
        updateHangingBall(0);
        endRound(true);
        GameScene.finished = true;
        GameScene.batted = true;
        // The pendulum gets respawnTimer 0 instead of the 700 endRound set. The first updateTimers
        // call then drops it below zero and respawns at once.
        if (GameScene.railMode == 1) {
            GameScene.respawnTimer = 0;
        }
        GameScene.firePressed = false;
        GameScene.easyMode = (GameScene.railMode == 0);
        Level.cameraMoved = true;
    }

    /**
     * The item and magnet sprites only animate when they will be drawn. Both bat base sprites
     * advance every frame so the base can switch between them.
     */
    private static void tickSprites(final int elapsed) {
        if (!DCCrashers.arcadeMode && RaceController.hasFlag(DCCrashers.upgrades, 16)) {
            GameScene.sprites[14].update(elapsed);
        }
        if (!DCCrashers.arcadeMode && RaceController.hasFlag(DCCrashers.upgrades, 32)) {
            GameScene.magnetSprite.update(elapsed);
        }
        GameScene.sprites[12].update(elapsed);
        GameScene.sprites[13].update(elapsed);
    }

    /**
     * Plays the one-shot launch animation on sprites[13]. drawTargets shows it until it finishes,
     * then falls back to the looping sprites[12].
     */
    private static void startLaunchAnim() {
        GameScene.sprites[13].setAnimation(0, 1, false);
    }

    /**
     * One loading stage per call. The caller advances step from 0 and stops when 12 returns true;
     * other values do nothing. Order matters: step 0 sets spriteFrames for steps 2 to 4, step 1
     * loads the level that provides tile sizes for steps 2 and 5, and step 9 needs the
     * playerSprite from step 2.
     */
    public static final boolean setupStep(final int step) {
        switch (step) {
            case 1: {
                try {
                    // Base level data is loaded only once. The entry chosen by
                    // DCCrashers.swingEntry is loaded every time. Exceptions are ignored, so a
                    // failed load leaves whatever data was already there.
                    if (Level.levelData == null) {
                        Level.loadLevel(Game.getResource(131078), 0, true, 0);
                    }
                    Level.loadLevel(Game.getResource(131078), DCCrashers.swingEntry(), false, 1);
                }
                catch (Exception ex) {}
                break;
            }
            case 2: {
                // The speed scale is tileWidth*12<<9, which makes stepPhysics movement
                // proportional to tile size. For example, a 16-pixel tile gives 98304.
                Level.speedScaleX = Level.tileWidth * 12 << 9;
                Level.speedScaleY = Level.tileHeight * 12 << 9;
                GameScene.facingLeft = true;
                // The seven frame sets line up with ANIM_IDLE through ANIM_FLY_LEFT. The ball
                // starts facing left, matching ANIM_FLY_LEFT as the default flight direction.
                Level.playerSprite = new Sprite(new short[][]{GameScene.spriteFrames[59], GameScene.spriteFrames[57], GameScene.spriteFrames[77], GameScene.spriteFrames[70], GameScene.spriteFrames[46], GameScene.spriteFrames[76], GameScene.spriteFrames[58]}, false);
                break;
            }
            case 0: {
                if (!DCCrashers.arcadeMode) {
                    Level.cameraMoved = true;
                }
                if (Level.statCounts == null) {
                    Level.statCounts = new short[34];
                }
                Level.resetStats();
                GameScene.hitSpeedPercent = 200;
                GameScene.endReason = 0;
                GameScene.spriteFrames = DCCrashers.spriteData;
                GameScene.phaseTimer = 0;
                break;
            }
            case 3: {
                // The sprite array, pad, rail and magnet are created only once and reused on later
                // levels. The other slots are rebuilt each time.
                if (GameScene.sprites == null) {
                    GameScene.sprites = new Sprite[24];
                }
                GameScene.sprites[1] = new Sprite(GameScene.spriteFrames[60], false);
                if (GameScene.padSprite == null) {
                    GameScene.padSprite = new Sprite(Sprite.loadData(327756), false);
                }
                GameScene.sprites[3] = new Sprite(GameScene.spriteFrames[62], false);
                GameScene.sprites[4] = new Sprite(GameScene.spriteFrames[63], false);
                GameScene.sprites[6] = new Sprite(GameScene.spriteFrames[51], false);
                GameScene.sprites[12] = new Sprite(GameScene.spriteFrames[71], true);
                GameScene.sprites[13] = new Sprite(GameScene.spriteFrames[72], false);
                GameScene.sprites[20] = new Sprite(GameScene.spriteFrames[86], false);
                GameScene.sprites[21] = new Sprite(GameScene.spriteFrames[88], false);
                GameScene.sprites[22] = new Sprite(GameScene.spriteFrames[87], false);
                Level.popupDigits = new Sprite(Level.spriteFrames[35], false);
                if (GameScene.railSprite == null) {
                    GameScene.railSprite = new Sprite(GameScene.spriteFrames[21], false);
                    break;
                }
                break;
            }
            case 4: {
                GameScene.sprites[7] = new Sprite(GameScene.spriteFrames[56], false);
                GameScene.sprites[16] = new Sprite(GameScene.spriteFrames[55], false);
                GameScene.sprites[17] = new Sprite(GameScene.spriteFrames[54], false);
                GameScene.sprites[18] = new Sprite(GameScene.spriteFrames[53], false);
                GameScene.sprites[19] = new Sprite(GameScene.spriteFrames[52], false);
                GameScene.sprites[11] = new Sprite(GameScene.spriteFrames[75], false);
                GameScene.sprites[8] = new Sprite(GameScene.spriteFrames[80], false);
                GameScene.sprites[9] = new Sprite(GameScene.spriteFrames[81], false);
                GameScene.sprites[14] = new Sprite(GameScene.spriteFrames[24], true);
                GameScene.sprites[15] = new Sprite(GameScene.spriteFrames[73], true);
                GameScene.sprites[23] = new Sprite(GameScene.spriteFrames[38], false);
                if (GameScene.magnetSprite == null) {
                    GameScene.magnetSprite = new Sprite(Sprite.loadData(393278), true);
                    break;
                }
                break;
            }
            case 5: {
                initLevel();
                break;
            }
            case 6: {
                Level.setBackgroundTheme(3);
                break;
            }
            case 7: {
                Level.loadTileSheet();
                break;
            }
            case 8: {
                Level.hudSprite = new Sprite(GameScene.spriteFrames[33], false);
                Level.hudSprite.timeOffset = 10000;
                Level.hudSprite.update(1);
                new Sprite(GameScene.spriteFrames[20], false);
                Level.hudDigits = new Sprite(GameScene.spriteFrames[79], false);
                Level.totalDigits = new Sprite(GameScene.spriteFrames[34], false);
                Level.hudIcon = null;
                if (DCCrashers.arcadeMode) {
                    Level.loadTexts();
                    break;
                }
                break;
            }
            case 9: {
                GameScene.curtainSprite = new Sprite(GameScene.spriteFrames[1], true);
                GameScene.batted = true;
                GameScene.finished = true;
                GameScene.bounced = false;
                final int playerX = Level.playerSprite.x >> 16;
                final int playerY = Level.playerSprite.y >> 16;
                Level.updateCamera(0, playerX - (DCCrashers.screenWidth >> 1), playerY - (DCCrashers.screenHeight >> 1));
                break;
            }
            case 10: {
                DCCrashers.prepareRound();
                Level.totalTime = 0;
                GameScene.hudGoal = Level.targetScore;
                // From rating 2 upward the arcade goal becomes breaking every crate instead of
                // reaching the target score, matching checkFinished's all-crates test.
                if (DCCrashers.levelRatings[DCCrashers.currentLevel] >= 2) {
                    GameScene.hudGoal = Level.getCrateCount();
                    break;
                }
                break;
            }
            case 11: {
                // Only these three language codes keep the graphic banners. Any other loads the
                // three message texts and flags localized.
                if (Game.getLanguage().compareTo("en") != 0 && Game.getLanguage().compareTo("us") != 0 && Game.getLanguage().compareTo("xx") != 0) {
                    GameScene.localized = true;
                    GameScene.blockedMessage = Game.getText(2);
                    GameScene.starShotMessage = Game.getText(43);
                    GameScene.shotMessage = Game.getText(21);
                    Level.cameraMoved = true;
                    break;
                }
                GameScene.localized = false;
                Level.cameraMoved = true;
                break;
            }
            case 12: {
                // Step 12 is the only one that reports loading as complete.
                return true;
            }
        }
        return false;
    }

    /**
     * Per-frame logic. Shared ticks run first, then the phase branch. Phases 2 and 3 (and a phase
     * 2 retry) break out to the shared tail, which moves the curtain, particles and camera.
     */
    public static final void update(final int elapsed) {
        DCCrashers.tick(elapsed);
        tickSprites(elapsed);
        tickMessages(elapsed);
        switch (GameScene.phase) {
            case 0: {
                if (GameScene.railMode == 1 || GameScene.railMode == 2) {
                    updateHangingBall(elapsed);
                }
                Level.playerSprite.update(elapsed);
                updateMotion(elapsed);
                // The intro plays the scene under the curtain without camera or particle updates.
                // After 800 ms it switches to phase 1, where the camera starts following the ball.
                if (DCCrashers.introTimer < 800) {
                    DCCrashers.introTimer += elapsed;
                }
                else {
                    GameScene.phase = 1;
                }
                return;
            }
            case 1: {
                if (GameScene.railMode == 1 || GameScene.railMode == 2) {
                    updateHangingBall(elapsed);
                }
                Level.playerSprite.update(elapsed);
                updateMotion(elapsed);
                final int playerX = Level.playerSprite.x >> 16;
                final int playerY = Level.playerSprite.y >> 16;
                Level.updateCamera(elapsed, playerX - (DCCrashers.screenWidth >> 1), playerY - (DCCrashers.screenHeight >> 1));
                updateParticles(elapsed);
                Level.updateParticles(elapsed);
                if (!Level.hudSprite.isFinished()) {
                    Level.hudSprite.update(elapsed);
                }
                return;
            }
            case 2: {
                dialog.update(elapsed);
                // Either key bit restarts the level with a start sound. Both bits are cleared so
                // the same press is not handled again. initLevel sets phase 0, but this frame
                // still runs the tail below.
                if ((DCCrashers.keyState & 0x10) != 0 || (DCCrashers.keyState & 0x200) != 0) {
                    Game.stopSounds();
                    Game.startSound(9, 0);
                    initLevel();
                    DCCrashers.keyState &= ~0x10;
                    DCCrashers.keyState &= ~0x200;
                    break;
                }
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                // Builds the result panel once from crates broken, target score and crate count,
                // then moves on to phase 5 so it is not rebuilt.
                Level.showResultDialog(Level.getCratesBroken(), Level.targetScore, Level.getCrateCount());
                GameScene.phase = 5;
                Level.menuPanel.stopScroll();
                return;
            }
            case 5: {
                Level.totalTime += elapsed;
            }
            // falls through: the result screen keeps running the menu panel
            case 6: {
                Level.menuTimer += elapsed;
                DCCrashers.tick(elapsed);
                Level.menuPanel.update(elapsed);
                // Fire on the result or menu panel stops sounds and leaves for screen 0.
                if (GameScene.firePressed) {
                    Game.stopSounds();
                    DCCrashers.setScreen(0);
                }
                return;
            }
            default: {
                return;
            }
        }
        // phaseTimer counts up to 2500 ms. Once reached in phase 3, the race screen is opened on
        // every following frame. The camera targets pivotX/pivotY instead of the ball.
        if (GameScene.phaseTimer < 2500) {
            GameScene.phaseTimer += elapsed;
        }
        else if (GameScene.phase == 3) {
            DCCrashers.openScreen(DCCrashers.RACE);
        }
        GameScene.curtainSprite.update(elapsed);
        Level.updateParticles(elapsed);
        updateParticles(elapsed);
        Level.updateCamera(elapsed, GameScene.pivotX - (DCCrashers.screenWidth >> 1), GameScene.pivotY - (DCCrashers.screenHeight >> 1));
    }

    /**
     * Advances the bat swing, runs ball physics, then sweeps for a bat hit and checks pickups. The
     * order matters: the hit test compares the ball's path from this step's physics against the
     * tip's motion across the same frame.
     */
    private static final void updateMotion(final int elapsed) {
        if (GameScene.railMode == 3) {
            GameScene.padSprite.update(elapsed);
        }
        updateTimers(elapsed);
        if (GameScene.pauseTimer > 0) {
            GameScene.pauseTimer -= elapsed;
        }
        // A launch needs phase 1, the bat exactly at rest, and fire. It consumes firePressed, so
        // holding the key does not relaunch until the bat is back.
        if (GameScene.phase == 1 && GameScene.batAngle == GameScene.restAngle << 16 && GameScene.firePressed) {
            GameScene.swingVelocity = GameScene.swingSpeed << 13;
            startLaunchAnim();
            GameScene.firePressed = false;
            DCCrashers.onLaunch();
        }
        if (GameScene.pauseTimer <= 0) {
            // For example, swingSpeed 4 gives 32768; with friction 100 and elapsed 20, the
            // velocity drops to 30768 and the angle falls by 615360, about 9.4 units. Friction
            // keeps slowing and then reverses the bat.
            GameScene.swingVelocity -= GameScene.friction * elapsed;
            GameScene.batAngle -= GameScene.swingVelocity * elapsed;
        }
        // Once the reversed bat climbs past rest it is clamped there with zero velocity. That
        // makes the exact-equality launch test true again.
        if (GameScene.batAngle >> 16 > GameScene.restAngle) {
            GameScene.batAngle = GameScene.restAngle << 16;
            GameScene.swingVelocity = 0;
        }
        // Level.prevX/prevY receive the pre-physics position. The local copies become the starting
        // point of the sweep.
        int previousX = Level.prevX = Level.playerSprite.x;
        int previousY = Level.prevY = Level.playerSprite.y;
        final boolean ended = stepPhysics(elapsed);
        int previousAnchorX = GameScene.batTipX;
        int previousAnchorY = GameScene.batTipY;
        GameScene.batTipX = (GameScene.originX >> 16) + (GameScene.batRadius * Level.sin(-GameScene.batAngle >> 16) >> 10);
        GameScene.batTipY = (GameScene.originY >> 16) + (GameScene.batRadius * Level.cos(-GameScene.batAngle >> 16) >> 10);
        // The tip's movement is split into fifths in 16.16, but each substep adds only the
        // whole-pixel part. For example, a 12-pixel tip move gives 157286 and advances 2 pixels
        // per substep.
        final int anchorStepX = (((GameScene.batTipX - previousAnchorX) << 16) / 5);
        final int anchorStepY = (((GameScene.batTipY - previousAnchorY) << 16) / 5);
        if (!ended && !GameScene.batted && GameScene.batAngle != GameScene.restAngle << 16) {
            // Sweep the last frame's movement in five steps to catch the ball on the swinging bat's tip.
            final int playerStepX = (Level.playerSprite.x - previousX) / 5;
            final int playerStepY = (Level.playerSprite.y - previousY) / 5;
            for (int i = 0; i < 5; ++i) {
                final int reach = GameScene.batHeadRadius + GameScene.ballRadius;
                final int dx = previousAnchorX - (previousX >> 16);
                final int dy = previousAnchorY - (previousY >> 16);
                // Squared pixel distance from the substep tip to the substep ball. The ball is
                // caught when it is closer than batHeadRadius plus ballRadius.
                if (dx * dx + dy * dy < reach * reach) {
                    // The ball is aimed away from the tip and both are moved back to the catching
                    // substep, so the flight starts from the actual contact point. The loop then
                    // stops.
                    aimVelocity(previousX, previousY, previousAnchorX, previousAnchorY);
                    Level.playerSprite.x = previousX;
                    Level.playerSprite.y = previousY;
                    GameScene.batTipX = previousAnchorX;
                    GameScene.batTipY = previousAnchorY;
                    GameScene.batted = true;
                    GameScene.swingVelocity = 0;
                    if (GameScene.velocityX > 0) {
                        GameScene.facingLeft = false;
                        Level.playerSprite.setAnimation(ANIM_FLY_RIGHT, 100000, false);
                    }
                    else {
                        GameScene.facingLeft = true;
                        Level.playerSprite.setAnimation(ANIM_FLY_LEFT, 100000, false);
                    }
                    // The hit freezes the bat for 256 ms, spawns a type 9 particle and vibrates
                    // for 250 ms.
                    GameScene.pauseTimer = 256;
                    Level.spawnParticle(Level.playerSprite.x >> 16, Level.playerSprite.y >> 16, 9);
                    Game.vibrate(250);
                    DCCrashers.onCatch();
                    break;
                }
                previousX += playerStepX;
                previousY += playerStepY;
                previousAnchorX += anchorStepX >> 16;
                previousAnchorY += anchorStepY >> 16;
            }
        }
        // The pickup box is twice ballRadius wide, centred on the ball. Each overlapping frame
        // restarts the trail timer and marks the current shot in shotHasItem.
        if (!DCCrashers.arcadeMode && RaceController.hasFlag(DCCrashers.upgrades, 16)) {
            final int box = GameScene.ballRadius << 1;
            if (Level.spriteHits((Level.playerSprite.x >> 16) - GameScene.ballRadius, (Level.playerSprite.y >> 16) - GameScene.ballRadius, box, box, GameScene.itemX, GameScene.itemY, GameScene.sprites[14])) {
                Level.spawnParticle(GameScene.itemX, GameScene.itemY, 16);
                GameScene.caughtItem = true;
                GameScene.itemTimer = 0;
                Level.shotHasItem[Level.shotCount] = true;
            }
        }
        if (!DCCrashers.arcadeMode && RaceController.hasFlag(DCCrashers.upgrades, 32)) {
            // The magnet gives value 2 with upgrade flag 256, otherwise 1. It is stored against
            // the current shotCount index.
            final int bonusType = RaceController.hasFlag(DCCrashers.upgrades, 256) ? 2 : 1;
            final int box = GameScene.ballRadius << 1;
            if (Level.spriteHits((Level.playerSprite.x >> 16) - GameScene.ballRadius, (Level.playerSprite.y >> 16) - GameScene.ballRadius, box, box, GameScene.magnetX, GameScene.magnetY, GameScene.magnetSprite)) {
                Level.spawnParticle(GameScene.magnetX, GameScene.magnetY, 16);
                GameScene.caughtItem = true;
                GameScene.itemTimer = 0;
                Level.shotAmmo[Level.shotCount] = bonusType;
            }
        }
        // An item-carrying ball leaves a type 15 particle whenever itemTimer runs out, about one
        // every 10 ms.
        if (GameScene.caughtItem) {
            if (GameScene.itemTimer <= 0) {
                Level.spawnParticle(Level.playerSprite.x >> 16, Level.playerSprite.y >> 16, 15);
                GameScene.itemTimer = 10;
            }
            else {
                GameScene.itemTimer -= elapsed;
            }
        }
    }

    /**
     * Points the velocity from the bat tip through the ball, keeping its magnitude scaled by
     * hitSpeedPercent. For example, offset (3, 4) gives direction (153, 204), and speed 14000
     * gives velocity (8367, 11156). Pad mode first replaces the velocity with (0, 7000), so every
     * pad hit uses the same base speed. A zero offset uses length 1 to avoid dividing by zero,
     * which yields zero velocity.
     */
    private static final void aimVelocity(final int fromX, final int fromY, final int centerX, final int centerY) {
        if (GameScene.railMode == 3) {
            GameScene.velocityX = 0;
            GameScene.velocityY = 7000;
        }
        final int speed = Level.approxDistance(GameScene.velocityX, GameScene.velocityY) * GameScene.hitSpeedPercent / 100;
        final int dx = (fromX >> 16) - centerX;
        final int dy = (fromY >> 16) - centerY;
        int length;
        if ((length = Level.sqrt(dx * dx + dy * dy)) == 0) {
            length = 1;
        }
        final int directionX = (dx << 8) / length;
        final int directionY = (dy << 8) / length;
        GameScene.velocityX = directionX * speed >> 8;
        GameScene.velocityY = directionY * speed >> 8;
    }

    private static final void drawWorld(final Graphics graphics) {
        // The world is redrawn into the offscreen image only after the camera moved. Otherwise the
        // cached image is copied as is.
        if (Level.cameraMoved) {
            Level.render(Level.offscreenImage.getGraphics());
            Level.cameraMoved = false;
        }
        graphics.drawImage(Level.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws according to phase. Phases 0 to 3 draw the live scene with overlays. Phase 4 draws the
     * scene into the offscreen image once, and phase 5 shows that frozen image under the menu
     * panel.
     */
    public static final void render(final Graphics graphics) {
        switch (GameScene.phase) {
            case 0:
            case 1: {
                drawWorld(graphics);
                drawRail(graphics);
                drawParticles(graphics);
                drawTargets(graphics);
                drawBallCount(graphics);
                Level.drawParticles(graphics);
                if (DCCrashers.arcadeMode) {
                    Level.drawHud(graphics, Level.getCratesBroken(), GameScene.hudGoal, true, Level.hudIcon);
                }
                DCCrashers.drawOverlay(graphics);
                if (GameScene.phase == 0) {
                    // Curtain progress runs 0 to 256 over the 800 ms intro.
                    DCCrashers.drawCurtain(graphics, (DCCrashers.introTimer << 8) / 800, 1);
                    return;
                }
                break;
            }
            case 2:
            case 3:
            {
                drawWorld(graphics);
                drawRail(graphics);
                drawParticles(graphics);
                drawTargets(graphics);
                drawBallCount(graphics);
                Level.drawParticles(graphics);
                if (DCCrashers.arcadeMode) {
                    Level.drawHud(graphics, Level.getCratesBroken(), GameScene.hudGoal, true, Level.hudIcon);
                }
                if (GameScene.phase == 2) {
                    Level.drawWidget(graphics, GameScene.dialog, GameScene.phaseTimer);
                    return;
                }
                if (GameScene.phase == 3) {
                    // The curtain bottom travels from 0 to curtain height plus screen height over
                    // 2048 ms, and the area above the curtain sprite is filled solid. For example,
                    // height 40, screen 320 and timer 1024 give bottom 180 and top 140.
                    if (GameScene.phaseTimer < 2048) {
                        graphics.setColor(16225024);
                        final int curtainBottom = (GameScene.curtainSprite.getHeight() + DCCrashers.screenHeight) * GameScene.phaseTimer >> 11;
                        final int curtainTop = curtainBottom - GameScene.curtainSprite.getHeight();
                        if (curtainTop > 0) {
                            graphics.fillRect(0, 0, DCCrashers.screenWidth, curtainTop);
                        }
                        GameScene.curtainSprite.draw(graphics, DCCrashers.screenWidth >> 1, curtainTop);
                        return;
                    }
                    final int fade = GameScene.phaseTimer - 2048;
                    // During the last 452 ms the screen fades from (247, 147, 0), the same colour
                    // as the fill above, to (255, 186, 86). For example, 226 ms in gives (251,
                    // 166, 43).
                    graphics.setColor(Math.min(255, 247 + 8 * fade / 452), Math.min(255, 147 + 39 * fade / 452), Math.min(255, 0 + 86 * fade / 452));
                    graphics.fillRect(0, 0, DCCrashers.screenWidth, DCCrashers.screenHeight);
                    return;
                }
                break;
            }
            case 4:
            {
                // The scene is drawn into the offscreen image so that phase 5, which only copies
                // that image, keeps showing the final frame beneath the panel.
                drawWorld(Level.offscreenImage.getGraphics());
                drawRail(Level.offscreenImage.getGraphics());
                drawParticles(Level.offscreenImage.getGraphics());
                drawTargets(Level.offscreenImage.getGraphics());
                drawBallCount(Level.offscreenImage.getGraphics());
                graphics.drawImage(Level.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }
            case 5: {
                graphics.drawImage(Level.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                Level.drawPanel(graphics, Level.menuPanel, Level.menuTimer, true, false);
                DCCrashers.drawOverlay(graphics);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws the bat base, chain, queued balls, pad, pickups, ball, bat shaft and head, and the
     * result banner, all converted from world pixels by subtracting the camera.
     */
    private static void drawTargets(final Graphics graphics) {
        final int camPX = Level.camX;
        final int camPY = Level.camY;
        final int baseX = (GameScene.originX >> 16) - camPX;
        final int baseY = (GameScene.originY >> 16) - camPY;
        if (!GameScene.sprites[13].isFinished()) {
            GameScene.sprites[13].draw(graphics, baseX, baseY);
        }
        else {
            GameScene.sprites[12].draw(graphics, baseX, baseY);
        }
        if (GameScene.railMode == 2) {
            drawBobChain(graphics);
        }
        else if (GameScene.railMode == 1) {
            drawPendulumChain(graphics);
        }
        drawRailBalls(graphics);
        if (GameScene.railMode == 3) {
            GameScene.padSprite.draw(graphics, GameScene.railX - Level.camX, GameScene.railY - Level.camY);
        }
        if (!DCCrashers.arcadeMode && RaceController.hasFlag(DCCrashers.upgrades, 16)) {
            GameScene.sprites[14].draw(graphics, GameScene.itemX - Level.camX, GameScene.itemY - Level.camY);
        }
        if (!DCCrashers.arcadeMode && RaceController.hasFlag(DCCrashers.upgrades, 32)) {
            GameScene.magnetSprite.draw(graphics, GameScene.magnetX - Level.camX, GameScene.magnetY - Level.camY);
        }
        if (!GameScene.finished) {
            if (GameScene.railMode == 1 && !GameScene.batted) {
                int swing;
                // The pendulum angle is folded so both halves of the swing share poses. For
                // example, index 200 folds to 55, /19 gives 2, which is frame 5. Frames 3 to 9 are
                // used.
                if ((swing = GameScene.angleIndex) > 128) {
                    swing = 255 - swing;
                }
                final int frame = swing / 19;
                Level.playerSprite.setAnimation(ANIM_PENDULUM, 0, false);
                Level.playerSprite.setFrame(frame + 3);
            }
            else if (GameScene.railMode == 2 && !GameScene.batted) {
                // The bob angle is shifted a quarter turn. Values over 128 use frame 0, the rest 1
                // to 6. For example, index 0 shifts to 64 and gives frame 3.
                final int shiftedAngle = GameScene.angleIndex + 64 & 0xFF;
                int frame;
                if (shiftedAngle > 128) {
                    frame = 0;
                }
                else {
                    frame = 1 + shiftedAngle / 22;
                }
                Level.playerSprite.setAnimation(ANIM_BOB, 0, false);
                Level.playerSprite.setFrame(frame);
            }
            else if (GameScene.batted) {
                // The flight animation is restarted only when the sign of velocityX flips relative
                // to facingLeft, so it is not reset every frame.
                if (GameScene.velocityX > 0) {
                    if (GameScene.facingLeft) {
                        GameScene.facingLeft = false;
                        Level.playerSprite.setAnimation(ANIM_FLY_RIGHT, 100000, false);
                    }
                }
                else if (!GameScene.facingLeft) {
                    GameScene.facingLeft = true;
                    Level.playerSprite.setAnimation(ANIM_FLY_LEFT, 100000, false);
                }
            }
            final int playerX = (Level.playerSprite.x >> 16) - camPX;
            final int playerY = (Level.playerSprite.y >> 16) - camPY;
            Level.playerSprite.draw(graphics, playerX, playerY);
        }
        // Three colour passes of one-pixel lines, offset left and upward, give the bat shaft its
        // thickness and shading.
        graphics.setColor(1117966);
        graphics.drawLine(baseX, baseY, GameScene.batTipX - camPX, GameScene.batTipY - camPY);
        graphics.setColor(4010021);
        graphics.drawLine(baseX - 1, baseY, GameScene.batTipX - camPX - 1, GameScene.batTipY - camPY);
        graphics.drawLine(baseX, baseY - 1, GameScene.batTipX - camPX, GameScene.batTipY - camPY - 1);
        graphics.setColor(5981741);
        graphics.drawLine(baseX, baseY - 2, GameScene.batTipX - camPX, GameScene.batTipY - camPY - 2);
        GameScene.sprites[1].draw(graphics, baseX, baseY);
        // The head frame comes from the angle in degrees minus 270. For example, angle 192 gives 0
        // degrees and frame 2, and angle 64 gives -180 and frame 17. The frame is clamped to
        // 0..31.
        final int degrees = ((GameScene.batAngle >> 16) * 360 >> 8) - 270;
        int frame = Math.abs(degrees % 360) / 12 + 2;
        if (frame < 0) {
            frame = 0;
        }
        if (frame > 31) {
            frame = 31;
        }
        GameScene.sprites[23].setFrame(frame);
        GameScene.sprites[23].draw(graphics, GameScene.batTipX - camPX, GameScene.batTipY - camPY);
        // Outside arcade mode, the result banner shows while a respawn is pending and throughout
        // phase 3.
        if (!DCCrashers.arcadeMode && (GameScene.respawnTimer > 0 || GameScene.phase == 3)) {
            switch (GameScene.endReason) {
                case 0: {
                    break;
                }
                case 1: {
                    drawMessage(graphics, GameScene.sprites[20], GameScene.starShotMessage);
                    break;
                }
                case 2: {
                    drawMessage(graphics, GameScene.sprites[21], GameScene.shotMessage);
                    break;
                }
                case 3: {
                    drawMessage(graphics, GameScene.sprites[22], GameScene.blockedMessage);
                    break;
                }
            }
        }
    }

    /**
     * Draws the result message above the bat pivot: text one tile higher when localized, otherwise
     * the banner sprite until its animation finishes.
     */
    private static final void drawMessage(final Graphics graphics, final Sprite banner, final String text) {
        final int x = (GameScene.originX >> 16) - Level.camX;
        final int y = (GameScene.originY >> 16) - Level.camY - (GameScene.localized ? Level.tileHeight : 0);
        if (GameScene.localized) {
            DCCrashers.fonts[0].drawString(graphics, text, x, y, Graphics.BASELINE | Graphics.HCENTER);
        }
        else if (!banner.isFinished()) {
            banner.draw(graphics, x, y);
        }
    }

    private static final void tickMessages(final int elapsed) {
        GameScene.sprites[20].update(elapsed);
        GameScene.sprites[21].update(elapsed);
        GameScene.sprites[22].update(elapsed);
    }

    /**
     * Rewinds all three banners so the one chosen next starts from its first frame.
     */
    private static final void resetMessages() {
        GameScene.sprites[20].setFrame(0);
        GameScene.sprites[21].setFrame(0);
        GameScene.sprites[22].setFrame(0);
    }

    /**
     * Draws the pendulum chain as links from the rail down to the hanging ball, with x taken from
     * Level.interpolateCurve over the points in Level.curveCoeffs. While the ball waits, one point
     * is bent by a cosine of angleAccum and scaled by (700-respawnTimer)/700, so the chain sways.
     */
    private static void drawPendulumChain(final Graphics graphics) {
        final int camPX = Level.camX;
        final int camPY = Level.camY;
        final int baseY = GameScene.railY - camPY;
        // The vertical link spacing is in 8.8 fixed point, dividing the rail-to-ball drop into 15
        // steps. Since the ball hangs below the rail the step is negative, and subtracting it
        // moves each link down.
        final int stepY = ((baseY - (GameScene.hangingY - camPY)) << 8) / 15;
        int linkY = baseY << 8;
        final int topX = GameScene.railX - camPX;
        final int bobX = GameScene.hangingX - camPX;
        Level.curveCoeffs[0] = bobX;
        Level.curveCoeffs[1] = topX;
        Level.curveCoeffs[2] = bobX;
        Level.curveCoeffs[3] = bobX;
        if (!GameScene.batted) {
            Level.curveCoeffs[0] += topX;
            Level.curveCoeffs[0] >>= 1;
            final int wave = Level.cos(GameScene.angleAccum >> 1 & 0xFF);
            Level.curveCoeffs[3] = bobX - (25 + (50 * wave >> 10)) * (700 - GameScene.respawnTimer) / 700;
        }
        // A waiting ball gets three extra links. Their curve index is capped at 15, so they
        // continue straight down past hangingY at the curve's end x.
        for (int link = 0; link < 15 + (!GameScene.batted ? 3 : 0); ++link) {
            int index = link;
            if (!GameScene.batted) {
                index = Math.min(link, 15);
            }
            final int linkX = Level.interpolateCurve(index << 12 >> 4);
            linkY -= stepY;
            GameScene.sprites[11].draw(graphics, linkX, linkY >> 8);
        }
    }

    /**
     * Draws the bob chain. Every curve point starts at railX, so it hangs straight apart from the
     * sway, which is three times stronger while the ball waits than after it is batted.
     */
    private static void drawBobChain(final Graphics graphics) {
        final int camPX = Level.camX;
        final int camPY = Level.camY;
        final int baseY = GameScene.railY - camPY;
        final int stepY = ((baseY - (GameScene.hangingY - camPY)) << 8) / 15;
        int linkY = baseY << 8;
        final int topX = GameScene.railX - camPX;
        final int bobX = GameScene.railX - camPX;
        Level.curveCoeffs[0] = bobX;
        Level.curveCoeffs[1] = topX;
        Level.curveCoeffs[2] = bobX;
        Level.curveCoeffs[3] = bobX;
        int amplitude = 1;
        if (!GameScene.batted) {
            amplitude = 3;
        }
        Level.curveCoeffs[0] += topX;
        Level.curveCoeffs[0] >>= 1;
        final int wave = Level.cos(GameScene.angleAccum >> 1 & 0xFF);
        Level.curveCoeffs[3] = bobX - (7 + (13 * amplitude * wave >> 10)) * (700 - GameScene.respawnTimer) / 700;
        for (int link = 0; link < 15; ++link) {
            int index = link;
            if (!GameScene.batted) {
                index = Math.min(link, 15);
            }
            final int linkX = Level.interpolateCurve(index << 12 >> 4);
            linkY -= stepY;
            GameScene.sprites[11].draw(graphics, linkX, linkY >> 8);
        }
    }

    /**
     * Pins an unbatted hanging ball and reports true so stepPhysics drops the frame's move. Mode 1
     * fixes both coordinates at the hanging point, mode 2 only y, and both leave velocity (0,
     * 7000) for aimVelocity to measure.
     */
    private static final boolean clampToStart() {
        if (GameScene.railMode == 1) {
            if (!GameScene.batted) {
                Level.playerSprite.x = GameScene.hangingX << 16;
                Level.playerSprite.y = GameScene.hangingY << 16;
                GameScene.velocityX = 0;
                GameScene.velocityY = 7000;
                return true;
            }
        }
        else if (GameScene.railMode == 2 && !GameScene.batted) {
            Level.playerSprite.y = GameScene.hangingY << 16;
            GameScene.velocityX = 0;
            GameScene.velocityY = 7000;
            return true;
        }
        return false;
    }

    /**
     * Moves the hanging point around an ellipse under the rail. For example, tileWidth 16 and
     * railSpread 100 give radii 24 and 16, and railSpeed 100 advances one angle unit per
     * millisecond. The centre is two tiles below railY.
     */
    private static void updateHangingBall(final int elapsed) {
        GameScene.angleAccum += elapsed;
        final int strength = GameScene.railSpread;
        final int radiusX = (Level.tileWidth >> 1) * 3 * strength / 100;
        final int radiusY = Level.tileWidth * strength / 100;
        GameScene.angleIndex = GameScene.angleAccum * GameScene.railSpeed / 100 & 0xFF;
        final int angle = GameScene.angleIndex;
        GameScene.hangingX = GameScene.railX + (radiusX * Level.cos(angle) >> 10);
        int swingY = radiusY * Level.sin(angle) >> 10;
        // The pendulum folds the upper half of the ellipse downward, so its ball never rises above
        // the ellipse centre.
        if (GameScene.railMode == 1 && swingY < 0) {
            swingY = -swingY;
        }
        GameScene.hangingY = GameScene.railY + Level.tileHeight * 2 + swingY;
    }

    /**
     * Allocates the slots once, then zeroes all of them. A zero type marks a slot free for
     * spawnParticle.
     */
    private static final void clearParticles() {
        if (GameScene.particles == null) {
            GameScene.particles = new int[80];
        }
        for (int i = 0; i < 80; ++i) {
            GameScene.particles[i] = 0;
        }
    }

    // Each particle uses four ints: x, y, type and fall speed.
    private static final void updateParticles(final int elapsed) {
        // Only particles spawned from horizontal normals (directions 2 and 6) move. All others
        // stay where they were spawned.
        for (int i = 0; i < 20; ++i) {
            final int base = i * 4;
            if (GameScene.particles[base + 2] != 0) {
                final int direction = (GameScene.particles[base + 2] - 1) % 8;
                if (direction == 2 || direction == 6) {
                    GameScene.particles[base + 3] += elapsed << 2;
                    // A resting particle's speed grows by 4 per millisecond but is clamped to
                    // 10000 unless it has been switched to 160000 or more.
                    if (GameScene.particles[base + 3] > 10000 && GameScene.particles[base + 3] < 80000) {
                        GameScene.particles[base + 3] = 10000;
                    }
                    if (GameScene.particles[base + 3] < 160000) {
                        final int column = (GameScene.particles[base + 0] >> 16) / Level.tileWidth;
                        final int row = (GameScene.particles[base + 1] >> 16) / Level.tileHeight;
                        // A particle at or below the rail's tile row stops. One over an empty tile
                        // inside the inner columns switches to 160000 and starts falling.
                        if (row >= GameScene.railY / Level.tileHeight) {
                            GameScene.particles[base + 3] = 0;
                        }
                        if (column >= 1 && column < Level.mapWidth - 1 && row >= 0 && row < Level.mapHeight && isEmptyTile(Level.getTile(column, row))) {
                            GameScene.particles[base + 3] = 160000;
                        }
                    }
                    else if (GameScene.particles[base + 3] > 160000) {
                        GameScene.particles[base + 3] += elapsed * 30;
                    }
                    // For example, speed 10000 moves 625*elapsed in 16.16, about 0.19 pixels per
                    // 20 ms. Falling speeds above 160000 also gain 30 per millisecond.
                    GameScene.particles[base + 1] += (GameScene.particles[base + 3] >> 4) * elapsed;
                    // A particle that drops below the world height is cleared, freeing its slot.
                    if (GameScene.particles[base + 1] >> 16 > Level.worldHeight) {
                        for (int j = 0; j < 4; ++j) {
                            GameScene.particles[base + j] = 0;
                        }
                    }
                }
            }
        }
    }

    private static final void drawParticles(final Graphics graphics) {
        for (int i = 0; i < 20; ++i) {
            final int base = 4 * i;
            final int x = (GameScene.particles[base + 0] >> 16) - Level.camX;
            final int y = (GameScene.particles[base + 1] >> 16) - Level.camY;
            final int type = GameScene.particles[base + 2];
            if (type != 0) {
                // The low three bits of type-1 pick the frame (the direction), and the rest pick
                // sprite 3 or 4 as the variant.
                final int frame = type - 1 & 0x7;
                final int variant = (type - 1) / 8;
                GameScene.sprites[3 + variant].setFrame(frame);
                GameScene.sprites[3 + variant].draw(graphics, x, y);
            }
        }
    }

    /**
     * Stores a particle in the first free slot, keyed by which of eight normals it matches;
     * unmatched normals use direction 0. With all 20 slots taken, the call does nothing.
     */
    private static final void spawnParticle(final int x, final int y, final int normalX, final int normalY) {
        for (int i = 0; i < 20; ++i) {
            final int base = i * 4;
            if (GameScene.particles[base + 2] == 0) {
                GameScene.particles[base + 0] = x << 16;
                GameScene.particles[base + 1] = y << 16;
                GameScene.particles[base + 3] = 0;
                int direction = 0;
                if (normalX == 0 && normalY == 256) {
                    direction = 0;
                }
                else if (normalX == -160 && normalY == 200) {
                    direction = 1;
                }
                else if (normalX == -256 && normalY == 0) {
                    direction = 2;
                }
                else if (normalX == -160 && normalY == -200) {
                    direction = 3;
                }
                else if (normalX == 0 && normalY == -256) {
                    direction = 4;
                }
                else if (normalX == 160 && normalY == -200) {
                    direction = 5;
                }
                else if (normalX == 256 && normalY == 0) {
                    direction = 6;
                }
                else if (normalX == 160 && normalY == 200) {
                    direction = 7;
                }
                // Direction 0 always uses variant 0. The others randomly add 8 for variant 1, so
                // direction 6 becomes type 7 or 15.
                if (direction == 0) {
                    GameScene.particles[base + 2] = direction + 1;
                    return;
                }
                GameScene.particles[base + 2] = direction + 1 + Level.nextRandom(2) * 8;
                return;
            }
        }
    }

    /**
     * Maps the idle icon index 0 to 4 onto sprite slots 17, 18, 19, 7 and 16. Other indexes return
     * -1, which updateTimers never produces since it wraps above 4.
     */
    private static final int currentSpriteIndex() {
        if (GameScene.iconIndex == 0) {
            return 17;
        }
        if (GameScene.iconIndex == 1) {
            return 18;
        }
        if (GameScene.iconIndex == 2) {
            return 19;
        }
        if (GameScene.iconIndex == 3) {
            return 7;
        }
        if (GameScene.iconIndex == 4) {
            return 16;
        }
        return -1;
    }

    /**
     * Steps the idle icon cycle outside arcade mode, then the slide and respawn timers. Either
     * timer being active holds the icons at frame 0 with iconTimer zeroed.
     */
    private static void updateTimers(final int elapsed) {
        if (!DCCrashers.arcadeMode) {
            GameScene.iconTimer += elapsed;
            // After 2000 idle ms the current icon animates. When it finishes, it is rewound, the
            // index advances (wrapping at 5), and the next icon also starts from frame 0.
            if (GameScene.iconTimer > 2000) {
                GameScene.sprites[currentSpriteIndex()].update(elapsed);
            }
            if (GameScene.sprites[currentSpriteIndex()].isFinished()) {
                GameScene.iconTimer = 0;
                GameScene.sprites[currentSpriteIndex()].setFrame(0);
                GameScene.iconIndex++;
                if (GameScene.iconIndex > 4) {
                    GameScene.iconIndex = 0;
                }
                GameScene.sprites[currentSpriteIndex()].setFrame(0);
            }
        }
        if (GameScene.flashTimer >= 0) {
            GameScene.iconTimer = 0;
            GameScene.sprites[currentSpriteIndex()].setFrame(0);
            GameScene.flashTimer -= elapsed;
        }
        if (GameScene.respawnTimer >= 0) {
            GameScene.iconTimer = 0;
            GameScene.sprites[currentSpriteIndex()].setFrame(0);
            GameScene.respawnTimer -= elapsed;
            if (GameScene.respawnTimer < 0) {
                // Respawn the ball at the start of the rail.
                Level.playerSprite.x = GameScene.railX << 16;
                // The ball appears centred on the rail, half its height above railY, with no
                // horizontal speed.
                Level.playerSprite.y = GameScene.railY - (Level.playerSprite.getHeight() >> 1) << 16;
                GameScene.velocityX = 0;
                // For example, railSpeed 100, railSpread -20 and a random draw of 5 give jitter -5
                // and velocityY 95<<5, which is 3040.
                int jitter = Level.nextRandom(Math.abs(GameScene.railSpread));
                if (GameScene.railSpread < 0) {
                    jitter = -jitter;
                }
                GameScene.velocityY = GameScene.railSpeed + jitter << 5;
                GameScene.batted = false;
                GameScene.finished = false;
                GameScene.bounced = false;
                if (GameScene.railMode == 1) {
                    Level.playerSprite.setAnimation(ANIM_PENDULUM, -1, false);
                }
                else {
                    Level.playerSprite.setAnimation(ANIM_IDLE, 0, false);
                }
                GameScene.flashTimer = 750;
                GameScene.caughtItem = false;
                // Only a respawn following a charged ball takes one from the supply, and that also
                // ends easyMode's edge clamp.
                if (GameScene.ballSpent) {
                    GameScene.ballsLeft--;
                    GameScene.ballSpent = false;
                    if (GameScene.easyMode) {
                        GameScene.easyMode = false;
                    }
                }
            }
        }
    }

    /**
     * Tiles the rail leftward from one piece-width left of railX toward the screen's left edge,
     * then draws the end piece at railX. For example, a 16-pixel piece 200 pixels from the camera
     * gives 13 pieces, the last at x -8.
     */
    private static final void drawRail(final Graphics graphics) {
        if (GameScene.railMode == 3) {
            return;
        }
        final int width = GameScene.railSprite.getWidth();
        final int startX = GameScene.railX - Level.camX - width;
        final int count = startX / width + 2;
        final int y = GameScene.railY - Level.camY;
        int x = startX;
        GameScene.railSprite.setFrame(1);
        for (int i = 0; i < count; ++i) {
            GameScene.railSprite.draw(graphics, x, y);
            x -= width;
        }
        GameScene.railSprite.setFrame(0);
        GameScene.railSprite.draw(graphics, GameScene.railX - Level.camX, y);
    }

    private static void drawRailBalls(final Graphics graphics) {
        // Queued balls are 1.5 tiles apart, 24 pixels for 16-pixel tiles. Only as many as fit
        // between railX and the left screen edge are drawn, at most ballsLeft.
        final int spacing = 30 * Level.tileWidth / 20;
        final int visible = (GameScene.railX - Level.camX) / spacing + 2;
        final int count = Math.min(visible, GameScene.ballsLeft);
        int first = 0;
        // During a respawn in hanging modes, the new ball moves from a hand point 22 pixels above
        // the rail to its hanging spot, and the first queue slot is skipped since that ball is in
        // transit.
        if ((GameScene.railMode == 1 || GameScene.railMode == 2) && GameScene.respawnTimer >= 0) {
            first = 1;
            int handX;
            int handY;
            int bobX;
            int bobY;
            if (GameScene.railMode == 3) {
                handX = GameScene.railX - Level.camX;
                handY = GameScene.railY - Level.camY;
                bobX = handX;
                bobY = handY - 10;
            }
            else {
                if (GameScene.railMode == 2) {
                    bobX = GameScene.railX - Level.camX;
                }
                else {
                    bobX = GameScene.hangingX - Level.camX;
                }
                bobY = GameScene.hangingY - Level.camY;
                handX = GameScene.railX - Level.camX;
                handY = GameScene.railY - Level.camY - 22;
            }
            // The pulse frame goes from 0 to 2 as respawnTimer falls. For example, 700 gives frame
            // 0 and 200 gives frame 2.
            final int frame = 2 - GameScene.respawnTimer / 234;
            final int drawX = bobX + (handX - bobX) * GameScene.respawnTimer / 700;
            final int drawY = bobY + (handY - bobY) * GameScene.respawnTimer / 700;
            Level.playerSprite.setAnimation(ANIM_PULSE, 1, false);
            Level.playerSprite.setFrame(frame);
            Level.playerSprite.draw(graphics, drawX, drawY);
        }
        int state = 0;
        int offset = 0;
        int flashFrame = 0;
        // During the slide the queue starts one spacing to the left and glides back over 750 ms.
        // Slide frames run from 5 at the start down to 0.
        if (GameScene.flashTimer >= 0) {
            offset = GameScene.flashTimer * spacing / 750;
            state = 1;
            flashFrame = GameScene.flashTimer / 126;
        }
        for (int index = first; index < count; ++index) {
            int x = GameScene.railX - index * spacing - offset - Level.camX;
            if (GameScene.railMode == 1 || GameScene.railMode == 2) {
                x -= 8;
            }
            final int y = GameScene.railY - Level.camY;
            switch (state) {
                case 0: {
                    // Once idle for 2000 ms, every third queued ball, counted together with
                    // ballsLeft, shows the animated icon instead of the plain ball.
                    if ((index + GameScene.ballsLeft) % 3 == 0 && GameScene.iconTimer > 2000) {
                        GameScene.sprites[currentSpriteIndex()].draw(graphics, x, y);
                        break;
                    }
                    GameScene.sprites[6].draw(graphics, x, y);
                    break;
                }
                case 1: {
                    GameScene.sprites[15].setFrame(flashFrame);
                    GameScene.sprites[15].draw(graphics, x, y);
                    break;
                }
            }
        }
        // When the ended ball was not charged, a ball slides in from just off the left edge to the
        // end of the queue during the 700 ms countdown.
        if (GameScene.respawnTimer >= 0 && !GameScene.ballSpent) {
            final int y = GameScene.railY - Level.camY;
            final int leftEdge = Level.camX - spacing;
            final int startX = GameScene.railX - count * spacing - offset;
            if (startX > leftEdge) {
                final int x = startX - (startX - leftEdge) * GameScene.respawnTimer / 700 - Level.camX;
                Level.playerSprite.setAnimation(ANIM_BLINK, 1, false);
                Level.playerSprite.draw(graphics, x, y - 8);
            }
        }
    }

    /**
     * Draws the ball counter beside the rail, offset by mode. Counts of 10 or more split into two
     * digits half a digit each side of centre; for example, 12 draws 1 left and 2 right.
     */
    private static final void drawBallCount(final Graphics graphics) {
        final int remaining = GameScene.ballsLeft;
        int offsetX;
        int offsetY;
        if (GameScene.railMode == 0) {
            offsetX = -Level.tileWidth;
            offsetY = 4;
        }
        else if (GameScene.railMode == 3) {
            offsetX = 75;
            offsetY = -36;
        }
        else {
            offsetX = -(Level.tileWidth << 1);
            offsetY = 4;
        }
        final int x = GameScene.railX - Level.camX + offsetX;
        final int y = GameScene.railY - Level.camY + offsetY;
        GameScene.sprites[8].draw(graphics, x, y);
        int halfDigit = 0;
        final Sprite digits = GameScene.sprites[9];
        if (remaining >= 10) {
            halfDigit = digits.getWidth() >> 1;
            digits.setFrame(remaining / 10);
            digits.draw(graphics, x - halfDigit, y);
        }
        digits.setFrame(remaining % 10);
        digits.draw(graphics, x + halfDigit, y);
    }

    /**
     * In arcade mode, breaking every crate switches to phase 4 and returns true; otherwise it
     * returns false with no change.
     */
    private static boolean checkFinished() {
        if (DCCrashers.arcadeMode && Level.getCrateCount() == Level.getCratesBroken()) {
            GameScene.phase = 4;
            return true;
        }
        return false;
    }

    /**
     * Column 0 of kindTable: the shape, where 0 is empty and 2 to 5 are sloped.
     */
    public static int getTileShape(final int tile) {
        return GameScene.kindTable[tile][0];
    }

    public static int getFrictionIndex(final int tile) {
        return GameScene.kindTable[tile][1];
    }

    public static int getBounceIndex(final int tile) {
        return GameScene.kindTable[tile][2];
    }

    /**
     * Empty means shape 0 in kindTable. Only if the table is null does it fall back to comparing
     * the raw value with EMPTY_TILE.
     */
    public static boolean isEmptyTile(final int tile) {
        if (GameScene.kindTable != null) {
            return GameScene.kindTable[tile][0] == 0;
        }
        return tile == GameScene.EMPTY_TILE;
    }

    /**
     * Sloped means shape 2, 3, 4 or 5. This is the same range for which the kindTable rows carry
     * the index pair 21/22 or 17/18.
     */
    public static boolean isSlopedTile(final int tile) {
        final int type = GameScene.kindTable[tile][0];
        return type == 2 || type == 3 || type == 4 || type == 5;
    }
}
