/*
 * Bean for what is known about one card: its master id, its CardInfo, the SlotInfo of the last
 * slot and the IMSI in use; nothing is checked, and each field is null until set.
 */
package com.lanbemex.duosim3;

public class KingInfo {
    private String masterId;
    private CardInfo cardInfo;
    private SlotInfo lastSlotInfo;
    private String currentImsi;

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    public void setCardInfo(CardInfo cardInfo) {
        this.cardInfo = cardInfo;
    }

    public SlotInfo getLastSlotInfo() {
        return lastSlotInfo;
    }

    public void setLastSlotInfo(SlotInfo lastSlotInfo) {
        this.lastSlotInfo = lastSlotInfo;
    }

    public String getCurrentImsi() {
        return currentImsi;
    }

    public void setCurrentImsi(String currentImsi) {
        this.currentImsi = currentImsi;
    }
}
