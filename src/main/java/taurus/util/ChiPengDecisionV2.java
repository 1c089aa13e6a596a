/*
 * Picks at most one chow or pong from a list of offered options by scoring each one. decide gets
 * the current huxi and menzi totals from FangPaoFaSuanFa, their shortfall against 15 and 7, and
 * the hand's pair and triple counts. It then hands each option to evaluatePong or evaluateChow.
 * These return their score as the reason text, which decide parses back to a number. The highest
 * positive score wins and takes the option's id; otherwise a skip is returned.
 */
package taurus.util;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.TObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 吃碰决策算法
 */
public class ChiPengDecisionV2 {
	
	private static final Logger log = LoggerFactory.getLogger(ChiPengDecisionV2.class);
	
	public static final int TYPE_CHOW = 1;
	public static final int TYPE_PONG = 2;
	
	/**
	 * 决策结果
	 */
	public static class DecisionResult {
		public boolean shouldAct;
		public int actionId;
		public String reason;
		
		public DecisionResult(boolean shouldAct, int actionId, String reason) {
			this.shouldAct = shouldAct;
			this.actionId = actionId;
			this.reason = reason;
		}
		
		public static DecisionResult skip(String reason) {
			return new DecisionResult(false, 0, reason);
		}
		
		public static DecisionResult act(int actionId, String reason) {
			return new DecisionResult(true, actionId, reason);
		}
	}
	
	/**
	 * 主决策方法
	 */
	public static DecisionResult decide(
		List<Integer> handCards, 
		ITArray tipList,
		List<Integer> chiCards,
		List<Integer> pengCards,
		List<Integer> weiCards,
		List<Integer> paoCards,
		List<Integer> tiCards) {
		
		if (tipList == null || tipList.size() == 0) {
			return DecisionResult.skip("没有可操作的选项");
		}
		
		// 1. 计算当前状态
		int currentHuxi = FangPaoFaSuanFa.calculateTotalHuxi(handCards, chiCards, pengCards, weiCards, paoCards, tiCards);
		int currentMenzi = FangPaoFaSuanFa.calculateTotalMenzi(handCards, chiCards, pengCards, weiCards, paoCards, tiCards);
		
		// Deficits are clamped at zero: 18 huxi gives 0, not -3, so a surplus never offsets
		// anything.
		int huxiDeficit = Math.max(0, 15 - currentHuxi);
		int menziDeficit = Math.max(0, 7 - currentMenzi);
		
		// 计算对子数和坎数（用于5夹2判断）
		Map<Integer, Integer> cardCount = new HashMap<>();
		for (int card : handCards) {
			cardCount.put(card, cardCount.getOrDefault(card, 0) + 1);
		}
		
		// Counts distinct cards held exactly twice or exactly three times; four copies count as
		// neither.
		int pairCount = 0;
		int kanCount = 0;
		for (int count : cardCount.values()) {
			if (count == 2) pairCount++;
			if (count == 3) kanCount++;
		}
		
		log.info("【决策】胡息:{}/15(缺{}), 门子:{}/7(缺{}), 对子:{}, 坎:{}", 
			currentHuxi, huxiDeficit, currentMenzi, menziDeficit, pairCount, kanCount);
		
		// 2. 分析每个选项
		DecisionResult bestResult = DecisionResult.skip("没有合适的操作");
		// Starts at 0 and needs a strictly greater score, so an option scoring 0 or less is never
		// chosen, and on a tie the earlier option wins.
		double bestScore = 0;
		
		for (int i = 0; i < tipList.size(); i++) {
			TObject tip = (TObject) tipList.get(i).getObject();
			int type = tip.getInt("type");
			int id = tip.getInt("id");
			int card = tip.getInt("card");
			ITArray opcardArray = tip.getTArray("opcard");
			
			List<Integer> opcard = new ArrayList<>();
			if (opcardArray != null) {
				for (int j = 0; j < opcardArray.size(); j++) {
					opcard.add(opcardArray.getInt(j));
				}
			}
			
			DecisionResult result;
			double score;
			
			if (type == TYPE_PONG) {
				result = evaluatePong(handCards, card, currentHuxi, currentMenzi, huxiDeficit, menziDeficit);
				score = extractNumericScore(result.reason);
			} else if (type == TYPE_CHOW) {
				result = evaluateChow(handCards, card, opcard, currentHuxi, currentMenzi, 
					huxiDeficit, menziDeficit, pairCount, kanCount);
				score = extractNumericScore(result.reason);
			} else {
				// Options of any other type are ignored.
				continue;
			}
			
			if (result.shouldAct && score > bestScore) {
				bestScore = score;
				bestResult = result;
				// The evaluators return -1 as the id; it is replaced here with the id of the tip
				// being acted on.
				bestResult.actionId = id;
			}
		}
		
		return bestResult;
	}
	
