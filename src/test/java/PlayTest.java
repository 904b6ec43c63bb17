/*
 * Plays levels through level select, in name order, with each test starting on the main menu the
 * previous one left. play chooses a menu item and a level, then scores with fire presses of
 * GameScreen.POINTS each. finish sets the level clock to its limit so the level ends without
 * waiting, then returns the screen that follows. backToMainMenu returns with soft right. Results
 * are checked in the GameController fields and in record "j".
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * Levels played from level select; the level clock is run to its end by setting it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() {
        Phone.start("memory");
        Phone.reachMainMenu();
    }

    // From the main menu, Play at item play, then level, then presses fire scoring times.
    private static void play(final int playItem, final int level, final int scoring) {
        Phone.choose(playItem);
        Phone.choose(level);
        Phone.waitFor("the level", () -> ScreenManager.current() instanceof GameScreen);
        for (int i = 0; i < scoring; ++i) {
            Phone.press(Canvas.FIRE);
        }
        // Nine presses make 450 in the first test and one press makes 50 in the second, so each
        // press is worth 50.
        Phone.waitFor("the score", () -> GameScreen.score == scoring * GameScreen.POINTS);
    }

    private static Container finish() {
        GameScreen.elapsed = GameScreen.LEVEL_TIME;
        Phone.waitFor("the level's end", () -> ScreenManager.current() instanceof Container);
        return (Container) ScreenManager.current();
    }

    private static void backToMainMenu() {
        Phone.press(ScreenManager.SOFT_RIGHT);
        // The kinds are matched with endsWith because the main menu can start with an extra item
        // of kind 12.
        Phone.waitFor("the main menu", () -> Phone.kinds((Container) ScreenManager.current()).endsWith("-3,-3,-3,-3,7"));
    }

    @Test
    public void a_reachingTheTargetUnlocksTheNextLevelAndSaves() throws Exception {
        play(0, 0, 9);
        assertEquals(0, GameScreen.levelIndex);
        final Container levels = finish();
        // With level 1 unlocked, level select lists two levels.
        assertEquals("9,9", Phone.kinds(levels));
        assertEquals("Level 1  450/450", levels.get(0).label.text);
        final byte[] record = ScreenManager.loadBytes("j");
        assertEquals(1, record[0]);
        // Record "j" holds the unlocked level in byte 0 and level 0's best score as a big-endian
        // 16-bit number in bytes 1 and 2, for example 450 = 1 * 256 + 194.
        assertEquals(450, (record[1] & 0xFF) << 8 | record[2] & 0xFF);
        backToMainMenu();
    }

    @Test
    public void b_belowTheTargetUnlocksNothingAndALowerScoreKeepsTheBest() {
        // Scoring 50 on the second level stays below its target, so nothing unlocks but 50 becomes
        // its best. Replaying level 0 with 50 keeps 450.
        play(0, 1, 1);
        finish();
        assertEquals(1, GameController.unlockedLevel);
        assertEquals(50, GameController.bestScores[1]);
        backToMainMenu();
        play(0, 0, 1);
        finish();
        assertEquals(450, GameController.bestScores[0]);
        backToMainMenu();
    }

    @Test
    public void c_quitFromTheInGameMenuGoesToLevelSelect() {
        play(0, 1, 0);
        // Soft left opens the in-game menu, and down plus fire picks its second item, which leads
        // to level select.
        Phone.press(ScreenManager.SOFT_LEFT);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.menu("9,9");
        backToMainMenu();
    }

    @Test
    public void d_pauseInPlayResumesToTheMenuAndContinuesTheLevel() throws Exception {
        Phone.menu("12,-3,-3,-3,-3,7");
        // Play is item 1 here because the main menu now starts with an item of kind 12.
        play(1, 1, 2);
        Phone.pause();
        // A pause drops the sprite cache. After resume, the main menu's first item continues the
        // same level with its 100 points.
        assertNull(GameScreen.spriteCache);
        Phone.resume();
        Phone.menu("12,-3,-3,-3,-3,7");
        Phone.choose(0);
        Phone.waitFor("the level", () -> ScreenManager.current() instanceof GameScreen);
        assertEquals(1, GameScreen.levelIndex);
        assertEquals(100, GameScreen.score);
        finish();
        backToMainMenu();
    }

    @Test
    public void e_finishingLevel6WinsAndOpensLevel7() {
        GameController.unlockedLevel = 5;
        GameController.bestScores = new short[] { 450, 1300, 2400, 1300, 800, 450, 0, -1 };
        // Finishing list item 6 with no points shows a one-item screen, raises bestScores[7] from
        // -1 to 0, and makes the eighth level item visible.
        play(0, 6, 0);
        assertEquals("-1", Phone.kinds(finish()));
        assertEquals(0, GameController.bestScores[7]);
        backToMainMenu();
        Phone.choose(0);
        assertTrue(Phone.menu("9,9,9,9,9,9,9,9").get(7).visible);
    }
}
