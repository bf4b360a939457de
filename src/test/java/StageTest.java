/*
 * Drives whole stages: it jumps to each boss by setting view_y to 0, kills it through
 * Host.killBoss, and checks the stage clear, the next stage's first wave, and the stage and boss
 * music. The last test turns sound off through the options menu, and turns it on again so that the
 * tests after it run with sound.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class StageTest {
    @Before
    public void toTitle() throws Exception {
        Host.launch();
    }

    @Test
    public void bossDeathClearsTheStageAndTheNextOneFollows() throws Exception {
        int[] bosses = {58, 60, 62, 64, 66};
        int[] nextWaves = {30, 36, 42, 48, 24};
        Host.startGame();
        for (int s = 0; s < 5; s++) {
            // Waits for the previous stage's clear counter to return to 0, so that killBoss does
            // not stop at once.
            while (Host.num("clear_cnt") != 0) {
                Host.frames(1);
            }
            // A view_y of 0 jumps straight to the boss; five frames give it time to appear.
            Host.set("view_y", Integer.valueOf(0));
            Host.frames(5);
            assertEquals(bosses[s], ((int[]) Host.get("boss"))[0]);
            Host.killBoss();
            Host.waitFor(3, 5, 40);
            assertEquals(s + 1, Host.get("stage"));
            Host.frames(10);
            // After the fifth boss the first wave is 24 again.
            assertEquals(nextWaves[s], ((byte[]) Host.get("enemy_apr"))[0]);
            // Fire leaves the stage-clear state, and the next stage's play state 3/4 follows.
            Host.press(Canvas.KEY_NUM5);
            Host.waitFor(3, 4, 100);
        }
        Host.quit();
    }

    @Test
    public void stageMusicPlaysAndStopsWithTheBoss() throws Exception {
        Host.startGame();
        assertEquals("stage.mid", Host.get("songName"));
        assertEquals(Player.STARTED, MIDletBase2.soundPlayer.getState());
        Host.set("view_y", Integer.valueOf(0));
        Host.frames(5);
        assertEquals("boss.mid", Host.get("songName"));
        Host.killBoss();
        // After the boss dies the player stays in PREFETCHED, which in the MMAPI means it is
        // stopped but not closed.
        assertEquals(Player.PREFETCHED, MIDletBase2.soundPlayer.getState());
        Host.quit();
    }

    @Test
    public void noPlayerWhenSoundIsOff() throws Exception {
        Player before = MIDletBase2.soundPlayer;
        setSound(0);
        Host.startGame();
        Host.frames(10);
        // With sound off the game must not create a player, so the same reference is still held.
        assertSame(before, MIDletBase2.soundPlayer);
        Host.quit();
        setSound(1);
    }

    private void setSound(int on) throws Exception {
        Host.cursorTo(1);
        Host.press(Canvas.KEY_NUM5);
        assertEquals(4, TwinBee.stat_cnt);
        // Row 1 of the options menu toggles soundflag, so fire is pressed only when it differs
        // from the wanted value. Row 2 then returns to the title (stat_cnt 2).
        while (Host.num("menu_select") != 1) {
            Host.press(Canvas.KEY_NUM8);
        }
        if (TwinBee.soundflag != on) {
            Host.press(Canvas.KEY_NUM5);
        }
        Host.press(Canvas.KEY_NUM8);
        Host.press(Canvas.KEY_NUM5);
        assertEquals(2, TwinBee.stat_cnt);
        assertEquals(on, TwinBee.soundflag);
    }
}
