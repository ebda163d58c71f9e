/*
 * Stand-in for the platform's com.nokia.mid.ui.TextEditor (platform UI this host lacks). The
 * platform draws an editor over the canvas; here, focusing a visible editor shows a MIDP TextBox
 * in the emulator window, and its OK command keeps the text and returns to the parent canvas.
 * Position, size and colours have no effect. The Display is the one that shows the parent canvas,
 * whichever thread and class loader the host calls this from.
 */
package com.nokia.mid.ui;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class TextEditor implements CommandListener {

    private final TextBox box;
    private final Command ok = new Command("OK", Command.OK, 1);
    private Object parent;
    private Display display;
    private boolean visible;
    private String content;

    private TextEditor(String text, int maxSize, int constraints) {
        content = text;
        box = new TextBox("Enter Your Name", text, maxSize, constraints);
        box.addCommand(ok);
        box.setCommandListener(this);
    }

    public static TextEditor createTextEditor(String text, int maxSize, int constraints, int width, int height) {
        return new TextEditor(text, maxSize, constraints);
    }

    public void setForegroundColor(int color) {
    }

    public void setBackgroundColor(int color) {
    }

    public void setPosition(int x, int y) {
    }

    /**
     * Ignored here; the platform editor moves its caret to the index.
     */
    public void setCaret(int index) {
    }

    /**
     * A canvas to return to, or null to take the editor away.
     */
    public void setParent(Object parent) {
        if (parent == null && display != null && display.getCurrent() == box) {
            display.setCurrent((Displayable) this.parent);
        }
        this.parent = parent;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setFocus(boolean focus) {
        if (focus && visible && parent != null) {
            display = displayOf(parent);
            display.setCurrent(box);
        }
    }

    /**
     * Gives the text kept at the last OK. The platform editor gives what is typed so far.
     */
    public String getContent() {
        return content;
    }

    public void commandAction(Command c, Displayable d) {
        content = box.getString();
        if (parent != null) {
            display.setCurrent((Displayable) parent);
        }
    }

    /**
     * MicroEmulator keeps the Display a displayable is shown on in the displayable itself. Asking
     * MIDletBridge for the MIDlet instead fails in the window: its MIDlet class loader gives these
     * classes a MIDletBridge of their own, which knows no MIDlet.
     */
    private static Display displayOf(Object canvas) {
        try {
            Field shownOn = Displayable.class.getDeclaredField("currentDisplay");
            shownOn.setAccessible(true);
            return (Display) shownOn.get(canvas);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
