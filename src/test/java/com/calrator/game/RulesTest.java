/*
 * Checks game rules directly on the objects of one running MIDlet, calling its methods and reading
 * its fields by reflection instead of pressing through menus. The board tests start mission 1 on
 * GameBoard.current with invulnerability on and difficulty 0, call update until the scripted wait
 * ends, then poke sprites and events and finish with releaseLevel. Several tests set back shared
 * statics they change, such as soundOn and Tower.liveCount, because JUnit does not fix the order
 * of these tests.
 */
package com.calrator.game;

import static com.calrator.game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Actor;
import unnamed.Boss;
import unnamed.GameBoard;
import unnamed.Missile;
import unnamed.ScrollList;
import unnamed.Spike;
import unnamed.SpriteSheet;
import unnamed.Tower;

/** The rules the jobs rest on, checked on the running MIDlet's own objects while it sits at the menu. */
public class RulesTest {
    private static GameMidlet midlet;
    private static GameBoard board;

    @BeforeClass
    public static void startPhone() {
        midlet = start();
        board = GameBoard.current;
    }

    @Test
    public void highScoresInsertBelowTiesDropTheTenthAndRoundTrip() {
        call(midlet, "loadHighScores");
        // Ties do not count: 1100 equals tenth place and is refused, while 1101 is accepted.
        assertFalse("a tie with tenth place", midlet.isHighScore(1100));
        assertTrue(midlet.isHighScore(1101));
        // A second 1500 goes below the existing one, at index 6, pushing 1400, 1300 and 1200 down
        // and dropping 1100.
        assertEquals(6, midlet.addHighScore(1500, (byte) 2));
        int[] scores = (int[]) get(midlet, "highScoreValues");
        byte[] angels = (byte[]) get(midlet, "highScoreAngels");
        assertEquals(1500, scores[5]);
        assertEquals(1500, scores[6]);
        assertEquals(2, angels[6]);
        assertEquals("the old tenth is dropped", 1200, scores[9]);
        // 9000 goes to the top at index 0; 100 is below every entry, so the result is -1 and
        // nothing changes.
        assertEquals(0, midlet.addHighScore(9000, (byte) 1));
        assertEquals(-1, midlet.addHighScore(100, (byte) 0));
        // Reloading shows all three calls were saved, with each score's angel at the same index.
        call(midlet, "loadHighScores");
        assertArrayEquals(new int[] {9000, 2000, 1900, 1800, 1700, 1600, 1500, 1500, 1400, 1300},
                (int[]) get(midlet, "highScoreValues"));
        assertEquals(1, ((byte[]) get(midlet, "highScoreAngels"))[0]);
        assertEquals(2, ((byte[]) get(midlet, "highScoreAngels"))[7]);
    }

    /**
     * Changes memory only; nothing is stored until saveOptions runs.
     */
    private static void setOptions(boolean sound, int difficulty, int unlocked) {
        GameMidlet.soundOn = sound;
        board.difficulty = (byte) difficulty;
        set(midlet, "unlockedLevels", (byte) unlocked);
    }

    /**
     * Joins sound, difficulty and unlocked count so one assertion compares all three.
     */
    private static String options() {
        return GameMidlet.soundOn + " " + board.difficulty + " " + get(midlet, "unlockedLevels");
    }

    @Test
    public void optionsDefaultWithNoRecordAndRoundTrip() {
        setOptions(false, 2, 1);
        // This expects no options record to exist yet, so loadOptions falls back to true, 0, 0,
        // which differs from every value set just before.
        call(midlet, "loadOptions");
        assertEquals("sound on, Easy, one mission", "true 0 0", options());
        setOptions(false, 1, 2);
        call(midlet, "saveOptions");
        // Two saves in a row must still load back as one set of values, 1 and 2, over the values
        // set after them.
        call(midlet, "saveOptions");
        setOptions(true, 0, 0);
        call(midlet, "loadOptions");
        assertEquals("false 1 2", options());
        // Sound goes back on for later tests; difficulty and unlocked stay as saved.
        GameMidlet.soundOn = true;
    }

