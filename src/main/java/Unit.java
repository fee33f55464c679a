/**
 * One fighter, a party member or an enemy. BattleScreen keeps the whole battle state of a unit
 * here: its stats, its buffs and the frames of the action it is playing.
 */
public final class Unit {

	/**
	 * Index into GameCanvas.heroAtk and heroDef for recalcStats. SkillTest's skill 2 treats
	 * enemies with heroId below 8 differently.
	 */
	public int heroId;
	public String label;
	public Skill[] skills;

	public int attack;
	public int defense;
	public int hp;
	public int maxHp;
	public int mp;
	public int maxMp;
	public boolean dead;

	/**
	 * Round counters; a positive value means the buff is on (see BattleScreen.startRound).
	 */
	public int buffAtk;
	public int buffDef;

	public boolean critical;
	public int damage;
	/**
	 * Frames into the current action: the tests see an attack strike on the paint after hitStep
	 * reaches 3, and a skill on the paint after it reaches 2.
	 */
	public int hitStep;
	/**
	 * AttackTest reads it as a knocked-out unit's slide count.
	 */
	public int actCount;
	public boolean acted;

	public int posX;
	public int posY;
	public int kind;
	public int frame;
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	public int midX;
	public int midY;

	public int level;
	public int maxLevel;
	public int exp;
	public int expNeeded;
	public int gold;
	public int skillCount;

	public void init(int heroId, String label, int mp, int attack, int defense, int hp,
			int exp, int posX, int posY, int kind, int frame, int level) {
		// hp and maxHp, like mp and maxMp, come from the same argument, so the unit starts full.
		this.heroId = heroId;
		this.label = label;
		this.mp = mp;
		this.maxMp = mp;
		this.attack = attack;
		this.defense = defense;
		this.hp = hp;
		this.maxHp = hp;
		this.exp = exp;
		this.posX = posX;
		this.posY = posY;
		this.kind = kind;
		this.frame = frame;
		this.level = level;
	}

	/**
	 * Clears the per-action flag; BattleScreen.prepareTurn clears the rest itself.
	 */
	public void reset() {
		this.acted = false;
	}

	/**
	 * A party member's attack, defense and maxHp for its level, growing by 10, 10 and 20 a level
	 * from GameCanvas.heroAtk and heroDef. hp and mp are left as they are.
	 */
	public void recalcStats() {
		// At level 3 that gives heroAtk + 20, heroDef + 20 and a maxHp of 140.
		this.attack = GameCanvas.heroAtk[this.heroId] + 10 * (this.level - 1);
		this.defense = GameCanvas.heroDef[this.heroId] + 10 * (this.level - 1);
		this.maxHp = 100 + 20 * (this.level - 1);
	}

	/**
	 * After a defeat the unit keeps perMille thousandths of its experience.
	 */
	public void applyPenalty(short perMille) {
		// Integer division rounds down: DefeatTest's 12 experience at 818 becomes 9816 / 1000 = 9.
		this.exp = this.exp * perMille / 1000;
	}

	public void syncWith(Unit other) {
		// Copies level and exp, then rebuilds attack, defense and maxHp, leaving hp and mp as they
		// were.
		this.level = other.level;
		this.exp = other.exp;
		this.recalcStats();
	}
}
