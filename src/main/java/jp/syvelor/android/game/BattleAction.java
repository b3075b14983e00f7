/*
 * Plans, presents and applies the results of one battle action, working entirely on static arrays
 * shared with GameState2, BattleController and BattleEvents. performAction first clears every
 * unit's matrixTotals, then writes each target's planned outcome into them through processUnit,
 * planPlayerAttacks, planEnemyAttacks or its own enemy-spell branch; attackEnemy and
 * attackPartyMember fill the same slots for a plain random-target hit. playAction (party actor)
 * and runEvent (enemy actor) then read battleState and those result codes, queue sounds, effects
 * and events, and return how many milliseconds to wait. resolvePartyMember and the two-argument
 * processUnit finally apply a unit's matrixTotals to knockoutTimer (used as hit points), spCurrent
 * or poisonTimer, and status bits, and call each other when a drain result links attacker and
 * target. Because all of this state is static and shared, performAction must run before the
 * presentation call for the same action, and actions must not interleave.
 */
package jp.syvelor.android.game;

import jp.syvelor.android.els3.AttackScheduler;
import jp.syvelor.android.els3.BattleEvents;
import jp.syvelor.android.els3.EffectManager;
import jp.syvelor.android.els3.SoundPlayer;
import jp.syvelor.android.els3.SpellTable;

/**
 * 戦闘アクション処理.
 */
public final class BattleAction {
/**
 * A value of 99 selects the narrower critical ranges in attackEnemy and attackPartyMember and also
 * turns off their 5/4 critical damage bonus.
 */
public static int battleMode;
public static boolean enabled;
public static int counter;
  /**
   * 戦闘時外部データ参照
   */
private static Character[] players;
/**
 * Set from the casting skill's phase by skill kind 9 in either skill branch; playAction and
 * runEvent use it to lengthen effect 77 by 330 ms for every three points.
 */
public static int hitCount;
/**
 * Alias of BattleController.battleUnits. Every enemy loop here runs over indexes 0-15, so the
 * array must hold 16 entries, present or not.
 */
private static CombatUnit[] enemies;
private static int timer;
	// [行動タイプ, 対象ビット, スロット]
private static int[] battleState;
/**
 * Percent multipliers on an enemy's scoreB[1] defense, chosen by the attacking member's stance in
 * planPlayerAttacks. Stance 1 gives 74, so defense 80 becomes 59.
 */
private static final int[] triggerFramesA;
/**
 * Percent multipliers on the target enemy's defense in attackEnemy, chosen by the attacking
 * member's formation.
 */
private static final int[] triggerFramesB;
/**
 * Percent multipliers on a party member's scoreB[1] defense in planEnemyAttacks, chosen by that
 * member's stance.
 */
private static final int[] triggerFramesC;
/**
 * Percent multipliers on a party member's defense in attackPartyMember, chosen by that member's
 * formation.
 */
private static final int[] triggerFramesD;
    /**
     * Percent damage multipliers for planPlayerAttacks, one row per weaponType (8 rows, so
     * weaponType must be 0-7) and one column per weapon grade G (28 columns). Column 4 is 100 in
     * every row, so grade 4 leaves damage unchanged, while grade 0 cuts it to 45 percent.
     */
    private static final int[][] levelFrameTable;
/**
 * Success multipliers for the first and third status rolls, indexed by the target's codeLevels[4]
 * or codeLevels[6]. Higher resistance levels give smaller multipliers, so the roll gets harder.
 */
private static final int[] leftOffsets;
    /**
     * Success multipliers for the second and fourth status rolls, indexed by codeLevels[5] or
     * codeLevels[10].
     */
    private static final int[] centerOffsets;
    /**
     * Success multipliers for the instant-kill and the 1024 status rolls, indexed by
     * codeLevels[10] or codeLevels[6].
     */
    private static final int[] resistTableC;
	/**
	 * Set only by playAction's effect 5 and cleared at the start of playAction and runEvent.
	 * processUnit(int,int) reads it while applying damage, to gray each hit enemy once.
	 */
	public static boolean specialTriggered;
	// 現在の行動者インデックス
	private static int    currentActor;
	public static int state;
	public static int work;
	/**
	 * Records the skill state whose phase went into hitCount (skill kind 9).
	 */
	public static int spawnSkillId;
	public static int actionStatus;
    public static int selectedIndex = 0;
    public static boolean active;
	public static int actionState;
  public static int turnState = 0;
    private static int[] valueTable;
    