    @Test
    public void scrollListsSelectByValueRemoveAndWrap() {
        // The final false makes this list stop at its ends, while the wrapping list below passes
        // true.
        ScrollList list = new ScrollList("t", new String[] {"a", "b", "c"}, 9, 50, 110, 50, false);
        list.selectByValue(2);
        assertEquals(2, list.getSelectedValue());
        list.selectNext();
        assertEquals("no wrap past the end", 2, list.getSelectedValue());
        // Removing item 0 moves the selection to the first item left, value 1, and from then on
        // value 0 cannot be reached by selectByValue or selectPrevious.
        list.removeItem(0);
        assertEquals("removal goes back to the top", 1, list.getSelectedValue());
        list.selectByValue(0);
        assertEquals("a removed value cannot be selected", 1, list.getSelectedValue());
        list.selectPrevious();
        assertEquals(1, list.getSelectedValue());
        list.setHeight(70);
        assertEquals("a new height brings removed items back", 0, list.getSelectedValue());
        // Wrapping: selectPrevious from the first item goes to value 2, and selectNext from there
        // comes back to 0.
        ScrollList wrapping = new ScrollList("t", new String[] {"a", "b", "c"}, 9, 50, 110, 50, true);
        wrapping.selectPrevious();
        assertEquals(2, wrapping.getSelectedValue());
        wrapping.selectNext();
        assertEquals(0, wrapping.getSelectedValue());
    }

