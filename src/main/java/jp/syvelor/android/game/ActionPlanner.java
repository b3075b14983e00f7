/*
 * Chooses at most one action per turn for each of the four party members, writing kind, target
 * mask, skill tile or item, and scope into queuedActions. planActions first measures the party (HP
 * deficits sorted into slotOrder and slotDeficit) and the living enemies (average HP and level,
 * strongest slot, OR of attribute flags). It then walks a fixed priority list: members with no HP,
 * group and single-target deficit skills and items, the isSealed, isMarked, isCursed and
 * isPoisoned cases, buffs, skills on enemy groups, skills on the strongest enemy, item 84, a stage
 * 10001 script and a default action. findUnitFor and takeSlot pick the acting member and skip
 * anyone whose queuedActions[0] is already nonzero, so a step planned earlier is never overwritten
 * by a later one. The static fields are scratch state refilled at the start of each planActions
 * call, and reset and clearFilled edit them to switch off later steps.
 */
package jp.syvelor.android.game;

import jp.syvelor.android.els3.SpellTable;

/**
 * Every field is overwritten near the top of planActions, so no value carries meaning from one
 * call to the next; the helpers reset and clearFilled only make sense while planActions is
 * running.
 */
public final class ActionPlanner
{
	/**
	 * Largest slotDeficit among members counted in activeSlots; a downed member's 9999 never
	 * enters it. reset() zeroes it so the remaining group tiers all fail.
	 */
	private static int		maxDeficit				= 0;
	/**
	 * Number of present members whose HP (knockoutTimer) is above 0 but below 60% of maxHp; each
	 * group tier needs at least two.
	 */
	private static int		activeSlots				= 0;
	/**
	 * First the sum of living enemy levels, then divided by activeCount to give their average
	 * level.
	 */
	private static int		averageB				= 0;
	/**
	 * Member index for each entry, swapped together with slotDeficit during the sort; set to -1
	 * once the entry is served or has nothing to serve.
	 */
	private static int[]	slotOrder				= new int[4];
	/**
	 * 9999 for a present member with no HP, maxHp minus HP for one below 60%, -1 otherwise; after
	 * sorting the 9999 entries lead.
	 */
	private static int[]	slotDeficit				= new int[4];
	/**
	 * Average maxHp over present members, downed ones included; the buff step compares enemy HP
	 * against one and a half times this.
	 */
	private static int		averageMaxHp			= 0;
	/**
	 * For each of the eight rank kinds, the number of present living members whose rank in that
	 * kind is above zero; the buff step reads kinds 0, 1, 3 and 5.
	 */
	private static int[]	typeCounts				= new int[8];
	/**
	 * Largest of the first four groupCounts; ties keep the lower index, and with every count at
	 * zero both this and bestIndex stay 0.
	 */
	private static int		bestValue				= 0;
	private static int		bestIndex				= 0;
	/**
	 * Number of living enemies, raised to 1 when there are none so the averages never divide by
	 * zero; later checks see that 1.
	 */
	private static int		activeCount				= 0;
	/**
	 * Living enemies with poisonTimer above 12 that are not isMarked; two or more pick the first
	 * buff branch, at most one the second.
	 */
	private static int		strongCount				= 0;
	/**
	 * First the summed HP of living enemies, then divided by activeCount; every group-skill
	 * threshold compares against this average, not the sum.
	 */
	private static int		totalHp					= 0;
	/**
	 * Slot of the living enemy with the most HP; the first slot wins a tie because the compare is
	 * strict.
	 */
	private static int		maxHpIndex				= 0;
	/**
	 * HP of that strongest living enemy, used raw (not averaged) for the single-target tiers and
	 * for item 84.
	 */
	private static int		maxHp					= 0;

	/**
	 * OR of attributeFlags over living enemies; bit 1 blocks skill 51 and bit 4 blocks skill 21.
	 */
	private static int		flags					= 0;

	/**
	 * 1 when any living enemy has ranks 0 to 3 active, otherwise 0.
	 */
	private static int		hasSupport				= 0;

	// Picks a party member able to use the given item and takes one from the stock.
	private static int takeSlot(int kind)
	{
		// Scanning from 3 down hands the item to the highest-index eligible member; only
		// tacticsPoints 2 or 4 qualify, and item 13 never goes to a tacticsPoints 4 member.
		for (int index = 3; index >= 0; index--)
		{
			if (GameState2.players[index].turnState >= 0 && GameState2.players[index].knockoutTimer > 0 && !GameState2.players[index].isSealed() && GameState2.players[index].queuedActions[0] == 0
					&& (GameState2.players[index].tacticsPoints == 2 || GameState2.players[index].tacticsPoints == 4) && (kind != 13 || GameState2.players[index].tacticsPoints != 4) && GameState2.flags[kind] > 0)
			{
				// The stock count drops as soon as the item is assigned, so later calls in the
				// same pass see the smaller count and a zero count makes every member fail.
				GameState2.flags[kind]--;
				return index;
			}
		}

		// -1 when no member qualifies or the stock for this kind is empty; nothing is decremented
		// in that case.
		return -1;
	}

	// Picks a random party member who can cast the skill; mode limits roles and the MP that must remain.
	private static int findUnitFor(int skill, int mode)
	{
		boolean found = false;
		int result = -1;
		int bitmask = 0;

		// Draws random members until all four have been drawn at least once; repeats are allowed
		// and retested, and the first eligible draw wins, so the choice among several eligible
		// members is random.
		while (bitmask != 15)
		{
			int unit = StageRenderer.randomBelow(4);
			bitmask |= 1 << unit;

			// A member counts as planned once queuedActions[0] is nonzero, so each member gets at most
			// one action per pass. MP limits use integer division: with spMax 99, mode 1 needs 49
			// MP and mode 2 needs 39 (99 * 2 / 5).
			if (GameState2.players[unit].turnState >= 0 && GameState2.players[unit].knockoutTimer > 0 && !GameState2.players[unit].isSealed() && !GameState2.players[unit].isMarked()
					&& GameState2.players[unit].queuedActions[0] == 0 && GameState2.players[unit].spCurrent >= SpellTable.entryTable[skill][4]
					&& (mode != 0 || GameState2.players[unit].tacticsPoints == 1 || GameState2.players[unit].tacticsPoints == 2 || GameState2.players[unit].tacticsPoints == 4)
					&& (mode != 1 || GameState2.players[unit].tacticsPoints == 4)
					&& (mode != 1 || GameState2.players[unit].spCurrent >= GameState2.players[unit].spMax / 2)
					&& (mode != 2 || GameState2.players[unit].tacticsPoints == 3 || GameState2.players[unit].tacticsPoints == 4)
					&& (mode != 2 || GameState2.players[unit].spCurrent >= GameState2.players[unit].spMax * 2 / 5))
			{
				int tileIndex;

				// MP, role and status checks are not enough: the member also needs one of its
				// twelve tiles to hold this skill, be active and not be finished.
				for (tileIndex = 0; tileIndex < 12; tileIndex++)
				{
					if (GameState2.players[unit].tiles[tileIndex].state == skill && GameState2.players[unit].tiles[tileIndex].active
							&& !GameState2.players[unit].tiles[tileIndex].finished)
					{
						found = true;
						result = unit;
						break;
					}
				}

				if (found)
				{
					break;
				}
			}
		}

		// Second pass, only when the first found nobody: only tacticsPoints 4 members, with the MP
		// floor at two fifths for modes 1 and 2. For mode 1 this lowers the floor from half, e.g.
		// spMax 100 accepts 40 MP here instead of 50.
		if (result == -1)
		{
			bitmask = 0;

			while (bitmask != 15)
			{
				int unit = StageRenderer.randomBelow(4);
				bitmask |= 1 << unit;

				if (GameState2.players[unit].turnState >= 0 && GameState2.players[unit].knockoutTimer > 0 && GameState2.players[unit].tacticsPoints == 4
						&& (mode == 0 || GameState2.players[unit].spCurrent >= GameState2.players[unit].spMax * 2 / 5)
						&& !GameState2.players[unit].isSealed() && !GameState2.players[unit].isMarked() && GameState2.players[unit].queuedActions[0] == 0
						&& GameState2.players[unit].spCurrent >= SpellTable.entryTable[skill][4])
				{
					int tileIndex;

					for (tileIndex = 0; tileIndex < 12; tileIndex++)
					{
						if (GameState2.players[unit].tiles[tileIndex].state == skill && GameState2.players[unit].tiles[tileIndex].active
								&& !GameState2.players[unit].tiles[tileIndex].finished)
						{
							found = true;
							result = unit;
							break;
						}
					}

					if (found)
					{
						break;
					}
				}
			}
		}

		// -1 when neither pass finds a member; callers then try the next skill in their chain or
		// an item.
		return result;
	}

