import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless launcher, stops the canvas's own loop and
 * steps it from the test, one tick at a time.
 */
public final class Harness {

    static Main midlet;
    static GameCanvas canvas;

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--appclassloader", "system", "Main"});
            midlet = (Main) MIDletBridge.getCurrentMIDlet();
            Field thread = Main.class.getDeclaredField("thread");
            thread.setAccessible(true);
            while (thread.get(midlet) == null) {
                Thread.yield();
            }
            Field field = Main.class.getDeclaredField("canvas");
            field.setAccessible(true);
            canvas = (GameCanvas) field.get(midlet);
            canvas.stop();
            ((Thread) thread.get(midlet)).join();
        }
        return canvas;
    }

    static void step(int ticks) {
        for (int i = 0; i < ticks; i++) {
            canvas.applyPendingState();
            canvas.update();
            canvas.serviceRepaints();
        }
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        step(1);
    }

    /** A press released one tick later, as most of a person's key presses are. */
    static void pressSlowly(int keyCode) {
        canvas.keyPressed(keyCode);
        step(1);
        canvas.keyReleased(keyCode);
        step(1);
    }

    /** Runs until the canvas is in the given state, at most limit ticks. */
    static boolean stepUntil(int state, int limit) {
        for (int i = 0; i < limit && canvas.state != state; i++) {
            step(1);
        }
        return canvas.state == state;
    }

    /** From the splash, or from anywhere in a game, to the title menu outside a game. */
    static GameCanvas title() throws Exception {
        start();
        if (canvas.state < 3) {
            press(53);
            stepUntil(3, 100);
        }
        while (GameCanvas.inGame || canvas.state != 3) {
            step(1);
            if (canvas.state == 4 || canvas.state == 3 && GameCanvas.inGame) {
                quitGame();
            } else if (canvas.state != 3) {
                press(-6);
            }
        }
        canvas.currentItem = 1;
        return canvas;
    }

    /** Title item 1, then the intro and loading, until play runs. */
    static GameScreen newGame() throws Exception {
        title();
        press(-5);
        for (int i = 0; i < 100 && (canvas.board == null || get(canvas.board, "prevState") != 41); i++) {
            step(1);
        }
        return canvas.board;
    }

    static Sprite player(GameScreen board) {
        return board.world.sprites[board.world.playerIndex];
    }

    static Sprite first(GameScreen board, int type) {
        for (int index = 0; index < board.world.actorCount; index++) {
            if (board.world.sprites[index].typeId == type) {
                return board.world.sprites[index];
            }
        }
        return null;
    }

    static boolean shotOfType(GameScreen board, int type) {
        for (int slot = board.world.actorCount + 20; slot < board.world.actorCount + 40; slot++) {
            if (board.world.sprites[slot].state > 0 && board.world.sprites[slot].typeId == type) {
                return true;
            }
        }
        return false;
    }

    static int get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(target)).intValue();
    }

    static void set(Object target, String name, int value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(target, value);
    }

    /** Pause menu, item 4, "yes" on the confirmation with a quick tap of the left soft key. */
    static void quitGame() {
        if (canvas.state == 4) {
            press(-6);
        }
        canvas.currentItem = 4;
        press(-5);
        press(-3);
        press(-6);
        step(1);
    }
}
