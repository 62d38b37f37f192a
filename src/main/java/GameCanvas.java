/*
 * Runs the whole application from one Runnable loop. Each pass, at least 100 ms apart, first
 * applies any requested screen change by calling that screen's entry hook, then runs the current
 * screen's tick, stores any new request and asks for a repaint. Key events come in on the event
 * thread, are mapped to a small set of action codes in lastKey, and go to the current screen's
 * press or release handler, which edits menu fields or requests a screen. paint dispatches on the
 * same state number and raises the volatile painting flag, which the loop waits on before each
 * tick. Play itself is handed to the GameScreen in board, and inGame records whether a game is
 * running, so the pause, sound, help and quit screens can return to it.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas and game loop driven by a state number: 0 splash, 1 loading, 3 title or pause menu, 4
 * play, 5 help pages, 6 sound menu, 7 quit confirmation, 8 thanks. Handlers and ticks only
 * write pendingState, which is applied at the start of the next tick.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Its destroyApp is called once the thanks screen has counted down.
     */
    private Main midlet;
    Display display;
    /**
     * A new generator is created each time a new game starts.
     */
    public static Random random;
    /**
     * running ends the loop in run for good, while paused only suspends ticks until showNotify
     * clears it.
     */
    public boolean running;
    public boolean paused;

    /**
     * Counts ticks up to 2520 and then restarts at 0, and is reset on every screen change.
     * drawArrow takes its pulse from the low three bits.
     */
    public static int frameCounter;
    /**
     * Countdown shared by the splash (41 down to 1) and thanks (20 down to 0) screens. The back
     * key on the title also writes it.
     */
    public static int timer;

    /**
     * Handlers and ticks write only this request. Only applyPendingState copies it into state, so
     * a screen never switches in the middle of a tick.
     */
    private int pendingState;
    /**
     * Starts at -1 so that the first applyPendingState sees a change to 0 and runs startSplash.
     */
    public int state;
    /**
     * Screen that was current at the last key press. keyReleased compares it with state.
     */
    private int pressState;

    public static byte timer2;
    public byte reservedByte;
    /**
     * Menu cursor on the title and pause menu, kept in the range 1 to 4.
     */
    public byte currentItem;

    /**
     * keyHeld is true from a first press until a release, and holdTicks counts the ticks in
     * between.
     */
    public boolean keyHeld;
    public int holdTicks;
    /**
     * Mapped action code of the current key, read by every press and release handler.
     */
    public static int lastKey;
    /**
     * Set to lastKey once every six held ticks, and cleared at the end of every update.
     */
    public static int heldAction;
    /**
     * Screen the quit confirmation goes back to on no or back. It is set to 3 when the pause menu
     * opens the confirmation.
     */
    public int returnState;
    /**
     * Highlighted answer on the quit confirmation. Entry sets it to false, so no is the default.
     */
    private boolean confirmYes;

    /**
     * Holds a splash logo, then the title image. startGame drops it and enterTitle loads it again
     * outside a game.
     */
    public Image logoImage;
    public Image uiImage;
    public Image etcImage;
    public Image menuImage;
    public Image copyrightImage;
    public Image wordImage;

    /**
     * Width of the menu strip image and height of one of its five stacked items, both set in
     * loadAssets.
     */
    public int menuWidth;
    public int menuItemHeight;
    /**
     * Help page shown, from 0 to 5.
     */
    public int pageIndex;

    public PackedImageLoader loader;
    /**
     * One player only. hideNotify replaces slot 0 with a new one.
     */
    public MidiPlayer[] players;
    public GameScreen board;

    public static RecordStoreHelper storage;

    /**
     * Loading bar: loadSteps is the number of advanceProgress calls expected, and progressWidth is
     * the filled part of the 148-pixel bar.
     */
    public int loadSteps;
    public int loadProgress;
    public int progressWidth;
    /**
     * Volatile, so the loop thread sees the value that paint writes on the event thread.
     */
    public volatile boolean painting;
    /**
     * soundEnabled is the stored setting. soundOption is the choice being edited on the sound
     * menu. musicState is set to 0 or 2 here and compared with 1.
     */
    public boolean soundEnabled;
    public byte musicState;
    public boolean soundOption;

    /**
     * True from startGame until a quit is confirmed. While it is true, the menu screens draw and
     * act as the pause menu.
     */
    public static boolean inGame;
    private static long frameStart;

    /**
     * Sets state to -1 and the request to 0 so the first tick opens the splash. It creates the
     * image loader and the "Game" record helper but loads no images. start() only sets flags;
     * run() still needs a thread to call it.
     */
    public GameCanvas(Main midlet, Display display) {
        this.display = display;
        this.midlet = midlet;
        this.state = -1;
        this.pendingState = 0;
        this.keyHeld = false;
        this.holdTicks = 0;
        this.lastKey = 0;
        this.heldAction = 0;
        this.loader = new PackedImageLoader();
        this.storage = new RecordStoreHelper("Game");
        this.inGame = false;
        this.players = new MidiPlayer[1];
        this.musicState = 0;
        this.painting = false;
        this.start();
    }

    public void release() {
        // The board is kept while a game is running. The loader is nulled here, so no screen that
        // loads images may run after this call.
        if (!this.inGame && this.board != null) {
            this.board.release();
            this.board = null;
        }
        this.logoImage = null;
        this.uiImage = null;
        this.etcImage = null;
        this.menuImage = null;
        this.copyrightImage = null;
        this.wordImage = null;
        this.loader.reset();
        this.loader = null;
    }

    public void start() {
        this.running = true;
        this.paused = false;
    }

    public void stop() {
        this.running = false;
    }

    @Override
    protected void hideNotify() {
        this.paused = true;
        // musicState 2 is the same value updateMusic sets after stopping playback.
        if (this.soundEnabled) {
            // The player is stopped, closed and replaced by a fresh one, and musicState 2 records that.
            this.players[0].stopPlayback();
            this.players[0].closePlayer();
            this.players[0] = new MidiPlayer(0);
            this.musicState = 2;
        }
        // A running game is sent to the pause menu with its cursor on the first item and the
        // board's key flags cleared. The request is only applied after showNotify, because the
        // loop does no work while paused.
        if (this.inGame) {
            this.board.keyFlags = 0;
            this.currentItem = 1;
            this.pendingState = 3;
        }
    }

    @Override
    protected void showNotify() {
        this.paused = false;
    }

    public void run() {
        while (this.running) {
            if (!this.paused) {
                // Timing starts before the state change, so the 100 ms covers entry hook, tick and
                // repaint request. A tick that takes longer than that is followed at once by the
                // next.
                frameStart = System.currentTimeMillis();
                this.applyPendingState();
                this.update();
                while (System.currentTimeMillis() - frameStart < 100L) {
                    Thread.yield();
                }
            }
        }
    }

    public void applyPendingState() {
        // While playing, board.applyState runs every tick before the change check. It also runs on
        // the tick that leaves play, because state is still 4 at that point.
        if (this.state == 4 && this.board != null) {
            this.board.applyState();
        }
        if (this.pendingState == this.state) {
            return;
        }
        // Any change resets the frame counter and key-repeat data, so a held key carries no repeat
        // into the new screen; keyHeld itself is kept.
        this.frameCounter = 0;
        this.holdTicks = 0;
        this.lastKey = 0;
        this.heldAction = 0;
        // Each entry hook runs before state is updated. A requested value with no case here, such
        // as 2, changes state without any hook.
        switch (this.pendingState) {
            case 0:
                this.startSplash();
                break;
            case 1:
                this.beginLoading();
                break;
            case 3:
                this.enterTitle();
                break;
            case 4:
                this.startGame();
                break;
            case 5:
                this.enterHelp();
                break;
            case 6:
                this.enterSoundMenu();
                break;
            case 7:
                this.enterConfirm();
                break;
            case 8:
                this.enterThanks();
                break;
            default:
                break;
        }
        this.state = this.pendingState;
    }

    public void update() {
        // wait until the current paint pass has finished
        while (this.painting) {
        }
        int nextState = -1;
        // frameCounter runs 0, 1, …, 2520 and then goes back to 0.
        if (this.frameCounter < 2520) {
            this.frameCounter++;
        } else {
            this.frameCounter = 0;
        }
        // With a key held, ticks 1 to 5 only count. On the sixth, heldAction gets lastKey and the
        // count starts over, giving a repeat about every 600 ms.
        if (this.keyHeld) {
            this.holdTicks++;
            if (this.holdTicks > 5) {
                this.heldAction = this.lastKey;
                this.holdTicks = 0;
            }
        }
        // Each tick returns -1 to stay on its screen, or the number of the screen to go to.
        switch (this.state) {
            case 0:
                nextState = this.splashTick();
                break;
            case 1:
                nextState = this.finishLoading();
                break;
            case 3:
                nextState = this.updateMusic();
                break;
            case 4:
                nextState = this.gameTick();
                break;
            case 5:
                nextState = this.helpTick();
                break;
            case 6:
                nextState = this.soundMenuTick();
                break;
            case 7:
                nextState = this.confirmTick();
                break;
            case 8:
                nextState = this.thanksTick();
            default:
                break;
        }
        if (nextState != -1) {
            this.pendingState = nextState;
        }
        // heldAction is visible only to the tick called in this same update.
        this.heldAction = 0;
        this.repaint();
    }

    @Override
    protected void paint(Graphics graphics) {
        // While this flag is up, update waits instead of running a tick as a screen is being
        // drawn.
        this.painting = true;
        switch (this.state) {
            case 0:
                this.paintSplash(graphics);
                break;
            case 1:
                this.paintLoading(graphics);
                break;
            case 3:
                this.paintTitle(graphics);
                break;
            case 4:
                this.paintGame(graphics);
                break;
            case 5:
                this.paintHelp(graphics);
                break;
            case 6:
                this.paintSoundMenu(graphics);
                break;
            case 7:
                this.paintConfirm(graphics);
                break;
            case 8:
                this.paintThanks(graphics);
                break;
            default:
                break;
        }
        this.painting = false;
    }

    @Override
    public void keyPressed(int keyCode) {
        super.getGameAction(keyCode);
        // Saved so keyReleased can tell whether the screen changed while the key was down.
        this.pressState = this.state;
        // Only the first key of a held set starts hold tracking. A second key pressed meanwhile
        // keeps the running holdTicks.
        if (!this.keyHeld) {
            this.holdTicks = 0;
            this.keyHeld = true;
            this.lastKey = keyCode;
            this.heldAction = 0;
        }
        // The left and right soft keys become 1 and 11, which the menus treat as select and back.
        // Arrows and keys 2, 4, 6 and 8 become those digits. Fire and 5 become 5 during play but 1
        // elsewhere. Unmapped codes keep the raw keyCode stored on a first press.
        switch (keyCode) {
            case -7:
                this.lastKey = 11;
                break;
            case -6:
                this.lastKey = 1;
                break;
            case -5:
            case 53:
                if (this.state == 4) {
                    this.lastKey = 5;
                    break;
                }
                this.lastKey = 1;
                break;
            case -4:
            case 54:
                this.lastKey = 6;
                break;
            case -3:
            case 52:
                this.lastKey = 4;
                break;
            case -2:
            case 56:
                this.lastKey = 8;
                break;
            case -1:
            case 50:
                this.lastKey = 2;
                break;
            case 42:
                this.lastKey = 12;
                break;
            case 48:
                this.lastKey = 0;
                break;
            case 55:
                this.lastKey = 7;
            default:
                break;
        }
        switch (this.state) {
            case 0:
                this.skipSplash();
                break;
            case 1:
                this.loadingKeyPressed();
                break;
            case 3:
                this.titleKeyPressed();
                break;
            case 4:
                this.gameKeyPressed();
                break;
            case 5:
                this.helpKeyPressed();
                break;
            case 6:
                this.soundMenuKeyPressed();
                break;
            case 7:
                this.confirmKeyPressed();
                break;
            case 8:
                this.thanksKeyPressed();
            default:
                break;
        }
    }

    @Override
    public void keyReleased(int keyCode) {
        // Same mapping as keyPressed, except fire and 5 always give 5. The release handlers
        // outside play act only on 1 and 11, so they ignore those two keys.
        switch (keyCode) {
            case -7:
                this.lastKey = 11;
                break;
            case -6:
                this.lastKey = 1;
                break;
            case -5:
            case 53:
                this.lastKey = 5;
                break;
            case -4:
            case 54:
                this.lastKey = 6;
                break;
            case -3:
            case 52:
                this.lastKey = 4;
                break;
            case -2:
            case 56:
                this.lastKey = 8;
                break;
            case -1:
            case 50:
                this.lastKey = 2;
                break;
            case 42:
                this.lastKey = 12;
                break;
            case 48:
                this.lastKey = 0;
                break;
            case 55:
                this.lastKey = 7;
            default:
                break;
        }
        // A state entered after the key's press does not handle its release.
        switch (this.pressState == this.state ? this.state : -1) {
            case 0:
                this.splashKeyReleased();
                break;
            case 1:
                this.loadingKeyReleased();
                break;
            case 3:
                this.titleKeyReleased();
                break;
            case 4:
                this.gameKeyReleased();
                break;
            case 5:
                this.helpKeyReleased();
                break;
            case 6:
                this.soundMenuKeyReleased();
                break;
            case 7:
                this.confirmKeyReleased();
                break;
            case 8:
                this.thanksKeyReleased();
            default:
                break;
        }
        // The hold state is cleared only after the handler has read lastKey.
        if (this.keyHeld) {
            this.holdTicks = 0;
            this.keyHeld = false;
            this.lastKey = 0;
            this.heldAction = 0;
        }
    }

    private void startSplash() {
        // 41 so that the first tick lands on 40, a multiple of 20.
        this.timer = 41;
    }

    /**
     * Trace: timer goes 41→40 and loads LOGO_NAMES[1], then 20 loads LOGO_NAMES[0]. At 1 it
     * returns 1, so loading begins after about 40 ticks, or 4 seconds. LOGO_NAMES needs at least
     * two entries.
     */
    private int splashTick() {
        if (this.timer > 1) {
            this.timer--;
            if (this.timer % 20 == 0) {
                this.logoImage = this.loader.loadImage(GameConstants.LOGO_NAMES[this.timer / 20 - 1]);
            }
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * The first tick after entering the splash (timer 40) loads logoImage. A paint that comes
     * between the state change and that tick draws only the white background.
     */
    private void paintSplash(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 176, 208);
        if (this.logoImage != null) {
            // Shift binds more loosely than subtraction, so this is (176 - width) >> 1, which
            // centres the image. Anchor 20 is top-left.
            graphics.drawImage(this.logoImage, 176 - this.logoImage.getWidth() >> 1, 208 - this.logoImage.getHeight() >> 1, 20);
        }
    }

    /**
     * Forcing timer to 1 makes the next splashTick return 1 at once.
     */
    private void skipSplash() {
        if (this.lastKey != -1) {
            this.timer = 1;
        }
    }

    private void splashKeyReleased() {
    }

    private void beginLoading() {
        this.logoImage = null;
        // 6 matches the advanceProgress calls in loadAssets (five, plus one per player), so the
        // bar ends at its full 148 pixels.
        this.loadSteps = 6;
        this.loadProgress = 0;
        this.progressWidth = 0;
    }

    /**
     * All assets load inside this single tick, so the tick runs long. The repaints that
     * advanceProgress requests along the way can show the bar growing. Afterwards the cursor
     * starts on the first item of the title.
     */
    private int finishLoading() {
        this.loadAssets();
        this.currentItem = 1;
        return 3;
    }

    private void paintLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        // Proportional, italic, small.
        graphics.setFont(Font.getFont(64, 2, 8));
        graphics.setColor(0xbbbbbb);
        // Anchor 33 is bottom with horizontal centre, so the text sits centred on x 88 just above
        // the bar.
        graphics.drawString("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...", 88, 102, 33);
        graphics.setColor(0xffffff);
        // The frame is 152 wide from x 12, and the fill starts at x 14 with room for 148 columns.
        graphics.drawRect(12, 106, 152, 12);
        for (int width = 0; width < this.progressWidth; width++) {
            // A 64-pixel triangle wave of grey. Column 0 gives 64 + 32·4 = 192, column 32 gives
            // 64, and column 63 gives 64 + 31·4 = 188.
            int shade = 64 + (Math.abs(32 - (width & 63)) << 2);
            graphics.setColor(shade, shade, shade);
            graphics.fillRect(14 + width, 108, 1, 9);
        }
    }

    private void loadingKeyPressed() {
    }

    private void loadingKeyReleased() {
    }

    public void advanceProgress() {
        this.loadProgress++;
        // Multiplying before dividing keeps precision. After 3 of 6 calls the width is 3·148/6 =
        // 74.
        this.progressWidth = this.loadProgress * 148 / this.loadSteps;
        this.repaint();
    }

    public void loadAssets() {
        this.advanceProgress();
        this.uiImage = this.loader.loadImage("UI");
        this.advanceProgress();
        this.etcImage = this.loader.loadImage("etc");
        this.advanceProgress();
        this.menuImage = this.loader.loadImage("menu");
        this.advanceProgress();
        this.wordImage = this.loader.loadImage("word");
        this.menuWidth = this.menuImage.getWidth();
        // The menu image holds five item strips stacked vertically, so one item is a fifth of its
        // height.
        this.menuItemHeight = this.menuImage.getHeight() / 5;
        this.advanceProgress();
        // Record 1 holds the sound setting, with first byte 1 meaning on. With no record, sound
        // starts on and a two-byte record with first byte 1 is written. Any other first byte means
        // off.
        byte[] record = this.storage.loadRecord(1);
        if (record == null) {
            byte[] newRecord = new byte[2];
            this.soundEnabled = true;
            newRecord[0] = 1;
            this.storage.saveRecord(1, newRecord);
        } else if (record[0] == 1) {
            this.soundEnabled = true;
        } else {
            this.soundEnabled = false;
        }
        for (int i = 0; i < 1; i++) {
            // advanceProgress runs once per player, so the count matches loadSteps.
            this.advanceProgress();
            this.players[i] = new MidiPlayer(i);
        }
    }

    private void enterTitle() {
        if (!this.inGame) {
            if (this.logoImage == null) {
                this.logoImage = this.loader.loadImage("Title");
            }
            if (this.copyrightImage == null) {
                this.copyrightImage = this.loader.loadImage("copyright");
            }
        } else {
            this.board.keyFlags = 0;
        }
    }

    private int updateMusic() {
        // This is the only tick for screen 3. Playback is stopped once, only while musicState is 1
        // and no handler has asked for another screen this tick. Setting 2 stops it repeating.
        if (this.soundEnabled && this.musicState == 1 && this.pendingState == 3) {
            this.players[0].stopPlayback();
            this.musicState = 2;
        }
        return -1;
    }

    private void paintTitle(Graphics graphics) {
        if (!this.inGame) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.drawImage(this.logoImage, 176 - this.logoImage.getWidth() >> 1, 8, 20);
            graphics.drawImage(this.copyrightImage, 176 - this.copyrightImage.getWidth() >> 1, 200, 36);
            graphics.setFont(Font.getFont(64, 0, 8));
            // The clip is a window one item high, centred in the space below the logo. For a
            // 60-pixel logo and 16-pixel items its top is (208 + 60 - 4 - 16) >> 1 = 124.
            graphics.setClip(176 - this.menuWidth >> 1, 208 + this.logoImage.getHeight() - 4 - this.menuItemHeight >> 1, this.menuWidth, this.menuItemHeight);
            // The image is shifted up by (currentItem - 1) item heights, so the window shows strip
            // currentItem - 1.
            graphics.drawImage(this.menuImage, 176 - this.menuWidth >> 1, (208 + this.logoImage.getHeight() - 4 - this.menuItemHeight >> 1) - (this.currentItem - 1) * this.menuItemHeight, 20);
            // Arrows are 10 wide, placed 15 pixels before and 5 after the window, so each leaves a
            // 5-pixel gap.
            this.drawArrow(graphics, (176 - this.menuWidth >> 1) - 15, (208 + this.logoImage.getHeight() - 4 - this.menuItemHeight >> 1) + 2, 0);
            this.drawArrow(graphics, (176 + this.menuWidth >> 1) + 5, (208 + this.logoImage.getHeight() - 4 - this.menuItemHeight >> 1) + 2, 1);
            graphics.drawString("\u0412\u044b\u0431\u0440\u0430\u0442\u044c", 0, 208, 36);
        } else {
            // The pause menu over the playfield lists four rows 20 pixels apart, each item centred
            // in its row.
            this.board.drawPlayfield(graphics);
            graphics.setClip(176 - this.menuWidth >> 1, 64 + (20 - this.menuItemHeight >> 1), this.menuWidth, this.menuItemHeight);
            // The first row is shifted up four item heights, so it shows strip 4.
            graphics.drawImage(this.menuImage, 176 - this.menuWidth >> 1, 64 + (20 - this.menuItemHeight >> 1) - (this.menuItemHeight << 2), 20);
            for (int i = 1; i < 4; i++) {
                graphics.setClip(176 - this.menuWidth >> 1, 64 + (20 - this.menuItemHeight >> 1) + i * 20, this.menuWidth, this.menuItemHeight);
                // Row i's image top is the row top minus i item heights, so it shows strip i. The
                // rows read strips 4, 1, 2, 3.
                graphics.drawImage(this.menuImage, 176 - this.menuWidth >> 1, 64 + (20 - this.menuItemHeight >> 1) + i * (20 - this.menuItemHeight), 20);
            }
            // The arrows mark row currentItem - 1.
            this.drawArrow(graphics, (176 - this.menuWidth >> 1) - 15, 64 + (20 - this.menuItemHeight >> 1) + (this.currentItem - 1) * 20 + 1, 0);
            this.drawArrow(graphics, (176 + this.menuWidth >> 1) + 5, 64 + (20 - this.menuItemHeight >> 1) + (this.currentItem - 1) * 20 + 1, 1);
            graphics.setColor(0);
            graphics.drawString("\u0412\u044b\u0431\u0440\u0430\u0442\u044c", 0, 208, 36);
            graphics.drawString("\u041d\u0430\u0437\u0430\u0434", 141, 208, 36);
        }
    }

    private void titleKeyPressed() {
        // Select maps the cursor to play, help and sound. The fourth item opens the quit
        // confirmation during a game, remembering this screen, and the thanks screen otherwise.
        switch (this.lastKey) {
            case 1:
                switch (this.currentItem) {
                    case 1:
                        this.pendingState = 4;
                        break;
                    case 2:
                        this.pendingState = 5;
                        break;
                    case 3:
                        this.pendingState = 6;
                        break;
                    case 4:
                        if (this.inGame) {
                            this.returnState = this.state;
                            this.pendingState = 7;
                            break;
                        } else {
                            this.pendingState = 8;
                            break;
                        }
                    default:
                        break;
                }
                break;
            // The cursor moves with up and down in the pause menu, and with left and right on the
            // title's single window. It wraps within 1 to 4, so up or left from 1 gives 4.
            case 2:
                if (this.inGame) {
                    if (this.currentItem > 1) {
                        this.currentItem--;
                    } else {
                        this.currentItem = 4;
                    }
                }
                break;
            case 4:
                if (!this.inGame) {
                    if (this.currentItem > 1) {
                        this.currentItem--;
                    } else {
                        this.currentItem = 4;
                    }
                }
                break;
            case 6:
                if (!this.inGame) {
                    if (this.currentItem < 4) {
                        this.currentItem++;
                    } else {
                        this.currentItem = 1;
                    }
                }
                break;
            case 8:
                if (this.inGame) {
                    if (this.currentItem < 4) {
                        this.currentItem++;
                    } else {
                        this.currentItem = 1;
                    }
                }
                break;
            // Back sets timer to -4. During a game it also resumes play; on the title the timer is
            // the only change.
            case 11:
                this.timer = -4;
                if (this.inGame) {
                    this.pendingState = 4;
                }
            default:
                break;
        }
    }

    /**
     * Repeats select and back on release. keyReleased calls it only when no screen change was
     * applied since the press, so it can only request what the press already requested.
     */
    private void titleKeyReleased() {
        switch (this.lastKey) {
            case 1:
                switch (this.currentItem) {
                    case 1:
                        this.pendingState = 4;
                        break;
                    case 2:
                        this.pendingState = 5;
                        break;
                    case 3:
                        this.pendingState = 6;
                        break;
                    case 4:
                        if (this.inGame) {
                            this.returnState = this.state;
                            this.pendingState = 7;
                            break;
                        } else {
                            this.pendingState = 8;
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 11:
                this.timer = -4;
                if (this.inGame) {
                    this.pendingState = 4;
                }
            default:
                break;
        }
    }

    private void startGame() {
        // Resuming from the pause menu keeps the running board. Only a new game builds a fresh
        // board and generator and drops the title images.
        if (!this.inGame) {
            this.random = new Random();
            this.logoImage = null;
            this.copyrightImage = null;
            if (this.board != null) {
                this.board.release();
                this.board = null;
            }
            this.board = new GameScreen(this);
            // Called once here so the new board is set up before its first tick.
            this.board.applyState();
            this.inGame = true;
        }
    }

    private int gameTick() {
        // board.updateState's return value becomes the screen request, with -1 meaning stay.
        return this.board.updateState();
    }

    private void paintGame(Graphics graphics) {
        this.board.render(graphics);
    }

    private void gameKeyPressed() {
        this.board.onKeyPressed();
    }

    private void gameKeyReleased() {
        this.board.onKeyReleased();
    }

    private void enterHelp() {
        // Help always opens at the first page.
        this.pageIndex = 0;
    }

    private int helpTick() {
        return -1;
    }

    private void paintHelp(Graphics graphics) {
        this.tileFrame(graphics, 0, 0, 176, 208);
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.setColor(0xffffff);
        // Anchor 17 is top with horizontal centre. HELP_TITLES needs six entries.
        graphics.drawString(GameConstants.HELP_TITLES[this.pageIndex], 88, 29, 17);
        switch (this.pageIndex) {
            case 0:
                for (int index = 0; index < 8; index++) {
                    graphics.drawString(GameConstants.STORY_TEXT[index], 14, 47 + index * 18, 20);
                }
                break;
            case 1:
                for (int index = 8; index < 16; index++) {
                    graphics.drawString(GameConstants.STORY_TEXT[index], 14, 47 + (index - 8) * 18, 20);
                }
                break;
            case 2:
                for (int index = 16; index < 19; index++) {
                    graphics.drawString(GameConstants.STORY_TEXT[index], 14, 47 + (index - 16) * 18, 20);
                }
                break;
            case 3:
                for (int index = 19; index < 25; index++) {
                    graphics.drawString(GameConstants.STORY_TEXT[index], 14, 47 + (index - 19) * 18, 20);
                }
                break;
            case 4:
                for (int index = 25; index < 31; index++) {
                    graphics.drawString(GameConstants.STORY_TEXT[index], 14, 47 + (index - 25) * 18, 20);
                }
                break;
            case 5:
                for (int index = 31; index < 38; index++) {
                    graphics.drawString(GameConstants.STORY_TEXT[index], 14, 47 + (index - 31) * 18, 20);
                }
        }
        this.drawArrow(graphics, 30, 32, 0);
        this.drawArrow(graphics, 134, 32, 1);
        graphics.drawString("\u041d\u0430\u0437\u0430\u0434", 0, 208, 36);
    }

    private void helpKeyPressed() {
        switch (this.lastKey) {
            case 1:
                // Back goes to screen 3, which is the pause menu if a game is running and the
                // title otherwise.
                this.pendingState = 3;
                break;
            case 4:
                // Adding 5 mod 6 steps back without going negative, so page 0 goes to 5. Right
                // goes from 5 back to 0.
                this.pageIndex = (this.pageIndex + 5) % 6;
                break;
            case 6:
                this.pageIndex = (this.pageIndex + 1) % 6;
            default:
                break;
        }
    }

    private void helpKeyReleased() {
        switch (this.lastKey) {
            case 1:
                this.pendingState = 3;
            default:
                break;
        }
    }

    private void enterSoundMenu() {
        // The menu opens on the stored setting.
        this.soundOption = this.soundEnabled;
    }

    private int soundMenuTick() {
        return -1;
    }

    private void paintSoundMenu(Graphics graphics) {
        this.tileFrame(graphics, 0, 0, 176, 208);
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.setColor(0xb08d56);
        // A bar behind the chosen line, at y 92 for on or y 112 for off, 20 pixels apart.
        if (this.soundOption) {
            graphics.fillRect(39, 92, 96, 20);
        } else {
            graphics.fillRect(39, 112, 96, 20);
        }
        graphics.setColor(0xf2ecc3);
        graphics.drawString("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0438", 88, 46, 17);
        graphics.drawString("\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0437\u0432\u0443\u043a", 88, 94, 17);
        graphics.drawString("\u0412\u044b\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0437\u0432\u0443\u043a", 88, 114, 17);
        graphics.drawString("\u0412\u044b\u0431\u0440\u0430\u0442\u044c", 0, 208, 36);
    }

    private void soundMenuKeyPressed() {
        switch (this.lastKey) {
            case 1:
                // Only a change is written, as a one-byte record. Turning sound off stops playback
                // and sets musicState to 0. Turning it on resets musicState only during a game.
                if (this.soundOption != this.soundEnabled) {
                    byte[] record = new byte[1];
                    if (!this.soundOption) {
                        this.soundEnabled = false;
                        this.players[0].stopPlayback();
                        this.musicState = 0;
                        record[0] = 0;
                    } else {
                        this.soundEnabled = true;
                        if (this.inGame) {
                            this.musicState = 0;
                        }
                        record[0] = 1;
                    }
                    this.storage.saveRecord(1, record);
                }
                this.pendingState = 3;
                break;
            // With two options, up and down both just toggle.
            case 2:
            case 8:
                if (this.soundOption) {
                    this.soundOption = false;
                } else {
                    this.soundOption = true;
                }
            default:
                break;
        }
    }

    private void soundMenuKeyReleased() {
        switch (this.lastKey) {
            case 1:
                // If the press already committed, soundOption equals soundEnabled again, so
                // nothing is written twice.
                if (this.soundOption != this.soundEnabled) {
                    byte[] record = new byte[1];
                    if (!this.soundOption) {
                        this.soundEnabled = false;
                        this.players[0].stopPlayback();
                        this.musicState = 0;
                        record[0] = 0;
                    } else {
                        this.soundEnabled = true;
                        if (this.inGame) {
                            this.musicState = 0;
                        }
                        record[0] = 1;
                    }
                    this.storage.saveRecord(1, record);
                }
                this.pendingState = 3;
            default:
                break;
        }
    }

    private void enterConfirm() {
        this.confirmYes = false;
    }

    private int confirmTick() {
        return -1;
    }

    /**
     * Tiled frame, then a bar behind yes at x 42 or no at x 101.
     */
    private void paintConfirm(Graphics graphics) {
        this.tileFrame(graphics, 0, 0, 176, 208);
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.setColor(0xb08d56);
        if (this.confirmYes) {
            graphics.fillRect(42, 129, 32, 20);
        } else {
            graphics.fillRect(101, 129, 32, 20);
        }
        graphics.setColor(0xf2ecc3);
        graphics.drawString(GameConstants.CONFIRM_QUIT_TEXT[0], 88, 61, 17);
        graphics.drawString(GameConstants.CONFIRM_QUIT_TEXT[1], 88, 73, 17);
        graphics.drawString("\u0414\u0430", 58, 130, 17);
        graphics.drawString("\u041d\u0435\u0442", 117, 130, 17);
        graphics.drawString("\u0412\u044b\u0431\u0440\u0430\u0442\u044c", 0, 208, 36);
        graphics.drawString("\u041d\u0430\u0437\u0430\u0434", 141, 208, 36);
    }

    private void confirmKeyPressed() {
        switch (this.lastKey) {
            // Yes ends the game: it releases the board, rewinds the music, clears inGame, resets
            // the cursor and opens the title. No returns to returnState.
            case 1:
                if (this.confirmYes) {
                    this.board.release();
                    this.board = null;
                    this.players[0].rewind();
                    this.inGame = false;
                    this.currentItem = 1;
                    this.pendingState = 3;
                } else {
                    this.pendingState = this.returnState;
                }
                break;
            case 4:
            // Left and right both toggle between the two answers.
            case 6:
                if (this.confirmYes) {
                    this.confirmYes = false;
                } else {
                    this.confirmYes = true;
                }
                break;
            case 11:
                this.pendingState = this.returnState;
            default:
                break;
        }
    }

    private void confirmKeyReleased() {
        switch (this.lastKey) {
            case 1:
                // If the press already ended the game but this release comes before the next tick
                // applies it, board is null. Then the else branch requests returnState, which is
                // the same title screen.
                if (this.confirmYes && this.board != null) {
                    this.board.release();
                    this.board = null;
                    this.players[0].rewind();
                    this.inGame = false;
                    this.currentItem = 1;
                    this.pendingState = 3;
                } else {
                    this.pendingState = this.returnState;
                }
                break;
            case 11:
                this.pendingState = this.returnState;
            default:
                break;
        }
    }

    private void enterThanks() {
        // 20 ticks, about 2 seconds.
        this.timer = 20;
    }

    private int thanksTick() {
        if (this.timer > 0) {
            this.timer--;
            // On the tick that reaches 0, resources are freed and the loop is stopped, so run
            // exits after this pass. Then the midlet is destroyed.
            if (this.timer == 0) {
                this.release();
                this.stop();
                this.midlet.destroyApp(true);
            }
        }
        return -1;
    }

    private void paintThanks(Graphics graphics) {
        // The last tick releases the images before its repaint, so that paint draws nothing.
        if (this.uiImage == null) {
            return;
        }
        this.tileFrame(graphics, 0, 0, 176, 208);
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.setColor(0xf2ecc3);
        graphics.drawString("\u0421\u043f\u0430\u0441\u0438\u0431\u043e!", 88, 96, 33);
    }

    private void thanksKeyPressed() {
    }

    private void thanksKeyReleased() {
    }

    /**
     * The phase |4 - (frameCounter & 7)| cycles 4, 3, 2, 1, 0, 1, 2, 3 every 8 ticks. It sets both
     * the brightness, 255 - phase·16 (191 to 255), and the height.
     */
    private void drawArrow(Graphics graphics, int x, int y, int direction) {
        // The clip is reset first because callers leave a single-item clip in place.
        graphics.setClip(0, 0, 176, 208);
        int shade = 255 - (Math.abs(4 - (frameCounter & 7)) << 4);
        graphics.setColor(shade, shade, shade);
        switch (direction) {
            case 0:
                // Direction 0 fans lines from an apex at (x, y+4) to column x+10, rows phase to 8
                // - phase, giving a left-pointing arrow. Phase 0 draws 9 lines and phase 4 draws
                // one.
                for (int k = Math.abs(4 - (frameCounter & 7)); k < 9 - Math.abs(4 - (frameCounter & 7)); k++) {
                    graphics.drawLine(x, y + 4, x + 10, y + k);
                }
                break;
            case 1:
                // Direction 1 mirrors this, with the apex at (x+10, y+4), pointing right.
                for (int k = Math.abs(4 - (frameCounter & 7)); k < 9 - Math.abs(4 - (frameCounter & 7)); k++) {
                    graphics.drawLine(x, y + k, x + 10, y + 4);
                }
            default:
                break;
        }
    }

    /**
     * Treats uiImage as a 3×3 sheet of 16-pixel tiles: corners, edges and centre. Each cell is
     * clipped to 16×16 and the sheet is offset so the wanted tile shows through.
     */
    public void tileFrame(Graphics graphics, int x, int y, int width, int height) {
        int tileW = 16;
        int tileH = 16;
        for (int offsetX = 0; offsetX < width; offsetX += tileW) {
            for (int offsetY = 0; offsetY < height; offsetY += tileH) {
                // Left column. Lower cells shift the sheet up 16 for the middle row, or up 32 for
                // the bottom row in the last cell.
                if (offsetX == 0) {
                    if (offsetY == 0) {
                        graphics.setClip(x + offsetX, y + offsetY, tileW, tileH);
                        graphics.drawImage(this.uiImage, x + offsetX, y + offsetY, 20);
                    } else if (height - offsetY <= tileH) {
                        graphics.setClip(x + offsetX, y + height - tileH, tileW, tileH);
                        graphics.drawImage(this.uiImage, x + offsetX, y + height - tileH - (tileH << 1), 20);
                    } else {
                        graphics.setClip(x + offsetX, y + offsetY, tileW, tileH);
                        graphics.drawImage(this.uiImage, x + offsetX, y + offsetY - tileH, 20);
                    }
                } else if (width - offsetX <= tileW) {
                    if (offsetY == 0) {
                        graphics.setClip(x + width - tileW, y + offsetY, tileW, tileH);
                        graphics.drawImage(this.uiImage, x + width - tileW - (tileW << 1), y + offsetY, 20);
                    } else if (height - offsetY <= tileH) {
                        graphics.setClip(x + width - tileW, y + height - tileH, tileW, tileH);
                        graphics.drawImage(this.uiImage, x + width - tileW - (tileW << 1), y + height - tileH - (tileH << 1), 20);
                    } else {
                        graphics.setClip(x + width - tileW, y + offsetY, tileW, tileH);
                        graphics.drawImage(this.uiImage, x + width - tileW - (tileW << 1), y + offsetY - tileH, 20);
                    }
                } else if (offsetY == 0) {
                    graphics.setClip(x + offsetX, y + offsetY, tileW, tileH);
                    graphics.drawImage(this.uiImage, x + offsetX - tileW, y + offsetY, 20);
                } else if (height - offsetY <= tileH) {
                    graphics.setClip(x + offsetX, y + height - tileH, tileW, tileH);
                    graphics.drawImage(this.uiImage, x + offsetX - tileW, y + height - tileH - (tileH << 1), 20);
                } else {
                    graphics.setClip(x + offsetX, y + offsetY, tileW, tileH);
                    graphics.drawImage(this.uiImage, x + offsetX - tileW, y + offsetY - tileH, 20);
                }
            }
        }
        // Restores the full-screen clip for later drawing.
        graphics.setClip(0, 0, 176, 208);
    }
}
