/*
 * Provides the shared runtime for a game MIDlet: one background thread, started by startApp, loops
 * forever calling the subclass's game_synch for logic and then repainting the canvas, whose paint
 * calls draw_synch. Canvas key events are folded into bitmasks once per frame, giving held, newly
 * pressed and auto-repeated keys. Static helpers draw outlined text scaled by 3/2, read
 * length-prefixed entries from numbered resource files, assemble images from shared parts, keep
 * bytes in a record store and fetch fixed-size HTTP data. The drawing helpers use the Graphics of
 * the current paint, so they only work while draw_synch runs.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

//・共通処理
abstract class MIDletBase2 extends MIDlet implements CommandListener, Runnable
{
    public static int
    canvas_x = 0,
    canvas_y = 0;
    public static boolean hideFlag = false;
    public boolean
        close = false,
        draw_init = true;
    public TwinBee tw;
    public static Player soundPlayer;
	public boolean trans_ = true;
	public int trans_x=0;
	public int trans_y=0;
    private long msec;
    private long msecOld = 0;
    public static final int
        fontHeight = Font.getDefaultFont().getHeight();

    /**
     * Class whose getResourceAsStream opens the numbered resource files.
     */
    private static Class _class;
    private static InputStream _is;
    private static boolean
        load_flag = false;
    /**
     * Set true on pause and on hide, and by a full-screen paint of an offset canvas.
     */
    protected static boolean
        paint_flag = true,
        init_paint = true;
    private static Random random;
    public static int
        common_counter;
    private static int
        load_cnt;
    public static boolean
        pause_flag = false;
    private static boolean
        http_flag = false;
    /**
     * key holds the bits of keys now down; key_pushed latches bits pressed since the last frame,
     * so a press released before the frame is processed still counts once.
     */
    private static int
        key,
        key_pushed;
    /**
     * Rebuilt once per frame by run: key_data is held keys, key_push keys newly down this frame,
     * key_repeat adds auto-repeat, key_last is the previous frame's key_data.
     */
    protected static int
        key_data,
        key_push,
        key_repeat,
        key_last;
    private static int
        key_cnt;
    private static Command
        cmd_soft_l,
        cmd_soft_r;
    /**
     * 0x20000 after the left soft command, 0x40000 after the right, 0 after set_softkey.
     */
    protected static int
        soft_key;
    /**
     * Table of strings, each ended by '\r', read by get_string.
     */
    private static byte[]
        string_data;
    protected static int
        reg_count;
    private static long
        reg_time;
    /**
     * Graphics of the paint in progress; assigned at the start of each MIDletCanvas.paint.
     */
    private static Graphics _gc;
    private static MIDletCanvas canvas;
    private static Thread thread;
    protected static MIDlet midlet;

    /**
     * Builds the canvas here, but it is shown and the game thread started only in startApp.
     */
    MIDletBase2()
    {
        midlet = this;
        _class = getClass();
        canvas = new MIDletCanvas(this);
        canvas.setCommandListener(this);
        random = new Random(System.currentTimeMillis());
    }

    public final void startApp()
    {
        // Only the first start creates the thread; a resume after pause just clears http_flag.
        if(thread == null)
        {
            Display.getDisplay(this).setCurrent(canvas);
            canvas.serviceRepaints();
            thread = new Thread(this);
            thread.start();
        }
        else
        {
            http_flag = false;
        }
    }
    public final void pauseApp()
    {
        pause_flag = true;
        paint_flag = true;
        hideFlag = true;
        key = 0;
    }
    public final void destroyApp(boolean x){}

    /**
     * Clearing the sign bit keeps the remainder non-negative, so rnd(6) gives 0 to 5; max must be
     * positive or the modulo throws.
     */
    public static final int rnd(int max)
    {
        return (random.nextInt() & 0x7FFFFFFF) % max;
    }

    public abstract int game_synch();
    public abstract void draw_synch(Graphics g);

    public final void run()
    {
        long ts = 0;
        long ta;
        // Runs for the life of the MIDlet; any exception in a frame is swallowed so the loop keeps
        // going.
        for(;;)
        {
            try
            {
                //・ゲーム処理
                int lap = game_synch();
                //・メモリの確保
                if((common_counter & 0xF) == 0){System.gc();}

                //・再描画の要求
                canvas.repaint(canvas.canvas_x, canvas.canvas_y, 176, 186);
                // Waits for the paint to finish, so draw_synch never overlaps the next game_synch.
                canvas.serviceRepaints();

                //・フレームレート制御
                ta = System.currentTimeMillis();
                // Sleeps until the deadline set last frame, but at least 10 ms. With lap 50 set at
                // time T, frame work ending at T+20 sleeps 30 ms; work ending at T+45 is not 10 ms
                // ahead of T+50, so it sleeps 10.
                try{Thread.sleep(ts > ta+10 ?  ts-ta : 10);}catch(InterruptedException e){}
                // game_synch's return value is the frame length in ms, counted from after the
                // sleep.
                ts = System.currentTimeMillis()+lap;

                //・共通処理
                common_counter++;

                //・キーの処理
                key_data = key | key_pushed;
                // Consumed here, so each latched tap shows in only one frame.
                key_pushed = 0;
                key_push = key_data&(~key_last);
                key_repeat = key_push;
                // A change restarts the delay: after four unchanged frames key_repeat equals
                // key_data, and key_cnt = 1 then repeats on every frame after that.
                if(key_data != key_last){key_cnt = 4;}
                //・リピート処理
                else if(--key_cnt == 0)
                {
                    key_repeat = key_data;
                    key_cnt = 1;
                }
                key_last = key_data;
            }
            catch(Exception e){}
        }
    }

    public final void commandAction(Command c, Displayable d)
    {
        if(c == cmd_soft_l)
            soft_key = 0x20000;
        else if(c == cmd_soft_r)
            soft_key = 0x40000;
    }

    /**
     * Removes both current soft commands before adding new ones; a null label leaves that side
     * empty. soft_key is cleared so an earlier press is not seen under the new labels.
     */
    protected static final void set_softkey(String left, String right)
    {
        soft_key = 0;
        if(cmd_soft_r != null){canvas.removeCommand(cmd_soft_r); cmd_soft_r = null;}
        if(cmd_soft_l != null){canvas.removeCommand(cmd_soft_l); cmd_soft_l = null;}
        if(left != null)
        {
            cmd_soft_l = new Command(left, Command.SCREEN, 1);
            canvas.addCommand(cmd_soft_l);
        }
        if(right != null)
        {
            cmd_soft_r = new Command(right, Command.SCREEN, 2);
            canvas.addCommand(cmd_soft_r);
        }
    }

    public static final void draw_string(int col, String str, int x, int y, int pt)
    {
       
        // Four copies in dark grey, shifted one unit up, down, left and right, form an outline
        // under the final text. With x = 10, the copies land at 13 and 16 and the text at 15, as
        // 3/2 scaling rounds down.
        _gc.setColor(0x404040);
        _gc.drawString(str, (x-1)*3/2, y*3/2, pt);
        _gc.drawString(str, (x+1)*3/2, y*3/2, pt);
        _gc.drawString(str, x*3/2, (y-1)*3/2, pt);
        _gc.drawString(str, x*3/2, (y+1)*3/2, pt);
        _gc.setColor(col);
        _gc.drawString(str, x*3/2, y*3/2, pt);
      
       
    }
    public static final void draw_string(int col, String str, int x, int y)
    {
        draw_string(col, str, x, y, Graphics.TOP|Graphics.LEFT);
    }
    /**
     * Logical x 60 scales to 90, the centre used by the other screens.
     */
    public static final void draw_center(int col, String str, int y)
    {
        draw_string(col, str, 60, y, Graphics.TOP|Graphics.HCENTER);
    }
    public static final void draw_string(int col, int id, int x, int y, int pt)
    {
        draw_string(col, get_string(id), x, y, pt);
    }
    public static final void draw_string(int col, int id, int x, int y)
    {
        draw_string(col, id, x, y, Graphics.TOP|Graphics.LEFT);
    }
    public static final void draw_center(int col, int id, int y)
    {
        draw_string(col, get_string(id), 60, y, Graphics.TOP|Graphics.HCENTER);
    }
    /**
     * Skips id terminators, then returns the bytes up to the next '\r'. With "AB\rCDE\r" and id 1,
     * j is 3, i stops at 7, and the length 7-3-1 gives "CDE". Every entry, the last included,
     * needs its '\r'.
     */
    public static final String get_string(int id)
    {
        int i = 0;
        while(id > 0){if(string_data[i++] == '\r'){id--;}}
        int j = i;
        while(string_data[i++] != '\r');
        return new String(string_data, j, i-j-1);
    }

    /**
     * Retries until opening throws nothing. A missing resource gives a null stream, so the next
     * load fails and clears load_flag.
     */
    public static final void file_open(int id)
    {
        load_flag = true;
        for(; ; Thread.yield())
        {
            try
            {
                if(_is != null){_is.close();}
                _is = _class.getResourceAsStream("/f" + id);
                return;
            }
            catch(Exception e){}
        }
    }
    /**
     * Returns false, touching nothing, when no file is open or a load has failed.
     */
    public static final boolean file_close()
    {
        if(load_flag == false){return false;}
        try
        {
            _is.close();
            _is = null;
            return true;
        }
        catch(Exception e){return false;}
    }
    /**
     * Each entry starts with a 16-bit little-endian size: bytes 0x10, 0x02 give 16 + 512 = 528. At
     * end of stream both reads give -1, the size is negative, and the failure clears load_flag, so
     * later loads return null until file_open is called again.
     */
    public static final byte[] load_resource()
    {
        if(load_flag == false){return null;}
        try
        {
            byte[] data = new byte[_is.read() + (_is.read() << 8)];
            new DataInputStream(_is).readFully(data);
            return data;
        }
        catch(Exception e)
        {
            load_flag = false;
            return null;
        }
    }
    /**
     * Passes cnt entries using the same size prefix as load_resource.
     */
    public static final boolean skip_resource(int cnt)
    {
        for(; cnt > 0; cnt--)
        {
            try
            {
                int skip = _is.read() + (_is.read() << 8);
                // skip may stop short: it is called again until the entry is passed. At end of
                // stream it gives 0, or the size is negative, and the entry counts as failed.
                for(long n = 1; skip > 0 && n > 0; skip -= n){n = _is.skip(skip);}
                if(skip != 0){throw new Exception();}
            }
            catch(Exception e)
            {
                load_flag = false;
                return false;
            }
        }
        return true;
    }
    /**
     * A failed load_resource gives null here too, through the caught exception.
     */
    public static final Image load_image()
    {
        try
        {
            byte[] data = load_resource();
            return Image.createImage(data, 0, data.length);
        }
        catch(Exception e)
        {
            load_flag = false;
            return null;
        }
    }

    /**
     * Entry layout: an image count N, five group part counts, five rows of N part indexes, an
     * 8-byte header shared by all images, then each group's parts. A part's first four bytes give,
     * big-endian, its size less 12: 00 00 00 0D makes 25 bytes.
     */
    public static final Image[] load_divide_image()
    {
        try
        {
            byte[] data = load_resource();
            byte[] buf = new byte[5],
            wh = new byte[8];
            byte[][] idx;
            byte[][][] divide = new byte[buf.length][][];
            Image[] image = new Image[data[0] & 0xFF];
            int len;

            int i = 1;
            System.arraycopy(data, i, buf, 0, buf.length);
            i += buf.length;

            idx = new byte[divide.length][image.length];
            for(int k = 0; k < divide.length; k++)
            {
                System.arraycopy(data, i, idx[k], 0, idx[k].length);
                i += idx[k].length;
            }
            System.arraycopy(data, i, wh, 0, wh.length);
            i += wh.length;

            for(int k = 0; k < divide.length; k++)
            {
                if((buf[k] & 0xFF) == 0){continue;}
                divide[k] = new byte[buf[k] & 0xFF][];
                for(int j = 0; j < divide[k].length; j++)
                {
					divide[k][j] = new byte[((data[i] & 0xFF) << 24) + ((data[i+1] & 0xFF) << 16) + ((data[i+2] & 0xFF) << 8) + (data[i+3] & 0xFF) + 12];
                    System.arraycopy(data, i, divide[k][j], 0, divide[k][j].length);
                    i += divide[k][j].length;

                }
            }

            // The whole entry holds the header and every part, so its array can hold any one
            // image; it is reused as the build buffer.
            System.arraycopy(wh, 0, data, 0, wh.length);

            // assemble each image from the shared header and its selected parts
            for(int k = 0; k < image.length; k++)
            {
                len  = wh.length;
                for(int j = 0; j < divide.length; j++)
                {
                    // Index 0xFF means that image takes no part from this group.
                    if(idx[j] == null || (idx[j][k] & 0xFF) == 0xFF){continue;}
                    System.arraycopy(divide[j][idx[j][k]], 0, data, len, divide[j][idx[j][k]].length);
                    len += divide[j][idx[j][k]].length;
                }

                //・画像の取得
                image[k] = Image.createImage(data, 0, len);
            }

            return image;
        }
        catch(Exception e)
        {
            load_flag = false;
            return null;
        }
    }


    /**
     * Reads record 1 of the named store. A missing store gives null; any other failure retries
     * without end.
     */
    public static final byte[] read_sram(String key)
    {
        for(;;)
        {
            try
            {
                RecordStore rs = RecordStore.openRecordStore(key, false);
                byte[] data = rs.getRecord(1);
                rs.closeRecordStore();
                return data;
            }
            catch(RecordStoreNotFoundException e){return null;}
            catch(Exception e){}
        }
    }
    /**
     * add appends a record, which in a new store becomes record 1; otherwise record 1 is
     * overwritten. Failures are printed and retried without end.
     */
    public static final void write_sram(String key, byte[] data, boolean add)
    {
        for(;;)
        {
            try
            {
                RecordStore rs = RecordStore.openRecordStore(key, true);
                if(add == true){rs.addRecord(data, 0, data.length);}
                else{rs.setRecord(1, data, 0, data.length);}
                rs.closeRecordStore();
                return;
            }
            catch(Exception e){System.out.println("write_sram!" + e);}
        }
    }
    public static final byte[] get_http_data(String url, int length)
    {
        // The result always has exactly length bytes, and anything further in the response is not
        // read. A shorter response gives null.
        byte[] data = new byte[length];
        HttpConnection http = null;
        InputStream is = null;
        try
        {
            // Set before connecting; startApp clears it when the MIDlet resumes.
            http_flag = true;
            http = (HttpConnection)Connector.open(url, Connector.READ, true);
            http.setRequestMethod(HttpConnection.GET);
            is = http.openInputStream();
            new DataInputStream(is).readFully(data);
            return data;
        }
        catch(Exception e){return null;}
        finally
        {
            try{if(is != null){is.close();} if(http != null){http.close();}}catch(Exception e){}
        }
    }

    /**
     * load_cnt adds up across calls and is capped at 256, where the bar is 256*60/256*3/2 = 90
     * pixels wide; at 128 it is 45. Drawing goes through _gc, so this must run inside a paint.
     */
    protected static final void draw_load(Graphics g, int val)
    {
        load_cnt += val;
        if(load_cnt > 256)load_cnt = 256;

        _gc.setColor(0);
        _gc.fillRect(0, 0, 180, 180);
        _gc.setColor(0xFFFFFF);
        _gc.drawString("\u50e8\u4e55\u50de\u63e5\u5950\u62de",  90, 18, Graphics.HCENTER|Graphics.VCENTER);
        _gc.drawString("\u4edb\u65d5\u6360\u6023\u4edb", 90, 48, Graphics.HCENTER|Graphics.VCENTER);
        _gc.drawString("CREDIT " + reg_count, 90, 123, Graphics.HCENTER|Graphics.VCENTER);
        _gc.fillRect(43, 105, 93, 15);
        _gc.setColor(0xFF8040);
        _gc.fillRect(45, 106, load_cnt * 60 / 256 * 3/2, 12);
    }

    private static void draw_error(int id)
    {
        _gc.setColor(0);
        _gc.fillRect(0, 0, 180, 180);

        // Shows ten consecutive strings from id on, at logical rows 1, 14, 27 and so on.
        for(int i = 0, j = 1; i < 10; i++, id++, j += 13){draw_center(0xFFFFFF, id, j);}
        System.gc();
    }

    /**
     * Keeps a 176-pixel play area centred on the screen by translating each paint by canvas_x and
     * canvas_y.
     */
    static class MIDletCanvas extends Canvas
    {
        private int
            canvas_x,
            canvas_y;
        public TwinBee twinbee;
        private final MIDletBase2 owner;

        public MIDletCanvas(MIDletBase2 midlet)
        {
            this.owner = midlet;
            canvas_x = (getWidth()-176)/2;
            canvas_y = (getHeight()-176)/2;
        }
		
		
        protected void paint(Graphics g)
        {
            try
            {
                _gc = g;

                // full repaint of an offset canvas: clear the whole screen and redraw next frame
                if(canvas_x+canvas_y != 0 && g.getClipX()+g.getClipY() == 0){g.setColor(0);g.fillRect(0, 0, getWidth(), getHeight());g.translate(canvas_x, canvas_y);g.setClip(0, 0, 180, 180);paint_flag = true;}
                else
                {
                    // Normal frame: draw_synch is clipped to 180 by 180, then the clip is widened
                    // to blank a 20-pixel band from row 176.
                    g.translate(canvas_x, canvas_y);
					
                    g.setClip(0, 0, 180, 180);
                    owner.draw_synch(g);
                    g.setColor(0, 0, 0);
                    g.setClip(0, 0, 300, 300);
                    g.fillRect(0, 176, 300, 20);
                }
            }
            catch(Exception e){}
        }

        // bits: 1 = up, 2 = down, 4 = left, 8 = right, 0x10 = fire
        protected final void keyPressed(int p)
        {
            // Numeric keys 1, 3, 7 and 9 set two direction bits at once, e.g. 5 is up and left,
            // 0xA down and right.
            switch(p)
            {
            case KEY_NUM1:
                key |= 5;
                key_pushed |= 5;
                break;
            case KEY_NUM2:
                key |= 1;
                key_pushed |= 1;
                break;
            case KEY_NUM3:
                key |= 9;
                key_pushed |= 9;
                break;
            case KEY_NUM4:
                key |= 4;
                key_pushed |= 4;
                break;
            case KEY_NUM5:
                key |= 0x10;
                key_pushed |= 0x10;
                break;
            case KEY_NUM6:
                key |= 8;
                key_pushed |= 8;
                break;
            case KEY_NUM7:
                key |= 6;
                key_pushed |= 6;
                break;
            case KEY_NUM8:
                key |= 2;
                key_pushed |= 2;
                break;
            case KEY_NUM9:
                key |= 0xA;
                key_pushed |= 0xA;
                break;
            }
            // Game actions are checked as well, so keys mapped to them also set the bits.
            if(getGameAction(p) == UP){key |= 1;key_pushed |= 1;}
            if(getGameAction(p) == LEFT){key |= 4;key_pushed |= 4;}
            if(getGameAction(p) == DOWN){key |= 2;key_pushed |= 2;}
            if(getGameAction(p) == RIGHT){key |= 8;key_pushed |= 8;}
            if(getGameAction(p) == FIRE){key |= 0x10;key_pushed |= 0x10;}
        }

        /**
         * Only key is cleared; a bit latched in key_pushed still reaches the next frame.
         */
        protected final void keyReleased(int p)
        {
            switch(p)
            {
            case KEY_NUM1:
                key &= ~5;
                break;
            case KEY_NUM2:
                key &= ~1;
                break;
            case KEY_NUM3:
                key &= ~9;
                break;
            case KEY_NUM4:
                key &= ~4;
                break;
            case KEY_NUM5:
                key &= ~0x10;
                break;
            case KEY_NUM6:
                key &= ~8;
                break;
            case KEY_NUM7:
                key &= ~6;
                break;
            case KEY_NUM8:
                key &= ~2;
                break;
            case KEY_NUM9:
                key &= ~0xA;
                break;
            }
            if(getGameAction(p) == UP){key &= ~1;}
            if(getGameAction(p) == LEFT){key &= ~4;}
            if(getGameAction(p) == DOWN){key &= ~2;}
            if(getGameAction(p) == RIGHT){key &= ~8;}
            if(getGameAction(p) == FIRE){key &= ~0x10;}
        }
		
		
        public void hideNotify()
        {
            paint_flag = true;
            hideFlag = true;
            // Errors from stopping the player, a null one included, are ignored.
            try{soundPlayer.stop();}catch(Exception e){}
        }
        protected final void showNotify(){}
    }
}
