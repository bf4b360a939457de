/*
 * Test harness shared by every test class. It starts the MIDlet once in the headless emulator,
 * feeds it key and soft-key events, and synchronises with the MIDlet's own loop by counting
 * frames. It reads and writes the game's private fields by reflection and reads its saved record.
 * Tests move it between states written as (stat, stat_cnt) pairs, such as 2/2 for the title menu
 * and 3/4 for play. Every test starts with launch and should end on the title, because the one
 * MIDlet's state carries over from test to test.
 */
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertTrue;

/**
 * Runs the MIDlet in MicroEmulator's headless host (one MIDlet per test JVM) and drives it the
 * way a player does: keys and soft keys in, frames of the MIDlet's own loop out.
 */
class Host {
    /**
     * Set by the first launch and never cleared; a null value means the emulator has not been
     * started yet in this JVM.
     */
    static DisplayAccess display;

    /** Starts the MIDlet once, then waits for the title menu (quitting a game left running). */
    static void launch() throws Exception {
        if (display == null) {
            Headless.main(new String[] {"--appclassloader", "system", "TwinBee"});
            display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        }
        // A test that failed in play leaves stat at 3, so the game is quit before the wait for the
        // title.
        if (num("stat") == 3) {
            quit();
        }
        waitFor(2, 2, 300);
    }

    /** Waits n frames of the loop, then a little more so that the frame's paint is over. */
    static void frames(int n) throws InterruptedException {
        // Frames are counted through the loop's own counter, so the wait follows the MIDlet's real
        // pace and not a fixed time.
        int end = MIDletBase2.common_counter + n;
        // Allows a second per frame plus five; for n = 2 the loop gives up after 7 s with an
        // assertion failure.
        long give_up = System.currentTimeMillis() + 1000L * (n + 5);
        while (MIDletBase2.common_counter < end) {
            assertTrue("the MIDlet's loop stopped", System.currentTimeMillis() < give_up);
            Thread.sleep(2);
        }
        // The counter goes up before that frame's painting is done, so the extra pause keeps the
        // caller from reading state in the middle of a frame.
        Thread.sleep(20);
    }

    static void hold(int key, int n) throws InterruptedException {
        display.keyPressed(key);
        frames(n);
        display.keyReleased(key);
        // Two more frames after release let the game see the key up before the next key arrives.
        frames(2);
    }

    static void press(int key) throws InterruptedException {
        hold(key, 2);
    }

    /** Selects the soft key labelled so, as the phone's soft button does. */
    static void soft(String label) throws InterruptedException {
        // Only the commands that the current displayable shows are searched, so a label that is
        // not offered in the present state fails with "no soft key".
        Vector commands = display.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                display.commandAction(c, display.getCurrent());
                frames(2);
                return;
            }
        }
        throw new AssertionError("no soft key " + label);
    }

    /** Moves the title menu's cursor down to the place given. */
    static void cursorTo(int place) throws Exception {
        // Presses down until the cursor is on the place. The cursor wraps over places 0 to 3, so
        // any of those is reached within four presses.
        while (num("tb_num") != place) {
            press(Canvas.KEY_NUM8);
        }
    }

    /** Lets go of the key held and holds the new one (0 is none); returns the key now held. */
    static int switchKey(int held, int key) {
        // Holding the same key again does nothing; for example, switchKey(KEY_NUM4, KEY_NUM4)
        // neither releases nor presses and returns KEY_NUM4.
        if (key != held) {
            if (held != 0) {
                display.keyReleased(held);
            }
            if (key != 0) {
                display.keyPressed(key);
            }
        }
        return key;
    }

    /** START from the title menu, through the stage intro, into play. */
    static void startGame() throws Exception {
        cursorTo(0);
        press(Canvas.KEY_NUM5);
        waitFor(3, 4, 200);
    }

    /** Pauses with the soft key 暂停 and quits to the title with 退出. */
    static void quit() throws Exception {
        // The soft key that pauses is only pressed while not already paused. Quitting is selected
        // after pausing, and the wait then goes back to 2/2.
        waitFor(3, 4, 300);
        if (!TwinBee.pause_set) {
            soft(TwinBee.SoftMessage[0]);
        }
        soft(TwinBee.SoftMessage[2]);
        waitFor(2, 2, 100);
    }

    /** Keeps the ship under the boss, leaves the boss one hit point, and waits for its death. */
    static void killBoss() throws Exception {
        int[] player = (int[]) get("player");
        int held = 0;
        // Runs at most 1000 frames and stops as soon as clear_cnt leaves 0.
        for (int i = 0; i < 1000 && num("clear_cnt") == 0; i++) {
            // The boss array is fetched again every frame, because the field can be null before
            // the boss appears.
            int[] boss = (int[]) get("boss");
            int key = 0;
            if (boss != null && boss[11] > 0) {
                boss[11] = 1;
                // Steers only when the horizontal gap is more than 1024. For example, boss[2] =
                // 5000 and player[2] = 8000 gives 5000 < 6976, so key 4 is held.
                key = boss[2] < player[2] - 1024 ? Canvas.KEY_NUM4 : boss[2] > player[2] + 1024 ? Canvas.KEY_NUM6 : 0;
            }
            held = switchKey(held, key);
            frames(1);
        }
        // Releases whatever is still held, so later tests do not start with a key down.
        switchKey(held, 0);
        assertTrue("the boss did not die", num("clear_cnt") > 0);
    }

    static boolean at(int stat, int step) throws Exception {
        return num("stat") == stat && TwinBee.stat_cnt == step;
    }

    static void waitFor(int stat, int step, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames && !at(stat, step); i++) {
            frames(1);
        }
        // The failure message gives the state that was reached, for example "state 3/4 not
        // reached, at 2/2".
        assertTrue("state " + stat + "/" + step + " not reached, at " + get("stat") + "/" + TwinBee.stat_cnt,
                at(stat, step));
    }

    static Object get(String name) throws Exception {
        // Static fields ignore the instance argument, so MIDletBase2 statics can be read this way
        // too.
        return field(name).get(MIDletBase2.midlet);
    }

    static int num(String name) throws Exception {
        // Works only for int fields; any other field type makes the cast throw.
        return ((Integer) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(MIDletBase2.midlet, value);
    }

    /** A field of TwinBee, or else one of MIDletBase2 (its statics need no MIDlet). */
    private static Field field(String name) throws Exception {
        Field f;
        try {
            // TwinBee is searched before MIDletBase2, so a TwinBee field hides a MIDletBase2 field
            // with the same name.
            f = TwinBee.class.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            f = MIDletBase2.class.getDeclaredField(name);
        }
        // Needed because the fields read and written here may be private.
        f.setAccessible(true);
        return f;
    }

    static byte[] cfg() throws Exception {
        // The false argument means the store is not created; if the game has not saved yet,
        // opening it throws RecordStoreNotFoundException.
        RecordStore rs = RecordStore.openRecordStore("cfg", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }
}
