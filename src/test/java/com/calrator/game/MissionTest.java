/*
 * Plays the first mission in one headless phone, driving it with keys and reading game state by
 * reflection. The test order is not fixed, so backToTheMenu runs after each test and walks back to
 * the main menu from play or from Game Over, then asserts that the menu is reached. startMission
 * goes through Play, angel, mission and briefing, then waits for the board's sprites and for the
 * end of its scripted wait, so each test begins in control of the bike. Reads and writes of the
 * board are done while holding GameBoard.current's lock, which keeps them apart from other code
 * that locks the board.
 */
package com.calrator.game;

import static com.calrator.game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Actor;
import unnamed.GameBoard;
import unnamed.Spike;
import unnamed.Tower;

/** Starting, riding, pausing and ending a mission, in one phone. */
public class MissionTest {
    private static GameMidlet midlet;

    @BeforeClass
    public static void startPhone() {
        midlet = start();
    }

    @After
    public void backToTheMenu() {
        // From play: the left soft key pauses, DOWN, DOWN, SELECT asks to quit, and UP moves the
        // Quit? prompt, which opens on No, to the other answer.
        if (state() == PLAY) {
            press(SOFT_LEFT, DOWN, DOWN, SELECT, UP, SELECT);
        }
        if (state() == GAME_OVER) {
            press(DOWN, DOWN, SELECT);
        }
        assertEquals(MENU, state());
    }

    /** From the main menu: Play, the first angel, the first mission, then skips the briefing. */
    static void startMission() {
        press(SELECT);
        assertEquals(ANGELS, state());
        press(SELECT);
        assertEquals(LEVEL_SELECT, state());
        press(SELECT);
        assertEquals(LEVEL_INTRO, state());
        press(SELECT);
        waitFor("the level", () -> state() == PLAY && GameBoard.current.sprites != null);
        waitFor("the wait to end", () -> !GameBoard.current.scripted);
    }