	// Fills each party member's action slots: [0] kind, [1] target mask, [2] skill slot or item, [3] scope.
	public static void planActions()
	{
		int teamSize = 0;

		averageMaxHp = 0;
		maxDeficit = 0;
		activeSlots = 0;

		// Example: maxHp 500 gives a threshold of 500 * 6 / 10 = 300, so HP 250 yields deficit 250
		// and counts in activeSlots, while HP 320 or full HP yields -1 and is left alone here.
		for (int index = 0; index < 4; index++)
		{
			if (GameState2.players[index].turnState < 0 || GameState2.players[index].knockoutTimer >= GameState2.players[index].maxHp)
			{
				slotOrder[index] = -1;
				slotDeficit[index] = -1;
				continue;
			}
			else if (GameState2.players[index].knockoutTimer <= 0)
			{
				// A member with no HP gets the 9999 marker and is kept out of activeSlots and
				// maxDeficit, so the group tiers ignore it.
				slotOrder[index] = index;
				slotDeficit[index] = 9999;
				continue;
			}
			else if (GameState2.players[index].knockoutTimer < GameState2.players[index].maxHp * 6 / 10)
			{
				slotOrder[index] = index;
				slotDeficit[index] = GameState2.players[index].maxHp - GameState2.players[index].knockoutTimer;
				activeSlots++;

				if (maxDeficit < slotDeficit[index])
				{
					maxDeficit = slotDeficit[index];
				}
			}
			else
			{
				slotOrder[index] = -1;
				slotDeficit[index] = -1;
				continue;
			}
		}

		// Exchange sort into descending deficit, moving slotOrder along; e.g. deficits -1, 9999,
		// 120, 9999 become 9999, 9999, 120, -1. The revive loops rely on this order by stopping at
		// the first entry that is not 9999.
		for (int outer = 0; outer < 3; outer++)
		{
			for (int inner = outer + 1; inner < 4; inner++)
			{
				if (slotDeficit[outer] < slotDeficit[inner])
				{
					int tempDeficit = slotDeficit[outer];
					slotDeficit[outer] = slotDeficit[inner];
					slotDeficit[inner] = tempDeficit;
					int tempSlot = slotOrder[outer];
					slotOrder[outer] = slotOrder[inner];
					slotOrder[inner] = tempSlot;
				}
			}
		}

		// Present members are averaged whether or not they have HP; teamSize is clamped to 1 below
		// so an empty party does not divide by zero.
		for (int index = 0; index < 4; index++)
		{
			if (GameState2.players[index].turnState >= 0)
			{
				averageMaxHp += GameState2.players[index].maxHp;
				teamSize++;
			}
		}

		if (teamSize <= 0)
		{
			teamSize = 1;
		}

		averageMaxHp /= teamSize;

		// Only present members with HP count toward each rank kind, so a downed member with a rank
		// leaves typeCounts at zero for it.
		for (int kind = 0; kind < 8; kind++)
		{
			typeCounts[kind] = 0;

			for (int index = 0; index < 4; index++)
			{
				if (GameState2.players[index].turnState >= 0 && GameState2.players[index].knockoutTimer > 0 && GameState2.players[index].ranks[kind] > 0)
				{
					typeCounts[kind]++;
				}
			}
		}

		hasSupport = 0;
		flags = 0;
		bestValue = 0;
		bestIndex = 0;

		// The strict greater-than keeps the earliest group on ties and leaves bestValue at 0 when
		// every group is empty, which shuts the group-target block later.
		for (int index = 0; index < 4; index++)
		{
			if (BattleController.groupCounts[index] > bestValue)
			{
				bestIndex = index;
				bestValue = BattleController.groupCounts[index];
			}
		}

		// These accumulators are static, so they are zeroed on every call; otherwise the previous
		// turn's sums would leak into the averages.
		strongCount = 0;
		averageB = 0;
		totalHp = 0;
		maxHpIndex = 0;
		maxHp = 0;
		activeCount = 0;

		// Enemies count as living with turnState above zero and HP above zero, whereas party
		// members count as present from turnState 0 upward.
		for (int unit = 0; unit < 16; unit++)
		{
			if (BattleController.battleUnits[unit].turnState <= 0 || BattleController.battleUnits[unit].knockoutTimer <= 0)
			{
				continue;
			}

			activeCount++;
			totalHp += BattleController.battleUnits[unit].knockoutTimer;
			averageB += BattleController.battleUnits[unit].level;

			if (BattleController.battleUnits[unit].knockoutTimer > maxHp)
			{
				maxHp = BattleController.battleUnits[unit].knockoutTimer;
				maxHpIndex = unit;
			}

			if (BattleController.battleUnits[unit].poisonTimer > 12 && !BattleController.battleUnits[unit].isMarked())
			{
				strongCount++;
			}

			flags |= BattleController.battleUnits[unit].attributeFlags();

			if (BattleController.battleUnits[unit].ranks[0] > 0 || BattleController.battleUnits[unit].ranks[1] > 0
					|| BattleController.battleUnits[unit].ranks[2] > 0 || BattleController.battleUnits[unit].ranks[3] > 0)
			{
				hasSupport = 1;
			}
		}

		// With no living enemies activeCount becomes 1, which keeps both the activeCount > 2 and
		// the activeCount >= 2 blocks below shut.
		if (activeCount <= 0)
		{
			activeCount = 1;
		}

		// Integer division, e.g. three enemies with 100, 150 and 200 HP give totalHp 150 and their
		// levels average the same way.
		totalHp /= activeCount;
		averageB /= activeCount;

		for (int index = 0; index < 4; index++)
		{
			// queuedActions[0] is not cleared here. Any member already holding a nonzero kind counts as
			// planned, and every step below skips it.
			GameState2.players[index].queuedActions[1] = (GameState2.players[index].queuedActions[2] = 0);
			GameState2.players[index].queuedActions[3] = 0;
		}

		// A tacticsPoints 5 member in partyMask gets kind 3 before any other step, which removes
		// it from every later caster or item choice.
		for (int index = 0; index < 4; index++)
		{
			if ((BattleController.partyMask & 1 << index) != 0 && GameState2.players[index].queuedActions[0] == 0
					&& GameState2.players[index].tacticsPoints == 5)
			{
				GameState2.players[index].queuedActions[0] = 3;
			}
		}

		// Each downed entry in sorted order first tries a caster of skill 13, else item 12 from
		// stock; a served entry becomes -1 and an entry with neither stays 9999 for the steps
		// below.
		for (int index = 0; index < 4; index++)
		{
			if (slotDeficit[index] != 9999)
			{
				break;
			}

			int reviver = findUnitFor(13, 0);

			if (reviver != -1)
			{
				GameState2.players[reviver].queuedActions[0] = 2;
				// Target masks for party members use one bit per member index, e.g. member 2 gives
				// 4.
				GameState2.players[reviver].queuedActions[1] = 1 << slotOrder[index];
				GameState2.players[reviver].queuedActions[2] = findSkillIndex(reviver, 13);
				slotOrder[index] = -1;
				slotDeficit[index] = -1;
			}
			else
			{
				int itemOwner = takeSlot(12);

				if (itemOwner != -1)
				{
					GameState2.players[itemOwner].queuedActions[0] = 4;
					GameState2.players[itemOwner].queuedActions[1] = 1 << slotOrder[index];
					GameState2.players[itemOwner].queuedActions[2] = 12;
					slotOrder[index] = -1;
					slotDeficit[index] = -1;
				}
			}
		}

		// Both leading entries still 9999 means at least two downed members went unserved. Skill
		// 107, else 15, then targets every present member with no HP through maskOf(0), including
		// any given a single action above, and clearFilled retires the remaining 9999 entries.
		if (slotDeficit[0] == 9999 && slotDeficit[1] == 9999)
		{
			int caster = findUnitFor(107, 0);

			if (caster != -1)
			{
				GameState2.players[caster].queuedActions[0] = 2;
				GameState2.players[caster].queuedActions[1] = maskOf(0);
				GameState2.players[caster].queuedActions[2] = findSkillIndex(caster, 107);
				clearFilled();
			}
			else
			{
				caster = findUnitFor(15, 0);

				if (caster != -1)
				{
					GameState2.players[caster].queuedActions[0] = 2;
					GameState2.players[caster].queuedActions[1] = maskOf(0);
					GameState2.players[caster].queuedActions[2] = findSkillIndex(caster, 15);
					clearFilled();
				}
			}
		}

		// Skill 12, else item 13 from a member who is not tacticsPoints 4, for entries still 9999;
		// the loop stops at the first entry that is not 9999, including entries set to -1 above.
		for (int index = 0; index < 4; index++)
		{
			if (slotDeficit[index] != 9999)
			{
				break;
			}

			int reviver = findUnitFor(12, 0);

			if (reviver != -1)
			{
				GameState2.players[reviver].queuedActions[0] = 2;
				GameState2.players[reviver].queuedActions[1] = 1 << slotOrder[index];
				GameState2.players[reviver].queuedActions[2] = findSkillIndex(reviver, 12);
				slotOrder[index] = -1;
				slotDeficit[index] = -1;
			}
			else
			{
				int itemOwner = takeSlot(13);

				if (itemOwner != -1)
				{
					GameState2.players[itemOwner].queuedActions[0] = 4;
					GameState2.players[itemOwner].queuedActions[1] = 1 << slotOrder[index];
					GameState2.players[itemOwner].queuedActions[2] = 13;
					slotOrder[index] = -1;
					slotDeficit[index] = -1;
				}
			}
		}

		// Tiers run from the highest threshold down, and the first tier that finds a caster calls
		// reset(), which makes every later tier and the per-member loop do nothing. Example:
		// maxDeficit 250 with two wounded skips 550 and 300, then tries 147, 6, 5 and 4 until one
		// succeeds.
		if (maxDeficit > 550 && activeSlots >= 2)
		{
			int healer = findUnitFor(7, 0);

			if (healer != -1)
			{
				GameState2.players[healer].queuedActions[0] = 2;
				// Group tiers plan target mask 0 with scope 1 rather than naming members.
				GameState2.players[healer].queuedActions[1] = 0;
				GameState2.players[healer].queuedActions[2] = findSkillIndex(healer, 7);
				GameState2.players[healer].queuedActions[3] = 1;
				reset();
			}
		}

		if (maxDeficit > 300 && activeSlots >= 2)
		{
			int healer = findUnitFor(119, 0);

			if (healer != -1)
			{
				GameState2.players[healer].queuedActions[0] = 2;
				GameState2.players[healer].queuedActions[1] = 0;
				GameState2.players[healer].queuedActions[2] = findSkillIndex(healer, 119);
				GameState2.players[healer].queuedActions[3] = 1;
				reset();
			}
		}

		if (maxDeficit > 200 && activeSlots >= 2)
		{
			int healer = findUnitFor(147, 0);

			if (healer != -1)
			{
				GameState2.players[healer].queuedActions[0] = 2;
				GameState2.players[healer].queuedActions[1] = 0;
				GameState2.players[healer].queuedActions[2] = findSkillIndex(healer, 147);
				GameState2.players[healer].queuedActions[3] = 1;
				reset();
			}
		}

		if (maxDeficit > 180 && activeSlots >= 2)
		{
			int healer = findUnitFor(6, 0);

			if (healer != -1)
			{
				GameState2.players[healer].queuedActions[0] = 2;
				GameState2.players[healer].queuedActions[1] = 0;
				GameState2.players[healer].queuedActions[2] = findSkillIndex(healer, 6);
				GameState2.players[healer].queuedActions[3] = 1;
				reset();
			}
		}

		if (maxDeficit > 110 && activeSlots >= 2)
		{
			int healer = findUnitFor(5, 0);

			if (healer != -1)
			{
				GameState2.players[healer].queuedActions[0] = 2;
				GameState2.players[healer].queuedActions[1] = 0;
				GameState2.players[healer].queuedActions[2] = findSkillIndex(healer, 5);
				GameState2.players[healer].queuedActions[3] = 1;
				reset();
			}
		}

		if (maxDeficit > 20 && activeSlots >= 2)
		{
			int healer = findUnitFor(4, 0);

			if (healer != -1)
			{
				GameState2.players[healer].queuedActions[0] = 2;
				GameState2.players[healer].queuedActions[1] = 0;
				GameState2.players[healer].queuedActions[2] = findSkillIndex(healer, 4);
				GameState2.players[healer].queuedActions[3] = 1;
				reset();
			}
		}

		// For each remaining wounded entry, skills run from the highest deficit tier it passes
		// down to 1, then items 4, 3, 2, 21 and 1 the same way; the first success clears it.
		// Example: deficit 250 tries skills 89, 2, 1, then items 3, 2, 21, 1. A wounded deficit is
		// at least 1, so the last tiers always apply.
		for (int index = 0; index < 4; index++)
		{
			if (slotDeficit[index] == -1 || slotDeficit[index] == 9999)
			{
				continue;
			}

			if (slotDeficit[index] > 329)
			{
				int healer = findUnitFor(3, 0);

				if (healer != -1)
				{
					GameState2.players[healer].queuedActions[0] = 2;
					GameState2.players[healer].queuedActions[1] = 1 << slotOrder[index];
					GameState2.players[healer].queuedActions[2] = findSkillIndex(healer, 3);
					slotOrder[index] = -1;
					slotDeficit[index] = -1;
					continue;
				}
			}

			if (slotDeficit[index] > 239)
			{
				int healer = findUnitFor(89, 0);

				if (healer != -1)
				{
					GameState2.players[healer].queuedActions[0] = 2;
					GameState2.players[healer].queuedActions[1] = 1 << slotOrder[index];
					GameState2.players[healer].queuedActions[2] = findSkillIndex(healer, 89);
					slotOrder[index] = -1;
					slotDeficit[index] = -1;
					continue;
				}
			}

			if (slotDeficit[index] > 99)
			{
				int healer = findUnitFor(2, 0);

				if (healer != -1)
				{
					GameState2.players[healer].queuedActions[0] = 2;
					GameState2.players[healer].queuedActions[1] = 1 << slotOrder[index];
					GameState2.players[healer].queuedActions[2] = findSkillIndex(healer, 2);
					slotOrder[index] = -1;
					slotDeficit[index] = -1;
					continue;
				}
			}

			if (slotDeficit[index] > 0)
			{
				int healer = findUnitFor(1, 0);

				if (healer != -1)
				{
					GameState2.players[healer].queuedActions[0] = 2;
					GameState2.players[healer].queuedActions[1] = 1 << slotOrder[index];
					GameState2.players[healer].queuedActions[2] = findSkillIndex(healer, 1);
					slotOrder[index] = -1;
					slotDeficit[index] = -1;
					continue;
				}
			}

			// Items use their own thresholds (329, 230, 99, 64, 0) and are tried only after every
			// skill tier failed for this entry.
			if (slotDeficit[index] > 329)
			{
				int itemOwner = takeSlot(4);

				if (itemOwner != -1)
				{
					GameState2.players[itemOwner].queuedActions[0] = 4;
					GameState2.players[itemOwner].queuedActions[1] = 1 << slotOrder[index];
					GameState2.players[itemOwner].queuedActions[2] = 4;
					slotOrder[index] = -1;
					slotDeficit[index] = -1;
					continue;
				}
			}

			if (slotDeficit[index] > 230)
			{
				int itemOwner = takeSlot(3);

				if (itemOwner != -1)
				{
					GameState2.players[itemOwner].queuedActions[0] = 4;
					GameState2.players[itemOwner].queuedActions[1] = 1 << slotOrder[index];
					GameState2.players[itemOwner].queuedActions[2] = 3;
					slotOrder[index] = -1;
					slotDeficit[index] = -1;
					continue;
				}
			}

			if (slotDeficit[index] > 99)
			{
				int itemOwner = takeSlot(2);

				if (itemOwner != -1)
				{
					GameState2.players[itemOwner].queuedActions[0] = 4;
					GameState2.players[itemOwner].queuedActions[1] = 1 << slotOrder[index];
					GameState2.players[itemOwner].queuedActions[2] = 2;
					slotOrder[index] = -1;
					slotDeficit[index] = -1;
					continue;
				}
			}

			if (slotDeficit[index] > 64)
			{
				int itemOwner = takeSlot(21);

				if (itemOwner != -1)
				{
					GameState2.players[itemOwner].queuedActions[0] = 4;
					GameState2.players[itemOwner].queuedActions[1] = 1 << slotOrder[index];
					GameState2.players[itemOwner].queuedActions[2] = 21;
					slotOrder[index] = -1;
					slotDeficit[index] = -1;
					continue;
				}
			}

			if (slotDeficit[index] > 0)
			{
				int itemOwner = takeSlot(1);

				if (itemOwner != -1)
				{
					GameState2.players[itemOwner].queuedActions[0] = 4;
					GameState2.players[itemOwner].queuedActions[1] = 1 << slotOrder[index];
					GameState2.players[itemOwner].queuedActions[2] = 1;
					slotOrder[index] = -1;
					slotDeficit[index] = -1;
					continue;
				}
			}
		}

		// Each present living member gets at most one action here: skills for isSealed and
		// isMarked (both 10), isCursed (9) and isPoisoned (8) are all tried before any item (11,
		// 11, 10, 9). The target is not checked against earlier steps, so a member already
		// targeted above can be targeted again.
		for (int index = 0; index < 4; index++)
		{
			if (GameState2.players[index].turnState < 0 || GameState2.players[index].knockoutTimer <= 0)
			{
				continue;
			}

			if (GameState2.players[index].isSealed())
			{
				int reviver = findUnitFor(10, 0);

				if (reviver != -1)
				{
					GameState2.players[reviver].queuedActions[0] = 2;
					GameState2.players[reviver].queuedActions[1] = 1 << index;
					GameState2.players[reviver].queuedActions[2] = findSkillIndex(reviver, 10);
					continue;
				}
			}

			if (GameState2.players[index].isMarked())
			{
				int reviver = findUnitFor(10, 0);

				if (reviver != -1)
				{
					GameState2.players[reviver].queuedActions[0] = 2;
					GameState2.players[reviver].queuedActions[1] = 1 << index;
					GameState2.players[reviver].queuedActions[2] = findSkillIndex(reviver, 10);
					continue;
				}
			}

			if (GameState2.players[index].isCursed())
			{
				int reviver = findUnitFor(9, 0);

				if (reviver != -1)
				{
					GameState2.players[reviver].queuedActions[0] = 2;
					GameState2.players[reviver].queuedActions[1] = 1 << index;
					GameState2.players[reviver].queuedActions[2] = findSkillIndex(reviver, 9);
					continue;
				}
			}

			if (GameState2.players[index].isPoisoned())
			{
				int reviver = findUnitFor(8, 0);

				if (reviver != -1)
				{
					GameState2.players[reviver].queuedActions[0] = 2;
					GameState2.players[reviver].queuedActions[1] = 1 << index;
					GameState2.players[reviver].queuedActions[2] = findSkillIndex(reviver, 8);
					continue;
				}
			}

			if (GameState2.players[index].isSealed())
			{
				int itemOwner = takeSlot(11);

				if (itemOwner != -1)
				{
					GameState2.players[itemOwner].queuedActions[0] = 4;
					GameState2.players[itemOwner].queuedActions[1] = 1 << index;
					GameState2.players[itemOwner].queuedActions[2] = 11;
					continue;
				}
			}

			if (GameState2.players[index].isMarked())
			{
				int itemOwner = takeSlot(11);

				if (itemOwner != -1)
				{
					GameState2.players[itemOwner].queuedActions[0] = 4;
					GameState2.players[itemOwner].queuedActions[1] = 1 << index;
					GameState2.players[itemOwner].queuedActions[2] = 11;
					continue;
				}
			}

			if (GameState2.players[index].isCursed())
			{
				int itemOwner = takeSlot(10);

				if (itemOwner != -1)
				{
					GameState2.players[itemOwner].queuedActions[0] = 4;
					GameState2.players[itemOwner].queuedActions[1] = 1 << index;
					GameState2.players[itemOwner].queuedActions[2] = 10;
					continue;
				}
			}

			if (GameState2.players[index].isPoisoned())
			{
				int itemOwner = takeSlot(9);

				if (itemOwner != -1)
				{
					GameState2.players[itemOwner].queuedActions[0] = 4;
					GameState2.players[itemOwner].queuedActions[1] = 1 << index;
					GameState2.players[itemOwner].queuedActions[2] = 9;
					continue;
				}
			}
		}

		// Needs more than two living enemies, an average enemy level more than 7 above member 0's,
		// and average enemy HP above 1.5 times averageMaxHp, e.g. averageMaxHp 400 needs over 600.
		// acted allows at most one of the six skills, each branch trying its first skill and then
		// its second.
		if (activeCount > 2 && averageB > GameState2.players[0].level + 7 && totalHp > averageMaxHp * 3 / 2)
		{
			boolean acted = false;

			// typeCounts[3] of zero means no present living member has a rank in kind 3.
			if (strongCount >= 2 && typeCounts[3] == 0)
			{
				// Mode 1 restricts casters to tacticsPoints 4 members holding at least half their
				// MP, or two fifths in findUnitFor's second pass.
				int buffer = findUnitFor(88, 1);

				if (buffer != -1)
				{
					GameState2.players[buffer].queuedActions[0] = 2;
					GameState2.players[buffer].queuedActions[1] = 0;
					GameState2.players[buffer].queuedActions[2] = findSkillIndex(buffer, 88);
					GameState2.players[buffer].queuedActions[3] = 1;
					acted = true;
				}

				buffer = findUnitFor(77, 1);

				if (buffer != -1 && !acted)
				{
					GameState2.players[buffer].queuedActions[0] = 2;
					GameState2.players[buffer].queuedActions[1] = 0;
					GameState2.players[buffer].queuedActions[2] = findSkillIndex(buffer, 77);
					GameState2.players[buffer].queuedActions[3] = 1;
					acted = true;
				}
			}

			if (strongCount <= 1 && typeCounts[1] == 0)
			{
				int buffer = findUnitFor(73, 1);

				if (buffer != -1 && !acted)
				{
					GameState2.players[buffer].queuedActions[0] = 2;
					GameState2.players[buffer].queuedActions[1] = 0;
					GameState2.players[buffer].queuedActions[2] = findSkillIndex(buffer, 73);
					GameState2.players[buffer].queuedActions[3] = 1;
					acted = true;
				}

				buffer = findUnitFor(86, 1);

				if (buffer != -1 && !acted)
				{
					GameState2.players[buffer].queuedActions[0] = 2;
					GameState2.players[buffer].queuedActions[1] = 0;
					GameState2.players[buffer].queuedActions[2] = findSkillIndex(buffer, 86);
					GameState2.players[buffer].queuedActions[3] = 1;
					acted = true;
				}
			}

			if (typeCounts[0] == 0 && typeCounts[5] == 0)
			{
				int buffer = findUnitFor(71, 1);

				if (buffer != -1 && !acted)
				{
					GameState2.players[buffer].queuedActions[0] = 2;
					GameState2.players[buffer].queuedActions[1] = 0;
					GameState2.players[buffer].queuedActions[2] = findSkillIndex(buffer, 71);
					GameState2.players[buffer].queuedActions[3] = 1;
					acted = true;
				}

				buffer = findUnitFor(85, 1);

				if (buffer != -1 && !acted)
				{
					GameState2.players[buffer].queuedActions[0] = 2;
					GameState2.players[buffer].queuedActions[1] = 0;
					GameState2.players[buffer].queuedActions[2] = findSkillIndex(buffer, 85);
					GameState2.players[buffer].queuedActions[3] = 1;
				}
			}
		}

		// Number of group actions planned so far.
		int groupActions = 0;
		boolean hasPartner = false;

		// Needs more than two living enemies and groupCount above 2. For each of codes 0 to 3 the
		// enemy codes decide eligibility and the average enemy HP picks the tier; both tiers of
		// one code can be planned, each by a different member, since a planned member is skipped.
		if (activeCount > 2 && BattleController.groupCount > 2)
		{
			int bonus = 0;

			for (int unit = 0; unit < 16; unit++)
			{
				if (BattleController.battleUnits[unit].turnState <= 0)
				{
					continue;
				}

				// bonus sums codes[0] minus 7 over every enemy slot with turnState above
				// zero, fallen ones included. A result of at most 0 means the values average 7 or
				// less. Example: 6, 7 and 8 sum to 0 and pass.
				bonus += BattleController.battleUnits[unit].codes[0] - 7;
			}

			if (bonus <= 0 && totalHp > 640)
			{
				// Mode 2 accepts tacticsPoints 3 or 4 members with at least two fifths of their
				// MP.
				int booster = findUnitFor(120, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					// maskOf(2) covers every enemy slot with turnState above zero, whether
					// alive or not.
					GameState2.players[booster].queuedActions[1] = maskOf(2);
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 120);
					GameState2.players[booster].queuedActions[3] = 2;
					groupActions++;
				}
			}

			if (bonus <= 0 && totalHp > 119)
			{
				int booster = findUnitFor(34, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = maskOf(2);
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 34);
					GameState2.players[booster].queuedActions[3] = 2;
					groupActions++;
				}
			}

