/*
 * Exercises Level's statics against the game's own level resource. Each test boots and forces the
 * race state, and the load helper resets the stats before loading an entry with a pad mode.
 * Positions are read either in pixels or in 16.16 fixed point, so expected values are pixel counts
 * shifted left by 16. Tiles are 20 pixels wide and 16 high, as the column and row sums show. Later
 * tests check collision results, ratings and stat counters, the camera's clamping and timed
 * scroll, and the integer square root, sine table and distance estimate.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The world: the level file, collisions, scores, camera and the fixed-point maths. */
public class LevelTest {
    @Before
    public void setUp() throws Exception {
        Harness.boot();
        // Boot leaves the game at the main menu, so gameState is forced to RACE here.
        DCCrashers.gameState = DCCrashers.RACE;
    }

    /**
     * Counts the occupied entity slots of one type, skipping null slots.
     */
    private static int typeCount(int type) {
        int n = 0;
        for (int slot = 0; slot < Level.entities.length; ++slot) {
            n += Level.entities[slot] != null && Level.entities[slot].type == type ? 1 : 0;
        }
        return n;
    }

    private static void load(int entry, int padMode) throws Exception {
        // A fresh 34-counter array is in place before resetStats, so each load starts its counts
        // on a new array.
        Level.statCounts = new short[34];
        Level.resetStats();
        Level.loadLevel(Game.getResource(131078), entry, false, padMode);
    }

    @Test
    public void theLevelFileGivesEveryObjectItsPlace() throws Exception {
        assertArrayEquals(new int[] { 3, 4, 3, 1 }, Level.levelRecords[1]);
        load(2, 2);
        assertEquals(14, Level.mapHeight);
        // Nine rows of 16 pixels make 144 px, shifted into 16.16.
        assertEquals((7 + 2) * 16 << 16, Level.startY);
        int screenWidth = DCCrashers.screenWidth;
        // The width is widened to 600 only for this load and restored before any assert, so a
        // failing assert cannot leave the static changed for later tests.
        DCCrashers.screenWidth = 600;
        load(2, 1);
        DCCrashers.screenWidth = screenWidth;
        // (1 + 31 - 26) * 20 = 120 pixels, six columns of 20.
        assertEquals((1 + 31 - 26) * 20 << 16, Level.startX);
        assertEquals(2, Level.targetScore);
        assertEquals(3, Level.getTargetCount());
        assertEquals(1, typeCount(3));
        assertEquals(1, typeCount(16));
        assertEquals(4, Game.state);
        assertFalse(DCCrashers.parallaxEnabled);
        load(4, 2);
        assertTrue(DCCrashers.parallaxEnabled);
        assertEquals(1, typeCount(15));
        load(6, 2);
        assertTrue(DCCrashers.breakEffects);
        assertEquals(85, Level.levelData[6]);
        load(8, 2);
        assertTrue(DCCrashers.gaugeEnabled);
        assertTrue(DCCrashers.hasTrail);
        assertEquals(4, Level.pathTotal);
        // The trail and goal x are compared in plain pixels: columns 6 and 29 times 20 give 120
        // and 580.
        assertEquals(6 * 20, Level.trailSprite.x);
        assertEquals(29 * 20, Level.goalSprite.x);
        assertEquals(1, typeCount(14));
        load(5, 1);
        // originX is the middle of column 4 in 16.16, 90 << 16. railY times 16 equals 2048, so
        // railY is 128. Item and magnet x are the middles of columns 9 and 11, at 190 and 230
        // pixels.
        assertEquals(2, GameScene.railMode);
        assertEquals((4 * 20 + 10) << 16, GameScene.originX);
        assertEquals(8 * 16 * 16, GameScene.railY * 16);
        assertEquals(9 * 20 + 10, GameScene.itemX);
        assertEquals(11 * 20 + 10, GameScene.magnetX);
        assertNotNull(Level.levelData);
    }

    @Test
    public void movesStopAtWallsAndBreakTheBreakableTiles() throws Exception {
        load(2, 2);
        // 13 * 16 = 208 is the pixel top of row 13.
        int groundY = 13 * 16;
        Level.bounceX = 0;
        Level.bounceY = 0;
        // Asked to move 8 pixels down from 12 above that row, the box moves only one pixel (moveY
        // 1 << 16). The call returns 1 with bounceY -256 and the friction from levelData[13].
        int code = Level.moveWithCollision(104 << 16, groundY - 12 << 16, 10, 10, 0, 8 << 16, 2);
        assertEquals(1, code);
        assertEquals(-256, Level.bounceY);
        assertEquals(1 << 16, Level.moveY);
        assertEquals(Level.levelData[13], Level.tileFriction);
        assertEquals(GameScene.breakTable[0][1], 67);
        int col = 16;
        int row = 9 + 2;
        assertEquals(1, Level.getTile(col, row));
        // With no item held, the downward move onto column 16, row 11 returns 0 and turns tile 1
        // into 67, the value asserted for breakTable[0][1].
        Level.itemHeld = 0;
        code = Level.moveWithCollision(col * 20 + 5 << 16, row * 16 - 12 << 16, 10, 10, 0, 6 << 16, 1);
        assertEquals(0, code);
        assertEquals(67, Level.getTile(col, row));
        Level.bounceX = 0;
        // Moving 4 pixels left from x 2 would pass x 0, and that move gives code 3, friction 125
        // and bounceX 256.
        code = Level.moveWithCollision(2 << 16, 20 << 16, 10, 10, -4 << 16, 0, 1);
        assertEquals(3, code);
        assertEquals(125, Level.tileFriction);
        assertEquals(256, Level.bounceX);
    }

