import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The name entry as a player meets it in the window: the MIDlet runs in its own class loader, as
 * play.sh starts it, and every tap and command comes from the emulator's event thread. The game's
 * classes are that loader's, so their fields are read by name.
 */
public class NameEntryTest {

    private static DisplayAccess window;
    private static Object canvas;

    /**
     * The lookup climbs through the superclasses until one of them declares the field.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            return field(type.getSuperclass(), name);
        }
    }

    private static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }

    private static void awaitState(int state) throws Exception {
        Emulator.waitFor("state " + state, () -> {
            try {
                // The game's classes belong to another loader, so state is read by field name and
                // the value is unboxed.
                return (Integer) get(canvas, "gameState") == state;
            } catch (Exception e) {
                // A reflection failure fails the test at once instead of timing out after 20
                // seconds.
                throw new AssertionError(e);
            }
        });
        // A screen's hit rectangles are set only when it is drawn, so the wait gives it time to
        // draw.
        Thread.sleep(100);
    }

    private static void tap(int x, int y) throws InterruptedException {
        window.pointerPressed(x, y);
        Thread.sleep(120);
        window.pointerReleased(x, y);
        Thread.sleep(60);
    }

    @Test
    public void aNameTypedInTheTextBoxIsSavedWithTheRoundsScore() throws Exception {
        // The relaxed app class loader keeps the game's classes apart from the test's, as the
        // window does.
        Headless.main(new String[] { "--appclassloader", "relaxed", "--appclasspath", "target/classes",
                "--propertiesjad", Emulator.jad("ANALYTICS=0"), "MonsterTruckMIDlet" });
        // The display and its current screen exist only once the MIDlet has started.
        Emulator.waitFor("the canvas", () -> MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null);
        window = MIDletBridge.getMIDletAccess().getDisplayAccess();
        canvas = window.getCurrent();
        awaitState(12);
        tap(120, 300); // no music
        awaitState(1);
        tap(120, 200);
        awaitState(2);
        set(canvas, "hintsEnabled", false); // no hints in the way
        tap(60, 100); // Play
        awaitState(3);
        // Setting a score and moving both positions to -300 ends the round into state 14.
        Object rows = get(canvas, "gameWorld");
        set(rows, "passedTotal", 3);
        set(rows, "score", 3);
        set(get(canvas, "world"), "firstY", -300);
        set(get(canvas, "world"), "secondY", -300);
        awaitState(14);
        tap(120, 250); // tap to continue
        awaitState(18);
        tap(120, 250); // No: enter a name
        awaitState(11);
        // An empty name is refused: the flag is set and the state stays at 11.
        tap(120, 220); // OK with no name
        Thread.sleep(100);
        assertTrue((Boolean) get(canvas, "nameTooShort"));
        assertEquals(11, get(canvas, "gameState"));

        tap(100, 116); // the name field opens the text box
        Emulator.waitFor("the text box", () -> window.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) window.getCurrent();
        box.setString("Ace"); // typed
        // getCommands is not public, so it is called by reflection; command 0 is taken to be the
        // box's OK.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        window.commandAction((Command) ((Vector<?>) commands.invoke(box)).elementAt(0), box); // its OK
        // The game sets its canvas as current again once the command is handled.
        Emulator.waitFor("the game", () -> window.getCurrent() == canvas);
        tap(200, 380); // leave the field
        tap(120, 220); // OK
        awaitState(5);
        assertEquals("Ace", ((String[]) get(canvas, "highNames"))[0]);
        // Only the first slot is filled, and it holds 30 for this round.
        assertArrayEquals(new int[] { 30, 0, 0, 0, 0 }, (int[]) get(canvas, "highScores"));
        tap(220, 20); // back: the game still takes taps
        awaitState(2);
    }
}
