import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    static int centre(javax.microedition.lcdui.Image image) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void splashShowsBothLogosThenLoadingFillsAndTheTitleOpens() throws Exception {
        GameCanvas canvas = Harness.start();
        assertTrue(Harness.stepUntil(0, 1));
        // A paint can come between entering the splash and the tick that loads the first logo.
        javax.microedition.lcdui.Image logo = canvas.logoImage;
        canvas.logoImage = null;
        canvas.repaint();
        canvas.serviceRepaints();
        assertFalse(canvas.painting);
        canvas.logoImage = logo;
        assertTrue(GameCanvas.timer > 20);
        assertEquals(0x3060c0, centre(canvas.logoImage));
        while (GameCanvas.timer > 20) {
            Harness.step(1);
        }
        assertEquals(0xc06030, centre(canvas.logoImage));
        Harness.press(53);
        assertNull(new RecordStoreHelper("Game").loadRecord(1));
        Harness.step(1);
        assertEquals(1, canvas.state);
        assertEquals(148, canvas.progressWidth);
        assertTrue(canvas.soundEnabled);
        assertEquals(1, new RecordStoreHelper("Game").loadRecord(1)[0]);
        assertNotNull(canvas.players[0]);
        Harness.step(1);
        assertEquals(3, canvas.state);
        assertEquals(1, canvas.currentItem);
        assertNotNull(canvas.menuImage);
    }
}
