/*
 * Runs whole battles through the Play helper, which builds a battle from an enemy seed and a
 * stage, runs it with the auto command, paints frames and feeds keys. The tests then read the
 * shared static GameCanvas2 state: screen mode, queued messages and whether a message is shown.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class VictoryTest {

	@Test
	public void aWinGivesGoldUpToTheCapAndExperienceAndALevelUpRestoresTheParty() {
		Play play = new Play(Play.seedForEnemies(3), 0);
		// Starting 9 below 999999 lets the gold reward reach the cap that the assert expects.
		play.hero(0).gold = 999990;
		// Drained HP and MP let the asserts below show that a level-up refills both.
		play.hero(1).hp = 10;
		play.hero(2).mp = 0;
		play.autoToEnd();
		play.paint();
		assertEquals(2, GameCanvas2.screenMode);
		assertTrue(play.message().startsWith("得到金钱"));
		assertEquals(999999, play.hero(0).gold);
		play.press(Play.FIRE);
		assertEquals("得到经验", play.message());
		play.press(Play.FIRE);
		assertEquals("等级提升到2", play.message());
		for (int i = 0; i < 3; i++) {
			Unit hero = play.hero(i);
			assertEquals(2, hero.level);
			assertEquals(120, hero.maxHp);
			assertEquals(hero.maxHp, hero.hp);
			assertEquals(hero.maxMp, hero.mp);
		}
	}

	@Test
	public void theFieldWaitsOnEachMessageThenItsConfirmKeyStartsTheNextBattle() {
		Play play = new Play(Play.seedForEnemies(1), 3);
		play.autoToEnd();
		play.paint();
		BattleScreen first = play.battle();
		int messages = GameCanvas2.messages.size();
		assertTrue(messages >= 2);
		// Each FIRE while a message is shown removes exactly one queued message and stays in mode
		// 2.
		while (GameCanvas2.messageShown) {
			play.press(Play.FIRE);
			assertEquals(--messages, GameCanvas2.messages.size());
			assertEquals(2, GameCanvas2.screenMode);
		}
		// UP must not leave the field; only FIRE then starts a new battle in mode 6, again on
		// stage 3.
		play.press(Play.UP);
		assertEquals(2, GameCanvas2.screenMode);
		play.press(Play.FIRE);
		assertEquals(6, GameCanvas2.screenMode);
		assertNotSame(first, play.battle());
		assertEquals(3, play.battle().stage);
	}

	@Test
	public void atTheLevelCapTheExperienceIsFull() {
		Play play = new Play(Play.seedForEnemies(3), 0);
		while (play.hero(0).level < play.hero(0).maxLevel) {
			play.autoToEnd();
			play.paint();
			play.dismissAll();
			play.press(Play.FIRE);
		}
		// One more win at the cap: its experience message reads full and exp stays 0.
		play.autoToEnd();
		play.paint();
		play.press(Play.FIRE);
		assertEquals("经验已满", play.message());
		assertEquals(0, play.hero(0).exp);
	}

	@Test
	public void bossStagesGiveTheirRewardAndStageFifteenTurnsToTheStory() {
		Play play = new Play(0, 5);
		// Enemies at 1 HP let the auto battle win this boss stage quickly.
		play.setEnemiesHp(1);
		play.autoToEnd();
		play.paint();
		assertEquals("得到物品5", play.message());
		assertEquals(5, play.game.items[3]);
		assertEquals(10, play.hero(0).maxLevel);
		assertEquals(0, play.hero(0).gold);
		assertEquals(1, GameCanvas2.messages.size());

		play = new Play(0, 15);
		play.setEnemiesHp(1);
		play.autoToEnd();
		play.paint();
		assertEquals(7, GameCanvas2.screenMode);
		play.dismissAll();
		play.press(Play.FIRE);
		play.paint();
		assertEquals(7, GameCanvas2.screenMode);
	}

	@Test
	public void theDeveloperEnemyIsStrongerAndDropsItsSkill() {
		long seed = Play.seedForEnemies(2);
		Unit plain = new Play(seed, 0).enemy(0);
		// Code 32 makes enemy 0 of the next battle the developer, and the code is reset to 0. With
		// the same seed, attack is the plain value times 11/10 in integer steps, e.g. 47 gives 51.
		GameCanvas2.secretCode = 32;
		Play play = new Play(seed, 0);
		Unit developer = play.enemy(0);
		assertEquals(0, GameCanvas2.secretCode);
		assertEquals("开发者", developer.label);
		assertEquals(13, developer.heroId);
		assertEquals(plain.attack * 11 / 10, developer.attack);
		assertEquals(plain.defense * 11 / 10, developer.defense);
		assertEquals(plain.hp * 8, developer.hp);
		Skill skill = developer.skills[0];
		assertEquals(1, skill.level);
		play.autoToEnd();
		assertTrue(play.game.skills.contains(skill));
		assertTrue(GameCanvas2.messages.contains("得到技能" + play.battle().skillNames[skill.id]));
	}

	@Test
	public void aFrameWithBothSidesDownIsAWin() {
		Play play = new Play(Play.seedForEnemies(1), 0);
		// With all heroes and enemy 0 down in the same frame, the paint settles it as a win: gold
		// rises and retreated stays false.
		play.command(Play.AUTO);
		play.hero(0).gold = 100;
		for (int i = 0; i < 3; i++) {
			play.hero(i).dead = true;
		}
		play.enemy(0).dead = true;
		play.paint();
		assertTrue(play.hero(0).gold > 100);
		assertFalse(play.game.retreated);
	}
}
