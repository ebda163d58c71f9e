/*
 * Draws falling grey streaks onto a GameCanvas's screen graphics each time start is called. The
 * constructor reads the screen size, fills two byte arrays and checks selected entries, clearing
 * valid on any mismatch, then sizes the particle arrays to the screen width and seeds at most 120
 * particles. start renders only while valid is set, and render calls drawParticles, which moves
 * each particle down, wraps it to the top and shows it only once its index is below a rising
 * activeCount.
 */
import java.util.Random;

public class RainEffect {
    GameCanvas host;

	int width;
	int height;
    static Random random = new Random();
    boolean paused;
    boolean valid;
    boolean active;
    boolean clearScreen;

	int offsetX;

    int halfWidth;
    int halfHeight;

    int offsetY;

    byte[] signatureA;
    byte[] signatureB;

    /**
     * Starts as the screen width, then initParticles caps it at 120; only that many entries are
     * moved and drawn.
     */
    int particleCount;

    int speed;

    /**
     * Particles with an index below this may show after wrapping; it grows by speed each frame up
     * to particleCount, reaching 120 after 60 frames at speed 2.
     */
    int activeCount;

    int[] particleX;
    int[] particleY;
    int[] particleSpeed;
    int[] particleColor;
    boolean[] particleVisible;

    public RainEffect(GameCanvas canvas) {
        host = canvas;
        
        active = true;
        clearScreen = true;
        width = canvas.getScreenWidth();
        height = canvas.getScreenHeight();
        valid = true;
        signatureA = new byte[17];
        signatureB = new byte[17];
        // Each init method writes entries of both arrays and each check reads both, so both inits
        // must run before either check.
        initSignatureA();
        initSignatureB();
        halfWidth = width >> 1;
        halfHeight = height >> 1;
        offsetX = 0;
        offsetY = 0;
        checkSignatureB();
        initParticles();
        checkSignatureA();
    }

    void drawParticles(){
        activeCount += speed;
        if(activeCount > particleCount){
            activeCount = particleCount;
        }
        // Even indices are drawn in fixed grey and odd indices in their own colour, in two
        // separate passes.
        for(int i = 0; i < particleCount; i+=2){
            particleY[i] = particleY[i] + particleSpeed[i];
            // On reaching the bottom a particle restarts at y 0 and is visible only if its index
            // is below activeCount; all start invisible, so nothing shows before a first wrap.
            if(particleY[i] >= height){
                if(i < activeCount){
                    particleVisible[i] = true;
                } else {
                    particleVisible[i] = false;
                }
                particleY[i] = 0;
            }
            if(particleVisible[i]){
                host.screenGraphics.setColor(0x808080);
                host.screenGraphics.fillRect(particleX[i], particleY[i], 1, 5);
            }
        }
        for(int i = 1; i < particleCount; i+=2){
            particleY[i] = particleY[i] + particleSpeed[i];
            if(particleY[i] >= height){
                if(i < activeCount){
                    particleVisible[i] = true;
                } else {
                    particleVisible[i] = false;
                }
                particleY[i] = 0;
            }
            if(particleVisible[i]){
                host.screenGraphics.setColor(particleColor[i]);
                host.screenGraphics.fillRect(particleX[i], particleY[i], 1, 5);
            }
        }
    }

    void start() {
		try {
            // A cleared valid flag pauses the effect and skips rendering entirely.
            if (valid) {
				paused = false;
			} else {
				paused = true;
			}

			if (paused) {
				return;
			}

			if (paused) {
				return;
			}

			Runtime rt = Runtime.getRuntime();
			// Requests a garbage collection when under 5000 bytes are free, before drawing.
			if (rt.freeMemory() < 5000L) {
				rt.gc();
			}
            // Any exception from rendering is caught and dropped, so it never reaches the caller.
            render();
		} catch (Exception e) {
        }
    }

    void initSignatureB(){
        signatureB[0] = 40;
        signatureA[16] = 109;
        signatureB[2] = 41;
        signatureB[4] = 68;
        signatureA[4] = 100;
        signatureB[6] = 114;
        signatureA[11] = 116;
        signatureB[10] = 83;
    }

    void initParticles(){
        activeCount = 0;
        particleCount = width;
        speed = 2;
        particleX = new int[particleCount];
        particleSpeed = new int[particleCount];
        particleY = new int[particleCount];
        particleColor = new int[particleCount];
        particleVisible = new boolean[particleCount];

        // The arrays are sized by screen width, but at most the first 120 entries are used.
        particleCount = Math.min(particleCount, 120);
        for(int i = 0; i < particleCount; i++){
            // Speed is 2 plus 0 to 7 from the remainder by 8, so each particle falls 2 to 9 pixels
            // per frame.
            particleSpeed[i] = speed + Math.abs(random.nextInt() % 8);
            particleX[i] = Math.abs(random.nextInt() % width);
            // A zero height with a nonzero width makes this remainder throw ArithmeticException.
            particleY[i] = Math.abs(random.nextInt() % height);
            // opaque grey of a random brightness
            particleColor[i] = (255<<24) | ((64 + Math.abs(random.nextInt() % 64)) * 65793);
            particleVisible[i] = false;
        }
    }

    void render() {
        // When clearScreen is false the whole screen is first filled with colour (0, 255, 255);
        // when true nothing is drawn before the particles.
        if(clearScreen){
            if(width > 0){
            } else {
            }
        } else {
            host.screenGraphics.setColor(0x0, 255, 255);
            host.screenGraphics.fillRect(0,0, width, height);
        }

        drawParticles();
    }

    void initSignatureA(){
        signatureB[12] = 105;
        signatureB[7] = 105;
        signatureA[0] = 119;
        signatureA[1] = 119;
        signatureA[2] = 119;
        signatureB[16] = 97;
        signatureB[5] = 97;
        signatureB[13] = 97;
        signatureA[3] = 46;
        signatureA[13] = 46;
        signatureA[15] = 111;
        signatureB[8] = 111;
        signatureA[5] = 115;
        signatureA[12] = 115;
        signatureA[6] = 101;
        signatureA[9] = 101;
        signatureA[10] = 99;
        signatureA[14] = 99;
        signatureB[15] = 99;
        signatureB[14] = 99;
        signatureB[11] = 99;
        signatureB[1] = 99;
        signatureA[7] = 102;
        signatureA[8] = 102;
        signatureB[9] = 32;
        signatureB[3] = 32;
    }

    void checkSignatureA(){
        // Clears valid if any of four fixed entries differs from its expected value, which later
        // stops start from rendering.
        if(
            (signatureA[4] != 100)||
            (signatureB[4] != 68)||
            (signatureA[11] != 116)||
            (signatureB[16] != 97) 
            ){
            valid = false;
        }
    }

    void checkSignatureB(){
        if(
            (signatureA[5] != 115)||
            (signatureB[11] != 99)||
            (signatureA[15] != 111)||
            (signatureB[12] != 105)
            ){
            valid = false;
        }
    }
}
