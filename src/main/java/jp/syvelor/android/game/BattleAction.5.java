package jp.syvelor.android.game;

/**
 * Plays the effects and sounds of battle actions and reports how long they run.
 */
public final class BattleAction {
    public static int actionLevel = 0;
    public static int mode = 0;
    public static boolean effectFlag = false;
    public static int selectedIndex = 0;
    private static int currentUnit = 0;
    /**
     * These three arrays are captured once, when the class loads. If the owning static fields are
     * later pointed at new arrays, this class keeps reading the old ones.
     */
    private static PartyMember[] party = GameState2.players;
    private static CombatUnit[] enemies = BattleController.battleUnits;
    private static int[] battleState = BattleSystem.actionData;
    private static final int[] valueTable;

    // Starts the effects of an action and returns how long they run.
    // Codes from 50000 up name the effect directly.
    public static int runEvent(int eventBase) {
        new GameState();
        effectFlag = false;
        int param0 = 0;
        int param1;
        // A direct code skips the unit lookup and forces eventBase to 0, so any branch below that
        // reads enemies[eventBase] uses unit 0, and currentUnit keeps its previous value. Example:
        // 51082 plays effect 1082.
        if (eventBase >= 50000) {
            param0 = eventBase - 50000;
            // Both paths take the target bitmask from battleState[1]. Party branches test bits
            // 0-3; enemy branches test bits 0-15.
            param1 = battleState[1];
            eventBase = 0;
        } else {
            param1 = battleState[1];
            currentUnit = eventBase;
            // battleState[0] decides how the unit's action maps to an effect code. Values 1 and 6
            // use its action code, 2 adds 1000 to the chosen skill's code so skills land in the
            // 1000+ cases, and 7 maps to the target-selection effect 100. Value 5 and value 3
            // return early, and any other value gives a bare 1000 ms wait.
            switch (battleState[0]) {
                case 1: param0 = enemies[eventBase].actionCode; break;
                // battleState[2] has to be a valid index into this unit's skills.
                case 2: param0 = enemies[eventBase].skills[battleState[2]].code + 1000; break;
                case 6: param0 = enemies[eventBase].actionCode; break;
                case 7: param0 = 100; break;
                case 5:
                    // Only starts effect 30 on the unit and reports 1000 ms; the mask is never
                    // read.
                    enemies[eventBase].startEffect(30);
                    return 1000;
                case 3: return 250;
                default: return 1000;
            }
            // These checks run only for skill actions, and only after param0 is already set. A
            // codes[0] of 100, 101 or 102 queues event 12, 13 or 14 in place of any effect and
            // returns 800 ms.
            if (battleState[0] == 2 && enemies[eventBase].codes[0] == 100) {
                BattleSystem.addEvent(12, 0, 0, 0);
                return 800;
            }
            if (battleState[0] == 2 && enemies[eventBase].codes[0] == 101) {
                BattleSystem.addEvent(13, 0, 0, 0);
                return 800;
            }
            if (battleState[0] == 2 && enemies[eventBase].codes[0] == 102) {
                BattleSystem.addEvent(14, 0, 0, 0);
                return 800;
            }
        }
        {
            // 1000 ms is the result for any code without a case below. Staggered branches add to
            // it per target; most others overwrite it.
            int duration = 1000;
            int visualCode = param0;
            int targetMask = param1;
            switch (visualCode) {
                case 0: {
                    int step = 0;
                    // Each set bit among the four party slots gets an effect delayed 150 ms more
                    // than the previous hit member, and the total grows to match. Example: mask
                    // 0b1010 hits slots 1 and 3 at 0 and 150 ms and returns 1300.
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            int eff = spawnEffects(0, i, step * 150);
                            // side and targetIndex are static, so they are set right before the
                            // spawn tied to a target. Any spawn issued after that sees the same
                            // values until the next assignment, including untargeted spawns in
                            // later loop passes.
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(24, new IntRect(party[i].drawX, party[i].drawY, 0, 0), eff, 0, step * 150);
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
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(23, new IntRect(party[i].drawX, party[i].drawY, 0, 0), eff, 0, step * 150);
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
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(22, new IntRect(party[i].drawX, party[i].drawY, 0, 0), eff, 0, step * 150);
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
                            // Unlike cases 0, 7 and 1/2, this branch drops the value from
                            // spawnEffects and passes 0 to the spawn.
                            spawnEffects(0, i, step * 150);
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(25, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 0, 0, step * 150);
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
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(26, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 0, 0, step * 150);
                            step++;
                            duration += 150;
                        }
                    }
                    break;
                }
    
                case 5: {
                    duration = 1150;
                    // Duration is fixed here. Each hit target gets a random start delay and a
                    // position jittered around its drawX, with y pinned near 180. The acting
                    // enemy's frames value is passed in the rect's width slot.
                    for (int i = 0; i < 16; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(27, new IntRect(party[i].drawX + StageRenderer.randomSigned(8), 180 + StageRenderer.randomSigned(8), enemies[eventBase].frames, 0), 0, 0, StageRenderer.randomBelow(100));
                        }
                    }
                    break;
                }
    
