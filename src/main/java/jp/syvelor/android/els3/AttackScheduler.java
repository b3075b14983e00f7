/*
 * Resolves one battle action. It reads the action's row from GameTextData.intTable, may swap it
 * for a random effect, and queues result codes and amounts into the matrixTotals arrays of party
 * Characters or enemy CombatUnits. The caller fills BattleEvents.actionData first, with the row
 * index in slot 2 and a target bitmask in slot 1. Most branches call
 * BattleEvents.setTargetsDefault before scanning that mask. Use counts in GameState2.flags,
 * effectCode, party ranks and guard, and the next-piece values in GameState2 are changed directly;
 * everything else only lands in matrixTotals.
 */
package jp.syvelor.android.els3;

import jp.syvelor.android.game.BattleController;
import jp.syvelor.android.game.Character;
import jp.syvelor.android.game.CombatUnit;
import jp.syvelor.android.game.GameState2;
import jp.syvelor.android.game.GameTextData;
import jp.syvelor.android.game.StageRenderer;

// Applies the effect of a used skill or item to the party members and the enemy units.
public final class AttackScheduler {
    /**
     * Written only by the type-80 random pick, with one code per outcome. For any other effect
     * type this method leaves it unchanged, so it keeps the code of the last random effect rolled.
     */
    public static int effectCode;

    /**
     * Bound once, when this class is initialized, to the array that GameState2.players refers to
     * at that moment. Writes to that array's elements are seen here, but if the static field is
     * later pointed at a new array, this reference keeps the old one. The same holds for enemies
     * and actionData below.
     */
    private static Character[] party = GameState2.players;
    private static CombatUnit[] enemies = BattleController.battleUnits;
    /**
     * Shared with BattleEvents. This method reads slots 1 and 2, and for random effects it writes
     * slots 1 and 3; the mask is scanned only after setTargetsDefault has run.
     */
    private static int[] actionData = BattleEvents.actionData;
    private static int[] valueTable;