    /**
     * Holds the board's lock for the whole walk, so code that also locks the board cannot change
     * the list partway through.
     */
    private static boolean any(Class<?> type) {
        synchronized (GameBoard.current) {
            for (Object sprite : GameBoard.current.sprites) {
                if (type.isInstance(sprite)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aMissionStartsThroughAngelMissionAndBriefing() {
        // SELECT opens the angels and RIGHT picks the second, index 1; the second mission is still
        // locked, so SELECT there leaves the screen unchanged, and LEFT goes back to the one that
        // starts.
        press(SELECT, RIGHT);
        assertEquals(1, midlet.selectedAngel);
        press(SELECT, RIGHT, SELECT);
        assertEquals("a locked mission cannot start", LEVEL_SELECT, state());
        press(LEFT, SELECT);
        assertEquals(LEVEL_INTRO, state());
        // introScript holds the briefing lines; textRevealCounts[0] rising past 3 shows the text
        // is being revealed before SELECT skips it.
        String[] script = (String[]) get(midlet, "introScript");
        assertTrue(script[5], script[5].startsWith("We need you, Sandra,"));
        waitFor("the briefing's text", () -> ((int[]) get(midlet, "textRevealCounts"))[0] > 3);
        press(SELECT);
        waitFor("the level", () -> state() == PLAY && GameBoard.current.sprites != null);
        assertEquals(0, GameBoard.current.stage);
        // Kind 1 is the same number as the angel picked above.
        assertEquals(1, Actor.hero.kind);
        assertEquals(4, Actor.hero.maxShots);
    }

    @Test
    public void aRideMovesTheBikeUntilEnemiesShootItDown() {
        startMission();
        int x = Actor.hero.x;
        // The '6' key is posted as its character code, and the bike's x must then grow.
        press('6');
        waitFor("the bike to move right", () -> Actor.hero.x > x);
        waitFor("an enemy bike", () -> any(Tower.class), 30000);
        waitFor("an item", () -> any(Spike.class), 30000);
        waitFor("a hit", () -> Actor.hero.shots < Actor.hero.maxShots, 60000);
        // No code was typed in this phone, so the bike can be hurt and the enemies end the ride;
        // toGameOver also leaves a high-score screen if the score got that far.
        toGameOver(120000);
        assertEquals(0, Actor.hero.shots);
        assertEquals("Replay Level is first after a loss", 1,
                ((unnamed.ScrollList) get(midlet, "gameOverMenu")).getSelectedValue());
    }

    @Test
    public void pauseResumeSoundAndQuitWork() {
        startMission();
        press(SOFT_LEFT);
        assertEquals(PAUSED, state());
        // Pausing must freeze the board: x is read, and after 300 ms it must not have changed.
        int x = Actor.hero.x;
        pause(300);
        assertEquals("the board stands still", x, Actor.hero.x);
        press(SELECT);
        assertEquals(PLAY, state());
        // The right soft key, DOWN, SELECT opens state 7, where DOWN, SELECT turns sound off and
        // goes back to the pause screen.
        press(SOFT_RIGHT, DOWN, SELECT);
        assertEquals((byte) 7, state());
        press(DOWN, SELECT);
        assertFalse(GameMidlet.soundOn);
        assertEquals(PAUSED, state());
        press(SELECT, UP, SELECT);
        assertTrue(GameMidlet.soundOn);
        press(DOWN, SELECT);
        assertEquals("Quit? opens on No", (byte) 15, state());
        press(SELECT);
        assertEquals(PAUSED, state());
        // Answering No leaves the game paused; two UPs reach the first entry, which resumes play.
        press(UP, UP, SELECT);
        assertEquals(PLAY, state());
        // Putting another Displayable on screen, as an incoming call would, hides the canvas, and
        // that alone must pause the game.
        Display.getDisplay(midlet).setCurrent(new Form("A call"));
        waitFor("hiding the game to pause it", () -> state() == PAUSED);
        press(DOWN, DOWN, SELECT, UP, SELECT);
        assertEquals(MENU, state());
        assertNull("quitting releases the level", GameBoard.current.sprites);
    }

    /** Hits the bike, as a kind 3 enemy's attack does, until its last shot is gone. */
    private static void shootDown() {
        waitFor("the last shot to go", () -> {
            synchronized (GameBoard.current) {
                Actor.hero.onEvent((byte) 6);
            }
            pause(50);
            return Actor.hero.shots <= 0;
        });
    }

    @Test
    public void aNewHighScoreIsPlacedSavedAndBlinksThenGameOverOffersReplayAndMenu() {
        startMission();
        synchronized (GameBoard.current) {
            // 1550 falls between 1600 and 1500 in the default table, so its rank is at most 5, and
            // higher if points are scored before the loss.
            GameBoard.current.score = 1550;
        }
        shootDown();
        waitFor("the high scores", () -> state() == IN_HIGH_SCORES, 30000);
        int score = GameBoard.current.score, rank = midlet.highScoreRank;
        assertTrue(score >= 1550 && rank >= 0 && rank <= 5);
        // Reloading from storage shows the entry was saved at its rank and is no higher than the
        // score above it.
        call(midlet, "loadHighScores");
        int[] saved = (int[]) get(midlet, "highScoreValues");
        assertEquals("saved", score, saved[rank]);
        assertTrue(rank == 0 || saved[rank - 1] >= score);
        assertEquals("the old tenth is dropped", 1200, saved[9]);
        // blinkCounter reaching 5 and then dropping below it is one full blink of the new entry.
        waitFor("the new entry hidden", () -> midlet.blinkCounter >= 5);
        waitFor("the new entry shown", () -> midlet.blinkCounter < 5);
        press(SELECT);
        assertEquals(GAME_OVER, state());
        // SELECT on Game Over's first entry replays the level, with the score reset to 0.
        press(SELECT);
        assertEquals("Replay Level", PLAY, state());
        assertEquals(0, GameBoard.current.score);
        waitFor("the wait to end", () -> !GameBoard.current.scripted);
        shootDown();
        waitFor("Game Over with no high score", () -> state() == GAME_OVER, 30000);
        // After a loss Replay Level is preselected, so one DOWN reaches Main Menu.
        press(DOWN, SELECT);
        assertEquals("Main Menu", MENU, state());
    }
}
