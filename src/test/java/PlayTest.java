/*
 * Plays the game through the host. The tests cover moving and scoring, gaining a ship, pausing
 * with the soft key and by hiding the MIDlet, and losing every ship. Field writes such as view_y
 * skip to parts of the stage where waves do or do not come. Each test ends back on the title menu,
 * either by quitting or by losing the game.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayTest {
    @Before
    public void toTitle() throws Exception {
        Host.launch();
    }

    @Test
    public void shipMovesShootsScoresAndGainsAShip() throws Exception {
        // Fire on the title menu starts the game. Two frames later the stage intro (3/2) is
        // showing, and play (3/4) follows.
        Host.press(Canvas.KEY_NUM5);
        Host.frames(2);
        assertTrue(Host.at(3, 2));
        Host.waitFor(3, 4, 100);
        // below 80 px of map left no waves come: the ship has the field to itself
        Host.set("view_y", Integer.valueOf(20000));
        int[] player = (int[]) Host.get("player");
        // The ship's position is checked exactly after each hold, so the hold lengths and the
        // ship's speed must still bring it to these coordinates.
        Host.hold(Canvas.KEY_NUM1, 45);
        assertEquals(1024, player[2]);
        assertEquals(6144, player[3]);
        Host.hold(Canvas.KEY_NUM9, 60);
        assertEquals(29696, player[2]);
        assertEquals(28672, player[3]);
        Host.hold(Canvas.KEY_NUM4, 28);
        // Moves the view back to a point with map left, so waves come again and the ship's shots
        // have targets.
        Host.set("view_y", Integer.valueOf(150000));

        // 100 points below 50000, so the first hit worth points takes the score to 50000, and a
        // frame that adds points there must also add one ship.
        Host.set("score", Integer.valueOf(49900));
        int rest = Host.num("rest");
        int[][] enemy = (int[][]) Host.get("enemy");
        int[] kinds = new int[32];
        boolean gained = false, exploded = false;
        // Enemy kinds are copied before each frame. A slot whose kind was 24 to 29 and is 10 after
        // a frame that added exactly 100 points counts as an enemy that was shot and exploded.
        for (int f = 0; f < 600 && !exploded; f++) {
            for (int i = 0; i < 32; i++) {
                kinds[i] = enemy[i][0];
            }
            int score = Host.num("score");
            Host.frames(1);
            int added = Host.num("score") - score;
            if (score < 50000 && added > 0) {
                assertEquals(rest + 1, Host.get("rest"));
                gained = true;
            }
            for (int i = 0; i < 32 && added == 100; i++) {
                exploded |= kinds[i] >= 24 && kinds[i] <= 29 && enemy[i][0] == 10;
            }
        }
        assertTrue(gained);
        assertTrue(exploded);
        Host.quit();
    }

    @Test
    public void softKeyAndHidingPause() throws Exception {
        Host.startGame();
        Host.set("view_y", Integer.valueOf(20000));
        // While paused, view_y stays the same over five frames; after resuming, it falls, which
        // shows the map scrolling again.
        Host.soft(TwinBee.SoftMessage[0]);
        int y = Host.num("view_y");
        Host.frames(5);
        assertEquals(y, Host.num("view_y"));
        Host.soft(TwinBee.SoftMessage[1]);
        Host.frames(5);
        assertTrue(Host.num("view_y") < y);

        // Hiding and showing the MIDlet again must leave the game paused, and the resume soft key
        // must restart it.
        MIDletBridge.getMIDletAccess().pauseApp();
        Host.frames(2);
        MIDletBridge.getMIDletAccess().startApp();
        y = Host.num("view_y");
        Host.frames(5);
        assertTrue(TwinBee.pause_set);
        assertEquals(y, Host.num("view_y"));
        Host.soft(TwinBee.SoftMessage[1]);
        Host.frames(5);
        assertTrue(Host.num("view_y") < y);

        Host.quit();
    }

    @Test
    public void losingTheLastShipEndsInTheTitleAndKeepsTheHighScore() throws Exception {
        Host.startGame();
        int[] player = (int[]) Host.get("player");
        int[][] enemy = (int[][]) Host.get("enemy");
        int held = 0;
        boolean firing = true;
        // score, then hold fire (the ship stops firing) and fly into the waves until no ship is left
        for (int f = 0; f < 5000 && Host.num("stat") == 3; f++) {
            // After the first points, fire is pressed and kept down until the loop ends, so the
            // ship stops shooting and can run into the enemies.
            if (firing && Host.num("score") > 0) {
                Host.display.keyPressed(Canvas.KEY_NUM5);
                firing = false;
            }
            int key = 0, best = Integer.MAX_VALUE;
            for (int i = 0; i < 32; i++) {
                int[] e = enemy[i];
                int d = Math.abs(e[2] - player[2]) + Math.abs(e[3] - player[3]);
                // Aims at the nearest enemy of kind 24 to 29 with y above 0, by the sum of the x
                // and y gaps. It moves sideways while the x gap is more than 512, and otherwise
                // vertically toward the enemy.
                if (e[0] >= 24 && e[0] <= 29 && e[3] > 0 && d < best) {
                    best = d;
                    key = e[2] < player[2] - 512 ? Canvas.KEY_NUM4 : e[2] > player[2] + 512 ? Canvas.KEY_NUM6
                            : e[3] < player[3] ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8;
                }
            }
            // The loop runs at most 5000 frames, or until stat leaves 3 when the last ship is
            // lost.
            held = Host.switchKey(held, key);
            Host.frames(1);
        }
        Host.switchKey(held, 0);
        Host.display.keyReleased(Canvas.KEY_NUM5);
        Host.waitFor(2, 2, 100);
        int score = Host.num("score");
        assertTrue(score > 0);
        byte[] cfg = Host.cfg();
        int level = Host.num("level");
        int saved = 0;
        for (int i = 0; i < 4; i++) {
            // Reads four bytes, big-endian, starting at 5 + level * 4. For level 2 that is bytes
            // 13 to 16, the end of the 17-byte record.
            saved = (saved << 8) | (cfg[5 + level * 4 + i] & 0xFF);
        }
        assertEquals(score, saved);
    }
}
