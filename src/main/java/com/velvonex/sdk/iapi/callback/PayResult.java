/*
 * Answer of a payment step: server data, the echoed params on 206, or an empty object, with a
 * message.
 */
package com.velvonex.sdk.iapi.callback;

import org.json.JSONObject;

public class PayResult {
    private final JSONObject payInfo;
    private final String message;

    public PayResult(JSONObject payInfo, String message) {
        this.payInfo = payInfo;
        this.message = message;
    }

    public JSONObject getPayInfo() {
        return payInfo;
    }

    public String getMessage() {
        return message;
    }
}
