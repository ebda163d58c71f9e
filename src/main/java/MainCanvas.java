import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Base canvas of the game: the game loop, key state by byte code, bitmap text, records, HTTP
 * requests and drawing helpers. The game itself is the subclass; it gets the hooks handleEvent
 * (0 once at start, 1 hidden, 5 shown again), updateInput, drawScreen, onHttpResponse and
 * setState.
 */
public abstract class MainCanvas extends Canvas implements Runnable {

    /**
     * Set by the constructor; getUserId reads records through it, so a canvas must exist before
     * that call.
     */
    static MainCanvas instance;

    /**
     * Shared cursors for readInt, readString, writeInt and writeString: set the buffer and
     * position before a sequence, and leave room for what is read or written.
     */
    public static byte[] readBuffer;
    public static int readPos;
    public static byte[] writeBuffer;
    public static int writePos;

    // The layout is made for this screen size.
    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 400;
    /**
     * The key arrays are indexed by key code, so every code from toKey or the dispatcher must be
     * from 0 to 31.
     */
    private static final int KEY_COUNT = 32;
    // Record holding the id the score server knows this player by.
    private static final int USER_ID_RECORD = 102;

    /**
     * Volatile: sendRequest and the fetch thread both write it, and getResponseLength reads it.
     */
    volatile HttpFetcher currentFetcher;

    private final MonsterTruckMIDlet midlet;
    /**
     * Volatile, so quit called on another thread stops the loop at its next check.
     */
    private volatile boolean running;
    private int period;
    private boolean started;
    private boolean shown;
    private long lastTick;
    private int tickTime;

    // held keys, presses since the last tick, releases since the last tick, and this tick's view
    private final boolean[] keyDown = new boolean[KEY_COUNT];
    private final boolean[] pressLatch = new boolean[KEY_COUNT];
    private final boolean[] releaseLatch = new boolean[KEY_COUNT];
    private final boolean[] keyPressed = new boolean[KEY_COUNT];
    private final boolean[] keyUp = new boolean[KEY_COUNT];

    private SpriteFrame[] font;
    private int fontHeight;
    private final Painter painter = new LazyRenderer();

    public MainCanvas(MonsterTruckMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        instance = this;
        KeyEventDispatcher.init();
    }

    // ---- hooks -------------------------------------------------------------

    public void handleEvent(int e) {
    }

    public abstract void updateInput();

    public abstract void drawScreen(Graphics g);

    public abstract void onHttpResponse(int code, byte[] data);

    public abstract void setState(int state);

    /**
     * The first call starts the game (event 0); later calls after a hide raise event 5.
     */
    public void showNotify() {
        if (!started) {
            started = true;
            shown = true;
            handleEvent(0);
        } else if (!shown) {
            shown = true;
            handleEvent(5);
        }
    }

    public void hideNotify() {
        if (shown) {
            shown = false;
            handleEvent(1);
        }
    }

    /**
     * Nothing is drawn until the game has loaded and started its loop.
     */
    protected void paint(Graphics g) {
        if (running) {
            drawScreen(g);
        }
    }

    // ---- loop --------------------------------------------------------------

    public void startGameLoop(int periodMs) {
        period = periodMs;
        // A second call only changes the period; no second thread is started.
        if (!running) {
            running = true;
            lastTick = System.currentTimeMillis();
            new Thread(this).start();
        }
    }

