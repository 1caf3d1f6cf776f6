package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import sns.GameMIDlet;

/**
 * The frame loop, key input and drawing helpers under GameScreen. Each tick draws into an
 * off-screen image of the configured size, which paint copies to the display.
 */
public abstract class GameBase extends Canvas implements Runnable {
	/**
	 * The static drawing helpers below all draw through this. Each new GameBase replaces it with
	 * the Graphics of its own buffer.
	 */
	public static Graphics screen;

	/**
	 * Index 0 is MIDI and 1 is WAV. Any other index passed to getContentType throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] contentTypes = {"audio/midi", "audio/x-wav"};

	private final Object midlet;
	private final Image buffer;
	private Thread thread;
	private boolean running;

	// The last action pressed, until it is polled, and the direction (3 or 4) held down.
	private int action = -1;
	/**
	 * -1 means no direction is held.
	 */
	private int direction = -1;

	public GameBase(Object midlet, Object display) {
		this.midlet = midlet;
		setFullScreenMode(GameConfig.fullscreen);
		// The buffer takes the configured size, not the canvas size. paint copies it unscaled at
		// the top left.
		buffer = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
		screen = buffer.getGraphics();
	}

	public abstract void tick() throws Exception;

	public void startGame() {
		startThread();
	}

	/**
	 * Starts the frame loop once; a call while it runs does nothing.
	 */
	public final synchronized void startThread() {
		// The flag is checked and set under the lock, so two calls can never start two loops.
		if (running) {
			return;
		}
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Runs until running turns false. The current frame is still finished after that.
	 */
	public void run() {
		while (running) {
			try {
				tick();
			} catch (Exception e) {
				// A failing tick only prints its trace. The loop goes on, and the frame is drawn
				// with whatever the tick left in the buffer.
				e.printStackTrace();
			}
			repaint();
			// This waits until paint has copied the buffer, so the next tick does not draw into it
			// during the copy.
			serviceRepaints();
			try {
				// The frame period is frameDelay plus the time the tick and paint took.
				Thread.sleep(GameConfig.frameDelay);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 退出游戏：停止主循环并结束 MIDlet。
	 */
	public final void exitRequested() {
		// The loop stops at its next check. The thread is not joined, so a tick in progress still
		// finishes.
		running = false;
		((GameMIDlet) midlet).destroyApp(true);
	}

	/**
	 * Soft keys come first, then the phone's game actions, then the number keys (6 + n).
	 */
	private int toAction(int keyCode) {
		// The soft keys are tested before getGameAction, so they always give 18 and 19 whatever
		// game action the phone gives them.
		if (keyCode == GameConfig.keySoftLeft) {
			return 18;
		}
		if (keyCode == GameConfig.keySoftRight) {
			return 19;
		}
		int gameAction = 0;
		try {
			// An invalid key code throws here and counts as no game action (0).
			gameAction = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		switch (gameAction) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 3;
			case RIGHT:
				return 4;
			case FIRE:
				return 5;
			default:
				break;
		}
		// Number keys give 6 to 15, for example '1' gives 7 and '9' gives 15. A number key the
		// phone maps to a game action gives that action instead.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 6 + keyCode - KEY_NUM0;
		}
		return -1;
	}

	// Keys 4 and 6 hold left and right too on a phone that gives them no game action.
	private static int toDirection(int code) {
		// 10 and 12 are the actions of number keys 4 and 6 (6 + 4, 6 + 6).
		if (code == 3 || code == 10) {
			return 3;
		}
		if (code == 4 || code == 12) {
			return 4;
		}
		return -1;
	}

	protected void keyPressed(int keyCode) {
		// Each press overwrites the last one, so an earlier press not yet polled is lost.
		action = toAction(keyCode);
		// A key with no direction leaves the held direction as it is.
		if (toDirection(action) != -1) {
			direction = toDirection(action);
		}
	}

	protected void keyReleased(int keyCode) {
		// A release clears only the direction it owns. Releasing LEFT after RIGHT was pressed
		// keeps RIGHT held.
		if (toDirection(toAction(keyCode)) == direction) {
			direction = -1;
		}
	}

	/**
	 * Gives -1 when nothing was pressed since the last poll. Each press is returned once.
	 */
	public final int pollAction() {
		int a = action;
		action = -1;
		return a;
	}

	public final int pollDirection() {
		return direction;
	}

	public final void resetInput() {
		action = -1;
		direction = -1;
	}

	public static void setColor(int color) {
		screen.setColor(color);
	}

	public static void drawText(String text, int x, int y, int anchor) {
		screen.drawString(text, x, y, anchor);
	}

	/**
	 * 描边文字：先画一像素的描边，再画文字。
	 */
	public static void drawTextColored(String text, int x, int y, int outlineColor, int textColor, int anchor) {
		// This leaves the colour set to textColor.
		screen.setColor(outlineColor);
		screen.drawString(text, x - 1, y, anchor);
		screen.drawString(text, x + 1, y, anchor);
		screen.drawString(text, x, y - 1, anchor);
		screen.drawString(text, x, y + 1, anchor);
		screen.setColor(textColor);
		screen.drawString(text, x, y, anchor);
	}

	public static void drawImage(Image image, int x, int y, int anchor) {
		screen.drawImage(image, x, y, anchor);
	}

	public static void drawRegion(Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
		// Position comes before the source region here, unlike Graphics.drawRegion. Transform 0 is
		// no transform.
		screen.drawRegion(image, srcX, srcY, width, height, 0, x, y, anchor);
	}

	public static void drawRegionEx(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y,
		int anchor) {
		screen.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
	}

	public static void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		screen.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	/**
	 * Loads "/name.png" from the suite; a missing image is printed and gives null.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			System.out.println("missing image: " + name);
			return null;
		}
	}

	/**
	 * The sine of an angle in degrees, times 1024.
	 */
	public static int wave(int degrees) {
		// wave(90) is 1024 and wave(0) is 0. The cast truncates toward zero.
		return (int) (Math.sin(Math.toRadians(degrees)) * 1024);
	}

	/**
	 * The fall speed gravity has added after tick ticks, times 4: a quarter sine that rises from 0
	 * and holds at 64.
	 */
	public static int sineStep(int tick) {
		// The angle reaches 90 at tick 30, and 1024 >> 4 gives 64 from then on. A negative tick
		// gives a negative step.
		return wave(Math.min(tick * 3, 90)) >> 4;
	}

	public static void debugAssert(boolean condition, String message) {
		// Only prints; execution always goes on.
		if (!condition) {
			System.out.println(message);
		}
	}

	public static String getContentType(int type) {
		return contentTypes[type];
	}

	public static void onPlayerReleased() {
		System.gc();
	}
}
