import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void lastTitleItemThanksThenDestroysTheMidletAfterTwoSeconds() throws Exception {
        GameCanvas canvas = Harness.title();
        Harness.press(-3);
        assertEquals(4, canvas.currentItem);
        Harness.press(-5);
        Harness.step(1);
        assertEquals(8, canvas.state);
        Harness.step(17);
        assertEquals(8, canvas.state);
        assertSame(Harness.midlet, MIDletBridge.getCurrentMIDlet());
        canvas.update();
        assertFalse(canvas.running);
        assertNotSame(Harness.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
