package jp.syvelor.android.game;

/**
 * Plans one attack per call. Results are written into the action arrays of the attacker and each
 * target; the caller applies them.
 */
public final class BattleAction {
  
  /**
   * 戦闘時外部データ参照
   */
  private static Character[] party = PartyData.members;
  /**
   * These hold the array objects read at class initialisation. If a new array is later assigned to
   * the source field, they will not see it.
   */
  private static CombatUnit[] enemies = BattleData.enemies;
  private static int[] battleState = TargetSelector.state;
  
  private static final int[] triggerFramesA = {0x43,0x4A,0x57};
  private static final int[] triggerFramesC = {0x4B,0x59,0x60};
  
  private static final int[] indexTable;
  
  
  
  
  
  /** スキル102を持つキャラのスキル値を上げる  */
  private static void planSkillBoost(int aCharacterIndex) {
    
    if (PartyData.members[aCharacterIndex].skillCount(102) > 0) {
      int k;
      int l = -1;
      // Only the first 12 skill slots are searched. If the skill is not found there, nothing is
      // boosted.
      for (k = 0; k < 12; k++) {
        if (PartyData.members[aCharacterIndex].skills[k].id == 102) {
          l = k;
          break;
        }
      }
      
      if (l != -1) {
        // Base 4. With equipment 75 it is 7..11 by level. Example: level 45 with condition 3 on an
        // even combo gives 9 + 2 = 11.
        int m = 4;
        if (PartyData.members[aCharacterIndex].equipment[0] == 75) {
          if (PartyData.members[aCharacterIndex].level >= 100) {
            m = 11;
          } else if (PartyData.members[aCharacterIndex].level >= 60) {
            m = 10;
          } else if (PartyData.members[aCharacterIndex].level >= 40) {
            m = 9;
          } else if (PartyData.members[aCharacterIndex].level >= 20) {
            m = 8;
          } else {
            m = 7;
          }
        }
        switch (PartyData.members[k].condition) {
          case 1: {
            if (PartyData.combo % 2 == 0) {
              m++;
            }
            break;
          }
          case 2: {
            m++;
            break;
          }
          case 3: {
            if (PartyData.combo % 2 == 0) {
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
        PartyData.members[aCharacterIndex].boostSkill(l, m);
      }
    }
  }
  
  /** プレイヤーの攻撃結果を対象の敵ごとに決める  */
  private static void planPlayerAttacks(int aCharacterIndex, int r) {
    
    /** ターゲマーク選定  */
    TargetSelector.setTargetsDefault(0);
    
    int A = 100;
    // Row factor in percent: 100 in front, 92 otherwise.
    if (party[aCharacterIndex].row == 0) {
      A = 100;
    } else {
      A = 92;
    }
    
    
    int D = -1;
    boolean B = true;
    int C = 0;
    
    int F = 0;
    
    // Bit t of battleState[1] marks slot t as targeted. Slots whose phase2 is 0 or below are
    // skipped too.
    for (int t = 0; t < 16; t++) {
      B = true;
      if (enemies[t].phase2 <= 0) {
        B = false;
      }
      if (((1 << t) & battleState[1]) == 0) {
        B = false;
      }
      if ( ! B) {
        continue;
      }
      
      // Miss threshold. A larger C makes a miss more likely.
      C = 1001;
      if (party[aCharacterIndex].job == 2) {
        C = 1009;
      } else if (party[aCharacterIndex].job == 4) {
        C = 1004;
      }
      
      // F is the defence subtracted from damage. Kinds 5 and 6 use fixed multipliers. Other kinds
      // use the triggerFramesA percentage, so stance must be 0..2.
      if (enemies[t].kind == 5) {
        F = enemies[t].battleStats[1] * 9 / 8;
      } else if (enemies[t].kind == 6) {
        F = enemies[t].battleStats[1] * 5 / 4;
      } else if (enemies[t].kind == 0) {
        F = enemies[t].battleStats[1] * triggerFramesA[party[aCharacterIndex].stance] / 100;
      } else {
        F = enemies[t].battleStats[1] * triggerFramesA[party[aCharacterIndex].stance] / 100;
      }
      
      // G is used as an index into levelFrameTable, so the bonus cap of 24 must match its width.
      // With no weapon (equipment[0] == 0), G is 0.
      int G = party[aCharacterIndex].jobLevels[party[aCharacterIndex].job];
      if (party[aCharacterIndex].job == party[aCharacterIndex].bonusJob) {
        G += party[aCharacterIndex].bonusLevel;
        if (G > 24) {
          G = 24;
        }
      }
      if (party[aCharacterIndex].equipment[0] == 0) {
        G = 0;
      }
      
      /** 特殊攻撃の発動判定用  */
      int rate = 0;
      int rateLevel = 0;
      int rateOddsValue = 0;
      // Column 15 of the weapon's intGrid row selects special type 1 or 2. The odds are
      // rateOddsValue in rateLevel. Example: G 10, gauge 0, aptitude[1] 8 gives 16 in 76 for type
      // 1. A higher specialGauge lowers the odds.
      if (GameTextData.intGrid[party[aCharacterIndex].equipment[0]][15] == 1) {
        rateLevel = 96 - G * 2 + party[aCharacterIndex].specialGauge;
        rateOddsValue = party[aCharacterIndex].aptitude[1] * 2;
        rate = 1;
      } else if (GameTextData.intGrid[party[aCharacterIndex].equipment[0]][15] == 2) {
        rateLevel = 120 - G * 2 + party[aCharacterIndex].specialGauge;
        rateOddsValue = party[aCharacterIndex].aptitude[1] * 2;
        rate = 2;
      }
      
      // An enemy with states[0] above 0 counters more often.
      int counterAttackRisk = 1000;
      if (enemies[t].states[0] > 0) {
        counterAttackRisk = 880;
      }
      
      int H = party[aCharacterIndex].rates[3];
      // tolerance[8] = 3 is neutral, and each point below it adds a quarter of H. Example: H 40,
      // tolerance 1 gives 60. At 11 or more, H is 0.
      H += (3 - enemies[t].tolerance[8]) * H * 6 / 24;
      if (enemies[t].tolerance[8] >= 11) {
        H = 0;
      }
      
      int I = 1090;
      if (party[aCharacterIndex].states[2] == 1) {
        I = 720;
      }
      if (party[aCharacterIndex].states[2] == 2) {
        I = 320;
      }
      
      // J is the denominator for u = 4. Each point of counters[5] makes u = 4 more likely.
      // states[2] 1 or 2 replaces J outright.
      int J = 1100 - party[aCharacterIndex].counters[5] * 4;
      if (party[aCharacterIndex].states[2] == 1) {
        J = 540;
      }
      if (party[aCharacterIndex].states[2] == 2) {
        J = party[aCharacterIndex].rates[2] * 9 / 8;
      }
      if (party[aCharacterIndex].states[2] == 0 && enemies[t].kind == 5 && party[aCharacterIndex].job == 0 && party[t].equipment[0] > 0) {
        J -= 120;
      }
      if (party[aCharacterIndex].states[2] == 0 && enemies[t].kind == 6 && party[aCharacterIndex].job == 0 && party[t].equipment[0] > 0) {
        J -= 100;
      }
      
      //結果の種類(u)と演出(k)を決める
      int k = 0;
      int u = 0;
      // Order sets priority: the first branch that passes decides u. rates[0] == 0 and boss stages
      // always give u = 2, and kind 17 always gives u = 15. Only u = 2 can be rerolled below.
      if (party[aCharacterIndex].rates[0] == 0) {
        k = 2;
        u = 2;
      } else if (enemies[t].kind == 17) {
        k = 31;
        u = 15;
      } else if (BattleData.isBossStage) {
        k = 2;
        u = 2;
      } else if (party[aCharacterIndex].rates[2] > Random2.randomBelow(J) && battleState[0] != 6) {
        k = 8;
        u = 4;
        F = F / 5;
      } else if (H > Random2.randomBelow(I) && battleState[0] != 6 && enemies[t].flags[4] == 0) {
        k = 24;
        u = 5;
      } else if (rate == 1 && Random2.randomBelow(rateLevel) < rateOddsValue && D == -1) {
        D = 1;
        k = 24;
        u = 1;
      } else if (rate == 2 && Random2.randomBelow(rateLevel) < rateOddsValue && D == -1) {
        D = 2;
        k = 24;
        u = 1;
      } else if (party[aCharacterIndex].rates[0] < Random2.randomBelow(C) && r == 0) {
        k = 2;
        u = 2;
      } else if (enemies[t].rates[1] > Random2.randomBelow(counterAttackRisk)) {
        k = 31;
        u = 3;
      } else if (r > 0 && r <= 9 && Random2.randomBelow(39 - r * 3) < 8) {
        k = 8;
        u = 4;
        F = F / 3;
      } else {
        k = 24;
        u = 1;
      }
      
      if (u == 2 && battleState[0] == 6 && Random2.randomBelow(2) == 0) {
        k = 24;
        u = 1;
      }
      
      // Turns some u = 2 results into hits: 3 in 4 from rates[0] 990, 1 in 2 from 960, 1 in 3 from
      // 930. This applies even to the forced u = 2 results above.
      if (u == 2) {
        if (party[aCharacterIndex].rates[0] >= 990) {
          if (Random2.randomBelow(4) != 1) {
            k = 24;
            u = 1;
          }
        } else if (party[aCharacterIndex].rates[0] >= 960) {
          if (Random2.randomBelow(2) == 1) {
            k = 24;
            u = 1;
          }
        } else if (party[aCharacterIndex].rates[0] >= 930) {
          if (Random2.randomBelow(3) == 1) {
            k = 24;
            u = 1;
          }
        }
      }
      
      //回避
      if (party[aCharacterIndex].evadeCount > 0 && party[aCharacterIndex].rates[0] > 0) {
        party[aCharacterIndex].evadeCount--;
        if (party[aCharacterIndex].evadeCount < 0) {
          party[aCharacterIndex].evadeCount = 0;
        }
        if (u == 2) {
          k = 24;
          u = 1;
        }
      } else if (u == 2) {
        if (party[aCharacterIndex].rates[0] >= 960) {
          party[aCharacterIndex].evadeCount = 7;
        } else if (party[aCharacterIndex].rates[0] >= 880) {
          party[aCharacterIndex].evadeCount = 5;
        } else if (party[aCharacterIndex].rates[0] >= 750) {
          party[aCharacterIndex].evadeCount = 3;
        }
      }
      
      //基本ダメージ
      int E = 0;
      // Spread width is attack / 11, clamped to 3..32. Example: attack 99 gives 88 + a random
      // value below 9, then the levelFrameTable and row percentages, minus F.
      int E2 = party[aCharacterIndex].battleStats[0] / 11;
      if (E2 < 3) {
        E2 = 3;
      }
      if (E2 > 32) {
        E2 = 32;
      }
      E2 = Random2.randomBelow(E2);
      E += party[aCharacterIndex].battleStats[0] * 8 / 9;
      E += E2;
      E = E * levelFrameTable[party[aCharacterIndex].job][G] / 100;
      E = E * A / 100;
      E -= F;
      
      if (E <= 0) {
        E = Random2.randomBelow(2) + 1;
      }
      
      
      
      
      
      if (u == 4) {
        if (party[aCharacterIndex].job == 2) {
          int x = E * 7 / 4;
          E = x + Random2.randomBelow(E / 16);
        } else {
          E = E * 5 / 4;
        }
      }
      
      
      if (party[aCharacterIndex].job == 6) {
        
        if (u == 2) {
          u = 1;
          E = E * 6 / 7;
        }
        if (u == 3 && party[aCharacterIndex].guard != 0) {
          u = 1;
          E = E * 5 / 6;
        }
        
        // This path replaces E with a random value. Example: x = 90, rates[0] = 320, G = 5 gives
        // over 200 and C 840, so E falls in 18..92. C is reused here, which works because it is
        // reset at the top of every pass.
        int x = (6 - enemies[t].tolerance[9]) * E / 9 + E;
        
        int over = party[aCharacterIndex].rates[0] - 120;
        if (over < 0) {
          over = 0;
        }
        C = 1020 - over + G * 4;
        
        int base = over * x / 1000;
        E = Random2.randomBelow(x * C / 1000) + base;
        
        if (enemies[t].kind == 17) {
          u = 15;
          k = 31;
        } else if (party[aCharacterIndex].rates[0] == 0) {
          E = 1;
          k = 0;
        } else if (BattleData.isBossStage) {
          E = 1;
          k = 0;
        } else {
          k = 0;
        }
        
      }
      
      
      
      
      
      
      // Condition 0..4 scales damage to 105, 102, 100, 98 or 95 percent.
      switch (party[aCharacterIndex].condition) {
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
      
      if (u == 1 && enemies[t].kind == 5) {
        E = E * 4 / 5;
      }
      if (u == 1 && enemies[t].kind == 6) {
        E = E * 2 / 3;
      }
      
      if (enemies[t].states[0] > 0) {
        E = E * 4 / 9;
      }
      if (battleState[0] == 6) {
        E = E * 4 / 9;
      }
      if (r > 0 && r <= 9 && u == 1) {
        E = E * 7 / 6;
      }
      if (r == 0 && party[aCharacterIndex].states[2] > 0) {
        E = E * 7 / 6;
      }
      if (BattleData.battleResultType == 1 && u == 3) {
        u = 1;
        k = 24;
      }
      if (enemies[t].isCounterBlocked() && u == 3) {
        u = 1;
        k = 24;
      }
      if (party[aCharacterIndex].stance == 0) {
        E += Random2.randomBelow(E / 24);
      }
      if (party[aCharacterIndex].stance == 2) {
        E -= Random2.randomBelow(E / 24);
      }
      
      //属性(1-4)による増減、または状態異常(5-8)の付与
      if ((u == 1 || u == 4) && party[aCharacterIndex].attribute > 0 && party[aCharacterIndex].attribute <= 4) {
        int h = party[aCharacterIndex].attribute - 1;
        if (enemies[t].tolerance[h] < 7) {
          E += (7 - enemies[t].tolerance[h]) * E / 11;
        } else if (enemies[t].tolerance[h] > 7) {
          E -= (enemies[t].tolerance[h] - 7) * E / 12;
        }
        enemies[t].action[5] = h + 1;
      } else if (u == 1 && party[aCharacterIndex].attribute > 4) {
        int h = party[aCharacterIndex].attribute - 1;
        int v = 0;
        if (h == 4) {
          v = G * 3 / 2 + (11 - enemies[t].tolerance[4]) * 3;
          if (Random2.randomBelow(260 - party[aCharacterIndex].aptitude[0] * 5) < v && enemies[t].flags[0] == 0) {
            enemies[t].action[3] = 1;
          }
        } else if (h == 5) {
          v = G * 3 / 2 + (11 - enemies[t].tolerance[5]) * 3;
          if (Random2.randomBelow(300 - party[aCharacterIndex].aptitude[0] * 5) < v && enemies[t].flags[1] == 0) {
            enemies[t].action[3] = 8;
            enemies[t].action[6] = Random2.randomBelow(2) + 1;
          }
        } else if (h == 6) {
          v = G * 3 / 2 + (11 - enemies[t].tolerance[6]) * 3;
          if (Random2.randomBelow(260 - party[aCharacterIndex].aptitude[0] * 5) < v && enemies[t].flags[2] == 0) {
            enemies[t].action[3] = 4;
          }
        } else if (h == 7) {
          v = G * 3 / 2 + (11 - enemies[t].tolerance[3]) * 3;
          if (Random2.randomBelow(300 - party[aCharacterIndex].aptitude[0] * 5) < v && enemies[t].flags[3] == 0) {
            enemies[t].action[3] = 2;
          }
        }
        
      }
      
      
      
      
      
      //特殊攻撃の吸収量
      if (D == 1 && u == 1 && E > 0) {
        party[aCharacterIndex].specialGauge += 14 - G / 4;
        int R = G * 2 + 2 + (party[aCharacterIndex].level / 8 + 1) + 25 + 4;
        int S = GameTextData.intGrid[party[aCharacterIndex].equipment[0]][16];
        S -= Random2.randomBelow(S / 6) + BattleData.turn;
        if (S < 15) {
          S = 15;
        }
        S = S * R / 100;
        S += Random2.randomSigned(S / 8);
        if (S < 8) {
          S = 8 + Random2.randomSigned(3);
        }
        party[aCharacterIndex].action[8] = 0x1B;
        party[aCharacterIndex].action[0] = 1;
        party[aCharacterIndex].action[1] = S;
        enemies[t].action[9] = 1;
      } else if (D == 2 && u == 1 && E > 0 && enemies[t].mp > 0) {
        party[aCharacterIndex].specialGauge += 24 - G / 3;
        int R = G * 2 + 2 + (party[aCharacterIndex].level / 8 + 1) + 25 + 4;
        int S = GameTextData.intGrid[party[aCharacterIndex].equipment[0]][16];
        S -= Random2.randomBelow(S / 4) + BattleData.turn;
        if (S < 10) {
          S = 10;
        }
        S = S * R / 100;
        S += Random2.randomSigned(S / 8);
        if (S < 5) {
          S = Random2.randomBelow(4) + 1;
        }
        party[aCharacterIndex].action[8] = 0x1B;
        party[aCharacterIndex].action[0] = 7;
        party[aCharacterIndex].action[1] = party[aCharacterIndex].action[2] = S;
        enemies[t].action[2] = S * -1;
        enemies[t].action[9] = 2;
        u = 9;
      }
      
      
      
      
      
      
      // Checked again because the multipliers and the tolerance reduction after the first floor
      // can bring E back to 0 or below.
      if (E <= 0) {
        E = Random2.randomBelow(2) + 1;
      }
      
      
      
      
      
      
      enemies[t].action[0] = u;
      enemies[t].action[1] = E * -1;
      // u = 2, 3, 5 and 15 write no damage. action[1] carries damage as a negative number.
      if (u == 2 || u == 5 || u == 3 || u == 15) {
        enemies[t].action[1] = 0;
      }
      
      enemies[t].action[8] = k;
      // Each processed target lowers the row factor by 5 points. From the front row the third
      // target is hit at 90%.
      A -= 5;
      
      if (u == 1 || u == 4) {
        // action[10] stores the attacker index + 1, so 0 means no entry. The chance is resist*5+5
        // percent.
        if (enemies[t].action[9] == 0 && E > 0 && battleState[0] != 6 && enemies[t].critBonus == 1) {
          if (Random2.randomBelow(100) < enemies[t].resist * 5 + 5) {
            enemies[t].action[10] = aCharacterIndex + 1;
          }
        }
      }
      if (u == 1 || u == 4) {
        party[aCharacterIndex].specialGauge += 2;
      }
      
      // Clearing states[2] here means the I, J and damage effects of states[2] reach only the
      // first processed target.
      if (party[aCharacterIndex].states[2] > 0) {
        party[aCharacterIndex].states[2] = 0;
      }
      // D is set to 0 after every processed target, so the D == -1 checks can only pick a special
      // attack on the first target that passes the skip tests.
      D = 0;
    }
  }
  
  
  /** 敵の攻撃結果を対象のプレイヤーごとに決める  */
  private static void planEnemyAttacks(int enemyIndex, int r) {
    
    /** ターゲマーク選定  */
    TargetSelector.setTargetsDefault(1);
    
    int C = 0;
    
    int D = -1;
    byte p = 0;
    boolean B = true;
    
        p = enemies[enemyIndex].row;
        int F = 0;
        
        for (int t = 0; t < 4; t++) {
          B = true;
          // Party members with a negative status are never targeted.
          if (party[t].status < 0) {
            B = false;
          }
          if (((1 << t) & battleState[1]) == 0) {
            B = false;
          }
          if ( ! B) {
            continue;
          }
          
          F = party[t].battleStats[1] * triggerFramesC[party[t].stance] / 100;
          
          C = 1000;
          if (party[t].states[0] > 0) {
            C = 920;
          }
          
          int H = enemies[enemyIndex].rates[3];
          H += (3 - party[t].tolerance[8]) * H * 6 / 24;
          if (party[t].tolerance[8] >= 11) {
            H = 0;
          }
          
          // battleResultType 2 makes u = 5 rarer and u = 4 less likely. states[2] makes u = 4 very
          // likely (J 120).
          int I = 1120 - enemies[enemyIndex].states[2] * 450;
          if (BattleData.battleResultType == 2) {
            I = 2160;
          }
          int J = 1120;
          if (enemies[enemyIndex].states[2] > 0) {
            J = 120;
          }
          if (BattleData.battleResultType == 2) {
            J = 1920;
          }
          
          int L = BattleData.turn + 3;
          if (L > 12) {
            L = 12;
          }
          
          //結果の種類(u)と演出(k)を決める
          int k = 0;
          int u = 0;
          if (enemies[enemyIndex].rates[2] > Random2.randomBelow(J) && battleState[0] != 6) {
            u = 4;
            k = 8;
            F = F / 2;
          } else if (H > Random2.randomBelow(I) && battleState[0] != 6) {
            k = 24;
            u = 5;
          } else if (Random2.randomBelow(L) <= 1 && GameTextData.intGrid[enemies[enemyIndex].equipment[0]][15] == 1 && D == -1) {
            D = 1;
            k = 24;
            u = 1;
          } else if (Random2.randomBelow(L + 2) <= 1 && GameTextData.intGrid[enemies[enemyIndex].equipment[0]][15] == 2 && D == -1) {
            D = 2;
            k = 24;
            u = 1;
          } else if (enemies[enemyIndex].rates[0] < Random2.randomBelow(1003) && r == 0) {
            u = 2;
            k = 2;
          } else if (party[t].rates[1] > Random2.randomBelow(C)) {
            // counterCharge is reset even when a later check converts the counter into a hit.
            party[t].counterCharge = 0;
            u = 3;
            k = 31;
          } else if (r > 0 && r <= 9 && Random2.randomBelow(21 - r) < 10) {
            u = 4;
            k = 8;
            F = F / 2;
          } else {
            k = 24;
            u = 1;
          }
          
          int E = enemies[enemyIndex].battleStats[0];
          int E2 = E / 8;
          if (E2 < 3) {
            E2 = 3;
          }
          if (E2 > 15) {
            E2 = 16;
          }
          
          E2 = Random2.randomBelow(E2);
          E += E2;
          
          E -= F;
          E = E * 7 / 8;
          
          if (E <= 0) {
            E = Random2.randomBelow(2) + 1;
          }
          
          if (enemies[enemyIndex].job == 6) {
            if (u == 2) {
              u = 1;
              E = E * 4 / 5;
            }
            if (u == 3 && enemies[enemyIndex].guard != 0) {
              u = 1;
              E = E * 4 / 5;
            }
            int x = (6 - party[t].tolerance[9]) * E / 9 + E;
            
            int over = enemies[enemyIndex].rates[0] - 120;
            if (over < 0) {
              over = 0;
            }
            C = 1000 - over;
            int base = over * x / 1000;
            
            E = Random2.randomBelow(x * C / 1000) + base;
            
            if (enemies[enemyIndex].rates[0] == 0) {
              E = 1;
              k = 0;
            } else {
              k = 0;
            }
          }
          
          
          // Levels below 6 lose 5% per missing level. Example: level 2 loses 20%.
          if (enemies[enemyIndex].level < 6) {
            E -= E * 5 * (6 - enemies[enemyIndex].level) / 100;
          }
          if (BattleData.battleResultType == 2) {
            E = E * 93 / 100;
          }
          if (u == 4) {
            E = E * 5 / 4;
          }
          if (party[t].states[0] > 0) {
            E = E * 3 / 7;
          }
          if (battleState[0] == 6) {
            E = E * 4 / 9;
          }
          if (r > 0 && r <= 9 && u == 1) {
            E = E * 5 / 4;
          }
          if (r == 0 && enemies[enemyIndex].states[2] > 0) {
            E = E * 7 / 6;
          }
          if (BattleData.battleResultType == 2 && u == 3) {
            u = 1;
            k = 24;
          }
          if (party[t].isCounterBlocked() && u == 3) {
            u = 1;
            k = 24;
          }
          if (party[t].stance == 0) {
            E += Random2.randomBelow(E / 20);
          }
          if (party[t].stance == 2) {
            E -= Random2.randomBelow(E / 20);
          }
          
          
          
          
          
          
          
          //属性(1-4)による増減、または状態異常(5-8)の付与
          if ((u == 1 || u == 4) && enemies[enemyIndex].attribute > 0 && enemies[enemyIndex].attribute <= 4) {
            int h = enemies[enemyIndex].attribute - 1;
            if (party[t].tolerance[h] < 7) {
              E += (7 - party[t].tolerance[h]) * E / 11;
            } else if (party[t].tolerance[h] > 7) {
              E -= (party[t].tolerance[h] - 7) * E / 11;
            }
            party[t].action[5] = h + 1;
          } else if (u == 1 && enemies[enemyIndex].attribute > 4) {
            int h = enemies[enemyIndex].attribute - 1;
            int v = 0;
            if (h == 4) {
              v = (10 - party[t].tolerance[4]) * 5;
              if (Random2.randomBelow(132) < v) {
                party[t].action[3] = 1;
              }
            } else if (h == 5) {
              v = (10 - party[t].tolerance[5]) * 5;
              if (Random2.randomBelow(168) < v) {
                party[t].action[3] = 8;
                party[t].action[6] = Random2.randomBelow(2) + 1;
              }
            } else if (h == 6) {
              v = (10 - party[t].tolerance[6]) * 5;
              if (Random2.randomBelow(132) < v) {
                party[t].action[3] = 4;
              }
            } else if (h == 7) {
              v = (10 - party[t].tolerance[3]) * 5;
              if (Random2.randomBelow(160) < v) {
                party[t].action[3] = 2;
              }
            }
            
          }
          
          
          
          
          //特殊攻撃の吸収
          if (D == 1) {
            // D only leaves -1 when a special is chosen and is then set to 0, so an enemy special
            // can fire on any target but at most once per call.
            D = 0;
            if (u == 1) {
              if (E <= 0) {
                E = Random2.randomBelow(2) + 1;
              }
              enemies[enemyIndex].action[8] = 0x1B;
              enemies[enemyIndex].action[0] = 1;
              // For a type-1 special, the amount healed to the enemy is also the damage written to
              // the target.
              E = E / 2 + Random2.randomBelow(E / 3) + 2;
              enemies[enemyIndex].action[1] = E;
              party[t].action[9] = 1;
            }
          }
          if (D == 2) {
            D = 0;
            if (u == 1) {
              if (E <= 0) {
                E = Random2.randomBelow(2);
              }
              enemies[enemyIndex].action[8] = 0x1B;
              enemies[enemyIndex].action[0] = 7;
              // For a type-2 special, E is replaced by a level-based amount that the target loses
              // from action[2].
              E = enemies[enemyIndex].level / 5 + Random2.randomBelow(enemies[enemyIndex].level / 8) + 1;
              if (E <= 2) {
                E = Random2.randomBelow(3) + 1;
              }
              party[t].action[2] = E * -1;
              u = 9;
              party[t].action[9] = 2;
            }
          }
          
          
          
          
          if (E <= 0) {
            E = Random2.randomBelow(2) + 1;
          }
          
          party[t].action[0] = u;
          party[t].action[1] = E * -1;
          if (u == 2 || u == 5 || u == 3) {
            party[t].action[1] = 0;
          }
          
          party[t].action[8] = k;
          
          if (u == 1 || u == 4) {
            if (party[t].action[9] == 0 && E > 0 && battleState[0] != 6) {
               C = party[t].skillCount(111);
              // skill 111 gives a chance of (count/2 + 1) in 14.
              if (C > 0 && Random2.randomBelow(14) < C / 2 + 1) {
                party[t].action[10] = enemyIndex + 1;
              }
            }
          }
          
          // Clearing states[2] inside the loop limits its I, J and damage effects to the first
          // processed party member.
          if (enemies[enemyIndex].states[2] > 0) {
            enemies[enemyIndex].states[2] = 0;
          }
        }
  }
}
