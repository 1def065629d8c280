/*
 * Callback for a request: the body on success, else the status code.
 */
package com.lanrovio.slimduet.utils.http;

public interface MyHttpClientInterface {
    void stringHttpResponseSuccess(String response);

    void stringHttpResponseFail(int responsecode);
}
