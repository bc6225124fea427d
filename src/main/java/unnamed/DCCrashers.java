/*
 * Runs the game as a MIDlet. startApp builds one full-screen canvas and starts a loop thread that,
 * under the shared lock, steps update and then render roughly every 33 ms before flushing the
 * picture. Key events arrive on the UI thread, are queued in Game.keys under the same lock, and
 * are drained at the start of each update, so input is only acted on inside the loop. gameState
 * chooses who gets each frame: values below SWING are menu screens built by setScreen, while SWING
 * and RACE are rounds started by openScreen. Menus return command numbers that command turns into
 * screen changes, level starts, settings and saves, all kept in one record-store record.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** The MIDlet: starts the game, runs its loop on a full-screen canvas and joins the menus and rounds. */
public final class DCCrashers extends MIDlet {
    /**
     * Round states, numbered above every menu screen so handleKey can treat gameState < SWING as a
     * menu.
     */
    public static final int SWING = 1001;
    public static final int RACE = 1002;
    /**
     * Key codes that handleKey compares against for the left and right soft keys; they become
     * slots 0 and 1 of softKeys.
     */
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    /** Resource id of spriteData[0]; entry i is SPRITE_BASE + i. */
    private static final int SPRITE_BASE = 4 << 16;
    /**
     * start reads this many animations; indexes 106, 107 and 108 become the menu arrows and the
     * panel frame.
     */
    private static final int SPRITE_COUNT = 109;
    /**
     * Commands from this value up open a level: command 300 + i opens level i, so 301 opens level
     * 1.
     */
    private static final int LEVEL_COMMAND = 300;
    /**
     * Name of the record store holding the single progress record.
     */
    private static final String STORE = "DCCrashers";
    public static DCCrashers instance;
    public static GameCanvas canvas;
    /**
     * Guards Game.keys and each update and render, because the key callbacks run on the UI thread
     * and the loop runs on its own thread.
     */
    public static final Object lock = new Object();
    /**
     * The loop thread runs while this is true; pauseApp and destroyApp clear it, and startApp sets
     * it again before starting a new thread.
     */
    private static boolean running;
    /**
     * Defaults only; startApp replaces both with the canvas size once full-screen mode is on.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    /**
     * 0 to 3 are menu screens (see setScreen); SWING and RACE are rounds.
     */
    public static int gameState;
    /**
     * Milliseconds summed over every frame, each capped at 100 by the loop.
     */
    public static int frameTime;
    public static int introTimer;
    /**
     * Bits set by handleKey: 0x200 for a soft key and 0x10 for fire; a release never clears them.
     */
    public static int keyState;
    public static short[][] spriteData;
    public static FontAdapter[] fonts;
    /**
     * Index into Level.levelRecords and levelRatings, set by a level command.
     */
    public static int currentLevel;
    /**
     * One entry per level, sized by start from the level file; each value is a star count from 0
     * to 3, since setScreen cuts "***" to that length.
     */
    public static int[] levelRatings;
    /**
     * Low-bit mask: a level with n upgrades gets (1 << n) - 1.
     */
    public static int upgrades;
    public static boolean arcadeMode;
    /**
     * 32 flags, saved and loaded as one byte each.
     */
    public static boolean[] hintSeen = new boolean[32];
    public static boolean parallaxEnabled;
    public static boolean customTileSize;
    public static boolean breakEffects;
    public static boolean gaugeEnabled;
    public static boolean hasTrail;
    public static boolean facingRight;
    public static MenuView menu;
    /**
     * Text ids of the left and right soft-key labels on the current menu screen; they double as
     * the commands those keys send.
     */
    private static int[] softKeys = new int[2];
    private static String hint;
    private static int hintTimer;

    protected void startApp() {
        // Only the first call builds the game; a resume after pauseApp just shows the canvas again
        // and starts a new loop thread.
        if (instance == null) {
            instance = this;
            canvas = new Screen();
            canvas.setFullScreenMode(true);
            // Read after setFullScreenMode so the size covers the whole screen.
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();
            start();
        }
        Display.getDisplay(this).setCurrent(canvas);
        running = true;
        new Thread((Screen) canvas).start();
    }

