/*
 * Runs the whole game application on one background thread that steps a byte-valued state machine:
 * it loads resources behind a progress form, times two logo screens, animates the menu and
 * selection screens, reveals the mission briefing text and calls into GameBoard each pass while
 * playing. An anonymous FullCanvas built in run paints whichever screen the state selects. It
 * turns key presses into state-specific moves plus a shared select action that goes through
 * commandAction, which picks the next state. setState applies each state's side effects (loading
 * or dropping images, starting clips, swapping commands) before recording the state, so every
 * screen relies on it for what it paints. Options and high scores persist in two record stores,
 * and tone clips play one at a time through static sound helpers.
 */
package com.calrator.game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.GameBoard;
import unnamed.ScrollList;
import unnamed.SpriteSheet;

/**
 * Runnable supplies the main loop thread started in startApp; SoundListener lets every loaded clip
 * report back when it stops, so the current-clip field can be cleared.
 */
public class GameMidlet extends MIDlet implements
        CommandListener,
        Runnable,
        SoundListener {
    /**
     * Only the values of these codes matter. The two logo states and the menu must stay
     * consecutive, because the loop leaves a logo screen with state + 1: the publisher logo goes
     * to the developer logo, and that goes to the menu.
     */
    private static final byte STATE_START_PRESENTS = 0;
    private static final byte STATE_START_LOGO = 1;
    private static final byte STATE_MENU = 3;
    private static final byte STATE_INSTRUCTIONS = 4;
    private static final byte STATE_ABOUT = 5;
    private static final byte STATE_OPTIONS = 6;
    private static final byte STATE_SCORES = 8;
    private static final byte STATE_PLAY = 9;
    private static final byte STATE_DIFFICULTY = 10;
    private static final byte STATE_LEVEL_SELECT = 11;
    private static final byte STATE_PAUSED = 12;
    private static final byte STATE_QUIT_CONFIRMATION = 15;
    private static final byte STATE_GAME_OVER = 16;
    private static final byte STATE_LEVEL_INTRO = 17;
    private static final byte STATE_PAUSED_FROM_OPTIONS = 7;
    private static final byte STATE_IN_HIGH_SCORES = 18;
    private static final byte STATE_ANGELS = 19;
    private static final byte STATE_START_CS_LOGO = 2;

    /**
     * Read by the loop thread, paint, keyPressed and commandAction. setState writes it last, after
     * the target state's resources are prepared.
     */
    private byte state;
    private Display display;
    private Thread thread;
    /**
     * Created in the loop's first state, so it is null until then. The opening
     * setState(STATE_START_PRESENTS) does not touch it, because that state requests no repaint.
     */
    public FullCanvas canvas;
    private ScrollList soundMenu;
    private ScrollList pauseMenu, quitMenu, gameOverMenu;
    private ScrollList difficultyMenu;
    /**
     * Set by any key or select command during the briefing, or by the text reveal once the script
     * runs out; the loop then starts play.
     */
    private boolean introDone;

    private static int expirySeconds = 30 * 24 * 60 * 60;

    private Image titleTop, titleAngels;
    private Image background;
    /**
     * Cycles 0, 1, 2 every 100 ms from the clock and nudges the arrows on the selection screens by
     * that many pixels.
     */
    private byte animFrame;
    private boolean repaintRequested;

    private static Command exitCommand;
    private static Command selectCommand;
    private static Command doneCommand;
    private static Command backCommand;
    private static Command cancelCommand;
    private static Command pauseCommand;
    /**
     * Clock time in milliseconds at which the current logo screen ends; entering either logo state
     * sets it 2000 ms ahead.
     */
    private long stateDeadline;
    /**
     * When true, the menu draws a plain white bar in place of the item label. It is set on
     * entering the menu and on every LEFT or RIGHT, and cleared by the next menu tick, so the
     * label blanks for one frame after each move.
     */
    private boolean titleBarVisible;

    /**
     * One entry per briefing line, built by loadIntro with the selected angel's name; each entry
     * is word-wrapped into textLines when its turn comes.
     */
    private String[] introScript;

    /**
     * Doubles as the level-select cursor, so browsing on that screen changes it before any level
     * starts; it stays within 0..2 through the modulo steps.
     */
    public byte currentLevel;

    /**
     * The order must match the case numbers in commandAction's STATE_MENU branch, and LEFT wraps
     * to the literal 6, so adding an item means changing both places.
     */
    private static final String[] menuItems = new String[]{
        "Play", "Instructions", "Difficulty", "Sound", "High Scores", "About", "Exit"};
    /**
     * Rows 0 to 2 describe the three levels. Row 3 is drawn in place of a locked level's text,
     * with only that level's title line drawn above it in grey.
     */
    public static final String[][] missionTexts = new String[][]{
        new String[]{
            "Mission 1", "Road Cyclone", "", "Tip: Jump on the boss", "to finish him."},
        new String[]{
            "Mission 2", "Death From Above", "", "Tip: Outlast the", "helicopter's", "attacks."},
        new String[]{
            "Mission 3", "Truck Stop", "", "Tip: Damage the truck", "with enemy", "bikes."},
        new String[]{"", "To unlock this", "mission, pass the", " previous mission."}};

    /**
     * The index of each name is the stored difficulty value: the difficulty menu is preset with
     * selectByValue(game.difficulty) and its selected value is written back as the difficulty.
     */
    public static final String[] difficultyNames = new String[]{
        "Easy",
        "Normal",
        "Hard"};


    /**
     * Menu cursor in 0..6, indexing menuItems and choosing the branch in commandAction.
     */
    private byte menuIndex;

    /**
     * Fonts shared as public statics; they are created once when the class loads.
     */
    public static final Font mediumFont = (Font.getFont (
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    public static final Font smallFont = (Font.getFont (
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    public static final Font smallBoldFont = (Font.getFont (
            Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    public static final Font mediumBoldFont = (Font.getFont (
            Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));


    /**
     * Ten scores, best first at index 0, persisted in the "ca_sc" store. highScoreAngels holds the
     * angel index for the entry at the same position.
     */
    private int[] highScoreValues;
    private byte[] highScoreAngels;
    /**
     * Row of the newest entry, which blinks on the score screen; -1 when the scores are opened
     * from the menu, so no row blinks.
     */
    public byte highScoreRank;
    /**
     * Cycles 0..10 on the score screens. The newest row is hidden while it is 5 or more, so it
     * disappears for 6 of every 11 ticks.
     */
    public int blinkCounter;
    /**
     * First visible score row. Four rows show out of ten, so it stays in 0..6.
     */
    private byte scrollPos;

    /**
     * Index 0..2 into angelProfiles; row 0 of a profile is the name used in the briefing text and
     * in angelPair.
     */
    public byte selectedAngel;
    public static final String[][] angelProfiles = new String[][]{
        new String[]{"Hope", "Sexy, streetwise and", "always ready for fun,", "Hope is the toughest", "of the angels."},
        new String[]{"Sandra", "An astute young woman", "with a need for speed,",
            "Sandra is the fastest", "of the angels."},
        new String[]{"Mira", "A jack of all trades", "and master of several,",
            "Mira is the most agile", "of the angels."}};

    /**
     * Clips in the order they are stored in the sound resource; a clip's position is the id passed
     * to playSound.
     */
    private static Sound[] sounds;
    /**
     * The clip playing now, or null once it has been stopped or has reported that it stopped.
     */
    private static Sound currentSound;
    /**
     * Last id started by playSound. stopSound keeps it, so resumeSound can restart that clip; it
     * stays -1 until a clip first plays.
     */
    private static byte currentSoundIndex = -1;

    private Image publisherLogo, developerLogo;
    /**
     * Set only by typing the matching digit sequence on the main menu.
     */
    public boolean invulnerable;
    /**
     * Digits typed on the main menu so far, with keyCount giving how many. The buffer is sized to
     * the longer of the two sequences.
     */
    public int[] keyBuffer;
    public int keyCount;

    /**
     * The two sequences the typed digits are matched against, one position at a time.
     */
    private static final byte[] invulnerableCode = new byte[]{2, 4, 2, 7, 5, 4, 3};
    private static final byte[] unlockCode = new byte[]{2, 6, 7, 5, 3, 9, 0};

    /**
     * Shown centred on the menu while messageTimer is above zero; the timer drops by one each menu
     * tick from 30.
     */
    public String message;
    public int messageTimer;

    /**
     * One generator shared by the whole program, reseeded from the clock when the MIDlet is
     * constructed.
     */
    public static Random random = new Random();

    /**
     * Highest level index that can be started; any level above it shows the locked text. It is
     * persisted with the options.
     */
    private byte unlockedLevels;

    /**
     * Persisted option. playSound does nothing while it is false.
     */
    public static boolean soundOn;

    /**
     * Y position of each wrapped briefing line. Its length fixes how many lines one script entry
     * can wrap to, and sizes textLines and textRevealCounts.
     */
    private static final int[] textLineYs = new int[]{
        80, 95, 110
    };
    private static final Font textFont = Font.getFont (
            Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_SMALL);
    private Image introImage;
    /**
     * Wrapped text of the current script entry; a null entry means the entry wrapped to fewer
     * lines.
     */
    private String[] textLines = new String[textLineYs.length];
    /**
     * How many leading characters of each wrapped line paint shows; the reveal grows these one per
     * tick.
     */
    private int[] textRevealCounts = new int[textLineYs.length];
    /**
     * Index of the script entry on screen. loadIntro sets it to -1 so that the first layout pass
     * pre-increments it to 0.
     */
    private byte lineIndex;
    private byte delayTicks;
    /**
     * Ticks spent after every wrapped line of an entry has been revealed; at 10 the next entry is
     * requested.
     */
    private int pauseTicks;
    /**
     * Tells the loop to advance lineIndex and wrap the next script entry on its next pass.
     */
    private boolean needsLayout;
    /**
     * Which wrapped line the reveal is currently growing.
     */
    private byte currentTextLine;
    /**
     * When set, the next resumeSound call only clears the flag and returns.
     */
    public static boolean suppressSound;
    public static GameMidlet instance;

    /**
     * faces is used only by the score screens and portraits only by the angel screen. Both are
     * dropped before a level starts to free memory.
     */
    private SpriteSheet faces;
    private SpriteSheet portraits;
    private GameBoard game;

    /**
     * Exposes the running MIDlet through a static field, seeds the shared generator and builds the
     * commands. The canvas and game are not created here but on the loop thread.
     */
    public GameMidlet() {
        GameMidlet.instance = this;
        random.setSeed(System.currentTimeMillis());
        keyBuffer = new int[invulnerableCode.length];
        display = Display.getDisplay(this);
        createCommands();
    }

    /**
     * Runs on first start and on every resume. The thread is created only once so the loop never
     * runs twice, and resumeSound restarts the last clip.
     */
    public void startApp() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        resumeSound();
    }

    /**
     * A level in progress is switched to the pause menu with Resume preselected. When the game is
     * not already stopped, markEnded is called first.
     */
    public void pauseApp() {
        if (state == STATE_PLAY) {
            if (!game.stopped) {
                game.markEnded();
            }
            pauseMenu.selectByValue(0);
            setState(STATE_PAUSED);
        }
        stopSound();
    }

    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        stopSound();
    }

    /**
     * The commands are static but rebuilt for each instance. Every one has the same type and
     * priority, because only the single command set by setCommands is kept.
     */
    private void createCommands() {
        exitCommand = new Command("Exit", Command.SCREEN, 1);
        selectCommand = new Command("Select", Command.SCREEN, 1);
        doneCommand = new Command("Done", Command.SCREEN, 1);
        backCommand = new Command("Back", Command.SCREEN, 1);
        cancelCommand = new Command("Cancel", Command.SCREEN, 1);
        pauseCommand = new Command("Pause", Command.SCREEN, 1);
    }

    /**
     * Removes all six commands, then adds at most one; the canvas's addCommand only stores the
     * command it is given. It also makes the canvas current again, which brings it back after an
     * instructions, about or alert screen.
     */
    private void setCommands(Command command) {
        canvas.removeCommand(exitCommand);
        canvas.removeCommand(selectCommand);
        canvas.removeCommand(doneCommand);
        canvas.removeCommand(backCommand);
        canvas.removeCommand(cancelCommand);
        canvas.removeCommand(pauseCommand);
        if (command != null) {
            canvas.addCommand(command);
        }
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
    }

    /**
     * Starting normally drops the menu graphics and loads the briefing for the target level. A
     * restart skips the briefing and starts the current level at once, ignoring targetLevel.
     */
    private void changeLevel(byte targetLevel, boolean restart) {
        if (!restart) {
            currentLevel = targetLevel;
            portraits = null;
            // Holding the canvas lock, which paint also holds, keeps a frame from being drawn
            // while the images are nulled and the state switches.
            synchronized (canvas) {
                background = titleAngels = titleTop = null;
                faces = null;
                loadIntro(currentLevel);
                setState(STATE_LEVEL_INTRO);
            }
        } else {
            // Drops the same menu graphics that setState(STATE_PLAY) clears, before startLevel
            // runs.
            portraits = faces = null;
            background = null;
            game.startLevel(currentLevel);
            setState(STATE_PLAY);
        }
    }

    /**
     * Called by the display for commands on the forms, and directly by keyPressed for the select
     * keys. Being synchronized on the MIDlet, which paint also locks, means a frame never sees a
     * half-made change.
     */
    public synchronized void commandAction(Command command, Displayable displayable) {
        switch (state) {
            case STATE_START_PRESENTS:
            case STATE_START_LOGO:
            case STATE_START_CS_LOGO:
                // Only the loading form's Exit acts here; the soft keys and FIRE on the logos do
                // nothing.
                if (command == exitCommand) {
                    quitGame();
                }
                break;
            case STATE_MENU:
                // Each case number must match the position of the item in menuItems.
                switch (menuIndex) {
                    case 0: //Play
                        setState(STATE_ANGELS);
                        break;

                    case 1: //Instructions
                        setState(STATE_INSTRUCTIONS);
                        break;

                    case 2: //Difficulty
                        setState(STATE_DIFFICULTY);
                        break;

                    case 3: //Sound
                        setState(STATE_OPTIONS);
                        break;

                    case 4: //High Scores
                        setState(STATE_SCORES);
                        break;

                    case 5: //About
                        setState(STATE_ABOUT);
                        break;

                    case 6: //Exit
                        quitGame();
                        break;
                }
                break;

            case STATE_OPTIONS:
            case STATE_PAUSED_FROM_OPTIONS: {
                // Value 0 is "On". The option is flipped and saved only when the choice differs
                // from the current setting; turning sound on restarts the last clip started.
                boolean newOptionOn = soundMenu.getSelectedValue() == 0;
                if (newOptionOn != soundOn) {
                    soundOn = !soundOn;
                    if (soundOn) {
                        playSound(currentSoundIndex);
                    } else {
                        stopSound();
                    }
                    saveOptions();
                }
                // The same sound menu serves both the main menu and the pause menu, so the return
                // state depends on which one opened it.
                if (state == STATE_PAUSED_FROM_OPTIONS) {
                    setState(STATE_PAUSED);
                } else {
                    setState(STATE_MENU);
                }
                break;
            }
            case STATE_INSTRUCTIONS:
            case STATE_ABOUT:
                // Leaving a form makes the canvas current again, and its show hook calls
                // resumeSound. The flag makes that call skip its one-second wait and restart, so
                // the clip started by setState(STATE_MENU) keeps playing.
                suppressSound = true;
                setState(STATE_MENU);
                break;

            case STATE_SCORES:
                setState(STATE_MENU);
                break;

            case STATE_IN_HIGH_SCORES:
                setState(STATE_GAME_OVER);
                break;

            case STATE_PLAY:
                // Any select key during play pauses the game, including FIRE, which keyPressed has
                // already passed to the game.
                setState(STATE_PAUSED);
                break;

            case STATE_LEVEL_INTRO:
                // The briefing is not ended here; the loop sees the flag on its next pass, then
                // switches to play and starts the level.
                introDone = true;
                break;

            case STATE_PAUSED: {
                // Values 0, 1 and 2 follow the pause menu's order: Resume, Sound, Quit.
                int index = pauseMenu.getSelectedValue();
                switch (index) {
                    case 0:
                        setState(STATE_PLAY);
                        break;
                    case 1:
                        setState(STATE_PAUSED_FROM_OPTIONS);
                        break;
                    case 2:
                        setState(STATE_QUIT_CONFIRMATION);
                        break;
                }
                break;
            }
            case STATE_QUIT_CONFIRMATION:
                switch (quitMenu.getSelectedValue()) {
                    case 0: //Quit
                        // Quitting releases the level's resources before the menu reloads its own
                        // graphics.
                        game.releaseLevel();
                        setState(STATE_MENU);
                        break;

                    case 1: //Don't quit
                        setState(STATE_PAUSED);
                        break;
                }
                break;
            case STATE_DIFFICULTY: {
                // The difficulty is saved only when the choice changes.
                byte previousDifficulty = game.difficulty;
                // The selected value is the difficulty itself, in the same order as
                // difficultyNames.
                if (previousDifficulty != difficultyMenu.getSelectedValue()) {
                    game.difficulty = (byte) difficultyMenu.getSelectedValue();
                    saveOptions();
                }
                setState(STATE_MENU);
                break;
            }
            case STATE_GAME_OVER: {
                // The level is released before every choice, including a replay, which starts it
                // again from scratch.
                game.releaseLevel();
                switch (gameOverMenu.getSelectedValue()) {
                    case 0: //Next Level
                        // Level 2 wraps to level 0 by taking (2 + 1) % 3.
                        changeLevel((byte) ((currentLevel + 1) % 3), false);
                        break;

                    case 1: //Replay Level
                        changeLevel(currentLevel, true);
                        break;

                    case 2: //Main Menu
                        setState(STATE_MENU);
                        break;
                }
                break;
            }
            case STATE_ANGELS:
                setState(STATE_LEVEL_SELECT);
                break;
            case STATE_LEVEL_SELECT:
                // Selecting a locked level does nothing, so the player stays on the level-select
                // screen.
                if (currentLevel <= unlockedLevels) {
                    changeLevel(currentLevel, false);
                }
                break;
        }
    }

    /**
     * Called at the end of a level. A win by the highest unlocked level unlocks the next one and
     * saves it; for example, winning level 0 with unlockedLevels at 0 raises it to 1. Losing
     * removes the menu's first item, so only two choices remain and the menu is drawn shorter.
     */
    public void onLevelEnd(boolean won) {
        if (won) {
            if (currentLevel == unlockedLevels) {
                unlockedLevels++;
                saveOptions();
            }
            gameOverMenu.setHeight(70);
        } else {
            gameOverMenu.setHeight(50);
            gameOverMenu.removeItem(0);
        }

        // A qualifying score is inserted and saved first, then the score screen shows it blinking
        // before the game-over menu.
        if (isHighScore(game.score)) {
            highScoreRank = addHighScore(game.score, selectedAngel);
            // Rank 2 shows rows 2 to 5. Rank 8 is clamped to 6, which shows rows 6 to 9 with the
            // new entry third.
            scrollPos = (byte) Math.min(6, highScoreRank);
            setState(STATE_IN_HIGH_SCORES);
        } else {
            setState(STATE_GAME_OVER);
        }
    }

    /**
     * Each pass of the loop runs one tick of the current state and has no sleep of its own. The
     * states that repaint wait in serviceRepaints until the frame is drawn, which paces the loop.
     * An exception from any state leaves the loop and ends the thread.
     */
    public void run() {
        setState(STATE_START_PRESENTS);
        try {
            Gauge progress;
            while (true) {
                if (repaintRequested) {
                    repaintRequested = false;
                    repaintCanvas();
                }

                switch (state) {
                    case STATE_START_PRESENTS: {
                        // The gauge has ten steps and is advanced at fixed points as each group of
                        // resources finishes loading.
                        final int PHASE_COUNT = 10;
                        progress = new Gauge("", false, PHASE_COUNT, 0);
                        Form loadingForm = new Form("");
                        loadingForm.addCommand(exitCommand);
                        loadingForm.setCommandListener(this);
                        loadingForm.append("Loading\nCharlie's Angels: Road Cyclone\n");
                        loadingForm.append(progress);
                        display.setCurrent(loadingForm);
                        progress.setValue(2);

                        // The anonymous canvas reads and writes the enclosing MIDlet's fields
                        // directly. It paints by state and turns keys into moves or select
                        // actions.
                        canvas = new FullCanvas() {
                            // FullCanvas does not accept commands, so they are only stored here
                            public CommandListener listener;
                            public Command command;

                            // The canvas becoming visible again restarts the last clip.
                            public void showNotify() {
                                onShow();
                            }

                            // Sound stops whenever the canvas is hidden. A level in progress is
                            // also paused, the same way as when the application itself is paused.
                            public void hideNotify() {
                                onHide();
                                if (state == STATE_PLAY) {
                                    pauseApp();
                                }
                            }

                            // Keeps only the latest command, so setCommands' remove-then-add
                            // sequence leaves exactly the one it adds.
                            public void addCommand(Command newCommand) {
                                command = newCommand;
                            }

                            public void setCommandListener(CommandListener newListener) {
                                listener = newListener;
                            }

                            // The two title images are centred on x 64. The lower one is
                            // bottom-aligned to the 128-pixel screen by subtracting its height.
                            private void drawTitleScreen(Graphics g) {
                                g.drawImage(
                                        background, 0, 0, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(
                                        titleTop, 64, 3, Graphics.TOP | Graphics.HCENTER);
                                g.drawImage(
                                        titleAngels,
                                        64,
                                        128 - titleAngels.getHeight(),
                                        Graphics.TOP | Graphics.HCENTER);
                            }

                            // Draws four rows starting at scrollPos. Each row shows its rank, the
                            // angel's face from faces and the score right-aligned at x 116.
                            private void drawHighScores(Graphics g) {
                                int[] scores = highScoreValues;
                                byte[] angels = highScoreAngels;
                                g.setFont(mediumFont);
                                g.drawImage(background, 0, 0, 0);
                                g.setColor(0xffffff);
                                g.drawString(
                                        "High Scores",
                                        64,
                                        2,
                                        Graphics.TOP | Graphics.HCENTER);
                                for (int i = scrollPos;
                                        i < scrollPos + 4;
                                        i++) {
                                    // The i < 10 test keeps the window inside the ten entries. The
                                    // newest entry is skipped during the hidden half of the blink.
                                    if (i < 10 &&
                                            (i != highScoreRank || blinkCounter < 5)) {
                                        // Rows are 25 pixels apart. With scrollPos 0, rows 0 to 3
                                        // land at y 26, 51, 76 and 101, just below the title.
                                        int y = (i - scrollPos + 1) * 25 + 1;
                                        g.drawString(
                                                (i + 1) + ":",
                                                15,
                                                y,
                                                Graphics.TOP | Graphics.HCENTER);
                                        // Maps angel index 0, 1 and 2 to face frames 3, 1 and 2.
                                        final short[] portraitFrames = new short[]{
                                            3,
                                            1,
                                            2};
                                        faces.drawFrame(
                                                g,
                                                portraitFrames[angels[i]],
                                                30,
                                                y - 4,
                                                false);
                                        g.drawString(
                                                "" + scores[i],
                                                116,
                                                y,
                                                Graphics.TOP | Graphics.RIGHT);
                                    }
                                }
                            }

                            // Takes the canvas lock (the method is synchronized), then the MIDlet
                            // lock. Any exception while drawing is swallowed, so a null image in a
                            // state whose resources were dropped just ends that frame early.
                            public synchronized void paint(Graphics g) {
                                synchronized (GameMidlet.this) {
                                    try {
                                        switch (state) {
                                            case STATE_START_LOGO: case STATE_START_CS_LOGO: {
                                                g.setColor (0xFFFFFF);
                                                g.fillRect (0, 0, 128, 128);
                                                // Until both logos are loaded, the logo states show
                                                // only a white screen.
                                                if (publisherLogo != null && developerLogo != null) {
                                                    g.drawImage(
                                                            state == STATE_START_LOGO
                                                                    ? publisherLogo
                                                                    : developerLogo,
                                                            64,
                                                            64,
                                                            Graphics.VCENTER | Graphics.HCENTER);
                                                }
                                                break;
                                            }
                                            case STATE_OPTIONS: {
                                                drawTitleScreen(g);
                                                soundMenu.paint(g);
                                                break;
                                            }
                                            // When opened from the pause menu, the sound menu is
                                            // drawn over the frozen game instead of the title
                                            // screen.
                                            case STATE_PAUSED_FROM_OPTIONS: {
                                                game.paint(g);
                                                soundMenu.paint(g);
                                                break;
                                            }
                                            case STATE_SCORES: case STATE_IN_HIGH_SCORES: {
                                                drawHighScores(g);
                                                break;
                                            }
                                            // The about screen is a Form, so the canvas has
                                            // nothing to draw in this state.
                                            case STATE_ABOUT: {
                                                break;
                                            }
                                            case STATE_PLAY: {
                                                game.paint(g);
                                                break;
                                            }
                                            case STATE_DIFFICULTY: {
                                                drawTitleScreen(g);
                                                difficultyMenu.paint(g);
                                                break;
                                            }
                                            case STATE_LEVEL_INTRO: {
                                                g.setColor (0);
                                                g.fillRect (0, 0, 128, 128);
                                                if (introImage != null) {
                                                    g.drawImage(
                                                            introImage,
                                                            64,
                                                            0,
                                                            Graphics.TOP | Graphics.HCENTER);
                                                }
                                                g.setColor(0xffffff);
                                                g.setFont(textFont);
                                                for (int i = 0;
                                                        i < GameMidlet.textLineYs.length;
                                                        i++) {
                                                    // Only the revealed prefix of each wrapped line is
                                                    // drawn, which gives the typing effect.
                                                    if (textLines[i] != null &&
                                                            textRevealCounts[i] > 0) {
                                                        g.drawSubstring(
                                                                textLines[i],
                                                                0,
                                                                textRevealCounts[i],
                                                                3,
                                                                textLineYs[i],
                                                                0);
                                                    }
                                                }
                                                break;
                                            }
                                            case STATE_MENU: {
                                                drawTitleScreen(g);
                                                g.setColor (0xffffff);
                                                // During the one-frame blank after a move, the label
                                                // is replaced by a white bar.
                                                if (titleBarVisible) {
                                                    g.fillRect (24, 114, 80, 3);
                                                } else {
                                                    // The label is drawn first in black, one pixel down
                                                    // and right, then in white, so the black copy shows
                                                    // as a shadow.
                                                    g.setColor(0);
                                                    g.setFont(mediumBoldFont);
                                                    g.drawString(
                                                            menuItems[menuIndex],
                                                            65,
                                                            109,
                                                            Graphics.TOP | Graphics.HCENTER);
                                                    g.setColor(0xffffff);
                                                    g.drawString(
                                                            menuItems[menuIndex],
                                                            64,
                                                            108,
                                                            Graphics.TOP | Graphics.HCENTER);
                                                }
                                                // As animFrame grows, the left arrow moves left and
                                                // the right arrow moves right, so both pulse
                                                // outward.
                                                drawArrow(
                                                        g, 2 - animFrame, 113, false);
                                                drawArrow(
                                                        g,
                                                        115 + animFrame,
                                                        113,
                                                        true);
                                                if (messageTimer > 0) {
                                                    g.drawString(
                                                            message,
                                                            64,
                                                            64,
                                                            Graphics.TOP | Graphics.HCENTER);
                                                }
                                                break;
                                            }
                                            case STATE_LEVEL_SELECT: {
                                                g.drawImage(
                                                        background,
                                                        0,
                                                        0,
                                                        Graphics.TOP | Graphics.LEFT);
                                                g.setFont(smallBoldFont);
                                                // A level is locked when its index is above
                                                // unlockedLevels; commandAction refuses to start it.
                                                boolean isLocked =
                                                        currentLevel >
                                                        unlockedLevels;
                                                g.setColor(0xffffff);
                                                g.drawString(
                                                        "Select Level",
                                                        64,
                                                        2,
                                                        Graphics.TOP | Graphics.HCENTER);
                                                g.setFont(smallFont);
                                                // A locked level shows its own title line in grey at
                                                // y 30, then the placeholder row 3 text drawn over
                                                // the same area.
                                                byte textIndex = currentLevel;
                                                if (isLocked) {
                                                    textIndex = 3;
                                                    g.setColor(0xcccccc);
                                                    g.drawString(
                                                            missionTexts[currentLevel][0],
                                                            64,
                                                            30,
                                                            Graphics.TOP | Graphics.HCENTER);
                                                }
                                                // Lines are spaced 15 pixels apart starting at y 30.
                                                for (int i = 0;
                                                        i <
                                                        missionTexts[textIndex]
                                                        .length;
                                                        i++) {
                                                    g.drawString(
                                                            missionTexts[textIndex][i],
                                                            64,
                                                            30 + i * 15,
                                                            Graphics.TOP | Graphics.HCENTER);
                                                }
                                                drawArrow(
                                                        g,
                                                        54 - animFrame - 40,
                                                        30,
                                                        false);
                                                drawArrow(
                                                        g,
                                                        94 + 10 + animFrame,
                                                        30,
                                                        true);
                                                break;
                                            }
                                            case STATE_ANGELS: {
                                                int MID_Y = 113;
                                                // Profile lines are spaced by the small font's
                                                // height plus two pixels, so the layout follows the
                                                // device font.
                                                int SMALL_TEXT_SPACING = (smallFont.getHeight() +
                                                        2);
                                                g.drawImage(
                                                        background,
                                                        0,
                                                        0,
                                                        Graphics.TOP | Graphics.LEFT);
                                                g.setColor(0xffffff);
                                                g.setFont(smallBoldFont);
                                                g.drawString(
                                                        "Select an Angel",
                                                        64,
                                                        2,
                                                        Graphics.TOP | Graphics.HCENTER);
                                                // Portrait frames 1 to 3 belong to angels 0 to 2;
                                                // the portrait is centred at x 64 near the bottom
                                                // edge.
                                                portraits.drawFrame(
                                                        g,
                                                        (short) (1 + selectedAngel),
                                                        64,
                                                        MID_Y + 14,
                                                        true);
                                                g.setFont(smallFont);
                                                for (int i = 0;
                                                        i <
                                                        angelProfiles[selectedAngel]
                                                        .length;
                                                        i++) {
                                                    g.drawString(
                                                            angelProfiles[selectedAngel][i],
                                                            64,
                                                            17 + i * SMALL_TEXT_SPACING,
                                                            Graphics.TOP | Graphics.HCENTER);
                                                }
                                                drawArrow(
                                                        g,
                                                        54 - animFrame - 40,
                                                        113,
                                                        false);
                                                drawArrow(
                                                        g,
                                                        104 + animFrame,
                                                        113,
                                                        true);
                                                break;
                                            }
                                            case STATE_PAUSED: {
                                                game.paint(g);
                                                pauseMenu.paint(g);
                                                break;
                                            }
                                            case STATE_QUIT_CONFIRMATION: {
                                                game.paint(g);
                                                quitMenu.paint(g);
                                                break;
                                            }
                                            case STATE_GAME_OVER: {
                                                game.paint(g);
                                                gameOverMenu.paint(g);
                                                break;
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            }

                            // The digit keys, star, pound and the codes -6 and -7 come back
                            // unchanged instead of being translated to game actions. Callers then
                            // compare them directly with KEY_NUM0..KEY_NUM9, -6 and -7, and only
                            // the remaining keys map to UP, DOWN, LEFT, RIGHT and FIRE.
                            public int getGameAction(int keyCode) {
                                switch (keyCode) {
                                    case Canvas.KEY_NUM0:
                                    case Canvas.KEY_NUM1:
                                    case Canvas.KEY_NUM2:
                                    case Canvas.KEY_NUM3:
                                    case Canvas.KEY_NUM4:
                                    case Canvas.KEY_NUM5:
                                    case Canvas.KEY_NUM6:
                                    case Canvas.KEY_NUM7:
                                    case Canvas.KEY_NUM8:
                                    case Canvas.KEY_NUM9:
                                    case Canvas.KEY_STAR:
                                    case Canvas.KEY_POUND:
                                    case -6:
                                    case -7:
                                        return keyCode;
                                }
                                return super.getGameAction(keyCode);
                            }

                            // Draws a 7-row triangle 11 pixels wide. Row lengths run y*3+1 for
                            // rows 0 to 3 (1, 4, 7, 10) and 10+(3-y)*3 for rows 4 to 6 (7, 4, 1).
                            // A right arrow grows rightward from originX; a left arrow grows
                            // leftward from originX + 10.
                            private void drawArrow(
                                    Graphics g, int originX, int originY, boolean directionRight) {
                                final int SIZE = 7;
                                int length;
                                g.setColor(0xffffff);
                                for (int y = 0; y < SIZE; y++) {
                                    length = y * 3 + 1;
                                    if (y > SIZE >> 1) {
                                        length = 10 + (3 - y) * 3;
                                    }
                                    if (directionRight) {
                                        g.drawLine(
                                                originX,
                                                originY + y,
                                                originX + length,
                                                originY + y);
                                    } else {
                                        g.drawLine(
                                                originX + 10,
                                                originY + y,
                                                originX + 10 - length,
                                                originY + y);
                                    }
                                }
                            }

                            // Works in two stages. First the current state handles the key itself
                            // or names the menu that UP and DOWN should move. Then the select keys
                            // (-6, -7 and FIRE) send the select command through commandAction
                            // whatever the state.
                            public void keyPressed(int keyCode) {
                                int action = getGameAction(keyCode);
                                ScrollList menuToUpdate = null;
                                switch (state) {
                                    case STATE_ANGELS:
                                        switch (action) {
                                            // Adding 2 modulo 3 steps backward without going
                                            // negative: angel 0 goes to 2.
                                            case UP:
                                            case RIGHT:
                                                selectedAngel =
                                                        (byte) ((selectedAngel + 1) %
                                                        3);
                                                repaint();
                                                break;
                                            case LEFT:
                                            case DOWN:
                                                selectedAngel =
                                                        (byte) ((selectedAngel + 2) %
                                                        3);
                                                repaint();
                                                break;
                                        }
                                        break;

                                    // Any key during the briefing skips the rest of it; the loop
                                    // starts the level on its next pass.
                                    case STATE_LEVEL_INTRO:
                                        introDone = true;
                                        break;

                                    case STATE_LEVEL_SELECT:
                                        switch (action) {
                                            case UP:
                                            case RIGHT:
                                                currentLevel =
                                                        (byte) ((currentLevel + 1) %
                                                        3);
                                                repaint();
                                                break;
                                            case LEFT:
                                            case DOWN:
                                                currentLevel =
                                                        (byte) ((currentLevel + 2) %
                                                        3);
                                                repaint();
                                                break;
                                        }
                                        break;

                                    case STATE_PLAY:
                                        game.handleKey(action, (byte) 2);
                                        break;

                                    case STATE_IN_HIGH_SCORES:
                                    case STATE_SCORES:
                                        switch (action) {
                                            case UP:
                                                // Scrolling is clamped to 0..6, so the last window
                                                // shows rows 6 to 9.
                                                scrollPos--;
                                                if (scrollPos < 0) {
                                                    scrollPos = 0;
                                                }
                                                repaint();
                                                break;
                                            case DOWN:
                                                scrollPos++;
                                                if (scrollPos > 6) {
                                                    scrollPos = 6;
                                                }
                                                repaint();
                                                break;
                                        }
                                        break;

                                    case STATE_MENU:
                                        switch (action) {
                                            case LEFT: {
                                                menuIndex--;
                                                // Wraps to the last item, 6. Resetting keyCount here
                                                // and on RIGHT breaks off any digit sequence in
                                                // progress.
                                                if (menuIndex < 0) {
                                                    menuIndex = 6;
                                                }
                                                titleBarVisible = true;
                                                repaintCanvas();
                                                keyCount = 0;
                                                break;
                                            }
                                            case RIGHT: {
                                                menuIndex++;
                                                if (menuIndex >= menuItems.length) {
                                                    menuIndex = 0;
                                                }
                                                titleBarVisible = true;
                                                repaintCanvas();
                                                keyCount = 0;
                                                break;
                                            }
                                            default: {
                                                // Digit keys arrive as raw key codes because
                                                // getGameAction passes them through unchanged. The
                                                // codes for 0 to 9 are consecutive, so subtracting
                                                // KEY_NUM0 gives the digit.
                                                if (action <= Canvas.KEY_NUM9 &&
                                                        action >= Canvas.KEY_NUM0) {
                                                    keyBuffer[keyCount++] = action -
                                                            Canvas.KEY_NUM0;
                                                    boolean invulnerableMatch = true;
                                                    boolean unlockMatch = true;
                                                    // The whole typed prefix is checked against both
                                                    // sequences on each key, so one buffer can track
                                                    // both at once.
                                                    for (int i = 0;
                                                            i < keyCount;
                                                            i++) {
                                                        if (keyBuffer[i] !=
                                                                invulnerableCode[i]) {
                                                            invulnerableMatch = false;
                                                        }
                                                        if (keyBuffer[i] !=
                                                                unlockCode[i]) {
                                                            unlockMatch = false;
                                                        }
                                                    }
                                                    // A digit that fits neither sequence clears the
                                                    // buffer, and that digit is not kept as the start of
                                                    // a new attempt.
                                                    if (!invulnerableMatch &&
                                                            !unlockMatch) {
                                                        keyCount = 0;
                                                    } else {
                                                        // The invulnerability sequence counts only once all
                                                        // of its digits have been typed.
                                                        if (invulnerableMatch &&
                                                                keyCount ==
                                                                invulnerableCode.length) {
                                                            invulnerable = true;
                                                            message =
                                                                    "Invulnerable!";
                                                            messageTimer = 30;
                                                            keyCount = 0;
                                                        }
                                                        // the unlock code triggers after its first six digits
                                                        if (unlockMatch &&
                                                                keyCount ==
                                                                6) {
                                                            // Setting the value to 2 opens all three levels for
                                                            // this session; it is written to storage only the
                                                            // next time the options are saved.
                                                            unlockedLevels = 2;
                                                            message =
                                                                    "Levels Unlocked";
                                                            messageTimer = 30;
                                                            keyCount = 0;
                                                        }
                                                    }
                                                } else {
                                                    // Any other key also clears the digit buffer.
                                                    keyCount = 0;
                                                }
                                                break;
                                            }
                                        }
                                        break;

                                    case STATE_OPTIONS:
                                    case STATE_PAUSED_FROM_OPTIONS:
                                        menuToUpdate = soundMenu;
                                        break;

                                    case STATE_PAUSED:
                                        menuToUpdate = pauseMenu;
                                        break;

                                    case STATE_DIFFICULTY:
                                        menuToUpdate = difficultyMenu;
                                        break;

                                    case STATE_QUIT_CONFIRMATION:
                                        menuToUpdate = quitMenu;
                                        break;

                                    case STATE_GAME_OVER:
                                        menuToUpdate = gameOverMenu;
                                        break;
                                }

                                switch (action) {
                                    case -7:
                                    case -6:
                                    case FIRE:
                                        commandAction(selectCommand, this);
                                        break;

                                    default:
                                        // The menu screens move their list with UP and DOWN and
                                        // repaint at once instead of waiting for the loop.
                                        if (menuToUpdate != null) {
                                            switch (action) {
                                                case UP:
                                                    menuToUpdate.selectPrevious();
                                                    repaint();
                                                    break;
                                                case DOWN:
                                                    menuToUpdate.selectNext();
                                                    repaint();
                                                    break;
                                                case FIRE:
                                                    commandAction(selectCommand, this);
                                                    break;
                                            }
                                        }
                                        break;
                                }
                            }

                            // Releases are passed to the game only during play.
                            public void keyReleased(int keyCode) {
                                if (state == STATE_PLAY) {
                                    game.onKeyReleased(getGameAction(keyCode));
                                }
                            }
                        };

                        // The game must exist before loadOptions, which stores the saved
                        // difficulty on it.
                        game = new GameBoard();
                        loadOptions();
                        loadHighScores();
                        progress.setValue(3);
                        loadSounds();
                        // The canvas only stores this listener; the select action reaches
                        // commandAction through direct calls in keyPressed.
                        canvas.setCommandListener(this);
                        progress.setValue(8);
                        // commandAction treats selected value 0 as "On" and 1 as "Off".
                        soundMenu = new ScrollList(
                                "Sound",
                                new String[]{
                                    "On",
                                    "Off"},
                                9,
                                50,
                                110,
                                50,
                                false);
                        difficultyMenu = new ScrollList(
                                "Difficulty",
                                difficultyNames,
                                9,
                                50,
                                110,
                                60,
                                false);
                        pauseMenu = new ScrollList(
                                "Pause",
                                new String[]{
                                    "Resume",
                                    "Sound",
                                    "Quit"},
                                9,
                                50,
                                110,
                                60,
                                false);
                        quitMenu = new ScrollList(
                                "Quit?",
                                new String[]{
                                    "Yes",
                                    "No"},
                                9,
                                50,
                                110,
                                50,
                                false);
                        // The first item, "Next Level", is removed after a lost level, so the menu
                        // is shorter from then on.
                        gameOverMenu = new ScrollList(
                                "Game Over",
                                new String[]{
                                    "Next Level",
                                    "Replay Level",
                                    "Main Menu"},
                                9,
                                50,
                                110,
                                70,
                                false);

                        progress.setValue(9);
                        // The logos are loaded last; paint shows a blank white screen until both
                        // are set.
                        publisherLogo = Image.createImage("/spd_logo128x128.png");
                        developerLogo = Image.createImage("/cs_logo128x128.png");

                        // Entering the first logo state makes the canvas current in place of the
                        // loading form and starts the two-second timer.
                        setState(STATE_START_LOGO);
                        progress.setValue(PHASE_COUNT);
                        break;
                    }
                    case STATE_START_LOGO:
                    case STATE_START_CS_LOGO: {
                        // Once the deadline passes, state + 1 steps to the next screen: the
                        // publisher logo goes to the developer logo, then to the menu.
                        if (stateDeadline < System.currentTimeMillis()) {
                            setState((byte) (state + 1));
                        }
                        break;
                    }
                    case STATE_LEVEL_INTRO: {
                        // A new script entry is wrapped at the start of a tick, then each tick
                        // reveals one more character.
                        if (needsLayout) {
                            lineIndex++;
                            layoutIntroLine(lineIndex);
                            needsLayout = false;
                        }
                        if (delayTicks > 0) {
                            delayTicks--;
                        } else {
                            revealIntroChar(lineIndex);
                        }
                        try {
                            // A zero-length sleep only gives other threads a chance to run before
                            // the repaint.
                            Thread.sleep(0);
                        } catch (InterruptedException ignored) {
                        }
                        repaintCanvas();

                        // The briefing image is dropped before the level starts so its memory is
                        // free for the game.
                        if (introDone) {
                            introImage = null;
                            setState(STATE_PLAY);
                            game.startLevel(currentLevel);
                        }
                        break;
                    }
                    case STATE_LEVEL_SELECT: 
                    case STATE_ANGELS:
                    case STATE_MENU: {
                        // The menu timer is clamped at zero, so the message stays hidden until
                        // something sets the timer again.
                        animFrame = (byte) (System.currentTimeMillis() / 100 % 3);
                        titleBarVisible = false;
                        messageTimer--;
                        if (messageTimer < 0) {
                            messageTimer = 0;
                        }
                        repaintCanvas();
                        break;
                    }
                    case STATE_PLAY: {
                        // One game step per pass, then a full repaint that waits for the frame to
                        // finish.
                        game.update();
                        repaintCanvas();
                        break;
                    }
                    case STATE_GAME_OVER: {
                        repaintCanvas();
                        break;
                    }
                    case STATE_SCORES:
                    case STATE_IN_HIGH_SCORES: {
                        blinkCounter++;
                        if (blinkCounter > 10) {
                            blinkCounter = 0;
                        }
                        repaintCanvas();
                        break;
                    }
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Requests a repaint and then blocks until paint has run, so the caller never gets more than
     * one frame ahead of the screen.
     */
    private void repaintCanvas() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Runs the side effects of the target state first, then records the state, so paint never sees
     * a state whose resources are not ready. An exception in the side effects is swallowed, and
     * the state still changes.
     */
    public void setState(byte targetState) {
        boolean needsRepaint = false;
        try {
            switch (targetState) {
                case STATE_START_LOGO:
                case STATE_START_CS_LOGO:
                    // Each logo stays on screen for two seconds.
                    stateDeadline = System.currentTimeMillis() + 2000;
                    needsRepaint = true;
                    if (display.getCurrent() != canvas) {
                        display.setCurrent(canvas);
                    }
                    break;

                case STATE_MENU:
                    playSound((byte) 0);
                    // The logos are never shown again after the menu appears, so they are released
                    // here.
                    publisherLogo = developerLogo = null;
                    if (background == null) {
                        buildBackground();
                    }
                    if (titleTop == null) {
                        titleTop = Image.createImage("/title_top128x128.png");
                    }
                    if (titleAngels == null) {
                        titleAngels = Image.createImage("/title_angels128x128.png");
                    }
                    // The angel screen is reached only from the menu, so its portraits are loaded
                    // here, along with the title graphics that levels drop.
                    if (portraits == null) {
                        portraits = new SpriteSheet("portraits128x128");
                    }
                    // Starts with the bar showing; the next menu tick replaces it with the label.
                    titleBarVisible = true;
                    setCommands(selectCommand);
                    needsRepaint = true;
                    break;

                case STATE_INSTRUCTIONS: {
                    Form instructionsDialog = new Form("Instructions");
                    instructionsDialog.append(
                            "Use the keypad to maneuver your angel's bike around the screen.\n" +
                            "Run into abandoned bikes to switch bikes and regain full health.\n" +
                            "1 - Up and left\n" +
                            "2 - Up\n" +
                            "3 - Up and right\n" +
                            "4 - Left\n" +
                            "6 - Right\n" +
                            "7 - Down and left\n" +
                            "8 - Down\n" +
                            "9 - Down and Right\n" +
                            "Tips:\n" +
                            " - Wobbling bikers are sometimes vulnerable to attacks.\n " +
                            "- Try to get enemies to shoot each other.");
                    instructionsDialog.addCommand(doneCommand);
                    instructionsDialog.setCommandListener(this);
                    display.setCurrent(instructionsDialog);
                    break;
                }
                case STATE_ABOUT: {
                    Form aboutDialog = new Form("About");
                    String version = getAppProperty("MIDlet-Version");
                    // Falls back to "0" when the application descriptor has no version property.
                    if (version == null) {
                        version = "0";
                    }
                    aboutDialog.append(
                            "Charlie's Angels (c)" +
                            "2003 Example Film Studios Ltd. All rights reserved.\n" +
                            "\nPublished by Example Publishing House.\n" +
                            "\nDeveloped by Example Games Ltd.\n" +
                            "\nVersion " +
                            version +
                            " Released Apr 15, 2003");
                    aboutDialog.addCommand(doneCommand);
                    aboutDialog.setCommandListener(this);
                    display.setCurrent(aboutDialog);
                    break;
                }
                case STATE_OPTIONS:
                case STATE_PAUSED_FROM_OPTIONS:
                    // Preselects the current sound setting: value 0 for on, 1 for off.
                    soundMenu.selectByValue(soundOn ? 0 : 1);
                    needsRepaint = true;
                    break;

                case STATE_SCORES:
                    // Opened from the menu, so no row blinks and the list starts at the top; the
                    // code then falls through to the shared score-screen setup.
                    highScoreRank = -1;
                    scrollPos = 0;
                    // fall through
                case STATE_IN_HIGH_SCORES:
                    // Frees any level resources and collects garbage before loading the background
                    // and faces the score screen needs.
                    game.releaseLevel();
                    System.gc();
                    buildBackground();
                    if (faces == null) {
                        faces = new SpriteSheet("faces128x128");
                    }
                    setCommands(doneCommand);
                    break;

                case STATE_PLAY:
                    // Releases the menu and score graphics so the game has the memory during play.
                    portraits = faces = null;
                    background = null;
                    System.gc();
                    setCommands(pauseCommand);
                    break;

                case STATE_DIFFICULTY:
                    difficultyMenu.selectByValue(game.difficulty);
                    needsRepaint = true;
                    break;

                case STATE_LEVEL_SELECT:
                case STATE_ANGELS:
                    // Both selection screens use clip 1. playSound ignores a request for the clip
                    // already playing, so moving from the angel screen to level select does not
                    // restart it.
                    playSound((byte) 1);
                    needsRepaint = true;
                    break;

                case STATE_PAUSED:
                    needsRepaint = true;
                    setCommands(selectCommand);
                    break;

                case STATE_QUIT_CONFIRMATION:
                    // The quit prompt starts on "No", value 1, so an accidental select does not
                    // end the level.
                    quitMenu.selectByValue(1);
                    needsRepaint = true;
                    break;

                case STATE_GAME_OVER:
                    // The game-over menu always opens on its first item.
                    gameOverMenu.selectByValue(0);
                    needsRepaint = true;
                    setCommands(selectCommand);
                    break;

                case STATE_LEVEL_INTRO:
                    // The briefing is drawn from its own image, so every menu and score graphic is
                    // released before the level loads.
                    portraits = null;
                    titleAngels = titleTop = null;
                    background = null;
                    faces = null;
                    playSound((byte) 0);
                    setCommands(doneCommand);
                    break;
            }
        } catch (Exception exception) {
        }
        state = targetState;
        if (needsRepaint) {
            canvas.repaint();
        }
    }

    /**
     * Draws, once, a 128x128 black image crossed by dark red lines all through its centre. It
     * returns early when an image already exists, so callers can call it freely.
     */
    private void buildBackground() {
        if (background != null) {
            return;
        }
        int size = 128;
        final int MESH_SPACING = 3;
        // Rounds the drawing area up to the next multiple of the spacing: (128 / 3 + 1) * 3 = 129.
        size = (size / MESH_SPACING + 1) * MESH_SPACING;
        background = Image.createImage(128, 128);
        Graphics g = background.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0x9e0b0e);
        // The offset is -(129 - 128) / 2, which integer division makes 0, so the pattern is not
        // shifted.
        g.translate(-(size - 128) / 2, -(size - 128) / 2);
        // The points (i, 0) and (size - i, size) are mirror images about the centre, as are (0, i)
        // and (size, size - i), so each pair of lines crosses at the middle and forms a fan of
        // rays.
        for (int i = 0; i <= size; i += MESH_SPACING) {
            g.drawLine(i, 0, size - i, size);
            g.drawLine(0, i, size, size - i);
        }
    }

    /**
     * Sets the defaults first, so a missing store, an empty store or a failed read leaves sound
     * on, difficulty 0 and only level 0 unlocked. Opening with create set to false throws when the
     * store does not exist, and that exception is caught here.
     */
    private void loadOptions() {
        soundOn = true;
        game.difficulty = 0;
        unlockedLevels = 0;
        try {
            RecordStore records = RecordStore.openRecordStore("opt", false);
            if (records.getNumRecords() > 0) {
                byte[] savedState =
                        records.getRecord(1);
                if (savedState != null) {
                    DataInputStream input =
                            new DataInputStream(
                            new ByteArrayInputStream(savedState));
                    // The read order (boolean, byte, byte) must match the write order in
                    // saveOptions.
                    soundOn = input.readBoolean();
                    game.difficulty = input.readByte();
                    unlockedLevels = input.readByte();
                }
            }
            records.closeRecordStore();
        } catch (Exception ignored) {
        }

    }

    /**
     * Writes sound, difficulty and unlocked level into record 1 of "opt", overwriting the record
     * if it exists or adding it as the first record. A failure is shown as an alert that waits for
     * the user.
     */
    private void saveOptions() {
        RecordStore records = null;
        try {
            ByteArrayOutputStream stream =
                    new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            output.writeBoolean(soundOn);
            output.writeByte(game.difficulty);
            output.writeByte(unlockedLevels);
            byte[] rawData = stream.toByteArray();
            records = RecordStore.openRecordStore("opt", true);
            if (records.getNumRecords() > 0) {
                records.setRecord(1, rawData, 0, rawData.length);
            } else {
                records.addRecord(rawData, 0, rawData.length);
            }
        } catch (Exception exception) {
            Alert alert = new Alert("Save Error", exception.toString(), null, null);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);
        } finally {
            if (records != null) {
                try {
                    records.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Stops sound through destroyApp, then tells the platform the MIDlet has ended.
     */
    public void quitGame() {
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException dontCare) {
        }
    }

    /**
     * Reads ten entries of (angel byte, score int) from record 1 of "ca_sc". With no record it
     * uses defaults: entry i gets angel i % 3 and score (10 - i) * 100 + 1000, so 2000 down to
     * 1100. A failed read keeps the entries read so far and leaves the rest zero.
     */
    public void loadHighScores() {
        highScoreValues = new int[10];
        highScoreAngels = new byte[10];
        RecordStore records = null;
        try {
            records = RecordStore.openRecordStore("ca_sc", true);
            DataInputStream input = null;
            if (records.getNumRecords() > 0) {
                input = new DataInputStream(
                        new ByteArrayInputStream(records.getRecord(1)));
            }
            for (int i = 0; i < 10; i++) {
                if (input != null) {
                    highScoreAngels[i] = input.readByte();
                    highScoreValues[i] = input.readInt();
                } else {
                    highScoreAngels[i] = (byte) (i % 3);
                    highScoreValues[i] = (10 - i) * 100 + 1000;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (records != null) {
                try {
                    records.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Writes the ten entries in the same (angel byte, score int) order that loadHighScores reads,
     * 50 bytes in all, into record 1.
     */
    public void saveHighScores() {
        RecordStore records = null;
        try {
            records = RecordStore.openRecordStore("ca_sc", true);
            ByteArrayOutputStream stream =
                    new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            for (int i = 0; i < 10; i++) {
                output.writeByte(highScoreAngels[i]);
                output.writeInt(highScoreValues[i]);
            }
            byte[] rawData = stream.toByteArray();
            if (records.getNumRecords() > 0) {
                records.setRecord(1, rawData, 0, rawData.length);
            } else {
                records.addRecord(rawData, 0, rawData.length);
            }
        } catch (Exception ignored) {
        } finally {
            if (records != null) {
                try {
                    records.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The score must beat the tenth entry strictly: with the defaults, 1100 does not qualify but
     * 1101 does.
     */
    public boolean isHighScore(int score) {
        if (score > highScoreValues[9]) {
            return true;
        }
        return false;
    }

    /**
     * Finds the first entry the score beats, shifts that entry and the ones below it down a row,
     * dropping the old tenth, then saves. Example: defaults 2000, 1900, ..., score 1950 stops at i
     * = 1; old rows 1 to 8 move to 2 to 9, and 1 is returned. It returns -1 when nothing is
     * beaten.
     */
    public byte addHighScore(int score, byte angelIndex) {
        for (int i = 0; i < 10; i++) {
            if (score > highScoreValues[i]) {
                for (int j = 9; j > i; j--) {
                    highScoreValues[j] = highScoreValues[j - 1];
                    highScoreAngels[j] = highScoreAngels[j - 1];
                }
                highScoreAngels[i] = angelIndex;
                highScoreValues[i] = score;
                saveHighScores();
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * The resource holds a short clip count, then for each clip a short length followed by that
     * many bytes of tone data. Each clip reports its state changes to this MIDlet. Any failure
     * stops loading and keeps the clips built so far.
     */
    private void loadSounds() {
        DataInputStream input = null;
        try {
            input = new DataInputStream(getClass().getResourceAsStream("/nok40.bin"));
            int clipCount = input.readShort();
            sounds = new Sound[clipCount];
            for (int i = 0; i < clipCount; i++) {
                byte[] clipData = new byte[input.readShort()];
                input.readFully(clipData);
                sounds[i] = new Sound(clipData, Sound.FORMAT_TONE);
                sounds[i].setSoundListener(this);
            }
        } catch (Exception exception) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
    /**
     * Stops the playing clip but keeps currentSoundIndex, so a later resume can restart the same
     * clip.
     */
    private final static void stopSound() {
        if (currentSound != null) {
            currentSound.stop();
        }
        currentSound = null;
    }

    /**
     * Called when the application starts or resumes and when the canvas is shown. Unless the
     * suppress flag is set, it waits a second if a clip has ever played, stops any current clip,
     * then replays the last one. playSound returns at once if sound is off or nothing has played
     * yet.
     */
    private final static void resumeSound() {
        if (suppressSound) {
            suppressSound = false;
            return;
        }
        if (currentSoundIndex != -1) {
            try {
                Thread.sleep(1000);
            } catch (Exception ignored) {
            }
        }
        if (currentSound != null) {
            currentSound.stop();
            currentSound = null;
        }
        playSound(currentSoundIndex);
    }

    public final static void playSound(byte soundId) {
        // Does nothing while sound is off or when the id is -1; in that case the id is not
        // recorded.
        if (!soundOn || soundId == -1) {
            return;
        }
        // Asking for the clip already playing leaves it running instead of restarting it.
        if (currentSound != null && currentSound == sounds[soundId]) {
            return;
        }
        if (currentSound != null) {
            currentSound.stop();
            currentSound = null;
        }
        currentSound = sounds[soundId];
        currentSound.play(0);
        // The id is recorded only once the clip has started, and it is what resumeSound replays.
        currentSoundIndex =
                soundId;
    }

    /**
     * Clearing the field when the current clip stops lets the next playSound call for that same
     * clip start it again.
     */
    public void soundStateChanged(Sound sound, int event) {
        if (event == Sound.SOUND_STOPPED &&
                sound == currentSound) {
            currentSound = null;
        }
    }

    /**
     * The remainder of nextInt by max lies strictly between -max and max, and abs turns it into
     * 0..max-1. For example, -7 % 5 gives -2, which becomes 2.
     */
    public static int randomInt(int max) {
        return (Math.abs(GameMidlet.random.nextInt() % max));
    }

    /**
     * The result carries 10 fractional bits (one unit is 1024). For example, a = 3, b = 2 gives
     * 3072 / 2 = 1536, which is 1.5. With 10-bit inputs 3072 and 2048 the result is still 1536. A
     * zero divisor returns 0.
     */
    public static long fixedPointDivide(long a, long b) {
        if (b == 0) {
            return 0;
        }
        return ((a << 10) / b);
    }

    /**
     * Multiplies two values that each carry 10 fractional bits and shifts one set of bits away:
     * 1536 (1.5) times 2048 (2.0) is 3145728, and shifting right by 10 gives 3072 (3.0).
     */
    public static long fixedPointMultiply(long a, long b) {
        return ((a * b) >> 10);
    }

    /**
     * Resets the reveal so the loop's first pass lays out entry 0, then builds the script for the
     * level. The angel names are inserted now, so the angel must be chosen first. If the image
     * fails to load it is left null, and paint draws the text on black.
     */
    private void loadIntro(byte level) {
        lineIndex = -1;
        introDone = false;
        needsLayout = true;
        try {
            introImage = Image.createImage("/intro128x128.png");
        } catch (Exception ignored) {
        }
        switch (level) {
            case 0:
                introScript = new String[]{
                    "Good morning, Angels...",
                    "We've been hired to find a dangerous woman",
                    "named Diva Indigo.",
                    "Diva Indigo is recruiting an army of highly",
                    "mobile soldiers.",
                    "We need you, " +
                    angelProfiles[selectedAngel][0] +
                    ", to go undercover and find out her plans.",
                    angelPair() + " will be in position waiting to act.",
                    "Your leathers and your bike are waiting, good luck."
                };
                break;
            case 1:
                introScript = new String[]{
                    "Good morning, Angels...",
                    "Good work capturing Davrem. Diva Indigo is still a threat.",
                    "Diva has been hired by a foreign power to",
                    "destroy a national landmark.",
                    "We need you, " +
                    angelProfiles[selectedAngel][0] +
                    " to learn Diva's plans.",
                    angelPair() + " have extracted",
                    "the location from Davrem.",
                    "Getting the plans back from Diva's camp",
                    "will be the tough part.",
                    "Your leathers and your bike are waiting, good luck."
                };
                break;
            case 2:
                introScript = new String[]{
                    "We don't have much time. We know Ms. Indigo's plans.",
                    "Three trucks carrying explosives are on",
                    "their way to targets.",
                    angelPair() + " have already been sent to handle trucks.",
                    "We need you, " +
                    angelProfiles[selectedAngel][0] +
                    ", to stop the third truck.",
                    "Your leathers and your bike are waiting, good luck."
                };
                break;
        }
        // Only the reveal counts are cleared here; the wrapped lines are replaced when entry 0 is
        // laid out.
        for (int i = 0; i < textLines.length; i++) {
            textRevealCounts[i] = 0;
        }
    }

    /**
     * Word-wraps one script entry into at most three lines no wider than 125 pixels in textFont.
     * When the index passes the end of the script, it marks the briefing done instead.
     */
    private void layoutIntroLine(byte lineIndex) {
        if (lineIndex >= introScript.length) {
            introDone = true;
            return;
        }
        final int DELAY_TICKS = 0;
        delayTicks = (byte) (lineIndex == 0 ? 0 : DELAY_TICKS);
        currentTextLine = 0;
        pauseTicks = 0;
        String lineToLayout =
                introScript[lineIndex] + ' ';
        final int TARGET_RIGHT_X = 128 - 3;
        int spaceLocation;
        int searchFrom = 0;

        int lineStart = 0;
        int currentLine = 0;
        for (int i = 0; i < textLines.length; i++) {
            textLines[i] = null;
            textRevealCounts[i] = 0;
        }
        // Moves from space to space while the text from lineStart still fits. When a word does not
        // fit, the line ends at the previous space, and the same space is tested again from the
        // new line start, because searchFrom is not advanced.
        while ((spaceLocation =
                lineToLayout.indexOf(' ', searchFrom)) != -1) {
            if (textFont.substringWidth(
                    lineToLayout,
                    lineStart,
                    spaceLocation - lineStart) <= TARGET_RIGHT_X) {
                searchFrom = spaceLocation + 1;
                //still fits, keep advancing
                continue;
            } else {
                // break the line at the last space that still fit
                textLines[currentLine++] = lineToLayout.substring(lineStart, searchFrom - 1);
                lineStart = searchFrom;
                // Once three lines are filled, the rest of the entry is dropped.
                if (currentLine == textLines.length) {
                    return;
                }
            }
        }
        // The remainder, including the added trailing space, becomes the last line.
        textLines[currentLine++] = lineToLayout.substring(lineStart, lineToLayout.length());
    }

    /**
     * Each call reveals one more character of the current wrapped line. A fully revealed line
     * moves on to the next in a tick of its own. Example: a 20-character line takes 20 ticks to
     * show, plus 1 to move on.
     */
    private void revealIntroChar(byte lineIndex) {
        if (lineIndex >= introScript.length) {
            introDone = true;
            return;
        }
        final int PAUSE_TICKS = 10;
        // A null entry means the entry wrapped to fewer than three lines, so the pause starts
        // right after the last real line.
        if (currentTextLine < textLines.length && textLines[currentTextLine] != null) {
            if (textRevealCounts[currentTextLine] == textLines[currentTextLine].length()) {
                //line fully revealed...
                currentTextLine++;
            } else {
                textRevealCounts[currentTextLine]++;
            }
        } else {
            //pause before the next script line...
            if (pauseTicks < PAUSE_TICKS) {
                pauseTicks++;
            } else {
                //all text revealed, can be erased and re-laid out...
                needsLayout = true;
            }
        }
    }

    /**
     * Returns the other two angels' names in index order: for example, angel 1 gives the names of
     * angels 0 and 2.
     */
    private String angelPair() {
        int angel1 = 0, angel2 = 1;
        switch (selectedAngel) {
            case 0:
                angel1 = 1;
                angel2 = 2;
                break;
            case 1:
                angel1 = 0;
                angel2 = 2;
                break;
            case 2:
                angel1 = 0;
                angel2 = 1;
                break;
        }
        return angelProfiles[angel1][0] + " and " +
                angelProfiles[angel2][0];
    }

    /**
     * Called by the canvas each time it is shown; it restarts the last clip unless that is
     * suppressed.
     */
    public static void onShow() {
        resumeSound();
    }

    /**
     * Called by the canvas each time it is hidden; sound never plays while it is off screen.
     */
    public static void onHide() {
        stopSound();
    }
}
