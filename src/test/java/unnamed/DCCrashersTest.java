/*
 * Drives the game end to end through DCCrashers's static state and the Harness helpers: each test
 * boots a fresh game, queues keys with press, advances frames with step or stepUntil, then checks
 * screen states, menu focus, round phases, screen pixels or the saved record. The expected values
 * depend on the shipped resources, such as four levels, the text for id 3 and level 1's upgrade
 * count. The flows cover the menus, the level list opening, swing rounds into races, won, lost and
 * gauge races, arcade mode and progress surviving a restart.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The jobs of the game, driven through DCCrashers as the MIDlet runs them: keys in, frames stepped. */
public class DCCrashersTest {
    /**
     * The pixel colour highlightTop looks for in column 8 of the screen.
     */
    private static final int HIGHLIGHT = 0xfffd28;

    @Before
    public void setUp() throws Exception {
        boot();
    }

    @Test
    public void startShowsTheMainMenu() {
        // One frame lets the first update and render run before anything is checked.
        step(1);
        assertEquals(0, DCCrashers.gameState);
        assertEquals(4, DCCrashers.levelRatings.length);
        assertEquals(0, DCCrashers.menu.focusIndex);
        assertEquals("Play", Game.getText(3));
        int top = highlightTop();
        assertTrue(top > 0);
        // DOWN moves focus to item 1, and the highlight must then start on a lower row.
        press(DOWN);
        step(1);
        assertEquals(1, DCCrashers.menu.focusIndex);
        assertTrue(highlightTop() > top);
    }

    /**
     * Scans column 8 from the top and returns the first highlighted row, or -1 when none is found.
     */
    private static int highlightTop() {
        for (int y = 0; y < screen.getHeight(); ++y) {
            if (pixel(8, y) == HIGHLIGHT) {
                return y;
            }
        }
        return -1;
    }

