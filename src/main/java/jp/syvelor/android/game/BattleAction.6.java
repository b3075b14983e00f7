package jp.syvelor.android.game;

public final class BattleAction {
    public static int battleMode;
    public static boolean active;
    public static int state;
    private static int counterEnemy;
    /**
     * These hold the array objects that GameState2.players and BattleController.battleUnits
     * pointed to when this class was initialized. If either field is later set to a new array,
     * this class keeps working on the old one.
     */
    private static Character[] party = GameState2.players;
    private static CombatUnit[] enemies = BattleController.battleUnits;
    /**
     * Percent multipliers on an enemy's defense, indexed by the attacking member's classType, so
     * classType must be 0 to 2.
     */
    private static final int[] enemyDefenseRates = { 92, 95, 104 };

    /**
     * Percent multipliers on a member's own defense, indexed by the target's classType (0 to 2).
     */
    private static final int[] partyDefenseRates = { 83, 91, 99 };

    private static final int[] valueTable;

    // A party member attacks a random living enemy; returns the enemy index or -1.
    public static int attackEnemy(final int attacker, final int level) {
        // Draws random slots until one holds a living enemy (phase2 > 0 and hp > 0). After 10001
        // misses it gives up with -1, so a field with no living enemy ends the loop instead of
        // spinning. enemies must have an entry for every index randomBelow(16) can return.
        int tries = 0;
        int randomTarget;
        while (true) {
            randomTarget = StageRenderer.randomBelow(16);
            if (BattleAction.enemies[randomTarget].phase2 > 0 && BattleAction.enemies[randomTarget].hp > 0) {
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
            // Kinds 5 and 6 use fixed multipliers; all others scale by the attacker's class. For
            // baseStats[1] = 90: kind 5 gives 100, kind 6 gives 120, class 0 gives 90 * 92 / 100 =
            // 82.
            if (BattleAction.enemies[randomTarget].kind == 5) {
                defense = BattleAction.enemies[randomTarget].baseStats[1] * 10 / 9;
            }
            else if (BattleAction.enemies[randomTarget].kind == 6) {
                defense = BattleAction.enemies[randomTarget].baseStats[1] * 12 / 9;
            }
            else {
                defense = BattleAction.enemies[randomTarget].baseStats[1] * BattleAction.enemyDefenseRates[BattleAction.party[attacker].classType] / 100;
            }

            int weapon = BattleAction.party[attacker].equipPower[BattleAction.party[attacker].equipIndex];
            if (BattleAction.party[attacker].equipment[0] == 0) {
                weapon = 0;
            }
            // A critical happens when randomBelow(critRange) < 70. At level 0 that is 70 of 3000,
            // about 2.3%; level 5 narrows the range to 2000. In mode 99, level 0 gives 680, about
            // 10%. critRange stays positive only below level 15, or below level 12 in mode 99.
            int critRange = 3000 - level * 200;
            if (BattleAction.battleMode == 99) {
                critRange = 680 - level * 60;
            }
            // resultKind: 1 hit, 3 evaded, 4 critical
            int resultKind;
            int sound;
            // Kind 17 skips the critical and evade rolls and always records result 15 with no
            // damage.
            if (BattleAction.enemies[randomTarget].kind == 17) {
                resultKind = 15;
                sound = 31;
            }
            else if (70 > StageRenderer.randomBelow(critRange)) {
                resultKind = 4;
                defense /= 3;
                sound = 8;
            }
            else if (BattleAction.enemies[randomTarget].rates[1] > StageRenderer.randomBelow(1100)) {
                sound = 31;
                resultKind = 3;
            }
            else {
                resultKind = 1;
                sound = 24;
            }
            final int strength = BattleAction.party[attacker].baseStats[0] * 2 / 5 + BattleAction.party[attacker].bonusStats[0] / 2;
            // Level 7 leaves strength unchanged. Each level below it takes 5% and each level above
            // adds 5%. Example: strength 100 at level 3 gives 100 - 4 * 100 / 20 = 80.
            final int scaled = strength - (7 - level) * strength / 20;
            // Spread is clamped to 3..20 and reaches the cap at scaled 300.
            int spread = scaled / 15;
            if (spread < 3) {
                spread = 3;
            }
            if (spread > 20) {
                spread = 20;
            }
            // Example: scaled 70 gives 60 plus randomBelow(4).
            final int roll = scaled * 6 / 7 + StageRenderer.randomBelow(spread);
            // Weapon power is offset by 3, so an empty weapon slot (weapon 0) becomes -3 and
            // slightly lowers damage.
            weapon -= 3;
            // Each weapon point above 3 adds 1.6% of roll. Example: weapon 20, roll 100, defense
            // 40 gives 17 * 16 * 100 / 1000 = 27, so 27 + 100 - 40 = 87.
            int damage = weapon * 16 * roll / 1000 + roll - defense;
            if (damage <= 0) {
                damage = StageRenderer.randomBelow(2) + 1;
            }
            if (resultKind == 4 && BattleAction.battleMode != 99) {
                damage = damage * 5 / 4;
            }
            // Only normal hits on kind 6 are halved; criticals skip this.
            if (resultKind == 1 && BattleAction.enemies[randomTarget].kind == 6) {
                damage /= 2;
            }
            // effects[0] on the target cuts damage to 4/9, so 90 becomes 40.
            if (BattleAction.enemies[randomTarget].effects[0] > 0) {
                damage = damage * 4 / 9;
            }
            // These run after damage is computed, so an evade turned into a hit deals the full
            // normal damage.
            if (BattleController.battleResultType == 1 && resultKind == 3) {
                sound = 24;
                resultKind = 1;
            }
            if (BattleAction.enemies[randomTarget].isImmobile() && resultKind == 3) {
                sound = 24;
                resultKind = 1;
            }
            // Boss stages force every landed hit to 1 after all scaling. Evades and kind 17 still
            // record 0 below.
            if (BattleController.isBossStage) {
                damage = 1;
            }
            // Repeated because the halving or the 4/9 cut can bring 1 or 2 back to 0 (2 * 4 / 9 =
            // 0).
            if (damage <= 0) {
                damage = StageRenderer.randomBelow(2) + 1;
            }
            BattleAction.enemies[randomTarget].result[0] = resultKind;
            // Stored as a negative HP delta.
            BattleAction.enemies[randomTarget].result[1] = damage * -1;
            if (resultKind == 3 || resultKind == 15) {
                BattleAction.enemies[randomTarget].result[1] = 0;
            }
            BattleAction.enemies[randomTarget].result[8] = sound;
            // Capped at 5.
            if (BattleAction.party[attacker].attackCount < 5) {
                BattleAction.party[attacker].attackCount++;
            }
        }
        return randomTarget;
    }

    // An enemy attacks a random living party member; returns the member index or -1.
    public static int attackPartyMember(final int attacker, final int level) {
        // Same retry limit as the enemy pick. Only party indices drawn by randomBelow(4) are
        // tried, and a member needs slot >= 0 and hp > 0.
        int tries = 0;
        int randomTarget;
        while (true) {
            randomTarget = StageRenderer.randomBelow(4);
            if (BattleAction.party[randomTarget].slot >= 0 && BattleAction.party[randomTarget].hp > 0) {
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
            int defense = BattleAction.party[randomTarget].baseStats[1] * BattleAction.partyDefenseRates[BattleAction.party[randomTarget].classType] / 100;
            int resultKind;
            int sound;

            // Enemy criticals hit on 60 of 1400 (about 4.3%), or 60 of 180 (one third) in mode 99.
            // They cut defense to a fifth instead of a third.
            int critRange = 1400;
            if (BattleAction.battleMode == 99) {
                critRange = 180;
            }
            if (StageRenderer.randomBelow(critRange) < 60) {
                resultKind = 4;
                defense /= 5;
                sound = 8;
            }
            else if (BattleAction.party[randomTarget].rates[1] > StageRenderer.randomBelow(1100)) {
                sound = 31;
                resultKind = 3;
            }
            else {
                sound = 24;
                resultKind = 1;
            }
            // Example: baseStats[0] 60 and bonusStats[0] 30 give (30 + 15) * 5 / 6 = 37.
            final int strength = (BattleAction.enemies[attacker].baseStats[0] / 2 + BattleAction.enemies[attacker].bonusStats[0] / 2) * 5 / 6;
            int spread = strength / 15;
            if (spread < 3) {
                spread = 3;
            }
            if (spread > 20) {
                spread = 20;
            }
            final int roll = strength * 8 / 9 + StageRenderer.randomBelow(spread);
            // Each level adds roll / 21, so level 21 doubles the roll. Example: roll 42 at level 7
            // gives 42 + 14 - defense.
            int damage = roll + roll * level / 21 - defense;
            if (damage <= 0) {
                damage = StageRenderer.randomBelow(2) + 1;
            }
            if (resultKind == 4 && BattleAction.battleMode != 99) {
                damage = damage * 5 / 4;
            }
            if (BattleAction.party[randomTarget].effects[0] > 0) {
                damage = damage * 4 / 9;
            }
            // Here battleResultType 2 cancels evades, where the party's attacks use 1.
            if (BattleController.battleResultType == 2 && resultKind == 3) {
                sound = 24;
                resultKind = 1;
            }
            if (BattleAction.party[randomTarget].isImmobile() && resultKind == 3) {
                sound = 24;
                resultKind = 1;
            }
            if (damage <= 0) {
                damage = StageRenderer.randomBelow(2) + 1;
            }
            BattleAction.party[randomTarget].result[0] = resultKind;
            BattleAction.party[randomTarget].result[1] = damage * -1;
            if (resultKind == 3) {
                BattleAction.party[randomTarget].result[1] = 0;
            }
            BattleAction.party[randomTarget].result[8] = sound;
        }
        return randomTarget;
    }

    public static void applyToPartyMember(final int index) {
        resolvePartyMember(index, 0);
    }

    public static void applyToEnemy(final int index) {
        resolveEnemy(index, 0);
    }

    // Applies the pending result of a party member; asCounter is 1 when triggered as a counter hit.
    private static void resolvePartyMember(final int index, final int asCounter) {
        boolean statusChanged = false;
        // A sound id of 0 plays nothing.
        if (BattleAction.party[index].result[8] != 0) {
            SoundManager.playSe(BattleAction.party[index].result[8]);
        }
        switch (BattleAction.party[index].result[0]) {
            case 1: {
                // -9999 marks an instant knockout. HP is set to 0 rather than reduced, and the
                // value still triggers the damage pose and the popup with mode 2 after the switch.
                if (BattleAction.party[index].result[1] == -9999) {
                    BattleSystem.addEvent(27, 0, index, 0);
                    BattleAction.party[index].hp = 0;
                    BattleController.skipAnimation = true;
                    BattleAction.party[index].downed = 1;
                    BattleAction.party[index].status = 0;
                    BattleAction.party[index].refreshStatus();
                    BattleAction.party[index].updateState(1);
                }
                else if (BattleAction.party[index].result[1] < 0) {
                    // Only the first set bit in this order is applied: 0x8, 0x2, 0x1, 0x4, 0x200,
                    // 0x400. The HP change below still runs for every branch. If that knocks the
                    // member down, status is reset to 0, overriding the bit just set.
                    if ((BattleAction.party[index].result[3] & 0x8) != 0x0) {
                        BattleSystem.addEvent(18, 0, index, 0);
                        BattleAction.party[index].status |= 0x8;
                        BattleAction.party[index].effects[1] = (byte)BattleAction.party[index].result[6];
                        statusChanged = true;
                        BattleSystem.removeQueued(index);
                        EffectRenderer.spawn(40, new IntRect(BattleAction.party[index].screenX, BattleAction.party[index].screenY, 0, 0), 2, 0);
                    }
                    else if ((BattleAction.party[index].result[3] & 0x2) != 0x0) {
                        BattleSystem.addEvent(20, 0, index, 0);
                        BattleAction.party[index].status |= 0x2;
                        statusChanged = true;
                    }
                    else if ((BattleAction.party[index].result[3] & 0x1) != 0x0) {
                        BattleSystem.addEvent(19, 0, index, 0);
                        BattleAction.party[index].status |= 0x1;
                        statusChanged = true;
                    }
                    else if ((BattleAction.party[index].result[3] & 0x4) != 0x0) {
                        BattleSystem.addEvent(42, 0, index, 0);
                        EffectRenderer.spawn(40, new IntRect(BattleAction.party[index].screenX, BattleAction.party[index].screenY, 0, 0), 2, 0);
                        BattleAction.party[index].status |= 0x4;
                        statusChanged = true;
                    }
                    else if ((BattleAction.party[index].result[3] & 0x200) != 0x0) {
                        BattleSystem.addEvent(37, 0, index, 0);
                        EffectRenderer.spawn(40, new IntRect(BattleAction.party[index].screenX, BattleAction.party[index].screenY, 0, 0), 2, 0);
                        BattleSystem.removeQueued(index);
                    }
                    else if ((BattleAction.party[index].result[3] & 0x400) != 0x0) {
                        BattleSystem.addEvent(47, 0, index, 0);
                        // statusChanged is set only when one of the four low status bits was set,
                        // so refreshStatus runs only if something was actually cleared.
                        if ((BattleAction.party[index].status & 0xF) != 0x0) {
                            statusChanged = true;
                        }
                        BattleAction.party[index].clearStatus();
                        EffectRenderer.spawn(40, new IntRect(BattleAction.party[index].screenX, BattleAction.party[index].screenY, 0, 0), 2, 0);
                    }
                    else if (BattleAction.party[index].result[9] == 1) {
                        BattleSystem.addEvent(25, 0, index, BattleAction.party[index].result[1]);
                        // The counter enemy is resolved before this member's HP changes, so the
                        // enemy's side is processed first.
                        resolveEnemy(BattleAction.counterEnemy, 1);
                    }
                    else {
                        BattleSystem.addEvent(2, 0, index, BattleAction.party[index].result[1]);
                    }
                    BattleAction.party[index].hp += BattleAction.party[index].result[1];
                    // A knock-down also drops the queued action and resets effects[3].
                    if (BattleAction.party[index].hp <= 0) {
                        BattleController.skipAnimation = true;
                        BattleAction.party[index].downed = 1;
                        BattleAction.party[index].hp = 0;
                        BattleAction.party[index].status = 0;
                        BattleSystem.removeQueued(index);
                        BattleAction.party[index].effects[3] = 0;
                        BattleAction.party[index].updateState(1);
                    }
                    else if (statusChanged) {
                        BattleAction.party[index].refreshStatus();
                        BattleAction.party[index].updateState(1);
                    }
                }
                // The heal is applied even on a counter; only event 11 is suppressed. HP is
                // clamped to maxHp.
                if (BattleAction.party[index].result[1] > 0) {
                    if (asCounter == 0) {
                        BattleSystem.addEvent(11, 0, index, BattleAction.party[index].result[1]);
                    }
                    BattleAction.party[index].hp += BattleAction.party[index].result[1];
                    if (BattleAction.party[index].hp > BattleAction.party[index].maxHp) {
                        BattleAction.party[index].hp = BattleAction.party[index].maxHp;
                    }
                }
                // result[4] values 1, 2 and 15 clear bit 0x1, bit 0x2, or all four low bits plus
                // effects[1] (which 0x8 set). The values differ, so at most one block runs.
                if (BattleAction.party[index].result[4] == 1) {
                    BattleSystem.addEvent(21, 0, index, 0);
                    BattleAction.party[index].status &= 0xFFFFFFFE;
                    BattleAction.party[index].refreshStatus();
                    BattleAction.party[index].updateState(1);
                }
                if (BattleAction.party[index].result[4] == 2) {
                    BattleSystem.addEvent(22, 0, index, 0);
                    BattleAction.party[index].status &= 0xFFFFFFFD;
                    BattleAction.party[index].refreshStatus();
                    BattleAction.party[index].updateState(1);
                }
                if (BattleAction.party[index].result[4] == 15) {
                    BattleSystem.addEvent(23, 0, index, 0);
                    BattleAction.party[index].status &= 0xFFFFFFF0;
                    BattleAction.party[index].effects[1] = 0;
                    BattleAction.party[index].refreshStatus();
                    BattleAction.party[index].updateState(1);
                }
                break;
            }
            case 2: {
                EffectRenderer.spawn(42, new IntRect(BattleAction.party[index].screenX, BattleAction.party[index].screenY - 30, 0, 0));
                // This event is raised with member 0, not index.
                BattleSystem.addEvent(5, 0, 0, 0);
                break;
            }
            case 3: {
                EffectRenderer.spawn(44, new IntRect(BattleAction.party[index].screenX, BattleAction.party[index].screenY - 30, 0, 0));
                BattleSystem.addEvent(10, 0, index, 0);
                BattleAction.party[index].setAction(11);
                break;
            }
            case 4: {
                if (BattleAction.party[index].result[1] < 0) {
                    EffectRenderer.spawn(43, new IntRect(BattleAction.party[index].screenX, BattleAction.party[index].screenY, 0, 0));
                    BattleSystem.addEvent(9, 0, index, BattleAction.party[index].result[1]);
                    BattleAction.party[index].hp += BattleAction.party[index].result[1];
                    if (BattleAction.party[index].hp <= 0) {
                        BattleController.skipAnimation = true;
                        BattleAction.party[index].downed = 1;
                        BattleAction.party[index].hp = 0;
                        BattleAction.party[index].status = 0;
                        BattleAction.party[index].updateState(1);
                    }
                }
                break;
            }
            case 5: {
                EffectRenderer.spawn(40, new IntRect(BattleAction.party[index].screenX, BattleAction.party[index].screenY, 0, 0), 1, 0);
                BattleSystem.addEvent(45, 0, index, 0);
                EffectRenderer.spawn(10, new IntRect(BattleAction.party[index].screenX, BattleAction.party[index].screenY - 44, 0, 0), 2, 9999);
                BattleAction.party[index].hp = 0;
                BattleController.skipAnimation = true;
                BattleAction.party[index].downed = 1;
                BattleAction.party[index].status = 0;
                BattleAction.party[index].updateState(1);
                break;
            }
            case 6: {
                // A change that would heal or do nothing is replaced by randomBelow(3) - 3, so
                // this case only lowers HP. No event is added here.
                int change = BattleAction.party[index].result[1] + StageRenderer.randomSigned(BattleAction.party[index].result[7]);
                if (change >= 0) {
                    change = StageRenderer.randomBelow(3) - 3;
                }
                BattleAction.party[index].hp += change;
                if (BattleAction.party[index].hp <= 0) {
                    BattleController.skipAnimation = true;
                    BattleAction.party[index].downed = 1;
                    BattleAction.party[index].hp = 0;
                    BattleAction.party[index].status = 0;
                    BattleAction.party[index].updateState(1);
                }
                break;
            }
            case 7: {
                if (BattleAction.party[index].result[2] > 0) {
                    if (asCounter == 0) {
                        BattleSystem.addEvent(15, 0, index, BattleAction.party[index].result[2]);
                    }
                    BattleAction.party[index].mp += BattleAction.party[index].result[2];
                    if (BattleAction.party[index].mp > BattleAction.party[index].maxMp) {
                        BattleAction.party[index].mp = BattleAction.party[index].maxMp;
                    }
                }
                break;
            }
            case 8: {
                if (BattleAction.party[index].result[1] > 0) {
                    BattleSystem.addEvent(16, 0, index, 0);
                    BattleAction.party[index].hp += BattleAction.party[index].result[1];
                    if (BattleAction.party[index].hp > BattleAction.party[index].maxHp) {
                        BattleAction.party[index].hp = BattleAction.party[index].maxHp;
                    }
                    BattleAction.party[index].onHealed();
                }
                break;
            }
            case 9: {
                if (BattleAction.party[index].result[9] == 2) {
                    BattleSystem.addEvent(26, 0, index, BattleAction.party[index].result[2]);
                    resolveEnemy(BattleAction.counterEnemy, 1);
                }
                if (BattleAction.party[index].result[2] < 0) {
                    // MP floors at 0.
                    BattleAction.party[index].mp += BattleAction.party[index].result[2];
                    if (BattleAction.party[index].mp <= 0) {
                        BattleAction.party[index].mp = 0;
                    }
                }
                break;
            }
            case 10: {
                BattleSystem.addEvent(34, 0, index, 0);
                // Increments on every application with no cap here.
                BattleAction.party[index].effects[2]++;
                break;
            }
            case 11: {
                BattleSystem.addEvent(35, 0, index, 0);
                BattleAction.party[index].effects[3] = 1;
                break;
            }
            case 12: {
                BattleSystem.addEvent(36, 0, index, 0);
                BattleAction.party[index].effects[3] = 0;
                EffectRenderer.spawn(10, new IntRect(BattleAction.party[index].screenX, BattleAction.party[index].screenY - 44, 0, 0), 0, 0);
                break;
            }
            case 20: {
                // Zeroing result[2] here stops the MP popups and panel flash after the switch from
                // firing for these codes. Other values (8, or above 9) stay in place and still
                // reach them.
                if (BattleAction.party[index].result[2] <= 7) {
                    BattleSystem.addEvent(31, 0, index, BattleAction.party[index].result[2]);
                    BattleAction.party[index].result[2] = 0;
                }
                else if (BattleAction.party[index].result[2] == 9) {
                    BattleAction.party[index].result[2] = 0;
                    if (BattleAction.party[index].tryRecover()) {
                        BattleSystem.addEvent(32, 0, index, 0);
                    }
                }
                if (BattleAction.party[index].result[1] > 0) {
                    BattleAction.party[index].hp += BattleAction.party[index].result[1];
                    if (BattleAction.party[index].hp > BattleAction.party[index].maxHp) {
                        BattleAction.party[index].hp = BattleAction.party[index].maxHp;
                    }
                    BattleSystem.addEvent(11, 0, index, BattleAction.party[index].result[1]);
                }
                break;
            }
            case 30: {
                // The same amount goes to HP and MP, each capped at its maximum.
                BattleSystem.addEvent(48, 0, index, BattleAction.party[index].result[1]);
                BattleAction.party[index].hp += BattleAction.party[index].result[1];
                if (BattleAction.party[index].hp > BattleAction.party[index].maxHp) {
                    BattleAction.party[index].hp = BattleAction.party[index].maxHp;
                }
                BattleAction.party[index].mp += BattleAction.party[index].result[1];
                if (BattleAction.party[index].mp > BattleAction.party[index].maxMp) {
                    BattleAction.party[index].mp = BattleAction.party[index].maxMp;
                }
                break;
            }
            case 31: {
                if (BattleAction.party[index].result[1] > 0) {
                    BattleSystem.addEvent(16, 0, index, 0);
                    BattleAction.party[index].hp += BattleAction.party[index].result[1];
                    if (BattleAction.party[index].hp > BattleAction.party[index].maxHp) {
                        BattleAction.party[index].hp = BattleAction.party[index].maxHp;
                    }
                    BattleAction.party[index].mp += BattleAction.party[index].result[1];
                    if (BattleAction.party[index].mp > BattleAction.party[index].maxMp) {
                        BattleAction.party[index].mp = BattleAction.party[index].maxMp;
                    }
                    BattleAction.party[index].onHealed();
                }
                break;
            }
            default: {
                break;
            }
        }
        // The popup shows result[1], not the HP actually applied. Case 6 applies a separate
        // randomized amount, so there the shown value and the real HP change can differ.
        if (BattleAction.party[index].result[1] < 0) {
            BattleAction.party[index].setAction(10);
            EffectRenderer.spawn(10, new IntRect(BattleAction.party[index].screenX, BattleAction.party[index].screenY - 44, 0, 0), (BattleAction.party[index].result[1] == -9999) ? 2 : 0, BattleAction.party[index].result[1]);
        }
        if (BattleAction.party[index].result[1] > 0) {
            EffectRenderer.spawn(10, new IntRect(BattleAction.party[index].screenX, BattleAction.party[index].screenY - 44, 0, 0), 4, BattleAction.party[index].result[1]);
            // Flashes the member's panel. Panels are 105 px apart from x 0, so index 2 starts at x
            // 210.
            EffectRenderer.spawn(9, new IntRect(index * 105, 378, 101, 78), 0, 0);
        }
        if (BattleAction.party[index].result[2] < 0) {
            BattleAction.party[index].setAction(10);
            // Event 51 is skipped for counter drains, which are reported as event 26, and when HP
            // also changed.
            if (BattleAction.party[index].result[9] != 2 && BattleAction.party[index].result[1] == 0) {
                BattleSystem.addEvent(51, 0, index, BattleAction.party[index].result[2]);
            }
            EffectRenderer.spawn(10, new IntRect(BattleAction.party[index].screenX, BattleAction.party[index].screenY - 44, 0, 0), 7, BattleAction.party[index].result[2]);
        }
        if (BattleAction.party[index].result[2] > 0) {
            // Avoids flashing the panel twice when HP was healed as well.
            if (BattleAction.party[index].result[1] <= 0) {
                EffectRenderer.spawn(9, new IntRect(index * 105, 378, 101, 78), 0, 0);
            }
            EffectRenderer.spawn(10, new IntRect(BattleAction.party[index].screenX, BattleAction.party[index].screenY - 44, 0, 0), 3, BattleAction.party[index].result[2]);
        }
        if (asCounter == 1) {
            EffectRenderer.spawn(60, new IntRect(BattleAction.party[index].screenX, BattleAction.party[index].screenY, 16, 24), 0, 0);
        }
    }
}
