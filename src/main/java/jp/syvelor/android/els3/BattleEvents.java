/*
 * Runs the battle round for up to four party members (ids 0-3) against sixteen enemy fighter slots
 * (ids 10-25, slot plus 10). planActions fills each fighter's up to three action rows from per-id
 * scripts and weighted skill picks, and resetTargets loads the party's queued actions into row 0.
 * buildQueue then rolls an agility for every unit with a planned row 0 and writes one actionQueue
 * entry per filled row, fastest first. advanceQueue pops entries one at a time, shifting the
 * previous actor's rows up and copying its new row 0 into actionData, which setTargets can
 * revalidate. Message events from addEvent are drawn by drawEventMessages, and processTurnEnd
 * hands out growth points and advances per-battle counters alongside the screens that compare a
 * member with baseStats.
 */
package jp.syvelor.android.els3;

import jp.syvelor.android.game.BattleController;
import jp.syvelor.android.game.Character;
import jp.syvelor.android.game.CombatUnit;
import jp.syvelor.android.game.GameState;
import jp.syvelor.android.game.GameState2;
import jp.syvelor.android.game.GameTextData;
import jp.syvelor.android.game.ShopScreen;
import jp.syvelor.android.game.StageRenderer;

// Battle turn order, enemy action planning, battle messages and rewards.
public final class BattleEvents {
    /**
     * Id of the unit now acting: 0-3 for a party member, 10 plus the slot for a fighter, and -1
     * once the queue runs dry. buildQueue sets -9 so the first advanceQueue call has no previous
     * actor whose rows must be shifted up.
     */
    public static int currentActor;
    /**
     * Rebuilt from zero by processTurnEnd as the sum of expNext over fighter slots 0-11 that hold
     * a unit; this class only writes it.
     */
    public static int totalExpGain;
    /**
     * Index of the next free eventQueue row; addEvent writes there and increments it, clearEvents
     * sets it back to 0, and drawEventMessages lowers it by one each time it scrolls the oldest
     * message out.
     */
    private static int eventCount;
    /**
     * 0 while messages stand still and 1 while the top message slides out; drawEventMessages
     * enters 1 when it drops the oldest entry and returns to 0 once 160 has passed on
     * GameState2.now().
     */
    private static int displayState;
    /**
     * GameState2.now() value taken when the current scroll began; the time since then sets the
     * slide offset in drawEventMessages.
     */
    private static long displayStartTime;
    /**
     * Holds the array reference read from BattleController.battleUnits when this class is
     * initialised, so writes to fighters[i] fields are writes to those shared units. Slot i here
     * is actor id i + 10 in actionQueue and currentActor.
     */
    private static CombatUnit[] fighters = BattleController.battleUnits;
    /**
     * Actor ids in turn order, one entry per filled action row, padded with -1. buildQueue fills
     * it from index 0, advanceQueue takes from the front by shifting left, and pushFrontAction and
     * removeQueued edit it in place.
     */
    private static int[] actionQueue = new int[40];
    /**
     * Column 0 is the message type, 1 the side, 2 the unit index and 3 the value, in the order
     * addEvent receives them.
     */
    private static int[][] eventQueue = new int[20][4]; // battle message events
    /**
     * Only read here: drawStatComparison, drawItemStats, drawLearnList, drawLevelUps and
     * drawNewSkills compare the member's current fields with this object field by field.
     */
    public static Character baseStats = new Character(); // reference character for stat comparison
    /**
     * advanceQueue copies the acting row here, so [0] is the action kind, [1] the target bit mask,
     * [2] the skill slot and [3] the value setTargets uses to choose between one target (0) and a
     * group.
     */
    public static int[] actionData = new int[8]; // current actor's action
    /**
     * Points per member slot 0-11 set by processTurnEnd; slots that are not eligible are set to 0
     * each call.
     */
    public static int[] rewardPoints = new int[12];

