/*
 * Tracks one robot's hand, discards and melds in a 放炮罚 game, and answers server prompts. Server
 * messages update the state. initHandCards and updateHandCard replace the hand, drawCard parks a
 * drawn card in modepai, and onPlayerAction, guopai and bupai adjust the hand and meld lists.
 * actionTip delegates choices to ChiPengDecisionV2, and makeDiscardDecision delegates them to
 * FangPaoFaSuanFa. Replies go out on a new thread after a random delay, so state is changed before
 * the message is sent. saveToRedis stores the hand, discards, session and token in a Redis hash
 * that expires after an hour.
 */
package robot.zp.handler;

import com.google.gson.Gson;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

import robot.zp.info.RobotUser;

import taurus.client.Message;
import taurus.client.TaurusClient;
import taurus.util.CardUtil;
import taurus.util.CardUtilFangpaofa;
import taurus.util.ChiPengDecisionV2;
import taurus.util.FangPaoFaSuanFa;

/**
 * 放炮罚消息处理器 负责处理放炮罚相关的各种消息
 */

public class FangPaoFaHandler {
    private static final Logger log = LoggerFactory.getLogger(FangPaoFaHandler.class);
    /**
     * One shared Gson used only to serialise the card lists for Redis.
     */
    private static final Gson gson = new Gson();
    
    // 手牌列表
    private final List<Integer> handCards = new ArrayList<>();
    
    // 已出的牌
    private final List<Integer> outCards = new ArrayList<>();
    
    // 中牌
    private int middleCard = 0;
    /**
     * session and token are joined with a comma into the "session" field of every 611 and 612
     * message sent here.
     */
    public String session = "";
    public  String token = "";
    // 当前摸牌
    private int currentCard = 0;
    // 摸到的牌；3 表示暗杠后等待补牌
    private int modepai=0;
    
    
    // 吃、碰、偎、跑、提记录
    private final List<Integer> chiCards = new ArrayList<>();
    /**
     * Meld lists hold every card of each meld, so a peng adds three entries and a ti adds four;
     * these lists are passed to the decision helpers.
     */
    private final List<Integer> pengCards = new ArrayList<>();
    private final List<Integer> weiCards = new ArrayList<>();
    private final List<Integer> paoCards = new ArrayList<>();
    private final List<Integer> tiCards = new ArrayList<>();


    /**
     * Filled for type 3 actions but not passed to either decision helper.
     */
    private final List<Integer> kanCards = new ArrayList<>();

    
    // 消息 823 处理
    public static void fangPaoTipEvent(Message message, TaurusClient client) {
        // Echoes the prompted card straight back as message 823, with no decision and no session
        // field.
        ITObject param = message.param;
        Integer card = param.getInt("card");
        ITObject params = TObject.newInstance();
        params.putInt("card", card);
        client.send("823", params, response -> {
            System.out.println("操作成功: " + response.returnCode);
        });
    }
    
    /**
     * Returns the live list, so callers see and can change the handler's own state.
     */
    public List<Integer> getHandCards() {
        return handCards;
    }
    
    public List<Integer> getOutCards() {
        return outCards;
    }

    
    
    // 初始化手牌
    public void initHandCards(Message message) {
        // A message without param leaves the current hand untouched.
        ITObject param = message.param;
        if (param == null) {
            return;
        }
            
        // The hand is replaced wholesale from card_list, in server order.
        ITArray cardList = param.getTArray("card_list");
        handCards.clear();
        for (int i = 0; i < cardList.size(); i++) {
            handCards.add(cardList.getInt(i));
        }
        log.info("放炮罚初始化手牌：{} 张", handCards.size());
        log.debug("手牌详情：{}", handCards);
    }
    
    // 摸牌
    public void drawCard(Message message,RobotUser robotUser) {
        ITObject param = message.param;
        if (param == null) {
            return;
        }

        // Seat 0 is used when no robot user is given, so draws for seat 0 are then treated as the
        // robot's.
        int jiqirenseat = 0;
        if (robotUser != null) {
            jiqirenseat = robotUser.getSeat();
        }

        int seat = param.getInt("seat");
        int drawnCard = param.getInt("card");

        // The drawn card is kept out of handCards until a discard or a chi/peng merges it in; a
        // draw for another seat is ignored.
        if (drawnCard > 0 && seat==jiqirenseat) {
            // 摸到的牌不加入手牌，记录到 modepai
            currentCard = drawnCard;
            modepai=drawnCard;

            log.info("放炮罚摸牌：{}", drawnCard);
            log.debug("当前手牌数量：{}", handCards.size());
        }
    }
    