			bonus = 0;

			for (int unit = 0; unit < 16; unit++)
			{
				if (BattleController.battleUnits[unit].turnState <= 0)
				{
					continue;
				}

				bonus += BattleController.battleUnits[unit].codes[1] - 7;
			}

			if (bonus <= 0 && totalHp > 640)
			{
				int booster = findUnitFor(121, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = maskOf(2);
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 121);
					GameState2.players[booster].queuedActions[3] = 2;
					groupActions++;
				}
			}

			if (bonus <= 0 && totalHp > 119)
			{
				int booster = findUnitFor(40, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = maskOf(2);
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 40);
					GameState2.players[booster].queuedActions[3] = 2;
					groupActions++;
				}
			}

			bonus = 0;

			for (int unit = 0; unit < 16; unit++)
			{
				if (BattleController.battleUnits[unit].turnState <= 0)
				{
					continue;
				}

				bonus += BattleController.battleUnits[unit].codes[2] - 7;
			}

			if (bonus <= 0 && totalHp > 640)
			{
				int booster = findUnitFor(62, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = maskOf(2);
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 62);
					GameState2.players[booster].queuedActions[3] = 2;
					groupActions++;
				}
			}

			if (bonus <= 0 && totalHp > 99)
			{
				int booster = findUnitFor(58, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = maskOf(2);
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 58);
					GameState2.players[booster].queuedActions[3] = 2;
					groupActions++;
				}
			}

			bonus = 0;

			for (int unit = 0; unit < 16; unit++)
			{
				if (BattleController.battleUnits[unit].turnState <= 0)
				{
					continue;
				}

				bonus += BattleController.battleUnits[unit].codes[3] - 7;
			}

			if (bonus <= 0 && totalHp > 99)
			{
				int booster = findUnitFor(53, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = maskOf(2);
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 53);
					GameState2.players[booster].queuedActions[3] = 2;
					groupActions++;
				}
			}

			// These fallbacks run while groupActions is at most 1, so at most two are added.
			// Example: none planned before and totalHp 400 skips 49, plans 44 and 43, then 42 is
			// skipped.
			if (totalHp > 580 && groupActions <= 1)
			{
				int booster = findUnitFor(49, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = maskOf(2);
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 49);
					GameState2.players[booster].queuedActions[3] = 2;
					groupActions++;
				}
			}

			if (totalHp > 360 && groupActions <= 1)
			{
				int booster = findUnitFor(44, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = maskOf(2);
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 44);
					GameState2.players[booster].queuedActions[3] = 2;
					groupActions++;
				}
			}

			if (totalHp > 180 && groupActions <= 1)
			{
				int booster = findUnitFor(43, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = maskOf(2);
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 43);
					GameState2.players[booster].queuedActions[3] = 2;
					groupActions++;
				}
			}

			if (totalHp > 60 && groupActions <= 1)
			{
				int booster = findUnitFor(42, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = maskOf(2);
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 42);
					GameState2.players[booster].queuedActions[3] = 2;
					groupActions++;
				}
			}

			bonus = 0;

			for (int unit = 0; unit < 16; unit++)
			{
				if (BattleController.battleUnits[unit].turnState <= 0)
				{
					continue;
				}

				bonus += BattleController.battleUnits[unit].codes[4] - 4;
			}

			// bonus below -1 needs codes[4] to fall short of 4 by at least 2 in total, e.g. two
			// enemies with 3 each give -2; bit 1 of flags must also be clear. This and skill 21 do
			// not add to groupActions.
			if (bonus < -1 && (flags & 1) == 0)
			{
				int booster = findUnitFor(51, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = maskOf(2);
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 51);
					GameState2.players[booster].queuedActions[3] = 2;
				}
			}

			bonus = 0;

			for (int unit = 0; unit < 16; unit++)
			{
				if (BattleController.battleUnits[unit].turnState <= 0)
				{
					continue;
				}

				bonus += BattleController.battleUnits[unit].codes[6] - 4;
			}

			// Same test on codes[6], gated by bit 4 of flags.
			if (bonus < -1 && (flags & 4) == 0)
			{
				int booster = findUnitFor(21, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = maskOf(2);
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 21);
					GameState2.players[booster].queuedActions[3] = 2;
				}
			}

			int booster;

			// Skill 23 is tried only when some living enemy has ranks 0 to 3; success sets
			// hasPartner, which later blocks item 84.
			if (hasSupport == 1 && (booster = findUnitFor(23, 2)) != -1)
			{
				GameState2.players[booster].queuedActions[0] = 2;
				GameState2.players[booster].queuedActions[1] = maskOf(2);
				GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 23);
				GameState2.players[booster].queuedActions[3] = 2;
				hasPartner = true;
			}
		}

		// Needs at least two living enemies and a group with at least 2 in groupCounts; most
		// skills here target that group's groupIds mask instead of every enemy slot.
		if (activeCount >= 2 && bestValue >= 2)
		{
			int bonus = 0;

			for (int unit = 0; unit < 16; unit++)
			{
				if (BattleController.battleUnits[unit].turnState <= 0)
				{
					continue;
				}

				bonus += BattleController.battleUnits[unit].codes[0] - 7;
			}

			if (bonus <= 0 && totalHp > 240)
			{
				int booster = findUnitFor(35, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = BattleController.groupIds[bestIndex];
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 35);
					GameState2.players[booster].queuedActions[3] = 1;
					groupActions++;
				}
			}

			if (bonus <= 0 && totalHp > 59)
			{
				int booster = findUnitFor(33, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = BattleController.groupIds[bestIndex];
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 33);
					GameState2.players[booster].queuedActions[3] = 1;
					groupActions++;
				}
			}

			bonus = 0;

			for (int unit = 0; unit < 16; unit++)
			{
				if (BattleController.battleUnits[unit].turnState <= 0)
				{
					continue;
				}

				bonus += BattleController.battleUnits[unit].codes[1] - 7;
			}

			if (bonus <= 0 && totalHp > 240)
			{
				int booster = findUnitFor(41, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = BattleController.groupIds[bestIndex];
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 41);
					GameState2.players[booster].queuedActions[3] = 1;
					groupActions++;
				}
			}

			if (bonus <= 0 && totalHp > 59)
			{
				int booster = findUnitFor(39, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = BattleController.groupIds[bestIndex];
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 39);
					GameState2.players[booster].queuedActions[3] = 1;
					groupActions++;
				}
			}

			bonus = 0;

			for (int unit = 0; unit < 16; unit++)
			{
				if (BattleController.battleUnits[unit].turnState <= 0)
				{
					continue;
				}

				bonus += BattleController.battleUnits[unit].codes[2] - 7;
			}

			if (bonus <= 0 && totalHp > 240)
			{
				int booster = findUnitFor(64, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = BattleController.groupIds[bestIndex];
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 64);
					GameState2.players[booster].queuedActions[3] = 2;
					groupActions++;
				}
			}

			if (bonus <= 0 && totalHp > 80)
			{
				int booster = findUnitFor(95, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = BattleController.groupIds[bestIndex];
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 95);
					GameState2.players[booster].queuedActions[3] = 1;
					groupActions++;
				}
			}

			bonus = 0;

			for (int unit = 0; unit < 16; unit++)
			{
				if (BattleController.battleUnits[unit].turnState <= 0)
				{
					continue;
				}

				bonus += BattleController.battleUnits[unit].codes[3] - 7;
			}

			if (bonus <= 0 && totalHp > 240)
			{
				int booster = findUnitFor(79, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = BattleController.groupIds[bestIndex];
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 79);
					GameState2.players[booster].queuedActions[3] = 2;
					groupActions++;
				}
			}

			// groupActions carries over from the block above, so these fallbacks need nothing
			// planned in either block, and at most one of them can be planned.
			if (totalHp > 580 && groupActions == 0)
			{
				int booster = findUnitFor(49, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = maskOf(2);
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 49);
					GameState2.players[booster].queuedActions[3] = 2;
					groupActions++;
				}
			}

			if (totalHp > 360 && groupActions == 0)
			{
				int booster = findUnitFor(44, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = maskOf(2);
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 44);
					GameState2.players[booster].queuedActions[3] = 2;
					groupActions++;
				}
			}

			if (totalHp > 180 && groupActions == 0)
			{
				int booster = findUnitFor(43, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = maskOf(2);
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 43);
					GameState2.players[booster].queuedActions[3] = 2;
					groupActions++;
				}
			}

			if (totalHp > 60 && groupActions == 0)
			{
				int booster = findUnitFor(42, 2);

				if (booster != -1)
				{
					GameState2.players[booster].queuedActions[0] = 2;
					GameState2.players[booster].queuedActions[1] = maskOf(2);
					GameState2.players[booster].queuedActions[2] = findSkillIndex(booster, 42);
					GameState2.players[booster].queuedActions[3] = 2;
				}
			}
		}

		// The maxHp tiers are not exclusive: every tier the strongest living enemy's HP exceeds is
		// tried with its own caster, e.g. 600 HP tries the over-500, over-280 and over-120 skills
		// whose codes are below 7.
		if (maxHp > 1000)
		{
			if (BattleController.battleUnits[maxHpIndex].codes[0] < 7)
			{
				int buffer = findUnitFor(123, 2);

				if (buffer != -1)
				{
					GameState2.players[buffer].queuedActions[0] = 2;
					// Enemy target masks use one bit per enemy slot, so this hits only the
					// strongest living enemy, with scope 0.
					GameState2.players[buffer].queuedActions[1] = 1 << maxHpIndex;
					GameState2.players[buffer].queuedActions[2] = findSkillIndex(buffer, 123);
					GameState2.players[buffer].queuedActions[3] = 0;
				}
			}

			if (BattleController.battleUnits[maxHpIndex].codes[1] < 7)
			{
				int buffer = findUnitFor(124, 2);

				if (buffer != -1)
				{
					GameState2.players[buffer].queuedActions[0] = 2;
					GameState2.players[buffer].queuedActions[1] = 1 << maxHpIndex;
					GameState2.players[buffer].queuedActions[2] = findSkillIndex(buffer, 124);
					GameState2.players[buffer].queuedActions[3] = 0;
				}
			}

			if (BattleController.battleUnits[maxHpIndex].codes[2] < 7)
			{
				int buffer = findUnitFor(126, 2);

				if (buffer != -1)
				{
					GameState2.players[buffer].queuedActions[0] = 2;
					GameState2.players[buffer].queuedActions[1] = 1 << maxHpIndex;
					GameState2.players[buffer].queuedActions[2] = findSkillIndex(buffer, 126);
					GameState2.players[buffer].queuedActions[3] = 0;
				}
			}

			if (BattleController.battleUnits[maxHpIndex].codes[3] < 7)
			{
				int buffer = findUnitFor(127, 2);

				if (buffer != -1)
				{
					GameState2.players[buffer].queuedActions[0] = 2;
					GameState2.players[buffer].queuedActions[1] = 1 << maxHpIndex;
					GameState2.players[buffer].queuedActions[2] = findSkillIndex(buffer, 127);
					GameState2.players[buffer].queuedActions[3] = 0;
				}
			}
		}

		if (maxHp > 500)
		{
			if (BattleController.battleUnits[maxHpIndex].codes[0] < 7)
			{
				int healer = findUnitFor(32, 2);

				if (healer != -1)
				{
					GameState2.players[healer].queuedActions[0] = 2;
					GameState2.players[healer].queuedActions[1] = 1 << maxHpIndex;
					GameState2.players[healer].queuedActions[2] = findSkillIndex(healer, 32);
					GameState2.players[healer].queuedActions[3] = 0;
				}
			}

			if (BattleController.battleUnits[maxHpIndex].codes[1] < 7)
			{
				int healer = findUnitFor(38, 2);

				if (healer != -1)
				{
					GameState2.players[healer].queuedActions[0] = 2;
					GameState2.players[healer].queuedActions[1] = 1 << maxHpIndex;
					GameState2.players[healer].queuedActions[2] = findSkillIndex(healer, 38);
					GameState2.players[healer].queuedActions[3] = 0;
				}
			}

			if (BattleController.battleUnits[maxHpIndex].codes[2] < 7)
			{
				int healer = findUnitFor(59, 2);

				if (healer != -1)
				{
					GameState2.players[healer].queuedActions[0] = 2;
					GameState2.players[healer].queuedActions[1] = 1 << maxHpIndex;
					GameState2.players[healer].queuedActions[2] = findSkillIndex(healer, 59);
					GameState2.players[healer].queuedActions[3] = 0;
				}
			}

			if (BattleController.battleUnits[maxHpIndex].codes[3] < 7)
			{
				int healer = findUnitFor(78, 2);

				if (healer != -1)
				{
					GameState2.players[healer].queuedActions[0] = 2;
					GameState2.players[healer].queuedActions[1] = 1 << maxHpIndex;
					GameState2.players[healer].queuedActions[2] = findSkillIndex(healer, 78);
					GameState2.players[healer].queuedActions[3] = 0;
				}
			}
		}

		if (maxHp > 280)
		{
			if (BattleController.battleUnits[maxHpIndex].codes[0] < 7)
			{
				int healer = findUnitFor(31, 2);

				if (healer != -1)
				{
					GameState2.players[healer].queuedActions[0] = 2;
					GameState2.players[healer].queuedActions[1] = 1 << maxHpIndex;
					GameState2.players[healer].queuedActions[2] = findSkillIndex(healer, 31);
					GameState2.players[healer].queuedActions[3] = 0;
				}
			}

			if (BattleController.battleUnits[maxHpIndex].codes[1] < 7)
			{
				int healer = findUnitFor(37, 2);

				if (healer != -1)
				{
					GameState2.players[healer].queuedActions[0] = 2;
					GameState2.players[healer].queuedActions[1] = 1 << maxHpIndex;
					GameState2.players[healer].queuedActions[2] = findSkillIndex(healer, 37);
					GameState2.players[healer].queuedActions[3] = 0;
				}
			}
		}

		if (maxHp > 120)
		{
			if (BattleController.battleUnits[maxHpIndex].codes[0] < 7)
			{
				int healer = findUnitFor(30, 2);

				if (healer != -1)
				{
					GameState2.players[healer].queuedActions[0] = 2;
					GameState2.players[healer].queuedActions[1] = 1 << maxHpIndex;
					GameState2.players[healer].queuedActions[2] = findSkillIndex(healer, 30);
					GameState2.players[healer].queuedActions[3] = 0;
				}
			}

			if (BattleController.battleUnits[maxHpIndex].codes[1] < 7)
			{
				int healer = findUnitFor(36, 2);

				if (healer != -1)
				{
					GameState2.players[healer].queuedActions[0] = 2;
					GameState2.players[healer].queuedActions[1] = 1 << maxHpIndex;
					GameState2.players[healer].queuedActions[2] = findSkillIndex(healer, 36);
					GameState2.players[healer].queuedActions[3] = 0;
				}
			}

			if (BattleController.battleUnits[maxHpIndex].codes[2] < 7)
			{
				int healer = findUnitFor(57, 2);

				if (healer != -1)
				{
					GameState2.players[healer].queuedActions[0] = 2;
					GameState2.players[healer].queuedActions[1] = 1 << maxHpIndex;
					GameState2.players[healer].queuedActions[2] = findSkillIndex(healer, 57);
					GameState2.players[healer].queuedActions[3] = 0;
				}
			}
		}

		// Item 84 needs three things: some enemy has ranks 0 to 3 active, skill 23 was not
		// planned, and the strongest enemy has at least 1500 HP.
		if (hasSupport == 1 && !hasPartner)
		{
			if (maxHp > 1499)
			{
				int itemOwner = takeSlot(84);

				if (itemOwner != -1)
				{
					GameState2.players[itemOwner].queuedActions[0] = 4;
					// The item targets the strongest living enemy's slot bit, and only when
					// takeSlot finds stock and an eligible member.
					GameState2.players[itemOwner].queuedActions[1] = 1 << maxHpIndex;
					GameState2.players[itemOwner].queuedActions[2] = 84;
				}
			}
		}

		// Only members 1 and 3 are scripted here, and member 1 acts on even turns only. queuedActions[3]
		// stays 0 from the reset above.
		if (BattleController.stageInfo[0] == 10001)
		{
			for (int index = 0; index < 4; index++)
			{
				if ((BattleController.partyMask & 1 << index) != 0 && GameState2.players[index].queuedActions[0] == 0
						&& index != 0 && index != 2)
				{
					if (index == 1 && BattleController.turn % 2 == 0 && GameState2.players[index].spCurrent >= 48)
					{
						GameState2.players[index].queuedActions[0] = 2;
						GameState2.players[index].queuedActions[1] = 1;
						GameState2.players[index].queuedActions[2] = 0;
					}

					if (index == 3 && GameState2.players[index].spCurrent >= 48)
					{
						GameState2.players[index].queuedActions[0] = 2;
						GameState2.players[index].queuedActions[1] = 1;
						// Member 3 picks skill tile 0 or 1 at random with target mask 1.
						GameState2.players[index].queuedActions[2] = StageRenderer.randomBelow(2);
					}
				}
			}
		}

		// Only partyMask members still without an action reach the defaults; a member outside
		// partyMask keeps kind 0 unless an earlier step chose it.
		for (int index = 0; index < 4; index++)
		{
			if ((BattleController.partyMask & 1 << index) == 0 || GameState2.players[index].queuedActions[0] != 0)
			{
				continue;
			}

			GameState2.players[index].queuedActions[2] = (GameState2.players[index].queuedActions[1] = (GameState2.players[index].queuedActions[0] = 0));

			// HP below a fifth of maxHp, e.g. under 80 of 400, together with a coin flip from
			// randomBelow(2), gives a tacticsPoints 4 member kind 3 instead of an attack.
			if (GameState2.players[index].tacticsPoints == 4 && GameState2.players[index].knockoutTimer < GameState2.players[index].maxHp / 5
					&& StageRenderer.randomBelow(2) == 0)
			{
				GameState2.players[index].queuedActions[0] = 3;
				GameState2.players[index].queuedActions[2] = (GameState2.players[index].queuedActions[1] = 0);
			}
			else if (GameState2.players[index].tintBlue == 2)
			{
				GameState2.players[index].queuedActions[0] = 1;
				// The union of all four groupIds masks with scope 2 covers every group at once.
				GameState2.players[index].queuedActions[1] = BattleController.groupIds[0] | BattleController.groupIds[1] | BattleController.groupIds[2] | BattleController.groupIds[3];
				GameState2.players[index].queuedActions[3] = 2;
			}
			else if (GameState2.players[index].tintBlue == 1)
			{
				GameState2.players[index].queuedActions[0] = 1;
				// Targets only the group with the largest groupCounts, with scope 1.
				GameState2.players[index].queuedActions[1] = BattleController.groupIds[bestIndex];
				GameState2.players[index].queuedActions[3] = 1;
			}
			else
			{
				// The default attack picks the first living, non-incapacitated enemy among all
				// sixteen slots. Failing that it picks the first living, unprotected one among the
				// first twelve, then any living one among the first twelve. If none exists,
				// queuedActions[0] stays 0.
				for (int unit = 0; unit < 16; unit++)
				{
					if (BattleController.battleUnits[unit].turnState > 0 && BattleController.battleUnits[unit].knockoutTimer > 0
							&& !BattleController.battleUnits[unit].isSealed())
					{
						GameState2.players[index].queuedActions[0] = 1;
						GameState2.players[index].queuedActions[1] = 1 << unit;
						break;
					}
				}

				if (GameState2.players[index].queuedActions[0] == 0)
				{
					for (int unit = 0; unit < 12; unit++)
					{
						if (BattleController.battleUnits[unit].turnState > 0 && BattleController.battleUnits[unit].knockoutTimer > 0
								&& !BattleController.battleUnits[unit].isProtected())
						{
							GameState2.players[index].queuedActions[0] = 1;
							GameState2.players[index].queuedActions[1] = 1 << unit;
							break;
						}
					}
				}

				if (GameState2.players[index].queuedActions[0] == 0)
				{
					for (int unit = 0; unit < 12; unit++)
					{
						if (BattleController.battleUnits[unit].turnState > 0 && BattleController.battleUnits[unit].knockoutTimer > 0)
						{
							GameState2.players[index].queuedActions[0] = 1;
							GameState2.players[index].queuedActions[1] = 1 << unit;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * One bit per index. Type 0 marks present members with no HP, and type 1 marks present living
	 * members. Type 2 marks every enemy slot with turnState above zero, alive or not. Any
	 * other type gives 0.
	 */
	private static int maskOf(int type)
	{
		int mask = 0;

		switch (type)
		{
		case 0:
			for (int index = 0; index < 4; index++)
			{
				if (GameState2.players[index].turnState >= 0 && GameState2.players[index].knockoutTimer <= 0)
				{
					mask |= 1 << index;
				}
			}
			break;
		case 1:
			for (int index = 0; index < 4; index++)
			{
				if (GameState2.players[index].turnState >= 0 && GameState2.players[index].knockoutTimer > 0)
				{
					mask |= 1 << index;
				}
			}
			break;
		case 2:
			for (int index = 0; index < 16; index++)
			{
				if (BattleController.battleUnits[index].turnState > 0)
				{
					mask |= 1 << index;
				}
			}
			break;
		}

		return mask;
	}

	/**
	 * Returns the first of the twelve tiles whose state equals skill, without findUnitFor's active
	 * and finished checks, or 0 when none matches; callers pass a member findUnitFor just chose,
	 * so a matching tile exists.
	 */
	private static int findSkillIndex(int target, int skill)
	{
		for (int index = 0; index < 12; index++)
		{
			if (GameState2.players[target].tiles[index].state == skill)
			{
				return index;
			}
		}

		return 0;
	}

	/**
	 * Clears every slot entry and zeroes maxDeficit and activeSlots, so after one group tier
	 * succeeds no later tier passes its activeSlots >= 2 test and the per-member deficit loop sees
	 * only -1 entries.
	 */
	private static void reset()
	{
		for (int index = 0; index < 4; index++)
		{
			slotOrder[index] = (slotDeficit[index] = -1);
		}

		maxDeficit = 0;
		activeSlots = 0;
	}

	/**
	 * Clears only entries still marked 9999 after a group skill covered every downed member; those
	 * entries sort first, so the second revive loop then stops at index 0.
	 */
	private static void clearFilled()
	{
		for (int index = 0; index < 4; index++)
		{
			if (slotDeficit[index] == 9999)
			{
				slotOrder[index] = (slotDeficit[index] = -1);
			}
		}
	}
}
