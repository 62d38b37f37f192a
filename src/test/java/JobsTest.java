import static org.junit.Assert.*;

import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** One test for each job that runs inside the MIDlet without ending it. */
public class JobsTest {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    @Test
    public void titleMenuWrapsAndOpensEachItem() throws Exception {
        GameCanvas canvas = Harness.title();
        Harness.press(LEFT);
        assertEquals(4, canvas.currentItem);
        Harness.press(RIGHT);
        assertEquals(1, canvas.currentItem);
        Harness.press(RIGHT);
        Harness.press(SELECT);
        assertEquals(5, canvas.state);
        Harness.press(LEFT_SOFT);
        assertEquals(3, canvas.state);
        canvas.currentItem = 3;
        Harness.press(SELECT);
        assertEquals(6, canvas.state);
        Harness.press(SELECT);
        assertEquals(3, canvas.state);
        canvas.currentItem = 1;
        Harness.press(SELECT);
        Harness.step(1);
        assertEquals(4, canvas.state);
        assertTrue(GameCanvas.inGame);
        assertNotNull(canvas.board);
    }

    @Test
    public void helpPagesFlipAndWrapThenGoBack() throws Exception {
        GameCanvas canvas = Harness.title();
        canvas.currentItem = 2;
        Harness.pressSlowly(LEFT_SOFT);
        assertEquals(5, canvas.state);
        assertEquals(0, canvas.pageIndex);
        Harness.press(LEFT);
        assertEquals(5, canvas.pageIndex);
        for (int page = 0; page < 6; page++) {
            Harness.press(RIGHT);
        }
        assertEquals(5, canvas.pageIndex);
        Harness.press(RIGHT);
        assertEquals(0, canvas.pageIndex);
        Harness.pressSlowly(LEFT_SOFT);
        assertEquals(3, canvas.state);
    }

    @Test
    public void soundMenuSavesTheChoiceWhichIsReadAtTheNextStart() throws Exception {
        GameCanvas canvas = Harness.title();
        assertTrue(canvas.soundEnabled);
        canvas.currentItem = 3;
        Harness.press(SELECT);
        assertEquals(6, canvas.state);
        Harness.press(DOWN);
        Harness.press(SELECT);
        assertEquals(3, canvas.state);
        assertFalse(canvas.soundEnabled);
        assertEquals(0, new RecordStoreHelper("Game").loadRecord(1)[0]);
        canvas.soundEnabled = true;
        canvas.loadAssets();
        assertFalse(canvas.soundEnabled);
        canvas.currentItem = 3;
        Harness.press(SELECT);
        Harness.press(UP);
        Harness.press(SELECT);
        assertTrue(canvas.soundEnabled);
        assertEquals(1, new RecordStoreHelper("Game").loadRecord(1)[0]);
    }

    @Test
    public void playLevelOneMovingJumpingFiringAndLaunching() throws Exception {
        GameScreen board = Harness.newGame();
        assertEquals(0, board.level);
        assertEquals("t1", board.world.labels[0]);
        int scroll = Harness.get(board, "scrollX");
        Sprite player = Harness.player(board);
        int y = player.y;
        board.lives = 50;
        Harness.canvas.keyPressed(UP);
        Harness.step(3);
        assertTrue(player.y < y);
        Harness.step(30);
        Harness.canvas.keyReleased(UP);
        assertTrue(player.y >= 100);
        assertTrue(Harness.get(board, "scrollX") > scroll);
        Harness.press(42);
        assertEquals(3, player.state);
        assertTrue(player.yOffset > 0);
        Harness.step(10);
        assertEquals(0, player.yOffset);
        Harness.canvas.keyPressed(RIGHT);
        Harness.press(55);
        Harness.step(4);
        assertTrue(Harness.shotOfType(board, 60));
        assertEquals(2, board.keyFlags & 2);
        Harness.canvas.keyReleased(RIGHT);
        assertEquals(0, board.keyFlags & 2);
        Harness.press(48);
        assertEquals(0, board.gauge);
        assertTrue(board.launched);
    }

    static void beatBoss(GameScreen board, int type) throws Exception {
        Sprite boss = Harness.first(board, type);
        for (int i = 0; i < 1000 && boss.blinkTimer == 0; i++) {
            Harness.step(1);
        }
        boss.health = 100;
        for (int i = 0; i < 100 && !board.launched; i++) {
            board.gauge = 11;
            Harness.press(48);
        }
        for (int i = 0; i < 10 && board.phaseTimer < 0; i++) {
            Harness.step(1);
        }
        assertTrue(board.phaseTimer > 0);
    }

