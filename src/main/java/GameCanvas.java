/*
 * Acts as a full-screen canvas that passes painting and key input to a GameCanvas2, and holds the
 * game's static lookup tables and drawing helpers. Each unpaused paint clips to canvasWidth by
 * canvasHeight, stores the Graphics in currentGraphics and calls game.paintGame. Key codes are
 * looked up in keyCodes and keyActions and sent to GameCanvas2.onKey, with 1 for a press and 2 for
 * a release. Hiding the canvas sets the shared paused flag, so paint draws a pause screen until a
 * nonzero key press clears it. loadImages fills the shared images array from one row of
 * imageGroups, and the two image helpers draw part of an image by replacing the clip for a while.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {

	/**
	 * Set on the Graphics at the start of every unpaused paint, so game drawing begins with this
	 * font.
	 */
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Used by the pause screen in this class.
	 */
	public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public GameCanvas2 game;
	/**
	 * Static copy of the Graphics passed to the latest unpaused paint; a Graphics given to paint
	 * is only meant for use during that call.
	 */
	public static Graphics currentGraphics;

	/**
	 * Size of the clip that paint sets before drawing the game; the pause screen uses getWidth and
	 * getHeight instead.
	 */
	public static int canvasWidth = 128;
	public static int canvasHeight = 128;

	/**
	 * Static, so every instance shares it; hideNotify sets it and a nonzero key press clears it.
	 */
	public static boolean paused = false;
	/**
	 * loadImages replaces the whole array, and slot i holds the image for imageGroups[type][i],
	 * not imagePaths[i].
	 */
	public static Image[] images;

	/**
	 * Counts only unpaused paints and rises after paintGame returns; nothing here resets it.
	 */
	public static int paintCount = 0;

	/**
	 * This array and keyActions run in parallel: keyCodes[i] sends keyActions[i]. Both must keep
	 * the same length (18). -1 to -7 are device keys, then come '*' and '0' to '9'. Several keys
	 * share an action; for example, -1 and '2' both send 1, and -5 and '5' both send 18.
	 */
	public static final int[] keyCodes = new int[] { -1, -2, -3, -4, -5, -6, -7, KEY_STAR,
			KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7,
			KEY_NUM8, KEY_NUM9 };

	public static final byte[] keyActions = new byte[] { 1, 2, 3, 4, 18, 6, 7, 12, 13,
			14, 1, 16, 3, 18, 4, 20, 2, 22 };

	public static String[] imagePaths = { "/res/all.png", "/res/caojun.png",
			"/res/chengshi.png", "/res/gongsilogo.png", "/res/item.png",
			"/res/sp.png", "/res/sp.png", "/res/menu.png", "/res/mon.png",
			"/res/num.png", "/res/sanguo4npc.png", "/res/sanguo4wenguan.png",
			"/res/sanguo4wuguan.png", "/res/shanzei.png", "/res/yewai.png",
			"/res/40.png", "/res/jineng.png", "/res/wangjizhandou.png",
			"/res/zhaoyunzhandou.png", "/res/zhugezhandou.png",
			"/res/hp.png", "/res/hp.png" };

	/**
	 * Each row is a set of indexes into imagePaths that loadImages loads together; row 0 loads
	 * menu.png, mon.png, sp.png, gongsilogo.png and 40.png from /res into images[0] to images[4].
	 * Every value is below 22, the length of imagePaths.
	 */
	public static byte[][] imageGroups = new byte[][] { { 7, 8, 5, 3, 15 },
			{ 7, 4, 9, 0, 10, 14, 2 },
			{ 7, 4, 9, 0, 1, 11, 12, 13, 16, 17, 18, 19 } };

	public final static short[][] frameRects = new short[][] { { 0, 0, 16, 16 },
			{ 16, 0, 16, 16 }, { 32, 0, 16, 16 }, { 0, 16, 16, 16 },
			{ 48, 0, 16, 16 }, { 64, 0, 16, 16 }, { 224, 16, 16, 16 },
			{ 80, 16, 16, 16 }, { 128, 16, 16, 16 }, { 144, 0, 16, 16 },
			{ 128, 0, 16, 16 }, { 112, 0, 16, 16 }, { 80, 0, 16, 16 },
			{ 96, 0, 16, 16 }, { 192, 0, 16, 16 }, { 176, 0, 16, 16 },
			{ 160, 0, 16, 16 }, { 144, 16, 16, 16 }, { 176, 16, 16, 16 },
			{ 160, 16, 16, 16 }, { 112, 16, 16, 16 }, { 96, 16, 16, 16 },
			{ 64, 16, 16, 16 }, { 208, 0, 16, 16 }, { 208, 16, 16, 16 },
			{ 224, 0, 16, 16 }, { 32, 16, 16, 16 }, { 48, 16, 16, 16 },
			{ 16, 16, 16, 16 }, { 192, 16, 16, 16 }, { 50, 32, 16, 16 },
			{ 34, 32, 16, 16 }, { 81, 32, 16, 16 }, { 113, 32, 16, 16 },
			{ 97, 32, 16, 16 }, { 66, 32, 16, 16 }, { 18, 32, 16, 16 },
			{ 161, 32, 16, 16 }, { 193, 32, 16, 16 }, { 225, 32, 16, 16 },
			{ 129, 32, 16, 16 }, { 264, 0, 20, 20 }, { 264, 20, 18, 22 },
			{ 240, 0, 24, 32 }, { 177, 32, 16, 16 }, { 145, 32, 16, 16 },
			{ 209, 32, 16, 16 }, { 9, 32, 9, 16 }, { 0, 32, 9, 16 },
			{ 241, 32, 11, 13 }, { 0, 0, 16, 21 }, { 16, 0, 16, 21 },
			{ 32, 0, 16, 21 }, { 48, 0, 16, 21 }, { 64, 0, 16, 21 },
			{ 80, 0, 16, 21 }, { 96, 0, 16, 21 }, { 112, 0, 16, 21 },
			{ 0, 0, 15, 15 }, { 0, 21, 15, 15 }, { 0, 42, 15, 15 },
			{ 0, 0, 15, 15 }, { 16, 0, 15, 15 }, { 32, 0, 15, 15 },
			{ 48, 0, 15, 15 }, { 64, 0, 15, 15 }, { 80, 0, 15, 15 },
			{ 96, 0, 15, 15 }, { 112, 0, 15, 15 }, { 93, 16, 16, 16 },
			{ 109, 16, 16, 16 }, { 45, 0, 32, 16 }, { 77, 0, 32, 16 },
			{ 109, 0, 16, 16 }, { 125, 0, 16, 16 }, { 45, 16, 16, 16 },
			{ 61, 16, 16, 16 }, { 77, 16, 16, 16 }, { 125, 16, 16, 16 },
			{ 26, 20, 16, 12 }, { 25, 0, 20, 20 }, { 0, 0, 25, 32 },
			{ 0, 0, 16, 21 }, { 0, 21, 16, 21 }, { 0, 42, 16, 21 }, };

	public final static byte[][] digitRects = new byte[][] { { 0, 0, 9, 11 },
			{ 9, 0, 9, 11 }, { 18, 0, 9, 11 }, { 27, 0, 9, 11 },
			{ 36, 0, 9, 11 }, { 45, 0, 9, 11 }, { 54, 0, 9, 11 },
			{ 63, 0, 9, 11 }, { 72, 0, 9, 11 }, { 81, 0, 9, 11 },
			{ 90, 0, 7, 10 }, };

	public final static short[][] tileRects = { { 0, 0, 12, 12 }, { 12, 0, 12, 12 },
			{ 72, 0, 12, 12 }, { 72, 12, 12, 12 }, { 12, 12, 12, 12 },
			{ 0, 12, 12, 12 }, { 60, 12, 12, 12 }, { 48, 12, 12, 12 },
			{ 36, 12, 12, 12 }, { 24, 12, 12, 12 }, { 24, 0, 12, 12 },
			{ 36, 0, 12, 12 }, { 48, 0, 12, 12 }, { 60, 0, 12, 12 }, };

	public final static short[][] heroRects = { { 0, 0, 16, 21 }, { 0, 21, 16, 21 },
			{ 0, 42, 16, 21 }, };

	public final static short[][] dotRect = { { 0, 0, 6, 6 }, };

	public static final String[][] itemNames = { { "\u7729\u5149\u5200", "\u65a9\u9a6c\u621f",
			"\u7edd\u5f71\u5251", "\u5929\u795e\u6218\u67aa", "\u5239\u8840\u72c2\u5203" },

	{ "\u874e\u58f3\u5192", "\u5bd2\u94c1\u5934\u76d4", "\u9ed1\u7075\u7fbd\u76d4",
			"\u9b3c\u602a\u9762\u5177", "\u795e\u79d8\u4e4b\u6e90" },

	{ "\u864e\u76ae\u670d", "\u9752\u94dc\u94e0", "\u795e\u7532\u4e4b\u94e0", "\u56de\u5929\u795e\u94e0",
			"\u534e\u4e3d\u91d1\u94e0" },

	{ "\u5b5f\u5fb7\u65b0\u4e66", "\u5b59\u5b50\u5175\u6cd5", "\u56db\u4e66\u4e94\u7ecf",
			"\u9041\u7532\u5929\u4e66", "\u592a\u5e73\u8981\u672f" },

	{ "\u7684\u5362", "\u722a\u9ec4\u98de\u7535", "\u7edd\u5f71", "\u8d64\u5154", "\u6c49\u8840\u9a6c" } };

	/**
	 * Holds 40 names, the same count as unitSpriteIds and the rows of unitStats, so an index valid
	 * in one of these tables is valid in the others.
	 */
	public final static String[] unitNames = new String[] { "\u571f\u532a", "\u58eb\u5175", "\u5f3a\u76d7",
			"\u58eb\u5175\u957f", "\u571f\u532a\u5934", "\u536b\u5175", "\u5f3a\u76d7\u5934", "\u7981\u536b\u5175",
			"\u5f20\u6b66", "\u9648\u5b59", "\u8521\u7441", "\u8b66\u536b\u5175", "\u62a4\u536b\u5175",
			"\u66f9\u4ec1", "\u66f9\u6d2a", "\u8bb8\u891a", "\u66f9\u4ec1",
			"\u674e\u5178", "\u5200\u4f8d\u536b", "\u4e50\u8fdb",
			"\u62a4\u536b\u5175", "\u52c7\u58eb", "\u6df3\u4e8e\u5bfc", "\u94c1\u5175",
			"\u5251\u4f8d\u536b", "\u590f\u4faf\u6069", "\u526f\u5c06", "\u526f\u5c06", "\u5f20\u90c3",
			"\u526f\u5c06", "\u8b66\u536b\u5175", "\u9a6c\u5ef6", "\u7126\u89e6", "\u536b\u5175\u957f",
			"\u949f\u7f19", "\u949f\u7ec5", "\u52c7\u58eb\u957f", "\u66f9\u64cd", "\u590f\u4faf\u6770",
			"\u7cbe\u82f1\u957f" };

	/**
	 * Values run from 0 to 13; many units share a value, and the last eight entries all use 13.
	 */
	public final static short[] unitSpriteIds = new short[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
			10, 9, 12, 10, 8, 11, 11, 9, 11, 8, 9, 11, 10, 11, 9, 10, 11, 11,
			9, 11, 8, 12, 13, 13, 13, 13, 13, 13, 13, 13 };

	/**
	 * heroNames, heroAtk, heroDef and heroMag run in parallel with three entries each, so an index
	 * must stay valid in all four.
	 */
	public final static String[] heroNames = new String[] { "\u738b\u5409", "\u8d75\u4e91", "\u5b54\u660e" };
	public final static short[] heroAtk = new short[] { 90, 88, 83 };
	public final static short[] heroDef = new short[] { 83, 89, 80 };
	public final static short[] heroMag = new short[] { 81, 73, 77 };

	/**
	 * shopCosts, shopHeals and shopAtks run in parallel with five entries; the first two hold
	 * equal values, and each shopAtks entry is 1.5 times the cost, for example 10 gives 15.
	 */
	public final static short[] shopCosts = new short[] { 10, 20, 30, 40, 50 };
	public final static short[] shopHeals = new short[] { 10, 20, 30, 40, 50 };
	public final static short[] shopAtks = new short[] { 15, 30, 45, 60, 75 };

	public final static short[][] mapSizes = new short[][] { { 5, 5 }, { 10, 10 },
			{ 15, 15 }, { 20, 20 }, { 25, 25 } };

	/**
	 * Rows grow from one to four values, and each row ends in 1.
	 */
	public final static short[][] armyTypes = new short[][] { { 1 },
			{ 10, 1 }, { 30, 15, 1 }, { 30, 20, 1 }, { 30, 15, 15, 1 } };

	// attack, defense and HP of each unit
	public final static short[][] unitStats = new short[][] { { 61, 11, 71 },
			{ 65, 15, 83 }, { 69, 19, 95 }, { 85, 31, 119 }, { 89, 39, 143 },
			{ 105, 51, 167 }, { 109, 59, 191 }, { 129, 71, 215 },
			{ 181, 111, 1380 }, { 190, 101, 1380 }, { 241, 161, 1866 },
			{ 230, 151, 1600 }, { 180, 87, 1000 }, { 325, 231, 2634 },
			{ 305, 210, 2400 }, { 305, 200, 2400 }, { 385, 281, 3114 },
			{ 360, 260, 2900 }, { 370, 250, 2900 }, { 489, 359, 4026 },
			{ 470, 340, 3800 }, { 460, 330, 3800 }, { 469, 359, 4026 },
			{ 450, 340, 3800 }, { 460, 330, 3800 }, { 549, 421, 4500 },
			{ 480, 399, 4300 }, { 480, 399, 4300 }, { 589, 459, 4800 },
			{ 553, 439, 4300 }, { 559, 431, 4300 }, { 709, 559, 5500 },
			{ 680, 533, 5000 }, { 680, 533, 5000 }, { 709, 559, 5500 },
			{ 680, 533, 5000 }, { 680, 533, 5000 }, { 780, 580, 7000 },
			{ 730, 560, 6000 }, { 680, 530, 5000 } };

	/**
	 * Sixteen rows whose values lie from 0 to 39, which fits inside the 40 entries of the per-unit
	 * tables.
	 */
	public final static byte[][] stageUnitIds = new byte[][] { { 0, 1, 2 },
			{ 0, 1, 2, 3, 4 }, { 0, 1, 2, 3, 4, 5, 6 },
			{ 0, 1, 2, 3, 4, 5, 6, 7 }, { 0, 1, 2, 3, 4, 5, 6, 7 },
			{ 8, 9 }, { 10, 11 }, { 13, 14, 15 }, { 16, 17, 18 },
			{ 19, 20, 21 }, { 22, 23, 24 }, { 25, 26, 27 },
			{ 28, 29, 30 }, { 31, 32, 33 }, { 34, 35, 36 },
			{ 37, 38, 39 } };

	public final static byte[][] iconRects = new byte[][] { { 0, 0, 16, 16 },
			{ 16, 0, 16, 16 }, { 32, 0, 15, 9 }, { 35, 25, 15, 9 },
			{ 0, 37, 12, 11 }, { 0, 16, 50, 9 }, { 0, 25, 12, 12 },
			{ 12, 25, 12, 12 }, { 23, 37, 11, 11 }, { 34, 37, 11, 11 },
			{ 12, 37, 11, 11 }, { 24, 25, 11, 11 }, { 43, 48, 12, 12 },
			{ 0, 48, 13, 13 }, { 13, 48, 13, 13 }, { 26, 48, 17, 11 },
			{ 0, 61, 13, 10 }, { 13, 61, 13, 11 }, { 26, 61, 12, 10 },
			{ 38, 61, 12, 10 }, { 0, 72, 11, 10 }, { 11, 72, 11, 10 },
			{ 22, 72, 11, 10 }, { 33, 72, 11, 10 }, { 44, 72, 11, 10 },
			{ 0, 82, 12, 11 }, { 12, 82, 12, 11 }, { 24, 82, 12, 11 },
			{ 36, 82, 12, 11 }, };

	/**
	 * Each row that starts at 0,0 with a height of 21 begins a new run of smaller rows that follow
	 * it.
	 */
	public final static short[][] portraitRects = new short[][] {
			{ 0, 0, 15, 21 },
			{ 15, 4, 5, 7 },
			{ 15, 0, 11, 4 },
			{ 25, 7, 5, 8 },
			{ 15, 16, 12, 5 },
			{ 0, 0, 14, 21 },
			{ 14, 7, 2, 4 },
			{ 14, 11, 6, 4 },
			{ 14, 4, 14, 2 },
			{ 14, 0, 14, 4 },
			{ 0, 0, 13, 21 },
			{ 13, 0, 5, 7 },
			{ 18, 4, 10, 4 },
			{ 13, 9, 12, 12 },
			{ 0, 0, 13, 21 },
			{ 13, 0, 8, 4 },
			{ 13, 11, 6, 5 },
			{ 13, 19, 12, 2 },
			{ 13, 16, 13, 3 },
			{ 21, 0, 12, 7 },
			{ 13, 4, 6, 7 },

			{ 0, 0, 14, 21 },
			{ 14, 0, 14, 5 },
			{ 14, 5, 5, 14 },
			{ 19, 5, 11, 4 },
			{ 14, 19, 10, 2 },
			{ 19, 9, 5, 4 },
			{ 24, 13, 4, 4 },
			{ 19, 13, 4, 6 },

			{ 0, 0, 14, 21 },
			{ 14, 0, 5, 4 },
			{ 14, 10, 5, 5 },
			{ 14, 4, 5, 6 },
			{ 19, 0, 11, 3 },
			{ 19, 3, 3, 8 },
			{ 23, 3, 5, 10 },
			{ 14, 16, 13, 5 },

			{ 0, 0, 15, 21 },
			{ 15, 0, 9, 5 },
			{ 15, 5, 5, 7 },
			{ 24, 0, 6, 12 },
			{ 30, 15, 12, 6 },
			{ 30, 0, 9, 15 },
			{ 15, 12, 15, 9 },
			{ 20, 4, 5, 12 }, };

	public final static String[][] storyPartOne = new String[][] { {
			"\u6218\u8d25\u66f9\u64cd\uff0c\u5374\u88ab", "\u9003\u6389\u4e86\uff0c\u5176\u5143\u6c14",
			"\u6ca1\u635f\u4f24\u3002\u968f\u540e\u738b", "\u5409\u7b49\u62a4\u9001\u5218\u5907\u6e21",
			"\u6c49\u6d25\u53bb\u5f80\u590f\u53e3\uff0c", "\u8bf8\u845b\u5b54\u660e\u5f80\u4e1c\u5434",
			"\u501f\u5175\u3002" } };

	public final static String[][] storyPartTwo = new String[][] { {
			"\u5218\uff0c\u5173\uff0c\u5f20\u548c\u738b", "\u5409\u4f1a\u5408\uff0c\u53bb\u8346\u5dde",
			"\u6295\u9760\u5218\u8868\u3002\u6b64\u65f6", "\u66f9\u64cd\u5728\u5b98\u6e21\u5927\u80dc",
			"\u786e\u5b9a\u66f9\u64cd\u9738\u4e3b\u5730", "\u4f4d\uff0c\u800c\u65b0\u5927\u6218\u62c9",
			"\u5f00\u5e37\u5e55\u3002\u3002" } };

	public final static String[][] helpTexts = new String[][] { {
			"\u6e38\u620f\u591a\u4e0e\u4eba\u7269\u5bf9", "\u8bdd\uff0c\u53ef\u4ee5\u5f97\u5230\u66f4",
			"\u591a\u7684\u6e38\u620f\u4fe1\u606f\uff0c", "\u5e2e\u52a9\u4f60\u66f4\u597d\u7684\u8fdb",
			"\u884c\u6e38\u620f\u3002", "\u88c5\u5907\u754c\u9762*\u952e\u53d6\u4e0b",
			"\u5f53\u524d\u88c5\u5907" }, {
			"\u5de6/4\u952e\uff1a\u5de6\u79fb\u52a8", "\u53f3/6\u952e\uff1a\u53f3\u79fb\u52a8",
			"\u4e0a/2\u952e\uff1a\u4e0a\u79fb\u52a8", "\u4e0b/8\u952e\uff1a\u4e0b\u79fb\u52a8",
			"\u5de6\u8f6f\u952e\uff1a\u83dc\u5355", "\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de", "5\u952e\uff1a\u786e\u5b9a" } };

	public final static String[][] aboutTexts = new String[][] { {
			"==\u5173\u4e8e==", "\u793a\u4f8b\u8f6f\u4ef6", "\u5de5\u4f5c\u5ba4",
			"\u4ee3\u7406\u53d1\u884c", "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000",
			"\u5ba2\u670dEmail\uff1a" }, {
			"service@", "publisher.example", "", "\u5185\u5bb9\u63d0\u4f9b\uff1a", "\u6837\u4f8b\u6e38\u620f",
			"\u5f00\u53d1\u7ec4", "www.developer.example" } };

	/**
	 * Keeps the GameCanvas2 that paint draws through; key input goes to the static
	 * GameCanvas2.onKey, so key input does not use this reference.
	 */
	public GameCanvas(GameCanvas2 game) {
		this.game = game;
	}

	public final void paint(Graphics g) {
		// While paused, the game is not painted, and neither currentGraphics nor paintCount
		// changes.
		if (paused) {
			drawPause(g);
		} else {
			currentGraphics = g;
			currentGraphics.setFont(smallFont);
			// setClip replaces the clip rather than shrinking it, so with the default values the
			// game draws in a 128 by 128 area whatever the screen size.
			g.setClip(0, 0, canvasWidth, canvasHeight);
			game.paintGame(currentGraphics);
			paintCount++;
		}
	}

	public final void keyPressed(int code) {
		if (paused) {
			// Any nonzero code resumes the game, and that press is used up here rather than sent
			// to the game.
			if (code != 0) {
				paused = false;
			}
		} else {
			// Linear scan in which the first match wins; a code that is not in keyCodes is
			// ignored.
			for (int i = 0; i < keyCodes.length; ++i) {
				if (keyCodes[i] == code) {
					// For example, pressing '4' matches index 12 and sends onKey(1, 3), the same
					// action as device key -3.
					GameCanvas2.onKey(1, keyActions[i]);
					return;
				}
			}
		}
	}

	/**
	 * Unlike keyPressed, this does not check paused, so releasing the key that resumed the game
	 * still sends an action; releasing '5' sends onKey(2, 18).
	 */
	public final void keyReleased(int code) {
		for (int i = 0; i < keyCodes.length; ++i) {
			if (keyCodes[i] == code) {
				GameCanvas2.onKey(2, keyActions[i]);
				return;
			}
		}
	}

	/**
	 * The platform calls this when the canvas leaves the screen; the flag makes the next paint
	 * show the pause screen.
	 */
	public final void hideNotify() {
		paused = true;
	}

	private void drawPause(Graphics g) {
		g.setColor(0);
		// Covers the full canvas size from getWidth and getHeight in black, not just the
		// canvasWidth by canvasHeight game area.
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(255, 255, 255);
		g.setFont(defaultFont);
		// HCENTER with BASELINE puts the middle of the text and its baseline at the centre of the
		// screen.
		g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u6e38\u620f\uff01", getWidth() / 2,
				getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
	}

	public final void repaintNow() {
		// repaint only queues a paint, and serviceRepaints blocks until it has run, so paint has
		// finished when this method returns.
		repaint();
		serviceRepaints();
	}

	public static void loadImages(int type) {
		if (images != null) {
			// The old slots are cleared before the array is dropped, so this array no longer holds
			// the previous images.
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
			}
		}
		images = null;
		// Sized from the chosen row, so type 1 gives seven slots; a type outside 0 to 2 throws
		// here, before the try, and leaves images null.
		images = new Image[imageGroups[type].length];
		// One try covers the whole loop, so a failed load leaves that slot and every later slot
		// null, and the error is only printed.
		try {
			for (int i = 0; i < imageGroups[type].length; i++) {
				images[i] = Image.createImage(imagePaths[imageGroups[type][i]]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void drawOutlinedString(Graphics g, String text, int x, int y,
			int anchor, int outlineColor, int textColor) {
		// The four one-pixel offsets in outlineColor form a border, and the text drawn last in
		// textColor lies on top; drawing the main text first would let the border cover it.
		g.setColor(outlineColor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	public static void drawShadowString(Graphics g, String text, int x, int y,
			int anchor, int shadowColor, int textColor) {
		// Only the left and upward offsets are drawn, so the shadow shows on the top-left side of
		// the text.
		g.setColor(shadowColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	public static void drawImageClipped(Graphics g, Image image, int dstX, int dstY,
			int srcX, int srcY, int srcW, int srcH, int anchor, boolean mirror) {
		// The clip is saved because setClip below replaces it; it is restored once drawing is
		// done.
		int origClipX = g.getClipX();
		int origClipY = g.getClipY();
		int origClipW = g.getClipWidth();
		int origClipH = g.getClipHeight();

		// This clip lets only a srcW by srcH window at dstX,dstY show; it may reach outside a
		// smaller clip the caller had set.
		g.setClip(dstX, dstY, srcW, srcH);

		if (mirror) {
			// After a horizontal flip, source columns srcX to srcX+srcW-1 begin at
			// width-srcX-srcW. With width 100, srcX 16 and srcW 16 this gives 68, so the flipped
			// image is drawn at dstX-68 and its columns 68 to 83 fall inside the clip.
			int mirroredSrcX = image.getWidth() - srcX - srcW;
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			// Offsetting the draw position by the source position puts the region at dstX,dstY
			// only when anchor is TOP|LEFT.
			dg.drawImage(image, dstX - mirroredSrcX, dstY - srcY, anchor,
					DirectGraphics.FLIP_HORIZONTAL);
		} else {
			// The whole image is drawn shifted by -srcX,-srcY, so pixel srcX,srcY lands at
			// dstX,dstY and the clip hides the rest.
			g.drawImage(image, dstX - srcX, dstY - srcY, anchor);
		}

		g.setClip(origClipX, origClipY, origClipW, origClipH);
	}

	public static void drawImageRegion(Graphics g, Image image, int dstX, int dstY,
			int srcX, int srcY, int srcW, int srcH, int anchor) {
		// Works like drawImageClipped without mirroring; the clip is saved first because setClip
		// replaces it.
		int origClipX = g.getClipX();
		int origClipY = g.getClipY();
		int origClipW = g.getClipWidth();
		int origClipH = g.getClipHeight();

		g.setClip(dstX, dstY, srcW, srcH);
		g.drawImage(image, dstX - srcX, dstY - srcY, anchor);
		// Restoring the clip keeps later drawing from being held inside this region.
		g.setClip(origClipX, origClipY, origClipW, origClipH);
	}
}
