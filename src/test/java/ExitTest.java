/*
 * Checks that choosing the title menu's last place ends the MIDlet: after fire is pressed there,
 * the bridge's current MIDlet is polled every 50 ms, for at most 5 s, until it is no longer the
 * game.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Host.launch();
        assertSame(MIDletBase2.midlet, MIDletBridge.getCurrentMIDlet());
        Host.cursorTo(3);
        // the destroyed MIDlet's loop runs no more frames: watch the host instead
        Host.display.keyPressed(Canvas.KEY_NUM5);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == MIDletBase2.midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(MIDletBase2.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