    protected void pauseApp() {
        running = false;
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        Game.stopSounds();
    }

    /** Loads what every screen shares and shows the main menu. */
    public static void start() {
        int[] ids = new int[SPRITE_COUNT];
        for (int i = 0; i < SPRITE_COUNT; ++i) {
            ids[i] = SPRITE_BASE + i;
        }
        // Animation i is resource SPRITE_BASE + i, so spriteData[i] matches ids[i].
        spriteData = Sprite.loadFrames(ids);
        fonts = new FontAdapter[] {
                new FontAdapter(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)),
                new FontAdapter(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)) };
        // Any exception while reading the level file is dropped; the count below then comes from
        // whatever Level.levelRecords already holds.
        try {
            Level.loadLevel(Game.getResource(131078), 0, true, 0);
        } catch (Exception e) {
        }
        // Counts the records up to the first null; that count fixes the size of levelRatings and
        // of the saved record.
        int levels = 0;
        while (levels < Level.levelRecords.length && Level.levelRecords[levels] != null) {
            ++levels;
        }
        levelRatings = new int[levels];
        Level.initLevel();
        Level.loadOffscreen();
        Level.setPanelFrame(new Sprite(spriteData[108], false));
        MenuView.setDefaultFonts(fonts[0], fonts[1], fonts[1]);
        MenuView.setDefaultArrows(new Sprite(spriteData[106], false), new Sprite(spriteData[107], false));
        // Must follow the sizing of levelRatings, because loadProgress fills the array by its
        // length and finds the hint bytes after it.
        loadProgress();
        setScreen(0);
    }

    /** The full-screen canvas: queues the keys and runs the loop at about 30 frames a second. */
    private static final class Screen extends GameCanvas implements Runnable {
        Screen() {
            // false keeps keyPressed and keyReleased being called, which is the only way keys
            // reach the game.
            super(false);
        }

        protected void keyPressed(int key) {
            queueKey(key, 0);
        }

        protected void keyReleased(int key) {
            queueKey(key, 1);
        }

        /**
         * event is 0 for a press and 1 for a release; the pair is what update later hands to
         * handleKey.
         */
        private void queueKey(int key, int event) {
            synchronized (lock) {
                Game.keys.addElement(new int[] { key, event });
            }
        }

        public void run() {
            Graphics graphics = getGraphics();
            long last = System.currentTimeMillis();
            while (running) {
                long now = System.currentTimeMillis();
                // Caps the step at 100 ms, so after a 2 s stall the next frame advances only 100
                // ms.
                int delta = (int) Math.min(now - last, 100);
                last = now;
                // The lock stops key callbacks from adding to the queue while a frame reads it,
                // and keeps update and render on the same state.
                synchronized (lock) {
                    update(delta);
                    render(graphics);
                }
                flushGraphics();
                // Sleeps out the rest of a 33 ms frame, with a floor of 5 ms: a 20 ms frame sleeps
                // 13 ms and a 40 ms frame sleeps 5 ms.
                Game.pause((int) Math.max(5, 33 - (System.currentTimeMillis() - now)));
            }
        }
    }

    /** One frame: the queued keys, then the screen shown. */
    public static void update(int delta) {
        frameTime += delta;
        // Drains the queue oldest first, removing each event before it is handled, so a handler
        // that calls Game.clearKeys also ends this loop.
        while (!Game.keys.isEmpty()) {
            int[] event = (int[]) Game.keys.elementAt(0);
            Game.keys.removeElementAt(0);
            handleKey(event[0], event[1]);
        }
        if (gameState == SWING) {
            GameScene.update(delta);
        } else if (gameState == RACE) {
            RaceController.update(delta);
        } else {
            // A menu returns {?, command} once an item is chosen; only action[1] is used.
            int[] action = menu.update(delta);
            if (action != null) {
                command(action[1]);
            }
        }
    }

    public static void render(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (gameState == SWING) {
            GameScene.render(graphics);
        } else if (gameState == RACE) {
            RaceController.render(graphics);
            // State 6 is the race's retry dialog: the soft-key strip is drawn over the race with
            // labels 202 and 203, the same ids handleKey sends for those keys.
            if (RaceController.state == 6) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(16225024);
                graphics.fillRect(0, screenHeight - Game.getBottomReserve(), screenWidth, Game.getBottomReserve());
                drawSoftKeys(graphics, 202, 203);
            }
        } else {
            graphics.setColor(16225024);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            fonts[0].drawString(graphics, Game.getText(1), screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
            menu.paint(graphics);
            // Reset because menu.paint may leave a narrower clip than the soft-key labels need.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawSoftKeys(graphics, softKeys[0], softKeys[1]);
        }
    }

    /** The soft keys' labels (text ids) at the bottom left and right. */
    private static void drawSoftKeys(Graphics graphics, int left, int right) {
        graphics.setColor(0);
        // One pixel below the top of the bottom strip, whose height is Game.getBottomReserve().
        int y = screenHeight - Game.getBottomReserve() + 1;
        fonts[1].drawString(graphics, Game.getText(left), 2, y, Graphics.TOP | Graphics.LEFT);
        fonts[1].drawString(graphics, Game.getText(right), screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
    }

    // fire launches in the rounds; menus and the race's retry dialog get the keys themselves;
    // keyState keeps a press until its reader or Game.clearKeys drops it
    private static void handleKey(int key, int event) {
        int slot = key == SOFT_LEFT ? 0 : key == SOFT_RIGHT ? 1 : -1;
        // Fire is any non-soft key whose game action maps to '5'.
        boolean fire = slot < 0 && Game.getPressedKey(key) == '5';
        int bit = slot >= 0 ? 0x200 : fire ? 0x10 : 0;
        // Menus get the keys below SWING; in a race only the retry dialog (state 6) does, and
        // swing rounds get none.
        MenuView target = gameState < SWING ? menu : null;
        if (gameState == RACE && RaceController.state == 6) {
            target = Level.menuPanel;
        }
        // A release reaches only a menu or the dialog and never a soft key; it does not clear
        // keyState.
        if (event == 1) {
            if (target != null && slot < 0) {
                target.handleKey(key, 1);
            }
            return;
        }
        keyState |= bit;
        if (target != null) {
            if (slot >= 0) {
                // In a race, soft key slot 0 or 1 becomes command 202 or 203; on a menu screen it
                // becomes the screen's soft-key command; 3 is the mode used for soft keys.
                target.handleKey(gameState == RACE ? 202 + slot : softKeys[slot], 3);
            } else {
                target.handleKey(key, 0);
            }
            // update only ticks a menu when gameState < SWING, so the race dialog is polled here
            // with a zero delta to act on the choice straight away.
            if (gameState == RACE) {
                int[] action = target.update(0);
                if (action != null) {
                    command(action[1]);
                }
            }
        } else if (gameState == SWING) {
            // Any press during the swing round closes the hint; fire is OR'ed in so it stays set
            // until GameScene clears it.
            dismissHint();
            GameScene.firePressed |= fire;
        } else if (fire) {
            RaceController.firePressed = true;
        }
    }

    private static void command(int command) {
        if (command >= LEVEL_COMMAND) {
            currentLevel = command - LEVEL_COMMAND;
            // Column 2 of the level record is the upgrade count: 3 gives 7, bits 0 to 2.
            upgrades = (1 << Level.levelRecords[currentLevel][2]) - 1;
            openScreen(SWING);
        } else if (command == 3 || command == 4) {
            // Both the play and arcade items lead to the level list; only this line sets
            // arcadeMode.
            arcadeMode = command == 4;
            setScreen(1);
        } else if (command == 5) {
            setScreen(3);
        } else if (command == 6) {
            instance.destroyApp(true);
            instance.notifyDestroyed();
        } else if (command == 7) {
            // Option value 0 means sound on; the setting is saved at once.
            Game.soundOn = menu.getValue(0) == 0;
            saveProgress();
        } else if (command == 11) {
            setScreen(0);
        } else if (command == 202) {
            openScreen(SWING);
        } else if (command == 203) {
            setScreen(1);
        }
    }

    /** Menu screens: 0 main menu, 1 and 2 the level list, 3 options. */
    public static void setScreen(int screen) {
        Game.stopSounds();
        dismissHint();
        gameState = screen;
        // A new MenuView each time, so focus starts at item 0; unless changed below, the left soft
        // key is 10 and the right is 11, which leads back to the main menu.
        menu = new MenuView();
        softKeys[0] = 10;
        softKeys[1] = 11;
        if (screen == 0) {
            softKeys[1] = 6;
            // Items use text ids 3 to 6 and send the same numbers as commands, which command
            // handles as play, arcade, options and exit.
            menu.initialize(0, 4, 1);
            for (int i = 0; i < 4; ++i) {
                menu.setItem(i, 0, Game.getText(3 + i), null, 3 + i);
            }
        } else if (screen == 3) {
            menu.initialize(0, 2, 1);
            menu.setOptionWidgetItem(0, Game.getText(7), null, new String[] { Game.getText(8), Game.getText(9) }, null, 7);
            menu.setValue(0, Game.soundOn ? 0 : 1);
            menu.setItem(1, 0, Game.getText(11), null, 11);
        } else {
            // Opens level 0 plus each level after a rated one, stopping at the first unrated:
            // ratings {3, 1, 0, 0} give 3 entries, {0, 0, 0, 0} give 1.
            int open = 1;
            while (open < levelRatings.length && levelRatings[open - 1] > 0) {
                ++open;
            }
            menu.initialize(0, open, 1);
            for (int i = 0; i < open; ++i) {
                String stars = "***".substring(0, levelRatings[i]);
                menu.setItem(i, 0, Game.getText(12) + " " + (i + 1) + " " + stars, null, LEVEL_COMMAND + i);
            }
        }
        menu.setCommandKey(softKeys[0], 0);
        menu.setCommandKey(softKeys[1], 1);
        // The list starts under the title line drawn in fonts[0], with 4 px of gap.
        int top = fonts[0].getHeight() + 4;
        layoutMenu(menu, 0, top, screenWidth, screenHeight - top);
    }

    /** Starts a round: SWING or RACE, its setup steps run to the end. */
    public static void openScreen(int state) {
        // gameState is set before setup, so the setup steps already run as the new round.
        gameState = state;
        dismissHint();
        int step = 0;
        if (state == RACE) {
            // Calls setupStep with 0, 1, 2 and so on until it returns true, so the whole setup
            // finishes inside this call.
            while (!RaceController.setupStep(step++)) {
            }
        } else {
            while (!GameScene.setupStep(step++)) {
            }
        }
    }

    /** The race entry of the current level in the level file. */
    public static int raceEntry() {
        // Level record columns: 0 holds the swing entry, 1 the race entry and 2 the upgrade count.
        return Level.levelRecords[currentLevel][1];
    }

    /** The swing entry of the current level in the level file. */
    public static int swingEntry() {
        return Level.levelRecords[currentLevel][0];
    }

    public static void resetKeys() {
        Game.clearKeys();
    }

    public static void showHint(String text) {
        hint = text;
        // Resetting the timer makes the box slide in again from the bottom.
        hintTimer = 0;
    }

    public static void tick(int delta) {
        // Only advances the slide timer; drawOverlay counts no more than 300 ms of it.
        hintTimer += delta;
    }

    public static void dismissHint() {
        hint = null;
    }

    /** The hint's message box, sliding up from the bottom. */
    public static void drawOverlay(Graphics graphics) {
        if (hint == null) {
            return;
        }
        FontAdapter font = fonts[1];
        String[] lines = MenuView.wrapText(hint, font, screenWidth - 12);
        int height = lines.length * font.getHeight() + 6;
        // Slides up over 300 ms: for a 30 px box at 150 ms, y = 220 - 30 * 150 / 300 = 205; from
        // 300 ms on, the box rests at 190.
        int y = screenHeight - height * Math.min(hintTimer, 300) / 300;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(15854017);
        graphics.fillRect(2, y, screenWidth - 4, height);
        graphics.setColor(0);
        // drawRect covers one pixel more than its width and height, so the smaller sizes keep the
        // outline on the filled area, from x = 2 to screenWidth - 3.
        graphics.drawRect(2, y, screenWidth - 5, height - 1);
        for (int i = 0; i < lines.length; ++i) {
            // Text sits 4 px inside the box edge and 3 px below its top, one font height per line.
            font.drawString(graphics, lines[i], 6, y + 3 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawWrapped(Graphics graphics, FontAdapter font, String text, int x, int y, int width) {
        String[] lines = MenuView.wrapText(text, font, width);
        for (int i = 0; i < lines.length; ++i) {
            font.drawString(graphics, lines[i], x, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The round's opening: bands of curtain that open as progress goes from 0 to 256. */
    public static void drawCurtain(Graphics graphics, int progress, int bands) {
        // The +1 covers the rounding of the division: 220 px in 4 bands gives 56 px bands. At
        // progress 128 each band shows a 28 px strip centred at offset (56 - 28) >> 1 = 14.
        int band = screenHeight / bands + 1;
        int cover = band * (256 - Math.min(progress, 256)) >> 8;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16225024);
        for (int i = 0; i < bands; ++i) {
            graphics.fillRect(0, i * band + (band - cover >> 1), screenWidth, cover);
        }
    }

    /** A text panel (MenuView list type 1). */
    public static MenuView createDialog(String title, String text) {
        MenuView panel = new MenuView();
        // List type 1 with a single item of kind 1 holding the text; its command -1 is below every
        // number that command handles.
        panel.initialize(1, 1, 1);
        if (title != null) {
            panel.setTitle(title, null, 1);
        }
        panel.setItem(0, 1, text, null, -1);
        panel.setFonts(fonts[0], fonts[1], fonts[1]);
        // Takes the middle half of the screen's height, with 10 px margins at the sides.
        layoutMenu(panel, 10, screenHeight >> 2, screenWidth - 20, screenHeight >> 1);
        return panel;
    }

    public static void layoutMenu(MenuView panel, int x, int y, int width, int height) {
        panel.setLocation(x, y, width, height);
    }

    public static void playEffect(int id) {
        // Loop count 1 plays the effect once; Game.startSound does nothing while sound is off.
        Game.startSound(id, 1);
    }

    /** The swing round's music. */
    public static void prepareRound() {
        Game.stopSounds();
        // Loop count 0 repeats the music until stopSounds; earlier sounds are stopped first.
        Game.startSound(9, 0);
    }

    public static void onLaunch() {
        playEffect(65553);
    }

    public static void onCatch() {
        playEffect(131073);
    }

    /** Ratings, hints seen and the sound setting, as one record. */
    public static void saveProgress() {
        // Layout: one rating byte per level, then 32 hint bytes, then the sound flag; with 4
        // levels that is 37 bytes, with sound at index 36.
        byte[] record = new byte[levelRatings.length + hintSeen.length + 1];
        for (int i = 0; i < levelRatings.length; ++i) {
            record[i] = (byte) levelRatings[i];
        }
        for (int i = 0; i < hintSeen.length; ++i) {
            record[levelRatings.length + i] = (byte) (hintSeen[i] ? 1 : 0);
        }
        record[record.length - 1] = (byte) (Game.soundOn ? 1 : 0);
        try {
            // The store is created if missing; its first added record gets id 1, which every later
            // save overwrites. Any failure is dropped.
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void loadProgress() {
        try {
            // With false, opening fails when no store exists, so a first run keeps the defaults.
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            // Reads by the current levelRatings length, matching the layout of saveProgress; an
            // exception partway leaves the values already set.
            for (int i = 0; i < levelRatings.length; ++i) {
                levelRatings[i] = record[i];
            }
            for (int i = 0; i < hintSeen.length; ++i) {
                hintSeen[i] = record[levelRatings.length + i] != 0;
            }
            Game.soundOn = record[record.length - 1] != 0;
        } catch (Exception e) {
        }
    }
}
