/*
 * Each Play resets the shared statics it depends on, the message queue and the dice, then builds a
 * fresh game so GameCanvas2.instance points at it, and starts a battle. The helpers press keys and
 * paint frames until a battle state is reached. The static helpers find seeds and dice by
 * repeating the draw formulas the tests expect of the battle.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Plays the game as GameMIDlet joins it: a GameCanvas2 behind a GameCanvas, keys by their codes
 * and frames painted on a canvas-sized image.
 */
class Play {

	/**
	 * Key codes: -1 and -2 move the cursor, -5 and -6 confirm and -7 cancels, as CanvasTest
	 * checks.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	static final int ATTACK = 0, SKILL = 1, ITEM = 2, FLEE = 3, AUTO = 4;

	static {
		// Runs once before any Play field is built, so the headless emulator, with an in-memory
		// record store, is up before Image.createImage is called.
		Headless.main(new String[] { "--rms", "memory" });
	}

	final GameCanvas2 game;
	final GameCanvas canvas;
	final Image frame = Image.createImage(GameCanvas.canvasWidth, GameCanvas.canvasHeight);

	/**
	 * A new game whose first battle is at stage, with the dice seeded.
	 */
	Play(long seed, int stage) {
		// These statics outlive each game, so a message or dice left by the previous test would
		// otherwise steer this one.
		GameCanvas2.messages.removeAllElements();
		GameCanvas2.messageShown = false;
		// Seeded before startBattle, so the battle's first draws, such as the enemy count, come
		// from seed.
		GameCanvas2.random = new Random(seed);
		this.game = new GameCanvas2();
		this.canvas = new GameCanvas(this.game);
		this.game.startBattle(stage);
	}

	BattleScreen battle() {
		return this.game.battle;
	}

	Unit hero(int i) {
		return this.game.roster[i];
	}

	Unit enemy(int i) {
		return this.game.battle.enemyUnits[i];
	}

	void press(int code) {
		// Press and release together; only the press does anything in the game.
		this.canvas.keyPressed(code);
		this.canvas.keyReleased(code);
	}

	void press(int code, int times) {
		for (int i = 0; i < times; i++) {
			press(code);
		}
	}

	/**
	 * Picks a command in the phase-1 menu, whose cursor starts on attack.
	 */
	void command(int choice) {
		press(DOWN, choice);
		press(FIRE);
	}

	/**
	 * The remaining members attack the enemy under the cursor.
	 */
	void attackRest() {
		while (battle().phase == 1) {
			command(ATTACK);
			press(FIRE);
		}
	}

	void paint() {
		this.canvas.paint(this.frame.getGraphics());
	}

	/**
	 * Paints until command entry comes back, the battle is over or the battle has left the screen.
	 */
	void playRound() {
		// A do-while, so at least one frame is painted even outside phase 7.
		do {
			paint();
		} while (GameCanvas2.screenMode == 6 && !battle().battleOver && battle().phase == 7);
	}

	/**
	 * Rounds of auto until the battle is over.
	 */
	void autoToEnd() {
		while (GameCanvas2.screenMode == 6 && !battle().battleOver) {
			// A showing message would swallow the next key, so messages are cleared first.
			dismissAll();
			command(AUTO);
			playRound();
		}
	}

	String message() {
		return GameCanvas2.messageShown ? (String) GameCanvas2.messages.firstElement() : null;
	}

	void dismissAll() {
		while (GameCanvas2.messageShown) {
			press(FIRE);
		}
	}

	void setEnemiesHp(int hp) {
		for (int i = 0; i < battle().enemyUnits.length; i++) {
			enemy(i).hp = hp;
		}
	}

	int pixel(int x, int y) {
		int[] rgb = new int[1];
		this.frame.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off so results compare with plain RGB constants.
		return rgb[0] & 0xFFFFFF;
	}

	/**
	 * Paints until the queue reaches index q, the actor at q - 1 having finished.
	 */
	void playUntilTurn(int q) {
		while (battle().queueIndex < q && battle().phase == 7) {
			paint();
		}
	}

	/**
	 * Paints until unit u has played its action up to hitStep n.
	 */
	void playUntil(Unit u, int n) {
		while (u.hitStep < n) {
			paint();
		}
	}

	/**
	 * Rounds of auto against enemies too strong to fall, until hero i is knocked out.
	 */
	void fell(int i) {
		// Enemies this strong survive the rounds, so the battle cannot end before the hero falls.
		setEnemiesHp(100000);
		hero(i).hp = 1;
		while (!hero(i).dead) {
			command(AUTO);
			playRound();
		}
	}

	/**
	 * A copy of the dice in their current state: its draws are the ones the game makes next.
	 */
	static Random twin() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// java.util.Random is Serializable, so the copy carries its seed state. It draws what the
		// game will draw next without using up the game's draws.
		new ObjectOutputStream(bytes).writeObject(GameCanvas2.random);
		return (Random) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))
				.readObject();
	}

	/**
	 * computeDamage's roll, 90..110, and chance, 0..99, from the next two draws.
	 */
	static int[] nextRollAndChance() throws Exception {
		return rollAndChance(twin());
	}

	static int[] rollAndChance(Random dice) {
		// >>> 1 clears the sign bit so the remainders are non-negative: 90..110 for the roll and
		// 0..99 for the chance.
		int roll = (dice.nextInt() >>> 1) % 21 + 90;
		return new int[] { roll, (dice.nextInt() >>> 1) % 100 };
	}

	/**
	 * Dice whose next computeDamage draws a chance in lo..hi - 1.
	 */
	static Random diceWithChance(int lo, int hi) {
		for (long seed = 0;; seed++) {
			int chance = rollAndChance(new Random(seed))[1];
			if (chance >= lo && chance < hi) {
				// A fresh Random with the same seed repeats the draws tested above.
				return new Random(seed);
			}
		}
	}

	/**
	 * The seed of a random encounter with count enemies.
	 */
	static long seedForEnemies(int count) {
		for (long seed = 0;; seed++) {
			// With playerCount 3 the count is 1..3.
			if ((new Random(seed).nextInt() >>> 1) % GameCanvas2.playerCount + 1 == count) {
				return seed;
			}
		}
	}

	/**
	 * Dice whose next draw makes a flee succeed below stage 5 (a negative remainder), or fail.
	 */
	static Random diceForFlee(boolean negative) {
		for (long seed = 0;; seed++) {
			// Without >>> 1 the remainder takes the draw's sign, so it lies in -99..99.
			if (new Random(seed).nextInt() % 100 < 0 == negative) {
				return new Random(seed);
			}
		}
	}
}
