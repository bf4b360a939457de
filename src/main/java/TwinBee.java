/*
 * Runs a scrolling shooter on a MIDP canvas: draw_synch is called once per frame and steps a state
 * machine through loading, the title menus and the game. Each state is advanced by a counter
 * (stat_cnt) that the handler reads and bumps. During play, game_main moves shots, enemies and the
 * player, spawns waves, and redraws. Ships, shots, bombs, enemies, items, bullets and effects are
 * all int[16] records in fixed pools. Slot 0 is the kind (-1 means free), 1 the sprite pattern,
 * 2/3 the position in 1/256-pixel units, 4/5 the velocity, 6/7 the half extents, 8 the flags and 9
 * a frame counter. Logical 120x120 coordinates are drawn at 3/2 scale onto a 180x180 screen.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * All game state is static and shared by the frame methods, so the same pools and counters are
 * read and written by control, move_enemy, set_enemy and the draw code in one fixed order each
 * frame.
 */
public class TwinBee extends MIDletBase2 {

	private boolean sound_start = false;
	/**
	 * The MIDI resource that the next player built in game_main or set_enemy will play; songLoop
	 * is handed to setLoopCount, where -1 loops without end and 1 plays once.
	 */
	private String songName = "stage.mid"; 
	private int songLoop = -1;
	
	private static int menu_select;
	/**
	 * Top-level state read by draw_synch: 0 start, 1 loading, 2 title, 3 game, 4 error screen.
	 */
	private static int stat = 0;
	/**
	 * Sub-step inside the current stat; draw_synch resets it to 0 on every stat change, and each
	 * handler switches on it.
	 */
	public static int stat_cnt = 0;

	/**
	 * Sprite sheets from resource file 13. Sheets 0..8 load once in init_data; sheets 9..14 are
	 * replaced per stage by init_stage.
	 */
	private static Image[][] img_sprite = new Image[15][];
	private static Image img_map;

	/**
	 * Off-screen buffers, each holding one 8-pixel map row at 3/2 scale (180x12); draw_map chooses
	 * the slot from map_data.
	 */
	private static Image[] img_bg = new Image[17];
	/**
	 * When true, the next draw repaints the whole static screen instead of only the moving parts;
	 * draw_title and draw_game clear it after repainting.
	 */
	private static boolean draw_flag = true;

	/**
	 * Row 0 is the player and rows 1..2 are followers, with tb_num of them active. For the player,
	 * [4] is speed, [6] the bell chain step, [7] the shot upgrade, [8] the bomb arm state (-1
	 * none, 16 one side only), [10] the phase (0 entering, 1 invulnerable, 2 normal, 3 dying) and
	 * [12] the shield count.
	 */
	private static int[][] twinbee = new int[3][16];
	private static int[] player = twinbee[0];

	/**
	 * Six shot slots. [0] >= 0 is a live kind, -1 is free, and values below -1 are a cooldown that
	 * move_shot counts back up to -1.
	 */
	private static int[][] shot = new int[6][8];
	/**
	 * One bomb per side (0 and 1); bomb_target holds the ground record each bomb is flying at, or
	 * null when that side is free to drop.
	 */
	private static int[][] bomb = new int[2][16];
	private static int[][] bomb_target = new int[2][];
	/**
	 * Shared pool filled through search_chr: air enemies, bells, bullets, pickups, score popups,
	 * explosions and the boss.
	 */
	private static int[][] enemy = new int[32][16];
	/**
	 * Ground objects; they scroll with the map at 120 units per frame and are the only bomb
	 * targets.
	 */
	private static int[][] ground = new int[8][16];
	/**
	 * Points into the enemy pool while a boss is up, null before it spawns; boss[14] counts its
	 * live satellites.
	 */
	private static int[] boss;
	/**
	 * Step counter per stage: 0 waits to stop the stage music, 1 waits to start the boss music, 2
	 * means done.
	 */
	private static int boss_bgm;

	private static byte[] map_data;
	private static byte[] map_pat;
	private static int[] map_buf = new int[17];
	/**
	 * Scroll position in 1/256-pixel units. It counts down by 120 per frame to 0, where the boss
	 * appears.
	 */
	private static int view_y;
	/**
	 * Index of the map image file now in img_map; init_game sets -1 so the first stage always
	 * loads one.
	 */
	private static int map_file;

	private static int stage;
	private static int score;
	/**
	 * Best score per difficulty level, indexed by level 0..2.
	 */
	private static int[] hi_score = new int[3];
	private static int rest;
	/**
	 * Number of active ships during play; the title screens also use it as the main-menu cursor,
	 * 0..3.
	 */
	private static int tb_num;
	/**
	 * Counts bomb landings; its value mod 25 picks which item a hit ground target turns into in
	 * move_shot.
	 */
	private static int ground_cnt;

	/**
	 * List of enemy kind ids in wave order, ending at a zero byte; appear_cnt indexes it and
	 * enemy_cnt counts frames to the next wave.
	 */
	private static byte[] enemy_apr;
	private static int enemy_cnt;
	private static int appear_cnt;

	/**
	 * Byte triples (kind, x in pixels, rows until the next object) for objects placed along the
	 * map; fixed_p is the read index and fixed_y the map row of the next one.
	 */
	private static byte[] fixed_pat;
	private static int fixed_p;
	private static int fixed_y;

	/**
	 * Overloaded timer: during the intro it counts up to 66, after a boss kill it counts down from
	 * 32, and on a new stage it counts from -16 up to 0 to drive the tile fade.
	 */
	private static int clear_cnt;
	/**
	 * Frames left of the game-over display; while non-zero, control is skipped and the countdown
	 * ends the game.
	 */
	private static int over_cnt;
	/**
	 * Recomputed every play frame in game_main; gates bullet firing in set_bullet and sets wave
	 * spacing and boss spawn rates.
	 */
	private static int difficulty;
	private static int level;
	private static boolean rapid_fire;
	private static int clear_stage;
	private static int bell_num;

	private static boolean scope_flag;

	private static byte[] pat_data;
	private static byte[] chr_data;
	private static byte[] enemy_pat;

	/**
	 * Only entries 0..127 are read by sin(); the second half of the 256-unit period is served by
	 * negating them.
	 */
	private static short[] sin_table = new short[256];

	/**
	 * Ping-pong frame offsets, so an index that counts 0,1,2,3 plays frames 0,1,2,1.
	 */
	private static int[] loop_pat = { 0, 1, 2, 1 };

	public static boolean sound_flag;
	
	// interface
	private static Graphics g;

	public static Font font = Font.getDefaultFont();
	public static int FONT_HEIGHT = font.getHeight();
	/**
	 * Half the width of a space, rounded up; it is used to centre cursor positions.
	 */
	public static final int FONT_SIZE = (font.charWidth(' ') + 1) / 2;
	public static final int FONT_DY = -2 + (FONT_HEIGHT + 1) / 4 - 4;
	public static boolean pause_set = false;

	public static int bgm_mode = 0;
	public static int[] bgm_num = new int[2];
	public static int[] bgm_loop = new int[2];
	static int load_cnt = 0;

	public final int game_synch() {
		return 60;
	}

	/**
	 * Captures and clears paint_flag, then runs the stat handler. A handler returns -1 to stay;
	 * any other value becomes the new stat with stat_cnt reset. The loop then runs the new stat in
	 * the same frame.
	 */
	public final void draw_synch(Graphics g) {
		boolean flag = paint_flag;
		paint_flag = false;
		TwinBee.g = g;
		// A repaint requested through paint_flag forces a full redraw, since the screen contents
		// can no longer be assumed.
		if (flag) {
			draw_flag = true;
		}

		for (;;) {
			int ret = -1;
			switch (stat) {
			case 0: // init
				ret = 1;
				break;
			case 1:
				// init_data returns 0 while steps remain, so ret stays -1 and the next frame
				// continues loading; 1 moves on to the title after loading the saved config.
				switch (init_data()) {
				case -1:
					ret = 4;
					break;

				case 1:
					load_config();

					ret = 2;
					System.gc();
				}
				break;
			case 2: // title
				ret = title();
				System.gc();
				break;
			case 3: // main
				ret = game_main();
				break;
			case 4:
				// Stat 4 never returns a new state, so the error screen stays until key 0x10 ends
				// the application.
				start_error(flag);
				return;
			}
			if (ret < 0) {
				break;
			}
			stat_cnt = 0;
			stat = ret;
			draw_flag = true;
		}
	}

	protected void start_error(boolean draw) {
		// Bit 0x10 of key_push is the select/fire key throughout this class.
		if ((key_push & 0x10) != 0) {
			notifyDestroyed();
		}
		if (draw) {
			draw_error(44);
		}
	}

