package jp.syvelor.android.game;

/**
 * Static-only helper that queues the visual and sound effects for one battle action and returns
 * how long the caller should wait before going on. All state lives in static fields, so calls must
 * not overlap.
 */
public final class BattleAction
{
	/**
	 * Read by effect types 1080, 1081, 1083 and 1099 to size a multi-hit sequence, so it must be
	 * set before playAction runs.
	 */
	public static int    hitCount;
	public static int    actionParam;
	/**
	 * Cleared at the start of every playAction and set again only by effect type 5.
	 */
	public static boolean specialTriggered;
	public static int    itemEffectId;		// アイテム行動: ItemTable.items[slot][3]==80 のときの演出番号

	// 現在の行動者インデックス
	private static int    currentActor;

	/**
	 * Holds whatever array GameState2.players referenced when this class was initialized. A later
	 * reassignment of that field is not seen here.
	 */
	private static Character[] players = GameState2.players;

	/**
	 * Captured once at class initialization, like players. Enemy slots 0 to 15 are indexed by the
	 * target bits.
	 */
	private static CombatUnit[] enemies = BattleController.battleUnits;

	// [行動タイプ, 対象ビット, スロット]
	private static int[] battleState = BattleSystem.actionData;

	private static final int[] valueTable;

	// 行動演出を生成し、待ち時間(ms)を返す
	public static int playAction(int actor)
	{
		// Base wait in ms. Most per-target loops add their stagger on top of it, while
		// fixed-length effects overwrite it.
		int resultWait = 1000;
		new GameState();
		// Reset first so that a flag left from an earlier action cannot leak into this one.
		specialTriggered = false;
		currentActor = actor;
		int commandType = battleState[0];
		// Bit i selects enemy i for enemy-side effects, or party member i (0 to 3) for party-side
		// effects.
		int targetMask = battleState[1];
		int effectType;

		switch (commandType)
		{
		case 1:
			effectType = players[actor].attackEffect;
			break;
		case 2:
			// Arts are shifted into the 1000 range and items into the 2000 range, so one switch
			// can tell the three apart. For example, art effectId 5 becomes 1005 and item slot 5
			// becomes 2005.
			effectType = players[actor].arts[battleState[2]].effectId + 1000;
			break;
		case 3:
			// Only actionCode 1 or 7 produces an effect here, and both retarget to the actor
			// alone. For example, actor 2 gives mask 0b100. Anything else returns 250 at once with
			// no effect spawned.
			if (players[actor].actionCode[0] == 1)
			{ targetMask = 1 << actor; effectType = 1001; break; }
			if (players[actor].actionCode[0] == 7)
			{ targetMask = 1 << actor; effectType = 1001; break; }
			return 250;
		case 4:
			// Items whose column 3 is 80 take their effect from itemEffectId instead of their
			// slot.
			if (ItemTable.items[battleState[2]][3] == 80)
			{
				effectType = itemEffectId;
				// Values of 50000 and above skip every effect below and return whatever runEvent
				// returns.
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
		default:
			// Unknown command types spawn nothing and return the base wait.
			return 1000;
		}

		// These action codes replace the whole effect switch with a queued event and an 800 ms
		// wait, so the effectType chosen above is not used. Items react only to code 102.
		if (commandType == 2 && players[actor].actionCode[0] == 100)
		{ BattleSystem.addEvent(12, 0, 0, 0); resultWait = 800; }
		else if (commandType == 2 && players[actor].actionCode[0] == 101)
		{ BattleSystem.addEvent(13, 0, 0, 0); resultWait = 800; }
		else if (commandType == 2 && players[actor].actionCode[0] == 102)
		{ BattleSystem.addEvent(14, 0, 0, 0); resultWait = 800; }
		else if (commandType == 4 && players[actor].actionCode[0] == 102)
		{ BattleSystem.addEvent(14, 0, 0, 0); resultWait = 800; }
		else
		{
		// Effect types with no case fall to default and keep the base wait of 1000.
		switch (effectType)
		{
		case 0:
		{
			int sc = 0;
			// Only bits 0 to 15 are examined, so higher bits in targetMask are ignored.
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					// sc counts targets already handled, so each one starts 150 ms after the
					// previous. For example, three targets start at 0, 150 and 300 ms, and the
					// wait becomes 1450.
					int se = spawnEffects(1, i, sc*150);
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn(24, new IntRect(enemies[i].effectX, enemies[i].effectY,0,0), se, 0 ,sc*150);
					sc++;
					resultWait += 150;
				}
			}
		}
			break;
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
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn(22, new IntRect(enemies[i].effectX, enemies[i].effectY,0,0), se, 0 ,sc*150);
					sc++;
					resultWait += 150;
				}
			}
		}
			break;
		case 3:
		{
			int sc = 0;for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					// The return value is not used here, and the spawn below gets 0 in its place.
					spawnEffects(1, i, sc*150);
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn(25, new IntRect(enemies[i].effectX, enemies[i].effectY,0,0), 0, 0 ,sc*150);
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
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn(26, new IntRect(enemies[i].effectX, enemies[i].effectY,0,0), 0, 0 ,sc*150);
					sc++;
					resultWait+=150;
				}
			}
		}
			break;
		case 5:
			// The flag is set only when equipment slot 0 holds 43 and storyFlag is 0.
			if(players[actor].equipment[0]==43&&BattleController.storyFlag == 0)specialTriggered=true;
			// This is a fixed wait. Targets are not staggered; each gets a random start below 100
			// ms instead.
			resultWait = 1150;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;
					int dx = enemies[i].effectX + StageRenderer.randomSigned(8);
					int dy = enemies[i].barY + 40 + StageRenderer.randomSigned(8);
					// weaponKind travels in the rect's width field.
					EffectRenderer.spawn(27, new IntRect(dx,dy,players[actor].weaponKind,0)
					, 0, 0, StageRenderer.randomBelow(100) );
				}
			}
			break;
		case 6:	 {
			if(players[actor].weaponKind==0)
			{
				// This extra effect appears only when settings[6] is 0. The sound and hits play
				// either way.
				if(GameState2.settings[6]==0)
				EffectRenderer.spawnNoDelay(47, new IntRect(players[actor].screenX+15, players[actor].screenY-38,40,40), 0, 0 );
				SoundManager.playSe(5);
				int sc = 0;
				for(int i=0; i<16; i++)
				{
					int bv = 1 << i;
					if((bv & targetMask)!=0)
					{
						spawnEffects(1, i, sc*100);
						EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn(28, new IntRect(enemies[i].effectX, enemies[i].effectY,0,0), 0, 0, sc*100);
						sc++;
						resultWait += 100;
					}
				}

			}else{

				// Equipment whose column 15 is 40 uses up flags[81] by the amount in column 16.
				// The result is clamped at 0 so it never goes negative.
				if(ItemTable.equips[players[actor].equipment[0]][15]==40)
				{
					GameState2.flags[81] -= ItemTable.equips[players[actor].equipment[0]][16];
					if(GameState2.flags[81]<0)GameState2.flags[81]=0;
				}

				SoundManager.playSe( 105);
				resultWait = 1300;
				for(int i=0; i<16; i++)
				{
					int bv = 1 << i;
					if((bv & targetMask)!=0)
					{
						// weaponKind is non-zero in this branch, so weaponKind-1 starts at 0.
						EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn(78, new IntRect(enemies[i].effectX,enemies[i].barY-40,0,0), players[actor].weaponKind-1, 0, 0);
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
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn(23, new IntRect(enemies[i].effectX, enemies[i].effectY,0,0), se, 0 ,sc*150);
					sc++;
					resultWait += 150;
				}
			}
		}
			break;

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
			SoundManager.playSe(27);
			int sc = 0;
			// Party-side effects check only bits 0 to 3 and draw at party screen positions with
			// side 0.
			for(int i=0; i<4; i++)
			{
				if(((1 << i) & targetMask)!=0)
				{
					EffectRenderer.side = 0;
					EffectRenderer.targetIndex = i;
					EffectRenderer.spawn( 45, new IntRect(players[i].screenX, players[i].screenY,18,28), 0, 0, sc*100);
					// These are eight trailing spawns 50 ms apart after the target's start. For
					// example, the second target (sc 1) gets them at 100, 150, up to 450 ms.
					for(int lp=0;lp<8;lp++){
						EffectRenderer.spawn( 46, new IntRect(players[i].screenX, players[i].screenY+30,64,30), 1, 0, sc*100+(lp*50));
					}
					sc++;
					resultWait+=100;
				}
			}
		}
			break;
		case 1008: case 1009: case 1010: case 1011: case 1180: case 1181:
		case 2009: case 2010: case 2011:
		{
			SoundManager.playSe(27);
			int sc = 0;
			for(int i=0; i<4; i++)
			{
				if(((1 << i) & targetMask)!=0)
				{
					EffectRenderer.side = 0;
					EffectRenderer.targetIndex = i;
					EffectRenderer.spawn( 52, new IntRect(players[i].screenX, players[i].screenY+24, 18, 28), 0, 0, sc*100);
					for(int lp=0;lp<8;lp++){
						EffectRenderer.spawn( 46, new IntRect(players[i].screenX, players[i].screenY+30,64,30), 0, 0, sc*100+(lp*50));
					}
					sc++;
					resultWait += 100;
				}
			}
		}
			break;
		case 1016:
		case 1017:
		case 1029:
		{
			// Type 1029 uses scroll mode 2 and the others use 1, all for 1200.
			StageRenderer.initScroll(effectType==1029?2:1,1200);
			EffectRenderer.spawn(82,new IntRect(0,264,0,0),0,0,0);
			for(int i=0;i<30;i++)
			{
				int v=StageRenderer.randomBelow(16);
				// For 1029 both sizes get +6. For 1016 and 1017, vs equals v.
				int vs=v+22+(effectType==1029?6:0);
				v+=22;
				// Every seventh spawn (i = 0, 7, 14, 21, 28) gets parameter 24. Starts run from 50
				// to 29*33+50 = 1007 ms.
				EffectRenderer.spawn(81,new IntRect(StageRenderer.randomBelow(360)+30,StageRenderer.randomSigned( 16)+236,vs,(effectType==1029?6:0)+v),i%7==0?24:0,0,i*33+50);
				// Only 1017 and 1029 add these, on even i below 24, which gives 12 extra spawns.
				if(effectType!=1016&&i%2==0&&i<24)
				{
					EffectRenderer.spawn(12,new IntRect(StageRenderer.randomBelow(360)+30,StageRenderer.randomSigned( 16)+236,0,0),0,0,i*33+50);
				}
			}
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					// All targets are hit together at 780 ms, after most of the barrage, and the
					// wait is fixed at 2000.
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn(68, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 0, 0, 780);
				}
			}

			resultWait=2000;

		}
			break;
		case 1018:
		case 1060:
		case 2130:
		{
			SoundManager.playSe( 8);
			resultWait = 1700;
			int count=0;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;
					// Each target is offset by 120 ms, and the wait grows by the same amount, so
					// it is 1700 plus 120 per target.
					EffectRenderer.spawn(66, new IntRect(enemies[i].effectX+200,enemies[i].barY-400,0,enemies[i].barY),1,60,count*120);
					for(int j=0;j<24;j++)
					{
						EffectRenderer.spawn (67,new IntRect(enemies[i].effectX+150+StageRenderer.randomSigned (120),enemies[i].barY-300,0,StageRenderer.randomBelow( 210)),StageRenderer.randomBelow(70)+110,0,count*120+j*20);
					}
					count++;
					resultWait+=120;
				}
			}
		}
			break;
		case 1019:case 1054:case 1061:
		{
			SoundManager.playSe( 8);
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
			for(int j=0;j<10;j++)
			{
				// These are not tied to targets. All ten fall near the first target's barY at
				// random x positions, 80 ms apart.
				EffectRenderer.spawn(66,new IntRect(StageRenderer.randomBelow(360)+150,barY-300,0,barY),0,StageRenderer.randomBelow(60)+80,j*80);
			}
			for(int j=0;j<56;j++)
			{
				EffectRenderer.spawn(67,new IntRect(StageRenderer.randomSigned( 320)+210,0,0,StageRenderer.randomBelow( 210)),StageRenderer.randomBelow(70)+110,0,j*20);
			}
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					// Targets are hit together at 900 ms, and the wait is fixed at 2400.
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn(68, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 0, 0, 900);
				}
			}
			resultWait = 2400;
		}
			break;
		case 1020:case 1021:case 2070:SoundManager.playSe(9);
			resultWait = 1600;
			for(int i=0; i<16; i++){
				int bv = 1 << i;
				if((bv & targetMask)!=0){
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn(70, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 0, 0, 0);
				}
			}
			break;
		case 1023:	case 2084:
		{
			SoundManager.playSe(9);
			int sc=0;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					// Integer division gives a third of the size, rounded down.
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn(65, new IntRect(enemies[i].effectX,enemies[i].effectY,enemies[i].width/3,enemies[i].height/3), 0, 0, sc*50);
					for(int lp=0;lp<8;lp++)
					{EffectRenderer.spawn(46, new IntRect(enemies[i].effectX,enemies[i].barY-6,enemies[i].width*4/3,enemies[i].width*2/3), 3, 1,sc*50+(lp*50));
					}
					sc++;
					resultWait+=50;
				}
			}
		}
			break;
		case 1025:	 case 1026:	 case 1027:	 case 1028:
			SoundManager.playSe(30);
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					// Only 1028 passes 1 in the last-but-one parameter.
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn(78, new IntRect(enemies[i].effectX,enemies[i].barY-40,0,0), 0, effectType==1028?1:0, 0);
				}
			}
			resultWait = 1600;
			break;
		case 1030:	 case 1033:	 case 2064:	 case 2113:
		{
			int sc=0;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					// Targets are offset 20 ms apart, but the wait stays at 1200 whatever the
					// target count.
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn(57, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 1, 0, sc*20);
					sc++;
				}
			}
			resultWait = 1200;
		}
			break;
		case 1031:	 case 1034:
		case 2076:resultWait = 2180;SoundManager.playSe( 8);
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					for(int j=0;j<12;j++)
					{
						EffectRenderer.spawn(20,new IntRect(enemies[i].effectX+StageRenderer.randomSigned( 30),enemies[i].effectY+StageRenderer.randomSigned( 32),88,88),0,0,80*j);
					}
					for(int j=0;j<8;j++)
					{
						EffectRenderer.spawn(20,new IntRect(enemies[i].effectX+StageRenderer.randomSigned( 30),enemies[i].effectY+StageRenderer.randomSigned( 32),48,48),11,0,120*j+(48));
					}
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn(57, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 1, 0, 960);
				}
			}
			for(int i=0;i<2;i++)
			{
				// Two screen-wide spawns, at 333 and 666 ms.
				EffectRenderer.spawn(86,new IntRect(0,0,0,0),8,0,i*333+333);
			}
			break;
		case 1032:
		case 1035:
			resultWait = 2180;
			SoundManager.playSe( 8);
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectRenderer.spawn(83,new IntRect(enemies[i].effectX,enemies[i].barY,800,120),0,0,0);
					for(int j=0;j<12;j++)
					{
						EffectRenderer.spawn(20,new IntRect(enemies[i].effectX+StageRenderer.randomSigned( 30),enemies[i].effectY+StageRenderer.randomSigned( 32),88,88),0,0,80*j);
					}
					for(int j=0;j<8;j++)
					{
						EffectRenderer.spawn(20,new IntRect(enemies[i].effectX+StageRenderer.randomSigned( 30),enemies[i].effectY+StageRenderer.randomSigned( 32),48,48),11,0,120*j+(48));
					}
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn(87, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 1, 0, 960);
				}
			}
			for(int i=0;i<2;i++)
			{
				EffectRenderer.spawn(86,new IntRect(0,0,0,0),8,0,i*333+333);
			}
			break;
		case 1036:	 case 1039:	 case 2065:	 case 2114:
		{
			int sc=0;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn(58, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 0, 0, sc*20);
					sc++;
				}
			}
			resultWait = 1200;
		}
			break;
		case 1037:
		case 1040:
		case 2077:resultWait = 2300;
			SoundManager.playSe( 103);
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectRenderer.spawn(84,new IntRect(enemies[i].effectX,enemies[i].effectY,0,0),0,0,0);
					for(int j=0;j<8;j++)
					{
						// randomBelow is subtracted, so the spread only goes upward from effectY.
						EffectRenderer.spawn(20,new IntRect(enemies[i].effectX+StageRenderer.randomSigned( 44),enemies[i].effectY-StageRenderer.randomBelow( 48),64,64),9,1,140*j);
					}
					EffectRenderer.side = 1;
					EffectRenderer.targetIndex = i;
					EffectRenderer.spawn(58, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 0, 0, 1100);
				}
			}
			break;
		case 1038:
		case 1041:resultWait = 2300;
			SoundManager.playSe( 103);
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectRenderer.spawn(83,new IntRect(enemies[i].effectX,enemies[i].barY,800,120),1,0,0);
					EffectRenderer.spawn(85,new IntRect(enemies[i].effectX,enemies[i].effectY,0,0),0,0,0);
					for(int j=0;j<8;j++)
					{
						EffectRenderer.spawn(20,new IntRect(enemies[i].effectX+StageRenderer.randomSigned( 44),enemies[i].effectY-StageRenderer.randomBelow( 48),64,64),9,1,140*j);
					}
					EffectRenderer.side = 1;
					EffectRenderer.targetIndex = i;
					EffectRenderer.spawn(58, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 0, 0, 1100);
				}
			}
			break;
		case 1042:	SoundManager.playSe( 9);
			resultWait = 1500;EffectRenderer.side = 1;
			EffectRenderer.spawn(  53, new IntRect(0,224,64,0),0,0,0);
			break;
		case 1043:SoundManager.playSe( 9);
			resultWait = 1500;EffectRenderer.side = 1;
			EffectRenderer.spawn( 53, new IntRect(0,224,96,0),0,0,0);
			break;
		case 1044:
			case 2120:	SoundManager.playSe( 9);
			resultWait = 1960;EffectRenderer.side = 1;
		EffectRenderer. spawn( 54, new IntRect(0,160,0,0), 0, 0, 0);
			break;
		case 1045:case 1046:case 1047:case 1062:case 1094:case 2069:
		case 2115:	SoundManager.playSe(4);EffectRenderer.spawn( 63, new IntRect(0,0,0,0), 0, 0,0);
			resultWait =1500;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn( 62, new IntRect(enemies[i].effectX, enemies[i].barY-76,enemies[i].barY-8,0), 0, 0, 0);
				}
			}

			break;
		case 1048:	 case 1090:	 case 1091:
			SoundManager.playSe(30);
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn(78, new IntRect(enemies[i].effectX,enemies[i].barY-40,0,0), 1, effectType==1091?1:0, 0);
				}
			}
			resultWait = 1600;
			break;
		case 1049:

			SoundManager.playSe( 9);
			resultWait =1960;
			EffectRenderer.side = 1;EffectRenderer.spawn( 55, new IntRect(0,90,0,0), 0, 0, 0);
			break;
		case 1050:case 1051:	SoundManager.playSe( 9);
			resultWait = 1600;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn( 48, new IntRect(enemies[i].effectX, enemies[i].effectY,0,0), 0, 0, 0);
					for(int lp=0;lp<8;lp++){
						// Here sc is a random size jitter, not a target counter. The size is 18
						// plus that jitter.
						int sc = StageRenderer.randomSigned(2);
						EffectRenderer.spawn( 49, new IntRect(enemies[i].effectX+StageRenderer.randomSigned(34), enemies[i].effectY+StageRenderer.randomBelow(20),sc+18,sc+18), 448, 128, lp*70);
					}
				}
			}
			break;
		case 1052: case 1053: case 1084:SoundManager.playSe( 9);
			resultWait = 1600;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn( 50, new IntRect(enemies[i].effectX, enemies[i].effectY,0,0), 0, 0, 0);
				}
			}
			break;
		case 1055:
		case 1056:case 2121:
			SoundManager.playSe( 4);
			EffectRenderer.spawn( 63, new IntRect(0,0,0,0),1,0,0);
			resultWait = 1500;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn( 62, new IntRect(enemies[i].effectX, enemies[i].barY-76,enemies[i].barY-8,0), 1, 0, 0);
				}
			}
			break;
		case 1057: case 1058: case 1095:case 1146:SoundManager.playSe( 10);
		resultWait = 1900;
		for(int i=0; i<16; i++){
		int bv = 1 << i;
		if((bv & targetMask)!=0){
			// spawnDefault takes no delay, so all targets start together.
			EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawnDefault( 73, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0));
		}
	}
	break;
	case 1059:case 1064:case 1126:SoundManager.playSe( 10);
	resultWait =2200;
	for(int i=0; i<16; i++){
	int bv = 1 << i;
	if((bv & targetMask)!=0){
		EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawnDefault( 74, new IntRect(enemies[i].effectX,enemies[i].effectY,0,enemies[i].barY));
	}
}
break;
		case 1063:case 1182:
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;if((bv & targetMask)!=0)
				{
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;
					for(int j=0;j<4;j++)
					{
						// Four spawns 50 ms apart, with only the second (j 1) flagged 1.
						EffectRenderer.spawn( 69, new IntRect(enemies[i].effectX, enemies[i].barY+112,0,enemies[i].effectY),j==1?1:0,0,j*50);
					}
				}
			}
			resultWait = 1400;
			break;
		case 1065:case 1066:case 1070:case 1071:case 1072:case 1073:case 1074:case 1075:case 1076:
		case 1077:case 1085:case 1086:case 1087:case 1088:case 1096:case 1097:case 1098:case 1148:
			{
			SoundManager.playSe(27);
			int ac3=0;
			for(int i=0; i<4; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0){
					EffectRenderer.side = 0;EffectRenderer.targetIndex = i;EffectRenderer.spawn(64, new IntRect(players[i].screenX,players[i].screenY,18,28), 0, 0, ac3*100);
					for(int lp=0;lp<8;lp++)
					{
						EffectRenderer.spawn(46, new IntRect(players[i].screenX,players[i].screenY+30,64,30),   2,  0, (ac3*100)+(lp*50));
					}
					ac3++;
					resultWait+=100;
				}
			}
			}
			break;
		case 1067:
		case 1068:case 2068:
			SoundManager.playSe( 27);
			resultWait = 1200;
			for(int i=0; i<4; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					for(int j=0;j<8;j++){
						EffectRenderer.spawn(46,new IntRect(players[i].screenX, players[i].screenY+30,64,30),0,0,j*50);
					}
					// Called once for each targeted party member, after that member's trailing
					// effects are queued.
					performAction(i);
				}
			}
			break;
		case 1069:case 2020:
		{
			SoundManager.playSe(27);
			int ac=0;for(int i=0; i<4; i++){
				int bv = 1 << i;
				if((bv & targetMask)!=0){
					EffectRenderer.side = 0;EffectRenderer.targetIndex = i;EffectRenderer.spawn(64, new IntRect(players[i].screenX,players[i].screenY,18,28), 0, 0, ac*100);
					for(int lp=0;lp<16;lp++){
						EffectRenderer.spawn(  14, new IntRect(players[i].screenX+(StageRenderer.randomSigned( 32)), players[i].screenY+(StageRenderer.randomSigned( 24)),64,64), 0, 0, (ac*100)+(lp*40));
					}
					ac++;
					resultWait += 100;
				}
			}
		}
			break;
		case 1078:	case 1079:	case 1127:
		{SoundManager.playSe(10);
			resultWait = 2200;for(int i=0; i<16; i++){
				int bv = 1 << i;
				if((bv & targetMask)!=0){
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawnDefault( 75, new IntRect(enemies[i].effectX, enemies[i].effectY,0,enemies[i].barY));
				}
			}
			break;
		}
		// The wait grows with every three hits. For example, hitCount 7 gives (2+3)*330+1000 =
		// 2650 ms.
		case 1080:	case 1081:	case 1083:	resultWait = (hitCount/3+3)*330+1000;
			EffectRenderer.side = 1;EffectRenderer.spawn( 77, new IntRect(players[actor].attackEffect,hitCount/3+3,actor,hitCount), 0, 0,0);
			break;
		case 1092:
		case 1093:	{
			SoundManager.playSe(30);
			for(int i=0; i<16; i++){
				int bv = 1 << i;
				if((bv & targetMask)!=0){
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn(78, new IntRect(enemies[i].effectX,enemies[i].barY-40,0,0), 2,
						effectType==1093? 1:0, 0);
				}
			}
			resultWait = 1600;
			break;
		}
		// Same as above but one step longer. For example, hitCount 7 gives (2+4)*330+1000 = 2980
		// ms.
		case 1099:resultWait = (hitCount/3+4)*330+1000;
			EffectRenderer.side = 1;EffectRenderer.spawn( 77, new IntRect(players[actor].attackEffect,hitCount/3+4,actor,hitCount), 0, 0,0);
			break;
		case 1102:case 2019:
			// Only the art form (1102) calls applySpecialArt. The item form 2019 goes straight to
			// the retreat logic.
			if(effectType==1102)
			{
				applySpecialArt(actor);
			}
			// Retreat is possible only while storyFlag is 0. In a special battle it is cancelled
			// unless randomBelow(2) returns 1.
			BattleController.isRetreating=BattleController.storyFlag == 0;
			if(BattleController.isSpecialBattle&&BattleController.isRetreating&&StageRenderer.randomBelow(2)!=1)
			{
				BattleController.isRetreating=false;
			}
			if(!BattleController.isRetreating)
			{
				// Event 43 is queued only when the retreat did not happen.
				BattleSystem.addEvent( 43, 0,0,0);
			}
			SoundManager.playSe(24);
			resultWait = 1250;
			for(int i=0; i<4; i++)
			{
				// This ignores targetMask and covers every party slot with a member and hp above
				// 0.
				if(GameState2.players[i].memberId>=0&&GameState2.players[i].hp>0)
				{
					for(int ct=0;ct<12;ct++)
					{
						EffectRenderer.spawn( 13,new IntRect(players[i].screenX+StageRenderer.randomSigned(40),players[i].screenY+StageRenderer.randomSigned(40), 64, 64),0,0,ct*50);
					}
				}
			}
			break;
		case 1103:case 1104:
		{
			int sc=0;
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;if((bv & targetMask)!=0)
				{
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;
					for(int j=0;j<4;j++)
					{
						// Offset both by step and by target order, so each target starts 50 ms
						// after the previous.
						EffectRenderer.spawn( 89, new IntRect(enemies[i].effectX, enemies[i].barY+112,0,enemies[i].effectY),j==1?1:0,0,j*50+sc*50);
					}
					sc++;
				}
			}
			resultWait = 1400;
		}
			break;
		case 1105:	SoundManager.playSe( 9);
			resultWait = 1500;EffectRenderer.side = 1;
			EffectRenderer.spawn(  90, new IntRect(0,224,64,0),0,0,0);
			break;
		case 1106:SoundManager.playSe( 9);
			resultWait = 1500;EffectRenderer.side = 1;
			EffectRenderer.spawn( 90, new IntRect(0,224,96,0),0,0,0);
			break;
		case 1120:
		case 1123:
		case 2118:
			resultWait = 2180;
			SoundManager.playSe( 8);
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectRenderer.spawn(83,new IntRect(enemies[i].effectX,enemies[i].barY,800,120),0,0,0);
					for(int j=0;j<12;j++)
					{
						EffectRenderer.spawn(20,new IntRect(enemies[i].effectX+StageRenderer.randomSigned( 30),enemies[i].effectY+StageRenderer.randomSigned( 32),88,88),0,0,80*j);
					}
					for(int j=0;j<8;j++)
					{
						EffectRenderer.spawn(20,new IntRect(enemies[i].effectX+StageRenderer.randomSigned( 30),enemies[i].effectY+StageRenderer.randomSigned( 32),48,48),11,0,120*j+(48));
					}
					for(int j=0;j<20;j++)
					{
						// Twenty spawns 64 ms apart, with a random spread stored in the rect's
						// width and height fields.
						EffectRenderer.spawn(61,new IntRect(enemies[i].effectX,enemies[i].effectY,StageRenderer.randomSigned( 360),StageRenderer.randomSigned( 16)+108),0,0,j*64);
					}
					EffectRenderer.side = 1;EffectRenderer.targetIndex = i;EffectRenderer.spawn(87, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 1, 0, 960);
				}
			}
			for(int i=0;i<2;i++)
			{
				EffectRenderer.spawn(86,new IntRect(0,0,0,0),8,0,i*333+333);
			}
			break;
		case 1121:
		case 1124:
		case 2119:resultWait = 2300;
			SoundManager.playSe( 103);
			for(int i=0; i<16; i++)
			{
				int bv = 1 << i;
				if((bv & targetMask)!=0)
				{
					EffectRenderer.spawn(83,new IntRect(enemies[i].effectX,enemies[i].barY,800,120),1,0,0);
					EffectRenderer.spawn(85,new IntRect(enemies[i].effectX,enemies[i].effectY,0,0),0,0,0);
					for(int j=0;j<8;j++)
					{
						EffectRenderer.spawn(20,new IntRect(enemies[i].effectX+StageRenderer.randomSigned( 44),enemies[i].effectY-StageRenderer.randomBelow( 48),64,64),9,1,140*j);
					}
					for(int j=0;j<24;j++)
					{
						EffectRenderer.spawn(61,new IntRect(enemies[i].effectX,enemies[i].effectY,StageRenderer.randomSigned( 360),StageRenderer.randomSigned( 16)+108),0,128,j*64);
					}
					EffectRenderer.side = 1;
					EffectRenderer.targetIndex = i;
					EffectRenderer.spawn(58, new IntRect(enemies[i].effectX,enemies[i].effectY,0,0), 0, 0, 1100);
				}
			}
			break;
		case 1122:SoundManager.playSe( 9);
			resultWait =1960;
			EffectRenderer.side = 1;EffectRenderer.spawn( 91, new IntRect(0,90,0,0), 0, 0, 0);
			break;
		default:
			break;
		}
		}

		// Cases that neither add to nor overwrite the wait return the base 1000.
		return resultWait;
	}

}