    // 出牌广播
    public void onDiscardBroadcast(Message message) {
        ITObject param = message.param;
        if (param == null) {
            return;
        }
    }
    
    // 动作提示
    public void actionTip(ITObject param,TaurusClient client,RobotUser robotUser) {
        // uid is reused as the id of the pass action below.
        Integer uid = param.getInt("uid");
        ITArray tipList = param.getTArray("tip_list");
        
        if (tipList == null || tipList.size() == 0) {
            return;
        }
        
        log.info("收到动作提示，tip_list 数量：{}", tipList.size());
        
        int type=0;
        int id=0;
        
        
        // 能胡则直接胡牌
        for (int i = 0; i < tipList.size(); i++) {
            // Each tip is expected to carry a TObject with int type and id.
            TObject tip = (TObject) tipList.get(i).getObject();
            type = tip.getInt("type");
             id = tip.getInt("id");
            // Type 8 (labelled 胡牌) is sent at once as the first matching tip and skips the
            // chi/peng decision.
            if (type == 8) {
                ITObject params = TObject.newInstance();
                params.putString("session", session+","+token);
                params.putInt("qi", 0);
                params.putInt("id", id);
                delayedAction(client,params,"胡牌");
                return;
            }
        }
        
        
        // Only reached when no tip has type 8; the helper sees the current hand without the
        // pending drawn card.
        ChiPengDecisionV2.DecisionResult result = ChiPengDecisionV2.decide(
            handCards, tipList, chiCards, pengCards,
            weiCards, paoCards, tiCards
        );
        System.out.println("result +++"+result);
        ITObject params = TObject.newInstance();
        params.putString("session", session+","+token);
        

        // Acting sends qi 0 and the chosen actionId. Passing sends uid as the id and no qi field.
        if (result.shouldAct) {
            // 执行动作
            params.putInt("qi", 0);
            params.putInt("id", result.actionId);
            String actionName = result.reason;
            delayedAction(client, params, actionName);
            log.info("吃碰决策: 执行{}", result.reason);
        } else {
            // 选择过
            params.putInt("id", uid);
            // The pass goes through the same 612 path as any other action.
            delayedAction(client, params, "过");
            log.info("吃碰决策: 跳过, 原因: {}", result.reason);
        }
    }
    
    /**
     * For the tip whose id matches actionId, removes its opcard cards from the hand. It first
     * re-adds a pending drawn card and removes it too when a chi or peng used it. For example,
     * with modepai 5 and a peng tip on card 5 with opcard [5,5], the hand gains the 5 and then
     * loses all three 5s.
     */
    private void removeOpCardsFromHand(ITArray tipList, int actionId) {
        if (tipList == null || tipList.size() == 0) {
            return;
        }
		// 有摸牌时先把摸牌重新加入手牌
		if (modepai>0){
         // The drawn card is added before any tip is matched, so it stays in the hand if no tip id
         // equals actionId.
         handCards.add(modepai);
		}
        for (int i = 0; i < tipList.size(); i++) {
            TObject tip = (TObject) tipList.get(i).getObject();
            int id = tip.getInt("id");
            if (id == actionId) {
                int type = tip.getInt("type");
				ITArray opcardArray = tip.getTArray("opcard");
				if (opcardArray != null && opcardArray.size() > 0) {
					for (int j = 0; j < opcardArray.size(); j++) {
						int card = opcardArray.getInt(j);
						removeCardFromHand(card); // 每个牌从手牌中移除
					}
				}
				int card = tip.getInt("card");
				if (type == 1 && card == modepai) { // 说明是摸一张进行的吃, 则把摸牌也去掉
					removeCardFromHand(card);
				}
				if (type == 2 && card == modepai) { // 说明是摸一张进行的碰, 则把摸牌也去掉
					removeCardFromHand(card);
				}
                // Cleared only when a tip matched.
                modepai = 0;
            }
        }
        // Sorting keeps the hand in ascending order after cards are added at the end.
        handCards.sort(Integer::compareTo);
    }
    private void removeCardFromHand(int card) {
        // Searching by value and removing by index avoids List.remove(int), which would treat the
        // card value as a position.
        int index = handCards.indexOf(card);
        if (index != -1) {
            handCards.remove(index);
        } else {
            log.warn("手牌中找不到要删除的牌: {}", card);
        }
    }
    
    // 同步手牌
    public void updateHandCard(List<Integer> handCard) {
        log.info("updateHandCard 同步手牌:{}", handCard);
        // clear plus addAll keeps the same list instance, so references from getHandCards stay
        // valid.
        handCards.clear();
        handCards.addAll(handCard);
        log.info("updateHandCard 同步手牌完成，数量:{}", handCards.size());
    }
    