    static {
        // Only the array references are copied, not the contents. Writes through players, enemies
        // and battleState therefore reach the arrays the other classes hold, as long as those
        // fields are not later pointed at new arrays.
        BattleAction.players = GameState2.players;
        BattleAction.enemies = BattleController.battleUnits;
        BattleAction.battleState = BattleEvents.actionData;
        // Each of the four trigger tables has three entries, so stance and formation values used
        // as indexes must stay within 0-2.
        triggerFramesA = new int[] { 67, 74, 87 };
        triggerFramesB = new int[] { 92, 95, 104 };
        triggerFramesC = new int[] { 75, 89, 96 };
        triggerFramesD = new int[] { 83, 91, 99 };
        // Rows end with repeated values, so grades past 24 add nothing. The bonus cap of 24 in
        // planPlayerAttacks applies only when the bonus job matches.
        levelFrameTable = new int[][] { { 45, 64, 83, 95, 100, 107, 111, 115, 125, 128, 132, 133, 135, 136, 137, 138, 140, 141, 143, 144, 145, 146, 148, 150, 152, 152, 152, 152 }, { 45, 64, 83, 95, 100, 108, 113, 117, 128, 131, 134, 137, 138, 139, 141, 142, 145, 146, 147, 148, 149, 150, 152, 154, 156, 156, 156, 156 }, { 45, 64, 83, 95, 100, 107, 112, 116, 125, 128, 130, 132, 133, 134, 135, 136, 139, 141, 142, 143, 144, 145, 147, 148, 150, 150, 150, 150 }, { 45, 64, 83, 95, 100, 107, 111, 115, 125, 128, 130, 132, 133, 134, 135, 136, 138, 140, 141, 142, 143, 144, 145, 146, 148, 146, 146, 146 }, { 45, 64, 83, 95, 100, 105, 107, 110, 116, 118, 120, 121, 122, 124, 125, 127, 128, 130, 131, 132, 133, 134, 135, 136, 138, 138, 138, 138 }, { 45, 64, 83, 95, 100, 107, 111, 115, 125, 128, 130, 132, 133, 134, 135, 136, 138, 140, 141, 142, 143, 144, 145, 146, 148, 148, 148, 148 }, { 45, 64, 83, 95, 100, 104, 106, 108, 114, 116, 118, 120, 121, 123, 124, 126, 128, 129, 130, 131, 132, 133, 134, 136, 138, 138, 138, 138 }, { 45, 64, 83, 95, 100, 107, 111, 115, 125, 128, 130, 132, 133, 134, 135, 136, 138, 140, 141, 142, 143, 144, 145, 146, 148, 148, 148, 148 } };
        // 13 entries each; the last two stay zero
        leftOffsets = new int[] { 112, 100, 92, 80, 68, 56, 44, 34, 22, 12, 6, 0, 0 };
        centerOffsets = new int[] { 108, 98, 88, 78, 67, 54, 42, 30, 20, 9, 5, 0, 0 };
        resistTableC = new int[] { 100, 92, 87, 75, 63, 52, 38, 27, 16, 7, 3, 0, 0 };
    }

/**
 * Static-only helper that queues the visual and sound effects for one battle action and returns
 * how long the caller should wait before going on. All state lives in static fields, so calls must
 * not overlap.
 */
	// 行動演出を生成し、待ち時間(ms)を返す
	public static int playAction(int actor)
	{
		// Default wait. Branches that stagger per target add their step for each hit target, and
		// branches with fixed timing overwrite it. Effect 1 on three enemies returns 1000 + 3 *
		// 150 = 1450.
		int resultWait = 1000;
		// Cleared on every call, so only the current action's effect 5 can arm it before the
		// damage is applied.
		specialTriggered = false;
		// Kept so that processUnit(int,int) can apply this member's drain gain through
		// resolvePartyMember(currentActor, 1) when an enemy's result has matrixTotals[9] set to 1.
		currentActor = actor;
		// targetMask is a local copy of battleState[1], so the retargeting for command 3 below
		// leaves the shared mask untouched.
		int commandType = battleState[0];
		int targetMask = battleState[1];
		int effectType;

		// Commands 1 and 6 take the member's attackEffect (0-7), command 2 maps the skill in slot
		// battleState[2] to 1000 + its state, and command 4 maps an item to 2000 + its slot.
		// Command 3 uses the support result from performAction. Any other command returns 1000 at
		// once. A skill whose state is 16 plays effect 1016.
		switch (commandType)
		{
		case 1:
			effectType = players[actor].attackEffect;
			break;
		case 2:
			effectType = players[actor].tiles[battleState[2]].state + 1000;
			break;
		case 3:
			// Only matrixTotals[0] 1 or 7 produces an effect here, and both retarget to the actor
			// alone. For example, actor 2 gives mask 0b100. Anything else returns 250 at once with
			// no effect spawned.
			if (players[actor].matrixTotals[0] == 1)
			{ targetMask = 1 << actor; effectType = 1001; break; }
			if (players[actor].matrixTotals[0] == 7)
			{ targetMask = 1 << actor; effectType = 1001; break; }
			return 250;
		// For items, battleState[2] serves both as the GameTextData.intTable row and as the offset
		// added to 2000, so item row 21 plays effect 2021.
		case 4:
			// Items whose column 3 is 80 take their effect from AttackScheduler.effectCode instead
			// of their slot.
			if (GameTextData.intTable[battleState[2]][3] == 80)
			{
				effectType = AttackScheduler.effectCode;		// アイテム行動: GameTextData.intTable[slot][3]==80 のときの演出番号
				// Direct codes skip everything below, including the failure checks, and the wait
				// that runEvent returns becomes this call's result.
				if(effectType>=50000){
					return runEvent(effectType);
				}
				break;
			}
			effectType = battleState[2] + 2000;
			break;
		case 6:
			effectType = players[actor].attackEffect;
			break;
		// The early return also skips the failure events, leaving only the cleared
		// specialTriggered flag as a side effect.
		default:
			return 1000;
		}

		// The skill branches of performAction write 100, 101 or 102 into the actor's own
		// matrixTotals[0] when a cast cannot go ahead. Each replaces the whole effect with event
		// 12, 13 or 14 and an 800 ms wait. For items only 102 is checked.
		if (commandType == 2 && players[actor].matrixTotals[0] == 100)
		{ BattleEvents.addEvent(12, 0, 0, 0); resultWait = 800; }
		else if (commandType == 2 && players[actor].matrixTotals[0] == 101)
		{ BattleEvents.addEvent(13, 0, 0, 0); resultWait = 800; }
		else if (commandType == 2 && players[actor].matrixTotals[0] == 102)
		{ BattleEvents.addEvent(14, 0, 0, 0); resultWait = 800; }
		else if (commandType == 4 && players[actor].matrixTotals[0] == 102)
		{ BattleEvents.addEvent(14, 0, 0, 0); resultWait = 800; }
		else
		{
		// Codes 0-7 come from attackEffect, the 1000 range from skills and the 2000 range from
		// items, and several codes share one branch. A code with no branch spawns nothing and
		// keeps the 1000 ms default.
		switch (effectType)
		{
		case 0:
		{
			// sc counts the targets handled so far, and each target starts sc * 150 ms later.
			// Three enemies in the mask start at 0, 150 and 300 ms.
			int sc = 0;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					// spawnEffects plays this enemy's element or status cue at the same delay and
					// returns 0, 1 or 2. That value is passed on as the third argument of the hit
					// effect.
					int se = spawnEffects(1, i, sc*150);
					// side and targetIndex are static fields that still hold the previous target's
					// values, so they are rewritten before each spawn in the loop.
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn(24, new IntRect(enemies[i].effectX, enemies[i].effectY,0,0), se, 0 ,sc*150);
					sc++;
					resultWait += 150;
				}
			}
		}
			break;
		// Effect 1082 shares the plain hit layout of attack effects 1 and 2.
		case 1:
		case 2:
		case 1082:
		{
			int sc = 0;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					int se = spawnEffects(1, i, sc*150);
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn(22, new IntRect(enemies[i].effectX, enemies[i].effectY,0,0), se, 0 ,sc*150);
					sc++;
					resultWait += 150;
				}
			}
		}
			break;
		case 3:
		{
			// Unlike cases 0, 1, 2 and 7, this branch and case 4 ignore the value spawnEffects
			// returns and pass 0 to effect 25.
			int sc = 0;for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					spawnEffects(1, i, sc*150);
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn(25, new IntRect(enemies[i].effectX, enemies[i].effectY,0,0), 0, 0 ,sc*150);
					sc++;
					resultWait+=150;
				}
			}
		}
			break;
		case 4:
		{
			int sc = 0;for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					spawnEffects(1, i, sc*150);
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn(26, new IntRect(enemies[i].effectX, enemies[i].effectY,0,0), 0, 0 ,sc*150);
					sc++;
					resultWait+=150;
				}
			}
		}
			break;
		// Effect 5 has a fixed wait of 1150 ms. Each target gets one effect 27 at a jittered
		// position and a random start from StageRenderer.randomBelow(100), with no per-target
		// stagger.
		case 5:
			// Only an actor whose slotAux[0] is 43 arms specialTriggered, and only outside story
			// battles (storyFlag 0). The flag then grays each damaged enemy once when the result
			// is applied.
			if(players[actor].slotAux[0]==43&&BattleController.storyFlag == 0)specialTriggered=true;
			resultWait = 1150;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectManager.side = 1;EffectManager.targetIndex = i;
					int dx = enemies[i].effectX + StageRenderer.randomSigned(8);
					int dy = enemies[i].barY + 40 + StageRenderer.randomSigned(8);
					// The rect's third field carries the actor's weaponKind rather than a size.
					EffectManager.spawn(27, new IntRect(dx,dy,players[actor].weaponKind,0)
					, 0, 0, StageRenderer.randomBelow(100) );
				}
			}
			break;
		// weaponKind 0 plays sound 5 and staggered effect-28 hits, 100 ms apart. Any other
		// weaponKind plays sound 105, effect 78 on every target at once, and a fixed 1300 ms.
		case 6:	 {
			if(players[actor].weaponKind==0)
			{
				// Effect 47 at the actor is shown only while settings[6] is 0. The sound and the
				// hits do not depend on it.
				if(GameState2.settings[6]==0)
				EffectManager.spawn(47, new IntRect(players[actor].screenX+15, players[actor].screenY-38,40,40), 0, 0 );
				SoundPlayer.playSe(5);
				int sc = 0;
				for(int i=0; i<16; i++)
				{
					int bv = 1 << i;
					if((bv & targetMask)!=0)
					{
						spawnEffects(1, i, sc*100);
						EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn(28, new IntRect(enemies[i].effectX, enemies[i].effectY,0,0), 0, 0, sc*100);
						sc++;
						resultWait += 100;
					}
				}

			}else{

				// When column 15 of the intGrid row picked by slotAux[0] is 40, column 16 of that
				// row is taken from flags[81], which is floored at 0. flags[81] of 5 and a cost of
				// 8 leave 0.
				if(GameTextData.intGrid[players[actor].slotAux[0]][15]==40)
				{
					GameState2.flags[81] -= GameTextData.intGrid[players[actor].slotAux[0]][16];
					if(GameState2.flags[81]<0)GameState2.flags[81]=0;
				}

				SoundPlayer.playSe( 105);
				resultWait = 1300;
				for(int i=0; i<16; i++)
				{
					int bv = 1 << i;
					if((bv & targetMask)!=0)
					{
						// weaponKind - 1 is passed as the third argument, so weaponKind 1 passes
						// 0.
						EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn(78, new IntRect(enemies[i].effectX,enemies[i].barY-40,0,0), players[actor].weaponKind-1, 0, 0);
					}
				}
			}
			break;
		}
		case 7:
		{
			int sc = 0;for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					int se = spawnEffects(1, i, sc*150);
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn(23, new IntRect(enemies[i].effectX, enemies[i].effectY,0,0), se, 0 ,sc*150);
					sc++;
					resultWait += 150;
				}
			}
		}
			break;

		// Party-side support effects. Only mask bits 0-3 are read, so they reach party members
		// 0-3, each staggered by 100 ms with eight effect-46 pieces trailing 50 ms apart. Command
		// 3's support results (matrixTotals[0] 1 or 7) also land here as effect 1001.
		case 1001: case 1002: case 1003: case 1004: case 1005: case 1006: case 1007:
		case 1012: case 1013: case 1015: case 1089: case 1107: case 1108: case 1109:
		case 1119: case 1132: case 1133: case 1145: case 1147:
		case 2001: case 2002: case 2003: case 2004: case 2005: case 2006: case 2007:
		case 2012: case 2013: case 2021: case 2031: case 2032: case 2033: case 2034:
		case 2071: case 2073: case 2078: case 2079: case 2080: case 2082: case 2083:
		case 2085: case 2086: case 2087: case 2088: case 2089: case 2090: case 2091:
		case 2092: case 2093: case 2094: case 2095: case 2108: case 2109: case 2110:
		case 2111: case 2112: case 2122: case 2123: case 2124: case 2125: case 2126:
		case 2239:
		{
			SoundPlayer.playSe(27);
			int sc = 0;
			for(int i=0; i<4; i++)
			{
				if(((1 << i) & targetMask)!=0)
				{
					EffectManager.side = 0;
					EffectManager.targetIndex = i;
					EffectManager.spawn( 45, new IntRect(players[i].screenX, players[i].screenY,18,28), 0, 0, sc*100);
					// The eight pieces of one member start at its own offset plus 0, 50 and so on
					// up to 350 ms.
					for(int lp=0;lp<8;lp++){
						EffectManager.spawn( 46, new IntRect(players[i].screenX, players[i].screenY+30,64,30), 1, 0, sc*100+(lp*50));
					}
					sc++;
					resultWait+=100;
				}
			}
		}
			break;
		// Same layout as the group above, but with effect 52 placed 24 pixels lower and 0 instead
		// of 1 as the third argument of the trailing pieces.
		case 1008: case 1009: case 1010: case 1011: case 1180: case 1181:
		case 2009: case 2010: case 2011:
		{
			SoundPlayer.playSe(27);
			int sc = 0;
			for(int i=0; i<4; i++)
			{
				if(((1 << i) & targetMask)!=0)
				{
					EffectManager.side = 0;
					EffectManager.targetIndex = i;
					EffectManager.spawn( 52, new IntRect(players[i].screenX, players[i].screenY+24, 18, 28), 0, 0, sc*100);
					for(int lp=0;lp<8;lp++){
						EffectManager.spawn( 46, new IntRect(players[i].screenX, players[i].screenY+30,64,30), 0, 0, sc*100+(lp*50));
					}
					sc++;
					resultWait += 100;
				}
			}
		}
			break;
		// Field-wide sweep. StageRenderer.initScroll gets 2 for 1029 and 1 otherwise, with 1200.
		// Thirty effect-81 pieces follow, 33 ms apart from 50 ms, and each target's effect 68
		// fires at 780 ms. The wait is fixed at 2000 ms whatever the target count.
		case 1016:
		case 1017:
		case 1029:
		{
			StageRenderer.initScroll(effectType==1029?2:1,1200);
			EffectManager.spawn(82,new IntRect(0,264,0,0),0,0,0);
			for(int i=0;i<30;i++)
			{
				int v=StageRenderer.randomBelow(16);
				// vs and the rect's fourth field end up equal: the random value plus 22, plus 6
				// more for 1029.
				int vs=v+22+(effectType==1029?6:0);
				v+=22;
				EffectManager.spawn(81,new IntRect(StageRenderer.randomBelow(360)+30,StageRenderer.randomSigned( 16)+236,vs,(effectType==1029?6:0)+v),i%7==0?24:0,0,i*33+50);
				// Only 1017 and 1029 add effect 12, on even i below 24, which gives 12 extra
				// pieces.
				if(effectType!=1016&&i%2==0&&i<24)
				{
					EffectManager.spawn(12,new IntRect(StageRenderer.randomBelow(360)+30,StageRenderer.randomSigned( 16)+236,0,0),0,0,i*33+50);
				}
			}
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn(68, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 0, 0, 780);
				}
			}

			resultWait=2000;

		}
			break;
		// 1700 ms plus 120 per target. Each target gets effect 66 starting 400 pixels above its
		// barY and aimed at barY, then 24 effect-67 pieces 20 ms apart.
		case 1018:
		case 1060:
		case 2130:
		{
			SoundPlayer.playSe( 8);
			resultWait = 1700;
			int count=0;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectManager.side = 1;EffectManager.targetIndex = i;
					EffectManager.spawn(66, new IntRect(enemies[i].effectX+200,enemies[i].barY-400,0,enemies[i].barY),1,60,count*120);
					for(int j=0;j<24;j++)
					{
						EffectManager.spawn (67,new IntRect(enemies[i].effectX+150+StageRenderer.randomSigned (120),enemies[i].barY-300,0,StageRenderer.randomBelow( 210)),StageRenderer.randomBelow(70)+110,0,count*120+j*20);
					}
					count++;
					resultWait+=120;
				}
			}
		}
			break;
		case 1019:case 1054:case 1061:
		{
			SoundPlayer.playSe( 8);
			// 最初の対象の barY を基準にする（対象なしなら0）
			int barY=0;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					barY=enemies[i].barY;
					break;
				}
			}
			// Ten effect-66 drops at random x, 80 ms apart, all aimed at the first target's barY.
			// The 56 effect-67 pieces that follow cover the whole field, not one target.
			for(int j=0;j<10;j++)
			{
				EffectManager.spawn(66,new IntRect(StageRenderer.randomBelow(360)+150,barY-300,0,barY),0,StageRenderer.randomBelow(60)+80,j*80);
			}
			for(int j=0;j<56;j++)
			{
				EffectManager.spawn(67,new IntRect(StageRenderer.randomSigned( 320)+210,0,0,StageRenderer.randomBelow( 210)),StageRenderer.randomBelow(70)+110,0,j*20);
			}
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					// The hits land at 900 ms and the wait is fixed at 2400 ms.
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn(68, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 0, 0, 900);
				}
			}
			resultWait = 2400;
		}
			break;
		// Sound 9 and one effect 70 per target, all at once, with a fixed 1600 ms wait.
		case 1020:case 1021:case 2070:SoundPlayer.playSe(9);
			resultWait = 1600;
			for(int i=0; i<16; i++){
				int bv = 1 << i;
				if((bv & targetMask)!=0){
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn(70, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 0, 0, 0);
				}
			}
			break;
		// Effect 65 is sized to a third of each enemy's box, and the eight effect-46 rings are 4/3
		// of boxWidth wide and 2/3 of it tall. A boxWidth of 96 gives 128 by 64. Each target adds
		// 50 ms.
		case 1023:	case 2084:
		{
			SoundPlayer.playSe(9);
			int sc=0;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn(65, new IntRect(enemies[i].effectX,enemies[i].effectY,enemies[i].boxWidth/3,enemies[i].boxHeight/3), 0, 0, sc*50);
					for(int lp=0;lp<8;lp++)
					{EffectManager.spawn(46, new IntRect(enemies[i].effectX,enemies[i].barY-6,enemies[i].boxWidth*4/3,enemies[i].boxWidth*2/3), 3, 1,sc*50+(lp*50));
					}
					sc++;
					resultWait+=50;
				}
			}
		}
			break;
		// All four codes play effect 78 with 0 as the third argument. Only 1028 passes 1 as the
		// fourth.
		case 1025:	 case 1026:	 case 1027:	 case 1028:
			SoundPlayer.playSe(30);
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn(78, new IntRect(enemies[i].effectX,enemies[i].barY-40,0,0), 0, effectType==1028?1:0, 0);
				}
			}
			resultWait = 1600;
			break;
		// No sound. Effect 57 is staggered only 20 ms per target, and the wait stays fixed at 1200
		// ms.
		case 1030:	 case 1033:	 case 2064:	 case 2113:
		{
			int sc=0;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn(57, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 1, 0, sc*20);
					sc++;
				}
			}
			resultWait = 1200;
		}
			break;
		// Fixed 2180 ms. Each target gets 12 large effect-20 bursts 80 ms apart and 8 small ones
		// 120 ms apart from 48 ms, then effect 57 at 960 ms. Two effect-86 pieces follow at 333
		// and 666 ms, not tied to any target.
		case 1031:	 case 1034:
		case 2076:resultWait = 2180;SoundPlayer.playSe( 8);
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					for(int j=0;j<12;j++)
					{
						EffectManager.spawn(20,new IntRect(enemies[i].effectX+StageRenderer.randomSigned( 30),enemies[i].effectY+StageRenderer.randomSigned( 32),88,88),0,0,80*j);
					}
					for(int j=0;j<8;j++)
					{
						EffectManager.spawn(20,new IntRect(enemies[i].effectX+StageRenderer.randomSigned( 30),enemies[i].effectY+StageRenderer.randomSigned( 32),48,48),11,0,120*j+(48));
					}
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn(57, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 1, 0, 960);
				}
			}
			for(int i=0;i<2;i++)
			{
				EffectManager.spawn(86,new IntRect(0,0,0,0),8,0,i*333+333);
			}
			break;
		// Same timing as the group above, with effect 83 under each target first and effect 87 in
		// place of 57 at the end.
		case 1032:
		case 1035:
			resultWait = 2180;
			SoundPlayer.playSe( 8);
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectManager.spawn(83,new IntRect(enemies[i].effectX,enemies[i].barY,800,120),0,0,0);
					for(int j=0;j<12;j++)
					{
						EffectManager.spawn(20,new IntRect(enemies[i].effectX+StageRenderer.randomSigned( 30),enemies[i].effectY+StageRenderer.randomSigned( 32),88,88),0,0,80*j);
					}
					for(int j=0;j<8;j++)
					{
						EffectManager.spawn(20,new IntRect(enemies[i].effectX+StageRenderer.randomSigned( 30),enemies[i].effectY+StageRenderer.randomSigned( 32),48,48),11,0,120*j+(48));
					}
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn(87, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 1, 0, 960);
				}
			}
			for(int i=0;i<2;i++)
			{
				EffectManager.spawn(86,new IntRect(0,0,0,0),8,0,i*333+333);
			}
			break;
		// Effect 58 version of the 1030 layout: 20 ms stagger and a fixed 1200 ms.
		case 1036:	 case 1039:	 case 2065:	 case 2114:
		{
			int sc=0;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn(58, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 0, 0, sc*20);
					sc++;
				}
			}
			resultWait = 1200;
		}
			break;
		// Fixed 2300 ms with sound 103. Each target gets effect 84, eight effect-20 bursts 140 ms
		// apart drifting upward, and effect 58 at 1100 ms.
		case 1037:
		case 1040:
		case 2077:resultWait = 2300;
			SoundPlayer.playSe( 103);
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectManager.spawn(84,new IntRect(enemies[i].effectX,enemies[i].effectY,0,0),0,0,0);
					for(int j=0;j<8;j++)
					{
						EffectManager.spawn(20,new IntRect(enemies[i].effectX+StageRenderer.randomSigned( 44),enemies[i].effectY-StageRenderer.randomBelow( 48),64,64),9,1,140*j);
					}
					EffectManager.side = 1;
					EffectManager.targetIndex = i;
					EffectManager.spawn(58, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 0, 0, 1100);
				}
			}
			break;
		// Adds effect 83 (third argument 1) and effect 85 to the 1037 layout.
		case 1038:
		case 1041:resultWait = 2300;
			SoundPlayer.playSe( 103);
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectManager.spawn(83,new IntRect(enemies[i].effectX,enemies[i].barY,800,120),1,0,0);
					EffectManager.spawn(85,new IntRect(enemies[i].effectX,enemies[i].effectY,0,0),0,0,0);
					for(int j=0;j<8;j++)
					{
						EffectManager.spawn(20,new IntRect(enemies[i].effectX+StageRenderer.randomSigned( 44),enemies[i].effectY-StageRenderer.randomBelow( 48),64,64),9,1,140*j);
					}
					EffectManager.side = 1;
					EffectManager.targetIndex = i;
					EffectManager.spawn(58, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 0, 0, 1100);
				}
			}
			break;
		// A single field effect with no target loop. 1043 differs only in passing 96 instead of 64
		// as the rect's third field.
		case 1042:	SoundPlayer.playSe( 9);
			resultWait = 1500;EffectManager.side = 1;
			EffectManager.spawn(  53, new IntRect(0,224,64,0),0,0,0);
			break;
		case 1043:SoundPlayer.playSe( 9);
			resultWait = 1500;EffectManager.side = 1;
			EffectManager.spawn( 53, new IntRect(0,224,96,0),0,0,0);
			break;
		// Effect 54 with a fixed 1960 ms; the skill code 1044 and the item code 2120 share it.
		case 1044:
			case 2120:	SoundPlayer.playSe( 9);
			resultWait = 1960;EffectManager.side = 1;
		EffectManager. spawn( 54, new IntRect(0,160,0,0), 0, 0, 0);
			break;
		// Sound 4 and screen effect 63 come first. Then each target gets effect 62, whose rect
		// carries barY - 76 as y and barY - 8 as its third field.
		case 1045:case 1046:case 1047:case 1062:case 1094:case 2069:
		case 2115:	SoundPlayer.playSe(4);EffectManager.spawn( 63, new IntRect(0,0,0,0), 0, 0,0);
			resultWait =1500;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn( 62, new IntRect(enemies[i].effectX, enemies[i].barY-76,enemies[i].barY-8,0), 0, 0, 0);
				}
			}

			break;
		// Effect 78 with 1 as the third argument. Only 1091 passes 1 as the fourth.
		case 1048:	 case 1090:	 case 1091:
			SoundPlayer.playSe(30);
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn(78, new IntRect(enemies[i].effectX,enemies[i].barY-40,0,0), 1, effectType==1091?1:0, 0);
				}
			}
			resultWait = 1600;
			break;
		case 1049:

			SoundPlayer.playSe( 9);
			resultWait =1960;
			EffectManager.side = 1;EffectManager.spawn( 55, new IntRect(0,90,0,0), 0, 0, 0);
			break;
		// Each target gets effect 48 and then eight effect-49 pieces 70 ms apart, sized 18 plus a
		// random signed offset of up to 2.
		case 1050:case 1051:	SoundPlayer.playSe( 9);
			resultWait = 1600;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn( 48, new IntRect(enemies[i].effectX, enemies[i].effectY,0,0), 0, 0, 0);
					for(int lp=0;lp<8;lp++){
						int sc = StageRenderer.randomSigned(2);
						EffectManager.spawn( 49, new IntRect(enemies[i].effectX+StageRenderer.randomSigned(34), enemies[i].effectY+StageRenderer.randomBelow(20),sc+18,sc+18), 448, 128, lp*70);
					}
				}
			}
			break;
		// Effect 50 on every target at once, with a fixed 1600 ms.
		case 1052: case 1053: case 1084:SoundPlayer.playSe( 9);
			resultWait = 1600;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn( 50, new IntRect(enemies[i].effectX, enemies[i].effectY,0,0), 0, 0, 0);
				}
			}
			break;
		// Same as the 1045 group, with 1 as the third argument of effects 63 and 62.
		case 1055:
		case 1056:case 2121:
			SoundPlayer.playSe( 4);
			EffectManager.spawn( 63, new IntRect(0,0,0,0),1,0,0);
			resultWait = 1500;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn( 62, new IntRect(enemies[i].effectX, enemies[i].barY-76,enemies[i].barY-8,0), 1, 0, 0);
				}
			}
			break;
		// Calls spawn with only a code and a rect, and uses a fixed 1900 ms. runEvent gives the
		// same codes 1850 ms.
		case 1057: case 1058: case 1095:case 1146:SoundPlayer.playSe( 10);
		resultWait = 1900;
		for(int i=0; i<16; i++){
		int bv = 1 << i;
		if((bv & targetMask)!=0){
			EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn( 73, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0));
		}
	}
	break;
	// Effect 74 carries the target's barY in the rect's fourth field, with a fixed 2200 ms.
	case 1059:case 1064:case 1126:SoundPlayer.playSe( 10);
	resultWait =2200;
	for(int i=0; i<16; i++){
	int bv = 1 << i;
	if((bv & targetMask)!=0){
		EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn( 74, new IntRect(enemies[i].effectX,enemies[i].effectY,0,enemies[i].barY));
	}
}
break;
		// Four effect-69 pieces per target, 50 ms apart, and only the second passes 1. The rect
		// holds barY + 112 as y and effectY as the fourth field.
		case 1063:case 1182:
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;if((bv & targetMask)!=0)
				{
					EffectManager.side = 1;EffectManager.targetIndex = i;
					for(int j=0;j<4;j++)
					{
						EffectManager.spawn( 69, new IntRect(enemies[i].effectX, enemies[i].barY+112,0,enemies[i].effectY),j==1?1:0,0,j*50);
					}
				}
			}
			resultWait = 1400;
			break;
		// Party-side variant of the support layout, using effect 64 and 2 as the third argument of
		// the trailing pieces. Only members 0-3 are read.
		case 1065:case 1066:case 1070:case 1071:case 1072:case 1073:case 1074:case 1075:case 1076:
		case 1077:case 1085:case 1086:case 1087:case 1088:case 1096:case 1097:case 1098:case 1148:
			{
			SoundPlayer.playSe(27);
			int staggerStep=0;
			for(int i=0; i<4; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0){
					EffectManager.side = 0;EffectManager.targetIndex = i;EffectManager.spawn(64, new IntRect(players[i].screenX,players[i].screenY,18,28), 0, 0, staggerStep*100);
					for(int lp=0;lp<8;lp++)
					{
						EffectManager.spawn(46, new IntRect(players[i].screenX,players[i].screenY+30,64,30),   2,  0, (staggerStep*100)+(lp*50));
					}
					staggerStep++;
					resultWait+=100;
				}
			}
			}
			break;
		// applyToPartyMember runs inside the effect loop, so each target's pending result is
		// applied at once. performAction must therefore have filled that member's matrixTotals
		// before this call.
		case 1067:
		case 1068:case 2068:
			SoundPlayer.playSe( 27);
			resultWait = 1200;
			for(int i=0; i<4; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					for(int j=0;j<8;j++){
						EffectManager.spawn(46,new IntRect(players[i].screenX, players[i].screenY+30,64,30),0,0,j*50);
					}
					applyToPartyMember(i);
				}
			}
			break;
		// Each member gets effect 64 and then 16 effect-14 sparkles 40 ms apart; each member adds
		// 100 ms.
		case 1069:case 2020:
		{
			SoundPlayer.playSe(27);
			int ac=0;for(int i=0; i<4; i++){
				int bv = 1 << i;
				if((bv & targetMask)!=0){
					EffectManager.side = 0;EffectManager.targetIndex = i;EffectManager.spawn(64, new IntRect(players[i].screenX,players[i].screenY,18,28), 0, 0, ac*100);
					for(int lp=0;lp<16;lp++){
						EffectManager.spawn(  14, new IntRect(players[i].screenX+(StageRenderer.randomSigned( 32)), players[i].screenY+(StageRenderer.randomSigned( 24)),64,64), 0, 0, (ac*100)+(lp*40));
					}
					ac++;
					resultWait += 100;
				}
			}
		}
			break;
		// Effect 75 carries the target's barY as the rect's fourth field, with a fixed 2200 ms.
		case 1078:	case 1079:	case 1127:
		{SoundPlayer.playSe(10);
			resultWait = 2200;for(int i=0; i<16; i++){
				int bv = 1 << i;
				if((bv & targetMask)!=0){
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn( 75, new IntRect(enemies[i].effectX, enemies[i].effectY,0,enemies[i].barY));
				}
			}
			break;
		}
		// The wait grows by 330 ms for every three points of hitCount. hitCount 9 gives (3 + 3) *
		// 330 + 1000 = 2980 ms. The rect packs attackEffect, the step count, the actor index and
		// hitCount.
		case 1080:	case 1081:	case 1083:	resultWait = (hitCount/3+3)*330+1000;
			EffectManager.side = 1;EffectManager.spawn( 77, new IntRect(players[actor].attackEffect,hitCount/3+3,actor,hitCount), 0, 0,0);
			break;
		case 1092:
		case 1093:	{
			SoundPlayer.playSe(30);
			for(int i=0; i<16; i++){
				int bv = 1 << i;
				if((bv & targetMask)!=0){
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn(78, new IntRect(enemies[i].effectX,enemies[i].barY-40,0,0), 2,
						effectType==1093? 1:0, 0);
				}
			}
			resultWait = 1600;
			break;
		}
		// Same as the group above but starting from four steps, so hitCount 0 already gives 4 *
		// 330 + 1000 = 2320 ms.
		case 1099:resultWait = (hitCount/3+4)*330+1000;
			EffectManager.side = 1;EffectManager.spawn( 77, new IntRect(players[actor].attackEffect,hitCount/3+4,actor,hitCount), 0, 0,0);
			break;
		case 1102:case 2019:
			// Only the art form (1102) calls planSkillBoost. The item form 2019 goes straight to
			// the retreat logic.
			if(effectType==1102)
			{
				planSkillBoost(actor);
			}
			// A retreat is allowed only outside story battles. In a special battle it is kept only
			// when randomBelow(2) returns 1.
			BattleController.isRetreating=BattleController.storyFlag == 0;
			if(BattleController.isSpecialBattle&&BattleController.isRetreating&&StageRenderer.randomBelow(2)!=1)
			{
				BattleController.isRetreating=false;
			}
			// When there is no retreat, event 43 is queued. A successful retreat is left in
			// BattleController.isRetreating for that class to act on.
			if(!BattleController.isRetreating)
			{
				BattleEvents.addEvent( 43, 0,0,0);
			}
			SoundPlayer.playSe(24);
			resultWait = 1250;
			// Sparkles are spawned over every member with turnState >= 0 and knockoutTimer above
			// 0, ignoring the target mask.
			for(int i=0; i<4; i++)
			{
				if(GameState2.players[i].turnState>=0&&GameState2.players[i].knockoutTimer>0)
				{
					for(int ct=0;ct<12;ct++)
					{
						EffectManager.spawn( 13,new IntRect(players[i].screenX+StageRenderer.randomSigned(40),players[i].screenY+StageRenderer.randomSigned(40), 64, 64),0,0,ct*50);
					}
				}
			}
			break;
		// Four effect-89 pieces per target with an extra 50 ms per target, and a fixed 1400 ms.
		case 1103:case 1104:
		{
			int sc=0;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;if((bv & targetMask)!=0)
				{
					EffectManager.side = 1;EffectManager.targetIndex = i;
					for(int j=0;j<4;j++)
					{
						EffectManager.spawn( 89, new IntRect(enemies[i].effectX, enemies[i].barY+112,0,enemies[i].effectY),j==1?1:0,0,j*50+sc*50);
					}
					sc++;
				}
			}
			resultWait = 1400;
		}
			break;
		// Effect 90 field version of 1042. 1106 differs only in passing 96 as the rect's third
		// field.
		case 1105:	SoundPlayer.playSe( 9);
			resultWait = 1500;EffectManager.side = 1;
			EffectManager.spawn(  90, new IntRect(0,224,64,0),0,0,0);
			break;
		case 1106:SoundPlayer.playSe( 9);
			resultWait = 1500;EffectManager.side = 1;
			EffectManager.spawn( 90, new IntRect(0,224,96,0),0,0,0);
			break;
		// The 1032 layout plus 20 effect-61 pieces per target, 64 ms apart, with a random signed
		// offset of up to 360 in the third field.
		case 1120:
		case 1123:
		case 2118:
			resultWait = 2180;
			SoundPlayer.playSe( 8);
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectManager.spawn(83,new IntRect(enemies[i].effectX,enemies[i].barY,800,120),0,0,0);
					for(int j=0;j<12;j++)
					{
						EffectManager.spawn(20,new IntRect(enemies[i].effectX+StageRenderer.randomSigned( 30),enemies[i].effectY+StageRenderer.randomSigned( 32),88,88),0,0,80*j);
					}
					for(int j=0;j<8;j++)
					{
						EffectManager.spawn(20,new IntRect(enemies[i].effectX+StageRenderer.randomSigned( 30),enemies[i].effectY+StageRenderer.randomSigned( 32),48,48),11,0,120*j+(48));
					}
					for(int j=0;j<20;j++)
					{
						EffectManager.spawn(61,new IntRect(enemies[i].effectX,enemies[i].effectY,StageRenderer.randomSigned( 360),StageRenderer.randomSigned( 16)+108),0,0,j*64);
					}
					EffectManager.side = 1;EffectManager.targetIndex = i;EffectManager.spawn(87, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 1, 0, 960);
				}
			}
			for(int i=0;i<2;i++)
			{
				EffectManager.spawn(86,new IntRect(0,0,0,0),8,0,i*333+333);
			}
			break;
		// The 1038 layout plus 24 effect-61 pieces per target, 64 ms apart, with 128 as the fourth
		// argument.
		case 1121:
		case 1124:
		case 2119:resultWait = 2300;
			SoundPlayer.playSe( 103);
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectManager.spawn(83,new IntRect(enemies[i].effectX,enemies[i].barY,800,120),1,0,0);
					EffectManager.spawn(85,new IntRect(enemies[i].effectX,enemies[i].effectY,0,0),0,0,0);
					for(int j=0;j<8;j++)
					{
						EffectManager.spawn(20,new IntRect(enemies[i].effectX+StageRenderer.randomSigned( 44),enemies[i].effectY-StageRenderer.randomBelow( 48),64,64),9,1,140*j);
					}
					for(int j=0;j<24;j++)
					{
						EffectManager.spawn(61,new IntRect(enemies[i].effectX,enemies[i].effectY,StageRenderer.randomSigned( 360),StageRenderer.randomSigned( 16)+108),0,128,j*64);
					}
					EffectManager.side = 1;
					EffectManager.targetIndex = i;
					EffectManager.spawn(58, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 0, 0, 1100);
				}
			}
			break;
		// Effect 91 field version of 1049, with a fixed 1960 ms.
		case 1122:SoundPlayer.playSe( 9);
			resultWait =1960;
			EffectManager.side = 1;EffectManager.spawn( 91, new IntRect(0,90,0,0), 0, 0, 0);
			break;
		// Codes with no branch of their own spawn nothing and return the unchanged 1000 ms.
		default:
			break;
		}
		}

		return resultWait;
	}

	/** 対象のユニットの属性に応じたエフェクトを発生させる。
	 *
	 * @param team 0:players それ以外:enemies
	 * @param unit ユニットの番号
	 * @param delay エフェクトの開始までの遅延
	 * @return matrixTotals[5] が 1 なら 1、2 なら 0、それ以外は 2
	 */
	private static int spawnEffects(int team, int unit, int delay) {
		// Stays 2 unless the matrixTotals[5] branch for 1 or 2 is reached.
		int result = 2;

		// team 0 reads players by screenX and screenY with smaller sizes (56, and 16 for
		// sparkles). Any other team reads enemies by effectX and effectY with 72 and 18.
		if (team == 0) {
            // x == (x | 2) holds only when bit 2 of matrixTotals[3] is set. This flag is checked first,
            // so it wins over bit 1 and matrixTotals[5], and the result stays 2.
            if (players[unit].matrixTotals[3] == (players[unit].matrixTotals[3] | 2)) {
                EffectManager.spawn(51, new IntRect(players[unit].screenX, players[unit].screenY, 0, 0), 0, 0, delay);
            } else if (players[unit].matrixTotals[3] == (players[unit].matrixTotals[3] | 1)) {
                // Status bit 1 shows five effect-49 sparkles 70 ms apart.
                for (int i = 0; i < 5; i++) {
                    int size = 16 + StageRenderer.randomSigned(2);
                    EffectManager.spawn(49, new IntRect(players[unit].screenX + StageRenderer.randomSigned(26), players[unit].screenY + 8 + StageRenderer.randomBelow(12), size, size), 448, 128, delay + i * 70);
                }
            } else if (players[unit].matrixTotals[5] == 1) {
                // matrixTotals[5] holds the attacker's element (1-4) as written by
                // planPlayerAttacks or planEnemyAttacks. Element 1 plays effect 21 with 1 as the
                // third argument and makes the method return 1.
                EffectManager.spawn(21, new IntRect(players[unit].screenX, players[unit].screenY, 56, 56), 1, 0, delay);
                result = 1;
            } else if (players[unit].matrixTotals[5] == 2) {
                EffectManager.spawn(21, new IntRect(players[unit].screenX, players[unit].screenY, 56, 56), 2, 0, delay);
                result = 0;
            } else if (players[unit].matrixTotals[5] == 3) {
                // Elements 3 and 4 play three effect-20 bursts 50 ms apart, with 5 or 6 as the
                // third argument. The return value stays 2.
                for (int i = 0; i < 3; i++) {
                    EffectManager.spawn(20, new IntRect(players[unit].screenX + StageRenderer.randomSigned(14), players[unit].screenY + StageRenderer.randomSigned(14), 40, 40), 5, 1, i * 50 + delay);
                }
            } else if (players[unit].matrixTotals[5] == 4)
                for (int i = 0; i < 3; i++) {
                    EffectManager.spawn(20, new IntRect(players[unit].screenX + StageRenderer.randomSigned(14), players[unit].screenY + StageRenderer.randomSigned(14), 40, 40), 6, 0, i * 50 + delay);
                }
        } else {
            // Enemy branch with the same priority: bit 2 of matrixTotals[3], then bit 1, then
            // elements 1-4 in matrixTotals[5].
            if (enemies[unit].matrixTotals[3] == (enemies[unit].matrixTotals[3] | 2)) {
                EffectManager.spawn(51, new IntRect(enemies[unit].effectX, enemies[unit].effectY, 0, 0), 0, 0, delay);
            } else if (enemies[unit].matrixTotals[3] == (enemies[unit].matrixTotals[3] | 1)) {
                for (int i = 0; i < 5; i++) {
                    int size = 18 + StageRenderer.randomSigned(2);
                    EffectManager.spawn(49, new IntRect(enemies[unit].effectX + StageRenderer.randomSigned(34), enemies[unit].effectY + StageRenderer.randomBelow(20), size, size), 448, 128, delay + i * 70);
                }
            } else if (enemies[unit].matrixTotals[5] == 1) {
                EffectManager.spawn(21, new IntRect(enemies[unit].effectX, enemies[unit].effectY, 72, 72), 1, 0, delay);
                result = 1;
            } else if (enemies[unit].matrixTotals[5] == 2) {
                EffectManager.spawn(21, new IntRect(enemies[unit].effectX, enemies[unit].effectY, 72, 72), 2, 0, delay);
                result = 0;
            } else if (enemies[unit].matrixTotals[5] == 3) {
                for (int i = 0; i < 3; i++) {
                    EffectManager.spawn(20, new IntRect(enemies[unit].effectX + StageRenderer.randomSigned(14), enemies[unit].effectY + StageRenderer.randomSigned(14), 40, 40), 5, 1, i * 50 + delay);
                }
            } else if (enemies[unit].matrixTotals[5] == 4) {
                for (int i = 0; i < 3; i++) {
                    EffectManager.spawn(20, new IntRect(enemies[unit].effectX + StageRenderer.randomSigned(14), enemies[unit].effectY + StageRenderer.randomSigned(14), 40, 40), 6, 0, i * 50 + delay);
                }
            }
        }

		// Callers pass this value on as the third argument of their main hit effect, or ignore it.
		return result;
	}

	/**
	 * Plans the action in battleState for actor on side 0 (party) or any other side (enemy). Each
	 * target's outcome is written into matrixTotals and nothing is applied yet. playAction,
	 * runEvent and the apply methods read these codes later, so this must run first for the same
	 * action.
	 */
	public static void performAction(int side, int actor) {
		// Clears indexes 0-15 of party entries 0-11 and enemy entries 0-15, so no code from an
		// earlier action survives. Each matrixTotals needs at least 16 entries.
		for (int c = 0; c < 12;) {
			for (int k = 0; k < 16;) {
				players[c].matrixTotals[k] = 0;
				k++;
			}

			c++;
		}

		for (int c = 0; c < 16;) {
			for (int k = 0; k < 16;) {
				enemies[c].matrixTotals[k] = 0;
				k++;
			}

			c++;
		}

		// The command codes match playAction and runEvent. 1 and 6 attack, 2 casts the skill in
		// slot battleState[2], 3 is the party support check and 4 uses an item.
		switch (battleState[0]) {
		case 1: // '\001'
			if (side == 0) {
				planPlayerAttacks(actor, 0);
			} else {
				planEnemyAttacks(actor, 0);
			}
			break;

		// Command 6 plans the same way as 1. The planners test battleState[0] == 6 themselves to
		// block critical and instant results and to cut damage to 4/9.
		case 6: // '\006'
			if (side == 0) {
				planPlayerAttacks(actor, 0);
			} else {
				planEnemyAttacks(actor, 0);
			}
			break;

		// Only the party side is handled. Support sources are tried in order: spell 117, spell
		// 118, status 229 and status 230. A success of spell 117 or status 229 sets acted, which
		// the later checks require to be 0.
		case 3: // '\003'
			if (side == 0) {
				int acted = 0;
				// spellLevel minus one, so a member for whom spellLevel(117) returns 0 gets -1,
				// which fails the >= 0 tests.
				int levelA = players[actor].spellLevel(117) - 1;
				int levelB = players[actor].spellLevel(118) - 1;
				int hasA = 0;
				int hasB = 0;
				if (players[actor].statusIds[2] == 229) {
					hasA = 1;
				}
				if (players[actor].statusIds[2] == 230) {
					hasB = 1;
				}
				if (levelA >= 0 || levelB >= 0 || hasA > 0 || hasB > 0) {
					if (levelA >= 0) {
						int slot = -1;
						// Finds the first of 12 tiles holding spell 117. That tile's skillCounts
						// entry counts uses and lowers both the chance and the amount.
						for (int i = 0; i < 12; i++) {
							if (players[actor].tiles[i].state != 117) {
								continue;
							}
							slot = i;
							break;
						}

						int counter = 0;
						if (slot >= 0) {
							counter = players[actor].skillCounts[slot];
						}
						// Passes when randomBelow(100) is below 45 + levelA * 30 / 8 - counter *
						// 6, and never once the count reaches 6. levelA 8 with two uses gives 45 +
						// 30 - 12 = 63.
						if ((45 + levelA * 30 / 8) - counter * 6 > StageRenderer
								.randomBelow(100) && counter < 6) {
							players[actor].matrixTotals[0] = 1;
							acted = 1;
							// Amount 32 + levelA * 11 with a random signed spread, minus 12 per
							// use. levelA 8 and two uses give 120 - 24 plus randomSigned(30),
							// floored at 1.
							int base = 32 + (levelA * 88) / 8;
							int amount = base
									+ StageRenderer
											.randomSigned((levelA * 3) + 6)
									- counter * 12;
							if (amount <= 0) {
								amount = 1;
							}
							players[actor].matrixTotals[1] = amount;
							if (slot >= 0) {
								// The use counter is capped at 6, which is the value that already
								// stops the roll above.
								players[actor].skillCounts[slot]++;
								if (players[actor].skillCounts[slot] > 6) {
									players[actor].skillCounts[slot] = 6;
								}
							}
						}
					}
					// Spell 118 gives result 7 with an amount in matrixTotals[2]. The chance is 22
					// + levelB * 12 / 8 - counter * 3 out of 100, so levelB 8 with no uses gives
					// 34.
					if (levelB >= 0 && acted == 0) {
						int slot = -1;
						for (int i = 0; i < 12; i++) {
							if (players[actor].tiles[i].state != 118) {
								continue;
							}
							slot = i;
							break;
						}

						int counter = 0;
						if (slot >= 0) {
							counter = players[actor].skillCounts[slot];
						}
						if ((22 + (levelB * 12) / 8) - counter * 3 > StageRenderer
								.randomBelow(100) && counter < 6) {
							players[actor].matrixTotals[0] = 7;
							// levelB 8 with no uses gives 6 + 12 plus randomSigned(5), floored at
							// 1.
							int base = 6 + (levelB * 12) / 8
									+ StageRenderer
											.randomSigned((levelB / 4) + 3)
									- counter * 2;
							if (base <= 0) {
								base = 1;
							}
							players[actor].matrixTotals[2] = base;
							if (slot >= 0) {
								players[actor].skillCounts[slot]++;
								if (players[actor].skillCounts[slot] > 6) {
									players[actor].skillCounts[slot] = 6;
								}
							}
						}
					}
					// Status 229 gives result 1 with 4 + randomBelow(limit), where limit = 30 -
					// turn * 2 floored at 8. Turn 5 gives 4 + randomBelow(20).
					if (hasA > 0 && acted == 0) {
						players[actor].matrixTotals[0] = 1;
						int limit = 30 - BattleController.turn * 2;
						if (limit < 8) {
							limit = 8;
						}
						players[actor].matrixTotals[1] = 4
								+ StageRenderer.randomBelow(limit);
						acted = 1;
					}
					// Status 230 gives result 7 with 1 + randomBelow(limit), where limit = 8 -
					// turn floored at 2.
					if (hasB > 0 && acted == 0) {
						players[actor].matrixTotals[0] = 7;
						int limit = 8 - BattleController.turn;
						if (limit < 2) {
							limit = 2;
						}
						players[actor].matrixTotals[2] = 1
								+ StageRenderer.randomBelow(limit);
					}
				}
			}
			break;

		default:
			break;

		// Party casters go through processUnit(actor). Enemy casters are resolved inline below
		// using the same SpellTable columns.
		case 2: // '\002'
			if (side == 0) {
				processUnit(actor);
			} else {
				// An enemy's spells sit in tiles like a party member's. A state of 0 or less
				// leaves every matrixTotals cleared, so the cast shows nothing.
				GameState spell = enemies[actor].tiles[battleState[2]];
				if (spell.state > 0) {
					// Column 5 is base power, column 2 the element index used by the attack
					// formula, and bit 0x10 of column 0 decides whether kind 3 works on the
					// caster's side (0) or the other side (1). Column 7 is a per-phase bonus,
					// column 1 the kind switched on below, and column 10 holds the packed status
					// strengths.
					int power = SpellTable.entryTable[spell.state][5];
					int statIndex = SpellTable.entryTable[spell.state][2];
					int bonusFlag = (SpellTable.entryTable[spell.state][0] & 0x10) >> 4;
					int levelBonus;
					// levelBonus grows by column 7 for each phase above 1. Column 7 of 6 at phase
					// 4 gives 18.
					if (SpellTable.entryTable[spell.state][7] > 0) {
						levelBonus = SpellTable.entryTable[spell.state][7]
								* (spell.phase - 1);
					} else {
						levelBonus = 0;
					}
					// A marked actor (magic sealed) reports 100 and one with poisonTimer 0 reports
					// 101. Neither spends a use.
					if (enemies[actor].isMarked()) {
						enemies[actor].matrixTotals[0] = 100;
					} else if (enemies[actor].poisonTimer <= 0) {
						enemies[actor].matrixTotals[0] = 101;
					} else {
						// poisonTimer is spent one per cast, as spCurrent is for party casters,
						// and result 7 in processUnit(int,int) adds 2 back.
						enemies[actor].poisonTimer--;
						if (power != 9999) {
							// 9999 is a fixed-amount marker and is never scaled. Example: power
							// 100 with ranks[2] 10 gives 109; battleResultType 2 then cuts it to
							// 90, never below 2.
							power += enemies[actor].ranks[2] * power / 108;
							if (BattleController.battleResultType == 2) {
								power = (power * 83) / 100;
								if (power < 2) {
									power = 2;
								}
							}
						}
						// bit t of battleState[1] marks unit t as a target
						switch (SpellTable.entryTable[spell.state][1]) {
						default:
							break;

						// Kind 0 restores hit points: each flagged enemy gets result 1 with a
						// positive amount, which processUnit(int,int) adds, capped at maxHp.
						case 0: // '\0'
							BattleEvents.setTargetsDefault(4);
							for (int t = 0; t < 16; t++) {
								if ((battleState[1] & 1 << t) != 0) {
									int amount;
									if (power != 9999) {
										// power is raised again for each flagged target, so later
										// targets get a larger base. Power 100 with ranks[2] of 8
										// becomes 110 for the first target and 121 for the second.
										power += enemies[actor].ranks[2] * power / 80;
										// scoreB[2] 40, power 100 and phase 3 give 10 + 100 + 16 =
										// 126 before the offset percentage and the random level
										// and phase terms.
										int base = enemies[actor].scoreB[2] * power / 400
												+ power
												+ spell.phase * power / 18;
										amount = base
												+ enemies[actor].offset * base / 100
												+ (levelBonus / 2 + StageRenderer
														.randomBelow(levelBonus / 2)
														+ StageRenderer
																.randomBelow(spell.phase + 1));
										if (amount <= 1) {
											amount = StageRenderer.randomBelow(2) + 1;
										}
									} else {
										amount = 9999;
									}
									enemies[t].matrixTotals[0] = 1;
									enemies[t].matrixTotals[1] = amount;
								}
							}

							break;

						// Kinds 10, 11 and 12 queue a cure through matrixTotals[4] (1, 2 or 15),
						// which the apply step turns into clearing status bit 0x1, bit 0x2, or all
						// four low bits. With no flagged target the caster reports 102.
						case 10: { // '\n'
							BattleEvents.setTargetsDefault(20);
							int blocked = 0;
							for (int t = 0; t < 16; t++) {
								if ((battleState[1] & 1 << t) == 0) {
									blocked++;
								} else {
									enemies[t].matrixTotals[0] = 1;
									enemies[t].matrixTotals[4] = 1;
								}
							}

							if (blocked == 16) {
								enemies[actor].matrixTotals[0] = 102;
							}
							break;
						}

						case 11: { // '\013'
							BattleEvents.setTargetsDefault(21);
							int blocked = 0;
							for (int t = 0; t < 16; t++) {
								if ((battleState[1] & 1 << t) == 0) {
									blocked++;
								} else {
									enemies[t].matrixTotals[0] = 1;
									enemies[t].matrixTotals[4] = 2;
								}
							}

							if (blocked == 16) {
								enemies[actor].matrixTotals[0] = 102;
							}
							break;
						}

						case 12: { // '\f'
							BattleEvents.setTargetsDefault(22);
							int blocked = 0;
							for (int t = 0; t < 16; t++) {
								if ((battleState[1] & 1 << t) == 0) {
									blocked++;
								} else {
									enemies[t].matrixTotals[0] = 1;
									enemies[t].matrixTotals[4] = 15;
								}
							}

							if (blocked == 16) {
								enemies[actor].matrixTotals[0] = 102;
							}
							break;
						}

						case 13: // '\r'
							// Reports 102 when slotIds[2] is already 2 or more, or when both
							// scoreD[2] and scoreD[3] are 0 or less.
							if (enemies[actor].slotIds[2] >= 2) {
								enemies[actor].matrixTotals[0] = 102;
							} else if (enemies[actor].scoreD[2] <= 0
									&& enemies[actor].scoreD[3] <= 0) {
								enemies[actor].matrixTotals[0] = 102;
							} else {
								// Result 10 makes processUnit(int,int) raise the caster's
								// slotIds[2] by one, which planEnemyAttacks reads to make its
								// critical roll far more likely.
								enemies[actor].matrixTotals[0] = 10;
							}
							break;

						// Result 11 sets slotIds[3] to 1 on each flagged enemy when applied. The
						// next hostile spell against that enemy then yields result 12 and clears
						// it.
						case 14: // '\016'
							BattleEvents.setTargetsDefault(4);
							for (int t = 0; t < 16; t++) {
								if ((battleState[1] & 1 << t) != 0) {
									enemies[t].matrixTotals[0] = 11;
								}
							}

							break;

						// Kind 2 is the enemy's offensive spell against party members 0-3. Each
						// flagged member is blocked by slotIds[3], turned aside by the resistance
						// roll, or hit with computed damage and possibly a status.
						case 2: // '\002'
							BattleEvents.setTargetsDefault(1);
							for (int c = 0; c < 4; c++) {
								if ((battleState[1] & 1 << c) == 0) {
									continue;
								}
								// scoreD[5] is the resistance base. When it is positive, 7/3 of
								// the rank that matches the spell's stat index is added. scoreD[5]
								// 60 with ranks[1] 9 and stat index 1 gives 81, which succeeds
								// when randomBelow(1360) is below 81.
								int value = players[c].scoreD[5];
								if (value > 0) {
									// The stat index maps to ranks as 0-3 directly, 9 to ranks[4]
									// and 10 to ranks[6]. The percentage cut further down uses the
									// same mapping.
									switch (statIndex) {
									default:
										break;

									case 1: // '\001'
										if (players[c].ranks[1] > 0) {
											value += (players[c].ranks[1] * 7) / 3;
										}
										break;

									case 10: // '\n'
										if (players[c].ranks[6] > 0) {
											value += (players[c].ranks[6] * 7) / 3;
										}
										break;

									case 3: // '\003'
										if (players[c].ranks[3] > 0) {
											value += (players[c].ranks[3] * 7) / 3;
										}
										break;

									case 9: // '\t'
										if (players[c].ranks[4] > 0) {
											value += (players[c].ranks[4] * 7) / 3;
										}
										break;

									case 0: // '\0'
										if (players[c].ranks[0] > 0) {
											value += (players[c].ranks[0] * 7) / 3;
										}
										break;

									case 2: // '\002'
										if (players[c].ranks[2] > 0) {
											value += (players[c].ranks[2] * 7) / 3;
										}
										break;
									}
								}
								// slotIds[3] takes priority over the value roll and the
								// damage path, and zeroes both amounts.
								if (players[c].slotIds[3] > 0) {
									players[c].matrixTotals[0] = 12;
									players[c].matrixTotals[8] = 2;
									players[c].matrixTotals[2] = players[c].matrixTotals[1] = 0;
								} else if (value > StageRenderer
										.randomBelow(1360)) {
									players[c].matrixTotals[0] = 3;
									players[c].matrixTotals[8] = 31;
									players[c].matrixTotals[2] = players[c].matrixTotals[1] = 0;
								} else {
									// The swing rises with the phase along a sine: phase p maps to
									// 90 * (p - 0.5) / 8.5 degrees, so phase 9 reaches the full
									// ratio * power and phase 1 gets about a tenth of it. baseStat
									// 94 with a stat index other than 10 gives ratio 1.0, so power
									// 50 at phase 9 swings to 100.
									float baseStat = enemies[actor].scoreB[2];
									float ratio;
									if (statIndex == 10) {
										ratio = 0.4F + baseStat / 84F;
									} else {
										ratio = 0.5F + baseStat / 188F;
									}
									int swing = (int) (Math
											.sin((90F * ((float) (spell.phase - 0.5F) / 8.5F)) / 180F
													* 3.1415926535897931D)
											* (ratio * (float) power))
											+ power
											+ (levelBonus / 2 + StageRenderer
													.randomBelow(levelBonus / 2));

									// offset acts as a percentage bonus on the swing, so an offset
									// of 10 adds a tenth.
									int dmg = swing
											+ enemies[actor].offset * swing
											/ 100;
									// Defense is subtracted as a fraction of power: scoreB[1] for
									// index 9, scoreB[2] for index 10, nothing for 11 and
									// scoreB[3] otherwise. slotIds[0] selects the smaller divisor,
									// so more is removed. scoreB[3] 102 without slotIds[0] removes
									// half of power.
									if (statIndex == 9) {
										float stat = players[c].scoreB[1];
										if (players[c].slotIds[0] != 0) {
											dmg -= (int) (stat / 154F * (float) power);
										} else {
											dmg -= (int) (stat / 220F * (float) power);
										}
									} else if (statIndex == 10) {
										float stat = players[c].scoreB[2];
										if (players[c].slotIds[0] != 0) {
											dmg -= (int) (stat / 90F * (float) power);
										} else {
											dmg -= (int) (stat / 96F * (float) power);
										}
									} else if (statIndex != 11) {
										float stat = players[c].scoreB[3];
										if (players[c].slotIds[0] != 0) {
											dmg -= (int) (stat / 196F * (float) power);
										} else {
											dmg -= (int) (stat / 204F * (float) power);
										}
									}
									// Indexes 0-3 scale by the caster's codeLevels minus the
									// target's, and 4-7 by the target's level against 5. At index
									// 0, levels 6 against 3 raise 100 by 24 to 124. Indexes 8 and
									// above skip this step.
									if (statIndex <= 1) {
										dmg += (int) ((enemies[actor].codeLevels[statIndex] - players[c].codeLevels[statIndex]) / 12.5F * (float) dmg);
									} else if (statIndex <= 3) {
										dmg += (int) ((enemies[actor].codeLevels[statIndex] - players[c].codeLevels[statIndex]) / 11.5F
												* (float) dmg * 1.2F);
									} else if (statIndex <= 7) {
										dmg += (int) (((5F - players[c].codeLevels[statIndex]) / 5F) * (dmg * 0.6F));
									}
									// The member's matching rank is then taken off as a
									// percentage, so ranks[0] of 20 removes a fifth.
									switch (statIndex) {
									case 0: // '\0'
										if (players[c].ranks[0] != 0) {
											dmg -= (players[c].ranks[0] * dmg) / 100;
										}
										break;

									case 1: // '\001'
										if (players[c].ranks[1] != 0) {
											dmg -= (players[c].ranks[1] * dmg) / 100;
										}
										break;

									case 2: // '\002'
										if (players[c].ranks[2] != 0) {
											dmg -= (players[c].ranks[2] * dmg) / 100;
										}
										break;

									case 3: // '\003'
										if (players[c].ranks[3] != 0) {
											dmg -= (players[c].ranks[3] * dmg) / 100;
										}
										break;

									case 9: // '\t'
										if (players[c].ranks[4] != 0) {
											dmg -= (players[c].ranks[4] * dmg) / 100;
										}
										break;

									case 10: // '\n'
										if (players[c].ranks[6] != 0) {
											dmg -= (players[c].ranks[6] * dmg) / 100;
										}
										break;
									}
									// Index 11 replaces dmg with power / 3 plus a random part. A
									// roll of 3 from randomBelow(11 - phase / 2) multiplies it by
									// 5/2 while ranks[5] is under 10, and otherwise a 1 from
									// randomBelow(7) quarters it.
									if (statIndex == 11) {
										power += (5 - players[c].codeLevels[11]) * power * 5 / 100;
										dmg = (power / 3)
												+ StageRenderer
														.randomBelow((enemies[actor].scoreB[2] * power / 750)
																+ power);
										if (StageRenderer
												.randomBelow(11 - spell.phase / 2) == 3
												&& players[c].ranks[5] < 10) {
											dmg = (dmg * 5) / 2;
										} else if (StageRenderer.randomBelow(7) == 1) {
											dmg /= 4;
										}
										if (players[c].ranks[5] != 0) {
											dmg -= (players[c].ranks[5] * dmg) / 100;
										}
									} else {
										// Other indexes land between 90 and 100 percent: 200
										// becomes 180 plus randomBelow(20).
										dmg = StageRenderer.randomBelow(dmg / 10)
												+ (dmg * 9) / 10;
									}
									// A result of 0 or less is replaced by 1 or 2, so a hit that
									// gets through never shows zero.
									if (dmg <= 0) {
										dmg = 1 + StageRenderer
												.randomBelow(2);
									}
									// Column 10 holds seven 4-bit strengths, lowest nibble first,
									// each for one status. A nonzero strength s enables its roll,
									// and a smaller (4 - s) shrinks the random range, so strength
									// 4 is the easiest. The first success sets handledStatus and
									// blocks the rest.
									boolean handledStatus = false;
									int rollA = SpellTable.entryTable[spell.state][10] & 0xf;
									// codeLevels[4], [5], [6] and [10] are used as indexes into
									// leftOffsets, centerOffsets and resistTableC, so each must
									// stay within those tables' bounds.
									if (rollA != 0
											&& ((72 + spell.phase * 6) * leftOffsets[players[c].codeLevels[4]])
													/ 100 > StageRenderer
													.randomBelow(120 + (4 - rollA)
															* 60)) {
										// Status bit 1 succeeds when (72 + 6 * phase) *
										// leftOffsets[codeLevels[4]] / 100 beats randomBelow(120 +
										// (4 - s) * 60). Phase 4 at resistance 0 gives 107, so at
										// strength 4 it passes when randomBelow(120) is below 107.
										players[c].matrixTotals[3] = 1;
										handledStatus = true;
									}
									rollA = (SpellTable.entryTable[spell.state][10] & 0xf0) >> 4;
									if (rollA != 0
											&& !handledStatus
											&& ((72 + spell.phase * 6) * centerOffsets[players[c].codeLevels[5]])
													/ 100 > StageRenderer
													.randomBelow(100 + (4 - rollA)
															* 50)) {
										// Bit 8 also rolls 1-3 into matrixTotals[6], which
										// resolvePartyMember copies into slotIds[1].
										players[c].matrixTotals[3] = 8;
										handledStatus = true;
										players[c].matrixTotals[6] = 1 + StageRenderer
												.randomBelow(3);
									}
									if (((rollA = (SpellTable.entryTable[spell.state][10] & 0xf00) >> 8) != 0)
											&& !handledStatus
											&& ((80 + spell.phase * 6) * leftOffsets[players[c].codeLevels[6]])
													/ 100 > StageRenderer
													.randomBelow(100 + (4 - rollA)
															* 50)) {
										players[c].matrixTotals[3] = 4;
										handledStatus = true;
									}
									rollA = (SpellTable.entryTable[spell.state][10] & 0xf000) >> 12;
									if (rollA != 0
											&& !handledStatus
											&& ((72 + spell.phase * 6) * centerOffsets[players[c].codeLevels[10]])
													/ 100 > StageRenderer
													.randomBelow(130 + (4 - rollA)
															* 60)) {
										players[c].matrixTotals[3] = 2;
										handledStatus = true;
									}
									// This nibble replaces dmg with 9999. Once negated,
									// resolvePartyMember treats it as an instant knockout (event
									// 27). The typeId 5 and 6 check below can still lower it to 1.
									rollA = (SpellTable.entryTable[spell.state][10] & 0xf0000) >> 16;
									if (rollA != 0
											&& !handledStatus
											&& ((75 + spell.phase * 5) * resistTableC[players[c].codeLevels[10]])
													/ 100 > StageRenderer
													.randomBelow(155 + (4 - rollA)
															* 70)) {
										dmg = 9999;
										handledStatus = true;
									}
									// Status 512 additionally needs BattleEvents.isQueued for the
									// member, and ranks[7] widens its random range.
									rollA = (SpellTable.entryTable[spell.state][10] & 0xf00000) >> 20;
									if (rollA != 0
											&& !handledStatus
											&& (20 + spell.phase) > StageRenderer
													.randomBelow((30 + (4 - rollA)
															* 10)
															+ players[c].ranks[7]
															/ 2)
											&& BattleEvents.isQueued(c)) {
										players[c].matrixTotals[3] = 512;
										handledStatus = true;
									}
									// The last roll does not set handledStatus and does not check
									// it against later rolls, so its 1024 only overwrites
									// matrixTotals[3] when no earlier roll succeeded.
									rollA = (SpellTable.entryTable[spell.state][10] & 0xf000000) >> 24;
									if (rollA != 0
											&& !handledStatus
											&& ((85 + spell.phase * 6) * resistTableC[players[c].codeLevels[6]])
													/ 100 > StageRenderer
													.randomBelow(110 + (4 - rollA)
															* 50)) {
										players[c].matrixTotals[3] = 1024;
									}
									// Party members of typeId 5 or 6 take exactly 1 damage unless
									// randomBelow(3) returns 2 (index 11) or randomBelow(5)
									// returns 3 (other indexes).
									if (players[c].typeId == 5 || players[c].typeId == 6) {
										if (statIndex == 11
												&& StageRenderer.randomBelow(3) != 2) {
											dmg = 1;
										}
										if (statIndex != 11
												&& StageRenderer.randomBelow(5) != 3) {
											dmg = 1;
										}
									}
									// Index 15 overwrites the damage again and reports it through
									// matrixTotals[2] with outcome 9. One roll in four replaces it
									// with 2..7.
									if (statIndex == 15) {
										dmg = ((levelBonus / 3) + StageRenderer
												.randomBelow((levelBonus * 2) / 3))
												+ power;
										if (StageRenderer.randomBelow(4) == 1) {
											dmg = 2 + StageRenderer
													.randomBelow(6);
										}
										players[c].matrixTotals[0] = 9;
										players[c].matrixTotals[2] = dmg * -1;
										players[c].matrixTotals[8] = 24;
									} else {
										// The damage is stored negated in matrixTotals[1] with
										// sound 24. resolvePartyMember subtracts it from
										// knockoutTimer.
										players[c].matrixTotals[0] = 1;
										players[c].matrixTotals[1] = dmg * -1;
										players[c].matrixTotals[8] = 24;
									}
								}
							}

							break;

						// Kind 1 revives or restores: only flagged enemies that are down
						// (knockoutTimer 0 or less) or have turnState 0 or less get result 8.
						// Result 8 adds the amount, caps it at maxHp and calls restore.
						case 1: { // '\001'
							BattleEvents.setTargetsDefault(6);
							int blocked = 0;
							for (int t = 0; t < 16; t++) {
								if ((battleState[1] & 1 << t) == 0) {
									blocked++;
								} else if (enemies[t].knockoutTimer > 0
										&& enemies[t].turnState > 0) {
									// Units with hp left and a turnState above 0 are skipped and
									// counted as blocked.
									blocked++;
								} else {
									int dmg;
									// The same formula as kind 0, computed once per target,
									// without the per-target power raise.
									if (power != 9999) {
										dmg = enemies[actor].scoreB[2] * power / 400
												+ power
												+ spell.phase * power / 18
												+ (levelBonus / 2 + StageRenderer
														.randomBelow(levelBonus / 2)
														+ StageRenderer
																.randomBelow(spell.phase + 1));
										if (dmg <= 1) {
											dmg = 1 + StageRenderer
													.randomBelow(2);
										}
									} else {
										dmg = 9999;
									}
									enemies[t].matrixTotals[0] = 8;
									enemies[t].matrixTotals[1] = dmg;
								}
							}

							// With no eligible target the caster reports 102, which runEvent shows
							// as event 14.
							if (blocked == 16) {
								enemies[actor].matrixTotals[0] = 102;
							}
							break;
						}

						// Kind 9 stores the phase for the 330 ms steps of effect 77 and the state
						// in spawnSkillId.
						case 9: // '\t'
							hitCount = spell.phase;
							spawnSkillId = spell.state;
							break;

						// Spell 82 passes its phase as r to planEnemyAttacks. r from 1 to 9 turns
						// off the r == 0 miss roll, adds a phase-based critical roll and raises
						// hits by 5/4.
						case 5: // '\005'
							planEnemyAttacks(actor,
									spell.state != 82 ? 0 : (int) spell.phase);
							break;

						// Kind 3 raises ranks on flagged enemies when bonusFlag is 0. When it is 1
						// it queues a cure (result 20, code 9) on flagged party members.
						case 3: // '\003'
							if (bonusFlag == 0) {
								BattleEvents.setTargetsDefault(4);
								for (int t = 0; t < 16; t++) {
									if ((battleState[1] & 1 << t) != 0) {
										switch (spell.state) {
										default:
											break;

										case 66: // 'B'
											// Each buff is capped after adding. matrixTotals[2]
											// reports which buff index changed.
											enemies[t].ranks[5] += 16;
											if (enemies[t].ranks[5] > 30) {
												enemies[t].ranks[5] = 30;
											}
											enemies[t].matrixTotals[0] = 20;
											enemies[t].matrixTotals[2] = 4;
											break;

										case 85: // 'U'
											// Spell 70 at phase 5, for example, adds 13 to
											// ranks[0] and is capped at 30. Spells 85, 71 and 86
											// use a cap of 20 instead.
											enemies[t].ranks[0] += 8 + spell.phase;
											if (enemies[t].ranks[0] > 20) {
												enemies[t].ranks[0] = 20;
											}
											enemies[t].matrixTotals[0] = 20;
											enemies[t].matrixTotals[2] = 0;
											break;

										case 96: // '`'
											enemies[t].ranks[6] += 8 + spell.phase;
											if (enemies[t].ranks[6] > 30) {
												enemies[t].ranks[6] = 30;
											}
											enemies[t].matrixTotals[0] = 20;
											enemies[t].matrixTotals[2] = 6;
											break;

										case 97: // 'a'
											enemies[t].ranks[6] += 5 + (spell.phase + 1) / 2;
											if (enemies[t].ranks[6] > 20) {
												enemies[t].ranks[6] = 20;
											}
											enemies[t].matrixTotals[0] = 20;
											enemies[t].matrixTotals[2] = 6;
											break;

										case 98: // 'b'
											enemies[t].ranks[6] += 8 + spell.phase;
											if (enemies[t].ranks[6] > 20) {
												enemies[t].ranks[6] = 20;
											}
											enemies[t].matrixTotals[0] = 20;
											enemies[t].matrixTotals[2] = 6;
											break;

										case 70: // 'F'
											enemies[t].ranks[0] += 8 + spell.phase;
											if (enemies[t].ranks[0] > 30) {
												enemies[t].ranks[0] = 30;
											}
											enemies[t].matrixTotals[0] = 20;
											enemies[t].matrixTotals[2] = 0;
											break;

										case 72: // 'H'
											enemies[t].ranks[1] += 8 + spell.phase;
											if (enemies[t].ranks[1] > 30) {
												enemies[t].ranks[1] = 30;
											}
											enemies[t].matrixTotals[0] = 20;
											enemies[t].matrixTotals[2] = 1;
											break;

										case 74: // 'J'
											enemies[t].ranks[2] += 8 + spell.phase;
											if (enemies[t].ranks[2] > 30) {
												enemies[t].ranks[2] = 30;
											}
											enemies[t].matrixTotals[0] = 20;
											enemies[t].matrixTotals[2] = 2;
											break;

										case 71: // 'G'
											enemies[t].ranks[0] += 3 + (spell.phase + 1) / 2;
											if (enemies[t].ranks[0] > 20) {
												enemies[t].ranks[0] = 20;
											}
											enemies[t].matrixTotals[0] = 20;
											enemies[t].matrixTotals[2] = 0;
											break;

										case 73: // 'I'
											enemies[t].ranks[1] += 3 + (spell.phase + 1) / 2;
											if (enemies[t].ranks[1] > 20) {
												enemies[t].ranks[1] = 20;
											}
											enemies[t].matrixTotals[0] = 20;
											enemies[t].matrixTotals[2] = 1;
											break;

										case 75: // 'K'
											enemies[t].ranks[2] += 3 + (spell.phase + 1) / 2;
											if (enemies[t].ranks[2] > 20) {
												enemies[t].ranks[2] = 20;
											}
											enemies[t].matrixTotals[0] = 20;
											enemies[t].matrixTotals[2] = 2;
											break;

										case 76: // 'L'
											enemies[t].ranks[3] += 8 + spell.phase;
											if (enemies[t].ranks[3] > 16) {
												enemies[t].ranks[3] = 16;
											}
											enemies[t].matrixTotals[0] = 20;
											enemies[t].matrixTotals[2] = 3;
											break;

										case 77: // 'M'
											enemies[t].ranks[3] += 3 + (spell.phase + 1) / 2;
											if (enemies[t].ranks[3] > 30) {
												enemies[t].ranks[3] = 30;
											}
											enemies[t].matrixTotals[0] = 20;
											enemies[t].matrixTotals[2] = 3;
											break;

										case 86: // 'V'
											enemies[t].ranks[1] += 8 + spell.phase;
											if (enemies[t].ranks[1] > 20) {
												enemies[t].ranks[1] = 20;
											}
											enemies[t].matrixTotals[0] = 20;
											enemies[t].matrixTotals[2] = 1;
											break;

										case 87: // 'W'
											enemies[t].ranks[2] += 8 + spell.phase;
											if (enemies[t].ranks[2] > 20) {
												enemies[t].ranks[2] = 20;
											}
											enemies[t].matrixTotals[0] = 20;
											enemies[t].matrixTotals[2] = 2;
											break;

										case 88: // 'X'
											enemies[t].ranks[3] += 8 + spell.phase;
											if (enemies[t].ranks[3] > 30) {
												enemies[t].ranks[3] = 30;
											}
											enemies[t].matrixTotals[0] = 20;
											enemies[t].matrixTotals[2] = 3;
											break;
										}
									}
								}

							} else {
								BattleEvents.setTargetsDefault(1);
								for (int c = 0; c < 4; c++) {
									if ((battleState[1] & 1 << c) == 0) {
										continue;
									}
									// slotIds[3] blocks this effect exactly as it blocks the
									// attack path.
									if (players[c].slotIds[3] > 0) {
										players[c].matrixTotals[0] = 12;
										players[c].matrixTotals[8] = 2;
										players[c].matrixTotals[2] = players[c].matrixTotals[1] = 0;
									} else {
										// Code 9 in matrixTotals[2] makes resolvePartyMember call
										// cureAilments and then zero the value.
										players[c].matrixTotals[0] = 20;
										players[c].matrixTotals[2] = 9;
									}
								}

							}
							break;

						case 97: // 'a'
						case 98: // 'b'
						case 99: // 'c'
							// Kinds 97-99 become the caster's own result code.
							// processUnit(int,int) maps 97, 98 and 99 to styleIndex 1, 0 and 2 and
							// reloads the caster's textures.
							enemies[actor].matrixTotals[0] = SpellTable.entryTable[spell.state][1];
							break;
						}
					}
				}
			}
			break;

		// Items are resolved only for the party, by AttackScheduler.applyEffect. An enemy item
		// command leaves all results cleared.
		case 4: // '\004'
			if (side == 0) {
				AttackScheduler.applyEffect(actor);
			}
			break;
		}
	}

