/*
 * Receives a download's outcome and, when ok, the text that DownloadData parses.
 */
package com.lanbemex.duosim3;

public interface DownloadCallback {
    void downloadCallback(boolean ok, String inData);
}
