/*
 * Checks the static Game layer after Harness.boot: key codes mapped to keypad digits, the key
 * queue that Harness.press fills with press and release pairs, and texts looked up by id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The platform layer: keys and texts. */
public class GameTest {
    @Before
    public void setUp() throws Exception {
        Harness.boot();
    }

    @Test
    public void keysBecomeTheKeypadDigitsOfTheirActions() {
        // Negative codes are turned into keypad digit chars, while the soft key and a plain digit
        // come back unchanged.
        assertEquals('2', Game.getPressedKey(Harness.UP));
        assertEquals('8', Game.getPressedKey(Harness.DOWN));
        assertEquals('4', Game.getPressedKey(-3));
        assertEquals('6', Game.getPressedKey(-4));
        assertEquals('5', Game.getPressedKey(Harness.FIRE));
        assertEquals(Harness.SOFT_LEFT, Game.getPressedKey(Harness.SOFT_LEFT));
        assertEquals('1', Game.getPressedKey('1'));
    }

    @Test
    public void releaseKeyDropsTheQueuedPressesAfterTheFirstN() {
        Harness.press(Harness.UP);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.UP);
        // Three presses queue six entries; releaseKey with 1 leaves three, and the second of those
        // is a DOWN entry.
        Game.releaseKey(Harness.UP, 1);
        assertEquals(3, Game.keys.size());
        assertEquals(Harness.DOWN, ((int[]) Game.keys.elementAt(1))[0]);
        Game.clearKeys();
        assertEquals(0, Game.keys.size());
    }

    @Test
    public void textsComeByIdAndAnUnknownIdIsEmpty() {
        assertEquals("Retry", Game.getText(202));
        assertEquals("Level complete!", Game.getText(104));
        // An id with no text gives the empty string, not null, and the language code is two
        // characters long.
        assertEquals("", Game.getText(7777));
        assertEquals(2, Game.getLanguage().length());
    }
}