    /**
     * Runs the effect for the row actionData[2] of GameTextData.intTable. Column 2 holds flags,
     * and bit 0x10 ties a use to a count in GameState2.flags. Column 3 is the effect type, column
     * 4 the power, and bit 0 of column 5 the boss limit. Targets come from the bitmask in
     * actionData[1], where bit n is party or enemy slot n. Results are queued in matrixTotals
     * arrays, and hp is never written here. encodedEffect indexes the party slot that receives the
     * feedback codes 102 and 120 to 122.
     */
    public static void applyEffect(int encodedEffect) {
        // Row index into GameTextData.intTable. The same index selects the use counter in
        // GameState2.flags, so the table rows and the counter array must share one numbering.
        int actorIndex = actionData[2];
        // Only 0 or 1. On a boss stage a 1 forces power down to 1, and the random branch
        // overwrites it for each outcome.
        int bossLimited = GameTextData.intTable[actorIndex][5] & 1;
        int power = GameTextData.intTable[actorIndex][4];
        // Effect type that selects the branch of the final switch; type 80 is replaced by a random
        // type before dispatch.
        int ailment = GameTextData.intTable[actorIndex][3];
        // A use is consumed before the effect runs, even when the type matches no branch or no
        // target is hit. Only types 6, 8, 10, 11 and 12 give it back, and only when no slot was
        // acted on. The floor keeps the counter from dropping below 0.
        if ((GameTextData.intTable[actorIndex][2] & 0x10) != 0) {
            GameState2.flags[actorIndex]--;
            if (GameState2.flags[actorIndex] < 0) {
                GameState2.flags[actorIndex] = 0;
            }
        }
        // effect type 80 picks one of several effects at random
        if (ailment == 80) {
            // The caller's target mask is discarded. Every type the random pick can choose calls
            // setTargetsDefault before scanning the mask, so the targets come from that call
            // rather than from the caller.
            actionData[1] = 0;
            // Each outcome sets power, actionData[3], effectCode, the effect type and the boss
            // limit together. Values 0 to 24 have their own case, and anything else falls to the
            // default.
            switch (StageRenderer.randomBelow(26)) {
                case 0:
                    // Power steps by 20 from 15, so a roll of 3 gives 3 * 20 + 15 = 75. Cases 0 to
                    // 4 pick types 500 to 504, which queue negative amounts on party slots, and
                    // they turn the boss limit off.
                    power = StageRenderer.randomBelow(6) * 20 + 15;
                    actionData[3] = 1;
                    effectCode = 51045;
                    ailment = 500;
                    bossLimited = 0;
                    break;
                case 1:
                    power = StageRenderer.randomBelow(6) * 40 + 20;
                    actionData[3] = 1;
                    effectCode = 51030;
                    ailment = 501;
                    bossLimited = 0;
                    break;
                case 2:
                    power = StageRenderer.randomBelow(6) * 40 + 20;
                    actionData[3] = 1;
                    effectCode = 51036;
                    ailment = 502;
                    bossLimited = 0;
                    break;
                case 3:
                    power = StageRenderer.randomBelow(6) * 10 + 10;
                    actionData[3] = 1;
                    effectCode = 51051;
                    ailment = 504;
                    bossLimited = 0;
                    break;
                case 4:
                    // Same type 504 as case 3 but on a larger scale: a roll of 5 gives 5 * 32 + 32
                    // = 192, against 5 * 10 + 10 = 60 in case 3.
                    power = StageRenderer.randomBelow(6) * 32 + 32;
                    actionData[3] = 1;
                    effectCode = 51051;
                    ailment = 504;
                    bossLimited = 0;
                    break;
                case 5:
                    // Cases 5 to 8 choose the enemy-side counterparts of cases 0 to 3 (types 53,
                    // 50, 51 and 56) with the boss limit on. Here a roll of 2 gives 2 * 25 + 15 =
                    // 65.
                    power = StageRenderer.randomBelow(6) * 25 + 15;
                    actionData[3] = 2;
                    effectCode = 1045;
                    ailment = 53;
                    bossLimited = 1;
                    break;
                case 6:
                    power = StageRenderer.randomBelow(6) * 45 + 25;
                    actionData[3] = 2;
                    effectCode = 1030;
                    ailment = 50;
                    bossLimited = 1;
                    break;
                case 7:
                    power = StageRenderer.randomBelow(6) * 45 + 25;
                    actionData[3] = 2;
                    effectCode = 1036;
                    ailment = 51;
                    bossLimited = 1;
                    break;
                case 8:
                    power = StageRenderer.randomBelow(6) * 10 + 10;
                    actionData[3] = 2;
                    effectCode = 1051;
                    ailment = 56;
                    bossLimited = 1;
                    break;
                case 9:
                    // Outcomes whose type reads no power still set power to 0, so the column-4
                    // value does not carry over.
                    actionData[3] = 1;
                    effectCode = 1011;
                    ailment = 12;
                    power = 0;
                    bossLimited = 0;
                    break;
                case 10:
                    actionData[3] = 1;
                    effectCode = 1068;
                    ailment = 52;
                    power = 0;
                    bossLimited = 0;
                    break;
                case 11:
                    // Type 503 puts code 11 on enemy slots, while case 10's type 52 puts the same
                    // code on party slots 0 to 3.
                    actionData[3] = 2;
                    effectCode = 51068;
                    ailment = 503;
                    power = 0;
                    bossLimited = 1;
                    break;
                case 12:
                    // Type 505 queues a positive amount on enemies; this roll gives 40 plus
                    // randomBelow(160).
                    power = StageRenderer.randomBelow(160) + 40;
                    actionData[3] = 2;
                    effectCode = 51001;
                    ailment = 505;
                    bossLimited = 1;
                    break;
                case 13:
                    // 9999 is the value the amount rules pass through without variation, so type 8
                    // queues exactly 9999 under code 31.
                    power = 9999;
                    actionData[3] = 1;
                    effectCode = 1001;
                    ailment = 8;
                    bossLimited = 0;
                    break;
                case 14:
                    power = StageRenderer.randomBelow(400) + 100;
                    actionData[3] = 2;
                    effectCode = 51001;
                    ailment = 505;
                    bossLimited = 1;
                    break;
                case 15:
                    power = StageRenderer.randomBelow(400) + 100;
                    actionData[3] = 1;
                    effectCode = 1001;
                    ailment = 1;
                    bossLimited = 0;
                    break;
                case 16:
                    // Cases 16 to 21 pair party and enemy versions. Types 507 and 58 take
                    // knockoutTimer - 1, types 508 and 59 take half of it less 1, and types 509
                    // and 60 queue code 20 with slot 2 = 9.
                    actionData[3] = 2;
                    effectCode = 51060;
                    ailment = 507;
                    power = 0;
                    bossLimited = 0;
                    break;
                case 17:
                    actionData[3] = 2;
                    effectCode = 1060;
                    ailment = 58;
                    power = 0;
                    bossLimited = 1;
                    break;
                case 18:
                    actionData[3] = 2;
                    effectCode = 51060;
                    ailment = 508;
                    power = 0;
                    bossLimited = 0;
                    break;
                case 19:
                    actionData[3] = 2;
                    effectCode = 1060;
                    ailment = 59;
                    power = 0;
                    bossLimited = 1;
                    break;
                case 20:
                    actionData[3] = 2;
                    effectCode = 51023;
                    ailment = 509;
                    power = 0;
                    bossLimited = 0;
                    break;
                case 21:
                    actionData[3] = 2;
                    effectCode = 1023;
                    ailment = 60;
                    power = 0;
                    bossLimited = 1;
                    break;
                case 22:
                    // Type 2 puts its amount in slot 2 under code 7. Case 23 uses the same type
                    // with a wider roll of 8 plus randomBelow(64).
                    power = StageRenderer.randomBelow(28) + 4;
                    actionData[3] = 1;
                    effectCode = 1001;
                    ailment = 2;
                    bossLimited = 0;
                    break;
                case 23:
                    power = StageRenderer.randomBelow(64) + 8;
                    actionData[3] = 0;
                    effectCode = 1001;
                    ailment = 2;
                    bossLimited = 0;
                    break;
                case 24:
                    power = StageRenderer.randomBelow(400) + 8;
                    actionData[3] = 1;
                    effectCode = 1001;
                    ailment = 1;
                    bossLimited = 0;
                    break;
                default:
                    // Reached by every roll not matched above: 400 plus randomBelow(400) of type
                    // 1.
                    power = StageRenderer.randomBelow(400) + 400;
                    actionData[3] = 0;
                    effectCode = 1001;
                    ailment = 1;
                    bossLimited = 0;
                    break;
            }
        }
        // Every random pick that queues on enemies sets the limit, and every pick that queues on
        // the party clears it, so on a boss stage only enemy-side outcomes shrink. With power 1,
        // type 50 at codeLevels 0 gives 7 * 90 / 9 * 1 / 100 = 0, leaving 1 plus randomSigned(0)
        // before the floor check.
        if (bossLimited == 1 && BattleController.isBossStage) {
            power = 1;
        }
        switch (ailment) {
            case 1:
            case 7:
                // The amount is power varied by randomSigned(power / 10); with power 5 that spread
                // is randomSigned(0). A result of 0 or less is replaced by randomBelow(3) + 1, and
                // 9999 bypasses both steps. The amount is stored positive, while the enemy and
                // 500-range branches negate it.
                BattleEvents.setTargetsDefault(2);
                for (int allyIndex = 0; allyIndex < 12; allyIndex++) {
                    if ((actionData[1] & (1 << allyIndex)) != 0) {
                        int amount;
                        if (power != 9999) {
                            amount = StageRenderer.randomSigned(power / 10) + power;
                            if (amount <= 0) {
                                amount = StageRenderer.randomBelow(3) + 1;
                            }
                        } else {
                            amount = power;
                        }
                        // Type 7 then overwrites this code with 30 below, so the two writes must
                        // stay in this order.
                        party[allyIndex].matrixTotals[0] = 1;
                        party[allyIndex].matrixTotals[1] = amount;
                        if (ailment == 7) {
                            party[allyIndex].matrixTotals[0] = 30;
                        }
                    }
                }
                break;
            case 2:
                // Same amount rule as types 1 and 7, but queued under code 7 with the amount in
                // slot 2 instead of slot 1.
                BattleEvents.setTargetsDefault(5);
                for (int allyIndex = 0; allyIndex < 12; allyIndex++) {
                    if ((actionData[1] & (1 << allyIndex)) != 0) {
                        int amount;
                        if (power != 9999) {
                            amount = StageRenderer.randomSigned(power / 10) + power;
                            if (amount <= 0) {
                                amount = StageRenderer.randomBelow(3) + 1;
                            }
                        } else {
                            amount = power;
                        }
                        party[allyIndex].matrixTotals[0] = 7;
                        party[allyIndex].matrixTotals[2] = amount;
                    }
                }
                break;
            case 6:
            case 8:
                {
                    BattleEvents.setTargetsDefault(3);
                    int skipped = 0;
                    for (int allyIndex = 0; allyIndex < 12; allyIndex++) {
                        // skipped counts untargeted slots and targeted slots with turnState >= 0 and
                        // hp > 0. Only a targeted slot with negative turnState or hp of 0 or less is
                        // acted on, so skipped reaches 12 when no such slot is targeted.
                        if ((actionData[1] & (1 << allyIndex)) == 0) {
                            skipped++;
                        } else if (party[allyIndex].turnState >= 0 && party[allyIndex].knockoutTimer > 0) {
                            skipped++;
                        } else {
                            int amount;
                            if (power != 9999) {
                                // The spread here is randomSigned(power / 6), wider than in types
                                // 1 and 2: power 60 varies by randomSigned(10) rather than
                                // randomSigned(6).
                                amount = StageRenderer.randomSigned(power / 6) + power;
                                if (amount <= 0) {
                                    amount = StageRenderer.randomBelow(3) + 1;
                                }
                            } else {
                                amount = power;
                            }
                            // Code 8 normally, replaced by 31 for type 8. The random pick's type 8
                            // arrives with power 9999, so its amount is exactly 9999.
                            party[allyIndex].matrixTotals[0] = 8;
                            party[allyIndex].matrixTotals[1] = amount;
                            if (ailment == 8) {
                                party[allyIndex].matrixTotals[0] = 31;
                            }
                        }
                    }
                    // nobody was affected: the use is refunded
                    if (skipped == 12) {
                        // Feedback code 102 goes to the party slot named by encodedEffect, which
                        // must be a valid party index. The counter is given back only for rows
                        // with bit 0x10, mirroring the decrement at the start, and is held at 99
                        // at most.
                        party[encodedEffect].matrixTotals[0] = 102;
                        if ((GameTextData.intTable[actorIndex][2] & 0x10) != 0) {
                            GameState2.flags[actorIndex]++;
                            if (GameState2.flags[actorIndex] > 99) {
                                GameState2.flags[actorIndex] = 99;
                            }
                        }
                    }
                    break;
                }
            case 10:
                {
                    BattleEvents.setTargetsDefault(10);
                    // Unlike types 6 and 8, every targeted slot is acted on whatever its state, so
                    // code 102 and the refund happen only when the mask has no bit set in slots 0
                    // to 11.
                    int skipped = 0;
                    for (int allyIndex = 0; allyIndex < 12; allyIndex++) {
                        if ((actionData[1] & (1 << allyIndex)) == 0) {
                            skipped++;
                        } else {
                            party[allyIndex].matrixTotals[0] = 1;
                            // Slot 4 takes 1 here, 2 for type 11 and 15 for type 12. Types 15, 16
                            // and 17 queue the same values, but only for targets whose statusBits
                            // share a bit with them.
                            party[allyIndex].matrixTotals[4] = 1;
                        }
                    }
                    if (skipped == 12) {
                        party[encodedEffect].matrixTotals[0] = 102;
                        if ((GameTextData.intTable[actorIndex][2] & 0x10) != 0) {
                            GameState2.flags[actorIndex]++;
                            if (GameState2.flags[actorIndex] > 99) {
                                GameState2.flags[actorIndex] = 99;
                            }
                        }
                    }
                    break;
                }
            case 11:
                {
                    BattleEvents.setTargetsDefault(11);
                    int skipped = 0;
                    for (int allyIndex = 0; allyIndex < 12; allyIndex++) {
                        if ((actionData[1] & (1 << allyIndex)) == 0) {
                            skipped++;
                        } else {
                            party[allyIndex].matrixTotals[0] = 1;
                            party[allyIndex].matrixTotals[4] = 2;
                        }
                    }
                    if (skipped == 12) {
                        party[encodedEffect].matrixTotals[0] = 102;
                        if ((GameTextData.intTable[actorIndex][2] & 0x10) != 0) {
                            GameState2.flags[actorIndex]++;
                            if (GameState2.flags[actorIndex] > 99) {
                                GameState2.flags[actorIndex] = 99;
                            }
                        }
                    }
                    break;
                }
            case 12:
                {
                    BattleEvents.setTargetsDefault(12);
                    int skipped = 0;
                    for (int allyIndex = 0; allyIndex < 12; allyIndex++) {
                        if ((actionData[1] & (1 << allyIndex)) == 0) {
                            skipped++;
                        } else {
                            party[allyIndex].matrixTotals[0] = 1;
                            // 15 is 1 | 2 | 4 | 8. It covers the bits tested singly by types 15
                            // and 16 and together by types 17 and 39.
                            party[allyIndex].matrixTotals[4] = 15;
                        }
                    }
                    if (skipped == 12) {
                        party[encodedEffect].matrixTotals[0] = 102;
                        if ((GameTextData.intTable[actorIndex][2] & 0x10) != 0) {
                            GameState2.flags[actorIndex]++;
                            if (GameState2.flags[actorIndex] > 99) {
                                GameState2.flags[actorIndex] = 99;
                            }
                        }
                    }
                    break;
                }
            case 15:
                BattleEvents.setTargetsDefault(2);
                for (int allyIndex = 0; allyIndex < 12; allyIndex++) {
                    if ((actionData[1] & (1 << allyIndex)) != 0) {
                        int amount;
                        if (power != 9999) {
                            amount = StageRenderer.randomSigned(power / 10) + power;
                            if (amount <= 0) {
                                amount = StageRenderer.randomBelow(3) + 1;
                            }
                        } else {
                            amount = power;
                        }
                        party[allyIndex].matrixTotals[0] = 1;
                        party[allyIndex].matrixTotals[1] = amount;
                        // Slot 4 is written only when bit 0 of statusBits is set; otherwise this
                        // method leaves slot 4 as it was.
                        if ((party[allyIndex].statusBits & 1) != 0) {
                            party[allyIndex].matrixTotals[4] = 1;
                        }
                    }
                }
                break;
            case 16:
                BattleEvents.setTargetsDefault(2);
                for (int allyIndex = 0; allyIndex < 12; allyIndex++) {
                    if ((actionData[1] & (1 << allyIndex)) != 0) {
                        int amount;
                        if (power != 9999) {
                            amount = StageRenderer.randomSigned(power / 10) + power;
                            if (amount <= 0) {
                                amount = StageRenderer.randomBelow(3) + 1;
                            }
                        } else {
                            amount = power;
                        }
                        party[allyIndex].matrixTotals[0] = 1;
                        party[allyIndex].matrixTotals[1] = amount;
                        // Tests bit 1 and queues 2, the same value type 11 queues unconditionally.
                        if ((party[allyIndex].statusBits & 2) != 0) {
                            party[allyIndex].matrixTotals[4] = 2;
                        }
                    }
                }
                break;
            case 17:
                // Type 17 passes 12 to setTargetsDefault, the same argument as type 12, and adds
                // the type-1 amount to type 12's cure value.
                BattleEvents.setTargetsDefault(12);
                for (int allyIndex = 0; allyIndex < 12; allyIndex++) {
                    if ((actionData[1] & (1 << allyIndex)) != 0) {
                        int amount;
                        if (power != 9999) {
                            amount = StageRenderer.randomSigned(power / 10) + power;
                            if (amount <= 0) {
                                amount = StageRenderer.randomBelow(3) + 1;
                            }
                        } else {
                            amount = power;
                        }
                        party[allyIndex].matrixTotals[0] = 1;
                        party[allyIndex].matrixTotals[1] = amount;
                        if ((party[allyIndex].statusBits & 15) != 0) {
                            party[allyIndex].matrixTotals[4] = 15;
                        }
                    }
                }
                break;
            case 30:
            case 31:
            case 32:
            case 33:
                {
                    BattleEvents.setTargetsDefault(2);
                    // Types 30 to 33 map to ranks 0 to 3.
                    int buffIndex = ailment - 30;
                    for (int allyIndex = 0; allyIndex < 12; allyIndex++) {
                        if ((actionData[1] & (1 << allyIndex)) != 0) {
                            int amount;
                            if (power != 9999) {
                                amount = StageRenderer.randomSigned(power / 10) + power;
                                if (amount <= 0) {
                                    amount = StageRenderer.randomBelow(3) + 1;
                                }
                            } else {
                                amount = power;
                            }
                            // Code 20 with slot 2 naming the rank. Types 34 (slot 2 = 0), 55 (7),
                            // and 60 and 509 (9) share this code and differ only in slot 2.
                            party[allyIndex].matrixTotals[0] = 20;
                            party[allyIndex].matrixTotals[1] = amount;
                            party[allyIndex].matrixTotals[2] = buffIndex;
                            // Ranks change immediately rather than through matrixTotals. Below 15
                            // a rank rises by 4, from 15 to 17 it is set to 18, and from 18 up it
                            // is left alone, so 13 becomes 17 and 16 becomes 18.
                            if (party[allyIndex].ranks[buffIndex] < 15) {
                                party[allyIndex].ranks[buffIndex] += 4;
                            } else if (party[allyIndex].ranks[buffIndex] < 18) {
                                party[allyIndex].ranks[buffIndex] = 18;
                            }
                        }
                    }
                    break;
                }
            case 34:
                BattleEvents.setTargetsDefault(2);
                for (int allyIndex = 0; allyIndex < 12; allyIndex++) {
                    if ((actionData[1] & (1 << allyIndex)) != 0) {
                        int amount;
                        if (power != 9999) {
                            amount = StageRenderer.randomSigned(power / 10) + power;
                            if (amount <= 0) {
                                amount = StageRenderer.randomBelow(3) + 1;
                            }
                        } else {
                            amount = power;
                        }
                        party[allyIndex].matrixTotals[0] = 20;
                        party[allyIndex].matrixTotals[1] = amount;
                        // Slot 2 is 0 even though all four ranks are raised below.
                        party[allyIndex].matrixTotals[2] = 0;
                        for (int buffIndex = 0; buffIndex < 4; buffIndex++) {
                            // The cap here is 12 rather than 18: 8 becomes 12, 10 becomes 12, and
                            // 12 or more is left alone.
                            if (party[allyIndex].ranks[buffIndex] < 9) {
                                party[allyIndex].ranks[buffIndex] += 4;
                            } else if (party[allyIndex].ranks[buffIndex] < 12) {
                                party[allyIndex].ranks[buffIndex] = 12;
                            }
                        }
                    }
                }
                break;
            case 39:
                // Type 39 queues the type-1 amount under code 1, adds type 17's conditional cure
                // value, and raises all four ranks the way type 34 does.
                BattleEvents.setTargetsDefault(2);
                for (int allyIndex = 0; allyIndex < 12; allyIndex++) {
                    if ((actionData[1] & (1 << allyIndex)) != 0) {
                        int amount;
                        if (power != 9999) {
                            amount = StageRenderer.randomSigned(power / 10) + power;
                            if (amount <= 0) {
                                amount = StageRenderer.randomBelow(3) + 1;
                            }
                        } else {
                            amount = power;
                        }
                        party[allyIndex].matrixTotals[0] = 1;
                        party[allyIndex].matrixTotals[1] = amount;
                        if ((party[allyIndex].statusBits & 15) != 0) {
                            party[allyIndex].matrixTotals[4] = 15;
                        }
                        for (int buffIndex = 0; buffIndex < 4; buffIndex++) {
                            if (party[allyIndex].ranks[buffIndex] < 9) {
                                party[allyIndex].ranks[buffIndex] += 4;
                            } else if (party[allyIndex].ranks[buffIndex] < 12) {
                                party[allyIndex].ranks[buffIndex] = 12;
                            }
                        }
                    }
                }
                break;
            case 50:
                BattleEvents.setTargetsDefault(0);
                // Enemy branches scan bits 0 to 15 of the mask, one per battle unit.
                for (int unitIndex = 0; unitIndex < 16; unitIndex++) {
                    if ((actionData[1] & (1 << unitIndex)) != 0) {
                        // Integer math runs left to right: (7 - L) * 90 / 9 is exactly (7 - L) *
                        // 10, which is then scaled by power / 100. With L = 2 and power 60, 50 *
                        // 60 / 100 = 30, plus 60 gives 90, plus randomSigned(5). Levels above 7
                        // lower the amount.
                        int amount = (7 - enemies[unitIndex].codeLevels[0]) * 90 / 9 * power / 100 + power + StageRenderer.randomSigned(power / 12);
                        // Enemy-style branches floor at 1 rather than 0, and a floored amount
                        // becomes randomBelow(2) + 1.
                        if (amount <= 1) {
                            amount = StageRenderer.randomBelow(2) + 1;
                        }
                        enemies[unitIndex].matrixTotals[0] = 1;
                        // Stored negated; slot 8 always gets 24. Slot 5 is 1 for type 50, 2 for
                        // type 51 and 0 in the other enemy branches that queue an amount.
                        enemies[unitIndex].matrixTotals[1] = amount * -1;
                        enemies[unitIndex].matrixTotals[8] = 24;
                        enemies[unitIndex].matrixTotals[5] = 1;
                    }
                }
                break;
            case 51:
                BattleEvents.setTargetsDefault(0);
                for (int unitIndex = 0; unitIndex < 16; unitIndex++) {
                    if ((actionData[1] & (1 << unitIndex)) != 0) {
                        int amount = (7 - enemies[unitIndex].codeLevels[1]) * 90 / 9 * power / 100 + power + StageRenderer.randomSigned(power / 12);
                        if (amount <= 1) {
                            amount = StageRenderer.randomBelow(2) + 1;
                        }
                        enemies[unitIndex].matrixTotals[0] = 1;
                        enemies[unitIndex].matrixTotals[1] = amount * -1;
                        enemies[unitIndex].matrixTotals[8] = 24;
                        enemies[unitIndex].matrixTotals[5] = 2;
                    }
                }
                break;
            case 52:
                BattleEvents.setTargetsDefault(2);
                // Only party slots 0 to 3 are scanned here, as in the 500-range branches, while
                // the party branches below 50 scan 12 slots.
                for (int allyIndex = 0; allyIndex < 4; allyIndex++) {
                    if ((actionData[1] & (1 << allyIndex)) != 0) {
                        party[allyIndex].matrixTotals[0] = 11;
                    }
                }
                break;
            case 53:
                BattleEvents.setTargetsDefault(0);
                for (int unitIndex = 0; unitIndex < 16; unitIndex++) {
                    if ((actionData[1] & (1 << unitIndex)) != 0) {
                        // With L = 1 and power 40, 4 * 20 / 7 = 11, so base is 51 and the amount
                        // is 51 plus randomSigned(10).
                        int base = (5 - enemies[unitIndex].codeLevels[5]) * 20 / 7 + power;
                        int amount = base + StageRenderer.randomSigned(base / 5);
                        if (amount <= 1) {
                            amount = StageRenderer.randomBelow(2) + 1;
                        }
                        enemies[unitIndex].matrixTotals[0] = 1;
                        enemies[unitIndex].matrixTotals[1] = amount * -1;
                        enemies[unitIndex].matrixTotals[8] = 24;
                        enemies[unitIndex].matrixTotals[5] = 0;
                        // The second roll runs only while flags[1] is 0. The threshold (11 - L) *
                        // 160 / 11 falls as the level rises: L = 1 gives 145 against
                        // randomBelow(192), and L = 11 gives 0. On success slot 3 gets 8 and slot
                        // 6 gets randomBelow(2) + 1.
                        if (enemies[unitIndex].flags[1] == 0 && (11 - enemies[unitIndex].codeLevels[5]) * 160 / 11 > StageRenderer.randomBelow(192)) {
                            enemies[unitIndex].matrixTotals[3] = 8;
                            enemies[unitIndex].matrixTotals[6] = StageRenderer.randomBelow(2) + 1;
                        }
                    }
                }
                break;
            case 54:
                BattleEvents.setTargetsDefault(0);
                for (int unitIndex = 0; unitIndex < 16; unitIndex++) {
                    if ((actionData[1] & (1 << unitIndex)) != 0) {
                        // Same shape as type 53 but with codeLevels[6], a factor of 16 and a
                        // spread of base / 6. L = 1 and power 40 give 4 * 16 / 7 = 9, base 49 and
                        // spread randomSigned(8).
                        int base = (5 - enemies[unitIndex].codeLevels[6]) * 16 / 7 + power;
                        int amount = base + StageRenderer.randomSigned(base / 6);
                        if (amount <= 1) {
                            amount = StageRenderer.randomBelow(2) + 1;
                        }
                        enemies[unitIndex].matrixTotals[0] = 1;
                        enemies[unitIndex].matrixTotals[1] = amount * -1;
                        enemies[unitIndex].matrixTotals[8] = 24;
                        enemies[unitIndex].matrixTotals[5] = 0;
                        // Gated by flags[2] and rolled against randomBelow(188); a hit queues slot
                        // 3 = 4. The slot 3 values 8, 4 and 1 of types 53, 54 and 56 pair with
                        // flags 1, 2 and 0.
                        if (enemies[unitIndex].flags[2] == 0 && (11 - enemies[unitIndex].codeLevels[6]) * 160 / 11 > StageRenderer.randomBelow(188)) {
                            enemies[unitIndex].matrixTotals[3] = 4;
                        }
                    }
                }
                break;
            case 55:
                BattleEvents.setTargetsDefault(2);
                for (int allyIndex = 0; allyIndex < 4; allyIndex++) {
                    if ((actionData[1] & (1 << allyIndex)) != 0) {
                        // guard rises at once, while code 20 with slot 2 = 7 is only queued.
                        party[allyIndex].guard += 7;
                        party[allyIndex].matrixTotals[0] = 20;
                        party[allyIndex].matrixTotals[2] = 7;
                    }
                }
                break;
            case 56:
                BattleEvents.setTargetsDefault(0);
                for (int unitIndex = 0; unitIndex < 16; unitIndex++) {
                    if ((actionData[1] & (1 << unitIndex)) != 0) {
                        int base = (5 - enemies[unitIndex].codeLevels[4]) * 20 / 7 + power;
                        int amount = base + StageRenderer.randomSigned(base / 5);
                        if (amount <= 1) {
                            amount = StageRenderer.randomBelow(2) + 1;
                        }
                        enemies[unitIndex].matrixTotals[0] = 1;
                        enemies[unitIndex].matrixTotals[1] = amount * -1;
                        enemies[unitIndex].matrixTotals[8] = 24;
                        enemies[unitIndex].matrixTotals[5] = 0;
                        // Gated by flags[0] with bound 200. The party version, type 504, skips the
                        // flag check and uses 166.
                        if (enemies[unitIndex].flags[0] == 0 && (11 - enemies[unitIndex].codeLevels[4]) * 160 / 11 > StageRenderer.randomBelow(200)) {
                            enemies[unitIndex].matrixTotals[3] = 1;
                        }
                    }
                }
                break;
            case 57:
                BattleEvents.setTargetsDefault(0);
                for (int unitIndex = 0; unitIndex < 16; unitIndex++) {
                    if ((actionData[1] & (1 << unitIndex)) != 0) {
                        // Power is ignored, so the boss limit has no effect here: the amount is 15
                        // plus randomBelow(80), with no floor check.
                        int amount = StageRenderer.randomBelow(80) + 15;
                        enemies[unitIndex].matrixTotals[0] = 1;
                        enemies[unitIndex].matrixTotals[1] = amount * -1;
                        enemies[unitIndex].matrixTotals[8] = 24;
                        enemies[unitIndex].matrixTotals[5] = 0;
                    }
                }
                break;
            case 58:
                BattleEvents.setTargetsDefault(0);
                for (int unitIndex = 0; unitIndex < 16; unitIndex++) {
                    if ((actionData[1] & (1 << unitIndex)) != 0) {
                        enemies[unitIndex].matrixTotals[0] = 1;
                        // A nonzero flags[4] pins the amount to 1. Otherwise it follows
                        // knockoutTimer with no floor, so 81 gives 80 here and 81 / 2 - 1 = 39
                        // under type 59.
                        int amount = enemies[unitIndex].flags[4] == 0 ? enemies[unitIndex].knockoutTimer - 1 : 1;
                        enemies[unitIndex].matrixTotals[1] = amount * -1;
                        enemies[unitIndex].matrixTotals[8] = 24;
                        enemies[unitIndex].matrixTotals[5] = 0;
                    }
                }
                break;
            case 59:
                BattleEvents.setTargetsDefault(0);
                for (int unitIndex = 0; unitIndex < 16; unitIndex++) {
                    if ((actionData[1] & (1 << unitIndex)) != 0) {
                        enemies[unitIndex].matrixTotals[0] = 1;
                        int amount = enemies[unitIndex].flags[4] == 0 ? enemies[unitIndex].knockoutTimer / 2 - 1 : 1;
                        enemies[unitIndex].matrixTotals[1] = amount * -1;
                        enemies[unitIndex].matrixTotals[8] = 24;
                        enemies[unitIndex].matrixTotals[5] = 0;
                    }
                }
                break;
            case 60:
                BattleEvents.setTargetsDefault(0);
                for (int unitIndex = 0; unitIndex < 16; unitIndex++) {
                    if ((actionData[1] & (1 << unitIndex)) != 0) {
                        // Only the code and slot 2 are queued; power and slot 1 are not touched.
                        enemies[unitIndex].matrixTotals[0] = 20;
                        enemies[unitIndex].matrixTotals[2] = 9;
                    }
                }
                break;
            case 61:
                BattleEvents.setTargetsDefault(0);
                for (int unitIndex = 0; unitIndex < 16; unitIndex++) {
                    if ((actionData[1] & (1 << unitIndex)) != 0) {
                        // Power sets both the base and the random bound, and scoreB[1] / 4 is
                        // subtracted: power 80 and scoreB[1] 40 give randomBelow(10) + 80 - 10.
                        int amount = StageRenderer.randomBelow(power / 8) + power - enemies[unitIndex].scoreB[1] / 4;
                        if (amount <= 1) {
                            amount = StageRenderer.randomBelow(2) + 1;
                        }
                        enemies[unitIndex].matrixTotals[0] = 1;
                        enemies[unitIndex].matrixTotals[1] = amount * -1;
                        enemies[unitIndex].matrixTotals[8] = 24;
                        enemies[unitIndex].matrixTotals[5] = 0;
                    }
                }
                break;
            case 62:
                BattleEvents.setTargetsDefault(0);
                for (int unitIndex = 0; unitIndex < 16; unitIndex++) {
                    if ((actionData[1] & (1 << unitIndex)) != 0) {
                        int amount = (7 - enemies[unitIndex].codeLevels[10]) * 90 / 9 * power / 100 + power + StageRenderer.randomSigned(power / 12);
                        if (amount <= 1) {
                            amount = StageRenderer.randomBelow(2) + 1;
                        }
                        enemies[unitIndex].matrixTotals[0] = 1;
                        enemies[unitIndex].matrixTotals[1] = amount * -1;
                        enemies[unitIndex].matrixTotals[8] = 24;
                        enemies[unitIndex].matrixTotals[5] = 0;
                        // Unless flags[5] is set, a roll replaces the queued amount with -9999.
                        // codeLevels[10] at 4 gives 7 * 160 / 11 = 101 against randomBelow(160).
                        if (enemies[unitIndex].flags[5] == 0 && (11 - enemies[unitIndex].codeLevels[10]) * 160 / 11 > StageRenderer.randomBelow(160)) {
                            enemies[unitIndex].matrixTotals[1] = -9999;
                        }
                    }
                }
                break;
            case 63:
                BattleEvents.setTargetsDefault(0);
                for (int unitIndex = 0; unitIndex < 16; unitIndex++) {
                    if ((actionData[1] & (1 << unitIndex)) != 0) {
                        // Uses 5 - L, not 7 - L. With L = 3 and power 60, 2 * 90 / 9 = 20, times
                        // 60 / 100 = 12, so base is 72, half is 36, and the amount is 36 plus
                        // randomBelow(48).
                        int base = (5 - enemies[unitIndex].codeLevels[11]) * 90 / 9 * power / 100 + power;
                        int half = base / 2;
                        int amount = StageRenderer.randomBelow(base * 2 / 3) + half;
                        // ranks[5] cuts the amount by that percent before the floor of 1
                        // is applied, so 20 turns 100 into 80.
                        if (enemies[unitIndex].ranks[5] != 0) {
                            amount -= enemies[unitIndex].ranks[5] * amount / 100;
                        }
                        if (amount <= 1) {
                            amount = StageRenderer.randomBelow(2) + 1;
                        }
                        enemies[unitIndex].matrixTotals[0] = 1;
                        enemies[unitIndex].matrixTotals[1] = amount * -1;
                        enemies[unitIndex].matrixTotals[8] = 24;
                        enemies[unitIndex].matrixTotals[5] = 0;
                    }
                }
                break;
            case 101:
                // Types 101 and 105 neither call setTargetsDefault nor read the mask; they only
                // raise a GameState2 value. Power 5 against a stored 3 stores 5 and queues 120,
                // while an equal or lower power queues 121.
                if (power > GameState2.nextPiece) {
                    GameState2.nextPiece = (short) power;
                    party[encodedEffect].matrixTotals[0] = 120;
                    break;
                }
                party[encodedEffect].matrixTotals[0] = 121;
                break;
            case 105:
                // Same raise-only rule for nextPieceRot, with 122 on success and the shared 121
                // otherwise.
                if (power > GameState2.nextPieceRot) {
                    GameState2.nextPieceRot = (short) power;
                    party[encodedEffect].matrixTotals[0] = 122;
                    break;
                }
                party[encodedEffect].matrixTotals[0] = 121;
                break;
            case 120:
                {
                    // Column 4 is reread, so the boss limit on power does not apply. Values 0 to 6
                    // pick scoreA, 7 picks maxHp and 8 picks spMax. Any other value queues
                    // nothing.
                    int stat = GameTextData.intTable[actorIndex][4];
                    // Types 120 and 130 call no setTargetsDefault and use the mask as it stands.
                    // Only slots with turnState >= 0 are affected.
                    for (int allyIndex = 0; allyIndex < 12; allyIndex++) {
                        if ((actionData[1] & (1 << allyIndex)) != 0 && party[allyIndex].turnState >= 0) {
                            if (stat <= 6) {
                                party[allyIndex].matrixTotals[0] = stat + 100;
                                // Slot 1 is set to 1 only below the cap: 360 for scoreA, 512 for
                                // maxHp and spMax. At or above the cap the code is still queued
                                // and slot 1 is left as it was.
                                if (party[allyIndex].scoreA[stat] < 360) {
                                    party[allyIndex].matrixTotals[1] = 1;
                                }
                            } else if (stat == 7) {
                                party[allyIndex].matrixTotals[0] = 107;
                                if (party[allyIndex].maxHp < 512) {
                                    party[allyIndex].matrixTotals[1] = 1;
                                }
                            } else if (stat == 8) {
                                party[allyIndex].matrixTotals[0] = 108;
                                if (party[allyIndex].spMax < 512) {
                                    party[allyIndex].matrixTotals[1] = 1;
                                }
                            }
                        }
                    }
                    break;
                }
            case 130:
                // The level checked is the equipSlots entry at the index given by the member's own
                // weaponType.
                for (int allyIndex = 0; allyIndex < 12; allyIndex++) {
                    if ((actionData[1] & (1 << allyIndex)) != 0 && party[allyIndex].turnState >= 0) {
                        // Code 110 is queued either way. Slot 1 holds weaponType + 1 below level
                        // 24 and 0 from 24 up, so 0 never names a class.
                        if (party[allyIndex].equipSlots[party[allyIndex].weaponType] < 24) {
                            party[allyIndex].matrixTotals[0] = 110;
                            party[allyIndex].matrixTotals[1] = party[allyIndex].weaponType + 1;
                        } else {
                            party[allyIndex].matrixTotals[0] = 110;
                            party[allyIndex].matrixTotals[1] = 0;
                        }
                    }
                }
                break;
            case 500:
                // Type 500 is the party copy of type 53, using the member's codeLevels[5] but with
                // no flags check.
                BattleEvents.setTargetsDefault(1);
                for (int allyIndex = 0; allyIndex < 4; allyIndex++) {
                    if ((actionData[1] & (1 << allyIndex)) != 0) {
                        int base = (5 - party[allyIndex].codeLevels[5]) * 20 / 7 + power;
                        int amount = base + StageRenderer.randomSigned(base / 5);
                        if (amount <= 1) {
                            amount = StageRenderer.randomBelow(2) + 1;
                        }
                        party[allyIndex].matrixTotals[0] = 1;
                        party[allyIndex].matrixTotals[1] = amount * -1;
                        party[allyIndex].matrixTotals[8] = 24;
                        party[allyIndex].matrixTotals[5] = 0;
                        // No status flag gates this roll, unlike type 53; only the level threshold
                        // against randomBelow(192) decides.
                        if ((11 - party[allyIndex].codeLevels[5]) * 160 / 11 > StageRenderer.randomBelow(192)) {
                            party[allyIndex].matrixTotals[3] = 8;
                            party[allyIndex].matrixTotals[6] = StageRenderer.randomBelow(2) + 1;
                        }
                    }
                }
                break;
            case 501:
                BattleEvents.setTargetsDefault(1);
                for (int allyIndex = 0; allyIndex < 4; allyIndex++) {
                    if ((actionData[1] & (1 << allyIndex)) != 0) {
                        // Party copy of type 50, using the member's own codeLevels[0]; slot 5 is 1
                        // as there.
                        int amount = (7 - party[allyIndex].codeLevels[0]) * 90 / 9 * power / 100 + power + StageRenderer.randomSigned(power / 12);
                        if (amount <= 1) {
                            amount = StageRenderer.randomBelow(2) + 1;
                        }
                        party[allyIndex].matrixTotals[0] = 1;
                        party[allyIndex].matrixTotals[1] = amount * -1;
                        party[allyIndex].matrixTotals[8] = 24;
                        party[allyIndex].matrixTotals[5] = 1;
                    }
                }
                break;
            case 502:
                BattleEvents.setTargetsDefault(1);
                for (int allyIndex = 0; allyIndex < 4; allyIndex++) {
                    if ((actionData[1] & (1 << allyIndex)) != 0) {
                        // Party copy of type 51, with slot 5 = 2.
                        int amount = (7 - party[allyIndex].codeLevels[1]) * 90 / 9 * power / 100 + power + StageRenderer.randomSigned(power / 12);
                        if (amount <= 1) {
                            amount = StageRenderer.randomBelow(2) + 1;
                        }
                        party[allyIndex].matrixTotals[0] = 1;
                        party[allyIndex].matrixTotals[1] = amount * -1;
                        party[allyIndex].matrixTotals[8] = 24;
                        party[allyIndex].matrixTotals[5] = 2;
                    }
                }
                break;
            case 503:
                // Type 503 scans enemy slots and queues code 11 alone, with no amount.
                BattleEvents.setTargetsDefault(4);
                for (int unitIndex = 0; unitIndex < 16; unitIndex++) {
                    if ((actionData[1] & (1 << unitIndex)) != 0) {
                        enemies[unitIndex].matrixTotals[0] = 11;
                    }
                }
                break;
            case 504:
                BattleEvents.setTargetsDefault(1);
                for (int allyIndex = 0; allyIndex < 4; allyIndex++) {
                    if ((actionData[1] & (1 << allyIndex)) != 0) {
                        // Party copy of type 56. With L = 2 and power 30, 3 * 20 / 7 = 8, so base
                        // is 38 and the spread is randomSigned(7).
                        int base = (5 - party[allyIndex].codeLevels[4]) * 20 / 7 + power;
                        int amount = base + StageRenderer.randomSigned(base / 5);
                        if (amount <= 1) {
                            amount = StageRenderer.randomBelow(2) + 1;
                        }
                        party[allyIndex].matrixTotals[0] = 1;
                        party[allyIndex].matrixTotals[1] = amount * -1;
                        party[allyIndex].matrixTotals[8] = 24;
                        party[allyIndex].matrixTotals[5] = 0;
                        // Bound 166 instead of the enemy side's 200, and no flags check; L = 2
                        // gives 9 * 160 / 11 = 130.
                        if ((11 - party[allyIndex].codeLevels[4]) * 160 / 11 > StageRenderer.randomBelow(166)) {
                            party[allyIndex].matrixTotals[3] = 1;
                        }
                    }
                }
                break;
            case 505:
                BattleEvents.setTargetsDefault(4);
                for (int unitIndex = 0; unitIndex < 16; unitIndex++) {
                    if ((actionData[1] & (1 << unitIndex)) != 0) {
                        int amount;
                        // Type 505 uses the party-side amount rule (spread power / 10, floor 0,
                        // 9999 passed through) but on enemies, and stores the amount without
                        // negation.
                        if (power != 9999) {
                            amount = StageRenderer.randomSigned(power / 10) + power;
                            if (amount <= 0) {
                                amount = StageRenderer.randomBelow(3) + 1;
                            }
                        } else {
                            amount = power;
                        }
                        enemies[unitIndex].matrixTotals[0] = 1;
                        enemies[unitIndex].matrixTotals[1] = amount;
                    }
                }
                break;
            case 506:
                BattleEvents.setTargetsDefault(1);
                for (int allyIndex = 0; allyIndex < 4; allyIndex++) {
                    if ((actionData[1] & (1 << allyIndex)) != 0) {
                        // Party copy of type 57. It is not among the random picks, so only a table
                        // row reaches it.
                        int amount = StageRenderer.randomBelow(80) + 15;
                        party[allyIndex].matrixTotals[0] = 1;
                        party[allyIndex].matrixTotals[1] = amount * -1;
                        party[allyIndex].matrixTotals[8] = 24;
                        party[allyIndex].matrixTotals[5] = 0;
                    }
                }
                break;
            case 507:
                BattleEvents.setTargetsDefault(1);
                for (int allyIndex = 0; allyIndex < 4; allyIndex++) {
                    if ((actionData[1] & (1 << allyIndex)) != 0) {
                        party[allyIndex].matrixTotals[0] = 1;
                        // knockoutTimer - 1 with no flags[4] override, unlike type 58.
                        int amount = party[allyIndex].knockoutTimer - 1;
                        party[allyIndex].matrixTotals[1] = amount * -1;
                        party[allyIndex].matrixTotals[8] = 24;
                        party[allyIndex].matrixTotals[5] = 0;
                    }
                }
                break;
            case 508:
                BattleEvents.setTargetsDefault(1);
                for (int allyIndex = 0; allyIndex < 4; allyIndex++) {
                    if ((actionData[1] & (1 << allyIndex)) != 0) {
                        party[allyIndex].matrixTotals[0] = 1;
                        // Half of knockoutTimer less 1, so 81 gives 39, again without the flags[4]
                        // override of type 59.
                        int amount = party[allyIndex].knockoutTimer / 2 - 1;
                        party[allyIndex].matrixTotals[1] = amount * -1;
                        party[allyIndex].matrixTotals[8] = 24;
                        party[allyIndex].matrixTotals[5] = 0;
                    }
                }
                break;
            case 509:
                BattleEvents.setTargetsDefault(1);
                for (int allyIndex = 0; allyIndex < 4; allyIndex++) {
                    if ((actionData[1] & (1 << allyIndex)) != 0) {
                        // Party copy of type 60: code 20 with slot 2 = 9.
                        party[allyIndex].matrixTotals[0] = 20;
                        party[allyIndex].matrixTotals[2] = 9;
                    }
                }
                break;
            // Unmatched types queue nothing, yet the use count was already taken at the start.
            default:
                break;
        }
    }
}