	public static DecisionResult decide(List<Integer> handCards, ITArray tipList) {
		// Passes null for all five meld lists, so only the hand is supplied.
		return decide(handCards, tipList, null, null, null, null, null);
	}
	
	/**
	 * 评估碰牌，分数写在reason中
	 */
	private static DecisionResult evaluatePong(
		List<Integer> handCards, int card, int currentHuxi, int currentMenzi,
		int huxiDeficit, int menziDeficit) {
		
		// With fewer than two copies in hand the pong is refused with a non-numeric reason, which
		// parses to 0.
		int countInHand = countCard(handCards, card);
		if (countInHand < 2) {
			return DecisionResult.skip("无对子");
		}
		
		boolean isBig = isBigCard(card);
		int pengHuxi = isBig ? 3 : 1;
		
		// The base of 60 is already above the 55 threshold and later steps only add, so any pong
		// that passes the pair check acts. Example: a small card with menzi at 6 and huxi at 12
		// scores 60+30+60+20 = 170.
		double score = 60; // 基础分
		
		// 碰牌加快凑门子
		if (menziDeficit > 0) {
			score += 30; // 快速成门
			if (currentMenzi + 1 >= 7) {
				score += 60; // 碰后门子成熟，大幅加分
			}
		}
		
		// 胡息加成
		if (huxiDeficit > 0) {
			score += pengHuxi * 20;
			if (currentHuxi + pengHuxi >= 15) {
				score += 80;
			}
		}
		
		// 手中已有3张
		if (countInHand == 3) {
			score += 40;
		}
		
		if (score >= 55) {
			return DecisionResult.act(-1, String.format("%.0f", score));
		} else {
			return DecisionResult.skip(String.format("%.0f", score));
		}
	}
	
	/**
	 * 评估吃牌，分数写在reason中
	 */
	private static DecisionResult evaluateChow(
		List<Integer> handCards, int card, List<Integer> opcard,
		int currentHuxi, int currentMenzi, int huxiDeficit, int menziDeficit,
		int pairCount, int kanCount) {
		
		// Expects exactly the two hand cards that go with the captured card.
		if (opcard == null || opcard.size() != 2) {
			return DecisionResult.skip("数据错误");
		}
		
		int card1 = opcard.get(0);
		int card2 = opcard.get(1);
		
		boolean isBig = isBigCard(card);
		boolean isSpecialSequence = checkIsSpecialSequence(card1, card2, card);
		// Only the 1-2-3 and 2-7-10 shapes give huxi: 6 with a big card, 3 otherwise. Every other
		// chow gives 0.
		int shunziHuxi = isSpecialSequence ? (isBig ? 6 : 3) : 0;
		
		// 检查是否拆散对子
		int count1 = countCard(handCards, card1);
		int count2 = countCard(handCards, card2);
		
		// 吃牌用到的牌在手中已成对，不拆
		if (count1 >= 2 || count2 >= 2) {
			return DecisionResult.skip("-200");
		}
		
		if (!isSpecialSequence) {
			// 不是平胡气/帽子，检查是否能成为5夹2
			if (currentHuxi >= 15 && menziDeficit >= 2) {
				// 胡息已够，门子缺很多，需要5夹2
				if (pairCount + kanCount >= 4) {
					// 对子和坎合计4个以上，可以考虑5夹2
					double score = 50;
					
					if (currentMenzi + 1 >= 7) {
						score += 60; // 吃后门子成熟，成为5夹2！
					}
					
					if (score >= 55) {
						return DecisionResult.act(-1, String.format("%.0f", score));
					}
				}
			}
			
			// Falling through here gives a skip scored -100.
			return DecisionResult.skip("-100");
		}
		
		// 平胡气或帽子
		double score = 50;
		
		// 胡息加成
		if (huxiDeficit > 0) {
			score += shunziHuxi * 15;
			
			if (currentHuxi + shunziHuxi >= 15) {
				score += 80;
			}
		}
		
		// 凑门子
		if (menziDeficit > 0) {
			score += 25;
			if (currentMenzi + 1 >= 7) {
				score += 60;
			}
		}
		
		// 吃了之后还剩几个好搭子
		List<Integer> tempHand = new ArrayList<>(handCards);
		// Only the two hand cards are removed; the captured card is not added to the trial hand.
		for (int c : opcard) {
			removeCards(tempHand, c, 1);
		}
		
		int afterDazi = countGoodDazi(tempHand);
		
		if (afterDazi < 2) {
			// 吃了之后，剩下牌太散（少于2个好搭子）
			score -= 30;
		}
		
		if (score >= 55) {
			return DecisionResult.act(-1, String.format("%.0f", score));
		} else {
			return DecisionResult.skip(String.format("%.0f", score));
		}
	}
	
