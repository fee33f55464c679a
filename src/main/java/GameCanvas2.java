/*
 * Holds the game state outside a battle and routes each frame and key. paintGame draws the battle
 * in mode 6 and returns to the field once the battle is over; otherwise it draws the field
 * backdrop. The oldest queued message is drawn on top of either. onKey reaches the game only
 * through the static instance, so the most recently built GameCanvas2 receives every key. The
 * battle menu works through setScreen, refresh, menuUp, menuDown and pickMedicineSlot over the
 * shared menuChoices and menuIndex.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: the party, its stock, the current menu and the screen. GameCanvas hands it every frame
 * and key. screenMode 6 runs a battle through BattleScreen, 2 is the field between battles and 7
 * the story after the stage-15 battle.
 */
public final class GameCanvas2 {

	/**
	 * The first playerCount roster members fight.
	 */
	public static int playerCount = 3;
	/**
	 * Starts on the field. onKey forwards keys to the battle only while it is 6, and paintGame
	 * sets it back to 2 after a finished battle.
	 */
	public static int screenMode = 2;
	/**
	 * The battle's dice.
	 */
	public static Random random = new Random();
	/**
	 * True while a message waits for a key; showMessage queues them in order.
	 */
	public static boolean messageShown = false;
	/**
	 * Strings in arrival order. paintGame always shows element 0 and a key press removes it;
	 * showMessage and onKey keep messageShown equal to !messages.isEmpty().
	 */
	public static Vector messages = new Vector();
	/**
	 * Which way the hero last faced on the field, and the code that calls up the developer enemy.
	 * The field code that sets them is not part of this code.
	 */
	public static int facing = 0;
	public static int secretCode = 0;

	/**
	 * onKey is static, so it reaches the game through this.
	 */
	public static GameCanvas2 instance;

	/**
	 * Row i of the command menu is choice i, the order Play's ATTACK..AUTO constants follow.
	 */
	private static final int[] commandChoices = new int[] { 0, 1, 2, 3, 4 };
	private static final String[] commandNames = new String[] { "攻击", "技能", "物品", "逃跑", "自动" };
	private static final int[] medicineChoices = new int[] { 0, 1, 2, 3 };
	/**
	 * What each medicine slot heals, as BattleScreen.useItem does: one ally by half or four fifths
	 * of maxHp, or the party by three tenths or half.
	 */
	private static final String[] medicineNames = new String[] { "恢复50%", "恢复80%", "全体30%",
			"全体50%" };

	/**
	 * Built once in the constructor. hero, companion and assistant are the same three objects, so
	 * a change made through one name shows through the other.
	 */
	public Unit[] roster;
	public Unit hero;
	public Unit companion;
	public Unit assistant;

	/**
	 * Item counts by id. items[6] is the medicine bag that BattleScreen checks before it opens the
	 * medicine list.
	 */
	public int[] items = new int[9];
	/**
	 * The stock of each medicine slot.
	 */
	public int[] medicineCounts = new int[] { 3, 3, 2, 2 };
	/**
	 * Dropped skills, kept by addSkill.
	 */
	public Vector skills = new Vector();

	/**
	 * Null until refresh runs, so setScreen without keepChoices, or refresh, must come before
	 * menuUp, menuDown or pickMedicineSlot.
	 */
	public int[] menuChoices;
	public int menuIndex = 0;
	private int screen;

	public Image backImage;
	public BattleScreen battle;
	public int stage;

	/**
	 * Written by the battle for field code that is not part of this code.
	 */
	public int maxSkillLevel;
	public boolean hasBonus;
	public int bonusSkill;
	public int bonusCount;
	public boolean retreated;

