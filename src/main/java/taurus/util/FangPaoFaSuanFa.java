/*
 * Picks which hand card to discard by scoring every hand position and returning the index with the
 * lowest score, where a higher score means the card is worth keeping. selectBestCard first builds
 * one CardAnalysis from the hand and the melded chi, peng, wei, pao and ti lists; the analysis
 * counts each code and totals menzi and huxi, and checkIsTing reads it. calculateCardScore then
 * sums six weighted evaluators, each reading that same analysis and probing the hand again for
 * sequence, dazi, jiao and 二七十 neighbours. Card codes are 1xy for small and 2xy for big cards,
 * with the rank in the last two digits. calculateTotalHuxi and calculateTotalMenzi expose the
 * analysis totals on their own.
 */
package taurus.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 放跑最优算法
 * 
 * 功能描述：
 * 在庄家或不能胡的情况下，打输家最少的牌
 * 
 * 核心原则：
 * 1. 优先丢废牌（单张、无连接、无交叉）
 * 2. 避免拆有价值的搭子、坎、顺子（特别是顺子进张范围大且胡息高的）
 * 3. 避开红牌
 * 4. 尽量不拆二七十
 * 5. 优先拆小牌和中间牌
 * 6. 重点关注顺子的进张范围和胡息值
 */
public class FangPaoFaSuanFa {

	 // 牌类型常量
    public static final int SMALL_CARD = 1;  // 小字牌
    /**
     * Both type constants equal the hundreds digit of a card code: getCardType returns them, and
     * getCardCode turns them back into a base of 100 or 200.
     */
    public static final int BIG_CARD = 2;    // 大字牌
    
    // 胡息常量
    private static final int TI_BIG_HUXI = 12;    // 大字坎/提胡息
    private static final int TI_SMALL_HUXI = 9;   // 小字坎/提胡息
    private static final int PAO_BIG_HUXI = 9;    // 大字跑胡息
    private static final int PAO_SMALL_HUXI = 6;  // 小字跑胡息
    private static final int WEI_BIG_HUXI = 6;    // 大字偎胡息
    private static final int WEI_SMALL_HUXI = 3;  // 小字偎胡息
    private static final int PENG_BIG_HUXI = 3;   // 大字碰胡息
    private static final int PENG_SMALL_HUXI = 1; // 小字碰胡息
    /**
     * A kan is three copies of one code in hand. CardAnalysis adds this value once per kan, and
     * evaluateHuxiContribution blends it 60% of the way toward the ti value.
     */
    private static final int KAN_BIG_HUXI = 6;    // 大字坎胡息（手牌自摸）
    private static final int KAN_SMALL_HUXI = 3;  // 小字坎胡息（手牌自摸）
    private static final int ERQISHI_BIG_HUXI = 6;   // 大字二七十胡息
    private static final int ERQISHI_SMALL_HUXI = 3; // 小字二七十胡息
    private static final int SHUNZI_BIG_HUXI = 6;    // 大字顺子胡息
    private static final int SHUNZI_SMALL_HUXI = 3;  // 小字顺子胡息
    
    // 评估权重系数
    private static final double WEIGHT_PATTERN = 6.0;      // 牌型组合权重
    private static final double WEIGHT_HUXI = 5.0;         // 胡息贡献权重
    private static final double WEIGHT_MENZI = 6.0;        // 门子贡献权重
    private static final double WEIGHT_ENTRY = 4.0;        // 进张价值权重
    private static final double WEIGHT_RED_BONUS = 1.5;    // 红牌奖励权重（放大价值）
    /**
     * calculateCardScore multiplies each sub-score by its weight and sums the results. The
     * strategy term carries the largest weight, so for example a -50 isolated-single adjustment
     * becomes -750 and outweighs most other terms.
     */
    private static final double WEIGHT_STRATEGY = 15.0;    // 策略目标权重
    
    // 目标常量（胡牌评价系统）
    private static final int MIN_HUXI_TO_WIN = 15;  // 最小胡息数（可捡胡：15胡息即可）
    /**
     * evaluateHuxiContribution, evaluateMenziContribution and evaluateStrategicPriority measure
     * their deficits against these two targets. checkIsTing uses the 15-huxi target but only
     * requires 6 menzi.
     */
    private static final int MIN_MENZI_TO_WIN = 7;  // 最小门子数（硬性要求：7个门子）
    
    // 游戏阶段常量（基于手牌数，不是基于时间）
    private static final int EARLY_GAME_HAND_COUNT = 14;  // 初期：14张手牌（拿牌前）
    private static final int MID_GAME_HAND_COUNT = 10;    // 中期：10张手牌（拿牌后）
    private static final int LATE_GAME_HAND_COUNT = 6;    // 后期：6张手牌（拿牌后）
    
   

    
    /**
     * 判断两张牌是否为同一类型（大字或小字）
     */
    static boolean sameSuit(int card1, int card2) {
        // Compares only the isBigCard result, so any two codes that both fail the big-card range
        // count as the same suit.
        return isBigCard(card1) == isBigCard(card2);
    }
    
