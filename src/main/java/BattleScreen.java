/*
 * Runs a turn-based battle between the party (the game's roster) and a generated enemy group,
 * drawing on a MIDP Graphics each frame. The constructor builds the enemies and a turn queue
 * holding every party member first and then every enemy. onKeyPressed drives the command phases:
 * the menu (1), the skill list (5), the medicine list (3) and target choice (2). It collects one
 * command per living member, then enters phase 7. In phase 7, paint plays one queue entry at a
 * time through performAction, which animates attacks, skills and items frame by frame using shared
 * counters (animStep, hitStep, actionDone) and applies damage through computeDamage. After each
 * action, prepareTurn rerolls enemy intentions; when the queue runs out, startRound counts buffs
 * down and the menu reopens, and once a side is down winBattle or loseBattle settles the result.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen
{
    /**
     * Owning canvas. It supplies the roster, the hero, the optional companion and assistant,
     * items, medicine stock, menu state and screen switching, all of which this class reads and
     * changes directly.
     */
    public GameCanvas2 game;
    /**
     * Stage id given to the constructor. It picks the enemy table in createEnemies and gates
     * fleeing, which only succeeds below 5. It also selects the reward case in winBattle, and
     * above 4 it skips the gold and experience payout.
     */
    public int         stage;
    /**
     * Display names indexed by skill id 0..11. drawSkillMenu looks them up through skillIds, so
     * this order must stay aligned with the ids that computeDamage and performAction switch on.
     */
    public final String[] skillNames = new String[]{ "突刺" , "落樱" , "冰封" , "神武" , "电刹" , "陨落" , "风舞" , "雷啸" , "恢复" , "霸王" , "金刚" , "回天" };
    /**
     * One row of four skill ids per party slot, indexed by activeUnit. Slot 0 holds the ally-side
     * ids 8..11, slot 1 holds 0..3 and slot 2 holds 4..7. There are three rows, so the skill path
     * covers party slots 0..2.
     */
    public byte[][] skillIds = new byte[][]{new byte[]{ 8, 9, 10, 11}, new byte[]{ 0, 1, 2, 3}, new byte[]{ 4, 5, 6, 7} };
    /**
     * Set by paint once either side has no living unit left; only the constructor clears it.
     */
    public boolean battleOver = false;
    /**
     * Frame counter shared by the strike, skill and item animations, raised once per paint call
     * while an action plays. Damage or healing is applied when it reaches 1, and each animation
     * sets it back to 0 when it completes, so the next action starts counting from 1 again.
     */
    public int     animStep = 0;
    /**
     * UI state: 1 is the command menu, 5 the skill list, 3 the medicine list, 2 target choice and
     * 7 resolution of the turn queue. Phase 4 paints only the backdrop and the status row.
     * onKeyPressed moves among the command phases and into 7, and paint returns from 7 to 1 at
     * round end.
     */
    public int     phase = 1;
    /**
     * Shares the game's roster array, so hp, mp, buffs and dead flags changed here persist after
     * the battle. Only the first GameCanvas2.playerCount entries take turns.
     */
    public Unit[] playerUnits = null;
    /**
     * Built by createEnemies. Its length, not a fixed count, sizes the enemy command arrays and
     * the back half of the turn queue. clearBattle nulls it.
     */
    public Unit[] enemyUnits  = null;
    /**
     * Party slots 0..playerCount-1 come first, then every enemy. paint walks the queue by
     * queueIndex, and performAction maps an index i at or above playerCount to enemy i -
     * playerCount.
     */
    public Vector turnQueue = null;
    /**
     * Party slot whose command is being chosen in phases 1, 2, 3 and 5. It also selects the
     * skillIds row and indexes the player command arrays.
     */
    public int    activeUnit   = 0;
    /**
     * Highlighted party member during target choice. performAction and nextPlayerCursor also reuse
     * it as scratch when re-aiming at a living party member.
     */
    public int    playerCursor = 0;
    /**
     * Highlighted enemy during target choice. performAction also reuses it as scratch when a
     * chosen enemy has died.
     */
    public int    enemyCursor   = 0;
    /**
     * Row highlighted in the skill list; it wraps between 0 and the active member's skillCount -
     * 1.
     */
    public int     skillCursor  = 0;
    /**
     * Position in turnQueue during phase 7. It advances only when the current action reports
     * finished, and at round end it restarts at the first living party slot.
     */
    public int     queueIndex   = 0;
    /**
     * Per party slot: 0 attack, 1 skill, 2 item, -1 no action. A failed flee sets -1, and paint
     * then passes over that slot at once.
     */
    public int[] playerActions = null;
    /**
     * Per party slot: the enemy index for an attack, the skill id for a skill, or the medicine
     * slot for an item.
     */
    public int[] playerTargets = null;
    /**
     * Per party slot: the unit index a skill or single-target item is aimed at. It holds an enemy
     * index for damaging skills and a party index for ally skills and items.
     */
    public int[] playerAltTargets = null;
    /**
     * Per enemy, rolled in prepareTurn: 1 means cast a skill and 0 means a plain attack.
     */
    public int[] enemyActions = null;
    /**
     * Per enemy: the party index to attack, or, when casting, the skill id returned by
     * chooseEnemySkill.
     */
    public int[] enemyTargets = null;
    /**
     * Per enemy: the party index a skill is aimed at. It is written only when that enemy rolls a
     * skill, and otherwise keeps its previous value.
     */
    public int[] enemyAltTargets = null;
    /**
     * True while target choice cycles through the party rather than the enemies. It is set for the
     * ally skills 8..11 and for single-target items.
     */
    public boolean targetsPlayer = false;
    /**
     * Raised by the animation helpers once the hit or effect has played. performAction then draws
     * the aftermath and runs knockOut on fallen units until the action is finished.
     */
    public boolean actionDone = false;
    /**
     * Passed to drawOthers. Group skills set it so that only the actor's own side is drawn there,
     * leaving the opposing side to moveTowards and groupSkill. prepareTurn clears it after every
     * action.
     */
    public boolean singleSide = false;
    
    
	/**
	 * Drops per-battle state after a successful flee. It releases the command arrays and the turn
	 * queue, empties the enemy slots and zeroes party buffs. turnQueue and enemyUnits end up null,
	 * so this runs once per battle and phase 7 must not be painted afterwards.
	 */
	public final void clearBattle() {
		this.playerActions = null;
		this.playerTargets = null;
		this.playerAltTargets = null;
		this.enemyActions = null;
		this.enemyTargets = null;
		this.enemyAltTargets = null;
		// The queue is emptied before it is dropped, so it no longer holds references to the
		// units.
		this.turnQueue.removeAllElements();
		this.turnQueue = null;
		for (int i = 0; i < this.enemyUnits.length; ++i) {
			this.enemyUnits[i] = null;
		}
		// Buff counters live on the shared roster units, so they are zeroed here; otherwise they
		// would carry into the next battle.
		for (int i = 0; i < this.playerUnits.length; ++i) {
			this.playerUnits[i].buffAtk = 0;
			this.playerUnits[i].buffDef = 0;
		}
		this.enemyUnits = null;
	}
    
    /**
     * Sets up a battle. It shares the roster, builds enemies for the stage, queues every unit,
     * switches to the battle screen and rolls the first enemy intentions. With randomEncounter a
     * random-sized, randomly drawn group is used, otherwise the stage's fixed list. dropLevel only
     * reaches createEnemies for its special-case skill drop.
     */
    public BattleScreen(GameCanvas2 game, int stage, int dropLevel, boolean randomEncounter) {
        this.stage = stage;
        this.game = game;
        this.playerUnits = this.game.roster;
        this.enemyUnits = this.createEnemies(stage, dropLevel, randomEncounter);
        // The capacity is the exact unit count. Players are added first, so for a party member the
        // queue index equals its party slot, which paint and performAction both rely on.
        this.turnQueue = new Vector(GameCanvas2.playerCount + this.enemyUnits.length);
        // Only the first playerCount roster entries are reset and queued, so any later roster
        // entries take no turns.
        for (int i = 0; i < GameCanvas2.playerCount; ++i) {
            this.playerUnits[i].reset();
            this.turnQueue.addElement(this.playerUnits[i]);
        }
        for (int j = 0; j < this.enemyUnits.length; ++j) {
            this.enemyUnits[j].reset();
            this.turnQueue.addElement(this.enemyUnits[j]);
        }
        this.battleOver = false;
        // Switches the canvas mode and screen to the values the battle uses. onKeyPressed reopens
        // screen 12 each time it returns to the command menu.
        GameCanvas2.screenMode = 6;
        this.game.setScreen(12, true, false);
        this.playerActions = null;
        this.playerTargets = null;
        this.playerAltTargets = null;
        // The arrays are sized by playerCount and by the generated enemy count. Fresh arrays hold
        // zeros, so until a choice is made every member defaults to action 0 against enemy 0.
        this.playerActions = new int[GameCanvas2.playerCount];
        this.playerTargets = new int[GameCanvas2.playerCount];
        this.playerAltTargets = new int[GameCanvas2.playerCount];
        this.enemyActions = null;
        this.enemyTargets = null;
        this.enemyAltTargets = null;
        this.enemyActions = new int[this.enemyUnits.length];
        this.enemyTargets = new int[this.enemyUnits.length];
        this.enemyAltTargets = new int[this.enemyUnits.length];
        // Enemy intentions must exist before the first menu, because phase 7 reads the enemy
        // arrays as soon as it starts.
        this.prepareTurn();
        this.game.refresh();
    }
    
    // Picks the skill an enemy of the given type uses when it decides to cast.
    private int chooseEnemySkill(final int heroId) {
        // roll runs 0..99. Below 30 (30%) gives the second value of each pair, else the first.
        // A heroId outside 0..39 returns 0. Results are only 0, 1, 3, 5, 6 or 7, so enemies never
        // cast skill 2, skill 4 or the support skills 8..11.
        int skill = 0;
        final int roll = (GameCanvas2.random.nextInt() >>> 1) % 100;
        // Ids 0..12 only ever give 0 or 1. Higher groups of three climb through 3, 5, 6 and 7. For
        // example, heroId 20 with roll 45 gives 6, and with roll 12 gives 5.
        switch (heroId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                skill = ((roll >= 30) ? 0 : 1);
                break;
            }
            case 8:
            case 9: {
                skill = ((roll >= 30) ? 0 : 1);
                break;
            }
            case 10:
            case 11:
            case 12: {
                skill = ((roll >= 30) ? 0 : 1);
                break;
            }
            case 13:
            case 14:
            case 15: {
                skill = ((roll >= 30) ? 3 : 1);
                break;
            }
            case 16:
            case 17:
            case 18: {
                skill = ((roll >= 30) ? 5 : 3);
                break;
            }
            case 19:
            case 20:
            case 21: {
                skill = ((roll >= 30) ? 6 : 5);
                break;
            }
            case 22:
            case 23:
            case 24: {
                skill = ((roll >= 30) ? 7 : 6);
                break;
            }
            case 25:
            case 26:
            case 27: {
                skill = ((roll >= 30) ? 5 : 3);
                break;
            }
            case 28:
            case 29:
            case 30: {
                skill = ((roll >= 30) ? 5 : 3);
                break;
            }
            case 31:
            case 32:
            case 33: {
                skill = ((roll >= 30) ? 5 : 6);
                break;
            }
            case 34:
            case 35:
            case 36: {
                skill = ((roll >= 30) ? 6 : 7);
                break;
            }
            case 37:
            case 38:
            case 39: {
                skill = ((roll >= 30) ? 6 : 7);
                break;
            }
        }
        return skill;
    }
    
    /**
     * Clears each unit's per-action animation state (critical flag, hitStep, damage, actCount) and
     * rerolls every enemy's intention. It runs at battle start, after every finished action and at
     * round end. So each actor starts its turn with hitStep 0, and an enemy acts on the roll made
     * after the most recent action before its turn.
     */
    private void prepareTurn() {
        this.singleSide = false;
        // Only the first playerCount roster members are reset, matching the turn queue.
        for (int i = 0; i < GameCanvas2.playerCount; ++i) {
            this.playerUnits[i].reset();
            this.playerUnits[i].critical = false;
            this.playerUnits[i].hitStep = 0;
            this.playerUnits[i].damage = 0;
            this.playerUnits[i].actCount = 0;
        }
        for (int j = 0; j < this.enemyUnits.length; ++j) {
            this.enemyUnits[j].reset();
            this.enemyUnits[j].critical = false;
            this.enemyUnits[j].damage = 0;
            this.enemyUnits[j].hitStep = 0;
            this.enemyUnits[j].actCount = 0;
            // A roll below 30 (30%) chooses a skill. Roll 17 gives 1, followed by a skill id and a
            // party target. Roll 64 gives 0 and a plain attack target.
            this.enemyActions[j] = (((GameCanvas2.random.nextInt() >>> 1) % 100 < 30) ? 1 : 0);
            if (this.enemyActions[j] == 1) {
                this.enemyTargets[j] = this.chooseEnemySkill(this.enemyUnits[j].heroId);
                // Targets are drawn uniformly from all party slots, dead ones included.
                // performAction re-aims at a living member when the chosen one is dead by the time
                // the enemy acts.
                this.enemyAltTargets[j] = (GameCanvas2.random.nextInt() >>> 1) % GameCanvas2.playerCount;
            }
            else {
                // For a plain attack, the party index goes into enemyTargets, and enemyAltTargets
                // keeps whatever it held before.
                this.enemyTargets[j] = (GameCanvas2.random.nextInt() >>> 1) % GameCanvas2.playerCount;
            }
        }
    }
    
    /**
     * Handles one key during command entry. Key 1 steps selections back, key 2 steps forward, keys
     * 6 and 18 confirm and key 7 backs out. Other keys, and phases without a case such as 7, do
     * nothing here, since phase 7 is driven by paint. Each confirm records part of the active
     * member's command or moves activeUnit to the next living member, and after the last member
     * phase 7 begins.
     */
    public final void onKeyPressed(final int key) {
        switch (key) {
            case 1: {
                switch (this.phase) {
                    case 1:
                    case 3: {
                        // Phases 1 and 3 use the canvas's own list cursor, which covers both the
                        // command menu and the medicine list.
                        this.game.menuUp();
                        return;
                    }
                    case 2: {
                        if (this.targetsPlayer) {
                            // Steps back with wrap-around and repeats past dead members. Example:
                            // with three members, cursor at 0 and member 2 dead, it wraps to 2,
                            // finds it dead and stops at 1. The loop only ends on a living member.
                            do {
                                --this.playerCursor;
                                if (this.playerCursor < 0) {
                                    this.playerCursor = GameCanvas2.playerCount - 1;
                                }
                            } while (this.playerUnits[this.playerCursor].dead);
                            return;
                        }
                        // The enemy cursor wraps the same way over enemyUnits.length and skips
                        // defeated enemies.
                        do {
                            --this.enemyCursor;
                            if (this.enemyCursor < 0) {
                                this.enemyCursor = this.enemyUnits.length - 1;
                            }
                        } while (this.enemyUnits[this.enemyCursor].dead);
                        return;
                    }
                    case 5: {
                        // Wraps to the active member's last skill: from 0 with skillCount 4 it
                        // goes to 3.
                        if (--this.skillCursor < 0) {
                            this.skillCursor = this.playerUnits[this.activeUnit].skillCount - 1;
                            return;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 2: {
                switch (this.phase) {
                    case 1:
                    case 3: {
                        this.game.menuDown();
                        return;
                    }
                    case 2: {
                        if (this.targetsPlayer) {
                            // Forward counterpart of the loop above. It wraps from the last slot
                            // to 0 and skips dead members; with member 1 dead, cursor 0 moves to
                            // 2.
                            do {
                                ++this.playerCursor;
                                if (this.playerCursor > GameCanvas2.playerCount - 1) {
                                    this.playerCursor = 0;
                                }
                            } while (this.playerUnits[this.playerCursor].dead);
                            return;
                        }
                        do {
                            ++this.enemyCursor;
                            if (this.enemyCursor > this.enemyUnits.length - 1) {
                                this.enemyCursor = 0;
                            }
                        } while (this.enemyUnits[this.enemyCursor].dead);
                        return;
                    }
                    case 5: {
                        // Moving past the last skill wraps back to row 0.
                        if (++this.skillCursor > this.playerUnits[this.activeUnit].skillCount - 1) {
                            this.skillCursor = 0;
                            return;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 6:
            case 18: {
                switch (this.phase) {
                    case 1: {
                        // menuChoices maps the highlighted row to a command code, so the menu rows
                        // need not be in code order. The codes are 0 attack, 1 skill, 2 item, 3
                        // flee and 4 everyone attacks.
                        switch (this.game.menuChoices[this.game.menuIndex]) {
                            case 0: {
                                // Attack opens target choice over the enemies. The enemy picked is
                                // stored only when the choice is confirmed in phase 2.
                                this.playerActions[this.activeUnit] = 0;
                                this.phase = 2;
                                this.targetsPlayer = false;
                                return;
                            }
                            case 1: {
                                // Casting needs at least one mp point. With none, a message is
                                // shown and the command menu stays open for the same member.
                                if (this.playerUnits[this.activeUnit].mp <= 0) {
                                    GameCanvas2.messageShown = false;
                                    GameCanvas2.showMessage("\u7cbe\u529b\u4e0d\u8db3");
                                    return;
                                }
                                this.playerActions[this.activeUnit] = 1;
                                this.phase = 5;
                                this.skillCursor = 0;
                                // Stats are recomputed for the hero, and for the companion and
                                // assistant when present, before the skill list opens.
                                this.game.hero.recalcStats();
                                if (this.game.companion != null) {
                                    this.game.companion.recalcStats();
                                }
                                if (this.game.assistant != null) {
                                    this.game.assistant.recalcStats();
                                }
                                return;
                            }
                            case 2: {
                                // The item command is refused while items[6] is 0 or less.
                                // Otherwise the medicine list opens in phase 3, where the slot is
                                // chosen.
                                if (this.game.items[6] <= 0) {
                                    GameCanvas2.messageShown = false;
                                    GameCanvas2.showMessage("\u6ca1\u6709\u836f\u54c1");
                                    return;
                                }
                                this.playerActions[this.activeUnit] = 2;
                                this.game.setScreen(6, true, false);
                                this.game.refresh();
                                this.phase = 3;
                                return;
                            }
                            case 3: {
                                // Without the unsigned shift the remainder keeps the sign of
                                // nextInt, so roll runs -99..99 and roll < 0 holds for roughly
                                // half the draws. Fleeing can succeed only below stage 5.
                                final int roll = GameCanvas2.random.nextInt() % 100;
                                // On success the battle ends at once. Image set 1 is loaded and
                                // screenMode becomes 2. Fallen members return with 1 hp and buffs
                                // are cleared before clearBattle releases the battle state.
                                if (roll < 0 && this.stage < 5) {
                                    GameCanvas.loadImages(1);
                                    GameCanvas2.screenMode = 2;
                                    GameCanvas2.messageShown = false;
                                    GameCanvas2.showMessage("\u6210\u529f");
                                    for (int k = 0; k < GameCanvas2.playerCount; ++k) {
                                        if (this.game.roster[k].dead) {
                                            this.game.roster[k].hp = 1;
                                            this.game.roster[k].dead = false;
                                        }
                                        this.game.roster[k].buffAtk = 0;
                                        this.game.roster[k].buffDef = 0;
                                    }
                                    this.clearBattle();
                                    return;
                                }
                                GameCanvas2.messageShown = false;
                                GameCanvas2.showMessage("\u5931\u8d25");
                                // A failed flee forfeits the party's round. Every member gets
                                // action -1, which paint passes over, so only the enemies act
                                // before the next menu.
                                for (int i = 0; i < GameCanvas2.playerCount; ++i) {
                                    this.playerActions[i] = -1;
                                    this.activeUnit = 0;
                                    this.phase = 7;
                                }
                                return;
                            }
                            case 4: {
                                // Every member is set to a plain attack on enemy 0 and the queue
                                // starts at once. performAction re-aims at a living enemy when
                                // enemy 0 is already down.
                                for (int j = 0; j < GameCanvas2.playerCount; ++j) {
                                    this.playerActions[j] = 0;
                                    this.playerTargets[j] = 0;
                                    this.activeUnit = 0;
                                    this.phase = 7;
                                }
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 2: {
                        // Confirming a target stores it according to the active member's action.
                        // For a skill, playerTargets already holds the skill id, so the chosen
                        // unit goes to playerAltTargets.
                        switch (this.playerActions[this.activeUnit]) {
                            case 0: {
                                this.playerTargets[this.activeUnit] = this.enemyCursor;
                                break;
                            }
                            case 1: {
                                if (this.targetsPlayer) {
                                    this.playerAltTargets[this.activeUnit] = this.playerCursor;
                                    break;
                                }
                                this.playerAltTargets[this.activeUnit] = this.enemyCursor;
                                break;
                            }
                            case 2: {
                                this.playerAltTargets[this.activeUnit] = this.playerCursor;
                                // Stock is deducted on confirming the ally, for the slot
                                // pickMedicineSlot reports.
                                --this.game.medicineCounts[this.game.pickMedicineSlot()];
                                break;
                            }
                        }
                        // Moves activeUnit to the next living member. Past the last slot it resets
                        // to 0 and phase 7 starts; otherwise the command menu reopens for that
                        // member. With three members and member 1 dead, confirming for 0 moves on
                        // to 2.
                        do {
                            ++this.activeUnit;
                            if (this.activeUnit >= GameCanvas2.playerCount) {
                                this.activeUnit = 0;
                                this.phase = 7;
                                return;
                            }
                        } while (this.playerUnits[this.activeUnit].dead);
                        this.phase = 1;
                        this.game.setScreen(12, true, false);
                        return;
                    }
                    case 3: {
                        // pickMedicineSlot reports the highlighted medicine. A negative slot
                        // leaves the list open without recording anything.
                        final int slot = this.game.pickMedicineSlot();
                        if (slot >= 0) {
                            this.playerTargets[this.activeUnit] = slot;
                            this.targetsPlayer = true;
                            // Slots 2 and 3 heal the whole party in useItem, so they need no
                            // target: stock drops now and the next member is chosen. Slots 0 and 1
                            // heal one member, so phase 2 picks an ally and the stock is deducted
                            // on that confirm.
                            if (slot > 1) {
                                --this.game.medicineCounts[slot];
                                do {
                                    ++this.activeUnit;
                                    if (this.activeUnit >= GameCanvas2.playerCount) {
                                        this.activeUnit = 0;
                                        this.phase = 7;
                                        return;
                                    }
                                } while (this.playerUnits[this.activeUnit].dead);
                                this.phase = 1;
                                this.game.setScreen(12, true, false);
                                return;
                            }
                            this.phase = 2;
                            return;
                        }
                        return;
                    }
                    case 5: {
                        this.targetsPlayer = false;
                        // The active member's skillIds row lists its skills. Ids 8..11 act on the
                        // party, so target choice switches to party members for them.
                        this.playerTargets[this.activeUnit] = this.skillIds[this.activeUnit][this.skillCursor];
                        if (this.skillIds[this.activeUnit][this.skillCursor] > 7 && this.skillIds[this.activeUnit][this.skillCursor] < 12) {
                            this.targetsPlayer = true;
                        }
                        this.phase = 2;
                        // Ids 0, 2, 4 and 8..11 stay in phase 2 for a target, while group skills
                        // 1, 3, 5, 6 and 7 hit the whole opposing side and move straight on.
                        // Member 1 on row 1 gets skillIds[1][1] = 1 and the next member is chosen
                        // at once. Member 2 on row 0 gets 4 and must pick an enemy. Skill 11 also
                        // waits for a confirm in phase 2, where paint draws no arrow.
                        if (this.skillIds[this.activeUnit][this.skillCursor] <= 11 && this.skillIds[this.activeUnit][this.skillCursor] != 1 && this.skillIds[this.activeUnit][this.skillCursor] != 3 && this.skillIds[this.activeUnit][this.skillCursor] != 5 && this.skillIds[this.activeUnit][this.skillCursor] != 6 && this.skillIds[this.activeUnit][this.skillCursor] != 7) {
                            return;
                        }
                        do {
                            ++this.activeUnit;
                            if (this.activeUnit >= GameCanvas2.playerCount) {
                                this.activeUnit = 0;
                                this.phase = 7;
                                return;
                            }
                        } while (this.playerUnits[this.activeUnit].dead);
                        this.phase = 1;
                        this.game.setScreen(12, true, false);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 7: {
                switch (this.phase) {
                    default: {
                        return;
                    }
                    case 1: {
                        // Steps activeUnit back one slot, stopping at 0, without skipping dead
                        // slots. Earlier commands stay recorded until they are entered again.
                        if (--this.activeUnit < 0) {
                            this.activeUnit = 0;
                            return;
                        }
                        return;
                    }
                    case 5:
                    case 2:
                    case 3: {
                        // Backing out of target choice, the skill list or the medicine list
                        // returns to the command menu for the same member.
                        this.game.setScreen(12, true, false);
                        this.phase = 1;
                        return;
                    }
                }
            }
        }
    }
    
    // Moves the enemy cursor forward to the next living enemy.
    private void nextEnemyCursor() {
        ++this.enemyCursor;
        if (this.enemyCursor > this.enemyUnits.length - 1) {
            this.enemyCursor = 0;
        }
        // Recurses until it reaches a living enemy, so at least one enemy must be alive. Starting
        // from 0, it tests slot 1 first and reaches 0 only after wrapping.
        if (this.enemyUnits[this.enemyCursor].dead) {
            this.nextEnemyCursor();
        }
    }
    
    // Moves the player cursor forward to the next living party member.
    private void nextPlayerCursor() {
        ++this.playerCursor;
        if (this.playerCursor > GameCanvas2.playerCount - 1) {
            this.playerCursor = 0;
        }
        // Same rule for the party: at least one member must be alive or the recursion does not
        // stop.
        if (this.playerUnits[this.playerCursor].dead) {
            this.nextPlayerCursor();
        }
    }
    
    /**
     * Opens a new round once the queue has run out. It resets cursors and flags, places both
     * cursors on the first living unit of each side and hands the menu to the first living member.
     * Every unit's buff counters then drop by one.
     */
    private void startRound() {
        this.playerCursor = 0;
        this.enemyCursor = 0;
        this.skillCursor = 0;
        this.targetsPlayer = false;
        this.actionDone = false;
        // Only needed when slot 0 is dead, because nextEnemyCursor starts by stepping away from
        // the current slot.
        if (this.enemyUnits[0].dead) {
            this.nextEnemyCursor();
        }
        if (this.playerUnits[0].dead) {
            this.nextPlayerCursor();
        }
        this.activeUnit = this.playerCursor;
        for (int i = 0; i < GameCanvas2.playerCount; ++i) {
            // Buffs count down once per round and are active while above 0. A buff set to 4 during
            // a round reads 3, 2 and 1 over the next three rounds and lapses at the fourth round
            // start. Counters keep falling below 0, which the > 0 tests treat as no buff.
            --this.playerUnits[i].buffAtk;
            --this.playerUnits[i].buffDef;
            this.playerUnits[i].reset();
        }
        for (int j = 0; j < this.enemyUnits.length; ++j) {
            --this.enemyUnits[j].buffAtk;
            --this.enemyUnits[j].buffDef;
            this.enemyUnits[j].reset();
        }
    }
    
    /**
     * Draws one frame. The backdrop and party status are always drawn. The rest depends on the
     * phase: units plus the menu, skill list or medicine list while commands are chosen, the
     * target arrow in phase 2, and in phase 7 one frame of the current queue entry. Phase 7 is
     * also where turns advance and the battle ends.
     */
    public final void paint(final Graphics graphics) {
        // The backdrop is placed by its top-left corner.
        graphics.drawImage(this.game.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.drawStatus(graphics);
        switch (this.phase) {
            default: {
                return;
            }
            case 1: {
                this.drawUnits(graphics);
                this.game.drawHud(graphics);
                return;
            }
            case 5: {
                this.drawUnits(graphics);
                this.drawSkillMenu(graphics);
                return;
            }
            case 2: {
                // For a party target this holds a skill id or a medicine slot, so skill 11, the
                // whole-party heal, can be recognised and left without an arrow.
                final int choice = this.playerTargets[this.activeUnit];
                graphics.setColor(-1);
                if (this.targetsPlayer) {
                    this.drawUnits(graphics);
                    final int arrowX = this.playerUnits[this.playerCursor].posX;
                    // The arrow sits one icon height above the unit and bobs by one pixel on
                    // alternate frames through paintCount % 2.
                    final int arrowY = this.playerUnits[this.playerCursor].posY - GameCanvas.iconRects[2][3] - GameCanvas.paintCount % 2;
                    switch (choice) {
                        case 11: {
                            break;
                        }
                        default: {
                            GameCanvas.drawImageClipped(graphics, GameCanvas.images[0], arrowX, arrowY, GameCanvas.iconRects[2][0], GameCanvas.iconRects[2][1], GameCanvas.iconRects[2][2], GameCanvas.iconRects[2][3], Graphics.TOP | Graphics.LEFT, false);
                            break;
                        }
                    }
                    return;
                }
                this.drawUnits(graphics);
                final int posX = this.enemyUnits[this.enemyCursor].posX;
                // labelY is 8 pixels below the enemy, and the arrow subtracts those 8 again to sit
                // above it. The name is centred on posX + 8, so a 30-pixel-wide label starts at
                // posX - 7.
                final int labelY = this.enemyUnits[this.enemyCursor].posY + 8;
                final String label = this.enemyUnits[this.enemyCursor].label;
                GameCanvas.drawImageClipped(graphics, GameCanvas.images[0], posX, labelY - 8 - GameCanvas.iconRects[2][3] - GameCanvas.paintCount % 2, GameCanvas.iconRects[2][0], GameCanvas.iconRects[2][1], GameCanvas.iconRects[2][2], GameCanvas.iconRects[2][3], Graphics.TOP | Graphics.LEFT, false);
                GameCanvas.drawOutlinedString(graphics, label, this.enemyUnits[this.enemyCursor].posX + 8 - (GameCanvas.smallFont.stringWidth(label) >> 1), labelY, Graphics.TOP | Graphics.LEFT, -1, 0);
                return;
            }
            case 4: {
                return;
            }
            case 3: {
                this.drawUnits(graphics);
                this.game.refresh();
                this.game.drawMedicineList(graphics, 1);
                return;
            }
            case 7: {
                // Win is tested before loss, so if both sides are down the battle counts as won.
                // Both tests run again after the queue runs out.
                if (this.allEnemiesDead()) {
                    this.battleOver = true;
                    GameCanvas.loadImages(1);
                    this.winBattle();
                    return;
                }
                if (this.allPlayersDead()) {
                    this.battleOver = true;
                    this.loseBattle();
                    GameCanvas.loadImages(1);
                    return;
                }
                boolean roundOver = false;
                if (this.queueIndex < GameCanvas2.playerCount + this.enemyUnits.length) {
                    // Skips queue entries whose unit is dead. If every remaining entry is dead,
                    // the round ends without an action being drawn.
                    for (Unit unit = (Unit) this.turnQueue.elementAt(this.queueIndex); unit.dead; unit = (Unit) this.turnQueue.elementAt(this.queueIndex)) {
                        ++this.queueIndex;
                        if (this.queueIndex >= GameCanvas2.playerCount + this.enemyUnits.length) {
                            roundOver = true;
                            break;
                        }
                    }
                    // For a player, playerSlot is the queue index itself. An enemy's action is read
                    // below instead: with 3 players and 2 enemies, queue index 4 gives 4 - 3 = 1,
                    // enemy 1.
                    final int playerSlot = this.queueIndex % GameCanvas2.playerCount;
                    // Party members read their own recorded action; enemies overwrite it with the
                    // action rolled in prepareTurn.
                    int action = this.playerActions[playerSlot];
                    if (this.queueIndex >= GameCanvas2.playerCount) {
                        action = this.enemyActions[(this.queueIndex - GameCanvas2.playerCount) % this.enemyUnits.length];
                    }
                    if (!roundOver) {
                        // An action below 0 counts as done at once. Otherwise performAction draws
                        // one frame and returns true only once the action has fully played, so a
                        // single queue entry spans many paint calls.
                        if (action < 0 || this.performAction(graphics, action)) {
                            this.actionDone = false;
                            ++this.queueIndex;
                        }
                    }
                    else {
                        this.drawUnits(graphics);
                    }
                }
                else {
                    // An index already past the end of the queue means the round is over; the
                    // units are still drawn for this frame.
                    this.drawUnits(graphics);
                    roundOver = true;
                }
                if (roundOver) {
                    if (this.allEnemiesDead()) {
                        this.battleOver = true;
                        GameCanvas.loadImages(1);
                        this.winBattle();
                        return;
                    }
                    if (this.allPlayersDead()) {
                        this.loseBattle();
                        this.battleOver = true;
                        GameCanvas.loadImages(1);
                        return;
                    }
                    // New round: enemy intentions are rerolled, buffs count down and the menu
                    // reopens. queueIndex restarts at playerCursor, which startRound placed on the
                    // first living member, the same slot it gave to activeUnit.
                    this.prepareTurn();
                    this.startRound();
                    this.queueIndex = this.playerCursor;
                    this.phase = 1;
                    this.game.setScreen(12, true, false);
                    return;
                }
                return;
            }
        }
    }
    
    /**
     * Rows sit 20 pixels apart from y 40, anchored TOP | HCENTER. The highlighted row is
     * drawn outlined, and the others in plain white (-1).
     */
    private void drawSkillMenu(final Graphics graphics) {
        GameCanvas2.drawPanel(graphics, (GameCanvas.canvasWidth >> 1) - 40, 30, 80, 100);
        // Rows come from the roster member's skillCount but names from that slot's skillIds row,
        // so skillCount may not exceed the four ids per row. -65536 is red in setColor's RGB.
        for (int i = 0; i < this.game.roster[this.activeUnit].skillCount; ++i) {
            if (i == this.skillCursor) {
                GameCanvas.drawOutlinedString(graphics, this.skillNames[this.skillIds[this.activeUnit][i]], GameCanvas.canvasWidth >> 1, 40 + 20 * i, Graphics.TOP | Graphics.HCENTER, -1, -65536);
                graphics.setColor(-65536);
            }
            else {
                graphics.setColor(-1);
                graphics.drawString(this.skillNames[this.skillIds[this.activeUnit][i]], GameCanvas.canvasWidth >> 1, 40 + 20 * i, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
    
    /**
     * Settles a win. Stages 5..15 pay a fixed reward through giveReward, and most of them raise
     * the hero's level cap; stage 15 also sets screenMode to 7. Every non-null roster member then
     * recovers. Only stages up to 4 go on to drops, gold and experience.
     */
    private void winBattle() {
        int expShare = 0;
        int gold = 0;
        switch (this.stage) {
            case 5: {
                this.game.giveReward(3, 5);
                this.game.hero.maxLevel = 10;
                break;
            }
            case 6: {
                this.game.giveReward(8, 43);
                this.game.hero.maxLevel = 15;
                break;
            }
            case 7: {
                this.game.giveReward(3, 9);
                this.game.hero.maxLevel = 20;
                break;
            }
            case 8: {
                this.game.hero.maxLevel = 25;
                this.game.giveReward(5, 6);
                break;
            }
            case 9: {
                this.game.giveReward(1, 7);
                this.game.hero.maxLevel = 30;
                break;
            }
            case 10: {
                this.game.giveReward(1, 7);
                break;
            }
            case 11: {
                this.game.giveReward(2, 5);
                this.game.hero.maxLevel = 35;
                break;
            }
            case 12: {
                this.game.giveReward(3, 5);
                this.game.hero.maxLevel = 40;
                break;
            }
            case 13: {
                this.game.giveReward(4, 6);
                this.game.hero.maxLevel = 50;
                break;
            }
            case 14: {
                this.game.hero.maxLevel = 50;
                this.game.giveReward(6, 6);
                break;
            }
            case 15: {
                this.game.giveReward(1, 17);
                GameCanvas2.screenMode = 7;
                break;
            }
            default: {
                break;
            }
        }
        // Each member regains 20% of maxHp, capped at maxHp: a member with maxHp 150 at hp 100
        // ends at 130. Fallen members are set to exactly 1 hp instead and revived. Buffs clear and
        // mp rises by one, up to maxMp.
        for (int i = 0; i < this.playerUnits.length; ++i) {
            if (this.playerUnits[i] != null) {
                this.playerUnits[i].hp += this.playerUnits[i].maxHp * 20 / 100;
                if (this.playerUnits[i].hp > this.playerUnits[i].maxHp) {
                    this.playerUnits[i].hp = this.playerUnits[i].maxHp;
                }
                if (this.playerUnits[i].dead) {
                    this.playerUnits[i].hp = 1;
                }
                this.playerUnits[i].buffAtk = 0;
                this.playerUnits[i].buffDef = 0;
                ++this.playerUnits[i].mp;
                if (this.playerUnits[i].mp > this.playerUnits[i].maxMp) {
                    this.playerUnits[i].mp = this.playerUnits[i].maxMp;
                }
                this.playerUnits[i].dead = false;
            }
        }
        if (this.stage > 4) {
            return;
        }
        for (int j = 0; j < this.enemyUnits.length; ++j) {
            // maxSkillLevel is raised to an enemy's heroId only for ids below 3, and only when the
            // id is higher than the current value.
            if (this.enemyUnits[j].heroId < 3 && this.enemyUnits[j].heroId > this.game.maxSkillLevel) {
                this.game.maxSkillLevel = this.enemyUnits[j].heroId;
            }
            // While hasBonus is set, each enemy whose heroId equals bonusSkill adds one to
            // bonusCount.
            if (this.game.hasBonus && this.enemyUnits[j].heroId == this.game.bonusSkill) {
                ++this.game.bonusCount;
            }
            // An enemy carrying skills hands its first one to addSkill. In createEnemies only the
            // special-case enemy is given a skills array.
            if (this.enemyUnits[j].skills != null) {
                this.game.addSkill(this.enemyUnits[j].skills[0], true);
            }
            // Per enemy, experience is ten times one plus (level - 1) / 5, and gold is 40..60. At
            // hero level 7 each enemy adds (6 / 5 + 1) * 10 = 20 experience.
            expShare += ((this.game.hero.level - 1) / 5 + 1) * 10;
            gold += 40 + (GameCanvas2.random.nextInt() >>> 1) % 21;
        }
        // The share is divided across the party and doubled, then doubled again for a party of
        // more than one. Three enemies at level 7 give 60. With three members that is 60 / 3 * 2 =
        // 40, then 80; with one member it is 120.
        int expGain = expShare / GameCanvas2.playerCount * 2;
        if (GameCanvas2.playerCount > 1) {
            expGain <<= 1;
        }
        this.game.hero.exp += expGain;
        this.game.hero.gold += gold;
        // Gold is capped at 999999.
        if (this.game.hero.gold > 999999) {
            this.game.hero.gold = 999999;
        }
        GameCanvas2.messageShown = false;
        GameCanvas2.showMessage(new StringBuffer().append("得到金钱").append(gold).toString());
        // At the level cap the hero's exp is cleared and the gain set to 0, which selects the
        // other message below.
        if (this.game.hero.level >= this.game.hero.maxLevel) {
            this.game.hero.level = this.game.hero.maxLevel;
            this.game.hero.exp = 0;
            expGain = 0;
        }
        if (expGain == 0) {
            GameCanvas2.messageShown = false;
            GameCanvas2.showMessage("经验已满");
        }
        else {
            GameCanvas2.messageShown = false;
            GameCanvas2.showMessage("得到经验");
        }
        // At most one level per battle. The hero, and the companion and assistant when present,
        // rise together. exp restarts at 0 and the next threshold becomes ((level - 1) / 5 * 10 +
        // 10) * 2 * level, so reaching level 6 gives 40 * 6 = 240. refreshLevel runs and the party
        // is fully restored.
        if (this.game.hero.exp >= this.game.hero.expNeeded) {
            ++this.game.hero.level;
            if (this.game.companion != null) {
                ++this.game.companion.level;
            }
            if (this.game.assistant != null) {
                ++this.game.assistant.level;
            }
            this.game.hero.exp = 0;
            this.game.hero.expNeeded = (((this.game.hero.level - 1) / 5 * 10 + 10) << 1) * this.game.hero.level;
            GameCanvas2.messageShown = false;
            GameCanvas2.showMessage(new StringBuffer().append("等级提升到").append(this.game.hero.level).toString());
            this.game.refreshLevel();
            for (int k = 0; k < GameCanvas2.playerCount; ++k) {
                this.game.roster[k].hp = this.game.roster[k].maxHp;
                this.game.roster[k].mp = this.game.roster[k].maxMp;
            }
        }
    }
    
    /**
     * Settles a loss. The hero loses a tenth of the gold, rounded down, so 1234 loses 123.
     * retreated is set, and a penalty chosen from a five-entry table by Difficulty.index is
     * applied to the hero. Companion and assistant are synced in a chain, and every member returns
     * with 1 hp and no buffs.
     */
    private void loseBattle() {
        final Unit hero = this.game.hero;
        final int lost = hero.gold / 10;
        hero.gold -= lost;
        GameCanvas2.messageShown = false;
        GameCanvas2.showMessage(new StringBuffer().append("金钱减少").append(lost).toString());
        this.game.retreated = true;
        final short[] array = { 950, 948, 932, 818, 65 };
        this.game.hero.applyPenalty(array[Difficulty.index]);
        if (this.game.companion != null) {
            this.game.companion.syncWith(this.game.hero);
        }
        // The assistant syncs with the companion rather than the hero, so it must run after the
        // companion has synced.
        if (this.game.assistant != null) {
            this.game.assistant.syncWith(this.game.companion);
        }
        for (int i = 0; i < GameCanvas2.playerCount; ++i) {
            this.game.roster[i].hp = 1;
            this.game.roster[i].buffAtk = 0;
            this.game.roster[i].buffDef = 0;
            this.game.roster[i].dead = false;
        }
    }
    
    // Stores in target.damage what the attacker's plain attack (mode 0) or skill (mode 1) does.
    private void computeDamage(final Unit attacker, final Unit target, final int mode, final int skill) {
        int damage = 0;
        int defense = target.defense;
        int attack = attacker.attack;
        // A buff adds an eighth, rounded down: attack 80 becomes 90 and defense 41 becomes 46.
        if (attacker.buffAtk > 0) {
            attack += attack >> 3;
        }
        if (target.buffDef > 0) {
            defense += defense >> 3;
        }
        // roll is a 90..110 percent spread and chance a 0..99 draw. A chance below 10 (10%) is a
        // critical: it doubles the result and sets target.critical, which drawHit reads.
        final int roll = (GameCanvas2.random.nextInt() >>> 1) % 21 + 90;
        final int chance = (GameCanvas2.random.nextInt() >>> 1) % 100;
        switch (mode) {
            case 0: {
                // Example: attack 90, defense 40 and roll 100 give 50, or 100 on a critical. A
                // result of 0 or less, as when defense is at least attack, becomes 1.
                int hit = (attack - defense) * roll / 100;
                if (chance < 10) {
                    hit <<= 1;
                    target.critical = true;
                }
                target.damage = hit;
                if (target.damage <= 0) {
                    target.damage = 1;
                    return;
                }
                return;
            }
            case 1: {
                switch (skill) {
                    case 0:
                    case 4: {
                        switch (skill) {
                            case 0: {
                                // Skill 0 scales the base by 6/5 and skill 4 by 9/5: with a base
                                // of 50 and roll 100 they give 60 and 90.
                                damage = (attack - defense) * 6 * roll / 500;
                                break;
                            }
                            case 4: {
                                damage = (attack - defense) * 9 * roll / 500;
                                break;
                            }
                        }
                        if (chance < 10) {
                            damage <<= 1;
                            target.critical = true;
                        }
                        target.damage = damage;
                        if (target.damage <= 0) {
                            target.damage = 1;
                            return;
                        }
                        return;
                    }
                    case 1:
                    case 3:
                    case 5:
                    case 6:
                    case 7: {
                        // The group skills re-read target.defense, so a defence buff does not
                        // reduce them.
                        defense = target.defense;
                        switch (skill) {
                            case 1: {
                                // Multipliers: skill 1 is 3/2, 3 and 6 are 8/5, 5 is 6/5 and 7 is
                                // 7/5. With a base of 50 and roll 100 these give 75, 80, 80, 60
                                // and 70.
                                target.damage = (attack - defense) * 3 * roll / 200;
                                break;
                            }
                            case 3: {
                                target.damage = (attack - defense) * 8 * roll / 500;
                                break;
                            }
                            case 5: {
                                target.damage = (attack - defense) * roll * 6 / 500;
                                break;
                            }
                            case 6: {
                                target.damage = (attack - defense) * roll * 8 / 500;
                                break;
                            }
                            case 7: {
                                target.damage = (attack - defense) * roll * 7 / 500;
                                break;
                            }
                        }
                        if (chance < 10) {
                            target.damage <<= 1;
                            target.critical = true;
                        }
                        if (target.damage <= 0) {
                            target.damage = 1;
                            return;
                        }
                        return;
                    }
                    case 2: {
                        // Skill 2 doubles the base. On a chance below 30, a target with heroId
                        // under 8 takes its whole maxHp. Any other target takes four times the
                        // doubled base with the critical flag when chance is under 10, and twice
                        // without the flag otherwise.
                        int hit = (attack - defense) * 2 * roll / 100;
                        if (chance < 30) {
                            if (target.heroId < 8) {
                                hit = target.maxHp;
                            }
                            else if (chance < 10) {
                                hit <<= 2;
                                target.critical = true;
                            }
                            else {
                                hit <<= 1;
                            }
                        }
                        target.damage = hit;
                        if (target.damage <= 0) {
                            target.damage = 1;
                            return;
                        }
                        return;
                    }
                    case 8: {
                        // The support ids store an amount instead of damage, and none is raised to
                        // a minimum of 1. Skill 8 stores the full maxHp, 9 a sixth of defense, 10
                        // a sixth of attack and 11 four fifths of maxHp (maxHp 200 gives 160).
                        target.damage = target.maxHp;
                        return;
                    }
                    case 9: {
                        target.damage = target.defense / 6;
                        return;
                    }
                    case 10: {
                        target.damage = target.attack / 6;
                        return;
                    }
                    case 11: {
                        target.damage = (target.maxHp << 3) / 10;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Draws every living unit at its home position; used whenever no unit is being animated.
     */
    private void drawUnits(final Graphics graphics) {
        for (int i = 0; i < GameCanvas2.playerCount; ++i) {
            if (!this.playerUnits[i].dead) {
                this.drawUnit(graphics, this.playerUnits[i], this.playerUnits[i].posX, this.playerUnits[i].posY);
            }
        }
        for (int j = 0; j < this.enemyUnits.length; ++j) {
            if (!this.enemyUnits[j].dead) {
                this.drawUnit(graphics, this.enemyUnits[j], this.enemyUnits[j].posX, this.enemyUnits[j].posY);
            }
        }
    }
    
    // Draws every living unit except the given ones; with singleSide only the acting unit's side is drawn.
    private void drawOthers(final Graphics graphics, final Unit actor, final Unit target, final boolean singleSide, final boolean isPlayer) {
        // With singleSide, only the actor's own side minus the actor is drawn, and the opposing
        // side comes from the skill animation. Otherwise both sides are drawn minus actor and
        // target, which the caller draws at animated positions.
        if (singleSide) {
            if (isPlayer) {
                for (int i = 0; i < GameCanvas2.playerCount; ++i) {
                    if (this.playerUnits[i] != actor && !this.playerUnits[i].dead) {
                        this.drawUnit(graphics, this.playerUnits[i], this.playerUnits[i].posX, this.playerUnits[i].posY);
                    }
                }
                return;
            }
            for (int j = 0; j < this.enemyUnits.length; ++j) {
                if (this.enemyUnits[j] != actor && !this.enemyUnits[j].dead) {
                    this.drawUnit(graphics, this.enemyUnits[j], this.enemyUnits[j].posX, this.enemyUnits[j].posY);
                }
            }
            return;
        }
        else {
            for (int k = 0; k < GameCanvas2.playerCount; ++k) {
                if (this.playerUnits[k] != actor && this.playerUnits[k] != target && !this.playerUnits[k].dead) {
                    this.drawUnit(graphics, this.playerUnits[k], this.playerUnits[k].posX, this.playerUnits[k].posY);
                }
            }
            for (int l = 0; l < this.enemyUnits.length; ++l) {
                if (this.enemyUnits[l] != actor && this.enemyUnits[l] != target && !this.enemyUnits[l].dead) {
                    this.drawUnit(graphics, this.enemyUnits[l], this.enemyUnits[l].posX, this.enemyUnits[l].posY);
                }
            }
            return;
        }
    }
    
    // Runs one frame of the current unit's action; returns true once the action has finished.
    private boolean performAction(final Graphics graphics, final int action) {
        Unit target = null;
        Unit[] targets = null;
        boolean isPlayer = true;
        boolean finished = false;
        switch (action) {
            case 0: {
                Unit actor;
                Unit victim;
                // A party member's queue index is its party slot. An enemy's is its enemy index
                // plus playerCount.
                if (this.queueIndex < GameCanvas2.playerCount) {
                    actor = this.playerUnits[this.queueIndex];
                    // A dead target is replaced by the next living enemy after slot 0, with slot 0
                    // tried last. With enemies 0 and 2 alive and 1 dead, the attack goes to 2.
                    if (this.enemyUnits[this.playerTargets[this.queueIndex]].dead) {
                        this.enemyCursor = 0;
                        this.nextEnemyCursor();
                        this.playerTargets[this.queueIndex] = this.enemyCursor;
                    }
                    victim = this.enemyUnits[this.playerTargets[this.queueIndex]];
                }
                else {
                    isPlayer = false;
                    actor = this.enemyUnits[this.queueIndex - GameCanvas2.playerCount];
                    // The same re-aim on the party side, for an enemy's attack.
                    if (this.playerUnits[this.enemyTargets[this.queueIndex - GameCanvas2.playerCount]].dead) {
                        this.playerCursor = 0;
                        this.nextPlayerCursor();
                        this.enemyTargets[this.queueIndex - GameCanvas2.playerCount] = this.playerCursor;
                    }
                    victim = this.playerUnits[this.enemyTargets[this.queueIndex - GameCanvas2.playerCount]];
                }
                this.drawOthers(graphics, actor, victim, this.singleSide, isPlayer);
                // Once the strike is done, the actor is drawn back home. A victim at 0 hp or less
                // slides off through knockOut and the action ends when it has gone; otherwise the
                // action ends at once.
                if (this.actionDone) {
                    this.drawUnit(graphics, actor, actor.posX, actor.posY);
                    if (victim.hp <= 0) {
                        if (this.knockOut(graphics, victim, isPlayer)) {
                            finished = true;
                        }
                    }
                    else {
                        this.drawUnit(graphics, victim, victim.posX, victim.posY);
                        finished = true;
                    }
                }
                else {
                    this.attack(graphics, actor, victim, isPlayer);
                }
                // hitStep counts this action's frames. attack runs before the increment, so its
                // approach shows steps 0, 1 and 2. prepareTurn resets it when the action ends.
                ++actor.hitStep;
                break;
            }
            case 1: {
                Unit actor;
                int skill;
                if (this.queueIndex < GameCanvas2.playerCount) {
                    isPlayer = true;
                    actor = this.playerUnits[this.queueIndex];
                    skill = this.playerTargets[this.queueIndex];
                }
                else {
                    isPlayer = false;
                    actor = this.enemyUnits[this.queueIndex - GameCanvas2.playerCount];
                    skill = this.enemyTargets[this.queueIndex - GameCanvas2.playerCount];
                }
                // Group skills 1, 3, 5, 6 and 7 take the whole opposing side, and 11 takes the
                // whole party. 0, 2, 4 and 8..10 go to the single-target branch below.
                if (skill != 0 && skill != 2 && skill != 4 && skill != 8 && skill != 9 && skill != 10) {
                    switch (skill) {
                        case 1:
                        case 3:
                        case 5:
                        case 6:
                        case 7: {
                            if (isPlayer) {
                                targets = this.enemyUnits;
                                this.singleSide = true;
                                this.drawOthers(graphics, actor, null, this.singleSide, isPlayer);
                                break;
                            }
                            targets = this.playerUnits;
                            this.singleSide = true;
                            this.drawOthers(graphics, actor, null, this.singleSide, false);
                            break;
                        }
                        case 11: {
                            targets = this.playerUnits;
                            this.singleSide = true;
                            this.drawOthers(graphics, actor, null, this.singleSide, false);
                            break;
                        }
                    }
                }
                else {
                    if (isPlayer) {
                        // In this branch only 8, 9 and 10 pick from the party; 0, 2 and 4 pick an
                        // enemy. Dead picks are re-aimed from slot 0 as for attacks.
                        if (skill >= 7 && skill <= 10) {
                            if (this.playerUnits[this.playerAltTargets[this.queueIndex]].dead) {
                                this.playerCursor = 0;
                                this.nextPlayerCursor();
                                this.playerAltTargets[this.queueIndex] = this.playerCursor;
                            }
                            target = this.playerUnits[this.playerAltTargets[this.queueIndex]];
                        }
                        else {
                            if (this.enemyUnits[this.playerAltTargets[this.queueIndex]].dead) {
                                this.enemyCursor = 0;
                                this.nextEnemyCursor();
                                this.playerAltTargets[this.queueIndex] = this.enemyCursor;
                            }
                            target = this.enemyUnits[this.playerAltTargets[this.queueIndex]];
                        }
                    }
                    else {
                        // Enemies only cast damaging skills, so their pick is always a party
                        // member.
                        if (this.playerUnits[this.enemyAltTargets[this.queueIndex - GameCanvas2.playerCount]].dead) {
                            this.playerCursor = 0;
                            this.nextPlayerCursor();
                            this.enemyAltTargets[this.queueIndex - GameCanvas2.playerCount] = this.playerCursor;
                        }
                        target = this.playerUnits[this.enemyAltTargets[this.queueIndex - GameCanvas2.playerCount]];
                    }
                    this.drawOthers(graphics, actor, target, this.singleSide, isPlayer);
                }
                // hitStep is raised before the animation helper runs, so the helpers see 1 on the
                // first frame and approach step 0 is skipped. mp is taken on the frame where
                // hitStep is 2, once per cast.
                if (actor.hitStep == 2) {
                    --actor.mp;
                }
                ++actor.hitStep;
                switch (skill) {
                    case 0:
                    case 2:
                    case 4: {
                        // Single-target skills end like a plain attack: the target either slides
                        // off through knockOut or is drawn at home.
                        if (this.actionDone) {
                            this.drawUnit(graphics, actor, actor.posX, actor.posY);
                            if (target.hp <= 0) {
                                if (this.knockOut(graphics, target, isPlayer)) {
                                    finished = true;
                                }
                                break;
                            }
                            this.drawUnit(graphics, target, target.posX, target.posY);
                            finished = true;
                            break;
                        }
                        this.singleSkill(graphics, actor, target, isPlayer, skill);
                        break;
                    }
                    case 1:
                    case 3:
                    case 5:
                    case 6:
                    case 7: {
                        boolean anyFallen = false;
                        if (this.actionDone) {
                            this.drawUnit(graphics, actor, actor.posX, actor.posY);
                            // Every target at 0 hp or less that is not yet dead slides through
                            // knockOut. The action finishes when such a slide completes, or at
                            // once when nobody fell.
                            for (int i = 0; i < targets.length; ++i) {
                                if (targets[i].hp <= 0 && !targets[i].dead) {
                                    anyFallen = true;
                                    if (this.knockOut(graphics, targets[i], isPlayer)) {
                                        finished = true;
                                    }
                                }
                                else if (targets[i] != null && !targets[i].dead) {
                                    this.drawUnit(graphics, targets[i], targets[i].posX, targets[i].posY);
                                }
                            }
                            if (!anyFallen) {
                                finished = true;
                            }
                            break;
                        }
                        this.groupSkill(graphics, actor, targets, isPlayer, skill);
                        break;
                    }
                    case 8:
                    case 9:
                    case 10: {
                        // Support casts stay in place, so endX and endY are pinned to the actor's
                        // home position.
                        actor.endX = actor.posX;
                        actor.endY = actor.posY;
                        if (this.actionDone) {
                            this.drawUnit(graphics, actor, actor.posX, actor.posY);
                            this.drawUnit(graphics, target, target.posX, target.posY);
                            finished = true;
                            break;
                        }
                        this.supportSkill(graphics, actor, target, skill);
                        break;
                    }
                    case 11: {
                        actor.endX = actor.posX;
                        actor.endY = actor.posY;
                        if (this.actionDone) {
                            for (int i = this.playerUnits.length - 1; i >= 0; --i) {
                                if (!this.playerUnits[i].dead) {
                                    this.drawUnit(graphics, this.playerUnits[i], this.playerUnits[i].posX, this.playerUnits[i].posY);
                                }
                            }
                            finished = true;
                            break;
                        }
                        this.partyHeal(graphics, actor, skill);
                        break;
                    }
                }
                break;
            }
            case 2: {
                final Unit actor = this.playerUnits[this.queueIndex];
                // Passing the actor as both actor and target, with singleSide false, draws
                // everyone except the user.
                this.drawOthers(graphics, actor, actor, false, false);
                final int item = this.playerTargets[this.queueIndex];
                // Slots 0 and 1 have a single ally target. Here the dead-target re-aim continues
                // from the current playerCursor instead of restarting at 0. Slots 2 and 3 pass a
                // null target.
                if (item < 2) {
                    if (this.playerUnits[this.playerAltTargets[this.queueIndex]].dead) {
                        this.nextPlayerCursor();
                        this.playerAltTargets[this.queueIndex] = this.playerCursor;
                    }
                    target = this.playerUnits[this.playerAltTargets[this.queueIndex]];
                }
                if (this.useItem(graphics, actor, target, item)) {
                    finished = true;
                }
                break;
            }
        }
        // Resetting right away clears hitStep, damage and the critical flag for the next queue
        // entry, and rerolls enemy intentions.
        if (finished) {
            this.prepareTurn();
            return true;
        }
        return false;
    }
    
    /**
     * Applies a medicine and returns true once it has taken effect. Slot 0 heals half of maxHp, 1
     * four fifths, 2 three tenths to each party member and 3 half to each. The amount goes in
     * damage, which drawHeal shows; maxHp 120 gives 60, 96, 36 and 60.
     */
    private boolean useItem(final Graphics graphics, final Unit user, final Unit target, final int item) {
        ++this.animStep;
        if (this.animStep == 1) {
            switch (item) {
                case 0: {
                    target.damage = target.maxHp >> 1;
                    break;
                }
                case 1: {
                    target.damage = (target.maxHp << 2) / 5;
                    break;
                }
                case 2: {
                    for (int i = 0; i < this.playerUnits.length; ++i) {
                        this.playerUnits[i].damage = this.playerUnits[i].maxHp * 3 / 10;
                    }
                    break;
                }
                case 3: {
                    for (int i = 0; i < this.playerUnits.length; ++i) {
                        this.playerUnits[i].damage = this.playerUnits[i].maxHp >> 1;
                    }
                    break;
                }
            }
        }
        if (item < 2) {
            this.drawUnit(graphics, user, user.posX, user.posY);
            this.drawHeal(graphics, target, this.animStep);
            // acted is set just before it is tested, so a single-target item heals and finishes in
            // the same call. The sum is capped at maxHp.
            target.acted = true;
            if (target.acted) {
                target.hp += target.damage;
                if (target.hp > target.maxHp) {
                    target.hp = target.maxHp;
                }
                this.animStep = 0;
                return true;
            }
        }
        else {
            // Living members are healed and flagged. The user is itself a living party member, so
            // user.acted is set here and a party item also finishes in its first call.
            for (int i = 0; i < this.playerUnits.length; ++i) {
                if (!this.playerUnits[i].dead) {
                    this.drawHeal(graphics, this.playerUnits[i], this.animStep);
                    this.playerUnits[i].acted = true;
                    if (this.playerUnits[i].acted) {
                        this.playerUnits[i].hp += this.playerUnits[i].damage;
                        if (this.playerUnits[i].hp > this.playerUnits[i].maxHp) {
                            this.playerUnits[i].hp = this.playerUnits[i].maxHp;
                        }
                    }
                }
            }
            if (user.acted) {
                this.animStep = 0;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Plays a plain attack over several calls. There are three approach frames while hitStep is
     * 0..2, then four strike frames counted by animStep. Damage is computed and subtracted once,
     * on strike frame 1. Sparks appear on frames 2..4, and frame 4 sets acted, which raises
     * actionDone and resets animStep.
     */
    private void attack(final Graphics graphics, final Unit unit, final Unit target, final boolean isPlayer) {
        if (unit.hitStep < 3) {
            this.moveTowards(graphics, unit, target, isPlayer, false, unit.hitStep);
            return;
        }
        ++this.animStep;
        if (this.animStep == 1) {
            this.computeDamage(unit, target, 0, 0);
            // hp may drop below 0. performAction and knockOut treat 0 or less as fallen.
            target.hp -= target.damage;
        }
        this.drawHit(graphics, target, this.animStep);
        if (isPlayer) {
            // A party attacker is drawn 28 pixels left of the target and an enemy attacker 28
            // pixels right, matching the end of the approach in moveTowards.
            this.drawAttackPose(graphics, unit, target.posX - 28, target.posY);
            switch (this.animStep) {
                default: {
                    break;
                }
                case 2: {
                    // Spark offsets jitter by one pixel on alternate frames through paintCount %
                    // 2.
                    GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX - 8 + GameCanvas.paintCount % 2, target.posY - 8 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 3: {
                    GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX + 5 + GameCanvas.paintCount % 2, target.posY - 5 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 4: {
                    GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX - 5 + GameCanvas.paintCount % 2, target.posY + 5 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                    unit.acted = true;
                    break;
                }
            }
        }
        else {
            this.drawAttackPose(graphics, unit, target.posX + 28, target.posY);
            switch (this.animStep) {
                default: {
                    break;
                }
                case 2: {
                    GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX - 8 + GameCanvas.paintCount % 2, target.posY - 8 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 3: {
                    GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX + 5 + GameCanvas.paintCount % 2, target.posY - 5 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 4: {
                    GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX - 5 + GameCanvas.paintCount % 2, target.posY + 5 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                    unit.acted = true;
                    break;
                }
            }
        }
        if (unit.acted) {
            this.animStep = 0;
            this.actionDone = true;
        }
    }
    
    // Animates a skill that hits a single target (skills 0, 2 and 4).
    private void singleSkill(final Graphics graphics, final Unit unit, final Unit target, final boolean isPlayer, final int skill) {
        switch (skill) {
            case 0: {
                // Skill 0 draws its own approach instead of using moveTowards. It uses the same
                // start, 16 pixels ahead of home, and end, 28 pixels short of the target, and
                // flags the caster at approach step 2. Because performAction raises hitStep first,
                // step 0 is never shown.
                if (isPlayer) {
                    final int fromX = unit.posX + 16;
                    final int fromY = unit.posY;
                    final int toX = target.posX - 16 - 12;
                    final int toY = target.posY;
                    final int midX = fromX + (toX - fromX >> 1);
                    final int midY = fromY + (toY - fromY >> 1);
                    if (unit.hitStep < 3) {
                        this.drawUnit(graphics, target, target.posX, target.posY);
                        switch (unit.hitStep) {
                            case 0: {
                                this.drawAttackPose(graphics, unit, fromX, fromY);
                                break;
                            }
                            case 1: {
                                this.drawAttackPose(graphics, unit, midX, midY);
                                break;
                            }
                            case 2: {
                                this.drawAttackPose(graphics, unit, toX, toY);
                                unit.acted = true;
                                break;
                            }
                        }
                        break;
                    }
                    // Strike frames: damage on frame 1, sparks on frames 2..4, and frame 4 flags
                    // the target. With the caster already flagged, the skill then ends.
                    ++this.animStep;
                    if (this.animStep == 1) {
                        this.computeDamage(unit, target, 1, skill);
                        target.hp -= target.damage;
                    }
                    this.drawUnit(graphics, target, target.posX, target.posY);
                    this.drawAttackPose(graphics, unit, target.posX - 28, target.posY);
                    switch (this.animStep) {
                        case 2: {
                            GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX - 2 + GameCanvas.paintCount % 2, target.posY - 8 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 3: {
                            GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX + 2 + GameCanvas.paintCount % 2, target.posY + 7 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 4: {
                            GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX + 9 + GameCanvas.paintCount % 2, target.posY - 1 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                            this.drawHit(graphics, target, this.animStep);
                            target.acted = true;
                            break;
                        }
                    }
                    break;
                }
                final int fromX = unit.posX - 16;
                final int fromY = unit.posY;
                final int toX = target.posX + 16 + 12;
                final int toY = target.posY;
                final int midX = fromX + (toX - fromX >> 1);
                final int midY = fromY + (toY - fromY >> 1);
                if (unit.hitStep < 3) {
                    this.drawUnit(graphics, target, target.posX, target.posY);
                    switch (unit.hitStep) {
                        case 0: {
                            this.drawAttackPose(graphics, unit, fromX, fromY);
                            break;
                        }
                        case 1: {
                            this.drawAttackPose(graphics, unit, midX, midY);
                            break;
                        }
                        case 2: {
                            this.drawAttackPose(graphics, unit, toX, toY);
                            unit.acted = true;
                            break;
                        }
                    }
                    break;
                }
                ++this.animStep;
                if (this.animStep == 1) {
                    this.computeDamage(unit, target, 1, skill);
                    target.hp -= target.damage;
                }
                this.drawUnit(graphics, target, target.posX, target.posY);
                this.drawAttackPose(graphics, unit, target.posX + 28, target.posY);
                switch (this.animStep) {
                    case 2: {
                        GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX - 2 + GameCanvas.paintCount % 2, target.posY - 8 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 3: {
                        GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX + 2 + GameCanvas.paintCount % 2, target.posY + 7 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 4: {
                        GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX + 9 + GameCanvas.paintCount % 2, target.posY - 1 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                        this.drawHit(graphics, target, this.animStep);
                        target.acted = true;
                        break;
                    }
                }
                break;
            }
            case 2: {
                // Skills 2 and 4 use moveTowards and flag the caster during the approach. Their
                // strike runs seven frames, and the target is flagged on frame 7.
                if (unit.hitStep < 3) {
                    this.moveTowards(graphics, unit, target, isPlayer, false, unit.hitStep);
                    unit.acted = true;
                    break;
                }
                ++this.animStep;
                if (this.animStep == 1) {
                    this.computeDamage(unit, target, 1, skill);
                    target.hp -= target.damage;
                }
                if (isPlayer) {
                    this.drawUnit(graphics, target, target.posX, target.posY);
                    this.drawAttackPose(graphics, unit, target.posX - 28, target.posY);
                    switch (this.animStep) {
                        case 2: {
                            GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX - 6, target.posY + 6, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 3: {
                            GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX + 6, target.posY - 6, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 4: {
                            GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX - 11, target.posY + 8, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 5: {
                            GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX - 2 + GameCanvas.paintCount % 2, target.posY - 8 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 6: {
                            GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX + 2 + GameCanvas.paintCount % 2, target.posY + 7 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 7: {
                            GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX + 9 + GameCanvas.paintCount % 2, target.posY - 1 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                            this.drawHit(graphics, target, this.animStep);
                            target.acted = true;
                            break;
                        }
                    }
                    break;
                }
                this.drawUnit(graphics, target, target.posX, target.posY);
                this.drawAttackPose(graphics, unit, target.posX + 28, target.posY);
                switch (this.animStep) {
                    case 2: {
                        GameCanvas.drawImageClipped(graphics, GameCanvas.images[8], target.posX - 6, target.posY + 6, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT, true);
                        break;
                    }
                    case 3: {
                        GameCanvas.drawImageClipped(graphics, GameCanvas.images[8], target.posX + 6, target.posY - 6, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT, true);
                        break;
                    }
                    case 4: {
                        GameCanvas.drawImageClipped(graphics, GameCanvas.images[8], target.posX - 11, target.posY + 8, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT, true);
                        break;
                    }
                    case 5: {
                        GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX - 2 + GameCanvas.paintCount % 2, target.posY - 8 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 6: {
                        GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX + 2 + GameCanvas.paintCount % 2, target.posY + 7 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 7: {
                        GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX + 9 + GameCanvas.paintCount % 2, target.posY - 1 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                        this.drawHit(graphics, target, this.animStep);
                        target.acted = true;
                        break;
                    }
                }
                break;
            }
            case 4: {
                if (unit.hitStep < 3) {
                    this.moveTowards(graphics, unit, target, isPlayer, false, unit.hitStep);
                    unit.acted = true;
                    break;
                }
                ++this.animStep;
                if (this.animStep == 1) {
                    this.computeDamage(unit, target, 1, skill);
                    target.hp -= target.damage;
                }
                if (isPlayer) {
                    this.drawUnit(graphics, target, target.posX, target.posY);
                    this.drawAttackPose(graphics, unit, target.posX - 28, target.posY);
                }
                else {
                    this.drawUnit(graphics, target, target.posX, target.posY);
                    this.drawAttackPose(graphics, unit, target.posX + 28, target.posY);
                }
                switch (this.animStep) {
                    case 2: {
                        GameCanvas.drawImageClipped(graphics, GameCanvas.images[8], target.posX - 5, target.posY, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT, false);
                        break;
                    }
                    case 3: {
                        GameCanvas.drawImageClipped(graphics, GameCanvas.images[8], target.posX - 5, target.posY + 13, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT, false);
                        break;
                    }
                    case 4: {
                        GameCanvas.drawImageClipped(graphics, GameCanvas.images[8], target.posX - 5, target.posY + 13, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT, true);
                        break;
                    }
                    case 5: {
                        GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX - 2 + GameCanvas.paintCount % 2, target.posY - 8 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 6: {
                        GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX + 2 + GameCanvas.paintCount % 2, target.posY + 7 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 7: {
                        GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], target.posX + 9 + GameCanvas.paintCount % 2, target.posY - 1 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                        this.drawHit(graphics, target, this.animStep);
                        target.acted = true;
                        break;
                    }
                }
                break;
            }
        }
        // Both flags are required. animStep returns to 0 so the next action starts counting
        // afresh.
        if (unit.acted && target.acted) {
            this.animStep = 0;
            this.actionDone = true;
        }
    }
    
    // Animates a skill that hits the whole opposing side (skills 1, 3, 5, 6 and 7).
    private void groupSkill(final Graphics graphics, final Unit unit, final Unit[] targets, final boolean isPlayer, final int skill) {
        if (unit.hitStep < 3) {
            // The approach in group mode heads for y 75, 25 pixels right of home for a party
            // caster or 40 pixels left for an enemy caster. The opposing side is drawn there.
            this.moveTowards(graphics, unit, null, isPlayer, true, unit.hitStep);
        }
        else {
            // A single animStep per call covers all targets. Damage lands on every living target
            // at step 1, so each target is hit once however many frames follow.
            ++this.animStep;
            for (int i = 0; i < targets.length; ++i) {
                if (targets[i] != null && !targets[i].dead) {
                    if (this.animStep == 1) {
                        this.computeDamage(unit, targets[i], 1, skill);
                        targets[i].hp -= targets[i].damage;
                    }
                    this.drawUnit(graphics, targets[i], targets[i].posX, targets[i].posY);
                    if (isPlayer) {
                        // The caster pose and cast image are redrawn once per living target, so
                        // the copies overlap in the same place.
                        this.drawAttackPose(graphics, unit, unit.posX + 25, 75);
                        GameCanvas.drawImageClipped(graphics, GameCanvas.images[8], unit.posX + 25 - 8, 91, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT, false);
                    }
                    else {
                        this.drawAttackPose(graphics, unit, unit.posX - 40, 75);
                        GameCanvas.drawImageClipped(graphics, GameCanvas.images[8], unit.posX - 40 - 12, 91, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT, true);
                    }
                    // Each group skill follows the same timeline: steps 2..4 show the cast image,
                    // 5..8 scatter sparks and flag the caster, and 9..11 mark each target, with
                    // step 11 flagging the targets. Every inner case continues to the next target,
                    // so nothing falls through into the next skill's case.
                    switch (skill) {
                        case 1: {
                            switch (this.animStep) {
                                case 2:
                                case 3:
                                case 4: {
                                    if (isPlayer) {
                                        this.drawAttackPose(graphics, unit, unit.posX + 25, 75);
                                        GameCanvas.drawImageClipped(graphics, GameCanvas.images[8], unit.posX + 25 - 8, 91, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT, true);
                                        continue;
                                    }
                                    this.drawAttackPose(graphics, unit, unit.posX - 40, 75);
                                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[8], unit.posX - 40 - 12, 91, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT, true);
                                    continue;
                                }
                                case 5:
                                case 6:
                                case 7:
                                case 8: {
                                    if (isPlayer) {
                                        this.drawAttackPose(graphics, unit, unit.posX + 25, 75);
                                    }
                                    else {
                                        this.drawAttackPose(graphics, unit, unit.posX - 40, 75);
                                    }
                                    // 4 × 5 × 5 = 100 sparks per target per frame. x is a 0..175
                                    // draw times the column 0..4 and y a 0..99 draw times the row,
                                    // so column 0 always lands at x 0 and row 0 at y 0.
                                    for (int burst = 0; burst < 4; ++burst) {
                                        for (int col = 0; col < 5; ++col) {
                                            for (int row = 0; row < 5; ++row) {
                                                final int sparkX = (GameCanvas2.random.nextInt() >>> 1) % 176;
                                                final int sparkY = (GameCanvas2.random.nextInt() >>> 1) % 100;
                                                GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], sparkX * col, sparkY * row, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                                            }
                                        }
                                    }
                                    unit.acted = true;
                                    continue;
                                }
                                case 9: {
                                    if (isPlayer) {
                                        this.drawAttackPose(graphics, unit, unit.posX + 25, 75);
                                    }
                                    else {
                                        this.drawAttackPose(graphics, unit, unit.posX - 40, 75);
                                    }
                                    GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], targets[i].posX - 2 + GameCanvas.paintCount % 2, targets[i].posY - 8 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                                    this.drawHit(graphics, targets[i], this.animStep);
                                    continue;
                                }
                                case 10: {
                                    if (isPlayer) {
                                        this.drawAttackPose(graphics, unit, unit.posX + 25, 75);
                                    }
                                    else {
                                        this.drawAttackPose(graphics, unit, unit.posX - 40, 75);
                                    }
                                    GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], targets[i].posX + 2 + GameCanvas.paintCount % 2, targets[i].posY + 7 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                                    this.drawHit(graphics, targets[i], this.animStep);
                                    continue;
                                }
                                case 11: {
                                    if (isPlayer) {
                                        this.drawAttackPose(graphics, unit, unit.posX + 25, 75);
                                    }
                                    else {
                                        this.drawAttackPose(graphics, unit, unit.posX - 40, 75);
                                    }
                                    GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], targets[i].posX + 9 + GameCanvas.paintCount % 2, targets[i].posY - 1 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                                    this.drawHit(graphics, targets[i], this.animStep);
                                    targets[i].acted = true;
                                    continue;
                                }
                                default: {
                                    continue;
                                }
                            }
                        }
                        case 3:
                        case 7: {
                            switch (this.animStep) {
                                case 2:
                                case 3:
                                case 4: {
                                    if (isPlayer) {
                                        this.drawAttackPose(graphics, unit, unit.posX + 25, 75);
                                        GameCanvas.drawImageClipped(graphics, GameCanvas.images[8], unit.posX + 25 - 8, 91, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT, false);
                                        continue;
                                    }
                                    this.drawAttackPose(graphics, unit, unit.posX - 40, 75);
                                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[8], unit.posX - 40 - 12, 91, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT, false);
                                    continue;
                                }
                                case 5:
                                case 6:
                                case 7:
                                case 8: {
                                    if (isPlayer) {
                                        this.drawAttackPose(graphics, unit, unit.posX + 25, 75);
                                    }
                                    else {
                                        this.drawAttackPose(graphics, unit, unit.posX - 40, 75);
                                    }
                                    for (int burst = 0; burst < 4; ++burst) {
                                        for (int col = 0; col < 5; ++col) {
                                            for (int row = 0; row < 5; ++row) {
                                                final int sparkX = (GameCanvas2.random.nextInt() >>> 1) % 176;
                                                final int sparkY = (GameCanvas2.random.nextInt() >>> 1) % 100;
                                                GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], sparkX * col, sparkY * row, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                                            }
                                        }
                                    }
                                    unit.acted = true;
                                    continue;
                                }
                                case 9: {
                                    if (isPlayer) {
                                        this.drawAttackPose(graphics, unit, unit.posX + 25, 75);
                                    }
                                    else {
                                        this.drawAttackPose(graphics, unit, unit.posX - 40, 75);
                                    }
                                    GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], targets[i].posX - 2 + GameCanvas.paintCount % 2, targets[i].posY - 8 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                                    this.drawHit(graphics, targets[i], this.animStep);
                                    continue;
                                }
                                case 10: {
                                    if (isPlayer) {
                                        this.drawAttackPose(graphics, unit, unit.posX + 25, 75);
                                    }
                                    else {
                                        this.drawAttackPose(graphics, unit, unit.posX - 40, 75);
                                    }
                                    GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], targets[i].posX + 2 + GameCanvas.paintCount % 2, targets[i].posY + 7 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                                    this.drawHit(graphics, targets[i], this.animStep);
                                    continue;
                                }
                                case 11: {
                                    if (isPlayer) {
                                        this.drawAttackPose(graphics, unit, unit.posX + 25, 75);
                                    }
                                    else {
                                        this.drawAttackPose(graphics, unit, unit.posX - 40, 75);
                                    }
                                    GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], targets[i].posX + 9 + GameCanvas.paintCount % 2, targets[i].posY - 1 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                                    this.drawHit(graphics, targets[i], this.animStep);
                                    targets[i].acted = true;
                                    continue;
                                }
                                default: {
                                    continue;
                                }
                            }
                        }
                        case 5: {
                            switch (this.animStep) {
                                case 2:
                                case 3:
                                case 4: {
                                    if (isPlayer) {
                                        this.drawAttackPose(graphics, unit, unit.posX + 25, 75);
                                        GameCanvas.drawImageClipped(graphics, GameCanvas.images[8], unit.posX + 25 - 8, 91, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT, false);
                                        continue;
                                    }
                                    this.drawAttackPose(graphics, unit, unit.posX - 40, 75);
                                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[8], unit.posX - 40 - 12, 91, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT, false);
                                    continue;
                                }
                                case 5:
                                case 6:
                                case 7:
                                case 8: {
                                    if (isPlayer) {
                                        this.drawAttackPose(graphics, unit, unit.posX + 25, 75);
                                        for (int burst = 0; burst < 4; ++burst) {
                                            for (int col = 0; col < 5; ++col) {
                                                for (int row = 0; row < 5; ++row) {
                                                    final int sparkX = (GameCanvas2.random.nextInt() >>> 1) % 176;
                                                    final int sparkY = (GameCanvas2.random.nextInt() >>> 1) % 100;
                                                    GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], sparkX * col, sparkY * row, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        this.drawAttackPose(graphics, unit, unit.posX - 40, 75);
                                        for (int burst = 0; burst < 4; ++burst) {
                                            for (int col = 0; col < 5; ++col) {
                                                for (int row = 0; row < 5; ++row) {
                                                    final int sparkX = (GameCanvas2.random.nextInt() >>> 1) % 176;
                                                    final int sparkY = (GameCanvas2.random.nextInt() >>> 1) % 100;
                                                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[8], sparkX * col, sparkY * row, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT, true);
                                                }
                                            }
                                        }
                                    }
                                    unit.acted = true;
                                    continue;
                                }
                                case 9: {
                                    if (isPlayer) {
                                        this.drawAttackPose(graphics, unit, unit.posX + 25, 75);
                                    }
                                    else {
                                        this.drawAttackPose(graphics, unit, unit.posX - 40, 75);
                                    }
                                    GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], targets[i].posX - 2 + GameCanvas.paintCount % 2, targets[i].posY - 8 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                                    this.drawHit(graphics, targets[i], this.animStep);
                                    continue;
                                }
                                case 10: {
                                    if (isPlayer) {
                                        this.drawAttackPose(graphics, unit, unit.posX + 25, 75);
                                    }
                                    else {
                                        this.drawAttackPose(graphics, unit, unit.posX - 40, 75);
                                    }
                                    GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], targets[i].posX + 2 + GameCanvas.paintCount % 2, targets[i].posY + 7 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                                    this.drawHit(graphics, targets[i], this.animStep);
                                    continue;
                                }
                                case 11: {
                                    if (isPlayer) {
                                        this.drawAttackPose(graphics, unit, unit.posX + 25, 75);
                                    }
                                    else {
                                        this.drawAttackPose(graphics, unit, unit.posX - 40, 75);
                                    }
                                    GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], targets[i].posX + 9 + GameCanvas.paintCount % 2, targets[i].posY - 1 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                                    this.drawHit(graphics, targets[i], this.animStep);
                                    targets[i].acted = true;
                                    continue;
                                }
                                default: {
                                    continue;
                                }
                            }
                        }
                        case 6: {
                            switch (this.animStep) {
                                case 2:
                                case 3:
                                case 4: {
                                    if (isPlayer) {
                                        this.drawAttackPose(graphics, unit, unit.posX + 25, 75);
                                        GameCanvas.drawImageClipped(graphics, GameCanvas.images[8], unit.posX + 25 - 8, 91, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT, false);
                                        continue;
                                    }
                                    this.drawAttackPose(graphics, unit, unit.posX - 40, 75);
                                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[8], unit.posX - 40 - 12, 91, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT, false);
                                    continue;
                                }
                                case 5:
                                case 6:
                                case 7:
                                case 8: {
                                    if (isPlayer) {
                                        this.drawAttackPose(graphics, unit, unit.posX + 25, 75);
                                    }
                                    else {
                                        this.drawAttackPose(graphics, unit, unit.posX - 40, 75);
                                    }
                                    // Skill 6 uses two bursts, 50 sparks per target per frame.
                                    for (int burst = 0; burst < 2; ++burst) {
                                        for (int col = 0; col < 5; ++col) {
                                            for (int row = 0; row < 5; ++row) {
                                                final int sparkX = (GameCanvas2.random.nextInt() >>> 1) % 176;
                                                final int sparkY = (GameCanvas2.random.nextInt() >>> 1) % 100;
                                                GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], sparkX * col, sparkY * row, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                                            }
                                        }
                                    }
                                    unit.acted = true;
                                    continue;
                                }
                                case 9: {
                                    if (isPlayer) {
                                        this.drawAttackPose(graphics, unit, unit.posX + 25, 75);
                                    }
                                    else {
                                        this.drawAttackPose(graphics, unit, unit.posX - 40, 75);
                                    }
                                    GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], targets[i].posX - 2 + GameCanvas.paintCount % 2, targets[i].posY - 8 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                                    this.drawHit(graphics, targets[i], this.animStep);
                                    continue;
                                }
                                case 10: {
                                    if (isPlayer) {
                                        this.drawAttackPose(graphics, unit, unit.posX + 25, 75);
                                    }
                                    else {
                                        this.drawAttackPose(graphics, unit, unit.posX - 40, 75);
                                    }
                                    GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], targets[i].posX + 2 + GameCanvas.paintCount % 2, targets[i].posY + 7 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                                    this.drawHit(graphics, targets[i], this.animStep);
                                    continue;
                                }
                                case 11: {
                                    if (isPlayer) {
                                        this.drawAttackPose(graphics, unit, unit.posX + 25, 75);
                                    }
                                    else {
                                        this.drawAttackPose(graphics, unit, unit.posX - 40, 75);
                                    }
                                    GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], targets[i].posX + 9 + GameCanvas.paintCount % 2, targets[i].posY - 1 + GameCanvas.paintCount % 2, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                                    this.drawHit(graphics, targets[i], this.animStep);
                                    targets[i].acted = true;
                                    continue;
                                }
                                default: {
                                    continue;
                                }
                            }
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
        // The action is done when the caster is flagged and at least one target is flagged, which
        // first happens at step 11.
        if (unit.acted) {
            for (int i = 0; i < targets.length; ++i) {
                if (targets[i] != null && targets[i].acted) {
                    this.animStep = 0;
                    this.actionDone = true;
                }
            }
        }
    }
    
    // Animates a heal or buff cast on one ally (skills 8, 9 and 10).
    private void supportSkill(final Graphics graphics, final Unit unit, final Unit target, final int skill) {
        if (target != unit) {
            this.drawUnit(graphics, target, target.posX, target.posY);
        }
        ++this.animStep;
        // Step 1 computes the amount and applies it. Skill 8 adds it to hp up to maxHp, so its
        // full-maxHp amount refills the target. Skill 9 sets the attack buff and 10 the defence
        // buff to 4, which startRound counts down. The number drawn later is damage: a sixth of
        // defense for 9, so defense 60 shows 10, and a sixth of attack for 10.
        if (this.animStep == 1) {
            this.computeDamage(unit, target, 1, skill);
            switch (skill) {
                case 8: {
                    target.hp += target.damage;
                    if (target.hp > target.maxHp) {
                        target.hp = target.maxHp;
                    }
                    break;
                }
                case 9: {
                    target.buffAtk = 4;
                    break;
                }
                case 10: {
                    target.buffDef = 4;
                    break;
                }
            }
        }
        this.drawUnit(graphics, unit, unit.posX, unit.posY);
        switch (skill) {
            case 8: {
                // The caster is flagged at step 5 and the target at step 10. Steps 6..10 show the
                // amount rising over the target.
                switch (this.animStep) {
                    case 2:
                    case 3:
                    case 4: {
                        this.drawUnit(graphics, unit, unit.posX, unit.posY);
                        break;
                    }
                    case 5: {
                        this.drawUnit(graphics, unit, unit.posX, unit.posY);
                        unit.acted = true;
                        break;
                    }
                    case 6:
                    case 7:
                    case 8:
                    case 9: {
                        if (target == unit) {
                            this.drawUnit(graphics, unit, unit.posX, unit.posY);
                            this.drawUnit(graphics, target, target.posX, target.posY);
                            this.drawHeal(graphics, unit, this.animStep);
                            break;
                        }
                        this.drawUnit(graphics, unit, unit.posX, unit.posY);
                        this.drawUnit(graphics, target, target.posX, target.posY);
                        this.drawHeal(graphics, target, this.animStep);
                        break;
                    }
                    case 10: {
                        if (target == unit) {
                            this.drawUnit(graphics, unit, unit.posX, unit.posY);
                            this.drawUnit(graphics, target, target.posX, target.posY);
                            this.drawHeal(graphics, unit, this.animStep);
                        }
                        else {
                            this.drawUnit(graphics, unit, unit.posX, unit.posY);
                            this.drawUnit(graphics, target, target.posX, target.posY);
                            this.drawHeal(graphics, target, this.animStep);
                        }
                        target.acted = true;
                        break;
                    }
                }
                break;
            }
            case 9: {
                switch (this.animStep) {
                    case 2: {
                        this.drawUnit(graphics, unit, unit.posX, unit.posY);
                        GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], unit.posX - 22, unit.posY - 13, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 3: {
                        this.drawUnit(graphics, unit, unit.posX, unit.posY);
                        GameCanvas.drawImageRegion(graphics, GameCanvas.images[8], unit.posX - 13, unit.posY, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 4: {
                        this.drawUnit(graphics, unit, unit.posX, unit.posY);
                        break;
                    }
                    case 5: {
                        this.drawUnit(graphics, unit, unit.posX, unit.posY);
                        GameCanvas.drawImageClipped(graphics, GameCanvas.images[8], unit.posX + 8, unit.posY, GameCanvas.dotRect[0][0], GameCanvas.dotRect[0][1], GameCanvas.dotRect[0][2], GameCanvas.dotRect[0][3], Graphics.TOP | Graphics.LEFT, true);
                        unit.acted = true;
                        break;
                    }
                    case 6:
                    case 7:
                    case 8:
                    case 9: {
                        this.drawUnit(graphics, unit, unit.posX, unit.posY);
                        this.drawUnit(graphics, target, target.posX, target.posY);
                        this.drawHeal(graphics, target, this.animStep);
                        break;
                    }
                    case 10: {
                        this.drawUnit(graphics, unit, unit.posX, unit.posY);
                        this.drawUnit(graphics, target, target.posX, target.posY);
                        this.drawHeal(graphics, target, this.animStep);
                        target.acted = true;
                        break;
                    }
                }
                break;
            }
            case 10: {
                switch (this.animStep) {
                    case 2:
                    case 3:
                    case 4: {
                        this.drawUnit(graphics, unit, unit.posX, unit.posY);
                        break;
                    }
                    case 5: {
                        this.drawUnit(graphics, unit, unit.posX, unit.posY);
                        unit.acted = true;
                        break;
                    }
                    case 6:
                    case 7:
                    case 8:
                    case 9: {
                        this.drawUnit(graphics, unit, unit.posX, unit.posY);
                        this.drawUnit(graphics, target, target.posX, target.posY);
                        this.drawHeal(graphics, target, this.animStep);
                        break;
                    }
                    case 10: {
                        this.drawUnit(graphics, unit, unit.posX, unit.posY);
                        this.drawUnit(graphics, target, target.posX, target.posY);
                        this.drawHeal(graphics, target, this.animStep);
                        target.acted = true;
                        break;
                    }
                }
                break;
            }
        }
        if (unit.acted && target.acted) {
            this.animStep = 0;
            this.actionDone = true;
        }
    }
    
    // Animates the skill that heals the whole party (skill 11).
    private void partyHeal(final Graphics graphics, final Unit unit, final int skill) {
        ++this.animStep;
        for (int i = 0; i < this.playerUnits.length; ++i) {
            if (!this.playerUnits[i].dead) {
                // Step 1 heals every living member by four fifths of maxHp, up to the cap: maxHp
                // 200 at hp 50 reaches 200.
                if (this.animStep == 1) {
                    this.computeDamage(unit, this.playerUnits[i], 1, skill);
                    switch (skill) {
                        case 11: {
                            if (!this.playerUnits[i].dead) {
                                this.playerUnits[i].hp += this.playerUnits[i].damage;
                                if (this.playerUnits[i].hp > this.playerUnits[i].maxHp) {
                                    this.playerUnits[i].hp = this.playerUnits[i].maxHp;
                                }
                            }
                            break;
                        }
                    }
                }
                this.drawUnit(graphics, this.playerUnits[i], this.playerUnits[i].posX, this.playerUnits[i].posY);
                switch (skill) {
                    case 11: {
                        // Steps 2 and 3 draw the caster, steps 4..9 show the rising amount over
                        // each member, and step 10 flags both the caster and the members.
                        switch (this.animStep) {
                            case 2:
                            case 3: {
                                this.drawUnit(graphics, unit, unit.posX, unit.posY);
                                continue;
                            }
                            case 4:
                            case 5: {
                                this.drawUnit(graphics, this.playerUnits[i], this.playerUnits[i].posX, this.playerUnits[i].posY);
                                this.drawHeal(graphics, this.playerUnits[i], this.animStep);
                                continue;
                            }
                            case 6:
                            case 7:
                            case 8:
                            case 9: {
                                this.drawUnit(graphics, this.playerUnits[i], this.playerUnits[i].posX, this.playerUnits[i].posY);
                                this.drawUnit(graphics, this.playerUnits[i], this.playerUnits[i].posX, this.playerUnits[i].posY);
                                this.drawHeal(graphics, this.playerUnits[i], this.animStep);
                                continue;
                            }
                            case 10: {
                                this.drawUnit(graphics, this.playerUnits[i], this.playerUnits[i].posX, this.playerUnits[i].posY);
                                this.drawUnit(graphics, this.playerUnits[i], this.playerUnits[i].posX, this.playerUnits[i].posY);
                                this.drawHeal(graphics, this.playerUnits[i], this.animStep);
                                unit.acted = true;
                                this.playerUnits[i].acted = true;
                                continue;
                            }
                            default: {
                                continue;
                            }
                        }
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        // Done once the caster and at least one member are flagged. The caster's flag is cleared
        // afterwards.
        if (unit.acted) {
            for (int i = 0; i < this.playerUnits.length; ++i) {
                if (this.playerUnits[i].acted) {
                    this.animStep = 0;
                    this.actionDone = true;
                }
            }
            unit.acted = false;
        }
    }
    
    // Slides a defeated unit off screen; returns true once it has left and is marked dead.
    private boolean knockOut(final Graphics graphics, final Unit unit, final boolean isPlayer) {
        final int posX = unit.posX;
        // actCount counts the frames of the slide and starts at 0 from prepareTurn. Each frame
        // moves the unit 4 pixels.
        ++unit.actCount;
        // Units already at 0 hp or less are left out of these loops, so the sliding unit appears
        // only at its offset position.
        for (int i = 0; i < GameCanvas2.playerCount; ++i) {
            if (!this.playerUnits[i].dead && this.playerUnits[i].hp > 0) {
                this.drawUnit(graphics, this.playerUnits[i], this.playerUnits[i].posX, this.playerUnits[i].posY);
            }
        }
        for (int j = 0; j < this.enemyUnits.length; ++j) {
            if (!this.enemyUnits[j].dead && this.enemyUnits[j].hp > 0) {
                this.drawUnit(graphics, this.enemyUnits[j], this.enemyUnits[j].posX, this.enemyUnits[j].posY);
            }
        }
        if (!unit.dead) {
            // isPlayer is the attacker's side. A unit struck by the party slides right, and one
            // struck by an enemy slides left.
            if (isPlayer) {
                this.drawUnit(graphics, unit, posX + (unit.actCount << 2), unit.posY);
            }
            else {
                this.drawUnit(graphics, unit, posX - (unit.actCount << 2), unit.posY);
            }
        }
        // The slide ends when either edge test trips. With a 176-pixel canvas, an enemy at posX
        // 130 sliding right leaves after 16 frames (130 - 16 + 64 = 178 > 176).
        if (posX + 16 - (unit.actCount << 2) >= 0 && posX - 16 + (unit.actCount << 2) <= GameCanvas.canvasWidth) {
            return false;
        }
        // dead is the flag that allEnemiesDead, allPlayersDead and the queue check test; hp at 0
        // alone does not remove a unit.
        unit.dead = true;
        return true;
    }
    
    /**
     * Draws one column per party member, 40 pixels apart. Each column has buff icons at the left
     * edge in 30-pixel rows, the name, an hp bar and mp pips.
     */
    private void drawStatus(final Graphics graphics) {
        for (int i = 0; i < GameCanvas2.playerCount; ++i) {
            // Buff icons show only for members above 0 hp, and only while the counter is above 0.
            if (this.playerUnits[i].hp > 0) {
                if (this.playerUnits[i].buffAtk > 0) {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[0], 2, 10 + 30 * i, GameCanvas.iconRects[7][0], GameCanvas.iconRects[7][1], GameCanvas.iconRects[7][2], GameCanvas.iconRects[7][3], Graphics.TOP | Graphics.LEFT, false);
                }
                if (this.playerUnits[i].buffDef > 0) {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[0], 2, 22 + 30 * i, GameCanvas.iconRects[6][0], GameCanvas.iconRects[6][1], GameCanvas.iconRects[6][2], GameCanvas.iconRects[6][3], Graphics.TOP | Graphics.LEFT, false);
                }
            }
            GameCanvas.drawOutlinedString(graphics, GameCanvas.heroNames[i], 10 + 40 * i, 95, Graphics.TOP | Graphics.LEFT, 0, -1);
            graphics.setColor(-65536);
            // The bar is scaled to 30 pixels: hp 45 of maxHp 90 fills 15.
            graphics.fillRoundRect(11 + 40 * i, 113, this.playerUnits[i].hp * 30 / this.playerUnits[i].maxHp, 2, 2, 2);
            graphics.setColor(0);
            graphics.drawRoundRect(10 + 40 * i, 112, 30, 3, 2, 2);
            final int mpX = 11 + 40 * i;
            // Draws one 4×3 outline per point of maxMp, 5 pixels apart, then a blue (-16776961)
            // fill for each current point. With 3 of 5 mp, the first three boxes are filled.
            for (int j = 0; j < this.playerUnits[i].maxMp; ++j) {
                graphics.drawRect(mpX + 5 * j, 119, 4, 3);
                graphics.drawRect(mpX + 5 * j, 119, 4, 3);
            }
            for (int k = 0; k < this.playerUnits[i].mp; ++k) {
                graphics.setColor(-16776961);
                graphics.fillRect(mpX + 5 * k, 119, 4, 3);
                graphics.fillRect(mpX + 5 * k, 119, 4, 3);
            }
        }
    }
    
    /**
     * Tests the dead flag rather than hp, so a unit still sliding off after a knockout counts as
     * alive.
     */
    private boolean allPlayersDead() {
        for (int i = 0; i < GameCanvas2.playerCount; ++i) {
            if (!this.playerUnits[i].dead) {
                return false;
            }
        }
        return true;
    }
    
    private boolean allEnemiesDead() {
        for (int i = 0; i < this.enemyUnits.length; ++i) {
            if (!this.enemyUnits[i].dead) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Draws the attack pose at (x, y) from pieces of the sheet images[kind]: a base rect
     * portraitRects[frame], then further rects at frame-relative indexes and fixed offsets that
     * depend on kind. Kinds above 7 pass true as the last drawImageClipped argument. For kinds
     * 4..7 the sign of GameCanvas2.facing selects which pieces follow.
     */
    private void drawAttackPose(final Graphics graphics, final Unit unit, final int x, final int y) {
        if (unit.kind > 7) {
            GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x, y, GameCanvas.portraitRects[unit.frame][0], GameCanvas.portraitRects[unit.frame][1], GameCanvas.portraitRects[unit.frame][2], GameCanvas.portraitRects[unit.frame][3], Graphics.TOP | Graphics.LEFT, true);
            switch (unit.kind) {
                case 9: {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 6, y + 11, GameCanvas.portraitRects[unit.frame + 2][0], GameCanvas.portraitRects[unit.frame + 2][1], GameCanvas.portraitRects[unit.frame + 2][2], GameCanvas.portraitRects[unit.frame + 2][3], Graphics.TOP | Graphics.LEFT, true);
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 15, y + 11, GameCanvas.portraitRects[unit.frame + 4][0], GameCanvas.portraitRects[unit.frame + 4][1], GameCanvas.portraitRects[unit.frame + 4][2], GameCanvas.portraitRects[unit.frame + 4][3], Graphics.TOP | Graphics.LEFT, true);
                    break;
                }
                case 10: {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 11, y + 12, GameCanvas.portraitRects[unit.frame + 2][0], GameCanvas.portraitRects[unit.frame + 2][1], GameCanvas.portraitRects[unit.frame + 2][2], GameCanvas.portraitRects[unit.frame + 2][3], Graphics.TOP | Graphics.LEFT, true);
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 31, y + 13, GameCanvas.portraitRects[unit.frame + 4][0], GameCanvas.portraitRects[unit.frame + 4][1], GameCanvas.portraitRects[unit.frame + 4][2], GameCanvas.portraitRects[unit.frame + 4][3], Graphics.TOP | Graphics.LEFT, true);
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 17, y + 13, GameCanvas.portraitRects[unit.frame + 3][0], GameCanvas.portraitRects[unit.frame + 3][1], GameCanvas.portraitRects[unit.frame + 3][2], GameCanvas.portraitRects[unit.frame + 3][3], Graphics.TOP | Graphics.LEFT, true);
                    break;
                }
                case 11: {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 12, y + 5, GameCanvas.portraitRects[unit.frame + 1][0], GameCanvas.portraitRects[unit.frame + 1][1], GameCanvas.portraitRects[unit.frame + 1][2], GameCanvas.portraitRects[unit.frame + 1][3], Graphics.TOP | Graphics.LEFT, true);
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 12, y - 2, GameCanvas.portraitRects[unit.frame + 3][0], GameCanvas.portraitRects[unit.frame + 3][1], GameCanvas.portraitRects[unit.frame + 3][2], GameCanvas.portraitRects[unit.frame + 3][3], Graphics.TOP | Graphics.LEFT, true);
                    break;
                }
            }
        }
        else {
            GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x, y, GameCanvas.portraitRects[unit.frame][0], GameCanvas.portraitRects[unit.frame][1], GameCanvas.portraitRects[unit.frame][2], GameCanvas.portraitRects[unit.frame][3], Graphics.TOP | Graphics.LEFT, false);
            switch (unit.kind) {
                case 7: {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 1, y + 12, GameCanvas.portraitRects[unit.frame + 1][0], GameCanvas.portraitRects[unit.frame + 1][1], GameCanvas.portraitRects[unit.frame + 1][2], GameCanvas.portraitRects[unit.frame + 1][3], Graphics.TOP | Graphics.LEFT, false);
                    if (GameCanvas2.facing < 0) {
                        GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x - 11, y + 12, GameCanvas.portraitRects[unit.frame + 4][0], GameCanvas.portraitRects[unit.frame + 4][1], GameCanvas.portraitRects[unit.frame + 4][2], GameCanvas.portraitRects[unit.frame + 4][3], Graphics.TOP | Graphics.LEFT, false);
                        break;
                    }
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x - 13, y + 12, GameCanvas.portraitRects[unit.frame + 6][0], GameCanvas.portraitRects[unit.frame + 6][1], GameCanvas.portraitRects[unit.frame + 6][2], GameCanvas.portraitRects[unit.frame + 6][3], Graphics.TOP | Graphics.LEFT, false);
                    break;
                }
                case 5: {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 3, y + 12, GameCanvas.portraitRects[unit.frame + 2][0], GameCanvas.portraitRects[unit.frame + 2][1], GameCanvas.portraitRects[unit.frame + 2][2], GameCanvas.portraitRects[unit.frame + 2][3], Graphics.TOP | Graphics.LEFT, false);
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x - 2, y + 12, GameCanvas.portraitRects[unit.frame + 1][0], GameCanvas.portraitRects[unit.frame + 1][1], GameCanvas.portraitRects[unit.frame + 1][2], GameCanvas.portraitRects[unit.frame + 1][3], Graphics.TOP | Graphics.LEFT, false);
                    if (GameCanvas2.facing < 0) {
                        GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x - 10, y + 13, GameCanvas.portraitRects[unit.frame + 4][0], GameCanvas.portraitRects[unit.frame + 4][1], GameCanvas.portraitRects[unit.frame + 4][2], GameCanvas.portraitRects[unit.frame + 4][3], Graphics.TOP | Graphics.LEFT, false);
                        break;
                    }
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x - 12, y + 12, GameCanvas.portraitRects[unit.frame + 7][0], GameCanvas.portraitRects[unit.frame + 7][1], GameCanvas.portraitRects[unit.frame + 7][2], GameCanvas.portraitRects[unit.frame + 7][3], Graphics.TOP | Graphics.LEFT, false);
                    break;
                }
                case 6: {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 5, y + 12, GameCanvas.portraitRects[unit.frame + 6][0], GameCanvas.portraitRects[unit.frame + 6][1], GameCanvas.portraitRects[unit.frame + 6][2], GameCanvas.portraitRects[unit.frame + 6][3], Graphics.TOP | Graphics.LEFT, false);
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x, y + 12, GameCanvas.portraitRects[unit.frame + 5][0], GameCanvas.portraitRects[unit.frame + 5][1], GameCanvas.portraitRects[unit.frame + 5][2], GameCanvas.portraitRects[unit.frame + 5][3], Graphics.TOP | Graphics.LEFT, false);
                    if (GameCanvas2.facing < 0) {
                        GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x - 14, y + 12, GameCanvas.portraitRects[unit.frame + 1][0], GameCanvas.portraitRects[unit.frame + 1][1], GameCanvas.portraitRects[unit.frame + 1][2], GameCanvas.portraitRects[unit.frame + 1][3], Graphics.TOP | Graphics.LEFT, false);
                        break;
                    }
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x - 20, y + 12, GameCanvas.portraitRects[unit.frame + 3][0], GameCanvas.portraitRects[unit.frame + 3][1], GameCanvas.portraitRects[unit.frame + 3][2], GameCanvas.portraitRects[unit.frame + 3][3], Graphics.TOP | Graphics.LEFT, false);
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x - 10, y + 13, GameCanvas.portraitRects[unit.frame + 4][0], GameCanvas.portraitRects[unit.frame + 4][1], GameCanvas.portraitRects[unit.frame + 4][2], GameCanvas.portraitRects[unit.frame + 4][3], Graphics.TOP | Graphics.LEFT, false);
                    break;
                }
                case 4: {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 5, y + 11, GameCanvas.portraitRects[unit.frame + 2][0], GameCanvas.portraitRects[unit.frame + 2][1], GameCanvas.portraitRects[unit.frame + 2][2], GameCanvas.portraitRects[unit.frame + 2][3], Graphics.TOP | Graphics.LEFT, false);
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x - 2, y + 12, GameCanvas.portraitRects[unit.frame + 1][0], GameCanvas.portraitRects[unit.frame + 1][1], GameCanvas.portraitRects[unit.frame + 1][2], GameCanvas.portraitRects[unit.frame + 1][3], Graphics.TOP | Graphics.LEFT, false);
                    if (GameCanvas2.facing < 0) {
                        GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x - 13, y + 10, GameCanvas.portraitRects[unit.frame + 5][0], GameCanvas.portraitRects[unit.frame + 5][1], GameCanvas.portraitRects[unit.frame + 5][2], GameCanvas.portraitRects[unit.frame + 5][3], Graphics.TOP | Graphics.LEFT, false);
                        break;
                    }
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x - 25, y + 13, GameCanvas.portraitRects[unit.frame + 4][0], GameCanvas.portraitRects[unit.frame + 4][1], GameCanvas.portraitRects[unit.frame + 4][2], GameCanvas.portraitRects[unit.frame + 4][3], Graphics.TOP | Graphics.LEFT, false);
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x - 13, y + 13, GameCanvas.portraitRects[unit.frame + 3][0], GameCanvas.portraitRects[unit.frame + 3][1], GameCanvas.portraitRects[unit.frame + 3][2], GameCanvas.portraitRects[unit.frame + 3][3], Graphics.TOP | Graphics.LEFT, false);
                    break;
                }
            }
        }
    }
    
    /**
     * Uses the same assembly as drawAttackPose, with the standing layout. Every unit on screen is
     * drawn through here, either at home or at a position supplied by an animation.
     */
    private void drawUnit(final Graphics graphics, final Unit unit, final int x, final int y) {
        if (unit.kind > 7) {
            GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x, y, GameCanvas.portraitRects[unit.frame][0], GameCanvas.portraitRects[unit.frame][1], GameCanvas.portraitRects[unit.frame][2], GameCanvas.portraitRects[unit.frame][3], Graphics.TOP | Graphics.LEFT, true);
            switch (unit.kind) {
                case 9: {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 4, y + 12, GameCanvas.portraitRects[unit.frame + 1][0], GameCanvas.portraitRects[unit.frame + 1][1], GameCanvas.portraitRects[unit.frame + 1][2], GameCanvas.portraitRects[unit.frame + 1][3], Graphics.TOP | Graphics.LEFT, true);
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 7, y + 14, GameCanvas.portraitRects[unit.frame + 4][0], GameCanvas.portraitRects[unit.frame + 4][1], GameCanvas.portraitRects[unit.frame + 4][2], GameCanvas.portraitRects[unit.frame + 4][3], Graphics.TOP | Graphics.LEFT, true);
                    break;
                }
                case 10: {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 12, y + 14, GameCanvas.portraitRects[unit.frame + 1][0], GameCanvas.portraitRects[unit.frame + 1][1], GameCanvas.portraitRects[unit.frame + 1][2], GameCanvas.portraitRects[unit.frame + 1][3], Graphics.TOP | Graphics.LEFT, true);
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 14, y + 15, GameCanvas.portraitRects[unit.frame + 4][0], GameCanvas.portraitRects[unit.frame + 4][1], GameCanvas.portraitRects[unit.frame + 4][2], GameCanvas.portraitRects[unit.frame + 4][3], Graphics.TOP | Graphics.LEFT, true);
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x - 14, y + 15, GameCanvas.portraitRects[unit.frame + 3][0], GameCanvas.portraitRects[unit.frame + 3][1], GameCanvas.portraitRects[unit.frame + 3][2], GameCanvas.portraitRects[unit.frame + 3][3], Graphics.TOP | Graphics.LEFT, true);
                    break;
                }
                case 11: {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 4, y + 15, GameCanvas.portraitRects[unit.frame + 2][0], GameCanvas.portraitRects[unit.frame + 2][1], GameCanvas.portraitRects[unit.frame + 2][2], GameCanvas.portraitRects[unit.frame + 2][3], Graphics.TOP | Graphics.LEFT, true);
                    break;
                }
            }
        }
        else {
            GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x, y, GameCanvas.portraitRects[unit.frame][0], GameCanvas.portraitRects[unit.frame][1], GameCanvas.portraitRects[unit.frame][2], GameCanvas.portraitRects[unit.frame][3], Graphics.TOP | Graphics.LEFT, false);
            switch (unit.kind) {
                case 4: {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 5, y + 12, GameCanvas.portraitRects[unit.frame + 6][0], GameCanvas.portraitRects[unit.frame + 6][1], GameCanvas.portraitRects[unit.frame + 6][2], GameCanvas.portraitRects[unit.frame + 6][3], Graphics.TOP | Graphics.LEFT, false);
                    if (GameCanvas2.facing < 0) {
                        GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x - 6, y + 14, GameCanvas.portraitRects[unit.frame + 5][0], GameCanvas.portraitRects[unit.frame + 5][1], GameCanvas.portraitRects[unit.frame + 5][2], GameCanvas.portraitRects[unit.frame + 5][3], Graphics.TOP | Graphics.LEFT, false);
                        break;
                    }
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x - 7, y + 16, GameCanvas.portraitRects[unit.frame + 4][0], GameCanvas.portraitRects[unit.frame + 4][1], GameCanvas.portraitRects[unit.frame + 4][2], GameCanvas.portraitRects[unit.frame + 4][3], Graphics.TOP | Graphics.LEFT, false);
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 10, y + 16, GameCanvas.portraitRects[unit.frame + 3][0], GameCanvas.portraitRects[unit.frame + 3][1], GameCanvas.portraitRects[unit.frame + 3][2], GameCanvas.portraitRects[unit.frame + 3][3], Graphics.TOP | Graphics.LEFT, false);
                    break;
                }
                case 5: {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 5, y + 12, GameCanvas.portraitRects[unit.frame + 3][0], GameCanvas.portraitRects[unit.frame + 3][1], GameCanvas.portraitRects[unit.frame + 3][2], GameCanvas.portraitRects[unit.frame + 3][3], Graphics.TOP | Graphics.LEFT, false);
                    if (GameCanvas2.facing < 0) {
                        GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x - 6, y + 16, GameCanvas.portraitRects[unit.frame + 4][0], GameCanvas.portraitRects[unit.frame + 4][1], GameCanvas.portraitRects[unit.frame + 4][2], GameCanvas.portraitRects[unit.frame + 4][3], Graphics.TOP | Graphics.LEFT, false);
                        break;
                    }
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x - 8, y + 14, GameCanvas.portraitRects[unit.frame + 7][0], GameCanvas.portraitRects[unit.frame + 7][1], GameCanvas.portraitRects[unit.frame + 7][2], GameCanvas.portraitRects[unit.frame + 7][3], Graphics.TOP | Graphics.LEFT, false);
                    break;
                }
                case 6: {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 5, y + 12, GameCanvas.portraitRects[unit.frame + 7][0], GameCanvas.portraitRects[unit.frame + 7][1], GameCanvas.portraitRects[unit.frame + 7][2], GameCanvas.portraitRects[unit.frame + 7][3], Graphics.TOP | Graphics.LEFT, false);
                    if (GameCanvas2.facing < 0) {
                        GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x - 9, y + 14, GameCanvas.portraitRects[unit.frame + 1][0], GameCanvas.portraitRects[unit.frame + 1][1], GameCanvas.portraitRects[unit.frame + 1][2], GameCanvas.portraitRects[unit.frame + 1][3], Graphics.TOP | Graphics.LEFT, false);
                        break;
                    }
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x - 6, y + 14, GameCanvas.portraitRects[unit.frame + 3][0], GameCanvas.portraitRects[unit.frame + 3][1], GameCanvas.portraitRects[unit.frame + 3][2], GameCanvas.portraitRects[unit.frame + 3][3], Graphics.TOP | Graphics.LEFT, false);
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 9, y + 15, GameCanvas.portraitRects[unit.frame + 4][0], GameCanvas.portraitRects[unit.frame + 4][1], GameCanvas.portraitRects[unit.frame + 4][2], GameCanvas.portraitRects[unit.frame + 4][3], Graphics.TOP | Graphics.LEFT, false);
                    break;
                }
                case 7: {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x + 6, y + 12, GameCanvas.portraitRects[unit.frame + 2][0], GameCanvas.portraitRects[unit.frame + 2][1], GameCanvas.portraitRects[unit.frame + 2][2], GameCanvas.portraitRects[unit.frame + 2][3], Graphics.TOP | Graphics.LEFT, false);
                    if (GameCanvas2.facing < 0) {
                        GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x - 5, y + 15, GameCanvas.portraitRects[unit.frame + 4][0], GameCanvas.portraitRects[unit.frame + 4][1], GameCanvas.portraitRects[unit.frame + 4][2], GameCanvas.portraitRects[unit.frame + 4][3], Graphics.TOP | Graphics.LEFT, false);
                        break;
                    }
                    GameCanvas.drawImageClipped(graphics, GameCanvas.images[unit.kind], x - 8, y + 14, GameCanvas.portraitRects[unit.frame + 6][0], GameCanvas.portraitRects[unit.frame + 6][1], GameCanvas.portraitRects[unit.frame + 6][2], GameCanvas.portraitRects[unit.frame + 6][3], Graphics.TOP | Graphics.LEFT, false);
                    break;
                }
            }
        }
    }
    
    // Walks the unit toward its target (or the opposing group) over three steps.
    private void moveTowards(final Graphics graphics, final Unit unit, final Unit target, final boolean isPlayer, final boolean group, final int step) {
        if (group) {
            // Group mode starts from home and ends at y 75, 25 pixels right of home for a party
            // caster or 40 pixels left for an enemy. It also draws the opposing side's living
            // units, which drawOthers leaves out in singleSide mode.
            unit.startX = unit.posX;
            unit.startY = unit.posY;
            if (isPlayer) {
                unit.endX = unit.startX + 25;
                unit.endY = 75;
                for (int i = 0; i < this.enemyUnits.length; ++i) {
                    if (!this.enemyUnits[i].dead) {
                        this.drawUnit(graphics, this.enemyUnits[i], this.enemyUnits[i].posX, this.enemyUnits[i].posY);
                    }
                }
            }
            else {
                unit.endY = 75;
                unit.endX = unit.startX - 40;
                for (int i = 0; i < this.playerUnits.length; ++i) {
                    if (this.playerUnits[i] != null && !this.playerUnits[i].dead) {
                        this.drawUnit(graphics, this.playerUnits[i], this.playerUnits[i].posX, this.playerUnits[i].posY);
                    }
                }
            }
        }
        else {
            if (isPlayer) {
                // Single mode starts 16 pixels ahead of home and stops 28 pixels short of the
                // target. It then draws the target, which drawOthers left out.
                unit.startX = unit.posX + 16;
                unit.startY = unit.posY;
                unit.endX = target.posX - 16 - 12;
                unit.endY = target.posY;
            }
            else {
                unit.startX = unit.posX - 16;
                unit.startY = unit.posY;
                unit.endX = target.posX + 16 + 12;
                unit.endY = target.posY;
            }
            this.drawUnit(graphics, target, target.posX, target.posY);
        }
        // The midpoint halves the distance: start 40 and end 100 give 70. Step 0 draws the start,
        // 1 the midpoint and 2 the end; any later step draws nothing for the unit.
        unit.midX = unit.startX + (unit.endX - unit.startX >> 1);
        unit.midY = unit.startY + (unit.endY - unit.startY >> 1);
        switch (step) {
            case 0: {
                this.drawUnit(graphics, unit, unit.startX, unit.startY);
                return;
            }
            case 1: {
                this.drawUnit(graphics, unit, unit.midX, unit.midY);
                return;
            }
            case 2: {
                this.drawUnit(graphics, unit, unit.endX, unit.endY);
                break;
            }
        }
    }
    
    // Draws a shaking unit with the damage it took rising above it.
    private void drawHit(final Graphics graphics, final Unit unit, final int step) {
        int x = unit.posX;
        // Alternate frames shift the unit one pixel left or right.
        if (GameCanvas.paintCount % 2 == 0) {
            --x;
        }
        else {
            ++x;
        }
        this.drawUnit(graphics, unit, x, unit.posY);
        // The number moves 4 pixels right per digit, so damage 123 starts at posX + 12, and it
        // rises one pixel per step from posY + 2.
        final int textX = unit.posX + 4 * Integer.toString(unit.damage).length();
        // A critical hit draws the number four extra times, one pixel off in each direction around
        // the main copy.
        if (unit.critical) {
            GameCanvas2.drawNumberText(graphics, Integer.toString(unit.damage), textX + 1, unit.posY - step + 2, 2);
            GameCanvas2.drawNumberText(graphics, Integer.toString(unit.damage), textX - 1, unit.posY - step + 2, 2);
            GameCanvas2.drawNumberText(graphics, Integer.toString(unit.damage), textX, unit.posY - step + 2 + 1, 2);
            GameCanvas2.drawNumberText(graphics, Integer.toString(unit.damage), textX, unit.posY - step + 2 - 1, 2);
        }
        GameCanvas2.drawNumberText(graphics, Integer.toString(unit.damage), textX, unit.posY - step + 2, 2);
    }
    
    // Draws a unit with the amount it recovered rising above it.
    private void drawHeal(final Graphics graphics, final Unit unit, final int step) {
        this.drawUnit(graphics, unit, unit.posX, unit.posY);
        // Same number placement as drawHit, without the shake or the critical copies.
        final int textX = unit.posX + 4 * Integer.toString(unit.damage).length();
        GameCanvas2.drawNumberText(graphics, Integer.toString(unit.damage), textX, unit.posY - step + 2, 2);
    }
    
    /**
     * Builds the enemy group for stageId from GameCanvas tables: count, type ids, base stats,
     * names and sprites. Random encounters pick 1..playerCount enemies whose types are drawn from
     * the stage's list, repeats allowed. Fixed battles use the whole list in order.
     */
    private Unit[] createEnemies(final int stageId, final int dropLevel, final boolean randomEncounter) {
        int length;
        if (randomEncounter) {
            // With three party members this gives 1, 2 or 3 enemies.
            length = (GameCanvas2.random.nextInt() >>> 1) % GameCanvas2.playerCount + 1;
        }
        else {
            length = GameCanvas.stageUnitIds[stageId].length;
        }
        final Unit[] units = new Unit[length];
        for (int i = 0; i < units.length; ++i) {
            byte typeId;
            if (randomEncounter) {
                typeId = GameCanvas.stageUnitIds[stageId][(GameCanvas2.random.nextInt() >>> 1) % GameCanvas.stageUnitIds[stageId].length];
            }
            else {
                typeId = GameCanvas.stageUnitIds[stageId][i];
            }
            units[i] = new Unit();
            // The unitStats row for the type is read as attack, defense and hp.
            final short attack = GameCanvas.unitStats[typeId][0];
            final short defense = GameCanvas.unitStats[typeId][1];
            final short hp = GameCanvas.unitStats[typeId][2];
            int kind = 0;
            int frame = 0;
            // Every type id 0..39 falls in one of these groups, which set the sprite kind and base
            // frame. Any other id keeps kind 0 and frame 0.
            switch (typeId) {
                case 0:
                case 2:
                case 4:
                case 6:
                case 8:
                case 9:
                case 15:
                case 17:
                case 25:
                case 31:
                case 32:
                case 36:
                case 38: {
                    kind = 7;
                    frame = 37;
                    break;
                }
                case 1:
                case 3:
                case 5:
                case 7:
                case 11:
                case 12:
                case 18:
                case 20:
                case 23:
                case 24:
                case 29:
                case 30: {
                    kind = 4;
                    frame = 14;
                    break;
                }
                case 13:
                case 16:
                case 27:
                case 33:
                case 37: {
                    kind = 5;
                    frame = 29;
                    break;
                }
                case 10:
                case 14:
                case 19:
                case 21:
                case 22:
                case 26:
                case 28:
                case 34:
                case 35:
                case 39: {
                    kind = 6;
                    frame = 21;
                    break;
                }
            }
            final short spriteId = GameCanvas.unitSpriteIds[typeId];
            // Each enemy receives the slot-based value 10 + 30 * i and the hero's current level.
            units[i].init(spriteId, GameCanvas.unitNames[typeId], 1, attack, defense, hp, 0, 92, 10 + 30 * i, kind, frame, this.game.hero.level);
        }
        // When GameCanvas2.secretCode is 32 in a random encounter, the first enemy is changed. It
        // becomes heroId 13, so it casts 3 or 1 through chooseEnemySkill. It gets a tenth more
        // attack and defense (attack 50 becomes 55), eight times its hp, a new label and one skill
        // from loadSkill at dropLevel. secretCode returns to 0, so this happens once.
        if (GameCanvas2.secretCode == 32 && randomEncounter) {
            units[0].heroId = 13;
            units[0].attack = units[0].attack * 11 / 10;
            units[0].defense = units[0].defense * 11 / 10;
            units[0].hp <<= 3;
            units[0].label = "开发者";
            units[0].skills = new Skill[1];
            units[0].skills[0] = GameCanvas2.loadSkill((GameCanvas2.random.nextInt() >>> 1) % 5, dropLevel, false);
            GameCanvas2.secretCode = 0;
        }
        return units;
    }
}
