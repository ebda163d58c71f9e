/*
 * Draws a snow effect on a GameCanvas: each start call may flash the whole screen grey and may
 * build and draw three white tracks, one point per row. The constructor fills two byte arrays and
 * checks selected entries around allocating the track arrays; a failed check sets healthy to
 * false, and start then draws nothing. Track data and sizes belong to each instance, while the
 * Random is shared by all.
 */
import java.util.Random;

/**
 * Display a random vertical snow effect.
 */
public class ScreenSaver {

    /**
     * The canvas being drawn on; the constructor reads the screen size from it.
     */
    GameCanvas displayer;
    /**
     * Screen size in pixels, read once in the constructor, so later size changes are not seen.
     */
    int screenWidth;
    int screenHeight;
    static Random random = new Random();
    boolean stopped;
    /**
     * Cleared by the check methods; while false, start draws nothing.
     */
    boolean healthy;
    boolean ready;
    boolean background;
    int offsetX;
    /**
     * Half the screen size through a right shift by one, e.g. width 240 gives 120.
     */
    int centerX;
    int centerY;
    int offsetY;
    /**
     * Two 17-byte arrays; fillSignatureA and fillSignatureB each write entries of both, and each
     * check method compares four of their entries.
     */
    byte[] signatureA;
    byte[] signatureB;
    int trackLength;
    int trackCount;
    /**
     * One entry per screen row: the track's column in that row, or -1 where trackB or trackC is
     * absent.
     */
    int[] trackA;
    int[] trackB;
    int[] trackC;

    /**
     * initialize the displayer and allocate space for data
     */
    public ScreenSaver(GameCanvas displayer) {
        this.displayer = displayer;
        ready = true;
        background = true;
        this.screenWidth = displayer.getScreenWidth();
        this.screenHeight = displayer.getScreenHeight();
        healthy = true;
        this.signatureA = new byte[17];
        this.signatureB = new byte[17];
        fillSignatureA();
        fillSignatureB();

        centerX = this.screenWidth >> 1;
        centerY = this.screenHeight >> 1;
        offsetX = 0;
        offsetY = 0;

        // Both checks read entries the two fill methods set, so moving a check before the fills
        // would clear healthy.
        checkSignatureB();
        allocateTracks();
        checkSignatureA();
    }

    /**
     * randomly initialize the white tracks based on the screen size.
     */
    void generateTracks() {
        // Math.abs of a remainder keeps the start column in 0 to width-1; a width of zero throws
        // ArithmeticException.
        trackA[0] = Math.abs(random.nextInt() % this.screenWidth);
        trackB[0] = trackA[0];
        trackC[0] = trackA[0];

        // Branch rows lie in 2 to height-1, so the drift loops can read two rows back; a height of
        // 2 throws ArithmeticException.
        int trackBStart = Math.abs(random.nextInt() % (this.screenHeight - 2)) + 2;
        int trackCStart = Math.abs(random.nextInt() % (this.screenHeight - 2)) + 2;
        // Each branch ends 1 to half the height plus one rows after its start, e.g. height 100 and
        // start 40 give an end from 41 to 90; an end past the last row leaves the branch running
        // to the bottom.
        int endTrackB = trackBStart + (Math.abs(random.nextInt() % this.screenHeight) >> 1) + 1;
        int endTrackC = trackCStart + (Math.abs(random.nextInt() % this.screenHeight) >> 1) + 1;

        for (int i = 1; i < this.screenHeight; i++) {
            // The main track moves one column per row, right when the random digit is above 5 and
            // left otherwise, so it can wander off screen; drawTracks skips those rows.
            trackA[i] = trackA[i - 1] + (Math.abs(random.nextInt() % 10) > 5 ? 1 : -1);
            trackB[i] = -1;
            trackC[i] = -1;
        }

        trackB[trackBStart] = trackA[trackBStart];
        for (int i = trackBStart + 1; i < this.screenHeight; i++) {
            // At the first branch row the row two back is still -1, so the else branch applies and
            // the branch stays or moves right; after a leftward move it may only move left or
            // stay, otherwise only right or stay.
            if (trackB[i - 2] > trackB[i - 1]) {
                trackB[i] = trackB[i - 1] + (Math.abs(random.nextInt() % 10) > 5 ? -1 : 0);
            } else {
                trackB[i] = trackB[i - 1] + (Math.abs(random.nextInt() % 10) > 5 ? 0 : 1);
            }
        }

        trackC[trackCStart] = trackA[trackCStart];
        for (int i = trackCStart + 1; i < this.screenHeight; i++) {
            if (trackC[i - 2] > trackC[i - 1]) {
                trackC[i] = trackC[i - 1] + (Math.abs(random.nextInt() % 10) > 5 ? -1 : 0);
            } else {
                trackC[i] = trackC[i - 1] + (Math.abs(random.nextInt() % 10) > 5 ? 0 : 1);
            }
        }

        for (int i = endTrackB; i < this.screenHeight; i++) {
            trackB[i] = -1;
        }
        for (int i = endTrackC; i < this.screenHeight; i++) {
            trackC[i] = -1;
        }
    }

