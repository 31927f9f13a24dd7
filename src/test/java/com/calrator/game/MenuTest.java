/*
 * Drives the main menu of one headless phone, and the tests run in name order, so each starts
 * where the last left off: at the menu, with the index wherever browsing stopped. The class setup
 * writes a temporary JAD holding only a MIDlet-Version property and hands it to the emulator, and
 * the About test reads that version back. Options are changed through the menu, cleared in memory
 * and then reloaded with loadOptions by reflection, which shows the values came from storage. The
 * z_ test leaves the MIDlet ended, so it has to sort last.
 */
package com.calrator.game;

import static com.calrator.game.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.GameBoard;

/** The main menu's jobs, in one phone; Exit, which ends the MIDlet, runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Set once by start, which returns the single running instance that every test shares.
     */
    private static GameMidlet midlet;

    @BeforeClass
    public static void startWithVersion() throws Exception {
        // The file is deleted when the JVM exits; its version, 7.7.7, is the text d_ looks for in
        // About.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), "MIDlet-Version: 7.7.7\n".getBytes());
        midlet = start("--propertiesjad", jad.getAbsolutePath());
    }

    /**
     * Reads a static field of GameMidlet, because get treats a Class target as static access.
     */
    private static Object sound(String name) {
        return get(GameMidlet.class, name);
    }

    @Test
    public void a_startShowsTwoLogosThenTheMenuWithItsTitleMusic() {
        // startup keeps states in the order start first saw them, so this checks the exact
        // sequence 0, 1, 2, MENU; each 1900 ms bound leaves 100 ms of slack below the 2 s a logo
        // lasts.
        assertEquals(Arrays.asList((byte) 0, (byte) 1, (byte) 2, MENU), new ArrayList<>(startup.keySet()));
        assertTrue("the first logo lasts 2 s", startup.get((byte) 2) - startup.get((byte) 1) >= 1900);
        assertTrue("the second logo lasts 2 s", startup.get(MENU) - startup.get((byte) 2) >= 1900);
        assertEquals((byte) 0, sound("currentSoundIndex"));
        assertSame(((Object[]) sound("sounds"))[0], sound("currentSound"));
    }

    @Test
    public void b_leftAndRightBrowseTheSevenEntriesAndWrap() {
        // From index 0, LEFT wraps to 6, the last of seven entries; two RIGHTs pass 0 and land on
        // 1, and six more go through 2 to 6 and wrap back to 0.
        press(LEFT);
        assertEquals((byte) 6, get(midlet, "menuIndex"));
        press(RIGHT, RIGHT);
        assertEquals((byte) 1, get(midlet, "menuIndex"));
        for (int i = 0; i < 6; i++) {
            press(RIGHT);
        }
        assertEquals((byte) 0, get(midlet, "menuIndex"));
    }

    /**
     * Relies on wrapping, so the entry must be 0 to 6 or the loop never ends.
     */
    private static void browseTo(int entry) {
        while ((Byte) get(midlet, "menuIndex") != entry) {
            press(RIGHT);
        }
    }

    private static void choose(int entry) {
        browseTo(entry);
        press(SELECT);
    }

    /**
     * Waits for a Form to become current and returns the text of its first item, which must be a
     * StringItem.
     */
    private static String formText() {
        waitFor("a form", () -> current() instanceof Form);
        return ((StringItem) ((Form) current()).get(0)).getText();
    }

    @Test
    public void c_instructionsOpenAndDoneReturns() {
        choose(1);
        assertTrue(formText().contains("1 - Up and left"));
        assertEquals("Instructions", current().getTitle());
        command("doneCommand");
        waitFor("the menu", () -> state() == MENU && current() == midlet.canvas);
    }

    @Test
    public void d_aboutShowsTheSuiteVersionAndDoneReturns() {
        choose(5);
        // formText is also passed as the failure message, so a failed check shows the actual About
        // text.
        assertTrue(formText(), formText().contains("Version 7.7.7 "));
        command("doneCommand");
        waitFor("the menu", () -> state() == MENU && current() == midlet.canvas);
    }

    @Test
    public void e_difficultyIsSavedAndComesBackAtTheNextStart() {
        // Entry 2 is difficulty, and two DOWNs choose 2; setting 0 in memory and reloading proves
        // the 2 came from storage, and the second round restores 0 for the tests after this one.
        choose(2);
        press(DOWN, DOWN, SELECT);
        assertEquals(MENU, state());
        assertEquals(2, GameBoard.current.difficulty);
        GameBoard.current.difficulty = 0;
        call(midlet, "loadOptions");
        assertEquals(2, GameBoard.current.difficulty);
        choose(2);
        press(UP, UP, SELECT);
        call(midlet, "loadOptions");
        assertEquals(0, GameBoard.current.difficulty);
    }

    @Test
    public void f_soundOffStopsTheMusicAndOnStartsItBothSaved() {
        // Entry 3 is sound: DOWN chooses off, which also clears currentSound; UP chooses on, which
        // restarts the first track. Each choice is reloaded to show it was saved.
        choose(3);
        press(DOWN, SELECT);
        assertEquals(MENU, state());
        assertFalse(GameMidlet.soundOn);
        assertNull(sound("currentSound"));
        call(midlet, "loadOptions");
        assertFalse(GameMidlet.soundOn);
        choose(3);
        press(UP, SELECT);
        assertTrue(GameMidlet.soundOn);
        assertSame(((Object[]) sound("sounds"))[0], sound("currentSound"));
        call(midlet, "loadOptions");
        assertTrue(GameMidlet.soundOn);
    }

    @Test
    public void g_highScoresShowTheDefaultTableScrollAndReturn() {
        choose(4);
        waitFor("the high scores", () -> state() == SCORES);
        // The default table runs from 2000 at the top down to 1100 in tenth place.
        int[] scores = (int[]) get(midlet, "highScoreValues");
        assertEquals(2000, scores[0]);
        assertEquals(1100, scores[9]);
        // Eight DOWNs leave scrollPos at 6, so scrolling goes no further; one UP then moves it
        // back to 5.
        for (int i = 0; i < 8; i++) {
            press(DOWN);
        }
        assertEquals((byte) 6, get(midlet, "scrollPos"));
        press(UP);
        assertEquals((byte) 5, get(midlet, "scrollPos"));
        press(SELECT);
        assertEquals(MENU, state());
    }

    @Test
    public void h_codesMakeTheHeroInvulnerableAndUnlockEveryMission() {
        // Codes are typed at the menu as keypad digits, and each one reports itself in
        // midlet.message.
        type("2427543");
        assertTrue(midlet.invulnerable);
        assertEquals("Invulnerable!", midlet.message);
        type("267539");
        assertEquals((byte) 2, get(midlet, "unlockedLevels"));
        assertEquals("Levels Unlocked", midlet.message);
    }

    @Test
    public void z_exitEndsTheMidlet() {
        browseTo(6);
        // post skips settle: after Exit the MIDlet is gone, so the test instead waits for the
        // emulator's launcher to become the context.
        post(SELECT);
        waitFor("the launcher", () -> MIDletBridge.getMIDletContext() != null
                && MIDletBridge.getMIDletContext().isLauncher());
    }
}