    static void stepUntilPlay(GameScreen board, int level, int limit) throws Exception {
        for (int i = 0; i < limit && (board.level != level || Harness.get(board, "prevState") != 41); i++) {
            Harness.step(1);
        }
        assertEquals(level, board.level);
        assertEquals(41, Harness.get(board, "prevState"));
    }

    @Test
    public void levelsRunFromOneToThreeThenTheTitleReturns() throws Exception {
        GameScreen board = Harness.newGame();
        board.lives = 100;
        stepUntilPlay(board, 1, 1000);
        assertEquals("t2", board.world.labels[0]);
        board.lives = 100;
        beatBoss(board, 5);
        stepUntilPlay(board, 2, 200);
        assertEquals("t3", board.world.labels[0]);
        board.lives = 100;
        beatBoss(board, 6);
        assertTrue(Harness.stepUntil(3, 200));
        assertFalse(GameCanvas.inGame);
    }

    @Test
    public void losingCostsALifeThenTheLastOneEndsTheGame() throws Exception {
        GameScreen board = Harness.newGame();
        Sprite player = Harness.player(board);
        player.x = Harness.get(board, "scrollX") - 20;
        Harness.step(1);
        assertEquals(2, board.lives);
        assertEquals(4, player.state);
        for (int i = 0; i < 20 && player.state == 4; i++) {
            Harness.step(1);
        }
        assertEquals(1, player.state);
        assertTrue(player.yOffset > 0);
        board.lives = 0;
        player.x = Harness.get(board, "scrollX") - 20;
        Harness.step(1);
        assertEquals(43, Harness.get(board, "state"));
        assertTrue(Harness.stepUntil(3, 100));
        assertFalse(GameCanvas.inGame);
    }

    @Test
    public void pauseMenuResumesOpensHelpAndSoundAndQuitsAfterConfirmation() throws Exception {
        GameScreen board = Harness.newGame();
        GameCanvas canvas = Harness.canvas;
        Harness.press(LEFT_SOFT);
        Harness.step(1);
        assertEquals(3, canvas.state);
        int x = Harness.player(board).x;
        Harness.step(5);
        assertEquals(x, Harness.player(board).x);
        Harness.press(UP);
        assertEquals(4, canvas.currentItem);
        Harness.press(DOWN);
        assertEquals(1, canvas.currentItem);
        Harness.press(SELECT);
        assertEquals(4, canvas.state);
        Harness.press(LEFT_SOFT);
        Harness.step(1);
        Harness.press(RIGHT_SOFT);
        assertEquals(4, canvas.state);
        canvas.hideNotify();
        canvas.showNotify();
        Harness.step(1);
        assertEquals(3, canvas.state);
        Harness.press(DOWN);
        Harness.press(SELECT);
        assertEquals(5, canvas.state);
        Harness.press(LEFT_SOFT);
        Harness.press(DOWN);
        Harness.press(SELECT);
        assertEquals(6, canvas.state);
        Harness.press(SELECT);
        assertEquals(3, canvas.state);
        Harness.press(DOWN);
        Harness.pressSlowly(LEFT_SOFT);
        assertEquals(7, canvas.state);
        Harness.press(SELECT);
        assertEquals(3, canvas.state);
        Harness.press(SELECT);
        Harness.press(RIGHT_SOFT);
        assertEquals(3, canvas.state);
        Harness.press(SELECT);
        Harness.press(LEFT);
        Harness.pressSlowly(LEFT_SOFT);
        Harness.step(1);
        assertEquals(3, canvas.state);
        assertFalse(GameCanvas.inGame);
        assertNull(canvas.board);
    }

    @Test
    public void musicLoopsInPlayIsRewoundAtEachIntroAndStopsInTheMenu() throws Exception {
        GameScreen board = Harness.newGame();
        GameCanvas canvas = Harness.canvas;
        assertTrue(canvas.soundEnabled);
        assertNotNull(canvas.players[0].player);
        assertTrue(MidiPlayer.playing);
        assertTrue(canvas.players[0].looping);
        canvas.players[0].playerUpdate(canvas.players[0].player, PlayerListener.END_OF_MEDIA, null);
        assertTrue(MidiPlayer.playing);
        canvas.hideNotify();
        canvas.showNotify();
        Harness.step(1);
        assertEquals(3, canvas.state);
        assertFalse(MidiPlayer.playing);
        Harness.press(RIGHT_SOFT);
        Harness.step(1);
        assertTrue(MidiPlayer.playing);
        board.phaseTimer = 0;
        Harness.step(2);
        assertFalse(MidiPlayer.playing);
        assertEquals(0, canvas.players[0].player.getMediaTime());
        stepUntilPlay(board, 1, 100);
        Harness.step(1);
        assertTrue(MidiPlayer.playing);
    }
}
