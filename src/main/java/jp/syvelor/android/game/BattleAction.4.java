package jp.syvelor.android.game;

public final class BattleAction {
	public static int spawnEffects;
	public static int spawnSkillId;
	public static int actionStatus;
	private static Character players[];
	private static CombatUnit enemies[];
	private static int battleState[];
	private static final int upperRates[] = {
		92, 95, 104
	};
	private static final int lowerRates[] = {
		83, 91, 99
	};
	private static final int leftOffsets[];
	private static final int resistTableB[];
	private static final int resistTableC[];

	public static void performAction(int side, int actor) {
		// Every outcome slot is reset first, so entries left from the previous action are not read
		// as results. This needs at least 12 players and 16 enemies.
		for (int c = 0; c < 12;) {
			for (int k = 0; k < 16;) {
				players[c].actionParams[k] = 0;
				k++;
			}

			c++;
		}

		for (int c = 0; c < 16;) {
			for (int k = 0; k < 16;) {
				enemies[c].actionParams[k] = 0;
				k++;
			}

			c++;
		}

		// States 1 and 6 act the same. States 3 and 4 do nothing for side 1.
		switch (battleState[0]) {
		case 1: // '\001'
			if (side == 0) {
				applyEnemyEffect(actor, 0);
			} else {
				applyPartyEffect(actor, 0);
			}
			break;

		case 6: // '\006'
			if (side == 0) {
				applyEnemyEffect(actor, 0);
			} else {
				applyPartyEffect(actor, 0);
			}
			break;

		case 3: // '\003'
			if (side == 0) {
				int acted = 0;
				// spellLevel returns 0 when unlearned, so -1 here means the spell is absent.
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
						// slot stays -1 when spell 117 is not in the 12 spell slots. The counter
						// is then read as 0 and never incremented.
						int slot = -1;
						for (int i = 0; i < 12; i++) {
							if (players[actor].spells[i].state != 117) {
								continue;
							}
							slot = i;
							break;
						}

						int counter = 0;
						if (slot >= 0) {
							counter = players[actor].skillCounts[slot];
						}
						// Example: levelA 8 with counter 2 gives 45 + 30 - 12 = 63 against
						// randomBelow(100). From counter 6 on it never fires.
						if ((45 + levelA * 30 / 8) - counter * 6 > StageRenderer
								.randomBelow(100) && counter < 6) {
							players[actor].actionParams[0] = 1;
							acted = 1;
							// Example: levelA 8 gives 32 + 88 = 120, then a random spread, minus
							// 12 per earlier use, and never less than 1.
							int base = 32 + (levelA * 88) / 8;
							int amount = base
									+ StageRenderer
											.randomSigned((levelA * 3) + 6)
									- counter * 12;
							if (amount <= 0) {
								amount = 1;
							}
							players[actor].actionParams[1] = amount;
							if (slot >= 0) {
								players[actor].skillCounts[slot]++;
								// skillCounts for the slot is capped at 6, which matches the
								// counter < 6 condition above.
								if (players[actor].skillCounts[slot] > 6) {
									players[actor].skillCounts[slot] = 6;
								}
							}
						}
					}
					// acted is set only by the first branch, so a success here does not stop the
					// two status branches below.
					if (levelB >= 0 && acted == 0) {
						int slot = -1;
						for (int i = 0; i < 12; i++) {
							if (players[actor].spells[i].state != 118) {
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
							players[actor].actionParams[0] = 7;
							int base = 6 + (levelB * 12) / 8
									+ StageRenderer
											.randomSigned((levelB / 4) + 3)
									- counter * 2;
							if (base <= 0) {
								base = 1;
							}
							players[actor].actionParams[2] = base;
							if (slot >= 0) {
								players[actor].skillCounts[slot]++;
								if (players[actor].skillCounts[slot] > 6) {
									players[actor].skillCounts[slot] = 6;
								}
							}
						}
					}
					if (hasA > 0 && acted == 0) {
						players[actor].actionParams[0] = 1;
						// Turn 5 gives limit 20; from turn 11 on it stays at 8.
						int limit = 30 - BattleData.turn * 2;
						if (limit < 8) {
							limit = 8;
						}
						players[actor].actionParams[1] = 4
								+ StageRenderer.randomBelow(limit);
						acted = 1;
					}
					if (hasB > 0 && acted == 0) {
						players[actor].actionParams[0] = 7;
						// Turn 3 gives limit 5; from turn 6 on it stays at 2.
						int limit = 8 - BattleData.turn;
						if (limit < 2) {
							limit = 2;
						}
						players[actor].actionParams[2] = 1
								+ StageRenderer.randomBelow(limit);
					}
				}
			}
			break;

		default:
			break;

		case 2: // '\002'
			if (side == 0) {
				useSkill(actor);
			} else {
				GameState spell = enemies[actor].spells[battleState[2]];
				if (spell.state > 0) {
					int power = SkillData.entryTable[spell.state][5];
					int statIndex = SkillData.entryTable[spell.state][2];
					// Bit 4 of column 0 selects whether a buff skill targets allies (0) or players
					// (1).
					int bonusFlag = (SkillData.entryTable[spell.state][0] & 0x10) >> 4;
					int levelBonus;
					// Column 7 adds this much per phase above 1; a 0 or negative entry adds
					// nothing.
					if (SkillData.entryTable[spell.state][7] > 0) {
						levelBonus = SkillData.entryTable[spell.state][7]
								* (spell.phase - 1);
					} else {
						levelBonus = 0;
					}
					// A dead actor reports 100 and one without action points reports 101. Neither
					// spends a point.
					if (enemies[actor].isDead()) {
						enemies[actor].actionParams[0] = 100;
					} else if (enemies[actor].actionPoints <= 0) {
						enemies[actor].actionParams[0] = 101;
					} else {
						enemies[actor].actionPoints--;
						if (power != 9999) {
							// 9999 is a fixed-amount marker and is never scaled. Example: power
							// 100 with buffs[2] 10 gives 109; battleResultType 2 then cuts it to
							// 90, never below 2.
							power += enemies[actor].buffs[2] * power / 108;
							if (BattleData.battleResultType == 2) {
								power = (power * 83) / 100;
								if (power < 2) {
									power = 2;
								}
							}
						}
						// bit t of battleState[1] marks unit t as a target
						switch (SkillData.entryTable[spell.state][1]) {
						default:
							break;

						case 0: // '\0'
							BattleSystem.setTargetsDefault(4);
							for (int t = 0; t < 16; t++) {
								if ((battleState[1] & 1 << t) != 0) {
									int amount;
									if (power != 9999) {
										power += enemies[actor].buffs[2] * power / 80;
										int base = enemies[actor].baseStats[2] * power / 400
												+ power
												+ spell.phase * power / 18;
										// Example: power 90, baseStats[2] 40 and phase 3 give base
										// 9 + 90 + 15 = 114. An offset of 10 adds 11, before the
										// level and phase randoms.
										amount = base
												+ enemies[actor].offset * base / 100
												+ (levelBonus / 2 + StageRenderer
														.randomBelow(levelBonus / 2)
														+ StageRenderer
																.randomBelow(spell.phase + 1));
										// A result of 1 or less becomes 1 or 2, so a hit never
										// lands for 0.
										if (amount <= 1) {
											amount = StageRenderer.randomBelow(2) + 1;
										}
									} else {
										amount = 9999;
									}
									enemies[t].actionParams[0] = 1;
									enemies[t].actionParams[1] = amount;
								}
							}

							break;

						case 10: { // '\n'
							BattleSystem.setTargetsDefault(20);
							int blocked = 0;
							for (int t = 0; t < 16; t++) {
								if ((battleState[1] & 1 << t) == 0) {
									blocked++;
								} else {
									enemies[t].actionParams[0] = 1;
									enemies[t].actionParams[4] = 1;
								}
							}

							// blocked counts unset target bits, so 16 means nobody was targeted
							// and the actor reports 102 instead.
							if (blocked == 16) {
								enemies[actor].actionParams[0] = 102;
							}
							break;
						}

						case 11: { // '\013'
							BattleSystem.setTargetsDefault(21);
							int blocked = 0;
							for (int t = 0; t < 16; t++) {
								if ((battleState[1] & 1 << t) == 0) {
									blocked++;
								} else {
									enemies[t].actionParams[0] = 1;
									enemies[t].actionParams[4] = 2;
								}
							}

							if (blocked == 16) {
								enemies[actor].actionParams[0] = 102;
							}
							break;
						}

						case 12: { // '\f'
							BattleSystem.setTargetsDefault(22);
							int blocked = 0;
							for (int t = 0; t < 16; t++) {
								if ((battleState[1] & 1 << t) == 0) {
									blocked++;
								} else {
									enemies[t].actionParams[0] = 1;
									enemies[t].actionParams[4] = 15;
								}
							}

							if (blocked == 16) {
								enemies[actor].actionParams[0] = 102;
							}
							break;
						}

						case 13: // '\r'
							// Reports 102 when statusCounts[2] is already 2 or more, or when both
							// values[2] and values[3] are 0 or less.
							if (enemies[actor].statusCounts[2] >= 2) {
								enemies[actor].actionParams[0] = 102;
							} else if (enemies[actor].values[2] <= 0
									&& enemies[actor].values[3] <= 0) {
								enemies[actor].actionParams[0] = 102;
							} else {
								enemies[actor].actionParams[0] = 10;
							}
							break;

						case 14: // '\016'
							BattleSystem.setTargetsDefault(4);
							for (int t = 0; t < 16; t++) {
								if ((battleState[1] & 1 << t) != 0) {
									enemies[t].actionParams[0] = 11;
								}
							}

							break;

						case 2: // '\002'
							BattleSystem.setTargetsDefault(1);
							// Only bits 0..3 are read, so this attack can reach only the first
							// four players.
							for (int c = 0; c < 4; c++) {
								if ((battleState[1] & 1 << c) == 0) {
									continue;
								}
								int value = players[c].values[5];
								if (value > 0) {
									// Bonus slot used per stat index: 0→0, 1→1, 2→2, 3→3, 9→4,
									// 10→6. Other indexes add nothing. The same mapping is used in
									// the percentage cut below.
									switch (statIndex) {
									default:
										break;

									case 1: // '\001'
										if (players[c].bonuses[1] > 0) {
											value += (players[c].bonuses[1] * 7) / 3;
										}
										break;

									case 10: // '\n'
										if (players[c].bonuses[6] > 0) {
											value += (players[c].bonuses[6] * 7) / 3;
										}
										break;

									case 3: // '\003'
										if (players[c].bonuses[3] > 0) {
											value += (players[c].bonuses[3] * 7) / 3;
										}
										break;

									case 9: // '\t'
										if (players[c].bonuses[4] > 0) {
											value += (players[c].bonuses[4] * 7) / 3;
										}
										break;

									case 0: // '\0'
										if (players[c].bonuses[0] > 0) {
											value += (players[c].bonuses[0] * 7) / 3;
										}
										break;

									case 2: // '\002'
										if (players[c].bonuses[2] > 0) {
											value += (players[c].bonuses[2] * 7) / 3;
										}
										break;
									}
								}
								// statusCounts[3] takes priority over the value roll and the
								// damage path, and zeroes both amounts.
								if (players[c].statusCounts[3] > 0) {
									players[c].actionParams[0] = 12;
									players[c].actionParams[8] = 2;
									players[c].actionParams[2] = players[c].actionParams[1] = 0;
								} else if (value > StageRenderer
										.randomBelow(1360)) {
									players[c].actionParams[0] = 3;
									players[c].actionParams[8] = 31;
									players[c].actionParams[2] = players[c].actionParams[1] = 0;
								} else {
									float baseStat = enemies[actor].baseStats[2];
									float ratio;
									if (statIndex == 10) {
										ratio = 0.4F + baseStat / 84F;
									} else {
										ratio = 0.5F + baseStat / 188F;
									}
									// The sine term ramps with phase: phase 1 gives an angle of
									// about 5.3 degrees (sine about 0.09), phase 9 gives exactly
									// 90 degrees (sine 1), so the ratio*power bonus reaches its
									// full value at phase 9. The angle passes 90 degrees above
									// phase 9, so the bonus shrinks again there.
									int swing = (int) (Math
											.sin((90F * ((float) (spell.phase - 0.5F) / 8.5F)) / 180F
													* 3.1415926535897931D)
											* (ratio * (float) power))
											+ power
											+ (levelBonus / 2 + StageRenderer
													.randomBelow(levelBonus / 2));

									int dmg = swing
											+ enemies[actor].offset * swing
											/ 100;
									if (statIndex == 9) {
										float stat = players[c].baseStats[1];
										if (enemies[c].statusCounts[0] != 0) {
											dmg -= (int) (stat / 154F * (float) power);
										} else {
											dmg -= (int) (stat / 220F * (float) power);
										}
									} else if (statIndex == 10) {
										float stat = players[c].baseStats[2];
										if (enemies[c].statusCounts[0] != 0) {
											dmg -= (int) (stat / 90F * (float) power);
										} else {
											dmg -= (int) (stat / 96F * (float) power);
										}
									} else if (statIndex != 11) {
										float stat = players[c].baseStats[3];
										if (enemies[c].statusCounts[0] != 0) {
											dmg -= (int) (stat / 196F * (float) power);
										} else {
											dmg -= (int) (stat / 204F * (float) power);
										}
									}
									if (statIndex <= 1) {
										// Affinity gap example: attacker affinity minus target
										// trait of 5 gives 5 / 12.5 = +40% damage. A negative gap
										// lowers damage.
										dmg += (int) ((enemies[actor].affinities[statIndex] - players[c].traits[statIndex]) / 12.5F * (float) dmg);
									} else if (statIndex <= 3) {
										dmg += (int) ((enemies[actor].affinities[statIndex] - players[c].traits[statIndex]) / 11.5F
												* (float) dmg * 1.2F);
									} else if (statIndex <= 7) {
										// Trait 5 is neutral for indexes 4..7; trait 0 adds 60% of
										// dmg, and trait 10 removes 60%.
										dmg += (int) (((5F - players[c].traits[statIndex]) / 5F) * (dmg * 0.6F));
									}
									switch (statIndex) {
									case 0: // '\0'
										if (players[c].bonuses[0] != 0) {
											dmg -= (players[c].bonuses[0] * dmg) / 100;
										}
										break;

									case 1: // '\001'
										if (players[c].bonuses[1] != 0) {
											dmg -= (players[c].bonuses[1] * dmg) / 100;
										}
										break;

									case 2: // '\002'
										if (players[c].bonuses[2] != 0) {
											dmg -= (players[c].bonuses[2] * dmg) / 100;
										}
										break;

									case 3: // '\003'
										if (players[c].bonuses[3] != 0) {
											dmg -= (players[c].bonuses[3] * dmg) / 100;
										}
										break;

									case 9: // '\t'
										if (players[c].bonuses[4] != 0) {
											dmg -= (players[c].bonuses[4] * dmg) / 100;
										}
										break;

									case 10: // '\n'
										if (players[c].bonuses[6] != 0) {
											dmg -= (players[c].bonuses[6] * dmg) / 100;
										}
										break;
									}
									if (statIndex == 11) {
										// Kind 11 replaces the damage computed above. Each trait
										// point below 5 adds 5% power, so trait 3 gives +10%.
										power += (5 - players[c].traits[11]) * power * 5 / 100;
										dmg = (power / 3)
												+ StageRenderer
														.randomBelow((enemies[actor].baseStats[2] * power / 750)
																+ power);
										if (StageRenderer
												.randomBelow(11 - spell.phase / 2) == 3
												&& players[c].bonuses[5] < 10) {
											dmg = (dmg * 5) / 2;
										} else if (StageRenderer.randomBelow(7) == 1) {
											dmg /= 4;
										}
										if (players[c].bonuses[5] != 0) {
											dmg -= (players[c].bonuses[5] * dmg) / 100;
										}
									} else {
										// Keeps 90..100% of dmg: 200 becomes 180 +
										// randomBelow(20).
										dmg = StageRenderer.randomBelow(dmg / 10)
												+ (dmg * 9) / 10;
									}
									if (dmg <= 0) {
										dmg = 1 + StageRenderer
												.randomBelow(2);
									}
									boolean handledStatus = false;
									// Each 4-bit field of column 10 enables one status roll, and
									// its value 1..4 narrows the roll's range. Field 0 with value
									// 4 rolls against randomBelow(120), with value 1 against
									// randomBelow(300). The first roll that succeeds sets
									// handledStatus and blocks the later ones, so the order of
									// these checks decides priority.
									int rollA = SkillData.entryTable[spell.state][10] & 0xf;
									// traits[4], [5], [6] and [10] are used as indexes into
									// leftOffsets, resistTableB and resistTableC, so each must
									// stay within those tables' bounds.
									if (rollA != 0
											&& ((72 + spell.phase * 6) * leftOffsets[players[c].traits[4]])
													/ 100 > StageRenderer
													.randomBelow(120 + (4 - rollA)
															* 60)) {
										players[c].actionParams[3] = 1;
										handledStatus = true;
									}
									rollA = (SkillData.entryTable[spell.state][10] & 0xf0) >> 4;
									if (rollA != 0
											&& !handledStatus
											&& ((72 + spell.phase * 6) * resistTableB[players[c].traits[5]])
													/ 100 > StageRenderer
													.randomBelow(100 + (4 - rollA)
															* 50)) {
										players[c].actionParams[3] = 8;
										handledStatus = true;
										players[c].actionParams[6] = 1 + StageRenderer
												.randomBelow(3);
									}
									if (((rollA = (SkillData.entryTable[spell.state][10] & 0xf00) >> 8) != 0)
											&& !handledStatus
											&& ((80 + spell.phase * 6) * leftOffsets[players[c].traits[6]])
													/ 100 > StageRenderer
													.randomBelow(100 + (4 - rollA)
															* 50)) {
										players[c].actionParams[3] = 4;
										handledStatus = true;
									}
									rollA = (SkillData.entryTable[spell.state][10] & 0xf000) >> 12;
									if (rollA != 0
											&& !handledStatus
											&& ((72 + spell.phase * 6) * resistTableB[players[c].traits[10]])
													/ 100 > StageRenderer
													.randomBelow(130 + (4 - rollA)
															* 60)) {
										players[c].actionParams[3] = 2;
										handledStatus = true;
									}
									rollA = (SkillData.entryTable[spell.state][10] & 0xf0000) >> 16;
									if (rollA != 0
											&& !handledStatus
											&& ((75 + spell.phase * 5) * resistTableC[players[c].traits[10]])
													/ 100 > StageRenderer
													.randomBelow(155 + (4 - rollA)
															* 70)) {
										dmg = 9999;
										handledStatus = true;
									}
									rollA = (SkillData.entryTable[spell.state][10] & 0xf00000) >> 20;
									if (rollA != 0
											&& !handledStatus
											&& (20 + spell.phase) > StageRenderer
													.randomBelow((30 + (4 - rollA)
															* 10)
															+ players[c].bonuses[7]
															/ 2)
											&& BattleSystem.isQueued(c)) {
										players[c].actionParams[3] = 512;
										handledStatus = true;
									}
									// The last roll does not set handledStatus and does not check
									// it against later rolls, so its 1024 only overwrites
									// actionParams[3] when no earlier roll succeeded.
									rollA = (SkillData.entryTable[spell.state][10] & 0xf000000) >> 24;
									if (rollA != 0
											&& !handledStatus
											&& ((85 + spell.phase * 6) * resistTableC[players[c].traits[6]])
													/ 100 > StageRenderer
													.randomBelow(110 + (4 - rollA)
															* 50)) {
										players[c].actionParams[3] = 1024;
									}
									// This runs after the status rolls, so for kind 5 or 6 the
									// 9999 set by field 4 can still be cut to 1. Non-11 attacks
									// keep their damage only when randomBelow(5) returns 3, and
									// kind 11 only when randomBelow(3) returns 2.
									if (players[c].kind == 5 || players[c].kind == 6) {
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
									// actionParams[2] with outcome 9. One roll in four replaces it
									// with 2..7.
									if (statIndex == 15) {
										dmg = ((levelBonus / 3) + StageRenderer
												.randomBelow((levelBonus * 2) / 3))
												+ power;
										if (StageRenderer.randomBelow(4) == 1) {
											dmg = 2 + StageRenderer
													.randomBelow(6);
										}
										players[c].actionParams[0] = 9;
										// Amounts written to players are stored negated, while
										// amounts for enemies in the other branches stay positive.
										players[c].actionParams[2] = dmg * -1;
										players[c].actionParams[8] = 24;
									} else {
										players[c].actionParams[0] = 1;
										players[c].actionParams[1] = dmg * -1;
										players[c].actionParams[8] = 24;
									}
								}
							}

							break;

						case 1: { // '\001'
							BattleSystem.setTargetsDefault(6);
							int blocked = 0;
							for (int t = 0; t < 16; t++) {
								if ((battleState[1] & 1 << t) == 0) {
									blocked++;
								} else if (enemies[t].hp > 0
										&& enemies[t].reviveTimer > 0) {
									// Units with hp left and a running reviveTimer are skipped and
									// counted as blocked.
									blocked++;
								} else {
									int dmg;
									if (power != 9999) {
										dmg = enemies[actor].baseStats[2] * power / 400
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
									enemies[t].actionParams[0] = 8;
									enemies[t].actionParams[1] = dmg;
								}
							}

							if (blocked == 16) {
								enemies[actor].actionParams[0] = 102;
							}
							break;
						}

						case 9: // '\t'
							// Records the skill for spawning instead of resolving targets here.
							spawnEffects = spell.phase;
							spawnSkillId = spell.state;
							break;

						case 5: // '\005'
							// Only skill 82 passes its phase through; every other skill passes 0.
							applyPartyEffect(actor,
									spell.state != 82 ? 0 : (int) spell.phase);
							break;

						case 3: // '\003'
							if (bonusFlag == 0) {
								BattleSystem.setTargetsDefault(4);
								for (int t = 0; t < 16; t++) {
									if ((battleState[1] & 1 << t) != 0) {
										switch (spell.state) {
										default:
											break;

										case 66: // 'B'
											// Each buff is capped after adding. actionParams[2]
											// reports which buff index changed.
											enemies[t].buffs[5] += 16;
											if (enemies[t].buffs[5] > 30) {
												enemies[t].buffs[5] = 30;
											}
											enemies[t].actionParams[0] = 20;
											enemies[t].actionParams[2] = 4;
											break;

										case 85: // 'U'
											enemies[t].buffs[0] += 8 + spell.phase;
											if (enemies[t].buffs[0] > 20) {
												enemies[t].buffs[0] = 20;
											}
											enemies[t].actionParams[0] = 20;
											enemies[t].actionParams[2] = 0;
											break;

										case 96: // '`'
											enemies[t].buffs[6] += 8 + spell.phase;
											if (enemies[t].buffs[6] > 30) {
												enemies[t].buffs[6] = 30;
											}
											enemies[t].actionParams[0] = 20;
											enemies[t].actionParams[2] = 6;
											break;

										case 97: // 'a'
											enemies[t].buffs[6] += 5 + (spell.phase + 1) / 2;
											if (enemies[t].buffs[6] > 20) {
												enemies[t].buffs[6] = 20;
											}
											enemies[t].actionParams[0] = 20;
											enemies[t].actionParams[2] = 6;
											break;

										case 98: // 'b'
											enemies[t].buffs[6] += 8 + spell.phase;
											if (enemies[t].buffs[6] > 20) {
												enemies[t].buffs[6] = 20;
											}
											enemies[t].actionParams[0] = 20;
											enemies[t].actionParams[2] = 6;
											break;

										case 70: // 'F'
											enemies[t].buffs[0] += 8 + spell.phase;
											if (enemies[t].buffs[0] > 30) {
												enemies[t].buffs[0] = 30;
											}
											enemies[t].actionParams[0] = 20;
											enemies[t].actionParams[2] = 0;
											break;

										case 72: // 'H'
											enemies[t].buffs[1] += 8 + spell.phase;
											if (enemies[t].buffs[1] > 30) {
												enemies[t].buffs[1] = 30;
											}
											enemies[t].actionParams[0] = 20;
											enemies[t].actionParams[2] = 1;
											break;

										case 74: // 'J'
											enemies[t].buffs[2] += 8 + spell.phase;
											if (enemies[t].buffs[2] > 30) {
												enemies[t].buffs[2] = 30;
											}
											enemies[t].actionParams[0] = 20;
											enemies[t].actionParams[2] = 2;
											break;

										case 71: // 'G'
											enemies[t].buffs[0] += 3 + (spell.phase + 1) / 2;
											if (enemies[t].buffs[0] > 20) {
												enemies[t].buffs[0] = 20;
											}
											enemies[t].actionParams[0] = 20;
											enemies[t].actionParams[2] = 0;
											break;

										case 73: // 'I'
											enemies[t].buffs[1] += 3 + (spell.phase + 1) / 2;
											if (enemies[t].buffs[1] > 20) {
												enemies[t].buffs[1] = 20;
											}
											enemies[t].actionParams[0] = 20;
											enemies[t].actionParams[2] = 1;
											break;

										case 75: // 'K'
											enemies[t].buffs[2] += 3 + (spell.phase + 1) / 2;
											if (enemies[t].buffs[2] > 20) {
												enemies[t].buffs[2] = 20;
											}
											enemies[t].actionParams[0] = 20;
											enemies[t].actionParams[2] = 2;
											break;

										case 76: // 'L'
											enemies[t].buffs[3] += 8 + spell.phase;
											if (enemies[t].buffs[3] > 16) {
												enemies[t].buffs[3] = 16;
											}
											enemies[t].actionParams[0] = 20;
											enemies[t].actionParams[2] = 3;
											break;

										case 77: // 'M'
											enemies[t].buffs[3] += 3 + (spell.phase + 1) / 2;
											if (enemies[t].buffs[3] > 30) {
												enemies[t].buffs[3] = 30;
											}
											enemies[t].actionParams[0] = 20;
											enemies[t].actionParams[2] = 3;
											break;

										case 86: // 'V'
											enemies[t].buffs[1] += 8 + spell.phase;
											if (enemies[t].buffs[1] > 20) {
												enemies[t].buffs[1] = 20;
											}
											enemies[t].actionParams[0] = 20;
											enemies[t].actionParams[2] = 1;
											break;

										case 87: // 'W'
											enemies[t].buffs[2] += 8 + spell.phase;
											if (enemies[t].buffs[2] > 20) {
												enemies[t].buffs[2] = 20;
											}
											enemies[t].actionParams[0] = 20;
											enemies[t].actionParams[2] = 2;
											break;

										case 88: // 'X'
											enemies[t].buffs[3] += 8 + spell.phase;
											if (enemies[t].buffs[3] > 30) {
												enemies[t].buffs[3] = 30;
											}
											enemies[t].actionParams[0] = 20;
											enemies[t].actionParams[2] = 3;
											break;
										}
									}
								}

							} else {
								BattleSystem.setTargetsDefault(1);
								for (int c = 0; c < 4; c++) {
									if ((battleState[1] & 1 << c) == 0) {
										continue;
									}
									// statusCounts[3] blocks this effect exactly as it blocks the
									// attack path.
									if (players[c].statusCounts[3] > 0) {
										players[c].actionParams[0] = 12;
										players[c].actionParams[8] = 2;
										players[c].actionParams[2] = players[c].actionParams[1] = 0;
									} else {
										players[c].actionParams[0] = 20;
										players[c].actionParams[2] = 9;
									}
								}

							}
							break;

						case 97: // 'a'
						case 98: // 'b'
						case 99: // 'c'
							// The category value itself becomes the outcome code.
							enemies[actor].actionParams[0] = SkillData.entryTable[spell.state][1];
							break;
						}
					}
				}
			}
			break;

		case 4: // '\004'
			if (side == 0) {
				applyEffect(actor);
			}
			break;
		}
	}

	static {
		// These fields keep the arrays referenced at class initialization. If the source fields
		// are later reassigned, these still point at the old arrays.
		players = GameState2.players;
		enemies = BattleData.battleUnits;
		battleState = BattleSystem.actionData;
	}
}