    /**
     * 核心方法：选择最优放跑牌
     * 
     * 算法流程：
     * 1. 分析手牌，识别所有牌组（顺子、门子、搭子、单牌）
     * 2. 计算当前胡息和距离胜利的差距
     * 3. 评估每张牌的保留价值（越高越不该放）
     * 4. 选择评分最低的牌打出
     * 
     * 评分体系：
     * - 越低越该打出（放跑价值小）
     * - 越高越该保留（对自己有价值）
     *
     * @param handCards 手牌列表
     * @param chiCards 吃牌列表（已成型的牌组）
     * @param pengCards 碰牌列表（已成型的牌组）
     * @param weiCards 偎牌列表（已成型的牌组）
     * @param paoCards 跑牌列表（已成型的牌组）
     * @param tiCards 提牌列表（已成型的牌组）
     * @return 最优放跑牌的索引，-1表示无可打牌
     */
    public static int selectBestCard(List<Integer> handCards, 
                                      List<Integer> chiCards, 
                                      List<Integer> pengCards, 
                                      List<Integer> weiCards, 
                                      List<Integer> paoCards, 
                                      List<Integer> tiCards) {
        // ========== 步骤1：参数校验 ==========
        if (handCards == null || handCards.isEmpty()) {
            // A null or empty hand returns -1, so a caller must test for it before using the
            // result as an index.
            return -1;
        }
        
        if (handCards.size() == 1) {
            // With one card there is nothing to compare, so index 0 is returned without building
            // an analysis.
            return 0;
        }
        
        // ========== 步骤2：分析手牌结构 ==========
        CardAnalysis analysis = analyzeHandCardsWithMingTypes(
                handCards, chiCards, pengCards, weiCards, paoCards, tiCards
        );
        
        // ========== 步骤3：判断是否听牌 ==========
        boolean isTing = checkIsTing(analysis,handCards);
        
        // ========== 步骤4：计算每张牌的保留/放跑评分 ==========
        Map<Integer, Double> cardScores = new HashMap<>();
        
        // Each position is scored, not each distinct code. The map key is the hand index that gets
        // returned, and copies of one code receive equal scores because every evaluator reads only
        // the code, the hand and the analysis.
        for (int i = 0; i < handCards.size(); i++) {
            int card = handCards.get(i);

            // 计算保留价值（正数，越高越不该放）
            double score = calculateCardScore(card, i, handCards, analysis, isTing);
            cardScores.put(i, score);
        }
        
        // ========== 步骤5：选择放跑评分最低的牌 ==========
        int bestIndex = -1;
        // Any finite score replaces this start value, so bestIndex is always set once the map has
        // entries.
        double minScore = Double.MAX_VALUE;
        
        for (Map.Entry<Integer, Double> entry : cardScores.entrySet()) {
            // Strict less-than keeps the first entry seen in the HashMap's iteration when scores
            // tie, so a later equal copy never displaces it.
            if (entry.getValue() < minScore) {
                minScore = entry.getValue();
                bestIndex = entry.getKey();
            }
        }
        
        return bestIndex;
    }
    

    
    /**
     * 计算单张牌的综合评分
     * 
     * @param card 要评估的牌
     * @param index 牌在手牌中的索引
     * @param handCards 手牌列表
     * @param analysis 手牌分析结果
     * @param isTing 是否听牌
     * @return 综合评分（越高越不该放跑）
     */
    private static double calculateCardScore(int card, int index, List<Integer> handCards,
                                              CardAnalysis analysis, boolean isTing) {
        // The six sub-scores are independent reads of the same analysis. Their weighted sum is
        // what selectBestCard minimises, so changing one weight shifts every card's ranking at
        // once.
        double totalScore = 0.0;
        
        // 1. 牌型组合评分（门子、搭子、顺子等）
        double patternScore = evaluatePatternValue(card, index, handCards, analysis);
        totalScore += patternScore * WEIGHT_PATTERN;
        
        // 2. 胡息贡献评分
        double huxiScore = evaluateHuxiContribution(card, analysis);
        totalScore += huxiScore * WEIGHT_HUXI;
        
        // 3. 门子贡献评分
        double menziScore = evaluateMenziContribution(card, handCards, analysis);
        totalScore += menziScore * WEIGHT_MENZI;
        
        // 4. 进张价值评分
        double entryScore = evaluateEntryPotential(card, handCards, analysis);
        totalScore += entryScore * WEIGHT_ENTRY;
        
        // 5. 红牌奖励评分
        double redBonus = evaluateRedCardBonus(card, analysis);
        totalScore += redBonus * WEIGHT_RED_BONUS;
        
        // 6. 策略目标评分（核心：根据距离目标动态调整）
        double strategyAdjustment = evaluateStrategicPriority(card, handCards, analysis, isTing);
        // This is the only term that can go negative (for example -20 for a single while ting,
        // -300 after weighting), so it is the one that actively pushes cards toward being
        // discarded.
        totalScore += strategyAdjustment * WEIGHT_STRATEGY;
        
        return totalScore;
    }
    
    /**
     * 评估牌型组合价值（门子、搭子、顺子等）
     * 
     * @param card 要评估的牌
     * @param index 牌在手牌中的索引
     * @param handCards 手牌列表
     * @param analysis 手牌分析结果
     * @return 组合价值评分（越高越不该放跑）
     */
    private static double evaluatePatternValue(int card, int index, List<Integer> handCards,
                                                CardAnalysis analysis) {
        double score = 0.0;
        int cardValue = getCardValue(card);
        // Counts come from the whole hand, so every copy of a code lands in the same branch below.
        int count = analysis.cardCountMap.getOrDefault(card, 0);
        boolean isBig = isBigCard(card);
        boolean isRed = isRedCard(card);
        
        // 优先级1：门子（坎、提）及对子 - 已经形成的组合，保留价值高
        if (count >= 4) {
            // 提（自摸时才会形成）- 最高价值
            score += 200;
            // Four or more copies return at once with a flat 200; no red or 二七十 extras apply.
            return score;
        } else if (count == 3) {
            // 坎（手牌自摸）- 可以拆成碰/偎，保留价值高
            score += 120;
            // isErQiShiComponent and isRedCard test the same ranks, so a kan of 2, 7 or 10
            // collects both extras: 120 + 40 + 15 = 175.
            if (isErQiShiComponent(card)) {
                score += 40;  // 二七十坎额外加分
            }
            if (isRed) {
                score += 15;
            }
            return score;
        } else if (count == 2) {
            // 对子 - 可以拆，保留价值较高
            score += 60;
            // Example: a pair of 207 with no 107 in hand scores 60 + 20 + 30 + 12 = 122, and gains
            // 50 more if 202 and 210 are also held.
            if (isBig) {
                score += 20;
            } else {
                score += 12;
            }
            
            // 二七十对子（二七十三组合，非常有价值）
            if (isErQiShiComponent(card)) {
                score += 30;
                // 如果已经有完整二七十门子，不应该拆
                if (hasCompleteErQiShi(handCards, card)) {
                    score += 50;
                }
            }
            
            // 如果对子的另一半能改善（交叉价值）
            if (hasJiaoPartner(card, handCards, analysis)) {
                score += 18;
            }
            
            // 红牌对子更有价值（更难凑齐）
            if (isRed) {
                score += 12;
            }
            
            // 如果没有将，对子更有价值
            if (!analysis.hasJiang) {
                score += 50;
            }
            
            return score;
        } else if (count == 1) {
            // 单张 - 根据上下文判断价值
            
            // 子组合1：顺子潜力分析
            ShunziInfo shunziInfo = analyzeShunziPotential(card, handCards);
            if (shunziInfo.hasPotential) {
                score += shunziInfo.qualityScore;
                // 二七十顺子额外加分
                if (shunziInfo.isErQiShi) {
                    score += 45;
                }
            }
            
            // 子组合2：二七十组合分析
            if (isErQiShiComponent(card)) {
                score += 25;  // 二七十牌本身有价值
                
                // 计算二七十另外两张牌的携带情况
                int partnerCount = countErQiShiPartners(handCards, cardValue);
                if (partnerCount >= 2) {
                    score += 35;  // 有两张二七十，保留价值高
                } else if (partnerCount == 1) {
                    score += 20;  // 有一张二七十，保留价值中
                }
            }
            
            // 子组合3：交叉牌价值（改善将的可能性）
            if (hasJiaoPartner(card, handCards, analysis)) {
                score += 20;
            }
            
            // 子组合4：搭子潜力分析
            DaziInfo daziInfo = analyzeDaziQuality(card, handCards);
            if (daziInfo.isGoodDazi) {
                score += daziInfo.score;
            }
            
            // 如果以上都没有，是孤立单张 - 放跑价值小
            if (!shunziInfo.hasPotential && !isErQiShiComponent(card) && 
                !hasJiaoPartner(card, handCards, analysis) && !daziInfo.isGoodDazi) {
                // Red ranks are also 二七十 ranks, so an isolated single is never red and always ends
                // at exactly 5 here.
                score += 5;  // 孤立单张，放跑价值很小
            }
            
            // 红牌单张更有价值（更难凑齐）
            if (isRed) {
                score += 8;
            }
        }
        
        return score;
    }
    
