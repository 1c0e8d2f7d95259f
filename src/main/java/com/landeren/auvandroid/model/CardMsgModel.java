package com.landeren.auvandroid.model;

/**
 * 流量卡信息（CardInfoModel.cardmsg），代码中未读取任何字段
 */
public class CardMsgModel extends BaseModel {
}
