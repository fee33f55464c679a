/*
 * Checks the flee command. A flee succeeds only below stage 5 and only on a negative draw, and a
 * success returns to the field with fallen members revived. A failed flee gives the enemies a
 * round alone. The test also checks where command entry resumes after a member falls.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FleeTest {

	@Test
	public void aFleeBelowStageFiveReachesTheFieldWithTheFallenBackAtOneHp() {
		Play play = new Play(Play.seedForEnemies(1), 0);
		play.fell(1);
		GameCanvas2.random = Play.diceForFlee(true);
		play.command(Play.FLEE);
		assertEquals("成功", play.message());
		assertEquals(2, GameCanvas2.screenMode);
		assertFalse(play.hero(1).dead);
		assertEquals(1, play.hero(1).hp);
		// The battle has been cleared, so its turn queue is gone.
		assertNull(play.battle().turnQueue);
		// The field draws over the cleared battle, which is not cleared again.
		play.paint();
		assertEquals(2, GameCanvas2.screenMode);
	}

	@Test
	public void aFailedFleeLetsOnlyTheEnemiesAct() {
		Play play = new Play(Play.seedForEnemies(3), 0);
		GameCanvas2.random = Play.diceForFlee(false);
		play.command(Play.FLEE);
		assertEquals("失败", play.message());
		assertEquals(7, play.battle().phase);
		int[] enemyHp = new int[3];
		int partyHp = 0;
		for (int i = 0; i < 3; i++) {
			enemyHp[i] = play.enemy(i).hp;
			partyHp += play.hero(i).hp;
		}
		play.playRound();
		assertEquals(1, play.battle().phase);
		for (int i = 0; i < 3; i++) {
			assertEquals(enemyHp[i], play.enemy(i).hp);
			partyHp -= play.hero(i).hp;
		}
		// Three enemies, each blow taking at least 1 hp.
		assertTrue(partyHp >= 3);
	}

	@Test
	public void fromStageFiveOnAFleeAlwaysFails() {
		Play play = new Play(0, 5);
		// Even dice that would succeed below stage 5 fail here.
		GameCanvas2.random = Play.diceForFlee(true);
		play.command(Play.FLEE);
		assertEquals("失败", play.message());
		assertEquals(6, GameCanvas2.screenMode);
	}

	@Test
	public void theNextRoundStartsOnTheFirstLivingMember() {
		Play play = new Play(Play.seedForEnemies(1), 0);
		play.fell(0);
		assertEquals(1, play.battle().phase);
		// The fallen member 0 is skipped: entry starts on member 1, which is queue entry 1.
		assertEquals(1, play.battle().activeUnit);
		assertEquals(1, play.battle().queueIndex);
		play.command(Play.ATTACK);
		play.press(Play.FIRE);
		assertEquals(2, play.battle().activeUnit);
	}
}