    /**
     * 评估胡息贡献（自动计算胡息）
     * 
     * @param card 要评估的牌
     * @param analysis 手牌分析结果
     * @return 胡息贡献评分
     */
    private static double evaluateHuxiContribution(int card, CardAnalysis analysis) {
        double score = 0.0;
        int count = analysis.cardCountMap.getOrDefault(card, 0);
        boolean isBig = isBigCard(card);
        
        // 自动计算胡息贡献
        if (count >= 4) {
            // 提胡息
            score += isBig ? TI_BIG_HUXI : TI_SMALL_HUXI;
        } else if (count == 3) {
            // 坎（手牌自摸）胡息 - 可以拆成碰/偎，保留价值高
            double currentHuxi = isBig ? KAN_BIG_HUXI : KAN_SMALL_HUXI;
            double potentialHuxi = isBig ? TI_BIG_HUXI : TI_SMALL_HUXI;
            // Worked numbers: a big kan scores 6 + (12 - 6) × 0.6 = 9.6, and a small kan scores 3
            // + (9 - 3) × 0.6 = 6.6.
            score += currentHuxi + (potentialHuxi - currentHuxi) * 0.6;  // 坎的保留价值
        } else if (count == 2) {
            // 对子：取偎和碰胡息的均值
            double weiHuxi = isBig ? WEI_BIG_HUXI : WEI_SMALL_HUXI;
            double pengHuxi = isBig ? PENG_BIG_HUXI : PENG_SMALL_HUXI;
            // A big pair scores (6 + 3) / 2 × 1.2 = 5.4, and a small pair scores (3 + 1) / 2 × 1.2
            // = 2.4.
            score += (weiHuxi + pengHuxi) / 2 * 1.2;  // 对子的保留价值（更高权重）
        } else if (count == 1) {
            // 单张，计算进张胡息
            if (isErQiShiComponent(card)) {
                // This sums map counts over both types, so it gives the same total as
                // countErQiShiPartners on the hand list.
                int partnerCount = countErQiShiPartnersFromHand(analysis.cardCountMap, getCardValue(card));
                if (partnerCount >= 2) {
                    double erqiShiHuxi = isBig ? ERQISHI_BIG_HUXI : ERQISHI_SMALL_HUXI;
                    score += erqiShiHuxi * 0.8;  // 二七十组合的进张胡息
                } else if (partnerCount == 1) {
                    // One partner gives a flat 8, while two or more give 0.8 × 6 = 4.8 for big or
                    // 0.8 × 3 = 2.4 for small.
                    score += 8;  // 一张二七十的进张胡息
                }
            }
            
            // 检查顺子进张胡息
            ShunziInfo shunziInfo = analyzeShunziPotential(card, new ArrayList<>(analysis.cardCountMap.keySet()));
            if (shunziInfo.hasPotential && shunziInfo.isErQiShi) {
                double shunziHuxi = isBig ? SHUNZI_BIG_HUXI : SHUNZI_SMALL_HUXI;
                // entryCount / 6.0 scales the sequence huxi, so a 6-entry sequence earns the full
                // 6 or 3.
                score += shunziHuxi * (shunziInfo.entryCount / 6.0);
            }
        }
        
        // 如果当前胡息不足，提高胡息贡献评分（差距越大越重要）
        if (analysis.currentHuxi < MIN_HUXI_TO_WIN) {
            int deficit = MIN_HUXI_TO_WIN - analysis.currentHuxi;
            // With currentHuxi at 9 the deficit is 6 and the score is multiplied by 1 + 6 × 0.5 =
            // 4. At 15 or more, no scaling applies.
            score *= (1.0 + deficit * 0.5);
        }
        
        return score;
    }
    
    /**
     * 评估门子贡献
     * 
     * @param card 要评估的牌
     * @param handCards 手牌列表
     * @param analysis 手牌分析结果
     * @return 门子贡献评分
     */
    private static double evaluateMenziContribution(int card, List<Integer> handCards,
                                                     CardAnalysis analysis) {
        double score = 0.0;
        // A count of three or more (kan or ti) takes the first branch below alike.
        int count = analysis.cardCountMap.getOrDefault(card, 0);
        int currentMenzi = analysis.menziCount;
        
        // 自动计算门子贡献
        if (count >= 3) {
            // 坎（手牌自摸）- 可以拆成碰/偎，保留价值高
            score += 35;
        } else if (count == 2) {
            // 对子 - 可以拆，保留价值较高
            score += 18;
            // 检查是否有交叉牌
            if (hasJiaoPartner(card, handCards, analysis)) {
                score += 10;
            }
        } else if (count == 1) {
            // 单张，检查是否能形成顺子
            ShunziInfo shunziInfo = analyzeShunziPotential(card, handCards);
            if (shunziInfo.hasPotential) {
                // Example: a single with a 6-entry sequence gives 6 × 2 = 12, or 27 when it is
                // also flagged 二七十.
                score += shunziInfo.entryCount * 2;
                if (shunziInfo.isErQiShi) {
                    score += 15;  // 二七十顺子额外加分
                }
            }
        }
        
        // 如果当前门子数不足，提高门子贡献评分（差距越大越重要）
        if (currentMenzi < MIN_MENZI_TO_WIN) {
            int deficit = MIN_MENZI_TO_WIN - currentMenzi;
            // With 5 menzi the deficit is 2 and the factor is 1 + 2 × 0.6 = 2.2, so 27 becomes
            // 59.4. At 7 or more menzi the score stays unscaled.
            score *= (1.0 + deficit * 0.6);
        }
        
        return score;
    }
    