                case 6: {
                    // A unit with zero frames plays marker effects, sound 5, and a 100 ms stagger
                    // per hit member. Any other value plays sound 105 for a fixed 1300 ms and
                    // passes frames - 1 to effect 79.
                    if (enemies[eventBase].frames == 0) {
                        // When settings[6] is 2, the markers are skipped; the sound and the
                        // per-target effects still play.
                        if (GameState2.settings[6] != 2) {
                            // 999 marks the four-point layout
                            if (enemies[eventBase].offsetX == 999) {
                                // Fixed offsets from the unit's base point. The outer pair sits 13
                                // pixels lower than the inner pair.
                                EffectRenderer.spawnNow(47, new IntRect(enemies[eventBase].baseX + 74, enemies[eventBase].baseY + 58, 68, 68), 1, 0);
                                EffectRenderer.spawnNow(47, new IntRect(enemies[eventBase].baseX + 110, enemies[eventBase].baseY + 45, 68, 68), 1, 0);
                                EffectRenderer.spawnNow(47, new IntRect(enemies[eventBase].baseX + 254, enemies[eventBase].baseY + 45, 68, 68), 1, 0);
                                EffectRenderer.spawnNow(47, new IntRect(enemies[eventBase].baseX + 291, enemies[eventBase].baseY + 58, 68, 68), 1, 0);
                            } else {
                                EffectRenderer.spawnNow(47, new IntRect(enemies[eventBase].baseX + enemies[eventBase].offsetX, enemies[eventBase].baseY + enemies[eventBase].offsetY, 48, 48), 1, 0);
                            }
                        }
                        SoundManager.playSe(5);
                        int step = 0;
                        for (int i = 0; i < 4; i++) {
                            if ((1 << i & targetMask) != 0) {
                                spawnEffects(0, i, step * 100);
                                EffectRenderer.side = 0;
                                EffectRenderer.targetIndex = i;
                                EffectRenderer.spawn(28, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 0, 0, step * 100);
                                step++;
                                duration += 100;
                            }
                        }
                        break;
                    }
                    SoundManager.playSe(105);
                    duration = 1300;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(79, new IntRect(party[i].drawX, party[i].drawY, 0, 0), enemies[eventBase].frames - 1, 0, 0);
                        }
                    }
                    break;
                }
    
                case 100: {
                    // The outcome is carried by the queued event. Event 41 holds the chosen
                    // target. Event 40 is queued when the group isn't targetable or when selection
                    // returns a negative index. Duration stays at the base 1000 either way.
                    if (BattleSystem.isTargetable(enemies[eventBase].targetGroup)) {
                        int target;
                        // targetMode 1 switches to the secondary selection rule; every other value
                        // uses the primary one.
                        if (enemies[eventBase].targetMode == 1) {
                            target = BattleController.selectTargetSecondary(enemies[eventBase].targetGroup);
                        } else {
                            target = BattleController.selectTarget(enemies[eventBase].targetGroup);
                        }
                        if (target >= 0) {
                            SoundManager.playSe(27);
                            BattleSystem.addEvent(41, target, 0, 0);
                            for (int j = 0; j < 8; j++) {
                                // Eight bar effects 50 ms apart, sized from the chosen target's
                                // width. A width of 60 gives 80 by 40.
                                EffectRenderer.spawn(46, new IntRect(enemies[target].effectX, enemies[target].barY - 6, enemies[target].width * 4 / 3, enemies[target].width * 2 / 3), 1, 0, j * 50);
                            }
                            break;
                        }
                        BattleSystem.addEvent(40, 0, 0, 0);
                        break;
                    }
                    BattleSystem.addEvent(40, 0, 0, 0);
                    break;
                }
    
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
                    SoundManager.playSe(27);
                    int step = 0;
                    // Enemy branches read bits 0-15 of the mask as enemy slots and set side 1.
                    // Each hit enemy starts 100 ms after the previous one, and duration grows to
                    // match. The main effect is a third of the enemy's size, e.g. 96 by 72 gives
                    // 32 by 24.
                    for (int i = 0; i < 16; i++) {
                        if ((1 << i & targetMask) != 0) {
                            int frames = enemies[i].width / 3;
                            int height = enemies[i].height / 3;
                            EffectRenderer.side = 1;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(45, new IntRect(enemies[i].effectX, enemies[i].effectY, frames, height), 0, 0, step * 100);
                            // Eight bar effects per target, 50 ms apart on top of that target's
                            // delay. With two targets, the last one starts at 100 + 350 = 450 ms.
                            // The bar's size comes from the acting unit at eventBase, while its
                            // position comes from the hit enemy.
                            for (int j = 0; j < 8; j++) {
                                EffectRenderer.spawn(46, new IntRect(enemies[i].effectX, enemies[i].barY - 6, enemies[eventBase].width * 4 / 3, enemies[eventBase].width * 2 / 3), 1, 0, step * 100 + j * 50);
                            }
                            step++;
                            duration += 100;
                        }
                    }
                    break;
                }
    
                case 1008:
                case 1009:
                case 1010:
                case 1011:
                {
                    SoundManager.playSe(27);
                    int step = 0;
                    for (int i = 0; i < 16; i++) {
                        if ((1 << i & targetMask) != 0) {
                            int frames = enemies[i].width / 3;
                            int height = enemies[i].height / 3;
                            EffectRenderer.side = 1;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(52, new IntRect(enemies[i].effectX, enemies[i].effectY, frames, height), 0, 0, step * 100);
                            for (int j = 0; j < 8; j++) {
                                // Same layout as the block above, but with effect 52 and a 0 in
                                // place of 1 as the bar effect's first flag.
                                EffectRenderer.spawn(46, new IntRect(enemies[i].effectX, enemies[i].barY - 6, enemies[eventBase].width * 4 / 3, enemies[eventBase].width * 2 / 3), 0, 0, step * 100 + j * 50);
                            }
                            step++;
                            duration += 100;
                        }
                    }
                    break;
                }
    
                case 1016:
                case 1017:
                case 1029:
                    // Code 1029 scrolls with mode 2 and uses particles 6 larger. 1016 and 1017 use
                    // mode 1. All three use the same 1200.
                    StageRenderer.initScroll(visualCode == 1029 ? 2 : 1, 1200);
                    EffectRenderer.spawn(82, new IntRect(0, 356, 0, 0), 0, 0, 0);
                    // Thirty particles, 33 ms apart, starting at 50 ms, so the last one starts at
                    // 29 * 33 + 50 = 1007 ms. Every seventh particle (i = 0, 7, 14, 21, 28) gets
                    // parameter 24.
                    for (int i = 0; i < 30; i++) {
                        int width = 20 + StageRenderer.randomBelow(16) + 2 + (visualCode == 1029 ? 6 : 0);
                        int height = width;
                        int x = 30 + StageRenderer.randomBelow(360);
                        int y = 340 + StageRenderer.randomSigned(16);
                        EffectRenderer.spawn(81, new IntRect(x, y, width, height), i % 7 == 0 ? 24 : 0, 0, i * 33 + 50);
                        // Except for 1016, every even i below 24 adds a second effect at a fresh
                        // random spot, giving twelve extras in total.
                        if (visualCode != 1016) {
                            if (i % 2 == 0 && i < 24) {
                                int targetX = 30 + StageRenderer.randomBelow(360);
                                int targetY = 340 + StageRenderer.randomSigned(16);
                                EffectRenderer.spawn(12, new IntRect(targetX, targetY, 0, 0), 0, 0, i * 33 + 50);
                            }
                        }
                    }
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            // The per-target effect starts at 780 ms, while particles are still
                            // spawning. This branch overrides duration to a flat 2000.
                            EffectRenderer.spawn(68, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 0, 0, 780);
                        }
                    }
                    duration = 2000;
                    break;
    
                case 1018:
                case 1060:
                {
                    SoundManager.playSe(8);
                    // Base of 1700 plus 120 per hit member, so two targets give 1940.
                    duration = 1700;
                    int step = 0;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            // The rect holds a start point 400 above the member's drawY + 24 line,
                            // with that line itself in the height slot.
                            EffectRenderer.spawn(66, new IntRect(party[i].drawX + 200, (party[i].drawY + 24) - 400, 0, (party[i].drawY + 24)), 1, 60, step * 120);
                            // Twenty-four drops per target, 20 ms apart after that target's own
                            // offset, so each target's last drop starts 460 ms after its first.
                            for (int j = 0; j < 24; j++) {
                                EffectRenderer.spawn(67, new IntRect(party[i].drawX + 150 + StageRenderer.randomSigned(120), (party[i].drawY + 24) - 300, 0, StageRenderer.randomBelow(210)), 110 + StageRenderer.randomBelow(70), 0, step * 120 + j * 20);
                            }
                            step++;
                            duration += 120;
                        }
                    }
                    break;
                }
    
                case 1019:
                case 1054:
                case 1061:
                {
                    SoundManager.playSe(8);
                    duration = 2400;
                    // Screen-wide version. It spawns ten falling effects 80 ms apart and 56 drops
                    // 20 ms apart, placed from party slot 0 no matter what the mask holds. Only
                    // the 900 ms per-target effect follows the mask.
                    for (int i = 0; i < 10; i++) {
                        EffectRenderer.spawn(66, new IntRect(150 + StageRenderer.randomBelow(360), (party[0].drawY + 24) - 300, 0, (party[0].drawY + 24)), 0, 80 + StageRenderer.randomBelow(60), i * 80);
                    }
                    for (int j = 0; j < 56; j++) {
                        EffectRenderer.spawn(67, new IntRect(210 + StageRenderer.randomSigned(320), 0, 0, StageRenderer.randomBelow(210)), 110 + StageRenderer.randomBelow(70), 0, j * 20);
                    }
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(68, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 0, 0, 900);
                        }
                    }
                    break;
                }
    
                case 1020:
                case 1021:
                {
                    SoundManager.playSe(9);
                    duration = 1600;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(70, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 0, 0, 0);
                        }
                    }
                    break;
                }
    
                case 1023:
                {
                    SoundManager.playSe(9);
                    int step = 0;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(65, new IntRect(party[i].drawX, party[i].drawY, 18, 28), 0, 0, step * 50);
                            // Eight bar effects per target, 50 ms apart, sized 64 by 30 just below
                            // the member. Targets are staggered 50 ms each, and duration grows by
                            // the same amount.
                            for (int j = 0; j < 8; j++) {
                                EffectRenderer.spawn(46, new IntRect(party[i].drawX, party[i].drawY + 30, 64, 30), 3, 1, step * 50 + j * 50);
                            }
                            step++;
                            duration += 50;
                        }
                    }
                    break;
                }
    
                case 1025:
                case 1026:
                case 1027:
                case 1028:
                {
                    SoundManager.playSe(30);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            // Only 1028 passes 1 in the fourth argument.
                            EffectRenderer.spawn(79, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 0, visualCode == 1028 ? 1 : 0, 0);
                        }
                    }
                    duration = 1600;
                    break;
                }
    
                case 1030:
                case 1033:
                {
                    int step = 0;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            // Targets are staggered only 20 ms apart here, and duration stays a
                            // flat 1200.
                            EffectRenderer.spawn(57, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 1, 0, step * 20);
                            step++;
                        }
                    }
                    duration = 1200;
                    break;
                }
    
                case 1031:
                case 1034:
                {
                    duration = 2180;
                    SoundManager.playSe(8);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            // Twelve large puffs 80 ms apart (last at 880) and eight small ones
                            // 120 ms apart from 48 (last at 888) lead into the per-target effect
                            // at 960.
                            for (int j = 0; j < 12; j++) {
                                EffectRenderer.spawn(20, new IntRect(party[i].drawX + StageRenderer.randomSigned(20), party[i].drawY + StageRenderer.randomSigned(20), 64, 64), 0, 0, j * 80);
                            }
                            for (int j = 0; j < 8; j++) {
                                EffectRenderer.spawn(20, new IntRect(party[i].drawX + StageRenderer.randomSigned(20), party[i].drawY + StageRenderer.randomSigned(20), 36, 36), 11, 0, j * 120 + 48);
                            }
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(57, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 1, 0, 960);
                        }
                    }
                    // Two screen-wide effects at 333 and 666 ms, issued once no matter how many
                    // members are hit.
                    for (int i = 0; i < 2; i++) {
                        EffectRenderer.spawn(86, new IntRect(0, 0, 0, 0), 8, 0, i * 333 + 333);
                    }
                    break;
                }
    
                case 1032:
                case 1035:
                {
                    duration = 2180;
                    SoundManager.playSe(8);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            // Same timeline as 1031/1034, with effect 83 added at 0 ms and effect
                            // 87 in place of 57 at the end.
                            EffectRenderer.spawn(83, new IntRect(party[i].drawX, party[i].drawY + 24, 720, 108), 0, 0, 0);
                            for (int j = 0; j < 12; j++) {
                                EffectRenderer.spawn(20, new IntRect(party[i].drawX + StageRenderer.randomSigned(20), party[i].drawY + StageRenderer.randomSigned(20), 64, 64), 0, 0, j * 80);
                            }
                            for (int j = 0; j < 8; j++) {
                                EffectRenderer.spawn(20, new IntRect(party[i].drawX + StageRenderer.randomSigned(20), party[i].drawY + StageRenderer.randomSigned(20), 36, 36), 11, 0, j * 120 + 48);
                            }
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(87, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 1, 0, 960);
                        }
                    }
                    for (int i = 0; i < 2; i++) {
                        EffectRenderer.spawn(86, new IntRect(0, 0, 0, 0), 8, 0, i * 333 + 333);
                    }
                    break;
                }
    
                case 1036:
                case 1039:
                {
                    int step = 0;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(58, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 0, 0, step * 20);
                            step++;
                        }
                    }
                    duration = 1200;
                    break;
                }
    
                case 1037:
                case 1040:
                {
                    duration = 2300;
                    SoundManager.playSe(103);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.spawn(84, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 1, 0, 0);
                            for (int j = 0; j < 8; j++) {
                                EffectRenderer.spawn(20, new IntRect(party[i].drawX + StageRenderer.randomSigned(24), party[i].drawY + StageRenderer.randomBelow(16), 56, 56), 9, 1, j * 140);
                            }
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(58, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 0, 0, 1100);
                        }
                    }
                    break;
                }
    
                case 1038:
                case 1041:
                {
                    duration = 2300;
                    SoundManager.playSe(103);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.spawn(83, new IntRect(party[i].drawX, party[i].drawY + 24, 720, 108), 1, 0, 0);
                            EffectRenderer.spawn(85, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 1, 0, 0);
                            for (int j = 0; j < 8; j++) {
                                EffectRenderer.spawn(20, new IntRect(party[i].drawX + StageRenderer.randomSigned(24), party[i].drawY + StageRenderer.randomBelow(16), 56, 56), 9, 1, j * 140);
                            }
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(58, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 0, 0, 1100);
                        }
                    }
                    break;
                }
    
                case 1042:
                {
                    SoundManager.playSe(9);
                    duration = 1500;
                    EffectRenderer.side = 0;
                    // 1042 and 1043 differ only in the width slot, 64 versus 96; 1105 and 1106
                    // repeat the pair with effect 90. The y comes from party slot 0, and
                    // targetIndex is left as last set.
                    EffectRenderer.spawn(53, new IntRect(0, party[0].drawY + 24, 64, 0), 0, 0, 0);
                    break;
                }
    
                case 1043:
                {
                    SoundManager.playSe(9);
                    duration = 1500;
                    EffectRenderer.side = 0;
                    EffectRenderer.spawn(53, new IntRect(0, party[0].drawY + 24, 96, 0), 0, 0, 0);
                    break;
                }
    
                case 1044:
                {
                    SoundManager.playSe(9);
                    duration = 1960;
                    EffectRenderer.side = 0;
                    EffectRenderer.spawn(54, new IntRect(0, 270, 0, 0), 0, 0, 0);
                    break;
                }
    
                case 1045:
                case 1046:
                case 1047:
                case 1062:
                case 1094:
                {
                    SoundManager.playSe(4);
                    EffectRenderer.spawn(63, new IntRect(0, 0, 0, 0), 0, 0, 0);
                    duration = 1500;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            // y starts 54 above drawY, and the width slot carries drawY + 8.
                            EffectRenderer.spawn(62, new IntRect(party[i].drawX, party[i].drawY - 54, party[i].drawY + 8, 0), 0, 0, 0);
                        }
                    }
                    break;
                }
    
                case 1048:
                case 1090:
                case 1091:
                case 1155:
                {
                    SoundManager.playSe(30);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            // Only 1090 passes 0 in the fourth argument; the other three codes
                            // pass 1.
                            EffectRenderer.spawn(79, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 1, visualCode == 1090 ? 0 : 1, 0);
                        }
                    }
                    duration = 1600;
                    break;
                }
    
                case 1049:
                {
                    SoundManager.playSe(9);
                    duration = 1960;
                    EffectRenderer.side = 0;
                    EffectRenderer.spawn(55, new IntRect(0, 200, 0, 0), 0, 0, 0);
                    break;
                }
    
                case 1050:
                case 1051:
                {
                    SoundManager.playSe(9);
                    duration = 1600;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(48, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 0, 0, 0);
                            for (int j = 0; j < 7; j++) {
                                // Seven particles per target, 70 ms apart. The same jitter goes
                                // into width and height, so each particle stays square around 16.
                                int spread = StageRenderer.randomSigned(2);
                                EffectRenderer.spawn(49, new IntRect(party[i].drawX + StageRenderer.randomSigned(26), (party[i].drawY + 24) + StageRenderer.randomBelow(12), spread + 16, spread + 16), 448, 128, j * 70);
                            }
                        }
                    }
                    break;
                }
    
                case 1052:
                case 1053:
                {
                    SoundManager.playSe(9);
                    duration = 1600;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(50, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 0, 0, 0);
                        }
                    }
                    break;
                }
    
                case 1055:
                case 1056:
                {
                    SoundManager.playSe(4);
                    EffectRenderer.spawn(63, new IntRect(0, 0, 0, 0), 1, 0, 0);
                    duration = 1500;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(62, new IntRect(party[i].drawX, party[i].drawY - 54, party[i].drawY + 8, 0), 1, 0, 0);
                        }
                    }
                    break;
                }
    
                case 1057:
                case 1058:
                case 1095:
                case 1146:
                {
                    SoundManager.playSe(10);
                    duration = 1850;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            // spawnDefault gets no delay argument, so there is no per-target
                            // stagger in this branch.
                            EffectRenderer.spawnDefault(73, new IntRect(party[i].drawX, party[i].drawY, 0, 0));
                        }
                    }
                    break;
                }
    
                case 1059:
                case 1064:
                case 1126:
                {
                    SoundManager.playSe(10);
                    duration = 2200;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawnDefault(74, new IntRect(party[i].drawX, party[i].drawY, 0, (party[i].drawY + 24)));
                        }
                    }
                    break;
                }
    
                case 1063:
                {
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            for (int j = 0; j < 4; j++) {
                                // Four hits 50 ms apart, with the second one flagged 1. The rect
                                // holds a start 96 above drawY and drawY itself as the end.
                                EffectRenderer.spawn(69, new IntRect(party[i].drawX, party[i].drawY - 96, 0, party[i].drawY), j == 1 ? 1 : 0, 0, j * 50);
                            }
                        }
                    }
                    duration = 1400;
                    break;
                }
    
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
                    SoundManager.playSe(27);
                    int step = 0;
                    for (int i = 0; i < 16; i++) {
                        if ((1 << i & targetMask) != 0) {
                            int frames = enemies[i].width / 3;
                            int height = enemies[i].height / 3;
                            EffectRenderer.side = 1;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(64, new IntRect(enemies[i].effectX, enemies[i].effectY, frames, height), 0, 0, step * 100);
                            for (int j = 0; j < 8; j++) {
                                EffectRenderer.spawn(46, new IntRect(enemies[i].effectX, enemies[i].barY - 6, enemies[eventBase].width * 4 / 3, enemies[eventBase].width * 2 / 3), 2, 0, step * 100 + j * 50);
                            }
                            step++;
                            duration += 100;
                        }
                    }
                    break;
                }
    
                case 1067:
                case 1068:
                {
                    SoundManager.playSe(27);
                    duration = 1200;
                    for (int i = 0; i < 16; i++) {
                        if ((1 << i & targetMask) != 0) {
                            for (int j = 0; j < 8; j++) {
                                EffectRenderer.spawn(46, new IntRect(enemies[i].effectX, enemies[i].barY - 6, enemies[eventBase].width * 4 / 3, enemies[eventBase].width * 2 / 3), 1, 0, j * 50);
                            }
                            // Called once per hit enemy, in slot order, right after that enemy's
                            // bar effects are queued.
                            applyToEnemy(i);
                        }
                    }
                    break;
                }
    
                case 1078:
                case 1079:
                case 1127:
                {
                    SoundManager.playSe(10);
                    duration = 2200;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawnDefault(75, new IntRect(party[i].drawX, party[i].drawY, 0, (party[i].drawY + 24)));
                        }
                    }
                    break;
                }
    
                case 1080:
                case 1081:
                case 1083:
                case 1099:
                {
                    // Duration grows with actionLevel in steps of three. Level 7 gives (2 + 3) *
                    // 330 + 1000 = 2650 ms. Here the rect is a parameter pack: the acting unit's
                    // action code, the same step count, the acting unit's index, and the level.
                    duration = ((actionLevel / 3) + 3) * 330 + 1000;
                    EffectRenderer.side = 0;
                    EffectRenderer.spawn(77, new IntRect(enemies[eventBase].actionCode, (actionLevel / 3) + 3, eventBase, actionLevel), 0, 0, 0);
                    break;
                }
    
                case 1092:
                case 1093:
                {
                    SoundManager.playSe(30);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            // Only 1093 passes 1 in the fourth argument.
                            EffectRenderer.spawn(79, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 2, visualCode == 1093 ? 1 : 0, 0);
                        }
                    }
                    duration = 1600;
                    break;
                }
    
                case 1103:
                case 1104:
                {
                    int step = 0;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            for (int j = 0; j < 4; j++) {
                                // Same as 1063, plus a 50 ms offset per hit member; duration still
                                // stays at 1400.
                                EffectRenderer.spawn(89, new IntRect(party[i].drawX, party[i].drawY - 96, 0, party[i].drawY), j == 1 ? 1 : 0, 0, j * 50 + step * 50);
                            }
                            step++;
                        }
                    }
                    duration = 1400;
                    break;
                }
    
                case 1105:
                {
                    SoundManager.playSe(9);
                    duration = 1500;
                    EffectRenderer.side = 0;
                    EffectRenderer.spawn(90, new IntRect(0, party[0].drawY + 24, 64, 0), 0, 0, 0);
                    break;
                }
    
                case 1106:
                {
                    SoundManager.playSe(9);
                    duration = 1500;
                    EffectRenderer.side = 0;
                    EffectRenderer.spawn(90, new IntRect(0, party[0].drawY + 24, 96, 0), 0, 0, 0);
                    break;
                }
    
                case 1120:
                case 1123:
                {
                    duration = 2180;
                    SoundManager.playSe(8);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.spawn(83, new IntRect(party[i].drawX, party[i].drawY + 24, 720, 108), 0, 0, 0);
                            for (int j = 0; j < 12; j++) {
                                EffectRenderer.spawn(20, new IntRect(party[i].drawX + StageRenderer.randomSigned(20), party[i].drawY + StageRenderer.randomSigned(20), 64, 64), 0, 0, j * 80);
                            }
                            for (int j = 0; j < 8; j++) {
                                EffectRenderer.spawn(20, new IntRect(party[i].drawX + StageRenderer.randomSigned(20), party[i].drawY + StageRenderer.randomSigned(20), 36, 36), 11, 0, j * 120 + 48);
                            }
                            for (int j = 0; j < 16; j++) {
                                EffectRenderer.spawn(61, new IntRect(party[i].drawX, party[i].drawY, StageRenderer.randomSigned(360), 100 + StageRenderer.randomSigned(16)), 0, 0, j * 72);
                            }
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(87, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 1, 0, 960);
                        }
                    }
                    for (int i = 0; i < 2; i++) {
                        EffectRenderer.spawn(86, new IntRect(0, 0, 0, 0), 8, 0, i * 333 + 333);
                    }
                    break;
                }
    
                case 1121:
                case 1124:
                {
                    duration = 2300;
                    SoundManager.playSe(103);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.spawn(83, new IntRect(party[i].drawX, party[i].drawY + 24, 720, 108), 1, 0, 0);
                            EffectRenderer.spawn(85, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 1, 0, 0);
                            for (int j = 0; j < 8; j++) {
                                EffectRenderer.spawn(20, new IntRect(party[i].drawX + StageRenderer.randomSigned(24), party[i].drawY + StageRenderer.randomBelow(16), 56, 56), 9, 1, j * 140);
                            }
                            for (int j = 0; j < 16; j++) {
                                EffectRenderer.spawn(61, new IntRect(party[i].drawX, party[i].drawY, StageRenderer.randomSigned(360), 80 + StageRenderer.randomSigned(16)), 0, 128, j * 80);
                            }
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(58, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 0, 0, 1100);
                        }
                    }
                    break;
                }
    
                case 1122:
                {
                    SoundManager.playSe(9);
                    duration = 1960;
                    EffectRenderer.side = 0;
                    EffectRenderer.spawn(91, new IntRect(0, 200, 0, 0), 0, 0, 0);
                    break;
                }
    
                case 1140:
                {
                    SoundManager.playSe(4);
                    EffectRenderer.spawn(63, new IntRect(0, 0, 0, 0), 0, 0, 0);
                    duration = 2200;
                    // 1140 to 1143 share this layout. They differ in the variant passed to effects
                    // 63 and 94, and in which per-target effect follows and at what delay.
                    EffectRenderer.spawn(94, new IntRect(0, 0, 0, 0), 2, 0, 0);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(57, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 1, 0, 960);
                        }
                    }
                    break;
                }
    
                case 1141:
                {
                    SoundManager.playSe(4);
                    EffectRenderer.spawn(63, new IntRect(0, 0, 0, 0), 1, 0, 0);
                    duration = 2200;
                    EffectRenderer.spawn(94, new IntRect(0, 0, 0, 0), 1, 0, 0);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(58, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 0, 0, 960);
                        }
                    }
                    break;
                }
    
                case 1142:
                {
                    SoundManager.playSe(4);
                    EffectRenderer.spawn(63, new IntRect(0, 0, 0, 0), 0, 0, 0);
                    duration = 2200;
                    EffectRenderer.spawn(94, new IntRect(0, 0, 0, 0), 0, 0, 0);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(69, new IntRect(party[i].drawX, party[i].drawY - 96, 0, party[i].drawY), 1, 0, 640);
                        }
                    }
                    break;
                }
    
                case 1143:
                {
                    SoundManager.playSe(4);
                    EffectRenderer.spawn(63, new IntRect(0, 0, 0, 0), 1, 0, 0);
                    duration = 2200;
                    EffectRenderer.spawn(94, new IntRect(0, 0, 0, 0), 3, 0, 0);
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(50, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 0, 0, 320);
                        }
                    }
                    break;
                }
    
                case 1144:
                {
                    SoundManager.playSe(30);
                    duration = 1600;
                    for (int i = 0; i < 4; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 0;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(79, new IntRect(party[i].drawX, party[i].drawY, 0, 0), 2, 1, 0);
                        }
                    }
                    break;
                }
    
                case 1150:
                case 1151:
                case 1152:
                {
                    SoundManager.playSe(27);
                    duration = 2000;
                    for (int i = 0; i < 16; i++) {
                        if ((1 << i & targetMask) != 0) {
                            EffectRenderer.side = 1;
                            EffectRenderer.targetIndex = i;
                            EffectRenderer.spawn(96, new IntRect(enemies[i].effectX, enemies[i].effectY, 0, 0), 0, 0, 0);
                            // Effect 97 is spawned once per hit enemy rather than once per action,
                            // so several targets queue several copies at 960 ms.
                            EffectRenderer.spawn(97, new IntRect(0, 0, 0, 0), 0, 0, 960);
                            // Twenty bar effects 50 ms apart, all counted from 0, since this
                            // branch has no per-target stagger.
                            for (int j = 0; j < 20; j++) {
                                EffectRenderer.spawn(46, new IntRect(enemies[i].effectX, enemies[i].barY - 6, enemies[eventBase].width * 4 / 3, enemies[eventBase].width * 2 / 3), 1, 0, j * 50);
                            }
                        }
                    }
                    break;
                }
    
            }
            // Every path through the effect switch ends here, including the target-selection case,
            // which only queues battle events.
            return duration;
        }
    }

}