    @Test
    public void ratingsFollowTheTargetsKnockedOut() {
        // With the other two arguments fixed at 2 and 6, first arguments 6, 4, 3 and 1 give
        // ratings 3, 2, 1 and 0.
        assertEquals(3, Level.rateScore(6, 2, 6));
        assertEquals(2, Level.rateScore(4, 2, 6));
        assertEquals(1, Level.rateScore(3, 2, 6));
        assertEquals(0, Level.rateScore(1, 2, 6));
        Level.statCounts = new short[34];
        Level.resetStats();
        // Entries with 0 for types 4 and 13 and with 1 for type 13 give two targets, one hit and
        // one crate.
        Level.recordStat(4, 0);
        Level.recordStat(13, 0);
        Level.recordStat(14, 0);
        Level.recordStat(13, 1);
        assertEquals(2, Level.getTargetCount());
        assertEquals(1, Level.getTargetsHit());
        assertEquals(1, Level.getCrateCount());
    }

    @Test
    public void theCameraFollowsScrollsAndKeepsInsideTheWorld() throws Exception {
        load(2, 2);
        Level.resetCamera();
        // Following a point far off both ways clamps camX to 0 and camY to the world height less
        // the screen height.
        Level.updateCamera(33, -50, 9999);
        assertEquals(0, Level.camX);
        assertEquals(Level.worldHeight - DCCrashers.screenHeight, Level.camY);
        Level.startScroll(100, 0, 1000);
        // After 500 of the scroll's 1000 ms, camX is halfway to 100, at 50, with mode 1 still on.
        Level.updateCamera(500, 0, 0);
        assertEquals(1, Level.cameraMode);
        assertEquals(50, Level.camX);
        assertTrue(Level.cameraMoved);
        // 600 more ms passes the end, so camX stops on 100 and the mode falls back to 0.
        Level.updateCamera(600, 0, 0);
        assertEquals(100, Level.camX);
        assertEquals(0, Level.cameraMode);
        // Loaded directly, without the helper's stats reset, to get a world 16 columns wide.
        Level.loadLevel(Game.getResource(131078), 1, false, 1);
        Level.cameraMode = 2;
        Level.updateCamera(33, 9999, 0);
        // 16 * 20 = 320 pixels wide, so following far right clamps camX to 320 less the screen
        // width.
        assertEquals(16 * 20 - DCCrashers.screenWidth, Level.camX);
        Level.updateCamera(33, 10, 0);
        // Heading back toward x 10, the camera either has not moved or has landed on 10.
        assertFalse(Level.cameraMoved && Level.camX != 10);
    }

    @Test
    public void squareRootsAndSinesAreExactEnough() {
        Level.initLevel();
        int[] values = { 0, 1, 15, 16, 255, 1000, 4095, 65535, 65536, 1 << 20, 123456789, 2000000000 };
        for (int i = 0; i < values.length; ++i) {
            int root = Level.sqrt(values[i]);
            // Each root must be the floor: its square is at most the value and the next integer's
            // square is above it. The squares are taken in long so they cannot overflow int.
            assertTrue(values[i] + " " + root, (long) root * root <= values[i] && (long) (root + 1) * (root + 1) > values[i]);
        }
        // A negative input gives 0.
        assertEquals(0, Level.sqrt(-4));
        assertEquals(0, Level.sin(0));
        // These asserts treat angle 64 as a quarter of a 256-step turn and 1024 as 1.0: sin(64) is
        // within 8 of 1024, sin(192) is its negative, and cos(0) equals it.
        assertTrue(Math.abs(Level.sin(64) - 1024) < 8);
        assertEquals(-Level.sin(64), Level.sin(192));
        assertEquals(Level.sin(64), Level.cos(0));
        // For (-5, 3) the expected value is 5 + (3 * 53 >> 7) = 5 + (159 >> 7) = 6.
        assertEquals(5 + (3 * 53 >> 7), Level.approxDistance(-5, 3));
    }
}
