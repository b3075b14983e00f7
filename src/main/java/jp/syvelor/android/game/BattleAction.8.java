package jp.syvelor.android.game;

public final class BattleAction
{
  /**
   * This is a copy of the array reference taken at class initialisation. If GameState.players is
   * later replaced with a new array, this field keeps the old one.
   */
  private static Actor[] players = GameState.players;
  private static Enemy[] enemies = BattleData.battleUnits;
  public static boolean triggerArmed = false;
  public static int turnState = 0;
  private static int actionTarget;
	
  private static int[] actionTable;
	
  /**
   * Applies actionParams of enemy unitIndex to that same enemy. actionParams[0] selects the kind,
   * [1] is the hp delta and [2] a secondary amount. mode 0 emits amount events for heals and case
   * 7, and mode 1 adds effect 60 at the end.
   */
  private static void processUnit(int unitIndex, int mode)
  {
	// Captured before any case changes hp, so beginGauge below animates from the old value to the
	// final one.
	int prevHp = enemies[unitIndex].hp;	
	if (enemies[unitIndex].actionParams[8] != 0) {
		SoundPlayer.playSe(enemies[unitIndex].actionParams[8]);
	}
	switch (enemies[unitIndex].actionParams[0])
	{
		case 1:
		{
	        boolean bb = false;
			// -9999 marks an instant kill
			if (enemies[unitIndex].actionParams[1] == -9999)
			{
		      BattleEvents.addEvent(27, 1, unitIndex, 0);
		      enemies[unitIndex].hp = 0;
		      BattleData.skipAnimation = true;
		      enemies[unitIndex].state = 1;
		      enemies[unitIndex].statusBits = 0;
		      // The same unitIndex + 10 key is removed on the other death paths.
		      BattleEvents.removeQueued(unitIndex + 10);
			}
	        else if (enemies[unitIndex].actionParams[1] < 0)
	        {
	          // Only the first set flag of actionParams[3] is applied, in the order 0x8, 0x2, 0x1,
	          // 0x4, 0x200, 0x400. Reordering these branches changes which status wins when
	          // several bits are set.
	          if ((enemies[unitIndex].actionParams[3] & 0x8) != 0)
	          {
	            BattleEvents.addEvent(18, 1, unitIndex, 0);
	            enemies[unitIndex].statusBits |= 8;
	            // counters[1] is set together with status bit 0x8. The cure for value 15 resets
	            // it.
	            enemies[unitIndex].counters[1] = ((byte)enemies[unitIndex].actionParams[6]);
	            EffectManager.spawn(40, new Rect2(enemies[unitIndex].effectX, enemies[unitIndex].effectY, 0, 0), 2, 0);
	            bb = true;
	          }
	          else if ((enemies[unitIndex].actionParams[3] & 0x2) != 0)
	          {
	            BattleEvents.addEvent(20, 1, unitIndex, 0);
	            enemies[unitIndex].statusBits |= 2;
	            bb = true;
	          }
	          else if ((enemies[unitIndex].actionParams[3] & 0x1) != 0)
	          {
	            BattleEvents.addEvent(19, 1, unitIndex, 0);
	            enemies[unitIndex].statusBits |= 1;
	            bb = true;
	          }
	          else if ((enemies[unitIndex].actionParams[3] & 0x4) != 0)
	          {
	            BattleEvents.addEvent(42, 1, unitIndex, 0);
	            EffectManager.spawn(40, new Rect2(enemies[unitIndex].effectX, enemies[unitIndex].effectY, 0, 0), 2, 0);
	            enemies[unitIndex].statusBits |= 4;
	            bb = true;
	          }
	          else if ((enemies[unitIndex].actionParams[3] & 0x200) != 0)
	          {
	            BattleEvents.addEvent(37, 1, unitIndex, 0);
	            EffectManager.spawn(40, new Rect2(enemies[unitIndex].effectX, enemies[unitIndex].effectY, 0, 0), 2, 0);
	            BattleEvents.removeQueued(unitIndex + 10);
	          }
	          else if ((enemies[unitIndex].actionParams[3] & 0x400) != 0)
	          {
	            BattleEvents.addEvent(47, 1, unitIndex, 0);
	            if ((enemies[unitIndex].statusBits & 0xF) != 0) {
	              bb = true;
	            }
	            enemies[unitIndex].clearBuffs();
	            EffectManager.spawn(40, new Rect2(enemies[unitIndex].effectX, enemies[unitIndex].effectY, 0, 0), 2, 0);
	          }
	          else
	          {
	            if (enemies[unitIndex].actionParams[9] == 1) {
	              BattleEvents.addEvent(25, 1, unitIndex, enemies[unitIndex].actionParams[1]);
	              applyAction(actionTarget, 1);
	            } else {
	              BattleEvents.addEvent(2, 1, unitIndex, enemies[unitIndex].actionParams[1]);
	            }
	          }
	          // The trigger fires once per enemy, and only while triggerArmed is set. After it
	          // fires, triggered stays true for this enemy.
	          if ((!enemies[unitIndex].triggered) && (triggerArmed))
	          {
	            enemies[unitIndex].triggered = triggerArmed;
	            BattleEvents.addEvent(44, unitIndex, 0, 0);
	            EffectManager.spawn(40, new Rect2(enemies[unitIndex].effectX, enemies[unitIndex].effectY, 0, 0), 2, 0);
	            bb = true;
	          }
	          // actionParams[1] is negative here, so this subtracts. hp is clamped to 0 on death.
	          enemies[unitIndex].hp += enemies[unitIndex].actionParams[1];
	          if (enemies[unitIndex].hp <= 0)
	          {
	            BattleData.skipAnimation = true;
	            enemies[unitIndex].state = 1;
	            enemies[unitIndex].hp = 0;
	            enemies[unitIndex].statusBits = 0;
	            BattleEvents.removeQueued(unitIndex + 10);
	          }
	          else if (bb)
	          {
	            enemies[unitIndex].applyModifiers();
	            enemies[unitIndex].refresh(0);
	          }
	        }
	        if (enemies[unitIndex].actionParams[1] > 0)
	        {
	          if (mode == 0) {
	            BattleEvents.addEvent(11, 1, unitIndex, enemies[unitIndex].actionParams[1]);
	          }
	          enemies[unitIndex].hp += enemies[unitIndex].actionParams[1];
	          if (enemies[unitIndex].hp > enemies[unitIndex].maxHp) {
	            enemies[unitIndex].hp = enemies[unitIndex].maxHp;
	          }
	        }
	        // Cures: 1 clears bit 0x1, 2 clears bit 0x2, and 15 clears the low four status bits.
	        // These run after any damage or heal above.
	        if (enemies[unitIndex].actionParams[4] == 1)
	        {
	          BattleEvents.addEvent(21, 1, unitIndex, 0);
	          enemies[unitIndex].statusBits &= 0xFFFFFFFE;
	          enemies[unitIndex].applyModifiers();
	          enemies[unitIndex].refresh(0);
	        }
	        if (enemies[unitIndex].actionParams[4] == 2)
	        {
	          BattleEvents.addEvent(22, 1, unitIndex, 0);
	          enemies[unitIndex].statusBits &= 0xFFFFFFFD;
	          enemies[unitIndex].applyModifiers();
	          enemies[unitIndex].refresh(0);
	        }
	        if (enemies[unitIndex].actionParams[4] == 15)
	        {
	          BattleEvents.addEvent(23, 1, unitIndex, 0);
	          enemies[unitIndex].statusBits &= 0xFFFFFFF0;
	          enemies[unitIndex].counters[1] = 0;
	          enemies[unitIndex].applyModifiers();
	          enemies[unitIndex].refresh(0);
	        }
			break;
		}
		case 2:
		{
	        EffectManager.spawnDefault(42, new Rect2(enemies[unitIndex].effectX, enemies[unitIndex].posY - 12, 0, 0));
	        BattleEvents.addEvent(5, 0, 0, 0);
			break;
		}
		case 3:
		{
	        EffectManager.spawnDefault(44, new Rect2(enemies[unitIndex].effectX, enemies[unitIndex].posY - 12, 0, 0));
	        BattleEvents.addEvent(10, 1, unitIndex, 0);
	        enemies[unitIndex].startEffect(11);
	        break;
		}
		case 4:
		{
	        if (enemies[unitIndex].actionParams[1] < 0)
	        {
	          EffectManager.spawnDefault(43, new Rect2(enemies[unitIndex].effectX, enemies[unitIndex].effectY, 0, 0));
	          BattleEvents.addEvent(9, 1, unitIndex, enemies[unitIndex].actionParams[1]);
	          enemies[unitIndex].hp += enemies[unitIndex].actionParams[1];
	          if (enemies[unitIndex].hp <= 0)
	          {
	            BattleData.skipAnimation = true;
	            enemies[unitIndex].state = 1;
	           	enemies[unitIndex].statusBits = 0;
	            enemies[unitIndex].hp = 0;
	          }
	        }
			break;
		}
		case 5:
		{
	        EffectManager.spawn(40, new Rect2(enemies[unitIndex].effectX, enemies[unitIndex].effectY, 0, 0), 1, 0);
	        BattleEvents.addEvent(45, 1, unitIndex, 0);
	        EffectManager.spawn(10, new Rect2(enemies[unitIndex].effectX, enemies[unitIndex].posY - 24, 0, 0), 2, 9999);
	        enemies[unitIndex].hp = 0;
	        BattleData.skipAnimation = true;
	        enemies[unitIndex].state = 1;
	        enemies[unitIndex].statusBits = 0;
	        BattleEvents.removeQueued(unitIndex + 10);
	        // Setting -9999 here makes the shared effects after the switch treat this like the
	        // instant kill: style 2 hit number and a gauge update.
	        enemies[unitIndex].actionParams[1] = -9999;
			break;
		}
		case 6:
		{
	        // Rolled damage is written back into actionParams[1] so the shared effects and gauge
	        // after the switch show the rolled number. A non-negative roll is replaced by -(3 -
	        // randomBelow(3)).
	        int i4 = enemies[unitIndex].actionParams[1] + RandomUtil.randomSigned(enemies[unitIndex].actionParams[7]);
	        if (i4 >= 0) {
	          i4 = -(3 - RandomUtil.randomBelow(3));
	        }
	        enemies[unitIndex].actionParams[1] = i4;
	        enemies[unitIndex].hp += enemies[unitIndex].actionParams[1];
	        if (enemies[unitIndex].hp <= 0)
	        {
	          BattleData.skipAnimation = true;
	          enemies[unitIndex].state = 1;
	          enemies[unitIndex].hp = 0;
	          enemies[unitIndex].statusBits = 0;
	          BattleEvents.removeQueued(unitIndex + 10);
	        }
	        break;
		}
		case 7:
		{
			if (enemies[unitIndex].actionParams[2] > 0) {
	          if (mode == 0) {
	            BattleEvents.addEvent(15, 1, unitIndex, enemies[unitIndex].actionParams[2]);
	          }
	          // Adds 2 regardless of the size of actionParams[2]. mode only controls whether the
	          // event is emitted.
	          enemies[unitIndex].stacks += 2;
	        }
			break;
		}
		case 8:
		{
			if (enemies[unitIndex].actionParams[1] > 0) {
	            BattleEvents.addEvent(16, 1, unitIndex, 0);
	            enemies[unitIndex].hp += enemies[unitIndex].actionParams[1];
	            if (enemies[unitIndex].hp > enemies[unitIndex].maxHp) {
	              enemies[unitIndex].hp = enemies[unitIndex].maxHp;
	            }
	            enemies[unitIndex].restart();
	        }
			break;
		}
		case 9:
		{
	        if (enemies[unitIndex].actionParams[9] == 2)
	        {
	          BattleEvents.addEvent(26, 1, unitIndex, enemies[unitIndex].actionParams[2]);
	          applyAction(actionTarget, 1);
	        }
	        if (enemies[unitIndex].actionParams[2] < 0)
	        {
	          Enemy localGp4 = enemies[unitIndex];
	          // stacks drops by one per call and is floored at 0.
	          localGp4.stacks -= 1;
	          if (enemies[unitIndex].stacks < 0) {
	            enemies[unitIndex].stacks = 0;
	          }
	        }
			break;
		}
		case 10:
		{
	        BattleEvents.addEvent(34, 1, unitIndex, 0);
	        enemies[unitIndex].counters[2] += 1;
			break;
		}
		case 11:
		{
	        BattleEvents.addEvent(35, 1, unitIndex, 0);
	        enemies[unitIndex].counters[3] = 1;
			break;
		}
		case 12:
		{
	        BattleEvents.addEvent(36, 1, unitIndex, 0);
	        enemies[unitIndex].counters[3] = 0;
	        EffectManager.spawn(10, new Rect2(enemies[unitIndex].effectX, enemies[unitIndex].posY - 24, 0, 0), 0, 0);
			break;
		}
		case 15:
		{
	        EffectManager.spawnDefault(44, new Rect2(enemies[unitIndex].effectX, enemies[unitIndex].posY - 12, 0, 0));
	        BattleEvents.addEvent(46, 1, unitIndex, 0);
	        enemies[unitIndex].startEffect(11);
			break;
		}
		case 20:
		{
	        // A reported value is zeroed, as is 9 after the status clear. This keeps the
	        // actionParams[2] effects after the switch from firing for it.
	        if (enemies[unitIndex].actionParams[2] <= 7)
	        {
	          BattleEvents.addEvent(31, 1, unitIndex, enemies[unitIndex].actionParams[2]);
	          enemies[unitIndex].actionParams[2] = 0;
	        }
	        else if (enemies[unitIndex].actionParams[2] == 9)
	        {
	          enemies[unitIndex].actionParams[2] = 0;
	          boolean bh = enemies[unitIndex].clearStatus();
	          if (bh) {
	            BattleEvents.addEvent(32, 1, unitIndex, 0);
	          }
	        }
	        if (enemies[unitIndex].actionParams[1] > 0)
	        {
	          enemies[unitIndex].hp += enemies[unitIndex].actionParams[1];
	          if (enemies[unitIndex].hp > enemies[unitIndex].maxHp) {
	            enemies[unitIndex].hp = enemies[unitIndex].maxHp;
	          }
	        }
	        break;
		}
		case 76:
		{
	        BattleEvents.addEvent(14, 0, 0, 0);
			break;
		}
		case 77:
		{
	        EffectManager.spawnDefault(43, new Rect2(enemies[unitIndex].effectX, enemies[unitIndex].effectY, 0, 0));
	        BattleEvents.addEvent(49, 1, unitIndex, 0);
	        enemies[unitIndex].counters[4] = 1;
	        // Only a non-zero grid[0][0] is overwritten. A zero cell stays zero.
	        if (enemies[unitIndex].grid[0][0] != 0) {
	          enemies[unitIndex].grid[0][0] = 5;
	        }
	        break;
		}
		case 97:
		{
	        enemies[unitIndex].stance = 1;
	        enemies[unitIndex].refresh(0);
	        BattleEvents.addEvent(52, 1, unitIndex, 0);
			break;
		}
		case 98:
		{
	        enemies[unitIndex].stance = 0;
	        enemies[unitIndex].refresh(0);
	        BattleEvents.addEvent(52, 1, unitIndex, 0);
			break;
		}
		case 99:
		{
	        enemies[unitIndex].stance = 2;
	        enemies[unitIndex].refresh(0);
	        BattleEvents.addEvent(52, 1, unitIndex, 0);
			break;
		}
	}
	// These effects run for every case and depend only on the signs of actionParams[1] and [2]
	// after the switch. Cases that change those values change what is shown here.
	if (enemies[unitIndex].actionParams[1] < 0)
	{
		enemies[unitIndex].startEffect(10);
        EffectManager.spawn(10, new Rect2(enemies[unitIndex].effectX, enemies[unitIndex].posY - 24, 0, 0), enemies[unitIndex].actionParams[1] == -9999 ? 2 : 0, enemies[unitIndex].actionParams[1]);
    }
	if (enemies[unitIndex].actionParams[1] > 0) {
      EffectManager.spawn(10, new Rect2(enemies[unitIndex].effectX, enemies[unitIndex].posY - 24, 0, 0), 4, enemies[unitIndex].actionParams[1]);
    }
    if (enemies[unitIndex].actionParams[2] < 0)
    {
      enemies[unitIndex].startEffect(10);
      EffectManager.spawn(10, new Rect2(enemies[unitIndex].effectX, enemies[unitIndex].posY - 42, 0, 0), 7, enemies[unitIndex].actionParams[2]);
    }
    if (enemies[unitIndex].actionParams[2] > 0) {
      EffectManager.spawn(10, new Rect2(enemies[unitIndex].effectX, enemies[unitIndex].posY - 24, 0, 0), 3, enemies[unitIndex].actionParams[2]);
    }
	// The gauge moves only for an hp delta. Changes carried in actionParams[2] do not move it.
	if (enemies[unitIndex].actionParams[1] != 0) {
      enemies[unitIndex].beginGauge(prevHp, enemies[unitIndex].hp);
    }
	if (mode == 1) {
      EffectManager.spawn(60, new Rect2(enemies[unitIndex].effectX, enemies[unitIndex].effectY, enemies[unitIndex].width / 2, enemies[unitIndex].height / 2), 0, 0);
    }
  }
}
