import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Records "l" and "j" in the emulator's file record store outlive a restart: two runs of the game,
 * each in a JVM of its own, share one home folder.
 */
public class RestartTest {
    @Test
    public void languageAndProgressSurviveARestart() throws Exception {
        final File home = java.nio.file.Files.createTempDirectory("restart").toFile();
        assertEquals(0, run(home, "first"));
        assertEquals(0, run(home, "second"));
    }

    private static int run(final File home, final String phase) throws Exception {
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Duser.home=" + home.getAbsolutePath(), "RestartTest", phase).inheritIO().start().waitFor();
    }

    // One run: "first" chooses German and reaches level 0's target, "second" finds both.
    public static void main(final String[] args) {
        int code = 1;
        try {
            Phone.start("file");
            if (args[0].equals("first")) {
                Phone.menu("2,2,2,2,2,2");
                Phone.choose(1);
            }
            assertEquals("Ja", Phone.menu("4,5").get(0).label.text);
            Phone.choose(1);
            Phone.skipSteps();
            if (args[0].equals("first")) {
                Phone.choose(0);
                Phone.menu("9");
                Phone.choose(0);
                for (int i = 0; i < 9; ++i) {
                    Phone.press(Canvas.FIRE);
                }
                Phone.waitFor("the score", () -> GameScreen.score == 450);
                GameScreen.elapsed = GameScreen.LEVEL_TIME;
                Phone.menu("9,9");
            }
            else {
                assertEquals(1, GameController.unlockedLevel);
                assertEquals(450, GameController.bestScores[0]);
            }
            code = 0;
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        System.exit(code);
    }
}
