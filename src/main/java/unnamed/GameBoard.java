/*
 * Runs one level of a side-scrolling game on a 128x128 canvas. update() advances a four-phase
 * state machine: wait, play, a result text sliding in, then an optional high-score text. paint()
 * draws the background, the sprites, the ground and the HUD, and the key handlers keep one state
 * byte per key. Progression walks rows of levelTable: each entry's code picks spawn parameters
 * through applyStageParams, and an entry with zero duration adds a boss. startLevel must run
 * before update or paint because it creates the sprite list and the hero, and those methods, plus
 * releaseLevel, are synchronized on the board.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBoard {

    /**
     * Set by the constructor to the latest board; buildBackground, scrollLayers, paint and
     * drawLayer read sprite sheets through current.assets rather than this.assets.
     */
    public static GameBoard current;

    public int stage;

    /**
     * 0 waits before play, 1 is play, 2 slides the result text in, and 3 slides the high-score
     * text in.
     */
    private byte phase;

    public boolean stopped;

    public byte difficulty;

    /**
     * Countdown shared by phases: 30 at level start for the wait and 15 when play ends;
     * onKeyReleased can zero it to skip ahead.
     */
    private int timer;

    /**
     * Horizontal position of the result text, set to 178 (off the right edge) when play ends and
     * eased toward 64.
     */
    private int x;

    /**
     * Position of the high-score text, set to -50 and eased toward 64; paint uses it as the x
     * coordinate.
     */
    private int y;

    public int score;

    /**
     * Grows by 6 per play frame until above 20, so the first item roll comes on the fourth frame
     * after a reset (6, 12, 18, 24); it is reset to 0 only when an item spawns.
     */
    public int spawnCount;

    /**
     * Last boss health percent read by drawHud; lastHealth trails it downward to draw the red
     * damage segment.
     */
    private int healthBar;

    private int lastHealth;

    private int shakeX;

    private int shakeY;

    /**
     * Actors of the level, cast to Actor wherever read; the hero is the first element added by
     * startLevel.
     */
    public Vector sprites;

    /**
     * Key state bytes: 0 after resetKeys, otherwise the event code stored by handleKey (1 on
     * release, 2 on press) or 3 as produced by keyAfterRead.
     */
    public byte keyNum1;

    public byte keyNum2;

    public byte keyNum3;

    public byte keyNum4;

    public byte keyNum6;

    public byte keyNum7;

    public byte keyNum8;

    public byte keyNum9;

    public byte keyUp;

    public byte keyDown;

    public byte keyLeft;

    public byte keyRight;

    /**
     * Key from the last handleKey call during play; -1000 means none and is restored on every
     * release and at level start.
     */
    private int lastKey;

    /**
     * towerCap through itemTypeChance are written only by applyStageParams from currentCode.
     */
    public int towerCap;

    public int towerChance;

    public int weight2;

    public int weight4;

    public int weight8;

    public int weight3;

    /**
     * One-in-N item roll; 0 turns items off, and update checks for it before calling randomInt.
     */
    public int itemChance;

    public int itemTypeChance;

    public boolean ready;

    /**
     * Indexed [difficulty][stage][step] as {code, frames}. Codes 1 to 4 and 8 select spawn
     * parameters for that many play frames, and each row ends with a code 5, 6 or 7 entry of 0
     * frames, which adds the boss. For difficulty 0, stage 0: 200 frames of code 1, 100 of code 2,
     * 1 of code 8, then the boss.
     */
    public static final int[][][][] levelTable = {
        {
            {{1, 200}, {2, 100}, {8, 1}, {7, 0}},
            {{1, 100}, {1, 100}, {2, 100}, {2, 100}, {6, 0}},
            {{1, 100}, {2, 100}, {2, 100}, {3, 100}, {5, 0}}
        },
        {
            {{1, 200}, {2, 400}, {8, 1}, {7, 0}},
            {{1, 200}, {2, 200}, {3, 200}, {6, 0}},
            {{2, 200}, {3, 100}, {4, 100}, {3, 100}, {5, 0}}
        },
        {
            {{2, 200}, {3, 400}, {8, 1}, {7, 0}},
            {{2, 200}, {3, 200}, {3, 200}, {4, 100}, {6, 0}},
            {{3, 200}, {4, 100}, {4, 100}, {4, 100}, {5, 0}}
        }
    };

    /**
     * Index of the current entry within levelTable[difficulty][stage].
     */
    public int step;

    public int currentCode;

    /**
     * Frames left in the current entry, decremented once per play frame.
     */
    public int stepTimer;

    /**
     * Once true, update stops stepping through levelTable until setMode clears it.
     */
    public boolean bossSpawned;

    public SpriteSheet assets;

    public SpriteSheet faces;

    public SpriteSheet uziBoss;

    public SpriteSheet heli;

    public SpriteSheet truck;

    /**
     * True during the wait phase, boss sequences and result phases. It blocks spawning and
     * stepping, hides the face and score in the HUD, and enables the black bars in paint.
     */
    public boolean scripted;

    /**
     * 0 normally, or 1 to 3 when setMode sees code 5, 6 or 7; the value is passed to every
     * sprite's setState.
     */
    public byte mode;

    /**
     * Minimum of vehicle.attackPhase and hero.phase; update reacts to its move from 0 to 1 and
     * stops scrolling in mode 3 once it reaches 4.
     */
    public int progress;

    public Boss vehicle;

    /**
     * Static; limits the kind-10 decor enemy to one per level until startLevel clears it.
     */
    public static boolean bonusSpawned;

    /**
     * Grows by 6 per scrolled frame until above 25, after which scrollLayers rolls for decor.
     */
    private int decorTimer;

    /**
     * 64x50 off-screen image built by buildBackground and drawn twice side by side to span the
     * screen width.
     */
    private Image back;

    /**
     * Scroll offsets run from 0 down to minus one tile width; the Idx fields pick which tile in
     * layerTiles is drawn first.
     */
    private int groundX;

    private int hillX;

    private int hillIdx;

    private int cloudX;

    private int cloudIdx;

    /**
     * Frame indices per parallax layer: row 0 scrolls 2 px a frame with tile bottoms at y 32, and
     * row 1 scrolls 3 px a frame with tile bottoms at y 35.
     */
    private final short[][] layerTiles = {{9, 10}, {13, 14}};

    /**
     * Registers this board as current; all other state stays at default values until startLevel.
     */
    public GameBoard() {
        current = this;
    }

    public void addSprite(Enemy e) {
        sprites.addElement(e);
    }

    /**
     * The shared sheets load only while null, but the sheet for the stage boss is loaded on every
     * call. A stage outside 0 to 2 loads no boss sheet. The gauge, when given, is set to 4 between
     * the loads. buildBackground runs last because it draws from assets.
     */
    public void loadAssets(Gauge g) {
        if (assets == null) {
            assets = new SpriteSheet("assets128x128");
        }
        if (g != null) {
            g.setValue(4);
        }
        if (faces == null) {
            faces = new SpriteSheet("faces128x128");
        }
        switch (stage) {
            case 0:
                uziBoss = new SpriteSheet("uziboss128x128");
                break;
            case 1:
                heli = new SpriteSheet("heli128x128");
                break;
            case 2:
                truck = new SpriteSheet("truck128x128");
        }
        buildBackground();
    }

    /**
     * Starts a new level for the specified stage
     */
    public synchronized void startLevel(byte stage) {
        // stage must be set before loadAssets, which chooses the boss sheet from it; difficulty
        // and stage must both be 0 to 2 to index levelTable.
        this.stage = stage;
        loadAssets(null);
        sprites = new Vector();
        phase = 0;
        timer = 30;
        scripted = true;

        // The hero is installed as the static Actor.hero before anything reads it, as kind 1 at
        // (64, 84).
        Hero hero = new Hero();
        Actor.hero = hero;
        sprites.addElement(hero);
        Actor.hero.kind = 1;
        Actor.hero.x = 64;
        Actor.hero.y = 84;
        Actor.hero.reset();

        // Initialize level progression
        step = 0;
        // Load the first entry of the row, so that applyStageParams sees its code.
        currentCode = levelTable[this.difficulty][this.stage][step][0];
        stepTimer = levelTable[this.difficulty][this.stage][step][1];
        applyStageParams();

        // Reset level state
        resetKeys();
        // Score, boss and bonus flags reset here, so a replayed level starts clean even on a
        // reused board.
        score = 0;
        bossSpawned = false;
        ready = false;
        bonusSpawned = false;
        lastKey = -1000;
        shakeX = 0;
        shakeY = 0;

        GameMidlet.playSound((byte) 2);
    }

    /**
     * Codes 5, 6 and 7 match no case and leave the previous values in place, so tower and item
     * spawning keep the last entry's settings through the boss fight.
     */
    public void applyStageParams() {
        switch (currentCode) {
            case 1:
                towerCap = 2;
                towerChance = 20;
                weight2 = 90;
                weight4 = 10;
                weight8 = 0;
                weight3 = 0;
                itemChance = 30;
                itemTypeChance = 20;
                break;
            case 2:
                towerCap = 3;
                towerChance = 20;
                weight2 = 75;
                weight4 = 25;
                weight8 = 0;
                weight3 = 0;
                itemChance = 30;
                itemTypeChance = 20;
                break;
            case 3:
                towerCap = 4;
                towerChance = 20;
                weight2 = 47;
                weight4 = 20;
                weight8 = 0;
                weight3 = 33;
                itemChance = 30;
                itemTypeChance = 20;
                break;
            case 4:
                towerCap = 5;
                towerChance = 20;
                weight2 = 25;
                weight4 = 25;
                weight8 = 25;
                weight3 = 25;
                itemChance = 20;
                itemTypeChance = 20;
                break;
            case 8:
                towerCap = 1;
                towerChance = 30;
                weight2 = 90;
                weight4 = 10;
                weight8 = 0;
                weight3 = 0;
                itemChance = 20;
                itemTypeChance = 90;
        }
    }

    /**
     * Clears level assets to free memory
     */
    public synchronized void releaseLevel() {
        // Dropping the sheets makes the next loadAssets reload them. The Tower counters are
        // static, so they are cleared here to stop the next level inheriting a live count.
        sprites = null;
        assets = null;
        faces = null;
        back = null;
        Tower.enraged = false;
        Tower.liveCount = 0;
    }

    public void markEnded() {
        stopped = true;
    }

    /**
     * Halves the distance to 64 and snaps to 64 once within 2. From 178: 121, 92, 78, 71, 67, 65,
     * then 64. From -50: 7, 35, 49, 56, 60, 62, then 64.
     */
    private int centerEase(int start) {
        int j = (64 + start) / 2;
        if (Math.abs(j - 64) < 3) {
            j = 64;
        }
        return j;
    }

    /**
     * Advances one frame of the current phase.
     */
    public synchronized void update() {
        int m;
        switch (phase) {
            case 0: // wait
                scrollLayers();
                // The hero is skipped during the wait, so only other actors animate before play
                // starts.
                for (m = 0; m < sprites.size(); m++) {
                    Actor a = (Actor) sprites.elementAt(m);
                    if (a != Actor.hero) {
                        a.update();
                    }
                }
                // After each removal m becomes -1 and the scan restarts at index 0, so no element
                // is skipped after a shift.
                for (m = 0; m < sprites.size(); m++) {
                    if (((Actor) sprites.elementAt(m)).flagged) {
                        sprites.removeElementAt(m);
                        m = -1;
                    }
                }
                // Post-decrement: with timer starting at 30 the wait phase lasts 31 frames before
                // play begins, and scripted goes false so spawning and stage stepping are enabled.
                if (timer-- <= 0) {
                    scripted = false;
                    phase = 1;
                }
                break;

            case 1: // play
                // Scrolling halts only in mode 3, once progress reaches 4 while scripted.
                if (!scripted || progress < 4 || mode != 3) {
                    scrollLayers();
                }
                boolean anyBusy = false;
                // Busy actors are cleared rather than updated. The level ends when at least one
                // actor was busy and none stays busy after clearState.
                for (m = 0; m < sprites.size(); m++) {
                    Actor a = (Actor) sprites.elementAt(m);
                    if (a.busy) {
                        a.clearState();
                        if (a.removeMe) {
                            a.setState((byte) 0);
                        }
                        anyBusy = true;
                    } else {
                        a.update();
                    }
                }
                if (anyBusy) {
                    boolean allIdle = true;
                    for (m = 0; m < sprites.size(); m++) {
                        if (((Actor) sprites.elementAt(m)).busy) {
                            allIdle = false;
                            break;
                        }
                    }
                    // The result text starts off-screen at x 178, and the high-score text at -50.
                    // Sound 0 plays when the hero still has shots and sound 5 when it has none.
                    // Returning skips spawning for this frame.
                    if (allIdle) {
                        phase = 2;
                        scripted = true;
                        timer = 15;
                        x = 178;
                        y = -50;
                        if (Actor.hero.shots > 0) {
                            GameMidlet.playSound((byte) 0);
                        } else {
                            GameMidlet.playSound((byte) 5);
                        }
                        return;
                    }
                }
                // Only modes 2 and 3 run extra logic here; mode 1 changes only what setState
                // passed to the sprites.
                if (scripted) {
                    int lastProgress;
                    Spike b;
                    Enemy chief;
                    Enemy helper;
                    Spike spike;
                    switch (mode) {
                        case 2:
                            lastProgress = progress;
                            progress = Math.min(vehicle.attackPhase, Actor.hero.phase);
                            // lastProgress holds the value from before this frame, so the spawns
                            // happen once, on the frame progress first becomes 1.
                            if (lastProgress == 0 && progress == 1) {
                                Enemy angel = new Enemy((byte) 4, 373, 84, 0, 0);
                                sprites.addElement(angel);
                                spike = new Spike();
                                spike.kind = 10;
                                spike.setup();
                                spike.x = 128;
                                spike.y = 88;
                                sprites.addElement(spike);
                                chief = new Enemy((byte) 6, 353, 64, 0, 0);
                                sprites.addElement(chief);
                                // selectedAngel picks the variants of the chief and of a second
                                // helper; any value other than 0 to 2 adds no helper.
                                switch (GameMidlet.instance.selectedAngel) {
                                    case 0:
                                        chief.variant = 1;
                                        helper = new Enemy((byte) 6, 353, 104, 0, 0);
                                        helper.variant = 2;
                                        sprites.addElement(helper);
                                        break;
                                    case 1:
                                        chief.variant = 0;
                                        helper = new Enemy((byte) 6, 353, 104, 0, 0);
                                        helper.variant = 2;
                                        sprites.addElement(helper);
                                        break;
                                    case 2:
                                        chief.variant = 0;
                                        helper = new Enemy((byte) 6, 353, 104, 0, 0);
                                        helper.variant = 1;
                                        sprites.addElement(helper);
                                }
                            }
                            break;

                        case 3:
                            lastProgress = progress;
                            progress = Math.min(vehicle.attackPhase, Actor.hero.phase);
                            if (lastProgress == 0 && progress == 1) {
                                b = new Spike();
                                b.kind = 10;
                                b.setup();
                                b.x = 138;
                                b.y = 71;
                                sprites.addElement(b);
                                b = new Spike();
                                b.kind = 10;
                                b.setup();
                                b.x = 138;
                                b.y = 101;
                                sprites.addElement(b);
                                b = new Spike();
                                b.kind = 9;
                                b.setup();
                                b.x = 278;
                                b.y = 61;
                                sprites.addElement(b);
                            }
                    }
                }

                for (m = 0; m < sprites.size(); m++) {
                    if (((Actor) sprites.elementAt(m)).flagged) {
                        sprites.removeElementAt(m);
                        m = -1;
                    }
                }

                // The timer keeps counting down while scripted or after the boss spawns, but it is
                // acted on only when neither holds.
                stepTimer--;
                if (!scripted && !bossSpawned && stepTimer <= 0) {
                    step++;
                    // Sound 3 marks the middle entry: a row of 4 gives (4-1)/2 = 1, and a row of 5
                    // gives 2.
                    if (step == (levelTable[difficulty][stage].length - 1) / 2) {
                        GameMidlet.playSound((byte) 3);
                    }
                    // Past the last entry, progression wraps to stage 0 of the same difficulty
                    // rather than ending.
                    if (step >= levelTable[difficulty][stage].length) {
                        stage = 0;
                        step = 0;
                        currentCode = levelTable[difficulty][stage][step][0];
                        stepTimer = levelTable[difficulty][stage][step][1];
                        applyStageParams();
                    } else {
                        currentCode = levelTable[difficulty][stage][step][0];
                        stepTimer = levelTable[difficulty][stage][step][1];
                        applyStageParams();
                        // A zero duration marks the boss entry. The boss is added with 5 + stage,
                        // and bossSpawned freezes stepping until setMode clears it.
                        if (stepTimer == 0) {
                            GameMidlet.playSound((byte) 4);
                            bossSpawned = true;
                            healthBar = 100;
                            lastHealth = 100;
                            Boss b = new Boss();
                            b.configure((byte) (5 + stage), (byte) 2, difficulty);
                            sprites.addElement(b);
                        }
                    }

                }

                // At most towerCap towers may be alive at once; towerChance is the 1-in-N roll
                // made each frame.
                if (Tower.liveCount < towerCap) {
                    if (!scripted && GameMidlet.randomInt(towerChance) == 1) {
                        int c = 0;
                        // r is compared with cumulative thresholds in the order weight3, weight4,
                        // weight8, and anything past them gives kind 2. For code 3, r = 40 is not
                        // below 33 but is below 53, so it gives kind 4. While Tower.enraged is
                        // set, the kind-3 slot yields kind 2 instead.
                        int r = GameMidlet.randomInt(100) + 1;
                        if (r < weight3) {
                            if (!Tower.enraged) {
                                c = 3;
                            } else {
                                c = 2;
                            }
                        } else if (r < weight3 + weight4) {
                            c = 4;
                        } else if (r < weight3 + weight4 + weight8) {
                            c = 8;
                        } else {
                            c = 2;
                        }
                        if (c != 0) {
                            Tower t = new Tower();
                            t.kind = (byte) c;
                            t.initialize();
                            sprites.addElement(t);
                        }
                    }
                }

                // Items need spawnCount above 20 and a successful one-in-itemChance roll.
                if (spawnCount > 20) {
                    if (!scripted && itemChance != 0 && GameMidlet.randomInt(itemChance) == 1) {
                        Spike spike = new Spike();
                        // itemTypeChance is the percent chance of a kind-10 item rather than kind
                        // 9; code 8 raises it to 90.
                        if (GameMidlet.randomInt(100) < itemTypeChance) {
                            spike.kind = 10;
                        } else {
                            spike.kind = 9;
                        }
                        spike.setup();
                        sprites.addElement(spike);
                        spawnCount = 0;
                    }
                } else {
                    spawnCount += 6;
                }
                // Easy and Normal add a 40 ms sleep per frame, so Hard runs faster.
                if (difficulty < 2) {
                    try {
                        Thread.sleep(40L);
                    } catch (InterruptedException ex) {
                    }
                }
                break;

            case 2:
                // Once the result text is centered, a high score moves on to phase 3 on that first
                // frame, keeping timer at 15. Otherwise timer counts down 16 more frames before
                // onLevelEnd.
                x = centerEase(x);
                if (x == 64) {
                    if (GameMidlet.instance.isHighScore(score)) {
                        phase = 3;
                    } else if (timer-- <= 0) {
                        GameMidlet.instance.onLevelEnd(Actor.hero.shots > 0);
                    }
                }
                break;

            case 3:
                // The 15 frames left over from phase 2 are counted down here after the text
                // centers.
                y = centerEase(y);
                if (y == 64) {
                    if (timer-- <= 0) {
                        GameMidlet.instance.onLevelEnd(Actor.hero.shots > 0);
                    }
                }
        }
    }

    /**
     * Does nothing unless the hero has shots left. For codes 6 and 7 an active sprite of kind 6 or
     * 5 must exist, because the result is used without a null check.
     */
    public void setMode() {
        if (Actor.hero.shots <= 0) {
            return;
        }
        bossSpawned = false;
        mode = 0;
        switch (currentCode) {
            case 5:
                scripted = true;
                mode = 1;
                break;
            case 6:
                scripted = true;
                mode = 2;
                vehicle = (Boss) findSpriteByType((byte) 6);
                vehicle.attackPhase = 0;
                Actor.hero.phase = 0;
                break;
            case 7:
                scripted = true;
                mode = 3;
                vehicle = (Boss) findSpriteByType((byte) 5);
                vehicle.attackPhase = 0;
                Actor.hero.phase = 0;
                break;
            default:
                break;
        }
        // Every sprite gets the new mode, including 0 for codes without a script.
        for (int m = 0; m < this.sprites.size(); m++) {
            ((Actor) this.sprites.elementAt(m)).setState(mode);
        }
        // Resetting progress lets update detect the next move from 0 to 1.
        progress = 0;
    }

    /**
     * Adds s to the score and shows it as a kind-12 Enemy at (x, y) carrying the amount.
     */
    public void addScorePopup(int s, int x, int y) {
        score += s;
        addSprite(new Enemy((byte) 12, x, y, s, 0));
    }

    /**
     * Returns the first active actor of that kind in list order, or null if there is none.
     */
    public Actor findSpriteByType(byte kind) {
        for (int i = 0; i < sprites.size(); i++) {
            Actor current = (Actor) sprites.elementAt(i);
            if (current.active && current.kind == kind) {
                return current;
            }
        }
        return null;
    }

    public synchronized void paint(Graphics g) {
        int m;
        // Before startLevel or after releaseLevel there is nothing to draw, so the screen is
        // cleared to black.
        if (assets == null || sprites == null) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            return;
        }
        g.setClip(0, 0, 128, 128);
        g.setColor(0x808080);
        g.fillRect(0, 50, 128, 68);
        drawBackground(g);
        // Sprites are painted in the order Actor.sortByY returns, from a separate Vector, so the
        // list itself keeps its order.
        Vector sorted = Actor.sortByY(sprites);
        for (m = 0; m < sorted.size(); m++) {
            Actor a = (Actor) sorted.elementAt(m);
            // In phase 2 the hero (kind 1) is hidden; on a win, kinds 5 and 7 are hidden too.
            if (phase == 2) {
                if (Actor.hero.shots <= 0) {
                    if (a.kind != 1) a.paint(g);
                } else if (a.kind != 1 && a.kind != 5 && a.kind != 7) {
                    a.paint(g);
                }
            } else {
                a.paint(g);
            }
        }
        // Ground tiles start at groundX and repeat to the right edge at y 115, drawn over the
        // sprites.
        m = groundX;
        while (m < 128) {
            current.assets.drawFrame(g, (short) 25, m, 115, false);
            m += current.assets.getFrameWidth((short) 25);
        }
        drawHud(g);
        // The black bars and overlay text below are drawn only while scripted, which is true
        // during the wait phase, the boss endings and the result phases.
        if (!scripted) {
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 128, 18);
        g.fillRect(0, 110, 128, 25);
        switch (phase) {
            case 0: // wait
                // The two mission lines sit one and two font heights above the bottom bar at 110.
                int hintBase = 110 - GameMidlet.smallFont.getHeight();
                g.setFont(GameMidlet.smallFont);
                drawOutlinedText(g, GameMidlet.missionTexts[stage][0], 2, hintBase - GameMidlet.smallFont.getHeight(), 0);
                drawOutlinedText(g, GameMidlet.missionTexts[stage][1], 2, hintBase, 0);
                return;

            // Phase 2 breaks out to draw the result text, phase 3 adds the high-score lines before
            // it, and play (phase 1) gets only the bars.
            case 2:
                break;

            case 3:
                g.setFont(GameMidlet.smallBoldFont);
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, and y serves as the x coordinate,
                // so these lines slide in from the left while the result text came from the right.
                drawOutlinedText(g, "You got a", y, 56 + 2 * GameMidlet.smallBoldFont.getHeight(), 17);
                drawOutlinedText(g, "High Score", y, 58 + 3 * GameMidlet.smallBoldFont.getHeight(), 17);
                break;

            default:
                return;
        }
        g.setFont(GameMidlet.smallBoldFont);
        String left, right;
        if (Actor.hero.shots > 0) {
            left = "Level Passed";
            right = "";
        } else {
            left = "Game Over";
            right = "";
        }
        drawOutlinedText(g, left, x, 54, 17);
        drawOutlinedText(g, right, x, 54 + GameMidlet.smallBoldFont.getHeight(), 17);
    }

    /**
     * A black copy offset one pixel down and right sits under the white text, giving a shadow.
     */
    private void drawOutlinedText(Graphics g, String s, int x, int y, int anchor) {
        g.setColor(0);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Angel 0 shows face frame 3, and angels 1 and 2 show the frame of their own index.
     */
    private void drawHud(Graphics g) {
        if (!this.scripted) {
            switch (GameMidlet.instance.selectedAngel) {
                case 0:
                    this.faces.drawFrame(g, (short) 3, 5, 5, false);
                    break;
                case 1:
                case 2:
                    this.faces.drawFrame(g, (short) GameMidlet.instance.selectedAngel, 5, 5, false);
            }
        }
        // boss health bar
        Boss b = (Boss) findSpriteByType((byte) 5);
        // Only kinds 5 and 7 get a health bar.
        if (b == null) {
            b = (Boss) findSpriteByType((byte) 7);
        }
        if (b != null) {
            g.setColor(0xaa0000);
            g.fillRect(3, 115, 52, 8);
            g.setColor(0);
            g.fillRect(4, 116, 50, 6);
            healthBar = b.getHealthPercent(); // 0–100
            g.setColor(0xffff00);
            // The bar is 50 px wide at 100 percent. With health 60 and lastHealth 100 it draws 30
            // px of yellow and 20 px of red, and lastHealth drops by 3 on each paint until it is
            // no longer above the health.
            int fill = healthBar * 50 / 100;
            g.fillRect(4, 116, fill, 6);
            if (lastHealth > healthBar) {
                int dmg = (lastHealth - healthBar) * 50 / 100;
                g.setColor(0xff0000);
                g.fillRect(4 + fill, 116, dmg, 6);
                lastHealth -= 3;
            }
            assets.drawFrame(g, (short) 116, 4, 110, false);
        }
        // Pips turn red once shots fall to half of maxShots or below. Pips are 6 px apart from x
        // 30, filled for shots left and outlined for shots used.
        if (Actor.hero.shots <= (Actor.hero.maxShots / 2)) {
            g.setColor(0xff0000);
        } else {
            g.setColor(0x00ff00);
        }
        int m;
        for (m = 0; m < Actor.hero.maxShots; m++) {
            int ccx = 30 + m * 6;
            if (m < Actor.hero.shots) {
                g.fillRect(ccx, 5, 4, 10);
            } else {
                g.drawRect(ccx, 5, 4, 10);
            }
        }
        if (!this.scripted) {
            g.setColor(0);
            g.setFont(GameMidlet.mediumBoldFont);
            g.drawString(Integer.toString(this.score), 85, 7, 0);
        }
    }

    public void onKeyReleased(int k) {
        switch (this.phase) {
            // In the wait, timer starts at 30, so a release skips only after at least three
            // frames. In phase 2, timer is 15, so any release skips the countdown. Phase 3 cannot
            // be skipped.
            case 0:
            case 2:
                if (this.timer < 28) {
                    this.timer = 0;
                }
                break;
            case 1:
                handleKey(k, (byte) 1);
        }
        // Clearing lastKey means the next press does not mark any key released.
        this.lastKey = -1000;
    }

    public void handleKey(int key, byte event) {
        // Input is recorded only during play; other phases ignore it.
        if (this.phase == 1) {
            // For a press (event == 2) of a different key, the previously held key is forced to 1,
            // marking it released.
            if (event == 2 && this.lastKey != key) {
                switch (this.lastKey) {
                    case Canvas.UP:
                        this.keyUp = 1;
                        break;
                    case Canvas.DOWN:
                        this.keyDown = 1;
                        break;
                    case Canvas.LEFT:
                        this.keyLeft = 1;
                        break;
                    case Canvas.RIGHT:
                        this.keyRight = 1;
                        break;
                    case Canvas.KEY_NUM1:
                        this.keyNum1 = 1;
                        break;
                    case Canvas.KEY_NUM2:
                        this.keyNum2 = 1;
                        break;
                    case Canvas.KEY_NUM3:
                        this.keyNum3 = 1;
                        break;
                    case Canvas.KEY_NUM4:
                        this.keyNum4 = 1;
                        break;
                    case Canvas.KEY_NUM6:
                        this.keyNum6 = 1;
                        break;
                    case Canvas.KEY_NUM7:
                        this.keyNum7 = 1;
                        break;
                    case Canvas.KEY_NUM8:
                        this.keyNum8 = 1;
                        break;
                    case Canvas.KEY_NUM9:
                        this.keyNum9 = 1;
                }
            }
            this.lastKey = key;
            switch (key) {
                case Canvas.UP:
                    this.keyUp = keyAfterEvent(this.keyUp, event);
                    break;
                case Canvas.DOWN:
                    this.keyDown = keyAfterEvent(this.keyDown, event);
                    break;
                case Canvas.LEFT:
                    this.keyLeft = keyAfterEvent(this.keyLeft, event);
                    break;
                case Canvas.RIGHT:
                    this.keyRight = keyAfterEvent(this.keyRight, event);
                    break;
                case Canvas.KEY_NUM1:
                    this.keyNum1 = keyAfterEvent(this.keyNum1, event);
                    break;
                case Canvas.KEY_NUM2:
                    this.keyNum2 = keyAfterEvent(this.keyNum2, event);
                    break;
                case Canvas.KEY_NUM3:
                    this.keyNum3 = keyAfterEvent(this.keyNum3, event);
                    break;
                case Canvas.KEY_NUM4:
                    this.keyNum4 = keyAfterEvent(this.keyNum4, event);
                    break;
                case Canvas.KEY_NUM6:
                    this.keyNum6 = keyAfterEvent(this.keyNum6, event);
                    break;
                case Canvas.KEY_NUM7:
                    this.keyNum7 = keyAfterEvent(this.keyNum7, event);
                    break;
                case Canvas.KEY_NUM8:
                    this.keyNum8 = keyAfterEvent(this.keyNum8, event);
                    break;
                case Canvas.KEY_NUM9:
                    this.keyNum9 = keyAfterEvent(this.keyNum9, event);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps a released key (1) to 0 and any other state to 3.
     */
    public static byte keyAfterRead(byte b) {
        return b == 1 ? (byte) 0 : (byte) 3;
    }

    /**
     * A release (1) arriving on a key holding 3 becomes 0; any other input is stored as given.
     */
    private static byte keyAfterEvent(int current, byte fresh) {
        return (current == 3 && fresh == 1) ? 0 : fresh;
    }

    public void resetKeys() {
        this.keyNum1 = 0;
        this.keyNum2 = 0;
        this.keyNum3 = 0;
        this.keyNum4 = 0;
        this.keyNum6 = 0;
        this.keyNum7 = 0;
        this.keyNum8 = 0;
        this.keyNum9 = 0;
        this.keyUp = 0;
        this.keyDown = 0;
        this.keyLeft = 0;
        this.keyRight = 0;
    }

    /**
     * Resets the hill and cloud offsets but not groundX. The image is created once and redrawn on
     * each call, tiling frames 12 and 26 across it before two fixed frames.
     */
    private void buildBackground() {
        hillX = 0;
        hillIdx = 0;
        cloudX = 0;
        cloudIdx = 0;
        if (back == null) {
            back = Image.createImage(64, 50);
        }
        Graphics g = back.getGraphics();
        for (int x = 0; x <= 128; x += current.assets.getFrameWidth((short) 12)) {
            current.assets.drawFrame(g, (short) 12, x, 31, false);
        }
        for (int x = 0; x <= 128; x += current.assets.getFrameWidth((short) 26)) {
            current.assets.drawFrame(g, (short) 26, x, -11, false);
        }
        assets.drawFrame(g, (short) 36, 80, 7, false);
        assets.drawFrame(g, (short) 31, 0, 10, false);
    }

    /**
     * When a tile has fully left the screen, its width is added back and the index moves on. For a
     * tile 20 px wide, -22 becomes -2 and the next tile leads.
     */
    private void scrollLayers() {
        hillX -= 2;
        if (hillX < -current.assets.getFrameWidth(layerTiles[0][hillIdx])) {
            hillX += current.assets.getFrameWidth(layerTiles[0][hillIdx]);
            hillIdx = (hillIdx + 1) % layerTiles[0].length;
        }
        cloudX -= 3;
        if (cloudX < -current.assets.getFrameWidth(layerTiles[1][cloudIdx])) {
            cloudX += current.assets.getFrameWidth(layerTiles[1][cloudIdx]);
            cloudIdx = (cloudIdx + 1) % layerTiles[1].length;
        }
        groundX -= 8;
        if (groundX < -current.assets.getFrameWidth((short) 25)) {
            groundX += current.assets.getFrameWidth((short) 25);
        }
        // The decor roll starts after five scrolled frames (6, 12, 18, 24, 30), then succeeds one
        // frame in ten. A kind-10 enemy appears at most once per level, with a one-in-three
        // chance; otherwise a kind-11 enemy appears at (128, 40).
        if (decorTimer > 25) {
            if (GameMidlet.randomInt(10) == 1) {
                decorTimer = 0;
                int sx = 128;
                int sy = 40;
                boolean placed = false;
                if (!bonusSpawned && GameMidlet.randomInt(3) == 1) {
                    bonusSpawned = true;
                    placed = true;
                    Enemy e = new Enemy((byte) 10, sx, sy, 0, 0);
                    e.initialY = -1000;
                    addSprite(e);
                }
                if (!placed) {
                    Enemy e = new Enemy((byte) 11, sx, sy, 0, 0);
                    addSprite(e);
                    e.initialY = -10000;
                }
            }
        } else {
            decorTimer += 6;
        }
    }

    /**
     * Tiles are laid from x to the right edge, cycling through the row, with each tile's bottom on
     * y.
     */
    private void drawLayer(Graphics g, int layer, short y, int x, int tileSelector) {
        int drawX = x;
        int idx = tileSelector;
        while (drawX < 128) {
            short tile = layerTiles[layer][idx];
            current.assets.drawFrame(g, tile, drawX, y - current.assets.getFrameHeight(tile), false);
            drawX += current.assets.getFrameWidth(tile);
            idx = (idx + 1) % layerTiles[layer].length;
        }
    }

    /**
     * Layer 1 is drawn after layer 0, so it overlaps it.
     */
    private void drawBackground(Graphics g) {
        g.drawImage(back, 0, 0, 0);
        g.drawImage(back, 64, 0, 0);
        drawLayer(g, 0, (short) 32, hillX, hillIdx);
        drawLayer(g, 1, (short) 35, cloudX, cloudIdx);
    }
}