	/**
	 * 检查是否是特殊顺子（平胡气或帽子）
	 */
	private static boolean checkIsSpecialSequence(int card1, int card2, int card3) {
		// Suits and values come from FangPaoFaSuanFa. The values are sorted, so the order of the
		// three cards does not matter.
		if (!FangPaoFaSuanFa.sameSuit(card1, card2) || !FangPaoFaSuanFa.sameSuit(card1, card3)) {
			return false;
		}
		
		int v1 = FangPaoFaSuanFa.getCardValue(card1);
		int v2 = FangPaoFaSuanFa.getCardValue(card2);
		int v3 = FangPaoFaSuanFa.getCardValue(card3);
		
		List<Integer> values = Arrays.asList(v1, v2, v3);
		// Arrays.asList gives a fixed-size list, but sorting it in place is allowed.
		Collections.sort(values);
		
		// 平胡气
		if (values.get(0) == 1 && values.get(1) == 2 && values.get(2) == 3) {
			return true;
		}
		// 帽子
		if (values.get(0) == 2 && values.get(1) == 7 && values.get(2) == 10) {
			return true;
		}
		
		return false;
	}
	
	// ========== 辅助方法 ==========
	
	private static double extractNumericScore(String reason) {
		// Reasons such as the refusal texts are not numbers and give 0.
		try {
			return Double.parseDouble(reason);
		} catch (Exception e) {
			return 0;
		}
	}
	
	private static int countCard(List<Integer> handCards, int card) {
		int count = 0;
		for (int c : handCards) {
			if (c == card) count++;
		}
		return count;
	}
	
	private static void removeCards(List<Integer> handCards, int card, int count) {
		for (int i = 0; i < count; i++) {
			// Integer.valueOf makes this remove one equal element rather than the element at index
			// card.
			handCards.remove(Integer.valueOf(card));
		}
	}
	
	/**
	 * Sums the values held exactly twice, plus neighbouring cards in sorted order that share a
	 * suit and are either one apart with a value in 3..7 or two apart.
	 */
	private static int countGoodDazi(List<Integer> handCards) {
		int goodDaziCount = 0;

		// 统计对子
		Map<Integer, Integer> cardCount = new HashMap<>();
		for (int card : handCards) {
			cardCount.put(card, cardCount.getOrDefault(card, 0) + 1);
		}

		for (int count : cardCount.values()) {
			if (count == 2) goodDaziCount++;
		}

		// 统计搭子
		List<Integer> sorted = new ArrayList<>(handCards);
		Collections.sort(sorted);
		Set<String> counted = new HashSet<>();

		for (int i = 0; i < sorted.size() - 1; i++) {
			int card1 = sorted.get(i);
			int card2 = sorted.get(i + 1);

			if (FangPaoFaSuanFa.sameSuit(card1, card2)) {
				int v1 = FangPaoFaSuanFa.getCardValue(card1);
				int v2 = FangPaoFaSuanFa.getCardValue(card2);
				int diff = Math.abs(v1 - v2);

				String key = card1 + "_" + card2;
				if (counted.contains(key)) continue;

				// Identical neighbours (diff 0) are not counted here; they were counted as pairs
				// above.
				if (diff == 1) {
					if ((v1 >= 3 && v1 <= 7) || (v2 >= 3 && v2 <= 7)) {
						goodDaziCount++;
						counted.add(key);
					}
				} else if (diff == 2) {
					goodDaziCount++;
					counted.add(key);
				}
			}
		}

		return goodDaziCount;
	}

	private static int getCardValue(int card) {
		return FangPaoFaSuanFa.getCardValue(card);
	}

	private static boolean isBigCard(int card) {
		return FangPaoFaSuanFa.isBigCard(card);
	}
}