    /**
     * 评估进张价值（自动计算进张）
     * 
     * @param card 要评估的牌
     * @param handCards 手牌列表
     * @param analysis 手牌分析结果
     * @return 进张价值评分
     */
    private static double evaluateEntryPotential(int card, List<Integer> handCards,
                                                  CardAnalysis analysis) {
        double score = 0.0;
        int cardValue = getCardValue(card);
        // Counts of 4 or more match no branch below and score 0 here, unlike in the other
        // evaluators.
        int count = analysis.cardCountMap.getOrDefault(card, 0);
        
        // 自动计算进张价值
        if (count == 2) {
            // 对子本身就有进张价值
            score += 15;  // 对子本身保留价值
            if (isBigCard(card)) {
                score += 6;  // 大字对子进张更有价值
            }
        } else if (count == 1) {
            // 单张，计算进张数量
            
            // 1. 检查顺子进张
            ShunziInfo shunziInfo = analyzeShunziPotential(card, handCards);
            if (shunziInfo.hasPotential) {
                // A 6-entry sequence scores 6 × 3 + 12 = 30; every 4-entry sequence scores 12.
                score += shunziInfo.entryCount * 3;
                // 进张范围大的顺子价值更高
                if (shunziInfo.entryCount >= 6) {
                    score += 12;
                }
            }
            
            // 2. 检查搭子进张
            DaziInfo daziInfo = analyzeDaziQuality(card, handCards);
            if (daziInfo.isGoodDazi) {
                // Dazi entries add 2.5 each: 15 for an adjacent dazi touching ranks 3 to 7, and 10
                // for the other dazi kinds.
                score += daziInfo.entryCount * 2.5;
            }
            
            // 3. 检查二七十组合进张
            if (isErQiShiComponent(card)) {
                // Only two or more partner copies, of either type, add value here; a single
                // partner adds nothing.
                int partnerCount = countErQiShiPartnersFromHand(analysis.cardCountMap, cardValue);
                if (partnerCount >= 2) {
                    score += 20;  // 二七十组合进张价值高
                }
            }
        } else if (count == 3) {
            // 坎（手牌自摸），保留价值
            score += 10;
        }
        
        return score;
    }
    
    /**
     * 评估红牌奖励（自动计算红牌）
     * 
     * @param card 要评估的牌
     * @param analysis 手牌分析结果
     * @return 红牌奖励评分
     */
    private static double evaluateRedCardBonus(int card, CardAnalysis analysis) {
        if (!isRedCard(card)) {
            return 0.0;
        }
        
        // 自动计算红牌奖励，考虑红牌数量
        double bonus = 8;
        
        // 如果手牌中有很多红牌，这张红牌更有价值
        int redCardCount = analysis.redCardCount;
        // The bonus steps are 8 below 7 red cards, 18 for 7 to 9, and 26 for 10 or more, which
        // become 12, 27 or 39 after the 1.5 weight. redCardCount covers hand cards only, not
        // melds.
        if (redCardCount >= 10) {
            bonus += 18;
        } else if (redCardCount >= 7) {
            bonus += 10;
        }
        
        return bonus;
    }
    