    // 同步出牌列表
    public void updateOutCard(List<Integer> outCard) {
        outCards.clear();
        outCards.addAll(outCard);
        log.info("updateOutCard 同步出牌完成，数量:{}", outCards.size());
    }
    
    // 出牌入口：直接复用 makeDiscardDecision
    public void outCard(TaurusClient client,
                        Map<Integer, List<Integer>> playerOutcardsMap,
                        Map<Integer, List<Integer>> playerchisMap,
                        Map<Integer, List<Integer>> playerpengsMap,
                        Map<Integer, List<Integer>> playermingsMap,
                        Map<Integer, List<Integer>> playerzisMap) {
        // robotId 传 null
        makeDiscardDecision(client,playerOutcardsMap, playerchisMap, playerpengsMap, playermingsMap, playerzisMap,null);
    }

    // 出牌决策：依据手牌和吃/碰/偎/跑/提记录选择一张牌打出
    public void makeDiscardDecision(TaurusClient client,
                        Map<Integer, List<Integer>> playerOutcardsMap,
                        Map<Integer, List<Integer>> playerchisMap,
                        Map<Integer, List<Integer>> playerpengsMap,
                        Map<Integer, List<Integer>> playermingsMap,
                        Map<Integer, List<Integer>> playerzisMap, Integer robotId) {
        // Checked before modepai is merged, so a hand holding only a drawn card sends nothing.
        if (handCards.isEmpty()) {
            log.warn("手牌为空，无法出牌");
            return;
        }
		// 有摸牌时先把摸牌加入手牌
		if (modepai>0){
         // The drawn card joins the hand here so the chooser can pick it.
         handCards.add(modepai);
		 modepai = 0;
		}
    // The helper returns an index into handCards, which is used both to read and to remove the
    // card.
    int i = FangPaoFaSuanFa.selectBestCard(
         handCards,
         chiCards,
         pengCards,
         weiCards,
         paoCards,
         tiCards
        );


        // Index 0 refers to the smallest card, since the hand is kept sorted.
        Integer cardToOut = handCards.get(i);
        // 组装出牌参数（消息 611）
        ITObject params = TObject.newInstance();
        params.putInt("card", cardToOut);

        // outcard_list lists earlier discards only; it is left out entirely before the first
        // discard.
        if (!outCards.isEmpty()) {
            List<Integer> cardsToSend = new ArrayList<>(outCards);
            params.putTArray("outcard_list", CardUtil.maJiangToTArray(cardsToSend));
        }

        // 出牌前的手牌
        params.putTArray("card_list", CardUtil.maJiangToTArray(handCards));
        // card_list is taken from handCards while it still contains the chosen card.
        params.putString("session",  session+","+token);
        // 更新本地状态：记录出牌，并从手牌移除
        outCards.add(cardToOut);
        // remove(int) here removes by position, the index the helper returned.
        handCards.remove(i);
        // The hand is sorted again after the removal.
        handCards.sort(Integer::compareTo);

        log.info("放炮罚出牌：{}", cardToOut);
        log.debug("放炮罚剩余手牌：{}", handCards);
        delayedDiscard(client, params);
    }
    
    // 飘鸟提示
    public void piaoNiaoTip() {
        log.info("收到飘鸟提示");
    }
    
    // 清空所有数据
    public void clearAllData() {
        // Resets the state for a new hand; kanCards, session and token are kept.
        chiCards.clear();
        pengCards.clear();
        weiCards.clear();
        paoCards.clear();
        tiCards.clear();
        handCards.clear();
        outCards.clear();
        middleCard = 0;
        currentCard = 0;
        modepai=0;
        log.info("放炮罚处理器数据已清空");
    }
    
    // 延迟动作
    private void delayedAction(TaurusClient client, ITObject params, String actionName) {
        // A fresh thread per action keeps the caller from blocking during the delay.
        Thread thread = new Thread(() -> {
            try {
                // nextInt(2) gives 0 or 1, so the delay is 1 or 2 seconds.
                int delaySeconds = 1 + new Random().nextInt(2);
                log.info("执行{}动作，延迟{}秒", actionName, delaySeconds);
                Thread.sleep(delaySeconds * 1000);
                client.send("612", params, response -> {
                    System.out.println("动作发送完成");
                    log.info("{}动作发送完成", actionName);
                });
            } catch (Exception e) {
                log.error("执行{}动作时发生异常：{}", actionName, e.getMessage(), e);
            }
        });
        thread.start();
    }
    
