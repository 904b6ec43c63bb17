import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The menus after a first run in English, each test starting and ending on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    @BeforeClass
    public static void start() {
        Phone.start("memory");
        Phone.reachMainMenu();
    }

    // Opens main menu item index, checks the screen by its items' kinds, and goes back.
    private static Container open(final int index, final String kinds) {
        Phone.menu("-3,-3,-3,-3,7");
        Phone.choose(index);
        final Container screen = Phone.menu(kinds);
        Phone.press(ScreenManager.SOFT_RIGHT);
        Phone.menu("-3,-3,-3,-3,7");
        return screen;
    }

    @Test
    public void a_aboutShowsTheVersion() {
        assertEquals("Version 1.13", open(3, "-1").get(0).label.text);
    }

    @Test
    public void b_statisticsAddUpTheBestScores() {
        GameController.bestScores = new short[] { 100, 200, 0, 0, 0, 0, 300, -1 };
        final Container statistics = open(2, "-1,-1,-1");
        assertEquals("Total 300", statistics.get(0).label.text);
        assertEquals("Level 7 300", statistics.get(1).label.text);
        assertEquals("Bonus level 0", statistics.get(2).label.text);
    }

    @Test
    public void c_levelSelectShowsUnlockedLevelsAndTheLastChosen() {
        GameController.unlockedLevel = 2;
        GameController.selectedLevel = 1;
        GameController.bestScores = new short[] { 450, 1300, 100, 0, 0, 0, 0, -1 };
        final Container levels = open(0, "9,9,9");
        assertEquals("Level 2  1300/1300", levels.get(1).label.text);
        assertEquals(1, levels.selection);
        // Level 6 needs the first six targets, level 7 a score of its own.
        GameController.unlockedLevel = 5;
        GameController.bestScores = new short[] { 450, 1300, 2400, 1300, 800, 450, 0, 0 };
        final Container all = open(0, "9,9,9,9,9,9,9,9");
        assertEquals("Level 7  0", all.get(6).label.text);
        assertEquals("Bonus level  0", all.get(7).label.text);
    }

    @Test
    public void d_resetAsksAndNoKeepsYesClearsProgress() throws Exception {
        Phone.choose(1);
        Phone.menu("13,0,1");
        Phone.choose(0);
        Phone.menu("11,-3");
        Phone.choose(1);
        Phone.menu("13,0,1");
        assertEquals(5, GameController.unlockedLevel);
        Phone.choose(0);
        Phone.menu("11,-3");
        Phone.choose(0);
        final Container options = Phone.menu("0,1");
        assertEquals(-1, GameController.bestScores[7]);
        assertEquals(0, ScreenManager.loadBytes("j")[0]);
        // With the reset item hidden, up from the sound item wraps past it to the last item.
        assertEquals(1, options.selection);
        Phone.press(Canvas.UP);
        Phone.waitFor("the selection to skip the hidden item", () -> options.selection == 2);
        Phone.press(ScreenManager.SOFT_RIGHT);
    }

    @Test
    public void e_aSlideAddedLateStopsAndClearsTheArrowsFlag() {
        final Container main = Phone.menu("-3,-3,-3,-3,7");
        // The menu's own slides have been painted for over two seconds, so they stop the new one.
        Phone.sleep(2200);
        main.add(new SlideTransition(main.get(0).label, main, -120));
        Phone.waitFor("the stopped slide to clear the flag", () -> !SlideTransition.transitionActive);
        main.remove(main.size() - 1);
    }
}
