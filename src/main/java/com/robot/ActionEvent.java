package com.robot;

/**
 * 动作事件
 */
public class ActionEvent {
    /** 准备就绪 **/
    public static final String EVENT_READY = "ready";
    /** 准备就绪 带洗牌请求 **/
    public static final String EVENT_READY_AND_XIPAI = "ready_and_xipai";
    /** 开始游戏 **/
    public static final String EVENT_START_GAME = "start_game";
    /** 退出房间 **/
    public static final String EVENT_EXIT_ROOM = "exit_room";
    /** 计时器自动事件 **/
    public static final String EVENT_TIMER_AUTO = "timer_auto";
    /** 委托 **/
    public static final String EVENT_ENTRUST = "entrust";
    /** 掉线 **/
    public static final String EVENT_OFFLINE = "offline";
    /** 洗牌 **/
    public static final String EVENT_XIPAI = "xi_pai";
    
}