	/**
	 * Clears the screen and draws ten consecutive strings from the string table, starting at id
	 * start, 13 pixels apart.
	 */
	private static void draw_error(int start) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 180, 180);
		for (int i = 0, y = 1; i < 10; i++, y += 13) {
			draw_center(0xffffff, start++, y);
		}
		System.gc();
	}

	// *****************************************************************************
	// system
	// *****************************************************************************

	protected static void set_softkey(int type, int s) {
		// Resolves a string id to text and passes it to the String overload.
		set_softkey(type, get_string(s));
		System.gc();
	}

	static String soft_str[] = new String[2];

	/**
	 * ソフトキー表示
	 * 
	 * @param type
	 *            キータイプ
	 * @param str
	 *            文字列
	 */

	protected static void set_softkey(int type, String str) {
		// Both labels are kept in soft_str, so changing one side re-sends the pair with the other
		// side unchanged.
		soft_str[type] = str;
		MIDletBase2.set_softkey(soft_str[0], soft_str[1]);
	}

	static void Set_Bgm(int num, int index, int loop) {

	}

	static void Change_Bgm() {

	}

	static void play_bgm(int num, int loop) {

	}

	public static void stop_bgm() {
		// Only touches the player when music is enabled; an exception from a missing or closed
		// player is swallowed.
		if (soundflag == 1) {
			try {
				soundPlayer.stop();
			} catch (Exception e) {
			}
		}
	}

	public static void change_sound(boolean soundflag) {
		
	}

	private int init_data() {
		// One loading step per frame, chosen by stat_cnt. Step 1 loads sheets from file 13 and
		// leaves file 12 open, and steps 3 to 6 read its resources in order. Step 2 only draws
		// progress.
		switch (stat_cnt) {
		case 0:
			for (int i = 0; i < 3; i++) {
				try {
					img_load[i] = Image.createImage("/load" + i + ".png");
				} catch (Exception e) {
				}

			}
			for (int i = 0; i < 4; i++) {
				try {
					img_logo[i] = Image.createImage("/logo" + i + ".png");
				} catch (Exception e) {
				}
			}
			break;
		case 1:
			do {
				file_open(13);

				for (int i = 0; i < 9; i++) {
					// A null sheet stops the loop early, leaving the later sheet slots null.
					img_sprite[i] = load_divide_image();
					if (img_sprite[i] == null) {
						break;
					}
				}
			} while (!file_close());
			file_open(12);
			break;
		case 3:
			pat_data = load_resource();

			break;
		case 4:
			byte[] data;
			if ((data = load_resource()) != null) { // little-endian 16-bit sine table
				for (int i = 0; i < 256; i++) {
					// Low byte taken unsigned, high byte signed, giving a signed 16-bit value:
					// bytes 0x00,0x01 make 256 and 0xff,0xff make -1. The resource must supply 512
					// bytes.
					sin_table[i] = (short) ((data[i * 2] & 0xff) + (data[i * 2 + 1] << 8));
				}
			}

			break;
		case 5:
			chr_data = load_resource();
			break;
		case 6:
			enemy_pat = load_resource();

			// If closing reports failure, stat_cnt is set to 1 before the shared increment below.
			if (!file_close()) {
				stat_cnt = 1;
				break;
			}
			// map draw buffers
			for (int i = 0; i < 17; i++) {
				img_bg[i] = Image.createImage(180, 12);
			}
			System.gc();
			break;
		}
		draw_load(stat_cnt);

		stat_cnt++;
		// Reaching 7 means steps 0..6 are done, and the caller moves on.
		return stat_cnt < 7 ? 0 : 1;

	}

	public static Image img_load[] = new Image[3];
	public static Image img_logo[] = new Image[4];
	public static int logo_index = 0;
	/**
	 * Cycles through the three loading frames by step number; a missing image is printed rather
	 * than thrown.
	 */
	protected static void draw_load(int dot) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 180, 180);

		try {
			g.drawImage(img_load[dot % 3], 56, 137, Graphics.LEFT | Graphics.TOP);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	// *****************************************************************************
	// Record
	// *****************************************************************************
	private static void load_config() {

		// The record is 17 bytes: five single-byte settings, then three 32-bit big-endian high
		// scores.
		byte[] ch_data = read_sram("cfg");

		if (ch_data != null) {
			int chd_cnt = 0;
			sound_flag = ch_data[chd_cnt++] != 0;
			level = ch_data[chd_cnt++];
			rapid_fire = ch_data[chd_cnt++] != 0;
			scope_flag = ch_data[chd_cnt++] != 0;
			clear_stage = ch_data[chd_cnt++];
			for (int i = 0; i < 3; i++) {
				hi_score[i] = 0;
				for (int j = 0; j < 4; j++) {
					hi_score[i] <<= 8;
					// Each score is built by shifting in unsigned bytes: 00 00 C3 50 gives 50000.
					hi_score[i] += ch_data[chd_cnt++] & 0xff;
				}
			}
		} else {
			sound_flag = true;
			level = 0;
			rapid_fire = true;
			scope_flag = true;
			clear_stage = 0;
			hi_score[0] = 0;
			hi_score[1] = 0;
			hi_score[2] = 0;
			save_config(true);
		}

		// Whether or not a record was read, these settings are then reset and the record
		// rewritten, so only hi_score keeps stored values across runs.
		sound_flag = true;
		level = 0;
		rapid_fire = true;
		scope_flag = true;
		clear_stage = 0;
		save_config(true);
		
	}

	private static void save_config(boolean add) {

		byte[] ch_data;
		int chd_cnt = 0;

		// Same 17-byte layout that load_config reads; level and clear_stage are stored as single
		// bytes.
		ch_data = new byte[17];

		ch_data[chd_cnt++] = sound_flag ? (byte) 1 : 0;
		ch_data[chd_cnt++] = (byte) level;
		ch_data[chd_cnt++] = rapid_fire ? (byte) 1 : 0;
		ch_data[chd_cnt++] = scope_flag ? (byte) 1 : 0;
		ch_data[chd_cnt++] = (byte) clear_stage;

		// high scores, big-endian 32-bit each
		for (int i = 0; i < 3; i++) {
			// Writes the top byte first, so 50000 becomes 00 00 C3 50.
			for (int j = 24; j >= 0; j -= 8) {
				ch_data[chd_cnt++] = (byte) ((hi_score[i] >> j) & 0xff);
			}
		}
		write_sram("cfg", ch_data, add);

	}

	// *****************************************************************************
	// タイトル画面
	// *****************************************************************************

	public int helpindex = 0;
	/**
	 * Title sub-states: 0 loads images, 1 plays the logo, 2 is the main menu, 3 starts the game, 4
	 * is options and 5 is help. Every state except 3 falls through to draw_title and returns -1.
	 */
	private int title() {

		switch (stat_cnt) {
		case 0:
			try {
				img_start = Image.createImage("/start.png");
				img_option = Image.createImage("/option.png");
				img_help = Image.createImage("/help.png");
				img_exit = Image.createImage("/exit.png");
				img_sound = Image.createImage("/sound.png");
				img_on = Image.createImage("/on.png");
				img_off = Image.createImage("/off.png");
				img_diffcult = Image.createImage("/diffcult.png");
				img_easy = Image.createImage("/easy.png");
				img_normal = Image.createImage("/normal.png");
				img_hard = Image.createImage("/hard.png");
				img_back = Image.createImage("/back.png");
				img_helptext = Image.createImage("/helptext.png");
				img_stage = Image.createImage("/stage.png");
				img_score = Image.createImage("/score.png");
				img_hiscore = Image.createImage("/hiscore.png");
				img_pause = Image.createImage("/pause.png");
				img_resume = Image.createImage("/resume.png");
			} catch (Exception e) {
				System.out.println("Image Load error!" + e);
			}
			// The map image from file 2 is the menu backdrop; the do/while reloads it whenever
			// file_close reports failure.
			do {
				file_open(2);
				img_map = load_image();
			} while (!file_close());
			tb_num = 0;
			stat_cnt++;
			break;
		case 1:
			draw_flag = true;
			// case 1 sets draw_flag every frame, and draw_title bumps logo_index on each full
			// redraw, so this counts frames. After 25 frames the menu starts and the loading and
			// logo images are dropped.
			if (logo_index > 24) {
				stat_cnt++;
				try {
					img_load[0] = null;
					img_load[1] = null;
					img_load[2] = null;

					img_logo[0] = null;
					img_logo[1] = null;
					img_logo[2] = null;
					img_logo[3] = null;
					System.gc();

				} catch (Exception e) {
				}
			}

			break;
		case 2:	
			if ((key_push & 0x10) != 0) {
						
				draw_flag = true;
				stage = 0;
				// The cursor maps straight to a sub-state: 0 start (3), 1 options (4), 2 help (5),
				// 3 exit (6, ends the app).
				stat_cnt = 3 + tb_num;
				if (stat_cnt == 6) {
					notifyDestroyed();
				}
				
				break;
				
			}

			if ((key_push & 2) != 0 ) {
				// Key bit 2 moves down and bit 1 up. Adding 4 before the modulo keeps the result
				// non-negative, so up from 0 wraps to 3.
				tb_num = (tb_num + 1) % 4;
				draw_flag = true;
			} else if ((key_push & 1) != 0) {
				tb_num = ((tb_num - 1) + 4) % 4;
				draw_flag = true;
			
			}

			break;
		case 3:
			// Drops the menu-only images; the stage, score, pause and resume images stay loaded
			// for the game screens. Returning to stat 2 later starts at step 0, which reloads
			// them.
			ReleaseImage();
			img_map = null;
			System.gc();
			draw_flag = false;
			return 3;
		case 4:
			if ((key_push & 0x10) != 0) {
				switch (menu_select) {
				case 0: // difficulty
					
					// Cycles 0, 1, 2, 0; level indexes hi_score and scales difficulty.
					level = (++level) % 3;
					
					break;
				case 1: // sound
					
					// soundflag is the int every music call checks; sound_flag mirrors it for the
					// saved record.
					soundflag = (++soundflag) % 2;
					sound_flag = soundflag == 1;

					break;
				
				// The third item (back) saves the settings and returns to the main menu.
				default:
					save_config(false);
					stat_cnt = 2;
				}
				draw_flag = true;
				break;
			}

			// key_repeat also fires while a key is held, so the cursor keeps moving over the three
			// items.
			if ((key_repeat & 1) != 0 ) {
				menu_select = (menu_select + 3 - 1) % 3;
				draw_flag = true;
			} else if ((key_repeat & 2) != 0) {
				menu_select = (menu_select + 1) % 3;
				draw_flag = true;
			}

			break;
		case 5: // help
			if ((key_push & 0x10) != 0) {
				stat_cnt = 2;
			    helpindex=0;
				draw_flag = true;

			}
			  
            // Scrolls the help image 10 pixels per step, from 0 up to 80.
            if ((key_repeat & 1) != 0 ) {
					
					if(helpindex>0)
				{	
				
					helpindex=helpindex-10;
				}
					draw_flag = true;
				} 
			  else if ((key_repeat & 2) != 0) {
					if(helpindex<80) {
						
							helpindex=helpindex+10;
					
								}
							
					draw_flag = true;
				}
			
		}
		
		draw_title();

		return -1;

	}
	
	public static Image img_start;
	public static Image img_option;
	public static Image img_help;
	public static Image img_exit;
	public static Image img_sound;
    public static Image img_on;
    public static Image img_off;
    public static Image img_diffcult;
    public static Image img_easy;
    public static Image img_normal;
    public static Image img_hard;
    public static Image img_back;
    public static Image img_helptext;
    public static Image img_stage;
    public static Image img_score;
    public static Image img_hiscore;
	public static Image img_pause;
	public static Image img_resume;
 public static int soundflag=1;
	/**
	 * Repaints the full screen for the current title sub-state only when draw_flag is set. The
	 * cursor sprite is drawn on top every frame.
	 */
	private void draw_title() {

		int x = 0, y = 0;

		if (draw_flag) {
			g.setColor(0x000000);

			g.fillRect(0, 0, 180, 180);

			switch (stat_cnt) {
			case 1:
				g.setColor(0xffffff);
				g.fillRect(0, 0, 180, 180);

				// Logo frames by frame count: 2–3, 4–5 and 6–7 show logo images 0 to 2, and 8–23
				// show image 3. Other counts leave a plain white screen.
				if (logo_index >= 2 && logo_index <= 3) {
					try {
						g.drawImage(img_logo[0], 26, 75, Graphics.LEFT | Graphics.TOP);
					} catch (Exception e) {
					}

				} else if (logo_index >= 4 && logo_index <= 5) {
					try {
						g.drawImage(img_logo[1], 26, 75, Graphics.LEFT | Graphics.TOP);
					} catch (Exception e) {
					}

				} else if (logo_index >= 6 && logo_index <= 7) {
					try {
						g.drawImage(img_logo[2], 26, 75, Graphics.LEFT | Graphics.TOP);
					} catch (Exception e) {
					}

				} else if (logo_index >= 8 && logo_index < 24) {
					try {
						g.drawImage(img_logo[3], 26, 75, Graphics.LEFT | Graphics.TOP);
					} catch (Exception e) {
					}

				}

				logo_index++;
				break;
			case 2:
		
					g.drawImage(img_map, 7, 6, Graphics.LEFT | Graphics.TOP);
			try {
				g.drawImage(img_start, 70, 77, Graphics.LEFT | Graphics.TOP);
			
				g.drawImage(img_option, 70, 100, Graphics.LEFT | Graphics.TOP);		
				g.drawImage(img_help, 70, 123, Graphics.LEFT | Graphics.TOP);
				g.drawImage(img_exit, 70, 146, Graphics.LEFT | Graphics.TOP);
			
			} catch ( Exception e ) {
			}
			break;
			
			case 4:
				// The options screen shows the current difficulty image next to the sound on/off
				// image; all six combinations draw the same labels.
				if(level==0)
				{
					if(soundflag==0)
					{
				g.drawImage(img_option, 72, 10, Graphics.TOP | Graphics.LEFT);
				g.drawImage(img_diffcult, 33, 40, Graphics.TOP | Graphics.LEFT);
				g.drawImage(img_sound, 33, 75, Graphics.TOP | Graphics.LEFT);
				g.drawImage(img_back, 33, 115, Graphics.TOP | Graphics.LEFT);		
				g.drawImage(img_easy, 110, 40, Graphics.TOP | Graphics.LEFT);		
				g.drawImage(img_off, 110, 75, Graphics.TOP | Graphics.LEFT);
				
					}
					else{
						g.drawImage(img_option, 72, 10, Graphics.TOP | Graphics.LEFT);
						g.drawImage(img_diffcult, 33, 40, Graphics.TOP | Graphics.LEFT);
						g.drawImage(img_sound, 33, 75, Graphics.TOP | Graphics.LEFT);
						g.drawImage(img_back, 33, 115, Graphics.TOP | Graphics.LEFT);		
						g.drawImage(img_easy, 110, 40, Graphics.TOP | Graphics.LEFT);		
						g.drawImage(img_on, 110, 75, Graphics.TOP | Graphics.LEFT);

					}
				}
				else if(level==1)
				{
					if(soundflag==0){
					g.drawImage(img_option, 72, 10, Graphics.TOP | Graphics.LEFT);
					g.drawImage(img_diffcult, 33, 40, Graphics.TOP | Graphics.LEFT);
					g.drawImage(img_sound, 33, 75, Graphics.TOP | Graphics.LEFT);
					g.drawImage(img_back, 33, 115, Graphics.TOP | Graphics.LEFT);		
					g.drawImage(img_normal, 110, 40, Graphics.TOP | Graphics.LEFT);		
					g.drawImage(img_off, 110, 75, Graphics.TOP | Graphics.LEFT);
					
				}
				else
				{
					g.drawImage(img_option, 72, 10, Graphics.TOP | Graphics.LEFT);
					g.drawImage(img_diffcult, 33, 40, Graphics.TOP | Graphics.LEFT);
					g.drawImage(img_sound, 33, 75, Graphics.TOP | Graphics.LEFT);
					g.drawImage(img_back, 33, 115, Graphics.TOP | Graphics.LEFT);		
					g.drawImage(img_normal, 110, 40, Graphics.TOP | Graphics.LEFT);		
					g.drawImage(img_on, 110, 75, Graphics.TOP | Graphics.LEFT);

				}
				}
				else{
					if(soundflag==0){
					g.drawImage(img_option, 72, 10, Graphics.TOP | Graphics.LEFT);
					g.drawImage(img_diffcult, 33, 40, Graphics.TOP | Graphics.LEFT);
					g.drawImage(img_sound, 33, 75, Graphics.TOP | Graphics.LEFT);
					g.drawImage(img_back, 33, 115, Graphics.TOP | Graphics.LEFT);		
					g.drawImage(img_hard, 110, 40, Graphics.TOP | Graphics.LEFT);		
					g.drawImage(img_off, 110, 75, Graphics.TOP | Graphics.LEFT);
					
					}else{
						g.drawImage(img_option, 72, 10, Graphics.TOP | Graphics.LEFT);
						g.drawImage(img_diffcult, 33, 40, Graphics.TOP | Graphics.LEFT);
						g.drawImage(img_sound, 33, 75, Graphics.TOP | Graphics.LEFT);
						g.drawImage(img_back, 33, 115, Graphics.TOP | Graphics.LEFT);		
						g.drawImage(img_hard, 110, 40, Graphics.TOP | Graphics.LEFT);		
						g.drawImage(img_on, 110, 75, Graphics.TOP | Graphics.LEFT);

					}
					
				}
			
				break;
				
			case 5:
				// Shifting the help image up by helpindex is how scrolling is done.
				g.drawImage(img_helptext, 0, 0-helpindex, Graphics.TOP | Graphics.LEFT);
			
				break;
			}
			System.gc();
			draw_flag = false;
		}

		// cursor position
		x = 60 - FONT_SIZE * 2 - 9;
		// Default cursor position; the switch below overrides it for the menus. Positions are
		// logical and scaled by 3/2 when drawn.
		y = 106 + FONT_DY;
		switch (stat_cnt) {
		case 2:
			x = 38;
			y = 55 + tb_num * 15;

			break;
		case 3:
			if (stage <= clear_stage) {
				x = 60 - (FONT_SIZE * 7) / 2 - 9;
				y = 28 + stage * 15 + FONT_DY;
			}
			break;
		case 4:
			x = 10;
			y = 30 + menu_select * 25;
			break;
		
		}
		// Drawn on the main menu and options screens only. The x position nudges by one pixel
		// every 8 counts of common_counter to make the cursor blink.
		if (stat_cnt > 1&&stat_cnt!=5&&stat_cnt!=6) {
			g.drawImage(img_sprite[3][33], (x + ((common_counter >> 3) & 1)) * 3 / 2, y * 3 / 2,
					Graphics.LEFT | Graphics.TOP);
		}

	}
	/**
	 * Soft key labels by index: 0 pause, 1 resume, 2 exit.
	 */
	public static String SoftMessage[] = { "暂停", "继续", "退出" };
	public static int lastsound = 0;

	/**
	 * Game sub-states: 0 new game, 1 load stage (falls into 2), 2 intro wait and music start
	 * (falls into 3), 3 clear pause, 4 play, 5 stage-clear screen. Returns 2 to go back to the
	 * title, otherwise -1.
	 */
	private int game_main() {
		if (hideFlag)

		{
			// When hideFlag is set during play, the game is forced into the paused state with
			// resume/exit labels and the music stopped; the flag is then cleared.
			if (stat_cnt == 4 && pause_set == false) {
				set_softkey(SoftMessage[1], SoftMessage[2]);
				pause_set = true;

				if (soundflag == 1) {

					try {
						soundPlayer.stop();
						
					} catch (Exception e) {
					}
				}
			}

			hideFlag = false;
		}

		switch (stat_cnt) {
		case 0:
			init_game();
			stat_cnt++;
			break;
		case 1:
			// No break: the loaded stage goes straight into the intro wait in the same frame.
			init_stage(stage);
			clear_cnt = 0;
			stat_cnt++;

		case 2:
			// The intro lasts 66 frames or until key 0x10 is pressed.
			if (++clear_cnt < 66 && (key_push & 0x10) == 0) {
				break;
			}
			clear_cnt = 0;

			if (soundflag == 1) {

				try {
					soundPlayer.stop();
					soundPlayer.close();
					soundPlayer = null;
				} catch (Exception e) {

				}

				try {
					songName = "stage.mid"; 
					songLoop = -1;
					// A new player is built for each stage start; the previous one is closed first
					// so only one is held.
					soundPlayer = Manager.createPlayer(
							getClass().getResourceAsStream(songName), "audio/midi");
					soundPlayer.deallocate();
					soundPlayer.prefetch();
					soundPlayer.setLoopCount(songLoop);

					soundPlayer.start();
					System.gc();
				} catch (Exception e) {
					System.out.println("Sound Stage!"+e);
				}

			}
			set_softkey(SoftMessage[0], null);
			
			stat_cnt++;

		case 3:

				pause_set = false;

			stat_cnt++;

		case 4:
			// While paused, soft key bit 0x20000 resumes and bit 0x40000 stops the music and
			// leaves to the title.
			if (pause_set == true) {

				if ((soft_key & 0x20000) != 0) {
					sound_start = true;

					set_softkey(SoftMessage[0], null);
					if (soundflag == 1) {
						if (soundPlayer != null) {
							try {
								soundPlayer.start();
							} catch (Exception e) {
							}
						}
					}
					pause_set = false;
				} else if ((soft_key & 0x40000) != 0) {
                   set_softkey(null, null);
					if (soundflag == 1) {
						if (soundPlayer != null) {
							try {
								soundPlayer.stop();
							} catch (Exception e) {
							}
						}
					}
					return 2;
				}

			}

			else if (!pause_set) {
				if ((soft_key & 0x20000) == 0) {
					// Example: stage 2, shot upgrade 1, three ships, no shield, level 1:
					// 40+16+10+30 = 96, times 2, shifted right by 2, gives 48. The cap is 220.
					// stage is not reduced mod 5, so later loops raise it further.
					difficulty = 40 + (stage << 3);
					if (player[7] > 0) {
						difficulty += player[7] == 1 ? 10 : 35;
					}
					if (tb_num > 1) {
						difficulty += 30;
					}
					if (player[12] > 0) {
						difficulty += 50;
					}
					difficulty = (difficulty * (level + 1)) >> 2;
					if (difficulty > 220) {
						difficulty = 220;
					}

					// Scrolls 120/256 of a pixel per frame and stops at 0, where set_enemy spawns
					// the boss.
					view_y -= 120;
					if (view_y < 0) {
						view_y = 0;
					}
					// The order matters: shots move first, so move_enemy tests hits against their
					// new positions; the player then reacts, and new enemies are placed last.
					move_shot();
					move_enemy();
					if (over_cnt == 0) {
						control();
					}
					set_enemy();
					// When the game-over countdown reaches 0, the high score is kept, the record
					// is saved and the title is shown.
					if (over_cnt > 0 && --over_cnt == 0) {
						if (score > hi_score[level]) {
							hi_score[level] = score;
						}
						save_config(false);
						return 2;
					}
					// Negative clear_cnt is the fade-in after a stage start; when it reaches 0 the
					// stage music starts again.
					if (clear_cnt < 0) {
						if (++clear_cnt == 0) {
							if (soundflag == 1) {
								try {
									soundPlayer.stop();
									soundPlayer.deallocate();
									soundPlayer.close();
								} catch (Exception e) {
								}
								try {
									songName = "stage.mid"; 
									songLoop = -1;
									soundPlayer = Manager
											.createPlayer(
													getClass().getResourceAsStream(songName),"audio/midi");
									soundPlayer.deallocate();
									soundPlayer.prefetch();
									soundPlayer.setLoopCount(songLoop);

									soundPlayer.start();

									System.gc();
								} catch (Exception e) {
									System.out.println("Sound Stage!" + e);
								}
							}
						}
					} else if (clear_cnt > 0 && --clear_cnt == 0) {
						if (score > hi_score[level]) {
							hi_score[level] = score;
						}
						stat_cnt = 5;
						stage++;
						if (stage > clear_stage && stage < 5) {
							clear_stage = stage;
						}
						draw_flag = true;
					}

				} else

				{
					// Soft key 0x20000 during play pauses: labels change and the music stops if it
					// is playing.
					set_softkey(SoftMessage[1], SoftMessage[2]);
					if (soundflag == 1) {
						if (soundPlayer != null) {
							if (soundPlayer.getState() == Player.STARTED) {
								try {
									soundPlayer.stop();
								} catch (Exception e) {
								}
							}
						}

					}

					pause_set = true;
				}
			}
			break;
		case 5:
			// First frame of the clear screen: save and play the clear music once. The second
			// frame loads the next stage while the screen is still up.
			if (clear_cnt == 0) {
				save_config(false);

				if (soundflag == 1) {

					try {
						soundPlayer.stop();
						soundPlayer.deallocate();
						soundPlayer.close();
					} catch (Exception e) {
					}

					try {
						songName = "clear.mid"; 
						songLoop = 1;
						soundPlayer = Manager.createPlayer(getClass()
								.getResourceAsStream(songName),"audio/midi");
						soundPlayer.deallocate();
						soundPlayer.prefetch();
						soundPlayer.setLoopCount(songLoop);

						soundPlayer.start();

						System.gc();
					} catch (Exception e) {
						System.out.println("Sound Clear!"+e);
					}
				}
			} else if (clear_cnt == 1) {

				init_stage(stage);
			}

			// Leaves after 84 frames, or on key 0x10 after 8 frames. clear_cnt -16 and sub-state 3
			// restart play with the fade-in.
			if (++clear_cnt > 83 || ((key_push & 0x10) != 0 && clear_cnt > 8)) {
				clear_cnt = -16;

				stat_cnt = 3;
			}
			break;
		}

		draw_game();

		return -1;
	}
	
	private void control() {

		// Switches on the player phase in player[10].
		switch (player[10]) {

		case 0:
			// Entry: the ship rises 3 pixels a frame for 12 frames, from y 128 px (init_player) to
			// 92 px.
			player[3] -= 768;
			if (++player[9] == 12) {
				player[10] = 1;
			}
			break;

		case 1:
			// No break: during phase 1 the player can move and shoot but is immune to bullets
			// until the timer reaches 44.
			if (++player[9] == 44) {
				player[10] = 2;
			}
		case 2:
			// Key bits 4 and 8 move left and right, 1 and 2 up and down. The position is clamped
			// to x 4..116 px and y 24..112 px. player[4] starts at 512, 2 px a frame.
			if ((key_data & 4) != 0 ) {
				player[2] -= player[4];
				if (player[2] < 1024) {
					player[2] = 1024;
				}
			} else if ((key_data & 8) != 0 ) {
				player[2] += player[4];
				if (player[2] > 29696) {
					player[2] = 29696;
				}
			}
			if ((key_data & 1) != 0 ) {
				player[3] -= player[4];
				if (player[3] < 6144) {
					player[3] = 6144;
				}
			} else if ((key_data & 2) != 0 ) {
				player[3] += player[4];
				if (player[3] > 28672) {
					player[3] = 28672;
				}
			}
			// options follow the previous ship along a position history
			for (int i = 1; i < tb_num; i++) {
				// Each follower keeps a queue of four past positions in slots 4..11. It takes the
				// oldest as its position, shifts the rest and appends the ship ahead's current
				// position, so it trails that ship by four frames. Follower 2 reads follower 1
				// after its update.
				int[] twin = twinbee[i];
				twin[2] = twin[4];
				twin[3] = twin[5];
				int k = 4;
				for (; k < 10; k++) {
					twin[k] = twin[k + 2];
				}
				twin[k++] = twinbee[i - 1][2];
				twin[k] = twinbee[i - 1][3];
			}
			if ((key_push & 0x40) != 0 ) {
				rapid_fire = !rapid_fire;
			}

			// Shots are never started while the boss-kill countdown runs. Without rapid fire, each
			// press of 0x10 fires. With rapid fire, shots go out on odd common_counter frames
			// while 0x10 is not held.
			if (clear_cnt <= 0 && ((!rapid_fire && (key_push & 0x10) != 0) || (rapid_fire
					&& (common_counter & 1) != 0 && (key_data & 0x10) == 0))) {
				
				// Upgrade level 2 or above gives a three-way spread.
				int shot_count = player[7] < 2 ? 1 : 3;
				for (int t = 0; t < tb_num; t++) {
					for (int s = 0; s < shot_count; s++) {
						// Each ship or spread direction owns two shot slots, or three when there
						// is a single ship with a single shot. Examples: three ships use slots
						// 0–1, 2–3 and 4–5; a lone spread uses 0–1, 2–3 and 4–5 for straight, left
						// and right. A shot is skipped when its slots are busy.
						int i = (t | s) * 2;
						int end = i + ((shot_count | tb_num) == 1 ? 3 : 2);
						for (; i < end; i++) {
							int[] shot = TwinBee.shot[i];
				
							if (shot[0] != -1) {
								continue;
							}

							// Kind 2 or 3 comes from the low bit of player[7]; kind 3 counts
							// double in check_hit_shot. chr_data holds 4 bytes per kind: pattern,
							// width, height and flags. The <<7 turns a pixel size into a half
							// extent in 1/256 units, so 8 becomes 1024.
							int kind = 2 + (player[7] & 1);
							shot[0] = kind;
							int p = kind << 2;
							shot[1] = chr_data[p++] & 0xff; 
							shot[6] = chr_data[p++] << 7; 
							shot[7] = chr_data[p++] << 7;

							shot[2] = twinbee[t][2]; 
							// Spawns 5 px above the ship and moves up 8 px a frame; the spread
							// shots also move 4 px a frame sideways.
							shot[3] = twinbee[t][3] - 1280; 

							shot[4] = s == 1 ? -1024 : s == 2 ? 1024 : 0; 
							shot[5] = -2048; 
							break;
						}
					}
				}
			}

			int arms; 
			// A bomb can drop when arms exist and that side's bomb is idle. The target is the
			// first ground object with flag 2 lying 30–50 px above the ship and within 12 px
			// sideways. Clearing flag 2 stops it being targeted twice.
			if ((arms = player[8]) >= 0 && bomb_target[arms & 1] == null) {
			
				for (int t = 0; t < 8; t++) { 
					int[] chr = ground[t]; 
		
					int dx = chr[2] - player[2];
					int dy = chr[3] - player[3];
			
					if (chr[0] >= 0 && (chr[8] & 2) != 0 && dy > -12800 && dy < -7680 && dx > -3072 && dx < 3072) {
	
						chr[8] &= ~2;
						int side = arms & 1;
					
						bomb_target[side] = chr;
						int[] bomb_chr = bomb[side]; 
			
						int bx = player[2] + (side == 0 ? 1536 : -1536);
						init_chr(bomb_chr, 4, bx, player[3]);
						// Velocity is an eighth of the distance, so the bomb reaches the target in
						// exactly the 8 frames move_shot waits before landing it.
						bomb_chr[4] = (chr[2] - bx) >> 3; 
						bomb_chr[5] = (chr[3] - player[3]) >> 3; 
						bomb_chr[14] = side; 
						int[] found;
						// A kind-5 marker is placed on the target and moves down at 120 per frame,
						// the same rate ground objects scroll. With scope_flag its pattern is 0,
						// so draw_chr skips it.
						if ((found = search_chr()) != null) {
							init_chr(found, 5, chr[2], chr[3]);
							if (scope_flag) {
								found[1] = 0; 
							}
							found[5] = 120;
						}
						// Alternates sides 0 and 1; at 16 only side 0 remains.
						if (player[8] < 16) {
							player[8] ^= 1;
						}
						break;
					}
				}
			}

			for (int t = 0; t < 8; t++) {
				int[] chr = ground[t];
			
				// Ground pickups need flag 4; the box is widened by 3 px and 2 px. Kinds 16 and 17
				// become a 500-point popup, 18 gives the spread and drops the followers, 19 clears
				// the screen and 20 adds a life.
				if (chr[0] >= 0 && (chr[8] & 4) != 0) {
					int dx = player[2] - chr[2];
					int dy = player[3] - chr[3];
					int w = chr[6] + 768;
					int h = chr[7] + 512;
					if (dy > -h && dy < h && dx > -w && dx < w) {
						switch (chr[0]) {
						case 16:
						case 17:
							change_chr(chr, 9);
							add_score(500);
							chr[3] -= 2048;
							break;
						case 18:
							player[7] = 2;
							tb_num = 1;
							chr[0] = -1;
							break;
						case 19:
							total_destruction();
							chr[0] = -1;
							break;
						case 20:
							rest++;
							chr[0] = -1;
							break;
						}
					}
				}
			}

			for (int t = 0; t < 32; t++) {
				int[] chr = enemy[t];
			
				if (chr[0] >= 0 && (chr[8] & 4) != 0) {
					int dx = player[2] - chr[2];
					int dy = player[3] - chr[3];
					int w = chr[6] + 768;
					int h = chr[7] + 512;
					// The shield also widens the player's hit box.
					if (player[12] > 0) {
						w += 1280;
						h += 256;
					}
					if (dy > -h && dy < h && dx > -w && dx < w) {
						switch (chr[0]) {
						case 6: // bell
							// A bell is taken only once it shows a pattern; its colour in chr[14]
							// picks the reward. Taking it skips the damage code through continue.
							if (chr[1] > 0) {
								chr[0] = -1;
								switch (chr[14]) {
								case 0:
									// Chain score: consecutive score bells give 500, 1000, 5000,
									// then 10000 each; player[6] stops rising at 3.
									add_score(new int[] { 500, 1000, 5000, 10000 }[player[6]]);
									change_chr(chr, 9);
									chr[3] -= 2048;
									chr[1] = 39 + player[6];
									if (player[6] < 3) {
										player[6]++;
									}
									break;
								case 1:
									player[4] += 128;
									break;
								case 2:
									player[7] = 1;
									break;
								case 3:
									// Adds two followers at the player's position with a history
									// full of that position; the spread and shield are dropped.
									if (tb_num < 3) {
										tb_num = 3;
										for (int i = 1; i < 3; i++) {
											int[] twin = twinbee[i];
										
											init_chr(twin, 1, player[2], player[3]);
											int k = 4;
											while (k < 12) {
												twin[k++] = player[2];
												twin[k++] = player[3];
											}
										}
										player[7] &= 1;
										player[12] = 0;
									}
									break;
								case 4:
									// Gives a 16-point shield, drops the followers and releases
									// ten kind-23 objects from above the top edge at random x.
									player[12] = 16;
									tb_num = 1;
									for (int i = 0; i < 10; i++) {
										int[] found;
										if ((found = search_chr()) != null) {
											init_chr(found, 23, (rnd(104) + 8) << 8, -8192);
											found[4] = rnd(2) != 0 ? 768 : -768;
											found[5] = 640;
											found[13] = rnd(48);
										}
									}
									break;
								}
							}
							continue;
						// Touching the kind-8 object restores both arms and puts the player back
						// into phase 1 at 28, giving 16 more frames of immunity.
						case 8:
							player[8] = 0;
							chr[10] = 1;
							chr[8] &= ~4;
							chr[9] = 0;
							player[10] = 1;
							player[9] = 28;
							continue;
						case 21: // enemy bullet
							// Bullets are ignored in phase 1 and while the boss countdown runs.
							// The shield absorbs one point per bullet. With arms, one side is lost
							// (level 0 first keeps side 0), then both; the first total loss spawns
							// the recovery object. Without arms, break leads to the death code.
							if (player[10] != 1 && clear_cnt == 0) {
								if (player[12] > 0) {
									player[12]--;
									chr[0] = -1;
									continue;
								}
								if (player[8] >= 0) {
									chr[0] = -1;
									if (level == 0 && player[8] < 16) {
										player[8] = 16;
										continue;
									}
									player[8] = -1;
									int[] found;
									if (player[11] == 0 && (found = search_chr()) != null) {
										player[11]++;
										init_chr(found, 8, player[2] < 15360 ? 8192 : 22528, -2048);
										found[5] = 400;
									}
									continue;
								}
								break;
							}
							continue;
						}
						// Any other contact: with a shield, it costs 2 points and destroys the
						// enemy unless it is the boss; otherwise the player dies and loses the
						// followers.
						if (player[10] != 1 && clear_cnt == 0) {
							if (player[12] > 0) {
								player[12] -= 2;
								if ((chr[8] & 0x20) == 0) {
									if (chr[0] == 59 || chr[0] == 65) {
										boss[14]--;
									}
									change_chr(chr, 10);
								}
							} else {
								player[10] = 3;
								player[9] = 0;
								tb_num = 1;
							}
						}
					}
				}
			}
			break;

		case 3:
			// Dying: patterns 13 and 14 alternate every 2 frames for 20 frames. After 32 frames
			// the ship respawns and a life is spent; below zero, game over runs for 133 frames
			// with its own music.
			player[1] = player[9] < 20 ? (player[9] & 2) == 0 ? 13 : 14 : 14;
			if (++player[9] == 32) {
			
				init_player();

				if (--rest < 0) {
					over_cnt = 133;
					set_softkey(null, null);
			
					if (soundflag == 1) {
						try {
							soundPlayer.stop();
							soundPlayer.deallocate();
							soundPlayer.close();
						} catch (Exception e) {
						}

						try {
							songName = "gameover.mid"; 
							songLoop = 1;
							soundPlayer = Manager.createPlayer(
									getClass().getResourceAsStream(songName),"audio/midi");
							soundPlayer.deallocate();
							soundPlayer.prefetch();
							soundPlayer.setLoopCount(songLoop);

							soundPlayer.start();
							
							System.gc();
						} catch (Exception e) {
							System.out.println("Sound GameOver!"+e);
						}
					}

				}
			}
			break;
		} 
	}

	/**
	 * Moves every live enemy-pool record, then every ground record. chr[13] delays a record before
	 * it acts. Flag 1 applies velocity and removes records beyond the field. Flag 2 marks a
	 * shootable enemy, flag 0x20 the boss, and the rest are bells, items, popups and effects.
	 */
	private static void move_enemy() {

		bell_num = 0;

		for (int i = 0; i < 32; i++) {
		
			int[] chr = enemy[i];

			if (chr[0] < 0) {
			} else if (chr[13] > 0) { 
				chr[13]--;
			} else {
				chr[9]++; 
			
				if ((chr[8] & 1) != 0) { 
					chr[2] += chr[4];
					chr[3] += chr[5];
					// The removal bounds are y above -64 or below 128 px, and x outside -32..152
					// px.
					if (chr[3] > 32768 || chr[3] < -16384 || chr[2] < -8192 || chr[2] > 38912) {
				
						if (chr[0] == 65) {
						
							boss[14]--;
						}
						chr[0] = -1;
						continue;
					}
				}
				if ((chr[8] & 2) != 0) {
					// Shootable enemies with no hit this frame run their movement, chosen by the
					// stage group in bits 8..11 that set_enemy or a boss stores.
					if (check_hit_shot(chr) <= 0) {
					
						// movement pattern group by stage
						switch (chr[8] & 0xf00) {
						case 256:
							switch (chr[0]) {
							case 24:
								if (chr[10] == 0) {
									// Kind 24 waits while it is below the player, or until its
									// position 8 frames ahead crosses the player's x (the XOR sign
									// test). It then decelerates sideways by a quarter of its
									// speed per frame and accelerates upward.
									if (chr[3] > player[3] || ((chr[4] ^ (chr[2] + (chr[4] << 3) - player[2])) < 0)) {
										continue;
									}

									chr[10]++;
									chr[14] = -chr[4] >> 2;
									chr[1] += chr[4] < 0 ? 1 : 2;
									set_bullet(chr, 50);
								}
								chr[4] += chr[14];
								chr[5] -= 20;
								break;
							case 25:
							case 26:
								// Frames alternate every 3 counts; shots are tried at counts 10
								// and 40 with different thresholds.
								chr[1] = 70 + ((chr[9] / 3) & 1);
								if (chr[9] == 10) {
									set_bullet(chr, 30);
								} else if (chr[9] == 40) {
									set_bullet(chr, 50);
								}
								break;
							case 27:
								chr[1] = 72 + ((chr[9] >> 1) & 1);
								if (chr[10] == 0) {
									// Waits until it is within 40 px above the player, fires once,
									// then accelerates upward by 36 per frame.
									if (chr[3] + 10240 < player[3]) {
										continue;
									}
									set_bullet(chr, 30);
									chr[10]++;
								}
								chr[5] -= 36;

								break;

							case 28:
								chr[1] = 74 + ((chr[9] >> 1) & 1);
								if (chr[10] == 0) {
									// Same crossing test as kind 24 with a 4-frame look-ahead; it
									// sheds a tenth of its speed per frame.
									if (chr[3] > player[3] || ((chr[4] ^ (chr[2] + (chr[4] << 2) - player[2])) < 0)) {
										continue;
									}
									chr[10]++;
									chr[14] = -chr[4] / 10;
								}
								chr[4] += chr[14];
								chr[5] -= 22;
								break;
							case 29:
								int phase = chr[9] & 7;
								chr[1] = phase < 3 ? 76 : (phase > 4 ? 78 : 77);
								// The sideways push grows with the frame count, and a drift toward
								// the player's x is added at 1/4096 of the gap.
								chr[4] += ((sin(chr[9] << 3) * chr[9]) >> 11) + ((player[2] - chr[2]) >> 12);
								break;
							case 59: // circles around the boss
								// Placed on a circle around the boss each frame, stepping 16 of
								// the 256 angle units, so one turn takes 16 frames. The fire
								// interval is (10 - difficulty/32)*7 frames: 56 at difficulty 64,
								// 28 at 220.
								chr[2] = boss[2] + ((sin(chr[9] << 4) * 5) >> 2);
								chr[3] = boss[3] + ((sin((chr[9] << 4) + 64) * 5) >> 2);
							
								if (chr[9] % ((10 - (difficulty >> 5)) * 7) == 0) {
									set_bullet(chr, 0);
								}
								break;
							}
							break;

						case 512:
							switch (chr[0]) {
							case 30:
								if (chr[10] == 0) {
									// chr[14] is set at spawn to 32 px above the player's y; the
									// enemy fires there, then slows down and turns back up.
									if (chr[3] < chr[14]) {
										continue;
									}
									set_bullet(chr, 50);
									chr[9] = 0;
									chr[10]++;
								}
								chr[5] -= 44;
								if (chr[9] == 5) {
									chr[1] = 82;
								} else if (chr[5] < 0) {
									chr[1] = 83;
								}
								break;
							case 31:
								chr[1] = 84 + loop_pat[chr[9] & 3];
								switch (chr[10]) {
								case 0:
									// Comes to rest once it reaches 28 px and waits 8 frames, then
									// leaves with its stored spawn velocity, rising first and
									// pulled down by 56 per frame.
									if (chr[3] < 7168) {
										continue;
									}
									chr[4] = 0;
									chr[5] = 0;
									chr[9] = 0;
									chr[10]++;
								case 1:
									if (chr[9] < 8) {
										continue;
									}
									chr[4] = chr[14];
									chr[5] = -512;
									set_bullet(chr, 40);
									chr[10]++;
								}
								chr[5] += 56;
								break;
							case 32:
								chr[1] = 87 + loop_pat[(chr[9] >> 1) & 3];
								if (chr[9] == 20) {
									// The target x is (member*40 + a random 0..39) px, since +
									// binds before <<, and the y is randomised around 72..119 px.
									set_dir(chr, 576, chr[12] + rnd(40) << 8, (rnd(48) + 120 - 48) << 8);
									set_bullet(chr, 30);
								}
								break;
							case 33:
								chr[1] = 90 + loop_pat[(chr[9] >> 1) & 3];
								int phase = chr[9] * 6;
								// Adding 6 angle units per frame to the velocity makes the enemy
								// loop.
								chr[4] += sin(phase + 64) >> 6;
								chr[5] += sin(phase) >> 6;
								break;
							case 34:
								chr[1] = 93 + loop_pat[(chr[9] >> 1) & 3];
								// Bounces off the sides only while in the upper part of the field,
								// above 60 px.
								if (chr[3] < 15360 && (chr[2] > 28672 || chr[2] < 2048)) {
									chr[4] = -chr[4];
								}
								break;
							case 35:
								if (chr[10] == 0) {
									// Stops within 24 px above the player and fires. Four frames
									// later it flies along the reversed approach vector stored at
									// spawn, animating until pattern 100.
									if (chr[3] + 6144 < player[3]) {
										continue;
									}
									chr[4] = 0;
									chr[5] = 0;
									chr[9] = 0;
									set_bullet(chr, 40);
									chr[10]++;
								}
								if (chr[9] == 4) {
									chr[4] = chr[14];
									chr[5] = chr[15];
								}
								if ((chr[9] & 1) != 0 && chr[1] < 100) {
									chr[1]++;
								}
								break;
							case 61:
								// Spawned by the stage-2 boss; its pattern changes at 8 and 16
								// frames, and at 16 it gains flag 4 and can touch the player.
								if (chr[9] == 8) {
									chr[1]++;
								} else if (chr[9] == 16) {
									chr[1]++;
									chr[8] |= 4;
								}
								break;
							}
							break;

						case 768:
							switch (chr[0]) {
							
							case 36:
								chr[1] = 105 + ((chr[9] >> 1) & 3);
								// For 24 frames it wobbles sideways. Until frame 76 it turns by
								// adding a quarter of the cross velocity (direction chr[14]) and
								// loses 1/64 of its speed each frame; it fires at frame 69.
								if (chr[9] < 24) {
									chr[4] += ((sin((chr[9] << 4) + 64) >> 4) * chr[14]);
								} else if (chr[9] < 76) {
									int old_x = chr[4];
									chr[4] -= (chr[5] >> 2) * chr[14];
									chr[5] += (old_x >> 2) * chr[14];
									chr[4] = (chr[4] * 63) >> 6;
									chr[5] = (chr[5] * 63) >> 6;
									if (chr[9] == 69) {
										set_bullet(chr, 0);
									}
								}
								break;
							
							case 37:
								chr[1] = 109 + ((chr[9] >> 1) & 1);
								chr[4] += sin(chr[9] * 20) / 6;
								if (chr[9] == 60) {
									set_bullet(chr, 0);
								}
								break;
							case 38:
								chr[1] = 111 + ((chr[9] >> 1) & 1);
								// Once level with or below the player it turns horizontal, heading
								// toward the field centre.
								if (chr[10] == 0 && chr[3] >= player[3]) {
									chr[4] = chr[2] < 15360 ? 576 : -576;
									chr[5] = 0;
									chr[10]++;
								}
								break;
							case 39:
								chr[1] = 113 + (chr[9] & 2) + chr[10];
								// Within 24 px above the player it reverses vertically and fires
								// with threshold -30, so it fires at nearly any difficulty.
								if (chr[10] == 0 && chr[3] + 6144 > player[3]) {
									chr[1]++;
									chr[5] = -chr[5];
									set_bullet(chr, -30);
									chr[10]++;
								}
								break;
							case 40:
								if (chr[10] == 0) {
									chr[1] = 117 + ((chr[9] >> 2) & 1);
					
									// The random draw rises with the frame count, so it waits at
									// least 32 frames and usually longer, then aims at the player,
									// shifts left, fires and weaves.
									if (rnd(chr[9]) < 32) {
										continue;
									}
									set_dir(chr, 576);
									chr[4] -= 640;
									chr[9] = 0;
					
									set_bullet(chr, 70);
									chr[1] = 119;
									chr[10]++;
								}
								chr[4] += sin(chr[9] << 4) >> 4;
								break;
							case 41:
								chr[1] = 120 + ((chr[9] >> 2) & 1) * 3 + loop_pat[chr[9] & 3];
						
								break;
							case 63:
								chr[1] = 127 + ((chr[9] >> 1) & 1);
				
								// Spawned by the stage-3 boss: after 28 frames it aims at the
								// player and weaves like kind 40.
								if (chr[10] == 0) {
									if (chr[9] < 28) {
										continue;
									}
									set_dir(chr, 704);
									chr[4] -= 640;
									chr[9] = 0;
									
									set_bullet(chr, 0);
									chr[10]++;
								}
								
								chr[4] += sin(chr[9] << 4) >> 4;
								break;
							}
							break;

						case 1024:
							switch (chr[0]) {
							case 42:
								chr[1] = 129 + ((chr[9] >> 2) & 1);
							
								switch (chr[10]) {
								case 0:
									// Within 24 px it saves and stops its velocity and fires, then
									// falls into the next case.
									if (chr[3] + 6144 < player[3]) {
										continue;
									}
									chr[10]++;
									chr[14] = chr[4];
									chr[15] = chr[5];
									chr[4] = 0;
									chr[5] = 0;
									chr[9] = 0;
						
									set_bullet(chr, 0);
	
								case 1:
									if (chr[9] < 4) {
										continue;
									}
									chr[10]++;
								
									// After 4 frames it leaves at right angles to its saved
									// velocity; the sign of the saved x speed picks the side.
									if (chr[14] > 0) {
										chr[4] = chr[15];
										chr[5] = -chr[14];
									} else {
										chr[4] = -chr[15];
										chr[5] = chr[14];
									}
									break;
								}
								break;
							case 43:
								chr[1] = 131 + loop_pat[(chr[9] >> 1) & 3];
						
								// Fires every 32 frames with a rising threshold. The vertical
								// speed grows by 128 until it passes 864, then flips, so the enemy
								// bobs.
								if ((chr[9] & 31) == 0) {
									set_bullet(chr, 30 + (chr[9] >> 1));
								}
								if (chr[5] > 864) {
									chr[5] = -chr[5];
					
								} else {
									chr[5] += 128;
								}
								break;
							case 44:
								chr[1] = 134 + ((chr[9] >> 2) & 1);
							
								switch (chr[10]) {
								case 0:
									// Within 32 px above the player it enters the next case, slows
									// vertically by 24 per frame until stopped, then aims at the
									// player and fires.
									if (chr[3] + 8192 < player[3]) {
										continue;
									}
									chr[10]++;
								case 1:
									chr[5] -= 24;
									if (chr[5] > 0) {
										continue;
									}
									chr[10]++;
								
									set_dir(chr, 704);
									set_bullet(chr, 60);
									break;
								}
								break;
							case 45:
								chr[1] = 136 + ((chr[9] >> 1) & 1);
								if (chr[9] == 24) {
									set_bullet(chr, 30);
								}
								// chr[14] is ±16 from spawn and divides the cosine term, which
								// fixes the curve's sideways direction.
								chr[4] += sin((chr[9] << 5) + 64) / chr[14];
								chr[5] += sin(chr[9] << 5) >> 4;
								break;
							case 46:
								chr[1] = 138 + loop_pat[(chr[9] >> 2) & 3];
								if (chr[10] == 0) {
									if ((chr[9] & 15) == 0) {
										set_bullet(chr, 0);
									}
									// Circles and fires every 16 frames; after 500 frames it
									// breaks off toward the player.
									chr[4] = sin((chr[9] << 4) + 64) >> 3;
									chr[5] = sin((chr[9] << 4) + 0) >> 3;
		
									if (chr[9] > 500) {
										chr[10]++;
										set_dir(chr, 768);
									}
								}
								break;
							case 47:
								chr[1] = 141 + ((chr[9] >> 2) & 1);
								switch (chr[10]) {
								case 0:
									// Within 32 px it stops sideways movement, reverses vertically
									// and fires; 16 frames later it aims at the player.
									if (chr[3] + 8192 < player[3]) {
										continue;
									}
									chr[10]++;
									chr[4] = 0;
									chr[5] = -chr[5];
									chr[9] = 0;
								
									set_bullet(chr, 20);
								case 1:
									if (chr[9] < 16) {
										continue;
									}
									chr[10]++;
								
									set_dir(chr, 640);
								}
								break;
							case 65:
								if (chr[10] == 0) {
									// Orbits the stage-4 boss the opposite way to kind 59 and
									// wraps horizontally like the boss. After 64 frames it spawns
									// a replacement, turns on flag 1 so velocity applies, and
									// flies at the player.
									chr[2] = boss[2] - ((sin(chr[9] * 20) * 5) >> 2);
									chr[3] = boss[3] + ((sin(chr[9] * 20 + 64) * 5) >> 2);
						
									// wrap around horizontally
									if (chr[2] > 33792) {
										// Wraps by 144 px, so 133 px maps to -11 px.
										chr[2] -= 36864;
									} else if (chr[2] < -3072) {
										chr[2] += 36864;
									}
						
									if (chr[9] % ((10 - (difficulty >> 5)) * 5) == 0) {
										set_bullet(chr, 0);
									}
						
									if (chr[9] > 64) {

										int[] found;
										if ((found = search_chr()) != null) {
											boss[14]++;
											init_chr(found, 65, 0, -2048);
											found[8] |= 0x400;
										}
									
										chr[10]++;
										chr[8] |= 1;
										set_dir(chr, 640);
										chr[1]++;
									}
								}
								break;
							}
							break;

						case 1280:
							switch (chr[0]) {
							case 48:
								chr[1] = 148 + ((chr[9] >> 2) & 1);
								break;
							case 49:
								chr[1] = 150 + ((chr[9] >> 1) & 1);
								// During counts with bit 16 set it moves on a circle; at count 15
								// of each 32 it fires.
								if ((chr[9] & 16) != 0) {
									int phase = (chr[9] + 1) << 4;
									chr[4] = sin(phase + 64) / 6;
									chr[5] = -sin(phase + 0) / 6;
								} else if ((chr[9] & 31) == 15) {
									set_bullet(chr, 60);
								}
								break;
							case 50:
								chr[1] = 152 + ((chr[9] >> 1) & 1);

								// Bounces off the sides and the bottom, firing on each bounce with
								// different thresholds.
								if (chr[2] < 1024 || chr[2] > 29696) {
									chr[4] = -chr[4];
									set_bullet(chr, 40);
								}

								if (chr[3] > 28672) {
									chr[5] = -chr[5];
									set_bullet(chr, 80);
								}
						
								break;
							case 51:
								chr[1] = 154 + ((chr[9] >> 1) & 1);
								switch (chr[10]) {
								case 0:
									// After 24 frames it stops and fires, after 30 it heads for a
									// random x 32 px below.
									if (chr[9] < 24) {
										continue;
									}
									chr[10]++;
									chr[4] = 0;
									chr[5] = 0;
						
									set_bullet(chr, 0);
								case 1:
									if (chr[9] < 30) {
										continue;
									}
									chr[10]++;
						
									set_dir(chr, 704, rnd(120) << 8, chr[3] + 8192);

									break;
								}
								break;
							case 52:
								chr[1] = 156 + ((chr[9] >> 1) & 1);
								if (chr[3] < -2048) {
									chr[0] = -1;
									break;
								}

								// turn only when leaving the field
								if (chr[2] >= 1024 && chr[2] <= 29696 && chr[3] <= 28672) {
									// Inside the field nothing changes; when it leaves, it re-aims
									// at the player, or after frame 200 aims off the top at (60,
									// -64) px.
									break;
								}
								if (chr[9] < 200) {

									set_dir(chr, 640);
								}
								else {
									set_dir(chr, 640, 15360, -16384);
								}
								break;
							case 53:
								chr[1] = 158 + ((chr[9] >> 1) & 1);
						
								if (chr[9] == 60) {
									set_bullet(chr, 50);
								}
								if (chr[10] == 0) {
									// chr[14] pushes against the initial sideways velocity. At the
									// bottom it switches to a rising bounce with gravity 192 per
									// frame.
									chr[4] += chr[14];
								
									if (chr[2] < 1024 || chr[2] > 29696) {
										chr[4] = -chr[4];
									}
									if (chr[3] > 28672) {
										chr[10]++;
										chr[4] = chr[14] > 0 ? -512 : 512;
										chr[5] = -1280;
									}
								} else {
									chr[5] += 192;
									if (chr[3] > 29696) {
										chr[5] = -chr[5];
									}
								}
								break;
							case 54:
								chr[1] = 160 + ((chr[9] >> 1) & 1);
								int phase = chr[9] * 20;
								// Idle before count 16 and after 104. It arcs until 44, fires at
								// 45, holds until 73, arcs the other way until 103, and at 104
								// aims at the player.
								if (chr[9] < 16 || chr[9] > 104) {
									continue;
								}
								if (chr[9] < 45) {
									chr[4] = sin(phase + 64) / 5;
									chr[5] = -sin(phase + 128) / 5;
								} else if (chr[9] == 45) {
									set_bullet(chr, 0);
								} else if (chr[9] < 74) {
								} else if (chr[9] < 104) {
									chr[4] = sin(phase + 64) / 5;
									chr[5] = sin(phase + 128) / 5;
								} else if (chr[9] == 104) {
									set_dir(chr, 819);
								}
								break;
							case 55:
								chr[1] = 162 + ((chr[9] >> 1) & 1);
								// Fires and reverses vertically when within 32 px of the player's
								// y and its position 4 frames ahead crosses the player's x.
								if (chr[10] == 0 && chr[3] + 8192 > player[3] && ((chr[2] + (chr[4] << 2) - player[2])
										^ (chr[2] - player[2])) < 0) {
									chr[10]++;
									set_bullet(chr, 0);
									chr[5] = -chr[5];
								}
								break;
							case 56:
								chr[1] = 164 + (chr[9] & 3);
							
								if (chr[2] < 1024 || chr[2] > 29696) {
									chr[4] = -chr[4];
								}
								if (chr[3] > 28672) {
									chr[5] = -chr[5];
								}
								break;
							case 57:
								chr[1] = 168 + ((chr[9] >> 1) & 1);

								switch (chr[10]) {
								case 0:
									// Waits until it leaves the field, then reverses. If it is
									// then below the player it waits to reach the player's level
									// before reversing sideways and firing.
									if (chr[2] > 1024 && chr[2] < 29696 && chr[3] < 28672) {
										continue;
									}
									chr[10] = chr[3] > player[3] ? 1 : 2;
									chr[4] = -chr[4];
									chr[5] = -chr[5];
									break;
								case 1:
									if (chr[3] > player[3]) {
										continue;
									}
									chr[10]++;
									chr[4] = -chr[4];
									set_bullet(chr, 40);
								}
								break;
							case 67:
								chr[5] += 128;
								break;
							}
							break;
						default:
							switch (chr[0]) {
							case 22:
								// Kind 22, the burst bell, sways with an amplitude that grows with
								// the frame count.
								chr[4] = sin(chr[9] << 3) * chr[9] >> 8;
								break;
							case 23:
								chr[1] = 65 + ((chr[9] >> 1) & 1);
					
								if (chr[2] < 1024 || chr[2] > 29696) {
									chr[4] = -chr[4];
								}
								if (chr[3] > 28672) {
									chr[5] = -chr[5];
								}
								break;
							}
						}
						continue;
					}

					// hit by a shot
					if (chr[0] == 59 || chr[0] == 65) {
					
						// A shot satellite lowers the boss's count so the boss can spawn another.
						// The burst bell scores 15000 with its own popup; the rest score 100 and
						// explode.
						boss[14]--;
					}
					if (chr[0] == 22) {
					
						add_score(15000);
						change_chr(chr, 9);
						chr[1] = 43;
					}
					else {
						add_score(100);
						change_chr(chr, 10);
					}
				}
				
				else if ((chr[8] & 0x20) != 0) { // boss
					// chr[11] is 0 from init_chr, so the boss cannot be hurt until its entry step
					// sets hit points. Every shot touching it this frame is applied in turn.
					if (chr[11] > 0 && over_cnt == 0) {
						int damage;
						while ((damage = check_hit_shot(chr)) > 0) {
							chr[11] -= damage;
							if (chr[11] <= 0) {
								add_score(10000);
								// On death: 10000 points, explosion, screen clear and music off;
								// clear_cnt 32 starts the countdown that game_main turns into the
								// stage-clear screen.
								change_chr(chr, 11);
								total_destruction();
								stop_bgm();
								clear_cnt = 32;
								break;
							}
						}
					}
					// Boss behaviour and spawns stop once the kill countdown runs.
					if (clear_cnt == 0) {
						int[] found;
						switch (chr[0]) {
						case 58:
							// Adds a satellite every 7 frames while fewer than 5 exist, before
							// frame 800.
							if (chr[9] % 7 == 0 && chr[14] < 5 && chr[9] < 800 && (found = search_chr()) != null) {
								chr[14]++;
							
								init_chr(found, 59, 0, -2048);
								found[9] = 192;
								found[8] |= 0x100;
							}
							if (chr[10] == 0) {
								if (chr[9] < 64) {
									break;
								}
								chr[10]++;
								chr[4] = 832;
								chr[5] = 192;
								chr[11] = 40;
							}
							// Springs toward x 60 px by 1/64 of the gap per frame and bounces
							// between y 8 and 40 px.
							chr[4] += (15360 - chr[2]) >> 6;
							if (chr[3] > 10240 || (chr[5] < 0 && chr[3] < 2048)) {									
								chr[5] = -chr[5];
							}
							break;
						case 60:
					
							// Spawning uses an accumulator: each frame adds 24 + difficulty/12,
							// and every time it passes 256 a kind-61 object appears at a random
							// spot (1 in 8 at the bottom edge). At difficulty 48 it adds 28, so
							// one appears every 9 or 10 frames.
							if ((chr[14] += (24 + difficulty / 12)) >= 256 && chr[9] < 800 && (found = search_chr()) != null) {
								chr[14] -= 256;
								init_chr(found, 61, (rnd(104) + 8) << 8, rnd(8) == 0 ? 0x8000 : (rnd(40) + 8) << 8);
								set_dir(found, 640);
								found[8] |= 0x200;
							}
							if (chr[10] == 0) {
								if (chr[3] < 4096) {
									break;
								}
								chr[4] = 320;
								chr[9] = 0;
								chr[11] = 50;
								chr[10]++;
							}
						
							if (chr[2] > 26624 || chr[2] < 4096) {
								chr[4] = -chr[4];
							}
							// Pulled vertically toward y 32 px by 1/32 of the gap per frame; it
							// bounces between x 16 and 104 px.
							chr[5] += (8192 - chr[3]) >> 5;
							break;
						case 62:
						
							// Each overflow releases four kind-63 enemies in columns 12, 44, 76
							// and 108 px. set_enemy starts chr[14] at 256, so the first wave comes
							// at once.
							if ((chr[14] += (5 + (difficulty >> 6))) >= 256 && chr[9] < 800) {
								chr[14] -= 256;
								for (int t = 0; t < 4; t++) {
									if ((found = search_chr()) != null) {
								
										init_chr(found, 63, 3072 + (t << 13), -8);
										found[5] = 320;
										found[8] |= 0x300;
									}
								}
							}
							if (chr[10] == 0) {
								if (chr[3] < 10240) {
									break;
								}
								chr[11] = 60;
								chr[10]++;
							}
							chr[4] += (15360 - chr[2]) >> 6;
							if (chr[3] < 4096 || chr[3] > 20480) {
								chr[5] = -chr[5];
							}
							break;
						case 64:
						
							// Adds a satellite every 5 frames while fewer than 5 exist; its hit
							// points were set when it spawned.
							if (chr[9] % 5 == 0 && chr[14] < 5 && chr[9] < 800 && (found = search_chr()) != null) {
								chr[14]++;
						
								init_chr(found, 65, 0, -2048);
								found[8] |= 0x400;
							}
							chr[4] = (sin(((chr[9] * 3)) >> 2)) / 3;
						
							// wrap around horizontally
							if (chr[2] > 33792) {
								// Same 144 px wrap as its satellites.
								chr[2] -= 36864;
							} else if (chr[2] < -3072) {
								chr[2] += 36864;
							}

							if (chr[9] > 44) {
								
								chr[5] = (sin((chr[9] * 3) >> 1)) >> 5;
							}
							break;
						case 66:
						
							if ((chr[14] += (12 + (difficulty >> 5))) >= 256 && chr[9] < 800) {
								chr[14] -= 256;
								if ((found = search_chr()) != null) {
								
									// Rises from the bottom edge at 120 px and is steered to a
									// random x over 32 frames.
									init_chr(found, 67, rnd(120) << 8, 0x7800);
									found[4] = (((rnd(88) + 16) << 8) - found[2]) >> 5;
									found[5] = -864;
								}
							}

							if (chr[10] == 0) {
								// Descends 2 px a frame to 16 px, then sets its own hit points
								// (boss is this record) and starts its circle about (60, 52) px.
								chr[3] += 512;
								if (chr[3] < 4096) {
									break;
								}
								chr[10]++;
								chr[9] = 58;
								boss[11] = 60;
							}
						
							int phase = chr[9] << 2;
							chr[2] = 15360 + ((sin(phase) * 45) >> 4);
							chr[3] = 13312 - ((sin(phase + 64) * 45) >> 4);

							break;
						}
					}
				} else {
					switch (chr[0]) {
					case 5:
						// The bomb marker turns into kind 12 after 8 frames.
						if (chr[9] > 8) {
							change_chr(chr, 12);
						}
						break;
					case 6: // bell
						// A bell moves itself rather than through flag 1.
						chr[2] += chr[4];
						chr[3] += chr[5];
					
						if (chr[3] > 32768) {
						
							// A visible bell falling off the bottom breaks the chain score.
							if (chr[1] > 0) {
								player[6] = 0;
							}
							chr[0] = -1;
							break;
						}

						if (check_hit_shot(chr) > 0) {
						
							// The 31st hit turns it into the burst bell. Other hits kick it up and
							// toward the centre.
							if (++chr[10] >= 31) {
								change_chr(chr, 22);
								chr[4] = 0;
								chr[5] = 0x100;
								break;
							} else {
							
								chr[4] = chr[2] < 15360 ? 64 : -64;
								chr[5] = -640;
								if (chr[10] % 5 != 0) {
									chr[14] = 0;
								} else {
									// every fifth hit the bell changes colour
									int lvl = (((chr[10] / 5) - 1) & 3) + 1;
								
									// Every fifth hit steps the colour 1,2,3,4,1,2 (5 hits give 1,
									// 20 give 4, 25 give 1). Colour 2 is skipped to 0 if the power
									// shot is held, and 3 or 4 if followers or the shield are
									// active.
									chr[14] = lvl == 2 && player[7] == 1 || lvl >= 3 && (tb_num > 1 || player[12] > 0) ? 0 : lvl;
								}
							}
						}
						bell_num++;
						if (chr[10] > 0) {
							// Gravity of 48 per frame, capped at 1408. The pattern is 19 +
							// 3*colour plus the ping-pong frame; before the first hit it keeps its
							// spawn pattern.
							chr[5] += 48;
							if (chr[5] > 1408) {
								chr[5] = 1408;
							}
							chr[1] = 19 + (chr[14] * 3) + loop_pat[(chr[9] >> 1) & 3];
						}
						break;
					
					case 7:
						chr[1] = 34 + ((chr[9] >> 3) & 1);
						break;
					case 8:
						chr[1] = (chr[9] & 6) != 0 ? 36 : 37;
					
						// The recovery object rides on the player for 12 frames after pickup, then
						// flies up. If the player dies before that, it is launched at once.
						if (chr[10] < 2 && player[10] == 3) {
							chr[10] = 2;
							chr[5] = -2048;
						}
					
						if (chr[10] == 1) {
							chr[2] = player[2];
							chr[3] = player[3];

							if (chr[9] == 12) {
								chr[10]++;
								chr[5] = -2048;
							}
						}
						break;
					case 9:
						if (chr[9] > 20) {
							chr[0] = -1;
						}
					
						break;
					
					case 10:
						chr[1] = chr[9] == 2 ? 47 : 46;
						if (chr[9] > 7) {
							chr[0] = -1;
						}
					
						break;
					case 11:
						chr[1] = chr[9] == 3 ? 48 : 47;
						if (chr[9] > 8) {
							chr[0] = -1;
						}
					
						break;
					case 12:
						chr[1] = chr[9] == 2 ? 49 : 50;
						if (chr[9] > 7) {
							chr[0] = -1;
						}
					
						break;
					case 67:
						if (chr[9] == 20) {
						
							chr[1]++;
						} else if (chr[9] == 32) {
							// At count 32 it stops rising and heads toward the player's x plus a
							// random offset over 20 frames. Flags 1287 (0x507) switch on movement,
							// shooting and contact and put it in group 1280, where kind 67 falls
							// under gravity.
							chr[4] = (((player[2] < chr[2] ? rnd(16) : -rnd(16)) << 8) + player[2] - chr[2]) / 20;
							chr[5] = 0;
							chr[8] = 1287;
							chr[1]++;
						}
						break;
					}
				}
			}
		}
		for (int i = 0; i < 8; i++) {
			int[] chr = ground[i];
			if (chr[0] < 0) {
				continue;
			}
			chr[9]++;
			// Ground objects scroll at the same 120 per frame as view_y and are removed past 128
			// px.
			if ((chr[3] += 120) > 32768) {
				chr[0] = -1;
				continue;
			}
			switch (chr[0]) {
			case 9:
				if (chr[9] > 20) {
					chr[0] = -1;
				}
				break;
			case 13:
				if (chr[10] > 0) {
					if (--chr[10] == 2) {
						set_bullet(chr, 0);
					}
				} else if (chr[9] == 80) {
					// The turret counts down from 11 after frame 80 and fires at 2; the other two
					// fire once per 110- or 90-frame cycle.
					chr[10] = 11;
				}
				chr[1] = 51 + ((chr[10] >> 1) & 1);
				break;
			case 14:
				int phase = chr[9] % 110;
				if (phase == 104) {
					set_bullet(chr, 0);
				}
				chr[1] = phase < 102 ? 53 : 54;
				break;
			case 15:
				phase = chr[9] % 90;
				if (phase == 82) {
					set_bullet(chr, 0);
				}
				chr[1] = phase < 74 ? 55 : (phase < 78 || phase > 85 ? 56 : 57);
				break;
			}

		}
	}
	
	/**
	 * Sets velocity toward a target at roughly the given speed. n is the squared distance over
	 * speed squared, and its integer square root (eight Newton steps) divides the deltas. Example:
	 * dx 30720, dy 0, speed 768 gives n 1600 and root 40, so vx is 768. Both squares are int, so
	 * the deltas must stay small enough for their sum to fit.
	 */
	private static void set_dir(int[] chr, int speed, int targetX, int targetY) {
		int dx = (targetX - chr[2]);
		int dy =(targetY - chr[3]);
		int speed_d = speed * speed;
		int n = (dx * dx + dy * dy) / speed_d;
		
		// integer square root by Newton iteration
		int root = n + 1 >> 1;
		// A root of 0 means the target is closer than one step; the record then falls straight
		// down at speed.
		for (int k = 0; k < 8; k++) {
			if (root == 0) {
				chr[4] = 0;
				chr[5] = speed;
				return;
			}
			root = root + n / root >> 1;
		}
		if (root > 0) {
			chr[4] = dx / root;
			chr[5] = dy / root;
		} else {
			chr[4] = 0;
			chr[5] = speed;
		}
	}

	
	private static void set_dir(int[] chr, int spd) {
		set_dir(chr, spd, player[2], player[3]);
	}

	/**
	 * Fires only when difficulty exceeds lim + 32*member, the shooter is inside 0..120 px on both
	 * axes, it is more than 24 px from the player on some axis, and a slot is free. Example: lim
	 * 50, member 1 needs difficulty above 82.
	 */
	private static void set_bullet(int[] chr, int lim) {
		int[] bullet = search_chr();
		int ex = chr[2];
		int ey = chr[3];
		if (difficulty > lim + (chr[12] << 5) && ex > 0 && ex < 0x7800 && ey > 0 && ey < 0x7800 && (ex < player[2] - 6144 || ex > player[2] + 6144 || ey < player[3] - 6144 || ey > player[3] + 6144) && bullet != null) {
			init_chr(bullet, 21, ex, ey); 
			set_dir(bullet, 768);
		}
	}

	private static int sin(int x) {
		// 256 units make a full turn; the second half reuses the first with its sign flipped, and
		// adding 64 gives the matching cosine.
		x &= 255;
		return x < 128 ? sin_table[x] : -sin_table[x - 128];
	}

	private static void total_destruction() { 

		for (int i = 0; i < 32; i++) {
			int[] chr = enemy[i];
			if (chr[0] < 0) {
			} else if (chr[0] == 21 || chr[0] == 67 || (chr[8] & 2) != 0) {
				change_chr(chr, 10);
			}
		}
	}

	private static void move_shot() {

		for (int i = 0; i < 6; i++) {
			int[] chr = shot[i];
			if (chr[0] < 0) {
				// A slot used by a hit is set to -3 and stays unavailable for two frames.
				if (chr[0] < -1) {
					chr[0]++;
				}
				continue;
			}
			chr[2] += chr[4];
			chr[3] += chr[5];
			// Shots are removed above -4 px or outside x -8..128 px.
			if (chr[3] < -1024 || chr[2] < -2048 || chr[2] > 32768) {
				chr[0] = -1;
			}
		}
		for (int i = 0; i < 2; i++) {
			int[] chr = bomb[i];
			if (chr[0] < 0) {
				continue;
			}

			chr[2] += chr[4];
			chr[3] += chr[5];

			if (++chr[9] == 8) { // bomb lands after 8 frames
				int side = chr[14];
				// The landing count mod 25 picks the result: 6 gives the spread item (unless
				// already held), 15 the clear-screen item, 0 an extra life, otherwise a bonus (17
				// for kind 14 targets, else 16).
				int step = (++ground_cnt) % 25;
				chr[0] = -1;
				add_score(500);
				int[] target = bomb_target[side];
				
				change_chr(target,
						step == 6 && player[7] != 2 ? 18 : step == 15 ? 19 : step == 0 ? 20 : target[0] != 14 ? 16 : 17);
				bomb_target[side] = null;
			}
		}
	}

	/**
	 * Tests the record's box against each live shot; a shot counts by its x span and its y point.
	 * Only the first hit is consumed, returning 2 for kind 3 and 1 otherwise, or 0 when none hits.
	 */
	private static int check_hit_shot(int[] chr) {
		int left = chr[2] - chr[6];
		
		int top = chr[3] - chr[7];
		int right = chr[2] + chr[6];
		int bottom = chr[3] + chr[7];

		for (int i = 0; i < 6; i++) {
			int[] shot = TwinBee.shot[i];

			if (shot[0] >= 0 && shot[2] + shot[6] > left && shot[2] - shot[6] < right && shot[3] > top && shot[3] < bottom) {
				int power = shot[0] == 3 ? 2 : 1;
				shot[0] = -3;
				return power;
			}
		}
		return 0;
	}

	private void set_enemy() {

		// Stages repeat content every five; difficulty carries the loop count.
		int stage_index = stage % 5;

		// Waves and map objects come only while more than 80 px of map remain; below that, the
		// branches below stop the music, start the boss music and spawn the boss in turn.
		if (view_y > 20480) {
			if (--enemy_cnt == 0) {
				int id = (enemy_apr[appear_cnt++] & 0xff);
		
				// enemy_pat holds 4 bytes per kind from id 24: count, spawn stagger, speed/16 and
				// x in pixels. The x is mirrored to the player's half, so the wave enters on the
				// player's side.
				int p = (id - 24) << 2;
				int x = (player[2] > 15360 ? enemy_pat[p + 3] : 120 - enemy_pat[p + 3]) << 8;

				for (int member = 0; member < enemy_pat[p]; member++) {
					int[] chr;
					if ((chr = search_chr()) != null) {
				
						init_chr(chr, id, x, 0);
						// Starts just above the top edge by its own half height.
						chr[3] = -chr[7];
				
						if (enemy_pat[p + 2] > 0) {
							set_dir(chr, enemy_pat[p + 2] << 4);
						}
						chr[12] = member;
						// Members spawn together but wait member*stagger frames before moving.
						chr[13] = member * enemy_pat[p + 1];
						chr[8] |= (stage_index + 1) << 8;
					
						switch (stage_index) {

						case 0:
							switch (id) {
							case 26:
								chr[2] = 2048 + (member * 13312);
								set_dir(chr, 768);
						
								break;
							case 29:
								chr[2] = 3840 + (member * 7680);
								chr[5] = 384;
						
								chr[13] = rnd(10);
							
								chr[9] = rnd(16);
								break;
							}
							break;
						case 1:
							switch (id) {
						
							case 30:
							
								chr[14] = player[3] - 8192;
						
								break;
							case 31:
								chr[5] += 128;
						
								chr[14] = chr[4];
							
								break;
							case 32:
							
								chr[12] *= 40; 
							
								break;
							case 33:
								chr[4] += chr[2] < 15360 ? 192 : -224;
					
								break;
							case 34:
							
								chr[4] = chr[2] < 15360 ? 896 : -896;
							
								chr[5] = 192;
							
								break;
							case 35:
					
								chr[2] = player[2] < 15360 ? 23040 - (member * 5120) : 7680 + (member * 5120);
					
								set_dir(chr, 640, player[2], player[3] + 4096);
						
								chr[14] = -chr[4];
								chr[15] = -chr[5];
								chr[13] = rnd(16);
							
								break;
							}
							break;

						case 2:
							switch (id) {

							case 36:
								chr[14] = chr[2] < 15360 ? -1 : 1;
					
								break;
							case 37:
							
								chr[4] -= 1376;
							
								break;
							case 38:
					
								chr[5] = 512;
							
								break;
							case 39:
							
								chr[2] = rnd(88) + 16 << 8;
							
								set_dir(chr, 768);
							
								break;
							case 40:
							
								chr[2] = 2048 + ((member & 1)) * 26624;
					
								chr[5] = 384;
							
								chr[13] = ((member >> 1)) * 12;
							
								break;
							case 41:
							
								chr[2] = rnd(88) + 16 << 8;
						
								chr[5] = 640;
							
								break;
							}
							break;

						case 3:
							switch (id) {

							case 42:
							
								chr[2] = rnd(104) + 8 << 8;
							
								set_dir(chr, 704, player[2], player[3] + 8192);
						
								break;
							case 43:
								if ((member & 1) == 0) {
					
									chr[2] = 0x8000;
						
									chr[4] = -448;
						
									chr[3] = 15360;
							
								} else {
							
									chr[2] = -2048;
									chr[4] = 448;
							
									chr[3] = 7680;
						
								}
							
								chr[5] = -864;
					
								break;
							
							case 45:
							
								chr[2] = 10240 + ((member & 1)) * 10240;
						
								set_dir(chr, 384, player[2], player[3] - 4096);
						
								chr[14] = player[2] < 15360 ? 16 : -16;
								chr[13] = (member >> 1) * 10;
						
								break;
							case 46:
								chr[2] = 0x4000;
								chr[3] = 1024;
						
								break;
							case 47:
							
								chr[2] = 2048 + ((member & 1)) * 26624;
							
								set_dir(chr, 640);
						
								break;

							}
							break;
						case 4:
							switch (id) {

							case 48:
							
								if (rnd(2) == 0) {
					
									chr[2] = -2048;
							
									chr[4] = 512;
						
								} else {
							
									chr[2] = 0x8000;
									chr[4] = -512;
						
								}
							
								chr[3] = 20 + member * 14 + rnd(14) << 8;
						
								chr[13] = rnd(25);
							
								break;
							case 49:
								chr[2] = -2048;
							
								chr[3] = (member & 1) == 0 ? 16640 : 8960;
							
								chr[4] = 682;
							
								break;
							case 50:
							
								chr[2] = rnd(104) + 8 << 8;
						
								chr[4] = player[2] < 15360 ? -640 : 640;
								
								chr[5] = 640;
							
								break;
							case 51:
							
								chr[2] = 3840 + (member * 7680);
						
								set_dir(chr, 704, player[2], player[3] + 4096);
						
								chr[13] = rnd(16);
							
								break;
							case 52:
							
								chr[2] = 7680 + (member * 7680);
						
								set_dir(chr, 640);
							
								chr[13] = rnd(15);
							
								break;
							case 53:
						
								if (chr[2] < 15360) {
					
									chr[4] = 1280;
									chr[14] = -192;
						
								} else {
							
									chr[4] = -1280;
									chr[14] = 192;
						
								}
							
								chr[5] = 512;
							
								break;
							case 54:
							
								chr[4] = 709;
						
								chr[5] = 409;
							
								break;
							case 55:
							
								set_dir(chr, 768, player[2], player[3] + 4096);
						
								break;
							case 56:
								chr[2] = rnd(104) + 8 << 8;
								chr[4] = player[2] < 15360 ? -640 : 640;
						
								chr[5] = 640;
							
								break;
							}
							break;
						}
					}
				}
				// Example: difficulty 48, stage index 2, level 1 gives 34 + 24 + 2 - 1 = 59 frames
				// to the next wave.
				enemy_cnt = 34 + (2400 / (difficulty + 50)) + stage_index - level;
		
				// A zero id ends the list, which then starts over.
				if (enemy_apr[appear_cnt] == 0) {
					appear_cnt = 0;
				}
			}

			// fixed objects placed along the map
			while ((view_y >> 8) <= (fixed_y << 3) + 2) {
			
				// Places each map object whose row the scroll has reached; one frame may place
				// several.
				byte kind = fixed_pat[fixed_p++];
		
				int x = fixed_pat[fixed_p++] << 8;
				fixed_y -= fixed_pat[fixed_p++] & 0xff;
				if (kind == 7) {
					int[] found;
		
					if ((found = search_chr()) != null) {
						init_chr(found, 7, x, -2048);
						found[5] = 256;
					}
		
					// A bell may come with each kind-7 object. The chance falls as view_y
					// approaches the stage end, and fewer than 2–4 bells may be on screen, counted
					// by move_enemy as bell_num.
					if (rnd(120 + (stage_index << 4)) < view_y >> 11 && rnd(3) + 2 > bell_num && ((found = search_chr()) != null)) {
					
						init_chr(found, 6, x, -2048);
						found[5] = 256;
					}
				} else {
					for (int i = 0; i < 8; i++) {
						int[] chr = ground[i];
						if (chr[0] < 0) {
							// Placed just above the top, aligned to the scroll's sub-row so it
							// moves in step with the map. Kinds other than 13 start at count 30,
							// which shifts their fire cycles.
							init_chr(chr, kind, x, -1984 - (view_y & 127));
						
							if (chr[0] != 13) {
								chr[9] = 30;
							}
						
							break;
						}
					}
				}
			}
			return;
		} else if (boss_bgm == 0 && view_y < 17920) {
	
			// Below 70 px of map the stage music stops; below 60 px the boss music starts, unless
			// the game is ending.
			if (soundflag == 1) {
				try {
					soundPlayer.stop();
					soundPlayer.deallocate();
					soundPlayer.close();
				} catch (Exception e) {
				}
			}

			boss_bgm++;
		} else if (boss_bgm == 1 && view_y < 15360 && over_cnt == 0) {
			if (soundflag == 1) {
	
				try {
					songName = "boss.mid"; 
					songLoop = -1;
		
					soundPlayer = Manager.createPlayer(getClass().getResourceAsStream(songName),"audio/midi");

					soundPlayer.deallocate();
					soundPlayer.prefetch();
					soundPlayer.setLoopCount(songLoop);

					soundPlayer.start();

					System.gc();
				} catch (Exception e) {
				
					System.out.println("Sound Boss!"+e);
				}
			}
			boss_bgm++;
		} else if (boss == null && view_y == 0 && (boss = search_chr()) != null) {
		
				// Spawns once per stage when the scroll hits 0; init_stage resets boss to null.
				switch (stage_index) {
			case 0:
				init_chr(boss, 58, 15360, -3072);
				break;
			case 1:
				init_chr(boss, 60, 10240, -3072);
				boss[5] = 384;
				break;
			case 2:
				init_chr(boss, 62, 5120, -3072);
				boss[5] = 320;
				boss[14] = 256;
			
				break;
			case 3:
				init_chr(boss, 64, 15360, -3072);
				boss[5] = 256;
				boss[11] = 60;
			
				break;
			case 4:
				init_chr(boss, 66, 8448, -3072);
				break;
				}
		}
	}

	private static void add_score(int s) {
		// extra life at 50000 and every 150000 after, up to 950000
		if (score < 950000 && (score + s + 100000) / 150000 > (score + 100000) / 150000) {
			
			// An extra life is given each time the score crosses 50000, 200000, 350000 and so on,
			// until the score reaches 950000. Example: 49900 + 500 moves (score+100000)/150000
			// from 0 to 1.
			rest++;
		}
	
		score += s;
		
		if (score > 99999999) {
		
			// The cap keeps the score within 8 digits for str_val8 and draw_score.
			score = 99999999;
		}
	}

	private static void init_chr(int[] chr, int cno, int x, int y) {
		// Clears all 16 slots first, so velocity, timers and hit points start at 0 unless the
		// caller sets them.
		for (int i = 0; i < 16; i++) {
			chr[i] = 0;
		}
		change_chr(chr, cno);
		chr[2] = x;
		chr[3] = y;
	}

	private static void change_chr(int[] chr, int cno) {
		chr[0] = cno;
		// Reloads size, pattern and flags for the new kind and restarts the frame counter.
		// Position and velocity are kept, so a record can turn into an explosion in place.
		int p = cno << 2;
		chr[1] = chr_data[p++] & 0xff;
		chr[6] = chr_data[p++] << 7;
	
		chr[7] = chr_data[p++] << 7;
	
		chr[8] = chr_data[p++];
	
		chr[9] = 0;
		
	}

	private static int[] search_chr() {
		// Returns the first free slot, or null when all 32 are used; every caller skips its spawn
		// on null.
		for (int i = 0; i < 32; i++) {
			if (enemy[i][0] < 0) {
				return enemy[i];
			}
		}
		return null;
	}

	private static void init_player() {
		// Respawns at the bottom (128 px) at the current x in phase 0. Zeroing also clears the
		// shot upgrade, chain, shield and recovery count and restores both arms.
		init_chr(player, 0, player[2], 32768);
		player[4] = 512;
		tb_num = 1;
	}

	private static void init_stage(int s) {

		// File 13 holds 9 shared sheets, then 6 for stage 0 and 4 for each later stage. The skip
		// counts jump to the right group, which is loaded into sheets 9 and up.
		int stage_index = s % 5;
		do {
			file_open(13);
		
			if (stage_index == 0) {
				skip_resource(9);
			} else {
				skip_resource(15 + ((stage_index - 1) * 4));
			}
			for (int i = 9; i < (stage_index == 0 ? 15 : 13); i++) {
				img_sprite[i] = load_divide_image();
			}
		} while (!file_close());

		do {
			// Each stage file holds four resources, read in this order.
			file_open(5 + stage_index);

			map_data = load_resource();

			map_pat = load_resource();

			fixed_pat = load_resource();

			enemy_apr = load_resource();

		} while (!file_close());

		// Stage index 2 uses map image 4 and the others 3; the image is reloaded only when this
		// changes.
		int map_no = stage_index != 2 ? 3 : 4;
		if (map_file != map_no) {
			map_file = map_no;
			do {
				file_open(map_no);
				img_map = load_image();

			} while (!file_close());
		}
		System.gc();

		// map_data has two bytes per 8-px row, so the first view shows the last 16 rows. Example:
		// 200 bytes give 100 rows and view_y (100-16)*2048-1 = 172031.
		view_y = ((map_data.length / 2) - 16) * 2048 - 1;

		appear_cnt = 0;

		fixed_p = 1;

		// The first byte of fixed_pat is the gap before the first object, which is why reading
		// starts at index 1.
		fixed_y = 300 - (fixed_pat[0] & 0xff);
	
		// 64 frames pass before the first wave.
		enemy_cnt = 64;
	
		boss = null;
		boss_bgm = 0;

	}

	private static void ReleaseImage(){
		// Drops only the menu images; the in-game screens still use img_stage, img_score,
		// img_hiscore and img_pause.
		try{
		img_back=null;
		img_diffcult=null;
		img_easy=null;
		img_hard=null;
		img_normal=null;
		img_help=null;
		img_helptext=null;
		img_off=null;
		img_on=null;
		img_option=null;
		img_sound=null;
		img_start=null;
		System.gc();
		} catch (Exception e) {}
		
	}
	
	private static void init_game() {
		score = 0;
		rest = 2;
		over_cnt = 0;
		
		pause_flag=false;
		// Starts the ship at the horizontal centre, 60 px.
		player[2] = 15360;
		
		init_player();
	
		player[6] = 0;
	
		bomb_target[0] = null;
		bomb_target[1] = null;
		ground_cnt = 0;

		clear_chr(shot);
		clear_chr(bomb);
		clear_chr(enemy);
		clear_chr(ground);
	
		// Forces init_stage to load a map image for the first stage.
		map_file = -1;
	}

	private static void clear_chr(int[][] chrs) {
		for (int i = 0; i < chrs.length; i++) {
			chrs[i][0] = -1;
		}
	}

/**
 * On a full redraw every row buffer is marked stale, and the intro and clear states draw the score
 * screen. During play the map and fade are drawn, then ground objects, ships (player last so it is
 * on top), arms, shield, bombs, enemies, shots and the status overlays.
 */
private static void draw_game() {
		
		if( draw_flag )
		{
			for( int i = 0; i < 17; i++ )
			{
				map_buf[i] = -1;
			}
			if( stat_cnt==1||stat_cnt==2 || stat_cnt==5 )
			{
				draw_clear();
			}
			
			draw_flag = false;
		
		}
		if( stat_cnt==4 )
		{
			draw_map();
		
			if( clear_cnt != 0 )
			{
				// Fade steps: a positive clear_cnt (32 down to 1) covers squares in its last 16
				// frames; -16..-1 maps to 0..15, uncovering them.
				draw_tile( clear_cnt > 0 ? clear_cnt : 16 + clear_cnt );	
			}
		}
		draw_chr( ground );
		for( int i = tb_num - 1; i >= 0; i-- )
		{
			draw_chr( twinbee[i] );
		}
		// player[1] is 13 or 14 while dying, which hides the arms.
		if( player[8] >= 0 && player[1] == 1 )
		{
			int pat;
			int dx;
			int dy;
			if( player[8] < 16 )
			{
				// The left arm's pattern and offset follow bomb 1: idle, just launched (count 0),
				// count 1, and later.
				if( bomb_target[1] == null )
				{
					pat = 2;
					
					dx = -1536;
					
					dy = -512;
				
				}
				else if( bomb[1][9] == 0 )
				{
					pat = 4;
					
					dx = -1536;
					
					dy = 512;
					
				}
				else if( bomb[1][9] == 1 )
				{
					pat = 6;
					
					dx = -2048;
					
					dy = -256;
						
				}
				else
				{
					pat = 8;
					
					dx = -1024;
					
					dy = -1280;
					
				}
				draw_pattern( pat, player[2] + dx, player[3] + dy );
			}
			{
				if( bomb_target[0] == null )
				{
					pat = 3;
				
					dx = 1792;
					
					dy = -512;
					
				}
				else if( bomb[0][9] == 0 )
				{
					pat = 5;
				
					dx = 1792;
					
					dy = 512;
				
				}
				else if( bomb[0][9] == 1 )
				{
					pat = 7;
					
					dx = 2304;
					
					dy = -256;
					
				}
				else
				{
					pat = 9;
					
					dx = 1280;
					
					dy = -1280;
					
				}
				draw_pattern( pat, player[2] + dx, player[3] + dy );
			}
			// Drawn 40 px ahead once the player is past the entry phase.
			if( scope_flag && player[10] > 0 )
			{
		
				draw_pattern( 18, player[2], player[3] - 10240 );
			}
		}
		
		if( player[12] > 0 )
		{
			draw_pattern( 11, player[2] - 2560, player[3] - 256 );
		
			draw_pattern( 12, player[2] + 2816, player[3] - 256 );
		}
	
		draw_chr( bomb );

		draw_chr( enemy );

		draw_chr( shot );
		
			draw_score(); 
	
		for( int i = 0; i < rest; i++ )
		{
			// One icon per spare life, 8 logical px apart.
			g.drawImage( img_sprite[3][32], (i << 3) * 3 / 2, 163, Graphics.LEFT|Graphics.TOP);
		}
		if( over_cnt > 0 )
		{
	
			draw_pattern( 45, 15360, 15360 );
		}
	
		if(pause_set==true&&stat_cnt==4)
			 {
									
				g.drawImage(img_pause, 64, 66, Graphics.LEFT|Graphics.TOP);
							
						}
}

	private static void draw_score() {
		
		int score = TwinBee.score;
		
		int x = 108;
		do {
			// Digits go right to left from x 108, 8 px apart; do/while draws one digit for a score
			// of 0.
			g.drawImage( img_sprite[3][22 + (score % 10)], x * 3 / 2, 3, Graphics.LEFT|Graphics.TOP );
			score /= 10;
			x -= 8;
		} while( score > 0 );
		draw_pattern( 44, 8192, 1536 );
	}

	private static void draw_clear() {
		
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, 180, 180 );
	
		g.drawImage(img_stage, 64, 33, Graphics.LEFT|Graphics.TOP);
	
		g.drawImage(img_score, 20, 65, Graphics.LEFT|Graphics.TOP);
		
		g.drawImage(img_hiscore, 20, 102, Graphics.LEFT|Graphics.TOP);
		
			draw_string( 0xffffff, str_val8(score),70,45);
			draw_string( 0xffffff, str_val8(hi_score[level]), 70,70);
				System.gc();		
	}

	private static String str_val8( int num ) {
		// Pads to nine characters for up to eight digits: each of seven divisions that reaches 0
		// adds a space. 1234 gives 4 extra spaces; 0 gives 7.
		String str = " "+num;
		for( int i = 0; i < 7; i++ ) {
			num /= 10;
			if( num == 0 ) {
				str = " "+str;
			}
		}
		return str;
	}

	private static void draw_tile( int i ) {
		// order gives the step at which each square of the 4x4 grid of 30-px squares is covered:
		// square j is filled while order[j] >= i.
		int[] order = { 3, 4, 5, 6, 2, 13, 14, 7, 1, 12, 15, 8, 0, 11, 10, 9 };
		g.setColor( 0x000000 );
		for( int j = 0; j < 16; j++ ) {
			if( order[j] >= i ) g.fillRect( (j & 3) * 30 * 3 / 2, (j >> 2) * 30 * 3 / 2, 45, 45 );
		}
	}

	/**
	 * map_data holds byte pairs per 8-pixel row: a pattern row and a buffer slot (below 17).
	 * map_buf records which pattern each img_bg buffer holds, so a buffer is redrawn only when
	 * that changes. draw_game resets map_buf to -1 to force a full redraw.
	 */
	private static void draw_map() {
		// Two map bytes per 8-px row. i starts at minus the sub-row pixel offset so partly
		// scrolled rows are drawn. Example: view_y 172031 gives j 166 and a start of -7.
		int j = (view_y >> 11) << 1;
	
		for( int i = -((view_y >> 8) & 7); i < 120; i += 8 ) {
			byte pat_row = map_data[j++];
			
			byte slot = map_data[j++];
		
			// redraw the row buffer only when its map row changed
			if( map_buf[slot] != pat_row ) {
				map_buf[slot] = pat_row;
			
				// Each map pattern row holds 15 chip bytes (120 px / 8), so pattern row pat_row starts
				// at pat_row*15 in map_pat.
				int p = pat_row * 15;
				// Each chip is copied into the shared mapChip and drawn before the next call
				// overwrites it.
				Graphics graphics = img_bg[slot].getGraphics();
				for( int x = 0; x < 120; x += 8 ) {
			
					graphics.drawImage(getMapImage(map_pat[p++]&255), x*3/2, 0, Graphics.LEFT|Graphics.TOP );
				}
				
			}
			
			g.drawImage( img_bg[slot], 0, i*3/2, Graphics.LEFT|Graphics.TOP );
			
		}
		
	}
    public static Image mapChip = Image.createImage( 12, 12 );

	/**
	 * img_map is a sheet 16 chips wide of 8-px chips. Chip i is at column i&15 and row i>>4, drawn
	 * into the one reused 12x12 image; null is returned if drawing throws.
	 */
	public static Image getMapImage(int i) {
		try {  
			mapChip.getGraphics().drawImage(img_map,-((i&15)<<3)*3/2,(-(i>>4)<<3)*3/2,Graphics.LEFT|Graphics.TOP);  
		} catch (Exception e) {
			return null;
		}
		return mapChip;
	}
	
	private static void draw_chr( int[] chr ) {
		// A pattern of 0 marks a live but hidden record.
		if( chr[0] >= 0 && chr[1] > 0 )
		{
			draw_pattern( chr[1], chr[2], chr[3] );
		}
	}

	private static void draw_chr( int[][] chrs ) {
		for( int i = 0; i < chrs.length; i++ ) {
			int[] chr = chrs[i];
			if( chr[0] < 0 ) continue;
			if( chr[1] > 0 ) {
				draw_pattern( chr[1], chr[2], chr[3] );
			}
		}
	}

	private static void draw_pattern( int pat, int x, int y ) {
		
		// pat_data has two bytes per 1-based pattern: sheet and frame. Sheets 9 and above are
		// folded into the six stage slots, so 17 maps to 11. Positions are rounded to the nearest
		// pixel, scaled by 3/2 and centred.
		int p = (pat-1) << 1;
		int sheet = pat_data[p];
		if( sheet >= 9 ) {
			sheet -= 9;
			sheet %= 6;
			sheet += 9;
		}
		byte frame = pat_data[p + 1];
		g.drawImage(img_sprite[sheet][frame], (x+128>>8)*3/2, (y+128>>8)*3/2,Graphics.HCENTER | Graphics.VCENTER);
				
	}

	public static void Set_SE(int num, int index) {}
	void defplayer(){
		try{
			// Each state check reads the player again, so a started player steps through stop,
			// deallocate and close in one call.
			if(soundPlayer!=null)
			{  
				
				//音楽再生中の場合、いったん停止させる  
		            if(soundPlayer.getState()==Player.STARTED)  
		            {  
		            	soundPlayer.stop();  
		            }     			
				if(soundPlayer.getState()==Player.PREFETCHED)  
		        {  
					soundPlayer.deallocate(); 
		        }
	            if( soundPlayer.getState()==Player.REALIZED||  
		        	soundPlayer.getState()==Player.UNREALIZED)  
		        {
	            	soundPlayer.close();
	            }
			} 

		}
		catch(MediaException me){}
		
	}
	void reset(){
		soundPlayer=null;
	}
}
