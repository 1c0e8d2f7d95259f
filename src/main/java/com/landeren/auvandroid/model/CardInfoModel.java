/*
 * Serializable holder pairing one CardMsgModel with a list of PackageMsgModel entries. The getters
 * return the stored references directly, and both fields stay null until their setters run.
 */
package com.landeren.auvandroid.model;

import java.util.List;

public class CardInfoModel extends BaseModel {

    private CardMsgModel cardmsg;
    private List<PackageMsgModel> packagemsg;

    public List<PackageMsgModel> getPackagemsg() {
        return packagemsg;
    }

    public void setPackagemsg(List<PackageMsgModel> packagemsg) {
        this.packagemsg = packagemsg;
    }

    public CardMsgModel getCardmsg() {
        return cardmsg;
    }

    public void setCardmsg(CardMsgModel cardmsg) {
        this.cardmsg = cardmsg;
    }
}
