package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the MIDlet once in MicroEmulator's headless phone, stops its loop, and steps frames itself. */
final class Harness {
    /**
     * Key codes as the game reads them from Game.keys. They are negative, so they cannot collide
     * with the command numbers the menus report.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static Image screen;
    private static Graphics graphics;

    /** The game at its main menu: no level rated, every hint already seen, sound on, the same random numbers each time. */
    static void boot() throws Exception {
        // The emulator starts only once per JVM. Later calls only reset the shared static state
        // below.
        if (DCCrashers.instance == null) {
            Headless.main(new String[] { "--usesystemclassloader", "unnamed.DCCrashers" });
            // This waits at most 200 × 50 ms = 10 s for the main menu to exist.
            for (int i = 0; i < 200 && DCCrashers.menu == null; ++i) {
                Thread.sleep(50);
            }
            // The MIDlet's own loop is paused so that only step() advances frames. The sleep lets
            // a frame already under way finish first.
            DCCrashers.instance.pauseApp();
            Thread.sleep(200);
            screen = Image.createImage(DCCrashers.screenWidth, DCCrashers.screenHeight);
            graphics = screen.getGraphics();
        }
        // The seed is private, so it is set by reflection. This gives every test the same random
        // sequence.
        java.lang.reflect.Field seed = Level.class.getDeclaredField("randomSeed");
        seed.setAccessible(true);
        seed.setInt(null, 12345);
        Game.clearKeys();
        Game.soundOn = true;
        DCCrashers.arcadeMode = false;
        for (int i = 0; i < DCCrashers.levelRatings.length; ++i) {
            DCCrashers.levelRatings[i] = 0;
        }
        for (int i = 0; i < DCCrashers.hintSeen.length; ++i) {
            DCCrashers.hintSeen[i] = true;
        }
        DCCrashers.setScreen(0);
    }

    static void press(int key) {
        // The key goes in twice, with 0 and then 1 as its second value, so one press is complete
        // within the next step.
        Game.keys.addElement(new int[] { key, 0 });
        Game.keys.addElement(new int[] { key, 1 });
    }

    static void step(int frames) {
        for (int i = 0; i < frames; ++i) {
            // 33 ms per frame is about 30 frames a second.
            DCCrashers.update(33);
            DCCrashers.render(graphics);
        }
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so that pixels compare as plain 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    /** From the main menu: Play (or Arcade), then the level; one key a frame, as a menu step drops the keys queued after it. */
    static void chooseLevel(boolean arcade, int level) {
        if (arcade) {
            press(DOWN);
            step(1);
        }
        press(FIRE);
        step(1);
        for (int i = 0; i < level; ++i) {
            press(DOWN);
            step(1);
        }
        press(FIRE);
        step(1);
    }

    /** Swings at every dropped ball on its way down, as a player would, until the round leaves phase 1. */
    static void playSwing(int frames) {
        boolean swung = false;
        for (int i = 0; i < frames && DCCrashers.gameState == DCCrashers.SWING && GameScene.phase <= 1; ++i) {
            // Positions are 16.16 fixed point, so the shift gives whole pixels. Here the swing
            // window is y 56 to 69.
            int y = Level.playerSprite.y >> 16;
            if (!GameScene.batted && y > 55 && y < 70 && !swung) {
                press(FIRE);
                swung = true;
            }
            // Clearing this once a ball is batted lets the next dropped ball get its own swing.
            swung &= !GameScene.batted;
            step(1);
        }
    }

    /** The swing round of a level is loaded, then the race starts with the given shots. */
    static void enterRace(int level, int shots) {
        DCCrashers.currentLevel = level;
        // This sets every upgrade bit below the level's third record value. For example, 3 gives
        // 0b111 = 7.
        DCCrashers.upgrades = (1 << Level.levelRecords[level][2]) - 1;
        DCCrashers.openScreen(DCCrashers.SWING);
        Level.shotCount = shots;
        Level.shotHasItem = new boolean[shots + 1];
        Level.shotAmmo = new int[shots + 1];
        RaceController.attemptsLeft = shots;
        DCCrashers.openScreen(DCCrashers.RACE);
    }

    /** Jumps off the ledge the given frames after each run starts, until the race leaves state 1. */
    static void playRace(int[] launches, int frames) {
        int run = 0;
        int shot = 0;
        for (int i = 0; i < frames && DCCrashers.gameState == DCCrashers.RACE && RaceController.state <= 2; ++i) {
            if (RaceController.state == 1 && Level.turnState == 0) {
                // run counts frames spent in state 1 with turnState 0. Shots past the end of
                // launches reuse its last entry.
                if (++run == launches[Math.min(shot, launches.length - 1)]) {
                    press(FIRE);
                    ++shot;
                }
            } else {
                run = 0;
            }
            step(1);
        }
    }

    /** Steps until the race reaches a state. */
    static void stepUntil(int raceState, int frames) {
        for (int i = 0; i < frames && RaceController.state != raceState; ++i) {
            step(1);
        }
    }
}
