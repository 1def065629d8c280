/*
 * Result holder with DownloadData's activation fields and a success flag; nothing is checked or
 * derived, so each field stays false or null until a caller sets it.
 */
package com.lanbemex.duosim3;

public class WriteData {
    private boolean success;
    private String activateMessageId;
    private String msisdn;
    private String serviceOrder;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getActivateMessageId() {
        return activateMessageId;
    }

    public void setActivateMessageId(String activateMessageId) {
        this.activateMessageId = activateMessageId;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getServiceOrder() {
        return serviceOrder;
    }

    public void setServiceOrder(String serviceOrder) {
        this.serviceOrder = serviceOrder;
    }
}
