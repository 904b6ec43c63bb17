/*
 * Drives the game's first launch through Phone's headless host with the locale set to German, and
 * recognises each screen by the kinds of its items. The tests run in name order, and each one
 * starts on the screen the previous test left. They share one emulator and its memory record
 * store, so none of them can run alone. The path runs through the language menu, the sound
 * question, the loading steps, the main menu and options, and ends with exit.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * One first run of the game, in the order the player meets it: each test goes on from the last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstRunTest {
    @BeforeClass
    public static void start() {
        // The locale has to be set before the game starts so the language menu can preselect it,
        // which is German at index 1.
        System.setProperty("microedition.locale", "de-DE");
        Phone.start("memory");
    }

    @Test
    public void a_languageMenuListsSixAndPreselectsTheLocaleThroughAPause() throws Exception {
        final Container menu = Phone.menu("2,2,2,2,2,2");
        assertEquals(1, menu.selection);
        assertEquals("Deutsch", menu.get(1).label.text);
        // A pause during startup leaves the screen to startup.
        Phone.pause();
        // The startup screen remains current after the host's resume, so a pause while starting up
        // has no visible effect.
        Phone.resume();
        assertSame(menu, ScreenManager.current());
    }

    @Test
    public void b_choiceIsStoredAndTheNextScreenIsInItsLanguage() throws Exception {
        // Item 2 of the language menu makes the next screen French, and it is saved as the first
        // byte of record "l".
        Phone.choose(2);
        final Container question = Phone.menu("4,5");
        assertEquals("Oui", question.get(0).label.text);
        assertEquals(2, ScreenManager.loadBytes("l")[0]);
    }

    @Test
    public void c_stepsEndOnAKeyOrTheirLimitThenMainMenuPlaysMusic() throws Exception {
        // Answering the sound question with item 0 keeps sound on, which is why music is playing
        // once the main menu shows.
        Phone.choose(0);
        Phone.waitFor("step 1", () -> ScreenManager.current() instanceof ProgressIndicator);
        final Display step1 = ScreenManager.current();
        // Fire ends the first step early, while the second step runs to its own limit.
        Phone.press(Canvas.FIRE);
        Phone.waitFor("step 2", () -> ScreenManager.current() != step1);
        final long shown = System.currentTimeMillis();
        assertTrue(ScreenManager.current() instanceof ProgressIndicator);
        Phone.menu("-3,-3,-3,-3,7");
        // The second step lasted at least 5.5 seconds, counted from when it was first seen, before
        // the main menu appeared.
        assertTrue(System.currentTimeMillis() - shown >= 5500);
        assertNotNull(Phone.music());
    }

    @Test
    public void d_pauseInAMenuStopsMusicAndResumeShowsTheMenuAgain() throws Exception {
        final Display menu = ScreenManager.current();
        Phone.pause();
        // A pause leaves no current screen and drops the music player, and resume brings back the
        // same menu object and restarts the music.
        assertNull(ScreenManager.current());
        assertNull(Phone.music());
        Phone.resume();
        assertSame(menu, ScreenManager.current());
        assertNotNull(Phone.music());
    }

    @Test
    public void e_optionsChangeLanguageAfterABackAndToggleSound() throws Exception {
        Phone.choose(1);
        Phone.menu("0,1");
        Phone.choose(2);
        assertEquals(2, Phone.menu("2,2,2,2,2,2").selection);
        // Soft right leaves the language menu without applying the choice, so reopening it still
        // selects index 2.
        Phone.press(ScreenManager.SOFT_RIGHT);
        Phone.menu("0,1");
        Phone.choose(2);
        Phone.menu("2,2,2,2,2,2");
        // Two downs move the selection from 2 to 4. Soft left then applies Italian, so the options
        // come back in Italian.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.waitFor("Italiano", () -> ((Container) ScreenManager.current()).selection == 4);
        Phone.press(ScreenManager.SOFT_LEFT);
        final Container options = Phone.menu("0,1");
        assertEquals("Suono: attivo", options.get(1).label.text);
        // Fire on the sound item toggles it: turning it off clears the music player and turning it
        // on starts one again.
        Phone.press(Canvas.FIRE);
        Phone.waitFor("sound off", () -> options.get(1).label.text.equals("Suono: spento"));
        assertNull(Phone.music());
        Phone.press(Canvas.FIRE);
        Phone.waitFor("sound and music on", () -> options.get(1).label.text.equals("Suono: attivo") && Phone.music() != null);
    }

    @Test
    public void f_exitEndsTheProgramThroughTheHost() throws Exception {
        Phone.press(ScreenManager.SOFT_RIGHT);
        Phone.menu("-3,-3,-3,-3,7");
        // Item 4 of the main menu exits, and the test waits until MicroEmulator no longer holds a
        // context for the MIDlet.
        Phone.moveTo(4);
        Phone.press(Canvas.FIRE);
        Phone.waitFor("the host to end the MIDlet", () -> org.microemu.MIDletBridge.getMIDletContext(ScreenManager.midlet) == null);
        assertNull(Phone.music());
    }
}
