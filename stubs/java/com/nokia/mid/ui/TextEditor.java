/*
 * Stand-in for the platform's com.nokia.mid.ui.TextEditor (platform UI this host lacks). The
 * platform draws an editor over the canvas; here, focusing a visible editor shows a MIDP TextBox
 * in the emulator window, and its OK command keeps the text and returns to the parent canvas.
 * Position, size and colours have no effect.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;

public class TextEditor implements CommandListener {

    private final TextBox box;
    private final Command ok = new Command("OK", Command.OK, 1);
    private Object parent;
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

    public void setCaret(int index) {
    }

    /**
     * A canvas to return to, or null to take the editor away.
     */
    public void setParent(Object parent) {
        if (parent == null && this.parent != null && display().getCurrent() == box) {
            display().setCurrent((Displayable) this.parent);
        }
        this.parent = parent;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setFocus(boolean focus) {
        if (focus && visible && parent != null) {
            display().setCurrent(box);
        }
    }

    /**
     * Replaces the text, as typing it would.
     */
    public void setContent(String text) {
        box.setString(text);
        content = text;
    }

    public String getContent() {
        return content;
    }

    public void commandAction(Command c, Displayable d) {
        content = box.getString();
        if (parent != null) {
            display().setCurrent((Displayable) parent);
        }
    }

    private static Display display() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    }
}
