package com.calrator.game;

import static com.calrator.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Actor;
import unnamed.Boss;
import unnamed.GameBoard;
import unnamed.ScrollList;

/**
 * Each mission's boss, in order, with the bike made invulnerable by its code: each pass unlocks
 * the next mission, and Next Level leads to its briefing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
    private static GameMidlet midlet;

    @BeforeClass
    public static void startPhone() {
        midlet = start();
        // The invulnerability code, typed at the menu, so the bosses cannot end a run before its
        // pass.
        type("2427543");
        // Play, the first angel and the first mission: the first briefing is then current, as
        // reachTheBoss expects.
        press(SELECT, SELECT, SELECT);
    }

    /** From the mission's briefing, skips the waves to its boss step and returns the boss. */
    private static Boss reachTheBoss(int mission, int kind) {
        assertEquals(LEVEL_INTRO, state());
        assertEquals(mission, midlet.currentLevel);
        press(SELECT);
        waitFor("the level", () -> state() == PLAY && GameBoard.current.sprites != null);
        GameBoard board = GameBoard.current;
        waitFor("the boss step", () -> {
            synchronized (board) {
                // Zeroing the step timer cuts each step short. It is held under the board's lock
                // so the game thread is not updating it at the same moment.
                board.stepTimer = 0;
            }
            // Gives the game thread a tick to act on the zeroed timer before the next check.
            pause(20);
            return board.bossSpawned;
        });
        synchronized (board) {
            return (Boss) board.findSpriteByType((byte) kind);
        }
    }

    /** Hits the boss with the event that its hazards send, until the board's boss step ends. */
    private static void hitUntilBeaten(Boss boss, int event) {
        waitFor("the boss to be beaten", () -> {
            synchronized (GameBoard.current) {
                boss.onEvent((byte) event);
            }
            pause(40);
            return !GameBoard.current.bossSpawned;
        });
        assertEquals(0, boss.getHealthPercent());
    }

    /** Waits for the pass, checks the unlock is saved, and takes Next Level. */
    private static void passAndGoOn(int mission) {
        toGameOver(60000);
        assertTrue(Actor.hero.shots > 0);
        assertEquals((byte) (mission + 1), get(midlet, "unlockedLevels"));
        set(midlet, "unlockedLevels", (byte) 0);
        call(midlet, "loadOptions");
        assertEquals("saved", (byte) (mission + 1), get(midlet, "unlockedLevels"));
        // After a pass, the Game Over menu opens on value 0, Next Level.
        assertEquals("Next Level", 0, ((ScrollList) get(midlet, "gameOverMenu")).getSelectedValue());
        press(SELECT);
        assertEquals(LEVEL_INTRO, state());
    }

    @Test
    public void mission1_theUziManIsBeatenByHits() {
        Boss boss = reachTheBoss(0, 5);
        hitUntilBeaten(boss, 2);
        passAndGoOn(0);
    }

    @Test
    public void mission2_theHelicopterIsOutlasted() {
        Boss boss = reachTheBoss(1, 6);
        waitFor("the helicopter to give up", () -> !GameBoard.current.bossSpawned, 90000);
        // Outlasting the helicopter leaves the board in mode 2, with the boss as its vehicle.
        assertEquals(2, GameBoard.current.mode);
        assertSame(boss, GameBoard.current.vehicle);
        passAndGoOn(1);
    }

    @Test
    public void mission3_theTruckIsWreckedByEnemyBikes() {
        Boss boss = reachTheBoss(2, 7);
        hitUntilBeaten(boss, 5);
        passAndGoOn(2);
        // This is the last mission, so Next Level goes back to mission index 0.
        assertEquals("Next Level wraps to the first mission", 0, midlet.currentLevel);
    }
}
