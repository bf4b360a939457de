/*
 * Title-screen tests: first start, the resource-pack reader given a stream that hands out one byte
 * at a time, the cursor wrapping over four places, the options and help screens, and saving the
 * settings. Each test starts on the title through Host.launch, and each screen test ends by going
 * back to it with fire.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TitleTest {
    static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, FIRE = Canvas.KEY_NUM5;

    @Before
    public void toTitle() throws Exception {
        Host.launch();
    }

    @Test
    public void startLoadsAndCreatesConfig() throws Exception {
        assertEquals(2, TwinBee.stat_cnt);
        // The first start creates the 17-byte settings record.
        assertEquals(17, Host.cfg().length);
    }

    @Test
    public void packEntriesAreReadWholeWhenTheStreamGivesOneByteAtATime() throws Exception {
        // Two entries, "AB" and "CDE", behind a stream whose reads and skips stop after one byte.
        InputStream slow = new ByteArrayInputStream(new byte[] {2, 0, 'A', 'B', 3, 0, 'C', 'D', 'E'}) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }

            public synchronized long skip(long n) {
                return super.skip(Math.min(n, 1));
            }
        };
        // Putting the stream straight into _is, with load_flag set, makes the pack reader use it
        // in place of its own resource.
        Host.set("_is", slow);
        Host.set("load_flag", Boolean.TRUE);
        // Each entry is a two-byte length, here 2,0 and 3,0, followed by that many bytes. Skipping
        // one entry passes "AB", and the next load must loop until all of "CDE" is read, even
        // though each call gives only one byte.
        assertTrue(MIDletBase2.skip_resource(1));
        assertArrayEquals("CDE".getBytes(), MIDletBase2.load_resource());
        assertFalse("skipping past the end succeeded", MIDletBase2.skip_resource(1));
    }

    @Test
    public void cursorWrapsOverFourPlaces() throws Exception {
        Host.cursorTo(0);
        // From 3, a down press wraps to 0; the later up presses show that up from 0 wraps to 3.
        int[] down = {1, 2, 3, 0};
        for (int i = 0; i < 4; i++) {
            Host.press(DOWN);
            assertEquals(down[i], Host.get("tb_num"));
        }
        Host.press(UP);
        assertEquals(3, Host.get("tb_num"));
        Host.press(UP);
        assertEquals(2, Host.get("tb_num"));
    }

    @Test
    public void optionsCycleAndBackSaves() throws Exception {
        Host.cursorTo(1);
        Host.press(FIRE);
        assertEquals(4, TwinBee.stat_cnt);
        while (Host.num("menu_select") != 0) {
            Host.press(UP);
        }
        // The level starts at 0 here. Fire cycles it 1, 2, 0, 1, so there are three levels.
        int[] levels = {1, 2, 0, 1};
        for (int i = 0; i < levels.length; i++) {
            Host.press(FIRE);
            assertEquals(levels[i], Host.get("level"));
        }
        Host.press(DOWN);
        Host.press(FIRE);
        assertEquals(0, TwinBee.soundflag);
        Host.press(FIRE);
        assertEquals(1, TwinBee.soundflag);
        Host.press(DOWN);
        // Row 2 returns to the title and saves. Both level and sound end at 1, and byte 1 of the
        // saved record is checked to be 1.
        Host.press(FIRE);
        assertEquals(2, TwinBee.stat_cnt);
        byte[] cfg = Host.cfg();
        assertEquals(17, cfg.length);
        assertEquals(1, cfg[1]);
    }

    @Test
    public void helpScrollsBetweenZeroAndEighty() throws Exception {
        Host.cursorTo(2);
        Host.press(FIRE);
        assertEquals(5, TwinBee.stat_cnt);
        // Up at 0 stays at 0. Ten down presses would reach 100 at steps of 10, but the index stops
        // at 80, and one up press gives 70.
        Host.press(UP);
        assertEquals(0, ((TwinBee) MIDletBase2.midlet).helpindex);
        for (int i = 0; i < 10; i++) {
            Host.press(DOWN);
        }
        assertEquals(80, ((TwinBee) MIDletBase2.midlet).helpindex);
        Host.press(UP);
        assertEquals(70, ((TwinBee) MIDletBase2.midlet).helpindex);
        Host.press(FIRE);
        assertEquals(2, TwinBee.stat_cnt);
    }
}