    /**
     * 评估策略目标（核心：根据距离目标动态调整）
     * 
     * @param card 要评估的牌
     * @param handCards 手牌列表
     * @param analysis 手牌分析结果
     * @param isTing 是否听牌
     * @return 策略目标评分（越高越不该放跑）
     */
    private static double evaluateStrategicPriority(int card, List<Integer> handCards,
                                                     CardAnalysis analysis, boolean isTing) {
        double adjustment = 0.0;
         // ========== 听牌状态 ==========
        if (isTing) {
            // When ting, only singles are touched (-20, or -300 after weighting). Pairs and groups
            // get 0, and the deficit cases below are skipped.
            int count = analysis.cardCountMap.getOrDefault(card, 0);

            // 单张在听牌时降低保留价值
            if (count == 1) {
                adjustment -= 20;
            }

            return adjustment;
        }

        // ========== 未听牌状态：根据胡息和门子情况评分 ==========
        int huxiDeficit = Math.max(0, MIN_HUXI_TO_WIN - analysis.currentHuxi);
        int menziDeficit = Math.max(0, MIN_MENZI_TO_WIN - analysis.menziCount);
        int count = analysis.cardCountMap.getOrDefault(card, 0);
        
        // 情况1：胡息已满足，门子不足
        if (huxiDeficit == 0 && menziDeficit > 0) {
            // Example: a single 105 with 104 and 106 in hand has 6 entries and gets 40 + 6 × 8 =
            // 88. The same card with no neighbour gets -50.
            if (count >= 3) {
                adjustment += 150;  // 坎/提，不拆
            } else if (count == 2) {
                adjustment += 120;  // 对子，不拆
                // 交叉牌需要特别保护
                if (hasJiaoPartner(card, handCards, analysis)) {
                    adjustment += 20;  // 再+20
                }
            } else if (count == 1) {
                // 单张，只有在能形成门子时才保留
                ShunziInfo shunziInfo = analyzeShunziPotential(card, handCards);
                if (shunziInfo.hasPotential) {
                    adjustment += 40 + shunziInfo.entryCount * 8;
                    // 二七十顺子更有价值
                    if (shunziInfo.isErQiShi) {
                        adjustment += 30;
                    }
                } else {
                    adjustment -= 50;  // 孤立单张，大幅降低保留价值（建议打出）
                }
            }
            return adjustment;
        }
        
        // 情况2：门子已满足，胡息不足
        if (menziDeficit == 0 && huxiDeficit > 0) {
            if (count >= 3) {
                adjustment += 120;  // 坎，胡息贡献大
            } else if (count == 2) {
                adjustment += 100;  // 对子
                // 二七十对子更有胡息价值
                if (isErQiShiComponent(card)) {
                    adjustment += 25;
                }
            } else if (count == 1) {
                // 单张，只有在能形成胡息时才保留
                if (isErQiShiComponent(card)) {
                    // Red ranks are the same as 二七十 ranks, so a single reaching here also takes
                    // the red +25 below: 105 in all, or 145 with two or more partners. Any other
                    // single gets 0.
                    adjustment += 80;  // 二七十单张，保留能形成胡息
                    int partners = countErQiShiPartnersFromHand(analysis.cardCountMap, getCardValue(card));
                    if (partners >= 2) {
                        adjustment += 40;  // 已经有两张二七十
                    }
                }
                // 红牌更难凑齐，有胡息价值
                if (isRedCard(card)) {
                    adjustment += 25;
                }
            }
            return adjustment;
        }
        
        // 情况3：胡息和门子都不足，根据差距决定保留策略
        if (huxiDeficit > 0 && menziDeficit > 0) {
            // 如果胡息差距更大，优先保留有胡息价值的牌
            if (huxiDeficit >= menziDeficit) {
                // The deficits are compared as raw numbers even though one counts huxi points and
                // the other menzi. A tie such as 4 and 4 takes this huxi-first branch.
                if (count >= 3) {
                    adjustment += 100;  // 坎，胡息贡献大
                } else if (count == 2) {
                    adjustment += 80;   // 对子，胡息贡献中等
                    // 二七十对子更有胡息价值
                    if (isErQiShiComponent(card)) {
                        adjustment += 20;
                    }
                } else if (count == 1) {
                    // 单张，只有在能形成胡息时才保留
                    if (isErQiShiComponent(card)) {
                        adjustment += 60;  // 二七十单张，保留能形成胡息
                        int partners = countErQiShiPartnersFromHand(analysis.cardCountMap, getCardValue(card));
                        if (partners >= 2) {
                            adjustment += 30;  // 已经有两张二七十
                        }
                    }
                    // 红牌更难凑齐，有胡息价值
                    if (isRedCard(card)) {
                        adjustment += 15;
                    }
                }
            } else {
                // 如果门子差距更大，优先保留能形成门子的牌
                if (count >= 3) {
                    adjustment += 110;  // 坎，能组成门子
                } else if (count == 2) {
                    adjustment += 90;   // 对子，能组成门子
                } else if (count == 1) {
                    ShunziInfo shunziInfo = analyzeShunziPotential(card, handCards);
                    if (shunziInfo.hasPotential) {
                        // Example: a 4-entry sequence single gets 30 + 4 × 6 = 54, and a single
                        // with no neighbour gets -40.
                        adjustment += 30 + shunziInfo.entryCount * 6;
                        // 二七十顺子更有组成门子的价值
                        if (shunziInfo.isErQiShi) {
                            adjustment += 25;
                        }
                    } else {
                        adjustment -= 40;  // 孤立单张，大幅降低保留价值（建议打出）
                    }
                }
            }
            return adjustment;
        }
        
        // 情况4：都满足了
        if (huxiDeficit == 0 && menziDeficit == 0) {
            // 胡牌状态，尽量保留所有组合
            adjustment += 30;
        }
        
        // This point is reached only with both deficits at 0, where every card gains the same 30,
        // so this case does not change which card ranks lowest.
        return adjustment;
    }
    
    /**
     * 判断是否听牌
     * 
     * @param analysis 手牌分析结果
     * @param handCards 手牌列表
     * @return true表示听牌，false表示未听牌
     */
    private static boolean checkIsTing(CardAnalysis analysis, List<Integer> handCards) {
           // 条件1：胡息达标
        if (analysis.currentHuxi < MIN_HUXI_TO_WIN) {
            return false;
        }
        
        // 条件2：门子达标
        if (analysis.menziCount < 6) {
            // The threshold here is 6, one below MIN_MENZI_TO_WIN, so a hand can count as ting
            // with 6 menzi.
            return false;
        }
        
        // 条件3：有将（对子）
        if (!analysis.hasJiang && analysis.pairs.isEmpty()) {
            // hasJiang is set from !pairs.isEmpty(), so this passes exactly when some code appears
            // exactly twice in hand; a kan or ti does not count.
            return false;
        }
        
        return true;
    }
    
    
    /**
     * 顺子潜力信息（内部类）
     */
    private static class ShunziInfo {
        /**
         * The defaults describe a card with no sequence neighbours. analyzeShunziPotential
         * overwrites them in the first case that matches, and only case 1 can set isErQiShi.
         */
        boolean hasPotential = false;  // 是否有潜力
        int qualityScore = 0;          // 质量评分
        boolean isErQiShi = false;     // 是否包含二七十
        int entryCount = 0;            // 进张数量
        
        public ShunziInfo() {}
    }
    
    /**
     * 分析顺子潜力（核心功能：判断牌的顺子价值）
     * 
     * @param card 要分析的牌
     * @param handCards 手牌列表
     * @return 顺子潜力信息
     */
    private static ShunziInfo analyzeShunziPotential(int card, List<Integer> handCards) {
        ShunziInfo info = new ShunziInfo();
        int value = getCardValue(card);
        int type = getCardType(card);
        
        // 检查前后牌是否存在
        boolean hasPrev1 = (value > 0 && value <= 10) && hasCardOfType(type, value - 1, handCards);
        boolean hasNext1 = (value > 0 && value <= 10) && hasCardOfType(type, value + 1, handCards);
        boolean hasPrev2 = (value > 0 && value <= 10) && hasCardOfType(type, value - 2, handCards);
        boolean hasNext2 = (value > 0 && value <= 10) && hasCardOfType(type, value + 2, handCards);
        
        // Case 1: 中间夹张 (X-1, X, X+1) - 最高优先级
        if (hasPrev1 && hasNext1) {
            // Example: 105 with 104 and 106 lands here with quality 30 and 6 entries, whatever gap
            // cards are also held.
            info.hasPotential = true;
            info.qualityScore = 30;
            info.entryCount = 6;
            
            // 检查二七十
            if ((value == 2 && hasCardOfType(type, 7, handCards)) ||
                (value == 7 && hasCardOfType(type, 2, handCards)) ||
                (value == 10 && hasCardOfType(type, 7, handCards))) {
                // The flag needs another 二七十 rank of the same type besides the two neighbours, for
                // example 102 with 101, 103 and 107.
                info.isErQiShi = true;
            }
            
            return info;
        }
        
        // Case 2: 大空隙 (X-2, X, X+2) - 中等优先级
        if (hasPrev2 && hasNext2) {
            // Both gap cards are present but neither direct neighbour is, for example 105 with 103
            // and 107 but no 104 or 106.
            info.hasPotential = true;
            info.qualityScore = 18;
            info.entryCount = 4;
            return info;
        }
        
        // Case 3: 边界优势 (左边界或右边界) - 较低优先级
        if ((value == 1 && hasNext1 && hasNext2) || 
            (value == 2 && hasPrev1 && hasNext1) ||
            (value == 9 && hasPrev1 && hasNext1) ||
            (value == 10 && hasPrev1 && hasPrev2)) {
            // Example: 101 with 102 and 103 lands here with quality 12, because rank 0 can never
            // satisfy case 1.
            info.hasPotential = true;
            info.qualityScore = 12;
            info.entryCount = 4;
            return info;
        }
        
        // Case 4: 相邻牌 (X-1, X, X+1的部分) - 最低优先级
        if (hasPrev1 || hasNext1) {
            // A single neighbour on either side is enough, for example 105 with only 106.
            info.hasPotential = true;
            info.qualityScore = 10;
            info.entryCount = 4;
        }
        
        return info;
    }
    