	public GameCanvas2() {
		// Set first, so the static onKey reaches this object; each new game replaces the previous
		// one here.
		instance = this;
		this.roster = new Unit[3];
		for (int i = 0; i < this.roster.length; i++) {
			Unit unit = new Unit();
			// Arguments in init order: mp 5; attack, defense and hp 0 until recalcStats; exp 0;
			// posX 16; posY 10, 40 and 70; kind 9 + i; frame 5 * i; level 1.
			unit.init(i, GameCanvas.heroNames[i], 5, 0, 0, 0, 0, 16, 10 + 30 * i, 9 + i, 5 * i, 1);
			unit.maxLevel = 5;
			// winBattle's threshold for level 1.
			unit.expNeeded = 20;
			unit.skillCount = 4;
			// recalcStats gives level 1 its maxHp of 100. hp is filled to that on the next line
			// because recalcStats leaves hp at init's 0.
			unit.recalcStats();
			unit.hp = unit.maxHp;
			this.roster[i] = unit;
		}
		this.hero = this.roster[0];
		this.companion = this.roster[1];
		this.assistant = this.roster[2];
		this.items[6] = 5;
		this.backImage = Image.createImage(GameCanvas.canvasWidth, GameCanvas.canvasHeight);
	}

	/**
	 * Stages 0..4 are random encounters and 5..15 scripted ones.
	 */
	public void startBattle(int stage) {
		this.stage = stage;
		GameCanvas.loadImages(2);
		// The last argument is true only for stages 0..4, the random encounters.
		this.battle = new BattleScreen(this, stage, this.hero.level, stage < 5);
	}

	/**
	 * type 1 is a press and 2 a release. A press first dismisses the showing message and goes no
	 * further.
	 */
	public static void onKey(int type, int action) {
		if (type != 1) {
			return;
		}
		// A showing message takes the press in every mode, so neither the battle nor the field
		// sees that key.
		if (messageShown) {
			messages.removeElementAt(0);
			messageShown = !messages.isEmpty();
		} else if (screenMode == 6) {
			instance.battle.onKeyPressed(action);
		} else if (screenMode == 2 && (action == 6 || action == 18)) {
			instance.startBattle(instance.stage);
		}
	}

	public static void showMessage(String text) {
		messages.addElement(text);
		messageShown = true;
	}

