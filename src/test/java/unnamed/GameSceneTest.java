/*
 * Drives the swing round through Harness: each test boots to the main menu, enters a level, waits
 * for a dropped ball, then forces GameScene and player-sprite statics directly before stepping
 * frames. The asserts read the static ball and shot counters that the game keeps between frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import org.junit.Before;
import org.junit.Test;

/** The swing round: which balls count, the balls on the rail, and the star. */
public class GameSceneTest {
    @Before
    public void setUp() throws Exception {
        boot();
    }

    /**
     * Steps one frame at a time until the ball is no longer batted and its pixel row (the 16.16 y
     * shifted right by 16) is 60 or less. The 200-frame cap stops a test from hanging if that
     * never happens.
     */
    private static void waitForTheNextBall() {
        for (int i = 0; i < 200 && (GameScene.batted || (Level.playerSprite.y >> 16) > 60); ++i) {
            step(1);
        }
    }

    @Test
    public void aMissedBallComesBackAndABattedOneLeavingTheFieldIsAShot() {
        chooseLevel(false, 0);
        waitForTheNextBall();
        int balls = GameScene.ballsLeft;
        // Forty frames with no swing let the ball fall, so the next wait must find the count
        // unchanged and no shot.
        step(40);
        waitForTheNextBall();
        assertEquals(balls, GameScene.ballsLeft);
        assertEquals(0, Level.shotCount);
        GameScene.batted = true;
        // Shift binds looser than +, so this is (worldWidth + 2) << 16: two pixels past the
        // world's width in 16.16, which the next frames count as a shot.
        Level.playerSprite.x = Level.worldWidth + 2 << 16;
        step(2);
        assertEquals(1, Level.shotCount);
        waitForTheNextBall();
        // The shot takes a ball off the rail only once the next ball is ready.
        assertEquals(balls - 1, GameScene.ballsLeft);
    }

    @Test
    public void aBallHittingAWallSquareOnIsLostButBouncesInArcade() {
        // Arcade first: a bat forced where the ball waits keeps it batted through 40 frames, with
        // no shot.
        chooseLevel(true, 0);
        waitForTheNextBall();
        GameScene.batted = true;
        step(40);
        assertTrue(GameScene.batted);
        assertEquals(0, Level.shotCount);
        // Back to the main menu, so chooseLevel can start again from its first entry.
        DCCrashers.setScreen(0);
        chooseLevel(false, 0);
        waitForTheNextBall();
        int balls = GameScene.ballsLeft;
        GameScene.batted = true;
        step(40);
        waitForTheNextBall();
        // In the normal mode the same forced bat loses a ball without a shot.
        assertEquals(balls - 1, GameScene.ballsLeft);
        assertEquals(0, Level.shotCount);
    }

    @Test
    public void upgradesPutMoreBallsOnTheRail() {
        // Rating the first two levels is asserted to give upgrade bits 1, 2 and 4 on the second
        // level.
        DCCrashers.levelRatings[0] = 1;
        DCCrashers.levelRatings[1] = 1;
        chooseLevel(false, 1);
        assertEquals(1 | 2 | 4, DCCrashers.upgrades);
        // Twelve balls in all, asserted as 7 + 2 + 3; the 13 slots below are one more than that,
        // as in enterRace's shots + 1 sizing.
        assertEquals(7 + 2 + 3, GameScene.ballsLeft);
        assertEquals(13, Level.shotHasItem.length);
    }

    @Test
    public void aBallThroughTheStarTakesItIntoThatShot() {
        DCCrashers.currentLevel = 2;
        // Upgrades are set straight to 16, and openScreen loads level 2's swing round without the
        // menu; the 30 frames let it get going.
        DCCrashers.upgrades = 16;
        DCCrashers.openScreen(DCCrashers.SWING);
        step(30);
        waitForTheNextBall();
        GameScene.batted = true;
        // Putting the ball on the item's pixel point, shifted into 16.16, lets the next frame's
        // check find it.
        Level.playerSprite.x = GameScene.itemX << 16;
        Level.playerSprite.y = GameScene.itemY << 16;
        step(1);
        // The item goes with shot 0, the shot this ball becomes, and not with the next slot.
        assertTrue(Level.shotHasItem[0]);
        assertFalse(Level.shotHasItem[1]);
    }
}