    /**
     * 搭子质量信息（内部类）
     */
    private static class DaziInfo {
        /**
         * All three fields stay at their defaults when no card of the same type lies within two
         * ranks.
         */
        boolean isGoodDazi = false;    // 是否是好搭子
        int score = 0;                 // 搭子评分
        int entryCount = 0;             // 进张数量
        
        public DaziInfo() {}
    }
    
    /**
     * 分析搭子质量（评估单张与相邻牌的关系质量）
     * 
     * @param card 要分析的牌
     * @param handCards 手牌列表
     * @return 搭子质量信息
     */
    private static DaziInfo analyzeDaziQuality(int card, List<Integer> handCards) {
        DaziInfo info = new DaziInfo();
        int value = getCardValue(card);
        int type = getCardType(card);
        
        // 检查所有可能的相邻牌关系
        for (int offset = -2; offset <= 2; offset++) {
            if (offset == 0) continue;
            
            int targetValue = value + offset;
            // Ranks beyond 1 to 10 are skipped, so a 1 or a 10 has only two offsets to test.
            if (targetValue < 1 || targetValue > 10) continue;
            
            // Each later match overwrites all three fields, so the result reflects the last
            // present neighbour in offset order -2, -1, +1, +2. For example, 104 with 103 and 106
            // ends on +2 and scores 12 with 4 entries.
            if (hasCardOfType(type, targetValue, handCards)) {
                int distance = Math.abs(offset);
                
                if (distance == 1) {
                    // 相邻搭：任一张在3~7之间的评分更高
                    if ((value >= 3 && value <= 7) || (targetValue >= 3 && targetValue <= 7)) {
                        info.isGoodDazi = true;
                        info.score = 22;
                        info.entryCount = 6;
                    } else {
                        // 靠边的相邻搭
                        info.isGoodDazi = true;
                        info.score = 15;
                        info.entryCount = 4;
                    }
                } else if (distance == 2) {
                    // 隔牌（中等质量）
                    info.isGoodDazi = true;
                    info.score = 12;
                    info.entryCount = 4;
                }
            }
        }
        
        return info;
    }
    
    /**
     * 检查是否有交叉牌价值（同数值、不同大小字的牌）
     * 
     * @param card 要检查的牌
     * @param handCards 手牌列表
     * @param analysis 手牌分析结果
     * @return true表示有交叉价值
     */
    private static boolean hasJiaoPartner(int card, List<Integer> handCards,
                                          CardAnalysis analysis) {
        int value = getCardValue(card);
        int type = getCardType(card);
        
        // 检查手牌中是否有另一类型的同数值对子
        for (int pairCard : analysis.pairs) {
            // First check: a pair of the same rank in the other type.
            int pairType = getCardType(pairCard);
            int pairValue = getCardValue(pairCard);
            
            // 同数值，不同类型
            if (pairType != type && pairValue == value) {
                return true;
            }
        }
        
        // 检查手牌中是否有另一类型的同数值牌
        int count = analysis.cardCountMap.getOrDefault(card, 0);
        // The card normally comes from the hand, so its count is at least 1, and the other-type
        // code is looked up directly in the list; for example, 105 checks for 205.
        if (count >= 1) {
            int otherTypeCard = (type == SMALL_CARD) ? 
                getCardCode(BIG_CARD, value) : getCardCode(SMALL_CARD, value);
            if (handCards.contains(otherTypeCard)) {
                return true;
            }
        }
        
        return false;
    }
    
    // ========== 辅助方法 ==========
    
    /**
     * 检查是否有完整的二七十门子
     */
    private static boolean hasCompleteErQiShi(List<Integer> handCards, int card) {
        int value = getCardValue(card);
        int type = getCardType(card);
        
        // Both other 二七十 ranks must be present in the card's own type; any other rank returns
        // false.
        if (value == 2) {
            return hasCardOfType(type, 7, handCards) && hasCardOfType(type, 10, handCards);
        } else if (value == 7) {
            return hasCardOfType(type, 2, handCards) && hasCardOfType(type, 10, handCards);
        } else if (value == 10) {
            return hasCardOfType(type, 2, handCards) && hasCardOfType(type, 7, handCards);
        }
        
        return false;
    }
    
