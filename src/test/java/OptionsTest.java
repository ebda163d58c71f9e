import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tests share one canvas and run in name order, each starting where the last one left it; a_
 * ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void toTheOptions() throws Exception {
        canvas = Emulator.start("ANALYTICS=0");
        Emulator.toMenu(canvas, true);
        Emulator.choose(canvas, 50, 230, 4); // Options
    }

    @Test
    public void a_eachToggleSwitchesWhatItControls() throws Exception {
        assertTrue(canvas.musicOn);
        Emulator.tap(canvas, 170, 80); // music
        Thread.sleep(100);
        assertFalse(canvas.musicOn);
        Emulator.tap(canvas, 50, 230); // hints
        Thread.sleep(100);
        assertFalse(canvas.hintsEnabled);
        // soundToggle starts false, and only the tilt steering toggle sets it.
        assertFalse(canvas.soundToggle);
        Emulator.tap(canvas, 60, 100); // tilt steering
        Thread.sleep(100);
        assertTrue(canvas.soundToggle);
        Emulator.choose(canvas, 220, 20, 2); // back
    }

    @Test
    public void b_tiltingThePhoneSteersTheTruckWithoutHints() throws Exception {
        Emulator.choose(canvas, 60, 100, 16); // Play
        Emulator.waitFor("a round", () -> canvas.gameState == 3);
        // A positive x acceleration rolls the truck left and a negative one rolls it right.
        org.microemu.cldc.sensor.Connection.setAcceleration(1.5, 0, 0);
        Emulator.waitFor("a roll to the left", () -> canvas.world.horizontalSpeed <= -30);
        org.microemu.cldc.sensor.Connection.setAcceleration(-1.5, 0, 0);
        Emulator.waitFor("a roll to the right", () -> canvas.world.horizontalSpeed >= 30);
        org.microemu.cldc.sensor.Connection.setAcceleration(0, 0, 0);
        // This gives hints three seconds to appear if they were still on.
        Thread.sleep(3000);
        assertFalse("hints are off", canvas.world.showBanner || canvas.world.hintShowing);
        Emulator.choose(canvas, 30, 30, 10); // pause
        Emulator.choose(canvas, 180, 160, 8); // quit: quit to menu?
        Emulator.choose(canvas, 120, 200, 2); // Yes
    }

    @Test
    public void c_theInfoTextScrollsToItsEndAndNamesTheVersion() throws Exception {
        Emulator.choose(canvas, 180, 160, 6); // Info
        CompressedStringTable table = canvas.textTable;
        // The info text is string 20 followed by string 19.
        assertEquals(table.readString(20) + table.readString(19), canvas.infoText);
        assertTrue(canvas.infoText.contains("Version #"));
        assertNotNull(canvas.midlet.version);
        canvas.pointerPressed(120, 300);
        // The drag covers about 3300 pixels in 25-pixel steps, 45 ms apart.
        for (int y = 280; y > -3000; y -= 25) { // a long drag upwards
            canvas.pointerDragged(120, y);
            Thread.sleep(45);
        }
        canvas.pointerReleased(120, -3000);
        Thread.sleep(100);
        int end = canvas.scrollOffset;
        // The exact end depends on the text's length, so only a lower bound is checked.
        assertTrue("scrolled " + end, end > 80);
        canvas.pointerPressed(120, 100);
        canvas.pointerDragged(120, 130); // and back down one line
        Thread.sleep(100);
        canvas.pointerReleased(120, 130);
        Thread.sleep(100);
        // A 30-pixel drag down moves back exactly one line.
        assertEquals(end - 1, canvas.scrollOffset);
    }
}
