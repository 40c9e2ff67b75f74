package app.filebrowser;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Abstract base of the application screens.
 * <p>
 * The constructor stores a reference to the owning {@link MainScreen},
 * which gives the screens access to shared application state.
 */
public abstract class BaseScreen {

    /**
     * Static fields here are shared by every screen. Each subclass reads them directly instead of
     * through app.
     */
    public static Palette mainCanvas;

    /** Width (pixels) of the visible display area. */
    public static short width;

    /** Height (pixels) of the visible display area. */
    public static short height;

    /** Height in pixels of one line of text. */
    public static byte lineHeight;

    /** Graphics context used for drawing. */
    public static Graphics graphics;

    public static Vector tabs;

    public static int tabIndex;

    public static MainScreen currentTab;

    /** The current key code. */
    public static int keyCode;

    /** Frames the current key has been held: 0 on the press, past 10 it repeats. */
    public static byte heldFrames;

    public static int scrollOffset;

    public static int frameDelay;

    public static boolean swapKeys;

    public static boolean keyLocked;

    public static boolean touchEnabled;

    public static boolean fullScreen;

    public static boolean backlight;

    public static boolean shuffle;

    public static boolean repeat;

    public static int dimming;

    public static Font[] fonts;

    /**
     * Code indexes fonts with fontIndex << 1, so fonts is expected to hold at least 2*fontIndex +
     * 1 entries.
     */
    public static int fontIndex;

    /** The main screen this screen belongs to. */
    public MainScreen app;

    /**
     * Creates a new screen instance that can reference the shared state.
     *
     * @param screen the main screen hosting this screen
     */
    public BaseScreen(MainScreen screen) {
        this.app = screen;
    }
}
