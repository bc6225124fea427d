package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

/** The menu widget: focus, option items, commands and wrapping. */
public class MenuViewTest {
    private MenuView menu;

    @Before
    public void setUp() throws Exception {
        Harness.boot();
        menu = new MenuView();
        menu.initialize(0, 4, 1);
        menu.setItem(0, 0, "a", null, 30);
        // A type 1 item with command -1 is a label that focus passes over.
        menu.setItem(1, 1, "label", null, -1);
        menu.setOptionWidgetItem(2, "b", null, new String[] { "x", "y", "z" }, null, 31);
        menu.setItem(3, 0, "c", null, 32);
        menu.setCommandKey(10, 0);
        menu.setCommandKey(11, 1);
        DCCrashers.layoutMenu(menu, 0, 20, 176, 200);
    }

    @Test
    public void focusSkipsWhatCannotBeChosenAndWraps() {
        assertEquals(0, menu.focusIndex);
        // Down from item 0 skips the label at 1.
        menu.handleKey(Harness.DOWN, 0);
        assertEquals(2, menu.focusIndex);
        menu.handleKey(Harness.DOWN, 0);
        // Two more steps go past item 3 and wrap to the top.
        menu.handleKey(Harness.DOWN, 0);
        assertEquals(0, menu.focusIndex);
        menu.handleKey(Harness.UP, 0);
        assertEquals(3, menu.focusIndex);
        MenuView list = new MenuView();
        list.initialize(0, 3, 1);
        list.setItem(0, 1, "label", null, -1);
        list.setItem(1, 0, "a", null, 30);
        list.setItem(2, 0, "b", null, 31);
        DCCrashers.layoutMenu(list, 0, 20, 176, 200);
        // When the first item is a label, the initial focus starts on the first choosable item.
        assertEquals(1, list.focusIndex);
    }

    @Test
    public void optionsCycleBothWaysAndReportTheirCommand() {
        menu.focusItem(2);
        // -3 steps the option back from 0, wrapping to 2. The update reports kind 1 with the
        // item's command.
        menu.handleKey(-3, 0);
        assertArrayEquals(new int[] { 1, 31 }, menu.update(0));
        assertEquals(2, menu.getValue(2));
        menu.handleKey(-4, 0);
        menu.update(0);
        assertEquals(0, menu.getValue(2));
        // FIRE also advances an option, in the same direction as -4.
        menu.handleKey(Harness.FIRE, 0);
        menu.update(0);
        assertEquals(1, menu.getValue(2));
        // With no key pending, update has nothing to report.
        assertNull(menu.update(0));
        MenuView pictures = new MenuView();
        pictures.initialize(0, 1, 1);
        // With no texts, the values come from the sprite instead.
        pictures.setOptionWidgetItem(0, "d", null, null, new Sprite(DCCrashers.spriteData[106], false), 33);
        DCCrashers.layoutMenu(pictures, 0, 20, 176, 200);
        pictures.handleKey(-4, 0);
        assertArrayEquals(new int[] { 1, 33 }, pictures.update(0));
        assertEquals(1, pictures.getValue(0));
    }

    @Test
    public void softKeysGiveTheirCommands() {
        // Command key 11 reports itself with kind 0. Key 10 reports the focused item's command 30
        // with kind 1.
        menu.handleKey(11, 3);
        assertArrayEquals(new int[] { 0, 11 }, menu.update(0));
        menu.handleKey(10, 3);
        assertArrayEquals(new int[] { 1, 30 }, menu.update(0));
        MenuView dialog = DCCrashers.createDialog(null, "text");
        dialog.setCommandKey(202, 0);
        dialog.handleKey(Harness.FIRE, 0);
        assertArrayEquals(new int[] { 0, 202 }, dialog.update(0));
    }

    @Test
    public void textWrapsAtSpacesAndAtLineBreaks() {
        FontAdapter font = DCCrashers.fonts[1];
        // One pixel more than "one two three" lets those three words fit but not a fourth.
        String[] lines = MenuView.wrapText("one two three four five six seven", font, font.stringWidth("one two three") + 1);
        assertEquals("one two three", lines[0]);
        assertEquals("four five six", lines[1]);
        // "\\n" is a backslash and an n in the text, not a newline. wrapText breaks lines at that
        // pair.
        assertArrayEquals(new String[] { "one", "two" }, MenuView.wrapText("one\\ntwo", font, 200));
    }
}
