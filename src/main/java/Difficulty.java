/**
 * The chosen difficulty, 0..4. BattleScreen.loseBattle reads it to pick the defeat penalty. The
 * menu that sets it is not part of this code, so it stays 0.
 */
public final class Difficulty {

	/**
	 * Static, so a value set by one game, as DefeatTest sets 3, stays for every later game in the
	 * same run.
	 */
	public static int index = 0;
}