    public void run() {
        while (running) {
            long now = System.currentTimeMillis();
            // The first tick is measured from startGameLoop.
            tickTime = (int) (now - lastTick);
            lastTick = now;
            try {
                updateInput();
                repaint();
                // Waiting for the paint keeps drawing inside this tick, before the sleep.
                serviceRepaints();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // Sleeps what is left of the period; a tick that ran over gives zero or less, and
            // pause then returns at once.
            pause((int) (period - (System.currentTimeMillis() - now)));
        }
    }

    /**
     * Milliseconds since the previous tick.
     */
    public int getTickCount() {
        return tickTime;
    }

    public void quit(int reason) {
        running = false;
        midlet.notifyDestroyed();
    }

    // ---- keys --------------------------------------------------------------

    public synchronized void pressKey(byte key) {
        // The key must be from 0 to 31, or the array access throws.
        keyDown[key] = true;
        pressLatch[key] = true;
    }

    public synchronized void releaseKey(byte key) {
        // A release is latched only when the key was down, so a release with no press gives no key
        // up.
        if (keyDown[key]) {
            releaseLatch[key] = true;
        }
        keyDown[key] = false;
    }

    /**
     * Once a tick: presses and releases since the last tick become this tick's view.
     */
    public synchronized void updateKeys() {
        for (int i = 0; i < KEY_COUNT; i++) {
            keyPressed[i] = pressLatch[i];
            keyUp[i] = releaseLatch[i];
            pressLatch[i] = false;
            releaseLatch[i] = false;
        }
        KeyEventDispatcher.updateElements();
    }

    /**
     * True for the tick after a press, even when the key was released again before it.
     */
    public boolean isKeyPressed(byte key) {
        return keyPressed[key];
    }

    public boolean isKeyDown(byte key) {
        return keyDown[key];
    }

    public boolean isKeyUp(byte key) {
        return keyUp[key];
    }

    /**
     * Releases every key and clears this tick's view; a tap latched since the last tick is kept
     * for the next one.
     */
    public synchronized void resetInput() {
        for (int i = 0; i < KEY_COUNT; i++) {
            keyDown[i] = false;
            keyPressed[i] = false;
            keyUp[i] = false;
        }
        KeyEventDispatcher.resetAll();
    }

    protected void keyPressed(int keyCode) {
        byte key = toKey(keyCode);
        // Code 0 means unmapped, so key 0 is never pressed or released from here.
        if (key != 0) {
            pressKey(key);
        }
    }

    protected void keyReleased(int keyCode) {
        byte key = toKey(keyCode);
        if (key != 0) {
            releaseKey(key);
        }
    }

    protected void pointerPressed(int x, int y) {
        KeyEventDispatcher.dispatch(0, x, y, true, false, null);
    }

    protected void pointerReleased(int x, int y) {
        KeyEventDispatcher.dispatch(0, x, y, false, false, null);
    }

    private byte toKey(int keyCode) {
        switch (keyCode) {
        case -6: // left soft key
            return 27;
        case -7: // right soft key
            return 29;
        case KEY_NUM4:
            return 20;
        case KEY_NUM5:
            return 21;
        case KEY_NUM6:
            return 22;
        default:
            break;
        }
        int action;
        try {
            // Codes with no game action throw here; those keys are ignored.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
        case UP:
            return 1;
        case DOWN:
            return 6;
        case LEFT:
            return 2;
        case RIGHT:
            return 5;
        case FIRE:
            return 8;
        case GAME_B:
            return 10;
        default:
            return 0;
        }
    }

    // ---- bitmap text: glyph frame = char - 32 ------------------------------

    public void setFont(SpriteFrame[] font) {
        this.font = font;
    }

    public SpriteFrame[] getCurrentFont() {
        return font;
    }

    /**
     * Takes the line height from the current font.
     */
    public void refreshFont() {
        // The line height is the first glyph's frame height, so all glyphs are taken as one
        // height.
        fontHeight = font == null ? 0 : font[0].frameHeight;
    }

    public int getCharWidth(char c) {
        return glyph(c).frameWidth;
    }

    private SpriteFrame glyph(char c) {
        // Characters outside the font draw frame 0, the glyph for char 32.
        int index = c - 32;
        return font[index >= 0 && index < font.length ? index : 0];
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawTextBuffer(g, new StringBuffer(s), x, y, anchor);
    }

    /**
     * Anchors as in Graphics: HCENTER or RIGHT move the text left, BOTTOM or VCENTER move it up.
     */
    public void drawTextBuffer(Graphics g, StringBuffer s, int x, int y, int anchor) {
        // The font is read again on each call, so setFont takes effect without a separate
        // refreshFont.
        refreshFont();
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += getCharWidth(s.charAt(i));
        }
        // HCENTER is tested before RIGHT, so centring wins when both are set.
        if ((anchor & Graphics.HCENTER) != 0) {
            // Half the width, rounded down: a width of 51 moves x left by 25.
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fontHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontHeight >> 1;
        }
        for (int i = 0; i < s.length(); i++) {
            SpriteFrame frame = glyph(s.charAt(i));
            frame.draw(g, x, y, 0);
            x += frame.frameWidth;
        }
    }

    // ---- records -----------------------------------------------------------

