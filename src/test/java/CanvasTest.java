import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class CanvasTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // One emulator and canvas serve every test in the class, with analytics off.
        canvas = Emulator.start("ANALYTICS=0");
    }

    @Test
    public void tapOnPlayGoesThroughLoadingIntoARound() throws Exception {
        Emulator.toMenu(canvas, true);
        Emulator.choose(canvas, 60, 100, 16); // Play: the loading screen
        Emulator.waitFor("a round", () -> canvas.gameState == 3);
    }

    @Test
    public void aTapReleasedInTheSameEventStillCountsForOneTick() throws Exception {
        // The checks assume no other key update runs between these calls, so all of them hold the
        // canvas's monitor.
        synchronized (canvas) {
            canvas.pressKey((byte) 22);
            canvas.releaseKey((byte) 22);
            // When the press and release both come before one update, the key counts as pressed
            // and released for this tick but not as held.
            canvas.updateKeys();
            assertTrue(canvas.isKeyPressed((byte) 22));
            assertFalse(canvas.isKeyDown((byte) 22));
            assertTrue(canvas.isKeyUp((byte) 22));
            // The next update clears both flags.
            canvas.updateKeys();
            assertFalse(canvas.isKeyPressed((byte) 22));
            assertFalse(canvas.isKeyUp((byte) 22));
        }
    }

    @Test
    public void recordsKeepIntsAndStrings() {
        MainCanvas.writeBuffer = new byte[64];
        MainCanvas.writePos = 0;
        MainCanvas.writeInt(-123456);
        MainCanvas.writeString("Zoë");
        // Record 150 gets a negative int and a non-ASCII string; record 151 is never written, so
        // reading it gives null.
        canvas.writeRecord(150, MainCanvas.writeBuffer);
        MainCanvas.readBuffer = canvas.readRecord(150);
        MainCanvas.readPos = 0;
        assertEquals(-123456, MainCanvas.readInt());
        assertEquals("Zoë", MainCanvas.readString());
        assertNull(canvas.readRecord(151));
    }

    @Test
    public void theFadeBlendsOverWhatIsDrawn() {
        Image image = Image.createImage(10, 10);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 10, 10);
        g.setColor(0);
        // Black at alpha 128 over white gives about 0x7F per channel; the delta of 2 allows for
        // rounding.
        canvas.fillAlphaRect(g, 0, 0, 10, 5, 128);
        int[] pixels = new int[10 * 10];
        image.getRGB(pixels, 0, 10, 0, 0, 10, 10);
        assertEquals(0x7F, pixels[0] & 0xFF, 2);
        // pixels[99] is the last pixel of row 9, outside the five filled rows.
        assertEquals(0xFF, pixels[99] & 0xFF); // below the faded rows
    }

    @Test
    public void textIsMeasuredWithTheCurrentFont() {
        // The font is restored in finally so later tests measure with the same one.
        SpriteFrame[] saved = canvas.getCurrentFont();
        try {
            canvas.setFont(canvas.fontSmall);
            assertEquals(7, canvas.getCharWidth('A'));
            assertEquals(7, canvas.getCharWidth('\u00e9')); // outside the font: a space's width
            canvas.setFont(ImageLoader.readFrames(4096)); // frames of another width
            // The width comes from the loaded frames, not from a fixed table.
            assertEquals(30, canvas.getCharWidth('!'));
        } finally {
            canvas.setFont(saved);
        }
    }
}
