/**
 * A skill that a beaten enemy drops: the skill id and level it was made from.
 */
public final class Skill {

	public int id;
	public int level;

	/**
	 * GameCanvas2.loadSkill builds one, and addSkill names it by id through battle.skillNames.
	 */
	public Skill(int id, int level) {
		this.id = id;
		this.level = level;
	}
}
