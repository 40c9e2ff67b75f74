package app.filebrowser;

// ═══════════════════════════════════════════════════════════════════════════
//  NOTIFIER
// ═══════════════════════════════════════════════════════════════════════════

/**
 * Shows queued messages near the bottom of the screen.
 * <p>
 * Messages appear as a translucent black box centered horizontally
 * near the bottom of the screen.  Each message is shown for 1 750 ms.
 * Only the first message is visible at a time; when it expires the
 * queue shifts and the next message is shown.
 *
 * @see BaseScreen
 */
public final class Notifier extends BaseScreen {

    /**
     * Queue of pending message strings.  The message at index 0 is
     * the one currently displayed.  Capacity starts at 32 and grows
     * in 32-slot chunks.
     */
    private String[] messages;

    /**
     * Pixel width of the first queued message plus 6.
     */
    private int messageWidth;

    /**
     * Time (from {@link System#currentTimeMillis()}) at which the
     * current message expires.
     */
    private long expireTime = 0L;

    /**
     * Number of messages currently in the queue.  Once it exceeds 50,
     * new messages are dropped.
     */
    public int count = 0;

    /**
     * Master on/off switch for all notifications.  When {@code false},
     * {@link #show(String)} discards messages and {@link #update()}
     * does nothing.
     */
    public static boolean enabled;

    public Notifier(MainScreen screen) {
        super(screen);
        this.messages = new String[32];
        // Constructing a notifier also sets the host frame delay to 43.
        frameDelay = 43;
    }

    /**
     * Adds a message to the display queue.  If the queue exceeds 50 the
     * message is ignored.  {@code null} messages, or any message while
     * {@link #enabled} is {@code false}, are silently discarded.
     *
     * @param message the text to display
     */
    public final synchronized void show(String message) {
        // The queue stops accepting at 52 entries: the check is count > 50 before the increment.
        if (count > 50) {
            return;
        }
        // Grows while three slots remain free, so the shift loop in update never reads past the
        // array.
        if (count >= messages.length - 3) {
            String[] grown = new String[messages.length + 32];
            System.arraycopy(messages, 0, grown, 0, messages.length);
            messages = grown;
        }
        // Growth happens even when the message is then rejected as null or disabled.
        if (message != null && enabled) {
            messages[count++] = message;
            // The width always refers to messages[0], and the timer is restarted, so every new
            // message extends how long the current head stays visible.
            this.messageWidth = fonts[fontIndex << 1].stringWidth(messages[0]) + 6;
            this.expireTime = System.currentTimeMillis() + 1750L;
            return;
        }
    }

    /**
     * Renders the current message or, once it has expired, moves on to
     * the next one.
     * <p>
     * <ul>
     *   <li>If {@link #expireTime} has not passed: draws a black
     *       translucent box centered near the bottom and renders the
     *       text in white.</li>
     *   <li>Otherwise, if messages are queued: the queue shifts forward
     *       by one and, if another message follows, its width is
     *       calculated and a new timer starts.</li>
     * </ul>
     * Commands show their messages from their own threads, so the two methods take turns.
     */
    public final synchronized void update() {
        if (!enabled) {
            return;
        }
        if (this.expireTime > System.currentTimeMillis()) {
            Palette.setColor(0);
            MainScreen.fillTranslucent(
                    width / 2 - this.messageWidth / 2 - 3,
                    height - (lineHeight << 2),
                    this.messageWidth,
                    lineHeight, 100);
            Palette.setColor(16777215);
            MainScreen.drawString(messages[0],
                    width / 2 - this.messageWidth / 2 > 0 ? width / 2 - this.messageWidth / 2 : 0,
                    height - (lineHeight << 2), 0);
        } else if (count > 0) {
            // Shifts the whole array, not only count entries. The last slot keeps its old value.
            for (int i = 0; i < messages.length - 1; i++) {
                messages[i] = messages[i + 1];
            }
            // When the last message leaves, the timer is not restarted and nothing is drawn
            // afterwards.
            if (count > 1) {
                this.messageWidth = fonts[fontIndex << 1].stringWidth(messages[0]) + 6;
                this.expireTime = System.currentTimeMillis() + 1750L;
            }
            --count;
        }
    }
}