    /**
     * render one frame unless the integrity check failed
     */
    void start() {
        if (this.healthy) {
            stopped = false;
        } else {
            stopped = true;
        }
        if (stopped) {
            return;
        }
        if (!stopped) {
            Runtime rt = Runtime.getRuntime();
            // Asks for garbage collection first when under 5000 bytes are free.
            if (rt.freeMemory() < 5000L) {
                rt.gc();
            }
            render();
        }
    }

    /**
     * draw the snow on the screen
     */
    void drawTracks() {
        // Starts at row 1, so row 0 is never drawn; entries within two pixels of either edge, all
        // -1 entries included, are skipped.
        for (int i = 1; i < this.screenHeight; i++) {
            if (trackA[i] >= 2 && trackA[i] < this.screenWidth - 2) {
                displayer.screenGraphics.setColor(0x00FFFFFF);
                // Each point is two pixels: the right neighbour drawn first with 0x00FFFFFF, then
                // the point itself with 0xFFFFFFFF.
                displayer.screenGraphics.drawLine(trackA[i] + 1, i, trackA[i] + 1, i);
                displayer.screenGraphics.setColor(0xFFFFFFFF);
                displayer.screenGraphics.drawLine(trackA[i], i, trackA[i], i);
            }
            if (trackB[i] >= 2 && trackB[i] < this.screenWidth - 2) {
                displayer.screenGraphics.setColor(0x00FFFFFF);
                displayer.screenGraphics.drawLine(trackB[i] + 1, i, trackB[i] + 1, i);
                displayer.screenGraphics.setColor(0xFFFFFFFF);
                displayer.screenGraphics.drawLine(trackB[i], i, trackB[i], i);
            }
            if (trackC[i] >= 2 && trackC[i] < this.screenWidth - 2) {
                displayer.screenGraphics.setColor(0x00FFFFFF);
                displayer.screenGraphics.drawLine(trackC[i] + 1, i, trackC[i] + 1, i);
                displayer.screenGraphics.setColor(0xFFFFFFFF);
                displayer.screenGraphics.drawLine(trackC[i], i, trackC[i], i);
            }
        }
    }

    /**
     * a method to help fill the byte arrays
     */
    void fillSignatureA() {
        this.signatureB[12] = 105;
        this.signatureB[7] = 105;
        this.signatureA[2] = 119;
        this.signatureA[1] = 119;
        this.signatureA[0] = 119;
        this.signatureB[16] = 97;
        this.signatureB[5] = 97;
        this.signatureB[13] = 97;
        this.signatureA[13] = 46;
        this.signatureA[3] = 46;
        this.signatureA[15] = 111;
        this.signatureB[8] = 111;
        this.signatureA[12] = 115;
        this.signatureA[5] = 115;
        this.signatureB[12] = 105;
        this.signatureB[7] = 105;
        this.signatureA[9] = 101;
        this.signatureA[6] = 101;
        this.signatureA[14] = 99;
        this.signatureA[10] = 99;
        this.signatureB[15] = 99;
        this.signatureB[14] = 99;
        this.signatureB[11] = 99;
        this.signatureB[1] = 99;
        this.signatureA[8] = 102;
        this.signatureA[7] = 102;
        this.signatureB[9] = 32;
        this.signatureB[3] = 32;
    }

    /**
     * fill the byte arrays with the remaining ASCII codes
     */
    void fillSignatureB() {
        this.signatureB[0] = 40;
        this.signatureA[16] = 109;
        this.signatureB[2] = 41;
        this.signatureB[4] = 68;
        this.signatureA[4] = 100;
        this.signatureB[6] = 114;
        this.signatureA[11] = 116;
        this.signatureB[10] = 83;
    }

    /**
     * allocate space for all tracks based on the screen size
     */
    void allocateTracks() {
        trackA = new int[this.screenHeight];
        trackB = new int[this.screenHeight];
        trackC = new int[this.screenHeight];

        trackLength = 20;
        trackCount = 20;

    }

    /**
     * display the snow effect
     */
    void render() {
        // Randomly fill the screen with a light grey
        if (Math.abs(random.nextInt() % 100) < 12) {
            // Grey level from 192 to 255, used for all three channels.
            int color = Math.abs(random.nextInt() % 64) + 192;
            displayer.screenGraphics.setColor(color, color, color);
            displayer.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        } else if (background) {
            // While background is true, as the constructor sets it, this branch draws nothing and
            // the previous frame stays; the blue fill below runs only when background is false.
            if (this.screenWidth <= 0) {
            }
        } else {
            displayer.screenGraphics.setColor(0, 64, 127);
            displayer.screenGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }
        // Plot a track every now and then
        if (Math.abs(random.nextInt() % 100) < 12) {
            this.generateTracks();
            this.drawTracks();
        }
    }

    void checkSignatureA() {
        // Any of the four compared bytes differing clears healthy; the check never sets it back to
        // true.
        if (this.signatureA[4] != 100 || this.signatureB[4] != 68
                || this.signatureA[11] != 116 || this.signatureB[16] != 97) {
            this.healthy = false;
        }
    }

    void checkSignatureB() {
        if (this.signatureA[5] != 115 || this.signatureB[11] != 99
                || this.signatureA[15] != 111 || this.signatureB[12] != 105) {
            this.healthy = false;
        }
    }
}
