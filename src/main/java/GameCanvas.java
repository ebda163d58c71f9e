/*
 * Runs the whole game as one screen state machine, keyed by the integer in gameState. setState
 * enters a screen and sets its corner buttons, menu item range and resources. updateInput reads
 * the virtual key flags each tick and decides the transitions, drawScreen paints the current
 * state, and pointerPressed turns touches into virtual key presses or direct actions. During play
 * it drives BounceGame and PipeManager and shows the next score to beat, taken from score lists
 * fetched over HTTP or from random local thresholds when offline. Local high scores and analytics
 * settings are kept in records through syncRecord and the shared MainCanvas read/write buffers.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.TextEditor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public class GameCanvas extends MainCanvas {

	// score screen modes
	static final int GAME_SCORE_ONLINE = 96;
	static final int GAME_SCORE_OFFLINE = 97;

	/**
	 * Set at the start of each drawScreen call; drawMenu, drawNameEntry and several drawScreen
	 * branches paint through this field rather than through their own Graphics parameter.
	 */
	public Graphics screenGraphics;
	private DataStore dataStore;
	MonsterTruckMIDlet midlet;
	SpriteLayer bossSprite;
	RainEffect bgLayer;
	ScreenSaver smokeLayer;
	FrameSet spriteSheet;
	SpriteAnimation spriteAnimator;
	SpriteFrame cornerButtons[];
	/**
	 * Read from the application property at startup and appended to the score-posting request sent
	 * from the post-score prompt.
	 */
	String gameId = "";
	int sensorCount;
	private SensorConnection accelerometer;
	String userId = "";
	String promoFlag = "";
	public int tickCount;
	CompressedStringTable textTable;
	Image splashImage, loadingImage, titleImage, menuBackground, exitBackground, exitBackgroundAlt, pauseImage;
	SpriteFrame buttonSprites[];
	SpriteFrame fontSmall[];
	SpriteFrame fontBody[];
	SpriteFrame fontHighlight[];

	BounceGame world;

	PipeManager gameWorld;

	int scrollPage = 0;
	int previousState;
	int gameState;
	int scoreMode;
	int currentScore = 0;
	/**
	 * Up to 50 scores from the last fetched batch, which parseStepScores expects in ascending
	 * order; stepIndex points at the entry the player must reach next.
	 */
	int[] stepScores = new int[50];
	int stepIndex = 0;
	int frameCounter;
	long startTimeMillis;
	/**
	 * Frame counter that delays a pending speed change: it is tested before incrementing, so the
	 * change applies on the 201st in-game tick after world.speedChanged is raised.
	 */
	int charge;

	boolean keyFirePressed, keyBackPressed, keyRightPressed, keyLeftPressed, keyUpPressed,
			keySoftPressed, keySelectPressed, keyDownPressed;
	boolean gameOver = false;
	boolean gameRunning = false;
	boolean demoMode;
	boolean soundToggle = false;
	boolean musicOn = true;
	boolean hintsEnabled = true;

	boolean showScoreFlash;
	double accelX;
	double accelY;

	int loadProgress;

	int okButtonIndex = 0;
	int backButtonIndex = 0;
	boolean crashed;
	boolean returnToMenu;

	String infoText = "";

	int firstMenuItem;
	int lastMenuItem;
	int marginSmall = getScreenHeight() * 9 / 100;
	int marginMedium = getScreenHeight() * 15 / 100;
	int marginLarge = getScreenHeight() * 16 / 100;
	int selectedItem = -1;
	public int loadingTicks;
	int stepCount;

	public Image gameBackground;

	int bgColor;

	int textColor;
	boolean scoreSubmitted = false;

	public static int btnExitX = 80;
	public static int btnExitY = 110;
	public static int btnBackX = 80;
	public static int btnBackY = 230;
	public static int buttonSize = 84;
	public static int btnYesX = 78;
	public static int btnYesY = 185;
	public static int btnNoX = 78;
	public static int btnNoY = 236;
	public static int buttonWidth = 86;
	public static int buttonHeight = 36;
	public static int scoreBtnX = 77;
	public static int scoreBtnY = 302;
	public static int scoreBtnWidth = 86;
	public static int scoreBtnHeight = 36;
	public int waitTicks;
	String waitText = "Please wait...";
	int textScrollOffset = 0;
	int nextScoreThreshold;
	int threshCount = 0;
	/**
	 * Score-table layout derived from screen size; on a 240x400 screen colRankX is 40, colScoreX
	 * 168, rowHeight 36 and rowStartY 100, so the five rows start at y 100, 136, 172, 208 and 244.
	 */
	int colRankX = getScreenWidth() * 17 / 100;
	int colScoreX = getScreenWidth() * 70 / 100;
	int rowHeight = getScreenHeight() * 9 / 100;
	int rowStartY = getScreenHeight() * 25 / 100;
	int myRank = 1;

	/**
	 * Index of the local table row the current score will take, or -1 when it does not qualify;
	 * findScoreSlot sets it and insertHighScore consumes it.
	 */
	byte highScoreSlot = -1;
	/**
	 * Five-entry local high-score table, kept in descending score order by insertHighScore and
	 * persisted through record 100 together with highScores.
	 */
	public String highNames[] = { "XXXX", "XXXX", "XXXX", "XXXX", "XXXX" };
	public int highScores[] = new int[5];
	/**
	 * Consent state stored in record 101: 200 while the consent text has not been accepted, 201
	 * after the player accepted it on the consent screen. The options screen toggles analytics
	 * only in state 201.
	 */
	int loginState;
	public int responseCode;
	public int responseLength;
	public boolean showRankNote;
	public byte[] responseBytes;
	public String responseText;
	String emptyText = "";
	int pageCount = 1;
	int pageOffset = 0;
	public String globalNames[] = new String[5];
	public String globalScores[] = new String[5];
	public String userName = "";
	public String userEmail = "";
	public boolean soundEnabled = true;
	public boolean rankVisible;
	int unusedCounter = 0;
	String emptyString = "";
	int totalScores;
	int totalPages;
	boolean noRowsFound = false;
	boolean newRecord = false;
	String lastScoreText = null;
	int maxRows = 50;
	boolean foundHigherScore;
	boolean offlineFallback;
	boolean rankFetched;
	boolean fbAuthResult;
	boolean fbAuthStarted;

	String playerName;

	String rankText = null;
	boolean fetchingScores;

	String errorLog = "";
	boolean connectionFailed;
	int currentPage;
	boolean blinkOn;
	private int nameCursor = 0;
	int lineHeight;
	String statusText = "";

	private byte fieldSlot = 0;
	int[][] menuRects = new int[26][2];
	int menuTop = getScreenWidth() * 17 / 100;
	int menuBottom = menuTop + 5;
	int selectedRow = -1;

	private int nameFieldX;
	private int nameFieldY;
	private int nameFieldW;
	private int nameFieldH;
	private TextEditor nameEditor;

	private String nameBuffer = "";
	int cursorTicks = 0;
	boolean nameTooShort;
	boolean nameErrorBlink;
	public String highScoreName = "";
	byte pointerSlot = 0;

	int scrollOffset;
	int pointerY;
	int pointerX;

	/**
	 * One x, y, width, height box per visible menu item, indexed by item minus firstMenuItem.
	 * drawMenu refills it every frame and pointerPressed tests taps against it, so a menu can span
	 * at most five items.
	 */
	int[][] hitRects = new int[5][4];
	int playerId = -1;
	Player musicPlayer;
	public Image offerBg;
	public Image offerBgAlt;
	public Image offerTitle;
	public Image offerButton;
	public Image offerLabel;
	public Image goButton;
	public Image skipButton;
	public Image offerExit;
	/**
	 * Sent as the lastad parameter of the ad request and replaced by the first field of the ad
	 * response.
	 */
	String adVersion = "0";
	boolean adLoaded = false;
	boolean demoAdShown = false;
	boolean adUrlOpened = false;
	String adHeadline = "";
	String adImageUrl = "";
	String adFooter = "";
	String adLink = "";
	String adUpdateFlag = "";
	static Image adImage;
	boolean drawingAd = false;
	HttpConnection adConnection = null;
	DataInputStream adInputStream = null;
	ByteArrayOutputStream adByteBuffer = null;
	/**
	 * A single space marks that no ad text has been received yet; drawOffer parses the text only
	 * when it differs from this value.
	 */
	String adRawText = " ";
	long time = 0L;
	public int adRetries;
	int adFrame = 0;

	public GameCanvas(MonsterTruckMIDlet midlet) {
		super(midlet);
		this.midlet = midlet;
	}

	/**
	 * Event 0 performs one-time setup; event 1 moves a running game into the pause menu and stops
	 * music; event 5 on the splash screen with music enabled starts the title tune. Every event is
	 * then passed to the superclass.
	 */
	public void handleEvent(int e) {
		if (e == 0) {
			dataStore = DataStore.getInstance(1, 0);
			userId = MainCanvas.getUserId();
			gameId = midlet.getAppProperty("gameId");

			promoFlag = midlet.getAppProperty("PROMO");
			System.out.println("promo " + promoFlag);
			loadOfferImages();
			// Default consent state; with the promo flag set the offer screen comes first,
			// otherwise analytics builds read record 101 to pick the consent or opt-out screen,
			// and plain builds go straight to the loading bar.
			loginState = 200;
			if (promoFlag.equals("1")) {
				gameState = 22;
				okButtonIndex = 2;
				backButtonIndex = 0;

			} else if (midlet.analyticsOn) {
				// Reset before reading so that a missing record 101 leaves 200 and routes the
				// player to the consent text.
				loginState = 200;
				syncRecord(98, 101);
				if (loginState == 200)
					gameState = 23;
				else
					gameState = 21;
				okButtonIndex = -1;
				backButtonIndex = -1;
			} else
				gameState = 15;

			// While demoMode is set the main menu shows no OK corner button.
			demoMode = true;

			textTable = ImageLoader.openResource(13312);

			// sprites for fonts
			fontSmall = ImageLoader.readFrames(17408);
			fontBody = ImageLoader.readFrames(22528);
			fontHighlight = ImageLoader.readFrames(22529);
			// With the promo flag the menu images, saved scores and accelerometer are not loaded
			// here; resetOffer loads them after the player leaves the offer screen.
			if (promoFlag.equals("1")) {
				buttonSprites = ImageLoader.readFrames(2049);
				spriteSheet = ImageLoader.getTable(2048);
				spriteSheet.setSprites(buttonSprites);
				spriteAnimator = new SpriteAnimation(spriteSheet);
				spriteAnimator.setSequence(1);

			} else {
				cornerButtons = ImageLoader.readFrames(4096);
				loadingImage = ImageLoader.getImage(19456);
				titleImage = ImageLoader.getImage(12288);
				exitBackground = ImageLoader.getImage(21505);
				exitBackgroundAlt = ImageLoader.getImage(21504);
				menuBackground = ImageLoader.getImage(11264);
				// sprites for gui
				buttonSprites = ImageLoader.readFrames(2049);
				spriteSheet = ImageLoader.getTable(2048);
				spriteSheet.setSprites(buttonSprites);
				spriteAnimator = new SpriteAnimation(spriteSheet);
				spriteAnimator.setSequence(1);
				// Loads the saved score table so the score screen and findScoreSlot see earlier
				// results.
				syncRecord(98, 100);
				try {
					SensorInfo[] sensorInfos = SensorManager.findSensors(
							"acceleration", null);
					sensorCount = sensorInfos.length;

					if (sensorInfos.length > 0) {
						// Opens the acceleration sensor whose first channel reports data type 1;
						// if several match, the last one in the list replaces the earlier
						// connections.
						for (int i = 0; i < sensorInfos.length; ++i) {
							// use the accelerometer that delivers double values
							if (sensorInfos[i].getChannelInfos()[0].getDataType() == 1) {

								accelerometer = (SensorConnection) Connector
										.open(sensorInfos[i].getUrl());
							}
						}

					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			world = new BounceGame(this);
			gameWorld = new PipeManager(world, this);
			// Registers a 30x30 touch region for key 27 near the bottom-left corner; setState
			// unregisters key types 27 and 29 on every screen change.
			KeyEventDispatcher.register(HitRegion.create(
					(byte) 27,
					5,
					getScreenHeight() - 28,
					30,
					30));
			// Starts the tick loop that drives updateInput and drawScreen; the value 40 is handed
			// to the superclass loop.
			startGameLoop(40);

		} else if (e == 1) {

			// Pausing only applies while a round is being played; other screens keep their state.
			if (gameState == 3)
				setState(10);
			stopMusic();
		} else if (e == 5 && gameState == 1 && musicOn)
			playSound(0);
		super.handleEvent(e);
	}

	/**
	 * Centres the title image on the point (120, 200), the middle of a 240x400 layout; anchor 20
	 * is Graphics.TOP | Graphics.LEFT.
	 */
	public void drawSplash(Graphics g) {
		g.drawImage(titleImage,
				120 - (titleImage.getWidth() >> 1),
				200 - (titleImage.getHeight() >> 1), 20);
	}

	public void drawBackground(Graphics g) {
		g.drawImage(menuBackground, 0, 0, 20);
	}

	/**
	 * Reads one sample per channel: channel 0 gives accelX and channel 1 gives accelY, but only
	 * the x value is passed on to handleTilt. Errors are printed and the previous steering state
	 * stays in place.
	 */
	private void readAccelerometer() {
		try {
			Data[] accData = accelerometer.getData(1);
			accelX = accData[0].getDoubleValues()[0];
			accelY = accData[1].getDoubleValues()[0];

			handleTilt((float) accelX, 0, 0);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Converts tilt into steering using a dead band: x at or above 1.0 presses key 2, releases key
	 * 5 and sets the world's left-movement flags; x at or below -1.0 does the mirror image.
	 * Between the two thresholds nothing is changed, so the last steering state persists. The
	 * clamped parameter is not used after the assignment.
	 */
	public void handleTilt(float accelerationX, float accelerationY,
			float accelerationZ) {
		// Tilt to the right
		if (accelerationX >= 1.0f) {
			accelerationX = 1.0f;
			pressKey((byte) 2);
			releaseKey((byte) 5);
			world.jumpRightPressed = false;
			world.jumpLeftPressed = true;
			world.rightReleased = true;
			world.movingRight = false;
			world.movingLeft = true;
		// Tilt to the left
		} else if (accelerationX <= -1.0f) {
			accelerationX = -1.0f;
			pressKey((byte) 5);
			releaseKey((byte) 2);
			world.jumpRightPressed = true;
			world.jumpLeftPressed = false;
			world.leftReleased = true;
			world.movingLeft = false;
			world.movingRight = true;
		}
	}

	/**
	 * Ticks the key state, then acts on the current screen. On screens wider than 240 pixels it
	 * returns right after updateKeys, so none of the transitions below run there.
	 */
	public void updateInput() {
		tickCount = getTickCount();
		updateKeys();
		if (getScreenWidth() > 240) {
			return;
		}
		// Snapshot of the virtual keys for this tick; pointerPressed and pointerDragged produce
		// the same codes, so touch and hardware keys share one path.
		keyFirePressed = isKeyPressed((byte) 27);
		keyBackPressed = isKeyPressed((byte) 29);
		keySoftPressed = isKeyPressed((byte) 2);
		keyUpPressed = isKeyPressed((byte) 5);
		keyLeftPressed = isKeyPressed((byte) 1);
		keyRightPressed = isKeyPressed((byte) 6);
		keySelectPressed = isKeyPressed((byte) 8);
		keyDownPressed = isKeyPressed((byte) 10);

		switch (gameState) {
		case 1:
			if (keyFirePressed || keySelectPressed) {
				setState(2);
			}
			break;
		case 2:
			// Main menu items are numbered 3 to 7. Item 7 opens the exit prompt and item 3 the
			// loading screen; items 4, 5 and 6 match the state numbers of options, scores and
			// info, so selectedItem is used directly as the next state.
			moveMenuSelection();

			if (keyFirePressed || keySelectPressed) {
				if (selectedItem == 7) {
					setState(7);
				} else if (selectedItem == 3) {
					setState(16);
				} else {
					setState(selectedItem);
					returnToMenu = false;
				}
			}
			break;

		case 3:
			// Back pauses the game unless a hint is on screen with hints enabled, so the player
			// has to dismiss the hint first.
			if ((!world.hintShowing || !hintsEnabled) && keyBackPressed) {
				setState(10);
			}

			// The round ends once both tracked y values have dropped to -90 or lower; drawScreen
			// starts fading the screen earlier, at -15.
			if (world.firstY <= -90 && world.secondY <= -90) {
				gameOver = true;
			}
			if (!gameOver) {
				// While a hint shows the world is frozen. For a result hint the first confirmation
				// moves to round 2 and releases the confirming keys so the same press is not
				// consumed twice; the second confirmation clears the hint. A banner hint arms the
				// timer when dismissed.
				if (hintsEnabled && world.hintShowing) {
					gameWorld.paused = true;
					crashed = true;
					if (isKeyPressed((byte) 8) || isKeyPressed((byte) 21) || keyFirePressed) {
						if (world.showResult) {
							if (world.roundNumber == 2) {
								world.hintShowing = false;
								gameWorld.paused = false;
								crashed = false;
								world.showResult = false;
							} else {
								world.roundNumber = 2;
								world.actionReady = true;
								releaseKey((byte) 8);
								releaseKey((byte) 21);
								releaseKey((byte) 27);
							}
						} else if (world.showBanner) {
							world.showBanner = false;
							world.hintShowing = false;
							world.timerArmed = true;
							gameWorld.paused = false;
							crashed = false;
						} else {
							world.hintShowing = false;
							crashed = false;
						}
						world.actionPending = false;
						gameWorld.paused = false;
					}
				}
				gameRunning = true;

				// Player input is skipped after a crash or while a hint freezes play; with tilt
				// control on, the accelerometer is polled before the world reads its input.
				if (!crashed) {
					if (soundToggle)
						readAccelerometer();
					world.updateInput();
				}
				if (!gameWorld.paused) {
					gameWorld.update();
					world.update();
				}
				// After 200 ticks without a hint, the pending speed change takes effect: the
				// scroll speed becomes the bonus count and scrolling restarts. The return skips
				// the rest of this tick.
				if (!world.hintShowing && world.speedChanged && charge++ >= 200) {
					charge = 0;
					gameWorld.scrollSpeed = gameWorld.bonusCount;
					world.speedChanged = false;
					gameWorld.scrolling = true;
					gameWorld.powerupState[4] = 0;
					return;
				}
				break;
			}
			// game over decision is taken here
			currentScoreUpdate();
			fetchingScores = false;
			gameOver = true;
			gameRunning = false;
			nextScoreThreshold = 0;

			// Game over: a score that earns a local table slot leads to the result screen and then
			// the post-score prompt; any other score leads to the retry prompt.
			if (findScoreSlot()) {
				setState(14);
				return;
			}
			setState(13);
			return;
		case 4:
			// Options items run from 11 to 14, or to 15 when analytics are present. Item 11 flips
			// soundToggle, which selects accelerometer steering instead of touch steering.
			moveMenuSelection();

			if (keyFirePressed || keySelectPressed) {
				if (selectedItem == 11) {
					soundToggle = !soundToggle;
					clearKeys();
				} else if (selectedItem == 12) {
					// Turning music on plays the toggle jingle (index 2) once; turning it off
					// stops any playing tune.
					musicOn = !musicOn;

					if (musicOn) {
						playSound(2);
					} else {
						stopMusic();
					}
					clearKeys();
				} else if (selectedItem == 14) {
					hintsEnabled = !hintsEnabled;

					// Switching hints off releases a frozen game and jumps any pending hint to its
					// end: a first-round result moves to round 2, a second-round result is
					// cleared, and a banner arms the timer.
					if (!hintsEnabled) {
						gameWorld.paused = false;
						crashed = false;
						world.hintShowing = false;
						world.actionPending = false;
						if (world.showResult) {
							if (world.roundNumber == 1) {
								world.roundNumber = 2;
							} else {
								world.showResult = false;
								world.actionReady = true;
							}
						}
						if (world.showBanner) {
							world.showBanner = false;
							world.timerArmed = true;
						}
					}

					clearKeys();
				} else if (selectedItem == 13) {
					// Opens the reset-scores confirmation; the answer is handled by touch in
					// pointerPressed.
					setState(17);
					clearKeys();
				} else if (midlet.analyticsOn && loginState == 201) {
					// Item 15 flips analytics consent, but only after consent was accepted
					// (loginState 201); each branch persists the new flag through its session
					// method.
					if (midlet.analyticsFlag.equals("0")) {
						midlet.analyticsFlag = "1";
						startAnalyticsSession();
					} else {
						midlet.analyticsFlag = "0";
						endAnalyticsSession();
					}
				}
			} else if (keyBackPressed) {
				// returnToMenu records whether options was opened from the pause menu, so Back
				// returns to the screen it came from.
				if (!returnToMenu)
					setState(2);
				else {
					setState(10);
				}
			}
			break;
		case 5:
			// Key 2 pages the global list back by five rows and key 5 forward. Example with
			// totalScores 23 and scrollPage 15: 3 is not above 4, so the page moves to 20; since
			// 20/5 equals 23/5 it is pulled back to 18, showing ranks 19 to 23.
			if (keySoftPressed) {
				if (scoreMode == GAME_SCORE_ONLINE) {
					if (scrollPage > 5) {
						scrollPage -= 5;
						loadScorePage(scrollPage);
					} else {
						scrollPage = 0;
						if (scrollPage != currentPage)
							loadScorePage(scrollPage);
					}
				}
			} else if (keyUpPressed) {
				if (scoreMode == GAME_SCORE_ONLINE && ((scrollPage / 5) <= (totalScores / 5))) {
					scrollPage += 5;
					if ((scrollPage / 5) == (totalScores / 5)) {
						scrollPage = totalScores - 5;
					}
					if (scrollPage != currentPage)
						loadScorePage(scrollPage);
				}
			} else if (keyFirePressed || keySelectPressed) {
				if (scoreMode == GAME_SCORE_OFFLINE) {
					// Go online
					rankFetched = false;
					// Switching to global scores opens the page that holds the player's rank when
					// one is known. Example: rank 13 gives remainder (13-1)%5 = 2 and page 12-2 =
					// 10, showing ranks 11 to 15. Coming from the main menu the rank view is
					// turned off first.
					if (rankVisible) {
						try {
							if (previousState == 2) {
								rankVisible = false;
								showRankNote = true;
							}
							if (rankVisible) {
								if (rankText != null) {
									int remainder = (Integer.parseInt(rankText.trim()) - 1) % 5;
									scrollPage = Integer.parseInt(rankText.trim()) - 1 - remainder;
								}
								System.out.println("page------------------------------" + scrollPage + " rank " + rankText + " numrank " + myRank);
								loadScorePage(scrollPage);
							} else
								loadScorePage(scrollPage);
						} catch (Exception e) {
							System.out.println(" " + e + " rank " + rankText + " ");
						}
					} else {
						// Without a rank shown, a known rank starts the list at that exact row
						// (rank 13 gives page 12) instead of at the start of its block of five.
						try {
							if (previousState == 2) {
								rankVisible = false;
								showRankNote = true;
							}
							if (rankVisible) {
								if (rankText != null)
									scrollPage = Integer.parseInt(rankText.trim()) - 1;
								loadScorePage(scrollPage);
							} else
								loadScorePage(scrollPage);
						} catch (Exception e) {
							System.out.println("" + e + " rank " + rankText + " ");
						}
					}
					// Each fire press toggles the view; leaving global mode also hides the rank
					// line and note.
					scoreMode = GAME_SCORE_ONLINE;
				} else {
					scoreMode = GAME_SCORE_OFFLINE;
					rankVisible = false;
					showRankNote = false;
				}
			} else if (keyBackPressed) {
				scrollPage = 0;
				if (!returnToMenu) {
					setState(2);
				} else {
					setState(10);
				}
				rankVisible = false;
				showRankNote = false;
			}
			// Clears the key state so a held key does not page or toggle again on the next tick.
			resetInput();
			return;
		case 6:
			if (keyBackPressed) {
				setState(previousState);
			}
			// Scrolls the info text one line; drawWrappedText clamps scrollOffset into the valid
			// range.
			if (keyLeftPressed) {
				scrollOffset--;
				return;
			}
			if (keyRightPressed) {
				scrollOffset++;
				return;
			}
			break;
		case 7:
			if (keyBackPressed) {
				setState(2);
			}
			// Confirmed exit closes the analytics session when enabled and ends the application;
			// errors from the session close are ignored.
			if (keyFirePressed) {
				if (midlet.analyticsFlag.equals("1")) {
					try {
						Analytics.stopSession("Session Close", ExitReason.SESSION_CLOSE);
					} catch (Exception e) {
					}
				}
				quit(3);
				return;
			}
			break;
		case 8:
			if (keyBackPressed) {
				setState(10);
			}

			// Quitting to the menu rebuilds the world so the next game starts from a fresh round.
			if (keyFirePressed) {
				gameOver = false;
				gameWorld.resetGame();
				world.startRound(gameWorld);
				setState(2);
				return;
			}
			break;
		case 10:
			moveMenuSelection();
			// Pause menu items 8 to 10: resume keeps the world as it is, since setState resets it
			// only when selectedItem is 3; options marks that Back should return here; quit opens
			// the confirmation.
			if (keyFirePressed || keySelectPressed) {
				switch (selectedItem) {
				case 8:
					setState(3);
					returnToMenu = false;
					return;
				case 9:
					setState(4);
					returnToMenu = true;
					return;
				case 10:
					setState(8);
					break;
				default:
					break;
				}
				return;
			}
			break;
		case 11:
			return;
		// The assignments inside the condition set the music choice: Back leaves musicOn false and
		// moves on silently; Fire leaves it true, moves on and starts the title tune; while
		// neither is pressed musicOn is left false and the prompt stays.
		case 12:
			// music prompt: fire turns music on, back turns it off
			if ((musicOn = !keyBackPressed) && !(musicOn = keyFirePressed)) {
				break;
			}
			setState(1);
			if (musicOn) {
				playSound(0);
				return;
			}
			break;
		case 13:
			if (keyBackPressed) {
				setState(2);
			}
			if (keyFirePressed) {
				// Retry resets all per-round score tracking, drops the stage effect layers so
				// drawScreen recreates them, and returns to play.
				crashed = false;
				pageCount = 1;
				nextScoreThreshold = 0;
				threshCount = 0;
				currentScore = 0;
				smokeLayer = null;
				bgLayer = null;
				bossSprite = null;
				textScrollOffset = 0;
				stepIndex = 0;
				gameWorld.scrolling = true;
				setState(3);
				clearStepScores();
				return;
			}
			break;
		case 14:
			if (keyFirePressed || keySelectPressed) {
				setState(18);
				clearKeys();
				return;
			}
			break;
		case 15:
			// Counts one step per tick; after 100 ticks the loading image is freed and the music
			// prompt follows. drawScreen uses loadProgress as the bar width in pixels.
			if (++loadProgress >= 100) {
				loadingImage = null;
				System.gc();
				setState(12);
			}
			break;
		case 18:
			if (keyFirePressed || keySelectPressed) {
				fbAuthStarted = false;
				// Hands the score and identifiers to the platform request in a URL, then moves to
				// the score update screen, which later fetches the rank and stores the local
				// score.
				fbAuthResult = platformRequest("http://games.studio.example/promo/getpromo/fbauth.php?id=" + userId + "&gameid=" + gameId + "&score=" + currentScore);
				fbAuthStarted = true;
				setState(19);
				fbAuthStarted = true;
				clearKeys();
				return;
			} else if (keyBackPressed) {
				setState(11);
				nameErrorBlink = false;
				nameTooShort = false;
				clearKeys();
				return;
			}
			break;
		case 20:
			if (keyBackPressed) {
				// connectionFailed is set by failed responses during play, so Back returns to the
				// pause menu in that case and to the main menu otherwise.
				if (!connectionFailed) {
					setState(2);
					return;
				}
				setState(10);
				connectionFailed = false;
				return;
			}
			break;
		case 23:
			if (keyLeftPressed) {
				scrollOffset--;
				return;
			}
			if (keyRightPressed) {
				scrollOffset++;
				return;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Steps the selection by one item within firstMenuItem..lastMenuItem; resetInput then clears
	 * the key so one press moves one item.
	 */
	public void moveMenuSelection() {
		if (keyLeftPressed) {
			if (selectedItem > firstMenuItem) {
				selectedItem--;
			}
		} else if (keyRightPressed) {
			if (selectedItem < lastMenuItem) {
				selectedItem++;
			}
		}
		resetInput();
	}

	/**
	 * Leaves the offer screen: hides the corner buttons, drops the offer images and loads the menu
	 * resources, saved scores and accelerometer that the promo path skipped at startup. Unlike
	 * startup, the sensor search keeps the first matching sensor.
	 */
	public void resetOffer() {
		okButtonIndex = -1;
		backButtonIndex = -1;
		offerBg = null;
		offerBgAlt = null;
		offerTitle = null;
		offerButton = null;
		offerLabel = null;
		goButton = null;
		skipButton = null;
		offerExit = null;
		System.gc();
		cornerButtons = ImageLoader.readFrames(4096);
		loadingImage = ImageLoader.getImage(19456);
		titleImage = ImageLoader.getImage(12288);
		exitBackground = ImageLoader.getImage(21505);
		exitBackgroundAlt = ImageLoader.getImage(21504);
		menuBackground = ImageLoader.getImage(11264);
		syncRecord(98, 100);
		try {
			SensorInfo[] sensorInfos = SensorManager.findSensors("acceleration",
					null);
			sensorCount = sensorInfos.length;

			if (sensorInfos.length > 0) {
				for (int i = 0; i < sensorInfos.length; ++i) {
					if (accelerometer == null && sensorInfos[i].getChannelInfos()[0].getDataType() == 1) {

						accelerometer = (SensorConnection) Connector.open(sensorInfos[i].getUrl());
					}
				}

			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Changes screens only when the state really changes, so repeated calls for the current state
	 * leave it untouched.
	 */
	public void setState(int st) {

		if (st != gameState) {
			previousState = gameState;
			gameState = st;
			resetInput();
			stopMusic();
			firstMenuItem = -1;
			lastMenuItem = -1;
			scrollOffset = 0;
			// Every screen change stops music, clears the menu range and scroll offset, and
			// removes the touch regions for keys 27 and 29, so each case below only sets what its
			// screen needs.
			KeyEventDispatcher.unregisterType((byte) 29);
			KeyEventDispatcher.unregisterType((byte) 27);
			switch (gameState) {
			case 0:
				okButtonIndex = -1;
				backButtonIndex = -1;
				break;
			case 1:
				splashImage = ImageLoader.getImage(16384);
				pauseImage = null;
				loadingImage = null;
				backButtonIndex = -1;
				okButtonIndex = -1;
				break;

			case 2:
				// main menu
				splashImage = null;
				// Main menu items 3..7 with the first one preselected.
				firstMenuItem = 3;
				lastMenuItem = 7;
				selectedItem = firstMenuItem;
				backButtonIndex = -1;
				if (demoMode) {
					okButtonIndex = -1;
				} else {
					okButtonIndex = 2;
				}
				break;
			// The world is reset only when the game was started from the main menu Play item
			// (selectedItem 3); resuming from the pause menu leaves selectedItem at 8 and keeps
			// the round.
			case 3:
				// in game
				if (selectedItem == 3) {
					gameOver = false;
					gameWorld.resetGame();
					world.startRound(gameWorld);
					stepIndex = 0;
					stepScores[stepIndex] = 0;
				}

				backButtonIndex = 3;

				okButtonIndex = -1;
				if (musicOn)
					playSound(1);
				break;
			case 4:
				// options
				firstMenuItem = 11;
				// Analytics builds show one more options item, the consent toggle.
				lastMenuItem = midlet.analyticsOn ? 15 : 14;
				selectedItem = firstMenuItem;
				if (midlet.analyticsOn && midlet.analyticsFlag.equals("1")) {
					try {
						Analytics.logEvent("optionsScreen", "Options",
								MessageType.KIND_THREE);
					} catch (AnalyticsException e) {
						System.out.println("------------Exception 1 " + e);
					}
				}
				backButtonIndex = 1;
				okButtonIndex = -1;
				break;
			case 5:
				// scores
				if (midlet.analyticsFlag.equals("1")) {
					try {
						Analytics.logEvent("ScoreScreen",
								"view HiScore",
								MessageType.KIND_THREE);
					} catch (AnalyticsException e) {
						System.out.println("------------Exception 3 " + e);
					}
				}
				// The score screen always opens on the local table; global scores are fetched only
				// when the player switches.
				scoreMode = GAME_SCORE_OFFLINE;
				backButtonIndex = 1;
				okButtonIndex = -1;
				break;
			case 6:
				// info
				if (midlet.analyticsFlag.equals("1")) {
					try {
						Analytics.logEvent("infoScreen", "Info",
								MessageType.KIND_THREE);
					} catch (AnalyticsException e) {
						System.out.println("------------Exception 2 " + e);
					}
				}

				setFont(fontSmall);

				backButtonIndex = 1;
				okButtonIndex = -1;
				// Info text is built from table strings 20, optional string 30 for analytics
				// builds, and 19; drawWrappedText later splits it into lines.
				infoText = "";
				infoText += textTable.readString(20);
				infoText += !midlet.analyticsOn ? "" : textTable.readString(30);
				infoText += textTable.readString(19);
				break;
			case 7:
				backButtonIndex = -1;
				okButtonIndex = -1;
				break;
			case 8:
				backButtonIndex = -1;
				okButtonIndex = -1;
				break;
			case 10:
				// pause menu
				firstMenuItem = 8;
				lastMenuItem = 10;
				selectedItem = firstMenuItem;
				backButtonIndex = -1;
				okButtonIndex = -1;
				break;
			case 11:
				if (midlet.analyticsFlag.equals("1")) {
					try {
						Analytics.logEvent("Name Entry", "Name Entry",
								MessageType.KIND_THREE);
					} catch (AnalyticsException e) {
						System.out.println("------------Exception 4 " + e);
					}
				}
				backButtonIndex = -1;
				okButtonIndex = -1;
				break;
			case 12:
				backButtonIndex = -1;
				okButtonIndex = -1;
				break;
			case 13:
				// The retry prompt rebuilds the world on entry so Fire can resume play directly.
				gameOver = false;
				pageCount = 1;
				gameWorld.resetGame();
				world.startRound(gameWorld);

				backButtonIndex = -1;
				okButtonIndex = -1;
				break;
			case 14:
			case 15:
			case 16:
			case 17:
			case 19:
				okButtonIndex = -1;
				backButtonIndex = -1;
				break;
			case 20:
				okButtonIndex = -1;
				backButtonIndex = 1;
				break;
			case 21:
				if (promoFlag.equals("1"))
					resetOffer();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draws the back button at the top-right and the OK button at the bottom-left, matching the
	 * 60-pixel corner zones tested in pointerPressed; an index of -1 hides the button.
	 */
	public void drawButtons(Graphics g) {
		if (buttonSprites != null) {
			if (backButtonIndex != -1) {
				cornerButtons[backButtonIndex].draw(g, getScreenWidth() - 15, 15, 0);
			}

			if (okButtonIndex != -1) {
				cornerButtons[okButtonIndex].draw(g, 15, getScreenHeight() - 15, 0);
			}
		}
	}

	/**
	 * Walks the active item range, stores a fixed touch box for each item in hitRects, then paints
	 * the item's sprite frame at the origin of screenGraphics.
	 */
	public void drawMenu(Graphics g) {
		for (int h = firstMenuItem; h <= lastMenuItem; ++h) {
			int w = 0;
			int x = 0;
			int y = 118;
			int hw = 0;
			switch (h) {
			case 3:
			case 11:
				x = 30;
				y = 69;
				w = 64;
				hw = 79;
				break;
			case 4:
			case 14:
				x = 18;
				y = 198;
				w = 66;
				hw = 77;
				break;
			case 5:
				x = 153;
				y = 26;
				w = 71;
				hw = 82;
				break;
			case 6:
				x = 153;
				y = 139;
				w = 70;
				hw = 86;
				break;
			case 7:
				x = 154;
				y = 270;
				w = 66;
				hw = 88;
				break;
			case 8:
				x = 45;
				y = 49;
				w = 61;
				hw = 79;
				break;
			case 9:
				x = 33;
				y = 183;
				w = 66;
				hw = 77;
				break;
			case 10:
				x = 149;
				y = 124;
				w = 70;
				hw = 86;
				break;
			case 12:
				x = 139;
				y = 41;
				w = 71;
				hw = 82;
				break;
			case 13:
				x = 139;
				y = 159;
				w = 70;
				hw = 86;
				break;
			case 15:
				x = 140;
				y = 271;
				w = 66;
				hw = 88;
				break;
			default:
				break;
			}

			hitRects[h - firstMenuItem][0] = x;
			hitRects[h - firstMenuItem][1] = y;
			hitRects[h - firstMenuItem][2] = w;
			hitRects[h - firstMenuItem][3] = hw;

			// Options show toggle frames: each unselected item paints its on or off frame, and
			// afterwards the selected item paints its own frame; consent item 15 shows frame 30
			// while consent has not been accepted.
			if (gameState == 4) {

				if (selectedItem != 11 && h == 11) {
					spriteSheet.paint(screenGraphics, soundToggle ? 20 : 21, 0, 0, 0);
				} else if (selectedItem != 12 && h == 12) {
					spriteSheet.paint(screenGraphics, musicOn ? 22 : 23, 0, 0, 0);
				} else if (selectedItem != 14 && h == 14) {
					spriteSheet.paint(screenGraphics, hintsEnabled ? 25 : 26, 0, 0, 0);
				} else if (selectedItem != 16 && h == 16) {
					spriteSheet.paint(screenGraphics, soundToggle ? 20 : 21, 0, 0, 0);
				} else if (selectedItem != 15 && h == 15 && loginState == 201) {
					spriteSheet.paint(screenGraphics, midlet.analyticsFlag.equals("1") ? 27 : 28, 0, 0, 0);
				} else if (loginState != 201 && h == 15) {
					spriteSheet.paint(screenGraphics, 30, 0, 0, 0);
				} else {
					spriteSheet.paint(screenGraphics, 24, 0, 0, 0);
				}

				if (selectedItem == 11) {
					spriteSheet.paint(screenGraphics, soundToggle ? 20 : 21, 0, 0, 0);
				} else if (selectedItem == 12) {
					spriteSheet.paint(screenGraphics, musicOn ? 22 : 23, 0, 0, 0);
				} else if (selectedItem == 14) {
					spriteSheet.paint(screenGraphics, hintsEnabled ? 25 : 26, 0, 0, 0);
				} else if (selectedItem == 16) {
					spriteSheet.paint(screenGraphics, soundToggle ? 20 : 21, 0, 0, 0);
				} else if (selectedItem == 13) {
					spriteSheet.paint(screenGraphics, 24, 0, 0, 0);
				} else if (selectedItem == 15 && loginState == 201) {
					spriteSheet.paint(screenGraphics, midlet.analyticsFlag.equals("1") ? 27 : 28, 0, 0, 0);
				}

			} else {

				// Main menu frames start at 0 and other menus at 12. Example: main menu item 5
				// paints frame 2, pause item 9 paints frame 13.
				if (selectedItem == h)
					spriteSheet.paint(screenGraphics, (h
							- firstMenuItem + (gameState == 2 ? 0 : 12)), 0, 0,
							0);
				else
					spriteSheet.paint(screenGraphics, h - firstMenuItem
							+ (gameState == 2 ? 0 : 12), 0, 0, 0);
			}
		}
	}

	/**
	 * Runs the game setup spread over frames while the splash and "Loading..." show: at tick 5 the
	 * level is built, at 10 score tracking is reset and the first batch of target scores is
	 * requested, at 15 the background loads; at tick 40 play begins.
	 */
	public void drawLoading(Graphics g) {

		drawSplash(g);

		loadingTicks++;
		switch (loadingTicks) {
		case 5:
			gameWorld.initLevel();
			break;
		case 10:
			smokeLayer = null;
			bgLayer = null;
			bossSprite = null;
			textScrollOffset = 0;
			pageCount = 1;
			stepIndex = 0;
			nextScoreThreshold = 0;
			threshCount = 0;
			currentScore = 0;
			clearStepScores();
			// pageCount is 1 here, so the first request asks for the batch starting at 1;
			// parseStepScores then advances pageCount by 50.
			loadScoresNum(pageCount);
			gameWorld.scrolling = true;
			break;
		case 15:
			crashed = false;
			gameBackground = ImageLoader.getImage(10240);
			startTimeMillis = System.currentTimeMillis();

			if (selectedItem == 3) {
				gameOver = false;
				gameWorld.resetGame();
				world.startRound(gameWorld);
				stepIndex = 0;
			}
			break;
		default:
			break;
		}

		if (loadingTicks >= 40) {
			loadingTicks = 0;
			setState(3);
			if (midlet.analyticsFlag.equals("1")) {
				try {
					Analytics.logEvent("gameScreen", "In Game",
							MessageType.KIND_THREE);
				} catch (AnalyticsException e) {
					System.out.println("------------Exception 5 " + e);
				}
			}
		}
		setFont(fontSmall);
		drawText(g, "Loading...", getScreenWidth() >> 1, getScreenHeight() >> 1, 1);
	}

	public void drawScreen(Graphics g) {
		// Called on every frame with 5000 ms so the device lights stay on while the canvas is
		// drawn.
		DeviceControl.flashLights(5000L);
		screenGraphics = g;

		// These states paint their own full screen, so the menu background is skipped for them.
		if (gameState != 3 && gameState != 23
				&& gameState != 22 && gameState != 15
				&& gameState != 21)
			drawBackground(g);

		switch (gameState) {
		case 1:
			g.drawImage(splashImage, 0, 0, 20);
			break;
		case 2:
			drawMenu(g);
			break;

		case 3:
			if (!gameOver) {
				g.drawImage(gameBackground, 0, 0, 20);
				// Stage 2 adds the smoke and rain layers, creating them once and restarting them
				// afterwards; stage 3 drops both and shows the boss sprite layer instead.
				switch (gameWorld.stage) {
				case 2:
					if (smokeLayer == null)
						smokeLayer = new ScreenSaver(this);
					else
						smokeLayer.start();
					if (bgLayer == null)
						bgLayer = new RainEffect(this);
					else
						bgLayer.start();
					break;
				case 3:
					bgColor = 0x87CEEB;
					textColor = 0xFFFFFF;
					smokeLayer = null;
					bgLayer = null;
					if (bossSprite == null)
						bossSprite = new SpriteLayer(this);
					else
						bossSprite.start();
					break;
				default:
					break;
				}

				gameWorld.draw();
				world.render();
				// During a result hint the hint for the current round blinks, toggling on every
				// third frame, while the other stays steady.
				if (world.showResult && world.actionPending) {
					if (world.roundNumber == 1) {
						if (gameWorld.frameCounter++ % 3 == 0)
							blinkOn = !blinkOn;

						if (blinkOn) {
							buttonSprites[0].draw(g, 155, 5, 0);
							buttonSprites[3].draw(g, 127, 5, 0);
						}

						buttonSprites[0].draw(g, 155, 40, 0);
						buttonSprites[2].draw(g, 131, 40, 0);
					} else {
						if (gameWorld.frameCounter++ % 3 == 0)
							blinkOn = !blinkOn;

						if (blinkOn) {
							buttonSprites[0].draw(g, 155, 40, 0);
							buttonSprites[2].draw(g, 131, 40, 0);
						}
						buttonSprites[0].draw(g, 155, 5, 0);
						buttonSprites[3].draw(g, 127, 5, 0);
					}
				} else {
					buttonSprites[0].draw(g, 155, 5, 0);
					buttonSprites[3].draw(g, 127, 5, 0);
					buttonSprites[0].draw(g, 155, 40, 0);
					buttonSprites[2].draw(g, 131, 40, 0);
				}

				// Online targets: when the score reaches the current target, the flash starts and
				// the next target is selected, up to maxRows.
				if (!offlineFallback && currentScoreUpdate() >= stepScores[stepIndex]) {
					showScoreFlash = true;
					if (stepIndex < maxRows) {
						stepIndex++;
						stepCount++;
					}
				}
				if (scoreSubmitted && noRowsFound && currentScore > stepScores[maxRows]) {
					newRecord = true;
				}

				// After the batch runs out or after five offline thresholds, the next batch of
				// target scores is requested and stepIndex restarts at 0.
				if (stepIndex >= maxRows || threshCount >= 5) {
					stepIndex = 0;
					loadScoresNum(pageCount);// next 50 scores
					threshCount = 0;
				}
				setFont(fontSmall);
				// The score is drawn at x 194, which equals 85% of a 240-pixel width minus 10, the
				// column used for the target below it.
				drawText(g, currentScoreUpdate() + "", 194, 16, 17);
				setFont(fontSmall);
				if (!newRecord) {
					if (offlineFallback) {
						if (currentScoreUpdate() >= nextScoreThreshold) {
							// Offline targets grow by a random multiple of ten: with score 340 and
							// a random value of 137, 137/10*10 adds 130, giving 470.
							nextScoreThreshold = currentScoreUpdate()
									+ ((gameWorld.randomInt(10, 200) / 10) * 10);
							threshCount++;
							showScoreFlash = true;
						}
						if (showScoreFlash) {
							// The flash shows the number on even counts only and stops after 20
							// frames, giving about ten visible blinks.
							if (frameCounter++ % 2 == 0) {
								if (frameCounter >= 20) {
									frameCounter = 0;
									showScoreFlash = false;
								}
								drawText(g, nextScoreThreshold + "", getScreenWidth() * 85 / 100 - 10, 51, 17);
							}
						} else
							drawText(g, nextScoreThreshold + "", getScreenWidth() * 85 / 100 - 10, 51, 17);
					} else if (showScoreFlash) {
						if (frameCounter++ % 2 == 0) {
							if (frameCounter >= 20) {
								frameCounter = 0;
								showScoreFlash = false;
							}
							drawText(g, stepScores[stepIndex] + "", getScreenWidth() * 85 / 100 - 10, 51, 17);
						}
					} else
						drawText(g, stepScores[stepIndex] + "", getScreenWidth() * 85 / 100 - 10, 51, 17);
				} else {
					drawText(g, currentScoreUpdate() + "", getScreenWidth() * 85 / 100 - 10, 51, 17);
				}

				// The pause button is hidden while a hint has to be dismissed, matching the tap
				// check in pointerPressed.
				if (!world.hintShowing || !hintsEnabled) {
					cornerButtons[backButtonIndex].draw(g, 15, 15, 0);
				}

				// both wheels fell off: fade the screen out
				if (world.firstY <= -15 && world.secondY <= -15) {
					// Fade-out once both y values drop to -15: alpha grows by 5 plus the bonus
					// count per frame up to 255, so with no bonus the screen is fully black after
					// 51 frames.
					world.hintShowing = false;
					crashed = true;
					textScrollOffset += 5 + gameWorld.bonusCount;

					if (textScrollOffset > 255)
						textScrollOffset = 255;

					g.setColor(0);
					fillAlphaRect(g, 0, 0, getScreenWidth(), getScreenHeight(),
							textScrollOffset);
				}
				spriteSheet.paint(g, 47, 5, 395, 0);
				spriteSheet.paint(g, 48, getScreenWidth() - 5, 395, 0);
			}
			break;
		case 4:
			drawMenu(g);
			break;
		case 5:
			drawSplash(g);

			setFont(fontSmall);
			drawText(g, (scoreMode == GAME_SCORE_ONLINE) ? "Global Scores" : "Local Scores",
					getScreenWidth() >> 1,
					getScreenHeight() * 14 / 100,
					1);
			// blinkOn is cleared by loadScorePage and set after parseGlobalScores, so the waiting
			// text shows until the page arrives.
			if (scoreMode == GAME_SCORE_ONLINE) {
				if (blinkOn) {
					drawNamedScoreList(g, globalNames, globalScores);
					// scroll arrows
					if (currentPage > 0)
						spriteSheet.paint(g, 44, colRankX, 326, 0);
					// The forward arrow appears while rows beyond the current five remain;
					// pointerPressed maps taps on the arrows to keys 2 and 5.
					if (currentPage < totalScores - 5)
						spriteSheet.paint(g, 44, colScoreX + 34, 326, 2);
				} else {
					setFont(fontBody);
					drawText(g, waitText, getScreenWidth() >> 1, getScreenHeight() >> 1, 1);
				}
			}
			if (scoreMode == GAME_SCORE_OFFLINE)
				drawScoreList(g, highNames, highScores);
			setFont(fontBody);
			if (scoreMode == GAME_SCORE_ONLINE)
				spriteSheet.paint(screenGraphics, 56, 120, scoreBtnY, 0);
			else
				spriteSheet.paint(screenGraphics, 55, 120, scoreBtnY, 0);
			break;
		case 6:
			drawSplash(g);
			setFont(fontSmall);
			drawText(g, "Info", getScreenWidth() >> 1, getScreenHeight() * 14 / 100, 1);
			setFont(fontBody);
			drawWrappedText(g, infoText, getScreenWidth() - 45, 11, rowStartY, -1);
			break;
		case 7:
			drawSplash(g);

			drawWrappedText(g, "Do you really want to Exit?", getScreenWidth() - 35, 5, 150, -1);

			spriteSheet.paint(screenGraphics, 53, btnYesX, btnYesY, 0);
			spriteSheet.paint(screenGraphics, 52, btnNoX, btnNoY, 0);
			break;
		case 8:
			drawSplash(g);
			drawWrappedText(g, "Quit to Menu?", getScreenWidth() - 20, 5, rowStartY, -1);
			spriteSheet.paint(screenGraphics, 53, btnYesX, btnYesY, 0);
			spriteSheet.paint(screenGraphics, 52, btnNoX, btnNoY, 0);
			break;
		case 10:
			drawMenu(g);
			break;
		case 11:
			drawSplash(g);
			drawNameEntry(g);
			break;
		case 12:
			g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
			g.drawImage(exitBackground, btnExitX, btnExitY, 20);
			g.drawImage(exitBackgroundAlt, btnBackX, btnBackY, 20);
			break;
		case 13:
			drawSplash(g);
			setFont(fontBody);
			drawWrappedText(g, "Pretty sure you ain't a girl behind the wheels! ?^Retry?", getScreenWidth() - 35, 3, 120, -1);
			spriteSheet.paint(screenGraphics, 53, btnYesX, btnYesY, 0);
			spriteSheet.paint(screenGraphics, 52, btnNoX, btnNoY, 0);
			break;
		case 14:
			drawSplash(g);
			setFont(fontBody);
			if (newRecord) {
				drawWrappedText(g,
						"Congratulations you have a new Record in Place!",
						getScreenWidth() - 30,
						10,
						160,
						-1);
			} else {
				drawWrappedText(g,
						"Good performance. Surely you can do better.",
						getScreenWidth() - 30,
						10,
						160,
						-1);
			}

			setFont(fontSmall);
			drawText(g, "TAP TO CONTINUE", getScreenWidth() >> 1, 250, 1);
			break;
		case 15:
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 400);

			// Loading bar: a 100-pixel outline below the centred image, filled to loadProgress
			// pixels.
			g.drawImage(loadingImage, 120, 200 - (loadingImage.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xffffff);
			g.drawRect(70, 200 + (loadingImage.getHeight() >> 1) + 10, 100, 8);
			g.setColor(0xff0000);
			g.fillRect(71,
					200 + (loadingImage.getHeight() >> 1) + 11,
					loadProgress,
					7);
			break;
		case 16:
			drawLoading(g);
			break;
		case 17:
			drawSplash(g);
			setFont(fontSmall);
			drawWrappedText(g, "Do you wish to reset scores?", getScreenWidth() - 20, 10, 110, -1);
			spriteSheet.paint(screenGraphics, 53, btnYesX, btnYesY, 0);
			spriteSheet.paint(screenGraphics, 52, btnNoX, btnNoY, 0);
			break;
		case 18:
			drawSplash(g);

			drawWrappedText(g,
					"Your Score : " + currentScore,
					getScreenWidth() - 35,
					5,
					100,
					-1);

			drawWrappedText(g,
					"Do you wish to post on Facebook?",
					getScreenWidth() - 35,
					5,
					130,
					-1);

			spriteSheet.paint(screenGraphics, 53, btnYesX, btnYesY, 0);
			spriteSheet.paint(screenGraphics, 52, btnNoX, btnNoY, 0);
			break;
		case 19:
			drawSplash(g);
			setFont(fontSmall);
			// Score update sequence counted in frames: at 150 the rank request is sent, at 295 the
			// score is stored under the name from that response, and at 300 the local score screen
			// opens.
			if (waitTicks < 300) {
				if (waitTicks == 150) {
					openUrl("http://games.studio.example/highscores/getRankTruck.php?id="
							+ userId + "&score=" + currentScore);
					rankFetched = true;
				}
				if (waitTicks == 295) {
					highScoreName = playerName;
					insertHighScore();
				}
				drawWrappedText(g, "Updating Scores...", getScreenWidth() - 20, 2, getScreenHeight() >> 1, -1);
				waitTicks++;
				break;
			}
			waitTicks = 0;
			setState(5);
			scoreMode = GAME_SCORE_OFFLINE;
			break;
		case 20:
			drawSplash(g);
			drawWrappedText(g,
					"Connection failure. Please try again after some time...",
					getScreenWidth() - 20,
					5,
					(getScreenHeight() >> 1) - 20,
					-1);
			setFont(fontSmall);
			break;
		case 21:
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 400);
			setFont(fontBody);
			drawWrappedText(g,
					"You are about to revoke access from us collecting local information like your device model number for data analysis which helps us serve you better. The data collected is held highly confidential. Are you sure you want to opt-out?",
					getScreenWidth() - 20,
					10,
					45,
					-1);
			spriteSheet.paint(screenGraphics, 53, btnYesX, btnYesY + 50, 0);
			spriteSheet.paint(screenGraphics, 52, btnNoX, btnNoY + 50, 0);
			break;
		case 22:
			drawOffer(g);
			return;
		case 23:
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 400);
			setFont(fontBody);
			drawWrappedText(g,
					textTable.readString(29),
					getScreenWidth() - 20,
					8,
					45,
					-1);

			spriteSheet.paint(screenGraphics, 57, btnYesX, btnYesY + 60, 0);
			spriteSheet.paint(screenGraphics, 58, btnNoX, btnNoY + 60, 0);
			return;
		default:
			break;
		}

		// Corner buttons are drawn on every other screen; play draws its own pause button and the
		// loading bar has none.
		if (gameState != 3 && gameState != 15 && gameState != 0)
			drawButtons(g);
	}

	/**
	 * Display score is ten times the world score, 47 becoming 470; it also refreshes currentScore
	 * as a side effect.
	 */
	int currentScoreUpdate() {
		currentScore = gameWorld.score * 10;
		return currentScore;
	}

	/**
	 * Draws the local table in a bold monospace font; names longer than nine characters are cut to
	 * their first ten, which changes the array passed in.
	 */
	public void drawScoreList(Graphics g, String[] names, int[] scores) {

		g.setColor(0x7DF5F5);

		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));

		for (int x = 0; x < names.length; x++) {

			if (names[x].length() > 9) {
				names[x] = names[x].substring(0, 10);
			}

			g.drawString(names[x], colRankX + 20, rowStartY + (x * rowHeight), Graphics.TOP | Graphics.LEFT);
			g.drawString(scores[x] + "", colScoreX, rowStartY + (x * rowHeight), Graphics.TOP | Graphics.LEFT);
		}
		// The rank line needs a rank from the server and a name other than the default ANON.
		if (rankVisible && !highScoreName.equals("ANON")) {
			setFont(fontBody);
			drawText(g, "Your Rank is " + myRank, 120, 280, 17);
		}
	}

	/**
	 * Row numbers follow the current page: page 10 shows ranks 11 to 15. scrollPage is synced to
	 * currentPage so paging in updateInput starts from the page on screen.
	 */
	public void drawNamedScoreList(Graphics g, String[] names, String[] scores) {
		scrollPage = currentPage;
		g.setColor(0x7DF5F5);
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));

		for (int x = 0; x < names.length; x++) {
			if (rankVisible) {
				int srno = scrollPage + 1 + x;
				g.drawString(srno + "", colRankX - 10, rowStartY + (x * rowHeight), Graphics.TOP | Graphics.LEFT);
				if (names[x].length() > 9) {
					names[x] = names[x].substring(0, 10);
				}
				g.drawString(names[x],
						35 + colRankX,
						rowStartY + (x * rowHeight),
						Graphics.TOP | Graphics.LEFT);
				g.drawString(scores[x], colScoreX, rowStartY + (x * rowHeight), Graphics.TOP | Graphics.LEFT);
				setFont(fontBody);
				drawText(g, "Your Rank is " + myRank, 120, 280, 17);
			} else {
				int srno = scrollPage + 1 + x;
				g.drawString(srno + "", colRankX - 10, rowStartY + (x * rowHeight), Graphics.TOP | Graphics.LEFT);
				if (names[x].length() > 9) {
					names[x] = names[x].substring(0, 10);
				}
				g.drawString(names[x], 35 + colRankX, rowStartY
						+ (x * rowHeight),
						Graphics.TOP | Graphics.LEFT);

				g.drawString(scores[x], colScoreX, rowStartY + (x * rowHeight), Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Finds the first row whose score is at or below the current one. Example: {500, 400, 300, 0,
	 * 0} with 350 gives slot 2; a tie lands above the older equal score. A zero score returns
	 * false.
	 */
	public final boolean findScoreSlot() {
		highScoreSlot = -1;
		if (currentScore == 0)
			return false;

		for (byte x = 0; x < highScores.length; x++) {
			if (highScores[x] <= currentScore) {
				highScoreSlot = x;
				return true;
			}
		}
		return false;
	}

	public boolean insertHighScore() {
		if (highScoreSlot != -1) {
			// Shifts the rows below the slot down one place, dropping the last, so {500, 400, 300,
			// 0, 0} with 350 becomes {500, 400, 350, 300, 0}; the table is then saved.
			for (int x = highScores.length - 1; x > highScoreSlot; x--) {
				highScores[x] = highScores[x - 1];
				highNames[x] = highNames[x - 1];
			}
			highScores[highScoreSlot] = currentScore;
			highNames[highScoreSlot] = highScoreName;

			syncRecord(99, 100);
			return true;
		} else
			return false;
	}

	/**
	 * Replaces both arrays with defaults and saves at once, so the reset survives a restart.
	 */
	public void resetHighScores() {
		highNames = new String[] { "XXXX", "XXXX", "XXXX", "XXXX", "XXXX" };
		highScores = new int[5];
		syncRecord(99, 100);
	}

	// mode 98 reads, 99 writes; record 100 holds scores, 101 the analytics settings
	public void syncRecord(int mode, int num) {
		// Record 100 holds currentScore, then five names, then five scores; reads and writes must
		// keep this order. A missing record leaves the fields unchanged.
		if (num == 100) {
			if (mode == 98) {
				MainCanvas.readBuffer = readRecord(num);
				MainCanvas.readPos = 0;
				if (MainCanvas.readBuffer != null) {
					currentScore = MainCanvas.readInt();
					for (byte x = 0; x < highNames.length; x++) {
						highNames[x] = MainCanvas.readString();
					}
					for (byte x = 0; x < highScores.length; x++) {
						highScores[x] = MainCanvas.readInt();
					}
				}
			} else if (mode == 99) {
				// Each write uses a fresh 10240-byte buffer and releases it after writeRecord.
				MainCanvas.writeBuffer = new byte[10240];
				MainCanvas.writePos = 0;
				MainCanvas.writeInt(currentScore);
				for (byte x = 0; x < highNames.length; x++) {
					MainCanvas.writeString(highNames[x]);
				}
				for (byte x = 0; x < highScores.length; x++) {
					MainCanvas.writeInt(highScores[x]);
				}
				writeRecord(num, MainCanvas.writeBuffer);
				MainCanvas.writeBuffer = null;
			}
		} else if (num == 101) {
			if (mode == 98) {
				MainCanvas.readBuffer = readRecord(num);
				MainCanvas.readPos = 0;
				if (MainCanvas.readBuffer != null) {
					midlet.analyticsFlag = MainCanvas.readString();
					loginState = MainCanvas.readInt();
				}
			} else if (mode == 99) {
				MainCanvas.writeBuffer = new byte[10240];
				MainCanvas.writePos = 0;
				MainCanvas.writeString(midlet.analyticsFlag);
				MainCanvas.writeInt(loginState);
				writeRecord(num, MainCanvas.writeBuffer);
				MainCanvas.writeBuffer = null;
			}
		}
	}

	// response format: total~name~score~name~score~...
	public void parseGlobalScores() {
		// Fills the five global rows from the response. Example "23~ann~900~bob~850~..." gives
		// totalScores 23, first name ann and first score 900. A count containing "-" marks an
		// error and leaves the rows as cleared by loadScorePage.
		if (responseText != null) {
			String text = responseText;
			String count = text.substring(0, text.indexOf("~"));
			if (count.indexOf("-") == -1) {
				totalScores = parseInt(count, 0);
				String rest = text.substring(text.indexOf("~") + 1, text.length());
				for (int q = 0; q < 5; q++) {
					int remainder = totalScores % 5;
					int page = totalScores / 5;

					// A field is taken only while another "~" follows it, so fields missing from a
					// short page keep their cleared values.
					if (rest.indexOf("~") != -1)
						globalNames[q] = rest.substring(0, rest.indexOf("~"));
					if (rest.indexOf("~") != -1)
						rest = rest.substring(rest.indexOf("~") + 1, rest.length());
					if (rest.indexOf("~") != -1)
						globalScores[q] = rest.substring(0, rest.indexOf("~"));
					if (rest.indexOf("~") != -1)
						rest = rest.substring(rest.indexOf("~") + 1, rest.length());
				}
			}
		}
	}

	public void clearStepScores() {
		for (int i = 0; i < 50; i++)
			stepScores[i] = 0;
	}

	/**
	 * Reads a batch of up to 50 name~score pairs into stepScores and picks the target to show. A
	 * count containing "-", or no response text, switches to offline targets with a random
	 * threshold.
	 */
	public void parseStepScores() {
		scoreSubmitted = false;
		if (responseText != null) {
			String text = responseText;
			String count = text.substring(0, text.indexOf("~"));
			// A no-rows reply lowers maxRows to 49 and marks that the list has ended.
			if (responseText.indexOf("-~No rows found") != -1) {
				maxRows = 49;
				noRowsFound = true;
			}
			if (count.indexOf("-") == -1) {
				totalPages = parseInt(count, 0);
				stepIndex = 0;
				String rest = text.substring(text.indexOf("~") + 1, text.length());

				foundHigherScore = false;
				for (int q = 0; q < 50; q++) {
					// Running out of pairs marks the end of the list and keeps maxRows at the last
					// filled index.
					if (rest.equals("")) {
						maxRows = q > 0 ? q - 1 : 49; // a page past the last row, as for "No rows found"
						noRowsFound = true;
						break;
					}
					// name field, not used
					rest.substring(0, rest.indexOf("~"));
					String scorePart = rest.substring(rest.indexOf("~") + 1, rest.length());
					// Throws on a malformed pair; the exception reaches onHttpResponse, whose
					// handler switches to offline targets.
					stepScores[q] = Integer.parseInt(lastScoreText = scorePart.substring(0, scorePart.indexOf("~")));
					rest = scorePart.substring(scorePart.indexOf("~") + 1, scorePart.length());
					offlineFallback = false;
					// Selects the first entry that lies just above the current score, assuming
					// ascending scores; until a match is found every pair resets stepIndex to 0.
					if (!foundHigherScore && q != 0) {
						if (stepScores[q] > currentScore && currentScore > stepScores[q - 1]) {
							stepIndex = q;
							foundHigherScore = true;
						} else {
							stepIndex = 0;
						}
					}
				}
				// Moves the next request on by one batch of 50, so the requests go 1, 51, 101 and
				// so on.
				pageCount += 50;
			} else {
				offlineFallback = true;
				nextScoreThreshold = currentScoreUpdate()
						+ ((gameWorld.randomInt(10, 200) / 10) * 10);
			}
			scoreSubmitted = true;
			return;
		}
		offlineFallback = true;
		nextScoreThreshold = currentScoreUpdate()
				+ ((gameWorld.randomInt(10, 200) / 10) * 10);
	}

	/**
	 * Routes each HTTP reply by the pending request: a score-batch fetch goes to parseStepScores,
	 * a rank request is parsed as "rank~name", and otherwise the global list is parsed while in
	 * online mode. playerName is reset to ANON on every reply.
	 */
	public void onHttpResponse(int responseCode, byte[] responseBytes) {
		playerName = "ANON";
		this.responseCode = responseCode;
		this.responseBytes = responseBytes;
		if (rankVisible) {
			showRankNote = false;
		}
		responseLength = getResponseLength();
		// The body is cut to the smaller of the reported length and the bytes received.
		if (responseBytes != null || responseCode >= 0) {
			try {
				int min = Math.min(responseLength, responseBytes.length);
				this.responseText = new String(responseBytes, 0, min);

				if (fetchingScores)
					parseStepScores();
				else if (responseCode >= 0) {
					// Example reply "12~Sam " gives rankText "12", myRank 12 and playerName "Sam";
					// an empty name falls back to ANON.
					if (rankFetched) {
						highScoreName = "";
						playerName = "ANON";
						String text = responseText;
						rankText = text.substring(0, text.indexOf("~"));
						playerName = text.substring(text.indexOf("~") + 1, text.length());
						playerName = playerName.trim();
						myRank = Integer.parseInt(rankText.trim());
						if (playerName.equals(""))
							playerName = "ANON";
						rankVisible = true;
					} else {
						// A reply without "~" while the rank view is on and no rank is known yet
						// is read as a bare rank number.
						if (rankVisible && rankText == null && responseText.indexOf("~") == -1) {
							rankText = responseText;
							myRank = Integer.parseInt(rankText.trim());
							showRankNote = true;
						}

						if (scoreMode == GAME_SCORE_ONLINE) {
							parseGlobalScores();
							blinkOn = true;
						}
					}
				} else if (gameState == 3) {
					// Negative response codes: during play only connectionFailed is set so the
					// game continues; on other screens the failure screen opens.
					connectionFailed = true;
				} else {
					errorLog += "1";
					setState(20);
				}
				fetchingScores = false;
				return;
			} catch (Exception e) {
				// Any parse failure switches to offline targets; on the score screen it shows the
				// failure screen, while during play it only sets connectionFailed.
				errorLog += "6";
				if (gameState == 3)
					connectionFailed = true;
				errorLog += "7";
				offlineFallback = true;
				if (gameState == 5) {
					connectionFailed = false;
					errorLog += "2";
					setState(20);
				}
				return;
			}
		}
		errorLog += "4";
		if (gameState == 3)
			connectionFailed = true;
		errorLog += "5";
		offlineFallback = true;
		if (gameState == 5) {
			connectionFailed = false;
			errorLog += "3";
			setState(20);
		}
	}

	/**
	 * Sends a request with no body; the reply arrives later through onHttpResponse.
	 */
	public void openUrl(String url) {
		sendRequest(url, null);
	}

	// Request high score data from website (non-blocking)
	public void loadScorePage(int page) {
		// Clears the five rows and blinkOn before requesting, so the score screen shows the wait
		// text until onHttpResponse fills the page.
		currentPage = page;
		scrollPage = page;
		blinkOn = false;
		try {
			for (int i = 0; i <= 4; i++) {
				globalNames[i] = "";
				globalScores[i] = "";
			}
			openUrl("http://games.studio.example/highscores/getdashScores.php?page="
					+ page);
		} catch (Exception e) {
		}
	}

	/**
	 * Raises fetchingScores first so the reply is routed to parseStepScores; a failure while
	 * sending switches to offline targets.
	 */
	public void loadScoresNum(int page) {
		try {
			fetchingScores = true;
			openUrl("http://games.studio.example/highscores/getdashScores.php?num=" + page);
		} catch (Exception e) {
			offlineFallback = true;
		}
	}

	public void drawNameEntry(Graphics g) {
		int x = 25;
		int y = 90;

		int lineHeight = g.getFont().getHeight();
		g.setColor(0xffffff);
		setFont(fontSmall);
		drawWrappedText(g,
				"Enter Your Name",
				getScreenWidth() * 85 / 100,
				3,
				y,
				-1);

		y += lineHeight + 5;

		// The field box sits below the heading and is recomputed every frame; pointerPressed uses
		// the same values to detect taps on it.
		nameFieldW = getWidth() - 50;
		nameFieldH = lineHeight + 4;

		nameFieldX = x + 2;
		nameFieldY = y + 2;

		// The drawn box and text are replaced by the native editor while it is open.
		if (nameEditor == null) {
			g.setColor(0xffffff);
			g.drawRect(nameFieldX - 2, nameFieldY - 2, nameFieldW, nameFieldH);
			g.drawString(nameBuffer, nameFieldX, nameFieldY, 20);
		}

		// A rejected empty name flashes the warning, toggling every 5 ticks, and hides it after 50
		// ticks.
		if (nameTooShort) {
			cursorTicks++;
			if (cursorTicks == 50) {
				nameTooShort = false;
				cursorTicks = 0;
			} else if (cursorTicks % 5 == 0) {
				nameErrorBlink = !nameErrorBlink;
			}

			if (nameErrorBlink) {
				setFont(fontSmall);
				drawWrappedText(g,
						"Enter minimum one character",
						getScreenWidth() * 85 / 100,
						3,
						164,
						-1);
			}
		}

		// OK and cancel sprites at y 220 and 260 match the tap boxes 81..161 by 207..236 and
		// 249..278 in pointerPressed.
		spriteSheet.paint(screenGraphics, 51, 120, 220, 0);
		spriteSheet.paint(screenGraphics, 50, 120, 260, 0);
	}

	/**
	 * Releases every virtual key the canvas uses, so a press handled by one screen does not carry
	 * into the next.
	 */
	public void clearKeys() {
		releaseKey((byte) 2);
		releaseKey((byte) 20);
		releaseKey((byte) 21);
		releaseKey((byte) 5);
		releaseKey((byte) 22);
		releaseKey((byte) 6);
		releaseKey((byte) 27);
		releaseKey((byte) 29);
		releaseKey((byte) 1);
		releaseKey((byte) 8);
		releaseKey((byte) 10);
	}

	// '^' forces a line break, a leading '~' or '`' switches the font of that line
	public void drawWrappedText(Graphics g,
			String s,
			int width,
			int margin,
			int Y,
			int LEFT) {
		// Line height is 20 for the small font on the options screen, 13 for it elsewhere, and 5%
		// of screen height (20 on a 400-pixel screen) for other fonts.
		if (fontSmall == getCurrentFont()) {
			if (gameState == 4)
				lineHeight = 20;
			else
				lineHeight = 13;
		} else
			lineHeight = getScreenHeight() * 5 / 100;
		if (gameState == 3 && world.hintShowing && hintsEnabled) {
			setFont(fontBody);
		}
		// margin is the number of visible lines; after the decrement the draw loop runs from
		// scrollOffset to scrollOffset + margin inclusive, which is still that many lines.
		margin--;
		int wordIndex = -1;
		char[] characters = s.toCharArray();
		int length = s.length();
		int[] positions = new int[length * 7 / width + 150];
		int[] widths = new int[positions.length - 1];
		positions[0] = -1;
		int ptr = 0;
		refreshFont();
		int filled = 0;
		// First pass breaks the text into lines: widths of word characters build up in filled, and
		// at each space, caret or final character the word joins the current line if it fits
		// within width, otherwise it starts a new one. positions[k] holds the index just before
		// line k begins.
		for (int i = 0; i < length; i++) {
			int width_char = getCharWidth(characters[i]);
			if (characters[i] != ' ' && characters[i] != '^')
				filled += width_char;

			if (i == length - 1 || characters[i] == ' ' || characters[i] == '^') {
				if (wordIndex != -1 && widths[wordIndex] + filled + width_char <= width) {
					widths[wordIndex] += width_char;
				} else {
					wordIndex++;
				}
				widths[wordIndex] += filled;
				positions[wordIndex + 1] = i == length - 1 ? i + 1 : i;
				filled = 0;
				// A caret forces a break by moving to the next line index after its word; it is
				// replaced by a space in the char copy only.
				if (characters[i] == '^') {
					characters[i] = ' ';
					wordIndex++;
				}
			}
		}
		StringBuffer buffer = new StringBuffer(0);

		if (scrollOffset < 0)
			scrollOffset = 0;
		if (wordIndex > margin) {
			if (scrollOffset >= wordIndex - margin)
				scrollOffset = wordIndex - margin;
		} else
			scrollOffset = 0;

		for (int lineIndex = scrollOffset; lineIndex <= scrollOffset + margin; lineIndex++) {
			if (lineIndex < wordIndex + 1 && lineIndex >= 0) {
				buffer.setLength(0);
				buffer.insert(0,
						s.substring(positions[lineIndex] + 1, positions[lineIndex + 1]));
				if (buffer.length() > 0) {
					setFont(fontBody);
					// Line prefixes choose the font: "~" selects the small font, and "`" selects
					// the highlight font on the info and consent screens; a game hint forces the
					// body font.
					if (buffer.charAt(0) == '~') {
						buffer = buffer.deleteCharAt(0);
						setFont(fontSmall);
					}
					if (buffer.charAt(0) == '`') {
						buffer = buffer.deleteCharAt(0);
						if (gameState == 6 || gameState == 23)
							setFont(fontHighlight);
					}
					if (world.hintShowing && hintsEnabled)
						setFont(fontBody);

					// '#' is replaced by the version number
					if (gameState == 6) {
						// On the info screen a "#" is removed and the version is appended to the
						// end of that line.
						int indexPos = buffer.toString().indexOf('#');
						if (indexPos >= 0) {
							buffer = buffer.deleteCharAt(indexPos);
							buffer.append(midlet.version);
						}
					}

					// LEFT of -1 centres each line on x 120; any other value is a left-aligned x
					// coordinate.
					if (LEFT == -1)
						drawTextBuffer(g,
								buffer,
								120,
								Y + ((lineIndex - scrollOffset) * lineHeight),
								Graphics.TOP | Graphics.HCENTER);
					else
						drawTextBuffer(g,
								buffer,
								LEFT,
								Y + ((lineIndex - scrollOffset) * lineHeight),
								Graphics.LEFT);
				}
			}
		}
		// When the text is taller than the visible lines, small triangles show whether more lines
		// lie below and whether the view is scrolled down.
		if (wordIndex > margin) {
			// draw scroll arrows
			g.setClip(0, 0, getScreenWidth(), getScreenHeight());
			g.setColor(0xffffff);
			if (scrollOffset < wordIndex - margin) {
				int x2 = (getScreenWidth() >> 1) - 8;
				int y2 = (getScreenHeight() - 57);
				if (gameState == 23)
					y2 = btnYesY + 30;
				g.drawLine(x2 + 1, y2 + 1, x2 + 1 + 7, y2 + 1);
				g.drawLine(x2 + 2, y2 + 2, x2 + 2 + 5, y2 + 2);
				g.drawLine(x2 + 3, y2 + 3, x2 + 3 + 3, y2 + 3);
				g.drawLine(x2 + 4, y2 + 4, x2 + 4 + 1, y2 + 4);
			}
			if (scrollOffset > 0) {
				int x2 = (getScreenWidth() >> 1) + 3;
				int y2 = (getScreenHeight() - 55);
				if (gameState == 23)
					y2 = btnYesY + 32;
				g.drawLine(x2 + 1, y2 + 3, x2 + 1 + 7, y2 + 3);
				g.drawLine(x2 + 2, y2 + 2, x2 + 2 + 5, y2 + 2);
				g.drawLine(x2 + 3, y2 + 1, x2 + 3 + 3, y2 + 1);
				g.drawLine(x2 + 4, y2, x2 + 4 + 1, y2);
			}
		}
	}

	/**
	 * Touch handling: the corner zones press the OK and back keys, and each screen then tests its
	 * own boxes, which must match the positions drawScreen paints.
	 */
	public void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
		pointerY = y;
		pointerX = x;
		if (okButtonIndex != -1 && x <= 60 && y > getScreenHeight() - 60) {
			pressKey((byte) 27);
		}
		// Outside play the back zone is the top-right corner; during play it is the top-left pause
		// button, which opens the pause menu directly.
		if (backButtonIndex != -1) {
			if (gameState != 3) {
				if (x > getScreenWidth() - 60 && y < 60) {
					pressKey((byte) 29);
				}
			} else if (x < 60 && y < 60 && (!world.hintShowing || !hintsEnabled)) {
				pressKey((byte) 29);
				setState(10);
				if (midlet.analyticsFlag.equals("1")) {
					try {
						Analytics.logEvent("pauseScreen", "game Paused",
								MessageType.KIND_THREE);
					} catch (AnalyticsException e) {
						System.out.println("------------Exception 6 " + e);
					}
				}
				return;
			}
		}
		// Offer screen taps: bottom-left opens the ad link, bottom-right quits when the update
		// flag is "1" and otherwise continues to the consent flow or the loading bar.
		if (gameState == 22) {
			if (x < 70 && y >= 330) {
				try {
					midlet.platformRequest(adLink);
					clearKeys();
				} catch (Exception e) {
					System.out.println("Exception here in platform req " + e);
				}
			} else if (x >= 170 && y >= 330) {
				if (adUpdateFlag.equals("1")) {
					quit(3);
				} else if (!adUpdateFlag.equals("1") || demoAdShown) {
					if (midlet.analyticsOn) {
						loginState = 200;
						syncRecord(98, 101);
						if (loginState == 200) {
							setState(23);
							clearKeys();
						} else if (loginState == 201) {
							setState(21);
							clearKeys();
						}
					} else {
						resetOffer();
						setState(15);
					}
				}
			}
		}
		// Opt-out screen buttons sit 50 pixels lower than the usual yes/no boxes, as drawn in
		// drawScreen; both answers end on the loading bar.
		if (gameState == 21) {
			if ((x >= btnYesX)
					&& (x < (btnYesX + buttonWidth))
					&& (y >= (btnYesY + 50))
					&& (y < (btnYesY + buttonHeight + 50))) {
				// Disable analytics
				midlet.analyticsFlag = "0";
				endAnalyticsSession();
				resetOffer();
				setState(15);
				clearKeys();
			} else if ((x >= btnNoX)
					&& (x < (btnNoX + buttonWidth))
					&& (y >= (btnNoY + 50))
					&& (y < (btnNoY + buttonHeight + 50))) {
				midlet.analyticsFlag = "1";
				startAnalyticsSession();
				resetOffer();
				setState(15);
				clearKeys();
			}
		} else if (gameState == 23) {
			if ((x >= btnYesX)
					&& (x < (btnYesX + buttonWidth))
					&& (y >= (btnYesY + 60))
					&& (y < (btnYesY + buttonHeight + 60))) {
				midlet.analyticsFlag = "1";
				loginState = 201;
				startAnalyticsSession();
				setState(21);
				clearKeys();
			} else if ((x >= btnNoX)
					&& (x < (btnNoX + buttonWidth))
					&& (y >= (btnNoY + 60))
					&& (y < (btnNoY + buttonHeight + 60))) {
				// Disable analytics
				midlet.analyticsFlag = "0";
				endAnalyticsSession();
				resetOffer();
				setState(15);
				clearKeys();
			} else if (scrollOffset >= 34
					&& x >= 11
					&& x <= getScreenWidth() - 20 + 11
					&& y >= 45 + (42 - scrollOffset) * lineHeight
					&& y <= 45 + (42 - scrollOffset) * lineHeight + 3 * lineHeight) {
				// The privacy link tap box follows the wrapped line at index 42 of the consent
				// text: with scrollOffset 34 and lineHeight 20 it spans y 205 to 265.
				try {
					midlet.platformRequest("http://privacy.example/corporate/pp.html");
					clearKeys();
				} catch (Exception e) {
					System.out.println("error =" + e);
				}
			}
		} else if (gameState == 5) {
			// The mode button presses fire to switch local and global lists; the arrow boxes press
			// keys 2 and 5, which updateInput turns into paging.
			if ((x >= scoreBtnX)
					&& (x < (scoreBtnX + scoreBtnWidth))
					&& (y >= (scoreBtnY))
					&& (y < (scoreBtnY + scoreBtnHeight))) {
				pressKey((byte) 27);
			}
			if (scoreMode == GAME_SCORE_ONLINE) {
				if ((x >= colRankX)
						&& (x < (colRankX + 32))
						&& (y >= 326)
						&& (y < 351)) {
					pressKey((byte) 2);
				} else if ((x >= colScoreX)
						&& (x < (colScoreX + 32))
						&& (y >= 326)
						&& (y < 351)) {
					pressKey((byte) 5);
				}
			}
		}

		if (gameState == 12) {
			if ((x >= btnExitX)
					&& (x < (btnExitX + buttonSize))
					&& (y >= (btnExitY))
					&& (y < (btnExitY + buttonSize))) {
				pressKey((byte) 27);
				clearKeys();
			} else if ((x >= btnBackX)
					&& (x < (btnBackX + buttonSize))
					&& (y >= (btnBackY))
					&& (y < (btnBackY + buttonSize))) {
				pressKey((byte) 29);
				clearKeys();
			}
		} else if (gameState == 8 || gameState == 7
				|| gameState == 13 || gameState == 18) {
			if ((x >= btnYesX)
					&& (x < (btnYesX + buttonWidth))
					&& (y >= (btnYesY))
					&& (y < (btnYesY + buttonHeight))) {
				pressKey((byte) 27);
			} else if ((x >= btnNoX)
					&& (x < (btnNoX + buttonWidth))
					&& (y >= (btnNoY))
					&& (y < (btnNoY + buttonHeight))) {
				pressKey((byte) 29);
			}
		} else if (gameState == 17) {
			if ((x >= btnYesX)
					&& (x < (btnYesX + buttonWidth))
					&& (y >= (btnYesY))
					&& (y < (btnYesY + buttonHeight))) {
				resetHighScores();
				setState(5);
				clearKeys();
			} else if ((x >= btnNoX)
					&& (x < (btnNoX + buttonWidth))
					&& (y >= (btnNoY))
					&& (y < (btnNoY + buttonHeight))) {
				setState(4);
				clearKeys();
			}
		} else if (gameState == 11) {
			// OK and cancel respond only while the native editor is closed; OK rejects a name that
			// is empty after trimming.
			if (nameEditor == null
					&& ((x >= 81) && (x < 161) && (y >= 207) && (y < 236)
							|| (x >= 81) && (x < 161) && (y >= 249) && (y < 278))) {

				if (x >= 81 && x < 161 && y >= 249 && y < 278) {
					// cancel
					nameBuffer = "";
					setState(2);
					nameCursor = 0;
					clearKeys();
				} else if (x >= 81 && x < 161 && y >= 207 && y < 236) {
					nameBuffer = nameBuffer.trim();
					if (nameBuffer.length() == 0) {
						nameTooShort = true;
						nameErrorBlink = true;
					} else {
						highScoreName = nameBuffer;
						insertHighScore();
						setState(5);
						returnToMenu = false;
						Hashtable ht = new Hashtable();
						ht.put("Names", nameBuffer);
						ht.put("Scores", String.valueOf(currentScore));
						if (midlet.analyticsFlag.equals("1")) {
							try {
								Analytics.logEvent("HiScore", "Score Card",
										MessageType.KIND_THREE, ht);
							} catch (AnalyticsException e) {
								System.out.println("------------Exception 8 " + e);
							}
						}
						nameBuffer = "";
					}

					clearKeys();
				}
			} else if (x >= nameFieldX
					&& x < nameFieldX + nameFieldW
					&& y >= nameFieldY
					&& y < nameFieldY + nameFieldH) {

				// Opens a native editor over the field holding the current name, limited to 6
				// characters with constraint 0, focused with the caret at the end.
				nameEditor = TextEditor.createTextEditor(nameBuffer,
						6,
						0,
						nameFieldW,
						nameFieldH);

				nameEditor.setForegroundColor(0xffffffff);
				nameEditor.setBackgroundColor(0x800092C2);
				nameEditor.setParent(this);

				nameEditor.setPosition(nameFieldX, nameFieldY);
				nameEditor.setVisible(true);
				nameEditor.setFocus(true);

				nameEditor.setCaret(nameBuffer.length());

				repaint();
			} else if (nameEditor != null) {
				// A tap outside the field while the editor is open copies its text back and closes
				// it.
				nameBuffer = nameEditor.getContent();
				nameEditor.setParent(null);
				nameEditor = null;
				repaint();
			}
		} else if (gameState == 1 || gameState == 14) {
			pressKey((byte) 27);
		} else if (gameState == 3) {
			// With tilt steering off, taps below y 50 steer: left half presses key 2, right half
			// key 5. A visible hint turns any tap into key 8, the confirmation key.
			if (!soundToggle) {
				if (!hintsEnabled) {
					if (x <= 120 && y > 50)
						pressKey((byte) 2);
					else if (x > 120 && y > 50)
						pressKey((byte) 5);
				} else if (world.hintShowing)
					pressKey((byte) 8);
				else if (x <= 120 && y > 50)
					pressKey((byte) 2);
				else if (x > 120 && y > 50)
					pressKey((byte) 5);
			} else if (world.hintShowing)
				pressKey((byte) 8);
		} else if (gameState == 2
				|| gameState == 4 || gameState == 10) {

			// Menu taps must fall strictly inside an item's box; the item becomes selected and
			// fire is pressed for it.
			for (int h = firstMenuItem; h <= lastMenuItem; ++h) {
				if (x > hitRects[h - firstMenuItem][0]
						&& x < (hitRects[h - firstMenuItem][0] + hitRects[h - firstMenuItem][2])
						&& y > hitRects[h - firstMenuItem][1]
						&& y < (hitRects[h - firstMenuItem][1] + hitRects[h - firstMenuItem][3])) {
					selectedItem = h;
					pressKey((byte) 27);
					clearKeys();
				}
			}
		}

		// On the info screen of analytics builds, the privacy link box follows the line at index
		// 105 from rowStartY, visible once scrollOffset reaches 91.
		if (gameState == 6 && midlet.analyticsOn
				&& scrollOffset >= 91
				&& x >= 22
				&& x <= getScreenWidth() - 45 + 11 + 11
				&& y >= rowStartY + (105 - scrollOffset) * lineHeight
				&& y <= rowStartY + (105 - scrollOffset) * lineHeight + 3 * lineHeight) {
			try {
				midlet.platformRequest("http://privacy.example/corporate/pp.html");
				clearKeys();
			} catch (Exception e) {
				System.out.println("error =" + e);
			}
		}
	}

	/**
	 * Each 20-pixel vertical drag presses a key and re-anchors pointerY, so a long drag gives
	 * repeated presses: upward presses key 6, downward key 1.
	 */
	public void pointerDragged(int x, int y) {
		if (y <= pointerY - 20) {
			pressKey((byte) 6);
			pointerY = y;
		} else if (y >= pointerY + 20) {
			pressKey((byte) 1);
			pointerY = y;
		}
	}

	public void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
		resetInput();
	}

	/**
	 * Index 0 is the looping title tune, 1 the looping in-game MP3 and 2 the one-shot toggle
	 * jingle. Nothing plays when music is off, and errors are only printed.
	 */
	public void playSound(int SOUND_ID) {
		if (!musicOn)
			return;

		String[] MUSIC_TYPE = { "/title.mid", "/1.mp3", "/Sound_on_off.mid" };

		try {

			if (SOUND_ID == 1) {
				musicPlayer = Manager
						.createPlayer(getClass().getResourceAsStream(
								MUSIC_TYPE[SOUND_ID]), "audio/mp3");
			} else {
				musicPlayer = Manager.createPlayer(getClass()
						.getResourceAsStream(MUSIC_TYPE[SOUND_ID]),
						"audio/midi");
			}

			musicPlayer.realize();
			musicPlayer.prefetch();

			if ((SOUND_ID == 0) || (SOUND_ID == 1)) {
				musicPlayer.setLoopCount(-1);
			}

			musicPlayer.start();

		} catch (Exception e) {
			System.out
					.println("exception in loading or playing sound " + e);
		}
	}

	public void stopSoundAt(int delta) {
	}

	/**
	 * Stops and closes the current player and drops the reference; errors are ignored so a screen
	 * change cannot fail here.
	 */
	public void stopMusic() {
		try {
			if (musicPlayer != null) {
				if (musicPlayer.getState() == Player.STARTED)
					musicPlayer.stop();
				musicPlayer.close();
				musicPlayer = null;
			}
		} catch (Exception e) {
		}

		playerId = -1;
	}

	/**
	 * Images are loaded in order and a failure stops the rest; drawOffer checks each image for
	 * null.
	 */
	public void loadOfferImages() {
		try {
			offerBg = Image.createImage("/GameOffer_BG.png");
			offerBgAlt = Image.createImage("/GameOffer_BG1.png");
			offerTitle = Image.createImage("/TodaysOffer.png");
			offerButton = Image.createImage("/GameOffer_Button.png");
			offerLabel = Image.createImage("/GameOffer_Lable.png");
			goButton = Image.createImage("/Go.png");
			skipButton = Image.createImage("/Skip.png");
			offerExit = Image.createImage("/GameOffer_exit.png");

		} catch (Exception e) {
			System.out.println("Exception in loading ads " + e);
		}

	}

	// draws the offer screen, fetching the ad text and image on first use
	private void drawOffer(Graphics g) {
		try {
			// The ad request is opened once, on the 11th call; adRetries is then set to 100 so the
			// condition stays false.
			if (adRetries < 100 && adRetries++ == 10 && adConnection == null) {
				adRetries = 100;
				try {
					adConnection = (HttpConnection) Connector
							.open((midlet.getAppProperty("GAME-NAME")
									+ "&appversion="
									+ midlet.getAppProperty("MIDlet-Version")
									+ "&lastad=" + adVersion));

				} catch (Exception e) {
					System.out.println("Exception here " + e);
				}
			}

			// Keys act only after an ad or the demo ad is on screen: left and right scroll, fire
			// opens the ad link for a real ad, and back either quits for an update or goes to the
			// opt-out screen.
			if (adLoaded || demoAdShown) {
				if (keyLeftPressed) {
					scrollOffset--;
				} else if (keyRightPressed) {
					scrollOffset++;
				} else if (!demoAdShown && keyFirePressed) {
					midlet.platformRequest(adLink);
					clearKeys();
				} else if (keyBackPressed) {
					if (adUpdateFlag.equals("1")) {
						quit(3);
					} else if (!adUpdateFlag.equals("1") || demoAdShown) {
						setState(21);
					}
				}
				clearKeys();
			}

			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());

			if (offerBg != null)
				g.drawImage(offerBg, 0, 0, 20);

			if (offerBgAlt != null)
				g.drawImage(offerBgAlt, getWidth() >> 1, 0, 20);

			// Repeated every frame until an ad image exists: read the whole text reply, split it
			// into its six fields, then load the image from the given address. Errors are
			// swallowed, so a failed step is tried again next frame.
			if (adImage == null && !demoAdShown && adConnection != null) {
				try {
					if (adConnection.getResponseCode() == HttpConnection.HTTP_OK) {
						adInputStream = adConnection.openDataInputStream();

						adByteBuffer = new ByteArrayOutputStream();
						int tmp;
						while ((tmp = adInputStream.read()) != -1) {
							adByteBuffer.write(tmp);
						}
						adRawText = adByteBuffer.toString();
						adByteBuffer.close();
						adConnection.close();
						adInputStream.close();
					}
				} catch (Exception e) {
				}

				// ad text format: version~headline~imageUrl~footer~link~updateFlag~
				try {
					if (!adRawText.equals(" ")) {
						int pos = 0;
						adVersion = adRawText.substring(0, adRawText
								.indexOf('~', pos));
						pos = adRawText.indexOf('~');
						adHeadline = adRawText.substring(pos + 1, adRawText
								.indexOf('~', pos + 1));
						pos = adRawText.indexOf('~', pos + 1);
						adImageUrl = adRawText.substring(pos + 1, adRawText
								.indexOf('~', pos + 1));
						pos = adRawText.indexOf('~', pos + 1);
						adFooter = adRawText.substring(pos + 1, adRawText
								.indexOf('~', pos + 1));
						pos = adRawText.indexOf('~', pos + 1);
						adLink = adRawText.substring(pos + 1, adRawText
								.indexOf('~', pos + 1));
						pos = adRawText.indexOf('~', pos + 1);
						adUpdateFlag = adRawText.substring(pos + 1, adRawText.indexOf('~', pos + 1));
						System.out.println("gameUpdate " + adUpdateFlag);
						if (adUpdateFlag.equals("1")) {
							try {
								offerTitle = Image.createImage("/Update.png");
							} catch (Exception e) {
							}
						}
					}
				} catch (Exception e) {
				}
				try {
					if (!adUrlOpened) {
						adConnection = (HttpConnection) Connector.open(adImageUrl);
						adUrlOpened = true;
					}

					// Reads exactly the content length reported by the connection and decodes it
					// into the shared ad image.
					byte[] imageArray = new byte[(int) adConnection.getLength()];
					adInputStream = new DataInputStream(adConnection.openInputStream());

					adInputStream.readFully(imageArray);

					adImage = ImageLoader.createImage(imageArray, 0, imageArray.length);

					adConnection.close();
					adInputStream.close();

				} catch (Exception e) {
				}
			}

			if (adImage != null && !adLoaded) {
				adLoaded = true;
			}

			if (adLoaded) {
				if (offerLabel != null)
					g.drawImage(offerLabel, 0, 0, 20);
				if (offerTitle != null)
					g.drawImage(offerTitle, 18, 20, 20);

				int yi = 0;
				int flag = 0;
				if (adHeadline != null) {
					// long headlines are split over several lines
					if (adHeadline.length() * 16 > getWidth() - 30) {
						// Headlines wider than width minus 30 at 16 pixels per character go on up
						// to three lines. Example "Race the big truck now": line one "Race", line
						// two up to the third space "the big", line three "truck now", and the
						// image moves down 27 pixels.
						int firstIndex = adHeadline.indexOf(" ", 0);

						g.setColor(0x7DF5F5);
						g.setFont(Font.getFont(Font.FACE_MONOSPACE,
								Font.STYLE_BOLD,
								Font.SIZE_SMALL));
						g.drawString("Tap the Screen to Continue", 120, 385, 17);
						g.drawString(adHeadline.substring(0,
								firstIndex),
								(getWidth() >> 1) - 5,
								(getHeight() >> 3) + 25,
								17);

						int secondIndex = adHeadline.indexOf(" ", firstIndex + 1);
						if (secondIndex != -1
								&& secondIndex < adHeadline.length()) {

							int thirdIndex = adHeadline.indexOf(" ", secondIndex + 1);
							if (thirdIndex != -1) {
								g.setColor(0x7DF5F5);
								g.setFont(Font.getFont(Font.FACE_MONOSPACE,
										Font.STYLE_BOLD,
										Font.SIZE_SMALL));
								g.drawString(
										adHeadline.substring(adHeadline.indexOf(" ", 0) + 1, thirdIndex),
										(getWidth() >> 1) - 5,
										((getHeight() >> 3) + 25) - 4 + 18,
										17);
								secondIndex = thirdIndex + 1;
								flag = 1;
							} else {
								g.setColor(0x7DF5F5);
								g.setFont(Font.getFont(Font.FACE_MONOSPACE,
										Font.STYLE_BOLD,
										Font.SIZE_SMALL));
								g.drawString(
										adHeadline.substring(adHeadline.indexOf(" ", 0) + 1, secondIndex),
										(getWidth() >> 1) - 5,
										((getHeight() >> 3) + 25) - 4 + 18,
										17);
								secondIndex += 1;
								flag = 1;
							}
						}
						if (flag != 0)
							yi = 27;
						g.setColor(0x7DF5F5);
						g.setFont(Font.getFont(Font.FACE_MONOSPACE,
								Font.STYLE_BOLD,
								Font.SIZE_SMALL));
						g.drawString(adHeadline.substring(secondIndex,
								adHeadline.length()),
								(getWidth() >> 1) - 5,
								(getHeight() >> 3) + 25 + yi,
								17);

					} else {
						// Short headlines are drawn in the body font lower on the screen.
						setFont(fontBody);
						drawText(g,
								adHeadline,
								getWidth() >> 1,
								((getHeight() >> 3) + 25 + 100),
								5);
					}
				}
				if (adImage != null)
					g.drawImage(adImage, (getWidth() >> 1) - adImage.getWidth() / 2 - 5, (getWidth() >> 2) + 10 + yi, 20);

				drawingAd = true;
				if (adFooter != null) {
					setFont(fontBody);
					drawWrappedText(g,
							adFooter,
							getWidth() - 20,
							5,
							getHeight() >> 1,
							-1);
				}
				drawingAd = false;
				if (offerButton != null)
					g.drawImage(offerButton, 10, getHeight() - offerButton.getHeight() - 5, 20);
				if (goButton != null)
					g.drawImage(goButton, 20, getHeight() - offerButton.getHeight(), 20);

				if (adUpdateFlag != null) {
					if (!adUpdateFlag.equals("1")) {
						if (offerButton != null)
							g.drawImage(offerButton, getWidth() - offerButton.getWidth() - 5, getHeight()
									- offerButton.getHeight(), 20);

						if (skipButton != null)
							g.drawImage(skipButton, getWidth() - offerButton.getWidth(), getHeight()
									- offerButton.getHeight(), 20);
					} else {
						if (offerButton != null)
							g.drawImage(offerButton, getWidth() - offerButton.getWidth() - 5, getHeight()
									- offerButton.getHeight(), 20);

						if (offerExit != null)
							g.drawImage(offerExit, getWidth() - offerButton.getWidth(), getHeight()
									- offerButton.getHeight(), 20);
					}
				}
				return;
			}

			if (time <= 0L)
				time = System.currentTimeMillis();

			// wait up to ten seconds for the ad before showing the demo ad
			if (time + 10000L > System.currentTimeMillis()) {
				// Waits ten seconds from the first frame without an ad before falling back to the
				// demo ad text.
				setFont(fontBody);
				drawWrappedText(g, "Please Wait...", getWidth() >> 1, 5, getHeight() >> 1, -1);
				scrollOffset = 0;
				return;
			}
			setFont(fontBody);
			drawWrappedText(g,
					midlet.getAppProperty("Demo-Ad"),
					getWidth() - 20,
					5,
					(getHeight() >> 2) + 20,
					-1);

			// The demo ad takes its link from an application property; demoAdShown then enables
			// the offer keys and taps.
			adLink = midlet.getAppProperty("Demo-Ad-Link");
			demoAdShown = true;

			if (offerButton != null)
				g.drawImage(offerButton, 10, getHeight() - offerButton.getHeight() - 5, 20);

			if (offerButton != null)
				g.drawImage(offerButton, getWidth() - offerButton.getWidth() - 5, getHeight()
						- offerButton.getHeight(), 20);

			if (goButton != null)
				g.drawImage(goButton, 20, getHeight() - offerButton.getHeight(), 20);

			if (skipButton != null)
				g.drawImage(skipButton, getWidth() - offerButton.getWidth(), getHeight()
						- offerButton.getHeight() + 2, 20);
		} catch (Exception e) {
		}
	}

	/**
	 * Stops network use, opts out and saves record 101 with the flag the caller has already set to
	 * "0".
	 */
	public void endAnalyticsSession() {
		try {
			Analytics.disableNetwork();
			Analytics.optOut();
			syncRecord(99, 101);
		} catch (AnalyticsException e) {
			System.out.println("AnalyticsException " + e);
			e.printStackTrace();
		}
	}

	public void startAnalyticsSession() {
		if (midlet.analyticsFlag.equals("1")) {
			try {
				System.out.println("----Data Enabled-----------");
				// The flag is saved before the network calls, so a later exception from the
				// session calls still leaves the choice stored.
				syncRecord(99, 101);
				Analytics.enableNetwork();
				System.out.println("----Starting the session-----------");
				Analytics.startSession("GameStarted", midlet.appKey, "en_US",
						midlet.version, null);
				System.out.println("----Opt In-----------");
				Analytics.optIn();
				System.out.println("----Log event-----------");
				Analytics.logEvent("Main", "Game Started", MessageType.KIND_THREE);
				System.out.println("-----------------------------");
			} catch (AnalyticsException e) {
				System.out.println("------------Exception 7 " + e);
			}
		}
	}
}
