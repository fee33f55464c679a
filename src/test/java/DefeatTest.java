/*
 * Wins one battle to earn experience, then loses a scripted battle on purpose. It checks the gold
 * and experience penalty at difficulty 3, the retreat flag and the party's revival.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DefeatTest {

	@Test
	public void aDefeatCostsGoldAndExperienceAndBringsEveryoneBackAtOneHp() {
		// One enemy at level 1 gives 10 / 3 * 2 * 2 = 12 experience, short of a level.
		Play play = new Play(Play.seedForEnemies(1), 0);
		play.autoToEnd();
		play.paint();
		assertEquals(12, play.hero(0).exp);
		play.dismissAll();

		play.game.startBattle(5);
		play.hero(0).gold = 95;
		Difficulty.index = 3;
		for (int i = 0; i < 3; i++) {
			play.hero(i).hp = 1;
		}
		while (GameCanvas2.screenMode == 6) {
			play.dismissAll();
			// From stage 5 a flee always fails, so only the enemies act until the party, at one hp
			// each, falls.
			play.command(Play.FLEE);
			play.playRound();
		}
		assertEquals(2, GameCanvas2.screenMode);
		assertEquals("金钱减少9", GameCanvas2.messages.lastElement());
		assertEquals(86, play.hero(0).gold);
		assertEquals(12 * 818 / 1000, play.hero(0).exp);
		assertTrue(play.game.retreated);
		for (int i = 0; i < 3; i++) {
			Unit hero = play.hero(i);
			assertEquals(play.hero(0).level, hero.level);
			assertEquals(play.hero(0).exp, hero.exp);
			assertEquals(1, hero.hp);
			assertFalse(hero.dead);
		}
	}
}
