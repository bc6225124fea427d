/*
 * Plays the race through Harness: enterRace loads a level's swing round and opens the race with a
 * given number of shots, and stepUntil waits for a RaceController state. The tests then force the
 * hero's position, velocity, bounce count, ammo or item through flyAt and Level's statics, and
 * step frames to watch Level.turnState change. Where shot data is set after enterRace, the race
 * screen is opened again so the run starts with that data.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import org.junit.Before;
import org.junit.Test;

/** The race: launching, bouncing, the ends of a shot, the upgrades and the finish. */
public class RaceControllerTest {
    /**
     * The ground row's top in pixels: (11 + 2) * 16 = 208.
     */
    private static final int GROUND = (11 + 2) * 16;

    @Before
    public void setUp() throws Exception {
        boot();
    }

    /**
     * Puts the hero in flight (turnState 2) at a pixel point converted to 16.16, with the given
     * raw velocity.
     */
    private static void flyAt(int x, int y, int velX, int velY) {
        Level.turnState = 2;
        Level.playerSprite.x = x << 16;
        Level.playerSprite.y = y << 16;
        Level.velX = velX;
        Level.velY = velY;
    }

    private static void slideOnTheGround() {
        enterRace(0, 3);
        stepUntil(1, 300);
        // Six pixels above the ground, moving sideways at 300 with no vertical speed.
        flyAt(100, GROUND - 6, 300, 0);
        step(10);
    }

    @Test
    public void aShotEndsAfterItsBouncesAndTheUpgradesAddBounces() {
        enterRace(0, 3);
        stepUntil(1, 300);
        press(FIRE);
        step(1);
        assertEquals(1, Level.turnState);
        // Four bounces end the shot on the next frame, giving turnState 3.
        Level.bounceCount = 4;
        step(1);
        assertEquals(3, Level.turnState);
        enterRace(0, 3);
        // This is set after enterRace, which overwrites upgrades from the level record. With bit
        // 128 added, seven bounces keep the hero flying and eight end the shot.
        DCCrashers.upgrades = 1 | 128;
        stepUntil(1, 300);
        flyAt(100, 60, 0, 0);
        Level.bounceCount = 7;
        step(1);
        assertEquals(2, Level.turnState);
        Level.bounceCount = 8;
        step(1);
        assertEquals(3, Level.turnState);
    }

    @Test
    public void aHeroSlidingToAStopOrCrashingEndsTheShot() {
        slideOnTheGround();
        assertEquals(2, Level.turnState);
        // Twelve more frames of sliding end the shot.
        step(12);
        assertEquals(3, Level.turnState);
        slideOnTheGround();
        // A sideways speed of 20000 ends the shot within one frame.
        Level.velX = 20000;
        step(1);
        assertEquals(3, Level.turnState);
    }

    @Test
    public void theMagnetStopsTheHeroToAimAgain() {
        enterRace(2, 2);
        // Ammo and attempts are set first, then the race is reopened so the run begins with them.
        Level.shotAmmo[0] = 1;
        RaceController.attemptsLeft = 2;
        DCCrashers.openScreen(DCCrashers.RACE);
        stepUntil(1, 300);
        flyAt(100, 40, 3000, 0);
        press(FIRE);
        step(1);
        // Firing in flight spends the one ammo and stops the hero (turnState 4). Firing again
        // relaunches at a speed estimate of at least 8500.
        assertEquals(4, Level.turnState);
        assertEquals(0, Level.shotAmmo[0]);
        step(5);
        press(FIRE);
        step(1);
        assertEquals(2, Level.turnState);
        assertTrue(Level.approxDistance(Level.velX, Level.velY) >= 8500);
    }

    @Test
    public void theStarSmashesThroughBlocksUntilTheFirstBounce() {
        enterRace(2, 2);
        Level.shotHasItem[0] = true;
        RaceController.attemptsLeft = 2;
        DCCrashers.openScreen(DCCrashers.RACE);
        // The item on shot 0 is taken as soon as the race opens.
        assertEquals(1, Level.itemHeld);
        assertTrue(Level.starShot);
        int col = 10;
        int row = 11;
        assertEquals(1, Level.getTile(col, row));
        // Unlike LevelTest's move with no item, which leaves tile 67, this move clears the tile to
        // 0.
        Level.moveWithCollision(col * 20 + 5 << 16, row * 16 - 12 << 16, 10, 10, 0, 6 << 16, 1);
        assertEquals(0, Level.getTile(col, row));
    }

    @Test
    public void knockingOutEveryTargetFinishesTheRaceEarly() {
        enterRace(0, 5);
        stepUntil(1, 300);
        for (int slot = 0; slot < Level.entities.length; ++slot) {
            Sprite target = Level.entities[slot];
            if (target != null && target.type >= 4 && target.type <= 13) {
                // The hero is placed still, ten pixels right of and eight below each target's
                // position, for one frame.
                flyAt((target.x >> 16) + 10, (target.y >> 16) + 8, 0, 0);
                step(1);
            }
        }
        assertEquals(Level.getTargetCount(), Level.getTargetsHit());
        stepUntil(7, 200);
        // Four of the five shots remain after the race ends early.
        assertEquals(7, RaceController.state);
        assertEquals(4, RaceController.attemptsLeft);
    }
}