    /**
     * Record n lives in the record store "rec" + n, as its first record; null when absent.
     */
    public byte[] readRecord(int n) {
        try {
            // The store is created if it is missing, so reading an absent record leaves an empty
            // store behind.
            RecordStore rs = RecordStore.openRecordStore("rec" + n, true);
            try {
                return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public void writeRecord(int n, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore("rec" + n, true);
            try {
                // Record 1 is overwritten in place, so each store holds one record.
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public static int readInt() {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            // Big-endian: the bytes 00 00 01 02 give 258.
            v = (v << 8) | (readBuffer[readPos++] & 0xff);
        }
        return v;
    }

    public static void writeInt(int v) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            writeBuffer[writePos++] = (byte) (v >> shift);
        }
    }

    /**
     * A two-byte length, then UTF-8 bytes.
     */
    public static String readString() {
        // The length is an unsigned big-endian 16-bit value, so a string is at most 65535 bytes.
        int length = ((readBuffer[readPos] & 0xff) << 8) | (readBuffer[readPos + 1] & 0xff);
        readPos += 2;
        String s;
        try {
            s = new String(readBuffer, readPos, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform encoding when UTF-8 is unavailable.
            s = new String(readBuffer, readPos, length);
        }
        readPos += length;
        return s;
    }

    public static void writeString(String s) {
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        // Only the low 16 bits of the length are written, so the bytes must stay below 65536 for
        // readString to read them back.
        writeBuffer[writePos++] = (byte) (bytes.length >> 8);
        writeBuffer[writePos++] = (byte) bytes.length;
        System.arraycopy(bytes, 0, writeBuffer, writePos, bytes.length);
        writePos += bytes.length;
    }

    // ---- HTTP --------------------------------------------------------------

    /**
     * Starts a fetch in the background; a newer request replaces one still running.
     */
    public void sendRequest(String url, byte[] post) {
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.owner = this;
        fetcher.url = url;
        fetcher.postData = post;
        // Set before start, so the new thread is already current when it completes.
        currentFetcher = fetcher;
        fetcher.start();
    }

    static void onFetchComplete(MainCanvas owner, int status, byte[] data) {
        owner.onHttpResponse(status, data);
        // Only the current fetch clears the field; an older fetch that ends late still reports its
        // response but leaves the newer fetch in place.
        if (owner.currentFetcher == Thread.currentThread()) {
            owner.currentFetcher = null;
        }
    }

    /**
     * Bytes read by the current fetch, -1 when it failed.
     */
    public int getResponseLength() {
        // Read once into a local, because the fetch thread may clear the field in between.
        HttpFetcher fetcher = currentFetcher;
        return fetcher == null ? -1 : fetcher.bytesRead;
    }

    public static void pause(int ms) {
        if (ms > 0) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
            }
        }
    }

    // ---- drawing -----------------------------------------------------------

    /**
     * Draws w x h pixels; a scan length of 0 repeats the first row. Drawn through an image so
     * that alpha blends.
     */
    public static void drawRgb(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h,
            boolean alpha) {
        // createRGBImage needs rows packed w apart, so each row is copied out by its scan.
        int[] pixels = new int[w * h];
        for (int row = 0; row < h; row++) {
            System.arraycopy(rgb, offset + row * scan, pixels, row * w, w);
        }
        // A new image is made on every call.
        g.drawImage(Image.createRGBImage(pixels, w, h, alpha), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills with the current colour at alpha 0 to 255.
     */
    public void fillAlphaRect(Graphics g, int x, int y, int w, int h, int alpha) {
        painter.paint(g, x, y, w, h, alpha);
    }

    public int getScreenWidth() {
        return SCREEN_WIDTH;
    }

    public int getScreenHeight() {
        return SCREEN_HEIGHT;
    }

    public int getDisplayWidth() {
        return getWidth();
    }

    public int getOffsetX() {
        return 0;
    }

    public int getOffsetY() {
        return 0;
    }

    // ---- platform ----------------------------------------------------------

    public boolean platformRequest(String url) {
        try {
            // Any exception from the request is reported as false.
            return midlet.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A random id made on first use and kept in its own record.
     */
    public static String getUserId() {
        byte[] stored = instance.readRecord(USER_ID_RECORD);
        if (stored != null) {
            // The bytes are decoded in the platform encoding, the same encoding getBytes used to
            // store them.
            return new String(stored);
        }
        // Math.abs of Long.MIN_VALUE stays negative, so the id can begin with "-"; otherwise it
        // has up to 13 base-36 digits.
        String id = Long.toString(Math.abs(new Random().nextLong()), 36);
        instance.writeRecord(USER_ID_RECORD, id.getBytes());
        return id;
    }

    public static int parseInt(String s, int defaultValue) {
        try {
            // Surrounding spaces are trimmed first; null or a non-number gives the default.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
