/*
 * Checks battle medicines. An empty bag keeps the list shut. A one-ally slot heals the chosen ally
 * up to maxHp and takes one stock per use. A party slot heals only living members for one stock.
 * The ally cursor shows its arrow.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MedicineTest {

	@Test
	public void withAnEmptyBagTheListStaysShut() {
		Play play = new Play(0, 0);
		play.game.items[6] = 0;
		play.command(Play.ITEM);
		assertEquals("没有药品", play.message());
		assertEquals(1, play.battle().phase);
	}

	@Test
	public void oneAllyMedicinesHealTheChosenAllyUpToMaxHpAndTakeOneStockEach() {
		Play play = new Play(Play.seedForEnemies(1), 0);
		play.setEnemiesHp(100000);
		play.hero(1).hp = 10;
		play.hero(2).hp = 90;
		play.command(Play.ITEM);
		play.press(Play.FIRE); // slot 0: half of maxHp
		play.press(Play.DOWN);
		play.press(Play.FIRE);
		play.command(Play.ITEM);
		play.press(Play.FIRE);
		play.press(Play.DOWN);
		play.press(Play.FIRE);
		play.attackRest();
		// Slot 0 started with 3 stock and was used twice.
		assertEquals(1, play.game.medicineCounts[0]);
		play.playUntilTurn(2);
		// The heal lands on the user's turn in the round, not when it is chosen.
		assertEquals(10 + 50, play.hero(1).hp);
		// 90 plus half of 100 is capped at maxHp 100.
		assertEquals(100, play.hero(2).hp);
	}

	@Test
	public void aPartyMedicineHealsEveryLivingMemberForOneStock() {
		Play play = new Play(Play.seedForEnemies(1), 0);
		play.fell(1);
		play.hero(0).hp = 10;
		play.hero(2).hp = 20;
		int fallen = play.hero(1).hp;
		play.command(Play.ITEM);
		play.press(Play.DOWN, 2);
		play.press(Play.FIRE); // slot 2: three tenths of maxHp for everyone
		// The fallen member is skipped, and the stock is taken once.
		assertEquals(2, play.battle().activeUnit);
		assertEquals(1, play.game.medicineCounts[2]);
		play.attackRest();
		play.playUntilTurn(1);
		assertEquals(10 + 30, play.hero(0).hp);
		assertEquals(fallen, play.hero(1).hp);
		assertEquals(20 + 30, play.hero(2).hp);
	}

	@Test
	public void theAllyCursorHasItsArrowAfterAMemberPickedThePartyHeal() {
		Play play = new Play(0, 0);
		play.command(Play.SKILL);
		play.press(Play.DOWN, 3);
		play.press(Play.FIRE); // skill 11: the party, with no arrow
		play.press(Play.FIRE);
		play.command(Play.ITEM);
		play.press(Play.FIRE); // slot 0: one ally
		assertEquals(2, play.battle().phase);
		play.paint();
		Unit ally = play.hero(play.battle().playerCursor);
		// The arrow pixel sits 5 above the ally's posY. It is drawn even though the previous
		// member's party skill showed none.
		assertEquals(SkillTest.ICON, play.pixel(ally.posX + 2, ally.posY - 5));
	}
}
