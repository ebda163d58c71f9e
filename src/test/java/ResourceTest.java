import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("ANALYTICS=0"); // images need the emulator's device
    }

    /**
     * The table gets its sprites before the animation wraps it, and the sequence is chosen last.
     */
    private static SpriteAnimation animation(int frames, int frameSet, int sequence) {
        FrameSet set = ImageLoader.getTable(frameSet);
        set.setSprites(ImageLoader.readFrames(frames));
        SpriteAnimation animation = new SpriteAnimation(set);
        animation.setSequence(sequence);
        return animation;
    }

    @Test
    public void spriteFramesCarryTheirSizeAndImage() {
        // The glyphs start at the space, so character c sits at index c - 32. With 95 entries they
        // run from space to '~'.
        SpriteFrame[] glyphs = ImageLoader.readFrames(22528);
        assertEquals(95, glyphs.length);
        assertEquals(7, glyphs['A' - 32].frameWidth);
        assertEquals(0, glyphs[0].srcWidth); // space draws nothing
        assertNotNull(glyphs['A' - 32].image);
        SpriteFrame[] keys = ImageLoader.readFrames(4096);
        assertEquals(-15, keys[3].srcX);
        assertEquals(30, keys[3].srcWidth);
    }

    @Test
    public void frameSetsGiveTheBallAndBarRectangles() {
        ClipRect ball = new ClipRect();
        assertTrue(animation(14337, 14336, 0).draw(ball));
        assertEquals(23, ball.width);
        assertEquals(23, ball.height);
        // With null, this gives a one-rectangle array for collectAll to fill from index 0.
        ClipRect[] bar = ClipRect.ensureArray(null, 1);
        assertEquals(1, animation(14337, 14336, 1).collectAll(bar, 0));
        assertEquals(150, bar[0].width);
        ClipRect pickup = new ClipRect();
        animation(15361, 15360, 2).draw(pickup);
        assertEquals(32, pickup.width);
    }

    @Test
    public void theBirdSequenceTakesTheTruckAndEnds() {
        SpriteAnimation bird = animation(15361, 15360, 4);
        boolean tookTruck = false;
        int ticks = 0;
        // advance gives false once a sequence that does not loop has ended. The tick limit turns
        // an endless sequence into a failure instead of a hang.
        while (bird.advance(40)) {
            tookTruck |= bird.getCurrentFrame() == 8;
            assertTrue("sequence 4 must end", ++ticks < 100);
        }
        assertTrue(tookTruck);
        SpriteAnimation pointer = animation(2049, 2048, 1);
        for (int i = 0; i < 100; i++) {
            assertTrue("sequence 1 loops for ever", pointer.advance(40));
        }
    }

    @Test
    public void theStringTableHoldsTheScreenTexts() {
        CompressedStringTable table = ImageLoader.openResource(13312);
        assertFalse(table.readString(29).length() == 0);
        assertTrue(table.readString(19).indexOf('#') >= 0);
        for (int i = 21; i <= 25; i++) {
            assertFalse("hint " + i, table.readString(i).length() == 0);
        }
        // Entry 0 reads as an empty string.
        assertEquals("", table.readString(0));
    }

    /**
     * An unknown id throws instead of giving a length.
     */
    @Test(expected = IllegalArgumentException.class)
    public void aMissingResourceIsNamed() {
        ImageLoader.getLength(999);
    }
}