    @Test
    public void optionsTurnTheSoundOffAndBack() throws Exception {
        press(DOWN);
        step(1);
        press(DOWN);
        step(1);
        // Two DOWN presses reach the third item, options (command 5), so FIRE opens screen 3.
        press(FIRE);
        step(1);
        assertEquals(3, DCCrashers.gameState);
        // FIRE on the sound option switches it to value 1, so command 7 turns sound off and saves.
        press(FIRE);
        step(1);
        assertFalse(Game.soundOn);
        RecordStore store = RecordStore.openRecordStore("DCCrashers", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The last byte of the record is the sound flag.
        assertEquals(0, record[record.length - 1]);
        // The right soft key sends command 11 here, back to the main menu.
        press(SOFT_RIGHT);
        step(1);
        assertEquals(0, DCCrashers.gameState);
    }

    @Test
    public void theLevelListOpensEachLevelAfterARatedOne() {
        press(FIRE);
        step(1);
        assertEquals(1, DCCrashers.gameState);
        // Only level 0 is open before any rating, so DOWN cannot move the focus.
        press(DOWN);
        step(1);
        assertEquals(0, DCCrashers.menu.focusIndex);
        // Rating level 0 and rebuilding the list opens level 1.
        DCCrashers.levelRatings[0] = 2;
        DCCrashers.setScreen(1);
        press(DOWN);
        step(1);
        assertEquals(1, DCCrashers.menu.focusIndex);
        press(FIRE);
        step(1);
        assertEquals(DCCrashers.SWING, DCCrashers.gameState);
        assertEquals(1, DCCrashers.currentLevel);
        // Command 301 sets upgrades from level 1's record, so that record must hold 3 upgrades.
        assertEquals(1 | 2 | 4, DCCrashers.upgrades);
        assertEquals(1, GameScene.railMode);
    }

    @Test
    public void shotsOfTheSwingRoundBecomeTheRace() {
        chooseLevel(false, 0);
        playSwing(3000);
        assertEquals(3, GameScene.phase);
        int shots = Level.shotCount;
        assertTrue(shots > 0);
        // After 80 more frames the round becomes a race with one attempt fewer than the shots
        // made.
        step(80);
        assertEquals(DCCrashers.RACE, DCCrashers.gameState);
        assertEquals(shots - 1, RaceController.attemptsLeft);
    }

    @Test
    public void aSwingRoundWithNoShotOffersARetry() {
        chooseLevel(false, 0);
        // Steps up to 200 frames while the ball is batted or the player is above y = 60; positions
        // are 16.16 fixed point, hence >> 16.
        for (int i = 0; i < 200 && (GameScene.batted || (Level.playerSprite.y >> 16) < 60); ++i) {
            step(1);
        }
        // No balls left with none in play ends the swing round without a shot, in phase 2.
        GameScene.ballsLeft = 0;
        GameScene.batted = true;
        step(40);
        assertEquals(2, GameScene.phase);
        assertEquals(0, Level.shotCount);
        // The left soft key retries: back to phase 0 with 7 balls.
        press(SOFT_LEFT);
        step(1);
        assertEquals(0, GameScene.phase);
        assertEquals(7, GameScene.ballsLeft);
    }

    @Test
    public void aWonRaceEndsInTheResultAndOpensTheNextLevel() {
        // Clearing hint 2 lets entering the race show it again and mark it seen.
        DCCrashers.hintSeen[2] = false;
        enterRace(0, 3);
        assertTrue(DCCrashers.hintSeen[2]);
        playRace(new int[] { 56, 90 }, 3000);
        assertEquals(7, RaceController.state);
        assertTrue(Level.getTargetsHit() >= Level.targetScore);
        stepUntil(3, 200);
        // FIRE acknowledges the result and returns to the level list with a rating stored.
        press(FIRE);
        step(1);
        assertEquals(1, DCCrashers.gameState);
        assertTrue(DCCrashers.levelRatings[0] > 0);
        // The won level opens the next one, so focus can now move to it.
        press(DOWN);
        step(1);
        assertEquals(1, DCCrashers.menu.focusIndex);
    }

    @Test
    public void aLostRaceOffersReplayOrTheLevelList() {
        enterRace(0, 1);
        playRace(new int[] { 20 }, 3000);
        assertEquals(6, RaceController.state);
        step(20);
        // The right soft key sends 203, back to the level list.
        press(SOFT_RIGHT);
        step(1);
        assertEquals(1, DCCrashers.gameState);
        enterRace(0, 1);
        playRace(new int[] { 20 }, 3000);
        // FIRE takes the dialog's focused choice, which replays the swing round from phase 0.
        press(FIRE);
        step(1);
        assertEquals(DCCrashers.SWING, DCCrashers.gameState);
        assertEquals(0, GameScene.phase);
    }

    @Test
    public void theGaugeLevelEndsWithTheGoalExploding() {
        enterRace(3, 2);
        assertTrue(DCCrashers.gaugeEnabled);
        stepUntil(1, 300);
        // Each frame stops the player and moves it onto the first goal entity (types 4 to 13), 10
        // px and 8 px in from the goal's position; with none left, it moves onto the trail sprite,
        // whose coordinates are shifted into 16.16.
        for (int i = 0; i < 2000 && Level.getTargetsHit() < Level.getTargetCount(); ++i) {
            Level.turnState = 2;
            Level.velX = 0;
            Level.velY = 0;
            Sprite goal = null;
            for (int slot = 0; slot < Level.entities.length && goal == null; ++slot) {
                Sprite entity = Level.entities[slot];
                if (entity != null && entity.type >= 4 && entity.type <= 13) {
                    goal = entity;
                }
            }
            if (goal != null) {
                Level.playerSprite.x = goal.x + (10 << 16);
                Level.playerSprite.y = goal.y + (8 << 16);
            } else if (Level.trailSprite != null && Level.trailTarget.x == 0) {
                Level.playerSprite.x = Level.trailSprite.x << 16;
                Level.playerSprite.y = Level.trailSprite.y << 16;
            }
            step(1);
        }
        assertEquals(Level.getTargetCount(), Level.getTargetsHit());
        assertEquals(0, Level.pathRemaining);
        // After every target is hit, the race passes through state 5 and then 2, where the goal
        // state becomes 1, before reaching the result at state 3.
        stepUntil(5, 600);
        assertEquals(5, RaceController.state);
        stepUntil(2, 400);
        assertEquals(1, Level.goalState);
        stepUntil(3, 400);
        press(FIRE);
        step(1);
        assertEquals(2, DCCrashers.gameState);
    }

    @Test
    public void arcadePlaysASwingRoundToItsResultPanel() {
        chooseLevel(true, 0);
        assertTrue(DCCrashers.arcadeMode);
        assertEquals(DCCrashers.SWING, DCCrashers.gameState);
        // Arcade mode starts the swing round with camera mode 3.
        assertEquals(3, Level.cameraMode);
        playSwing(6000);
        step(2);
        assertEquals(5, GameScene.phase);
        assertNotNull(Level.menuPanel);
        press(FIRE);
        step(1);
        assertEquals(0, DCCrashers.gameState);
    }

    @Test
    public void progressSurvivesARestart() {
        DCCrashers.levelRatings[0] = 3;
        DCCrashers.levelRatings[1] = 1;
        DCCrashers.hintSeen[5] = false;
        Game.soundOn = false;
        DCCrashers.saveProgress();
        // Cleared so start has to rebuild every value from the record.
        DCCrashers.levelRatings = null;
        DCCrashers.hintSeen = new boolean[32];
        Game.soundOn = true;
        DCCrashers.start();
        assertArrayEquals(new int[] { 3, 1, 0, 0 }, DCCrashers.levelRatings);
        // Hint 4 can only come back from the record, because the array was just replaced with all
        // false values.
        assertTrue(DCCrashers.hintSeen[4]);
        assertFalse(DCCrashers.hintSeen[5]);
        assertFalse(Game.soundOn);
        assertEquals(0, DCCrashers.gameState);
    }
}