/**
 * Plays the effects and sounds of battle actions and reports how long they run.
 */
    // Starts the effects of an action and returns how long they run.
    // Codes from 50000 up name the effect directly.
    public static int runEvent(int eventBase) {
        // runEvent never sets this flag, so the graying step in processUnit(int,int) cannot fire
        // for enemy actions.
        specialTriggered = false;
        int visualCode = 0;
        int targetMask;
        // A direct code skips the unit lookup and forces eventBase to 0, so any branch below that
        // reads enemies[eventBase] uses unit 0, and currentActor keeps its previous value. Example:
        // 51082 plays effect 1082.
        if (eventBase >= 50000) {
            // The direct path leaves currentActor unchanged and never runs the failure checks
            // below.
            visualCode = eventBase - 50000;
            targetMask = battleState[1];
            eventBase = 0;
        } else {
            targetMask = battleState[1];
            currentActor = eventBase;
            // Commands 1 and 6 use the enemy's eventCode, and 2 maps its spell to 1000 + state.
            // Command 7 always plays code 100, the summon. Command 5 only starts effect 30 on the
            // enemy and returns 1000, and 3 returns 250 with nothing spawned.
            switch (battleState[0]) {
                case 1: visualCode = enemies[eventBase].eventCode; break;
                case 2: visualCode = enemies[eventBase].tiles[battleState[2]].state + 1000; break;
                case 6: visualCode = enemies[eventBase].eventCode; break;
                case 7: visualCode = 100; break;
                case 5:
                    enemies[eventBase].startEffect(30);
                    return 1000;
                case 3: return 250;
                default: return 1000;
            }
            // These checks run only for skill actions, and only after visualCode is already set. A
            // matrixTotals[0] of 100, 101 or 102 queues event 12, 13 or 14 in place of any effect
            // and returns 800 ms.
            if (battleState[0] == 2 && enemies[eventBase].matrixTotals[0] == 100) {
                BattleEvents.addEvent(12, 0, 0, 0);
                return 800;
            }
            if (battleState[0] == 2 && enemies[eventBase].matrixTotals[0] == 101) {
                BattleEvents.addEvent(13, 0, 0, 0);
                return 800;
            }
            if (battleState[0] == 2 && enemies[eventBase].matrixTotals[0] == 102) {
                BattleEvents.addEvent(14, 0, 0, 0);
                return 800;
            }
        }
        {
            // Default wait. Per-member branches add their stagger, and the fixed ones overwrite
            // it.
            int duration = 1000;
            switch (visualCode) {
                // Enemy-on-party counterpart of playAction's effect 0. Only members 0-3 are read,
                // side is 0 and screen positions are used.
                case 0: {
                    int step = 0;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            int eff = spawnEffects(0, i, step * 150);
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(24, new IntRect(players[i].screenX, players[i].screenY, 0, 0), eff, 0, step * 150);
                            step++;
                            duration += 150;
                        }
                    }
                    break;
                }
    
                case 7: {
                    int step = 0;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            int eff = spawnEffects(0, i, step * 150);
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(23, new IntRect(players[i].screenX, players[i].screenY, 0, 0), eff, 0, step * 150);
                            step++;
                            duration += 150;
                        }
                    }
                    break;
                }
    
                case 1:
                case 2:
                case 1082:
                {
                    int step = 0;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            int eff = spawnEffects(0, i, step * 150);
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(22, new IntRect(players[i].screenX, players[i].screenY, 0, 0), eff, 0, step * 150);
                            step++;
                            duration += 150;
                        }
                    }
                    break;
                }
                case 3: {
                    int step = 0;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            spawnEffects(0, i, step * 150);
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(25, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 0, 0, step * 150);
                            step++;
                            duration += 150;
                        }
                    }
                    break;
                }
    
                case 4: {
                    int step = 0;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            spawnEffects(0, i, step * 150);
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(26, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 0, 0, step * 150);
                            step++;
                            duration += 150;
                        }
                    }
                    break;
                }
    
                // Effect 27 at a fixed y of 180 with jitter. The enemy's bodyFrames takes the rect
                // field that weaponKind fills in playAction.
                case 5: {
                    duration = 1150;
                    for (int i = 0; i < 16; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(27, new IntRect(players[i].screenX + StageRenderer.randomSigned(8), 180 + StageRenderer.randomSigned(8), enemies[eventBase].bodyFrames, 0), 0, 0, StageRenderer.randomBelow(100));
                        }
                    }
                    break;
                }
    
                // bodyFrames 0 plays effect 47 at the attacker, sound 5 and effect-28 hits 100 ms
                // apart. Any other value plays effect 79 with bodyFrames - 1 as the third argument
                // and a fixed 1300 ms.
                case 6: {
                    if (enemies[eventBase].bodyFrames == 0) {
                        // Here only settings[6] equal to 2 suppresses effect 47, while playAction
                        // shows it only when settings[6] is 0.
                        if (GameState2.settings[6] != 2) {
                            // 999 marks the four-point layout
                            if (enemies[eventBase].attackBonus == 999) {
                                EffectManager.spawn(47, new IntRect(enemies[eventBase].posX + 74, enemies[eventBase].posY + 58, 68, 68), 1, 0);
                                EffectManager.spawn(47, new IntRect(enemies[eventBase].posX + 110, enemies[eventBase].posY + 45, 68, 68), 1, 0);
                                EffectManager.spawn(47, new IntRect(enemies[eventBase].posX + 254, enemies[eventBase].posY + 45, 68, 68), 1, 0);
                                EffectManager.spawn(47, new IntRect(enemies[eventBase].posX + 291, enemies[eventBase].posY + 58, 68, 68), 1, 0);
                            } else {
                                // Outside the four-point layout, attackBonus and defenseBonus are
                                // read as the x and y offset from the enemy's posX and posY.
                                EffectManager.spawn(47, new IntRect(enemies[eventBase].posX + enemies[eventBase].attackBonus, enemies[eventBase].posY + enemies[eventBase].defenseBonus, 48, 48), 1, 0);
                            }
                        }
                        SoundPlayer.playSe(5);
                        int step = 0;
                        for (int i = 0; i < 4; i++) {
                            if ((1 << i & targetMask) != 0) {
                                spawnEffects(0, i, step * 100);
                                EffectManager.side = 0;
                                EffectManager.targetIndex = i;
                                EffectManager.spawn(28, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 0, 0, step * 100);
                                step++;
                                duration += 100;
                            }
                        }
                        break;
                    }
                    SoundPlayer.playSe(105);
                    duration = 1300;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(79, new IntRect(players[i].screenX, players[i].screenY, 0, 0), enemies[eventBase].bodyFrames - 1, 0, 0);
                        }
                    }
                    break;
                }
    
                // canSummon(altId) gates the whole attempt. A target index of 0 or more from the
                // selection rule queues event 41 for it with eight rings, and every failure queues
                // event 40. The wait stays 1000 ms either way.
                case 100: {
                    if (BattleEvents.canSummon(enemies[eventBase].altId)) {
                        int target;
                        // flagA 1 switches to the secondary selection rule; every other value
                        // uses the primary one.
                        if (enemies[eventBase].flagA == 1) {
                            target = BattleController.selectTargetSecondary(enemies[eventBase].altId);
                        } else {
                            target = BattleController.selectTarget(enemies[eventBase].altId);
                        }
                        if (target >= 0) {
                            SoundPlayer.playSe(27);
                            BattleEvents.addEvent(41, target, 0, 0);
                            for (int j = 0; j < 8; j++) {
                                EffectManager.spawn(46, new IntRect(enemies[target].effectX, enemies[target].barY - 6, enemies[target].boxWidth * 4 / 3, enemies[target].boxWidth * 2 / 3), 1, 0, j * 50);
                            }
                            break;
                        }
                        BattleEvents.addEvent(40, 0, 0, 0);
                        break;
                    }
                    BattleEvents.addEvent(40, 0, 0, 0);
                    break;
                }
    
                // Enemy-side support effects. All 16 enemy slots are read, and effect 45 is sized
                // to a third of each target's box. Code 1183 is handled here and not in
                // playAction.
                case 1001:
                case 1002:
                case 1003:
                case 1004:
                case 1005:
                case 1006:
                case 1007:
                case 1012:
                case 1013:
                case 1089:
                case 1119:
                case 1145:
                case 1147:
                case 1183:
                {
                    SoundPlayer.playSe(27);
                    int step = 0;
                    for (int i = 0; i < 16; i++) {
                        if ((1 << i & targetMask) != 0) {
                            int frames = enemies[i].boxWidth / 3;
                            int height = enemies[i].boxHeight / 3;
                            EffectManager.side = 1;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(45, new IntRect(enemies[i].effectX, enemies[i].effectY, frames, height), 0, 0, step * 100);
                            for (int j = 0; j < 8; j++) {
                                EffectManager.spawn(46, new IntRect(enemies[i].effectX, enemies[i].barY - 6, enemies[eventBase].boxWidth * 4 / 3, enemies[eventBase].boxWidth * 2 / 3), 1, 0, step * 100 + j * 50);
                            }
                            step++;
                            duration += 100;
                        }
                    }
                    break;
                }
    
                // Effect 52 version of the group above, passing 0 as the third argument of the
                // rings.
                case 1008:
                case 1009:
                case 1010:
                case 1011:
                {
                    SoundPlayer.playSe(27);
                    int step = 0;
                    for (int i = 0; i < 16; i++) {
                        if ((1 << i & targetMask) != 0) {
                            int frames = enemies[i].boxWidth / 3;
                            int height = enemies[i].boxHeight / 3;
                            EffectManager.side = 1;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(52, new IntRect(enemies[i].effectX, enemies[i].effectY, frames, height), 0, 0, step * 100);
                            for (int j = 0; j < 8; j++) {
                                EffectManager.spawn(46, new IntRect(enemies[i].effectX, enemies[i].barY - 6, enemies[eventBase].boxWidth * 4 / 3, enemies[eventBase].boxWidth * 2 / 3), 0, 0, step * 100 + j * 50);
                            }
                            step++;
                            duration += 100;
                        }
                    }
                    break;
                }
    
                // The same sweep as in playAction, with the base effect at y 356 and the particles
                // around y 340 instead of 264 and 236. The hits land on party members at 780 ms.
                case 1016:
                case 1017:
                case 1029:
                    StageRenderer.initScroll(visualCode == 1029 ? 2 : 1, 1200);
                    EffectManager.spawn(82, new IntRect(0, 356, 0, 0), 0, 0, 0);
                    for (int i = 0; i < 30; i++) {
                        // Width and height are equal: 22 plus a random value, plus 6 more for
                        // 1029, matching playAction's sizes.
                        int width = 20 + StageRenderer.randomBelow(16) + 2 + (visualCode == 1029 ? 6 : 0);
                        int height = width;
                        int x = 30 + StageRenderer.randomBelow(360);
                        int y = 340 + StageRenderer.randomSigned(16);
                        EffectManager.spawn(81, new IntRect(x, y, width, height), i % 7 == 0 ? 24 : 0, 0, i * 33 + 50);
                        if (visualCode != 1016) {
                            if (i % 2 == 0 && i < 24) {
                                int targetX = 30 + StageRenderer.randomBelow(360);
                                int targetY = 340 + StageRenderer.randomSigned(16);
                                EffectManager.spawn(12, new IntRect(targetX, targetY, 0, 0), 0, 0, i * 33 + 50);
                            }
                        }
                    }
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(68, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 0, 0, 780);
                        }
                    }
                    duration = 2000;
                    break;
    
                // Each member's drop starts 400 pixels above screenY + 24 and lands there. 1700 ms
                // plus 120 per member.
                case 1018:
                case 1060:
                {
                    SoundPlayer.playSe(8);
                    duration = 1700;
                    int step = 0;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(66, new IntRect(players[i].screenX + 200, (players[i].screenY + 24) - 400, 0, (players[i].screenY + 24)), 1, 60, step * 120);
                            for (int j = 0; j < 24; j++) {
                                EffectManager.spawn(67, new IntRect(players[i].screenX + 150 + StageRenderer.randomSigned(120), (players[i].screenY + 24) - 300, 0, StageRenderer.randomBelow(210)), 110 + StageRenderer.randomBelow(70), 0, step * 120 + j * 20);
                            }
                            step++;
                            duration += 120;
                        }
                    }
                    break;
                }
    
                // All ten drops aim at players[0].screenY + 24, so the layout does not depend on
                // which members are targeted. The hits land at 900 ms.
                case 1019:
                case 1054:
                case 1061:
                {
                    SoundPlayer.playSe(8);
                    duration = 2400;
                    for (int i = 0; i < 10; i++) {
                        EffectManager.spawn(66, new IntRect(150 + StageRenderer.randomBelow(360), (players[0].screenY + 24) - 300, 0, (players[0].screenY + 24)), 0, 80 + StageRenderer.randomBelow(60), i * 80);
                    }
                    for (int j = 0; j < 56; j++) {
                        EffectManager.spawn(67, new IntRect(210 + StageRenderer.randomSigned(320), 0, 0, StageRenderer.randomBelow(210)), 110 + StageRenderer.randomBelow(70), 0, j * 20);
                    }
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(68, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 0, 0, 900);
                        }
                    }
                    break;
                }
    
                // Effect 70 on each member at once, with a fixed 1600 ms.
                case 1020:
                case 1021:
                {
                    SoundPlayer.playSe(9);
                    duration = 1600;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(70, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 0, 0, 0);
                        }
                    }
                    break;
                }
    
                // Effect 65 with a fixed 18 by 28 size, plus eight rings and a 50 ms step per
                // member.
                case 1023:
                {
                    SoundPlayer.playSe(9);
                    int step = 0;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(65, new IntRect(players[i].screenX, players[i].screenY, 18, 28), 0, 0, step * 50);
                            for (int j = 0; j < 8; j++) {
                                EffectManager.spawn(46, new IntRect(players[i].screenX, players[i].screenY + 30, 64, 30), 3, 1, step * 50 + j * 50);
                            }
                            step++;
                            duration += 50;
                        }
                    }
                    break;
                }
    
                // Effect 79 for each member. Only 1028 passes 1 as the fourth argument.
                case 1025:
                case 1026:
                case 1027:
                case 1028:
                {
                    SoundPlayer.playSe(30);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(79, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 0, visualCode == 1028 ? 1 : 0, 0);
                        }
                    }
                    duration = 1600;
                    break;
                }
    
                // Effect 57 staggered by 20 ms per member, with no sound and a fixed 1200 ms.
                case 1030:
                case 1033:
                {
                    int step = 0;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(57, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 1, 0, step * 20);
                            step++;
                        }
                    }
                    duration = 1200;
                    break;
                }
    
                // Smaller bursts (64 and 36) and a tighter jitter than playAction's version. The
                // two effect-86 pieces keep the same 333 and 666 ms timing.
                case 1031:
                case 1034:
                {
                    duration = 2180;
                    SoundPlayer.playSe(8);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            for (int j = 0; j < 12; j++) {
                                EffectManager.spawn(20, new IntRect(players[i].screenX + StageRenderer.randomSigned(20), players[i].screenY + StageRenderer.randomSigned(20), 64, 64), 0, 0, j * 80);
                            }
                            for (int j = 0; j < 8; j++) {
                                EffectManager.spawn(20, new IntRect(players[i].screenX + StageRenderer.randomSigned(20), players[i].screenY + StageRenderer.randomSigned(20), 36, 36), 11, 0, j * 120 + 48);
                            }
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(57, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 1, 0, 960);
                        }
                    }
                    for (int i = 0; i < 2; i++) {
                        EffectManager.spawn(86, new IntRect(0, 0, 0, 0), 8, 0, i * 333 + 333);
                    }
                    break;
                }
    
                // Effect 83 at 720 by 108 under each member, then the 1031 bursts and effect 87 at
                // 960 ms.
                case 1032:
                case 1035:
                {
                    duration = 2180;
                    SoundPlayer.playSe(8);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.spawn(83, new IntRect(players[i].screenX, players[i].screenY + 24, 720, 108), 0, 0, 0);
                            for (int j = 0; j < 12; j++) {
                                EffectManager.spawn(20, new IntRect(players[i].screenX + StageRenderer.randomSigned(20), players[i].screenY + StageRenderer.randomSigned(20), 64, 64), 0, 0, j * 80);
                            }
                            for (int j = 0; j < 8; j++) {
                                EffectManager.spawn(20, new IntRect(players[i].screenX + StageRenderer.randomSigned(20), players[i].screenY + StageRenderer.randomSigned(20), 36, 36), 11, 0, j * 120 + 48);
                            }
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(87, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 1, 0, 960);
                        }
                    }
                    for (int i = 0; i < 2; i++) {
                        EffectManager.spawn(86, new IntRect(0, 0, 0, 0), 8, 0, i * 333 + 333);
                    }
                    break;
                }
    
                // Effect 58 staggered by 20 ms per member, with a fixed 1200 ms.
                case 1036:
                case 1039:
                {
                    int step = 0;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(58, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 0, 0, step * 20);
                            step++;
                        }
                    }
                    duration = 1200;
                    break;
                }
    
                // Sound 103, effect 84 with 1 as the third argument, eight bursts 140 ms apart,
                // and effect 58 at 1100 ms.
                case 1037:
                case 1040:
                {
                    duration = 2300;
                    SoundPlayer.playSe(103);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.spawn(84, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 1, 0, 0);
                            for (int j = 0; j < 8; j++) {
                                EffectManager.spawn(20, new IntRect(players[i].screenX + StageRenderer.randomSigned(24), players[i].screenY + StageRenderer.randomBelow(16), 56, 56), 9, 1, j * 140);
                            }
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(58, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 0, 0, 1100);
                        }
                    }
                    break;
                }
    
                // Adds effects 83 and 85 to the 1037 layout.
                case 1038:
                case 1041:
                {
                    duration = 2300;
                    SoundPlayer.playSe(103);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.spawn(83, new IntRect(players[i].screenX, players[i].screenY + 24, 720, 108), 1, 0, 0);
                            EffectManager.spawn(85, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 1, 0, 0);
                            for (int j = 0; j < 8; j++) {
                                EffectManager.spawn(20, new IntRect(players[i].screenX + StageRenderer.randomSigned(24), players[i].screenY + StageRenderer.randomBelow(16), 56, 56), 9, 1, j * 140);
                            }
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(58, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 0, 0, 1100);
                        }
                    }
                    break;
                }
    
                // Placed at players[0].screenY + 24, so the position follows member 0 whatever the
                // mask.
                case 1042:
                {
                    SoundPlayer.playSe(9);
                    duration = 1500;
                    EffectManager.side = 0;
                    EffectManager.spawn(53, new IntRect(0, players[0].screenY + 24, 64, 0), 0, 0, 0);
                    break;
                }
    
                case 1043:
                {
                    SoundPlayer.playSe(9);
                    duration = 1500;
                    EffectManager.side = 0;
                    EffectManager.spawn(53, new IntRect(0, players[0].screenY + 24, 96, 0), 0, 0, 0);
                    break;
                }
    
                // A field effect at a fixed y of 270 with 1960 ms.
                case 1044:
                {
                    SoundPlayer.playSe(9);
                    duration = 1960;
                    EffectManager.side = 0;
                    EffectManager.spawn(54, new IntRect(0, 270, 0, 0), 0, 0, 0);
                    break;
                }
    
                // Sound 4 and screen effect 63, then effect 62 per member, with screenY - 54 as y
                // and screenY + 8 as the third field.
                case 1045:
                case 1046:
                case 1047:
                case 1062:
                case 1094:
                {
                    SoundPlayer.playSe(4);
                    EffectManager.spawn(63, new IntRect(0, 0, 0, 0), 0, 0, 0);
                    duration = 1500;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(62, new IntRect(players[i].screenX, players[i].screenY - 54, players[i].screenY + 8, 0), 0, 0, 0);
                        }
                    }
                    break;
                }
    
                // Here only 1090 passes 0 as the fourth argument; 1048, 1091 and 1155 pass 1.
                case 1048:
                case 1090:
                case 1091:
                case 1155:
                {
                    SoundPlayer.playSe(30);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(79, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 1, visualCode == 1090 ? 0 : 1, 0);
                        }
                    }
                    duration = 1600;
                    break;
                }
    
                // A field effect at y 200 with 1960 ms.
                case 1049:
                {
                    SoundPlayer.playSe(9);
                    duration = 1960;
                    EffectManager.side = 0;
                    EffectManager.spawn(55, new IntRect(0, 200, 0, 0), 0, 0, 0);
                    break;
                }
    
                // Seven sparkles per member here, against eight in playAction's enemy version.
                case 1050:
                case 1051:
                {
                    SoundPlayer.playSe(9);
                    duration = 1600;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(48, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 0, 0, 0);
                            for (int j = 0; j < 7; j++) {
                                int spread = StageRenderer.randomSigned(2);
                                EffectManager.spawn(49, new IntRect(players[i].screenX + StageRenderer.randomSigned(26), (players[i].screenY + 24) + StageRenderer.randomBelow(12), spread + 16, spread + 16), 448, 128, j * 70);
                            }
                        }
                    }
                    break;
                }
    
                // Effect 50 on each member at once, with a fixed 1600 ms.
                case 1052:
                case 1053:
                {
                    SoundPlayer.playSe(9);
                    duration = 1600;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(50, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 0, 0, 0);
                        }
                    }
                    break;
                }
    
                // Same as the 1045 group, with 1 as the third argument.
                case 1055:
                case 1056:
                {
                    SoundPlayer.playSe(4);
                    EffectManager.spawn(63, new IntRect(0, 0, 0, 0), 1, 0, 0);
                    duration = 1500;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(62, new IntRect(players[i].screenX, players[i].screenY - 54, players[i].screenY + 8, 0), 1, 0, 0);
                        }
                    }
                    break;
                }
    
                // The same effect as in playAction, with a wait of 1850 ms instead of 1900.
                case 1057:
                case 1058:
                case 1095:
                case 1146:
                {
                    SoundPlayer.playSe(10);
                    duration = 1850;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(73, new IntRect(players[i].screenX, players[i].screenY, 0, 0));
                        }
                    }
                    break;
                }
    
                // Effect 74 with screenY + 24 in the fourth field and a fixed 2200 ms.
                case 1059:
                case 1064:
                case 1126:
                {
                    SoundPlayer.playSe(10);
                    duration = 2200;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(74, new IntRect(players[i].screenX, players[i].screenY, 0, (players[i].screenY + 24)));
                        }
                    }
                    break;
                }
    
                // Four effect-69 pieces per member falling from 96 pixels above, 50 ms apart.
                case 1063:
                {
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            for (int j = 0; j < 4; j++) {
                                EffectManager.spawn(69, new IntRect(players[i].screenX, players[i].screenY - 96, 0, players[i].screenY), j == 1 ? 1 : 0, 0, j * 50);
                            }
                        }
                    }
                    duration = 1400;
                    break;
                }
    
                // Enemy-side counterpart of the effect-64 support group: 100 ms per enemy and 2 as
                // the third argument of the rings.
                case 1065:
                case 1066:
                case 1070:
                case 1071:
                case 1072:
                case 1073:
                case 1074:
                case 1075:
                case 1076:
                case 1077:
                case 1085:
                case 1086:
                case 1087:
                case 1088:
                case 1096:
                case 1097:
                case 1098:
                case 1148:
                {
                    SoundPlayer.playSe(27);
                    int step = 0;
                    for (int i = 0; i < 16; i++) {
                        if ((1 << i & targetMask) != 0) {
                            int frames = enemies[i].boxWidth / 3;
                            int height = enemies[i].boxHeight / 3;
                            EffectManager.side = 1;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(64, new IntRect(enemies[i].effectX, enemies[i].effectY, frames, height), 0, 0, step * 100);
                            for (int j = 0; j < 8; j++) {
                                EffectManager.spawn(46, new IntRect(enemies[i].effectX, enemies[i].barY - 6, enemies[eventBase].boxWidth * 4 / 3, enemies[eventBase].boxWidth * 2 / 3), 2, 0, step * 100 + j * 50);
                            }
                            step++;
                            duration += 100;
                        }
                    }
                    break;
                }
    
                // applyToEnemy applies each flagged enemy's result immediately inside the loop, so
                // performAction must already have filled it.
                case 1067:
                case 1068:
                {
                    SoundPlayer.playSe(27);
                    duration = 1200;
                    for (int i = 0; i < 16; i++) {
                        if ((1 << i & targetMask) != 0) {
                            for (int j = 0; j < 8; j++) {
                                EffectManager.spawn(46, new IntRect(enemies[i].effectX, enemies[i].barY - 6, enemies[eventBase].boxWidth * 4 / 3, enemies[eventBase].boxWidth * 2 / 3), 1, 0, j * 50);
                            }
                            applyToEnemy(i);
                        }
                    }
                    break;
                }
    
                // Effect 75 with screenY + 24 in the fourth field and a fixed 2200 ms.
                case 1078:
                case 1079:
                case 1127:
                {
                    SoundPlayer.playSe(10);
                    duration = 2200;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(75, new IntRect(players[i].screenX, players[i].screenY, 0, (players[i].screenY + 24)));
                        }
                    }
                    break;
                }
    
                case 1080:
                case 1081:
                case 1083:
                case 1099:
                {
                    // Duration grows with hitCount in steps of three. Level 7 gives (2 + 3) *
                    // 330 + 1000 = 2650 ms. Here the rect is a parameter pack: the acting unit's
                    // action code, the same step count, the acting unit's index, and the level.
                    duration = ((hitCount / 3) + 3) * 330 + 1000;
                    EffectManager.side = 0;
                    // The rect carries the enemy's eventCode and its own index where playAction
                    // passes attackEffect and the member index.
                    EffectManager.spawn(77, new IntRect(enemies[eventBase].eventCode, (hitCount / 3) + 3, eventBase, hitCount), 0, 0, 0);
                    break;
                }
    
                // Effect 79 with 2 as the third argument. Only 1093 passes 1 as the fourth.
                case 1092:
                case 1093:
                {
                    SoundPlayer.playSe(30);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(79, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 2, visualCode == 1093 ? 1 : 0, 0);
                        }
                    }
                    duration = 1600;
                    break;
                }
    
                // Four effect-89 pieces per member with an extra 50 ms per member, and a fixed
                // 1400 ms.
                case 1103:
                case 1104:
                {
                    int step = 0;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            for (int j = 0; j < 4; j++) {
                                EffectManager.spawn(89, new IntRect(players[i].screenX, players[i].screenY - 96, 0, players[i].screenY), j == 1 ? 1 : 0, 0, j * 50 + step * 50);
                            }
                            step++;
                        }
                    }
                    duration = 1400;
                    break;
                }
    
                // Effect 90 at players[0].screenY + 24. 1106 differs only by 96 in the third
                // field.
                case 1105:
                {
                    SoundPlayer.playSe(9);
                    duration = 1500;
                    EffectManager.side = 0;
                    EffectManager.spawn(90, new IntRect(0, players[0].screenY + 24, 64, 0), 0, 0, 0);
                    break;
                }
    
                case 1106:
                {
                    SoundPlayer.playSe(9);
                    duration = 1500;
                    EffectManager.side = 0;
                    EffectManager.spawn(90, new IntRect(0, players[0].screenY + 24, 96, 0), 0, 0, 0);
                    break;
                }
    
                // The 1032 layout plus 16 effect-61 pieces per member, 72 ms apart.
                case 1120:
                case 1123:
                {
                    duration = 2180;
                    SoundPlayer.playSe(8);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.spawn(83, new IntRect(players[i].screenX, players[i].screenY + 24, 720, 108), 0, 0, 0);
                            for (int j = 0; j < 12; j++) {
                                EffectManager.spawn(20, new IntRect(players[i].screenX + StageRenderer.randomSigned(20), players[i].screenY + StageRenderer.randomSigned(20), 64, 64), 0, 0, j * 80);
                            }
                            for (int j = 0; j < 8; j++) {
                                EffectManager.spawn(20, new IntRect(players[i].screenX + StageRenderer.randomSigned(20), players[i].screenY + StageRenderer.randomSigned(20), 36, 36), 11, 0, j * 120 + 48);
                            }
                            for (int j = 0; j < 16; j++) {
                                EffectManager.spawn(61, new IntRect(players[i].screenX, players[i].screenY, StageRenderer.randomSigned(360), 100 + StageRenderer.randomSigned(16)), 0, 0, j * 72);
                            }
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(87, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 1, 0, 960);
                        }
                    }
                    for (int i = 0; i < 2; i++) {
                        EffectManager.spawn(86, new IntRect(0, 0, 0, 0), 8, 0, i * 333 + 333);
                    }
                    break;
                }
    
                // The 1038 layout plus 16 effect-61 pieces per member, 80 ms apart, with 128 as
                // the fourth argument.
                case 1121:
                case 1124:
                {
                    duration = 2300;
                    SoundPlayer.playSe(103);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.spawn(83, new IntRect(players[i].screenX, players[i].screenY + 24, 720, 108), 1, 0, 0);
                            EffectManager.spawn(85, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 1, 0, 0);
                            for (int j = 0; j < 8; j++) {
                                EffectManager.spawn(20, new IntRect(players[i].screenX + StageRenderer.randomSigned(24), players[i].screenY + StageRenderer.randomBelow(16), 56, 56), 9, 1, j * 140);
                            }
                            for (int j = 0; j < 16; j++) {
                                EffectManager.spawn(61, new IntRect(players[i].screenX, players[i].screenY, StageRenderer.randomSigned(360), 80 + StageRenderer.randomSigned(16)), 0, 128, j * 80);
                            }
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(58, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 0, 0, 1100);
                        }
                    }
                    break;
                }
    
                // A field effect 91 at y 200 with 1960 ms.
                case 1122:
                {
                    SoundPlayer.playSe(9);
                    duration = 1960;
                    EffectManager.side = 0;
                    EffectManager.spawn(91, new IntRect(0, 200, 0, 0), 0, 0, 0);
                    break;
                }
    
                // Codes 1140-1143 share a pattern: sound 4, screen effect 63, effect 94 whose
                // third argument (2, 1, 0, 3) tells them apart, then one per-member effect at a
                // fixed delay. Each waits 2200 ms.
                case 1140:
                {
                    SoundPlayer.playSe(4);
                    EffectManager.spawn(63, new IntRect(0, 0, 0, 0), 0, 0, 0);
                    duration = 2200;
                    EffectManager.spawn(94, new IntRect(0, 0, 0, 0), 2, 0, 0);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(57, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 1, 0, 960);
                        }
                    }
                    break;
                }
    
                case 1141:
                {
                    SoundPlayer.playSe(4);
                    EffectManager.spawn(63, new IntRect(0, 0, 0, 0), 1, 0, 0);
                    duration = 2200;
                    EffectManager.spawn(94, new IntRect(0, 0, 0, 0), 1, 0, 0);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(58, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 0, 0, 960);
                        }
                    }
                    break;
                }
    
                case 1142:
                {
                    SoundPlayer.playSe(4);
                    EffectManager.spawn(63, new IntRect(0, 0, 0, 0), 0, 0, 0);
                    duration = 2200;
                    EffectManager.spawn(94, new IntRect(0, 0, 0, 0), 0, 0, 0);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(69, new IntRect(players[i].screenX, players[i].screenY - 96, 0, players[i].screenY), 1, 0, 640);
                        }
                    }
                    break;
                }
    
                case 1143:
                {
                    SoundPlayer.playSe(4);
                    EffectManager.spawn(63, new IntRect(0, 0, 0, 0), 1, 0, 0);
                    duration = 2200;
                    EffectManager.spawn(94, new IntRect(0, 0, 0, 0), 3, 0, 0);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(50, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 0, 0, 320);
                        }
                    }
                    break;
                }
    
                // Effect 79 with 2 and 1 as its extra arguments on each member, and a fixed 1600
                // ms.
                case 1144:
                {
                    SoundPlayer.playSe(30);
                    duration = 1600;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 0;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(79, new IntRect(players[i].screenX, players[i].screenY, 0, 0), 2, 1, 0);
                        }
                    }
                    break;
                }
    
                // Each targeted enemy gets effect 96, then effect 97 at 960 ms and 20 rings 50 ms
                // apart. The wait is fixed at 2000 ms.
                case 1150:
                case 1151:
                case 1152:
                {
                    SoundPlayer.playSe(27);
                    duration = 2000;
                    for (int i = 0; i < 16; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectManager.side = 1;
                            EffectManager.targetIndex = i;
                            EffectManager.spawn(96, new IntRect(enemies[i].effectX, enemies[i].effectY, 0, 0), 0, 0, 0);
                            EffectManager.spawn(97, new IntRect(0, 0, 0, 0), 0, 0, 960);
                            for (int j = 0; j < 20; j++) {
                                EffectManager.spawn(46, new IntRect(enemies[i].effectX, enemies[i].barY - 6, enemies[eventBase].boxWidth * 4 / 3, enemies[eventBase].boxWidth * 2 / 3), 1, 0, j * 50);
                            }
                        }
                    }
                    break;
                }
    
            }
            // Codes with no branch return the unchanged 1000 ms.
            return duration;
        }
    }

    // A party member attacks a random living enemy; returns the enemy index or -1.
    public static int attackEnemy(final int attacker, final int level) {
        // Draws random slots until one holds a living enemy (presence > 0 and hp > 0). After 10001
        // misses it gives up with -1, so a field with no living enemy ends the loop instead of
        // spinning. enemies must have an entry for every index randomBelow(16) can return.
        int tries = 0;
        int randomTarget;
        while (true) {
            randomTarget = StageRenderer.randomBelow(16);
            if (BattleAction.enemies[randomTarget].presence > 0 && BattleAction.enemies[randomTarget].knockoutTimer > 0) {
                break;
            }
            if (++tries > 10000) {
                randomTarget = -1;
                break;
            }
        }
        if (randomTarget == -1) {
            randomTarget = -1;
        }
        else {
            int defense;
            // typeId 5 takes 10/9 of scoreB[1] as defense and typeId 6 takes 12/9. Others scale it
            // by triggerFramesB at the attacker's formation, so 90 at formation 1 gives 85.
            if (BattleAction.enemies[randomTarget].typeId == 5) {
                defense = BattleAction.enemies[randomTarget].scoreB[1] * 10 / 9;
            }
            else if (BattleAction.enemies[randomTarget].typeId == 6) {
                defense = BattleAction.enemies[randomTarget].scoreB[1] * 12 / 9;
            }
            else {
                defense = BattleAction.enemies[randomTarget].scoreB[1] * BattleAction.triggerFramesB[BattleAction.players[attacker].formation] / 100;
            }

            // The weapon grade is read from equipSlots at weaponType, and is 0 when slotAux[0] is
            // 0.
            int weapon = BattleAction.players[attacker].equipSlots[BattleAction.players[attacker].weaponType];
            if (BattleAction.players[attacker].slotAux[0] == 0) {
                weapon = 0;
            }
            // A critical happens when randomBelow(critRange) is below 70, so higher levels make it
            // likelier. Level 5 gives 2000, and under battleMode 99 it gives 680 - 300 = 380.
            int critRange = 3000 - level * 200;
            if (BattleAction.battleMode == 99) {
                critRange = 680 - level * 60;
            }
            // resultKind: 1 hit, 3 evaded, 4 critical
            int resultKind;
            int sound;
            // typeId 17 always yields result 15 with sound 31 and no damage.
            if (BattleAction.enemies[randomTarget].typeId == 17) {
                resultKind = 15;
                sound = 31;
            }
            else if (70 > StageRenderer.randomBelow(critRange)) {
                // A critical cuts defense to a third before the damage formula runs.
                resultKind = 4;
                defense /= 3;
                sound = 8;
            }
            else if (BattleAction.enemies[randomTarget].scoreD[1] > StageRenderer.randomBelow(1100)) {
                // Evasion is checked only when no critical happened. The enemy evades when its
                // scoreD[1] beats randomBelow(1100).
                sound = 31;
                resultKind = 3;
            }
            else {
                resultKind = 1;
                sound = 24;
            }
            // scoreB[0] 100 and scoreC[0] 40 give 40 + 20 = 60. At level 7 scaled stays 60, and at
            // level 3 it drops by 4 * 60 / 20 to 48.
            final int strength = BattleAction.players[attacker].scoreB[0] * 2 / 5 + BattleAction.players[attacker].scoreC[0] / 2;
            final int scaled = strength - (7 - level) * strength / 20;
            // The random spread is a fifteenth of scaled, kept between 3 and 20.
            int spread = scaled / 15;
            if (spread < 3) {
                spread = 3;
            }
            if (spread > 20) {
                spread = 20;
            }
            final int roll = scaled * 6 / 7 + StageRenderer.randomBelow(spread);
            // Shifting by 3 makes each grade above 3 add 1.6 percent of roll and each grade below
            // subtract it. Grade 8 adds 5 * 16 * roll / 1000, which is 4 when roll is 51.
            weapon -= 3;
            int damage = weapon * 16 * roll / 1000 + roll - defense;
            if (damage <= 0) {
                damage = StageRenderer.randomBelow(2) + 1;
            }
            // Criticals deal 5/4 damage except under battleMode 99.
            if (resultKind == 4 && BattleAction.battleMode != 99) {
                damage = damage * 5 / 4;
            }
            // Plain hits on typeId 6 are halved.
            if (resultKind == 1 && BattleAction.enemies[randomTarget].typeId == 6) {
                damage /= 2;
            }
            // slotIds[0] on the target cuts damage to 4/9, so 90 becomes 40.
            if (BattleAction.enemies[randomTarget].slotIds[0] > 0) {
                damage = damage * 4 / 9;
            }
            // battleResultType 1, or a sealed target, turns an evasion back into a plain hit with
            // sound 24.
            if (BattleController.battleResultType == 1 && resultKind == 3) {
                sound = 24;
                resultKind = 1;
            }
            if (BattleAction.enemies[randomTarget].isSealed() && resultKind == 3) {
                sound = 24;
                resultKind = 1;
            }
            // On boss stages every plain attack deals exactly 1.
            if (BattleController.isBossStage) {
                damage = 1;
            }
            if (damage <= 0) {
                damage = StageRenderer.randomBelow(2) + 1;
            }
            // Damage is stored negated. Results 3 and 15 carry no damage.
            BattleAction.enemies[randomTarget].matrixTotals[0] = resultKind;
            BattleAction.enemies[randomTarget].matrixTotals[1] = damage * -1;
            if (resultKind == 3 || resultKind == 15) {
                BattleAction.enemies[randomTarget].matrixTotals[1] = 0;
            }
            BattleAction.enemies[randomTarget].matrixTotals[8] = sound;
            // attackCount is raised by one per attack and held at 5.
            if (BattleAction.players[attacker].attackCount < 5) {
                BattleAction.players[attacker].attackCount++;
            }
        }
        return randomTarget;
    }

    // An enemy attacks a random living party member; returns the member index or -1.
    public static int attackPartyMember(final int attacker, final int level) {
        // Same retry limit as the enemy pick. Only party indices drawn by randomBelow(4) are
        // tried, and a member needs turnState >= 0 and knockoutTimer > 0.
        int tries = 0;
        int randomTarget;
        while (true) {
            randomTarget = StageRenderer.randomBelow(4);
            if (BattleAction.players[randomTarget].turnState >= 0 && BattleAction.players[randomTarget].knockoutTimer > 0) {
                break;
            }
            if (++tries > 10000) {
                randomTarget = -1;
                break;
            }
        }
        if (randomTarget == -1) {
            randomTarget = -1;
        }
        else {
            // Defense is the member's scoreB[1] scaled by triggerFramesD at its formation.
            int defense = BattleAction.players[randomTarget].scoreB[1] * BattleAction.triggerFramesD[BattleAction.players[randomTarget].formation] / 100;
            int resultKind;
            int sound;

            // A critical happens when randomBelow(critRange) is below 60: 60 in 1400 normally and
            // 60 in 180 under battleMode 99. It cuts defense to a fifth.
            int critRange = 1400;
            if (BattleAction.battleMode == 99) {
                critRange = 180;
            }
            if (StageRenderer.randomBelow(critRange) < 60) {
                resultKind = 4;
                defense /= 5;
                sound = 8;
            }
            else if (BattleAction.players[randomTarget].scoreD[1] > StageRenderer.randomBelow(1100)) {
                sound = 31;
                resultKind = 3;
            }
            else {
                sound = 24;
                resultKind = 1;
            }
            // scoreB[0] 120 and scoreC[0] 60 give (60 + 30) * 5 / 6 = 75.
            final int strength = (BattleAction.enemies[attacker].scoreB[0] / 2 + BattleAction.enemies[attacker].scoreC[0] / 2) * 5 / 6;
            int spread = strength / 15;
            if (spread < 3) {
                spread = 3;
            }
            if (spread > 20) {
                spread = 20;
            }
            final int roll = strength * 8 / 9 + StageRenderer.randomBelow(spread);
            // Each level adds a twenty-first of roll, so level 7 adds a third. Roll 66 at level 7
            // gives 88 before defense.
            int damage = roll + roll * level / 21 - defense;
            if (damage <= 0) {
                damage = StageRenderer.randomBelow(2) + 1;
            }
            if (resultKind == 4 && BattleAction.battleMode != 99) {
                damage = damage * 5 / 4;
            }
            if (BattleAction.players[randomTarget].slotIds[0] > 0) {
                damage = damage * 4 / 9;
            }
            // battleResultType 2, or a sealed member, turns an evasion into a plain hit.
            if (BattleController.battleResultType == 2 && resultKind == 3) {
                sound = 24;
                resultKind = 1;
            }
            if (BattleAction.players[randomTarget].isSealed() && resultKind == 3) {
                sound = 24;
                resultKind = 1;
            }
            if (damage <= 0) {
                damage = StageRenderer.randomBelow(2) + 1;
            }
            // Result 3 carries no damage. Other results store the damage negated with the chosen
            // sound.
            BattleAction.players[randomTarget].matrixTotals[0] = resultKind;
            BattleAction.players[randomTarget].matrixTotals[1] = damage * -1;
            if (resultKind == 3) {
                BattleAction.players[randomTarget].matrixTotals[1] = 0;
            }
            BattleAction.players[randomTarget].matrixTotals[8] = sound;
        }
        return randomTarget;
    }

    /**
     * Applies member index's pending result as a normal result, so gain events are shown and no
     * counter marker is spawned.
     */
    public static void applyToPartyMember(final int index) {
        resolvePartyMember(index, 0);
    }

    /**
     * Applies enemy index's pending result through the two-argument processUnit, in normal mode.
     */
    public static void applyToEnemy(final int index) {
        processUnit(index, 0);
    }

    // Applies the pending result of a party member; asCounter is 1 when triggered as a counter hit.
    private static void resolvePartyMember(final int index, final int asCounter) {
        boolean statusChanged = false;
        // matrixTotals[8] holds the sound chosen by the planner. 0 plays nothing.
        if (BattleAction.players[index].matrixTotals[8] != 0) {
            SoundPlayer.playSe(BattleAction.players[index].matrixTotals[8]);
        }
        // Switches on the result code that the planners or skill branches wrote. Codes with no
        // case still reach the shared popup code after the switch.
        switch (BattleAction.players[index].matrixTotals[0]) {
            case 1: {
                // -9999 is an instant knockout: event 27, hit points 0, downed, statuses cleared,
                // then recalculate and a texture reload.
                if (BattleAction.players[index].matrixTotals[1] == -9999) {
                    BattleEvents.addEvent(27, 0, index, 0);
                    BattleAction.players[index].knockoutTimer = 0;
                    BattleController.skipAnimation = true;
                    BattleAction.players[index].downed = 1;
                    BattleAction.players[index].statusBits = 0;
                    BattleAction.players[index].recalculate();
                    BattleAction.players[index].loadTextures(1);
                }
                else if (BattleAction.players[index].matrixTotals[1] < 0) {
                    // Only the first set flag in matrixTotals[3] applies, in the order 0x8, 0x2,
                    // 0x1, 0x4, 0x200, 0x400, as on the enemy path.
                    if ((BattleAction.players[index].matrixTotals[3] & 0x8) != 0x0) {
                        BattleEvents.addEvent(18, 0, index, 0);
                        BattleAction.players[index].statusBits |= 0x8;
                        // The duration rolled as 1-3 into matrixTotals[6] is stored in slotIds[1].
                        // The bit-0x8 member is also removed from the action queue.
                        BattleAction.players[index].slotIds[1] = (byte)BattleAction.players[index].matrixTotals[6];
                        statusChanged = true;
                        BattleEvents.removeQueued(index);
                        EffectManager.spawn(40, new IntRect(BattleAction.players[index].screenX, BattleAction.players[index].screenY, 0, 0), 2, 0);
                    }
                    else if ((BattleAction.players[index].matrixTotals[3] & 0x2) != 0x0) {
                        BattleEvents.addEvent(20, 0, index, 0);
                        BattleAction.players[index].statusBits |= 0x2;
                        statusChanged = true;
                    }
                    else if ((BattleAction.players[index].matrixTotals[3] & 0x1) != 0x0) {
                        // Flag 0x1 sets status bit 1 with event 19.
                        BattleEvents.addEvent(19, 0, index, 0);
                        BattleAction.players[index].statusBits |= 0x1;
                        statusChanged = true;
                    }
                    else if ((BattleAction.players[index].matrixTotals[3] & 0x4) != 0x0) {
                        BattleEvents.addEvent(42, 0, index, 0);
                        EffectManager.spawn(40, new IntRect(BattleAction.players[index].screenX, BattleAction.players[index].screenY, 0, 0), 2, 0);
                        BattleAction.players[index].statusBits |= 0x4;
                        statusChanged = true;
                    }
                    else if ((BattleAction.players[index].matrixTotals[3] & 0x200) != 0x0) {
                        // 0x200 only removes the member's queued action, with event 37, and
                        // changes no status bit.
                        BattleEvents.addEvent(37, 0, index, 0);
                        EffectManager.spawn(40, new IntRect(BattleAction.players[index].screenX, BattleAction.players[index].screenY, 0, 0), 2, 0);
                        BattleEvents.removeQueued(index);
                    }
                    else if ((BattleAction.players[index].matrixTotals[3] & 0x400) != 0x0) {
                        BattleEvents.addEvent(47, 0, index, 0);
                        if ((BattleAction.players[index].statusBits & 0xF) != 0x0) {
                            statusChanged = true;
                        }
                        // 0x400 clears all effects. statusChanged is set only if one of the four
                        // low status bits was set, so the recalculation runs only when something
                        // visible changed.
                        BattleAction.players[index].clearAllEffects();
                        EffectManager.spawn(40, new IntRect(BattleAction.players[index].screenX, BattleAction.players[index].screenY, 0, 0), 2, 0);
                    }
                    else if (BattleAction.players[index].matrixTotals[9] == 1) {
                        // A drain link (matrixTotals[9] == 1) shows event 25 and then applies the
                        // attacking enemy's healing in counter mode through
                        // processUnit(currentActor, 1).
                        BattleEvents.addEvent(25, 0, index, BattleAction.players[index].matrixTotals[1]);
                        processUnit(BattleAction.currentActor, 1);
                    }
                    else {
                        BattleEvents.addEvent(2, 0, index, BattleAction.players[index].matrixTotals[1]);
                    }
                    // matrixTotals[1] is negative on this path, so this subtracts hit points.
                    BattleAction.players[index].knockoutTimer += BattleAction.players[index].matrixTotals[1];
                    // A knock-down also drops the queued action and resets slotIds[3].
                    if (BattleAction.players[index].knockoutTimer <= 0) {
                        BattleController.skipAnimation = true;
                        BattleAction.players[index].downed = 1;
                        BattleAction.players[index].knockoutTimer = 0;
                        BattleAction.players[index].statusBits = 0;
                        BattleEvents.removeQueued(index);
                        BattleAction.players[index].slotIds[3] = 0;
                        BattleAction.players[index].loadTextures(1);
                    }
                    else if (statusChanged) {
                        BattleAction.players[index].recalculate();
                        BattleAction.players[index].loadTextures(1);
                    }
                }
                // A positive amount restores hit points up to maxHp. Event 11 is shown only when
                // this is not a counter follow-up.
                if (BattleAction.players[index].matrixTotals[1] > 0) {
                    if (asCounter == 0) {
                        BattleEvents.addEvent(11, 0, index, BattleAction.players[index].matrixTotals[1]);
                    }
                    BattleAction.players[index].knockoutTimer += BattleAction.players[index].matrixTotals[1];
                    if (BattleAction.players[index].knockoutTimer > BattleAction.players[index].maxHp) {
                        BattleAction.players[index].knockoutTimer = BattleAction.players[index].maxHp;
                    }
                }
                // matrixTotals[4] values 1, 2 and 15 clear bit 0x1, bit 0x2, or all four low bits plus
                // slotIds[1] (which 0x8 set). The values differ, so at most one block runs.
                if (BattleAction.players[index].matrixTotals[4] == 1) {
                    BattleEvents.addEvent(21, 0, index, 0);
                    BattleAction.players[index].statusBits &= 0xFFFFFFFE;
                    BattleAction.players[index].recalculate();
                    BattleAction.players[index].loadTextures(1);
                }
                if (BattleAction.players[index].matrixTotals[4] == 2) {
                    BattleEvents.addEvent(22, 0, index, 0);
                    BattleAction.players[index].statusBits &= 0xFFFFFFFD;
                    BattleAction.players[index].recalculate();
                    BattleAction.players[index].loadTextures(1);
                }
                if (BattleAction.players[index].matrixTotals[4] == 15) {
                    BattleEvents.addEvent(23, 0, index, 0);
                    BattleAction.players[index].statusBits &= 0xFFFFFFF0;
                    BattleAction.players[index].slotIds[1] = 0;
                    BattleAction.players[index].recalculate();
                    BattleAction.players[index].loadTextures(1);
                }
                break;
            }
            // Result 2 carries no damage: effect 42 above the member and event 5.
            case 2: {
                EffectManager.spawn(42, new IntRect(BattleAction.players[index].screenX, BattleAction.players[index].screenY - 30, 0, 0));
                BattleEvents.addEvent(5, 0, 0, 0);
                break;
            }
            // Result 3 plays effect 44, queues event 10 and sets the member's action to 11.
            case 3: {
                EffectManager.spawn(44, new IntRect(BattleAction.players[index].screenX, BattleAction.players[index].screenY - 30, 0, 0));
                BattleEvents.addEvent(10, 0, index, 0);
                BattleAction.players[index].setAction(11);
                break;
            }
            // Result 4 subtracts its damage with effect 43 and event 9. The status flags are not
            // checked here.
            case 4: {
                if (BattleAction.players[index].matrixTotals[1] < 0) {
                    EffectManager.spawn(43, new IntRect(BattleAction.players[index].screenX, BattleAction.players[index].screenY, 0, 0));
                    BattleEvents.addEvent(9, 0, index, BattleAction.players[index].matrixTotals[1]);
                    BattleAction.players[index].knockoutTimer += BattleAction.players[index].matrixTotals[1];
                    if (BattleAction.players[index].knockoutTimer <= 0) {
                        BattleController.skipAnimation = true;
                        BattleAction.players[index].downed = 1;
                        BattleAction.players[index].knockoutTimer = 0;
                        BattleAction.players[index].statusBits = 0;
                        BattleAction.players[index].loadTextures(1);
                    }
                }
                break;
            }
            // Result 5 is an instant knockout. matrixTotals[1] is 0 for this result, so the
            // explicit 9999 popup here is the only one shown.
            case 5: {
                EffectManager.spawn(40, new IntRect(BattleAction.players[index].screenX, BattleAction.players[index].screenY, 0, 0), 1, 0);
                BattleEvents.addEvent(45, 0, index, 0);
                EffectManager.spawn(10, new IntRect(BattleAction.players[index].screenX, BattleAction.players[index].screenY - 44, 0, 0), 2, 9999);
                BattleAction.players[index].knockoutTimer = 0;
                BattleController.skipAnimation = true;
                BattleAction.players[index].downed = 1;
                BattleAction.players[index].statusBits = 0;
                BattleAction.players[index].loadTextures(1);
                break;
            }
            case 6: {
                // The stored amount gets a random signed spread of matrixTotals[7]. A non-negative
                // result becomes randomBelow(3) - 3, which is always negative, so this case never
                // heals.
                int change = BattleAction.players[index].matrixTotals[1] + StageRenderer.randomSigned(BattleAction.players[index].matrixTotals[7]);
                if (change >= 0) {
                    change = StageRenderer.randomBelow(3) - 3;
                }
                BattleAction.players[index].knockoutTimer += change;
                if (BattleAction.players[index].knockoutTimer <= 0) {
                    BattleController.skipAnimation = true;
                    BattleAction.players[index].downed = 1;
                    BattleAction.players[index].knockoutTimer = 0;
                    BattleAction.players[index].statusBits = 0;
                    BattleAction.players[index].loadTextures(1);
                }
                break;
            }
            case 7: {
                // Result 7 adds matrixTotals[2] to spCurrent, capped at spMax. Event 15 is skipped
                // for counter follow-ups.
                if (BattleAction.players[index].matrixTotals[2] > 0) {
                    if (asCounter == 0) {
                        BattleEvents.addEvent(15, 0, index, BattleAction.players[index].matrixTotals[2]);
                    }
                    BattleAction.players[index].spCurrent += BattleAction.players[index].matrixTotals[2];
                    if (BattleAction.players[index].spCurrent > BattleAction.players[index].spMax) {
                        BattleAction.players[index].spCurrent = BattleAction.players[index].spMax;
                    }
                }
                break;
            }
            // Result 8 restores hit points, caps them at maxHp and calls onHealed. Kind 1 revives
            // end here.
            case 8: {
                if (BattleAction.players[index].matrixTotals[1] > 0) {
                    BattleEvents.addEvent(16, 0, index, 0);
                    BattleAction.players[index].knockoutTimer += BattleAction.players[index].matrixTotals[1];
                    if (BattleAction.players[index].knockoutTimer > BattleAction.players[index].maxHp) {
                        BattleAction.players[index].knockoutTimer = BattleAction.players[index].maxHp;
                    }
                    BattleAction.players[index].onHealed();
                }
                break;
            }
            case 9: {
                // A drain link of 2 shows event 26 and applies the enemy's gain as a counter. The
                // negative matrixTotals[2] then comes off spCurrent, floored at 0.
                if (BattleAction.players[index].matrixTotals[9] == 2) {
                    BattleEvents.addEvent(26, 0, index, BattleAction.players[index].matrixTotals[2]);
                    processUnit(BattleAction.currentActor, 1);
                }
                if (BattleAction.players[index].matrixTotals[2] < 0) {
                    BattleAction.players[index].spCurrent += BattleAction.players[index].matrixTotals[2];
                    if (BattleAction.players[index].spCurrent <= 0) {
                        BattleAction.players[index].spCurrent = 0;
                    }
                }
                break;
            }
            // Result 10 raises slotIds[2], which changes the member's next planned attack and
            // which skill kind 13 caps at 2.
            case 10: {
                BattleEvents.addEvent(34, 0, index, 0);
                BattleAction.players[index].slotIds[2]++;
                break;
            }
            // Result 11 sets slotIds[3]. The next hostile enemy spell then gives result 12 instead
            // of damage.
            case 11: {
                BattleEvents.addEvent(35, 0, index, 0);
                BattleAction.players[index].slotIds[3] = 1;
                break;
            }
            // Result 12 clears slotIds[3] and shows effect 10 with zero arguments.
            case 12: {
                BattleEvents.addEvent(36, 0, index, 0);
                BattleAction.players[index].slotIds[3] = 0;
                EffectManager.spawn(10, new IntRect(BattleAction.players[index].screenX, BattleAction.players[index].screenY - 44, 0, 0), 0, 0);
                break;
            }
            case 20: {
                // Zeroing matrixTotals[2] here stops the MP popups and panel flash after the switch from
                // firing for these codes. Other values (8, or above 9) stay in place and still
                // reach them.
                if (BattleAction.players[index].matrixTotals[2] <= 7) {
                    BattleEvents.addEvent(31, 0, index, BattleAction.players[index].matrixTotals[2]);
                    BattleAction.players[index].matrixTotals[2] = 0;
                }
                else if (BattleAction.players[index].matrixTotals[2] == 9) {
                    BattleAction.players[index].matrixTotals[2] = 0;
                    if (BattleAction.players[index].cureAilments()) {
                        BattleEvents.addEvent(32, 0, index, 0);
                    }
                }
                // A positive matrixTotals[1] alongside a buff also heals, capped at maxHp.
                if (BattleAction.players[index].matrixTotals[1] > 0) {
                    BattleAction.players[index].knockoutTimer += BattleAction.players[index].matrixTotals[1];
                    if (BattleAction.players[index].knockoutTimer > BattleAction.players[index].maxHp) {
                        BattleAction.players[index].knockoutTimer = BattleAction.players[index].maxHp;
                    }
                    BattleEvents.addEvent(11, 0, index, BattleAction.players[index].matrixTotals[1]);
                }
                break;
            }
            // Result 30 adds the same amount to hit points and to spCurrent, each capped at its
            // maximum.
            case 30: {
                BattleEvents.addEvent(48, 0, index, BattleAction.players[index].matrixTotals[1]);
                BattleAction.players[index].knockoutTimer += BattleAction.players[index].matrixTotals[1];
                if (BattleAction.players[index].knockoutTimer > BattleAction.players[index].maxHp) {
                    BattleAction.players[index].knockoutTimer = BattleAction.players[index].maxHp;
                }
                BattleAction.players[index].spCurrent += BattleAction.players[index].matrixTotals[1];
                if (BattleAction.players[index].spCurrent > BattleAction.players[index].spMax) {
                    BattleAction.players[index].spCurrent = BattleAction.players[index].spMax;
                }
                break;
            }
            // Result 31 is result 30 for positive amounts only, with event 16 and onHealed.
            case 31: {
                if (BattleAction.players[index].matrixTotals[1] > 0) {
                    BattleEvents.addEvent(16, 0, index, 0);
                    BattleAction.players[index].knockoutTimer += BattleAction.players[index].matrixTotals[1];
                    if (BattleAction.players[index].knockoutTimer > BattleAction.players[index].maxHp) {
                        BattleAction.players[index].knockoutTimer = BattleAction.players[index].maxHp;
                    }
                    BattleAction.players[index].spCurrent += BattleAction.players[index].matrixTotals[1];
                    if (BattleAction.players[index].spCurrent > BattleAction.players[index].spMax) {
                        BattleAction.players[index].spCurrent = BattleAction.players[index].spMax;
                    }
                    BattleAction.players[index].onHealed();
                }
                break;
            }
            default: {
                break;
            }
        }
        // The popup shows matrixTotals[1], not the HP actually applied. Case 6 applies a separate
        // randomized amount, so there the shown value and the real HP change can differ.
        if (BattleAction.players[index].matrixTotals[1] < 0) {
            BattleAction.players[index].setAction(10);
            // The popup uses 2 as its third argument for -9999 and 0 otherwise, and shows the raw
            // matrixTotals[1].
            EffectManager.spawn(10, new IntRect(BattleAction.players[index].screenX, BattleAction.players[index].screenY - 44, 0, 0), (BattleAction.players[index].matrixTotals[1] == -9999) ? 2 : 0, BattleAction.players[index].matrixTotals[1]);
        }
        if (BattleAction.players[index].matrixTotals[1] > 0) {
            EffectManager.spawn(10, new IntRect(BattleAction.players[index].screenX, BattleAction.players[index].screenY - 44, 0, 0), 4, BattleAction.players[index].matrixTotals[1]);
            // Effect 9 at x = index * 105 goes with any hit point gain.
            EffectManager.spawn(9, new IntRect(index * 105, 378, 101, 78), 0, 0);
        }
        if (BattleAction.players[index].matrixTotals[2] < 0) {
            BattleAction.players[index].setAction(10);
            // Event 51 is shown only when the loss is not from a drain link and no hit point
            // change was reported.
            if (BattleAction.players[index].matrixTotals[9] != 2 && BattleAction.players[index].matrixTotals[1] == 0) {
                BattleEvents.addEvent(51, 0, index, BattleAction.players[index].matrixTotals[2]);
            }
            EffectManager.spawn(10, new IntRect(BattleAction.players[index].screenX, BattleAction.players[index].screenY - 44, 0, 0), 7, BattleAction.players[index].matrixTotals[2]);
        }
        if (BattleAction.players[index].matrixTotals[2] > 0) {
            // Effect 9 is not spawned twice when hit points were also restored.
            if (BattleAction.players[index].matrixTotals[1] <= 0) {
                EffectManager.spawn(9, new IntRect(index * 105, 378, 101, 78), 0, 0);
            }
            EffectManager.spawn(10, new IntRect(BattleAction.players[index].screenX, BattleAction.players[index].screenY - 44, 0, 0), 3, BattleAction.players[index].matrixTotals[2]);
        }
        // Counter follow-ups get effect 60 at the member.
        if (asCounter == 1) {
            EffectManager.spawn(60, new IntRect(BattleAction.players[index].screenX, BattleAction.players[index].screenY, 16, 24), 0, 0);
        }
    }

	// Resolves the skill in the member's selected slot: battleState[1] holds the target bit mask, battleState[2] the slot.
	public static void processUnit(int memberIndex)
	{
		// battleState[2] must be a valid skill slot. A state of 0 or less does nothing and spends no
		// MP.
		GameState gameState = players[memberIndex].tiles[battleState[2]];
		if (gameState.state > 0) {
			// The same SpellTable columns as the enemy branch of performAction: 5 power, 2
			// element, 0x10 of column 0 side flag, 7 per-phase bonus, 1 kind, 10 status nibbles.
			int power = SpellTable.entryTable[gameState.state][5];
			int element = SpellTable.entryTable[gameState.state][2];
			int skillFlag = (SpellTable.entryTable[gameState.state][0] & 0x10) >> 4;
			int levelBonus = 0;
			if (SpellTable.entryTable[gameState.state][7] > 0) {
				levelBonus += SpellTable.entryTable[gameState.state][7] * (gameState.phase - 1);
			}

			// Column 7 of 4 or more also adds the phase itself. Column 7 of 6 at phase 4 gives 18
			// + 4 = 22.
			if (SpellTable.entryTable[gameState.state][7] >= 4) {
				levelBonus += gameState.phase;
			}

			// On boss stages, spells flagged for the other side keep only a sixteenth of their
			// power, floored at 1, and lose their level bonus. Power 200 becomes 12.
			if ((BattleController.isBossStage && (skillFlag == 1))) {
				power /= 16;
				levelBonus = 0;
				if (power <= 0) {
					power = 1;
				}
			}

			if (players[memberIndex].isMarked()) {
				players[memberIndex].matrixTotals[0] = 100;
			}
			else if (players[memberIndex].spCurrent < gameState.counter) {
				// gameState.counter is the casting cost. A member short of it reports 101, shown
				// as event 13, and pays nothing.
				players[memberIndex].matrixTotals[0] = 101;
			}
			else {
				players[memberIndex].spCurrent -= gameState.counter;

				// 9999 marks a fixed amount that is never scaled. Otherwise ranks[2] adds its
				// share over 108, and mood scales by 94, 97, 103 or 106 percent for moods 0, 1, 3
				// and 4; other moods leave it as it is. Power 100 with mood 4 becomes 106.
				if (power != 9999) {
					power += players[memberIndex].ranks[2] * power / 108;

					switch (players[memberIndex].mood) {
					default:
						break;
					case 0:
						power = power * 94 / 100;
						break;
					case 1:
						power = power * 97 / 100;
						break;
					case 3:
						power = power * 103 / 100;
						break;
					case 4:
						power = power * 106 / 100;
					}

				}

				switch (SpellTable.entryTable[gameState.state][1]) {
				default:
					break;
				case 0:
					BattleEvents.setTargetsDefault(2);

					// Bits 0-11 of battleState[1] index players, so players needs at least 12 entries.
					// The enemy loops read bits 0-15 over enemies.
					for (int k = 0; k < 12; k++) {
						if ((battleState[1] & 1 << k) == 0) {
							continue;
						}
						int amount;

						if (power != 9999) {

							// As in the enemy branch, power compounds once per flagged target, so
							// later members in the mask get a larger base.
							power += players[memberIndex].ranks[2] * power / 80;

							// Power 110, stats[2] 40 and phase 3 give 110 + 11 + 18 = 139 before
							// the random level and phase terms.
							amount = power + power * players[memberIndex].stats[2] / 400 + power * gameState.phase / 18 + levelBonus / 2 + StageRenderer.randomBelow(levelBonus / 2) + StageRenderer.randomBelow(gameState.phase + 1);

							if (amount <= 1)
								amount = 1 + StageRenderer.randomBelow(2);
						}
						else {
							amount = 9999;
						}

						players[k].matrixTotals[0] = 1;
						players[k].matrixTotals[1] = amount;
					}

					break;
				// Kind 1 revives. A 9999 amount uses target default 8 and applies to every flagged
				// member, and a living member then gets result 1, a full heal capped at maxHp.
				// Other amounts use default 3 and only reach members who are down or whose
				// turnState is negative.
				case 1:
					int n;

					if (power == 9999)
						BattleEvents.setTargetsDefault(8);
					else {
						BattleEvents.setTargetsDefault(3);
					}

					int skipped = 0;
					for (n = 0; n < 12; n++) {
						if ((battleState[1] & 1 << n) == 0) {
							skipped++;
						}
						else if ((players[n].turnState < 0) || (players[n].knockoutTimer <= 0) || (power == 9999))
						{

							int amount;

							if (power != 9999) {
								amount = power + power * players[memberIndex].stats[2] / 400 + power * gameState.phase / 18 + levelBonus / 2 + StageRenderer.randomBelow(levelBonus / 2) + StageRenderer.randomBelow(gameState.phase + 1);

								if (amount <= 1)
									amount = 1 + StageRenderer.randomBelow(2);
							}
							else {
								amount = 9999;
							}

							// Downed members get result 8, which also calls onHealed. Living ones,
							// reached only by 9999, get result 1.
							players[n].matrixTotals[0] = (players[n].knockoutTimer > 0) ? 1 : 8;
							players[n].matrixTotals[1] = amount;
						}
						else {
							skipped++;
						}

					}

					// With no eligible member the caster reports 102, which spends the cost but
					// earns no experience.
					if (skipped == 12) {
						players[memberIndex].matrixTotals[0] = 102;
					}

					break;
				case 2:
					BattleEvents.setTargetsDefault(0);

					for (n = 0; n < 16; n++) {
						if ((battleState[1] & 1 << n) == 0) {
							continue;
						}
						// scoreD[5], plus four times the matching ranks, is compared
						// with randomBelow(1380). For example, 138 gives result 3 about one time
						// in ten.
						int value = enemies[n].scoreD[5];
						if (value > 0) {
							// The element-to-ranks mapping (0-3 direct, 9 to 4, 10 to 6) is
							// repeated in the percentage cut below; keep both in step.
							switch (element) {
							default:
								break;
							case 0:
								if (enemies[n].ranks[0] > 0)
									value += enemies[n].ranks[0] * 4;
								break;
							case 1:
								if (enemies[n].ranks[1] > 0)
									value += enemies[n].ranks[1] * 4;
								break;
							case 2:
								if (enemies[n].ranks[2] > 0)
									value += enemies[n].ranks[2] * 4;
								break;
							case 3:
								if (enemies[n].ranks[3] > 0)
									value += enemies[n].ranks[3] * 4;
								break;
							case 9:
								if (enemies[n].ranks[4] > 0)
									value += enemies[n].ranks[4] * 4;
								break;
							case 10:
								if (enemies[n].ranks[6] > 0)
									value += enemies[n].ranks[6] * 4;
								break;
							}
						}

						// slotIds[3] on the enemy blocks the spell entirely and yields result 12,
						// which clears the block when applied.
						if (enemies[n].slotIds[3] > 0) {
							enemies[n].matrixTotals[0] = 12;
							enemies[n].matrixTotals[8] = 2;

							enemies[n].matrixTotals[1] = (enemies[n].matrixTotals[2] = 0);
						}
						else if (value > StageRenderer.randomBelow(1380)) {
							enemies[n].matrixTotals[0] = 3;
							enemies[n].matrixTotals[8] = 31;

							enemies[n].matrixTotals[1] = (enemies[n].matrixTotals[2] = 0);
						}
						else if (enemies[n].typeId == 17) {
							enemies[n].matrixTotals[0] = 15;
							enemies[n].matrixTotals[8] = 31;

							enemies[n].matrixTotals[1] = (enemies[n].matrixTotals[2] = 0);
						}
						else
						{
							// scale is 0.55 plus stats[2] / 180, or 0.47 plus stats[2] / 78 for
							// element 10. stats[2] 90 gives 1.05, so at phase 9, where the sine
							// reaches 1, value is about 2.05 times power.
							float scale = 0.55F;
							float factor = players[memberIndex].stats[2];

							if (element == 10) {
								scale = 0.47F;
								factor /= 78.0F;
							}
							else
							{
								factor /= 180.0F;
							}

							scale += factor;

							factor = (gameState.phase - 0.5F) / 8.5F;

							factor = 90.0F * factor;

							double sine = Math.sin(factor / 180.0F * 3.141592653589793D);

							// Unlike the enemy formula, two thirds of levelBonus is fixed and up
							// to half more is random.
							value = (int)(sine * (scale * power)) + power + (levelBonus * 2 / 3 + StageRenderer.randomBelow(levelBonus / 2));

							// Each 10 points of stats[2] above 80 adds one, so 120 adds 4.
							if (players[memberIndex].stats[2] > 80) {
								value += (players[memberIndex].stats[2] - 80) / 10;
							}

							// Casters at level 10 or below lose 3 percent per level under 11.
							// Level 5 removes 18 percent, so 200 becomes 164.
							if (players[memberIndex].level <= 10) {
								value -= (11 - players[memberIndex].level) * 3 * value / 100;
							}

							// Element 9 subtracts a share of power based on the enemy's scoreB[1],
							// element 10 uses scoreB[2], and element 11 subtracts nothing.
							// scoreB[1] 120 without slotIds[0] removes half of power.
							if (element == 9) {
								factor = enemies[n].scoreB[1];

								if (enemies[n].slotIds[0] != 0)
									factor /= 160.0F;
								else {
									factor /= 240.0F;
								}

								value -= (int)(factor * power);
							}
							else if (element == 10) {
								factor = enemies[n].scoreB[2];

								if (enemies[n].slotIds[0] != 0)
									factor /= 102.0F;
								else {
									factor /= 128.0F;
								}

								value -= (int)(factor * power);
							}
							else if (element == 11) {
								//noop
							}
							else {
								factor = enemies[n].scoreB[3];

								if (enemies[n].slotIds[0] != 0)
									factor /= 200.0F;
								else {
									factor /= 210.0F;
								}

								value -= (int)(factor * power);
							}

							// Elements 0-3 scale by the caster's codeLevels minus the target's
							// resistance. Elements 4-7 scale by the target's resistance against 5.
							// Elements 8 and up skip this step.
							if (element <= 1) {
								// Caster level 6 against target 3 raises 100 by 25 to 125.
								value += (int)((players[memberIndex].codeLevels[element] - enemies[n].codeLevels[element]) / 12.0F * value);
							}
							else if (element <= 3) {
								value += (int)((players[memberIndex].codeLevels[element] - enemies[n].codeLevels[element]) / 10.8F * value * 1.2F);
							}
							else if (element <= 7)
								value += (int)((5.0F - enemies[n].codeLevels[element]) / 5.0F * (value * 0.6F));

							// The enemy's rank that matches the element is taken off as a
							// percentage, with the same mapping as the resistance bonus above.
							switch (element) {
							default:
								break;
							case 0:
								if (enemies[n].ranks[0] != 0)
									value -= enemies[n].ranks[0] * value / 100;
								break;
							case 1:
								if (enemies[n].ranks[1] != 0)
									value -= enemies[n].ranks[1] * value / 100;
								break;
							case 2:
								if (enemies[n].ranks[2] != 0)
									value -= enemies[n].ranks[2] * value / 100;
								break;
							case 3:
								if (enemies[n].ranks[3] != 0)
									value -= enemies[n].ranks[3] * value / 100;
								break;
							case 9:
								if (enemies[n].ranks[4] != 0)
									value -= enemies[n].ranks[4] * value / 100;
								break;
							case 10:
								if (enemies[n].ranks[6] != 0)
									value -= enemies[n].ranks[6] * value / 100;
								break;
							}

							int damage;

							// Element 11 ignores the value built above and rolls damage from
							// power. It has a 1-in-(12 - phase/2) chance of 2.5 times while
							// ranks[5] is under 10; otherwise a 1-in-8 chance cuts damage to
							// a quarter.
							if (element == 11) {
								power += (5 - enemies[n].codeLevels[11]) * power * 5 / 100;

								// Element 11's random part also grows with stats[2]: power 60 and
								// stats[2] 120 give 20 + randomBelow(70).
								damage = power / 3 + StageRenderer.randomBelow(power + power * players[memberIndex].stats[2] / 720);

								if (StageRenderer.randomBelow(12 - gameState.phase / 2) == 3 && enemies[n].ranks[5] < 10) {
									damage = damage * 5 / 2;
								}
								else if (StageRenderer.randomBelow(8) == 1) {
									damage /= 4;
								}

								if (enemies[n].ranks[5] != 0) {
									damage -= enemies[n].ranks[5] * damage / 100;
								}

							}
							else
							{
								// Other elements land at 90-100 percent of value.
								damage = value * 9 / 10 + StageRenderer.randomBelow(value / 10);
							}

							if (damage <= 0) {
								damage = 1 + StageRenderer.randomBelow(2);
							}
							// The status rolls follow the same nibble order as the enemy branch,
							// but each also needs the matching enemy flags entry at 0 (flags[0]
							// for 1, [1] for 8, [2] for 4, 512 and 1024, [3] for 2, [5] for the
							// instant kill). All seven rolls stop after the first success.
							int inflicted = 0;
							int strength;
							// Phase 4 against codeLevels[4] of 2 gives 96 * 92 / 100 = 88, so at
							// strength 2 the roll passes when randomBelow(250) is below 88.
							if (((strength = SpellTable.entryTable[gameState.state][10] & 0xF) != 0) && (enemies[n].flags[0] == 0) && ((gameState.phase * 6 + 72) * leftOffsets[enemies[n].codeLevels[4]] / 100 > StageRenderer.randomBelow((4 - strength) * 65 + 120)))
							{
								inflicted = 1;
								enemies[n].matrixTotals[3] = 1;
							}

							if (((strength = (SpellTable.entryTable[gameState.state][10] & 0xF0) >> 4) != 0) && (enemies[n].flags[1] == 0) && (inflicted == 0) && ((gameState.phase * 6 + 72) * centerOffsets[enemies[n].codeLevels[5]] / 100 > StageRenderer.randomBelow((4 - strength) * 65 + 120)))
							{
								inflicted = 1;
								enemies[n].matrixTotals[3] = 8;
								enemies[n].matrixTotals[6] = (1 + StageRenderer.randomBelow(3));
							}

							if (((strength = (SpellTable.entryTable[gameState.state][10] & 0xF00) >> 8) != 0) && (enemies[n].flags[2] == 0) && (inflicted == 0) && ((gameState.phase * 6 + 78) * leftOffsets[enemies[n].codeLevels[6]] / 100 > StageRenderer.randomBelow((4 - strength) * 55 + 100)))
							{
								inflicted = 1;
								enemies[n].matrixTotals[3] = 4;
							}

							if (((strength = (SpellTable.entryTable[gameState.state][10] & 0xF000) >> 12) != 0) && (enemies[n].flags[3] == 0) && (inflicted == 0) && ((gameState.phase * 6 + 72) * centerOffsets[enemies[n].codeLevels[10]] / 100 > StageRenderer.randomBelow((4 - strength) * 65 + 130)))
							{
								inflicted = 1;
								enemies[n].matrixTotals[3] = 2;
							}

							if (((strength = (SpellTable.entryTable[gameState.state][10] & 0xF0000) >> 16) != 0) && (enemies[n].flags[5] == 0) && (inflicted == 0) && ((gameState.phase * 5 + 75) * resistTableC[enemies[n].codeLevels[10]] / 100 > StageRenderer.randomBelow((4 - strength) * 80 + 160)))
							{
								inflicted = 1;
								// This status sets damage to 9999 instead of writing a code to
								// matrixTotals[3].
								damage = 9999;
							}

							// This status also requires BattleEvents.isQueued for the unit index
							// plus 10.
							if (((strength = (SpellTable.entryTable[gameState.state][10] & 0xF00000) >> 20) != 0) && (enemies[n].flags[2] == 0) && (inflicted == 0) && (gameState.phase + 19 > StageRenderer.randomBelow((4 - strength) * 12 + 36 + enemies[n].ranks[7] / 2)) && (BattleEvents.isQueued(n + 10)))
							{
								inflicted = 1;
								enemies[n].matrixTotals[3] = 512;
							}

							if (((strength = (SpellTable.entryTable[gameState.state][10] & 0xF000000) >> 24) != 0) && (enemies[n].flags[2] == 0) && (inflicted == 0) && ((gameState.phase * 6 + 80) * resistTableC[enemies[n].codeLevels[6]] / 100 > StageRenderer.randomBelow((4 - strength) * 55 + 120)))
							{
								inflicted = 1;
								enemies[n].matrixTotals[3] = 1024;
							}

							// Enemies of typeId 5 or 6 take exactly 1 unless randomBelow(10)
							// returns 5 (element 11) or randomBelow(32) returns 12 (other
							// elements).
							if ((enemies[n].typeId == 5) || (enemies[n].typeId == 6)) {
								if ((element == 11) && (StageRenderer.randomBelow(10) != 5))
									damage = 1;

								if ((element != 11) && (StageRenderer.randomBelow(32) != 12)) {
									damage = 1;
								}

							}

							// The damage goes in negated with sound 24. A 9999 from the
							// instant-kill roll becomes -9999, which the enemy apply path treats
							// as an instant kill.
							enemies[n].matrixTotals[0] = 1;
							enemies[n].matrixTotals[1] = (damage * -1);
							enemies[n].matrixTotals[8] = 24;
						}
					}
					break;
				case 3:
					if (skillFlag == 0)
					{
						BattleEvents.setTargetsDefault(2);

						// Only bits 0-3 are read, so these buffs reach party indices 0-3 only.
						// Each case raises one ranks slot, clamps it to its own cap, and reports
						// the slot in matrixTotals[2].
						for (n = 0; n < 4; n++) {
							if ((battleState[1] & 1 << n) == 0)
							{
								continue;
							}
							switch (gameState.state) {
							default:
								break;
							case 66:
								players[n].ranks[5] += 16;

								if (players[n].ranks[5] > 30) {
									players[n].ranks[5] = 30;
								}

								players[n].matrixTotals[0] = 20;
								players[n].matrixTotals[2] = 4;
								break;
							// Spell 69 raises guard by phase + 3, capped at 30, and reports 7 in
							// matrixTotals[2].
							case 69:
								players[n].guard = ((short)(players[n].guard + (gameState.phase + 3)));

								if (players[n].guard > 30) {
									players[n].guard = 30;
								}

								players[n].matrixTotals[0] = 20;
								players[n].matrixTotals[2] = 7;
								break;
							case 70:
								players[n].ranks[0] += gameState.phase + 8;

								if (players[n].ranks[0] > 30) {
									players[n].ranks[0] = 30;
								}

								players[n].matrixTotals[0] = 20;
								players[n].matrixTotals[2] = 0;
								break;
							case 71:
								players[n].ranks[0] += (gameState.phase + 1) / 2 + 3;

								if (players[n].ranks[0] > 20) {
									players[n].ranks[0] = 20;
								}

								players[n].matrixTotals[0] = 20;
								players[n].matrixTotals[2] = 0;
								break;
							case 72:
								players[n].ranks[1] += gameState.phase + 8;

								if (players[n].ranks[1] > 30) {
									players[n].ranks[1] = 30;
								}

								players[n].matrixTotals[0] = 20;
								players[n].matrixTotals[2] = 1;
								break;
							case 73:
								players[n].ranks[1] += (gameState.phase + 1) / 2 + 3;

								if (players[n].ranks[1] > 20) {
									players[n].ranks[1] = 20;
								}

								players[n].matrixTotals[0] = 20;
								players[n].matrixTotals[2] = 1;
								break;
							case 74:
								players[n].ranks[2] += gameState.phase + 8;

								if (players[n].ranks[2] > 30) {
									players[n].ranks[2] = 30;
								}

								players[n].matrixTotals[0] = 20;
								players[n].matrixTotals[2] = 2;
								break;
							case 75:
								players[n].ranks[2] += (gameState.phase + 1) / 2 + 3;

								if (players[n].ranks[2] > 20) {
									players[n].ranks[2] = 20;
								}

								players[n].matrixTotals[0] = 20;
								players[n].matrixTotals[2] = 2;
								break;
							case 76:
								players[n].ranks[3] += gameState.phase + 8;

								if (players[n].ranks[3] > 16) {
									players[n].ranks[3] = 16;
								}

								players[n].matrixTotals[0] = 20;
								players[n].matrixTotals[2] = 3;
								break;
							case 77:
								players[n].ranks[3] += (gameState.phase + 1) / 2 + 3;

								if (players[n].ranks[3] > 30) {
									players[n].ranks[3] = 30;
								}

								players[n].matrixTotals[0] = 20;
								players[n].matrixTotals[2] = 3;
								break;
							case 85:
								players[n].ranks[0] += gameState.phase + 8;

								if (players[n].ranks[0] > 20) {
									players[n].ranks[0] = 20;
								}

								players[n].matrixTotals[0] = 20;
								players[n].matrixTotals[2] = 0;
								break;
							case 86:
								players[n].ranks[1] += gameState.phase + 8;

								if (players[n].ranks[1] > 20) {
									players[n].ranks[1] = 20;
								}

								players[n].matrixTotals[0] = 20;
								players[n].matrixTotals[2] = 1;
								break;
							case 87:
								players[n].ranks[2] += gameState.phase + 8;

								if (players[n].ranks[2] > 20) {
									players[n].ranks[2] = 20;
								}

								players[n].matrixTotals[0] = 20;
								players[n].matrixTotals[2] = 2;
								break;
							case 88:
								players[n].ranks[3] += gameState.phase + 8;

								if (players[n].ranks[3] > 30) {
									players[n].ranks[3] = 30;
								}

								players[n].matrixTotals[0] = 20;
								players[n].matrixTotals[2] = 3;
								break;
							case 96:
								players[n].ranks[6] += gameState.phase + 8;

								if (players[n].ranks[6] > 30) {
									players[n].ranks[6] = 30;
								}

								players[n].matrixTotals[0] = 20;
								players[n].matrixTotals[2] = 6;
								break;
							case 97:
								players[n].ranks[6] += (gameState.phase + 1) / 2 + 5;

								if (players[n].ranks[6] > 20) {
									players[n].ranks[6] = 20;
								}

								players[n].matrixTotals[0] = 20;
								players[n].matrixTotals[2] = 6;
								break;
							case 98:
								players[n].ranks[6] += gameState.phase + 8;

								if (players[n].ranks[6] > 20) {
									players[n].ranks[6] = 20;
								}

								players[n].matrixTotals[0] = 20;
								players[n].matrixTotals[2] = 6;
								break;
							// Spell 148 repeats spell 71's formula: half the rounded-up phase plus
							// 3, capped at 20.
							case 148:
								players[n].ranks[0] += (gameState.phase + 1) / 2 + 3;

								if (players[n].ranks[0] > 20) {
									players[n].ranks[0] = 20;
								}

								players[n].matrixTotals[0] = 20;
								players[n].matrixTotals[2] = 0;
							}
						}
					}
					else {
						// With the side flag set, flagged enemies get a cure (result 20, code 9)
						// unless slotIds[3] blocks it with result 12.
						BattleEvents.setTargetsDefault(0);

						for (n = 0; n < 16; n++) {
							if ((battleState[1] & 1 << n) == 0)
								continue;
							if (enemies[n].slotIds[3] > 0) {
								enemies[n].matrixTotals[0] = 12;
								enemies[n].matrixTotals[8] = 2;
								enemies[n].matrixTotals[1] = (enemies[n].matrixTotals[2] = 0);
							}
							else
							{
								enemies[n].matrixTotals[0] = 20;
								enemies[n].matrixTotals[2] = 9;
							}
						}
					}
					break;
				case 5:
					// Only spell 82 passes its phase as r. planPlayerAttacks then skips the
					// accuracy miss, adds a phase critical roll and raises hits by 7/6.
					planPlayerAttacks(memberIndex, gameState.state == 82 ? gameState.phase : 0);
					break;
				case 7:
					// Kind 7 splits the casting cost evenly among the flagged entries of the 12
					// party slots as result 7. A cost of 30 over three members gives each 10
					// spCurrent, and the remainder of the division is dropped.
					BattleEvents.setTargets(7, memberIndex);

					int count = 0;
					for (n = 0; n < 12; n++) {
						if ((battleState[1] & 1 << n) == 0) {
							continue;
						}
						count++;
					}

					// count is floored at 1 so an empty mask cannot divide by zero. With no
					// flagged entry the loop below writes nothing.
					if (count <= 0) {
						count = 1;
					}

					int share = gameState.counter / count;

					int ii = 0;
					while (ii < 12) {
						if ((battleState[1] & 1 << ii) == 0) {
							ii++;
						}
						else {
							players[ii].matrixTotals[0] = 7;
							players[ii].matrixTotals[2] = share;

							ii++;
						}
					}

					break;
				case 9:
					hitCount = gameState.phase;
					spawnSkillId = gameState.state;
					break;
				// Kinds 10, 11 and 12 queue cures on flagged party entries. They report 102 only
				// when none of the 12 bits is set.
				case 10:
					BattleEvents.setTargetsDefault(10);

					int untargeted = 0;
					for (n = 0; n < 12; n++) {
						if ((battleState[1] & 1 << n) == 0) {
							untargeted++;
						}
						else {
							players[n].matrixTotals[0] = 1;
							players[n].matrixTotals[4] = 1;
						}
					}

					if (untargeted == 12) {
						players[memberIndex].matrixTotals[0] = 102;
					}

					break;
				case 11:
					BattleEvents.setTargetsDefault(11);

					int unselected = 0;
					for (n = 0; n < 12; n++) {
						if ((battleState[1] & 1 << n) == 0) {
							unselected++;
						}
						else {
							players[n].matrixTotals[0] = 1;
							players[n].matrixTotals[4] = 2;
						}
					}

					if (unselected == 12) {
						players[memberIndex].matrixTotals[0] = 102;
					}

					break;
				case 12:
					BattleEvents.setTargetsDefault(12);

					int excluded = 0;
					for (n = 0; n < 12; n++) {
						if ((battleState[1] & 1 << n) == 0) {
							excluded++;
						}
						else {
							players[n].matrixTotals[0] = 1;
							players[n].matrixTotals[4] = 15;
						}
					}

					if (excluded == 12)
						players[memberIndex].matrixTotals[0] = 102;
					break;
				case 13:
					// slotIds[2] at 2 or more reports 102 before the attribute check.
					if (players[memberIndex].slotIds[2] >= 2) {
						players[memberIndex].matrixTotals[0] = 102;
					}
					else if ((players[memberIndex].scoreD[2] > 0) || (players[memberIndex].scoreD[3] > 0)) {
						// Result 10 needs the caster's scoreD[2] or scoreD[3] above 0. When
						// applied it raises slotIds[2] by one, capped at 2 by the check above.
						players[memberIndex].matrixTotals[0] = 10;
					}
					else
					{
						players[memberIndex].matrixTotals[0] = 102;
					}

					break;
				// Kind 14 gives result 11 to flagged members 0-3, setting the slotIds[3] block
				// when applied.
				case 14:
					BattleEvents.setTargetsDefault(2);
					for (n = 0; n < 4; n++) {
						if ((battleState[1] & 1 << n) == 0) {
							continue;
						}
						players[n].matrixTotals[0] = 11;
					}
					break;
				case 16:
					BattleEvents.setTargetsDefault(0);

					for (n = 0; n < 16; n++) {
						if ((battleState[1] & 1 << n) == 0) {
							continue;
						}
						// Each flagged enemy hears sound 2 and carries no damage. It gets result
						// 77 or 76, and 76 only queues event 14.
						enemies[n].matrixTotals[8] = 2;
						enemies[n].matrixTotals[1] = (enemies[n].matrixTotals[2] = 0);
						// threshold = 32 + 2 * (enemy level - caster level), floored at 18. Equal
						// levels at phase 5 succeed when randomBelow(32) is 12 or less. Story
						// battles and enemies with flags[3] set always get 76.
						int threshold = 32 + (enemies[n].level - players[memberIndex].level) * 2;
						if (threshold < 18) {
							threshold = 18;
						}
						if ((BattleController.storyFlag == 0) && (enemies[n].flags[3] == 0) && (gameState.phase + 7 >= StageRenderer.randomBelow(threshold))) {
							enemies[n].matrixTotals[0] = 77;
							enemies[n].matrixTotals[8] = 8;
						}
						else {
							enemies[n].matrixTotals[8] = 2;
							enemies[n].matrixTotals[0] = 76;
						}
					}
					break;
				case 101:
					// total = 17 * phase + power, capped at 500. It replaces GameState2.nextPiece
					// only when larger (result 120), and 121 otherwise. Phase 5 and power 100 give
					// 185.
					int total = gameState.phase * 17 + power;

					if (total > 500)
						total = 500;

					if (total > GameState2.nextPiece) {
						GameState2.nextPiece = (short)total;
						players[memberIndex].matrixTotals[0] = 120;
					}
					else {
						players[memberIndex].matrixTotals[0] = 121;
					}

					break;
				case 105:
					// Like kind 101 but with 55 per phase and nextPieceRot, and 122 for a raise.
					// Phase 5 and power 100 give 375.
					int totalRot = gameState.phase * 55 + power;
					if (totalRot > 500)
						totalRot = 500;

					if (totalRot > GameState2.nextPieceRot) {
						GameState2.nextPieceRot = (short)totalRot;
						players[memberIndex].matrixTotals[0] = 122;
					}
					else {
						players[memberIndex].matrixTotals[0] = 121;
					}

					break;
				}

				// A 102 result earns nothing; the else below pairs with the selectedIndex test.
				// When selectedIndex is 21 the slot's slotExp gains 2, capped at 10. Otherwise,
				// while skillUses is above 0, one use is spent and addSkillExp(slot, 2) runs.
				if (players[memberIndex].matrixTotals[0] != 102)
					if (GameState2.selectedIndex == 21) {
						players[memberIndex].slotExp[battleState[2]] += 2;

						if (players[memberIndex].slotExp[battleState[2]] > 10)
							players[memberIndex].slotExp[battleState[2]] = 10;
					}
					else if (players[memberIndex].skillUses > 0) {
						players[memberIndex].skillUses--;
						players[memberIndex].addSkillExp(battleState[2], 2);
					}
			}
		}
	}

  /**
   * Applies enemy unitIndex's pending result. mode 1 marks a counter or drain follow-up, which
   * hides the gain events 11 and 15 and adds effect 60 at the end.
   */
  private static void processUnit(int unitIndex, int mode)
  {
	// Captured before any case changes hp, so startGauge below animates from the old value to the
	// final one.
	int prevHp = enemies[unitIndex].knockoutTimer;	
	// As on the party side, matrixTotals[8] selects the sound and 0 plays none.
	if (enemies[unitIndex].matrixTotals[8] != 0) {
		SoundPlayer.playSe(enemies[unitIndex].matrixTotals[8]);
	}
	switch (enemies[unitIndex].matrixTotals[0])
	{
		case 1:
		{
	        boolean bb = false;
			// -9999 marks an instant kill
			if (enemies[unitIndex].matrixTotals[1] == -9999)
			{
		      // tileCounts[1] = 1 is the enemy's equivalent of the party's downed flag. Enemy
		      // queue entries are offset by 10, so unit 3 is removed as entry 13.
		      BattleEvents.addEvent(27, 1, unitIndex, 0);
		      enemies[unitIndex].knockoutTimer = 0;
		      BattleController.skipAnimation = true;
		      enemies[unitIndex].tileCounts[1] = 1;
		      enemies[unitIndex].statusBits = 0;
		      BattleEvents.removeQueued(unitIndex + 10);
			}
	        else if (enemies[unitIndex].matrixTotals[1] < 0)
	        {
	          // Only the first set flag of matrixTotals[3] is applied, in the order 0x8, 0x2, 0x1,
	          // 0x4, 0x200, 0x400. Reordering these branches changes which status wins when
	          // several bits are set.
	          if ((enemies[unitIndex].matrixTotals[3] & 0x8) != 0)
	          {
	            BattleEvents.addEvent(18, 1, unitIndex, 0);
	            enemies[unitIndex].statusBits |= 8;
	            // slotIds[1] is set together with status bit 0x8. The cure for value 15 resets
	            // it.
	            enemies[unitIndex].slotIds[1] = ((byte)enemies[unitIndex].matrixTotals[6]);
	            // Flag 0x8 also plays effect 40 with 2 and 0 as its arguments.
	            EffectManager.spawn(40, new IntRect(enemies[unitIndex].effectX, enemies[unitIndex].effectY, 0, 0), 2, 0);
	            bb = true;
	          }
	          else if ((enemies[unitIndex].matrixTotals[3] & 0x2) != 0)
	          {
	            BattleEvents.addEvent(20, 1, unitIndex, 0);
	            enemies[unitIndex].statusBits |= 2;
	            bb = true;
	          }
	          else if ((enemies[unitIndex].matrixTotals[3] & 0x1) != 0)
	          {
	            BattleEvents.addEvent(19, 1, unitIndex, 0);
	            enemies[unitIndex].statusBits |= 1;
	            bb = true;
	          }
	          else if ((enemies[unitIndex].matrixTotals[3] & 0x4) != 0)
	          {
	            BattleEvents.addEvent(42, 1, unitIndex, 0);
	            EffectManager.spawn(40, new IntRect(enemies[unitIndex].effectX, enemies[unitIndex].effectY, 0, 0), 2, 0);
	            enemies[unitIndex].statusBits |= 4;
	            bb = true;
	          }
	          else if ((enemies[unitIndex].matrixTotals[3] & 0x200) != 0)
	          {
	            BattleEvents.addEvent(37, 1, unitIndex, 0);
	            EffectManager.spawn(40, new IntRect(enemies[unitIndex].effectX, enemies[unitIndex].effectY, 0, 0), 2, 0);
	            BattleEvents.removeQueued(unitIndex + 10);
	          }
	          else if ((enemies[unitIndex].matrixTotals[3] & 0x400) != 0)
	          {
	            BattleEvents.addEvent(47, 1, unitIndex, 0);
	            if ((enemies[unitIndex].statusBits & 0xF) != 0) {
	              bb = true;
	            }
	            enemies[unitIndex].clearAllEffects();
	            EffectManager.spawn(40, new IntRect(enemies[unitIndex].effectX, enemies[unitIndex].effectY, 0, 0), 2, 0);
	          }
	          else
	          {
	            // A drain link of 1 shows event 25 and applies the attacking member's healing
	            // through resolvePartyMember(currentActor, 1).
	            if (enemies[unitIndex].matrixTotals[9] == 1) {
	              BattleEvents.addEvent(25, 1, unitIndex, enemies[unitIndex].matrixTotals[1]);
	              resolvePartyMember(currentActor, 1);
	            } else {
	              BattleEvents.addEvent(2, 1, unitIndex, enemies[unitIndex].matrixTotals[1]);
	            }
	          }
	          // The trigger fires once per enemy, and only while specialTriggered is set. After it
	          // fires, isGray stays true for this enemy.
	          if ((!enemies[unitIndex].isGray) && (specialTriggered))
	          {
	            enemies[unitIndex].isGray = specialTriggered;
	            BattleEvents.addEvent(44, unitIndex, 0, 0);
	            EffectManager.spawn(40, new IntRect(enemies[unitIndex].effectX, enemies[unitIndex].effectY, 0, 0), 2, 0);
	            bb = true;
	          }
	          // matrixTotals[1] is negative here, so this subtracts. hp is clamped to 0 on death.
	          enemies[unitIndex].knockoutTimer += enemies[unitIndex].matrixTotals[1];
	          if (enemies[unitIndex].knockoutTimer <= 0)
	          {
	            BattleController.skipAnimation = true;
	            enemies[unitIndex].tileCounts[1] = 1;
	            enemies[unitIndex].knockoutTimer = 0;
	            enemies[unitIndex].statusBits = 0;
	            BattleEvents.removeQueued(unitIndex + 10);
	          }
	          else if (bb)
	          {
	            // A status change reapplies modifiers and reloads the textures only when the enemy
	            // survived.
	            enemies[unitIndex].applyModifiers();
	            enemies[unitIndex].loadTextures(0);
	          }
	        }
	        // Healing results add up to maxHp, and event 11 is suppressed in mode 1.
	        if (enemies[unitIndex].matrixTotals[1] > 0)
	        {
	          if (mode == 0) {
	            BattleEvents.addEvent(11, 1, unitIndex, enemies[unitIndex].matrixTotals[1]);
	          }
	          enemies[unitIndex].knockoutTimer += enemies[unitIndex].matrixTotals[1];
	          if (enemies[unitIndex].knockoutTimer > enemies[unitIndex].maxHp) {
	            enemies[unitIndex].knockoutTimer = enemies[unitIndex].maxHp;
	          }
	        }
	        // Cure codes 1, 2 and 15 clear bit 0x1, bit 0x2, or all four low bits plus slotIds[1].
	        // Each cure reapplies modifiers and reloads textures.
	        if (enemies[unitIndex].matrixTotals[4] == 1)
	        {
	          BattleEvents.addEvent(21, 1, unitIndex, 0);
	          enemies[unitIndex].statusBits &= 0xFFFFFFFE;
	          enemies[unitIndex].applyModifiers();
	          enemies[unitIndex].loadTextures(0);
	        }
	        if (enemies[unitIndex].matrixTotals[4] == 2)
	        {
	          BattleEvents.addEvent(22, 1, unitIndex, 0);
	          enemies[unitIndex].statusBits &= 0xFFFFFFFD;
	          enemies[unitIndex].applyModifiers();
	          enemies[unitIndex].loadTextures(0);
	        }
	        if (enemies[unitIndex].matrixTotals[4] == 15)
	        {
	          BattleEvents.addEvent(23, 1, unitIndex, 0);
	          enemies[unitIndex].statusBits &= 0xFFFFFFF0;
	          enemies[unitIndex].slotIds[1] = 0;
	          enemies[unitIndex].applyModifiers();
	          enemies[unitIndex].loadTextures(0);
	        }
			break;
		}
		case 2:
		{
	        // Result 2 shows effect 42 at posY - 12 and queues event 5 with zeros only.
	        EffectManager.spawn(42, new IntRect(enemies[unitIndex].effectX, enemies[unitIndex].posY - 12, 0, 0));
	        BattleEvents.addEvent(5, 0, 0, 0);
			break;
		}
		// Result 3 shows effect 44, queues event 10 and starts effect 11 on the enemy.
		case 3:
		{
	        EffectManager.spawn(44, new IntRect(enemies[unitIndex].effectX, enemies[unitIndex].posY - 12, 0, 0));
	        BattleEvents.addEvent(10, 1, unitIndex, 0);
	        enemies[unitIndex].startEffect(11);
	        break;
		}
		case 4:
		{
	        // Result 4 subtracts its damage with effect 43 and event 9. Unlike result 1, a
	        // knockout here does not remove the queued action.
	        if (enemies[unitIndex].matrixTotals[1] < 0)
	        {
	          EffectManager.spawn(43, new IntRect(enemies[unitIndex].effectX, enemies[unitIndex].effectY, 0, 0));
	          BattleEvents.addEvent(9, 1, unitIndex, enemies[unitIndex].matrixTotals[1]);
	          enemies[unitIndex].knockoutTimer += enemies[unitIndex].matrixTotals[1];
	          if (enemies[unitIndex].knockoutTimer <= 0)
	          {
	            BattleController.skipAnimation = true;
	            enemies[unitIndex].tileCounts[1] = 1;
	           	enemies[unitIndex].statusBits = 0;
	            enemies[unitIndex].knockoutTimer = 0;
	          }
	        }
			break;
		}
		// Result 5 is the instant kill from the H roll in planPlayerAttacks. Writing -9999
		// afterwards makes the shared code below also play the -9999 popup and move the gauge to
		// 0.
		case 5:
		{
	        EffectManager.spawn(40, new IntRect(enemies[unitIndex].effectX, enemies[unitIndex].effectY, 0, 0), 1, 0);
	        BattleEvents.addEvent(45, 1, unitIndex, 0);
	        EffectManager.spawn(10, new IntRect(enemies[unitIndex].effectX, enemies[unitIndex].posY - 24, 0, 0), 2, 9999);
	        enemies[unitIndex].knockoutTimer = 0;
	        BattleController.skipAnimation = true;
	        enemies[unitIndex].tileCounts[1] = 1;
	        enemies[unitIndex].statusBits = 0;
	        BattleEvents.removeQueued(unitIndex + 10);
	        enemies[unitIndex].matrixTotals[1] = -9999;
			break;
		}
		case 6:
		{
	        // Rolled damage is written back into matrixTotals[1] so the shared effects and gauge
	        // after the switch show the rolled number. A non-negative roll is replaced by -(3 -
	        // randomBelow(3)).
	        int amount = enemies[unitIndex].matrixTotals[1] + StageRenderer.randomSigned(enemies[unitIndex].matrixTotals[7]);
	        if (amount >= 0) {
	          amount = -(3 - StageRenderer.randomBelow(3));
	        }
	        enemies[unitIndex].matrixTotals[1] = amount;
	        enemies[unitIndex].knockoutTimer += enemies[unitIndex].matrixTotals[1];
	        if (enemies[unitIndex].knockoutTimer <= 0)
	        {
	          BattleController.skipAnimation = true;
	          enemies[unitIndex].tileCounts[1] = 1;
	          enemies[unitIndex].knockoutTimer = 0;
	          enemies[unitIndex].statusBits = 0;
	          BattleEvents.removeQueued(unitIndex + 10);
	        }
	        break;
		}
		case 7:
		{
			if (enemies[unitIndex].matrixTotals[2] > 0) {
	          if (mode == 0) {
	            BattleEvents.addEvent(15, 1, unitIndex, enemies[unitIndex].matrixTotals[2]);
	          }
	          // Adds 2 regardless of the size of matrixTotals[2]. mode only controls whether the
	          // event is emitted.
	          enemies[unitIndex].poisonTimer += 2;
	        }
			break;
		}
		// Result 8 revives or heals, caps at maxHp and calls restore. It is used by enemy skill
		// kind 1.
		case 8:
		{
			if (enemies[unitIndex].matrixTotals[1] > 0) {
	            BattleEvents.addEvent(16, 1, unitIndex, 0);
	            enemies[unitIndex].knockoutTimer += enemies[unitIndex].matrixTotals[1];
	            if (enemies[unitIndex].knockoutTimer > enemies[unitIndex].maxHp) {
	              enemies[unitIndex].knockoutTimer = enemies[unitIndex].maxHp;
	            }
	            enemies[unitIndex].restore();
	        }
			break;
		}
		// A drain link of 2 shows event 26 and applies the party actor's gain as a counter before
		// this enemy's poisonTimer is lowered.
		case 9:
		{
	        if (enemies[unitIndex].matrixTotals[9] == 2)
	        {
	          BattleEvents.addEvent(26, 1, unitIndex, enemies[unitIndex].matrixTotals[2]);
	          resolvePartyMember(currentActor, 1);
	        }
	        if (enemies[unitIndex].matrixTotals[2] < 0)
	        {
	          CombatUnit localGp4 = enemies[unitIndex];
	          // poisonTimer drops by one per call and is floored at 0.
	          localGp4.poisonTimer -= 1;
	          if (enemies[unitIndex].poisonTimer < 0) {
	            enemies[unitIndex].poisonTimer = 0;
	          }
	        }
			break;
		}
		// Result 10 raises slotIds[2], which makes the enemy's next planned attack far likelier to
		// be critical.
		case 10:
		{
	        BattleEvents.addEvent(34, 1, unitIndex, 0);
	        enemies[unitIndex].slotIds[2] += 1;
			break;
		}
		// Result 11 sets slotIds[3], which turns the next hostile spell against this enemy into
		// result 12.
		case 11:
		{
	        BattleEvents.addEvent(35, 1, unitIndex, 0);
	        enemies[unitIndex].slotIds[3] = 1;
			break;
		}
		// Result 12 clears slotIds[3] and shows effect 10 with zero arguments.
		case 12:
		{
	        BattleEvents.addEvent(36, 1, unitIndex, 0);
	        enemies[unitIndex].slotIds[3] = 0;
	        EffectManager.spawn(10, new IntRect(enemies[unitIndex].effectX, enemies[unitIndex].posY - 24, 0, 0), 0, 0);
			break;
		}
		// Result 15 is what typeId 17 enemies receive: effect 44, event 46 and effect 11 on the
		// enemy, with no damage.
		case 15:
		{
	        EffectManager.spawn(44, new IntRect(enemies[unitIndex].effectX, enemies[unitIndex].posY - 12, 0, 0));
	        BattleEvents.addEvent(46, 1, unitIndex, 0);
	        enemies[unitIndex].startEffect(11);
			break;
		}
		case 20:
		{
	        // A reported value is zeroed, as is 9 after the status clear. This keeps the
	        // matrixTotals[2] effects after the switch from firing for it.
	        if (enemies[unitIndex].matrixTotals[2] <= 7)
	        {
	          BattleEvents.addEvent(31, 1, unitIndex, enemies[unitIndex].matrixTotals[2]);
	          enemies[unitIndex].matrixTotals[2] = 0;
	        }
	        else if (enemies[unitIndex].matrixTotals[2] == 9)
	        {
	          enemies[unitIndex].matrixTotals[2] = 0;
	          boolean bh = enemies[unitIndex].cureAilments();
	          if (bh) {
	            BattleEvents.addEvent(32, 1, unitIndex, 0);
	          }
	        }
	        if (enemies[unitIndex].matrixTotals[1] > 0)
	        {
	          enemies[unitIndex].knockoutTimer += enemies[unitIndex].matrixTotals[1];
	          if (enemies[unitIndex].knockoutTimer > enemies[unitIndex].maxHp) {
	            enemies[unitIndex].knockoutTimer = enemies[unitIndex].maxHp;
	          }
	        }
	        break;
		}
		// Result 76 only queues event 14.
		case 76:
		{
	        BattleEvents.addEvent(14, 0, 0, 0);
			break;
		}
		// Result 77 sets slotIds[4] with effect 43 and event 49. It changes matrix[0][0] to 5 only
		// when that entry is already nonzero.
		case 77:
		{
	        EffectManager.spawn(43, new IntRect(enemies[unitIndex].effectX, enemies[unitIndex].effectY, 0, 0));
	        BattleEvents.addEvent(49, 1, unitIndex, 0);
	        enemies[unitIndex].slotIds[4] = 1;
	        if (enemies[unitIndex].matrix[0][0] != 0) {
	          enemies[unitIndex].matrix[0][0] = 5;
	        }
	        break;
		}
		// Results 97-99 set styleIndex to 1, 0 and 2, reload the textures and queue event 52.
		case 97:
		{
	        enemies[unitIndex].styleIndex = 1;
	        enemies[unitIndex].loadTextures(0);
	        BattleEvents.addEvent(52, 1, unitIndex, 0);
			break;
		}
		case 98:
		{
	        enemies[unitIndex].styleIndex = 0;
	        enemies[unitIndex].loadTextures(0);
	        BattleEvents.addEvent(52, 1, unitIndex, 0);
			break;
		}
		case 99:
		{
	        enemies[unitIndex].styleIndex = 2;
	        enemies[unitIndex].loadTextures(0);
	        BattleEvents.addEvent(52, 1, unitIndex, 0);
			break;
		}
	}
	// These effects run for every case and depend only on the signs of matrixTotals[1] and [2]
	// after the switch. Cases that change those values change what is shown here.
	if (enemies[unitIndex].matrixTotals[1] < 0)
	{
		// A loss starts effect 10 on the enemy. The popup uses 2 as its third argument for -9999
		// and 0 otherwise.
		enemies[unitIndex].startEffect(10);
        EffectManager.spawn(10, new IntRect(enemies[unitIndex].effectX, enemies[unitIndex].posY - 24, 0, 0), enemies[unitIndex].matrixTotals[1] == -9999 ? 2 : 0, enemies[unitIndex].matrixTotals[1]);
    }
	if (enemies[unitIndex].matrixTotals[1] > 0) {
      EffectManager.spawn(10, new IntRect(enemies[unitIndex].effectX, enemies[unitIndex].posY - 24, 0, 0), 4, enemies[unitIndex].matrixTotals[1]);
    }
    if (enemies[unitIndex].matrixTotals[2] < 0)
    {
      enemies[unitIndex].startEffect(10);
      // Losses reported through matrixTotals[2] appear at posY - 42, above the hit point popup.
      EffectManager.spawn(10, new IntRect(enemies[unitIndex].effectX, enemies[unitIndex].posY - 42, 0, 0), 7, enemies[unitIndex].matrixTotals[2]);
    }
    if (enemies[unitIndex].matrixTotals[2] > 0) {
      EffectManager.spawn(10, new IntRect(enemies[unitIndex].effectX, enemies[unitIndex].posY - 24, 0, 0), 3, enemies[unitIndex].matrixTotals[2]);
    }
	// The gauge moves only for an hp delta. Changes carried in matrixTotals[2] do not move it.
	if (enemies[unitIndex].matrixTotals[1] != 0) {
      enemies[unitIndex].startGauge(prevHp, enemies[unitIndex].knockoutTimer);
    }
	// Counter follow-ups get effect 60 sized to half the enemy's box.
	if (mode == 1) {
      EffectManager.spawn(60, new IntRect(enemies[unitIndex].effectX, enemies[unitIndex].effectY, enemies[unitIndex].boxWidth / 2, enemies[unitIndex].boxHeight / 2), 0, 0);
    }
  }

  /** スキル102を持つキャラのスキル値を上げる  */
  private static void planSkillBoost(int aCharacterIndex) {
    
    // Only a member who knows spell 102 qualifies, and only the first of the 12 tiles holding it
    // gains experience.
    if (players[aCharacterIndex].spellLevel(102) > 0) {
      int k;
      int l = -1;
      for (k = 0; k < 12; k++) {
        if (players[aCharacterIndex].tiles[k].state == 102) {
          l = k;
          break;
        }
      }
      
      if (l != -1) {
        // The gain starts at 4. A member whose slotAux[0] is 75 starts higher by level: 7 below
        // 20, 8 from 20, 9 from 40, 10 from 60 and 11 from 100.
        int m = 4;
        if (players[aCharacterIndex].slotAux[0] == 75) {
          if (players[aCharacterIndex].level >= 100) {
            m = 11;
          } else if (players[aCharacterIndex].level >= 60) {
            m = 10;
          } else if (players[aCharacterIndex].level >= 40) {
            m = 9;
          } else if (players[aCharacterIndex].level >= 20) {
            m = 8;
          } else {
            m = 7;
          }
        }
        // Mood 2 adds 1 and mood 4 adds 2. Mood 1 adds 1 only on an even combo, and mood 3 adds 2
        // on even and 1 on odd. slotAux[0] 75 at level 45 with mood 3 and an odd combo gives 10.
        switch (players[aCharacterIndex].mood) {
          case 1: {
            if (GameState2.combo % 2 == 0) {
              m++;
            }
            break;
          }
          case 2: {
            m++;
            break;
          }
          case 3: {
            if (GameState2.combo % 2 == 0) {
              m += 2;
            } else {
              m++;
            }
            break;
          }
          case 4: {
            m += 2;
            break;
          }
        }
        players[aCharacterIndex].addSkillExp(l, m);
      }
    }
  }
  
  /** プレイヤーの攻撃結果を対象の敵ごとに決める  */
  private static void planPlayerAttacks(int aCharacterIndex, int r) {
    
    /** ターゲマーク選定  */
    BattleEvents.setTargetsDefault(0);
    
    // A is a percent multiplier on damage: 100 in formation 0 and 92 otherwise. It drops by 5
    // after each target, so three targets in formation 0 get 100, 95 and 90 percent.
    int A = 100;
    if (players[aCharacterIndex].formation == 0) {
      A = 100;
    } else {
      A = 92;
    }
    
    
    // D stays -1 until a weapon special triggers, and every target iteration ends by setting it to
    // 0. Only the first processed target can therefore trigger a special.
    int D = -1;
    boolean B = true;
    int C = 0;
    
    int F = 0;
    
    // Bit t of battleState[1] marks slot t as targeted. Slots whose presence is 0 or below are
    // skipped too.
    for (int t = 0; t < 16; t++) {
      // Empty slots (presence 0 or less) are skipped even when their bit is set, and they do not
      // use up any of A's steps.
      B = true;
      if (enemies[t].presence <= 0) {
        B = false;
      }
      if (((1 << t) & battleState[1]) == 0) {
        B = false;
      }
      if ( ! B) {
        continue;
      }
      
      // C is the accuracy range: the attack misses when scoreD[0] is below randomBelow(C). It is
      // 1001 by default, 1009 for weaponType 2 and 1004 for weaponType 4.
      C = 1001;
      if (players[aCharacterIndex].weaponType == 2) {
        C = 1009;
      } else if (players[aCharacterIndex].weaponType == 4) {
        C = 1004;
      }
      
      // typeId 5 takes 9/8 of scoreB[1] as defense and typeId 6 takes 5/4. All others scale it by
      // triggerFramesA at the attacker's stance, so scoreB[1] 80 at stance 1 gives 59.
      if (enemies[t].typeId == 5) {
        F = enemies[t].scoreB[1] * 9 / 8;
      } else if (enemies[t].typeId == 6) {
        F = enemies[t].scoreB[1] * 5 / 4;
      } else if (enemies[t].typeId == 0) {
        F = enemies[t].scoreB[1] * triggerFramesA[players[aCharacterIndex].stance] / 100;
      } else {
        F = enemies[t].scoreB[1] * triggerFramesA[players[aCharacterIndex].stance] / 100;
      }
      
      // G is used as an index into levelFrameTable, so the bonus cap of 24 must match its width.
      // With no weapon (slotAux[0] == 0), G is 0.
      int G = players[aCharacterIndex].equipSlots[players[aCharacterIndex].weaponType];
      // The bonus level is added only when the weapon type matches bonusJob, and the cap of 24
      // applies only on that path.
      if (players[aCharacterIndex].weaponType == players[aCharacterIndex].bonusJob) {
        G += players[aCharacterIndex].bonusLevel;
        if (G > 24) {
          G = 24;
        }
      }
      if (players[aCharacterIndex].slotAux[0] == 0) {
        G = 0;
      }
      
      /** 特殊攻撃の発動判定用  */
      int rate = 0;
      int rateLevel = 0;
      int rateOddsValue = 0;
      // Column 15 of the weapon's intGrid row (1 or 2) picks the special kind. It fires when
      // randomBelow(96 - 2G + specialGauge, or 120 - 2G + specialGauge) is below aptitude[1] * 2.
      // G 5, gauge 10 and aptitude 8 pass when randomBelow(96) is below 16.
      if (GameTextData.intGrid[players[aCharacterIndex].slotAux[0]][15] == 1) {
        rateLevel = 96 - G * 2 + players[aCharacterIndex].specialGauge;
        rateOddsValue = players[aCharacterIndex].aptitude[1] * 2;
        rate = 1;
      } else if (GameTextData.intGrid[players[aCharacterIndex].slotAux[0]][15] == 2) {
        rateLevel = 120 - G * 2 + players[aCharacterIndex].specialGauge;
        rateOddsValue = players[aCharacterIndex].aptitude[1] * 2;
        rate = 2;
      }
      
      // An enemy with slotIds[0] above 0 counters more often.
      int counterAttackRisk = 1000;
      if (enemies[t].slotIds[0] > 0) {
        counterAttackRisk = 880;
      }
      
      int H = players[aCharacterIndex].scoreD[3];
      // codeLevels[8] = 3 is neutral, and each point below it adds a quarter of H. Example: H 40,
      // codeLevels[8] 1 gives 60. At 11 or more, H is 0.
      H += (3 - enemies[t].codeLevels[8]) * H * 6 / 24;
      if (enemies[t].codeLevels[8] >= 11) {
        H = 0;
      }
      
      int I = 1090;
      if (players[aCharacterIndex].slotIds[2] == 1) {
        I = 720;
      }
      if (players[aCharacterIndex].slotIds[2] == 2) {
        I = 320;
      }
      
      // J is the denominator for u = 4. Each point of slotIds[5] makes u = 4 more likely.
      // slotIds[2] 1 or 2 replaces J outright.
      int J = 1100 - players[aCharacterIndex].slotIds[5] * 4;
      if (players[aCharacterIndex].slotIds[2] == 1) {
        J = 540;
      }
      if (players[aCharacterIndex].slotIds[2] == 2) {
        J = players[aCharacterIndex].scoreD[2] * 9 / 8;
      }
      // For weaponType 0 with a weapon equipped, typeId 5 and typeId 6 targets lower J by 120 and
      // 100, which raises the critical chance.
      if (players[aCharacterIndex].slotIds[2] == 0 && enemies[t].typeId == 5 && players[aCharacterIndex].weaponType == 0 && players[aCharacterIndex].slotAux[0] > 0) {
        J -= 120;
      }
      if (players[aCharacterIndex].slotIds[2] == 0 && enemies[t].typeId == 6 && players[aCharacterIndex].weaponType == 0 && players[aCharacterIndex].slotAux[0] > 0) {
        J -= 100;
      }
      
      //結果の種類(u)と演出(k)を決める
      int k = 0;
      int u = 0;
      // Order sets priority: the first branch that passes decides u. scoreD[0] == 0 and boss stages
      // always give u = 2, and kind 17 always gives u = 15. Only u = 2 can be rerolled below.
      if (players[aCharacterIndex].scoreD[0] == 0) {
        k = 2;
        u = 2;
      } else if (enemies[t].typeId == 17) {
        k = 31;
        u = 15;
      } else if (BattleController.isBossStage) {
        k = 2;
        u = 2;
      } else if (players[aCharacterIndex].scoreD[2] > StageRenderer.randomBelow(J) && battleState[0] != 6) {
        // A critical (result 4) cuts defense to a fifth. Command 6 cannot produce it.
        k = 8;
        u = 4;
        F = F / 5;
      } else if (H > StageRenderer.randomBelow(I) && battleState[0] != 6 && enemies[t].flags[4] == 0) {
        // Result 5 is the instant kill applied by processUnit(int,int). It needs the enemy's
        // flags[4] at 0 and is not available to command 6.
        k = 24;
        u = 5;
      } else if (rate == 1 && StageRenderer.randomBelow(rateLevel) < rateOddsValue && D == -1) {
        // The special counts as a plain hit (result 1). Its drain is worked out after damage, from
        // D.
        D = 1;
        k = 24;
        u = 1;
      } else if (rate == 2 && StageRenderer.randomBelow(rateLevel) < rateOddsValue && D == -1) {
        D = 2;
        k = 24;
        u = 1;
      } else if (players[aCharacterIndex].scoreD[0] < StageRenderer.randomBelow(C) && r == 0) {
        // The accuracy miss applies only when r is 0, so phased skills never miss this way.
        k = 2;
        u = 2;
      } else if (enemies[t].scoreD[1] > StageRenderer.randomBelow(counterAttackRisk)) {
        // The enemy evades (result 3) when its scoreD[1] beats randomBelow(counterAttackRisk).
        k = 31;
        u = 3;
      } else if (r > 0 && r <= 9 && StageRenderer.randomBelow(39 - r * 3) < 8) {
        // With r 1-9 the chance is 8 in (39 - 3r). r 5 passes when randomBelow(24) is below 8, and
        // the critical cuts defense to a third.
        k = 8;
        u = 4;
        F = F / 3;
      } else {
        k = 24;
        u = 1;
      }
      
      // Command 6 gives a miss a further chance to become a hit when randomBelow(2) returns 0.
      if (u == 2 && battleState[0] == 6 && StageRenderer.randomBelow(2) == 0) {
        k = 24;
        u = 1;
      }
      
      // Turns some u = 2 results into hits: 3 in 4 from scoreD[0] 990, 1 in 2 from 960, 1 in 3 from
      // 930. This applies even to the forced u = 2 results above.
      if (u == 2) {
        if (players[aCharacterIndex].scoreD[0] >= 990) {
          if (StageRenderer.randomBelow(4) != 1) {
            k = 24;
            u = 1;
          }
        } else if (players[aCharacterIndex].scoreD[0] >= 960) {
          if (StageRenderer.randomBelow(2) == 1) {
            k = 24;
            u = 1;
          }
        } else if (players[aCharacterIndex].scoreD[0] >= 930) {
          if (StageRenderer.randomBelow(3) == 1) {
            k = 24;
            u = 1;
          }
        }
      }
      
      //回避
      if (players[aCharacterIndex].evadeCount > 0 && players[aCharacterIndex].scoreD[0] > 0) {
        // While evadeCount is above 0, each attack spends one and turns a miss into a hit. When it
        // is 0, a miss by a member with high scoreD[0] grants 7, 5 or 3 future hits at 960, 880 or
        // 750 and up; 900 grants 5.
        players[aCharacterIndex].evadeCount--;
        if (players[aCharacterIndex].evadeCount < 0) {
          players[aCharacterIndex].evadeCount = 0;
        }
        if (u == 2) {
          k = 24;
          u = 1;
        }
      } else if (u == 2) {
        if (players[aCharacterIndex].scoreD[0] >= 960) {
          players[aCharacterIndex].evadeCount = 7;
        } else if (players[aCharacterIndex].scoreD[0] >= 880) {
          players[aCharacterIndex].evadeCount = 5;
        } else if (players[aCharacterIndex].scoreD[0] >= 750) {
          players[aCharacterIndex].evadeCount = 3;
        }
      }
      
      //基本ダメージ
      int E = 0;
      // The random part is a random value below scoreB[0] / 11, with that range kept between 3 and
      // 32. scoreB[0] 180 gives 160 plus randomBelow(16), which weaponType 0 at grade 8 scales by
      // 125 percent before A and defense.
      int E2 = players[aCharacterIndex].scoreB[0] / 11;
      if (E2 < 3) {
        E2 = 3;
      }
      if (E2 > 32) {
        E2 = 32;
      }
      E2 = StageRenderer.randomBelow(E2);
      E += players[aCharacterIndex].scoreB[0] * 8 / 9;
      E += E2;
      E = E * levelFrameTable[players[aCharacterIndex].weaponType][G] / 100;
      E = E * A / 100;
      E -= F;
      
      // A result of 0 or less is replaced by 1 or 2, so later percentage cuts never start from
      // zero.
      if (E <= 0) {
        E = StageRenderer.randomBelow(2) + 1;
      }
      
      
      
      
      
      // Criticals deal 7/4 plus up to a sixteenth more for weaponType 2, and 5/4 otherwise.
      if (u == 4) {
        if (players[aCharacterIndex].weaponType == 2) {
          int x = E * 7 / 4;
          E = x + StageRenderer.randomBelow(E / 16);
        } else {
          E = E * 5 / 4;
        }
      }
      
      
      // weaponType 6 turns misses into hits at 6/7 damage, and evasions into hits at 5/6 when
      // guard is nonzero, before rerolling E.
      if (players[aCharacterIndex].weaponType == 6) {
        
        if (u == 2) {
          u = 1;
          E = E * 6 / 7;
        }
        if (u == 3 && players[aCharacterIndex].guard != 0) {
          u = 1;
          E = E * 5 / 6;
        }
        
        // This path replaces E with a random value. Example: x = 90, scoreD[0] = 320, G = 5 gives
        // over 200 and C 840, so E falls in 18..92. C is reused here, which works because it is
        // reset at the top of every pass.
        int x = (6 - enemies[t].codeLevels[9]) * E / 9 + E;
        
        // over is how far scoreD[0] exceeds 120, floored at 0. It raises the guaranteed base and
        // narrows the random part.
        int over = players[aCharacterIndex].scoreD[0] - 120;
        if (over < 0) {
          over = 0;
        }
        C = 1020 - over + G * 4;
        
        int base = over * x / 1000;
        E = StageRenderer.randomBelow(x * C / 1000) + base;
        
        // typeId 17 still yields result 15 here. scoreD[0] 0 or a boss stage forces 1 damage, and
        // the planner sound is set to 0 except for typeId 17.
        if (enemies[t].typeId == 17) {
          u = 15;
          k = 31;
        } else if (players[aCharacterIndex].scoreD[0] == 0) {
          E = 1;
          k = 0;
        } else if (BattleController.isBossStage) {
          E = 1;
          k = 0;
        } else {
          k = 0;
        }
        
      }
      
      
      
      
      
      
      // Mood scales physical damage by 105, 102, 98 and 95 percent for moods 0, 1, 3 and 4, the
      // reverse of the scaling processUnit applies to spell power.
      switch (players[aCharacterIndex].mood) {
        case 0: {
          E = E * 105 / 100;
          break;
        }
        case 1: {
          E = E * 102 / 100;
          break;
        }
        case 3: {
          E = E * 98 / 100;
          break;
        }
        case 4: {
          E = E * 95 / 100;
          break;
        }
      }
      
      // Plain hits on typeId 5 keep 4/5 of their damage and on typeId 6 keep 2/3.
      if (u == 1 && enemies[t].typeId == 5) {
        E = E * 4 / 5;
      }
      if (u == 1 && enemies[t].typeId == 6) {
        E = E * 2 / 3;
      }
      
      // The target's slotIds[0] and command 6 each cut damage to 4/9, and they stack.
      if (enemies[t].slotIds[0] > 0) {
        E = E * 4 / 9;
      }
      if (battleState[0] == 6) {
        E = E * 4 / 9;
      }
      // Phased skills (r 1-9) add 7/6 to plain hits. With r 0, a raised slotIds[2] adds 7/6 to any
      // result.
      if (r > 0 && r <= 9 && u == 1) {
        E = E * 7 / 6;
      }
      if (r == 0 && players[aCharacterIndex].slotIds[2] > 0) {
        E = E * 7 / 6;
      }
      // battleResultType 1, or a sealed enemy, turns an evasion into a plain hit.
      if (BattleController.battleResultType == 1 && u == 3) {
        u = 1;
        k = 24;
      }
      if (enemies[t].isSealed() && u == 3) {
        u = 1;
        k = 24;
      }
      // Stance 0 adds up to a twenty-fourth of E at random and stance 2 removes up to as much.
      if (players[aCharacterIndex].stance == 0) {
        E += StageRenderer.randomBelow(E / 24);
      }
      if (players[aCharacterIndex].stance == 2) {
        E -= StageRenderer.randomBelow(E / 24);
      }
      
      //属性(1-4)による増減、または状態異常(5-8)の付与
      if ((u == 1 || u == 4) && players[aCharacterIndex].element > 0 && players[aCharacterIndex].element <= 4) {
        // Elements 1-4 compare the enemy's codeLevels at element - 1 against 7. Level 4 adds 3/11,
        // so 110 becomes 140, and level 9 removes 2/12, so 110 becomes 92. The element is kept in
        // matrixTotals[5] for spawnEffects.
        int h = players[aCharacterIndex].element - 1;
        if (enemies[t].codeLevels[h] < 7) {
          E += (7 - enemies[t].codeLevels[h]) * E / 11;
        } else if (enemies[t].codeLevels[h] > 7) {
          E -= (enemies[t].codeLevels[h] - 7) * E / 12;
        }
        enemies[t].matrixTotals[5] = h + 1;
      } else if (u == 1 && players[aCharacterIndex].element > 4) {
        // Elements 5-8 roll a status instead, with v = 1.5 * G + 3 * (11 - resistance). G 6
        // against resistance 5 gives 27, which succeeds when randomBelow(260 - 5 * aptitude[0]) is
        // below it. Element 8 reads codeLevels[3].
        int h = players[aCharacterIndex].element - 1;
        int v = 0;
        if (h == 4) {
          v = G * 3 / 2 + (11 - enemies[t].codeLevels[4]) * 3;
          if (StageRenderer.randomBelow(260 - players[aCharacterIndex].aptitude[0] * 5) < v && enemies[t].flags[0] == 0) {
            enemies[t].matrixTotals[3] = 1;
          }
        } else if (h == 5) {
          v = G * 3 / 2 + (11 - enemies[t].codeLevels[5]) * 3;
          if (StageRenderer.randomBelow(300 - players[aCharacterIndex].aptitude[0] * 5) < v && enemies[t].flags[1] == 0) {
            enemies[t].matrixTotals[3] = 8;
            enemies[t].matrixTotals[6] = StageRenderer.randomBelow(2) + 1;
          }
        } else if (h == 6) {
          v = G * 3 / 2 + (11 - enemies[t].codeLevels[6]) * 3;
          if (StageRenderer.randomBelow(260 - players[aCharacterIndex].aptitude[0] * 5) < v && enemies[t].flags[2] == 0) {
            enemies[t].matrixTotals[3] = 4;
          }
        } else if (h == 7) {
          v = G * 3 / 2 + (11 - enemies[t].codeLevels[3]) * 3;
          if (StageRenderer.randomBelow(300 - players[aCharacterIndex].aptitude[0] * 5) < v && enemies[t].flags[3] == 0) {
            enemies[t].matrixTotals[3] = 2;
          }
        }
        
      }
      
      
      
      
      
      //特殊攻撃の吸収量
      if (D == 1 && u == 1 && E > 0) {
        // A type-1 special drains hit points. R works out to 2G + level / 8 + 32, so G 4 at level
        // 16 gives 42. A weapon value of 60 less a roll of 5 and turn 3 leaves 52, and 52 * 42 /
        // 100 = 21 goes to the attacker as result 1.
        players[aCharacterIndex].specialGauge += 14 - G / 4;
        int R = G * 2 + 2 + (players[aCharacterIndex].level / 8 + 1) + 25 + 4;
        int S = GameTextData.intGrid[players[aCharacterIndex].slotAux[0]][16];
        S -= StageRenderer.randomBelow(S / 6) + BattleController.turn;
        if (S < 15) {
          S = 15;
        }
        S = S * R / 100;
        S += StageRenderer.randomSigned(S / 8);
        if (S < 8) {
          S = 8 + StageRenderer.randomSigned(3);
        }
        players[aCharacterIndex].matrixTotals[8] = 0x1B;
        players[aCharacterIndex].matrixTotals[0] = 1;
        players[aCharacterIndex].matrixTotals[1] = S;
        enemies[t].matrixTotals[9] = 1;
      } else if (D == 2 && u == 1 && E > 0 && enemies[t].poisonTimer > 0) {
        // A type-2 special needs the enemy's poisonTimer above 0. It takes S from the enemy
        // through matrixTotals[2] with link 2, gives the attacker result 7 with S, and turns the
        // enemy's result into 9.
        players[aCharacterIndex].specialGauge += 24 - G / 3;
        int R = G * 2 + 2 + (players[aCharacterIndex].level / 8 + 1) + 25 + 4;
        int S = GameTextData.intGrid[players[aCharacterIndex].slotAux[0]][16];
        S -= StageRenderer.randomBelow(S / 4) + BattleController.turn;
        if (S < 10) {
          S = 10;
        }
        S = S * R / 100;
        S += StageRenderer.randomSigned(S / 8);
        if (S < 5) {
          S = StageRenderer.randomBelow(4) + 1;
        }
        players[aCharacterIndex].matrixTotals[8] = 0x1B;
        players[aCharacterIndex].matrixTotals[0] = 7;
        players[aCharacterIndex].matrixTotals[1] = players[aCharacterIndex].matrixTotals[2] = S;
        enemies[t].matrixTotals[2] = S * -1;
        enemies[t].matrixTotals[9] = 2;
        u = 9;
      }
      
      
      
      
      
      
      // The last floor keeps any damage written below at 1 or more.
      if (E <= 0) {
        E = StageRenderer.randomBelow(2) + 1;
      }
      
      
      
      
      
      
      // Results 2, 3, 5 and 15 carry no damage. The others store E negated with the sound chosen
      // above.
      enemies[t].matrixTotals[0] = u;
      enemies[t].matrixTotals[1] = E * -1;
      if (u == 2 || u == 5 || u == 3 || u == 15) {
        enemies[t].matrixTotals[1] = 0;
      }
      
      enemies[t].matrixTotals[8] = k;
      A -= 5;
      
      if (u == 1 || u == 4) {
        // An enemy with critBonus 1 may strike back after a damaging hit without a drain link. The
        // chance is resist * 5 + 5 in 100, so resist 3 gives 20. matrixTotals[10] stores attacker
        // + 1, so 0 means no counter.
        if (enemies[t].matrixTotals[9] == 0 && E > 0 && battleState[0] != 6 && enemies[t].critBonus == 1) {
          if (StageRenderer.randomBelow(100) < enemies[t].resist * 5 + 5) {
            enemies[t].matrixTotals[10] = aCharacterIndex + 1;
          }
        }
      }
      if (u == 1 || u == 4) {
        // Every plain or critical hit adds 2 to the special gauge, which makes the next special
        // roll harder.
        players[aCharacterIndex].specialGauge += 2;
      }
      
      // Clearing slotIds[2] here means the I, J and damage effects of slotIds[2] reach only the
      // first processed target.
      if (players[aCharacterIndex].slotIds[2] > 0) {
        players[aCharacterIndex].slotIds[2] = 0;
      }
      D = 0;
    }
  }
  
  
  /** 敵の攻撃結果を対象のプレイヤーごとに決める  */
  private static void planEnemyAttacks(int enemyIndex, int r) {
    
    /** ターゲマーク選定  */
    BattleEvents.setTargetsDefault(1);
    
    int C = 0;
    
    int D = -1;
    byte p = 0;
    boolean B = true;
    
        p = enemies[enemyIndex].mode;
        int F = 0;
        
        // Only party members 0-3 with turnState 0 or more can be targeted.
        for (int t = 0; t < 4; t++) {
          B = true;
          if (players[t].turnState < 0) {
            B = false;
          }
          if (((1 << t) & battleState[1]) == 0) {
            B = false;
          }
          if ( ! B) {
            continue;
          }
          
          // Defense is the member's scoreB[1] scaled by triggerFramesC at the member's stance.
          F = players[t].scoreB[1] * triggerFramesC[players[t].stance] / 100;
          
          // C is the member's evasion range (920 with slotIds[0], 1000 otherwise). The fillTop 6
          // path and the counter check reuse C later in the same pass.
          C = 1000;
          if (players[t].slotIds[0] > 0) {
            C = 920;
          }
          
          // Same instant-kill strength as the party's H: codeLevels[8] at 3 is neutral, and 11 or
          // more blocks it.
          int H = enemies[enemyIndex].scoreD[3];
          H += (3 - players[t].codeLevels[8]) * H * 6 / 24;
          if (players[t].codeLevels[8] >= 11) {
            H = 0;
          }
          
          // battleResultType 2 makes u = 5 rarer and u = 4 less likely. slotIds[2] makes u = 4 very
          // likely (J 120).
          int I = 1120 - enemies[enemyIndex].slotIds[2] * 450;
          if (BattleController.battleResultType == 2) {
            I = 2160;
          }
          int J = 1120;
          if (enemies[enemyIndex].slotIds[2] > 0) {
            J = 120;
          }
          if (BattleController.battleResultType == 2) {
            J = 1920;
          }
          
          // Specials roll against randomBelow(L) with L = turn + 3, capped at 12. At turn 3 the
          // type-1 roll passes when randomBelow(6) is 1 or less, and the later the turn the rarer
          // it gets.
          int L = BattleController.turn + 3;
          if (L > 12) {
            L = 12;
          }
          
          //結果の種類(u)と演出(k)を決める
          int k = 0;
          int u = 0;
          // Result order is critical, instant kill, special type 1, special type 2, miss (only
          // when r is 0), evasion, phased critical and plain hit. Command 6 cannot produce the
          // first two.
          if (enemies[enemyIndex].scoreD[2] > StageRenderer.randomBelow(J) && battleState[0] != 6) {
            u = 4;
            k = 8;
            F = F / 2;
          } else if (H > StageRenderer.randomBelow(I) && battleState[0] != 6) {
            k = 24;
            u = 5;
          } else if (StageRenderer.randomBelow(L) <= 1 && GameTextData.intGrid[enemies[enemyIndex].slotAux[0]][15] == 1 && D == -1) {
            D = 1;
            k = 24;
            u = 1;
          } else if (StageRenderer.randomBelow(L + 2) <= 1 && GameTextData.intGrid[enemies[enemyIndex].slotAux[0]][15] == 2 && D == -1) {
            D = 2;
            k = 24;
            u = 1;
          } else if (enemies[enemyIndex].scoreD[0] < StageRenderer.randomBelow(1003) && r == 0) {
            u = 2;
            k = 2;
          } else if (players[t].scoreD[1] > StageRenderer.randomBelow(C)) {
            // An evasion resets the member's counterCharge to 0.
            players[t].counterCharge = 0;
            u = 3;
            k = 31;
          } else if (r > 0 && r <= 9 && StageRenderer.randomBelow(21 - r) < 10) {
            // With r 1-9 the phased critical passes when randomBelow(21 - r) is below 10, and
            // halves defense.
            u = 4;
            k = 8;
            F = F / 2;
          } else {
            k = 24;
            u = 1;
          }
          
          // scoreB[0] 80 gives a random range of 10. Defense 53 then leaves 27 plus the roll,
          // scaled by 7/8.
          int E = enemies[enemyIndex].scoreB[0];
          int E2 = E / 8;
          if (E2 < 3) {
            E2 = 3;
          }
          if (E2 > 15) {
            E2 = 16;
          }
          
          E2 = StageRenderer.randomBelow(E2);
          E += E2;
          
          E -= F;
          E = E * 7 / 8;
          
          if (E <= 0) {
            E = StageRenderer.randomBelow(2) + 1;
          }
          
          // fillTop 6 mirrors weaponType 6 for members: misses become 4/5 hits, evasions become
          // 4/5 hits when fillBias is nonzero, and E is rerolled from the enemy's scoreD[0].
          if (enemies[enemyIndex].fillTop == 6) {
            if (u == 2) {
              u = 1;
              E = E * 4 / 5;
            }
            if (u == 3 && enemies[enemyIndex].fillBias != 0) {
              u = 1;
              E = E * 4 / 5;
            }
            int x = (6 - players[t].codeLevels[9]) * E / 9 + E;
            
            int over = enemies[enemyIndex].scoreD[0] - 120;
            if (over < 0) {
              over = 0;
            }
            C = 1000 - over;
            int base = over * x / 1000;
            
            E = StageRenderer.randomBelow(x * C / 1000) + base;
            
            if (enemies[enemyIndex].scoreD[0] == 0) {
              E = 1;
              k = 0;
            } else {
              k = 0;
            }
          }
          
          
          // Enemies below level 6 lose 5 percent per missing level, so level 2 deals 80 percent.
          if (enemies[enemyIndex].level < 6) {
            E -= E * 5 * (6 - enemies[enemyIndex].level) / 100;
          }
          // battleResultType 2 cuts enemy damage to 93 percent and criticals add 5/4.
          if (BattleController.battleResultType == 2) {
            E = E * 93 / 100;
          }
          if (u == 4) {
            E = E * 5 / 4;
          }
          // The member's slotIds[0] cuts damage to 3/7, and command 6 to 4/9.
          if (players[t].slotIds[0] > 0) {
            E = E * 3 / 7;
          }
          if (battleState[0] == 6) {
            E = E * 4 / 9;
          }
          // Phased skills add 5/4 to plain hits, and slotIds[2] with r 0 adds 7/6.
          if (r > 0 && r <= 9 && u == 1) {
            E = E * 5 / 4;
          }
          if (r == 0 && enemies[enemyIndex].slotIds[2] > 0) {
            E = E * 7 / 6;
          }
          // battleResultType 2, or a sealed member, turns an evasion into a plain hit.
          if (BattleController.battleResultType == 2 && u == 3) {
            u = 1;
            k = 24;
          }
          if (players[t].isSealed() && u == 3) {
            u = 1;
            k = 24;
          }
          // Stance 0 adds up to a twentieth of E and stance 2 removes up to as much.
          if (players[t].stance == 0) {
            E += StageRenderer.randomBelow(E / 20);
          }
          if (players[t].stance == 2) {
            E -= StageRenderer.randomBelow(E / 20);
          }
          
          
          
          
          
          
          
          //属性(1-4)による増減、または状態異常(5-8)の付与
          if ((u == 1 || u == 4) && enemies[enemyIndex].element > 0 && enemies[enemyIndex].element <= 4) {
            // Elements 1-4 use the same neutral level 7 as the party planner, but with 11 as the
            // divisor in both directions.
            int h = enemies[enemyIndex].element - 1;
            if (players[t].codeLevels[h] < 7) {
              E += (7 - players[t].codeLevels[h]) * E / 11;
            } else if (players[t].codeLevels[h] > 7) {
              E -= (players[t].codeLevels[h] - 7) * E / 11;
            }
            players[t].matrixTotals[5] = h + 1;
          } else if (u == 1 && enemies[enemyIndex].element > 4) {
            // Statuses use v = 5 * (10 - resistance) against fixed ranges of 132, 168, 132 and
            // 160. Resistance 4 gives 30, checked against randomBelow(132).
            int h = enemies[enemyIndex].element - 1;
            int v = 0;
            if (h == 4) {
              v = (10 - players[t].codeLevels[4]) * 5;
              if (StageRenderer.randomBelow(132) < v) {
                players[t].matrixTotals[3] = 1;
              }
            } else if (h == 5) {
              v = (10 - players[t].codeLevels[5]) * 5;
              if (StageRenderer.randomBelow(168) < v) {
                players[t].matrixTotals[3] = 8;
                players[t].matrixTotals[6] = StageRenderer.randomBelow(2) + 1;
              }
            } else if (h == 6) {
              v = (10 - players[t].codeLevels[6]) * 5;
              if (StageRenderer.randomBelow(132) < v) {
                players[t].matrixTotals[3] = 4;
              }
            } else if (h == 7) {
              v = (10 - players[t].codeLevels[3]) * 5;
              if (StageRenderer.randomBelow(160) < v) {
                players[t].matrixTotals[3] = 2;
              }
            }
            
          }
          
          
          
          
          //特殊攻撃の吸収
          if (D == 1) {
            // E is replaced before the member's damage is written, so the member loses exactly
            // what the enemy regains as result 1. Link 1 lets resolvePartyMember apply that gain.
            D = 0;
            if (u == 1) {
              if (E <= 0) {
                E = StageRenderer.randomBelow(2) + 1;
              }
              enemies[enemyIndex].matrixTotals[8] = 0x1B;
              enemies[enemyIndex].matrixTotals[0] = 1;
              E = E / 2 + StageRenderer.randomBelow(E / 3) + 2;
              enemies[enemyIndex].matrixTotals[1] = E;
              players[t].matrixTotals[9] = 1;
            }
          }
          if (D == 2) {
            // The type-2 special turns the member's result into 9 and the enemy's into 7, linked
            // through matrixTotals[9] = 2.
            D = 0;
            if (u == 1) {
              if (E <= 0) {
                E = StageRenderer.randomBelow(2);
              }
              enemies[enemyIndex].matrixTotals[8] = 0x1B;
              enemies[enemyIndex].matrixTotals[0] = 7;
              // For a type-2 special, E is replaced by a level-based amount that the target loses
              // from action[2] and the enemy gains.
              E = enemies[enemyIndex].level / 5 + StageRenderer.randomBelow(enemies[enemyIndex].level / 8) + 1;
              if (E <= 2) {
                E = StageRenderer.randomBelow(3) + 1;
              }
              enemies[enemyIndex].matrixTotals[2] = E;
              players[t].matrixTotals[2] = E * -1;
              u = 9;
              players[t].matrixTotals[9] = 2;
            }
          }
          
          
          
          
          // Floors E at 1 or 2 before it is written as the member's damage.
          if (E <= 0) {
            E = StageRenderer.randomBelow(2) + 1;
          }
          
          // Results 2, 3 and 5 carry no damage.
          players[t].matrixTotals[0] = u;
          players[t].matrixTotals[1] = E * -1;
          if (u == 2 || u == 5 || u == 3) {
            players[t].matrixTotals[1] = 0;
          }
          
          players[t].matrixTotals[8] = k;
          
          if (u == 1 || u == 4) {
            if (players[t].matrixTotals[9] == 0 && E > 0 && battleState[0] != 6) {
               // A member who knows spell 111 may strike back after a damaging hit without a drain
               // link. Level 4 gives a chance of 3 in 14, and matrixTotals[10] stores enemy index
               // + 1.
               C = players[t].spellLevel(111);
              if (C > 0 && StageRenderer.randomBelow(14) < C / 2 + 1) {
                players[t].matrixTotals[10] = enemyIndex + 1;
              }
            }
          }
          
          // Clearing slotIds[2] inside the loop limits its I, J and damage effects to the first
          // processed party member.
          if (enemies[enemyIndex].slotIds[2] > 0) {
            enemies[enemyIndex].slotIds[2] = 0;
          }
        }
  }

}