    /**
     * Counts fighter slots that are in play (presence > 0), above 0 HP and hold a unit (turnState
     * > 0). The boss scripts treat a result of 1 as the scripted fighter standing alone and 3 or
     * more as a crowded field.
     */
    private static int countAliveFighters() {
        int count = 0;
        for (int i = 0; i < 16; i++) {
            if (fighters[i].knockoutTimer > 0 && fighters[i].presence > 0 && fighters[i].turnState > 0) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Plans the enemies' actions for up to three action rows.
     */
    public static void planActions() {
        // Rows already written are kept. Later steps only fill a row whose kind is still 0, except
        // the poisonTimer and isMarked steps, which empty kind-2 rows. Kinds set here: 1 is the
        // fallback aimed at the party. 2 uses the skill slot in [2] on the target mask in [1]. 3
        // and 5 are also set here. 7 is set only after canSummon or countSummonSlots allows it.

        for (int i = 0; i < 16; i++) {
            // Every slot is cleared, including ones skipped below, so an absent, defeated or
            // sealed fighter ends with empty rows and buildQueue leaves it out because its row 0
            // kind is not above 0.
            fighters[i].clearRows();
        }

        // Rows are filled breadth-first: every fighter gets row 0 before any fighter gets row 1.
        // The per-id scripts below run only on row 0. Any flagB a script sets there therefore
        // already decides whether this same pass visits rows 1 and 2 for that fighter.
        for (int this_searchpos = 0; this_searchpos < 3; this_searchpos++) {
            for (int this_player = 0; this_player < 16; this_player++) {
                // These fighters plan nothing at all, not even the fallback attack; their cleared
                // rows keep them out of the queue.
                if (fighters[this_player].presence <= 0 || fighters[this_player].knockoutTimer <= 0 || fighters[this_player].isSealed()) continue;

                // A fighter with flags[6] set and poisonTimer at 0 or below has a 2-in-3 chance on
                // row 0 of getting poisonTimer 2. That value matters because the clearing step
                // further down empties any kind-2 row while poisonTimer is below 2, and the
                // generic skill pick needs it above 0.
                if (fighters[this_player].flags[6] != 0) if (fighters[this_player].poisonTimer <= 0) {
                    if (this_searchpos == 0) {
                        if (StageRenderer.randomBelow(3) < 2) {
                            fighters[this_player].poisonTimer = 2;
                        }
                    }
                }

                // AI modes 11-14 may plan more than one row per turn
                if (fighters[this_player].flagB == 11 && BattleController.turn % 2 == 0 && this_searchpos > 0) continue;
                // Row budget by flagB. Mode 11 gets one row on even turns and two on odd turns.
                // Mode 12 gets two rows. Mode 13 gets three rows when turn % 3 == 2 and one row
                // otherwise. Mode 14 always gets three. Every other mode gets only row 0. A
                // skipped row is left untouched, so any row a script wrote there ahead of time
                // still goes into the queue.
                if (fighters[this_player].flagB == 11 && BattleController.turn % 2 == 1 && this_searchpos >= 2) continue;
                if (fighters[this_player].flagB == 12 && this_searchpos >= 2) continue;
                if (fighters[this_player].flagB == 13 && BattleController.turn % 3 != 2 && this_searchpos > 0) continue;
                if (fighters[this_player].flagB <= 10 || fighters[this_player].flagB >= 15) if (this_searchpos > 0) continue;

                // One-shot override. It consumes slotIds[4], drops the fighter to flagB 0
                // and writes kind 5 into row 0, whichever row is being planned. The flagB 0
                // budget then skips the rest of this fighter's rows in this pass.
                if (fighters[this_player].slotIds[4] == 1) {
                    fighters[this_player].slotIds[4] = 0;
                    fighters[this_player].flagB = 0;
                    fighters[this_player].matrix[0][0] = 5;
                    continue;
                }

                // Scripts keyed on the unit id in turnState, run only on row 0 but free to write
                // rows 1 and 2 too. Kind-2 rows they write still pass the poisonTimer and isMarked
                // clearing for the row being planned, so for example a scripted skill row survives
                // only while poisonTimer is 2 or more.
                if (this_searchpos == 0) {
                    switch (fighters[this_player].turnState) {
                        // Only on turn 0, a coin flip makes row 0 use skill slot 0 on the fighter
                        // itself (its own bit, 1 << slot).
                        case 118:
                            if (BattleController.turn == 0) {
                                if (StageRenderer.randomBelow(2) == 0) {
                                    fighters[this_player].matrix[0][0] = 2;
                                    fighters[this_player].matrix[0][1] = 1 << this_player;
                                    fighters[this_player].matrix[0][2] = 0;
                                }
                            }
                            break;
                        case 141:
                            // Every fourth turn (0, 4, 8 and so on) with poisonTimer at 2 or more,
                            // three kind-2 rows are written: slots 2 and 3 on itself and slot 4 at
                            // mask 15. Rows 1 and 2 are only planned again, and so only checked,
                            // if this fighter's flagB grants them.
                            if (BattleController.turn % 4 != 0 || fighters[this_player].poisonTimer < 2) {
                                break;
                            }
                            fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                            fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = 1 << this_player;
                            fighters[this_player].matrix[2][1] = 15;
                            fighters[this_player].matrix[0][2] = 2;
                            fighters[this_player].matrix[1][2] = 3;
                            fighters[this_player].matrix[2][2] = 4;
                            break;
                        case 160:
                            // Same cadence as id 141 but it needs poisonTimer 4 or more; all three
                            // rows target the fighter itself with slots 0, 0 and 2.
                            if (BattleController.turn % 4 != 0 || fighters[this_player].poisonTimer < 4) {
                                break;
                            }
                            fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                            fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = fighters[this_player].matrix[2][1] = 1 << this_player;
                            fighters[this_player].matrix[0][2] = 0;
                            fighters[this_player].matrix[1][2] = 0;
                            fighters[this_player].matrix[2][2] = 2;
                            break;
                        case 185:
                            // With poisonTimer 2 or more, rows 0 and 1 become kind 2 and a roll of
                            // 0-3 picks their targets and slots; masks 4 and 8 in the second case
                            // are the single bits of party slots 2 and 3.
                            if (fighters[this_player].poisonTimer < 2) {
                                break;
                            }
                            fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 2;
                            // Cases 0, 1 and 2 each have a 1-in-4 chance and the default takes
                            // rolls of 3; the default differs from case 2 only in using slot 2 on
                            // row 1.
                            switch (StageRenderer.randomBelow(4)) {
                                case 0:
                                    fighters[this_player].matrix[0][1] = 15;
                                    fighters[this_player].matrix[1][1] = randomTargetMask();
                                    fighters[this_player].matrix[0][2] = 0;
                                    fighters[this_player].matrix[1][2] = 1;
                                    break;
                                case 1:
                                    fighters[this_player].matrix[0][1] = 4;
                                    fighters[this_player].matrix[1][1] = 8;
                                    fighters[this_player].matrix[0][2] = 1;
                                    fighters[this_player].matrix[1][2] = 1;
                                    break;
                                case 2:
                                    fighters[this_player].matrix[0][1] = 15;
                                    fighters[this_player].matrix[1][1] = 15;
                                    fighters[this_player].matrix[0][2] = 0;
                                    fighters[this_player].matrix[1][2] = 0;
                                    break;
                                default:
                                    fighters[this_player].matrix[0][1] = 15;
                                    fighters[this_player].matrix[1][1] = 15;
                                    fighters[this_player].matrix[0][2] = 0;
                                    fighters[this_player].matrix[1][2] = 2;
                                    break;
                            }
                            break;
                        case 192:
                            // Turn 0 has a 1-in-3 chance of kind 5. Turn 1 writes two kind-2 rows
                            // at mask 15, slot 3 then slot 4 or 5. Turn 2 has no script, and from
                            // turn 3 on row 0 is kind 5 each turn.
                            if (BattleController.turn == 0) {
                                if (StageRenderer.randomBelow(3) == 1) {
                                    fighters[this_player].matrix[0][0] = 5;
                                }
                                break;
                            }
                            if (BattleController.turn == 1) {
                                fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 2;
                                fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = 15;
                                fighters[this_player].matrix[0][2] = 3;
                                // randomBelow(2) + 4 gives slot 4 or 5 with equal odds.
                                fighters[this_player].matrix[1][2] = StageRenderer.randomBelow(2) + 4;
                                break;
                            }
                            if (BattleController.turn >= 3) {
                                fighters[this_player].matrix[0][0] = 5;
                                break;
                            }
                            break;
                        case 195:
                            // Only on turn 0: two kind-2 rows with slot 0, each aimed by its own
                            // randomTargetMask draw, so they may land on the same member or on two
                            // different ones.
                            if (BattleController.turn != 0) {
                                break;
                            }
                            fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 2;
                            fighters[this_player].matrix[0][1] = randomTargetMask();
                            fighters[this_player].matrix[1][1] = randomTargetMask();
                            fighters[this_player].matrix[0][2] = fighters[this_player].matrix[1][2] = 0;
                            break;
                        case 199:
                            // Only on turn 0, a 1-in-3 roll (the value 1 out of 0-2) gives row 0
                            // slot 4 at mask 15.
                            if (BattleController.turn != 0) {
                                break;
                            }
                            if (StageRenderer.randomBelow(3) == 1) {
                                fighters[this_player].matrix[0][0] = 2;
                                fighters[this_player].matrix[0][1] = 15;
                                fighters[this_player].matrix[0][2] = 4;
                            }
                            break;
                        case 377:
                            // Below 6800 HP: three rows a turn (flagB 14) and styleIndex 4. Otherwise
                            // two rows and styleIndex 3. The choice is made again each turn, so
                            // healing above the line switches back.
                            if (fighters[this_player].knockoutTimer < 6800) {
                                fighters[this_player].flagB = 14;
                                fighters[this_player].styleIndex = 4;
                            } else {
                                fighters[this_player].flagB = 12;
                                fighters[this_player].styleIndex = 3;
                            }
                            break;
                        case 379:
                            // Below 3000 HP it moves to three rows a turn. Otherwise it summons,
                            // writing kind 7 to rows 0 and 1, when two copies fit, it is the only
                            // fighter standing and a 3-in-4 roll passes, since randomBelow(4) != 2
                            // fails only on 2.
                            if (fighters[this_player].knockoutTimer < 3000) {
                                fighters[this_player].flagB = 14;
                            } else if (countSummonSlots(fighters[this_player].altId) >= 2 && countAliveFighters() == 1 && StageRenderer.randomBelow(4) != 2) {
                                fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 7;
                            }
                            break;
                        case 385:
                            // Same switch as id 377 with the line at 9000 HP: below it three rows
                            // and styleIndex 4, otherwise two rows and styleIndex 3, decided again
                            // every turn.
                            if (fighters[this_player].knockoutTimer < 9000) {
                                fighters[this_player].flagB = 14;
                                fighters[this_player].styleIndex = 4;
                            } else {
                                fighters[this_player].flagB = 12;
                                fighters[this_player].styleIndex = 3;
                            }
                            break;
                        case 386:
                            // While at 10000 HP or more and not in flagB 14, this only scripts
                            // turns where turn % 5 == 1. Once it drops below, flagB 14 and
                            // flags[1] are set. The first branch needs flagB != 14, so it never
                            // returns to that branch even if healed.
                            if (fighters[this_player].knockoutTimer >= 10000 && fighters[this_player].flagB != 14) {
                                if (BattleController.turn % 5 == 1) {
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                                    fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = fighters[this_player].matrix[2][1] = 15;
                                    fighters[this_player].matrix[0][2] = fighters[this_player].matrix[1][2] = fighters[this_player].matrix[2][2] = 5;
                                }
                                break;
                            }
                            // Phase two: flagB 14 and styleIndex 4 are written each turn along
                            // with flags[1]. The five-turn cycle scripts turns where turn % 5 is
                            // 0, 2 or 4 and leaves 1 and 3 to the generic steps.
                            fighters[this_player].flagB = 14;
                            fighters[this_player].styleIndex = 4;
                            fighters[this_player].flags[1] = 1;
                            switch (BattleController.turn % 5) {
                                case 0:
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                                    fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = 1 << this_player;
                                    fighters[this_player].matrix[2][1] = 15;
                                    fighters[this_player].matrix[0][2] = 0;
                                    fighters[this_player].matrix[1][2] = 6;
                                    fighters[this_player].matrix[2][2] = 1;
                                    break;
                                case 2:
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                                    fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = fighters[this_player].matrix[2][1] = 15;
                                    fighters[this_player].matrix[0][2] = fighters[this_player].matrix[1][2] = fighters[this_player].matrix[2][2] = 5;
                                    break;
                                case 4:
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                                    fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = fighters[this_player].matrix[2][1] = 15;
                                    fighters[this_player].matrix[0][2] = 3;
                                    fighters[this_player].matrix[1][2] = 4;
                                    fighters[this_player].matrix[2][2] = 3;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 387:
                            // Below 14400 HP it switches to three rows and styleIndex 4; this
                            // script has no branch that sets them back if HP rises again.
                            if (fighters[this_player].knockoutTimer < 14400) {
                                fighters[this_player].styleIndex = 4;
                                fighters[this_player].flagB = 14;
                            }
                            break;
                        case 391:
                        case 393:
                            // Below 4800 HP: three rows a turn and styleIndex 4. 392 does the same at
                            // 7200 and 387 at 14400.
                            if (fighters[this_player].knockoutTimer < 4800) {
                                fighters[this_player].styleIndex = 4;
                                fighters[this_player].flagB = 14;
                            }
                            break;
                        case 392:
                            if (fighters[this_player].knockoutTimer < 7200) {
                                fighters[this_player].styleIndex = 4;
                                fighters[this_player].flagB = 14;
                            }
                            break;
                        case 407:
                            // Summons when above half max HP, alone, from turn 3, with room for
                            // two and a 3-in-4 roll. Otherwise, on turns 2, 5, 8 and so on, row 1
                            // becomes kind 1 at one weighted party member; row 1 is only used as a
                            // second action if flagB allows rows past 0, and is otherwise still
                            // queued as written.
                            if (fighters[this_player].knockoutTimer > fighters[this_player].maxHp / 2 && countSummonSlots(fighters[this_player].altId) >= 2 && countAliveFighters() == 1 && BattleController.turn >= 3 && StageRenderer.randomBelow(4) != 2) {
                                fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 7;
                            } else if (BattleController.turn % 3 == 2) {
                                // Only row 1 is written, so row 0 is left for the generic skill
                                // pick and fallback in this same pass.
                                fighters[this_player].matrix[1][0] = 1;
                                fighters[this_player].matrix[1][3] = 0;
                                fighters[this_player].matrix[1][1] = randomTargetMask();
                            }
                            break;
                        case 410:
                            // After turn 5 the script stops writing rows. Below 1000 HP it also
                            // drops poisonTimer to 0, which empties kind-2 rows in the clearing
                            // step and blocks the generic skill pick, leaving only kinds 5, 7, 3
                            // or the fallback attack.
                            if (BattleController.turn > 5) {
                                if (fighters[this_player].knockoutTimer < 1000) {
                                    fighters[this_player].poisonTimer = 0;
                                }
                                break;
                            }
                            // Turns 0-5: each of the three rows gets a mask of every party slot
                            // that is present (turnState >= 0) and above 0 HP, rebuilt from 0 so
                            // stale bits do not carry over.
                            for (int i = 0; i < 3; i++) {
                                fighters[this_player].matrix[i][1] = 0;
                                for (int j = 0; j < 4; j++) {
                                    if (GameState2.players[j].turnState >= 0) if (GameState2.players[j].knockoutTimer > 0) {
                                        fighters[this_player].matrix[i][1] |= 1 << j;
                                    }
                                }
                            }
                            fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                            // The slot sequence depends on the turn band: turns 0-2 use slots 6, 7
                            // and 8, turns 3-4 use 0, 2 and 3, and turn 5 uses 6, 7 and 1.
                            if (BattleController.turn <= 2) {
                                fighters[this_player].matrix[0][2] = 6;
                                fighters[this_player].matrix[1][2] = 7;
                                fighters[this_player].matrix[2][2] = 8;
                            } else if (BattleController.turn <= 4) {
                                fighters[this_player].matrix[0][2] = 0;
                                fighters[this_player].matrix[1][2] = 2;
                                fighters[this_player].matrix[2][2] = 3;
                            } else {
                                fighters[this_player].matrix[0][2] = 6;
                                fighters[this_player].matrix[1][2] = 7;
                                fighters[this_player].matrix[2][2] = 1;
                            }
                            break;
                        case 411:
                            // Turns 0 and 1 give kind 3 on row 0. From turn 2 it may summon under
                            // the same rules as id 407 except the turn test, and failing that,
                            // below a quarter of max HP, row 1 becomes kind 1 at every living
                            // party member.
                            if (BattleController.turn <= 1) {
                                fighters[this_player].matrix[0][0] = 3;
                            } else if (fighters[this_player].knockoutTimer > fighters[this_player].maxHp / 2 && countSummonSlots(fighters[this_player].altId) >= 2 && countAliveFighters() == 1 && BattleController.turn >= 2 && StageRenderer.randomBelow(4) != 2) {
                                fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 7;
                            } else if (fighters[this_player].knockoutTimer < fighters[this_player].maxHp / 4) {
                                // With maxHp 8000 this branch starts below 2000 HP; maxHp / 4
                                // rounds down.
                                fighters[this_player].matrix[1][0] = 1;
                                fighters[this_player].matrix[1][1] = 0;
                                for (int i = 0; i < 4; i++) {
                                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0) {
                                        fighters[this_player].matrix[1][1] |= 1 << i;
                                    }
                                }
                            }
                            break;
                        case 412:
                            // Below 40% of max HP it takes two rows a turn; maxHp * 2 / 5 rounds
                            // down, so a maxHp of 999 gives a line of 1998 / 5 = 399.
                            if (fighters[this_player].knockoutTimer < fighters[this_player].maxHp * 2 / 5) {
                                fighters[this_player].flagB = 12;
                            }
                            break;
                        case 413:
                            // Above 40% of max HP a coin flip (randomBelow(2) != 1) summons when
                            // alone with room for two, and that turn skips the 1800 HP check
                            // below.
                            if (fighters[this_player].knockoutTimer > fighters[this_player].maxHp * 2 / 5) {
                                if (countSummonSlots(fighters[this_player].altId) >= 2 && countAliveFighters() == 1 && StageRenderer.randomBelow(2) != 1) {
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 7;
                                    break;
                                }
                            }
                            // Reached when no summon happened; below 1800 HP it moves to three
                            // rows a turn and stays there, since no branch of this script lowers
                            // flagB.
                            if (fighters[this_player].knockoutTimer < 1800) {
                                fighters[this_player].flagB = 14;
                            }
                            break;
                        case 416:
                            // Below 1500 HP, rows 0 and 1 both use slot 3 at mask 15; at 1500 or
                            // more the script writes nothing.
                            if (fighters[this_player].knockoutTimer < 1500) {
                                fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = 15;
                                fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 2;
                                fighters[this_player].matrix[0][2] = fighters[this_player].matrix[1][2] = 3;
                            }
                            break;
                        case 424:
                            // Below 5000 HP: three rows a turn, and slot 7 at the whole party when
                            // turn % 3 == 1 and the timer is above 0. Otherwise flagB 0, with a
                            // summon pair plus self slot 6 in row 2 when turn % 4 == 1.
                            if (fighters[this_player].knockoutTimer < 5000) {
                                fighters[this_player].flagB = 14;
                                fighters[this_player].styleIndex = 4;
                                // The script only tests poisonTimer > 0 here, but the clearing
                                // step below still empties this kind-2 row unless poisonTimer is 2
                                // or more.
                                if (BattleController.turn % 3 == 1 && fighters[this_player].poisonTimer > 0) {
                                    fighters[this_player].matrix[0][0] = 2;
                                    fighters[this_player].matrix[0][1] = 15;
                                    fighters[this_player].matrix[0][2] = 7;
                                }
                            } else {
                                // flagB 0 visits only row 0, so the rows 1 and 2 written just
                                // below are never revisited this pass; they reach the queue
                                // without the poisonTimer or isMarked checks.
                                fighters[this_player].flagB = 0;
                                fighters[this_player].styleIndex = 3;
                                // The summon needs two free copies, this fighter alone and turn %
                                // 4 == 1, so turns 1, 5, 9 and so on.
                                if (countSummonSlots(fighters[this_player].altId) >= 2 && countAliveFighters() == 1 && BattleController.turn % 4 == 1) {
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 7;
                                    fighters[this_player].matrix[2][0] = 2;
                                    fighters[this_player].matrix[2][1] = 1 << this_player;
                                    fighters[this_player].matrix[2][2] = 6;
                                }
                            }
                            break;
                        case 425:
                            // Below 1600 HP it takes two rows a turn with styleIndex 4. Otherwise,
                            // with three or more fighters standing and turn % 4 == 2, row 0 uses
                            // slot 5 at mask 7, the bits of party slots 0-2.
                            if (fighters[this_player].knockoutTimer < 1600) {
                                fighters[this_player].flagB = 12;
                                fighters[this_player].styleIndex = 4;
                            } else {
                                // With fewer than three standing or on any other turn, row 0 is
                                // left for the generic steps.
                                if (countAliveFighters() < 3 || BattleController.turn % 4 != 2) {
                                    break;
                                }
                                fighters[this_player].matrix[0][0] = 2;
                                fighters[this_player].matrix[0][1] = 7;
                                fighters[this_player].matrix[0][2] = 5;
                            }
                            break;
                        case 426:
                            // Below 2700 HP it takes two rows with styleIndex 4; otherwise, with
                            // three or more standing on turn % 4 == 2, row 0 uses slot 0 or 1 at
                            // mask 7.
                            if (fighters[this_player].knockoutTimer < 2700) {
                                fighters[this_player].flagB = 12;
                                fighters[this_player].styleIndex = 4;
                            } else if (countAliveFighters() >= 3 && BattleController.turn % 4 == 2) {
                                fighters[this_player].matrix[0][0] = 2;
                                fighters[this_player].matrix[0][1] = 7;
                                // randomBelow(2) chooses slot 0 or 1 with equal odds.
                                fighters[this_player].matrix[0][2] = StageRenderer.randomBelow(2);
                            }
                            // These HP checks run whatever the branch above chose. Below 3600 HP
                            // skill slots 2 and 3 get new skill states; because tiles[].frame is
                            // the weight the generic skill pick sums, the changes also shift how
                            // often those slots are chosen.
                            if (fighters[this_player].knockoutTimer < 3600) {
                                fighters[this_player].tiles[2].state = 44;
                                fighters[this_player].tiles[3].state = 58;
                            }
                            // Below 2200 HP this overwrites the states set just above and gives
                            // both slots weight 10, so with a roll of 0-31 they take a larger
                            // share of the picks; slot 2's phase becomes 5.
                            if (fighters[this_player].knockoutTimer < 2200) {
                                fighters[this_player].tiles[2].state = 80;
                                fighters[this_player].tiles[3].state = 59;
                                fighters[this_player].tiles[3].frame = 10;
                                fighters[this_player].tiles[2].frame = 10;
                                fighters[this_player].tiles[2].phase = 5;
                            }
                            break;
                        case 427:
                            // Below 1600 HP: three rows a turn and styleIndex 4. Otherwise kind 3 when
                            // at least three fighters stand and turn % 4 == 2.
                            if (fighters[this_player].knockoutTimer < 1600) {
                                fighters[this_player].flagB = 14;
                                fighters[this_player].styleIndex = 4;
                            } else if (countAliveFighters() >= 3 && BattleController.turn % 4 == 2) {
                                fighters[this_player].matrix[0][0] = 3;
                            }
                            break;
                        case 433:
                            // Turns 0-3 open with slot 7 at mask 15: two rows on even turns, one
                            // row on odd turns. From turn 4, below 2800 HP, it takes two rows a
                            // turn and runs a four-turn cycle.
                            if (BattleController.turn <= 3) {
                                if (BattleController.turn % 2 == 0) {
                                    for (int i = 0; i < 2; i++) {
                                        fighters[this_player].matrix[i][1] = 15;
                                        fighters[this_player].matrix[i][2] = 7;
                                        fighters[this_player].matrix[i][0] = 2;
                                    }
                                } else {
                                    fighters[this_player].matrix[0][1] = 15;
                                    fighters[this_player].matrix[0][2] = 7;
                                    fighters[this_player].matrix[0][0] = 2;
                                }
                            } else if (fighters[this_player].knockoutTimer < 2800) {
                                fighters[this_player].flagB = 12;
                                if (BattleController.turn % 4 == 1) {
                                    // Three rows are written although flagB 12 visits only rows 0
                                    // and 1; row 2 is left as written and still reaches the queue
                                    // through buildQueue.
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                                    fighters[this_player].matrix[0][1] = 15;
                                    fighters[this_player].matrix[1][1] = fighters[this_player].matrix[2][1] = 1 << this_player;
                                    fighters[this_player].matrix[0][2] = 7;
                                    fighters[this_player].matrix[1][2] = 8;
                                    fighters[this_player].matrix[2][2] = 9;
                                }
                                // turn % 4 == 2 fills all three rows with slot 3 at mask 15; turn
                                // % 4 == 0 has no script.
                                if (BattleController.turn % 4 == 2) {
                                    for (int i = 0; i < 3; i++) {
                                        fighters[this_player].matrix[i][1] = 15;
                                        fighters[this_player].matrix[i][2] = 3;
                                        fighters[this_player].matrix[i][0] = 2;
                                    }
                                }
                                // turn % 4 == 3 uses two rows at mask 15 with slots 5 and 6.
                                if (BattleController.turn % 4 == 3) {
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[0][1] = 15;
                                    fighters[this_player].matrix[1][1] = 15;
                                    fighters[this_player].matrix[0][2] = 5;
                                    fighters[this_player].matrix[1][2] = 6;
                                }
                            }
                            break;
                        case 434:
                            // At 1500 HP or more, turns with turn % 4 == 3 get two kind-2 rows.
                            // The fighter in slot 0 uses slots 3 and 5 at mask 7; any other slot
                            // uses slot 4 at mask 15 then slot 6 at mask 7. The break skips the
                            // low-HP branch for that turn.
                            if (fighters[this_player].knockoutTimer >= 1500 && BattleController.turn % 4 == 3) {
                                if (this_player == 0) {
                                    fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = 7;
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[0][2] = 3;
                                    fighters[this_player].matrix[1][2] = 5;
                                } else {
                                    fighters[this_player].matrix[0][1] = 15;
                                    fighters[this_player].matrix[1][1] = 7;
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[0][2] = 4;
                                    fighters[this_player].matrix[1][2] = 6;
                                }
                                break;
                            }
                            // Below 1200 HP, row 1 becomes kind 1 at all living party members and
                            // styleIndex becomes 4.
                            if (fighters[this_player].knockoutTimer < 1200) {
                                fighters[this_player].styleIndex = 4;
                                fighters[this_player].matrix[1][0] = 1;
                                fighters[this_player].matrix[1][3] = 0;
                                fighters[this_player].matrix[1][1] = 0;
                                for (int i = 0; i < 4; i++) {
                                    if (GameState2.players[i].turnState >= 0) if (GameState2.players[i].knockoutTimer > 0) {
                                        fighters[this_player].matrix[1][1] |= 1 << i;
                                    }
                                }
                            }
                            break;
                        case 436:
                            // Row 0 first defaults to slot 6 at mask 15, then the turn switch
                            // below refines the rows; the default only shows through on turns the
                            // switch treats the same way.
                            fighters[this_player].matrix[0][1] = 15;
                            fighters[this_player].matrix[0][2] = 6;
                            fighters[this_player].matrix[0][0] = 2;
                            // Turn 0 adds a kind-1 row 1 at mask 15. Turns 1-6 add row 1 with slot
                            // turn - 1, so turn 1 uses slot 0 and turn 6 slot 5.
                            switch (BattleController.turn) {
                                case 0:
                                    fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = 15;
                                    fighters[this_player].matrix[0][0] = 2;
                                    fighters[this_player].matrix[1][0] = 1;
                                    fighters[this_player].matrix[0][2] = 6;
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = 15;
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[0][2] = 6;
                                    // The slot number steps with the turn: turn 3 writes slot 2.
                                    fighters[this_player].matrix[1][2] = BattleController.turn - 1;
                                    break;
                                case 7:
                                    fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = 15;
                                    // Turn 7 turns both rows into kind 1 at mask 15; the slot 6
                                    // left in row 0 column 2 is no longer read as a skill row.
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 1;
                                    break;
                                default:
                                    // From turn 8 on, HP is set to 1 and row 0 becomes kind 3; the
                                    // masks and slot written above stay in the row.
                                    fighters[this_player].knockoutTimer = 1;
                                    fighters[this_player].matrix[0][0] = 3;
                                    break;
                            }
                            break;
                        case 443:
                            // Turns 1, 5, 9 and so on: two kind-2 rows at mask 7 with slots 2 then
                            // 3.
                            if (BattleController.turn % 4 == 1) {
                                for (int i = 0; i < 2; i++) {
                                    fighters[this_player].matrix[i][1] = 7;
                                    fighters[this_player].matrix[i][0] = 2;
                                }
                                fighters[this_player].matrix[0][2] = 2;
                                fighters[this_player].matrix[1][2] = 3;
                            }
                            break;
                        case 444:
                            // Summons on turns 1, 6, 11, 16 and 21 (turn % 5 == 1 up to turn 25)
                            // while alone, not in flagB 14 and with room for two. Row 2 then uses
                            // slot 0 on party slots 0-2.
                            if (fighters[this_player].flagB != 14 && BattleController.turn <= 25 && BattleController.turn % 5 == 1 && countSummonSlots(fighters[this_player].altId) >= 2 && countAliveFighters() == 1) {
                                fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 7;
                                fighters[this_player].matrix[2][0] = 2;
                                fighters[this_player].matrix[2][1] = 7;
                                fighters[this_player].matrix[2][2] = 0;
                                break;
                            }
                            // Checked only when no summon happened this turn; at 2900 HP or less
                            // it switches to three rows and styleIndex 4.
                            if (fighters[this_player].knockoutTimer <= 2900) {
                                fighters[this_player].flagB = 14;
                                fighters[this_player].styleIndex = 4;
                            }
                            // turn % 5 == 2 uses slot 1 with a mask of 0, and turn % 5 == 4 uses
                            // slot 2 at mask 7; these run in either HP band.
                            if (BattleController.turn % 5 == 2) {
                                fighters[this_player].matrix[0][0] = 2;
                                fighters[this_player].matrix[0][1] = 0;
                                fighters[this_player].matrix[0][2] = 1;
                            }
                            if (BattleController.turn % 5 == 4) {
                                fighters[this_player].matrix[0][0] = 2;
                                fighters[this_player].matrix[0][1] = 7;
                                fighters[this_player].matrix[0][2] = 2;
                            }
                            break;
                        case 447:
                            // Above 6400 HP it summons from turn 2 when alone. Below 3600 HP it
                            // switches to three rows a turn and styleIndex 4.
                            if (fighters[this_player].knockoutTimer > 6400) {
                                if (countSummonSlots(fighters[this_player].altId) >= 2 && countAliveFighters() == 1 && BattleController.turn >= 2) {
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 7;
                                }
                            }
                            if (fighters[this_player].knockoutTimer < 3600) {
                                fighters[this_player].styleIndex = 4;
                                fighters[this_player].flagB = 14;
                            }
                            break;
                        case 449:
                            // Order of tests: summon first (above 6400 HP, alone, from turn 2),
                            // then on turn % 4 == 3 at 3600 HP or more two kind-2 rows at mask 15
                            // with slots 4 and 5, then below 3600 HP two rows a turn.
                            if (fighters[this_player].knockoutTimer > 6400 && countSummonSlots(fighters[this_player].altId) >= 2 && countAliveFighters() == 1 && BattleController.turn >= 2) {
                                fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 7;
                                break;
                            }
                            // Only reached when no summon was written, so at 3600 HP or more on
                            // these turns the pair of skill rows replaces the summon chance.
                            if (fighters[this_player].knockoutTimer >= 3600 && BattleController.turn % 4 == 3) {
                                fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 2;
                                fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = 15;
                                fighters[this_player].matrix[0][2] = 4;
                                fighters[this_player].matrix[1][2] = 5;
                                break;
                            }
                            // Below 3600 HP it moves to two rows a turn with styleIndex 4; nothing
                            // in this script moves it back.
                            if (fighters[this_player].knockoutTimer < 3600) {
                                fighters[this_player].flagB = 12;
                                fighters[this_player].styleIndex = 4;
                            }
                            break;
                        case 452:
                            // Only before turn 24 and while not in flagB 14. Below 4000 HP it
                            // moves to flagB 14 for good, which ends this block.
                            if (fighters[this_player].flagB != 14 && BattleController.turn < 24) {
                                // Every fourth turn starting at 0, it summons when alone with room
                                // for two; on turns with turn % 4 == 3 it writes slot 5 at mask 15
                                // and slot 6 on itself.
                                if (BattleController.turn % 4 == 0 && countSummonSlots(fighters[this_player].altId) >= 2 && countAliveFighters() == 1) {
                                    // altId picks the summoned unit by turn: turn / 4 % 2 is 0 for
                                    // turns 0, 8, 16 and 1 for turns 4, 12, 20, so turn 4 summons
                                    // 146 and turn 8 summons 144.
                                    fighters[this_player].altId = BattleController.turn / 4 % 2 == 0 ? 144 : 146;
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 7;
                                } else if (BattleController.turn % 4 == 3) {
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[0][1] = 15;
                                    fighters[this_player].matrix[1][1] = 1 << this_player;
                                    fighters[this_player].matrix[0][2] = 5;
                                    fighters[this_player].matrix[1][2] = 6;
                                }
                            }
                            // The HP check runs after the turn block, so on the turn it first
                            // drops below 4000 the rows above are still written and only flagB and
                            // styleIndex change.
                            if (fighters[this_player].knockoutTimer < 4000) {
                                fighters[this_player].styleIndex = 4;
                                fighters[this_player].flagB = 14;
                            }
                            break;
                        case 453:
                            // Phase two starts once HP is below 6400 or styleIndex is already 4.
                            // Stance 4 is set on entering phase two, so the fighter stays there
                            // even if healed.
                            if (fighters[this_player].knockoutTimer >= 6400 && fighters[this_player].styleIndex != 4) {
                                // Phase one scripts only turns where turn % 5 is 3 or 4; the
                                // others go to the generic steps.
                                switch (BattleController.turn % 5) {
                                    case 3:
                                        fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                                        fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = 1 << this_player;
                                        fighters[this_player].matrix[2][1] = 15;
                                        fighters[this_player].matrix[0][2] = fighters[this_player].matrix[1][2] = 8;
                                        fighters[this_player].matrix[2][2] = 7;
                                        break;
                                    case 4:
                                        fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                                        fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = fighters[this_player].matrix[2][1] = 1 << this_player;
                                        fighters[this_player].matrix[0][2] = 10;
                                        fighters[this_player].matrix[1][2] = 11;
                                        fighters[this_player].matrix[2][2] = 9;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // Phase two uses a six-turn cycle; turns where turn % 6 is 1 or 3 have
                            // no script.
                            fighters[this_player].styleIndex = 4;
                            switch (BattleController.turn % 6) {
                                case 0:
                                    // Two kind-1 rows aimed at mask 1, the bit of party slot 0,
                                    // with column 3 set to 0.
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 1;
                                    fighters[this_player].matrix[0][3] = fighters[this_player].matrix[1][3] = 0;
                                    fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = 1;
                                    break;
                                case 2:
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = 15;
                                    fighters[this_player].matrix[0][2] = 0;
                                    fighters[this_player].matrix[1][2] = 5;
                                    break;
                                case 4:
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                                    fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = fighters[this_player].matrix[2][1] = 1 << this_player;
                                    fighters[this_player].matrix[0][2] = 8;
                                    fighters[this_player].matrix[1][2] = 10;
                                    fighters[this_player].matrix[2][2] = 9;
                                    break;
                                case 5:
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = 15;
                                    fighters[this_player].matrix[0][2] = fighters[this_player].matrix[1][2] = 3;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 456:
                            // Below 6000 HP: three rows a turn and styleIndex 4.
                            if (fighters[this_player].knockoutTimer < 6000) {
                                fighters[this_player].flagB = 14;
                                fighters[this_player].styleIndex = 4;
                            }
                            break;
                        case 460:
                            // Below 16000 HP only row 0 is scripted, slot 3 on itself. At 16000 or
                            // more a five-turn cycle runs, and turns where turn % 5 == 0 have no
                            // script.
                            if (fighters[this_player].knockoutTimer < 16000) {
                                fighters[this_player].matrix[0][0] = 2;
                                fighters[this_player].matrix[0][1] = 1 << this_player;
                                fighters[this_player].matrix[0][2] = 3;
                                break;
                            }
                            // turn % 5 == 1 gives two kind-1 rows at mask 15; 2 and 3 mix a kind-1
                            // row with a skill row; 4 fills all three rows with self-targeted
                            // slots 1, 0 and 2.
                            switch (BattleController.turn % 5) {
                                case 1:
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 1;
                                    fighters[this_player].matrix[0][3] = fighters[this_player].matrix[1][3] = 0;
                                    fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = 15;
                                    break;
                                case 2:
                                    fighters[this_player].matrix[0][0] = 1;
                                    fighters[this_player].matrix[0][3] = 0;
                                    fighters[this_player].matrix[0][1] = 15;
                                    fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[1][1] = 15;
                                    // randomBelow(3) + 4 picks slot 4, 5 or 6 with equal odds.
                                    fighters[this_player].matrix[1][2] = StageRenderer.randomBelow(3) + 4;
                                    break;
                                case 3:
                                    fighters[this_player].matrix[0][0] = 1;
                                    fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[0][3] = 0;
                                    fighters[this_player].matrix[1][2] = 4;
                                    fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = 15;
                                    break;
                                case 4:
                                    fighters[this_player].matrix[0][0] = 2;
                                    fighters[this_player].matrix[0][1] = 1 << this_player;
                                    fighters[this_player].matrix[0][2] = 1;
                                    fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[1][1] = 1 << this_player;
                                    fighters[this_player].matrix[1][2] = 0;
                                    fighters[this_player].matrix[2][0] = 2;
                                    fighters[this_player].matrix[2][1] = 1 << this_player;
                                    fighters[this_player].matrix[2][2] = 2;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 461:
                            // Below 16000 HP only row 0 is scripted, slot 10 on itself; at 16000
                            // or more a different five-turn cycle runs, again with nothing on turn
                            // % 5 == 0.
                            if (fighters[this_player].knockoutTimer < 16000) {
                                fighters[this_player].matrix[0][0] = 2;
                                fighters[this_player].matrix[0][1] = 1 << this_player;
                                fighters[this_player].matrix[0][2] = 10;
                                break;
                            }
                            // turn % 5 == 1 pairs a kind-1 row at a weighted party member with a
                            // skill row; 2 and 3 use two skill rows; 4 fills all three rows with
                            // self-targeted slots 7, 8 and 9.
                            switch (BattleController.turn % 5) {
                                case 1:
                                    fighters[this_player].matrix[0][0] = 1;
                                    fighters[this_player].matrix[0][3] = 0;
                                    fighters[this_player].matrix[0][1] = randomTargetMask();
                                    fighters[this_player].matrix[1][0] = 2;
                                    // Mask 255 sets bits 0-7.
                                    fighters[this_player].matrix[1][1] = 255;
                                    // randomBelow(4) picks one of slots 0-3.
                                    fighters[this_player].matrix[1][2] = StageRenderer.randomBelow(4);
                                    break;
                                case 2:
                                    fighters[this_player].matrix[0][0] = 2;
                                    fighters[this_player].matrix[0][1] = 15;
                                    fighters[this_player].matrix[0][2] = 5;
                                    fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[1][1] = 15;
                                    fighters[this_player].matrix[1][2] = 4;
                                    break;
                                case 3:
                                    fighters[this_player].matrix[0][0] = 2;
                                    fighters[this_player].matrix[0][1] = 15;
                                    fighters[this_player].matrix[0][2] = 2;
                                    fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[1][1] = 1 << this_player;
                                    fighters[this_player].matrix[1][2] = 6;
                                    break;
                                case 4:
                                    fighters[this_player].matrix[0][0] = 2;
                                    fighters[this_player].matrix[0][1] = 1 << this_player;
                                    fighters[this_player].matrix[0][2] = 7;
                                    fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[1][1] = 1 << this_player;
                                    fighters[this_player].matrix[1][2] = 8;
                                    fighters[this_player].matrix[2][0] = 2;
                                    fighters[this_player].matrix[2][1] = 1 << this_player;
                                    fighters[this_player].matrix[2][2] = 9;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 462:
                            // Three HP bands. Above 18000: one self-targeted slot 11 per turn, in
                            // flagB 0. Below 7000: flagB 14 with a six-turn cycle. In between:
                            // flagB 12 with a four-turn cycle. 465 and 468 use the same bands at
                            // 28000/12000 and 54000/24000.
                            if (fighters[this_player].knockoutTimer > 18000) {
                                fighters[this_player].flagB = 0;
                                fighters[this_player].matrix[0][0] = 2;
                                fighters[this_player].matrix[0][1] = 1 << this_player;
                                fighters[this_player].matrix[0][2] = 11;
                                break;
                            }
                            // Below 7000 HP: three rows a turn and a six-turn cycle that scripts
                            // only turn % 6 == 1 and 3. Between 7000 and 18000: two rows a turn
                            // with one scripted turn in four.
                            if (fighters[this_player].knockoutTimer < 7000) {
                                fighters[this_player].flagB = 14;
                                switch (BattleController.turn % 6) {
                                    case 1:
                                        fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                                        fighters[this_player].matrix[0][2] = 8;
                                        fighters[this_player].matrix[1][2] = 7;
                                        fighters[this_player].matrix[2][2] = 1;
                                        fighters[this_player].matrix[0][1] = 15;
                                        fighters[this_player].matrix[1][1] = 15;
                                        fighters[this_player].matrix[2][1] = 1 << this_player;
                                        break;
                                    case 3:
                                        fighters[this_player].matrix[0][0] = 1;
                                        fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                                        fighters[this_player].matrix[0][3] = 0;
                                        fighters[this_player].matrix[1][2] = 10;
                                        fighters[this_player].matrix[2][2] = 9;
                                        fighters[this_player].matrix[0][1] = randomTargetMask();
                                        fighters[this_player].matrix[1][1] = randomTargetMask();
                                        fighters[this_player].matrix[2][1] = randomTargetMask();
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // The script still writes all three rows on turn % 4 == 0, though
                                // flagB 12 plans only rows 0 and 1; row 2 goes to the queue as
                                // written.
                                fighters[this_player].flagB = 12;
                                if (BattleController.turn % 4 == 0) {
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                                    fighters[this_player].matrix[0][2] = 8;
                                    fighters[this_player].matrix[1][2] = 7;
                                    fighters[this_player].matrix[2][2] = 1;
                                    fighters[this_player].matrix[0][1] = 15;
                                    fighters[this_player].matrix[1][1] = 15;
                                    fighters[this_player].matrix[2][1] = 1 << this_player;
                                }
                            }
                            break;
                        case 463:
                            // Same shape as id 460 with the HP line at 24000.
                            if (fighters[this_player].knockoutTimer < 24000) {
                                fighters[this_player].matrix[0][0] = 2;
                                fighters[this_player].matrix[0][1] = 1 << this_player;
                                fighters[this_player].matrix[0][2] = 3;
                                break;
                            }
                            switch (BattleController.turn % 5) {
                                case 1:
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 1;
                                    fighters[this_player].matrix[0][3] = fighters[this_player].matrix[1][3] = 0;
                                    fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = 15;
                                    break;
                                case 2:
                                    fighters[this_player].matrix[0][0] = 1;
                                    fighters[this_player].matrix[0][3] = 0;
                                    fighters[this_player].matrix[0][1] = 15;
                                    fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[1][1] = 15;
                                    fighters[this_player].matrix[1][2] = StageRenderer.randomBelow(3) + 4;
                                    break;
                                case 3:
                                    fighters[this_player].matrix[0][0] = 1;
                                    fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[0][3] = 0;
                                    fighters[this_player].matrix[1][2] = 4;
                                    fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = 15;
                                    break;
                                case 4:
                                    fighters[this_player].matrix[0][0] = 2;
                                    fighters[this_player].matrix[0][1] = 1 << this_player;
                                    fighters[this_player].matrix[0][2] = 1;
                                    fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[1][1] = 1 << this_player;
                                    fighters[this_player].matrix[1][2] = 0;
                                    fighters[this_player].matrix[2][0] = 2;
                                    fighters[this_player].matrix[2][1] = 1 << this_player;
                                    fighters[this_player].matrix[2][2] = 2;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 464:
                            // Same shape as id 461 with the HP line at 24000.
                            if (fighters[this_player].knockoutTimer < 24000) {
                                fighters[this_player].matrix[0][0] = 2;
                                fighters[this_player].matrix[0][1] = 1 << this_player;
                                fighters[this_player].matrix[0][2] = 10;
                                break;
                            }
                            switch (BattleController.turn % 5) {
                                case 1:
                                    fighters[this_player].matrix[0][0] = 1;
                                    fighters[this_player].matrix[0][3] = 0;
                                    fighters[this_player].matrix[0][1] = randomTargetMask();
                                    fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[1][1] = 255;
                                    fighters[this_player].matrix[1][2] = StageRenderer.randomBelow(4);
                                    break;
                                case 2:
                                    fighters[this_player].matrix[0][0] = 2;
                                    fighters[this_player].matrix[0][1] = 15;
                                    fighters[this_player].matrix[0][2] = 5;
                                    fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[1][1] = 15;
                                    fighters[this_player].matrix[1][2] = 4;
                                    break;
                                case 3:
                                    fighters[this_player].matrix[0][0] = 2;
                                    fighters[this_player].matrix[0][1] = 15;
                                    fighters[this_player].matrix[0][2] = 2;
                                    fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[1][1] = 1 << this_player;
                                    fighters[this_player].matrix[1][2] = 6;
                                    break;
                                case 4:
                                    fighters[this_player].matrix[0][0] = 2;
                                    fighters[this_player].matrix[0][1] = 1 << this_player;
                                    fighters[this_player].matrix[0][2] = 7;
                                    fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[1][1] = 1 << this_player;
                                    fighters[this_player].matrix[1][2] = 8;
                                    fighters[this_player].matrix[2][0] = 2;
                                    fighters[this_player].matrix[2][1] = 1 << this_player;
                                    fighters[this_player].matrix[2][2] = 9;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 465:
                            // Same three bands as id 462 with lines at 28000 and 12000.
                            if (fighters[this_player].knockoutTimer > 28000) {
                                fighters[this_player].flagB = 0;
                                fighters[this_player].matrix[0][0] = 2;
                                fighters[this_player].matrix[0][1] = 1 << this_player;
                                fighters[this_player].matrix[0][2] = 11;
                                break;
                            }
                            if (fighters[this_player].knockoutTimer < 12000) {
                                fighters[this_player].flagB = 14;
                                switch (BattleController.turn % 6) {
                                    case 1:
                                        fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                                        fighters[this_player].matrix[0][2] = 8;
                                        fighters[this_player].matrix[1][2] = 7;
                                        fighters[this_player].matrix[2][2] = 1;
                                        fighters[this_player].matrix[0][1] = 15;
                                        fighters[this_player].matrix[1][1] = 15;
                                        fighters[this_player].matrix[2][1] = 1 << this_player;
                                        break;
                                    case 3:
                                        fighters[this_player].matrix[0][0] = 1;
                                        fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                                        fighters[this_player].matrix[0][3] = 0;
                                        fighters[this_player].matrix[1][2] = 10;
                                        fighters[this_player].matrix[2][2] = 9;
                                        fighters[this_player].matrix[0][1] = randomTargetMask();
                                        fighters[this_player].matrix[1][1] = randomTargetMask();
                                        fighters[this_player].matrix[2][1] = randomTargetMask();
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                fighters[this_player].flagB = 12;
                                if (BattleController.turn % 4 == 0) {
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                                    fighters[this_player].matrix[0][2] = 8;
                                    fighters[this_player].matrix[1][2] = 7;
                                    fighters[this_player].matrix[2][2] = 1;
                                    fighters[this_player].matrix[0][1] = 15;
                                    fighters[this_player].matrix[1][1] = 15;
                                    fighters[this_player].matrix[2][1] = 1 << this_player;
                                }
                            }
                            break;
                        case 466:
                            // Same shape as id 460 with the HP line at 48000.
                            if (fighters[this_player].knockoutTimer < 48000) {
                                fighters[this_player].matrix[0][0] = 2;
                                fighters[this_player].matrix[0][1] = 1 << this_player;
                                fighters[this_player].matrix[0][2] = 3;
                                break;
                            }
                            switch (BattleController.turn % 5) {
                                case 1:
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 1;
                                    fighters[this_player].matrix[0][3] = fighters[this_player].matrix[1][3] = 0;
                                    fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = 15;
                                    break;
                                case 2:
                                    fighters[this_player].matrix[0][0] = 1;
                                    fighters[this_player].matrix[0][3] = 0;
                                    fighters[this_player].matrix[0][1] = 15;
                                    fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[1][1] = 15;
                                    fighters[this_player].matrix[1][2] = StageRenderer.randomBelow(3) + 4;
                                    break;
                                case 3:
                                    fighters[this_player].matrix[0][0] = 1;
                                    fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[0][3] = 0;
                                    fighters[this_player].matrix[1][2] = 4;
                                    fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = 15;
                                    break;
                                case 4:
                                    fighters[this_player].matrix[0][0] = 2;
                                    fighters[this_player].matrix[0][1] = 1 << this_player;
                                    fighters[this_player].matrix[0][2] = 1;
                                    fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[1][1] = 1 << this_player;
                                    fighters[this_player].matrix[1][2] = 0;
                                    fighters[this_player].matrix[2][0] = 2;
                                    fighters[this_player].matrix[2][1] = 1 << this_player;
                                    fighters[this_player].matrix[2][2] = 2;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 467:
                            // Same shape as id 461 with the HP line at 48000.
                            if (fighters[this_player].knockoutTimer < 48000) {
                                fighters[this_player].matrix[0][0] = 2;
                                fighters[this_player].matrix[0][1] = 1 << this_player;
                                fighters[this_player].matrix[0][2] = 10;
                                break;
                            }
                            switch (BattleController.turn % 5) {
                                case 1:
                                    fighters[this_player].matrix[0][0] = 1;
                                    fighters[this_player].matrix[0][3] = 0;
                                    fighters[this_player].matrix[0][1] = randomTargetMask();
                                    fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[1][1] = 255;
                                    fighters[this_player].matrix[1][2] = StageRenderer.randomBelow(4);
                                    break;
                                case 2:
                                    fighters[this_player].matrix[0][0] = 2;
                                    fighters[this_player].matrix[0][1] = 15;
                                    fighters[this_player].matrix[0][2] = 5;
                                    fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[1][1] = 15;
                                    fighters[this_player].matrix[1][2] = 4;
                                    break;
                                case 3:
                                    fighters[this_player].matrix[0][0] = 2;
                                    fighters[this_player].matrix[0][1] = 15;
                                    fighters[this_player].matrix[0][2] = 2;
                                    fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[1][1] = 1 << this_player;
                                    fighters[this_player].matrix[1][2] = 6;
                                    break;
                                case 4:
                                    fighters[this_player].matrix[0][0] = 2;
                                    fighters[this_player].matrix[0][1] = 1 << this_player;
                                    fighters[this_player].matrix[0][2] = 7;
                                    fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[1][1] = 1 << this_player;
                                    fighters[this_player].matrix[1][2] = 8;
                                    fighters[this_player].matrix[2][0] = 2;
                                    fighters[this_player].matrix[2][1] = 1 << this_player;
                                    fighters[this_player].matrix[2][2] = 9;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 468:
                            // Same three bands as id 462 with lines at 54000 and 24000.
                            if (fighters[this_player].knockoutTimer > 54000) {
                                fighters[this_player].flagB = 0;
                                fighters[this_player].matrix[0][0] = 2;
                                fighters[this_player].matrix[0][1] = 1 << this_player;
                                fighters[this_player].matrix[0][2] = 11;
                                break;
                            }
                            if (fighters[this_player].knockoutTimer < 24000) {
                                fighters[this_player].flagB = 14;
                                switch (BattleController.turn % 6) {
                                    case 1:
                                        fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                                        fighters[this_player].matrix[0][2] = 8;
                                        fighters[this_player].matrix[1][2] = 7;
                                        fighters[this_player].matrix[2][2] = 1;
                                        fighters[this_player].matrix[0][1] = 15;
                                        fighters[this_player].matrix[1][1] = 15;
                                        fighters[this_player].matrix[2][1] = 1 << this_player;
                                        break;
                                    case 3:
                                        fighters[this_player].matrix[0][0] = 1;
                                        fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                                        fighters[this_player].matrix[0][3] = 0;
                                        fighters[this_player].matrix[1][2] = 10;
                                        fighters[this_player].matrix[2][2] = 9;
                                        fighters[this_player].matrix[0][1] = randomTargetMask();
                                        fighters[this_player].matrix[1][1] = randomTargetMask();
                                        fighters[this_player].matrix[2][1] = randomTargetMask();
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                fighters[this_player].flagB = 12;
                                if (BattleController.turn % 4 == 0) {
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                                    fighters[this_player].matrix[0][2] = 8;
                                    fighters[this_player].matrix[1][2] = 7;
                                    fighters[this_player].matrix[2][2] = 1;
                                    fighters[this_player].matrix[0][1] = 15;
                                    fighters[this_player].matrix[1][1] = 15;
                                    fighters[this_player].matrix[2][1] = 1 << this_player;
                                }
                            }
                            break;
                        case 470:
                            // Below 9600 HP: three rows a turn and styleIndex 4. Above half max HP and
                            // alone, it summons whenever two copies fit.
                            if (fighters[this_player].knockoutTimer < 9600) {
                                fighters[this_player].styleIndex = 4;
                                fighters[this_player].flagB = 14;
                            } else if (fighters[this_player].knockoutTimer > fighters[this_player].maxHp / 2 && countSummonSlots(fighters[this_player].altId) >= 2 && countAliveFighters() == 1) {
                                fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 7;
                            }
                            break;
                        case 471:
                            // Below 7200 HP: two rows a turn with styleIndex 4. Otherwise a summon
                            // (above half max HP, alone, room for two) ends the script for the
                            // turn; failing that, turns 2 and 4 of a five-turn cycle write two
                            // kind-2 rows.
                            if (fighters[this_player].knockoutTimer < 7200) {
                                fighters[this_player].styleIndex = 4;
                                fighters[this_player].flagB = 12;
                            } else {
                                // maxHp / 2 rounds down; with maxHp 15000 the summon needs more
                                // than 7500 HP.
                                if (fighters[this_player].knockoutTimer > fighters[this_player].maxHp / 2 && countSummonSlots(fighters[this_player].altId) >= 2 && countAliveFighters() == 1) {
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 7;
                                    break;
                                }
                                // turn % 5 == 2 uses slot 8 on itself then slot 10 at mask 15.
                                if (BattleController.turn % 5 == 2) {
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[0][1] = 1 << this_player;
                                    fighters[this_player].matrix[1][1] = 15;
                                    fighters[this_player].matrix[0][2] = 8;
                                    fighters[this_player].matrix[1][2] = 10;
                                }
                                // turn % 5 == 4 uses slot 11 with a mask of 0, then slot 9 on
                                // itself.
                                if (BattleController.turn % 5 == 4) {
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[0][1] = 0;
                                    fighters[this_player].matrix[1][1] = 1 << this_player;
                                    fighters[this_player].matrix[0][2] = 11;
                                    fighters[this_player].matrix[1][2] = 9;
                                }
                            }
                            break;
                        case 472:
                            // Below 18000 HP: three rows a turn with a five-turn cycle; turns 3
                            // and 4 have no script. At 18000 or more: styleIndex 3, two rows a turn,
                            // and scripts on turns where turn % 5 is 0, 2 or 4.
                            if (fighters[this_player].knockoutTimer < 18000) {
                                fighters[this_player].styleIndex = 4;
                                fighters[this_player].flagB = 14;
                                switch (BattleController.turn % 5) {
                                    case 0:
                                        fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                                        fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = 1 << this_player;
                                        fighters[this_player].matrix[2][1] = 15;
                                        fighters[this_player].matrix[0][2] = 11;
                                        fighters[this_player].matrix[1][2] = 9;
                                        fighters[this_player].matrix[2][2] = 5;
                                        break;
                                    case 1:
                                        fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 1;
                                        fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = fighters[this_player].matrix[2][1] = 1;
                                        fighters[this_player].matrix[0][3] = fighters[this_player].matrix[1][3] = fighters[this_player].matrix[2][3] = 0;
                                        break;
                                    case 2:
                                        fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = fighters[this_player].matrix[2][0] = 2;
                                        fighters[this_player].matrix[0][1] = 15;
                                        fighters[this_player].matrix[1][1] = 1 << this_player;
                                        fighters[this_player].matrix[2][1] = 0;
                                        fighters[this_player].matrix[0][2] = 6;
                                        fighters[this_player].matrix[1][2] = 8;
                                        fighters[this_player].matrix[2][2] = 7;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            fighters[this_player].styleIndex = 3;
                            fighters[this_player].flagB = 12;
                            switch (BattleController.turn % 5) {
                                case 0:
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[0][1] = fighters[this_player].matrix[1][1] = 1 << this_player;
                                    fighters[this_player].matrix[0][2] = 10;
                                    fighters[this_player].matrix[1][2] = 8;
                                    break;
                                case 2:
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[0][1] = 1 << this_player;
                                    fighters[this_player].matrix[1][1] = 15;
                                    fighters[this_player].matrix[0][2] = 9;
                                    fighters[this_player].matrix[1][2] = 6;
                                    break;
                                case 4:
                                    fighters[this_player].matrix[0][0] = fighters[this_player].matrix[1][0] = 2;
                                    fighters[this_player].matrix[0][1] = 1 << this_player;
                                    fighters[this_player].matrix[1][1] = 0;
                                    fighters[this_player].matrix[0][2] = 11;
                                    fighters[this_player].matrix[1][2] = 7;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Runs on the row now being planned, so a kind-2 row that a script wrote into row
                // 1 or 2 is only emptied if this fighter's flagB lets the loop reach that row; an
                // emptied row then goes through the generic fill below.
                if (fighters[this_player].poisonTimer < 2) {
                    if (fighters[this_player].matrix[this_searchpos][0] == 2) {
                        fighters[this_player].matrix[this_searchpos][2] = 0;
                        fighters[this_player].matrix[this_searchpos][1] = 0;
                        fighters[this_player].matrix[this_searchpos][0] = 0;
                    }
                }
                // A marked fighter cannot keep a kind-2 row on the row being planned either; the
                // row is emptied and refilled below, where the skill pick also refuses marked
                // fighters.
                if (fighters[this_player].isMarked()) if (fighters[this_player].matrix[this_searchpos][0] == 2) {
                    fighters[this_player].matrix[this_searchpos][2] = 0;
                    fighters[this_player].matrix[this_searchpos][1] = 0;
                    fighters[this_player].matrix[this_searchpos][0] = 0;
                }
                // An empty row on a gray fighter becomes kind 5 with a 7-in-10 chance:
                // randomBelow(10) >= 3 passes for the values 3 through 9.
                if (fighters[this_player].matrix[this_searchpos][0] == 0) if (fighters[this_player].isGray) {
                    if (StageRenderer.randomBelow(10) >= 3) {
                        fighters[this_player].matrix[this_searchpos][0] = 5;
                    }
                }
                // Generic skill pick for rows no earlier step filled.
                if (fighters[this_player].matrix[this_searchpos][0] == 0) {
                    // The roll is 0-31 and slots are taken by running weight sums. Say slots 0 and
                    // 1 both have frame 4: rolls 0-3 pick slot 0, 4-7 pick slot 1, and 8-31 (24 of
                    // 32) pick none, leaving the row for the later steps.
                    int this_skill = StageRenderer.randomBelow(32);
                    // On stage 175 outside story battles, a fighter with more than one slot rolls
                    // below totalSlotCount instead of 32; with 3 slots the roll is 0-2.
                    if (GameState2.stage == 175) if (BattleController.storyFlag == 0) if (fighters[this_player].totalSlotCount > 1) {
                        this_skill = StageRenderer.randomBelow(fighters[this_player].totalSlotCount);
                    }
                    // pick a skill slot with a chance proportional to its weight
                    int weightSum = 0;
                    int this_skillpos = 0;
                    // Walks slots 0 to activeSlots - 1 adding each tiles[].frame; the first slot
                    // whose running sum exceeds the roll wins, and running past the end gives -1.
                    while (true) {
                        if (this_skillpos >= fighters[this_player].activeSlots) {
                            this_skillpos = -1;
                            break;
                        }
                        weightSum += fighters[this_player].tiles[this_skillpos].frame;
                        if (weightSum > this_skill) break;
                        this_skillpos++;
                    }
                    // A slot that an earlier row of this turn already uses as kind 2 is not chosen
                    // again; the row then gets no skill and falls through to the later steps.
                    for (int i = 0; i < this_searchpos; i++) {
                        if ((fighters[this_player].matrix[i][0] == 2) && (fighters[this_player].matrix[i][2] == this_skillpos)) {
                            this_skillpos = -1;
                            break;
                        }
                    }
                    if (this_skillpos >= 0) if (!fighters[this_player].isMarked()) if (fighters[this_player].poisonTimer > 0) {
                        // Slots whose skill state is 12 or 13 aim at the first fighter slot with
                        // id >= 12 that is out of play (presence == 0) and at 0 HP or less. With no
                        // such slot, the next step gives the row a regular target instead.
                        if ((fighters[this_player].tiles[this_skillpos].state == 12) || (fighters[this_player].tiles[this_skillpos].state == 13)) {
                            // target the first defeated enemy slot
                            int slot_no = -1;
                            for (int i = 0; i < 16; i++) {
                                if (fighters[i].turnState >= 12 && fighters[i].presence == 0 && fighters[i].knockoutTimer <= 0) {
                                    slot_no = i;
                                    break;
                                }
                            }
                            // Only with a slot found: the row becomes kind 2 at that one slot,
                            // with column 3 set to 0; without one, the step below fills the row
                            // instead.
                            if (slot_no >= 0) {
                                fighters[this_player].matrix[this_searchpos][0] = 2;
                                fighters[this_player].matrix[this_searchpos][2] = this_skillpos;
                                fighters[this_player].matrix[this_searchpos][1] = 1 << slot_no;
                                fighters[this_player].matrix[this_searchpos][3] = 0;
                            }
                        }
                    }
                    // The targets come from the skill's row in SpellTable.entryTable. Column 3 == 0
                    // aims at the user itself. Column 1 == 0 aims at fighters. Column 1 == 1 aims
                    // at fighters unless bit 0x10 of column 0 is set, in which case it aims at the
                    // party. Any other column-1 value aims at the party. Column 3 == 1 picks one
                    // target; other values take every valid one.
                    if (this_skillpos >= 0) if (fighters[this_player].matrix[this_searchpos][0] == 0) if (!fighters[this_player].isMarked()) if (fighters[this_player].poisonTimer > 0) {
                        // Reached when no target was written above; column 1 is rebuilt from 0 so
                        // the branches below can OR bits into it.
                        fighters[this_player].matrix[this_searchpos][0] = 2;
                        fighters[this_player].matrix[this_searchpos][2] = this_skillpos;
                        fighters[this_player].matrix[this_searchpos][1] = 0;
                        // The skill state in this slot indexes SpellTable.entryTable, whose
                        // columns 0, 1 and 3 decide the target group and count.
                        short this_mon = fighters[this_player].tiles[this_skillpos].state;
                        int slot_no;
                        // Column 3 == 0: the fighter targets only itself.
                        if (SpellTable.entryTable[this_mon][3] == 0) {
                            fighters[this_player].matrix[this_searchpos][1] = 1 << this_player;
                        } else if (SpellTable.entryTable[this_mon][1] == 0) {
                            // Fighter targets. With column 3 == 1 one fighter is chosen,
                            // preferring one that is present and below max HP; any other column-3
                            // value takes every present fighter above 0 HP.
                            if (SpellTable.entryTable[this_mon][3] == 1) {
                                // Up to 128 random draws of slots 0-15 look for a present fighter
                                // below max HP.
                                for (int i = 0; i < 128; i++) {
                                    slot_no = StageRenderer.randomBelow(16);
                                    if ((fighters[slot_no].presence > 0) && (fighters[slot_no].knockoutTimer < fighters[slot_no].maxHp)) {
                                        fighters[this_player].matrix[this_searchpos][1] = 1 << slot_no;
                                        break;
                                    }
                                }
                                // If every draw missed, the first present fighter is taken even at
                                // full HP; if none is present, the mask stays 0.
                                if (fighters[this_player].matrix[this_searchpos][1] == 0) {
                                    for (int i = 0; i < 16; i++) {
                                        if (fighters[i].presence > 0) {
                                            fighters[this_player].matrix[this_searchpos][1] = 1 << i;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // Group form: ORs in the bit of every present fighter above 0 HP.
                                for (int i = 0; i < 16; i++) {
                                    if ((fighters[i].presence > 0) && (fighters[i].knockoutTimer > 0)) {
                                        fighters[this_player].matrix[this_searchpos][1] |= 1 << i;
                                    }
                                }
                            }
                        } else if (SpellTable.entryTable[this_mon][1] == 1) {
                            // Column 1 == 1 without bit 0x10 in column 0 aims at fighters, using
                            // only the HP test.
                            if ((SpellTable.entryTable[this_mon][0] & 0x10) == 0) {
                                if (SpellTable.entryTable[this_mon][3] == 1) {
                                    // Up to 128 random draws for any slot above 0 HP, then the
                                    // first such slot if all draws missed.
                                    for (int i = 0; i < 128; i++) {
                                        slot_no = StageRenderer.randomBelow(16);
                                        if (fighters[slot_no].knockoutTimer > 0) {
                                            fighters[this_player].matrix[this_searchpos][1] = 1 << slot_no;
                                            break;
                                        }
                                    }
                                    if (fighters[this_player].matrix[this_searchpos][1] == 0) {
                                        for (int i = 0; i < 16; i++) {
                                            if (fighters[i].knockoutTimer > 0) {
                                                fighters[this_player].matrix[this_searchpos][1] = 1 << i;
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    // Group form: every slot above 0 HP.
                                    for (int i = 0; i < 16; i++) {
                                        if (fighters[i].knockoutTimer > 0) {
                                            fighters[this_player].matrix[this_searchpos][1] |= 1 << i;
                                        }
                                    }
                                }
                            } else if (SpellTable.entryTable[this_mon][3] == 1) {
                                // Draws party slots 0-3 until one is present and above 0 HP; this
                                // loop only ends when such a member exists.
                                do {
                                    slot_no = StageRenderer.randomBelow(4);
                                } while ((GameState2.players[slot_no].turnState < 0) || (GameState2.players[slot_no].knockoutTimer <= 0));
                                fighters[this_player].matrix[this_searchpos][1] = 1 << slot_no;
                            } else {
                                // Group form for party targets: every present member above 0 HP.
                                for (int i = 0; i < 4; i++) {
                                    if ((GameState2.players[i].turnState >= 0) && (GameState2.players[i].knockoutTimer > 0)) {
                                        fighters[this_player].matrix[this_searchpos][1] |= 1 << i;
                                    }
                                }
                            }
                        } else if (SpellTable.entryTable[this_mon][3] == 1) {
                            // Same single-member draw for column 1 values other than 0 and 1; it
                            // also needs a present, living member to end.
                            do {
                                slot_no = StageRenderer.randomBelow(4);
                            } while ((GameState2.players[slot_no].turnState < 0) || (GameState2.players[slot_no].knockoutTimer <= 0));
                            fighters[this_player].matrix[this_searchpos][1] = 1 << slot_no;
                        } else {
                            // Group form: every present party member above 0 HP.
                            for (int i = 0; i < 4; i++) {
                                if ((GameState2.players[i].turnState >= 0) && (GameState2.players[i].knockoutTimer > 0)) {
                                    fighters[this_player].matrix[this_searchpos][1] |= 1 << i;
                                }
                            }
                        }
                    }
                }
                // Only row 0 outside story battles: a positive tier gives a chance to turn the
                // empty row into kind 5, read from a roll of 0-199.
                if (fighters[this_player].matrix[this_searchpos][0] == 0) if (BattleController.storyFlag == 0) if (this_searchpos == 0) {
                    byte tier = fighters[this_player].tier;
                    if (tier > 0) {
                        int roll = StageRenderer.randomBelow(200);
                        // Tier 4 passes on rolls 64-199, 136 of 200 (68%). Tier 3 passes on
                        // 88-199, 112 of 200 (56%).
                        if (tier == 4) {
                            if (roll > 63) {
                                fighters[this_player].matrix[this_searchpos][0] = 5;
                            }
                        } else if (tier == 3) {
                            if (roll > 87) {
                                fighters[this_player].matrix[this_searchpos][0] = 5;
                            }
                        } else if (tier == 2) {
                            // The gap is party slot 0's level minus this fighter's level. Tier 2
                            // chances by gap: above 20 gives 49/200, above 14 gives 34/200, above
                            // 6 gives 27/200, otherwise 21/200.
                            if ((GameState2.players[0].level - fighters[this_player].level) > 20) {
                                if (roll > 150) {
                                    fighters[this_player].matrix[this_searchpos][0] = 5;
                                }
                            } else if ((GameState2.players[0].level - fighters[this_player].level) > 14) {
                                if (roll > 165) {
                                    fighters[this_player].matrix[this_searchpos][0] = 5;
                                }
                            } else if ((GameState2.players[0].level - fighters[this_player].level) > 6) {
                                if (roll > 172) {
                                    fighters[this_player].matrix[this_searchpos][0] = 5;
                                }
                            } else {
                                if (roll > 178) {
                                    fighters[this_player].matrix[this_searchpos][0] = 5;
                                }
                            }
                        } else {
                            // Tiers other than 2, 3 and 4 use lower chances: 19/200, 14/200, 9/200
                            // and 4/200 for the same gap bands; e.g. a gap of 10 needs a roll
                            // above 190.
                            if ((GameState2.players[0].level - fighters[this_player].level) > 20) {
                                if (roll > 180) {
                                    fighters[this_player].matrix[this_searchpos][0] = 5;
                                }
                            } else if ((GameState2.players[0].level - fighters[this_player].level) > 14) {
                                if (roll > 185) {
                                    fighters[this_player].matrix[this_searchpos][0] = 5;
                                }
                            } else if ((GameState2.players[0].level - fighters[this_player].level) > 6) {
                                if (roll > 190) {
                                    fighters[this_player].matrix[this_searchpos][0] = 5;
                                }
                            } else {
                                if (roll > 195) {
                                    fighters[this_player].matrix[this_searchpos][0] = 5;
                                }
                            }
                        }
                    }
                    // On turn 0 the row is reset to 0 on rolls 2 or 3 of 0-3, so half of any kind
                    // 5 from the tier step is undone and the row goes on to the summon and
                    // fallback steps.
                    if (BattleController.turn == 0) {
                        if (StageRenderer.randomBelow(4) > 1) {
                            fighters[this_player].matrix[this_searchpos][0] = 0;
                        }
                    }
                }
                // Last chance for a special kind, with a roll of 0-99. flagB 1 summons 30% of the
                // time, mode 10 79%, mode 15 6% and mode 16 12%, each only when canSummon allows
                // it. aiModes 2, 3 and 4 take kind 3 on row 0 with 5%, 19% and 35%.
                if (fighters[this_player].matrix[this_searchpos][0] == 0) {
                    int roll = StageRenderer.randomBelow(100);
                    if ((roll > 69) && (fighters[this_player].flagB == 1) && canSummon(fighters[this_player].altId)) {
                        fighters[this_player].matrix[this_searchpos][0] = 7;
                    } else if ((roll > 20) && (fighters[this_player].flagB == 10) && canSummon(fighters[this_player].altId)) {
                        fighters[this_player].matrix[this_searchpos][0] = 7;
                    } else if ((roll > 93) && (fighters[this_player].flagB == 15) && canSummon(fighters[this_player].altId)) {
                        fighters[this_player].matrix[this_searchpos][0] = 7;
                    } else if ((roll > 87) && (fighters[this_player].flagB == 16) && canSummon(fighters[this_player].altId)) {
                        fighters[this_player].matrix[this_searchpos][0] = 7;
                    } else if ((roll > 94) && (fighters[this_player].flagB == 2) && (this_searchpos == 0)) {
                        fighters[this_player].matrix[this_searchpos][0] = 3;
                    } else if ((roll > 80) && (fighters[this_player].flagB == 3) && (this_searchpos == 0)) {
                        fighters[this_player].matrix[this_searchpos][0] = 3;
                    } else if ((roll > 64) && (fighters[this_player].flagB == 4) && (this_searchpos == 0)) {
                        fighters[this_player].matrix[this_searchpos][0] = 3;
                    }
                    // Fallback when nothing else filled the row: kind 1 at the whole living party
                    // when tintBlue is set, otherwise at one party member drawn by
                    // randomTargetMask.
                    if (fighters[this_player].matrix[this_searchpos][0] == 0) {
                        fighters[this_player].matrix[this_searchpos][0] = 1;
                        fighters[this_player].matrix[this_searchpos][3] = 0;
                        // With tintBlue set, the fallback hits every present living party member;
                        // the mask is rebuilt from 0 first so no earlier bit survives.
                        if (fighters[this_player].tintBlue != 0) {
                            fighters[this_player].matrix[this_searchpos][1] = 0;
                            for (int i = 0; i < 4; i++) {
                                if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0) {
                                    fighters[this_player].matrix[this_searchpos][1] |= 1 << i;
                                }
                            }
                        } else fighters[this_player].matrix[this_searchpos][1] = randomTargetMask();
                    }
                }
            }
        }
    }

    /**
     * Puts an action of type 6 in front of the actor's planned actions and the queue.
     */
    public static void pushFrontAction(int actor, int target) {
        // Moves every entry one place right, from the back so nothing is overwritten before it is
        // copied; the entry in the last place is dropped and actor goes first so advanceQueue runs
        // it next.
        for (int i = 38; i >= 0; i--) {
            actionQueue[i + 1] = actionQueue[i];
        }
        actionQueue[0] = actor;
        // Ids 0-3 are party members and any other id is treated as fighter actor - 10. Rows are
        // shifted down from row 2 to row 3 first, so row 3's old content is lost and the old row 0
        // ends in row 1.
        if (actor <= 3) {
            for (int row = 2; row >= 0; row--) {
                for (int col = 0; col < 8; col++) {
                    GameState2.players[actor].matrix[row + 1][col] = GameState2.players[actor].matrix[row][col];
                }
            }
            // Kind 6 with the given target mask and zeroed slot and column 3; columns 4-7 of row 0
            // keep their previous values, which were also copied into row 1.
            GameState2.players[actor].matrix[0][0] = 6;
            GameState2.players[actor].matrix[0][1] = target;
            GameState2.players[actor].matrix[0][2] = 0;
            GameState2.players[actor].matrix[0][3] = 0;
            return;
        }
        // Fighter version of the same shift, using slot actor - 10.
        for (int row = 2; row >= 0; row--) {
            for (int col = 0; col < 8; col++) {
                fighters[actor - 10].matrix[row + 1][col] = fighters[actor - 10].matrix[row][col];
            }
        }
        fighters[actor - 10].matrix[0][0] = 6;
        fighters[actor - 10].matrix[0][1] = target;
        fighters[actor - 10].matrix[0][2] = 0;
        fighters[actor - 10].matrix[0][3] = 0;
    }

    /**
     * Appends a battle message event.
     */
    public static void addEvent(int type, int side, int index, int value) {
        // The caller must keep fewer than 20 pending events, since only drawEventMessages removes
        // them, one per scroll. Side 0 means a party member and other values a fighter for most
        // types, while types 24, 38, 39, 41, 44 and 50 read side itself as the slot.
        eventQueue[eventCount][0] = type;
        eventQueue[eventCount][1] = side;
        eventQueue[eventCount][2] = index;
        eventQueue[eventCount][3] = value;
        eventCount++;
    }

    /**
     * Check if a summon can be performed.
     */
    public static boolean canSummon(int altId) {
        // Allowed when fewer than four groups exist or altId already matches one of the four group
        // kinds; any other altId returns false without the slot and budget checks.
        if (BattleController.groupCount < 4 ||
            altId == BattleController.groupKinds[0] ||
            altId == BattleController.groupKinds[1] ||
            altId == BattleController.groupKinds[2] ||
            altId == BattleController.groupKinds[3]) {

            // A free slot is one out of play (presence == -1) with no unit (id <= 0). Without one,
            // no summon is possible.
            int emptySlot = -1;
            for (int i = 0; i < 16; i++) {
                if (fighters[i].presence == -1 && fighters[i].turnState <= 0) {
                    emptySlot = i;
                    break;
                }
            }
            if (emptySlot == -1) {
                return false;
            }

            // Budget: the boxWidth of each standing fighter, plus 10 for each one past the first,
            // plus 10 and the word at altId offset 128 for the newcomer must stay at or under 420.
            // E.g. two fighters of width 120 and a word of 100 give 240 + 10 + 110 = 360, so the
            // summon is allowed.
            int totalCost = 0;
            int activeCount = 0;
            for (int i = 0; i < 16; i++) {
                if (fighters[i].presence > 0 && fighters[i].knockoutTimer > 0) {
                    totalCost += fighters[i].boxWidth;
                    ++activeCount;
                }
            }
            // With no standing fighter activeCount is 0 and this subtracts 10.
            totalCost += (activeCount - 1) * 10;
            int summonCost = 10 + GameState2.getWordAt(altId, 128);

            return totalCost + summonCost <= 420;
        }
        return false;
    }

    /**
     * Clears all planned actions and loads the party's queued actions.
     */
    public static void resetTargets() {
        // Empties all four rows of the twelve member slots, not just the four that can act, so
        // companions start with no planned action.
        for (int i = 0; i < 12; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 8; k++) {
                    GameState2.players[i].matrix[j][k] = 0;
                }
            }
        }

        // Only present, living, unsealed members 0-3 get row 0 from queuedActions, and
        // queuedActions is zeroed so the same input is not replayed next round.
        for (int i = 0; i < 4; i++) {
            if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 && !GameState2.players[i].isSealed()) {
                for (int j = 0; j < 8; j++) {
                    GameState2.players[i].matrix[0][j] = GameState2.players[i].queuedActions[j];
                    GameState2.players[i].queuedActions[j] = 0;
                }
            }
        }
    }

    /**
     * Revalidates the current action's target mask for the given target type.
     */
    public static void setTargets(int targetType, int optionalSlot) {
        // Acts only while GameState2.selectedIndex is 0x15; for other values, and for target types
        // with no case below, actionData is left as it is.
        switch (GameState2.selectedIndex) {
            case 0x15:
                // Each case first drops bits that no longer fit the type, then keeps or rebuilds
                // actionData[1] depending on actionData[3], where 0 asks for one target and other
                // values mostly for a group.
                switch (targetType) {
                    // Fighter targets: bits of slots no longer in play are dropped. Only when no
                    // selected slot is still in play is the mask rebuilt: [3] 0 draws a random
                    // in-play slot, 1 draws a random nonzero groupIds entry and uses it as the
                    // mask, 2 ORs all four groupIds masks, and other values leave 0.
                    case 0: {
                        for (int i = 0; i < 16; i++) {
                            if (fighters[i].presence <= 0 && (actionData[1] & (1 << i)) != 0) {
                                actionData[1] &= ~(1 << i);
                            }
                        }
                        // Presence alone counts here, so a selected fighter still in play at 0 HP
                        // keeps the mask unchanged.
                        boolean hasTarget = false;
                        for (int i = 0; i < 16; i++) {
                            if (fighters[i].presence > 0 && (actionData[1] & (1 << i)) != 0) {
                                hasTarget = true;
                                break;
                            }
                        }
                        if (!hasTarget) {
                            actionData[1] = 0;
                            // The draw for [3] 0 loops until it finds a fighter in play, and the
                            // one for [3] 1 until it finds a nonzero groupIds entry; each needs
                            // one to exist.
                            switch (actionData[3]) {
                                case 0:
                                    int slot;
                                    do {
                                        slot = StageRenderer.randomBelow(0x10);
                                    } while (fighters[slot].presence <= 0);
                                    actionData[1] = 1 << slot;
                                    break;
                                case 1:
                                    int playerSlot;
                                    do {
                                        playerSlot = StageRenderer.randomBelow(4);
                                    } while (BattleController.groupIds[playerSlot] == 0);
                                    actionData[1] = BattleController.groupIds[playerSlot];
                                    break;
                                case 2:
                                    actionData[1] = BattleController.groupIds[0] | BattleController.groupIds[1] | BattleController.groupIds[2] | BattleController.groupIds[3];
                                    break;
                            }
                        }
                        break;
                    }
                    // Living party targets: dead bits are dropped, and if no selected member is
                    // both present and alive the mask is rebuilt as one random living member for
                    // [3] 0 or every living member for [3] 1 and 2.
                    case 1: {
                        for (int i = 0; i < 4; i++) {
                            if (GameState2.players[i].knockoutTimer <= 0 && (actionData[1] & (1 << i)) != 0) {
                                actionData[1] &= ~(1 << i);
                            }
                        }
                        boolean found = false;
                        for (int i = 0; i < 4; i++) {
                            if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 && (actionData[1] & (1 << i)) != 0) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            actionData[1] = 0;
                            // [3] values other than 0, 1 and 2 leave the rebuilt mask at 0.
                            switch (actionData[3]) {
                                case 0:
                                    int player;
                                    do {
                                        player = StageRenderer.randomBelow(4);
                                    } while (GameState2.players[player].turnState < 0 || GameState2.players[player].knockoutTimer <= 0);
                                    actionData[1] = 1 << player;
                                    break;
                                case 1:
                                case 2:
                                    for (int i = 0; i < 4; i++) {
                                        if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0) {
                                            actionData[1] |= 1 << i;
                                        }
                                    }
                                    break;
                            }
                        }
                        break;
                    }
                    // Party target preferring the weakest: with [3] 0 a valid first selection is
                    // kept; otherwise the member with the lowest HP percentage wins. Any other [3]
                    // sets the mask to every living member.
                    case 2: {
                        for (int i = 0; i < 4; i++) {
                            if (GameState2.players[i].knockoutTimer <= 0 && (actionData[1] & (1 << i)) != 0) {
                                actionData[1] &= ~(1 << i);
                            }
                        }
                        switch (actionData[3]) {
                            case 0:
                                int target = -1;
                                for (int i = 0; i < 4; i++) {
                                    if ((actionData[1] & (1 << i)) != 0) {
                                        target = i;
                                        break;
                                    }
                                }
                                // The first selected bit decides; a mask whose first bit points at
                                // an absent or dead member is replaced as a whole.
                                if (target == -1 || GameState2.players[target].turnState < 0 || GameState2.players[target].knockoutTimer <= 0) {
                                    int minHpPercent = 9999;
                                    int minHpIndex = -1;
                                    for (int i = 0; i < 4; i++) {
                                        if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0) {
                                            // Integer percent: 50 of 200 gives 25 and 90 of 300
                                            // gives 30, so the first member is chosen. Only a
                                            // strictly smaller value replaces, so ties go to the
                                            // lower slot.
                                            int currentHpPercent = GameState2.players[i].knockoutTimer * 100 / GameState2.players[i].maxHp;
                                            if (currentHpPercent < minHpPercent) {
                                                minHpPercent = currentHpPercent;
                                                minHpIndex = i;
                                            }
                                        }
                                    }

                                    if (minHpIndex != -1) {
                                        actionData[1] = 1 << minHpIndex;
                                    } else {
                                        int randomPlayer;
                                        do {
                                            randomPlayer = StageRenderer.randomBelow(4);
                                        } while (GameState2.players[randomPlayer].turnState < 0 || GameState2.players[randomPlayer].knockoutTimer <= 0);
                                        actionData[1] = 1 << randomPlayer;
                                    }
                                }
                                break;
                            default:
                                actionData[1] = 0;
                                for (int i = 0; i < 4; i++) {
                                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0) {
                                        actionData[1] |= 1 << i;
                                    }
                                }
                                break;
                        }
                        break;
                    }
                    // Party members present at 0 HP or less: bits of present living members are
                    // dropped first. With [3] 0 a dead first selection is kept, else the first
                    // present dead member is taken, or the mask becomes 0; other [3] values take
                    // every present dead member.
                    case 3: {
                        for (int i = 0; i < 4; i++) {
                            if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 && (actionData[1] & (1 << i)) != 0) {
                                actionData[1] &= ~(1 << i);
                            }
                        }
                        switch (actionData[3]) {
                            case 0:
                                int target = -1;
                                for (int i = 0; i < 4; i++) {
                                    if ((actionData[1] & (1 << i)) != 0) {
                                        target = i;
                                        break;
                                    }
                                }
                                // Here a first target above 0 HP triggers the search, the reverse
                                // of the living-target cases.
                                if (target == -1 || GameState2.players[target].turnState < 0 || GameState2.players[target].knockoutTimer > 0) {
                                    boolean foundDead = false;
                                    for (int i = 0; i < 4; i++) {
                                        if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer <= 0) {
                                            actionData[1] = 1 << i;
                                            foundDead = true;
                                            break;
                                        }
                                    }
                                    if (!foundDead) {
                                        actionData[1] = 0;
                                    }
                                }
                                break;
                            default:
                                actionData[1] = 0;
                                for (int i = 0; i < 4; i++) {
                                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer <= 0) {
                                        actionData[1] |= 1 << i;
                                    }
                                }
                                break;
                        }
                        break;
                    }
                    case 4: {
                        // The keep test only looks at presence, so a selected fighter in play at 0
                        // HP keeps the mask. The refill, though, requires hp > 0.
                        for (int i = 0; i < 16; i++) {
                            if (fighters[i].presence <= 0 && (actionData[1] & (1 << i)) != 0) {
                                actionData[1] &= ~(1 << i);
                            }
                        }
                        boolean found = false;
                        for (int i = 0; i < 16; i++) {
                            if (fighters[i].presence > 0 && (actionData[1] & (1 << i)) != 0) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            actionData[1] = 0;
                            switch (actionData[3]) {
                                case 0:
                                    int target;
                                    // Loops until a fighter in play above 0 HP is drawn; it needs
                                    // one to exist.
                                    do {
                                        target = StageRenderer.randomBelow(0x10);
                                    } while (fighters[target].presence <= 0 || fighters[target].knockoutTimer <= 0);
                                    actionData[1] = 1 << target;
                                    break;
                                default:
                                    actionData[1] = 0;
                                    for (int i = 0; i < 16; i++) {
                                        if (fighters[i].presence > 0 && fighters[i].knockoutTimer > 0) {
                                            actionData[1] |= 1 << i;
                                        }
                                    }
                                    break;
                            }
                        }
                        break;
                    }
                    case 5: {
                        // Refills with the first living member whose spCurrent is below spMax, or
                        // with a random living member if all are full.
                        for (int i = 0; i < 4; i++) {
                            if (GameState2.players[i].knockoutTimer <= 0 && (actionData[1] & (1 << i)) != 0) {
                                actionData[1] &= ~(1 << i);
                            }
                        }
                        switch (actionData[3]) {
                            case 0:
                                int target = -1;
                                for (int i = 0; i < 4; i++) {
                                    if ((actionData[1] & (1 << i)) != 0) {
                                        target = i;
                                        break;
                                    }
                                }
                                if (target == -1 || GameState2.players[target].turnState < 0 || GameState2.players[target].knockoutTimer <= 0) {
                                    int targetFound = -1;
                                    for (int i = 0; i < 4; i++) {
                                        if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 && GameState2.players[i].spCurrent < GameState2.players[i].spMax) {
                                            actionData[1] = 1 << i;
                                            targetFound = i;
                                            break;
                                        }
                                    }
                                    if (targetFound == -1) {
                                        int player;
                                        do {
                                            player = StageRenderer.randomBelow(4);
                                        } while (GameState2.players[player].turnState < 0 || GameState2.players[player].knockoutTimer <= 0);
                                        actionData[1] = 1 << player;
                                    }
                                }
                                break;
                            default:
                                actionData[1] = 0;
                                for (int i = 0; i < 4; i++) {
                                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0) {
                                        actionData[1] |= 1 << i;
                                    }
                                }
                                break;
                        }
                        break;
                    }
                    // Fighter slots holding a unit at 0 HP or less: empty slots and living units
                    // are dropped from the mask first, then a single or group pick follows the
                    // same pattern as the party version.
                    case 6: {
                        for (int i = 0; i < 16; i++) {
                            if (fighters[i].turnState <= 0 && (actionData[1] & (1 << i)) != 0) {
                                actionData[1] &= ~(1 << i);
                            }
                        }
                        // After both filters only slots with a unit at 0 HP or less can remain
                        // selected.
                        for (int i = 0; i < 16; i++) {
                            if (fighters[i].turnState > 0 && fighters[i].knockoutTimer > 0 && (actionData[1] & (1 << i)) != 0) {
                                actionData[1] &= ~(1 << i);
                            }
                        }
                        switch (actionData[3]) {
                            case 0:
                                int target = -1;
                                for (int i = 0; i < 16; i++) {
                                    if ((actionData[1] & (1 << i)) != 0) {
                                        target = i;
                                        break;
                                    }
                                }
                                // With no qualifying first selection, the first slot holding a
                                // unit at 0 HP or less is taken, or the mask is cleared.
                                if (target == -1 || fighters[target].turnState <= 0 || fighters[target].knockoutTimer > 0) {
                                    boolean foundDead = false;
                                    for (int i = 0; i < 16; i++) {
                                        if (fighters[i].turnState > 0 && fighters[i].knockoutTimer <= 0) {
                                            actionData[1] = 1 << i;
                                            foundDead = true;
                                            break;
                                        }
                                    }
                                    if (!foundDead) {
                                        actionData[1] = 0;
                                    }
                                }
                                break;
                            default:
                                actionData[1] = 0;
                                for (int i = 0; i < 16; i++) {
                                    if (fighters[i].turnState > 0 && fighters[i].knockoutTimer <= 0) {
                                        actionData[1] |= 1 << i;
                                    }
                                }
                                break;
                        }
                        break;
                    }
                    // Living party targets other than optionalSlot; setTargetsDefault passes 0, so
                    // party slot 0 is the one left out.
                    case 7: {
                        for (int i = 0; i < 4; i++) {
                            if (GameState2.players[i].knockoutTimer <= 0 && (actionData[1] & (1 << i)) != 0) {
                                actionData[1] &= ~(1 << i);
                            }
                        }
                        switch (actionData[3]) {
                            case 0:
                                int target = -1;
                                for (int i = 0; i < 4; i++) {
                                    if ((actionData[1] & (1 << i)) != 0) {
                                        target = i;
                                        break;
                                    }
                                }
                                if (target == -1 || GameState2.players[target].turnState < 0 || GameState2.players[target].knockoutTimer <= 0) {
                                    int targetFound = -1;
                                    for (int i = 0; i < 4; i++) {
                                        // The first living member that is not optionalSlot becomes
                                        // the target.
                                        if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 && i != optionalSlot) {
                                            actionData[1] = 1 << i;
                                            targetFound = i;
                                            break;
                                        }
                                    }
                                    // If optionalSlot is the only living member, this random draw
                                    // can still return it, since it only tests presence and HP.
                                    if (targetFound == -1) {
                                        int player;
                                        do {
                                            player = StageRenderer.randomBelow(4);
                                        } while (GameState2.players[player].turnState < 0 || GameState2.players[player].knockoutTimer <= 0);
                                        actionData[1] = 1 << player;
                                    }
                                }
                                break;
                            default:
                                actionData[1] = 0;
                                for (int i = 0; i < 4; i++) {
                                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 && i != optionalSlot) {
                                        actionData[1] |= 1 << i;
                                    }
                                }
                                break;
                        }
                        break;
                    }
                    // Party members at 0 HP or less, with a fallback to anyone hurt: present
                    // living bits are dropped first.
                    case 8: {
                        for (int i = 0; i < 4; i++) {
                            if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 && (actionData[1] & (1 << i)) != 0) {
                                actionData[1] &= ~(1 << i);
                            }
                        }
                        switch (actionData[3]) {
                            case 0:
                                int target = -1;
                                for (int i = 0; i < 4; i++) {
                                    if ((actionData[1] & (1 << i)) != 0) {
                                        target = i;
                                        break;
                                    }
                                }
                                if (target == -1 || GameState2.players[target].turnState < 0 || GameState2.players[target].knockoutTimer > 0) {
                                    boolean foundDead = false;
                                    for (int i = 0; i < 4; i++) {
                                        if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer <= 0) {
                                            actionData[1] = 1 << i;
                                            foundDead = true;
                                            break;
                                        }
                                    }
                                    // With no present dead member, the first slot below max HP is
                                    // used, without a presence test; if none is below max, the
                                    // mask keeps whatever remained.
                                    if (!foundDead) {
                                        for (int i = 0; i < 4; i++) {
                                            if (GameState2.players[i].knockoutTimer < GameState2.players[i].maxHp) {
                                                actionData[1] = 1 << i;
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            // The group form takes every present member whatever its HP.
                            default:
                                actionData[1] = 0;
                                for (int i = 0; i < 4; i++) {
                                    if (GameState2.players[i].turnState >= 0) {
                                        actionData[1] |= 1 << i;
                                    }
                                }
                                break;
                        }
                        break;
                    }
                    // Poisoned party members: with [3] 0 a living poisoned first selection is
                    // kept, else the first present, living, poisoned member is taken or the mask
                    // becomes 0; other [3] values take all of them.
                    case 10: {
                        for (int i = 0; i < 4; i++) {
                            if (GameState2.players[i].knockoutTimer <= 0 && (actionData[1] & (1 << i)) != 0) {
                                actionData[1] &= ~(1 << i);
                            }
                        }
                        switch (actionData[3]) {
                            case 0:
                                int target = -1;
                                for (int i = 0; i < 4; i++) {
                                    if ((actionData[1] & (1 << i)) != 0) {
                                        target = i;
                                        break;
                                    }
                                }
                                // Each failing condition leads to the same search, so a mask whose
                                // first member was cured gets moved to another poisoned member.
                                if (target == -1 || GameState2.players[target].turnState < 0 || GameState2.players[target].knockoutTimer <= 0 || !GameState2.players[target].isPoisoned()) {
                                    actionData[1] = 0;
                                    for (int i = 0; i < 4; i++) {
                                        if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 && GameState2.players[i].isPoisoned()) {
                                            actionData[1] = 1 << i;
                                            break;
                                        }
                                    }
                                }
                                break;
                            default:
                                actionData[1] = 0;
                                for (int i = 0; i < 4; i++) {
                                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 && GameState2.players[i].isPoisoned()) {
                                        actionData[1] |= 1 << i;
                                    }
                                }
                                break;
                        }
                        break;
                    }
                    // Same pattern as the poison case using isCursed.
                    case 11: {
                        for (int i = 0; i < 4; i++) {
                            if (GameState2.players[i].knockoutTimer <= 0 && (actionData[1] & (1 << i)) != 0) {
                                actionData[1] &= ~(1 << i);
                            }
                        }
                        switch (actionData[3]) {
                            case 0:
                                int target = -1;
                                for (int i = 0; i < 4; i++) {
                                    if ((actionData[1] & (1 << i)) != 0) {
                                        target = i;
                                        break;
                                    }
                                }
                                if (target == -1 || GameState2.players[target].turnState < 0 || GameState2.players[target].knockoutTimer <= 0 || !GameState2.players[target].isCursed()) {
                                    actionData[1] = 0;
                                    for (int i = 0; i < 4; i++) {
                                        if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 && GameState2.players[i].isCursed()) {
                                            actionData[1] = 1 << i;
                                            break;
                                        }
                                    }
                                }
                                break;
                            default:
                                actionData[1] = 0;
                                for (int i = 0; i < 4; i++) {
                                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 && GameState2.players[i].isCursed()) {
                                        actionData[1] |= 1 << i;
                                    }
                                }
                                break;
                        }
                        break;
                    }
                    // Same pattern using hasStatus, with one extra fallback for the single form.
                    case 12: {
                        for (int i = 0; i < 4; i++) {
                            if (GameState2.players[i].knockoutTimer <= 0 && (actionData[1] & (1 << i)) != 0) {
                                actionData[1] &= ~(1 << i);
                            }
                        }
                        switch (actionData[3]) {
                            case 0:
                                int target = -1;
                                for (int i = 0; i < 4; i++) {
                                    if ((actionData[1] & (1 << i)) != 0) {
                                        target = i;
                                        break;
                                    }
                                }
                                if (target == -1 || GameState2.players[target].turnState < 0 || GameState2.players[target].knockoutTimer <= 0 || !GameState2.players[target].hasStatus()) {
                                    actionData[1] = 0;
                                    for (int i = 0; i < 4; i++) {
                                        if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 && GameState2.players[i].hasStatus()) {
                                            actionData[1] = 1 << i;
                                            break;
                                        }
                                    }
                                    // With no member having a status, the first present living
                                    // member is taken so the single form never ends empty while
                                    // anyone lives.
                                    if (actionData[1] == 0) {
                                        for (int i = 0; i < 4; i++) {
                                            if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0) {
                                                actionData[1] = 1 << i;
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            default:
                                actionData[1] = 0;
                                for (int i = 0; i < 4; i++) {
                                    if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 && GameState2.players[i].hasStatus()) {
                                        actionData[1] |= 1 << i;
                                    }
                                }
                                break;
                        }
                        break;
                    }
                    // Fighter version of the poison case: a unit is required (turnState > 0) but
                    // presence is not tested.
                    case 20: {
                        for (int i = 0; i < 16; i++) {
                            if (fighters[i].knockoutTimer <= 0 && (actionData[1] & (1 << i)) != 0) {
                                actionData[1] &= ~(1 << i);
                            }
                        }
                        switch (actionData[3]) {
                            case 0:
                                int target = -1;
                                for (int i = 0; i < 16; i++) {
                                    if ((actionData[1] & (1 << i)) != 0) {
                                        target = i;
                                        break;
                                    }
                                }
                                // An unpoisoned or dead first selection is replaced by the first
                                // living poisoned fighter, or the mask is left at 0.
                                if (target == -1 || fighters[target].turnState <= 0 || fighters[target].knockoutTimer <= 0 || !fighters[target].isPoisoned()) {
                                    actionData[1] = 0;
                                    for (int i = 0; i < 16; i++) {
                                        if (fighters[i].turnState > 0 && fighters[i].knockoutTimer > 0 && fighters[i].isPoisoned()) {
                                            actionData[1] = 1 << i;
                                            break;
                                        }
                                    }
                                }
                                break;
                            default:
                                actionData[1] = 0;
                                for (int i = 0; i < 16; i++) {
                                    if (fighters[i].turnState > 0 && fighters[i].knockoutTimer > 0 && fighters[i].isPoisoned()) {
                                        actionData[1] |= 1 << i;
                                    }
                                }
                                break;
                        }
                        break;
                    }
                    // Fighter version of the curse case, with the same unit and HP tests.
                    case 21: {
                        for (int i = 0; i < 16; i++) {
                            if (fighters[i].knockoutTimer <= 0 && (actionData[1] & (1 << i)) != 0) {
                                actionData[1] &= ~(1 << i);
                            }
                        }
                        switch (actionData[3]) {
                            case 0:
                                int target = -1;
                                for (int i = 0; i < 16; i++) {
                                    if ((actionData[1] & (1 << i)) != 0) {
                                        target = i;
                                        break;
                                    }
                                }
                                if (target == -1 || fighters[target].turnState <= 0 || fighters[target].knockoutTimer <= 0 || !fighters[target].isCursed()) {
                                    actionData[1] = 0;
                                    for (int i = 0; i < 16; i++) {
                                        if (fighters[i].turnState > 0 && fighters[i].knockoutTimer > 0 && fighters[i].isCursed()) {
                                            actionData[1] = 1 << i;
                                            break;
                                        }
                                    }
                                }
                                break;
                            default:
                                actionData[1] = 0;
                                for (int i = 0; i < 16; i++) {
                                    if (fighters[i].turnState > 0 && fighters[i].knockoutTimer > 0 && fighters[i].isCursed()) {
                                        actionData[1] |= 1 << i;
                                    }
                                }
                                break;
                        }
                        break;
                    }
                    // Fighter version of the status case; unlike the party version it has no
                    // fallback when no fighter has a status.
                    case 22: {
                        for (int i = 0; i < 16; i++) {
                            if (fighters[i].knockoutTimer <= 0 && (actionData[1] & (1 << i)) != 0) {
                                actionData[1] &= ~(1 << i);
                            }
                        }
                        switch (actionData[3]) {
                            case 0:
                                int target = -1;
                                for (int i = 0; i < 16; i++) {
                                    if ((actionData[1] & (1 << i)) != 0) {
                                        target = i;
                                        break;
                                    }
                                }
                                if (target == -1 || fighters[target].turnState <= 0 || fighters[target].knockoutTimer <= 0 || !fighters[target].hasStatus()) {
                                    actionData[1] = 0;
                                    for (int i = 0; i < 16; i++) {
                                        if (fighters[i].turnState > 0 && fighters[i].knockoutTimer > 0 && fighters[i].hasStatus()) {
                                            actionData[1] = 1 << i;
                                            break;
                                        }
                                    }
                                }
                                break;
                            default:
                                actionData[1] = 0;
                                for (int i = 0; i < 16; i++) {
                                    if (fighters[i].turnState > 0 && fighters[i].knockoutTimer > 0 && fighters[i].hasStatus()) {
                                        actionData[1] |= 1 << i;
                                    }
                                }
                                break;
                        }
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Check if an entity is in the action queue.
     */
    public static boolean isQueued(int entityId) {
        // Scans all 40 places; the -1 padding never matches an actor id of 0 or above.
        boolean found = false;
        for (int i = 0; i < 40; i++) {
            if (actionQueue[i] == entityId) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Build the action queue based on agility stats and actions.
     */
    public static void buildQueue() {
        // 24 candidate places cover four party members and sixteen fighters, each added at most
        // once.
        int[] agilities = new int[24];
        int[] entityIds = new int[24];
        // -9 tells advanceQueue that no previous actor has rows to shift up.
        currentActor = -9;

        // The queue is cleared to -1 first so leftover entries from the last round are not run.
        for (int i = 0; i < 40; i++) {
            actionQueue[i] = -1;
        }

        for (int i = 0; i < 24; i++) {
            agilities[i] = 0;
            entityIds[i] = -1;
        }

        int count = 0;
        // Add player characters to the queue
        for (int i = 0; i < 4; i++) {
            // A member joins only with a planned row 0 of kind above 0.
            if (GameState2.players[i].matrix[0][0] > 0) {
                if (GameState2.players[i].matrix[0][0] == 1) {
                    // A kind-1 row may double: with level n of 0x81 the chance is (2n + 3) in (5 ×
                    // turn + 100), so level 2 on turn 0 gives 7 in 100 and on turn 20 gives 7 in
                    // 200. The copy overwrites row 1 with kind 1 and the same mask, and applyBuff
                    // runs.
                    int buffCount = GameState2.players[i].spellLevel(0x81);
                    if (buffCount > 0 && StageRenderer.randomBelow(BattleController.turn * 5 + 100) < buffCount * 2 + 3) {
                        GameState2.players[i].matrix[1][0] = 1;
                        GameState2.players[i].matrix[1][1] = GameState2.players[i].matrix[0][1];
                        GameState2.players[i].applyBuff(0x81);
                    }
                }

                entityIds[count] = i;
                if (GameState2.players[i].formation == 0) {
                    // Agility roll: scoreB[4] plus a random bonus sized by formation. The bonus
                    // is below 1/6 of it for formation 0, below 1/8 for formation 1, and randomSigned
                    // of 1/16 for other rows. With 120, formation 0 gives 120-139 and formation 1
                    // gives 120-134.
                    agilities[count] = GameState2.players[i].scoreB[4] + StageRenderer.randomBelow(GameState2.players[i].scoreB[4] / 6);
                } else if (GameState2.players[i].formation == 1) {
                    agilities[count] = GameState2.players[i].scoreB[4] + StageRenderer.randomBelow(GameState2.players[i].scoreB[4] / 8);
                } else {
                    agilities[count] = GameState2.players[i].scoreB[4] + StageRenderer.randomSigned(GameState2.players[i].scoreB[4] / 16);
                }
                // element 2 then subtracts a random amount below scoreB[4] / 14.
                if (GameState2.players[i].element == 2) {
                    agilities[count] -= StageRenderer.randomBelow(GameState2.players[i].scoreB[4] / 14);
                }
                count++;
            }
        }

        // Add enemy battle units to the queue
        for (int i = 0; i < 16; i++) {
            // Fighters use id slot + 10 and a bonus below scoreB[4] / 7; with 70 the roll is
            // 70-79.
            if (fighters[i].matrix[0][0] > 0) {
                entityIds[count] = i + 10;
                agilities[count] = fighters[i].scoreB[4] + StageRenderer.randomBelow(fighters[i].scoreB[4] / 7);
                count++;
            }
        }

        // Sort by agility, fastest first
        for (int i = 0; i < count - 1; i++) {
            for (int j = i + 1; j < count; j++) {
                // Swaps whenever a later entry is faster, so after pass i place i holds the
                // largest remaining agility.
                if (agilities[i] < agilities[j]) {
                    int id = entityIds[i];
                    entityIds[i] = entityIds[j];
                    entityIds[j] = id;
                    int agility = agilities[i];
                    agilities[i] = agilities[j];
                    agilities[j] = agility;
                }
            }
        }

        // Create final action queue
        int queueIndex = 0;
        // Each actor is written once per filled row out of rows 0-3, in agility order, so its
        // entries sit next to each other. E.g. fighter 3 with rows 0 and 1 filled adds 13, 13.
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 4; j++) {
                // Ids above 9 are fighters at id - 10; ids 0-3 are party members.
                if (entityIds[i] >= 10) {
                    if (fighters[entityIds[i] - 10].matrix[j][0] > 0) {
                        actionQueue[queueIndex] = entityIds[i];
                        queueIndex++;
                    }
                } else if (entityIds[i] >= 0 && GameState2.players[entityIds[i]].matrix[j][0] > 0) {
                    actionQueue[queueIndex] = entityIds[i];
                    queueIndex++;
                }
            }
        }
    }

    /**
     * Remove an entity from the action queue.
     */
    public static void removeQueued(int entityId) {
        // Every occurrence is removed: after the left shift the same index is checked again, so
        // adjacent copies such as 13, 13 both go.
        for (int i = 0; i < 40; i++) {
            if (actionQueue[i] == entityId) {
                for (int j = i; j < 39; j++) {
                    actionQueue[j] = actionQueue[j + 1];
                }
                actionQueue[39] = -1;
                i--;
            }
        }

        // Then the actor's rows are emptied and slotIds 0 and 2 zeroed; ids 0-3 are party members
        // and any other id is treated as fighter id - 10.
        if (entityId <= 3) {
            GameState2.players[entityId].clearRows();
            GameState2.players[entityId].slotIds[0] = GameState2.players[entityId].slotIds[2] = 0;
        } else {
            fighters[entityId - 10].clearRows();
            fighters[entityId - 10].slotIds[0] = fighters[entityId - 10].slotIds[2] = 0;
        }
    }

    /**
     * Advance to the next entity in the action queue.
     */
    public static void advanceQueue() {
        // Each pass consumes one queue entry, and the loop keeps going until the entry belongs to
        // a unit able to act or the queue is empty.
        do {
            // The finished row 0 of the previous actor is dropped by moving rows 1-3 up and
            // zeroing row 3, so that actor's next queue entry finds its next action in row 0.
            if (currentActor >= 0) {
                for (int i = 0; i < 3; i++) {
                    if (currentActor <= 3) {
                        for (int j = 0; j < 8; j++) {
                            GameState2.players[currentActor].matrix[i][j] = GameState2.players[currentActor].matrix[i + 1][j];
                        }
                    } else {
                        for (int j = 0; j < 8; j++) {
                            fighters[currentActor - 10].matrix[i][j] = fighters[currentActor - 10].matrix[i + 1][j];
                        }
                    }
                }

                // Row 3 is zeroed after the shift so the bottom row does not stay duplicated in
                // row 2.
                if (currentActor <= 3) {
                    for (int j = 0; j < 8; j++) {
                        GameState2.players[currentActor].matrix[3][j] = 0;
                    }
                } else {
                    for (int j = 0; j < 8; j++) {
                        fighters[currentActor - 10].matrix[3][j] = 0;
                    }
                }
            }

            // actionData is zeroed before the copy so an empty queue leaves no old action behind.
            for (int i = 0; i < 8; i++) {
                actionData[i] = 0;
            }

            // -1 means the queue is empty: the round ends through BattleController.clearUnitStates
            // and currentActor stays -1, so the next call skips the row shift.
            currentActor = actionQueue[0];
            if (currentActor == -1) {
                BattleController.clearUnitStates();
                return;
            }

            // The row copy comes before the queue pop; column 0 of the copied row is what the skip
            // test reads.
            if (currentActor <= 3) {
                for (int i = 0; i < 8; i++) {
                    actionData[i] = GameState2.players[currentActor].matrix[0][i];
                }
            } else {
                for (int i = 0; i < 8; i++) {
                    actionData[i] = fighters[currentActor - 10].matrix[0][i];
                }
            }

            // Pops the front entry. An actor that is absent, at 0 HP, sealed, or whose row kind is
            // 0 or less is skipped, and because currentActor is already set, its row still shifts
            // up on the next pass.
            for (int j = 0; j < 39; j++) {
                actionQueue[j] = actionQueue[j + 1];
            }

        } while (currentActor <= 3
                ? (GameState2.players[currentActor].turnState < 0 || GameState2.players[currentActor].knockoutTimer <= 0 || GameState2.players[currentActor].isSealed() || actionData[0] <= 0)
                : (fighters[currentActor - 10].turnState <= 0 || fighters[currentActor - 10].knockoutTimer <= 0 || fighters[currentActor - 10].isSealed() || actionData[0] <= 0));
    }

    /**
     * Revalidates targets with party slot 0 as the excluded member.
     */
    public static void setTargetsDefault(int targetType) {
        // optionalSlot only matters for target type 7, where party slot 0 is then the member left
        // out.
        setTargets(targetType, 0);
    }

    /**
     * Clear all event messages.
     */
    public static void clearEvents() {
        // Zeroes all 20 event rows, resets the count and scroll state, and sets
        // GameState2.finished.
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 4; j++) {
                eventQueue[i][j] = 0;
            }
        }
        eventCount = 0;
        displayState = 0;
        GameState2.finished = true;
    }

    /**
     * Draws a character's stat increases over baseStats.
     */
    public static void drawStatComparison(int playerIndex) {
        // Draws the panel, then the portrait, then one row per stat with the gain over baseStats.
        Graphics.drawPanelFrame(-2.0F, 84.0F, 424.0F, 208.0F, 301, 0.85F);

        // Bodies narrower than 176 are centered on x 96 and wider ones start at x 8; the bottom
        // edge is fixed at y 287. Width 100 gives x 46.
        int portraitX = GameState2.players[playerIndex].boxWidth < 176
                ? (96 - GameState2.players[playerIndex].boxWidth / 2)
                : 8;
        Graphics.drawTextureRegionAt(GameState2.players[playerIndex].bodyTexture, portraitX, 287 - GameState2.players[playerIndex].boxHeight,
                GameState2.players[playerIndex].boxWidth, GameState2.players[playerIndex].boxHeight, 0, 0);

        // Rows in order: max HP, max MP, then scoreA 0 through 5, each 23 pixels below the last.
        Graphics.drawShortText(218, 93, "最大ＨＰ", 0xffff80);
        // A negative difference shows as 0, so a lost stat looks the same as an unchanged one.
        int hpGain = GameState2.players[playerIndex].maxHp - baseStats.maxHp;
        if (hpGain < 0) hpGain = 0;
        // Style 4 marks a gain and style 5 no gain.
        Graphics.drawNumber(334, 99, hpGain, hpGain > 0 ? 4 : 5, 23, 100);

        Graphics.drawShortText(218, 116, "最大ＭＰ", 0xc0ffc0);
        int mpGain = GameState2.players[playerIndex].spMax - baseStats.spMax;
        if (mpGain < 0) mpGain = 0;
        Graphics.drawNumber(334, 122, mpGain, mpGain > 0 ? 4 : 5, 23, 100);

        Graphics.drawShortText(218, 144, "物理攻撃", 0xffffff);
        // scoreA[0] to scoreA[5] feed the six labeled rows in order.
        int attackGain = GameState2.players[playerIndex].scoreA[0] - baseStats.scoreA[0];
        if (attackGain < 0) attackGain = 0;
        Graphics.drawNumber(334, 150, attackGain, attackGain > 0 ? 4 : 5, 23, 100);

        Graphics.drawShortText(218, 167, "物理防御", 0xffffff);
        int defenseGain = GameState2.players[playerIndex].scoreA[1] - baseStats.scoreA[1];
        if (defenseGain < 0) defenseGain = 0;
        Graphics.drawNumber(334, 173, defenseGain, defenseGain > 0 ? 4 : 5, 23, 100);

        Graphics.drawShortText(218, 190, "知　力", 0xffffff);
        int intelligenceGain = GameState2.players[playerIndex].scoreA[2] - baseStats.scoreA[2];
        if (intelligenceGain < 0) intelligenceGain = 0;
        Graphics.drawNumber(334, 196, intelligenceGain, intelligenceGain > 0 ? 4 : 5, 23, 100);

        Graphics.drawShortText(218, 213, "魔法抵抗", 0xffffff);
        int resistanceGain = GameState2.players[playerIndex].scoreA[3] - baseStats.scoreA[3];
        if (resistanceGain < 0) resistanceGain = 0;
        Graphics.drawNumber(334, 219, resistanceGain, resistanceGain > 0 ? 4 : 5, 23, 100);

        Graphics.drawShortText(218, 236, "素早さ", 0xffffff);
        int speedGain = GameState2.players[playerIndex].scoreA[4] - baseStats.scoreA[4];
        if (speedGain < 0) speedGain = 0;
        Graphics.drawNumber(334, 242, speedGain, speedGain > 0 ? 4 : 5, 23, 100);

        Graphics.drawShortText(218, 259, "体　力", 0xffffff);
        int staminaGain = GameState2.players[playerIndex].scoreA[5] - baseStats.scoreA[5];
        if (staminaGain < 0) staminaGain = 0;
        Graphics.drawNumber(334, 265, staminaGain, staminaGain > 0 ? 4 : 5, 23, 100);
    }

    /**
     * Display event messages on screen.
     */
    public static void drawEventMessages() {
        // Three messages fit, at y 10, 33 and 56.
        int maxMessages = 3;
        int yOffset = 10;

        // scroll the oldest message out once four are pending
        if (eventCount >= 4 && displayState == 0) {
            // Moves rows 1-15 up one place; rows 16-19 are left as they are.
            for (int i = 0; i < 15; i++) {
                for (int j = 0; j < 4; j++) {
                    eventQueue[i][j] = eventQueue[i + 1][j];
                }
            }
            // The dropped message no longer counts, and the slide starts now.
            eventCount--;
            displayState = 1;
            displayStartTime = GameState2.now();
        }

        if (displayState == 1) {
            // Elapsed time is clamped to 160, so a long pause between frames ends the slide at
            // once.
            int elapsedTime = (int) (GameState2.now() - displayStartTime);
            if (elapsedTime > 160) {
                elapsedTime = 160;
            }

            // Slides from 33 down to 10: 0 elapsed gives 160 × 23 / 160 + 10 = 33, 80 gives 1840 /
            // 160 = 11, plus 10 = 21, and 160 gives 10.
            yOffset = (160 - elapsedTime) * 23 / 160 + 10;

            if (elapsedTime >= 160) {
                yOffset = 10;
                maxMessages = 3;
                displayState = 0;
            } else {
                // While sliding only two messages are drawn, so the third does not enter until the
                // slide ends.
                maxMessages = 2;
            }
        }

        // Entries past eventCount are all zero after clearEvents, and type 0 draws nothing.
        for (int i = 0; i < maxMessages; i++) {
            int type = eventQueue[i][1];
            int target = eventQueue[i][2];
            int event = eventQueue[i][3];

            // The value drawName returns, plus 14 and a gap of 6 or 8, sets where the phrase after
            // the name starts.
            switch (eventQueue[i][0]) {
                // Value 0 shows the attack phrase and any other value the counterattack phrase.
                case 1:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 8 + 14,
                                                  yOffset, event == 0 ? "の攻撃" : "の反撃！", 0xffffff);
                    break;

                // Damage amount is shown as an absolute value with style 1; the 28 step moves past
                // the particle before the number.
                case 2: {
                    int xPos;
                    if (type == 0) {
                        xPos = GameState2.players[target].drawName(14, yOffset, 11) + 8 + 14;
                    } else {
                        xPos = fighters[target].drawName(14, yOffset, 12) + 8 + 14;
                    }

                    // Math.abs makes negative values show the same as positive ones.
                    int damage = Math.abs(event);
                    Graphics.drawShortText(xPos, yOffset, "に", 0xffffff);
                    xPos += 28;

                    xPos += Graphics.drawText(xPos, yOffset + 6, damage + "", 1);
                    xPos += 8;

                    Graphics.drawShortText(xPos, yOffset, "のダメージ！", 0xffffff);
                    break;
                }

                // Side 1 gets the defeated-by-us phrase and any other side the fell phrase; the
                // name lookup uses side 0 for a party member.
                case 3: {
                    int actorX;
                    if (type == 0) {
                        actorX = GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14;
                    } else {
                        actorX = fighters[target].drawName(14, yOffset, 12) + 6 + 14;
                    }

                    // Side 1 means a fighter, so this is the enemy-down message.
                    if (type == 1) {
                        Graphics.drawShortText(actorX, yOffset, "を倒した！", 0xffffff);
                    } else {
                        Graphics.drawShortText(actorX, yOffset, "は力尽きた…", 0xffffff);
                    }
                    break;
                }

                case 4:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 6 + 14,
                                                  yOffset, "は身を守っている…", 0xffffff);
                    break;

                case 5:
                    Graphics.drawShortText(14, yOffset, "ＭＩＳＳ！ダメージを与えられない！", 0xffffff);
                    break;

                case 6:
                    Graphics.drawShortText(14, yOffset, "しかし何も起こらなかった…", 0xffffff);
                    break;

                // Value is a skill slot; the skill state stored in that slot of the named unit
                // indexes SpellTable.names.
                case 7: {
                    int skillX;
                    if (type == 0) {
                        skillX = GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14;
                    } else {
                        skillX = fighters[target].drawName(14, yOffset, 12) + 6 + 14;
                    }
                    Graphics.drawShortText(skillX, yOffset, "は", 0xffffff);
                    skillX += 24;

                    // The slot's state is read at draw time, so a slot whose skill changes before
                    // drawing shows the new name.
                    short skillId = (type == 0) ? GameState2.players[target].tiles[event].state :
                                  fighters[target].tiles[event].state;

                    Graphics.drawLabel(skillX, yOffset, SpellTable.names[skillId], 0xa0ffa0, 0x106010);
                    Graphics.drawShortText(GameState2.measureText(SpellTable.names[skillId]) + 6 + skillX, yOffset, "を唱えた！", 0xffffff);
                    break;
                }

                // Value indexes GameTextData.texts; bit 0 of column 5 in intTable picks the thrown
                // phrase over the used phrase.
                case 8: {
                    int itemX;
                    if (type == 0) {
                        itemX = GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14;
                    } else {
                        itemX = fighters[target].drawName(14, yOffset, 12) + 6 + 14;
                    }
                    Graphics.drawShortText(itemX, yOffset, "は", 0xffffff);
                    itemX += 24;

                    Graphics.drawLabel(itemX, yOffset, GameTextData.texts[event], 0xb0ffb0, 0x90);
                    itemX += (GameState2.measureText(GameTextData.texts[event]) + 6);

                    // intTable row is the same item index as the name.
                    if ((GameTextData.intTable[event][5] & 1) != 0) {
                        Graphics.drawShortText(itemX, yOffset, "を投げつけた！", 0xffffff);
                    } else {
                        Graphics.drawShortText(itemX, yOffset, "を使った", 0xffffff);
                    }
                    break;
                }

                // Same layout as type 2 with the critical-hit phrase.
                case 9: {
                    int hpX;
                    if (type == 0) {
                        hpX = GameState2.players[target].drawName(14, yOffset, 11) + 8 + 14;
                    } else {
                        hpX = fighters[target].drawName(14, yOffset, 12) + 8 + 14;
                    }

                    int hpDamage = Math.abs(event);
                    Graphics.drawShortText(hpX, yOffset, "に", 0xffffff);
                    hpX += 28;

                    hpX += Graphics.drawText(hpX, yOffset + 6, hpDamage + "", 1);
                    hpX += 8;

                    Graphics.drawShortText(hpX, yOffset, "のｸﾘﾃｨｶﾙﾋｯﾄ！", 0xffffff);
                    break;
                }

                case 10:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 6 + 14,
                                                  yOffset, "は攻撃を防いだ！", 0xffffff);
                    break;

                // HP recovery: values of 9000 or more show the fully recovered text instead of a
                // number; types 15 and 48 use the same rule.
                case 11: {
                    int htX;
                    if (type == 0) {
                        htX = GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14;
                    } else {
                        htX = fighters[target].drawName(14, yOffset, 12) + 6 + 14;
                    }

                    // The 9000 test stands for a full recovery, so a real heal of 9000 or more
                    // also shows as full.
                    if (event >= 9000) {
                        Graphics.drawShortText(htX, yOffset, "のＨＰが完全に回復した！", 0xffffff);
                    } else {
                        Graphics.drawShortText(htX, yOffset, "のＨＰが", 0xffffff);
                        // 96 is the width reserved for the lead phrase before the number.
                        htX += 96;

                        int recovery = event;
                        htX += Graphics.drawText(htX, yOffset + 6, recovery + "", 4);
                        htX += 8;

                        Graphics.drawShortText(htX, yOffset, "ﾎﾟｲﾝﾄ回復！", 0xffffff);
                    }
                    break;
                }

                case 12:
                    Graphics.drawShortText(14, yOffset, "しかし魔法は封じられている！", 0xff8080);
                    break;

                case 13:
                    Graphics.drawShortText(14, yOffset, "しかしＭＰが足りない！", 0xff8080);
                    break;

                case 14:
                    Graphics.drawShortText(14, yOffset, "しかし何も起こらなかった･･･", 0xff8080);
                    break;

                case 15: {
                    int mpX;
                    if (type == 0) {
                        mpX = GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14;
                    } else {
                        mpX = fighters[target].drawName(14, yOffset, 12) + 6 + 14;
                    }

                    if (event >= 9000) {
                        Graphics.drawShortText(mpX, yOffset, "のＭＰが完全に回復した！", 0xffffff);
                    } else {
                        Graphics.drawShortText(mpX, yOffset, "のＭＰが", 0xffffff);
                        mpX += 96;

                        int recovery = event;
                        mpX += Graphics.drawText(mpX, yOffset + 6, recovery + "", 4);
                        mpX += 8;

                        Graphics.drawShortText(mpX, yOffset, "ﾎﾟｲﾝﾄ回復！", 0xffffff);
                    }
                    break;
                }

                case 16:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 6 + 14,
                                                  yOffset, "が復活した！", 0xffffff);
                    break;

                case 17:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 8 + 14,
                                                  yOffset, "は噛み付いた！", 0xffffff);
                    break;

                case 18:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 8 + 14,
                                                  yOffset, "は感電した！", 0xffffff);
                    break;

                case 19:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 8 + 14,
                                                  yOffset, "は猛毒に冒された！", 0xffffff);
                    break;

                case 20:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 8 + 14,
                                                  yOffset, "は呪われた！", 0xffffff);
                    break;

                case 21:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 8 + 14,
                                                  yOffset, "の猛毒が治癒した！", 0xffffff);
                    break;

                case 22:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 8 + 14,
                                                  yOffset, "の呪縛が解けた！", 0xffffff);
                    break;

                case 23:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 8 + 14,
                                                  yOffset, "の状態異常が全て治癒した！", 0xffffff);
                    break;

                // side is the party slot and index picks messageStrings[index + 70]; value 1 shows
                // the gain text and any other value the no-effect text.
                case 24: {
                    int skillLearnX = GameState2.players[type].drawName(14, yOffset, 11) + 6 + 14;
                    Graphics.drawShortText(skillLearnX, yOffset, "の", 0xffffff);
                    skillLearnX += 25;

                    // The width of that string plus 8 places the closing phrase.
                    Graphics.drawShortText(skillLearnX, yOffset, PartyData.messageStrings[target + 70], 0xffff70);
                    skillLearnX += (GameState2.measureText(PartyData.messageStrings[target + 70]) + 8);

                    // Only exactly 1 shows the gain.
                    if (event == 1) {
                        Graphics.drawShortText(skillLearnX, yOffset, "が 1 ﾎﾟｲﾝﾄ上昇！", 0xffffff);
                    } else {
                        Graphics.drawShortText(skillLearnX, yOffset, "に効果は無かった･･･", 0xffffff);
                    }
                    break;
                }

                case 25: {
                    int hpDrainX;
                    if (type == 0) {
                        hpDrainX = GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14;
                    } else {
                        hpDrainX = fighters[target].drawName(14, yOffset, 12) + 6 + 14;
                    }

                    int drainAmount = Math.abs(event);
                    Graphics.drawShortText(hpDrainX, yOffset, "のＨＰを", 0xffffff);
                    hpDrainX += 96;

                    hpDrainX += Graphics.drawText(hpDrainX, yOffset + 6, drainAmount + "", 4);
                    hpDrainX += 8;

                    Graphics.drawShortText(hpDrainX, yOffset, "ﾎﾟｲﾝﾄ吸収した！", 0xffffff);
                    break;
                }

                case 26: {
                    int mpDrainX;
                    if (type == 0) {
                        mpDrainX = GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14;
                    } else {
                        mpDrainX = fighters[target].drawName(14, yOffset, 12) + 6 + 14;
                    }

                    int mpDrain = Math.abs(event);
                    Graphics.drawShortText(mpDrainX, yOffset, "のＭＰを", 0xffffff);
                    mpDrainX += 96;

                    mpDrainX += Graphics.drawText(mpDrainX, yOffset + 6, mpDrain + "", 4);
                    mpDrainX += 8;

                    Graphics.drawShortText(mpDrainX, yOffset, "ﾎﾟｲﾝﾄ吸収した！", 0xffffff);
                    break;
                }

                case 27:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 8 + 14,
                                                  yOffset, "の魂は冥界へ誘われた･･･", 0xffffff);
                    break;

                case 28:
                    Graphics.drawShortText(14, yOffset, "周囲が明るく照らし出された！", 0xffffff);
                    break;

                case 29:
                    Graphics.drawShortText(14, yOffset, "しかし特に効果が無かった･･･", 0xffffff);
                    break;

                case 30:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 8 + 14,
                                                  yOffset, "は身を守っている･･･", 0xffffff);
                    break;

                // Raise message: value 0-3 names messageStrings[value + 70], 4 uses fixed text, 6
                // names messageStrings[20] and 7 messageStrings[81]; any other value draws only
                // the name.
                case 31: {
                    int raiseX;
                    if (type == 0) {
                        raiseX = GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14;
                    } else {
                        raiseX = fighters[target].drawName(14, yOffset, 12) + 8 + 14;
                    }

                    // Values 0-3 share the stat names of type 24.
                    if (event <= 3) {
                        Graphics.drawShortText(raiseX, yOffset, "の", 0xffffff);
                        raiseX += 24;
                        Graphics.drawShortText(raiseX, yOffset, PartyData.messageStrings[event + 70], 0xb0ffb0);
                        Graphics.drawShortText(raiseX + (GameState2.measureText(PartyData.messageStrings[event + 70]) + 8),
                                                      yOffset, "が高まった！", 0xffffff);
                    } else if (event == 4) {
                        Graphics.drawShortText(raiseX, yOffset, "は物理攻撃の鬼と化した！", 0xffffff);
                    } else if (event == 6) {
                        Graphics.drawShortText(raiseX, yOffset, "の", 0xffffff);
                        raiseX += 24;
                        Graphics.drawShortText(raiseX, yOffset, PartyData.messageStrings[20], 0xb0ffb0);
                        Graphics.drawShortText(raiseX + (GameState2.measureText(PartyData.messageStrings[20]) + 8),
                                                      yOffset, "が高まった！", 0xffffff);
                    } else if (event == 7) {
                        Graphics.drawShortText(raiseX, yOffset, "の", 0xffffff);
                        raiseX += 24;
                        Graphics.drawShortText(raiseX, yOffset, PartyData.messageStrings[81], 0xb0ffb0);
                        Graphics.drawShortText(raiseX + (GameState2.measureText(PartyData.messageStrings[81]) + 8),
                                                      yOffset, "が高まった！", 0xffffff);
                    }
                    break;
                }

                case 32:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 8 + 14,
                                                  yOffset, "の能力値が元に戻った･･･", 0xffffff);
                    break;

