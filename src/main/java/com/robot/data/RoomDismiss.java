/*
 * Runs a room-dismiss vote. askDismiss checks the request, takes a snapshot of the players who
 * have played at least one round, and starts a maxTime-second timer, with the asker counting as
 * agreeing. Each responseDismiss records one vote, then dismissCallback recounts. If everyone
 * agrees, the timer stops and the room is destroyed. Any refusal reports failure and ends the
 * vote. Otherwise progress is broadcast. A timeout counts as everyone agreeing.
 */
package com.robot.data;

import com.robot.Global;
import com.robot.room.state.RoomDestoryGameState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RoomDismiss {
	private Room owner;
	public boolean start = false;
	/**
	 * Outcome of the last count; checkDestroy resets it to true.
	 */
	private boolean agree = true;
	private final int MAX_ASK_COUNT = 3;
	private Timer timer;
	private Player askPlayer;
	/**
	 * Vote length in seconds.
	 */
	public int maxTime = 90;
	/**
	 * The voters, fixed when the vote starts.
	 */
	private List<Player> playerList;
	public RoomDismiss(Room owner) {
		this.owner = owner;
		this.playerList = new ArrayList<Player>();
	}

	/**
	 * 玩家申请解散房间
	 * 
	 * @param player
	 * @param gid
	 */
	public void askDismiss(Player player, int gid) {
		// Rejections are checked in this order: a vote already running, the per-player request
		// cap, and a room that bans dismissing.
		if (start) {
			// 已经发起了解散
			player.response(null, gid, 3);
			return;
		}
		if (player.dismissCount >= MAX_ASK_COUNT) {
			// 已经达到3次申请
			player.response(null, gid, 82);
			return;
		}
		if (player.room.isBanDismiss) {
			player.response(null, gid, 84);
			return;
		}

		// askPlayer must be set before dismissCallback, because the progress broadcast names it.
		askPlayer = player;
		startDismiss(player);
		dismissCallback(player);
	}

	public void responseDismiss(Player player, boolean agree) {
		if (!start)
			return;
		if (player.dismissState != 0)
			return;
		if (agree)
			player.dismissState = 1;
		else
			player.dismissState = 2;
		dismissCallback(player);
	}
	
	private void dismissCallback(Player player) {
		int agreeCount = 0;
		int notAgreeCount = 0;
		for (Player p : playerList) {
			if (p.dismissState == 1) {
				agreeCount++;
			} else if (p.dismissState == 2) {
				notAgreeCount++;
			}
		}
		// Example: with 3 voters where the asker has agreed and two are pending, agreeCount is 1
		// and notAgreeCount is 0, so the vote continues and progress is broadcast.
		agree = (notAgreeCount == 0 && agreeCount == playerList.size());
		if (agree) {
			interruptTimer();
		} else {
			if (notAgreeCount > 0) {
				Global.gameCtr.dismisRoomFail(owner);
				interruptTimer(); // 非同意中断解散
			} else {
				Global.gameCtr.dismissRoom(askPlayer, null, playerList, getLeftTime());
			}

		}
	}

	private void interruptTimer() {
		if (timer != null)
			timer.stop();
		timer = null;
		checkDestroy();
	}

	/**
	 * 创建解散列表，开始解散计时器
	 * 
	 * @param player
	 */
	private void startDismiss(final Player player) {
		playerList.clear();
		for (Map.Entry<Integer, Player> entry : owner.playerMapBySeat.entrySet()) {
			Player p = entry.getValue();
			if (p.already_round > 0) {
				playerList.add(p);
				p.dismissState = 0;
			}
		}
		timer = new Timer(maxTime * 1000, new Timer.ITaskHandler() {
			@Override
			public void doTask(Timer timer) {
				disMissTimeOutCallback();
				Global.logger.error("["+owner.room_key+"] room dismiss time out destroy!");
			}
		});
		owner.addTimer(timer);
		start = true;
		player.dismissState = 1;
		player.dismissCount += 1;
		Global.logger.info("playerid :" + player.playerid + " ask dissmis room :"
				+ player.room.roomid + ",dismissCount :" + player.dismissCount);
	}

	/**
	 * Resends the vote state to a reconnecting voter; non-voters get nothing.
	 */
	public void reload(Player owner) {
		if (!start)
			return;
		if (!playerList.contains(owner))
			return;
		Global.gameCtr.dismissRoom(askPlayer, owner, playerList, getLeftTime());
	}
	
	/**
	 * Valid only while a vote runs, because timer is null otherwise.
	 */
	public int getLeftTime() {
		return Math.abs(timer.getCountdownTime() / 1000);
	}

	/**
	 * Ends the vote in every case; the room is saved and destroyed only when agreed.
	 */
	private void checkDestroy() {
		start = false;
		if (agree) {
				owner.saveMilitaryTotal(true);
				owner.stateMachine.changeState(Global.getState(RoomDestoryGameState.class));
		}
		agree = true;
	}

	private void disMissTimeOutCallback() {
		for (Player p : playerList) {
			p.dismissState = 1;
		}
		agree = true;
		checkDestroy();
	}
}
