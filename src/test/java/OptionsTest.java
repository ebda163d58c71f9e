import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void toTheOptions() throws Exception {
        canvas = Emulator.start("ANALYTICS=0");
        Emulator.waitFor("the sound prompt", () -> canvas.gameState == 12);
        Emulator.tap(canvas, 120, 150); // music on
        Emulator.waitFor("the splash", () -> canvas.gameState == 1);
        Emulator.tap(canvas, 120, 200);
        Emulator.waitFor("the main menu", () -> canvas.gameState == 2);
        Thread.sleep(100);
        Emulator.tap(canvas, 50, 230); // Options
        Emulator.waitFor("the options", () -> canvas.gameState == 4);
        Thread.sleep(100);
    }

    @Test
    public void a_eachToggleSwitchesWhatItControls() throws Exception {
        assertTrue(canvas.musicOn);
        Emulator.tap(canvas, 170, 80); // music
        Thread.sleep(100);
        assertFalse(canvas.musicOn);
        Emulator.tap(canvas, 50, 230); // hints
        Thread.sleep(100);
        assertFalse(canvas.vibrateOn);
        assertFalse(canvas.soundToggle);
        Emulator.tap(canvas, 60, 100); // tilt steering
        Thread.sleep(100);
        assertTrue(canvas.soundToggle);
        Emulator.tap(canvas, 220, 20); // back
        Emulator.waitFor("the main menu", () -> canvas.gameState == 2);
    }

    @Test
    public void b_tiltingThePhoneSteersTheTruckWithoutHints() throws Exception {
        Thread.sleep(100);
        Emulator.tap(canvas, 60, 100); // Play
        Emulator.waitFor("a round", () -> canvas.gameState == 3);
        org.microemu.cldc.sensor.Connection.setAcceleration(1.5, 0, 0);
        Emulator.waitFor("a roll to the left", () -> canvas.world.verticalVelocity <= -30);
        org.microemu.cldc.sensor.Connection.setAcceleration(-1.5, 0, 0);
        Emulator.waitFor("a roll to the right", () -> canvas.world.verticalVelocity >= 30);
        org.microemu.cldc.sensor.Connection.setAcceleration(0, 0, 0);
        Thread.sleep(3000);
        assertFalse("hints are off", canvas.world.showBanner || canvas.world.redrawFlag);
        Emulator.tap(canvas, 30, 30); // pause
        Emulator.waitFor("the pause menu", () -> canvas.gameState == 10);
        Thread.sleep(100);
        Emulator.tap(canvas, 180, 160); // quit
        Emulator.waitFor("quit to menu?", () -> canvas.gameState == 8);
        Emulator.tap(canvas, 120, 200);
        Emulator.waitFor("the main menu", () -> canvas.gameState == 2);
    }

    @Test
    public void c_theInfoTextScrollsToItsEndAndNamesTheVersion() throws Exception {
        Thread.sleep(100);
        Emulator.tap(canvas, 180, 160); // Info
        Emulator.waitFor("the info", () -> canvas.gameState == 6);
        CompressedStringTable table = canvas.textTable;
        assertEquals(table.readString(20) + table.readString(19), canvas.infoText);
        assertTrue(canvas.infoText.contains("Version #"));
        assertNotNull(canvas.midlet.version);
        canvas.pointerPressed(120, 300);
        for (int y = 280; y > -3000; y -= 25) { // a long drag upwards
            canvas.pointerDragged(120, y);
            Thread.sleep(45);
        }
        canvas.pointerReleased(120, -3000);
        Thread.sleep(100);
        int end = canvas.scrollOffset;
        assertTrue("scrolled " + end, end > 80);
        canvas.pointerPressed(120, 100);
        canvas.pointerDragged(120, 130); // and back down one line
        Thread.sleep(100);
        canvas.pointerReleased(120, 130);
        Thread.sleep(100);
        assertEquals(end - 1, canvas.scrollOffset);
    }
}
