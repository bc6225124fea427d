package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The platform layer: texts, resources, sound, vibration, keys and screen. */
public final class Game {
    private static Hashtable texts;
    private static final Vector players = new Vector();
    /** Key events not yet handed to the game, oldest first: {key code, 0 pressed / 1 released}. */
    public static final Vector keys = new Vector();
    public static boolean soundOn = true;
    /** The platform's run state; 4 once a level file has been read. */
    public static int state;

    /** The text of an id, from the lines "id=text" of resource /texts.txt. */
    public static String getText(int id) {
        // The texts are read once, on the first call, and kept for the whole run.
        if (texts == null) {
            texts = new Hashtable();
            try {
                InputStream stream = Game.class.getResourceAsStream("/texts.txt");
                StringBuffer line = new StringBuffer();
                int ch;
                do {
                    // Each byte becomes one char, so only single-byte text is kept intact.
                    ch = stream.read();
                    if (ch == '\n' || ch == -1) {
                        String text = line.toString();
                        int split = text.indexOf('=');
                        // Lines without '=', or starting with it, are skipped. A non-numeric id
                        // throws and ends the loading of the later lines.
                        if (split > 0) {
                            texts.put(Integer.valueOf(text.substring(0, split)), text.substring(split + 1));
                        }
                        line.setLength(0);
                    } else if (ch != '\r') {
                        line.append((char) ch);
                    }
                } while (ch != -1);
                stream.close();
            } catch (Exception e) {
            }
        }
        String text = (String) texts.get(new Integer(id));
        // An unknown id gives "" rather than null, so callers can draw or concatenate the result
        // directly.
        return text == null ? "" : text;
    }

    /** Resource id (pack << 16 | entry), shipped as /res/id. */
    public static DataInputStream getResource(int id) {
        return new DataInputStream(Game.class.getResourceAsStream("/res/" + id));
    }

    /** Plays a sound resource: loops 0 for ever, n times. */
    public static void startSound(int id, int loops) {
        if (!soundOn) {
            return;
        }
        Player player = null;
        try {
            player = Manager.createPlayer(getResource(id), "audio/x-wav");
            // In MMAPI a loop count of -1 plays indefinitely.
            player.setLoopCount(loops == 0 ? -1 : loops);
            player.start();
            // Only started players are kept, and stopSounds closes all of them.
            players.addElement(player);
        } catch (Exception e) {
            if (player != null) {
                // A player that failed to start is closed here, since it is never added to the
                // list.
                player.close();
            }
        }
    }

    public static void stopSounds() {
        for (int i = 0; i < players.size(); ++i) {
            ((Player) players.elementAt(i)).close();
        }
        players.removeAllElements();
    }

    public static void vibrate(int duration) {
        if (DCCrashers.instance != null) {
            Display.getDisplay(DCCrashers.instance).vibrate(duration);
        }
    }

    public static int getWidth() {
        return DCCrashers.screenWidth;
    }

    public static int getHeight() {
        return DCCrashers.screenHeight;
    }

    /** Height of the soft-key strip kept free under the menus. */
    public static int getBottomReserve() {
        return getFontHeight() + 2;
    }

    public static int getFontHeight() {
        return Font.getDefaultFont().getHeight();
    }

    /** A key code as the keypad digit of its game action; other keys unchanged. */
    public static int getPressedKey(int key) {
        int action = 0;
        try {
            // getGameAction throws on an invalid key code, which is then treated as having no
            // action.
            action = DCCrashers.canvas.getGameAction(key);
        } catch (Exception e) {
        }
        switch (action) {
            case Canvas.UP:
                return '2';
            case Canvas.LEFT:
                return '4';
            case Canvas.FIRE:
                return '5';
            case Canvas.RIGHT:
                return '6';
            case Canvas.DOWN:
                return '8';
            default:
                return key;
        }
    }

    /** Drops every queued key event and the held keys. */
    public static void clearKeys() {
        keys.removeAllElements();
        DCCrashers.keyState = 0;
    }

    /** Drops the queued events of a key after its first count. */
    public static void releaseKey(int key, int count) {
        for (int i = 0; i < keys.size(); ++i) {
            // Matches are counted down, so the first count events of the key stay. With UP, DOWN,
            // UP and count 1, the result is UP, DOWN. The i-- keeps the next element from being
            // skipped.
            if (((int[]) keys.elementAt(i))[0] == key && --count < 0) {
                keys.removeElementAt(i--);
            }
        }
    }

    public static String getLanguage() {
        String locale = System.getProperty("microedition.locale");
        // A missing locale, or one shorter than two characters, falls back to "en".
        if (locale == null || locale.length() < 2) {
            return "en";
        }
        return locale.substring(0, 2).toLowerCase();
    }

    public static void pause(int duration) {
        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
        }
    }

    /** The race result was acknowledged: a won race keeps its better rating. */
    public static void onRoundOver() {
        if (Level.reachedBest) {
            int rating = Level.rateScore(Level.getTargetsHit(), Level.targetScore, Level.getTargetCount());
            // A rating only ever rises, but progress is saved on each reached best.
            if (rating > DCCrashers.levelRatings[DCCrashers.currentLevel]) {
                DCCrashers.levelRatings[DCCrashers.currentLevel] = rating;
            }
            DCCrashers.saveProgress();
        }
    }

    public static void setState(int value) {
        state = value;
    }
}
