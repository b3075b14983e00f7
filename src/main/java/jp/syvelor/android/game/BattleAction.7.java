package jp.syvelor.android.game;

public final class BattleAction {

	public static int deferredSkillLevel;

	public static int deferredSkillId;

	/**
	 * These three fields keep the arrays referenced at class initialization; a later reassignment
	 * of the source fields is not seen here.
	 */
	private static PartyMember[] players = GameState2.players;

	private static CombatUnit[] battleUnits = BattleController.battleUnits;

	private static int[] action = BattleSystem.actionData;

	public static int actionState;

	private static final int[] rateTableHigh = { 92, 95, 104 };

	private static final int[] rateTableLow = { 83, 91, 99 };

	private static final int[] leftOffsets;

	private static final int[] resistTableC;

	private static final int[] resistTableB;

	// Resolves the skill in the member's selected slot: action[1] holds the target bit mask, action[2] the slot.
	public static void processUnit(int memberIndex)
	{
		// action[2] must be a valid skill slot. A state of 0 or less does nothing and spends no
		// MP.
		GameState gameState = players[memberIndex].skills[action[2]];
		if (gameState.state > 0) {
			int power = SkillData.entryTable[gameState.state][5];
			int element = SkillData.entryTable[gameState.state][2];
			int skillFlag = (SkillData.entryTable[gameState.state][0] & 0x10) >> 4;
			int levelBonus = 0;
			// Example: column 7 of 4 at phase 3 gives 4*2 + 3 = 11.
			if (SkillData.entryTable[gameState.state][7] > 0) {
				levelBonus += SkillData.entryTable[gameState.state][7] * (gameState.phase - 1);
			}

			if (SkillData.entryTable[gameState.state][7] >= 4) {
				levelBonus += gameState.phase;
			}

			// Example: power 40 becomes 2. A result below 1 is raised to 1, and levelBonus is
			// dropped.
			if ((BattleController.isBossStage && (skillFlag == 1))) {
				power /= 16;
				levelBonus = 0;
				if (power <= 0) {
					power = 1;
				}
			}

			// Codes 100 and 101 skip both the MP cost and the skill experience below.
			if (players[memberIndex].cannotUseSkills()) {
				players[memberIndex].actionResult[0] = 100;
			}
			else if (players[memberIndex].mp < gameState.counter) {
				players[memberIndex].actionResult[0] = 101;
			}
			else {
				// MP is spent before the effect resolves, so it stays spent even when a case later
				// reports 102.
				players[memberIndex].mp -= gameState.counter;

				// 9999 marks a fixed amount. It skips buff and condition scaling and is passed
				// through unchanged.
				if (power != 9999) {
					power += players[memberIndex].buffs[2] * power / 108;

					// Conditions 0, 1, 3 and 4 scale power to 94, 97, 103 and 106 percent; 2 and
					// any other value leave it as is.
					switch (players[memberIndex].condition) {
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

				switch (SkillData.entryTable[gameState.state][1]) {
				default:
					break;
				case 0:
					BattleSystem.setTargetsDefault(2);

					// Bits 0-11 of action[1] index players, so players needs at least 12 entries.
					// The enemy loops read bits 0-15 over battleUnits.
					for (int k = 0; k < 12; k++) {
						if ((action[1] & 1 << k) == 0) {
							continue;
						}
						int amount;

						if (power != 9999) {

							power += players[memberIndex].buffs[2] * power / 80;

							// Example: power 40, stats[2] 100, phase 3 and levelBonus 11 give 40 +
							// 10 + 6 + 5, plus randomBelow(5) and randomBelow(4).
							amount = power + power * players[memberIndex].stats[2] / 400 + power * gameState.phase / 18 + levelBonus / 2 + StageRenderer.randomBelow(levelBonus / 2) + StageRenderer.randomBelow(gameState.phase + 1);

							if (amount <= 1)
								amount = 1 + StageRenderer.randomBelow(2);
						}
						else {
							amount = 9999;
						}

						players[k].actionResult[0] = 1;
						players[k].actionResult[1] = amount;
					}

					break;
				case 1:
					int n;

					if (power == 9999)
						BattleSystem.setTargetsDefault(8);
					else {
						BattleSystem.setTargetsDefault(3);
					}

					int skipped = 0;
					// A selected target only counts when its status is negative or its hp is at
					// most 0, unless power is 9999. If all 12 are skipped, the caster gets 102.
					for (n = 0; n < 12; n++) {
						if ((action[1] & 1 << n) == 0) {
							skipped++;
						}
						else if ((players[n].status < 0) || (players[n].hp <= 0) || (power == 9999))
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

							players[n].actionResult[0] = (players[n].hp > 0) ? 1 : 8;
							players[n].actionResult[1] = amount;
						}
						else {
							skipped++;
						}

					}

					if (skipped == 12) {
						players[memberIndex].actionResult[0] = 102;
					}

					break;
				case 2:
					BattleSystem.setTargetsDefault(0);

					for (n = 0; n < 16; n++) {
						if ((action[1] & 1 << n) == 0) {
							continue;
						}
						// attributes[5], plus four times the matching resistBonus, is compared
						// with randomBelow(1380). For example, 138 gives result 3 about one time
						// in ten.
						int value = battleUnits[n].attributes[5];
						if (value > 0) {
							// The element-to-resistBonus mapping (0-3 direct, 9 to 4, 10 to 6) is
							// repeated in the percentage cut below; keep both in step.
							switch (element) {
							default:
								break;
							case 0:
								if (battleUnits[n].resistBonus[0] > 0)
									value += battleUnits[n].resistBonus[0] * 4;
								break;
							case 1:
								if (battleUnits[n].resistBonus[1] > 0)
									value += battleUnits[n].resistBonus[1] * 4;
								break;
							case 2:
								if (battleUnits[n].resistBonus[2] > 0)
									value += battleUnits[n].resistBonus[2] * 4;
								break;
							case 3:
								if (battleUnits[n].resistBonus[3] > 0)
									value += battleUnits[n].resistBonus[3] * 4;
								break;
							case 9:
								if (battleUnits[n].resistBonus[4] > 0)
									value += battleUnits[n].resistBonus[4] * 4;
								break;
							case 10:
								if (battleUnits[n].resistBonus[6] > 0)
									value += battleUnits[n].resistBonus[6] * 4;
								break;
							}
						}

						if (battleUnits[n].ailments[3] > 0) {
							battleUnits[n].actionResult[0] = 12;
							battleUnits[n].actionResult[8] = 2;

							battleUnits[n].actionResult[1] = (battleUnits[n].actionResult[2] = 0);
						}
						else if (value > StageRenderer.randomBelow(1380)) {
							battleUnits[n].actionResult[0] = 3;
							battleUnits[n].actionResult[8] = 31;

							battleUnits[n].actionResult[1] = (battleUnits[n].actionResult[2] = 0);
						}
						else if (battleUnits[n].species == 17) {
							battleUnits[n].actionResult[0] = 15;
							battleUnits[n].actionResult[8] = 31;

							battleUnits[n].actionResult[1] = (battleUnits[n].actionResult[2] = 0);
						}
						else
						{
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

							// The angle is 90*(phase-0.5)/8.5 degrees, so this bonus peaks at
							// phase 9 and shrinks past it. Phase 1 gives about 5.3 degrees (sine
							// 0.092); phase 9 gives 90 degrees (sine 1.0).
							double sine = Math.sin(factor / 180.0F * 3.141592653589793D);

							value = (int)(sine * (scale * power)) + power + (levelBonus * 2 / 3 + StageRenderer.randomBelow(levelBonus / 2));

							if (players[memberIndex].stats[2] > 80) {
								value += (players[memberIndex].stats[2] - 80) / 10;
							}

							// A caster at level 10 or lower loses 3 percent per level below 11, so
							// level 1 loses 30 percent.
							if (players[memberIndex].level <= 10) {
								value -= (11 - players[memberIndex].level) * 3 * value / 100;
							}

							if (element == 9) {
								factor = battleUnits[n].stats[1];

								if (battleUnits[n].ailments[0] != 0)
									factor /= 160.0F;
								else {
									factor /= 240.0F;
								}

								value -= (int)(factor * power);
							}
							else if (element == 10) {
								factor = battleUnits[n].stats[2];

								if (battleUnits[n].ailments[0] != 0)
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
								factor = battleUnits[n].stats[3];

								if (battleUnits[n].ailments[0] != 0)
									factor /= 200.0F;
								else {
									factor /= 210.0F;
								}

								value -= (int)(factor * power);
							}

							// Elements 0-3 scale by the caster's elementPower minus the target's
							// resistance. Elements 4-7 scale by the target's resistance against 5.
							// Elements 8 and up skip this step.
							if (element <= 1) {
								value += (int)((players[memberIndex].elementPower[element] - battleUnits[n].resistances[element]) / 12.0F * value);
							}
							else if (element <= 3) {
								value += (int)((players[memberIndex].elementPower[element] - battleUnits[n].resistances[element]) / 10.8F * value * 1.2F);
							}
							else if (element <= 7)
								value += (int)((5.0F - battleUnits[n].resistances[element]) / 5.0F * (value * 0.6F));

							switch (element) {
							default:
								break;
							case 0:
								if (battleUnits[n].resistBonus[0] != 0)
									value -= battleUnits[n].resistBonus[0] * value / 100;
								break;
							case 1:
								if (battleUnits[n].resistBonus[1] != 0)
									value -= battleUnits[n].resistBonus[1] * value / 100;
								break;
							case 2:
								if (battleUnits[n].resistBonus[2] != 0)
									value -= battleUnits[n].resistBonus[2] * value / 100;
								break;
							case 3:
								if (battleUnits[n].resistBonus[3] != 0)
									value -= battleUnits[n].resistBonus[3] * value / 100;
								break;
							case 9:
								if (battleUnits[n].resistBonus[4] != 0)
									value -= battleUnits[n].resistBonus[4] * value / 100;
								break;
							case 10:
								if (battleUnits[n].resistBonus[6] != 0)
									value -= battleUnits[n].resistBonus[6] * value / 100;
								break;
							}

							int damage;

							// Element 11 ignores the value built above and rolls damage from
							// power. It has a 1-in-(12 - phase/2) chance of 2.5 times while
							// resistBonus[5] is under 10; otherwise a 1-in-8 chance cuts damage to
							// a quarter.
							if (element == 11) {
								power += (5 - battleUnits[n].resistances[11]) * power * 5 / 100;

								damage = power / 3 + StageRenderer.randomBelow(power + power * players[memberIndex].stats[2] / 720);

								if (StageRenderer.randomBelow(12 - gameState.phase / 2) == 3 && battleUnits[n].resistBonus[5] < 10) {
									damage = damage * 5 / 2;
								}
								else if (StageRenderer.randomBelow(8) == 1) {
									damage /= 4;
								}

								if (battleUnits[n].resistBonus[5] != 0) {
									damage -= battleUnits[n].resistBonus[5] * damage / 100;
								}

							}
							else
							{
								// This gives 90 percent of value plus up to a tenth more.
								damage = value * 9 / 10 + StageRenderer.randomBelow(value / 10);
							}

							if (damage <= 0) {
								damage = 1 + StageRenderer.randomBelow(2);
							}
							int inflicted = 0;
							int strength;
							// Each nibble of column 10 gives a strength for one status. The
							// inflicted flag lets only the first status that lands apply to a
							// target, so the order of these checks sets priority. Example: phase
							// 3, strength 2, table entry 100 gives (18+72)*100/100 = 90, which
							// must beat randomBelow(250).
							if (((strength = SkillData.entryTable[gameState.state][10] & 0xF) != 0) && (battleUnits[n].flags[0] == 0) && ((gameState.phase * 6 + 72) * leftOffsets[battleUnits[n].resistances[4]] / 100 > StageRenderer.randomBelow((4 - strength) * 65 + 120)))
							{
								inflicted = 1;
								battleUnits[n].actionResult[3] = 1;
							}

							// Resistance values are used directly as indices into the rate tables,
							// so they must stay within those tables' bounds.
							if (((strength = (SkillData.entryTable[gameState.state][10] & 0xF0) >> 4) != 0) && (battleUnits[n].flags[1] == 0) && (inflicted == 0) && ((gameState.phase * 6 + 72) * resistTableB[battleUnits[n].resistances[5]] / 100 > StageRenderer.randomBelow((4 - strength) * 65 + 120)))
							{
								inflicted = 1;
								battleUnits[n].actionResult[3] = 8;
								battleUnits[n].actionResult[6] = (1 + StageRenderer.randomBelow(3));
							}

							if (((strength = (SkillData.entryTable[gameState.state][10] & 0xF00) >> 8) != 0) && (battleUnits[n].flags[2] == 0) && (inflicted == 0) && ((gameState.phase * 6 + 78) * leftOffsets[battleUnits[n].resistances[6]] / 100 > StageRenderer.randomBelow((4 - strength) * 55 + 100)))
							{
								inflicted = 1;
								battleUnits[n].actionResult[3] = 4;
							}

							if (((strength = (SkillData.entryTable[gameState.state][10] & 0xF000) >> 12) != 0) && (battleUnits[n].flags[3] == 0) && (inflicted == 0) && ((gameState.phase * 6 + 72) * resistTableB[battleUnits[n].resistances[10]] / 100 > StageRenderer.randomBelow((4 - strength) * 65 + 130)))
							{
								inflicted = 1;
								battleUnits[n].actionResult[3] = 2;
							}

							if (((strength = (SkillData.entryTable[gameState.state][10] & 0xF0000) >> 16) != 0) && (battleUnits[n].flags[5] == 0) && (inflicted == 0) && ((gameState.phase * 5 + 75) * resistTableC[battleUnits[n].resistances[10]] / 100 > StageRenderer.randomBelow((4 - strength) * 80 + 160)))
							{
								inflicted = 1;
								// This status sets damage to 9999 instead of writing a code to
								// actionResult[3].
								damage = 9999;
							}

							// This status also requires BattleSystem.isQueued for the unit index
							// plus 10.
							if (((strength = (SkillData.entryTable[gameState.state][10] & 0xF00000) >> 20) != 0) && (battleUnits[n].flags[2] == 0) && (inflicted == 0) && (gameState.phase + 19 > StageRenderer.randomBelow((4 - strength) * 12 + 36 + battleUnits[n].resistBonus[7] / 2)) && (BattleSystem.isQueued(n + 10)))
							{
								inflicted = 1;
								battleUnits[n].actionResult[3] = 512;
							}

							if (((strength = (SkillData.entryTable[gameState.state][10] & 0xF000000) >> 24) != 0) && (battleUnits[n].flags[2] == 0) && (inflicted == 0) && ((gameState.phase * 6 + 80) * resistTableC[battleUnits[n].resistances[6]] / 100 > StageRenderer.randomBelow((4 - strength) * 55 + 120)))
							{
								inflicted = 1;
								battleUnits[n].actionResult[3] = 1024;
							}

							// This runs after every other damage step, so it also overrides 9999.
							// Species 5 and 6 take 1 damage unless the 1-in-10 roll (element 11)
							// or the 1-in-32 roll (other elements) hits.
							if ((battleUnits[n].species == 5) || (battleUnits[n].species == 6)) {
								if ((element == 11) && (StageRenderer.randomBelow(10) != 5))
									damage = 1;

								if ((element != 11) && (StageRenderer.randomBelow(32) != 12)) {
									damage = 1;
								}

							}

							battleUnits[n].actionResult[0] = 1;
							// Damage is stored negated.
							battleUnits[n].actionResult[1] = (damage * -1);
							battleUnits[n].actionResult[8] = 24;
						}
					}
					break;
				case 3:
					if (skillFlag == 0)
					{
						BattleSystem.setTargetsDefault(2);

						// Only bits 0-3 are read, so these buffs reach party indices 0-3 only.
						// Each case raises one buffs slot, clamps it to its own cap, and reports
						// the slot in actionResult[2].
						for (n = 0; n < 4; n++) {
							if ((action[1] & 1 << n) == 0)
							{
								continue;
							}
							switch (gameState.state) {
							default:
								break;
							case 66:
								players[n].buffs[5] += 16;

								if (players[n].buffs[5] > 30) {
									players[n].buffs[5] = 30;
								}

								players[n].actionResult[0] = 20;
								players[n].actionResult[2] = 4;
								break;
							case 69:
								// guard is a short, hence the cast; it is capped at 30.
								players[n].guard = ((short)(players[n].guard + (gameState.phase + 3)));

								if (players[n].guard > 30) {
									players[n].guard = 30;
								}

								players[n].actionResult[0] = 20;
								players[n].actionResult[2] = 7;
								break;
							case 70:
								players[n].buffs[0] += gameState.phase + 8;

								if (players[n].buffs[0] > 30) {
									players[n].buffs[0] = 30;
								}

								players[n].actionResult[0] = 20;
								players[n].actionResult[2] = 0;
								break;
							case 71:
								players[n].buffs[0] += (gameState.phase + 1) / 2 + 3;

								if (players[n].buffs[0] > 20) {
									players[n].buffs[0] = 20;
								}

								players[n].actionResult[0] = 20;
								players[n].actionResult[2] = 0;
								break;
							case 72:
								players[n].buffs[1] += gameState.phase + 8;

								if (players[n].buffs[1] > 30) {
									players[n].buffs[1] = 30;
								}

								players[n].actionResult[0] = 20;
								players[n].actionResult[2] = 1;
								break;
							case 73:
								players[n].buffs[1] += (gameState.phase + 1) / 2 + 3;

								if (players[n].buffs[1] > 20) {
									players[n].buffs[1] = 20;
								}

								players[n].actionResult[0] = 20;
								players[n].actionResult[2] = 1;
								break;
							case 74:
								players[n].buffs[2] += gameState.phase + 8;

								if (players[n].buffs[2] > 30) {
									players[n].buffs[2] = 30;
								}

								players[n].actionResult[0] = 20;
								players[n].actionResult[2] = 2;
								break;
							case 75:
								players[n].buffs[2] += (gameState.phase + 1) / 2 + 3;

								if (players[n].buffs[2] > 20) {
									players[n].buffs[2] = 20;
								}

								players[n].actionResult[0] = 20;
								players[n].actionResult[2] = 2;
								break;
							case 76:
								players[n].buffs[3] += gameState.phase + 8;

								if (players[n].buffs[3] > 16) {
									players[n].buffs[3] = 16;
								}

								players[n].actionResult[0] = 20;
								players[n].actionResult[2] = 3;
								break;
							case 77:
								players[n].buffs[3] += (gameState.phase + 1) / 2 + 3;

								if (players[n].buffs[3] > 30) {
									players[n].buffs[3] = 30;
								}

								players[n].actionResult[0] = 20;
								players[n].actionResult[2] = 3;
								break;
							case 85:
								players[n].buffs[0] += gameState.phase + 8;

								if (players[n].buffs[0] > 20) {
									players[n].buffs[0] = 20;
								}

								players[n].actionResult[0] = 20;
								players[n].actionResult[2] = 0;
								break;
							case 86:
								players[n].buffs[1] += gameState.phase + 8;

								if (players[n].buffs[1] > 20) {
									players[n].buffs[1] = 20;
								}

								players[n].actionResult[0] = 20;
								players[n].actionResult[2] = 1;
								break;
							case 87:
								players[n].buffs[2] += gameState.phase + 8;

								if (players[n].buffs[2] > 20) {
									players[n].buffs[2] = 20;
								}

								players[n].actionResult[0] = 20;
								players[n].actionResult[2] = 2;
								break;
							case 88:
								players[n].buffs[3] += gameState.phase + 8;

								if (players[n].buffs[3] > 30) {
									players[n].buffs[3] = 30;
								}

								players[n].actionResult[0] = 20;
								players[n].actionResult[2] = 3;
								break;
							case 96:
								players[n].buffs[6] += gameState.phase + 8;

								if (players[n].buffs[6] > 30) {
									players[n].buffs[6] = 30;
								}

								players[n].actionResult[0] = 20;
								players[n].actionResult[2] = 6;
								break;
							case 97:
								players[n].buffs[6] += (gameState.phase + 1) / 2 + 5;

								if (players[n].buffs[6] > 20) {
									players[n].buffs[6] = 20;
								}

								players[n].actionResult[0] = 20;
								players[n].actionResult[2] = 6;
								break;
							case 98:
								players[n].buffs[6] += gameState.phase + 8;

								if (players[n].buffs[6] > 20) {
									players[n].buffs[6] = 20;
								}

								players[n].actionResult[0] = 20;
								players[n].actionResult[2] = 6;
								break;
							case 148:
								players[n].buffs[0] += (gameState.phase + 1) / 2 + 3;

								if (players[n].buffs[0] > 20) {
									players[n].buffs[0] = 20;
								}

								players[n].actionResult[0] = 20;
								players[n].actionResult[2] = 0;
							}
						}
					}
					else {
						BattleSystem.setTargetsDefault(0);

						for (n = 0; n < 16; n++) {
							if ((action[1] & 1 << n) == 0)
								continue;
							if (battleUnits[n].ailments[3] > 0) {
								battleUnits[n].actionResult[0] = 12;
								battleUnits[n].actionResult[8] = 2;
								battleUnits[n].actionResult[1] = (battleUnits[n].actionResult[2] = 0);
							}
							else
							{
								battleUnits[n].actionResult[0] = 20;
								battleUnits[n].actionResult[2] = 9;
							}
						}
					}
					break;
				case 5:
					// Only skill 82 passes its phase on; every other skill passes 0.
					performSkillEffect(memberIndex, gameState.state == 82 ? gameState.phase : 0);
					break;
				case 7:
					BattleSystem.setTargets(7, memberIndex);

					int count = 0;
					for (n = 0; n < 12; n++) {
						if ((action[1] & 1 << n) == 0) {
							continue;
						}
						count++;
					}

					// This avoids division by zero when no bit is set. The split uses integer
					// division, so a cost of 10 over 3 targets gives 3 each.
					if (count <= 0) {
						count = 1;
					}

					int share = gameState.counter / count;

					int ii = 0;
					while (ii < 12) {
						if ((action[1] & 1 << ii) == 0) {
							ii++;
						}
						else {
							players[ii].actionResult[0] = 7;
							players[ii].actionResult[2] = share;

							ii++;
						}
					}

					break;
				case 9:
					// The skill is only recorded in these fields; no result code is set here.
					deferredSkillLevel = gameState.phase;
					deferredSkillId = gameState.state;
					break;
				case 10:
					BattleSystem.setTargetsDefault(10);

					int untargeted = 0;
					for (n = 0; n < 12; n++) {
						if ((action[1] & 1 << n) == 0) {
							untargeted++;
						}
						else {
							players[n].actionResult[0] = 1;
							players[n].actionResult[4] = 1;
						}
					}

					if (untargeted == 12) {
						players[memberIndex].actionResult[0] = 102;
					}

					break;
				case 11:
					BattleSystem.setTargetsDefault(11);

					int unselected = 0;
					for (n = 0; n < 12; n++) {
						if ((action[1] & 1 << n) == 0) {
							unselected++;
						}
						else {
							players[n].actionResult[0] = 1;
							players[n].actionResult[4] = 2;
						}
					}

					if (unselected == 12) {
						players[memberIndex].actionResult[0] = 102;
					}

					break;
				case 12:
					BattleSystem.setTargetsDefault(12);

					int excluded = 0;
					for (n = 0; n < 12; n++) {
						if ((action[1] & 1 << n) == 0) {
							excluded++;
						}
						else {
							players[n].actionResult[0] = 1;
							players[n].actionResult[4] = 15;
						}
					}

					if (excluded == 12)
						players[memberIndex].actionResult[0] = 102;
					break;
				case 13:
					// ailments[2] at 2 or more reports 102 before the attribute check.
					if (players[memberIndex].ailments[2] >= 2) {
						players[memberIndex].actionResult[0] = 102;
					}
					else if ((players[memberIndex].attributes[2] > 0) || (players[memberIndex].attributes[3] > 0)) {
						players[memberIndex].actionResult[0] = 10;
					}
					else
					{
						players[memberIndex].actionResult[0] = 102;
					}

					break;
				case 14:
					BattleSystem.setTargetsDefault(2);
					for (n = 0; n < 4; n++) {
						if ((action[1] & 1 << n) == 0) {
							continue;
						}
						players[n].actionResult[0] = 11;
					}
					break;
				case 16:
					BattleSystem.setTargetsDefault(0);

					for (n = 0; n < 16; n++) {
						if ((action[1] & 1 << n) == 0) {
							continue;
						}
						battleUnits[n].actionResult[8] = 2;
						battleUnits[n].actionResult[1] = (battleUnits[n].actionResult[2] = 0);
						// Example: unit level 20 against caster level 15 gives 42. The floor of 18
						// limits the odds against lower-level units. Success needs phase+7 to be
						// at least randomBelow(threshold), with storyFlag 0 and flags[3] 0.
						int threshold = 32 + (battleUnits[n].level - players[memberIndex].level) * 2;
						if (threshold < 18) {
							threshold = 18;
						}
						if ((BattleController.storyFlag == 0) && (battleUnits[n].flags[3] == 0) && (gameState.phase + 7 >= StageRenderer.randomBelow(threshold))) {
							battleUnits[n].actionResult[0] = 77;
							battleUnits[n].actionResult[8] = 8;
						}
						else {
							battleUnits[n].actionResult[8] = 2;
							battleUnits[n].actionResult[0] = 76;
						}
					}
					break;
				case 101:
					int total = gameState.phase * 17 + power;

					// The cap of 500 keeps the short cast in range. The stored value only ever
					// rises, and 121 reports no change.
					if (total > 500)
						total = 500;

					if (total > GameState2.nextPiece) {
						GameState2.nextPiece = (short)total;
						players[memberIndex].actionResult[0] = 120;
					}
					else {
						players[memberIndex].actionResult[0] = 121;
					}

					break;
				case 105:
					int totalRot = gameState.phase * 55 + power;
					if (totalRot > 500)
						totalRot = 500;

					if (totalRot > GameState2.nextPieceRot) {
						GameState2.nextPieceRot = (short)totalRot;
						players[memberIndex].actionResult[0] = 122;
					}
					else {
						players[memberIndex].actionResult[0] = 121;
					}

					break;
				}

				// Experience is skipped on 102. With selectedIndex 21 it adds 2 directly, capped
				// at 10, without using bonusUses; otherwise it needs a remaining bonus use.
				if (players[memberIndex].actionResult[0] != 102)
					if (GameState2.selectedIndex == 21) {
						players[memberIndex].skillExp[action[2]] += 2;

						if (players[memberIndex].skillExp[action[2]] > 10)
							players[memberIndex].skillExp[action[2]] = 10;
					}
					else if (players[memberIndex].bonusUses > 0) {
						players[memberIndex].bonusUses--;
						players[memberIndex].addSkillExp(action[2], 2);
					}
			}
		}
	}


}
