import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way MicroEmulator starts it, in its Headless mode inside the test's JVM,
 * with the JAD built from the MIDlet's manifest; NAME=VALUE arguments replace app properties.
 */
final class Emulator {

    private Emulator() {
    }

    static GameCanvas start(String... properties) throws Exception {
        // With the system class loader the game shares the test's classes, so tests read its
        // fields and statics directly.
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad(properties), "MonsterTruckMIDlet" });
        // the loop starts after the world is built and the start-up region registered
        waitFor("the game loop", () -> MainCanvas.instance != null && MainCanvas.instance.getTickCount() > 0);
        return (GameCanvas) MainCanvas.instance;
    }

    /** The JAD built from the MIDlet's manifest, NAME=VALUE arguments replacing app properties. */
    static String jad(String... properties) throws Exception {
        List<String> jad = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("target/classes/META-INF/MANIFEST.MF"))) {
            for (String p : properties) {
                // This matches the manifest's "NAME:" form; every argument must contain '='.
                if (line.startsWith(p.substring(0, p.indexOf('=')) + ":")) {
                    // Only the first '=' is replaced, so a value may itself contain '='. A
                    // property that is not in the manifest is never added.
                    line = p.replaceFirst("=", ": ");
                }
            }
            jad.add(line);
        }
        Path file = Files.createTempFile("MonsterTruck", ".jad");
        Files.write(file, jad);
        return file.toString();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The wait gives up after 20 seconds and polls every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The body of a GET, through the same hosts file and trust store as the game. */
    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** From the sound prompt, with or without music, through the splash to the main menu. */
    static void toMenu(GameCanvas canvas, boolean music) throws InterruptedException {
        waitFor("the sound prompt", () -> canvas.gameState == 12);
        // On the sound prompt, y 150 chooses music and y 300 chooses silence.
        tap(canvas, 120, music ? 150 : 300);
        waitFor("the splash", () -> canvas.gameState == 1);
        tap(canvas, 120, 200);
        waitFor("the main menu", () -> canvas.gameState == 2);
        // The pause gives the menu one draw before the next tap.
        Thread.sleep(100); // a menu's hit rectangles are set when it is drawn
    }

    /** Taps a menu item and waits for the state it leads to. */
    static void choose(GameCanvas canvas, int x, int y, int state) throws InterruptedException {
        tap(canvas, x, y);
        waitFor("state " + state, () -> canvas.gameState == state);
        Thread.sleep(100);
    }

    /** A finger on the screen for a few ticks. */
    static void tap(GameCanvas canvas, int x, int y) throws InterruptedException {
        canvas.pointerPressed(x, y);
        // The press is held over several ticks so the game sees it down before the release.
        Thread.sleep(120);
        canvas.pointerReleased(x, y);
        // This leaves time for the release to be handled before the next step.
        Thread.sleep(60);
    }
}
