/*
 * Plays skills through Play and checks their costs and effects: the mp gate, single and group
 * damage at six fifths of an attack's, heals, and the attack buff with its round counter and icon.
 * It also checks skill 2's two rules by heroId, an enemy skill's timing and drawing, and the
 * rising heal number. Pixels are compared with BLANK, ICON and NUMBER.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class SkillTest {

	/**
	 * The backdrop, menu.png (the arrow and the buff icons) and num.png.
	 */
	static final int BLANK = 0xFFFFFF, ICON = 0xF0C828, NUMBER = 0xFFFF00;

	/**
	 * The member in command entry picks the skill in row slot of its skill list.
	 */
	static void skill(Play play, int slot) {
		play.command(Play.SKILL);
		play.press(Play.DOWN, slot);
		play.press(Play.FIRE);
	}

	@Test
	public void withoutMpTheSkillListStaysShut() {
		Play play = new Play(0, 0);
		play.hero(0).mp = 0;
		play.command(Play.SKILL);
		assertEquals("精力不足", play.message());
		assertEquals(1, play.battle().phase);
	}

	@Test
	public void singleAndGroupSkillsDealTheirDamageForOneMpEach() throws Exception {
		Play play = new Play(Play.seedForEnemies(3), 0);
		play.setEnemiesHp(10000);
		play.command(Play.ATTACK);
		play.press(Play.FIRE);
		skill(play, 0); // 突刺, skill 0
		play.press(Play.FIRE);
		skill(play, 1); // 陨落, skill 5, on every enemy
		assertEquals(7, play.battle().phase);

		// A skill's hitStep counts up before the frame plays: it strikes on the third frame.
		Unit caster = play.hero(1);
		play.playUntil(caster, 2);
		int[] dice = Play.nextRollAndChance();
		int hp0 = play.enemy(0).hp;
		play.paint();
		// A skill hit is (attack - defense) * 6 * roll / 500, six fifths of an attack's, e.g. 50 *
		// 6 * 100 / 500 = 60.
		int hit = (caster.attack - play.enemy(0).defense) * 6 * dice[0] / 500;
		assertEquals(hp0 - (dice[1] < 10 ? 2 * hit : hit), play.enemy(0).hp);

		caster = play.hero(2);
		play.playUntil(caster, 2);
		int[] hp = new int[3];
		// One twin covers all three enemies because the group skill draws a roll and a chance for
		// each in the order 0, 1, 2.
		Random twin = Play.twin();
		for (int i = 0; i < 3; i++) {
			hp[i] = play.enemy(i).hp;
		}
		play.paint();
		for (int i = 0; i < 3; i++) {
			dice = Play.rollAndChance(twin);
			hit = (caster.attack - play.enemy(i).defense) * dice[0] * 6 / 500;
			assertEquals(hp[i] - (dice[1] < 10 ? 2 * hit : hit), play.enemy(i).hp);
		}
		play.playRound();
		// Only the two skill users paid, one mp each from 5.
		assertEquals(5, play.hero(0).mp);
		assertEquals(4, play.hero(1).mp);
		assertEquals(4, play.hero(2).mp);
	}

	@Test
	public void healBuffAndPartyHeal() throws Exception {
		Play play = new Play(Play.seedForEnemies(1), 0);
		play.setEnemiesHp(100000);
		Unit ally = play.hero(1);
		ally.hp = 10;
		skill(play, 0); // 恢复, skill 8
		play.press(Play.DOWN);
		play.press(Play.FIRE);
		play.attackRest();
		play.playUntilTurn(1);
		assertEquals(ally.maxHp, ally.hp);
		play.playRound();

		skill(play, 1); // 霸王, skill 9: buffAtk 4
		play.press(Play.DOWN);
		play.press(Play.FIRE);
		play.attackRest();
		play.playUntilTurn(1);
		assertEquals(4, ally.buffAtk);
		play.playRound();

		// The counter drops at each round start; the buff and its icon last while it is positive.
		for (int round = 3; round >= 0; round--) {
			assertEquals(round, ally.buffAtk);
			play.paint();
			// The buff icon sits at x 3 beside the ally's row while the counter is positive, and
			// the backdrop shows once it reaches 0.
			assertEquals(round > 0 ? ICON : BLANK, play.pixel(3, ally.posY + 1));
			if (round == 3) {
				ally.hp = 90;
				play.hero(2).hp = 10;
				skill(play, 3); // 回天, skill 11, on the whole party
				play.press(Play.FIRE);
				play.attackRest();
				play.playUntilTurn(1);
				assertEquals(ally.maxHp, ally.hp);
				// Skill 11 heals each member four fifths of maxHp: 90 is capped at 100 and 10
				// becomes 90.
				assertEquals(10 + 80, play.hero(2).hp);
				play.playUntil(ally, 3);
				int[] dice = Play.nextRollAndChance();
				int hp = play.enemy(0).hp;
				play.paint();
				// While buffed, the attack is raised by an eighth, e.g. 80 becomes 90.
				int attack = ally.attack + (ally.attack >> 3);
				int hit = (attack - play.enemy(0).defense) * dice[0] / 100;
				assertEquals(hp - (dice[1] < 10 ? 2 * hit : hit), play.enemy(0).hp);
			} else {
				play.command(Play.AUTO);
			}
			play.playRound();
		}
		// The counter keeps falling below 0 each round; only whether it is positive matters.
		assertEquals(-1, ally.buffAtk);
	}

	@Test
	public void skillTwoTakesTheMaxHpOfAHeroIdBelowEightAndQuadruplesOtherwise() throws Exception {
		// The developer enemy has heroId 13.
		for (int code = 0; code <= 32; code += 32) {
			// 0 gives an ordinary enemy and 32 the developer enemy, so both branches run.
			GameCanvas2.secretCode = code;
			Play play = new Play(Play.seedForEnemies(1), 0);
			Unit target = play.enemy(0);
			target.hp = 100000;
			play.command(Play.ATTACK);
			play.press(Play.FIRE);
			skill(play, 2); // 冰封, skill 2
			play.press(Play.FIRE);
			play.command(Play.ATTACK);
			play.press(Play.FIRE);
			play.playUntil(play.hero(1), 2);
			// The striking frame's chance draw is made a critical, which a heroId below 8 ignores.
			GameCanvas2.random = Play.diceWithChance(0, 10);
			int roll = Play.nextRollAndChance()[0];
			int hp = target.hp;
			play.paint();
			if (target.heroId < 8) {
				assertEquals(hp - target.maxHp, target.hp);
				assertFalse(target.critical);
			} else {
				assertEquals(hp - 4 * ((play.hero(1).attack - target.defense) * 2 * roll / 100),
						target.hp);
				assertTrue(target.critical);
			}
		}
	}

	@Test
	public void anEnemysSkillZeroStrikesAfterItsWalkAndDrawsItsTarget() {
		// At stage 5 the constructor's plan is the first draws: a skill (below 30), and for
		// heroId 8 skill 0 (30 or more).
		long seed = 0;
		for (Random dice = new Random(seed);; dice = new Random(++seed)) {
			// Both draws use >>> 1 so their remainders lie in 0..99.
			if ((dice.nextInt() >>> 1) % 100 < 30 && (dice.nextInt() >>> 1) % 100 >= 30) {
				break;
			}
		}
		Play play = new Play(seed, 5);
		Unit caster = play.enemy(0);
		// Action 1 is a skill and target entry 0 is its skill id; enemyAltTargets holds the member
		// it hits.
		assertEquals(1, play.battle().enemyActions[0]);
		assertEquals(0, play.battle().enemyTargets[0]);
		Unit target = play.hero(play.battle().enemyAltTargets[0]);
		// The flee fails at stage 5 and only starts the round, so the enemy acts next.
		play.command(Play.FLEE);
		play.dismissAll();
		play.playUntil(caster, 2);
		assertEquals(target.maxHp, target.hp);
		play.playUntil(caster, 3);
		assertTrue(target.hp < target.maxHp);
		while (play.battle().animStep != 3) {
			play.paint();
		}
		// At animStep 3 the effect is drawn on the target, not on the caster.
		assertEquals(BLANK, play.pixel(caster.posX + 2, caster.posY + 4));
		assertNotEquals(BLANK, play.pixel(target.posX + 2, target.posY + 4));
	}

	@Test
	public void skillTenShowsTheRecoveredNumberOnEveryFrameFromSixToNine() {
		Play play = new Play(Play.seedForEnemies(1), 0);
		play.setEnemiesHp(100000);
		Unit target = play.hero(1);
		skill(play, 2); // 金刚, skill 10
		play.press(Play.DOWN);
		play.press(Play.FIRE);
		play.attackRest();
		// drawHeal writes attack / 6, two digits here, from posX + 8, rising a pixel a frame.
		assertEquals(2, Integer.toString(target.attack / 6).length());
		for (int frame = 6; frame <= 9; frame++) {
			while (play.battle().animStep != frame) {
				play.paint();
			}
			// Each frame the number sits a pixel higher: at frame 6 the probe is at posY - 3, and
			// at frame 9 at posY - 6.
			assertEquals(NUMBER, play.pixel(target.posX + 9, target.posY - frame + 3));
		}
	}
}
