/*
 * Bean for one slot of the card: whether it is in use, plus its IMSI and MSISDN; false or null
 * until set.
 */
package com.lanbemex.duosim3;

public class SlotInfo {
    private boolean inUsed;
    private String IMSI;
    private String MSISDN;

    public boolean isInUsed() {
        return inUsed;
    }

    public void setInUsed(boolean inUsed) {
        this.inUsed = inUsed;
    }

    public String getIMSI() {
        return IMSI;
    }

    public void setIMSI(String IMSI) {
        this.IMSI = IMSI;
    }

    public String getMSISDN() {
        return MSISDN;
    }

    public void setMSISDN(String MSISDN) {
        this.MSISDN = MSISDN;
    }
}
