/*
 * Holds the game's global settings as public static fields that other classes read and change
 * directly. These include the screen size and its centre, raw key codes, switches for sound,
 * display and gameplay, layout sizes, and combined Graphics anchors. The values are set once, when
 * the class loads, in the static block. centerX and centerY are worked out there from the screen
 * size, so changing screenWidth or screenHeight later does not move them.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameConfig {
    /**
     * The MIDP constants 0, 0 and 8 select the system face, plain style and small size. fontHeight
     * and cjkCharWidth are measured from this font when the class loads.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    public static final int fontHeight = font.getHeight();
    /**
     * Pixel width of the single character passed to stringWidth, in the font above.
     */
    public static final int cjkCharWidth = font.stringWidth("\u7684");
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int centerX;
    public static int centerY;
    public static int keyLeft;
    public static int keyRight;
    public static int keyUp;
    public static int keyDown;
    public static int keyFire;
    public static int keySoftLeft;
    public static int keySoftRight;
    public static boolean soundOn;
    public static int startLevel;
    public static boolean musicOn;
    public static boolean debugMode;
    public static boolean vibrateOn;
    public static boolean showFps;
    public static int frameDelay;
    public static boolean fullscreen;
    public static boolean showGrid;
    public static boolean autoSave;
    public static boolean cheatMode;
    public static int timeLimitMs;
    public static boolean hintsOn;
    public static boolean slowMotion;
    public static boolean infiniteLives;
    public static int maxLives;
    public static int maxLevels;
    public static boolean soundEngineOn;
    public static int soundChannels;
    public static boolean soundThreadMode;
    public static boolean cacheSoundPlayers;
    public static boolean skipSoundRealize;
    public static boolean skipSoundPrefetch;
    public static boolean rewindSounds;
    public static boolean timedSounds;
    public static boolean releaseSoundOnStop;
    public static boolean vibrationFeedback;
    public static boolean soundVolumeOn;
    public static boolean pauseOnFocusLoss;
    public static boolean netEnabled;
    public static boolean demoMode;
    public static boolean splitSpriteRegions;
    public static int lineSpacing;
    public static int itemSize;
    public static int tileSize;
    public static int tileSizeSmall;
    public static int panelHeight;
    /**
     * Anchor combinations ready to pass to drawString and drawImage, so callers don't have to OR
     * the Graphics constants each time.
     */
    public static final int anchorTopLeft = Graphics.TOP | Graphics.LEFT;
    public static final int anchorTopCenter = Graphics.TOP | Graphics.HCENTER;
    public static final int anchorCenter = Graphics.HCENTER | Graphics.VCENTER;
    public static final int anchorBottomLeft = Graphics.BOTTOM | Graphics.LEFT;
    public static final int anchorBottomRight = Graphics.BOTTOM | Graphics.RIGHT;

    static {
        // With the 240 by 320 defaults this gives centre (120, 160). It is computed only here, at
        // class load.
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        // The seven key constants hold raw negative key codes, -1 through -7, which key events are
        // compared against.
        keyLeft = -1;
        keyRight = -2;
        keyUp = -3;
        keyDown = -4;
        keyFire = -5;
        keySoftLeft = -6;
        keySoftRight = -7;
        soundOn = true;
        startLevel = 0;
        musicOn = true;
        debugMode = false;
        vibrateOn = true;
        showFps = false;
        frameDelay = 20;
        fullscreen = true;
        showGrid = false;
        autoSave = true;
        cheatMode = false;
        // Three thousand milliseconds, going by the field's unit suffix.
        timeLimitMs = 3000;
        hintsOn = true;
        slowMotion = false;
        infiniteLives = false;
        // Upper limits on lives and levels that other classes check against.
        maxLives = 12;
        maxLevels = 11;
        soundEngineOn = true;
        soundChannels = 2;
        soundThreadMode = false;
        cacheSoundPlayers = true;
        skipSoundRealize = true;
        skipSoundPrefetch = true;
        rewindSounds = true;
        timedSounds = false;
        releaseSoundOnStop = false;
        vibrationFeedback = true;
        soundVolumeOn = false;
        pauseOnFocusLoss = false;
        netEnabled = false;
        demoMode = false;
        splitSpriteRegions = false;
        lineSpacing = 3;
        itemSize = 20;
        tileSize = 36;
        tileSizeSmall = 17;
        panelHeight = 40;
    }
}
