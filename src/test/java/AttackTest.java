/*
 * Plays battles through Play and checks normal attacks: targets picked with the enemy cursor,
 * damage of (attack - defense) * roll / 100, doubled when the chance draw is below 10, a floor of
 * one hp per blow, the timing of a knock-out, and how auto moves off a fallen target.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class AttackTest {

	@Test
	public void attackHitsTheChosenEnemyWhichFallsOnlyAfterItsSlide() throws Exception {
		Play play = new Play(Play.seedForEnemies(3), 0);
		play.setEnemiesHp(1000);
		play.enemy(1).hp = 1;
		play.command(Play.ATTACK);
		play.press(Play.FIRE);
		play.command(Play.ATTACK);
		play.press(Play.DOWN);
		play.press(Play.FIRE);
		play.command(Play.ATTACK);
		play.press(Play.UP);
		play.press(Play.FIRE);
		assertEquals(7, play.battle().phase);
		assertArrayEquals(new int[] { 0, 1, 0 }, play.battle().playerTargets);

		// The hero walks in on hitSteps 0..2 and strikes on 3.
		play.playUntil(play.hero(0), 3);
		assertEquals(1000, play.enemy(0).hp);
		// Taken from a copy of the dice just before the striking frame, so it matches the two
		// draws that frame makes.
		int[] dice = Play.nextRollAndChance();
		play.paint();
		int hit = (play.hero(0).attack - play.enemy(0).defense) * dice[0] / 100;
		// A chance below 10 is the critical, which doubles the hit.
		assertEquals(1000 - (dice[1] < 10 ? 2 * hit : hit), play.enemy(0).hp);

		play.playUntil(play.hero(1), 4);
		assertTrue(play.enemy(1).hp <= 0);
		// knockOut slides it 4 pixels a frame, counted in actCount. From posX 92 it has left the
		// 128-wide canvas on the 14th frame, and only then is it dead.
		int slid = 0;
		while (!play.enemy(1).dead) {
			slid = play.enemy(1).actCount;
			play.paint();
		}
		// The slide is read before each paint; 13 is the last count seen while the enemy still
		// lives.
		assertEquals(13, slid);

		play.playRound();
		assertEquals(1, play.battle().phase);
		play.command(Play.ATTACK);
		// enemyCursor moves over living enemies only: with enemy 1 gone, DOWN goes from 0 to 2 and
		// UP goes back.
		assertEquals(0, play.battle().enemyCursor);
		play.press(Play.DOWN);
		assertEquals(2, play.battle().enemyCursor);
		play.press(Play.UP);
		assertEquals(0, play.battle().enemyCursor);
	}

	@Test
	public void autoMakesEveryMemberAttackAndRedirectsFromAFallenTarget() {
		Play play = new Play(Play.seedForEnemies(3), 0);
		play.setEnemiesHp(1000);
		play.enemy(0).hp = 1;
		play.command(Play.AUTO);
		assertEquals(7, play.battle().phase);
		assertArrayEquals(new int[] { 0, 0, 0 }, play.battle().playerActions);
		play.playUntilTurn(GameCanvas2.playerCount);
		assertTrue(play.enemy(0).dead);
		// Enemy 0 dies on the first blow, so the two later attackers, both aimed at 0, are moved
		// to enemy 1.
		assertArrayEquals(new int[] { 0, 1, 1 }, play.battle().playerTargets);
		assertTrue(play.enemy(1).hp < 1000 - 100);
		assertEquals(1000, play.enemy(2).hp);
	}

	@Test
	public void damageHasAFloorOfOneAndACriticalDoublesIt() throws Exception {
		Play play = new Play(Play.seedForEnemies(3), 0);
		play.setEnemiesHp(1000);
		play.command(Play.AUTO);
		play.playUntil(play.hero(0), 3);
		// Swapped in after hitStep 3, so the striking frame's chance draw falls in 0..9, a
		// critical.
		GameCanvas2.random = Play.diceWithChance(0, 10);
		int roll = Play.nextRollAndChance()[0];
		play.paint();
		assertTrue(play.enemy(0).critical);
		assertEquals(1000 - 2 * ((play.hero(0).attack - play.enemy(0).defense) * roll / 100),
				play.enemy(0).hp);

		// The enemies' attack is below the heroes' defense, so every blow takes 1 hp.
		int blows = 0;
		int[] hp = new int[3];
		while (play.battle().phase == 7) {
			for (int i = 0; i < 3; i++) {
				hp[i] = play.hero(i).hp;
			}
			play.paint();
			for (int i = 0; i < 3; i++) {
				if (play.hero(i).hp != hp[i]) {
					assertEquals(hp[i] - 1, play.hero(i).hp);
					blows++;
				}
			}
		}
		// At least one blow from each of the three enemies.
		assertTrue(blows >= 3);
	}
}