    @Test
    public void introLinesWrapWithinTheScreenAndDropWhatIsBeyondThree() {
        String longLine = "one two three four five six seven eight nine ten eleven twelve thirteen"
                + " fourteen fifteen sixteen seventeen eighteen nineteen twenty twentyone";
        set(midlet, "introScript", new String[] {"Short line.", longLine});
        // Read once up front: layoutIntroLine fills this same array, so the checks below see each
        // layout.
        String[] lines = (String[]) get(midlet, "textLines");
        call(midlet, "layoutIntroLine", (byte) 0);
        assertEquals("Short line.", lines[0].trim());
        assertNull(lines[1]);
        // The long line must fill the lines as a prefix of itself, each line at most 125 pixels
        // wide in textFont, with the words that do not fit left out.
        call(midlet, "layoutIntroLine", (byte) 1);
        Font font = (Font) get(GameMidlet.class, "textFont");
        String shown = "";
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= 125);
            // Joining the lines with spaces rebuilds the shown words so they can be compared with
            // the start of longLine.
            shown += line + " ";
        }
        assertTrue(shown, longLine.startsWith(shown.trim()));
        assertTrue("the rest is dropped", shown.trim().length() < longLine.length());
        set(midlet, "introDone", false);
        // Index 2 is past the two-line script, so laying it out marks the briefing done.
        call(midlet, "layoutIntroLine", (byte) 2);
        assertTrue("past the last line the briefing is done", (Boolean) get(midlet, "introDone"));
    }

    @Test
    public void codesMatchByPrefixAndRestartOnAMissOrABrowse() {
        // Both results are cleared first, so each step shows only what its keys did.
        midlet.invulnerable = false;
        set(midlet, "unlockedLevels", (byte) 0);
        // In 22427543 the second 2 breaks the match; since it does not start a new one, the digits
        // after it never complete the code.
        type("22427543");
        assertFalse("the digit that broke the match is dropped", midlet.invulnerable);
        type("242");
        // RIGHT then LEFT leaves the menu index as it was but throws away the partial match.
        press(RIGHT, LEFT);
        type("7543");
        assertFalse("browsing restarts the code", midlet.invulnerable);
        type("2427543");
        assertTrue(midlet.invulnerable);
        // The unlock code takes effect only on its last digit: after five digits nothing is
        // unlocked yet.
        type("26753");
        assertEquals((byte) 0, get(midlet, "unlockedLevels"));
        type("9");
        assertEquals((byte) 2, get(midlet, "unlockedLevels"));
    }

    @Test
    public void hitBoxesOverlapWhenTheirEdgesTouch() {
        // Edges count: boxes ending and starting at 10 overlap, while a 1-pixel gap on either axis
        // does not.
        assertTrue(Actor.rectsOverlap(0, 0, 10, 10, 10, 10, 20, 20));
        assertFalse(Actor.rectsOverlap(0, 0, 10, 10, 11, 0, 20, 10));
        assertFalse(Actor.rectsOverlap(0, 0, 10, 10, 0, 11, 10, 20));
        Tower a = new Tower(), b = new Tower();
        a.hitLeft = b.hitLeft = -10;
        a.hitRight = b.hitRight = 10;
        a.hitTop = b.hitTop = -5;
        a.y = b.y = 80;
        // With boxes from -10 to +10 around x and a's x as created, b at 20 touches a's right edge
        // and b at 21 leaves a gap.
        b.x = 20;
        assertTrue(a.overlaps(b));
        b.x = 21;
        assertFalse(a.overlaps(b));
        assertFalse("nothing overlaps itself", a.overlaps(a));
        // liveCount is static, so it is set back to 0 after the two Towers made here.
        Tower.liveCount = 0;
    }

    /** Starts mission 1 on the board itself and runs its wait phase. */
    private static void startLevelAndWait() {
        midlet.invulnerable = true;
        board.difficulty = 0;
        // Invulnerability and difficulty are set before startLevel, and the loop then calls update
        // by hand until scripted clears.
        board.startLevel((byte) 0);
        while (board.scripted) {
            board.update();
        }
    }

    /** An enemy bike of kind 2, placed as the board places a new one. */
    private static Tower kind2Bike() {
        Tower bike = new Tower();
        bike.kind = 2;
        bike.initialize();
        return bike;
    }

    @Test
    public void levelStepsAdvanceOnTheirTimersAndTheLastSpawnsTheBoss() {
        startLevelAndWait();
        assertEquals(1, board.currentCode);
        assertEquals("steps count only in play", 200, board.stepTimer);
        // A stepTimer of 1 makes the next update end the step: step 0 becomes 1 with code 2, a
        // timer of 100 and weight2 of 75; the next ends on code 8, and the one after that spawns
        // the boss.
        board.stepTimer = 1;
        board.update();
        assertEquals(1, board.step);
        assertEquals(2, board.currentCode);
        assertEquals(100, board.stepTimer);
        assertEquals(75, board.weight2);
        board.stepTimer = 1;
        board.update();
        assertEquals(8, board.currentCode);
        board.stepTimer = 1;
        board.update();
        assertTrue(board.bossSpawned);
        // Kind 5 is the boss this mission's last step spawns.
        Boss boss = (Boss) board.findSpriteByType((byte) 5);
        assertNotNull("the uzi man", boss);
        assertEquals(100, boss.getHealthPercent());
        // step reads 3 after the spawn and stays there while the boss lives, even with its timer
        // run out.
        board.stepTimer = 1;
        board.update();
        assertEquals("no step while the boss lives", 3, board.step);
        board.releaseLevel();
    }

    @Test
    public void everyStepsEnemyMixSumsTo100AndCode4BringsKind8() {
        // Each code is set in turn, and applyStageParams must turn it into four weights that add
        // up to 100.
        for (int code : new int[] {1, 2, 3, 4, 8}) {
            board.currentCode = code;
            board.applyStageParams();
            assertEquals("code " + code, 100, board.weight2 + board.weight4 + board.weight8 + board.weight3);
            if (code == 4) {
                assertEquals(25, board.weight8);
            }
            if (code == 8) {
                assertEquals("kind 4 comes in boss fights", 10, board.weight4);
            }
        }
    }

    @Test
    public void aKnockedDownBikeIsTakenOverForFullShots() {
        startLevelAndWait();
        // One shot left and an enemy bike 20 pixels ahead, in towerState 2 with a timer of 10, set
        // up the takeover; keyNum6 is set to 2 directly instead of pressing the key.
        Actor.hero.shots = 1;
        Tower bike = kind2Bike();
        bike.x = Actor.hero.x + 20;
        bike.y = Actor.hero.y;
        bike.towerState = 2;
        bike.stateTimer = 10;
        board.sprites.addElement(bike);
        board.keyNum6 = 2;
        // The first hero update picks the bike as target; the second takes it over, refilling
        // shots to maxShots and setting the bike's timer to 30.
        Actor.hero.update();
        assertSame(bike, Actor.hero.target);
        Actor.hero.update();
        assertEquals(Actor.hero.maxShots, Actor.hero.shots);
        assertEquals(30, bike.stateTimer);
        board.releaseLevel();
    }

    @Test
    public void enemyBikesScoreWhenHitAndKnockDownOnlyWhileHurt() {
        startLevelAndWait();
        Tower bike = kind2Bike();
        // Score trace: a bump on a healthy bike gives 0, event 4 hurts it for 0, a bump then
        // knocks it down for 100, and a later event 2 adds nothing; event 2 on a fresh bike adds
        // 450, making 550.
        bike.onEvent((byte) 1);
        assertEquals("a bump does nothing unless hurt", 1, bike.towerState);
        assertEquals(0, board.score);
        bike.onEvent((byte) 4);
        assertTrue(bike.hurt);
        assertEquals(0, board.score);
        bike.onEvent((byte) 1);
        assertEquals("knocked down", 2, bike.towerState);
        assertEquals(100, board.score);
        bike.onEvent((byte) 2);
        assertEquals("one hit only", 100, board.score);
        Tower other = kind2Bike();
        other.onEvent((byte) 2);
        assertEquals("a shot sends it flying", 3, other.towerState);
        assertEquals(550, board.score);
        board.releaseLevel();
    }

    @Test
    public void aHitCostsOneShotUntilTheFlashEndsAndTheLastExplodes() {
        startLevelAndWait();
        midlet.invulnerable = false;
        int shots = Actor.hero.shots;
        // The first event 6 costs one shot and starts the flash, during which a second is ignored;
        // with the flash cleared and one shot left, the next hit explodes the bike and sets busy.
        Actor.hero.onEvent((byte) 6);
        assertEquals(shots - 1, Actor.hero.shots);
        Actor.hero.onEvent((byte) 6);
        assertEquals("the flash protects", shots - 1, Actor.hero.shots);
        Actor.hero.flashing = false;
        Actor.hero.shots = 1;
        Actor.hero.onEvent((byte) 6);
        assertTrue(Actor.hero.exploded);
        assertTrue("the bike leaves the level", Actor.hero.busy);
        board.releaseLevel();
    }

    @Test
    public void aRisingMissileLeavesASpikeThatCostsAShotOnTheRowItCovers() {
        startLevelAndWait();
        midlet.invulnerable = false;
        // Lands on its first tick. The spike then moves under the bike: 5 pixels below the
        // bike's box, which only the spike's own hit box reaches.
        new Missile(Actor.hero.x + 15, Actor.hero.y + 7, -5, 0, 0, true).update();
        // Taken as the last sprite added, so nothing may be added between the missile's update and
        // here.
        Spike spike = (Spike) board.sprites.lastElement();
        // The flash is cleared so that the spike's hit is not ignored.
        Actor.hero.flashing = false;
        int shots = Actor.hero.shots;
        spike.update();
        assertEquals(shots - 1, Actor.hero.shots);
        board.releaseLevel();
    }

    @Test
    public void everySheetHoldsTheFramesItsCallersDraw() {
        String[] names = {"assets", "uziboss", "heli", "truck", "faces", "portraits"};
        int[] frames = {116, 20, 6, 1, 3, 3};
        for (int i = 0; i < names.length; i++) {
            // Each sheet is loaded by its name plus 128x128, and every frame from 1 up to the
            // listed count must have positive width and height.
            SpriteSheet sheet = new SpriteSheet(names[i] + "128x128");
            assertTrue(names[i], sheet.frames.length >= frames[i]);
            for (short frame = 1; frame <= frames[i]; frame++) {
                assertTrue(names[i] + " " + frame, sheet.getFrameWidth(frame) > 0 && sheet.getFrameHeight(frame) > 0);
            }
            // The last entry of each sequence is skipped; only the entries before it must be frame
            // numbers in range.
            for (short[] sequence : sheet.sequences) {
                for (int j = 0; j < sequence.length - 1; j++) {
                    assertTrue(sequence[j] >= 1 && sequence[j] <= sheet.frames.length);
                }
            }
        }
        // Sequence 5 of assets needs at least 6 entries and sequence 0 of uziboss at least 5,
        // again not counting the last entry.
        assertTrue(new SpriteSheet("assets128x128").sequences.length >= 6);
        assertTrue(new SpriteSheet("assets128x128").sequences[5].length - 1 >= 6);
        assertTrue(new SpriteSheet("uziboss128x128").sequences[0].length - 1 >= 5);
    }
}