    // 延迟出牌
    private void delayedDiscard(TaurusClient client, ITObject params) {
        // Runs on its own thread, so local state was already updated by the time 611 is sent.
        Thread thread = new Thread(() -> {
            try {
                // nextInt(4) gives 0–3 seconds, so a discard may go out with no delay at all.
                int delay = new Random().nextInt(4);
                Thread.sleep(delay* 1000);
                client.send("611", params, response -> {
                    log.debug("出牌发送完成");
                });
            } catch (Exception e) {
                log.error("出牌时发生异常：{}", e.getMessage(), e);
            }
        });
        thread.start();
    }
    
    // 玩家动作通知
    public void onPlayerAction(ITObject param, RobotUser robotUser) {
        // Actions are matched to the robot by comparing robotId with playerid as text.
        Integer type = param.getInt("type");
        String robotId = robotUser.getRobotId();
        Integer playerid = param.getInt("playerid");
        Integer from_seat = param.getInt("from_seat");
        ITArray opcard = param.getTArray("opcard");
        Integer card = param.getInt("card");
        //记录机器人自身牌型
        if(robotId.equals(playerid.toString())){
            // A chi stores its opcard cards plus the taken card.
            if(type==1){
                List<Integer> tem=new ArrayList<>();
                for (int i = 0; i < opcard.size(); i++) {
                    tem.add(opcard.getInt(i));
                }

                chiCards.addAll(tem);
                chiCards.add(card);
            }
            // Types 2, 3, 4, 5 and 6 each record three copies of card; type 7 records four.
            if(type==2){
                pengCards.add(card);
                pengCards.add(card);
                pengCards.add(card);
            }
            // The kan copies go to kanCards.
            if(type==3){
                kanCards.add(card);
                kanCards.add(card);
                kanCards.add(card);
            }
            // The pao copies go to paoCards.
            if(type==6){
                paoCards.add(card);
                paoCards.add(card);
                paoCards.add(card);
            }
            // The ti copies go to tiCards.
            if(type==7){
                tiCards.add(card);
                tiCards.add(card);
                tiCards.add(card);
                tiCards.add(card);
            }
            // Types 4 and 5 both record into weiCards.
            if(type==4){
                weiCards.add(card);
                weiCards.add(card);
                weiCards.add(card);
            }
            // Type 5 is recorded the same way as type 4.
            if(type==5){
                weiCards.add(card);
                weiCards.add(card);
                weiCards.add(card);
            }
        }

        // Hand removal runs separately from the meld recording above, but for the same robot-only
        // condition.
        if (robotId != null && (robotId.equals(playerid.toString()))) {
            System.out.println("opcard"+opcard);
            // For types other than chi and peng, card is removed from the hand as many times as
            // opcard has entries.
            if(type!=1&&type!=2){
                // The helper removes card tem.size() times; other types go through the same helper
                // below.
                if(type == 5 || type == 4){
                    // 偎：按 opcard 数量从手牌移除
                    List<Integer> tem=new ArrayList<>();
                    for (int i = 0; i < opcard.size(); i++) {
                        tem.add(opcard.getInt(i));
                    }

                    CardUtilFangpaofa.removeCard(this.handCards,card,tem.size());

                    modepai = 0;
                } else if (type == 3) {
                    List<Integer> tem=new ArrayList<>();
                    for (int i = 0; i < opcard.size(); i++) {
                        tem.add(opcard.getInt(i));
                    }
                    // 牌来自摸牌时标记为 3，等待补牌
                    if (modepai == card) {
                        // The value 3 is a sentinel: after this, bupai discards the next
                        // replacement card and resets modepai to 0.
                        modepai = 3;
                    }

                    System.out.println("tem.size"+tem.size());
                    // Here modepai is left unchanged unless it was set to 3 above.
                    CardUtilFangpaofa.removeCard(this.handCards,card,tem.size());



                } else {
                    // 按 opcard 数量从手牌移除 card
                    List<Integer> tem=new ArrayList<>();
                    for (int i = 0; i < opcard.size(); i++) {
                        tem.add(opcard.getInt(i));
                    }
                    // For every other type the pending drawn card is dropped without entering the
                    // hand.
                    CardUtilFangpaofa.removeCard(this.handCards,card,tem.size());
                    // 把摸牌modepai置0
                    modepai = 0;
                }
            }
            // Chi and peng follow the same steps as removeOpCardsFromHand but use this notice's
            // opcard and card.
            if (type == 1 || type == 2) {

                // A peng notice with no opcard returns after its meld is recorded, leaving the
                // hand and modepai unchanged.
                if (opcard == null) {
                    return;
                }

                // The drawn card is merged even when card came from another player. With modepai 4
                // and a chi on 7 using [6,8], the 4 stays in the hand.
                if (modepai > 0) {
                    handCards.add(modepai);
                }

                // Each opcard entry is removed once.
                if (opcard.size() > 0) {
                    for (int j = 0; j < opcard.size(); j++) {
                        int cardTemp = opcard.getInt(j);
                        removeCardFromHand(cardTemp); // 每个牌从手牌中移除
                    }
                }

                // When the taken card is the robot's own draw (modepai 7, chi on 7), the merged 7
                // is removed again so it is not counted twice.
                if (type == 1 && card == modepai) { // 说明是摸一张进行的吃, 则把摸牌也去掉
                    removeCardFromHand(card);
                }
                if (type == 2 && card == modepai) { // 说明是摸一张进行的碰, 则把摸牌也去掉
                    removeCardFromHand(card);
                }
                // modepai is always cleared after a chi or peng.
                modepai = 0;
            }
        } else if (from_seat == robotUser.getSeat()) {
            // When another player acts on a card from the robot's seat, the robot's pending draw
            // is dropped.
            modepai = 0;
        }
    }
    