    /**
     * 计算另外两张二七十牌的数量
     */
    private static int countErQiShiPartners(List<Integer> handCards, int currentValue) {
        int count = 0;
        // Both types are counted. For example, a 2 in a hand holding 102, 107, 207 and 110 gets 3.
        for (int card : handCards) {
            int v = getCardValue(card);
            // This counts list entries, so duplicates count twice.
            if ((v == 2 || v == 7 || v == 10) && v != currentValue) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * 从手牌中计算另外两张二七十牌的数量（基于cardCountMap）
     */
    private static int countErQiShiPartnersFromHand(Map<Integer, Integer> cardCountMap, int currentValue) {
        int count = 0;
        // Summing the map counts gives the same total as countErQiShiPartners on the list the map
        // was built from.
        for (Map.Entry<Integer, Integer> entry : cardCountMap.entrySet()) {
            int v = getCardValue(entry.getKey());
            // This sums counts over every code, both types.
            if ((v == 2 || v == 7 || v == 10) && v != currentValue) {
                count += entry.getValue();
            }
        }
        return count;
    }
    
    /**
     * 手牌分析结果（内部类）
     */
   

    private static class CardAnalysis {
        // 存储每张牌的数量（使用cardCountMap，方便查找）
        Map<Integer, Integer> cardCountMap = new HashMap<>();  // 存储每张牌的数量

        // 手牌中的牌组列表
        List<Integer> pairs    = new ArrayList<>();  // 手牌中的对子（count == 2）
        List<Integer> kans     = new ArrayList<>();  // 手牌中自摸的坎（count == 3）
        List<Integer> tis      = new ArrayList<>();  // 手牌中自摸的提（count >= 4）

        // 二七十组件
        Set<Integer> erQiShiComponents = new HashSet<>();

        // 统计信息
        int currentHuxi = 0;
        /**
         * menziCount includes hand kans and tis plus every melded group, and currentHuxi adds
         * their huxi; pairs add neither.
         */
        int menziCount  = 0;
        /**
         * Counted per card, not per code, and over hand cards only.
         */
        int redCardCount = 0;  // 红牌数量

        boolean hasJiang = false;  // 是否有将（对子）
    
        /**
         * 构造函数：分析手牌（包含已成型的牌组），统计胡息和门子
         */
        public CardAnalysis(List<Integer> handCards, 
                            List<Integer> chiCards,
                            List<Integer> pengCards, 
                            List<Integer> weiCards, 
                            List<Integer> paoCards, 
                            List<Integer> tiCards) {
            // ========== 步骤1：统计手牌中每张牌的数量 ==========
            for (int card : handCards) {
                // Step 1 must finish before step 2, which classifies each code by its final total.
                cardCountMap.put(card, cardCountMap.getOrDefault(card, 0) + 1);
            }

            // ========== 步骤2：识别手牌中的组合 ==========
            for (Map.Entry<Integer, Integer> entry : cardCountMap.entrySet()) {
                int count = entry.getValue();
                int card  = entry.getKey();
                boolean isBig = isBigCard(card);

                if (count >= 4) {
                    // 提（手牌自摸才有，≥4张才算）
                    tis.add(card);
                    menziCount++;
                    // Four or more copies of one code count as a single ti. For example, four 105
                    // cards add 1 menzi and 9 huxi.
                    currentHuxi += isBig ? TI_BIG_HUXI : TI_SMALL_HUXI;

                } else if (count == 3) {
                    // 坎（手牌自摸）
                    kans.add(card);
                    menziCount++;
                    currentHuxi += isBig ? KAN_BIG_HUXI : KAN_SMALL_HUXI;

                } else if (count == 2) {
                    // 对子（将）
                    pairs.add(card);
                }

                // 二七十组件
                if (isErQiShiComponent(card)) {
                    erQiShiComponents.add(card);
                }

                // 红牌计数
                if (isRedCard(card)) {
                    // Adds the full count, so three copies of one red code add 3.
                    redCardCount += count;
                }
            }

            // 判断是否有将（对子）
            hasJiang = !pairs.isEmpty();

            // ========== 步骤3：统计已成型牌组 ==========

            // 吃牌列表：每3张为一组
            // 特殊组合（一二三/二七十）大字计6胡息、小字计3胡息，其它普通顺子不计胡息
            if (chiCards != null && !chiCards.isEmpty()) {
                // chiCards must hold consecutive triples, with its size a multiple of three. Each
                // triple adds one menzi.
                int chiMenzi = chiCards.size() / 3;
                menziCount += chiMenzi;

                for (int i = 0; i < chiCards.size(); i += 3) {
                    int c1 = chiCards.get(i);
                    int c2 = chiCards.get(i + 1);
                    int c3 = chiCards.get(i + 2);

                    // 判断是否为特殊顺子（一二三 或 二七十）
                    if (checkIsSpecialSequence(c1, c2, c3)) {
                        // Huxi is taken from c1's type, which checkIsSpecialSequence has already
                        // required to match the other two cards.
                        boolean isBig = isBigCard(c1);
                        // Example: 202, 207, 210 adds 6 huxi, while 104, 105, 106 adds a menzi but
                        // no huxi.
                        currentHuxi += isBig ? SHUNZI_BIG_HUXI : SHUNZI_SMALL_HUXI;
                    }
                }
            }

            // 碰牌列表：每个唯一碰算1个门子
            if (pengCards != null && !pengCards.isEmpty()) {
                // Duplicates collapse into one set entry, so one menzi comes from each distinct
                // code. For example, [103, 103, 103, 208] yields 2 menzi and 1 + 3 = 4 huxi.
                Set<Integer> pengSet = new HashSet<>(pengCards);
                for (int card : pengSet) {
                    menziCount++;
                    boolean isBig = isBigCard(card);
                    currentHuxi += isBig ? PENG_BIG_HUXI : PENG_SMALL_HUXI;
                }
            }

            // 偎牌列表：每个唯一偎算1个门子
            if (weiCards != null && !weiCards.isEmpty()) {
                Set<Integer> weiSet = new HashSet<>(weiCards);
                for (int card : weiSet) {
                    menziCount++;
                    boolean isBig = isBigCard(card);
                    currentHuxi += isBig ? WEI_BIG_HUXI : WEI_SMALL_HUXI;
                }
            }

                    // 跑牌列表：每个唯一跑算1个门子
            if (paoCards != null && !paoCards.isEmpty()) {
                Set<Integer> paoSet = new HashSet<>(paoCards);
                for (int card : paoSet) {
                    menziCount++;
                    boolean isBig = isBigCard(card);
                    currentHuxi += isBig ? PAO_BIG_HUXI : PAO_SMALL_HUXI;
                }
            }

            // 提牌列表：每个唯一提算1个门子
            if (tiCards != null && !tiCards.isEmpty()) {
                // For example, [205] gives 1 menzi and 12 huxi, the same as four 205 cards held in
                // hand.
                Set<Integer> tiSet = new HashSet<>(tiCards);
                for (int card : tiSet) {
                    menziCount++;
                    boolean isBig = isBigCard(card);
                    currentHuxi += isBig ? TI_BIG_HUXI : TI_SMALL_HUXI;
                }
            }

        }

        /**
         * 判断三张牌是否为特殊顺子（一二三 或 二七十，同字）
         * 大字计6胡息、小字计3胡息
         *
         * @param c1 第一张牌编码
         * @param c2 第二张牌编码
         * @param c3 第三张牌编码
         * @return true=特殊顺子（计胡息），false=普通顺子（不计胡息但计门子）
         */
        private boolean checkIsSpecialSequence(int c1, int c2, int c3) {
            // 必须同字
            if (!sameSuit(c1, c2) || !sameSuit(c1, c3)) {
                return false;
            }

            int v1 = getCardValue(c1);
            int v2 = getCardValue(c2);
            int v3 = getCardValue(c3);

            // Arrays.asList returns a fixed-size list that still allows set, so Collections.sort
            // can reorder it in place; sorting makes the order of c1 to c3 irrelevant.
            List<Integer> values = Arrays.asList(v1, v2, v3);
            Collections.sort(values);

            // 一二三
            if (values.get(0) == 1 && values.get(1) == 2 && values.get(2) == 3) {
                return true;
            }

            // 二七十
            if (values.get(0) == 2 && values.get(1) == 7 && values.get(2) == 10) {
                return true;
            }

            return false;
        }

        /**
         * Same check as the outer static sameSuit: only the isBigCard results are compared.
         */
        private boolean sameSuit(int card1, int card2) {
            return isBigCard(card1) == isBigCard(card2);
        }
    }

    /**
     * 分析手牌结构（包含已成型牌组）
     */
    private static CardAnalysis analyzeHandCardsWithMingTypes(List<Integer> handCards,
                                                                List<Integer> chiCards,
                                                                List<Integer> pengCards,
                                                                List<Integer> weiCards,
                                                                List<Integer> paoCards,
                                                                List<Integer> tiCards) {
        // Each call builds a fresh analysis; nothing is cached between calls.
        return new CardAnalysis(handCards, chiCards, pengCards, weiCards, paoCards, tiCards);
    }
    
    // ========== 工具方法 ==========
    
    /**
     * 获取牌的数字值
     */
    public static int getCardValue(int card) {
        // Card codes are 1xy for small cards and 2xy for big cards, so the last two digits are the
        // rank: 110 and 210 give 10.
        return card % 100;
    }
    
    /**
     * 获取牌的类型（1=小字牌, 2=大字牌）
     */
    public static int getCardType(int card) {
        // 牌码格式：1xy 表示小字牌，2xy 表示大字牌
        // 例如：101=小字1，210=大字10
        int hundredDigit = card / 100;
        // Any other hundreds digit, for example in 305 or 5, returns 0, which equals neither type
        // constant.
        if (hundredDigit == 1) {
            return SMALL_CARD;  // 小字牌
        } else if (hundredDigit == 2) {
            return BIG_CARD;    // 大字牌
        }
        return 0;  // 未知类型
    }
    
    /**
     * 判断是否为大字牌
     */
    public static boolean isBigCard(int card) {
        // This tests the numeric range directly instead of calling getCardType; for codes 201 to
        // 210 both give the same answer.
        return card >= 200 && card <= 210;
    }
    
    /**
     * 判断是否为红牌（2、7、10）
     */
    public static boolean isRedCard(int card) {
        int value = getCardValue(card);
        // Matches by rank in either type: 102 and 210 are red, 105 is not.
        return value == 2 || value == 7 || value == 10;
    }
    
    /**
     * 判断是否为二七十组件
     */
    public static boolean isErQiShiComponent(int card) {
        int value = getCardValue(card);
        // Same rule as isRedCard: 102, 107 and 110 count, along with their big-card twins.
        return value == 2 || value == 7 || value == 10;
    }
    
    /**
     * 检查手牌中是否有指定类型和数值的牌
     */
    public static boolean hasCardOfType(int type, int value, List<Integer> handCards) {
        // Neighbour probes at rank 0 or 11 return false here without searching the list.
        if (value < 1 || value > 10) return false;
        
        int targetCard = getCardCode(type, value);
        // List.contains scans linearly, so each probe costs time proportional to the hand size.
        return handCards.contains(targetCard);
    }
    
    /**
     * 根据类型和数值生成牌码
     */
    public static int getCardCode(int type, int value) {
        // 牌码格式：1xy 表示小字牌，2xy 表示大字牌
        // 例如：101=小字1，210=大字10
        if (type == SMALL_CARD) {
            return 100 + value;  // 小字牌：1xy
        } else if (type == BIG_CARD) {
            return 200 + value;  // 大字牌：2xy
        }
        // An unknown type yields 0, which is not a 1xx or 2xx code.
        return 0;
    }
    
    /**
     * 计算总胡息（公开方法）
     * 
     * @param handCards 手牌列表
     * @param chiCards 吃牌列表（已成型的牌组）
     * @param pengCards 碰牌列表
     * @param weiCards 偎牌列表
     * @param paoCards 跑牌列表
     * @param tiCards 提牌列表
     * @return 总胡息数
     */
    public static int calculateTotalHuxi(List<Integer> handCards, 
                                          List<Integer> chiCards,
                                          List<Integer> pengCards, 
                                          List<Integer> weiCards, 
                                          List<Integer> paoCards, 
                                          List<Integer> tiCards) {
        // handCards must not be null, because the constructor iterates it directly; the meld lists
        // may be null or empty.
        CardAnalysis analysis = new CardAnalysis(handCards, chiCards, pengCards, weiCards, paoCards, tiCards);
        return analysis.currentHuxi;
    }
    
    /**
     * 计算总门子数（公开方法）
     * 
     * @param handCards 手牌列表
     * @param chiCards 吃牌列表（已成型的牌组）
     * @param pengCards 碰牌列表
     * @param weiCards 偎牌列表
     * @param paoCards 跑牌列表
     * @param tiCards 提牌列表
     * @return 总门子数
     */
    public static int calculateTotalMenzi(List<Integer> handCards, 
                                           List<Integer> chiCards,
                                           List<Integer> pengCards, 
                                           List<Integer> weiCards, 
                                           List<Integer> paoCards, 
                                           List<Integer> tiCards) {
        // Pairs add no menzi, so this counts hand kans and tis plus the melded groups.
        CardAnalysis analysis = new CardAnalysis(handCards, chiCards, pengCards, weiCards, paoCards, tiCards);
        return analysis.menziCount;
    }
}
