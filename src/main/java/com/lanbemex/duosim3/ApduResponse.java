/*
 * Callback for the threaded DuoSIM.sendAPDU, given the card's reply or null.
 */
package com.lanbemex.duosim3;

public interface ApduResponse {
    void apduResponse(byte[] inResponse);
}