    // 过牌通知
    public void guopai(ITObject param, TaurusClient client,RobotUser robotUser) {
        // Passing on the robot's own pending draw drops it without adding it to the hand.
        int seat = robotUser.getSeat();
        int card = param.getInt("card");

        // 这里表示机器人过牌
        if (seat == param.getInt("seat") && card == modepai && modepai > 0) {
            // Other seats, other cards, or an empty modepai leave the state unchanged.
            modepai = 0;
        }
    }
    
    // 补牌通知
    public void bupai(ITObject param, RobotUser robotUser) {
        // Adds a replacement card to the hand unless it matches modepai or modepai holds the
        // sentinel 3.
        Integer card = param.getInt("card");
        Integer seat = param.getInt("seat");
        // While modepai is 3, the replacement card is not added to the hand.
        if (seat == robotUser.getSeat()&&card!=modepai&& modepai!=3) {
            handCards.add(card);
        }
        // The sentinel is cleared on the next bupai for any seat.
        if(modepai==3){
        	modepai = 0;
            return;
        }
        
    }
    
    // 打鸟
    public void daniao(ITObject param, TaurusClient client) {
        // The niao value is read but not used; the reply is always the same.
        param.getInt("niao");
        // niaoflag is always 0, whatever was prompted.
        ITObject params = new TObject();
        params.putInt("niaoflag", 0);
        daniao(client, params, "打鸟");
    }

     /**
      * Sends 831 after a 1–2 second delay on its own thread, logging rather than rethrowing
      * errors.
      */
     private void daniao(TaurusClient client, ITObject params, String actionName) {
         Thread thread = new Thread(() -> {
             try {
                 // 获取 1~2 秒随机延迟
                 int delaySeconds = 1 + new Random().nextInt(2);
                 log.info("执行{}动作，延迟{}秒", actionName, delaySeconds);
                
                 // 延迟指定时间
                 Thread.sleep(delaySeconds * 1000);
                
                 // 发送动作
                 client.send("831", params, response -> {
                     System.out.println("动作发送完成");
                     log.info("{}动作发送完成", actionName);
                 });
             } catch (Exception e) {
                 log.error("执行{}动作时发生异常：{}", actionName, e.getMessage(), e);
             }
         });

         thread.start();
     }


     /**
      * Saves the hand, discards, session and token so a reconnect can restore them by connection
      * id. Failures are logged only, so the caller is never told that a save was lost.
      */
     public void saveToRedis(String connecId) {
         // Borrows a pooled connection from the group1_db2 pool; the finally block returns it.
         Jedis jedis = Redis.use("group1_db2").getJedis();
         try {
             Map<String, String> stateMap = new HashMap<>();
             stateMap.put("fangpaofaCardInhand", gson.toJson(handCards));
             stateMap.put("changShachuguopai", gson.toJson(outCards));
             stateMap.put("session", session);
             stateMap.put("token", token);
             // The braces form a Redis Cluster hash tag, so every {fpf} key is stored in the same
             // slot.
             String redisKey = "{fpf}:" + connecId;
             // hmset replaces only these four fields and keeps any others under the key.
             jedis.hmset(redisKey, stateMap);
             // Each save resets the key's lifetime to 3600 seconds.
             jedis.expire(redisKey, 3600);
             log.info("保存Fangpaofa状态到Redis: {}", connecId);
         } catch (Exception e) {
             log.error("保存Fangpaofa状态到Redis失败: {}", e.getMessage());
         } finally {
             // Closing returns the connection to the pool even after an error.
             jedis.close();
         }
     }
}