	public void paintGame(Graphics g) {
		if (screenMode == 6) {
			this.battle.paint(g);
			if (this.battle.battleOver) {
				this.battle.clearBattle();
				// If clearBattle has left some mode other than 6, that mode is kept; only a battle
				// still in 6 returns to the field.
				if (screenMode == 6) {
					screenMode = 2;
				}
			}
		} else {
			g.drawImage(this.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (screenMode == 7) {
				String[] lines = GameCanvas.storyPartOne[0];
				for (int i = 0; i < lines.length; i++) {
					GameCanvas.drawOutlinedString(g, lines[i], 4, 4 + 16 * i,
							Graphics.TOP | Graphics.LEFT, 0, -1);
				}
			}
		}
		// Drawn last, so the navy message box, 28 pixels high at y 48 with its text centred at y
		// 56, covers the battle and the field alike.
		if (messageShown) {
			drawPanel(g, 4, 48, GameCanvas.canvasWidth - 8, 28);
			g.setColor(-1);
			g.drawString((String) messages.firstElement(), GameCanvas.canvasWidth >> 1, 56,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * screen 12 is the battle command menu and 6 the medicine list. Unless keepChoices is set, the
	 * new screen's choices are built at once.
	 */
	public void setScreen(int screen, boolean resetIndex, boolean keepChoices) {
		this.screen = screen;
		if (resetIndex) {
			this.menuIndex = 0;
		}
		if (!keepChoices) {
			this.refresh();
		}
	}

	public void refresh() {
		// Only screen 6 gets the four medicine slots; screen 12 and any other screen get the five
		// commands.
		this.menuChoices = this.screen == 6 ? medicineChoices : commandChoices;
	}

	public void menuUp() {
		if (--this.menuIndex < 0) {
			this.menuIndex = this.menuChoices.length - 1;
		}
	}

	public void menuDown() {
		if (++this.menuIndex >= this.menuChoices.length) {
			this.menuIndex = 0;
		}
	}

	/**
	 * The medicine slot under the cursor, or -1 when it has no stock left.
	 */
	public int pickMedicineSlot() {
		// Reads through menuChoices, so the medicine list must be current. A slot with 0 stock is
		// refused with -1 rather than used.
		int slot = this.menuChoices[this.menuIndex];
		return this.medicineCounts[slot] > 0 ? slot : -1;
	}

	/**
	 * The battle command menu.
	 */
	public void drawHud(Graphics g) {
		this.drawList(g, commandNames, null, 40);
	}

	/**
	 * The medicine list with each slot's stock. BattleScreen passes type 1, the only list here.
	 */
	public void drawMedicineList(Graphics g, int type) {
		this.drawList(g, medicineNames, this.medicineCounts, 80);
	}

	/**
	 * Rows 16 pixels apart, the chosen one outlined in red, as BattleScreen draws its skill list.
	 */
	private void drawList(Graphics g, String[] labels, int[] counts, int width) {
		int x = GameCanvas.canvasWidth >> 1;
		// The panel is width pixels wide, centred, from y 4, with 16 pixels per row plus 4; five
		// rows make it 84 high.
		drawPanel(g, x - (width >> 1), 4, width, 16 * labels.length + 4);
		for (int i = 0; i < labels.length; i++) {
			String text = labels[i];
			if (counts != null) {
				// With counts, row i reads its label, then " x" and counts[i], e.g. " x3" for a
				// full slot 0.
				text = new StringBuffer().append(text).append(" x").append(counts[i]).toString();
			}
			if (i == this.menuIndex) {
				GameCanvas.drawOutlinedString(g, text, x, 6 + 16 * i, Graphics.TOP | Graphics.HCENTER,
						-1, -65536);
			} else {
				g.setColor(-1);
				g.drawString(text, x, 6 + 16 * i, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * A plain framed box.
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x000080);
		g.fillRect(x, y, w, h);
		g.setColor(-1);
		// drawRect covers w + 1 by h + 1 pixels, so w - 1 and h - 1 keep the white border on the
		// edge of the filled w by h box.
		g.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * Draws text from images[imageIndex], cut by GameCanvas.digitRects: rows 0..9 are '0'..'9'
	 * and row 10 is '-'.
	 */
	public static void drawNumberText(Graphics g, String text, int x, int y, int imageIndex) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Any character other than a digit or '-' gives a row outside 0..10, so text must be a
			// signed decimal number.
			byte[] rect = GameCanvas.digitRects[c == '-' ? 10 : c - '0'];
			GameCanvas.drawImageRegion(g, GameCanvas.images[imageIndex], x, y, rect[0], rect[1],
					rect[2], rect[3], Graphics.TOP | Graphics.LEFT);
			x += rect[2];
		}
	}

	/**
	 * Makes the skill an enemy carries; the flag is not used here.
	 */
	public static Skill loadSkill(int id, int level, boolean flag) {
		return new Skill(id, level);
	}

	/**
	 * A boss stage's reward.
	 */
	public void giveReward(int id, int count) {
		this.items[id] += count;
		showMessage(new StringBuffer().append("得到物品").append(count).toString());
	}

	public void addSkill(Skill skill, boolean announce) {
		this.skills.addElement(skill);
		if (announce) {
			// Reads battle.skillNames, so announcing needs a battle to exist.
			showMessage(new StringBuffer().append("得到技能")
					.append(this.battle.skillNames[skill.id]).toString());
		}
	}

	/**
	 * After a level-up, so that the full restore that follows uses the new maxima.
	 */
	public void refreshLevel() {
		for (int i = 0; i < this.roster.length; i++) {
			this.roster[i].recalcStats();
		}
	}
}
