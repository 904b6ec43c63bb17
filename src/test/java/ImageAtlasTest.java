/*
 * Checks ImageAtlas text tables, formatting and stream reading without starting the emulator.
 */
import java.io.ByteArrayInputStream;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The text and stream rules of ImageAtlas, which need no phone.
 */
public class ImageAtlasTest {
    @Test
    public void aTableLoadedTwiceStaysUntilUnloadedThenFollowsTheLanguage() {
        ImageAtlas.setLanguage(0);
        ImageAtlas.load(27);
        ImageAtlas.load(27);
        ImageAtlas.flush();
        assertEquals("Back", ImageAtlas.text(6));
        // A table that is already loaded keeps its English text after a language change, because
        // preload does not replace it.
        ImageAtlas.setLanguage(1);
        ImageAtlas.preload(27);
        assertEquals("Back", ImageAtlas.text(6));
        // Unloading empties the table so text gives "", and the next preload reads the German
        // table.
        ImageAtlas.unload(27);
        assertEquals("", ImageAtlas.text(6));
        ImageAtlas.preload(27);
        assertEquals("Zurück", ImageAtlas.text(6));
        assertEquals("Version 1.13", ImageAtlas.format(34, new String[] { "1.13" }));
    }

    @Test
    public void readStreamReadsToTheEndOrTheLength() throws Exception {
        // A nonzero last byte shows that length -1 reads to the end of the stream, past 1024
        // bytes, while length 3 stops after three bytes.
        final byte[] data = new byte[1300];
        data[1299] = 7;
        assertArrayEquals(data, ImageAtlas.readStream(new ByteArrayInputStream(data), -1));
        assertEquals(3, ImageAtlas.readStream(new ByteArrayInputStream(data), 3).length);
    }
}