                case 33:
                    Graphics.drawShortText(14, yOffset, "魔物たちの気配が弱まった！", 0xffffff);
                    break;

                case 34:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 8 + 14,
                                                  yOffset, "は必殺の構えを取った！", 0xffffff);
                    break;

                case 35:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 8 + 14,
                                                  yOffset, "の前に魔防幕が現れた！", 0xffffff);
                    break;

                case 36:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 8 + 14,
                                                  yOffset, "への魔法を、魔防幕が防御！", 0xffffff);
                    break;

                case 37:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 8 + 14,
                                                  yOffset, "の予定行動が無効化！", 0xffffff);
                    break;

                // Types 38, 39, 41 and 44 read side as a fighter slot directly.
                case 38:
                    Graphics.drawShortText(fighters[type].drawName(14, yOffset, 12) + 8 + 14, yOffset, "は逃げ出した･･･", 0xffffff);
                    break;

                case 39:
                    Graphics.drawShortText(fighters[type].drawName(14, yOffset, 12) + 8 + 14, yOffset, "は仲間を呼んだ", 0xffffff);
                    break;

                case 40:
                    Graphics.drawShortText(14, yOffset, "しかし仲間は現れなかった･･･", 0xffffff);
                    break;

                case 41:
                    Graphics.drawShortText(fighters[type].drawName(14, yOffset, 12) + 8 + 14, yOffset, "が現れた！", 0xffffff);
                    break;

                case 42:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 8 + 14,
                                                  yOffset, "の魔法を封じた！", 0xffffff);
                    break;

                case 43:
                    Graphics.drawShortText(14, yOffset, "しかし逃走に失敗！！", 0xffffff);
                    break;

                case 44:
                    Graphics.drawShortText(fighters[type].drawName(14, yOffset, 12) + 8 + 14, yOffset, "を魅了した！", 0xffffff);
                    break;

                case 45:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 8 + 14,
                                                  yOffset, "の急所を射抜いた！", 0xffffff);
                    break;

                case 46:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 6 + 14,
                                                  yOffset, "は攻撃を無効化した！", 0xffffff);
                    break;

                case 47:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 6 + 14,
                                                  yOffset, "の状態が素に戻った！", 0xffffff);
                    break;

                case 48: {
                    int hpMpX;
                    if (type == 0) {
                        hpMpX = GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14;
                    } else {
                        hpMpX = fighters[target].drawName(14, yOffset, 12) + 6 + 14;
                    }

                    if (event >= 9000) {
                        Graphics.drawShortText(hpMpX, yOffset, "のHPとMPが完全に回復！", 0xffffff);
                    } else {
                        Graphics.drawShortText(hpMpX, yOffset, "のHPとMPが", 0xffffff);
                        hpMpX += 118;

                        int recovery = event;
                        hpMpX += Graphics.drawText(hpMpX, yOffset + 6, recovery + "", 4);
                        hpMpX += 8;

                        Graphics.drawShortText(hpMpX, yOffset, "ﾎﾟｲﾝﾄ回復！", 0xffffff);
                    }
                    break;
                }

                case 49:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 6 + 14,
                                                  yOffset, "は幻影に怯えた･･･！", 0xffffff);
                    break;

                // side is the party slot and index picks GameTextData.labels; the phrase reports a
                // one-point proficiency rise.
                case 50: {
                    int expX = GameState2.players[type].drawName(14, yOffset, 11) + 6 + 14;
                    Graphics.drawShortText(expX, yOffset, "の", 0xffffff);
                    expX += 24;

                    Graphics.drawShortText(expX, yOffset, GameTextData.labels[target], 0xb0ffb0);
                    expX += (GameState2.measureText(GameTextData.labels[target]) + 8);

                    Graphics.drawShortText(expX, yOffset, "熟練度が１上昇！", 0xffffff);
                    break;
                }

                // MP loss shown as an absolute value with style 1.
                case 51: {
                    int damageX;
                    if (type == 0) {
                        damageX = GameState2.players[target].drawName(14, yOffset, 11) + 8 + 14;
                    } else {
                        damageX = fighters[target].drawName(14, yOffset, 12) + 8 + 14;
                    }

                    int statDamage = Math.abs(event);
                    Graphics.drawShortText(damageX, yOffset, "のＭＰが", 0xffffff);
                    damageX += 96;

                    damageX += Graphics.drawText(damageX, yOffset + 6, statDamage + "", 1);
                    damageX += 8;

                    Graphics.drawShortText(damageX, yOffset, "減少！", 0xffffff);
                    break;
                }

                case 52:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 6 + 14,
                                                  yOffset, "の状態が変化した！", 0xffffff);
                    break;

                case 53:
                    Graphics.drawShortText(type == 0 ? GameState2.players[target].drawName(14, yOffset, 11) + 6 + 14 :
                                                               fighters[target].drawName(14, yOffset, 12) + 6 + 14,
                                                  yOffset, "の ｻｸﾘﾌｧｲｼｽ が砕けた！", 0xffffff);
                    break;

                default:
                    break;
            }
            // Each message line sits 23 pixels below the previous one.
            yOffset += 23;
        }
    }

    /**
     * Draws proficiency values, highlighting those above baseStats.
     */
    public static void drawItemStats(int playerIndex) {
        // Same panel and portrait placement as drawStatComparison, then the member's class icon
        // and name.
        Graphics.drawPanelFrame(-2.0F, 84.0F, 424.0F, 208.0F, 301, 0.85F);

        int portraitX = GameState2.players[playerIndex].boxWidth < 176
                ? (96 - GameState2.players[playerIndex].boxWidth / 2)
                : 8;
        Graphics.drawTextureRegionAt(GameState2.players[playerIndex].bodyTexture, portraitX, 287 - GameState2.players[playerIndex].boxHeight,
                GameState2.players[playerIndex].boxWidth, GameState2.players[playerIndex].boxHeight, 0, 0);

        Graphics.drawSmallIcon(20, 100, GameState2.players[playerIndex].classId);
        GameState2.players[playerIndex].drawName(50, 100, GameState2.players[playerIndex].classId + 7);

        for (int i = 0; i < 8; i++) {
            // Each of the eight equipSlots values is compared with baseStats; only a strictly
            // higher value counts as a gain.
            int diff = GameState2.players[playerIndex].equipSlots[i] - baseStats.equipSlots[i];

            // Gain rows get a highlight bar whose alpha moves with GameState2.alphas[2], between
            // 0.75 and 0.90 if that value is between 0 and 1; alpha is reset to 255 afterwards.
            if (diff > 0) {
                Graphics.setAlpha(GameState2.alphas[2] * 0.15F + 0.75F);
                Graphics.drawSplitRect(240.0F, i * 23 + 94, 136.0F, 25.0F,
                        0.15F, 0.28F, 0.45F, 0.35F, 0.55F, 0.75F);
                Graphics.setAlpha(255);
            }

            // 0x10000 is full tint; unchanged rows draw at 0x7000, about 0.44 of full, so they
            // look dimmed.
            if (diff > 0) {
                Graphics.setTintFixed(0x10000, 0x10000, 0x10000);
            } else {
                Graphics.setTintFixed(0x7000, 0x7000, 0x7000);
            }
            Graphics.drawSmallIcon(250, i * 23 + 95, i + 21);
            // Label and number colors follow the same gain test.
            Graphics.drawShortText(280, i * 23 + 95, GameTextData.labels[i], diff > 0 ? 0xffffff : 0x707070);
            Graphics.drawNumber(334, i * 23 + 100, GameState2.players[playerIndex].equipSlots[i], diff > 0 ? 4 : 5, 2, 100);
        }

        // Restores full tint so later drawing is not dimmed.
        Graphics.setTintFixed(0x10000, 0x10000, 0x10000);
    }

    /**
     * Draws the skills that were replaced, old name next to the new one.
     */
    public static void drawLearnList(int playerIndex) {
        // Five bands of 30 pixels from y 130: rows at 130, 190 and 250 at 0.5 black, rows at 160
        // and 220 at 0.15, alternating.
        Graphics.drawPanelFrame(-2.0F, 84.0F, 424.0F, 208.0F, 303, 1.0F);

        Graphics.drawSmallIcon(20, 99, GameState2.players[playerIndex].classId);
        GameState2.players[playerIndex].drawName(50, 98, GameState2.players[playerIndex].classId + 7);

        for (int i = 0; i < 3; i++) {
            Graphics.fillRectBlack(2.0F, i * 60 + 130, 416.0F, 30.0F, 0.5F);
        }
        for (int i = 0; i < 2; i++) {
            Graphics.fillRectBlack(2.0F, i * 60 + 130 + 30, 416.0F, 30.0F, 0.15F);
        }

        int yPos = 0;
        // Lists every one of 12 slots whose skill id differs from baseStats, packed from the top,
        // old name in grey and new name in green; unlike drawNewSkills it has no five-row stop.
        for (int i = 0; i < 12; i++) {
            short baseState = baseStats.tiles[i].state;
            short currentState = GameState2.players[playerIndex].tiles[i].state;

            // A slot counts as replaced when its state differs, including a change from or to 0.
            if (baseState != currentState) {
                Graphics.drawShortText(10, yPos * 30 + 133, SpellTable.names[baseState], 0x707070);
                Graphics.drawText2(144, yPos * 30 + 138, ">", 4, 100);
                Graphics.drawShortText(170, yPos * 30 + 133, SpellTable.names[currentState], 0xd0ffd0);
                Graphics.drawText2(290, yPos * 30 + 138, "LEVEL", 5, 50);
                // The level shown here is the constant 1, and the MP figure is the slot's counter.
                Graphics.drawNumber(334, yPos * 30 + 136, 1, 0, 1, 63);

                // Draw MP bar
                Graphics.drawSplitRect(290.0F, yPos * 30 + 148, 54.0F, 6.0F,
                        0.25F, 0.25F, 0.1F, 0.35F, 0.35F, 0.15F);
                // tiles[i].counter is drawn next to the MP label.
                Graphics.drawNumber(361, yPos * 30 + 143, GameState2.players[playerIndex].tiles[i].counter, 0, 3, 63);
                Graphics.drawText2(396, yPos * 30 + 145, "MP", 3, 50);

                yPos++;
            }
        }
    }

    /**
     * Hands out battle rewards and growth, and advances per-battle counters.
     * Returns whether any enemy took part.
     */
    public static boolean processTurnEnd() {
        // Totals are reset each call, so calling this twice counts the same fighters twice into
        // GameState2.level.
        totalExpGain = 0;
        int maxLevel = 0;
        int aliveEnemyCount = 0;
        int totalLevelSum = 0;

        // Only fighter slots 0-11 are counted here. Every slot with a unit (id > 0) counts,
        // whatever its HP. Each one also increments GameState2.level and, for ids 12-399, sets its
        // flag through setHitFlag.
        for (int i = 0; i < 12; i++) {
            // A unit (id > 0) is enough; defeated fighters count too.
            if (fighters[i].turnState > 0) {
                totalExpGain += fighters[i].expNext;
                GameState2.level++;
                aliveEnemyCount++;
                totalLevelSum += fighters[i].expTotal;

                // maxLevel, the strongest fighter's level, drives the reward bands and the level
                // bonuses below.
                if (fighters[i].level > maxLevel) {
                    maxLevel = fighters[i].level;
                }

                // setHitFlag is only called for ids 12-399.
                if (fighters[i].turnState >= 12 && fighters[i].turnState <= 399) {
                    StageRenderer.setHitFlag(fighters[i].turnState);
                }
            }
        }

        // expPerEnemy is a quarter of the summed expTotal. It only feeds companions with slotAux[5]
        // 433-436.
        int expPerEnemy = totalLevelSum / 4;
        // Counts present, living members 0-3 other than slotAux[5] 437 to divide the reward.
        int livingPlayers = 0;

        // Members with slotAux[5] == 437 do not count toward the split, and they later get 0 points.
        for (int i = 0; i < 4; i++) {
            if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 && GameState2.players[i].slotAux[5] != 437) {
                livingPlayers++;
            }
        }

        // With no qualifying member the divisor becomes 1 instead of 0.
        if (livingPlayers == 0) {
            livingPlayers = 1;
        }

        // Division rounded up: a sum of 100 over 3 members gives 33 remainder 1, so 34 each.
        int expPerPlayer = totalLevelSum / livingPlayers;
        if (totalLevelSum % livingPlayers > 0) {
            expPerPlayer++;
        }

        // A positive sum already yields at least 1 after rounding up, so only a negative sum
        // reaches this.
        if (expPerPlayer <= 0 && totalLevelSum != 0) {
            expPerPlayer = 1;
        }

        for (int i = 0; i < 12; i++) {
            // Eligible members are present, alive and have frontRow != 1. They must also be
            // either a party slot 0-3 or a companion with slotAux[5] 433-436.
            if (!(GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0 && GameState2.players[i].frontRow != 1
                    && (GameState2.players[i].slotAux[5] >= 433 && GameState2.players[i].slotAux[5] <= 436 || i < 4))) {
                // Members who are not eligible get 0 and no growth at all.
                rewardPoints[i] = 0;
                continue;
            }

            // Start from the even share, then adjust by the level gap.
            rewardPoints[i] = expPerPlayer;

            int expModifierPrimary = 0;
            int expModifierSecondary = 0;
            int levelDifferenceBonus = 0;

            // Bands compare maxLevel with this member's level. E.g. level 20 against 45: 45 > 44
            // so a fifth is added, 34 becomes 34 + 6 = 40, and the modifiers are 4, 8 and 10 for
            // the three slotAux bonuses below.
            if (maxLevel > GameState2.players[i].level + 48) {
                rewardPoints[i] += rewardPoints[i] / 3;
                expModifierPrimary = 10;
                expModifierSecondary = 20;
                levelDifferenceBonus = 20;
            } else if (maxLevel > GameState2.players[i].level + 32) {
                rewardPoints[i] += rewardPoints[i] / 4;
                expModifierPrimary = 7;
                expModifierSecondary = 13;
                levelDifferenceBonus = 15;
            } else if (maxLevel > GameState2.players[i].level + 24) {
                rewardPoints[i] += rewardPoints[i] / 5;
                expModifierPrimary = 4;
                expModifierSecondary = 8;
                levelDifferenceBonus = 10;
            } else if (maxLevel > GameState2.players[i].level + 18) {
                rewardPoints[i] += rewardPoints[i] / 7;
                expModifierPrimary = 2;
                expModifierSecondary = 4;
                levelDifferenceBonus = 6;
            } else if (maxLevel > GameState2.players[i].level + 12) {
                rewardPoints[i] += rewardPoints[i] / 8;
                expModifierPrimary = 0;
                expModifierSecondary = 0;
                levelDifferenceBonus = 0;
            } else if (maxLevel < GameState2.players[i].level - 20) {
                rewardPoints[i] -= rewardPoints[i] / 2;
                expModifierPrimary = -30;
                expModifierSecondary = -35;
                levelDifferenceBonus = -50;
            } else if (maxLevel < GameState2.players[i].level - 10) {
                rewardPoints[i] -= rewardPoints[i] / 3;
                expModifierPrimary = -18;
                expModifierSecondary = -25;
                levelDifferenceBonus = -35;
            } else if (maxLevel < GameState2.players[i].level) {
                rewardPoints[i] -= rewardPoints[i] / 4;
                expModifierPrimary = -10;
                expModifierSecondary = -12;
                levelDifferenceBonus = -20;
            }

            int specialBonus = 0;

            // slotAux[5] 430 adds (primary modifier + 35)%: with 40 points and a modifier of 4
            // that is 40 × 39 / 100 = 15, giving 55. 431 and 432 use the other two modifiers with
            // base 50% and 80%.
            if (GameState2.players[i].slotAux[5] == 430) {
                rewardPoints[i] += rewardPoints[i] * (expModifierPrimary + 35) / 100;
                specialBonus = 1;
            }
            if (GameState2.players[i].slotAux[5] == 431) {
                rewardPoints[i] += rewardPoints[i] * (expModifierSecondary + 50) / 100;
                specialBonus = 2;
            }
            if (GameState2.players[i].slotAux[5] == 432) {
                rewardPoints[i] += rewardPoints[i] * (levelDifferenceBonus + 80) / 100;
                specialBonus = 3;
            }
            // Companions (slots 4 and up) with slotAux[5] 433-436 take a capped share of
            // expPerEnemy instead. With 1000: 433 gives 200 capped to 128, 434 gives 250, 435
            // gives 360, 436 gives 480.
            if (i >= 4 && GameState2.players[i].slotAux[5] == 433) {
                rewardPoints[i] = expPerEnemy / 5;
                if (rewardPoints[i] > 128) rewardPoints[i] = 128;
                specialBonus = 10;
            } else if (i >= 4 && GameState2.players[i].slotAux[5] == 434) {
                rewardPoints[i] = expPerEnemy / 4;
                if (rewardPoints[i] > 512) rewardPoints[i] = 512;
                specialBonus = 11;
            } else if (i >= 4 && GameState2.players[i].slotAux[5] == 435) {
                rewardPoints[i] = expPerEnemy * 36 / 100;
                if (rewardPoints[i] > 1536) rewardPoints[i] = 1536;
                specialBonus = 12;
            } else if (i >= 4 && GameState2.players[i].slotAux[5] == 436) {
                rewardPoints[i] = expPerEnemy * 48 / 100;
                if (rewardPoints[i] > 4096) rewardPoints[i] = 4096;
                specialBonus = 13;
            } else if (i >= 4) {
                rewardPoints[i] = 0;
                specialBonus = 0;
            }

            // Points are capped at 499999.
            if (rewardPoints[i] > 499999) {
                rewardPoints[i] = 499999;
            }

            // A result of 0 or less becomes 1 while the share was positive, so an eligible member
            // never ends at 0 unless the share itself was 0.
            if (rewardPoints[i] <= 0) {
                rewardPoints[i] = (expPerPlayer <= 0) ? 0 : 1;
            }

            // slotAux[5] 437 zeroes the points even after that floor.
            if (GameState2.players[i].slotAux[5] == 437) {
                rewardPoints[i] = 0;
            }

            // Growth points are only given when the share was positive.
            if (expPerPlayer > 0) {
                int pointGain = 0;

                // Base growth: 1 for 433 and 434 companions, 2 for 435 and 436, and for members
                // 0-3 the number of enemies plus 2 capped at 5, so 2 enemies give 4.
                if (specialBonus == 10) {
                    pointGain = 1;
                } else if (specialBonus == 11) {
                    pointGain = 1;
                } else if (specialBonus == 12) {
                    pointGain = 2;
                } else if (specialBonus == 13) {
                    pointGain = 2;
                } else if (i <= 3) {
                    pointGain = aliveEnemyCount + 2;
                    if (pointGain > 5) pointGain = 5;
                }

                if (pointGain > 0) {
                    // critBonus is added, then 1, 2 or 3 for specialBonus 1, 2 or 3, and the total
                    // is capped at 12 before the story bonus.
                    pointGain += GameState2.players[i].critBonus;

                    if (specialBonus == 1) pointGain++;
                    if (specialBonus == 2) pointGain += 2;
                    if (specialBonus == 3) pointGain += 3;

                    // The cap of 12 applies only to this point; the critBonus, mood and slotAux
                    // bonuses below can take the total higher.
                    if (pointGain > 12) {
                        pointGain = 12;
                    }

                    // Story battles add one point for party members (specialBonus 0-3) only.
                    if (BattleController.storyFlag != 0 && specialBonus <= 3) {
                        pointGain++;
                    }

                    // With critBonus above 0, the strongest enemy adds 0-8 by level band; maxLevel
                    // 90 adds 5.
                    if (GameState2.players[i].critBonus > 0) {
                        int criticalBonus = 0;

                        if (maxLevel >= 160) {
                            criticalBonus = 8;
                        } else if (maxLevel >= 130) {
                            criticalBonus = 7;
                        } else if (maxLevel >= 100) {
                            criticalBonus = 6;
                        } else if (maxLevel >= 85) {
                            criticalBonus = 5;
                        } else if (maxLevel >= 65) {
                            criticalBonus = 4;
                        } else if (maxLevel >= 55) {
                            criticalBonus = 3;
                        } else if (maxLevel >= 45) {
                            criticalBonus = 2;
                        } else if (maxLevel >= 35) {
                            // At 35-44 the bonus alternates 1 and 2 with combo parity, and at
                            // 10-19 it alternates 0 and 1.
                            criticalBonus = GameState2.combo % 2 + 1;
                        } else if (maxLevel >= 20) {
                            criticalBonus = 1;
                        } else if (maxLevel >= 10) {
                            criticalBonus = GameState2.combo % 2;
                        }

                        pointGain += criticalBonus;

                        // mood 0 adds 1, mood 1 adds 1 on even combos, mood 3 subtracts 1 on even
                        // combos, mood 4 subtracts 1, and other moods add nothing.
                        switch (GameState2.players[i].mood) {
                            case 0:
                                pointGain++;
                                break;
                            case 1:
                                if (GameState2.combo % 2 == 0) pointGain++;
                                break;
                            case 3:
                                if (GameState2.combo % 2 == 0) pointGain--;
                                break;
                            case 4:
                                pointGain--;
                                break;
                            default:
                                break;
                        }
                    }

                    // slotAux[5] 453 and 459 add more for party members (specialBonus < 10), and
                    // more again with critBonus, scaled by the member's own level. Otherwise, a
                    // member whose intGrid[slotAux[5]][15] is 50-57 gains 1 when that value minus 50
                    // equals its element.
                    if (GameState2.players[i].slotAux[5] == 453) {
                        // Worked case: critBonus 2, level 60, even combo, specialBonus below 10: 1
                        // + 2 + (2 × 2 + 3 + 0) + 4 = 14 points added on top.
                        pointGain++;

                        if (specialBonus < 10) {
                            pointGain += 2;

                            if (GameState2.players[i].critBonus > 0) {
                                int elementBonus = 0;

                                // critBonus counts twice here, plus 3 and the combo parity.
                                pointGain += GameState2.players[i].critBonus * 2 + 3 + GameState2.combo % 2;

                                if (GameState2.players[i].level >= 128) {
                                    elementBonus = 7;
                                } else if (GameState2.players[i].level >= 80) {
                                    elementBonus = 5;
                                } else if (GameState2.players[i].level >= 55) {
                                    elementBonus = 4;
                                } else if (GameState2.players[i].level >= 40) {
                                    elementBonus = 3;
                                } else if (GameState2.players[i].level >= 20) {
                                    elementBonus = 2;
                                }

                                pointGain += elementBonus;
                            }
                        }
                    } else if (GameState2.players[i].slotAux[5] == 459) {
                        // 459 follows the same shape as 453 with larger steps: 2, then 4, then
                        // critBonus × 2 + 7 plus parity, then 3-10 by level.
                        pointGain += 2;

                        if (specialBonus < 10) {
                            pointGain += 4;

                            if (GameState2.players[i].critBonus > 0) {
                                int elementBonus = 0;

                                pointGain += GameState2.players[i].critBonus * 2 + 7 + GameState2.combo % 2;

                                if (GameState2.players[i].level >= 128) {
                                    elementBonus = 10;
                                } else if (GameState2.players[i].level >= 80) {
                                    elementBonus = 8;
                                } else if (GameState2.players[i].level >= 55) {
                                    elementBonus = 6;
                                } else if (GameState2.players[i].level >= 40) {
                                    elementBonus = 4;
                                } else if (GameState2.players[i].level >= 20) {
                                    elementBonus = 3;
                                }

                                pointGain += elementBonus;
                            }
                        }
                    } else if (GameTextData.intGrid[GameState2.players[i].slotAux[5]][15] >= 50 &&
                             GameTextData.intGrid[GameState2.players[i].slotAux[5]][15] <= 57 &&
                             GameTextData.intGrid[GameState2.players[i].slotAux[5]][15] - 50 == GameState2.players[i].element) {
                        // The matching-element case adds 1, and with critBonus above 0 also
                        // critBonus + 1 plus 0-3 by level.
                        pointGain++;

                        if (GameState2.players[i].critBonus > 0) {
                            int elementBonus = 0;

                            // Level 90 with critBonus 1 gives 1 + 2 + 2 = 5 in this branch.
                            pointGain += GameState2.players[i].critBonus + 1;

                            if (GameState2.players[i].level >= 128) {
                                elementBonus = 3;
                            } else if (GameState2.players[i].level >= 80) {
                                elementBonus = 2;
                            } else if (GameState2.players[i].level >= 30) {
                                elementBonus = 1;
                            }

                            pointGain += elementBonus;
                        }
                    }

                    // The combined gain is passed to addGain once per member.
                    GameState2.players[i].addGain(pointGain);
                }

                // Per-slot gains for 12 slots, computed for party members and for companions with
                // a special bonus.
                for (int k = 0; k < 12; k++) {
                    // The test does not change inside the loop; a companion with specialBonus 0
                    // gets no slot gains.
                    if (specialBonus != 0 || i < 4) {
                        int skillGainEligible = 0;

                        // Base chance by combo count: specialBonus 0 every fifth combo, 1 every
                        // third, 2 and 3 every second, 11 and 12 every eighth, 13 every seventh;
                        // 10 has no entry and gets 0.
                        switch (specialBonus) {
                            case 0:
                                if (GameState2.combo % 5 == 0) skillGainEligible = 1;
                                break;
                            case 1:
                                if (GameState2.combo % 3 == 0) skillGainEligible = 1;
                                break;
                            case 2:
                                if (GameState2.combo % 2 == 0) skillGainEligible = 1;
                                break;
                            case 3:
                                if (GameState2.combo % 2 == 0) skillGainEligible = 1;
                                break;
                            case 11:
                                if (GameState2.combo % 8 == 0) skillGainEligible = 1;
                                break;
                            case 12:
                                if (GameState2.combo % 8 == 0) skillGainEligible = 1;
                                break;
                            case 13:
                                if (GameState2.combo % 7 == 0) skillGainEligible = 1;
                                break;
                            default:
                                break;
                        }

                        // A slot with resist above 0 adds resist + 2 to the base; resist 3 on a
                        // fifth combo gives 3 + 2 + 1 = 6.
                        if (GameState2.players[i].resist[k] > 0) {
                            skillGainEligible = GameState2.players[i].resist[k] + 2 + skillGainEligible;
                        }

                        // specialBonus 1-3 adds resist - (3 - specialBonus) + 1, capped at 2;
                        // resist 1 gives 0 for specialBonus 1 and 2 for specialBonus 3.
                        if (specialBonus > 0 && specialBonus <= 3 && GameState2.players[i].resist[k] > 0) {
                            int resistBonus = GameState2.players[i].resist[k] - (3 - specialBonus) + 1;

                            if (resistBonus > 2) resistBonus = 2;

                            skillGainEligible += resistBonus;
                        }

                        // Capped at 10 before the story, slotAux[0] == 75 and level bonuses, which
                        // can push it higher.
                        if (skillGainEligible > 10) {
                            skillGainEligible = 10;
                        }

                        // Story battles add 1 for party members after the cap.
                        if (BattleController.storyFlag != 0 && specialBonus <= 3) {
                            skillGainEligible++;
                        }

                        // slotAux[0] 75 adds 2 on even combos, for every slot including those with
                        // resist 0.
                        if (GameState2.players[i].slotAux[0] == 75 && GameState2.combo % 2 == 0) {
                            skillGainEligible += 2;
                        }

                        // Slots with resist > 0 add 0-8 from the strongest enemy's level. Members
                        // with slotAux[0] == 75 add 4-8 more from their own level, and mood adds up
                        // to 2.
                        if (GameState2.players[i].resist[k] > 0) {
                            int levelBonus = 0;

                            // maxLevel 90 gives 5 and maxLevel 160 or more gives 7 or 8 by combo
                            // parity.
                            if (maxLevel >= 160) {
                                levelBonus = GameState2.combo % 2 + 7;
                            } else if (maxLevel >= 120) {
                                levelBonus = 7;
                            } else if (maxLevel >= 100) {
                                levelBonus = 6;
                            } else if (maxLevel >= 85) {
                                levelBonus = 5;
                            } else if (maxLevel >= 75) {
                                levelBonus = 4;
                            } else if (maxLevel >= 65) {
                                levelBonus = 3;
                            } else if (maxLevel >= 50) {
                                levelBonus = 2;
                            } else if (maxLevel >= 30) {
                                levelBonus = 1;
                            } else if (maxLevel >= 12) {
                                levelBonus = GameState2.combo % 2;
                            }

                            // slotAux[0] 75 adds 4-8 by the member's own level; level 50 adds 6.
                            if (GameState2.players[i].slotAux[0] == 75) {
                                if (GameState2.players[i].level >= 100) {
                                    levelBonus += 8;
                                } else if (GameState2.players[i].level >= 60) {
                                    levelBonus += 7;
                                } else if (GameState2.players[i].level >= 40) {
                                    levelBonus += 6;
                                } else if (GameState2.players[i].level >= 20) {
                                    levelBonus += 5;
                                } else {
                                    levelBonus += 4;
                                }
                            }

                            // mood 2 and 4 add 1 and 2; moods 1 and 3 depend on combo parity; mood
                            // 0 adds nothing here, unlike the point bonus above.
                            switch (GameState2.players[i].mood) {
                                case 1:
                                    if (GameState2.combo % 2 == 0) levelBonus++;
                                    break;
                                case 2:
                                    levelBonus++;
                                    break;
                                case 3:
                                    if (GameState2.combo % 2 == 0) {
                                        levelBonus += 2;
                                    } else {
                                        levelBonus++;
                                    }
                                    break;
                                case 4:
                                    levelBonus += 2;
                                    break;
                                default:
                                    break;
                            }

                            skillGainEligible += levelBonus;
                        }

                        // Every slot gets a value, so a slot with resist 0 can still receive 0, 1
                        // or 2 from the combo and slotAux[0] steps.
                        GameState2.players[i].setGain(k, skillGainEligible);
                    }
                }
            }
        }

        // Count battles since each drop event and trigger it at its threshold
        for (int i = 0; i < 8; i++) {
            // Only counters already above 0 advance, so a counter at 0 stays idle until something
            // else starts it; each is capped at 20000.
            if (GameState2.dropTimes[i] > 0) {
                GameState2.dropTimes[i]++;
                if (GameState2.dropTimes[i] > 20000) {
                    GameState2.dropTimes[i] = 20000;
                }
            }
        }

        // Each threshold below sets or clears a flag and resets its counter to 0, leaving it idle
        // until restarted. Counter 0 fires at 7 battles and also sets sprite 50's animation and
        // counts.
        if (GameState2.dropTimes[0] >= 7) {
            StageRenderer.setFlag(0x11);
            GameState2.dropTimes[0] = 0;
            GameState2.sprites[50].animId = 83;
            GameState2.sprites[50].countY = 9;
            GameState2.sprites[50].countX = 3;
        }

        // Counter 1 changes sprite 68 from 2 battles on and fires at 24, which sets the sprite a
        // second time.
        if (GameState2.dropTimes[1] >= 2) {
            GameState2.sprites[68].animId = 14;
            GameState2.sprites[68].countY = 61;
            GameState2.sprites[68].countX = 1;

            // On the firing turn both sprite blocks run and the second overwrites the first.
            if (GameState2.dropTimes[1] >= 24) {
                StageRenderer.setFlag(0x52);
                GameState2.dropTimes[1] = 0;
                GameState2.sprites[68].animId = 9;
                GameState2.sprites[68].countY = 56;
                GameState2.sprites[68].countX = 0;
            }
        }

        // Counter 2 fires at 48 and changes sprites 9 and 70 together.
        if (GameState2.dropTimes[2] >= 48) {
            GameState2.sprites[9].animId = 87;
            GameState2.sprites[9].countY = 23;
            GameState2.sprites[9].countX = 1;
            GameState2.sprites[70].animId = 87;
            GameState2.sprites[70].countY = 22;
            GameState2.sprites[70].countX = 0;
            StageRenderer.setFlag(0x5a);
            GameState2.dropTimes[2] = 0;
        }

        // Counter 3 fires at 16 with no sprite change.
        if (GameState2.dropTimes[3] >= 16) {
            StageRenderer.setFlag(0x71);
            GameState2.dropTimes[3] = 0;
        }

        // Counter 4 needs 4 battles and flags[0xf1] at 6 or more; until the flag condition holds
        // it keeps counting.
        if (GameState2.dropTimes[4] >= 4) {
            if (GameState2.flags[0xf1] >= 6) {
                GameState2.dropTimes[4] = 0;
                StageRenderer.setFlag(0x76);
            }
        }

        // Counter 5 clears flag 0xd3 instead of setting one. Counters 6 and 7 only count here.
        if (GameState2.dropTimes[5] >= 20) {
            GameState2.dropTimes[5] = 0;
            StageRenderer.clearFlag(0xd3);
        }

        // Grow table values toward their targets at a rate set by column 13
        for (int i = 0; i < 32; i++) {
            // Rows with column 0 or column 13 at 0 are skipped.
            if (ShopScreen.byteTable[i][0] != 0 && ShopScreen.byteTable[i][13] != 0) {
                int growthMode = 0;

                // Column 13 sets the rate: 1 every 20th combo, 2 every 16th, 3 every 12th, 4 every
                // 8th, 5 every 4th, 6 every 2nd, 8 never, 9 snaps to the targets at once, any
                // other value every 8th.
                switch (ShopScreen.byteTable[i][13]) {
                    case 1: if (GameState2.combo % 20 == 0) growthMode = 1; break;
                    case 2: if (GameState2.combo % 16 == 0) growthMode = 1; break;
                    case 3: if (GameState2.combo % 12 == 0) growthMode = 1; break;
                    case 4: if (GameState2.combo % 8 == 0) growthMode = 1; break;
                    case 5: if (GameState2.combo % 4 == 0) growthMode = 1; break;
                    case 6: if (GameState2.combo % 2 == 0) growthMode = 1; break;
                    case 8: break;
                    // Mode 2 copies the target straight into bigTable, even when that lowers the
                    // value.
                    case 9: growthMode = 2; break;
                    default: if (GameState2.combo % 8 == 0) growthMode = 1;
                }

                // Cells whose target is 0 or 99 are left alone.
                if (growthMode != 0) {
                    for (int k = 0; k < 12; k++) {
                        if (ShopScreen.byteTable[i][k] != 0 && ShopScreen.byteTable[i][k] != 99) {
                            // Mode 1 raises bigTable by 1 only while it is below the target; a
                            // value above the target is left as is.
                            if (growthMode == 1 && ShopScreen.byteTable[i][k] > GameState2.bigTable[i][k]) {
                                GameState2.bigTable[i][k]++;
                            }
                            if (growthMode == 2) {
                                GameState2.bigTable[i][k] = ShopScreen.byteTable[i][k];
                            }
                        }
                    }
                }
            }
        }

        // tilesB values 1-89 count down by one per call, values of 90 or more hold, and negatives
        // are clamped to 0.
        for (int i = 0; i < 64; i++) {
            if (GameState2.tilesB[i] > 0 && GameState2.tilesB[i] < 90) {
                GameState2.tilesB[i]--;
            }
            if (GameState2.tilesB[i] < 0) {
                GameState2.tilesB[i] = 0;
            }
        }

        // Once all six flags 0x1b-0x20 are set, flag 0x21 is set and sprite 5's animId becomes -1;
        // the outer test makes this happen once.
        if (!StageRenderer.isFlagSet(0x21)) {
            int activeFlags = 0;

            for (int i = 0x1b; i <= 0x20; i++) {
                if (StageRenderer.isFlagSet(i)) activeFlags++;
            }

            // All six of the six flags in the range must be set.
            if (activeFlags == 6) {
                StageRenderer.setFlag(0x21);
                GameState2.sprites[5].animId = -1;
            }
        }

        // hintCount drops by one per call but not below 1.
        if (GameState2.hintCount > 1) {
            GameState2.hintCount--;
        }

        // cellAttrs[93] is cleared each call.
        GameState2.cellAttrs[93] = 0;

        // Each of 48 nameBuf entries is rerolled: 1 with a 2-in-5 chance (rolls 0 or 1 of 0-4),
        // else 0.
        for (int i = 0; i < 48; i++) {
            GameState2.nameBuf[i] = (byte) (StageRenderer.randomBelow(5) <= 1 ? 1 : 0);
        }

        // combo goes back to 0 at 2,000,000,000, so it stays below the int limit and the combo % n
        // tests above keep getting non-negative values.
        GameState2.combo++;
        if (GameState2.combo >= 2000000000) {
            GameState2.combo = 0;
        }

        // True when any of fighter slots 0-11 held a unit.
        return aliveEnemyCount > 0;
    }

    /**
     * Draws the skills whose level changed.
     */
    public static void drawLevelUps(int playerIndex) {
        // Same panel and bands as drawLearnList; this view lists slots whose level (phase)
        // changed.
        Graphics.drawPanelFrame(-2.0F, 84.0F, 424.0F, 208.0F, 303, 1.0F);

        Graphics.drawSmallIcon(20, 99, GameState2.players[playerIndex].classId);
        GameState2.players[playerIndex].drawName(50, 98, GameState2.players[playerIndex].classId + 7);

        for (int i = 0; i < 3; i++) {
            Graphics.fillRectBlack(2.0F, i * 60 + 130, 416.0F, 30.0F, 0.5F);
        }
        for (int i = 0; i < 2; i++) {
            Graphics.fillRectBlack(2.0F, i * 60 + 130 + 30, 416.0F, 30.0F, 0.15F);
        }

        int yPos = 0;
        // Each of 12 slots is checked, packed from the top.
        for (int i = 0; i < 12; i++) {
            short baseState = baseStats.tiles[i].state;

            // Only slots with a skill in baseStats (state > 0) and a different phase are listed;
            // the name comes from the baseStats skill.
            if (baseState > 0 && baseStats.tiles[i].phase != GameState2.players[playerIndex].tiles[i].phase) {
                Graphics.drawShortText(10, yPos * 30 + 133, SpellTable.names[baseState], 0xd0ffd0);
                Graphics.drawText2(290, yPos * 30 + 138, "LEVEL", 5, 50);
                // The current phase is shown as the level and the slot counter as MP.
                Graphics.drawNumber(334, yPos * 30 + 136, GameState2.players[playerIndex].tiles[i].phase, 0, 1, 63);

                Graphics.drawSplitRect(290.0F, yPos * 30 + 148, 54.0F, 6.0F,
                        0.25F, 0.25F, 0.1F, 0.35F, 0.35F, 0.15F);
                Graphics.drawNumber(361, yPos * 30 + 143, GameState2.players[playerIndex].tiles[i].counter, 0, 3, 63);
                Graphics.drawText2(396, yPos * 30 + 145, "MP", 3, 50);

                yPos++;
            }
        }
    }

    /**
     * Picks a living party member, weighted by row, and returns its bit.
     */
    private static int randomTargetMask() {
        // Weighted draw: formation 0 members appear 8 times, formation 1 six times, and others four
        // times. A formation 0 member and a formation 2 member together give 8 in 12 against 4 in 12.
        // At most 4 × 8 = 32 entries fit. Needs at least one living party member.
        byte[] possibleTargets = new byte[32];

        // The array is freshly allocated, so this zero fill only repeats Java's default.
        for (int i = 0; i < 32; i++) {
            possibleTargets[i] = 0;
        }

        // Each present, living member is written 8, 6 or 4 times in a row, so targetCount is the
        // weighted total.
        int targetCount = 0;
        for (int i = 0; i < 4; i++) {
            if (GameState2.players[i].turnState >= 0 && GameState2.players[i].knockoutTimer > 0) {
                if (GameState2.players[i].formation == 0) {
                    for (int j = 0; j < 8; j++) {
                        possibleTargets[targetCount] = (byte) i;
                        targetCount++;
                    }
                } else if (GameState2.players[i].formation == 1) {
                    for (int j = 0; j < 6; j++) {
                        possibleTargets[targetCount] = (byte) i;
                        targetCount++;
                    }
                } else {
                    for (int j = 0; j < 4; j++) {
                        possibleTargets[targetCount] = (byte) i;
                        targetCount++;
                    }
                }
            }
        }

        // The draw picks one entry uniformly; targetCount must be above 0.
        int randomTarget = StageRenderer.randomBelow(targetCount);
        // E.g. member 0 in formation 0 and member 2 in formation 1: entries 0-7 hold 0 and 8-13
        // hold 2, so a draw of 10 returns 1 << 2 = 4.
        return 1 << possibleTargets[randomTarget];
    }

    /**
     * Display newly learned skills from level up.
     */
    public static void drawNewSkills(int playerIndex) {
        // Same panel and bands as drawLearnList, without the class icon and name.
        Graphics.drawPanelFrame(-2.0F, 84.0F, 424.0F, 208.0F, 303, 1.0F);

        for (int i = 0; i < 3; i++) {
            Graphics.fillRectBlack(2.0F, i * 60 + 130, 416.0F, 30.0F, 0.5F);
        }
        for (int i = 0; i < 2; i++) {
            Graphics.fillRectBlack(2.0F, i * 60 + 130 + 30, 416.0F, 30.0F, 0.15F);
        }

        int yPos = 0;
        for (int i = 0; i < 12; i++) {
            short currentState = GameState2.players[playerIndex].tiles[i].state;

            // A slot is new when it is inactive in baseStats and active now; its name, phase and
            // counter are drawn.
            if (!baseStats.tiles[i].active && GameState2.players[playerIndex].tiles[i].active) {
                Graphics.drawText(20, yPos * 30 + 136, "<NEW>", 1);
                Graphics.drawShortText(170, yPos * 30 + 133, SpellTable.names[currentState], 0xffffff);
                Graphics.drawText2(290, yPos * 30 + 138, "LEVEL", 5, 50);
                Graphics.drawNumber(334, yPos * 30 + 136, GameState2.players[playerIndex].tiles[i].phase, 0, 1, 63);

                Graphics.drawSplitRect(290.0F, yPos * 30 + 148, 54.0F, 6.0F,
                        0.25F, 0.25F, 0.1F, 0.35F, 0.35F, 0.15F);
                Graphics.drawNumber(361, yPos * 30 + 143, GameState2.players[playerIndex].tiles[i].counter, 0, 3, 63);
                Graphics.drawText2(396, yPos * 30 + 145, "MP", 3, 50);

                yPos++;
            }
            // Stops after five rows, which fill the five bands.
            if (yPos >= 5) break;
        }
    }

    /**
     * Counts how many copies of a summon could be placed.
     */
    private static int countSummonSlots(int altId) {
        // Counts slots out of play (presence == -1) with no unit.
        int freeSlots = 0;
        for (int i = 0; i < 16; i++) {
            if (fighters[i].presence == -1 && fighters[i].turnState <= 0) {
                ++freeSlots;
            }
        }
        // No free slot gives 0 at once.
        if (freeSlots == 0) {
            return 0;
        }

        // Same standing-fighter budget as canSummon: widths plus 10 for each fighter past the
        // first.
        int totalCostSum = 0;
        int activeCount = 0;
        for (int i = 0; i < 16; i++) {
            if (fighters[i].presence > 0 && fighters[i].knockoutTimer > 0) {
                totalCostSum += fighters[i].boxWidth;
                ++activeCount;
            }
        }
        // With no standing fighter extraUnits is -1 and the budget starts 10 lower.
        int extraUnits = activeCount - 1;
        int budgetUsed = totalCostSum + extraUnits * 10;
        // A copy here costs the word at altId offset 128 plus 14, four more than canSummon's 10;
        // if even one does not fit, 0 is returned.
        if (GameState2.getWordAt(altId, 128) + 14 + budgetUsed > 420) {
            return 0;
        }

        // Counts how many of up to eight copies fit under 420. E.g. 300 used and a per-copy cost
        // of 54: 354 and 408 fit, 462 does not, so slots is 2.
        int slots = 0;
        for (int i = 0; i < 8; i++) {
            budgetUsed += GameState2.getWordAt(altId, 128) + 14;
            if (budgetUsed <= 420) {
                ++slots;
            }
        }
        // Returns the larger of the free slot count and the copies that fit; with 5 free slots and
        // 2 fitting copies it returns 5, which passes the scripts' test of 2 or more.
        if (freeSlots <= slots) {
            freeSlots = slots;
        }
        return freeSlots;
    }
}
